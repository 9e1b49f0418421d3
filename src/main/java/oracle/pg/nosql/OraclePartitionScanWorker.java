/*
 * Opens one unordered table scan over a fixed set of store partitions as a Runnable. The
 * constructor copies the partition set and key array, so later changes by the caller do not reach
 * the worker. run builds the iterator, and getTableIterator returns it afterwards. The iterator
 * stays null until run has finished, and it also stays null when the partition set is empty.
 */
package oracle.pg.nosql;

import java.util.HashSet;
import java.util.Set;

import oracle.kv.Direction;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.SimpleLog;

class OraclePartitionScanWorker implements Runnable
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePartitionScanWorker.class);
  
  /**
   * Shared by every worker: run temporarily replaces the graph's table iterator options, and this
   * lock stops one worker from reading or restoring options that another worker swapped in.
   */
  private static final Object ms_optionsLock = new Object();
  
  private int iThreadIdx;
  private OraclePropertyGraph opg;
  private Set<Integer> partitions;
  private  PrimaryKey primaryKey;
  private  String[] keys;
  
  private TableIterator<Row> iterator;
  
  public OraclePartitionScanWorker(int iThreadIdx, OraclePropertyGraph opg, Set<Integer> partitions, PrimaryKey primaryKey, String[] keys) {
    this.iThreadIdx = iThreadIdx;
    this.opg = opg;
    this.partitions = new HashSet<Integer>(partitions.size());
    for (Integer partition : partitions) {
        this.partitions.add(partition);
    }
    this.primaryKey = primaryKey;
    if (keys != null && keys.length > 0) {
        this.keys = new String[keys.length];
        for (int i=0; i<keys.length; i++) {
            this.keys[i] = keys[i];
        }
    } else {
        this.keys = null;
    }
  }
  
  public TableIterator<Row> getTableIterator() {
    return iterator;
  }
  
  @Override
  public void run() {
    if (partitions.isEmpty()) {
      ms_log.debug("OraclePartitionScanWorker: partition set is empty, return.");
      return;
    } else {
      ms_log.debug("OraclePartitionScanWorker: non-empty partition set, size=" + partitions.size() + ", continue.");
    }
    
    TableIterator<Row> iter;
    synchronized (ms_optionsLock) {
    TableIteratorOptions tioSaved = opg.getTableIteratorOptions();
    
    // Keeps the graph's consistency, timeout and batching settings but forces UNORDERED direction
    // for the partition scan.
    TableIteratorOptions tio = new TableIteratorOptions(
        Direction.UNORDERED,
        // Get Consistency from opg's table iterator option
        tioSaved.getConsistency(),
        tioSaved.getTimeout(),
        tioSaved.getTimeoutUnit(),
        // Get MaxConcurrentRequests from opg's table iterator option
        tioSaved.getMaxConcurrentRequests(),
        // Get ResultsBatchSize from opg's table iterator option
        tioSaved.getResultsBatchSize(),
        // Get MaxResultsBatches from opg's table iterator option
        tioSaved.getMaxResultsBatches());
    // tableIterator is given opg.getTableIteratorOptions(), so the swapped options must be
    // installed before that call and the saved ones put back right after.
    opg.setTableIteratorOptions(tio);
    
    iter = ((TableAPIImpl) opg.getTableAPI()).tableIterator(primaryKey,
                                                                               null,
                                                                               opg.getTableIteratorOptions(),
                                                                               partitions);
    
    opg.setTableIteratorOptions(tioSaved); // restore the saved table iterator option
    }
    
    // With keys given, the scan is wrapped in a FilterByKeysTableIterator using the graph's
    // ignore-case setting; a null or empty key array keeps the raw scan.
    if (keys != null && keys.length > 0) {
        FilterByKeysTableIterator filterIter = new FilterByKeysTableIterator(iter, keys, opg.getIgnoreCaseInKeys());
        iterator = filterIter;
    } else {
        iterator = iter;
    }
  }
}
