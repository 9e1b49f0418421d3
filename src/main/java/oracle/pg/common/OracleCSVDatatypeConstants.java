package oracle.pg.common;

/**
 * Date and time patterns tried, in this order, on CSV values of type date when the caller's own
 * format is missing or fails. SimpleDateFormat accepts a prefix of the text, so the longest
 * patterns come first.
 */
public interface OracleCSVDatatypeConstants
{
  /**
   * A new pattern goes before any pattern that matches its leading part, or it is never reached.
   */
  public static final String[] CSV_DATE_TIME_FORMATS = {
    "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
    "yyyy-MM-dd'T'HH:mm:ssXXX",
    "yyyy-MM-dd'T'HH:mm:ss.SSS",
    "yyyy-MM-dd'T'HH:mm:ss",
    "yyyy-MM-dd HH:mm:ss.SSS",
    "yyyy-MM-dd HH:mm:ss",
    "yyyy-MM-dd",
    "MM/dd/yyyy HH:mm:ss",
    "MM/dd/yyyy"
  };
}
