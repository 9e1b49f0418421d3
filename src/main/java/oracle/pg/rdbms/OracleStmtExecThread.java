/*
 * Runs one SQL query on a given connection as a Runnable and keeps the result set for pickup
 * through getResultSet, which stays null until run has finished.
 */
package oracle.pg.rdbms;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.pg.common.SimpleLog;

class OracleStmtExecThread implements Runnable {

  static SimpleLog  ms_log = SimpleLog.getLog(OracleStmtExecThread.class);

  ResultSet  m_rs = null;
  Connection m_conn = null;
  String     m_szQuery = null;

  OracleStmtExecThread(Connection conn, String szQuery) {
    m_conn = conn;
    m_szQuery = szQuery;
  }

  @Override
  public void run() {
    Statement stmt = null;
    try {
      ms_log.debug("run: create statemnt");
      stmt = m_conn.createStatement();
      if (ms_log.isDebugEnabled())
        ms_log.debug("run: start executing query ", m_szQuery);
      // On success the Statement is left open, because closing it would also close m_rs.
      m_rs = stmt.executeQuery(m_szQuery);
      ms_log.debug("run: done executing query ");
    } catch (Throwable t) {
      // On any failure, the statement (and the result set, if already set) is closed and the error
      // escapes run unchecked, so getResultSet still returns null.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(m_rs, stmt);
      throw new OraclePropertyGraphException(t);
    }
  }

  ResultSet getResultSet() {
    return m_rs;
  }

}
