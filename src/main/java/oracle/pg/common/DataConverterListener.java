package oracle.pg.common;

/**
 * Listener consulted when a data conversion hits an error, deciding whether to carry on.
 */
public interface DataConverterListener extends ProgressListener {

  /**
   * Returns a boolean value indicating that the current data conversion should be continued 
   * despite any of the errors encountered.
   *
   * @param lRowNum The row number of the error.
   * @param lColumnNum The column number of the error.
   * @param oRawData The raw data leading to the error.
   * @param szMessage The error message.
   *
   * @return true if data conversion should continue, otherwise false
   */
   boolean continueOnError(long lRowNum, long lColumnNum, Object oRawData, String szMessage);
}
