/*
 * Writes a row through a connection from a plain OraclePool, commits it and returns the
 * connection. It then reads the row through a connection from a second pool made with the extra
 * flag and pool name, so the test passes only if both pools reach the same database. That second
 * connection also checks how Util.simpleSqlNameCheck treats a name with '$' and one with a space.
 */
package oracle.pg.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.Util;

import org.junit.Test;

/**
 * Connections from a pool, plain and through the connection pool library, reach one database
 * that every connection of the process shares.
 */
public class OraclePoolTest
{
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";

  @Test
  public void pooledConnectionsShareTheDatabase() throws Exception
  {
    OraclePool plain = new OraclePool(URL, "scott", "tiger");
    OraclePool ucp = new OraclePool(URL, "scott", "tiger", true, "opgPool");

    OracleConnection c1 = plain.getConnection();
    try (Statement stmt = c1.createStatement())
    {
      stmt.execute("create table POOLTEST$ (id number, name nvarchar2(20))");
    }
    PreparedStatement ps = c1.prepareStatement("insert into POOLTEST$ values (?, ?)");
    ((OraclePreparedStatement) ps).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
    ps.setInt(1, 1);
    ps.setString(2, "Alice");
    ps.executeUpdate();
    // Without the commit, the other pool's connection would not see the row.
    c1.commit();
    plain.releaseConnection(c1);

    OracleConnection c2 = ucp.getConnection();
    try (Statement stmt = c2.createStatement();
         ResultSet rs = stmt.executeQuery("select name from POOLTEST$ where id = 1"))
    {
      assertTrue(rs.next());
      assertEquals("Alice", rs.getString(1));
    }
    // the database's own naming rules: '$' and '#' belong to simple names
    assertEquals("POOLTEST$", Util.simpleSqlNameCheck(c2, "POOLTEST$"));
    // A name with a space comes back wrapped in double quotes, while "POOLTEST$" above comes back
    // as given.
    assertEquals("\"my table\"", Util.simpleSqlNameCheck(c2, "my table"));
    ucp.releaseConnection(c2);
  }
}
