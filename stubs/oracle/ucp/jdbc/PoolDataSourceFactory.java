/*
 * Stand-in for the database vendor's connection pool (not used here): makes pooled data
 * sources. Here each connection is opened through the data source class named as the
 * connection factory; none is kept for reuse.
 */
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;

public class PoolDataSourceFactory
{
  public static PoolDataSource getPoolDataSource() throws SQLException
  {
    return new Pool();
  }

  private static class Pool extends OracleDataSource implements PoolDataSource
  {
    private String m_szFactory;
    private String m_szPoolName;

    Pool() throws SQLException
    {
    }

    public void setConnectionFactoryClassName(String s) { m_szFactory = s; }
    public void setConnectionPoolName(String s) { m_szPoolName = s; }

    @Override
    public Connection getConnection(String szUser, String szPassword) throws SQLException
    {
      // Only OracleDataSource is accepted as factory here, unlike UCP.
      if (!OracleDataSource.class.getName().equals(m_szFactory))
        throw new SQLException("Unknown connection factory: " + m_szFactory);
      return super.getConnection(szUser, szPassword);
    }
  }
}
