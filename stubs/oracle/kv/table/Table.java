/*
 * Stand-in for the key-value store client library (not used here): a table: its fields, its
 * primary key (the parent's key fields first for a child table), its indexes and its rows,
 * kept in primary key order. Rows are spread over partitions by their shard key.
 */
package oracle.kv.table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.kv.impl.topo.Topology;

public class Table
{
  /** Orders keys and index entries field by field. */
  static final Comparator<List<FieldValue>> ms_cmpTuple = new Comparator<List<FieldValue>>()
  {
    public int compare(List<FieldValue> l1, List<FieldValue> l2)
    {
      for (int i = 0; i < Math.min(l1.size(), l2.size()); i++)
      {
        int c = (l1.get(i) == null) ? (l2.get(i) == null ? 0 : -1) : l1.get(i).compareTo(l2.get(i));
        if (c != 0)
          return c;
      }
      return l1.size() - l2.size();
    }
  };

  final String m_szName;
  final Table m_parent;
  final Map<String, String> m_types = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  final List<String> m_pkFields;
  final int m_iShardKeySize;
  final Map<String, Index> m_indexes = new TreeMap<String, Index>(String.CASE_INSENSITIVE_ORDER);
  final List<Table> m_children = new ArrayList<Table>();
  final TreeMap<List<FieldValue>, Row> m_rows = new TreeMap<List<FieldValue>, Row>(ms_cmpTuple);

  Table(String szName, Table parent, Map<String, String> types, List<String> pkFields, int iShardKeySize)
  {
    m_szName = szName;
    m_parent = parent;
    m_types.putAll(types);
    m_pkFields = pkFields;
    m_iShardKeySize = iShardKeySize;
  }

  String typeOf(String szField)
  {
    return m_types.get(szField);
  }

  public Row createRow()
  {
    return new Row(this);
  }

  public PrimaryKey createPrimaryKey()
  {
    return new PrimaryKey(this);
  }

  public Index getIndex(String szName)
  {
    return m_indexes.get(szName);
  }

  /** The primary key values of a record, up to the first field it does not set. */
  List<FieldValue> keyPrefix(RecordValue key)
  {
    List<FieldValue> prefix = new ArrayList<FieldValue>();
    for (String f : m_pkFields)
    {
      if (key.get(f) == null)
        break;
      prefix.add(key.get(f));
    }
    for (String f : key.m_fields.keySet())
    {
      if (!m_types.containsKey(f))
        throw new IllegalArgumentException("No field " + f + " in table " + m_szName);
      int iPos = indexOfIgnoreCase(m_pkFields, f);
      if (key instanceof PrimaryKey && (iPos < 0 || iPos >= prefix.size()))
        throw new IllegalArgumentException("The fields of a primary key must be leading key fields of " +
                                           m_szName + ": " + f);
    }
    return prefix;
  }

  /** The complete primary key values of a row. */
  List<FieldValue> fullKey(RecordValue row)
  {
    List<FieldValue> key = keyPrefix(row);
    if (key.size() != m_pkFields.size())
      throw new IllegalArgumentException("Primary key of table " + m_szName + " is not complete");
    return key;
  }

  /** The partition (1 to Topology.PARTITIONS) that a row's shard key falls in. */
  int partitionOf(List<FieldValue> key)
  {
    return Math.floorMod(key.subList(0, m_iShardKeySize).hashCode(), Topology.PARTITIONS) + 1;
  }

  /** The rows whose primary key starts with the prefix, copied, in key order. */
  synchronized List<Row> rows(List<FieldValue> prefix)
  {
    List<Row> rows = new ArrayList<Row>();
    for (Map.Entry<List<FieldValue>, Row> e : m_rows.tailMap(prefix, true).entrySet())
    {
      if (e.getKey().size() < prefix.size() || !e.getKey().subList(0, prefix.size()).equals(prefix))
        break;
      rows.add((Row) e.getValue().copy());
    }
    return rows;
  }

  static int indexOfIgnoreCase(List<String> list, String s)
  {
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).equalsIgnoreCase(s))
        return i;
    return -1;
  }
}
