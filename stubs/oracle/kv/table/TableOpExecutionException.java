/*
 * Stand-in for the key-value store client library (not used here): a batch that was not
 * applied.
 */
package oracle.kv.table;

public class TableOpExecutionException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TableOpExecutionException(String message)
  {
    super(message);
  }
}
