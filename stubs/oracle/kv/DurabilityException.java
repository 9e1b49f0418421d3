/*
 * Stand-in for the key-value store client library (not used here): an error of the store.
 */
package oracle.kv;

public class DurabilityException extends FaultException
{
  private static final long serialVersionUID = 1L;

  public DurabilityException(String message)
  {
    super(message);
  }
}
