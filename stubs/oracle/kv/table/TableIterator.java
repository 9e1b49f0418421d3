/*
 * Stand-in for the key-value store client library (not used here): an iterator over rows or
 * keys, read from a snapshot taken when it was made.
 */
package oracle.kv.table;

import java.util.Iterator;
import java.util.List;

import oracle.kv.stats.DetailedMetrics;

public interface TableIterator<K> extends Iterator<K>
{
  void close();

  List<DetailedMetrics> getShardMetrics();

  List<DetailedMetrics> getPartitionMetrics();
}
