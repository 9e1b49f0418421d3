/*
 * Stand-in for the key-value store client library (not used here): a record of named fields.
 * Field names match without regard to case; a field never put reads back as null.
 */
package oracle.kv.table;

import java.util.Map;
import java.util.TreeMap;

public abstract class RecordValue extends FieldValue
{
  final Map<String, FieldValue> m_fields = new TreeMap<String, FieldValue>(String.CASE_INSENSITIVE_ORDER);

  /** The declared type of a field, or null when unknown. */
  abstract String typeOf(String szField);

  public FieldValue get(String szField)
  {
    return m_fields.get(szField);
  }

  public RecordValue put(String szField, long lValue)
  {
    return set(szField, lValue);
  }

  public RecordValue put(String szField, int iValue)
  {
    return set(szField, iValue);
  }

  public RecordValue put(String szField, String szValue)
  {
    return set(szField, szValue);
  }

  public MapValue putMap(String szField)
  {
    MapValue mv = new MapValue();
    m_fields.put(szField, mv);
    return mv;
  }

  RecordValue set(String szField, Object value)
  {
    // Any field name is stored here; the library rejects one its table does not define.
    m_fields.put(szField, FieldValue.of(typeOf(szField), value));
    return this;
  }

  Object value()
  {
    return m_fields.toString();
  }

  /** Copies the fields of another record into this one. */
  <R extends RecordValue> R copyFrom(RecordValue other)
  {
    for (Map.Entry<String, FieldValue> e : other.m_fields.entrySet())
      m_fields.put(e.getKey(), e.getValue().copy());
    @SuppressWarnings("unchecked")
    R r = (R) this;
    return r;
  }
}
