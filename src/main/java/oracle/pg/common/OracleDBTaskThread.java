package oracle.pg.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The single wrapper thread class to run the database operation indepently
 * This thread will run independently from the main thread and the main thread can
 * watch over it and query/send cancellation request when necessary
 *
 */
public class OracleDBTaskThread extends Thread {
    static SimpleLog ms_log = SimpleLog.getLog(OracleDBTaskThread.class);
    protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
    static boolean                 ms_bDebug        = ms_log.isDebugEnabled();
    /**
     * The same object is passed to Thread, so stopOracleDbTask can reach the statement the running
     * task is using.
     */
    OracleDBTaskRunnable m_innerRunnable = null;
    public boolean m_bIsTaskFailed = false;

    /**
     * szName is not applied, so the thread keeps its default name.
     */
    public OracleDBTaskThread(OracleDBTaskRunnable target, String szName) {
        super(target);
        m_innerRunnable = target;
    }

    public OracleDBTaskRunnable getRunnable() {
        return m_innerRunnable;
    }

    public boolean isOracleDBTaskFailed() {
        if (ms_bDebug) {
            ms_log.debug("isOracleDBTaskFailed: db task " + this.getName() + " failed? " + m_bIsTaskFailed);
        }
        return m_bIsTaskFailed;
    }

    /**
     * we need to run a padding query against the closed/canceled connection
     * this is to make sure the cancel stmt will hit on the previous connection
     * closed/canceled, otherwise they will impact the next closed connection
     * with mixed cancel
     * @param conn Current connection that will be executing the dummy statement
     */
    private void runPaddingQuery(Connection conn) {
        if (null != conn) {
            ms_log.debug("runPaddingQuery: run a padding query to consume any unused cancel at the DB side ");
            PreparedStatement st = null;
            ResultSet rsNew = null;
            try {
                ms_log.debug("runPaddingQuery: padding query start");
                // Any trivial query serves; it exists only to absorb a pending cancel on this
                // connection so that cancel cannot hit a later statement.
                st = conn.prepareStatement("select 1 from dual where rownum <= 1");
                rsNew = st.executeQuery();
                ms_log.debug("runPaddingQuery: done");
            } catch (SQLException sqle) {
                // Error 1013 here means the query absorbed the leftover cancel, which is the
                // intended result.
                if (sqle.getErrorCode() == 1013) {
                    ms_log.debug("runPaddingQuery: padding query takes the hit of 1013. Good! ");
                } else if (sqle.getMessage().contains("Closed Connection")) {
                    ms_log.debug("runPaddingQuery: padding query takes the hit of Closed Connection. Good! ");
                } else {
                    ms_log.debug("runPaddingQuery: padding query error ", sqle);
                }
            } finally {
                OraclePropertyGraphUtilsBase.quietlyCloseResultSet(rsNew);
                OraclePropertyGraphUtilsBase.quietlyCloseStmt(st);
            }
        }
    }

    /**
     * cancel the sql statement, close it and run a simple padding query 
     * to consume any unused cancel at the DB side
     * @param ps SQL statement that needs to be canceled and closed
     * @param szStmt SQL statement string
     */
    public void cancelAndCloseActiveStmt(Statement ps, String szStmt) {
        Connection conn = null;

        if (ms_bDebug) {
            ms_log.debug("cancelAndCloseActiveStmt: statement is ", ps);
            ms_log.debug("cancelAndCloseActiveStmt: statement string is ", szStmt);
        }

        if (null != ps) {
            try {
                // The connection is taken before the statement is closed, because it is still
                // needed afterwards for the padding query.
                conn = ps.getConnection();
                ms_log.debug("cancelAndCloseActiveStmt: cancel statement");
                // Only an open statement is cancelled; the statement is always closed and the
                // padding query always runs, even if cancel throws.
                if (!ps.isClosed()) {
                    ps.cancel();
                }
            } catch (SQLException sqle) {
                ms_log.debug("cancelAndCloseActiveStmt: exception found, Exception is ", sqle);
            } finally {
                ms_log.debug("cancelAndCloseActiveStmt: close statement");
                OraclePropertyGraphUtilsBase.quietlyCloseStmt(ps);
                ps = null;
                //run an extra padding query to consume any unused statement cancellation at the DB server
                ms_log.debug("cancelAndCloseActiveStmt: run padding query, just for safety");
                runPaddingQuery(conn);
            }
        }
        ms_log.debug("cancelAndCloseActiveStmt: cancel statement done");
    }

    /**
     * stop the current oracle database task running and close statement
     */
    public void stopOracleDbTask() {
        if (ms_bDebug) {
            ms_log.debug("stopOracleDbTask: started with thread ", this.getName());
        }

        if (ms_bDebug) {
            String szRunnableName = m_innerRunnable.getName();
            ms_log.debug("stopOracleDbTask: inner runnable " + szRunnableName + " is OracleDBTaskRunnable, close active statement");
        }

        // Marked failed before cancelling, so isOracleDBTaskFailed reports true even while the
        // cancel is under way.
        m_bIsTaskFailed = true;

        //cancel active statement 
        OracleDBTaskRunnable oracleTaskRunnable = m_innerRunnable;
        ms_log.debug("stopOracleDbTask: get active statement from runnable");
        // The statement may be null if the task has none active; cancelAndCloseActiveStmt then
        // does nothing.
        Statement stmt = oracleTaskRunnable.getActiveStatement();
        String szStmt = oracleTaskRunnable.getActiveStatementString();

        //we quietly close the statement without displaying any exception
        ms_log.debug("stopOracleDbTask: cancel and quietly close active statement");
        cancelAndCloseActiveStmt(stmt, szStmt);

        //set active statement and statement string to null
        oracleTaskRunnable.resetActiveStatement();
    }
}
