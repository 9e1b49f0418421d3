/*
 * Stand-in for the key-value store client library (not used here): a int value.
 */
package oracle.kv.table;

public class IntegerValue extends FieldValue
{
  private final int m_value;

  IntegerValue(int value)
  {
    m_value = value;
  }

  public int get()
  {
    return m_value;
  }

  Object value()
  {
    return m_value;
  }
}
