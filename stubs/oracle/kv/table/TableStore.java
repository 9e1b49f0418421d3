/*
 * Stand-in for the key-value store client library (not used here): the table operations of one
 * in-memory store, over the tables of that store. It runs the DDL that the graph code issues
 * (create table with a shard key and child tables, create index over fields or over the keys and
 * values of a map, drop table).
 */
package oracle.kv.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.kv.Direction;
import oracle.kv.FaultException;
import oracle.kv.stats.DetailedMetrics;

public class TableStore implements TableAPI
{
  private final Map<String, Table> m_tables;

  protected TableStore(Map<String, Table> tables)
  {
    m_tables = tables;
  }

  public Table getTable(String szName)
  {
    synchronized (m_tables)
    {
      return m_tables.get(szName);
    }
  }

  public Map<String, Table> getTables()
  {
    Map<String, Table> top = new TreeMap<String, Table>(String.CASE_INSENSITIVE_ORDER);
    synchronized (m_tables)
    {
      for (Table t : m_tables.values())
        if (t.m_parent == null)
          top.put(t.m_szName, t);
    }
    return top;
  }

  // ---------------------------------------------------------------- DDL

  private static final Pattern ms_token = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$.#]*|[(),]");

  /**
   * Parses only create table, create index and drop table, with the field types LONG, INTEGER,
   * STRING and MAP(STRING), unlike the library's DDL, which accepts many more statements and
   * types.
   */
  public void executeSync(String szStatement) throws FaultException
  {
    List<String> tokens = new ArrayList<String>();
    Matcher m = ms_token.matcher(szStatement);
    int iEnd = 0;
    while (m.find())
    {
      if (!szStatement.substring(iEnd, m.start()).trim().isEmpty())
        throw new IllegalArgumentException("Cannot parse statement: " + szStatement);
      tokens.add(m.group());
      iEnd = m.end();
    }
    if (!szStatement.substring(iEnd).trim().isEmpty() || tokens.size() < 3)
      throw new IllegalArgumentException("Cannot parse statement: " + szStatement);

    String szVerb = (tokens.get(0) + " " + tokens.get(1)).toLowerCase();
    synchronized (m_tables)
    {
      if (szVerb.equals("create table"))
        createTable(tokens, szStatement);
      else if (szVerb.equals("create index"))
        createIndex(tokens, szStatement);
      else if (szVerb.equals("drop table") && tokens.size() == 3)
        dropTable(tokens.get(2));
      else
        throw new IllegalArgumentException("Unsupported statement: " + szStatement);
    }
  }

  private static void expect(List<String> tokens, int i, String szToken, String szStatement)
  {
    if (i >= tokens.size() || !tokens.get(i).equalsIgnoreCase(szToken))
      throw new IllegalArgumentException("Expected " + szToken + " in statement: " + szStatement);
  }

  /** create table NAME ( field TYPE, ..., primary key ( [shard ( f, ... ),] f, ... ) ) */
  private void createTable(List<String> tokens, String szStatement)
  {
    String szName = tokens.get(2);
    if (m_tables.containsKey(szName))
      throw new IllegalArgumentException("Table already exists: " + szName);
    Table parent = null;
    if (szName.lastIndexOf('.') > 0)
    {
      parent = m_tables.get(szName.substring(0, szName.lastIndexOf('.')));
      if (parent == null)
        throw new IllegalArgumentException("Parent table does not exist: " + szName);
    }

    Map<String, String> types = new LinkedHashMap<String, String>();
    List<String> pk = new ArrayList<String>();
    List<String> shard = new ArrayList<String>();
    if (parent != null)
      types.putAll(parent.m_types);
    int i = 3;
    expect(tokens, i++, "(", szStatement);
    while (!tokens.get(i).equals(")"))
    {
      if (tokens.get(i).equalsIgnoreCase("primary"))
      {
        expect(tokens, ++i, "key", szStatement);
        expect(tokens, ++i, "(", szStatement);
        i++;
        while (!tokens.get(i).equals(")"))
        {
          if (tokens.get(i).equalsIgnoreCase("shard") && tokens.get(i + 1).equals("("))
          {
            i += 2;
            while (!tokens.get(i).equals(")"))
            {
              if (!tokens.get(i).equals(","))
                shard.add(tokens.get(i));
              i++;
            }
            pk.addAll(shard);
          }
          else if (!tokens.get(i).equals(","))
            pk.add(tokens.get(i));
          i++;
        }
        i++;
      }
      else
      {
        String szType = tokens.get(i + 1).toUpperCase();
        if (szType.equals("MAP"))
        {
          expect(tokens, i + 2, "(", szStatement);
          expect(tokens, i + 3, "STRING", szStatement);
          expect(tokens, i + 4, ")", szStatement);
          types.put(tokens.get(i), szType);
          i += 5;
        }
        else if (szType.equals("LONG") || szType.equals("INTEGER") || szType.equals("STRING"))
        {
          types.put(tokens.get(i), szType);
          i += 2;
        }
        else
          throw new IllegalArgumentException("Unsupported type " + szType + " in statement: " + szStatement);
      }
      if (tokens.get(i).equals(","))
        i++;
    }
    for (String f : pk)
      if (!types.containsKey(f))
        throw new IllegalArgumentException("Primary key field " + f + " is not a field: " + szStatement);
    if (pk.isEmpty())
      throw new IllegalArgumentException("A primary key is required: " + szStatement);

    List<String> fullPk = new ArrayList<String>();
    int iShard;
    if (parent != null)
    {
      fullPk.addAll(parent.m_pkFields);
      iShard = parent.m_iShardKeySize;
    }
    else
      iShard = shard.isEmpty() ? pk.size() : shard.size();
    fullPk.addAll(pk);
    Table t = new Table(szName, parent, types, fullPk, iShard);
    if (parent != null)
      parent.m_children.add(t);
    m_tables.put(szName, t);
  }

  /** create index NAME on TABLE ( field | KEYOF(map) | ELEMENTOF(map), ... ) */
  private void createIndex(List<String> tokens, String szStatement)
  {
    String szName = tokens.get(2);
    expect(tokens, 3, "on", szStatement);
    Table t = m_tables.get(tokens.get(4));
    if (t == null)
      throw new IllegalArgumentException("Table does not exist: " + tokens.get(4));
    if (t.m_indexes.containsKey(szName))
      throw new IllegalArgumentException("Index already exists: " + szName);
    expect(tokens, 5, "(", szStatement);
    List<String> fields = new ArrayList<String>();
    int i = 6;
    while (!tokens.get(i).equals(")"))
    {
      String f = tokens.get(i);
      if (tokens.get(i + 1).equals("("))
      {
        if (!f.equalsIgnoreCase("KEYOF") && !f.equalsIgnoreCase("ELEMENTOF"))
          throw new IllegalArgumentException("Unsupported index field " + f + ": " + szStatement);
        expect(tokens, i + 3, ")", szStatement);
        if (!"MAP".equals(t.typeOf(tokens.get(i + 2))))
          throw new IllegalArgumentException(tokens.get(i + 2) + " is not a map: " + szStatement);
        f = f.toUpperCase() + "(" + tokens.get(i + 2) + ")";
        i += 3;
      }
      else if (t.typeOf(f) == null)
        throw new IllegalArgumentException("No field " + f + ": " + szStatement);
      fields.add(f);
      i++;
      if (tokens.get(i).equals(","))
        i++;
    }
    t.m_indexes.put(szName, new Index(szName, t, fields));
  }

  private void dropTable(String szName)
  {
    Table t = m_tables.get(szName);
    if (t == null)
      throw new IllegalArgumentException("Table does not exist: " + szName);
    if (!t.m_children.isEmpty())
      throw new IllegalArgumentException("Cannot drop table " + szName + ", it has child tables");
    if (t.m_parent != null)
      t.m_parent.m_children.remove(t);
    m_tables.remove(szName);
  }

  // ---------------------------------------------------------------- single rows

  public Row get(PrimaryKey key, ReadOptions options)
  {
    Table t = key.m_table;
    List<FieldValue> k = t.fullKey(key);
    synchronized (t)
    {
      Row row = t.m_rows.get(k);
      return row == null ? null : (Row) row.copy();
    }
  }

  /**
   * Ignores prevRow and options and returns nothing, unlike the library's put, which returns the
   * new version of the row and can fill prevRow with the previous row.
   */
  public void put(Row row, ReturnRow prevRow, WriteOptions options)
  {
    Table t = row.m_table;
    List<FieldValue> k = t.fullKey(row);
    Row copy = new Row(t).copyFrom(row);
    synchronized (t)
    {
      t.m_rows.put(k, copy);
    }
  }

  public boolean delete(PrimaryKey key, ReturnRow prevRow, WriteOptions options)
  {
    Table t = key.m_table;
    List<FieldValue> k = t.fullKey(key);
    synchronized (t)
    {
      return t.m_rows.remove(k) != null;
    }
  }

  // ---------------------------------------------------------------- several rows

  /** The rows starting with a partial key, then those of the listed child tables under them. */
  private static List<Row> matching(PrimaryKey key, MultiRowOptions mro)
  {
    List<FieldValue> prefix = key.m_table.keyPrefix(key);
    List<Row> rows = key.m_table.rows(prefix);
    if (mro != null && mro.m_children != null)
    {
      for (Table child : mro.m_children)
        rows.addAll(child.rows(prefix));
    }
    return rows;
  }

  /**
   * Accepts any leading part of the primary key and ignores the field range and ancestor tables in
   * getOptions, unlike the library, which requires a complete shard key here and applies the
   * range.
   */
  public int multiDelete(PrimaryKey key, MultiRowOptions getOptions, WriteOptions options)
  {
    int iCount = 0;
    for (Row row : matching(key, getOptions))
    {
      synchronized (row.m_table)
      {
        if (row.m_table.m_rows.remove(row.m_table.fullKey(row)) != null)
          iCount++;
      }
    }
    return iCount;
  }

  private static <K> List<K> ordered(List<K> list, TableIteratorOptions options)
  {
    if (options != null && options.getDirection() == Direction.REVERSE)
      Collections.reverse(list);
    return list;
  }

  public TableIterator<Row> tableIterator(PrimaryKey key, MultiRowOptions getOptions, TableIteratorOptions options)
  {
    return new ListIterator<Row>(ordered(matching(key, getOptions), options));
  }

  public TableIterator<PrimaryKey> tableKeysIterator(PrimaryKey key, MultiRowOptions getOptions,
                                                    TableIteratorOptions options)
  {
    List<PrimaryKey> keys = new ArrayList<PrimaryKey>();
    for (Row row : matching(key, getOptions))
      keys.add(row.createPrimaryKey());
    return new ListIterator<PrimaryKey>(ordered(keys, options));
  }

  /** The rows of a set of partitions (numbered from 1) that start with a partial key. */
  protected TableIterator<Row> tableIterator(PrimaryKey key, MultiRowOptions getOptions,
                                             TableIteratorOptions options, Set<Integer> partitions)
  {
    List<Row> rows = new ArrayList<Row>();
    for (Row row : matching(key, getOptions))
    {
      if (partitions.contains(row.m_table.partitionOf(row.m_table.fullKey(row))))
        rows.add(row);
    }
    return new ListIterator<Row>(ordered(rows, options));
  }

  /** The index entries that start with the index key, in index order, then key order. */
  private static List<KeyPair> entries(IndexKey key)
  {
    Index index = key.m_index;
    List<FieldValue> prefix = index.prefix(key);
    TreeMap<List<FieldValue>, KeyPair> sorted = new TreeMap<List<FieldValue>, KeyPair>(Table.ms_cmpTuple);
    for (Row row : index.m_table.rows(new ArrayList<FieldValue>()))
    {
      for (List<FieldValue> entry : index.entries(row))
      {
        if (entry.subList(0, prefix.size()).equals(prefix))
        {
          List<FieldValue> sortKey = new ArrayList<FieldValue>(entry);
          sortKey.addAll(index.m_table.fullKey(row));
          sorted.put(sortKey, new KeyPair(row.createPrimaryKey(), index.keyOf(entry)));
        }
      }
    }
    return new ArrayList<KeyPair>(sorted.values());
  }

  public TableIterator<Row> tableIterator(IndexKey key, MultiRowOptions getOptions, TableIteratorOptions options)
  {
    List<Row> rows = new ArrayList<Row>();
    for (KeyPair kp : entries(key))
    {
      Row row = get(kp.getPrimaryKey(), null);
      if (row != null)
        rows.add(row);
    }
    return new ListIterator<Row>(ordered(rows, options));
  }

  public TableIterator<KeyPair> tableKeysIterator(IndexKey key, MultiRowOptions getOptions,
                                                 TableIteratorOptions options)
  {
    return new ListIterator<KeyPair>(ordered(entries(key), options));
  }

  // ---------------------------------------------------------------- batches

  public TableOperationFactory getTableOperationFactory()
  {
    return new TableOperationFactory();
  }

  /**
   * Does not check that all operations share one shard key, which the library requires, and
   * returns no results per operation, where the library returns a list of them.
   */
  public void execute(List<TableOperation> operations, WriteOptions options) throws TableOpExecutionException
  {
    synchronized (m_tables)
    {
      for (TableOperation op : operations)
      {
        if (!op.m_bPut && op.m_bAbortIfUnsuccessful && get(op.m_row.createPrimaryKey(), null) == null)
          throw new TableOpExecutionException("No row to delete in table " + op.m_row.m_table.m_szName +
                                              "; no operation of the batch was applied");
      }
      for (TableOperation op : operations)
      {
        if (op.m_bPut)
          put(op.m_row, null, null);
        else
          delete(op.m_row.createPrimaryKey(), null, null);
      }
    }
  }

  /** Iterates over a list taken before the iteration starts. */
  private static class ListIterator<K> implements TableIterator<K>
  {
    private final java.util.Iterator<K> m_it;

    ListIterator(List<K> list)
    {
      m_it = list.iterator();
    }

    public boolean hasNext() { return m_it.hasNext(); }
    public K next() { return m_it.next(); }
    public void remove() { throw new UnsupportedOperationException("remove"); }
    public void close() { }
    /**
     * Both metrics lists are always empty in this stub, unlike the library, which reports metrics
     * per shard and per partition.
     */
    public List<DetailedMetrics> getShardMetrics() { return new ArrayList<DetailedMetrics>(); }
    public List<DetailedMetrics> getPartitionMetrics() { return new ArrayList<DetailedMetrics>(); }
  }
}
