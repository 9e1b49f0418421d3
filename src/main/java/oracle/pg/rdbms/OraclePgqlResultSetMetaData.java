package oracle.pg.rdbms;

/**
 * Interface representing the metadata associated with a result set.
 */

public interface OraclePgqlResultSetMetaData {

  /**
   * Method to get the number of columns for the result set.
   * @return an integer representing the number of columns of the result set.
   */
  public int getColumnCount();

  /**
   * Method to get the type of the specified column. This is a OraclePgqlColumnDescriptor.Type
   * object.
   * @return the column type as a OraclePgqlColumnDescriptor.Type object.
   * @param column the 1-based index of the column in the resultset.
   */
  public OraclePgqlColumnDescriptor.Type getColumnType(int column);

  /**
   * Method to get the name of the specified column.
   * @return the column name as a String.
   * @param column the 1-based index of the column in the resultset.
   */
  public String getColumnName(int column);

}
