/*
 * Tests the graph modeler utilities against a schema that createTables fills once for the class
 * with DEPT, EMP and the view EMP_NAMES. The tests cover connections built from studio form maps,
 * table listing and sampling, column keys, qualified name parsing, stored graph models and studio
 * configuration, snapshot lookup and property types, and the error each connection-store call
 * raises. Tests that need SQL open a session through oracle() and dispose of it. execute runs
 * setup SQL in a session of its own and commits it, so the utilities see those rows.
 */
package oracle.pg.ogcs.gmodeler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.jdbc.OracleConnection;
import oracle.pg.ogcs.gmodeler.connection.ModelerConnection;
import oracle.pg.ogcs.gmodeler.connection.ModelerConnectionUtils;
import oracle.pg.ogcs.gmodeler.graph.config.GraphConfigUtils;
import oracle.pg.ogcs.gmodeler.model.GraphModel;
import oracle.pg.ogcs.gmodeler.model.GraphModelUtils;
import oracle.pg.ogcs.gmodeler.table.TableData;
import oracle.pg.ogcs.gmodeler.table.TableMetaData;
import oracle.pg.ogcs.gmodeler.table.TableSchemaColumn;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pgx.common.types.PropertyType;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The graph modeler's jobs, on the database stand-in; the tables they read are made by the
 * user MODELER first.
 */
public class ModelerJobsTest
{
  /**
   * The same URL serves the sessions and the dbForm connection, so both reach one schema.
   */
  private static final String URL = "jdbc:oracle:thin:@localhost:1521:orcl";

  private static Oracle oracle() throws Exception
  {
    return new Oracle(URL, "modeler", "modeler");
  }

  /**
   * Runs the statements in order on one Statement, then commits and disposes of the session. If a
   * statement fails, the exception leaves before the commit and the dispose.
   */
  private static void execute(String... saSql) throws Exception
  {
    Oracle oracle = oracle();
    try (Statement stmt = oracle.getConnection().createStatement())
    {
      for (String szSql : saSql)
        stmt.execute(szSql);
    }
    oracle.commitTransaction();
    oracle.dispose();
  }

  @BeforeClass
  public static void createTables() throws Exception
  {
    // Runs once before any test. EMP's named constraints EMP_PK and EMP_DEPT_FK and its not-null
    // ENAME are what tableColumnsAndKeys checks. The view is the entry the listing marks as a
    // view. All three employees are in department 10.
    execute("create table DEPT (DEPTNO number(4) primary key, DNAME varchar2(30))",
            "create table EMP (EMPNO number(6) constraint EMP_PK primary key," +
            " ENAME varchar2(30) not null, DEPTNO number(4) constraint EMP_DEPT_FK references DEPT)",
            "create view EMP_NAMES as select ENAME from EMP",
            "insert into DEPT values (10, 'Sales')",
            "insert into EMP values (1, 'Alice', 10)",
            "insert into EMP values (2, 'Bob', 10)",
            "insert into EMP values (3, 'Carol', 10)");
  }

  /** A form of the studio: keys and values in turn. */
  private static Map<String, Object> form(String... saKeysAndValues)
  {
    // Reads pairs two at a time. An odd count throws ArrayIndexOutOfBoundsException on the last
    // key, and a repeated key keeps its later value. Every value is a String, such as the port
    // "1521".
    Map<String, Object> params = new HashMap<String, Object>();
    for (int i = 0; i < saKeysAndValues.length; i += 2)
      params.put(saKeysAndValues[i], saKeysAndValues[i + 1]);
    return params;
  }

  private static Map<String, Object> dbForm()
  {
    return form("dbConnName", "hr", "dbConnDesc", "the HR schema", "dbUser", "modeler",
                "dbPasswd", "modeler", "dbServiceName", "orcl", "dbHost", "localhost",
                "dbPort", "1521", "jdbcurl", URL);
  }

  @Test
  public void connectionsFromFormParameters()
  {
    Set<String> roles = Collections.singleton("GRAPH_DEVELOPER");
    // The form gives the port as the string "1521", but it comes back as the Integer 1521. The
    // roles set reaches the connection's owner.
    ModelerConnection db = ModelerConnectionUtils.getExternalDbModelerConnectionFromParams(dbForm(), "ann", roles);
    assertEquals(ModelerConnection.ConnectionType.EXTERNAL_ORACLE_DB, db.getConnectionType());
    assertEquals(1521, db.getParameters().get("port"));
    assertEquals(URL, db.getParameters().get(ModelerConnection.EXTERNAL_DB_JDBC_URL));
    assertEquals("[GRAPH_DEVELOPER]", db.getConnectionOwner().getRoles().toString());

    Map<String, Object> params = form("cloudStrgConnName", "files", "cloudStrgConnDesc", "exported rows",
                                      "cloudStrgUser", "ann", "cloudStrgPasswd", "secret",
                                      "cloudStrgFileUrl", "https://storage.example/bucket/emp.csv");
    // Both cloud storage builders read the same form and accept null roles. The CSV one records
    // its file type, and the dump one takes its url from cloudStrgFileUrl.
    ModelerConnection csv = ModelerConnectionUtils.getCSVCloudStrgModelerConnectionFromParams(params, "ann", null);
    assertEquals(ModelerConnection.CloudStrgFileType.CSV, csv.getParameters().get("file-type"));
    ModelerConnection dump = ModelerConnectionUtils.getDumpCloudStrgModelerConnectionFromParams(params, "ann", null);
    assertEquals(ModelerConnection.ConnectionType.DUMP_CLOUD_STORAGE, dump.getConnectionType());
    assertEquals("https://storage.example/bucket/emp.csv", dump.getParameters().get("url"));

    // A copy of the form without its password, which the builder must reject with exactly this
    // message.
    Map<String, Object> noPassword = dbForm();
    noPassword.remove("dbPasswd");
    try
    {
      ModelerConnectionUtils.getExternalDbModelerConnectionFromParams(noPassword, "ann", roles);
      // fail's AssertionError is not an IllegalArgumentException, so a form that is accepted still
      // fails the test.
      fail("a form without a password was accepted");
    }
    catch (IllegalArgumentException e)
    {
      assertEquals("Connection password cannot be null", e.getMessage());
    }
  }

  @Test
  public void tablesAndViewsOfAnExternalSchema() throws Exception
  {
    ModelerConnection db = ModelerConnectionUtils.getExternalDbModelerConnectionFromParams(dbForm(), "ann", null);
    Set<String> names = new TreeSet<String>();
    // Each entry is OWNER.TABLE, with " (view)" added for views. The TreeSet sorts the entries so
    // the string comparison is stable, and the lower-case user still yields upper-case owners.
    for (TableMetaData t : ModelerConnectionUtils.getTablesFromExternalDbConnection(db, "modeler", "modeler"))
      names.add(t.getOwner() + "." + t.getTable() + (t.getIsTable() ? "" : " (view)"));
    assertEquals("[MODELER.DEPT, MODELER.EMP, MODELER.EMP_NAMES (view)]", names.toString());
  }

  @Test
  public void sampleTableRows() throws Exception
  {
    Oracle oracle = oracle();
    // Lower-case owner and table names still find EMP. The limit of 2 returns two of the three
    // rows, and the Alice check depends on the order in which rows come back.
    TableData data = ModelerConnectionUtils.getTableDataFromConnection(oracle.getConnection(),
        new TableMetaData(1, "modeler", "emp"), 2);
    assertEquals("[EMPNO, ENAME, DEPTNO]", data.getColumns().toString());
    assertEquals(2, data.getData().size());
    assertEquals("Alice", data.getData().get(0).get("ENAME"));
    oracle.dispose();
  }

  @Test
  public void tableColumnsAndKeys() throws Exception
  {
    Oracle oracle = oracle();
    Map<String, TableSchemaColumn> columns = new HashMap<String, TableSchemaColumn>();
    // The columns are keyed by name so each can be checked on its own. EMPNO carries the primary
    // key, ENAME is not nullable, and DEPTNO is nullable and refers to DEPT.DEPTNO through
    // EMP_DEPT_FK.
    for (TableSchemaColumn c : ModelerConnectionUtils.getTableSchemaFromConnection(oracle.getConnection(),
                                                                                   new TableMetaData(1, "MODELER", "EMP")))
      columns.put(c.getName(), c);
    assertEquals(3, columns.size());
    assertEquals("EMP_PK", columns.get("EMPNO").getPrimaryKeyConstraint());
    assertFalse(columns.get("ENAME").getIsNullable());
    assertTrue(columns.get("DEPTNO").getIsNullable());
    assertEquals("EMP_DEPT_FK", columns.get("DEPTNO").getForeignKeyConstraint());
    assertEquals("DEPT", columns.get("DEPTNO").getForeignKeyTable());
    assertEquals("DEPTNO", columns.get("DEPTNO").getForeignKeyColumn());
    oracle.dispose();
  }

  @Test
  public void splitQualifiedTableName() throws Exception
  {
    Oracle oracle = oracle();
    // The unquoted owner is folded to upper case, the quoted table keeps its case, and the id 7 is
    // kept as given.
    TableMetaData t = TableMetaData.extractTableMetadata(7, oracle.getConnection(), "modeler.\"Emp\"");
    assertEquals("MODELER", t.getOwner());
    assertEquals("Emp", t.getTable());
    assertEquals(7, t.getId());
    oracle.dispose();
  }

  @Test
  public void graphModels() throws Exception
  {
    Oracle oracle = oracle();
    OracleConnection conn = oracle.getConnection();
    GraphModelUtils.createGraphModelsTable(conn);
    // The second create must succeed on a table that already exists.
    GraphModelUtils.createGraphModelsTable(conn);
    // the studio writes the models
    execute("insert into R2PG_MAPPING_STORAGE (PGschema_name, Description, Owner, DataSourceName, Modified)" +
            " values ('hrModel', 'employees', 'ann', 'hr', timestamp '2024-05-01 10:00:00')",
            "insert into R2PG_MAPPING_STORAGE (PGschema_name, Owner) values ('other', 'bob')");
    // Only ann's model is returned, since the other row belongs to bob. Its datasource comes from
    // the DataSourceName column.
    GraphModel[] models = GraphModelUtils.getGraphModelsFromModelerTable(conn, "ann", null);
    assertEquals(1, models.length);
    assertEquals("hr", models[0].getDatasource());
    GraphModel model = GraphModelUtils.getGraphModelFromModelerTable(conn, "ann", "hrModel");
    assertEquals("employees", model.getDescription());
    assertEquals("ann", model.getGraphModelOwner().getName());
    // Deleting by name and owner removes the model, so the lookup gives null and the list is
    // empty.
    GraphModelUtils.deleteGraphModelFromModelerTable(conn, "hrModel", "ann");
    assertNull(GraphModelUtils.getGraphModelFromModelerTable(conn, "ann", "hrModel"));
    assertEquals(0, GraphModelUtils.getGraphModelsFromModelerTable(conn, "ann", null).length);
    oracle.dispose();
  }

  @Test
  public void graphConfigurationForTheStudio() throws Exception
  {
    // the studio's own table
    execute("create table DS_DATASOURCE (ID number primary key, NAME varchar2(200), PROPERTIES clob)");
    Oracle oracle = oracle();
    OracleConnection conn = oracle.getConnection();
    // Storing hr a second time replaces its properties instead of adding a row. Ids start at 1, hr
    // keeps id 1 with the newer JSON, sales is the second row, and there is no third.
    GraphConfigUtils.storeConfigurationIntoGraphStudioTables(conn, "hr", "{\"name\":\"hr\"}");
    GraphConfigUtils.storeConfigurationIntoGraphStudioTables(conn, "sales", "{\"name\":\"sales\"}");
    GraphConfigUtils.storeConfigurationIntoGraphStudioTables(conn, "hr", "{\"name\":\"hr\",\"v\":2}");
    try (Statement stmt = conn.createStatement();
         ResultSet rs = stmt.executeQuery("select ID, NAME, PROPERTIES from DS_DATASOURCE order by ID"))
    {
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
      assertEquals("{\"name\":\"hr\",\"v\":2}", rs.getString(3));
      assertTrue(rs.next());
      assertEquals("sales", rs.getString(2));
      assertFalse(rs.next());
    }
    oracle.dispose();
  }

  @Test
  public void latestSnapshotAndPropertyTypesOfAGraph() throws Exception
  {
    Oracle oracle = oracle();
    OraclePropertyGraph opg = OraclePropertyGraph.getInstance(oracle, "studioGraph");
    // A small graph for the type lookup: name and age on vertices, and since on the edge.
    opg.addVertex(1L).setProperty("name", "Alice");
    opg.addVertex(2L).setProperty("age", 31);
    opg.addEdge(10L, opg.getVertex(1L), opg.getVertex(2L), "knows").setProperty("since", 2010);
    opg.commit();
    OracleConnection conn = oracle.getConnection();
    // -1 means the graph has no stored snapshot yet.
    assertEquals(-1, GraphConfigUtils.getLatestSnapshotIdForGraph(conn, "studioGraph"));
    // Two snapshots are stored under the upper-case graph name, first with id 5 and then with id
    // 3. The lookup by the mixed-case name returns 3, the one stored second, not the higher id.
    OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot("STUDIOGRAPH", "MODELER", conn,
        new ByteArrayInputStream(new byte[] {1}), 5, 1000L, 1);
    OraclePropertyGraphUtils.storeBinaryInMemGraphSnapshot("STUDIOGRAPH", "MODELER", conn,
        new ByteArrayInputStream(new byte[] {2}), 3, 2000L, 1);
    assertEquals(3, GraphConfigUtils.getLatestSnapshotIdForGraph(conn, "studioGraph"));
    // a graph that is not there has no snapshot
    assertEquals(-1, GraphConfigUtils.getLatestSnapshotIdForGraph(conn, "noGraph"));

    // Element 0 holds the vertex property types and element 1 the edge property types. age reports
    // STRING although it was set as an int.
    Map<String, PropertyType>[] properties = GraphConfigUtils.getPropertiesFromGraph(oracle, "studioGraph");
    assertEquals(new TreeSet<String>(Arrays.asList("name", "age")), properties[0].keySet());
    assertEquals(PropertyType.STRING, properties[0].get("age"));
    assertEquals(Collections.singleton("since"), properties[1].keySet());
    opg.clearRepository();
    oracle.dispose();
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so each lambda below can call the
   * connection store directly.
   */
  private interface Call
  {
    void run() throws Exception;
  }

  /**
   * Passes only if the call throws an SQLException with error code 439 and a message about the
   * missing object types. A call that returns fails the test, and any other exception escapes it.
   */
  private static void assertLacksObjectTypes(Call call) throws Exception
  {
    try
    {
      call.run();
      fail("the connection store was used without object types");
    }
    catch (SQLException e)
    {
      assertEquals(439, e.getErrorCode());
      assertTrue(e.getMessage(), e.getMessage().contains("lacks object types"));
    }
  }

  @Test
  public void connectionStoreNeedsObjectTypes() throws Exception
  {
    Oracle oracle = oracle();
    OracleConnection conn = oracle.getConnection();
    ModelerConnection db = ModelerConnectionUtils.getExternalDbModelerConnectionFromParams(dbForm(), "ann", null);
    // Every connection-store call, from creating the table to deleting an entry, must fail in the
    // same way. conn and db are effectively final, as the lambdas require.
    assertLacksObjectTypes(() -> ModelerConnectionUtils.createConnectionsTable(conn));
    assertLacksObjectTypes(() -> ModelerConnectionUtils.storeConnectionIntoModelerTable(conn, db));
    assertLacksObjectTypes(() -> ModelerConnectionUtils.getConnectionsFromModelerTable(conn, "ann", null));
    assertLacksObjectTypes(() -> ModelerConnectionUtils.getConnectionFromModelerTable(conn, "ann", "hr"));
    assertLacksObjectTypes(() -> ModelerConnectionUtils.deleteConnectionFromModelerTable(conn, "hr", "ann"));
    oracle.dispose();
  }
}
