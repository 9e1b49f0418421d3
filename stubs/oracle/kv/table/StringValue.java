/*
 * Stand-in for the key-value store client library (not used here): a String value.
 */
package oracle.kv.table;

public class StringValue extends FieldValue
{
  private final String m_value;

  StringValue(String value)
  {
    m_value = value;
  }

  public String get()
  {
    return m_value;
  }

  Object value()
  {
    return m_value;
  }
}
