/*
 * An analytics-specific subtype of OraclePropertyGraphException; each of its four constructors
 * passes its arguments straight to the matching superclass constructor.
 */
package oracle.pg.rdbms;

public class OraclePropertyGraphAnalyticsException extends OraclePropertyGraphException {
  public OraclePropertyGraphAnalyticsException() {
    super();
  }

  public OraclePropertyGraphAnalyticsException(String message) {
    super(message);
  }

  public OraclePropertyGraphAnalyticsException(String message,
    Throwable cause) {
    super(message, cause);
  }

  public OraclePropertyGraphAnalyticsException(Throwable cause) {
    super(cause);
  }
}
