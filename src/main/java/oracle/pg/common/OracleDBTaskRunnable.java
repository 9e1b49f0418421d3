package oracle.pg.common;

import java.sql.Statement;

/**
 * A database task whose current statement can be reached from another thread so it can be
 * cancelled.
 */
public interface OracleDBTaskRunnable extends Runnable {
    /**
     * get the active sql statement associated with this runnable.
     * pls make sure this runnable thread is started before
     * calling getActiveStatement, otherwise, null will be returned
     * @return Statement the active SQL statement associated with this OracleDBTaskThread
     */
    public Statement getActiveStatement();

    /**
     * set the active statement
     * @param stmt The object statement to be set as active statement
     * @param statementString The statement string
     */
    public void setActiveStatement(Statement stmt, String statementString);

    /**
     * reset the active statement to null
     */
    public void resetActiveStatement();
    
    /**
     * Get the statement string currently running
     * @return Statement string
     */
    public String getActiveStatementString();
    
    /**
     * Get runnable name
     * @return String Name of the runnable
     */
    public String getName();

}
