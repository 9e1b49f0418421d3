/*
 * Stand-in for the key-value store client library (not used here): an error of the store.
 */
package oracle.kv;

public class FaultException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public FaultException(String message)
  {
    super(message);
  }
}
