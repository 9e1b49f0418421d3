/*
 * Stand-in for the key-value store client library (not used here): makes the operations of a
 * batch.
 */
package oracle.kv.table;

public class TableOperationFactory
{
  /**
   * prevReturn is ignored, so no previous row is ever returned.
   */
  public TableOperation createPut(Row row, ReturnRow.Choice prevReturn, boolean bAbortIfUnsuccessful)
  {
    return new TableOperation(true, row, bAbortIfUnsuccessful);
  }

  public TableOperation createDelete(PrimaryKey key, ReturnRow.Choice prevReturn, boolean bAbortIfUnsuccessful)
  {
    return new TableOperation(false, key, bAbortIfUnsuccessful);
  }
}
