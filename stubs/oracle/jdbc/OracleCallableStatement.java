/*
 * Stand-in for the database vendor's JDBC driver (not used here): a callable statement.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

/**
 * Declares no members of its own, unlike the vendor interface.
 */
public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
}
