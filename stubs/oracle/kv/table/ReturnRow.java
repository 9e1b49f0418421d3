/*
 * Stand-in for the key-value store client library (not used here): what an operation returns
 * of the previous row; the code asks for nothing.
 */
package oracle.kv.table;

public class ReturnRow
{
  public enum Choice
  {
    NONE, VERSION, VALUE, ALL
  }
}
