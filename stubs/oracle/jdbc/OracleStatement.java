/*
 * Stand-in for the database vendor's JDBC driver (not used here): the statement type that
 * the graph code casts to. enquoteLiteral and enquoteIdentifier come from java.sql.Statement.
 */
package oracle.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

public interface OracleStatement extends Statement
{
  /** How many rows a round trip fetches. */
  void setRowPrefetch(int iRows) throws SQLException;
}
