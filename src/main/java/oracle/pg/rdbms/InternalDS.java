package oracle.pg.rdbms;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;

/* IMPORTANT:
 * This class is created to ensure that the jdbc connection
 * passed in will be wrapped by a OracleConnection. Mixing Oracle
 * jdbc connection and plain jdbc connection is supposed to
 * be avoided, that's why we need this wrap around data source
 * to take over all Oracle DS interface.
 */
class InternalDS implements DataSource {
  
  DataSource m_ds = null;
  
  private InternalDS(DataSource ds){
    m_ds = ds;
  }
  
  static InternalDS getInstance(DataSource ds){
    InternalDS ids = new InternalDS(ds);
    return ids;
  }

  @Override
  public Connection getConnection()
    throws SQLException {
    
    Connection conn = m_ds.getConnection();
    if(!(conn instanceof OracleConnection)) {
      conn = conn.unwrap(OracleConnection.class);
    }
    return conn;
  }

  @Override
  public Connection getConnection(String username, String password)
    throws SQLException {
    Connection conn = m_ds.getConnection(username, password);
    if(!(conn instanceof OracleConnection)) {
      conn = conn.unwrap(OracleConnection.class);
    }
    return conn;
  }

  @Override
  public int getLoginTimeout()
    throws SQLException {
    return m_ds.getLoginTimeout();
  }

  @Override
  public PrintWriter getLogWriter()
    throws SQLException {
    return m_ds.getLogWriter();
  }

  @Override
  public void setLoginTimeout(int seconds)
    throws SQLException {
    m_ds.setLoginTimeout(seconds);
  }

  @Override
  public void setLogWriter(PrintWriter out)
    throws SQLException {
    m_ds.setLogWriter(out);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface)
    throws SQLException {
    return m_ds.isWrapperFor(iface);
  }

  @Override
  public <T> T unwrap(Class<T> iface)
    throws SQLException {
    return m_ds.unwrap(iface);
  }

  @Override
  public Logger getParentLogger()
    throws SQLFeatureNotSupportedException {
    // Always throws; a parent logger is never provided.
    throw new SQLFeatureNotSupportedException("getParentLogger not supported");
  }

}
