/*
 * Stand-in for the key-value store client library (not used here): one put or delete of a
 * batch.
 */
package oracle.kv.table;

public class TableOperation
{
  final boolean m_bPut;
  final Row m_row;
  final boolean m_bAbortIfUnsuccessful;

  TableOperation(boolean bPut, Row row, boolean bAbortIfUnsuccessful)
  {
    m_bPut = bPut;
    m_row = (Row) row.copy();
    m_bAbortIfUnsuccessful = bAbortIfUnsuccessful;
  }
}
