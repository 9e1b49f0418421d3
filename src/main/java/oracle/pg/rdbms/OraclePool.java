/*
 * Wraps a JDBC DataSource that hands out Oracle connections. The constructors build it in one of
 * three ways: take a given OracleDataSource, create an OracleDataSource with connection caching
 * on, or load the UCP pool classes by reflection and configure a pool data source through its
 * setters. getConnection draws connections from it. close only drops the reference, and after that
 * getConnection throws.
 */
package oracle.pg.rdbms;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;
import oracle.pg.common.SimpleLog;

public class OraclePool {
  private DataSource ds;

  static SimpleLog log = SimpleLog.getLog(OraclePool.class);

  public OraclePool(OracleDataSource ods) {
    ds = ods;
  }

  public OraclePool(String url, String user, String pass,
                    boolean bUseUCP, String poolName) {
    if (bUseUCP) {
      try {
        // The UCP classes are looked up by name, so if they are not on the classpath this path
        // fails at runtime, wrapped in a RuntimeException.
        Class c = Class.forName("oracle.ucp.jdbc.PoolDataSource");
        Class fac = Class.forName("oracle.ucp.jdbc.PoolDataSourceFactory");
        Class cEmptyArray[] = new Class[0];
        Method m = fac.getDeclaredMethod("getPoolDataSource",cEmptyArray);
        // getPoolDataSource is a static factory with no arguments, hence the null target.
        Object objPDS = m.invoke(null);

        Class cArray[] = new Class[1];
        cArray[0] = String.class;
        c.getDeclaredMethod("setConnectionFactoryClassName",cArray);
        Method m1 = c.getDeclaredMethod("setConnectionFactoryClassName",cArray);
        // The connection factory is set to OracleDataSource. Pool name, URL, user and password
        // follow, each through a one-String setter found by reflection.
        m1.invoke(objPDS,"oracle.jdbc.pool.OracleDataSource");
        Method m2 = c.getDeclaredMethod("setConnectionPoolName",cArray);
        m2.invoke(objPDS,poolName);

        Method m3 = c.getDeclaredMethod("setURL",cArray);
        m3.invoke(objPDS,url);

        Method m4 = c.getDeclaredMethod("setUser",cArray);
        m4.invoke(objPDS,user);

        Method m5 = c.getDeclaredMethod("setPassword",cArray);
        m5.invoke(objPDS,pass);
 
        ds = (DataSource)objPDS;
      } catch (Exception e) {
        throw new RuntimeException("OraclePool Constructor using UCP:", e);
      }
    } else { 
      try {
        OracleDataSource ods = new OracleDataSource();
        ods.setURL(url);
        ods.setUser(user);
        ods.setPassword(pass);
        ods.setConnectionCachingEnabled(true);
        ds = ods;
      } catch (SQLException e) {
        throw new RuntimeException("OraclePool Constructor:", e);
      }
    }
  }

  public OraclePool (final String jdbcURL,
                     final String user,
                     final String password,
                     Properties connectionCacheProperties) {

    log.debug("OraclePool: constructor");
    try {
      OracleDataSource ods = new OracleDataSource();
      ods.setURL(jdbcURL);
      ods.setUser(user);
      ods.setPassword(password);
      ods.setConnectionCachingEnabled(true);
      ods.setConnectionCacheProperties(connectionCacheProperties);
      ds = ods;
    } catch (SQLException e) {
      throw new RuntimeException("OraclePool Constructor:", e);
    }
  }

  public OraclePool (final String jdbcURL,
                     final String user,
                     final String password) {
     // Delegates to the plain OracleDataSource branch; poolName is null because that branch never
     // reads it.
     this(jdbcURL, user, password, false, null);
  }

  public OraclePool (final String jdbcURL,
                     final String user,
                     final String password,
                     Properties connectionCacheProperties,
                     String connCacheName) {

    log.debug("OraclePool: constructor");
    try {
      OracleDataSource ods = new OracleDataSource();
      ods.setURL(jdbcURL);
      ods.setUser(user);
      ods.setPassword(password);
      ods.setConnectionCachingEnabled(true);
      ods.setConnectionCacheProperties(connectionCacheProperties);
      ods.setConnectionCacheName(connCacheName);
      ds = ods;
    } catch (SQLException e) {
      throw new RuntimeException("OraclePool Constructor:", e);
    }
  }


  public OracleConnection getConnection() throws ConnectionSetupException {
    if (ds == null) {
      throw new RuntimeException("OraclePool: DataSource not initialized! "); 
    }
    try {
      if (log.isDebugEnabled())
        log.debug("OraclePool: getting a connection from the datasource");
      OracleConnection oc = null;
      oc = (OracleConnection)ds.getConnection();
      if ( oc == null )
        throw new ConnectionSetupException("Get a NULL connection from the datasource");

      // Every connection handed out has auto-commit off, so callers must commit or roll back
      // themselves.
      oc.setAutoCommit(false);
      return oc;
    } catch (SQLException e) {
      // SQL failures become ConnectionSetupException with the cause kept, whereas a cleared
      // DataSource surfaces as a RuntimeException.
      throw new ConnectionSetupException("OraclePool error getting exception: ", e);
    }
  }

  public void close() {
    // Only clears the reference. Nothing is closed here, and later getConnection calls throw a
    // RuntimeException.
    ds = null;
  }

  public void releaseConnection(OracleConnection conn) {
    if (conn != null) {
      try {
        conn.close();
      } catch (SQLException e) {
        // Close failures are printed rather than rethrown, so releaseConnection never propagates
        // SQLException; a null connection is ignored.
        e.printStackTrace();
      }
    }
  }

  public DataSource getDataSource() {
    return ds;
  }
}
