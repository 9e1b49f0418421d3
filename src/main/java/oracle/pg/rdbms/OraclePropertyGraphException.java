package oracle.pg.rdbms;

/**
 * A top level class used to signal that an exception has occurred with the
 * types that extend Blueprints.
 *
 */
public class OraclePropertyGraphException extends RuntimeException {

  /**
   * Unchecked, so Blueprints interface methods can throw it without declaring it.
   */
  public OraclePropertyGraphException() {
    super();
  }

  public OraclePropertyGraphException(String message) {
    super(message);
  }

  public OraclePropertyGraphException(String message,
    Throwable cause) {
    super(message, cause);
  }

  public OraclePropertyGraphException(Throwable cause) {
    super(cause);
  }
}
