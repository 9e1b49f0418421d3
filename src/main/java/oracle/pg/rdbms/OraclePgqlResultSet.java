package oracle.pg.rdbms;

import java.sql.SQLException;

import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ResultSet;

/**
 * Class representing the results of a PGQL query. It implements methods to traverse over the
 * results and metadata associated with the results.
 */
public interface OraclePgqlResultSet extends AutoCloseable, ResultSet {

  /**
   * Method to get an Iterable capable of traversing a PGQL ResultSet.
   * @return an Iterable over the returned results.
   * @throws SQLException if there is an error getting an iterator over the ResultSet.
   */
  public Iterable<OraclePgqlResult> getResults()
    throws SQLException;

  /**
   * Method to get the PGQL ResultSetMetaData object associated with this OraclePgqlResultSet.
   * @return a reference to OraclePgqlResultSetMetaData associated with this OraclePgqlResultSet.
   */
  public OraclePgqlResultSetMetaData getMetaData();

  /** Method to close the PGQL ResultSet.
   * @throws PgqlException if there is an error closing the result set.
   */
  @Override
  public void close()
    throws PgqlException;

  /**
   * Method to get the OracleTypes defined.
   * @return The value type of the field at the specified index.
   * @param elementIdx (1-based) index of the element for which the value type is needed.
   * @throws PgqlException if the value at the specified index is not a valid PgqlType.
   */
  public int getValueType(int elementIdx)
    throws PgqlException;

  /**
   * Method to get the OracleTypes defined.
   * @return The value type of the field at the specified column.
   * @param elementName name of the element for which the value type is needed.
   * @throws PgqlException if the value at the specified index is not a valid PgqlType.
   */
  public int getValueType(String elementName)
    throws PgqlException;

}
