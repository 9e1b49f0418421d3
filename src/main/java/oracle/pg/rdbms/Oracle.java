package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.sql.ArrayDescriptor;

/**
 * Implementation class for the base Oracle database functions needed.
 * 
 */
public class Oracle
{
  
  static SimpleLog log = SimpleLog.getLog(Oracle.class);

  private OracleConnection conn;

  private OracleDataSource ods = null;
  
  private DataSource m_ds = null;
  
  private String     url  = null;
  private String     user;
  private String     pass;
  
  private boolean    bHasOpgAPIsLoaded = true;
  
  
  public boolean isOpgAPIsLoaded()
  {
    return bHasOpgAPIsLoaded;
  }
  
  
  /**
   * Check whether this is a sharding Db. If it is, alter session enable sharding checks
   */
  void validateIfShardingDb()
  {
    // Enabling shard DDL doubles as the sharding probe: success marks the database as sharded, and
    // any SQLException marks it as not sharded. Error 2521 is only logged separately.
    try
    {
      log.debug("validateIfShardingDb: a sharding db, make sure to alter session enable shard ddl");
      executeSQL(getConnection(), "alter session enable shard ddl");         
      m_bIsShardingDB = true;
    }
    catch(SQLException sqle)
    {
      if (sqle.getErrorCode() == ORA_NON_SHARD_DATABASE)
      {
        log.debug("validateIfShardingDb: error ORA-02521, non shared database");
        m_bIsShardingDB = false;
      }    
      else
      {
        m_bIsShardingDB = false;
      }
    }
  }
  

  public String getUsername()
  {
    return user;
  }
  
  
  private boolean m_bIsShardingDB = false;  
  
    
  public static final int ORA_NAME_IN_USE_BY_EXISTING_OBJECT = 955; 
  public static final int ORA_NON_SHARD_DATABASE = 2521; 
  public static final int ORA_RESOURCE_BUSY = 54;
  public static final int ORA_COL_ALREADY_INDEXED = 1408;
  public static final int ORA_INVALID_ID = 904;
  public static final int ORA_INVALID_LOWER_LIMIT_SNAPSHOT = 30052;
  public static final int ORA_INVALID_SCN = 8181;
  public static final int ORA_PTNED_IDX_MAY_NOT_BUILD_AS_WHOLE = 14086;
  public static final int ORA_TAB_DEF_HAS_CHANGED = 1466;
  public static final int ORA_LENGTH_TOO_LONG_FOR_DT = 910;
  public static final int ORA_TABLE_NOT_EXISTS = 942;
  public static final int ORA_INSUFFICIENT_PRIV = 1031;
  public static final int ORA_INDEX_NOT_EXIST = 1418;
  public static final int ORA_DUP_ENTRY = 13223;

  public static final String DEFAULT_PG_DS_NAME = "OraclePgDS";  // default datasource name
  public static final int DEFAULT_OPT_DYN_SAMPLING = 2;  // default dynamic sampling
  public static final int DEFAULT_INDEX_DOP = 1;  // default index dop 1, ==> serial
    
  boolean bHasNumTripleID;
  /**
   * Returns whether this is physically a sharding database
   * @return
   */
  public boolean isShardingDb()
  {
    if (log.isDebugEnabled()) log.debug("isShardingDB: sharding db flag is ", Boolean.valueOf(m_bIsShardingDB));     
    return m_bIsShardingDB;
  }  
    
  /**
   * Get the current session ID string
   * @return
   * @throws SQLException 
   */
  public String getSessionID() throws SQLException
  {
    PreparedStatement ps = null;
    log.debug("getSessionID: start");
    log.debug("getSessionID: prepareStatement for get session ID");
    ps = getConnection().prepareStatement("select sys_context('userenv', 'sid') from dual");
    ResultSet rs = null;
    try
    {
      rs = ps.executeQuery();
      rs.next();
      String szSID = rs.getString(1);
      return szSID;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
    }
  }
  
  
  /**
   * Construct an Oracle object using a given Connection.
   * 
   * @param conn
   */
  public Oracle(Connection conn)
  {
    if (conn == null)
      throw new RuntimeException("Connection must not be null.");
    try
    {
      // unwrap lets a pooled or proxy Connection be accepted as long as it wraps an
      // OracleConnection.
      this.conn = conn.unwrap(OracleConnection.class);
      // Auto-commit is turned off so that changes are applied only through commitTransaction and
      // undone by rollbackTransaction or dispose.
      conn.setAutoCommit(false);
      user = conn.getMetaData().getUserName();
      log.debug("Oracle constructor. username = ", user);
      setClientID();
      validateIfShardingDb();
    }
    catch (SQLException sqle)
    {
      throw new RuntimeException("Oracle constructor: ", sqle);
    }
  }

 /**
  * Construct an Oracle object using a given Connection. The data source
  * ds is kept and used to clone connections.
  * 
  * @param conn
  * @param ds
  */
 public Oracle(OracleConnection conn, DataSource ds)
 {
   
   if (conn == null) 
     throw new RuntimeException("Connection must not be null.");
   try
   {
     this.conn = conn;
     m_ds = ds;

     conn.setAutoCommit(false);
     user = conn.getMetaData().getUserName();
     log.debug("Oracle constructor. username = ", user);
     setClientID();
     
     validateIfShardingDb();
   }
   catch (SQLException sqle)
   {
     throw new RuntimeException("Oracle constructor: ", sqle);
   }
 }

 /**
  * Construct an Oracle object using a given Connection.
  * 
  * @param conn
  */
  public Oracle(OracleConnection conn)
  {
    if (conn == null)
      throw new RuntimeException("Connection must not be null.");
    try
    {
      this.conn = conn;
      conn.setAutoCommit(false);
      user = conn.getMetaData().getUserName();
      log.debug("Oracle constructor. username = ", user);
      setClientID();
      validateIfShardingDb();
    }
    catch (SQLException sqle)
    {
      throw new RuntimeException("Oracle constructor: ", sqle);
    }
  }

  /**
   * Construct an Oracle object using the given OracleDataSource.
   * 
   * @param ods
   */
  public Oracle(OracleDataSource ods)
  {
    if (ods == null)
      throw new RuntimeException("OracleDataSource must not be null.");
    
    log.debug("Oracle constructor: use ods");
    this.ods = ods;
    
    try
    {
      conn = (OracleConnection) ods.getConnection();
      conn.setAutoCommit(false);
      user = conn.getMetaData().getUserName();
      log.debug("Oracle constructor. username = ", user);
      setClientID();
      validateIfShardingDb();
    }
    catch (SQLException sqle)
    {
      throw new RuntimeException("Oracle constructor: ", sqle);
    }
  }
  
  /**
   * Construct an Oracle object using the given connection parameters.
   * 
   * @param user
   * @param pass
   * @param url
   */
  public Oracle(String url, String user, String pass)
  {
    if ((url == null) || ( url.trim().length() == 0 ))
      throw new RuntimeException("url is null or an empty string.");

    this.url  = url;
    this.user = user;
    this.pass = pass;  
    try
    {
      // getConnection opens the connection lazily from url, user and pass, and also sets
      // auto-commit, the client identifier and the OPG_APIS flag. Any failure is wrapped as an
      // OraclePropertyGraphException, not a RuntimeException.
      conn = getConnection();
      validateIfShardingDb();
    }
    catch (Throwable t)
    {
      log.debug("Oracle: constructor ", t);
      throw new OraclePropertyGraphException(t);
    }
  }
  
  /**
   * Only on this path does the hook roll back and close. It fetches the connection through
   * getConnection(), which may open a new one if none exists.
   */
  private void addShutdownHook()
  {
    // Shutdown hook to rollback, and close connection when the JVM is shut down
    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      public void run()
      {
        try 
        {
          Connection conn = getConnection();
          if ((conn == null || conn.isClosed()) == false)
          {
            log.debug("Shutdown: rollback and close in case of interruption");
            conn.rollback();
            try
            {
              conn.close();
            }
            catch(SQLException sqle)
            {
              // Error 17008 means the connection is already closed, so it is treated as a finished
              // close rather than a failure.
              if (sqle.getErrorCode() == 17008)
              {
                log.debug("dispose: connection already closed. done.");
              }
              else 
              {
                throw sqle;
              }
            }
          }
        } 
        catch (SQLException sqle)
        {
          if (log != null) 
          {
            log.debug("Shutdown: ", sqle);
          }
        }
      }
    });
  }
  
  /**
   * Rollback current transaction
   * @throws SQLException
   */
  synchronized public void rollbackTransaction() throws SQLException  
  {
    getConnection().rollback();
  }


  /**
   * Commit current transaction.
   * @throws SQLException
   */
  synchronized public void commitTransaction() throws SQLException
  {
    try
    {
      getConnection().commit();
    }
    catch (SQLException sqle)
    {
      // Error 1013, a user-requested cancel, gets exactly one more commit attempt. A second
      // failure is thrown to the caller.
      if (sqle.getErrorCode() == 1013)
      {
        log.debug("commitTransaction: hit user requested cancel of current operation. retry commit");        
        getConnection().commit();
      }
      else
      {
        throw sqle;
      }
    }
  
  }
  
  
  /**
   * Roll back the transaction and close the connection.
   * 
   * @throws SQLException
   */
  synchronized public void dispose() throws SQLException
  {
    log.debug("dispose: start");
    // The rollback runs before close so that uncommitted work is always discarded and never left
    // to the driver's default close behaviour.
    if ( (conn == null || conn.isClosed()) == false)
    {
      log.debug("dispose: rollback and then close connection");
      
      conn.rollback();
      try
      {
        conn.close();
      }
      catch(SQLException sqle)
      {
        if (sqle.getErrorCode() == 17008)
        {
          log.debug("dispose: connection already closed. done.");
        }
        else 
        {
          throw sqle;
        }
      }
    }    
  }

  /**
   * Executes a query expected to return entire result set.
   * 
   * @param s
   *          a query
   * @return the ResultSet referenced by s
   */
  synchronized public ResultSet executeQuery(String s) throws SQLException
  {
    return executeQuery(s, 0, 1);
  }
  
  /**
   * Execute a query expected to return entire result set which will 
   * timeout if exceeds a specified time.
   * 
   * @param s
   *          a query
   * @param iTimeout
   *          timeout in seconds
   * @return the ResultSet referenced by s
   */  
  synchronized public ResultSet executeQuery ( String s, int iTimeout, int iDOP) throws SQLException
  {
    return executeQuery(s, iTimeout, iDOP, 0 /* lQID */ );
  }



  /**
   * Execute a query expected to return entire result set which will 
   * timeout if exceeds a specified time.
   * 
   * @param s
   *          a query
   * @param iTimeout
   *          timeout in seconds
   * @param iDop 
   *          degree of parallelism      
   *           
   * @param listBindValues -- if it is not null, append them to bind the query    
   * 
   * @return the ResultSet referenced by s
   */  
  synchronized public ResultSet executeQuery ( String s, int iTimeout, int iDOP, List listBindValues) throws SQLException
  {
    return executeQuery(s, iTimeout, iDOP, 0 /* lQID */, listBindValues);
  }
  
  /**
   * same as executeQuery with dop above, but also takes a qid value
   * @param s
   * @param iTimeout
   * @param iDOP
   * @param lQID
   * @return
   * @throws SQLException
   */  
  synchronized ResultSet executeQuery ( String s, int iTimeout, int iDOP, long lQID ) throws SQLException
  {
    return executeQuery(s, iTimeout, iDOP, lQID, null);
  }
  
  
  /**
   * same as executeQuery with dop above, but also takes a qid value
   * @param s
   * @param iTimeout
   * @param iDOP
   * @param lQID
   * @param listBindValues -- if it is not null, the bind values in the list are bound to the query
   * @return
   * @throws SQLException
   */
  synchronized ResultSet executeQuery ( String s, int iTimeout, int iDOP, long lQID, List listBindValues ) throws SQLException
  {
    return executeQuery(s, iTimeout, iDOP, lQID, listBindValues, DEFAULT_OPT_DYN_SAMPLING );
  }

  /**
   * submit a query with the given timeout, parallelism and optimizer dynamic sampling settings.
   * 
   * @param s -- iterator query
   * @param iTimeout -- timeout (in the unit of seconds)
   * @param iDOP -- degree of parallelism setting
   * @param lQID -- query id, used for logging
   * @param listBindValues -- if it is not null, append them to bind the query
   * @param iODS -- optimizer dynamic sampling O-0, 1+
   * @return result set of running the query
   * @throws SQLException
   */
  synchronized ResultSet executeQuery ( String s, int iTimeout, int iDOP, long lQID, List listBindValues, int iODS ) throws SQLException
  {
    return executeQuery(s, iTimeout, iDOP, lQID, listBindValues, iODS, false);
  }
  
  
  /**
   * submit a query with the given timeout, parallelism and optimizer dynamic sampling settings.
   * 
   * @param s -- iterator query
   * @param iTimeout -- timeout (in the unit of seconds)
   * @param iDOP -- degree of parallelism setting
   * @param lQID -- query id, used for logging
   * @param listBindValues -- if it is not null, append them to bind the query
   * @param iODS -- optimizer dynamic sampling O-0, 1+
   * @param bPlanAfterExe -- if true, after execution, log the execution plan
   * @return result set of running the query
   * @throws SQLException
   */
  synchronized ResultSet executeQuery ( String s, int iTimeout, int iDOP, long lQID, List listBindValues, int iODS, boolean bPlanAfterExe ) throws SQLException
  {
    // Session settings are changed before the statement is prepared and restored in the finally
    // block, so the returned result set was produced under the requested dynamic sampling and
    // parallel degree. Level 2 and a degree of 1 or less count as the session defaults and cause
    // no ALTER SESSION at all.
    if (log.isDebugEnabled()) log.debug("executeQuery: in [" + iTimeout + "] seconds, qid " + lQID + ", dop [" + iDOP + "], ods " + iODS + " ", s);

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // When both settings differ from the default they are sent as one anonymous PL/SQL block,
      // saving a round trip. For example, iODS 4 with iDOP 8 runs a single block that sets
      // sampling to 4 and forces parallel 8.
      if (iODS != 2 && iDOP > 1)
      {
        log.debug("executeQuery: combine sds and dop");
        executeSQL("BEGIN EXECUTE IMMEDIATE 'ALTER SESSION SET OPTIMIZER_DYNAMIC_SAMPLING=" + iODS + "'; EXECUTE IMMEDIATE 'ALTER SESSION FORCE PARALLEL QUERY PARALLEL " + iDOP + "'; END;");
      }
      else 
      {
        if (iODS != 2) 
        {
          log.debug("executeQuery: set sds ");
          executeSQL("ALTER SESSION SET OPTIMIZER_DYNAMIC_SAMPLING=" + iODS);
        }
        if (iDOP > 1) 
        {
          log.debug("executeQuery: set dop ");
          executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL " + iDOP);
        }
      }
      // The statement is prepared on the conn field directly, not through getConnection(). A
      // connection is always opened when the object is built, so conn is set here.
      ps = conn.prepareStatement(s);
      if (iTimeout > 0)
      {
        ps.setQueryTimeout(iTimeout);
      }
      // Bind positions are 1-based, so list element idx binds to parameter idx + 1. A null element
      // reaches the else branch and throws a NullPointerException from o.getClass(), not the
      // SQLException.
      if (listBindValues != null && listBindValues.size() > 0)
      {
        if (log.isDebugEnabled()) log.debug("executeQuery: bind list size ", Integer.toString(listBindValues.size()));
        for (int idx = 0; idx < listBindValues.size(); idx++)
        {
          Object o = listBindValues.get(idx);
          // Strings are bound as national character strings, so text columns compare without a
          // character set conversion on the bind side.
          if (o instanceof String) ps.setNString(idx + 1, (String) o);
          else if (o instanceof Integer) ps.setInt(idx + 1, (Integer) o);
          else if (o instanceof Long) ps.setLong(idx + 1, (Long) o);
          else if (o instanceof Float) ps.setFloat(idx + 1, (Float) o);
          else if (o instanceof Double) ps.setDouble(idx + 1, (Double) o);
          else if (o instanceof Timestamp) ps.setTimestamp(idx + 1, (Timestamp) o);
          else
          {
            throw new SQLException("Unrecognized bind value type: " + o.getClass().toString());
          }
        }
      }
      rs = ps.executeQuery();
    }
    catch (SQLException sqle)
    {
      // The statement is closed only on failure. On success it stays open, because closing it
      // would also close the result set handed back to the caller.
      if (ps != null) {try{ps.close();}catch(Throwable t){}}
      throw sqle;
    }
    finally
    {
      // post processing - in possible error case, not interrupt the original error stack
      // get execution plan or what for debugging
      if (bPlanAfterExe)
      {
        // The plan dump runs inside the finally block and swallows every Throwable, so a failing
        // plan lookup never hides the original query error or result.
        try
        {
          ResultSet rsPlan = null;
          try
          {
            log.info("PLAN --------------------- query --------------------- ");

            try
            {
              String[] szQueryLines = s.split("\n|\r");
              for(int idx = 0; idx < szQueryLines.length; idx++)
              {
                String szQueryLine = szQueryLines[idx];
              	log.debug("PLAN ", szQueryLine);
              }
            }
            catch(Throwable t)
            {
            }
            
            log.info("PLAN --------------------- start --------------------- ");
            // display_cursor with no arguments reports the last cursor run by this session, so it
            // must run before the reset statements below. Passing false for bPlanAfterExe in this
            // nested call stops it from dumping its own plan.
            rsPlan = this.executeQuery("select plan_table_output from table(dbms_xplan.display_cursor)", 0, 1, 0, null);
            
            if (rsPlan != null)
            {
              while (rsPlan.next())
              {
                String szPlanRow = rsPlan.getString(1);
                log.info ("PLAN ", szPlanRow);
              }
            }
            log.info("PLAN --------------------- done --------------------- ");
          }
          catch(Throwable t)
          {
          }
        }
        catch(Throwable t)
        { 
        }        
      } 
      
      // The reset mirrors the branch chosen at the top, so only settings that were changed are put
      // back to sampling 2 and parallel 1. In the single-setting path a nested finally makes sure
      // the sampling reset is still tried when the parallel reset throws.
      if (iODS != 2 && iDOP > 1)
      {
        log.debug("executeSQL: reset combine sds and dop");
        executeSQL("BEGIN EXECUTE IMMEDIATE 'ALTER SESSION SET OPTIMIZER_DYNAMIC_SAMPLING=2'; EXECUTE IMMEDIATE 'ALTER SESSION FORCE PARALLEL QUERY PARALLEL 1'; END;");
      }
      else  // one of them only
      {
        try
        {
          if (iDOP > 1)
          {
            log.debug("executeSQL: reset dop");
            executeSQL("ALTER SESSION FORCE PARALLEL QUERY PARALLEL 1"); 
          }
        }  
        finally
        {
          if (iODS != 2) 
          {
            log.debug("executeSQL: reset sds");
            executeSQL("ALTER SESSION SET OPTIMIZER_DYNAMIC_SAMPLING=2"); 
          }
        }
      }
    }
    // The caller owns the returned result set and must close both it and its statement.
    return rs;
  }

  
  /**
   * Execute a query expected to return entire result set.
   * @param s
   *          a query for a prepared statement
   * @param arg
   *          a name, checked before binding
   * @return the ResultSet referenced by s
   */
  synchronized public ResultSet executeQueryWithArg(String s, String arg) 
    throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = getConnection().prepareStatement(s);
    // Only this single-argument variant checks the bound name with Util.myCheckName. The other
    // variants bind their values unchanged.
    ps.setString(1, Util.myCheckName(arg));
    rs = ps.executeQuery();
    // The statement is not closed here, because that would close the returned result set. The
    // caller is responsible for closing it.
    return rs;
  }
  
  /**
   * Execute a query expected to return entire result set.
   * @param s
   *          a query for a prepared statement
   * @param arg
   *          first bind value
   * @param arg2
   *          second bind value
   * @return the ResultSet referenced by s
   */
  synchronized public ResultSet executeQueryWithArg(String s, String arg, String arg2) 
    throws SQLException
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = getConnection().prepareStatement(s);
    ps.setString(1, arg);
    ps.setString(2, arg2);
    rs = ps.executeQuery();
    return rs;
  }
  
  
  /**
   * Execute a query expected to return entire result set.
   * @param s
   *          a query for a prepared statement
   * @param arg1
   *          first bind value
   * @param arg2
   *          second bind value
   * @param arg3
   *          third bind value
   * @return the ResultSet referenced by s
   */
  synchronized public ResultSet executeQueryWithArg(String s, String arg1, String arg2, String arg3) 
    throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeSQL: stmt = ", s);
      log.debug("executeSQL: arg1 = ", arg1);
      log.debug("executeSQL: arg2 = ", arg2);
      log.debug("executeSQL: arg3 = ", arg3);  
    }
    
    PreparedStatement ps = null;
    ResultSet rs = null;
    ps = getConnection().prepareStatement(s);
    ps.setString(1, arg1);
    ps.setString(2, arg2);
    ps.setString(3, arg3);
    rs = ps.executeQuery();
    return rs;
  }
  
  
  /**
   * Execute an SQL statement.
   * 
   * @param s
   */
  public static synchronized void executeSQL(Connection conn, String s)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeSQL: stmt = ", s);
    }
    // This method is static and synchronized, so it locks on the class and not on an instance.
    // Calls from different Oracle objects are therefore serialized with each other.
    Statement stmt = conn.createStatement();
    try
    {
      stmt.execute(s);
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   * Execute an SQL statement.
   * 
   * @param s
   */
  synchronized public void executeSQL(String s) throws SQLException
  {
    executeSQL(getConnection(), s);
  }
  
  synchronized public void executeSQL(String s, String bindVarValue)
    throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeSQL: stmt = ", s + "  bindVarValue = " + bindVarValue);
    }
    PreparedStatement ps = null;
    try
    {
      ps = getConnection().prepareStatement(s);
      ps.setString(1, bindVarValue);
      ps.execute();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
  }
  
  synchronized public void executeSQL(String s, String bv1, String bv2)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeSQL: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = " + bv2);
    }
    PreparedStatement ps = null;
    try
    {
      ps = getConnection().prepareStatement(s);
      ps.setString(1, bv1);
      ps.setString(2, bv2);
      ps.execute();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
  }
  
  synchronized public void executeSQL(String s, String bv1, String bv2, String bv3)
    throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeSQL: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = " + bv2 
        + ", bv3 = " + bv3);
    }
    PreparedStatement ps = null;
    try
    {
      ps = getConnection().prepareStatement(s);
      ps.setString(1, bv1);
      ps.setString(2, bv2);
      ps.setString(3, bv3);
      ps.execute();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
      }
    }
  }

  
  /**
   * Execute an SQL call.
   * 
   * @param s
   */
  synchronized public void executeCall(String s) throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s);
    }
    CallableStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.execute();
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }

  /**
   * Execute an SQL call with 1 string bind variable.
   * 
   * @param s
   */
  synchronized public void executeCall(String s, String bindVarValue)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s + "  bv1 = " + bindVarValue);
    }
    CallableStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.setString(1, bindVarValue);
      cs.execute();
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }
  
  /**
   * Execute an SQL call with 2 string bind variables.
   * 
   * @param s
   */
  synchronized public void executeCall(String s, String bv1, String bv2)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = " + bv2);
    }
    PreparedStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.setString(1, bv1);
      cs.setString(2, bv2);
      cs.execute();
      // The statement is closed explicitly and then set to null, so the finally block closes it
      // only when execute or a bind throws.
      cs.close();
      cs = null;
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }
  
  
  /**
   * Execute an SQL call with 3 string bind variables.
   * 
   * @param s
   */
  synchronized void executeCall(String s, String bv1, String bv2, String bv3)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = " 
        + bv2 + ", bv3 = " + bv3);
    }
    PreparedStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.setString(1, bv1);
      cs.setString(2, bv2);
      cs.setString(3, bv3);
      cs.execute();
      cs.close();
      cs = null;
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }
  
  /**
   * Execute an SQL call with 4 string bind variables.
   * 
   * @param s
   */
  synchronized void executeCall(String s, String bv1, String bv2, String bv3, String bv4)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = " 
        + bv2 + ", bv3 = " + bv3 + ", bv4 = " + bv4);
    }
    PreparedStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.setString(1, bv1);
      cs.setString(2, bv2);
      cs.setString(3, bv3);
      cs.setString(4, bv4);
      cs.execute();
      cs.close();
      cs = null;
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }

  /**
   * Execute an SQL call with 5 string bind variables.
   * 
   * @param s
   */
  synchronized void executeCall(String s, String bv1, String bv2, String bv3, String bv4, String bv5)
      throws SQLException
  {
    if (log.isDebugEnabled())
    {
      log.debug("executeCall: stmt = ", s + "  bv1 = " + bv1 + ", bv2 = "
          + bv2 + ", bv3 = " + bv3 + ", bv4 = " + bv4 + ", bv5 = " + bv5);
    }
    PreparedStatement cs = null;
    try
    {
      cs = getConnection().prepareCall(s);
      cs.setString(1, bv1);
      cs.setString(2, bv2);
      cs.setString(3, bv3);
      cs.setString(4, bv4);
      cs.setString(5, bv5);
      cs.execute();
      cs.close();
      cs = null;
    }
    finally
    {
      if (cs != null)
      {
        cs.close();
      }
    }
  }

  boolean hasNumTripleID()
  {
    return bHasNumTripleID;
  }
  
  /**
   * This returns the same flag as hasNumTripleID. Nothing shown in this class ever assigns that
   * flag, so it stays false unless set elsewhere in the package.
   */
  boolean isVer10gR2()
  {
    return bHasNumTripleID;
  }
  
  /**
   * Opens a new connection to the database.
   * 
   * @return the connection.
   * @throws SQLException
   */
  synchronized public OracleConnection cloneConnection() throws SQLException
  {
    OracleConnection oc = null;

    // The url path has priority. Without a url, the OracleDataSource is tried before the generic
    // DataSource. A connection wrapped in the one-argument constructor has neither, so cloning it
    // throws.
    if (url == null)
    {
      if ((ods == null) && (m_ds == null))
        throw new RuntimeException(
          "cloneConnection is only supported when JDBC URL or OracleDataSource is provided");
      
      if (ods != null) 
      {
        log.debug("cloneConnection: use data source");

        oc = (OracleConnection) ods.getConnection();
        oc.setAutoCommit(false);
        
      }
      else if (m_ds != null)
      {
        log.debug("cloneConnection: use a compatible data source");

        oc = (OracleConnection) m_ds.getConnection();
        oc.setAutoCommit(false);
      }
      return oc;
    }
    else
    {
      log.debug("cloneConnection: use url + user info");
      OracleDataSource ds = new OracleDataSource();
      ds.setURL(this.url);
      // Each call returns a new connection with auto-commit off, owned by the caller. The shared
      // conn field is left unchanged.
      oc = (OracleConnection) ds.getConnection(user, pass);
      oc.setAutoCommit(false);
      return oc;      
    }
  }
  
  
  /**
   * Returns the current connection, opening one from the JDBC URL and user
   * info if there is none yet.
   * 
   * @return the connection.
   * @throws SQLException
   */
  synchronized public OracleConnection getConnection() throws SQLException
  {
    if (conn == null)
    {

      setLocale();
    
      try
      {
        // always register this driver anyway 
        DriverManager.registerDriver(new OracleDriver());
      }
      catch (Throwable t)
      {
        if (log.isFatalEnabled()) log.fatal("getConnection: ", t);
      }

      ResultSet rs = null;
      Statement stmt = null;
      try
      {  
      	
      	log.debug("getConnection: create new connection");
      	
    		long l = System.currentTimeMillis();
        OracleDataSource ds = new OracleDataSource();

        ds.setURL(url);
        conn = (OracleConnection) ds.getConnection(user, pass);
        if (log.isDebugEnabled())
        	log.debug("getting a connection end" + (System.currentTimeMillis() - l));

        conn.setAutoCommit(false);
        stmt = conn.createStatement();

        // The result decides isOpgAPIsLoaded(). The flag starts as true and is recomputed only
        // when a connection is opened here from url, user and pass.
        String sqlForOpgApis= "select 1 from all_objects where object_name like 'OPG_APIS' and owner='MDSYS' and status='VALID' and object_type='PACKAGE'";
        rs = stmt.executeQuery(sqlForOpgApis);        
        bHasOpgAPIsLoaded = rs.next();
        rs.close();
        stmt.close();
        // setClientID calls executeSQL, which calls getConnection again. That re-entry is only
        // safe because conn is already assigned above, so the nested call returns it at once.
        setClientID();
        
        
        if (log.isDebugEnabled())
        {
          // get db and client info
          if (rs != null) {rs.close();} rs = null;
          if (stmt != null) {stmt.close();} stmt = null;
          
        	stmt = conn.createStatement();
        	rs = stmt.executeQuery("select 'CI= ' || sys_context('USERENV','CLIENT_IDENTIFIER') || ' MOD= ' || sys_context('USERENV','MODULE') || ' SID= ' || sys_context('USERENV','SID') || ' PU= ' || sys_context('USERENV', 'PROXY_USER')  || ' SN= ' || sys_context('USERENV', 'SERVICE_NAME') from dual ");
          
          try
          {
            rs.next();
            String s = rs.getString(1);
            log.debug("getConnection: db info ", s);          	
          }
          catch(Throwable t)
          {
          }
        }
        
      }
      finally
      {
        if (rs != null) {rs.close();}
        if (stmt != null) {stmt.close();}
      }
      
    }
    return conn;
  }
  
  private void setClientID() 
  {
    // The identifier is fixed, so every session opened by this class reports the same client
    // identifier. A failure to set it is logged and ignored.
    String scid = "OracleSpatialPropertyGraph"; 
    log.debug("getConnection: set client identifier ", scid);
    try
    {
      this.executeSQL("BEGIN DBMS_SESSION.set_identifier(?); END;", scid);     
    }
    catch(Throwable t)
    {
      log.debug("getConnection: set client identifier exception", t);
    }
  }
  
  /**
   * Sets the default locale when a language is given.
   */
  public static void setLocale()
  {
    String szLang = null;
    String szCount = null;
    
    // Both values are always null here, so this method never changes the default locale.
    if ( (szLang != null) && ( szLang.trim().length() > 0)) 
    {
      try 
      {
         Locale.setDefault(new Locale(szLang, szCount));
         log.debug("setLocale: use the vm property setting ...");
      }
      catch (Throwable t) 
      {
        log.debug("setLocale: ", t);
      }
    }
  }
  
  ArrayDescriptor m_ad = null;
  
  /**
   * Set the query dop
   * @param dop
   * @throws SQLException 
   */
  public static void setSessionQueryDOP(Connection conn, int dop) throws SQLException 
  {
    // A negative degree leaves the session unchanged. Zero forces parallel query with the
    // database-chosen degree, and a positive value forces that exact degree.
    if (dop < 0) return;   // if it is negative, don't care 
   
    int iDop = dop;
    
    log.debug("setSessionQueryDOP: dop ", Integer.toString(iDop));

    if (iDop == 0)
    {
      log.debug("setSessionQueryDOP: just parallel");
      executeSQL(conn, "BEGIN EXECUTE IMMEDIATE 'ALTER SESSION FORCE PARALLEL QUERY PARALLEL'; END;");
    }
    else
    {
      executeSQL(conn, "BEGIN EXECUTE IMMEDIATE 'ALTER SESSION FORCE PARALLEL QUERY PARALLEL " + iDop + "'; END;");
    }
    
    log.debug("setSessionQueryDOP: done");
  }

  
  
  /**
   * Set the query dop
   * @param dop
   * @throws SQLException 
   */
  public void setSessionQueryDOP(int dop) throws SQLException 
  {
    setSessionQueryDOP(getConnection(), dop);
  }

  /**
   * @param prop
   * @return
   */
  public OraclePool createPool(Properties prop)
  {
    return new OraclePool(url, user, pass, prop);
  }

  @Override
  /**
   * clone from current connection and data source info 
   */
  public Oracle clone()
  {
    // A clone always opens its own new connection. One built from a plain Connection or a generic
    // DataSource goes through the url constructor, which throws if url is null.
    if (ods != null)
    {
      return new Oracle(this.ods);
    }
    else
    {
      return new Oracle(url, user, pass);    	
    }
  }

  public void setLabel(String policy, String label) throws SQLException
  {
    if(log.isDebugEnabled()) 
    {
      log.debug("setLabel: " + policy + " , label " + label);
    }
    // The policy is bound twice, once for sa_utl and once for char_to_label, because executeSQL
    // binds by position: bind 1 is the policy, bind 2 is the policy again, and bind 3 is the
    // label.
    executeSQL("BEGIN sa_utl.set_label(:1,char_to_label(:2,:3)); END;", policy, policy, label);
  }

  public void setRowLabel(String policy, String label) throws SQLException
  {
    if(log.isDebugEnabled()) 
    {
      log.debug("setRowLabel: " + policy + " , label " + label);
    }
    executeSQL("BEGIN sa_utl.set_row_label(:1,char_to_label(:2,:3)); END;", policy, policy, label);
  }
  
}
