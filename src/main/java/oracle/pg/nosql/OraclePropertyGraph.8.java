package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.kv.Direction;
import oracle.kv.KVStoreConfig;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

/**
 * Graph backed by the key/value store tables. Each *Partitioned scan opens one graph instance and
 * one thread per partition split and combines the per-thread results after every thread has been
 * joined.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  /**
   * One logger shared by every instance of this class.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /***
   * getMaxEdgeID: Get edge id of the biggest id value.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return max of edge IDs
   */

  @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    // Long.MIN_VALUE is the neutral start for a maximum, so any value produced by the scan
    // replaces it.
    long lMaxID = Long.MIN_VALUE;
    KVStoreConfig[] connections = null;

    // A dop of 0 or less becomes 4. For example, dop = -2 gives four connections, four splits and
    // four worker threads.
    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getMaxEdgeID: dop cannot be smaller than 1,",
                                      "use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getMaxEdgeID: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        // Every slot refers to the same KVStoreConfig object rather than a copy. Only the array
        // length matters: it sets how many instances, splits and threads the partitioned scan
        // creates.
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getMaxEdgeID: scan elements using parallel ",
                                         "execution");
      }

      // The scan always starts at split 0 here.
      lMaxID = getMaxEdgeIDPartitioned(connections, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getMaxEdgeID: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      // This is reached even when the array allocation fails, so connections may still be null at
      // this point.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return lMaxID;
  }

  protected long getMaxEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         ProgressListener pl)
  {
    return getMaxEdgeIDPartitioned(kvcArray,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl);
  }

  protected long getMaxEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         boolean bOptimizedSplits,
                                         ProgressListener pl)
  {
    // The result stays Long.MIN_VALUE only if no worker reports a larger id.
    long lMaxID = Long.MIN_VALUE;
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getMaxEdgeIDPartitioned: start, flush updates before look up");

      // Pending writes are flushed first so the scan sees edges added through this instance.
      flushUpdates();

      /* Create a few instances of this class */
      int iDop = kvcArray.length;
      // One partition set is requested per worker. The loop below reads splits.get(i) for every i
      // below iDop, so the list must hold at least iDop entries.
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleMaxMinWorker workers[] = new OracleMaxMinWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // get max edge id value
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        // Each worker gets its own graph instance. Iterator options set on that instance therefore
        // never change the options of this graph.
        opgs[i] = (OraclePropertyGraph.getInstance(kvcArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        // The worker instance takes over this graph's queue size.
        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // The scan order does not matter for a maximum, so the iterator is unordered. The
        // iterator's own parallelism is fixed at 1 because the threads already provide it.
        // Consistency, timeout and batch settings are copied from this graph.
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit); // partition
                                                                                                                       // ids
        workers[i] = new OracleMaxMinWorker(iter, 1, 0, i, pl); // build max id

        // The thread is named after its worker.
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getMaxEdgeIDPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        // All threads are joined before any worker result is read, so each worker's result is
        // visible to this thread.
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Calc the max edge id by checking max of each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Each worker holds the extreme id of its own split only.
          long lID = workers[idx].getID();

          // The strict comparison keeps the first of equal values. For example, parts 17, 42 and 5
          // give 42.
          if (lID > lMaxID)
          {
            lMaxID = lID; // update max edge id
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Every failure is wrapped, including an interrupt during join and errors.
      throw new oracle.pg.common.OraclePropertyGraphException("getMaxEdgeIDPartitioned: ", t);
    }
    finally
    {
      // Release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      // Slots the loop did not reach before a failure are still null.
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }

    return lMaxID;
  }

  /***
   * getMinEdgeID: Get edge id of the smallest id value.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return min of edge IDs
   */

  @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    // Long.MAX_VALUE is the neutral start for a minimum. The steps below mirror getMaxEdgeID.
    long lMinID = Long.MAX_VALUE;
    KVStoreConfig[] connections = null;

    // A dop of 0 or less becomes 4.
    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getMinEdgeID: dop cannot be smaller than 1,",
                                      "use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getMinEdgeID: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        // Every slot refers to the same config object; only the number of slots matters.
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getMinEdgeID: scan elements using parallel ",
                                         "execution");
      }

      lMinID = getMinEdgeIDPartitioned(connections, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getMinEdgeID: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return lMinID;
  }

  protected long getMinEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         ProgressListener pl)
  {
    return getMinEdgeIDPartitioned(kvcArray,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl);
  }

  protected long getMinEdgeIDPartitioned(KVStoreConfig[] kvcArray,
                                         int iStartSplitID,
                                         boolean bOptimizedSplits,
                                         ProgressListener pl)
  {
    long lMinID = Long.MAX_VALUE;
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getMinEdgeIDPartitioned: start, flush updates before look up");

      // Pending writes are flushed so the minimum includes edges added through this instance.
      flushUpdates();

      /* Create a few instances of this class */
      int iDop = kvcArray.length;
      // The list must contain at least iDop partition sets.
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleMaxMinWorker workers[] = new OracleMaxMinWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // get min edge id value
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] = (OraclePropertyGraph.getInstance(kvcArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // The scan runs unordered with the iterator's parallelism fixed at 1. The worker threads
        // provide the parallelism.
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit); // create
                                                                                                                       // new
                                                                                                                       // table
                                                                                                                       // iterator

        workers[i] = new OracleMaxMinWorker(iter, 1, 1, i, pl); // build min id

        // The worker arguments match the max scan except for the third, which is 1 here and 0
        // there.
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getMinEdgeIDPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Threads are joined before the worker minima are read.
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Calc the min edge id by checking min of each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          // Strict comparison keeps the first of equal values. For example, parts 17, 42 and 5
          // give 5.
          if (lID < lMinID)
          {
            lMinID = lID; // update min edge id
          }
        }
      }
    }
    catch (Throwable t)
    {
      // Interrupts and errors are wrapped too.
      throw new oracle.pg.common.OraclePropertyGraphException("getMinEdgeIDPartitioned: ", t);
    }
    finally
    {
      // Release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      // Each per-worker graph instance is shut down, including those whose thread finished
      // normally.
      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }

    return lMinID;
  }

  /***
   * getVertexIDSet: Get vertex ID set.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return set of vertex IDs.
   */

  @Override
  public Set<Long> getVertexIDSet(int dop, ProgressListener pl)
  {
    KVStoreConfig[] connections = null;
    // The result set is created here and filled in place by the partitioned scan.
    Set<Long> hsVertexIds = new HashSet<Long>();

    // A dop of 0 or less becomes 4.
    if (dop <= 0)
    {
      OraclePropertyGraph.ms_log.warn("getVertexIDSet: dop cannot be smaller than 1,use default (4)");
      dop = 4;
    }

    try
    {
      OraclePropertyGraph.ms_log.debug("getVertexIDSet: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc; // create replicas
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getVertexIDSet: get properties using parallel ",
                                         "execution");
      }

      // This call returns nothing; it adds ids into hsVertexIds.
      getVertexIDSetPartitioned(connections, hsVertexIds, 0, pl);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getVertexIDSet: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsVertexIds;
  }

  protected void getVertexIDSetPartitioned(KVStoreConfig[] connArray,
                                           Set<Long> hsVertexIds,
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    getVertexIDSetPartitioned(connArray,
                              hsVertexIds,
                              iStartSplitID,
                              Parameters.getInstance().useOptimizedSplits(),
                              pl);
  }

  protected void getVertexIDSetPartitioned(KVStoreConfig[] connArray,
                                           Set<Long> hsVertexIds,
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getVertexIDSetPartitioned: start, flush updates before look up");

      // Pending writes are flushed so newly added vertices are counted.
      flushUpdates();

      /* Create a few instances of this class */
      int iDop = connArray.length;
      // The list must contain at least iDop partition sets.
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleHSVertexIDWorker workers[] = new OracleHSVertexIDWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // The scan walks the vertex table, not the edge table.
      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] = (OraclePropertyGraph.getInstance(connArray[i],
                                                   getGraphName(),
                                                   getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // The scan runs unordered with the iterator's parallelism fixed at 1, because membership
        // in a set does not depend on order.
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit);
        // Each worker builds its own collection, so the threads do not share a set while scanning.
        workers[i] = new OracleHSVertexIDWorker(iter, i, pl); // build set to
                                                              // index vertex id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getVertexIDSetPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Merge the vertex ids collected by each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        // The per-worker collections are merged only after every join. An id reported by more than
        // one worker appears once in the set.
        hsVertexIds.addAll(workers[idx].getVertexIds());
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getVertexIDSet: ", t);
    }
    finally
    {
      // release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
  }

  /***
   * getInvalidEdgeIDSet: Get invalid edge ID set.
   *
   * @param dop The number of parallel operations. Values smaller than 1
   *            fall back to 4.
   * @return set of invalid edge IDs.
   */

  @Override
  public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl)
  {
    KVStoreConfig[] connections = null;
    // Ids that fail the vertex check are added here by the partitioned scan.
    Set<Long> hsInvalidEdgeIDs = new HashSet<Long>();

    if (dop <= 0)
    {
      // The dop is normalized before the vertex scan, so both the vertex and edge scans use the
      // same value.
      OraclePropertyGraph.ms_log.warn("getInvalidEdgeIDSet: dop cannot be smaller than 1,use default (4)");
      dop = 4;
    }

    // All vertex ids are gathered first, in a separate scan that opens and closes its own
    // connections. This call is outside the try, so its exception passes through unwrapped by this
    // method.
    Set<Long> hsVertexIds = getVertexIDSet(dop, pl); // hash set of existing
                                                     // vertex ids to check
                                                     // edges against

    try
    {
      OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSet: get connections array");

      connections = new KVStoreConfig[dop]; // create replicas

      KVStoreConfig kvsc = this.getKVStoreConfig();

      for (int idx = 0; idx < dop; idx++)
      {
        // Every slot refers to the same config object.
        connections[idx] = kvsc;
      }

      if (OraclePropertyGraph.ms_log.isDebugEnabled())
      {
        OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSet: get properties using parallel ",
                                         "execution");
      }

      // The edge scan receives the complete vertex id set built above.
      getInvalidEdgeIDSetPartitioned(connections, hsInvalidEdgeIDs, 0, pl, hsVertexIds);
    }
    catch (Exception e)
    {
      OraclePropertyGraph.ms_log.error("getInvalidEdgeIDSet: operation not completed, exception is ",
                                       e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsInvalidEdgeIDs;
  }

  protected void getInvalidEdgeIDSetPartitioned(KVStoreConfig[] connArray,
                                                Set<Long> hsInvalidEdgeIds,
                                                int iStartSplitID,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    getInvalidEdgeIDSetPartitioned(connArray,
                                   hsInvalidEdgeIds,
                                   iStartSplitID,
                                   Parameters.getInstance().useOptimizedSplits(),
                                   pl,
                                   hsVertexIds);
  }

  protected void getInvalidEdgeIDSetPartitioned(KVStoreConfig[] connArray,
                                                Set<Long> hsInvalidEdgeIds,
                                                int iStartSplitID,
                                                boolean bOptimizedSplits,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    OraclePropertyGraph opgs[] = null;
    TableIterator<Row> iters[] = null;

    try
    {
      OraclePropertyGraph.ms_log.debug("getInvalidEdgeIDSetPartitioned: start, flush updates before look up");

      // Pending writes are flushed so edges added through this instance are checked.
      flushUpdates();

      /* Create a few instance of this class */
      int iDop = connArray.length;
      // The list must contain at least iDop partition sets.
      List<Set<Integer>> splits = getSplits(iDop, true, bOptimizedSplits);
      Thread threads[] = new Thread[iDop];
      OracleHSInvalidEdgeIDWorker workers[] = new OracleHSInvalidEdgeIDWorker[iDop];

      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // The scan walks the edge table.
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);

        opgs[i] =
            (OraclePropertyGraph.getInstance(connArray[i], getGraphName(),
                                             getLoginCredentials()));

        opgs[i].setQueueSize(getQueueSize());

        /* Create each tableIterator with the unordered and dop=1 options */
        // Unordered iterator
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // The scan runs unordered with the iterator's parallelism fixed at 1. The threads provide
        // the parallelism.
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,
                                                            tioSaved.getConsistency(),
                                                            tioSaved.getTimeout(),
                                                            tioSaved.getTimeoutUnit(),
                                                            1, // dop
                                                            tioSaved.getResultsBatchSize(),
                                                            tioSaved.getMaxResultsBatches());
        // Set the iterator options
        opgs[i].setTableIteratorOptions(tio);

        // Get the table iterator
        TableIterator<Row> iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(primaryKey,
                                                                                       null,
                                                                                       opgs[i].getTableIteratorOptions(),
                                                                                       mergedPartitionSetsInOneSplit);
        // All workers receive the same hsVertexIds instance, not a copy each.
        workers[i] = new OracleHSInvalidEdgeIDWorker(iter, i, pl, hsVertexIds); // check
                                                                                // invalid
                                                                                // edge
                                                                                // id
                                                                                // by
                                                                                // vertex
                                                                                // id

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          OraclePropertyGraph.ms_log.info("getInvalidEdgeIDSetPartitioned: start worker thread " +
                                          i);
        }
      }

      // Join the created threads
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          (threads[idx]).join();
        }
      }

      // Merge the invalid edge ids by checking each part
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Invalid ids from all parts are merged after every thread has been joined. Duplicates
        // collapse in the set.
        hsInvalidEdgeIds.addAll(workers[idx].getEdgeIds());
      }
    }
    catch (Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getInvalidEdgeIDSet: ", t);
    }
    finally
    {
      // release all resources that have been used
      if (iters != null)
      {
        for (TableIterator<Row> iter : iters)
        {
          OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
        }
      }

      if (opgs != null)
      {
        for (OraclePropertyGraph opg : opgs)
        {
          OraclePropertyGraphUtils.quietlyShutdown(opg);
        }
      }
    }
  }

  /***
   * Get elements with ids specified.
   *
   * @param ids The array of element ids.
   * @param dop The number of parallel operations. Values smaller than 1
   *            use the default degree of parallelism.
   * @param elementClass The type of element.
   * @return The iterable elements.
   */

  @Override
  protected Iterable<? extends Element> getElements(final Object[] ids,
                                                    int dop,
                                                    final Class<? extends Element> elementClass)
  {
    // The list is declared with a wildcard type, so the adds below need the casts.
    LinkedList<? extends Element> elements = new LinkedList<Element>();

    // Null ids returns null rather than an empty list.
    if (ids == null)
    {
      return null;
    }

    // A dop of 0 or less becomes ms_defaultDOP.
    if (dop <= 0)
    {
      dop = ms_defaultDOP;
    }

    /* Create the worker threads */
    Thread threads[] = null;
    threads = new Thread[dop];
    OracleGetElementsByIdsWorker opgIdWorkers[] =
      new OracleGetElementsByIdsWorker[dop];

    /* Allocate each thread to do the job on a subset of ids */
    for (int idx = 0; idx < dop; idx++)
    {
      // Each worker receives the whole ids array together with its index and dop. Selecting its
      // share of the ids is left to the worker.
      opgIdWorkers[idx] =
          new OracleGetElementsByIdsWorker(ids, elementClass, this, idx, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }

    // Join the created threads
    for (int idx = 0; idx < dop;)
    {
      // idx advances only after a join succeeds. An interrupt ends the method with an exception
      // instead of moving on to the next thread.
      try
      {
        threads[idx].join();

        idx++;
      }
      catch (InterruptedException ex)
      {
        // The message names the method and its signature for the ERR_HIT_INTERRUPT error.
        Message msg =
          new Message("ERR_HIT_INTERRUPT", "getElements" + "(final long[] " +
                      "ids" + ", int dop" +
                      ", Class<? extends Element> elementClass" + ")");

        throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // Build the iterable
    for (int idx = 0; idx < dop; idx++)
    {
      // Results are concatenated in worker order, 0 to dop - 1, each in the order its worker
      // produced them.
      for (Element v : opgIdWorkers[idx].getElements())
      {
        // Any elementClass other than Vertex takes the Edge branch, so every element returned in
        // that case must be an Edge.
        if (Vertex.class.equals(elementClass))
        {
          ((LinkedList<Vertex>) elements).add((Vertex) v);
        }
        else
        {
          ((LinkedList<Edge>) elements).add((Edge) v);
        }
      }
    }

    return elements;
  }

  /***
   * Get properties of elements with ids specified.
   *
   * @param ids The array of element ids.
   * @param dop The number of parallel operations. Values smaller than 1
   *            use the default degree of parallelism.
   * @param elementClass The type of element.
   * @return The iterable property.
   */

  @Override
  public Iterable<Map.Entry<Object, Object>> getElementsProperties(final Object[] ids,
                                                                   final String propertyName,
                                                                   int dop,
                                                                   final Class<? extends Element> elementClass)
  {
    // Each entry is one element-to-value pair produced by a worker for propertyName.
    LinkedList<Map.Entry<Object, Object>> elements =
      new LinkedList<Map.Entry<Object, Object>>();

    // Null ids returns null rather than an empty list.
    if (ids == null)
    {
      return null;
    }

    // A dop of 0 or less becomes ms_defaultDOP.
    if (dop <= 0)
    {
      dop = ms_defaultDOP;
    }

    /* Create the worker threads */
    Thread threads[] = new Thread[dop];
    OracleGetElementsPropertiesWorker opgIdWorkers[] =
      new OracleGetElementsPropertiesWorker[dop];

    /* Allocate each thread to do the job on a subset of ids */
    for (int idx = 0; idx < dop; idx++)
    {
      // Each worker receives the whole ids array, the property name, and its index and dop.
      opgIdWorkers[idx] =
          new OracleGetElementsPropertiesWorker(ids, propertyName, elementClass,
                                                this, idx, dop);
      threads[idx] = new Thread(opgIdWorkers[idx]);
      threads[idx].start();
    }

    // Join the created threads
    for (int idx = 0; idx < dop;)
    {
      // idx advances only after a successful join. An interrupt ends the method with an exception.
      try
      {
        threads[idx].join();

        idx++;
      }
      catch (InterruptedException ex)
      {
        Message msg =
          new Message("ERR_HIT_INTERRUPT", "getElementsProperties" +
                      "(final long[] ids" + ", String propertyName" +
                      ", int dop" + ", Class<? extends Element> elementClass" +
                      ")");

        throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
      }
    }

    // Build the iterable
    for (int idx = 0; idx < dop; idx++)
    {
      // Entries are appended in worker order, 0 to dop - 1, only after every thread has been
      // joined.
      elements.addAll(opgIdWorkers[idx].getElements());
    }

    return elements;
  }
}
