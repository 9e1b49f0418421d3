/*
 * Stand-in for the database vendor's JDBC driver (not used here): a prepared statement with
 * national character binds and deferred batches.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement, OracleStatement
{
  short FORM_NCHAR = 2;

  /** Binds the parameter in the national character set. */
  void setFormOfUse(int iParameterIndex, short sForm);

  /** The number of executions to collect before they are sent. */
  void setExecuteBatch(int iBatchValue) throws SQLException;

  /** Sends the executions collected so far; returns how many rows they changed. */
  int sendBatch() throws SQLException;
}
