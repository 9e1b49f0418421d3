/*
 * Stand-in for the database vendor's JDBC driver (not used here): the connection type that the
 * graph code casts to. Only the members that the code calls.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
