/*
 * Stand-in for the key-value store client library (not used here): a row of a table.
 */
package oracle.kv.table;

public class Row extends RecordValue
{
  final Table m_table;

  Row(Table table)
  {
    m_table = table;
  }

  String typeOf(String szField)
  {
    return m_table.typeOf(szField);
  }

  public PrimaryKey createPrimaryKey()
  {
    PrimaryKey pk = new PrimaryKey(m_table);
    for (String szField : m_table.m_pkFields)
    {
      if (get(szField) != null)
        pk.m_fields.put(szField, get(szField));
    }
    return pk;
  }

  @Override
  FieldValue copy()
  {
    return new Row(m_table).copyFrom(this);
  }
}
