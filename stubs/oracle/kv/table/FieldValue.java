/*
 * Stand-in for the key-value store client library (not used here): a value of a field. Values
 * of simple fields compare by their content: numbers by value, strings by text, null first.
 */
package oracle.kv.table;

public abstract class FieldValue implements Comparable<FieldValue>
{
  /** The Java value: Long, Integer, String, or null. */
  abstract Object value();

  public StringValue asString()
  {
    return (StringValue) this;
  }

  public LongValue asLong()
  {
    return (LongValue) this;
  }

  public IntegerValue asInteger()
  {
    return (IntegerValue) this;
  }

  public MapValue asMap()
  {
    return (MapValue) this;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  public int compareTo(FieldValue other)
  {
    Object o1 = value();
    Object o2 = (other == null) ? null : other.value();
    if (o1 == null || o2 == null)
      return (o1 == null ? 0 : 1) - (o2 == null ? 0 : 1);
    if (o1 instanceof Number && o2 instanceof Number)
      return Long.compare(((Number) o1).longValue(), ((Number) o2).longValue());
    if (o1.getClass() != o2.getClass())
      return o1.getClass().getName().compareTo(o2.getClass().getName());
    return ((Comparable) o1).compareTo(o2);
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof FieldValue && compareTo((FieldValue) other) == 0;
  }

  @Override
  public int hashCode()
  {
    Object o = value();
    return (o instanceof Number) ? Long.hashCode(((Number) o).longValue()) : (o == null ? 0 : o.hashCode());
  }

  @Override
  public String toString()
  {
    return String.valueOf(value());
  }

  /** A copy that shares nothing changeable with this value. */
  FieldValue copy()
  {
    return this;
  }

  /** The value of a field of the given type ("LONG", "INTEGER", "STRING"). */
  static FieldValue of(String szType, Object value)
  {
    if (value instanceof FieldValue)
      return (FieldValue) value;
    if ("LONG".equals(szType) && value instanceof Number)
      return new LongValue(((Number) value).longValue());
    if ("INTEGER".equals(szType) && value instanceof Number)
      return new IntegerValue(((Number) value).intValue());
    if (value instanceof Long)
      return new LongValue((Long) value);
    if (value instanceof Integer)
      return new IntegerValue((Integer) value);
    return new StringValue((String) value);
  }
}
