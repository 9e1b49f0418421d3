package oracle.pg.text;

import java.io.IOException;

/**
 * Raised when a text index cannot be opened or written, e.g. a missing directory or index writer.
 */
public class OracleIndexException extends IOException
{
  private static final long serialVersionUID = 1L;

  /**
   * Being an IOException, it is caught by any handler of I/O failures.
   */
  public OracleIndexException(String message)
  {
    super(message);
  } // OracleIndexException(String message)

} // class OracleIndexException
