/*
 * Creates PGQL statement objects for a property graph by building an OraclePgqlExecution, either
 * without a query, to be supplied later through the calls that take one, or with the query fixed
 * up front so bind values can be set.
 */
package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pg.common.SimpleLog;

public class OraclePgqlExecutionFactory {

  private static SimpleLog ms_log =SimpleLog.getLog(OraclePgqlExecutionFactory.class);

  public static OraclePgqlStatement createStatement(OraclePropertyGraph opg) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("returning new OraclePgqlExecution object"); 
    }
    // The object returned here also implements OraclePgqlPreparedStatement.
    return new OraclePgqlExecution(opg);
  }

  public static OraclePgqlPreparedStatement prepareStatement(OraclePropertyGraph opg, String pgql) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("returning new OraclePgqlExecution object"); 
    }
    return new OraclePgqlExecution(opg, pgql);
  }
}
