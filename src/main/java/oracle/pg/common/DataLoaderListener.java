package oracle.pg.common;

/**
 * Listener consulted when a data load hits an error, deciding whether to carry on.
 */
public interface DataLoaderListener extends ProgressListener {

  /**
   * Returns a boolean value indicating that the current data loading should be continued 
   * despite any of the errors encountered.
   *
   * @param lRowNum The row number of the error.
   * @param lColumnNum The column number of the error.
   * @param oRawData The raw data leading to the error.
   * @param szMessage The error message.
   *
   * @return true if data loading should continue, otherwise false
   */
   boolean  continueOnError(long lRowNum, long lColumnNum, Object oRawData, String szMessage);

}
