/*
 * Stores, reads and deletes graph modeler connection definitions in the GM_CONNECTIONS table,
 * whose parameter, table and role columns are nested collections of custom SQL object types.
 * createConnectionsTable must have run on the schema before any store, read or delete, because
 * those statements refer to the types and the table it creates. storeConnectionIntoModelerTable
 * writes the collections as constructor text inside a MERGE and binds the scalar fields, and both
 * read methods decode rows through getModelerConnectionFromResultset, so the two sides must agree
 * on column names and on the stored type string. The remaining methods build a ModelerConnection
 * from a request parameter map, or read table lists, sample rows and column schema from a database
 * connection.
 */
package oracle.pg.ogcs.gmodeler.connection;

import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.ogcs.gmodeler.GraphModelerUser;
import oracle.pg.ogcs.gmodeler.table.TableData;
import oracle.pg.ogcs.gmodeler.table.TableMetaData;
import oracle.pg.ogcs.gmodeler.table.TableSchemaColumn;
import oracle.pg.rdbms.Oracle;

/**
 * Has only static members; the logger is the only shared state, and every method takes its
 * connection from the caller except getTablesFromExternalDbConnection, which opens and disposes
 * its own.
 */
public class ModelerConnectionUtils
{
  
  /**
   * Used in the MERGE and in log text only; the CREATE, SELECT and DELETE statements below spell
   * the table name literally, so renaming it means changing those strings as well.
   */
  public static final String GM_CONNECTIONS_TABLE = "GM_CONNECTIONS";
  /**
   * One name/value pair of a connection; the value is capped at 1000 characters, so a longer
   * parameter value fails the whole upsert.
   */
  static final String GM_CONNECTIONS_CREATE_PARAM_TYPE_STMT = 
     " CREATE TYPE GM_CONNECTION_PARAMETER AS OBJECT (ParameterName  VARCHAR2(50)," + 
     "                                                      ParameterValue varchar2(1000))";
  
  /**
   * Collection type for conn_parameters; it is declared as a table of GM_CONNECTION_PARAMETER, so
   * that type has to exist before this statement runs.
   */
  static final String GM_CONNECTIONS_CREATE_PARAM_LIST_TYPE_STMT = 
      " CREATE TYPE GM_CONNECTION_PARAMETER_LIST AS TABLE OF GM_CONNECTION_PARAMETER";
  
  /**
   * Owner and table name of one table selected for a connection; the ordinal and the table/view
   * flag of TableMetaData are not part of it.
   */
  static final String GM_CONNECTIONS_CREATE_TABLE_TYPE_STMT = 
      " CREATE TYPE GM_CONNECTION_TABLE_ITEM AS OBJECT (OwnerName  VARCHAR2(260)," + 
     "                                                        TableName varchar2(1000))";
  
  static final String GM_CONNECTIONS_CREATE_TABLE_LIST_TYPE_STMT = 
     " CREATE TYPE GM_CONNECTION_TABLE_LIST AS TABLE OF GM_CONNECTION_TABLE_ITEM";
  
  
  /**
   * Role names held with a connection, each up to 100 characters.
   */
  static final String GM_CONNECTIONS_CREATE_ROLES_LIST_TYPE_STMT = 
      " CREATE TYPE GM_CONNECTION_ROLES_LIST AS TABLE OF varchar2(100)";
  
  /**
   * The primary key is (conn_name, conn_createdby), so two owners may each have a connection with
   * the same name; the MERGE matches on the same pair. Each nested-table column needs its own
   * STORE AS storage table, and all three collection types must exist before this runs.
   */
  static final String GM_CONNECTIONS_CREATE_TBL_STMT = 
      " CREATE TABLE GM_CONNECTIONS (" +
      "conn_name         varchar2(69)," + 
      "                                                     conn_description  varchar2(1000)," +
      "                                                   conn_createdby    varchar2(100)," + 
      "                                                    conn_modifiedby   varchar2(100)," + 
      "                                                    conn_roles        GM_CONNECTION_ROLES_LIST," + 
      "                                         conn_type         varchar2(100)," + 
      "                                                    conn_createddate  TIMESTAMP WITH TIME ZONE," + 
      "                                         conn_modifieddate TIMESTAMP WITH TIME ZONE," + 
      "                                         conn_parameters   GM_CONNECTION_PARAMETER_LIST," + 
      "                                     conn_tables       GM_CONNECTION_TABLE_LIST," + 
      "            CONSTRAINT PK_GM_CONNECTIONS PRIMARY KEY (conn_name, conn_createdby))" +
      "               NESTED TABLE conn_parameters STORE as gmConnParamsTable" + 
      "                             NESTED TABLE conn_roles      STORE as gmConnRolesTable " + 
      "                             NESTED TABLE conn_tables     STORE as gmConnTableListTable ";
  
  /**
   * Returns every connection created by one owner; the selected column names are the ones
   * getModelerConnectionFromResultset reads by name.
   */
  public static final String GM_CONNECTIONS_SELECT_TBL_STMT = 
      " select conn_name, conn_description, conn_createdby, conn_modifiedby, conn_roles, " + 
    "    conn_type, conn_createddate, conn_modifieddate, conn_parameters, conn_tables " + 
    "    from GM_CONNECTIONS " + 
    "                                                                where conn_createdby = ? ";
  
  /**
   * Because the owner and name pair is the primary key, this matches at most one row.
   */
  public static final String GM_CONNECTIONS_SELECT_SINGLE_CONN_STMT = 
      " select conn_name, conn_description, conn_createdby, conn_modifiedby, conn_roles, " + 
    "    conn_type, conn_createddate, conn_modifieddate, conn_parameters, conn_tables " + 
    "           from GM_CONNECTIONS " +
    "                                                                where conn_createdby = ? and conn_name = ?";
  
  /**
   * Binds the name first and the owner second, the reverse of the order used in the two select
   * statements.
   */
  public static final String GM_CONNECTIONS_DELETE_CONNECTION_STMT = 
      " delete from GM_CONNECTIONS" +
      " where conn_name = ? and conn_createdby = ?             ";
  
  static SimpleLog ms_log = SimpleLog.getLog(ModelerConnectionUtils.class);
  
  
  
  
  
  /**
   * Removes the row for one name and owner pair; when no row matches, execute simply affects
   * nothing and no exception is raised. No commit is issued here, so the change follows the
   * transaction state of the connection that was passed in.
   */
  public static void deleteConnectionFromModelerTable(
      OracleConnection conn, String connName,
      String connOwner) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ms_log.debug("deleteConnectionFromModelerTable: delete connection from " +
                        GM_CONNECTIONS_TABLE + " table");
      ps = conn.prepareStatement(GM_CONNECTIONS_DELETE_CONNECTION_STMT);
      ps.setString(1, connName);
      ps.setString(2, connOwner);
      ps.execute();
      ms_log.debug("deleteConnectionFromModelerTable: deleted row from " +
                        GM_CONNECTIONS_TABLE + " table");
    }
    finally
    {
      ms_log.debug("deleteConnectionFromModelerTable: quietly close Prepared Statement for upsert connections");
      // Runs in finally so the statement is released even when prepare or execute throws.
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }
  /**
   * Inserts a connection or updates the existing row with the same name and owner. The three
   * collections cannot be bound as scalars here, so each is rendered as SQL constructor text,
   * falling back to the literal null when empty, and then spliced into an anonymous PL/SQL block
   * that runs a MERGE against dual using six bind values.
   */
  public static void storeConnectionIntoModelerTable(
      OracleConnection conn, ModelerConnection modelerConnection) throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      ms_log.debug("storeConnectionIntoModelerTable: storing config into " +
                        GM_CONNECTIONS_TABLE + " table");
      Map<String,Object> cparams = modelerConnection.getParameters();
      
      // For parameters {a=1, b=2} this yields GM_CONNECTION_PARAMETER_LIST(
      // GM_CONNECTION_PARAMETER ( 'a','1' ) , GM_CONNECTION_PARAMETER ( 'b','2' ) ), with each key
      // and value passed through Util.enquoteLiteral before it is appended.
      StringBuilder sbParameters = new StringBuilder();
      if (cparams != null && cparams.size() > 0)
      {
        sbParameters.append(" GM_CONNECTION_PARAMETER_LIST( ");
        Iterator<Map.Entry<String,Object>> cParamsIter = cparams.entrySet().iterator();
        long lCount = 0;
        while (cParamsIter.hasNext())
        {
          Map.Entry<String, Object> parameter = cParamsIter.next();
          // The value is stored through toString(), so its Java type is lost: an Integer 5 comes
          // back from the table as the string "5". A null value throws NullPointerException here.
          sbParameters.append(" GM_CONNECTION_PARAMETER ( ").
            append(Util.enquoteLiteral(conn, parameter.getKey())).
            append(",").
            append(Util.enquoteLiteral(conn, parameter.getValue().toString())).
            append(" ) ");
          // lCount is compared before it is incremented, so a separator follows every entry except
          // the last; with three entries, separators come after the entries at counts 0 and 1.
          if (lCount++ < cparams.size()-1)
            sbParameters.append(" , ");
        }
        sbParameters.append(" ) ");
      }
      else
      {
        // A null or empty map stores SQL null rather than an empty collection, and
        // getModelerConnectionFromResultset turns that back into a null parameter map.
        sbParameters.append("null");
      }
      
      // Built the same way as the parameter list; only the owner and the table name of each
      // TableMetaData are kept.
      StringBuilder sbTables = new StringBuilder();
      List<TableMetaData> tables = modelerConnection.getTables();
      if (tables != null && tables.size() > 0)
      {
        long lCount = 0;
        sbTables.append(" GM_CONNECTION_TABLE_LIST( ");
        for (TableMetaData table : tables)
        {
          sbTables.append(" GM_CONNECTION_TABLE_ITEM ( ").
            append(Util.enquoteLiteral(conn, table.getOwner())).
            append(",").
            append(Util.enquoteLiteral(conn, table.getTable())).
            append(")");
          
          if (lCount++ < tables.size()-1 )
            sbTables.append(" , ");
        }
        sbTables.append(" ) ");
      }
      else
      {
        sbTables.append("null");
      }
      
      
      StringBuilder sbRoles = new StringBuilder();
      // Roles come from the owner GraphModelerUser, not from the connection itself, so
      // getConnectionOwner() must not return null.
      List<String> roles = modelerConnection.getConnectionOwner().getRoles();
      if (roles != null && roles.size() > 0)
      {
        long lCount = 0;
        sbRoles.append(" GM_CONNECTION_ROLES_LIST( ");
        for (String role : roles)
        {
          sbRoles.append(Util.enquoteLiteral(conn, role));
          if (lCount++ < roles.size()-1)
            sbRoles.append(" , ");
        }
        sbRoles.append(" ) ");
      }
      else
      {
        sbRoles.append("null");
      }
      
      
      // The text depends on the collection fragments, so it is rebuilt on every call. Binds :1 to
      // :6 are filled in order by the setString and setTimestamp calls below. The matched branch
      // never touches conn_createdby or conn_createddate, so an update keeps the first creation
      // date. The inner handler re-raises, so any failure reaches the caller as an SQLException.
      String GM_CONNECTIONS_UPSERT_STMT = 
      " declare cname varchar2(69); cdescription varchar2(1000); " +
                  "         cowner varchar2(100); " +
                  "          ctype varchar2(100); creationdate TIMESTAMP WITH TIME ZONE; "+
                  "         modifieddate TIMESTAMP WITH TIME ZONE;  begin " +
                  "    cname        := :1; " +
                  "    cdescription := :2; " +
                  "    cowner       := :3; " + 
                  "    ctype        := :4; " +
                  "    creationdate := :5; " + 
                  "    modifieddate := :6; " +
                  "    begin " +
                  "       MERGE INTO " +
                  GM_CONNECTIONS_TABLE + 
                  " USING dual" +
                  " ON (conn_name = cname and conn_createdby = cowner)" +
                  "        WHEN MATCHED THEN" +
                  " UPDATE SET conn_description = cdescription," +
                  "                                    conn_type = ctype," +
                  "                                    conn_roles = "+ sbRoles.toString() +" ," +
                  "                                    conn_modifieddate = modifieddate," +
                  "                                    conn_parameters = " + sbParameters.toString() + " ," + 
                  "                                    conn_tables = " + sbTables.toString() +
                  "        WHEN NOT MATCHED THEN INSERT (conn_name, conn_description," + 
                  "                                     conn_createdby, conn_roles, conn_type," + 
                  "                                     conn_createddate, conn_parameters, conn_tables)" +
                  "                             VALUES (cname, cdescription," +
                  "                                     cowner, "+ sbRoles.toString() + "," +
                  "                                     ctype," +
                  "                                     creationdate," +
                  "                                 " + 
                  sbParameters.toString() + ", " +
                  sbTables.toString()+
                  ");" +
                  "     exception " + 
                  "       when others then " +
                  "         raise;" + 
                  "    end; end; ";
                  
        ms_log.debug("storeConnectionIntoModelerTable: statement is ", GM_CONNECTIONS_UPSERT_STMT);
        ps = conn.prepareStatement(GM_CONNECTIONS_UPSERT_STMT);
        ps.setString(1, modelerConnection.getConnectionName());
        ps.setString(2, modelerConnection.getConnectionDesc());
        ps.setString(3, modelerConnection.getConnectionOwner().getName());
        // The enum text written here is read back with ConnectionType.valueOf, so the two must
        // produce the same string for every type.
        ps.setString(4, modelerConnection.getConnectionType().toString());
        // Both dates are converted through epoch milliseconds; a null creation or modified date
        // throws NullPointerException before anything runs.
        ps.setTimestamp(5, new Timestamp(modelerConnection.getCreationDate().getTime()));
        ps.setTimestamp(6, new Timestamp(modelerConnection.getLastModifiedDate().getTime()));
        ps.execute(); 
        ms_log.debug("storeConnectionIntoModelerTable: storing config into " +
                          GM_CONNECTIONS_TABLE + " table");
    }
    finally
    {
      ms_log.debug("storeConnectionIntoModelerTable: quietly close Prepared Statement for upsert connections");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }
  /**
   * Creates the five types and then the table in dependency order: element types before the
   * collections built from them, and every type before the table. Each step handles its own
   * failure, so the method can run again on a schema that already has some or all of the objects.
   * Any other SQLException stops the sequence and leaves the objects created so far in place.
   */
  public static void createConnectionsTable(Connection conn) throws Exception 
  {
    PreparedStatement ps = null;
    try
    {
      ms_log.debug("createConnectionsTable: creating type " +
                        "for connections parameter");
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_PARAM_TYPE_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: type " +
                        "for connections parameter created");
    }
    catch(SQLException sqle)
    {
      // Error code 955 is the only code swallowed; as the log text says, it is taken to mean the
      // object already exists, and the method goes on to the next step.
      if (sqle.getErrorCode() == 955)
      {
        ms_log.debug("createConnectionsTables: type " +
                        "for connections parameter exists, ignore");
        
      }
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly close Prepared " +
                   "Statement for  connections parameter");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
    
    try
    {
      ms_log.debug("createConnectionsTable: creating type for connection " +
                        "parameters list, if not exist already");
      // Must come after the parameter object type, because this collection is declared over it.
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_PARAM_LIST_TYPE_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: connection parameters list type created");
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 955)
        ms_log.debug("createConnectionsTables: connection parameters " +
                     "list type already exists, ignore");
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly close Prepared " +
                   "Statement for connection parameters list");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
    
    try
    {
      ms_log.debug("createConnectionsTable: creating type for connection " +
                        "tables item, if not exist already");
      // Element type for the table list created in the next step.
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_TABLE_TYPE_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: connection table type created");
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 955)
        ms_log.debug("createConnectionsTables: connection tables " +
                     "type already exists, ignore");
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly " +
                   "close Prepared Statement for connection tables list");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
    
    try
    {
      ms_log.debug("createConnectionsTable: creating type for connection " +
                        "tables list, if not exist already");
      // Depends on GM_CONNECTION_TABLE_ITEM from the previous step.
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_TABLE_LIST_TYPE_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: connection parameters list type created");
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 955)
        ms_log.debug("createConnectionsTables: connection tables " +
                     "list type already exists, ignore");
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly " +
                   "close Prepared Statement for connection tables list");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
    
    try
    {
      ms_log.debug("createConnectionsTable: creating type for connection " +
                        "roles list, if not exist already");
      // Depends on no custom type; it only has to exist before the table is created.
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_ROLES_LIST_TYPE_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: connection roles list type created");
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 955)
        ms_log.debug("createConnectionsTables: connection roless " +
                     "list type already exists, ignore");
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly " +
                   "close Prepared Statement for connection roles list");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
    
    try
    {
      ms_log.debug("createConnectionsTable: creating table, if not exist already");
      // Last step, since the table columns use the three collection types created above.
      ps = conn.prepareStatement(GM_CONNECTIONS_CREATE_TBL_STMT);
      ps.execute();
      ms_log.debug("createConnectionsTable: connections table created");
    }
    catch (SQLException sqle)
    {
      if (sqle.getErrorCode() == 955)
        ms_log.debug("createConnectionsTables: table already exists, ignore");
      else
        throw sqle;
    }
    finally
    {
      ms_log.debug("createConnectionsTables: quietly close Prepared " +
                   "Statement for table creation");
      OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
    }
  }
  
 
  /**
   * Validates a request map for an external database connection; each of the eight keys must be
   * present, or IllegalArgumentException names the missing field. Values are cast to String, so a
   * non-string value throws ClassCastException. The JDBC URL, host, port and service name are
   * passed to the factory, and the owner name and roles are wrapped in a new GraphModelerUser.
   */
  public static ModelerConnection getExternalDbModelerConnectionFromParams(
      Map<String,Object> params, String szOwner, Set<String> roles)
  {
    
    String szConnectionName;
    if ( (szConnectionName = (String) params.get("dbConnName")) == null )
    {
      throw new IllegalArgumentException("Connection name cannot be null");
    }
    
    String szDescription;
    if ( (szDescription = (String) params.get("dbConnDesc")) == null )
    {
      throw new IllegalArgumentException("Connection description cannot be null");
    }
    
    String szUser;
    if ( (szUser = (String) params.get("dbUser")) == null )
    {
      throw new IllegalArgumentException("Connection user cannot be null");
    }
    
    String szPassword;
    if ( (szPassword = (String) params.get("dbPasswd")) == null )
    {
      throw new IllegalArgumentException("Connection password cannot be null");
    }
    String szServiceName;
    if ( (szServiceName = (String) params.get("dbServiceName")) == null )
    {
      throw new IllegalArgumentException("Connection service name cannot be null");
    }
    
    String szHost;
    if ( (szHost = (String) params.get("dbHost")) == null )
    {
      throw new IllegalArgumentException("Connection host cannot be null");
    }
    
    String szPort;
    if ( (szPort = (String) params.get("dbPort")) == null )
    {
      throw new IllegalArgumentException("Connection port cannot be null");
    }
    
    String szJdbcUrl;
    if ( (szJdbcUrl = (String) params.get("jdbcurl")) == null )
    {
      throw new IllegalArgumentException("Connection JDBC URL cannot be null");
    }
    
    // "1521" becomes 1521, while "abc" or an empty string become an IllegalArgumentException. No
    // range check is done, so "0" or "-1" are accepted as they are.
    int iPort=0;
    try
    {
      iPort = Integer.parseInt(szPort);
    }
    catch(Exception e)
    {
      throw new IllegalArgumentException("Connection port cannot be a string");
    }
    
    // Both dates come from separate clock reads, so they can differ by a millisecond on a new
    // connection.
    java.util.Date dateCreated = new java.util.Date(System.currentTimeMillis());
    java.util.Date dateModified = new java.util.Date(System.currentTimeMillis());
    
    ModelerConnection mc = ModelerConnection.getExternalDbModelerConnection(
      szConnectionName, szDescription, new GraphModelerUser(szOwner, roles), 
      dateCreated, dateModified, szHost, iPort, szServiceName, szJdbcUrl);
  
    return mc;
  }
   
  /**
   * Same validation as the external database version, but with the cloudStrg key prefix; of the
   * validated values, only the name, description and file URL are passed to the factory.
   */
  public static ModelerConnection getCSVCloudStrgModelerConnectionFromParams(
      Map<String,Object> params, String szOwner, Set<String> roles)
  {
    
    String szConnectionName;
    if ( (szConnectionName = (String) params.get("cloudStrgConnName")) == null )
    {
      throw new IllegalArgumentException("Connection name cannot be null");
    }
    
    String szDescription;
    if ( (szDescription = (String) params.get("cloudStrgConnDesc")) == null )
    {
      throw new IllegalArgumentException("Connection description cannot be null");
    }
    
    String szUser;
    if ( (szUser = (String) params.get("cloudStrgUser")) == null )
    {
      throw new IllegalArgumentException("Connection user cannot be null");
    }
    
    String szPassword;
    if ( (szPassword = (String) params.get("cloudStrgPasswd")) == null )
    {
      throw new IllegalArgumentException("Connection password cannot be null");
    }
    String szUrl;
    if ( (szUrl = (String) params.get("cloudStrgFileUrl")) == null )
    {
      throw new IllegalArgumentException("Connection file URL cannot be null");
    }
    
    GraphModelerUser owner = new GraphModelerUser(szOwner, roles);
    java.util.Date dateCreated = new java.util.Date(System.currentTimeMillis());
    java.util.Date dateModified = new java.util.Date(System.currentTimeMillis());
    ModelerConnection mc = 
      ModelerConnection.getCSVCloudStrgModelerConnection(
                                 szConnectionName, szDescription, owner, 
                                 dateCreated, dateModified, szUrl);

    return mc;
  }
  
  
  /**
   * Reads exactly the same keys as the CSV variant and differs only in the factory it calls, so
   * one parameter map can build either kind.
   */
  public static ModelerConnection getDumpCloudStrgModelerConnectionFromParams(
      Map<String,Object> params, String szOwner, Set<String> roles)
  {
    
    String szConnectionName;
    if ( (szConnectionName = (String) params.get("cloudStrgConnName")) == null )
    {
      throw new IllegalArgumentException("Connection name cannot be null");
    }
    
    String szDescription;
    if ( (szDescription = (String) params.get("cloudStrgConnDesc")) == null )
    {
      throw new IllegalArgumentException("Connection description cannot be null");
    }
    
    String szUser;
    if ( (szUser = (String) params.get("cloudStrgUser")) == null )
    {
      throw new IllegalArgumentException("Connection user cannot be null");
    }
    
    String szPassword;
    if ( (szPassword = (String) params.get("cloudStrgPasswd")) == null )
    {
      throw new IllegalArgumentException("Connection password cannot be null");
    }
    String szUrl;
    if ( (szUrl = (String) params.get("cloudStrgFileUrl")) == null )
    {
      throw new IllegalArgumentException("Connection file URL cannot be null");
    }
    
    GraphModelerUser owner = new GraphModelerUser(szOwner, roles);
    java.util.Date dateCreated = new java.util.Date(System.currentTimeMillis());
    java.util.Date dateModified = new java.util.Date(System.currentTimeMillis());
    ModelerConnection mc = 
      ModelerConnection.getDumpCloudStrgModelerConnection(
        szConnectionName, szDescription, owner, 
        dateCreated, dateModified, szUrl);

    return mc;
  }
  
  
  /**
   * Returns every stored connection whose creator equals user, in the order the database returns
   * them; an owner with no rows gets an empty array, never null.
   */
  public static ModelerConnection[] getConnectionsFromModelerTable(
      OracleConnection oraConn, String user, Set<String> roles) throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
        ms_log.debug("getConnectionsFromModelerTable: get connections from " +
                          GM_CONNECTIONS_TABLE + ", statement is ", 
                          GM_CONNECTIONS_SELECT_TBL_STMT);
        ps = oraConn.prepareStatement(GM_CONNECTIONS_SELECT_TBL_STMT);
        ps.setString(1, user);
        rs = ps.executeQuery();
        List<ModelerConnection> modelerConnections = new ArrayList<ModelerConnection>();
        ms_log.debug("getConnectionsFromModelerTable: connections table created");
        while (rs.next()) 
        {
          ModelerConnection  modelerConnection = 
              getModelerConnectionFromResultset(rs);
          modelerConnections.add(modelerConnection);
        }
        return modelerConnections.toArray(new ModelerConnection[modelerConnections.size()]);
    }
    catch (SQLException sqle)
    {
      throw sqle;
    }
    finally
    {
      ms_log.debug("getConnectionsFromModelerTable: " +
                        "quietly close Prepared Statement and result set");
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }
 
  
  /**
   * Returns the single connection for the owner and name pair, or null when there is none; only
   * the first row is read, since the primary key allows no more.
   */
  public static ModelerConnection getConnectionFromModelerTable(
    OracleConnection oraConn, String user, String connectionName)
    throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
        ms_log.debug("getConnectionFromModelerTable: get connections from " +
                          GM_CONNECTIONS_TABLE + ", statement is ", 
                          GM_CONNECTIONS_SELECT_SINGLE_CONN_STMT + 
                          " with user " + user + " and name " + connectionName);   
        ps = oraConn.prepareStatement(GM_CONNECTIONS_SELECT_SINGLE_CONN_STMT);
        ps.setString(1, user);
        ps.setString(2, connectionName);
        rs = ps.executeQuery();
        ms_log.debug("getConnectionsFromModelerTable: connections table created");
        if (rs.next()) 
        {
          ModelerConnection  modelerConnection = 
              getModelerConnectionFromResultset(rs);
          return modelerConnection;
        }
        return null;
    }
    catch (SQLException sqle)
    {
      throw sqle;
    }
    finally
    {
      ms_log.debug("getConnectionsFromModelerTable: " +
                        "quietly close Prepared Statement and result set");
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }
  
  /**
   * Maps the row the cursor is on, so the caller must already have called next(). A null
   * conn_parameters gives a null map and a null conn_roles gives null roles, but a null
   * conn_tables gives an empty list, so callers of getTables() always get a list.
   */
  public static ModelerConnection getModelerConnectionFromResultset(final ResultSet rs)
      throws SQLException
  {
    //get parameters from gm_connections table
    String szConnName         = rs.getString("conn_name");
    String szConnDesc         = rs.getString("conn_description");
    String szConnOwner        = rs.getString("conn_createdby");
    String szConnType         = rs.getString("conn_type");
    java.sql.Timestamp modifiedDate = rs.getTimestamp("conn_modifieddate");
    java.sql.Timestamp creationDate = rs.getTimestamp("conn_createddate");
    
    // The nested table arrives as a java.sql.Array of Struct values whose attributes follow the
    // type declaration: index 0 is ParameterName and index 1 is ParameterValue.
    Array prs = (Array) rs.getObject("conn_parameters");
    Map<String,Object> params = null;
    if (prs != null)
    {
      params = new HashMap<String,Object>();
      Object[] objParamsArr = (Object[]) prs.getArray();
      for (Object paramStruct : objParamsArr )
      {
        Object[] properties = ((Struct) paramStruct).getAttributes();
        // When a name appears twice in the collection, the later entry overwrites the earlier one
        // in the map.
        params.put((String) properties[0], properties[1]);
      }
    }

    Array prsTables = (Array) rs.getObject("conn_tables");
    List<TableMetaData> tables = new ArrayList<TableMetaData>();
    if (prsTables != null)
    {
      Object[] objTablesArr = (Object[]) prsTables.getArray();
      // Ordinals are not stored, so they are regenerated on each read as 1, 2, 3 and so on in
      // collection order; the three-argument TableMetaData constructor does not receive the
      // table/view flag.
      long lCount = 1;
      for (Object tableStruct : objTablesArr)
      {
        Object[] properties = ((Struct) tableStruct).getAttributes();
        tables.add(new TableMetaData(lCount++, (String)properties[0], (String)properties[1]));
      }
    }
    
    Set<String> roles = null;
    // Roles are collected into a set, so a role repeated in the stored list appears once.
    Array rolesArr = rs.getArray("conn_roles");
    if (rolesArr != null)
    {
      roles = new HashSet<String>();
      String[] rolesArray = (String[]) rolesArr.getArray();
      for (String role : rolesArray)
      {
        roles.add(role);
      }
    }
    
    // valueOf throws IllegalArgumentException when the stored conn_type text matches no
    // ConnectionType constant name.
    ModelerConnection mc = new ModelerConnection(szConnName, szConnDesc, 
                           ModelerConnection.ConnectionType.valueOf(szConnType), 
                           creationDate, modifiedDate,
                           new GraphModelerUser(szConnOwner, roles), 
                           params);
    mc.setTables(tables);
    return mc;
  }
  
  /**
   * Lists the tables (flag 1) and views (flag 0) of one owner, leaving out names with the DS_ and
   * GM_ prefixes, the VT$, GE$, GT$, SS$ and IT$ suffixes, and the two change-log tables;
   * GM_CONNECTIONS itself falls under the GM_ rule. In LIKE, _ matches any single character, so
   * 'DS_%' excludes every name of three or more characters that begins with DS, such as DSX. UNION
   * also drops duplicate rows.
   */
  protected static final String GET_CONNECTION_TABLES_STMT = 
      "   select owner, table_name, istable from " +
      "    ( select owner, table_name, 1 as istable from all_tables" + 
      "       union select owner, view_name as table_name, 0 as istable" +
      "       from all_views) s" +
      "    where owner = ? and " +
      "     ( table_name not like 'DS_%' and " + 
      "       table_name not like 'GM_%' and " +
      "       table_name not like '%VT$'  and " + 
      "       table_name not like '%GE$'  and " +
      "       table_name not like '%GT$'  and " + 
      "       table_name not like '%SS$'  and " +
      "       table_name not like '%IT$'  and " + 
      "       table_name != 'DATABASECHANGELOG' and " +
      "       table_name != 'DATABASECHANGELOGLOCK') ";
  /**
   * Opens a separate connection from the jdbcurl parameter and the given credentials, then lists
   * the objects owned by that user and numbers them from 1 in the order returned. The connection's
   * parameter map must contain jdbcurl. The owner is upper-cased because unquoted schema names are
   * stored in upper case, so a user created with a quoted mixed-case name would match no rows.
   */
  public static List<TableMetaData> getTablesFromExternalDbConnection(
      ModelerConnection modelerConnection, String szUser, String szPassword) throws Exception
  {
    Oracle oracleDb = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    List<TableMetaData> tables = new ArrayList<TableMetaData>();
    try
    {
      String szJdbcUrl = (String) modelerConnection.getParameters().get("jdbcurl");
      try
      {
        oracleDb = new Oracle(szJdbcUrl, szUser, szPassword);
        ps = oracleDb.getConnection().prepareStatement(GET_CONNECTION_TABLES_STMT);
        ps.setString(1, szUser.toUpperCase());
        rs = ps.executeQuery();
        long lCount = 1;
        while (rs.next())
        {
          String owner = rs.getString("owner");
          String name = rs.getString("table_name");
          // Maps the flag from GET_CONNECTION_TABLES_STMT: 1 marks a table, and 0 marks a view.
          boolean istable = rs.getInt("istable") == 1 ? true : false; 
                            
          tables.add(new TableMetaData (lCount++, owner, name, istable));
        }
      }
      catch(Exception e)
      {
        throw e;
      }
    } finally
    {
      OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, ps);
      // The result set and statement are closed before the connection that owns them is disposed.
      if (oracleDb!=null)
        oracleDb.dispose();
    }
    return tables;
  }

  /**
   * Reads up to totalRows rows of owner.table as column-name maps, and reads the whole table when
   * totalRows is zero or negative. For example, totalRows 10 adds "where rownum <= 10", which
   * returns the first ten rows the database produces, with no defined order.
   */
  public static TableData getTableDataFromConnection(
      Connection connection, 
      TableMetaData tableMetaData,
      int totalRows) throws Exception
  {
      ResultSet rs = null;
      PreparedStatement stmt = null;
      String tableName = tableMetaData.getTable();
      String owner = tableMetaData.getOwner();
      
      List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
      List<String> columnNames = new ArrayList<String>();
      
      try
      {
        StringBuilder sbQuery = new StringBuilder("select * from ");
        // Owner and table names go through Util.enquoteNameSQLName because identifiers cannot be
        // bound as parameters.
        sbQuery.append(Util.enquoteNameSQLName(connection, owner)).
          append(".").
          append(Util.enquoteNameSQLName(connection, tableName));
        if (totalRows > 0)
          sbQuery.append(" where rownum <= ").append(totalRows);
        
        stmt = connection.prepareStatement(sbQuery.toString());
        rs = stmt.executeQuery();
      
        if (rs != null)
        {
          ResultSetMetaData columns = rs.getMetaData();
          // JDBC columns are 1-based; the pre-increment inside the call reads column 1 when i is 0
          // and stops after the last column, so i never goes past getColumnCount().
          for (int i = 0; i < columns.getColumnCount(); )
          {
           columnNames.add(columns.getColumnName(++i));
          }
          while (rs.next())
          {
            // A HashMap row does not keep column order; the separate columnNames list, which is
            // stored on TableData, carries the select order.
            Map<String, Object> row = new HashMap<String, Object>();
            for (int i = 0; i < columnNames.size(); i++)
            {
              String columnName = columnNames.get(i);
              Object value = rs.getObject(columnName);
              row.put(columnName, value);
            }
            data.add(row);
          }
        }
        
        TableData td = new TableData();
        td.setColumns(columnNames);
        td.setData(data);
        
        return td;
      }
      finally
      {
        OraclePropertyGraphUtilsBase.quietlyCloseResultSetAndStmt(rs, stmt);
        rs = null;
      }
  }
  
  /**
   * Builds the column schema of one table in three passes over DatabaseMetaData: columns, then
   * primary keys, then imported foreign keys. The passes share a map keyed by column name, so the
   * key passes only update entries added by the first pass. The result comes from HashMap values,
   * so the column order is not preserved.
   */
  public static List<TableSchemaColumn> getTableSchemaFromConnection(
      Connection connection, 
      TableMetaData tableMetaData) throws Exception
  {
      ResultSet rs = null;

      Map<String,TableSchemaColumn> schemaColumns = new HashMap<String, TableSchemaColumn>();
      String tableName = tableMetaData.getTable();
      String owner = tableMetaData.getOwner(); 
      
      DatabaseMetaData databaseMetaData = connection.getMetaData();
      try
      {
        // first we get table column information
        rs = databaseMetaData.getColumns(null, owner, tableName, null);

        while (rs.next())
        {
          //get column attributes 
          String columnName = rs.getString("COLUMN_NAME");
          String datatype = rs.getString("TYPE_NAME");
          int columnsize = rs.getInt("COLUMN_SIZE");
          int decimaldigits = rs.getInt("DECIMAL_DIGITS");
          // A NUMBER column with size 10 and 2 decimal digits becomes "NUMBER(10,2)", zero digits
          // gives "NUMBER(10)", and a size of 0 leaves the bare type name.
          if (columnsize > 0)
          {
            datatype = datatype + "(" + columnsize;
            if (decimaldigits > 0)
              datatype = datatype + "," + decimaldigits;
            datatype = datatype + ")";
          }
          // Only "YES" in any case counts as true; "NO" or the empty string that JDBC uses for
          // unknown both give false.
          boolean isNullable = rs.getString("IS_NULLABLE").equalsIgnoreCase("yes");
          boolean is_autoIncrement = 
              rs.getString("IS_AUTOINCREMENT").equalsIgnoreCase("yes");
          
          //create table schema column
          TableSchemaColumn tcs =  new TableSchemaColumn(columnName, datatype, 
                                                         isNullable, is_autoIncrement);
          //put into map of columns
          schemaColumns.put(columnName, tcs);
        }
      }
      finally
      {
        OraclePropertyGraphUtilsBase.quietlyCloseResultSet(rs);
        rs = null;
      }
      
      //Look for primary keys
      try
      {
        // KEY_SEQ is the 1-based position of the column inside its primary key, so for a key on
        // (A, B), column B gets 2.
        rs = databaseMetaData.getPrimaryKeys(null, owner, tableName);
        //iterate over results of primary keys to extract ordinal position in 
        //cases of multi-column primary key
        int iCount = 1;
        String oldPkName = "";
        while (rs.next())
        {
          String columnName = rs.getString("COLUMN_NAME");
          String pkName = rs.getString("PK_NAME");
          if ( pkName.equals(oldPkName))
          {
            ++iCount;
          }
          else
          {
            oldPkName = pkName;
            iCount = 1;
          }
          //get table schema column instances of the primary key columns
          TableSchemaColumn tcs = schemaColumns.get(columnName);
          //update primary key sequence, and constrain name
          tcs.setPrimaryKey(rs.getInt("KEY_SEQ"));
          tcs.setPrimaryKeyConstraint(pkName);
          //put back into map
          schemaColumns.put(columnName, tcs);
        }
      }
      finally
      {
        OraclePropertyGraphUtilsBase.quietlyCloseResultSet(rs);
        rs = null;
      }
      
      //Look for foreign keys
     
      try
      {
        // Imported keys are this table's foreign keys; PKTABLE_NAME and PKCOLUMN_NAME name the
        // table and column they refer to.
        rs = databaseMetaData.getImportedKeys(null, owner, tableName);
        //iterate over results of imported keys to extract ordinal position in 
        //cases of multi-column foreign key
        int iCount = 1;
        String oldFkName = "";
        while (rs.next())
        {
          String columnName = rs.getString("FKCOLUMN_NAME");
          String fkName = rs.getString("FK_NAME");
          String fkTableName = rs.getString("PKTABLE_NAME");
          String fkColumnName = rs.getString("PKCOLUMN_NAME");
          if ( fkName.equals(oldFkName))
          {
            ++iCount;
          }
          else
          {
            oldFkName = fkName;
            iCount = 1;
          }
          //get table schema column instances of the foreign key columns
          TableSchemaColumn tcs = schemaColumns.get(columnName);
          //update foreign key sequence, constraint name and referenced column
          tcs.setForeignKey(rs.getInt("KEY_SEQ"));
          tcs.setForeignKeyConstraint(fkName);
          tcs.setForeignKeyColumn(fkColumnName);
          tcs.setForeignKeyTable(fkTableName);
          //put back into map
          schemaColumns.put(columnName, tcs);
        }
      }
      finally
      {
        OraclePropertyGraphUtilsBase.quietlyCloseResultSet(rs);
        rs = null;
      }
      return new ArrayList<TableSchemaColumn>(schemaColumns.values());
  }
}
