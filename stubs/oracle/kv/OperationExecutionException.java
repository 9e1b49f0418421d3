/*
 * Stand-in for the key-value store client library (not used here): an error of the store.
 */
package oracle.kv;

public class OperationExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public OperationExecutionException(String message)
  {
    super(message);
  }
}
