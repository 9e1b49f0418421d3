/*
 * Stand-in for the key-value store client library (not used here): the table operations of
 * a store, with the iteration over a set of partitions that the parallel scans use.
 */
package oracle.kv.impl.api.table;

import java.util.Map;
import java.util.Set;

import oracle.kv.table.MultiRowOptions;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.kv.table.TableStore;

public class TableAPIImpl extends TableStore
{
  public TableAPIImpl(Map<String, Table> tables)
  {
    super(tables);
  }

  @Override
  public TableIterator<Row> tableIterator(PrimaryKey key, MultiRowOptions getOptions,
                                          TableIteratorOptions options, Set<Integer> partitions)
  {
    return super.tableIterator(key, getOptions, options, partitions);
  }
}
