package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.PgqlException;

/**
 * Represents a statement to hold a SQL translation of a
 * PGQL query and to execute a SQL query on a database
 * using JDBC API. This is similar to <code>java.sql.Statement</code>.
 *
 */
public interface OraclePgqlStatement extends AutoCloseable {

  /**
   * Returns the SQL translation of the PGQL query. 
   * 
   * @param graphName name of the graph
   * @param query A PGQL query string
   * @return the SQL translation of the query
   */
  public OraclePgqlSqlTrans translateQuery (
      String graphName,
      String query
  ) throws PgqlToSqlException, PgqlException;

  /**
   * Same as the two-argument form, with extra tuning values passed to the translator; their valid
   * ranges are not checked here.
   */
  public OraclePgqlSqlTrans translateQuery (
      String graphName,
      int largeTables,
      int parallel,
      int seed,
      String query
  ) throws PgqlToSqlException, PgqlException;

  /**
   * Executes a SQL translation of a PGQL query
   * 
   * @param query A PGQL query string
   * @return An instance of {@link OraclePgqlResultSet}
   * @throws SQLException
   */
  public OraclePgqlResultSet executeQuery(
      String graphName,
      String query
  ) throws PgqlToSqlException, PgqlException, SQLException;

  /**
   * Executes a SQL translation of a PGQL query
   * 
   * @param query A PGQL query string
   * @return An instance of {@link OraclePgqlResultSet}
   * @throws SQLException
   */
  public OraclePgqlResultSet executeQuery(
      String graphName,
      int largeTables,
      int parallel,
      long seed,
      int timeout,
      int maxNumResults,
      String query
  ) throws PgqlToSqlException, PgqlException, SQLException;

  /**
   * Sets the number of rows to be fetched from the database when more rows are needed. 
   * The number of rows specified only affects result sets created using this statement. 
   *
   * @param rows the number of rows to fetch
   */
  public void setFetchSize(int rows);

  /**
   * Gets the fetch size for this statement. 
   *
   * @return the current fetch size for this statement
   */
  public int getFetchSize();
  
  /**
   * Closes the statement.
   * 
   * @throws SQLException
   */
  @Override
  public void close() throws SQLException;
  
}
