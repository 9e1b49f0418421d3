/*
 * Stand-in for the database vendor's JDBC driver (not used here): the data source. It holds
 * the settings set on it and opens its connections through the driver.
 */
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

public class OracleDataSource implements DataSource
{
  private String m_szUrl;
  private String m_szUser;
  private String m_szPassword;
  private boolean m_bCachingEnabled;
  private Properties m_cacheProperties = new Properties();
  private String m_szCacheName;
  private PrintWriter m_logWriter;
  private int m_iLoginTimeout;

  public OracleDataSource() throws SQLException
  {
  }

  public void setURL(String szUrl) { m_szUrl = szUrl; }
  public void setUser(String szUser) { m_szUser = szUser; }
  public void setPassword(String szPassword) { m_szPassword = szPassword; }

  /**
   * The caching settings are only stored: each getConnection opens a new connection through the
   * driver, where the driver's data source with caching enabled hands out cached ones.
   */
  public void setConnectionCachingEnabled(boolean b) throws SQLException { m_bCachingEnabled = b; }
  public void setConnectionCacheProperties(Properties p) throws SQLException { m_cacheProperties = p; }
  public void setConnectionCacheName(String s) throws SQLException { m_szCacheName = s; }
  public boolean getImplicitCachingEnabled() { return m_bCachingEnabled; }
  public Properties getConnectionCacheProperties() { return m_cacheProperties; }

  public Properties getConnectionProperties()
  {
    Properties p = new Properties();
    if (m_szUser != null)
      p.setProperty("user", m_szUser);
    return p;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(m_szUser, m_szPassword);
  }

  public Connection getConnection(String szUser, String szPassword) throws SQLException
  {
    Properties info = new Properties();
    if (szUser != null)
      info.setProperty("user", szUser);
    if (szPassword != null)
      info.setProperty("password", szPassword);
    Connection conn = new OracleDriver().connect(m_szUrl, info);
    if (conn == null)
      throw new SQLException("Not a database URL: " + m_szUrl);
    return conn;
  }

  public PrintWriter getLogWriter() { return m_logWriter; }
  public void setLogWriter(PrintWriter out) { m_logWriter = out; }
  /**
   * The login timeout is only stored and does not limit how long connecting may take.
   */
  public void setLoginTimeout(int seconds) { m_iLoginTimeout = seconds; }
  public int getLoginTimeout() { return m_iLoginTimeout; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("no logger");
  }

  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
      return iface.cast(this);
    throw new SQLException("not a wrapper of " + iface.getName());
  }

  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}
