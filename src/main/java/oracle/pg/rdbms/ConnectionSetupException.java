package oracle.pg.rdbms;

import java.sql.SQLException;

/**
 * Exception which indicates an error obtaining / setting up a connection.
 * 
 */
@SuppressWarnings("serial")
public class ConnectionSetupException extends SQLException {

  public ConnectionSetupException(String message) {
    super(message);
  }

  /**
   * The cause's text is appended straight after the message with no separator, and the cause
   * object itself is not chained.
   */
  public ConnectionSetupException(String message, Exception e) {
    super(new StringBuilder(message).append(e.toString()).toString());
  }
}
