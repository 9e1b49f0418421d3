/*
 * Stores and reads Graph Studio models in the R2PG_MAPPING_STORAGE table over JDBC, one row per
 * model name with an owner column. createGraphModelsTable creates the table and treats an already
 * existing table as success, so it can run before the read and delete methods, which assume the
 * table is there. Both queries select the same five columns and pass each row to
 * getGraphModelFromResultset, which turns it into a GraphModel. Each method that runs a statement
 * closes it quietly in a finally block and lets SQL errors reach the caller.
 */
package oracle.pg.ogcs.gmodeler.model;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.ogcs.gmodeler.GraphModelerUser;

/**
 * Simple storage of Graph Studio Models 
 */
public class GraphModelUtils {
  
  public static final String GM_MODELS_TABLE = "R2PG_MAPPING_STORAGE";

  /**
   * PGschema_name is the primary key, so a model name can be stored only once whatever its owner;
   * Role and the three CLOB columns are not read by any query in this class.
   */
  static final String GM_MODELS_CREATE_TBL_STMT =
     " CREATE TABLE " + GM_MODELS_TABLE + " ("
    +"           PGschema_name     VARCHAR2(4000) PRIMARY KEY,"
    +"           Description       VARCHAR2(4000),"
    +"           Owner             VARCHAR2(4000),"
    +"           Role              VARCHAR2(4000),"
    +"           DataSourceName    VARCHAR2(4000),"
    +"           Modified          TIMESTAMP,"
    +"           PGschema_standard CLOB,"
    +"           PGschema_current  CLOB,"
    +"           PGschema          CLOB) ";

  /**
   * Column order here does not matter to the mapping, because getGraphModelFromResultset reads
   * every value by column name.
   */
  public static final String GM_MODELS_SELECT_TBL_STMT =
        " select PGSCHEMA_NAME, DESCRIPTION, OWNER, DATASOURCENAME, MODIFIED           from " + GM_MODELS_TABLE
      + "                                                    where owner = ? ";

  public static final String GM_MODELS_SELECT_SINGLE_CONN_STMT =
      " select PGSCHEMA_NAME, DESCRIPTION, OWNER, DATASOURCENAME, MODIFIED           from " + GM_MODELS_TABLE
     + "                                                  where owner = ? and pgschema_name = ? ";

  /**
   * A row is removed only when both name and owner match; when nothing matches, the delete affects
   * no rows and raises no error.
   */
  public static final String GM_MODELS_DELETE_CONNECTION_STMT =
      " delete from " + GM_MODELS_TABLE + " where pgschema_name = ? and owner = ?      ";

  static SimpleLog ms_log = SimpleLog.getLog(GraphModelUtils.class);

  public static void deleteGraphModelFromModelerTable(OracleConnection conn, String connName,
                                                String connOwner) throws SQLException {
    PreparedStatement ps = null;
    try {
      ms_log.debug("deleteGraphModelFromModelerTable: delete connection from GM_MODELS table");
      ps = conn.prepareStatement(GM_MODELS_DELETE_CONNECTION_STMT);
      ps.setString(1, connName);
      ps.setString(2, connOwner);
      ps.execute();
      ms_log.debug("deleteGraphModelFromModelerTable: deleted row from GM_MODELS table");
    } finally {
      ms_log.debug("deleteGraphModelFromModelerTable: quietly close Prepared Statement for upsert connections");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }
  
  /**
   * Can be called repeatedly: a second call hits the already-exists error and returns normally,
   * while any other SQL error propagates to the caller.
   */
  public static void createGraphModelsTable(Connection conn) throws Exception {
    PreparedStatement ps = null;
    try {
      ms_log.debug("createGraphModelsTable: creating table, if not exist already");
      ps = conn.prepareStatement(GM_MODELS_CREATE_TBL_STMT);
      ps.execute();
      ms_log.debug("createGraphModelsTable: connections table created");
    } catch (SQLException sqle) {
      // ORA-00955: the table already exists
      if (sqle.getErrorCode() == 955) {
        ms_log.debug("createGraphModelsTables: table already exists, ignore");
        return;
      } else {
        throw sqle;
      }
    } finally {
      ms_log.debug("createGraphModelsTables: quietly close Prepared Statement for table creation");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }

  /**
   * Retrieve all graph models owned by the given user from the
   * R2PG_MAPPING_STORAGE table. Return an empty array if none is found.
   * 
   * @param oraConn
   * @param user
   * @param roles
   * @return
   * @throws SQLException
   */
  public static GraphModel[] getGraphModelsFromModelerTable(OracleConnection oraConn, String user, Set<String> roles) 
    throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ms_log.debug("getGraphModelsFromModelerTable: get connections from GM_MODELS, statement is ", GM_MODELS_SELECT_TBL_STMT);
      
      ps = oraConn.prepareStatement(GM_MODELS_SELECT_TBL_STMT);
      // Only the owner is bound and the roles argument is not used, so the result depends on the
      // user name alone.
      ps.setString(1, user);
        
      rs = ps.executeQuery();

      List<GraphModel> graphModels = new ArrayList<GraphModel>();
      ms_log.debug("getGraphModelsFromModelerTable: graph models table queried");
      while (rs.next()) {
        GraphModel graphModel = getGraphModelFromResultset(rs);
        graphModels.add(graphModel);
      }
      // Sizing the array from the list gives an empty array, never null, when no row matches.
      return graphModels.toArray(new GraphModel[graphModels.size()]);
    } catch (SQLException sqle) {
      // Rethrowing leaves the exception unchanged; the finally block still closes rs and ps before
      // it leaves the method.
      throw sqle;
    } finally {
      ms_log.debug("getGraphModelsFromModelerTable: quietly close Prepared Statement and result set");
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }  
  
  /**
   * Retrieve a single GraphModel from the R2PG_MAPPING_STORAGE table given a
   * name and owner. Return null if not found.
   * 
   * @param oraConn
   * @param user
   * @param connectionName
   * @return
   * @throws SQLException
   */
  public static GraphModel getGraphModelFromModelerTable(OracleConnection oraConn, 
                                                          String user, 
                                                          String connectionName) 
    throws SQLException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ms_log.debug("getGraphModelFromModelerTable: get connections from GM_MODELS, statement is ", GM_MODELS_SELECT_SINGLE_CONN_STMT + " with user " + user + " and name " + connectionName);
      
      ps = oraConn.prepareStatement(GM_MODELS_SELECT_SINGLE_CONN_STMT);
      ps.setString(1, user);
      ps.setString(2, connectionName);
      rs = ps.executeQuery();

      ms_log.debug("getGraphModelsFromModelerTable: connections table created");
      // No matching row gives null; because the model name is the primary key, at most one row can
      // match.
      if (rs.next() == false)
        return null;

      GraphModel graphModel = getGraphModelFromResultset(rs);
      return graphModel;

    } catch (SQLException sqle) {
      throw sqle;
    } finally {
      ms_log.debug("getGraphModelsFromModelerTable: quietly close Prepared Statement and result set");
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }

  /** 
   * Get a GraphModel from result set obtained from querying GM Models Table.
   * Based on a result set being on the row of interest.
   * 
   * @param rs
   * @return a GraphModel object
   * @throws SQLException
   */
  public static GraphModel getGraphModelFromResultset(ResultSet rs) throws SQLException {

    // Reads from the row the cursor is currently on, so the caller must have called rs.next() and
    // got true before calling this.
    String szModelName = rs.getString("PGSCHEMA_NAME");
    String szDesc      = rs.getString("DESCRIPTION");
    String szOwner     = rs.getString("OWNER");
    String szDatasource = rs.getString("DATASOURCENAME");
    // the table keeps no creation date, so the modification date is used for both
    Timestamp creationDate = rs.getTimestamp("MODIFIED"); 
    Timestamp modifiedDate = rs.getTimestamp("MODIFIED"); 

    // The owner is rebuilt from the stored OWNER name alone, with null as the second
    // GraphModelerUser argument.
    return new GraphModel(szModelName, szDesc, creationDate, modifiedDate, new GraphModelerUser(szOwner, null), szDatasource);
  }

}
