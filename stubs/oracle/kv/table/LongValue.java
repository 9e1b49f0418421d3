/*
 * Stand-in for the key-value store client library (not used here): a long value.
 */
package oracle.kv.table;

public class LongValue extends FieldValue
{
  private final long m_value;

  LongValue(long value)
  {
    m_value = value;
  }

  public long get()
  {
    return m_value;
  }

  Object value()
  {
    return m_value;
  }
}
