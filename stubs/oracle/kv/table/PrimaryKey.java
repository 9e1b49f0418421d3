/*
 * Stand-in for the key-value store client library (not used here): the primary key of a row;
 * with only leading key fields set it selects every row that starts with them.
 */
package oracle.kv.table;

public class PrimaryKey extends Row
{
  PrimaryKey(Table table)
  {
    super(table);
  }

  @Override
  FieldValue copy()
  {
    return new PrimaryKey(m_table).copyFrom(this);
  }
}
