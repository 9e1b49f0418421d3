/*
 * Stand-in for the key-value store client library (not used here): a secondary index of a
 * table over simple fields, or over the keys and values of a map field (KEYOF, ELEMENTOF).
 */
package oracle.kv.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Index
{
  final String m_szName;
  final Table m_table;
  /** field names, or KEYOF(map) / ELEMENTOF(map) */
  final List<String> m_fields;

  Index(String szName, Table table, List<String> fields)
  {
    m_szName = szName;
    m_table = table;
    m_fields = fields;
  }

  public IndexKey createIndexKey()
  {
    return new IndexKey(this);
  }

  /** The map field of a KEYOF/ELEMENTOF component, or null for a simple field. */
  private static String mapField(String szField)
  {
    int i = szField.indexOf('(');
    return i < 0 ? null : szField.substring(i + 1, szField.length() - 1).trim();
  }

  private static boolean isKeyOf(String szField)
  {
    return szField.toUpperCase().startsWith("KEYOF");
  }

  /** The index entries of a row: one per map entry for a map index, else one. */
  List<List<FieldValue>> entries(Row row)
  {
    String szMap = null;
    for (String f : m_fields)
      if (mapField(f) != null)
        szMap = mapField(f);
    List<List<FieldValue>> entries = new ArrayList<List<FieldValue>>();
    if (szMap == null)
    {
      List<FieldValue> entry = new ArrayList<FieldValue>();
      for (String f : m_fields)
        entry.add(row.get(f));
      entries.add(entry);
      return entries;
    }
    FieldValue mv = row.get(szMap);
    if (mv == null)
      return entries;
    for (Map.Entry<String, FieldValue> e : mv.asMap().getFields().entrySet())
    {
      List<FieldValue> entry = new ArrayList<FieldValue>();
      for (String f : m_fields)
      {
        if (mapField(f) == null)
          entry.add(row.get(f));
        else
          entry.add(isKeyOf(f) ? new StringValue(e.getKey()) : e.getValue());
      }
      entries.add(entry);
    }
    return entries;
  }

  /** The leading index fields that an index key sets. */
  List<FieldValue> prefix(IndexKey key)
  {
    List<FieldValue> prefix = new ArrayList<FieldValue>();
    for (String f : m_fields)
    {
      FieldValue v;
      String szMap = mapField(f);
      if (szMap == null)
        v = key.get(f);
      else
      {
        v = null;
        FieldValue mv = key.get(szMap);
        if (mv != null)
        {
          for (Map.Entry<String, FieldValue> e : mv.asMap().getFields().entrySet())
          {
            boolean bElement = "[]".equals(e.getKey());
            if (bElement != isKeyOf(f))
              v = isKeyOf(f) ? new StringValue(e.getKey()) : e.getValue();
          }
        }
      }
      if (v == null)
        break;
      prefix.add(v);
    }
    return prefix;
  }

  /** The index key holding all fields of an entry. */
  IndexKey keyOf(List<FieldValue> entry)
  {
    IndexKey key = createIndexKey();
    for (int i = 0; i < m_fields.size(); i++)
    {
      String f = m_fields.get(i);
      String szMap = mapField(f);
      if (szMap == null)
      {
        if (entry.get(i) != null)
          key.m_fields.put(f, entry.get(i));
        continue;
      }
      MapValue mv = key.get(szMap) == null ? key.putMap(szMap) : key.get(szMap).asMap();
      if (isKeyOf(f))
        mv.putNull(entry.get(i).asString().get());
      else
        mv.getFields().put("[]", entry.get(i));
    }
    return key;
  }
}
