package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

/**
 * Class to represent the metadata associated with a ResultSet.
 */

public class OraclePgqlResultSetMetaDataImpl implements OraclePgqlResultSetMetaData {

  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultSetMetaDataImpl.class);

  /**
   * Shares the caller's array; nothing is copied.
   */
  private final OraclePgqlColumnDescriptor[] colDesc;

  /**
   * Constructor
   * @param colDesc a reference to an array of  OraclePgqlColumnDescriptor objects corresponding to
   * the specified resultset.
   */
  OraclePgqlResultSetMetaDataImpl(OraclePgqlColumnDescriptor[] colDesc) {
    // A null array is stored without error, but every method, and the debug loop below, would then
    // throw NullPointerException.
    this.colDesc = colDesc;

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Result Set Meta Data Constructor: ");
      for (int i = 0; i < colDesc.length; i++) {
        ms_log.debug(colDesc[i].toString());
      }
    }

  }

  /**
   * Method to get the number of columns for this result set.
   * @return an integer representing the number of columns of the result set.
   */

  @Override
  public int getColumnCount() {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting column count=[" + this.colDesc.length + "]");
    }

    return this.colDesc.length;
  }

  /**
   * Method to get the type of the specified column. This is a Type object defined
   * in the OraclePgqlColumnDescriptor interface.
   * @return the column type as a Type object.
   * @param column the 1-based index of the column in the columns descriptor array.
   */
  @Override
  public OraclePgqlColumnDescriptor.Type getColumnType(int column) {

    // Column indexes are 1-based; 0 or a value above getColumnCount() throws
    // ArrayIndexOutOfBoundsException.
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting column type(columnIdx=" + column + ")=[" + this.colDesc[column - 1].getColType()
          + "]");
    }
    return this.colDesc[column - 1].getColType();
  }

  /**
   * Method to get the name of the specified column.
   * @return the column name as a String.
   * @param column the 1-based index of the column in the columns descriptor array.
   */
  @Override
  public String getColumnName(int column) {

    // Same 1-based rule as getColumnType.
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting column name(columnIdx=" + column + ")=[" + this.colDesc[column - 1].getColName()
          + "]");
    }
    return this.colDesc[column - 1].getColName();
  }

}
