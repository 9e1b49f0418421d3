/*
 * Stand-in for the database vendor's JDBC driver (not used here): the connection type that the
 * graph code casts to. Only the members that the code calls.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** The session's time zone as an offset such as "+01:00". */
  String getSessionTimeZoneOffset() throws SQLException;
}
