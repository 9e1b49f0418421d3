/*
 * Stand-in for the database vendor's connection pool (not used here): a pooled data source,
 * configured by the graph code through reflection.
 */
package oracle.ucp.jdbc;

import javax.sql.DataSource;

public interface PoolDataSource extends DataSource
{
  void setConnectionFactoryClassName(String szClassName);

  void setConnectionPoolName(String szPoolName);

  void setURL(String szUrl);

  void setUser(String szUser);

  void setPassword(String szPassword);
}
