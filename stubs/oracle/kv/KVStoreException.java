/*
 * Stand-in for the key-value store client library (not used here): an error of the store.
 */
package oracle.kv;

public class KVStoreException extends Exception
{
  private static final long serialVersionUID = 1L;

  public KVStoreException(String message)
  {
    super(message);
  }
}
