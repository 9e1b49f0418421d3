/*
 * Unchecked exception whose four constructors only forward an optional message and cause to
 * RuntimeException, so callers need not declare it.
 */
package oracle.pg.nosql;

public class PropertyNamesTimeoutException extends  RuntimeException
{
  public PropertyNamesTimeoutException()
  {
  }

  public PropertyNamesTimeoutException(String message)
  {
    super(message);
  }

  public PropertyNamesTimeoutException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public PropertyNamesTimeoutException(Throwable cause)
  {
    super(cause);
  }
}
