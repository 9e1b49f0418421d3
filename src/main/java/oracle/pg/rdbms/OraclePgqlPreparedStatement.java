package oracle.pg.rdbms;

import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.PgqlException;

/**
 * Bind setters store values by parameter index; they take effect when the query is next
 * translated.
 */
public interface OraclePgqlPreparedStatement extends OraclePgqlStatement {

  public void setBoolean(int parameterIndex, boolean x)
    ;

  public void setDouble(int parameterIndex, double x)
    ;
    
  public void setFloat(int parameterIndex, float x)
    ;
      
  public void setInt(int parameterIndex, int x)
    ;
      
  public void setLong(int parameterIndex, long x)
    ;
    
  public void setString(int parameterIndex, String x)
    ;

  /**
   * The timestamp is stored for the given index; it is used only once the query is translated.
   */
  public void setTimestamp(int parameterIndex, Timestamp x)
    ;

  /**
   * This method takes the bind values (if any) and the previously supplied PGQL string (using prepareStatement)
   * and returns the SQL translation of the PGQL.
   * 
   * The "options" string contains options to set query-hints in Oracle SQL. An explanation of each supported option
   * can be found below. If an option is not specified it is set to its default value.
   * MAX_PATH_LEN - Defaults to 0. Sets the maximum length of an unbounded path.
   * 
   * @param options The options string (see above)
   * @return SQL translation of the PGQL statement
   * @throws PgqlToSqlException
   * @throws PgqlException
   */
  public OraclePgqlSqlTrans translateQuery(String options)
    throws PgqlToSqlException, PgqlException
    ;

  /**
   * This method takes the bind values (if any) and the previously supplied PGQL string (using prepareStatement) and the parameters passed in and returns the SQL translation of the PGQL.
   * 
   * @param parallel Specifies the parallel degree of the executed SQL and all sub-queries.
   * @param dynamicSampling Specifies the dynamic sampling level in the executed SQL and all sub-queries.
   * @param maxResults Specifies the maximum number of rows retrievable from the executed SQL and all sub-queries.
   * @return The SQL translation of the PGQL statement
   */
  public OraclePgqlSqlTrans translateQuery(int parallel, 
                                           int dynamicSampling, 
                                           int maxResults,
                                           String options)
    throws PgqlToSqlException, PgqlException
    ;

  /**
   * This method utilizes any bind values, the pgql and default values of parallel, dynamic sampling and max results to: 1) Translate the pgql (if needed) 2) Execute
   * the resulting sql 3) Return a result set that can be used to return the query results as objects. The "options" string contains options to set query-hints in
   * Oracle SQL. An explanation of each supported option can be found below. If an option is not specified it is set to its default value. MAX_PATH_LEN - Defaults to
   * 0. Sets the maximum length of an unbounded path.
   * 
   * @param options The options string (see above).
   * @return Result set.
   * @throws PgqlToSqlException
   * @throws PgqlException
   * @throws SQLException
   */
  public OraclePgqlResultSet executeQuery(String options)
    throws PgqlToSqlException, PgqlException, SQLException
    ;

  /**
   * This method utilizes any bind values, the pgql and parameters passed in to: 1) Translate the pgql (if needed) 2) Execute the resulting sql 3) Return a result
   * set that can be used to return the query results as objects. The "options" string contains options to set query-hints in Oracle SQL. An explanation of each
   * supported option can be found below. If an option is not specified it is set to its default value. MAX_PATH_LEN - Defaults to 0. Sets the maximum length of an
   * unbounded path.
   * 
   * @param timeout Sets the timeout on the sql statement (not used if 0)
   * @param parallel Specifies the parallel degree of the executed SQL and all sub-queries.
   * @param queryID A query ID number used to track the query execution that can be used to kill the query.
   * @param dynamicSampling Specifies the dynamic sampling level in the executed SQL and all sub-queries.
   * @param maxResults Specifies the maximum number of rows retrievable from the executed SQL and all sub-queries.
   * @param options The options string (see above).
   * @return Result set.
   * @throws PgqlException
   */
  public OraclePgqlResultSet executeQuery(int timeout, 
                                          int parallel, 
                                          long queryID,
                                          int dynamicSampling,
                                          int maxResults, 
                                          String options)
    throws PgqlToSqlException, PgqlException, SQLException
    ;

}
