/*
 * Loads a small graph named "pgqlGraph" once before the tests and runs PGQL over it through
 * statements and prepared statements from OraclePgqlExecutionFactory. Each result is compared as
 * its rows flattened to "first-second" strings. The tests share ms_opg and only read it; the
 * boolean ordering test builds a graph of its own. Vertices 1 to 5 are Alice, Bob, Carol, Dan and
 * Erin, and only Alice (31) and Bob (27) have ages and birth times. The edges are knows 1 to 2
 * (weight 0.5), 2 to 3 (0.8), 4 to 5 and 5 to 4, plus likes 1 to 3.
 */
package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.PgqlException;

import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PGQL queries on a graph in the database stand-in.
 */
public class RDBMSPgqlTest
{
  private static OraclePropertyGraph ms_opg;

  @BeforeClass
  public static void load() throws Exception
  {
    ms_opg = OraclePropertyGraph.getInstance(
      new Oracle("jdbc:oracle:thin:@localhost:1521:orcl", "scott", "tiger"), "pgqlGraph");
    // Emptying the graph first keeps rows from an earlier run out of the counts and degrees the
    // tests check.
    ms_opg.clearRepository();
    OraclePropertyGraphDataLoader.getInstance().loadData(ms_opg,
      new ByteArrayInputStream(("1,name,1,Alice,,,person\n1,age,2,,31,,person\n" +
                                "2,name,1,Bob,,,person\n2,age,2,,27,,person\n" +
                                "3,name,1,Carol,,,person\n" +
                                "4,name,1,Dan,,,person\n5,name,1,Erin,,,person\n" +
                                "1,born,5,,,1990-05-01T00:00:00.000Z,person\n" +
                                "2,born,5,,,2001-03-02T00:00:00.000+01:00,person\n").getBytes()),
      new ByteArrayInputStream(("10,1,2,knows,weight,4,,0.5,\n11,2,3,knows,weight,4,,0.8,\n" +
                                "12,1,3,likes,%20,,,,\n" +
                                "13,4,5,knows,%20,,,,\n14,5,4,knows,%20,,,,\n").getBytes()), 2);
  }

  /**
   * Consumes and closes the result set, so each result can be turned into rows only once; the rows
   * keep the query's order.
   */
  private static List<String> rows(OraclePgqlResultSet rs) throws Exception
  {
    List<String> rows = new ArrayList<String>();
    while (rs.next())
      rows.add(rs.getObject(1) + "-" + rs.getObject(2));
    rs.close();
    return rows;
  }

  /**
   * Runs szPgql with an empty options string on a fresh statement and gives its rows as a list
   * string, such as "[Alice-31]".
   */
  private static String query(String szPgql) throws Exception
  {
    return rows(OraclePgqlExecutionFactory.createStatement(ms_opg).executeQuery(szPgql, ""))
      .toString();
  }

  @Test
  public void queryWithEdgePatternFilterAndOrder() throws Exception
  {
    OraclePgqlStatement stmt = OraclePgqlExecutionFactory.createStatement(ms_opg);
    OraclePgqlResultSet rs = stmt.executeQuery(
      "SELECT a.name AS a, b.name AS b FROM MATCH (a)-[e:knows]->(b) WHERE e.weight > 0.1 " +
      "ORDER BY a.name DESC", "");
    // Edges 13 and 14 have no weight, so only 10 (Alice to Bob, 0.5) and 11 (Bob to Carol, 0.8)
    // pass the filter. Descending names put Bob's row first.
    assertEquals("[Bob-Carol, Alice-Bob]", rows(rs).toString());
    // reachability and degrees
    rs = stmt.executeQuery("SELECT b.name, out_degree(b) FROM MATCH (a)-/:knows+/->(b) " +
                           "WHERE a.name = 'Alice' ORDER BY b.name", "");
    // From Alice, knows+ reaches Bob in one hop and Carol in two; Bob has one outgoing edge (11)
    // and Carol has none.
    assertEquals("[Bob-1, Carol-0]", rows(rs).toString());
  }

  @Test
  public void preparedStatementWithBindValues() throws Exception
  {
    OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(ms_opg,
      "SELECT a.name, a.age FROM MATCH (a) WHERE a.age > ? AND a.name <> ? ORDER BY a.age");
    ps.setInt(1, 20);
    ps.setString(2, "Bob");
    // Only Alice and Bob have an age, and the second bind leaves out Bob.
    assertEquals("[Alice-31]", rows(ps.executeQuery("")).toString());
  }

  @Test
  public void preparedStatementRunAgainWithNewBindsAndOptions() throws Exception
  {
    OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(ms_opg,
      "SELECT a.name, b.name FROM MATCH (a)-/:knows+/->(b) WHERE a.name = ? ORDER BY b.name");
    ps.setString(1, "Alice");
    assertEquals("[Alice-Bob, Alice-Carol]", rows(ps.executeQuery("")).toString());
    ps.setString(1, "Bob");
    assertEquals("[Bob-Carol]", rows(ps.executeQuery("")).toString());
    ps.setString(1, "Alice");
    // The option string caps paths at one hop, so Carol, two hops from Alice, drops out.
    assertEquals("[Alice-Bob]", rows(ps.executeQuery("MAX_PATH_LEN=1")).toString());
  }

  @Test
  public void statementClosesItsOpenResultSets() throws Exception
  {
    OraclePgqlStatement stmt = OraclePgqlExecutionFactory.createStatement(ms_opg);
    OraclePgqlResultSet rs = stmt.executeQuery("SELECT a.name FROM MATCH (a)", "");
    stmt.executeQuery("SELECT a.age FROM MATCH (a)", "");
    // Closing the statement must also close rs, the result of its first query.
    stmt.close();
    try
    {
      rs.next();
      fail("the result set must be closed");
    }
    catch (PgqlException e)
    {
    }
  }

  @Test
  public void datesAndUtcTimestamps() throws Exception
  {
    assertEquals("[Alice-31]",
                 query("SELECT a.name, a.age FROM MATCH (a) WHERE a.born < DATE '2000-01-01'"));
    // Alice was born in 1990 and Bob in 2001, so each comparison keeps exactly one of them; the
    // other vertices have no birth time.
    assertEquals("[Bob-27]", query("SELECT a.name, a.age FROM MATCH (a) " +
                                   "WHERE a.born > TIMESTAMP '2000-01-01 00:00:00Z'"));
    OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(ms_opg,
      "SELECT a.name, a.age FROM MATCH (a) WHERE a.born > ?");
    // Timestamp.valueOf reads the text in the JVM's default time zone; Bob's 2001 birth time is
    // later in any zone.
    ps.setTimestamp(1, Timestamp.valueOf("2000-01-01 00:00:00"));
    assertEquals("[Bob-27]", rows(ps.executeQuery("")).toString());
  }

  @Test
  public void pathWithLowerAndUpperBound() throws Exception
  {
    // Bob is one hop from Alice, below the lower bound of 2, while Carol is two hops away.
    assertEquals("[Alice-Carol]", query("SELECT a.name, b.name FROM MATCH (a)-/:knows{2,3}/->(b) " +
                                        "WHERE a.name = 'Alice'"));
  }

  @Test
  public void unboundedPathsOnACycle() throws Exception
  {
    for (String szPath : new String[] {"+", "*"})
    {
      OraclePgqlPreparedStatement ps = OraclePgqlExecutionFactory.prepareStatement(ms_opg,
        "SELECT a.name, b.name FROM MATCH (a)-/:knows" + szPath + "/->(b) WHERE a.name = 'Dan' " +
        "ORDER BY b.name");
      // a timeout of 20 seconds: a recursion that does not end fails here
      assertEquals("[Dan-Dan, Dan-Erin]", rows(ps.executeQuery(20, 1, 0, 2, -1, "")).toString());
    }
  }

  @Test
  public void inAndOutDegree() throws Exception
  {
    // Carol's incoming edges are 11 (knows, from Bob) and 12 (likes, from Alice); she has no
    // outgoing edge.
    assertEquals("[2-0]", query("SELECT in_degree(a), out_degree(a) FROM MATCH (a) " +
                                "WHERE a.name = 'Carol'"));
  }

  @Test
  public void subqueryOnTheOuterQueryAndConnectBy() throws Exception
  {
    // The subquery counts the outer a's outgoing edges of any label: Alice has 10 and 12, Bob has
    // 11. The condition a.age > 0 leaves out vertices without an age.
    assertEquals("[Alice-2, Bob-1]", query("SELECT a.name, (SELECT COUNT(*) FROM " +
      "MATCH (a)-[]->(b)) AS c FROM MATCH (a) WHERE a.age > 0 ORDER BY a.name"));
    try
    {
      OraclePgqlExecutionFactory.createStatement(ms_opg)
        .executeQuery("SELECT b.name FROM MATCH (a)-/:knows+/->(b)", "USE_RW=F");
      fail("the stand-in database has no CONNECT BY");
    }
    catch (SQLException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-00439"));
    }
  }

  @Test
  public void orderByBooleanPutsFalseFirst() throws Exception
  {
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(
      new Oracle("jdbc:oracle:thin:@localhost:1521:orcl", "scott", "tiger"), "pgqlBoolGraph");
    opg.clearRepository();
    opg.addVertex(T.id, 1L, "name", "T", "flag", true);
    opg.addVertex(T.id, 2L, "name", "F", "flag", false);
    opg.commit();
    OraclePgqlStatement stmt = OraclePgqlExecutionFactory.createStatement(opg);
    // Ascending order puts false before true, and DESC reverses it.
    assertEquals("[F-false, T-true]",
                 rows(stmt.executeQuery("SELECT a.name, a.flag FROM MATCH (a) ORDER BY a.flag", "")).toString());
    assertEquals("[T-true, F-false]",
                 rows(stmt.executeQuery("SELECT a.name, a.flag FROM MATCH (a) ORDER BY a.flag DESC", "")).toString());
    opg.shutdown();
  }

  @Test
  public void translateWithoutRunning() throws Exception
  {
    OraclePgqlSqlTrans trans = OraclePgqlExecutionFactory.createStatement(ms_opg)
      .translateQuery("SELECT a.name FROM MATCH (a)-[e]->(b) WHERE b.age = 27", "");
    String szSql = trans.getSqlTranslation();
    // The SQL must name the edge table (the graph name in upper case followed by GE$) and compare
    // its numeric value column VN with 27, the column create_pg makes on that table.
    assertTrue(szSql, szSql.toUpperCase().contains("PGQLGRAPHGE$") && szSql.contains("VN = 27"));
    // The first return type is named after the selected property, name.
    assertEquals("name", trans.getReturnTypes()[0].getColName());
  }

  @Test
  public void syntaxErrorIsAPgqlError() throws Exception
  {
    try
    {
      OraclePgqlExecutionFactory.createStatement(ms_opg).executeQuery("SELECT a FROM MATHC (a)", "");
      fail("a syntax error must be reported");
    }
    catch (PgqlToSqlException e)
    {
      // The misspelled MATCH must be reported as a PgqlToSqlException whose message names the bad
      // token.
      assertTrue(e.getMessage(), e.getMessage().contains("MATHC"));
    }
  }
}
