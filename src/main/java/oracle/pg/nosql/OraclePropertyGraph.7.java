package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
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

/**
 * Property Graph support for Oracle NoSQL database
 *
 * This class provides a Java/Blueprints implementation of a Property Graph
 * on top of Oracle NoSQL database.
 *
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  //
  // Methods to perform counting
  //

  protected long countVerticesPartitioned(KVStoreConfig[] kvcArray,
                                          int iStartSplitID,
                                          boolean bOptimizedSplits,
                                          ProgressListener pl)
  {
    // Counts vertex rows with one thread per entry of kvcArray. Each thread scans its own split of
    // partitions through its own graph instance, and the per-thread counts are summed. An empty
    // kvcArray starts no threads and returns 0.
    long lCountVertices = 0L;
    Thread[] threads = null;
    OracleCounterWorker[] counters = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("countVerticesPartitioned: start, flush updates before look up");
      // Buffered updates are written out first so that the scans, which run on separate graph
      // instances, see them.
      flushUpdates();

      int iDop = kvcArray.length;
      // getSplits must return at least iDop partition sets, because split i is read for every
      // worker i.
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      counters = new OracleCounterWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      // A primary key with no fields set matches every row, so each iterator covers its whole
      // split. One key object is shared by all iterators.
      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        // Each worker gets a separate graph instance on kvcArray[i]; all of them are shut down in
        // the finally block.
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // Copies this graph's iterator options but forces UNORDERED and one concurrent request per
        // iterator. The iDop threads provide the parallelism, and row order does not matter for
        // counting.
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        // The TableAPIImpl overload takes a partition set, which restricts this iterator to the
        // partitions of split i only.
        iters[i] = ((TableAPIImpl)opgs[i].getTableAPI()).
                    tableIterator(primaryKey, null, 
                                  opgs[i].getTableIteratorOptions(), 
                                  mergedPartitionSetsInOneSplit);
        counters[i] = new OracleCounterWorker(iters[i], i, pl);
        threads[i] = new Thread(counters[i], counters[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("countVerticesPartitioned: start worker thread " + i);
        }
      }

      // Every worker is joined before any count is read. Thread.join also makes the counts written
      // by each worker thread visible to this thread.
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          lCountVertices += counters[idx].getCount();
        }
      }
    }
    catch(Throwable t)
    {
      // Any failure, including an interrupt during join, reaches the caller as
      // OraclePropertyGraphException.
      throw new oracle.pg.common.OraclePropertyGraphException("countVerticesPartitioned: ", t);
    }
    finally
    {
      // Runs on success and failure alike; array slots not yet filled when a failure occurred are
      // still null here.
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
    return lCountVertices;
  }

  /**
   * Takes the optimized-splits choice from the global Parameters setting.
   */
  protected long countEdgesPartitioned(KVStoreConfig[] kvcArray,
                                       int iStartSplitID,
                                       ProgressListener pl)
  {
    return (countEdgesPartitioned(kvcArray, iStartSplitID, Parameters.getInstance().useOptimizedSplits(), pl));
  }

  /**
   * Same scheme as countVerticesPartitioned, over the edge table: one thread, graph instance and
   * iterator per kvcArray entry, with the counts summed.
   */
  protected long countEdgesPartitioned(KVStoreConfig[] kvcArray,
                                       int iStartSplitID,
                                       boolean bOptimizedSplits,
                                       ProgressListener pl)
  {
    long lCountEdges = 0L;
    Thread[] threads = null;
    OracleCounterWorker[] counters = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("countEdgesPartitioned: start, flush updates before look up");
      // Flushed so that pending edge updates are seen by the per-thread scans.
      flushUpdates();

      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      counters = new OracleCounterWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = 
        getEdgeNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // UNORDERED with one concurrent request per iterator, since the threads provide the
        // parallelism.
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        // Restricts this iterator to the partitions of split i.
        iters[i] = ((TableAPIImpl)opgs[i].getTableAPI()).
          tableIterator(primaryKey, null, 
                        opgs[i].getTableIteratorOptions(), 
                        mergedPartitionSetsInOneSplit);
        counters[i] = new OracleCounterWorker(iters[i], i, pl);
        threads[i] = new Thread(counters[i], counters[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("countEdgesPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          lCountEdges += counters[idx].getCount();
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("countEdgesPartitioned: ", t);
    }
    finally
    {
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
    return lCountEdges;
  }

  //
  // Methods to get Property names
  //

  /** 
   * fills Set propertyNames with all vertex property names found in 
   * this graph using a parallel scan of the object iterator
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *  the number of seconds to wait for execution to complete. If 
   *  this time is exceeded the operation returns 0 with incomplete results.
   *  Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All vertices returned
   */
  @Override
  public int getVertexPropertyNames(int dop,int timeout, 
                                    Set<String> propertyNames,
                                    ProgressListener pl)
  {
    // The Set variant: buildClassMap is false, so only propertyNames is filled.
    return(getPropertyNames(dop, timeout, propertyNames, null, false,
                            Vertex.class,pl));
  }

  /** 
   * fills Map propertyNames with all vertex property names to 
   * data type mapping found in this graph 
   * using a parallel scan of the object iterator.
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Map of vertex property names to datatype
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All vertices returned
  */
  @Override
  public int getVertexPropertyNames(int dop,int timeout, 
                                    Map<String, Class> propertyNames,
                                    ProgressListener pl) 
  {
    // The Map variant: buildClassMap is true, so only the map is filled, with each name mapped to
    // the Java class of its value.
    return(getPropertyNames(dop,timeout,null,propertyNames,true,
                            Vertex.class,pl));
  }

  /** 
   * fills Set propertyNames with all edge property names found in this graph 
   * using a parallel scan of the object iterator
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All edges returned
   */
  @Override
  public int getEdgePropertyNames(int dop,int timeout, 
                                  Set<String> propertyNames,
                                  ProgressListener pl)
  {
    // The Set variant over the edge table.
    return(getPropertyNames(dop,timeout,propertyNames,null,false,Edge.class,
                            pl));
  }

  /** 
   * fills Map propertyNames with all edge property names to 
   * data type mapping found in this graph using a parallel 
   * scan of the object iterator.
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *  the number of seconds to wait for execution to complete. If 
   *  this time is exceeded the operation returns 0 with incomplete results.
   *  Pass 0 for no timeout.
   * @param propertyNames Map of edge property names to datatype
   * @param pl ProgressListener callback, use null if no callback necessary 
   * (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All edges returned
   */
  @Override
  public int getEdgePropertyNames(int dop,int timeout, 
                                  Map<String, Class> propertyNames,
                                  ProgressListener pl)
  {
    // The Map variant over the edge table.
    return(getPropertyNames(dop,timeout,null,propertyNames,true,
                            Edge.class,pl));
  }

  /** 
   * fills Set propertyNames with all vertex/edge property names
   * or fills Map propertyNamesMap with vertex/edge 
   * property names to their data types found in this graph if 
   * the buildClassMap flag is set. The search is done using 
   * a parallel scan of the object iterator 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param timeout
   *   the number of seconds to wait for execution to complete. If 
   *   this time is exceeded the operation returns 0 with incomplete results.
   *   Pass 0 for no timeout.
   * @param propertyNames Set of property names
   * @param propertyNamesMap Map of property names to datatype
   * @param buildClassMap boolean flag, if true propertyNamesMap is updated 
   *  where the property name is the property key and the property type is 
   *  the Java class of the object, else propertyNames Set is updated.
   * @param elementClass Vertex or Edge class to scan
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return 0 - operation not completed fully (timed out)
   *         1 - operation completed. All elements returned
   */
  protected <T extends Element> int getPropertyNames(int dop,int timeout, 
                                                     Set<String> propertyNames,
                                             Map<String, Class> propertyNamesMap,
                                                     boolean buildClassMap, 
                                                     Class<T> elementClass, 
                                                     ProgressListener pl ) 
  {
    KVStoreConfig connections[] = null;
    
    // A negative timeout is treated as no timeout rather than rejected.
    if(timeout < 0)
    {
      ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout=0;
    }
    // Only the collection selected by buildClassMap must be non-null; the other one is ignored and
    // may be null.
    if((!buildClassMap && propertyNames==null) ||
       (buildClassMap && propertyNamesMap==null))
    {
      throw(new IllegalArgumentException("Input argument propertyNames must not be NULL"));  
    }

    long lStartTime = System.currentTimeMillis();
    // lDeadline stays 0 when there is no timeout; the workers receive it together with lStartTime.
    long lDeadline = 0;
    if(timeout > 0)
    {
      // Converts seconds to milliseconds, e.g. timeout 30 gives lStartTime + 30000. The product is
      // computed as an int, so it is exact only up to 2147483 seconds.
      lDeadline = lStartTime + (timeout*1000);
    }
    // A dop of 0 or less falls back to 4 threads.
    if(dop <= 0)
    {
      ms_log.warn("getPropertyNames: dop cannot be smaller than 1,use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getPropertyNames: get connections array");
      // Every slot holds the same store config; each worker opens its own graph instance from it.
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getPropertyNames: get properties using parallel ",
                     "execution");
      }
      // Checks the deadline once more before any scan starts.
      if (timeout > 0 && System.currentTimeMillis() > lDeadline)
      {
        throw(new PropertyNamesTimeoutException());
      }
      getPropertyNamesPartitioned(connections,
                                  propertyNames,
                                  propertyNamesMap,
                                  buildClassMap,
                                  elementClass,
                                  lStartTime,
                                  lDeadline,0, pl);
    }
    catch(PropertyNamesTimeoutException e)
    {
      // A timeout is not an error: the method returns 0, and the target collection keeps whatever
      // was added to it so far.
      ms_log.debug("getPropertyNames: timeout exceeded return incomplete ");
      return(0);
    }
    catch(Exception e)
    {
      // Any other failure is logged and rethrown wrapped; the finally block still runs.
      ms_log.error("getPropertyNames: operation not completed, exception is ",
                    e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      // Runs whatever the outcome, including the timeout return.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    return(1);
  }

  /**
   * Takes the optimized-splits choice from the global Parameters setting.
   */
  protected <T extends Element> void getPropertyNamesPartitioned(
                                          KVStoreConfig connArray[],
                                          Set<String> propertyNames,
                                          Map<String, Class> propertyNamesMap,
                                          boolean buildClassMap,
                                          Class<T> elementClass,
                                          long lStartTime,
                                          long lDeadline,
                                          int iStartSplitID,
                                          ProgressListener pl) 
  {
    getPropertyNamesPartitioned(connArray, propertyNames, propertyNamesMap, 
                                buildClassMap, elementClass,  lStartTime, 
                                lDeadline, iStartSplitID, 
                                Parameters.getInstance().useOptimizedSplits(), 
                                pl);
    return;
  }

  /**
   * One thread per connArray entry scans its split of the vertex or edge table. The results are
   * merged only after all threads have finished.
   */
  protected <T extends Element> void getPropertyNamesPartitioned(
                                          KVStoreConfig connArray[],
                                          Set<String> propertyNames,
                                          Map<String, Class> propertyNamesMap,
                                          boolean buildClassMap,
                                          Class<T> elementClass,
                                          long lStartTime,
                                          long lDeadline,
                                          int iStartSplitID,
                                          boolean bOptimizedSplits,
                                          ProgressListener pl)
  {
    Thread[] threads = null;
    OraclePropertyNamesWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getPropertyNamesPartitioned: start, flush updates before look up");
      // Flushed so that pending updates are seen by the per-thread scans.
      flushUpdates();

      int iDop = connArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OraclePropertyNamesWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey;
      // Vertex or any subtype selects the vertex table; every other class, not only Edge, selects
      // the edge table.
      if(Vertex.class.isAssignableFrom(elementClass))
        primaryKey = getVertexNoSQLTab().createPrimaryKey();
      else
        primaryKey = getEdgeNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(connArray[i],getGraphName(), 
            getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // UNORDERED with one concurrent request per iterator, as in the counting methods.
        TableIteratorOptions tio = 
          new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                    tableIterator(primaryKey, null, 
                                  opgs[i].getTableIteratorOptions(), 
                                  mergedPartitionSetsInOneSplit);
        workers[i] =  new OraclePropertyNamesWorker(iter,
                                                    i,
                                                    buildClassMap,
                                                    pl,
                                                    lStartTime,
                                                    lDeadline);

        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();

        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getPropertyNamesPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Merges every worker's result into the caller's collection. With the map, a name found by
        // several workers keeps the class from the highest-index worker, because putAll overwrites
        // earlier entries.
        if(buildClassMap==false)
        {
          propertyNames.addAll(workers[idx].getPropertyNames());
        }
        else
        {
          propertyNamesMap.putAll(workers[idx].getPropertyNamesMap());
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getPropertyNames: ", t);
    }
    finally
    {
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
    return;
  }

  //
  // Methods to get max vertex id and min vertex id
  //

  /** 
   * get the max vertex id in this graph 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return max vertex id
   */
  @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    long lMaxID = Long.MIN_VALUE;
    KVStoreConfig[] connections = null;
    
    // A dop of 0 or less falls back to 4 threads.
    if(dop <= 0)
    {
      ms_log.warn("getMaxVertexID: dop cannot be smaller than 1,", 
                  "use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getMaxVertexID: get connections array");
      // The same store config is repeated dop times, one per worker.
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getMaxVertexID: scan elements using parallel ",
                     "execution");
      }
      lMaxID = getMaxVertexIDPartitioned(connections,0,pl);
    }
    catch(Exception e)
    {
      ms_log.error("getMaxVertexID: operation not completed, exception is ",
                    e);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally
    {
      // Closes the connections whether the scan succeeded or failed.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    return(lMaxID);
  }

  /**
   * Takes the optimized-splits choice from the global Parameters setting.
   */
  protected long getMaxVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    return (getMaxVertexIDPartitioned(kvcArray,iStartSplitID,
                                      Parameters.getInstance().
                                      useOptimizedSplits(), pl));
  }

  /**
   * One thread per kvcArray entry finds the maximum id in its split; the overall result is the
   * largest per-worker value.
   */
  protected long getMaxVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    // Long.MIN_VALUE lets the first worker result replace it; an empty kvcArray starts no threads
    // and returns Long.MIN_VALUE.
    long lMaxID = Long.MIN_VALUE;
    Thread[] threads = null;
    OracleMaxMinWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getMaxVertexIDPartitioned: start, flush updates before look up");
      // Flushed so that newly added vertices take part in the maximum.
      flushUpdates();
    
      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OracleMaxMinWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), 
          getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
        new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                                    tableIterator(primaryKey, null, 
                                      opgs[i].getTableIteratorOptions(), 
                                      mergedPartitionSetsInOneSplit);
        
        // Differs from the min-id workers only in the third argument, which is 0 here and 1 there.
        workers[i] = new OracleMaxMinWorker(iter,0,0,i,pl);
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getMaxVertexIDPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          if (lID > lMaxID)
          {
            lMaxID = lID;
          }
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMaxVertexIDPartitioned: ", t);
    }
    finally
    {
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
    return lMaxID;
  }

  /** 
   * get the min vertex id in this graph 
   * @param dop  degree of parallelism (number of threads+connections)
   * @param pl ProgressListener callback, use null if no callback necessary 
   *  (long running operation) 
   * @return min vertex id
   */
  @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    long lMinID = Long.MAX_VALUE;
    KVStoreConfig[] connections = null;
    
    // A dop of 0 or less falls back to 4 threads.
    if(dop <= 0)
    {
      ms_log.warn("getMinVertexID: dop cannot be smaller than 1,", "use default (4)");
      dop=4;
    }
    try
    {
      ms_log.debug("getMinVertexID: get connections array");
      // The same store config is repeated dop times, one per worker.
      connections = new KVStoreConfig[dop];
      KVStoreConfig kvsc = this.getKVStoreConfig();
      for (int idx = 0; idx < dop; idx++)
      {
        connections[idx] = kvsc;
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("getMinVertexID: scan elements using parallel ",
                     "execution");
      }
      lMinID = getMinVertexIDPartitioned(connections,0,pl);
    }
    catch(Exception e)
    {
      ms_log.error("getMinVertexID: operation not completed, exception is ",
                   e);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally
    {
      // Closes the connections whether the scan succeeded or failed.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    return(lMinID);
  }
  
  /**
   * Takes the optimized-splits choice from the global Parameters setting.
   */
  protected long getMinVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           ProgressListener pl)
  {
    return (getMinVertexIDPartitioned(kvcArray,iStartSplitID,
                                    Parameters.getInstance().
                                      useOptimizedSplits(),pl));
  }

  /**
   * One thread per kvcArray entry finds the minimum id in its split; the overall result is the
   * smallest per-worker value.
   */
  protected long getMinVertexIDPartitioned(KVStoreConfig kvcArray[],
                                           int iStartSplitID,
                                           boolean bOptimizedSplits,
                                           ProgressListener pl)
  {
    // Long.MAX_VALUE lets the first worker result replace it; an empty kvcArray starts no threads
    // and returns Long.MAX_VALUE.
    long lMinID = Long.MAX_VALUE;
    Thread[] threads = null;
    OracleMaxMinWorker[] workers = null;
    OraclePropertyGraph[] opgs = null;
    TableIterator<Row>[] iters = null;

    try
    {
      ms_log.debug("getMinVertexIDPartitioned: start, flush updates before look up");
      // Flushed so that newly added vertices take part in the minimum.
      flushUpdates();
    
      int iDop = kvcArray.length;
      List<Set<Integer>> splits =
        getSplits(iDop, true, bOptimizedSplits);
      threads = new Thread[iDop];

      workers = new OracleMaxMinWorker[iDop];
      opgs = new OraclePropertyGraph[iDop];
      iters = new TableIterator[iDop];

      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();
      for (int i = 0; i < iDop; i++)
      {
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
        opgs[i] =
          OraclePropertyGraph.getInstance(kvcArray[i], 
                                        getGraphName(), 
                                        getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        TableIteratorOptions tio = 
        new TableIteratorOptions(Direction.UNORDERED,tioSaved.getConsistency(),
                                   tioSaved.getTimeout(),tioSaved.getTimeoutUnit(),
                                   1,tioSaved.getResultsBatchSize(),
                                   tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);    
        TableIterator<Row> iter =  ((TableAPIImpl)opgs[i].getTableAPI()).
                                    tableIterator(primaryKey, null, 
                                      opgs[i].getTableIteratorOptions(), 
                                      mergedPartitionSetsInOneSplit);
        
        // Differs from the max-id workers only in the third argument, which is 1 here and 0 there.
        workers[i] = new OracleMaxMinWorker(iter,0,1,i,pl);
        threads[i] = new Thread(workers[i], workers[i].getName());
        threads[i].start();
        if (Parameters.getInstance().showProgress())
        {
          ms_log.info("getMinVertexIDPartitioned: start worker thread " + i);
        }
      }

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          threads[idx].join();
        }
      }
      // aggregate the result
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lID = workers[idx].getID();

          if (lID < lMinID)
          {
            lMinID = lID;
          }
        }
      }
    }
    catch(Throwable t)
    {
      throw new oracle.pg.common.OraclePropertyGraphException("getMinVertexIDPartitioned: ", t);
    }
    finally
    {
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
    return lMinID;
  }

}
