/*
 * Stand-in for the key-value store client library (not used here): a map of string values, in
 * the order the entries were put.
 */
package oracle.kv.table;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapValue extends FieldValue
{
  private final Map<String, FieldValue> m_fields = new LinkedHashMap<String, FieldValue>();

  public int size()
  {
    return m_fields.size();
  }

  public Map<String, FieldValue> getFields()
  {
    return m_fields;
  }

  public FieldValue get(String szKey)
  {
    return m_fields.get(szKey);
  }

  public MapValue put(String szKey, String szValue)
  {
    m_fields.put(szKey, new StringValue(szValue));
    return this;
  }

  /** An entry without a value; in an index key it names the map key to look for. */
  public MapValue putNull(String szKey)
  {
    m_fields.put(szKey, new StringValue(null));
    return this;
  }

  Object value()
  {
    return m_fields.toString();
  }

  @Override
  FieldValue copy()
  {
    MapValue mv = new MapValue();
    mv.m_fields.putAll(m_fields);
    return mv;
  }
}
