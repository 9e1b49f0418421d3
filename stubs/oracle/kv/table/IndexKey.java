/*
 * Stand-in for the key-value store client library (not used here): the key of an index; with
 * only leading index fields set it selects every entry that starts with them. For a map index
 * (KEYOF, ELEMENTOF) the map holds the key to look for as an entry without a value, and the
 * value under "[]".
 */
package oracle.kv.table;

public class IndexKey extends RecordValue
{
  final Index m_index;

  IndexKey(Index index)
  {
    m_index = index;
  }

  String typeOf(String szField)
  {
    return m_index.m_table.typeOf(szField);
  }
}
