/*
 * Stand-in for the database vendor's connection pool (not used here): makes pooled data
 * sources. Here each connection is opened through the data source class named as the
 * connection factory; none is kept for reuse.
 */
package oracle.ucp.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import oracle.jdbc.pool.OracleDataSource;

public class PoolDataSourceFactory
{
  public static PoolDataSource getPoolDataSource()
  {
    return new PoolDataSource()
    {
      private String m_szFactory;
      private String m_szPoolName;
      private String m_szUrl;
      private String m_szUser;
      private String m_szPassword;
      private PrintWriter m_logWriter;
      private int m_iLoginTimeout;

      public void setConnectionFactoryClassName(String s) { m_szFactory = s; }
      public void setConnectionPoolName(String s) { m_szPoolName = s; }
      public void setURL(String s) { m_szUrl = s; }
      public void setUser(String s) { m_szUser = s; }
      public void setPassword(String s) { m_szPassword = s; }

      public Connection getConnection() throws SQLException
      {
        return getConnection(m_szUser, m_szPassword);
      }

      public Connection getConnection(String szUser, String szPassword) throws SQLException
      {
        if (!OracleDataSource.class.getName().equals(m_szFactory))
          throw new SQLException("Unknown connection factory: " + m_szFactory);
        OracleDataSource ods = new OracleDataSource();
        ods.setURL(m_szUrl);
        return ods.getConnection(szUser, szPassword);
      }

      public PrintWriter getLogWriter() { return m_logWriter; }
      public void setLogWriter(PrintWriter out) { m_logWriter = out; }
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
    };
  }
}
