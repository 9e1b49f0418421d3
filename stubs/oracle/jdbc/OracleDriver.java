/*
 * Stand-in for the database vendor's JDBC driver (not used here): the driver. It accepts
 * jdbc:oracle: URLs, whatever host they name, and hands each connection on to an H2 database in
 * Oracle mode on this machine: the one that the system property oracle.jdbc.h2Url names, by
 * default an in-memory database shared by the whole process. Each user works in a schema of
 * its own name. The connections and statements it returns are the vendor types that the graph
 * code casts to; the SQL they are given is turned into H2's (OracleSql) and PL/SQL blocks are
 * run by the stand-in (PlsqlBlock); national character binds, row prefetch and deferred batches need nothing here
 * (an execution is sent at once, so sendBatch has nothing left to send).
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  public static final String H2_URL_PROPERTY = "oracle.jdbc.h2Url";
  private static final String DEFAULT_H2_URL = "jdbc:h2:mem:opg;MODE=Oracle;DB_CLOSE_DELAY=-1";

  public Connection connect(String szUrl, Properties info) throws SQLException
  {
    if (!acceptsURL(szUrl))
      return null;
    Properties h2Info = new Properties();
    // The caller's user and password play no part in logging in. Every connection opens H2 as sa,
    // whereas the vendor driver authenticates the user.
    h2Info.setProperty("user", "sa");
    h2Info.setProperty("password", "");
    Connection h2 = new org.h2.Driver().connect(System.getProperty(H2_URL_PROPERTY, DEFAULT_H2_URL), h2Info);
    String szUser = (info == null) ? null : info.getProperty("user");
    if (szUser != null)
    {
      if (!szUser.matches("[A-Za-z][A-Za-z0-9_$#]*"))
      {
        h2.close();
        throw new SQLException("invalid user name: " + szUser);
      }
      try (Statement stmt = h2.createStatement())
      {
        stmt.execute("create schema if not exists \"" + szUser.toUpperCase() + "\"");
        stmt.execute("set schema \"" + szUser.toUpperCase() + "\"");
        stmt.execute("set schema_search_path \"" + szUser.toUpperCase() + "\", PUBLIC");
      }
    }
    synchronized (OracleDriver.class)
    {
      OpgApis.install(h2);
    }
    return (Connection) wrap(h2, OracleConnection.class, null);
  }

  public boolean acceptsURL(String szUrl)
  {
    return szUrl != null && szUrl.startsWith("jdbc:oracle:");
  }

  public DriverPropertyInfo[] getPropertyInfo(String szUrl, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("no logger");
  }

  /** A proxy of the given vendor type over an H2 object. */
  private static Object wrap(Object target, Class<?> type, Object connection)
  {
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                                  new Handler(target, connection));
  }

  private static class Handler implements InvocationHandler
  {
    private final Object m_target;
    /** the connection proxy that a statement belongs to, or the statement of a result set */
    private final Object m_connection;

    Handler(Object target, Object connection)
    {
      m_target = target;
      m_connection = connection;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String szName = method.getName();
      if (szName.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy))
        return proxy;
      if (szName.equals("isWrapperFor") && ((Class<?>) args[0]).isInstance(proxy))
        return true;
      if (szName.equals("getSessionTimeZoneOffset"))
        return java.time.OffsetDateTime.now().getOffset().getId().replace("Z", "+00:00");
      if (m_target instanceof ResultSet && szName.equals("getStatement"))
        return m_connection;
      if (m_target instanceof DatabaseMetaData && szName.equals("getUserName"))
        return ((DatabaseMetaData) m_target).getConnection().getSchema();
      if (m_target instanceof Statement)
      {
        if (szName.equals("setFormOfUse") || szName.equals("setExecuteBatch"))
          return null;
        if (szName.equals("sendBatch"))
          return 0;
        if (szName.equals("setRowPrefetch"))
          szName = "setFetchSize";
        if (szName.equals("getConnection"))
          return m_connection;
        if (szName.equals("enquoteIdentifier"))
          return enquoteIdentifier((String) args[0], (Boolean) args[1]);
      }
      if (args != null && args.length > 0 && args[0] instanceof String &&
          (szName.startsWith("prepare") || szName.startsWith("execute") || szName.equals("addBatch")))
      {
        // SQL text: a PL/SQL block runs in the stand-in, other SQL is turned into H2's
        Connection h2 = (m_target instanceof Connection) ? (Connection) m_target :
          ((Statement) m_target).getConnection();
        String szSql = (String) args[0];
        if (OracleSql.isPlsql(szSql))
        {
          OracleCallableStatement cs = PlsqlBlock.create(h2, (m_connection == null) ? proxy :
                                                         m_connection, szSql);
          if (szName.startsWith("prepare"))
            return cs;
          return szName.equals("execute") ? (Object) cs.execute() : (Object) cs.executeUpdate();
        }
        args = args.clone();
        args[0] = OracleSql.translate(szSql);
      }
      Object result;
      try
      {
        result = m_target.getClass().getMethod(szName, method.getParameterTypes()).invoke(m_target, args);
      }
      catch (InvocationTargetException e)
      {
        if (e.getCause() instanceof SQLException)
          throw OracleSql.map((SQLException) e.getCause());
        throw e.getCause();
      }
      if (result instanceof CallableStatement)
        return wrap(result, OracleCallableStatement.class, proxy);
      if (result instanceof PreparedStatement)
        return wrap(result, OraclePreparedStatement.class, proxy);
      if (result instanceof Statement)
        return wrap(result, OracleStatement.class, proxy);
      if (result instanceof DatabaseMetaData)
        return wrap(result, DatabaseMetaData.class, proxy);
      if (result instanceof ResultSet && m_target instanceof Statement)
        return wrap(result, ResultSet.class, proxy);
      return result;
    }
  }

  /**
   * The database's rules: a letter, then letters, digits, '_', '$' or '#', is a simple name
   * and stays as it is unless quoting is asked for.
   */
  static String enquoteIdentifier(String szIdentifier, boolean bAlwaysQuote) throws SQLException
  {
    int iLen = szIdentifier.length();
    if (iLen < 1 || iLen > 128)
      throw new SQLException("Invalid name length: " + szIdentifier);
    // Unlike the default in java.sql.Statement, '$' and '#' also count as characters of a simple
    // name.
    if (!bAlwaysQuote && szIdentifier.matches("[A-Za-z][A-Za-z0-9_$#]*"))
      return szIdentifier;
    if (iLen > 2 && szIdentifier.startsWith("\"") && szIdentifier.endsWith("\"") &&
        szIdentifier.indexOf('"', 1) == iLen - 1)
      return szIdentifier;
    if (szIdentifier.indexOf('"') >= 0 || szIdentifier.indexOf('\0') >= 0)
      throw new SQLException("Invalid name: " + szIdentifier);
    return "\"" + szIdentifier + "\"";
  }
}
