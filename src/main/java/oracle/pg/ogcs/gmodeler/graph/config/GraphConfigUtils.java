package oracle.pg.ogcs.gmodeler.graph.config;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import oracle.jdbc.OracleConnection;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pgx.common.types.PropertyType;

/**
 * This class has static methods to store configuration information into 
 * Graph_Studio Tables, such as ds_datasource
 */
public class GraphConfigUtils {

  static SimpleLog ms_log = SimpleLog.getLog(GraphConfigUtils.class);

  //----------------
  // Constant SQL statements
  //----------------

  // sql statement used to insert or update a configuration in DS_DATASOURCE table
  final static String UPSERT_CONFIG_STMT =
              " MERGE INTO ds_datasource USING dual ON (name = :1)  WHEN MATCHED THEN UPDATE SET properties = :2  WHEN NOT MATCHED THEN INSERT (id, name, properties) "
            + " VALUES (ds_datasource_seq.NEXTVAL, :3, :4 )";

  // sql statement used to create a sequence for DS_DATASOURCE table
  final static String SEQID_DATASOURCE_DDL_STMT =
    " CREATE SEQUENCE ds_datasource_seq START WITH 1 INCREMENT BY 1";
  
  //---------------------
  // Public Methods
  //---------------------

  /**
   * Logic to store configuration in JSON format into Graph Studio tables, i.e. 
   * ds_datasource table.
   * 
   * @param conn
   * @param graphName
   * @param json
   * @throws SQLException
   */
  public static void storeConfigurationIntoGraphStudioTables(OracleConnection conn, 
                                                             String graphName,
                                                             String json) throws SQLException {
    PreparedStatement ps = null;

    // first create sequence required by table
    try {
      ms_log.debug("storeConfigurationIntoGraphStudioTables: creating sequence for id, if not exist already");
      // Any failure of the CREATE SEQUENCE, not only an existing sequence, is swallowed and logged
      // as "already exists"; the MERGE that follows then fails if the sequence is really missing.
      ps = conn.prepareStatement(SEQID_DATASOURCE_DDL_STMT);
      ps.execute();
      ms_log.debug("storeConfigurationIntoGraphStudioTables: sequence for id created");
    } catch (Exception ex) {
      ms_log.debug("storeConfigurationIntoGraphStudioTables: sequence already exists");
    } finally {
      ms_log.debug("storeConfigurationIntoGraphStudioTables: quietly close Prepared Statement for sequence");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }

    // then insert or update record in ds_datasource table
    try {
      ms_log.debug("storeConfigurationIntoGraphStudioTables: storing config into DS_DATASOURCE table");
      // ps is reused after the sequence statement was closed in the finally above, so it must be
      // reassigned here before any use.
      ps = conn.prepareStatement(UPSERT_CONFIG_STMT);
      // The MERGE names four positional binds, so the name and json are each bound twice: once for
      // the match and update, and again for the insert branch.
      ps.setString(1, graphName);
      ps.setString(2, json);
      ps.setString(3, graphName);
      ps.setString(4, json);      
      // Only a row whose name equals graphName is updated; otherwise a new row takes the next
      // sequence value as its id. A null graphName never matches, so each call with it inserts.
      ps.execute();
      ms_log.debug("storeConfigurationIntoGraphStudioTables: storing config into DS_DATASOURCE table");
    } finally {
      ms_log.debug("storeConfigurationIntoGraphStudioTables: quietly close Prepared Statement for upsert config");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }

  /**
   * Get the latest snapshot associated with the graph.
   * If none exists, or the query fails, return -1
   * @param conn
   * @param graphName
   * @return the latest snapshot id associated with the graph or -1 if none exists
   */
  public static long getLatestSnapshotIdForGraph(OracleConnection conn, String graphName) 
    throws SQLException {
    Statement stmt = null;
    ResultSet rs = null;
    try {
      // The snapshot table name is the graph name with "SS$" appended, so a graph "G" reads from
      // "GSS$"; it is quoted through Util.enquoteTableName rather than bound, since identifiers
      // cannot be bind variables.
      String szQuery = 
	      " select SSID from " + Util.enquoteTableName(conn, graphName+"SS$")
                       + " order by TS desc";
      stmt = conn.createStatement();
      rs = stmt.executeQuery(szQuery);
      // Ordering by TS descending makes the first row the latest snapshot; an empty table yields
      // -1.
      if (rs.next() == false) {
        return -1;
      }
      long lSnapshotId = rs.getLong("SSID");
      if (ms_log.isInfoEnabled()) {
        ms_log.info("getLatestSnapshotIdForGraph: found snapshot with id ", lSnapshotId);
      }
      return lSnapshotId;
    } catch (SQLException e) {
      ms_log.error("getLatestSnapshotIdForGraph: exception found, ", e);
    } finally {
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
    }
    return -1;
  }

  /**
   * Get which propertes exist on vertices and edges given a graph
   * @param pgOracle
   * @param graphName
   * @return graphProperties[0] for vertices, and graphProperties[1] for edges
   */
  public static Map<String, PropertyType>[] getPropertiesFromGraph(Oracle pgOracle, String graphName) 
    throws SQLException {
    
    // Generic array creation is not allowed, so a raw HashMap array is used; slot 0 holds vertex
    // properties and slot 1 edge properties.
    Map<String, PropertyType>[] graphProperties = new HashMap[2];
    OraclePropertyGraph opg = null;

    try {
      ms_log.debug("getPropertiesFromGraph: open property graph");
      opg = OraclePropertyGraph.getInstance(pgOracle, graphName);
      
      // get vertices properties
      ms_log.debug("getPropertiesFromGraph: get vertex properties for graph config");
      HashSet<String> properties = new HashSet<String>();
      graphProperties[0] = new HashMap<String, PropertyType>();
      // The count returned here and below is not used; only the names collected into the set
      // matter.
      int complete = opg.getVertexPropertyNames(
                                             4, 
                                             0,
                                             properties);

      for (String prop : properties) {
        // Every property is typed as STRING whatever its stored type.
        graphProperties[0].put(prop, PropertyType.STRING);
      }

      // get edge properties
      ms_log.debug("getPropertiesFromGraph: get edges properties for graph config");
      // A fresh set is needed so that vertex property names do not leak into the edge map.
      properties = new HashSet<String>();
      graphProperties[1] = new HashMap<String, PropertyType>();
      complete = opg.getEdgePropertyNames(4, 
                                          0,
                                          properties);

      for (String prop : properties) {
        graphProperties[1].put(prop, PropertyType.STRING);
      }
    } finally {
      ms_log.debug("getPropertiesFromGraph: quietly shutdown graph");
      // The graph is shut down even when reading properties fails, so no opened instance outlives
      // this call.
      OraclePropertyGraphUtilsBase.quietlyShutdown(opg);
    }
    return graphProperties;
  }

}
