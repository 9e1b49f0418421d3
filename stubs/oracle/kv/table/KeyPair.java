/*
 * Stand-in for the key-value store client library (not used here): an index entry: its index
 * key and the primary key of its row.
 */
package oracle.kv.table;

public class KeyPair
{
  private final PrimaryKey m_pk;
  private final IndexKey m_ik;

  KeyPair(PrimaryKey pk, IndexKey ik)
  {
    m_pk = pk;
    m_ik = ik;
  }

  public PrimaryKey getPrimaryKey()
  {
    return m_pk;
  }

  public IndexKey getIndexKey()
  {
    return m_ik;
  }
}
