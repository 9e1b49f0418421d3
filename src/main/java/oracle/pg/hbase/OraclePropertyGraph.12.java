package oracle.pg.hbase;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;

/**
 * HBase-backed graph whose counting and ID-collection scans are split by key range and run on one
 * worker thread per connection, in batches of dop splits.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log =
     SimpleLog.getLog(OraclePropertyGraph.class);

  /**
   * Read once when the class loads, so changing the log level later does not switch these debug
   * blocks on or off.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  protected static final boolean ms_bShowProgress = 
      ParametersBase.getInstance().showProgress();

  private Configuration m_conf = null;
  
  static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  
  static final byte[] ms_baEdgeSndIndexColFamily =
      HBaseCommon.ms_baEdgeSndIndexColFamily;

  static final byte[] EDGE_INVERTEX = HBaseCommon.EDGE_INVERTEX;
  static final byte[] EDGE_OUTVERTEX = HBaseCommon.EDGE_OUTVERTEX;

  // collect the vertex IDs of the splits starting at startSplitID,
  // one worker thread per connection, and add them to hsVertexIds
  protected void getVertexIDSetPartitioned(HConnection[] connections,
                                           Set<Long> hsVertexIds,
                                           int startSplitID,
                                           ProgressListener pl)
  {
    // Starts as null so the finally block can close it even when the failure comes before the
    // table is opened.
    HTable hTable = null;
    try
    {
      ms_log.debug("getVertexIDSetPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();
      
      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("getVertexIDSetPartitioned: #splits per region ", 
            iSplitsPerReg);
        ms_log.debug("getVertexIDSetPartitioned: scan caching size ", 
          iCachingSize);
      }

      hTable = new HTable(m_conf, getVertexTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      // The number of key ranges scanned in this call, one worker per connection; callers pass a
      // shorter array for the last, smaller batch.
      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // The region holding split startSplitID + iDop is also needed, because that split's start
      // key closes the last range. With 4 splits per region, startSplitID 4 and iDop 4, regions 1
      // to 2 are visited.
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        // Later regions hold only higher split numbers, so the loop can stop here.
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: work on region " + idx + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getVertexIDSetPartitioned: work on region " + idx + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }
        
        // Cuts this region's key range into getNumSplitsPerRegion pieces, with both endpoints
        // included, so baa.length - 1 ranges come back.
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: found " + baa.length,
              "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          // idx * splitsPerRegion + j is the split's number across the whole table; splits before
          // this batch are skipped.
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          // The test is inclusive, so up to iDop + 1 boundaries are kept. The last one only ends
          // the final range, which fills baScans exactly.
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("getVertexIDSetPartitioned: add a split ", 
                OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                                                        baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        // Reached when the table runs out of splits before iDop + 1 boundaries are collected; the
        // last region's end key closes the final range.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ",
                                                      baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // collect vertex IDs in parallel
      Thread[] threads = null;
      OracleHSVertexIDWorker[] workers = null;

      byte[][] baa = baScans;

      // Sized for iDop ranges, but only iIdxbaScan - 1 workers start; the other slots stay null,
      // hence the null checks when joining and collecting.
      threads = new Thread[baa.length - 1];
      workers = new OracleHSVertexIDWorker[baa.length - 1];

      // start worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: split " + iLoop + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getVertexIDSetPartitioned: split " + iLoop + " ", 
            OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        // Rows fetched per round trip for each worker's scanner.
        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("getVertexIDSetPartitioned: get table from connection ", iLoop);

        // Each worker takes its table from its own connection, so no table object is shared
        // between threads.
        HTableInterface hTableClone = connections[iLoop].
            getTable(getVertexTabName());
        OracleHSVertexIDWorker elementCounterWorker =
            new OracleHSVertexIDWorker(hTableClone, 
            scan, iLoop, getSaltSize(), pl, new HashSet<Long>());
        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("getVertexIDSetPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Joining before the results are read makes each worker's writes visible to this thread.
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // collect the vertex IDs from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // The per-worker sets are merged on this thread after all joins, so the caller's set is
          // never touched by a worker.
          hsVertexIds.addAll(workers[idx].getVertexIds());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      // close the vertex table
      quietlyClose(hTable);
    }
  }
  
  /**
   * Collects all vertex IDs first, then scans the edge table in batches of dop splits. Each worker
   * checks its edges against that vertex set.
   */
  @Override
  public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    
    Set<Long> hsInvalidEdgeIDs = new HashSet<>();
        
    // A non-positive dop is replaced by 4 instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("getInvalidEdgeIDSet: dop cannot be smaller than 1," ,
                   "use default (" + 4 + ")");
      dop = 4;
    }
    
    // get all the vertex IDs in hbase
    Set<Long> hsVertexIds = getVertexIDSet(dop, pl);
    
    try
    {
      try
      {
        ms_log.debug("getInvalidEdgeIDSet: get connections array");
        // get connections
        connections = new HConnection[dop];
        
        // One connection per worker, each with its own copy of the configuration, created once and
        // reused by every batch.
        for (int idx = 0; idx < dop; idx++)
        {
          // create and opens an HBase table connection
          Configuration confClone = new Configuration(getConfiguration());
          connections[idx] = HConnectionManager.createConnection(confClone);
        }
        
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSet: count elements using parallel ", 
                      "execution");
        }
        
        int partitionNum = getEdgeTableSplits();
        if (ms_bShowProgress)
          ms_log.debug("getInvalidEdgeIDSet: number of partitions " + partitionNum);
        
        // process the partitions in batches of dop in parallel
        int invokeNum = (int)Math.ceil((double)partitionNum / (double)dop);
        if (ms_bShowProgress)
          ms_log.debug("getInvalidEdgeIDSet: number of invocations " + invokeNum);
        
        // Example: 10 partitions with dop 4 give 3 invocations starting at splits 0, 4 and 8, and
        // the last uses 2 connections. With 0 partitions nothing runs and an empty set is
        // returned.
        for(int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.debug("getInvalidEdgeIDSet: invocation " + i);

          int startSplitID = i * dop;
          Set<Long> currentInvalidEdgeIds = new HashSet<>();
          
          // The last batch may be smaller. When partitionNum is a multiple of dop, numConns equals
          // dop.
          if(i == invokeNum-1)
          {
            // Count the size of the last batch
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug)
              ms_log.debug("getInvalidEdgeIDSet: reduce number of connections to ", 
                           numConns);

            // A shorter array is how the partitioned method learns that fewer splits remain, since
            // it takes its range count from the array length.
            HConnection[] cInvokeArray = new HConnection[numConns];
            
            for(int j = 0; j < numConns; j++)
              cInvokeArray[j] = connections[j];
            
            getInvalidEdgeIDSetPartitioned(cInvokeArray, currentInvalidEdgeIds,
                                           startSplitID, pl, hsVertexIds);
          }
          else
          {
            getInvalidEdgeIDSetPartitioned(connections, currentInvalidEdgeIds,
                                           startSplitID, pl, hsVertexIds);
          }
          // Each batch fills a fresh set that is then merged into the overall result.
          hsInvalidEdgeIDs.addAll(currentInvalidEdgeIds);
        }
        
        return hsInvalidEdgeIDs;
      }
      catch (Exception e)
      {
        // Any failure discards the partial result and is rethrown wrapped.
        ms_log.error("getInvalidEdgeIDSet: operation not completed, " + 
                     "exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
    finally
    {
      // Runs on both success and failure, so the connections opened above are always closed.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

  /****************************************************************************
   * This is a partitioned version of getInvalidEdgeIDSet
   * </p>
   * @param  HConnection[] to use
   * @param  set that receives the invalid edge ids
   * @param  int start split id
   * @param  progress listener
   * @param  set of all vertex ids
   ****************************************************************************/
  protected void getInvalidEdgeIDSetPartitioned(HConnection[] connections,
                                                Set<Long> invalidEdgeIds,
                                                int startSplitID,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    HTable hTable = null;
    
    try
    {
      ms_log.debug("getInvalidEdgeIDSetPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("getInvalidEdgeIDSetPartitioned: #splits per region ", 
                     iSplitsPerReg);
        ms_log.debug("getInvalidEdgeIDSetPartitioned: scan caching size ", 
                     iCachingSize);
      }
      
      // Same range partitioning as for vertices, applied to the edge table's regions.
      hTable = new HTable(m_conf, getEdgeTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", 
                                                               regionsStartKeys[idx]));
          ms_log.debug("getInvalidEdgeIDSetPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", 
                                                               regionsEndKeys[idx]));
        }
        
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: found " + baa.length,
                       "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("getInvalidEdgeIDSetPartitioned: add a split ", 
                         OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                         baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // look for invalid edges in parallel
      Thread[] threads = null;
      OracleInvalidEdgeIDWorker[] workers = null;

      byte[][] baa = baScans;

      threads = new Thread[baa.length - 1];
      workers = new OracleInvalidEdgeIDWorker[baa.length - 1];

      // start worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getInvalidEdgeIDSetPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        // No column family is added here, so the scan reads every family of the edge rows.
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("getInvalidEdgeIDSetPartitioned: get table from connection ", iLoop);

        HTableInterface hTableClone = connections[iLoop].
            getTable(getEdgeTabName());
        // Besides its key range, each worker gets the full vertex ID set and the family and
        // qualifiers it needs to read an edge's endpoints.
        OracleInvalidEdgeIDWorker elementCounterWorker =
            new OracleInvalidEdgeIDWorker(hTableClone, 
                                          scan, 
                                          iLoop, 
                                          getSaltSize(), 
                                          pl,
                                          new HashSet<Long>(),
                                          hsVertexIds,
                                          ms_baEdgeSndIndexColFamily, 
                                          EDGE_INVERTEX, 
                                          EDGE_OUTVERTEX);
        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, 
                                    elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // collect the invalid edge IDs from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Merged only after every started worker has been joined.
          invalidEdgeIds.addAll(workers[idx].getInvalidEdgeIds());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      // close the edge table
      quietlyClose(hTable);
    }
  }

  /**
   * Lower-cased simple class name plus graph name, for example "oraclepropertygraph with name g".
   */
  @Override
  public String toString()
  {
    ms_log.debug("toString: starts");
    return this.getClass().getSimpleName().toLowerCase() + 
          " with name " + getGraphName();
  }

  /**
   * Sums per-batch counts into a long. Batches run one after another, each using up to dop
   * threads.
   */
  @Override
  public long countVertices (int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    long lCountVertices = 0L;
    
    // A non-positive dop is replaced by 4 instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("countVertices: dop cannot be smaller than 1," ,
                   "use default (" + 4 + ")");
      dop = 4;
    }
    
    try
    {
      try
      {
        ms_log.debug("countVertices: get connections array");
        // get connections
        connections = new HConnection[dop];
        
        // Connections are opened once and shared by all batches; the finally block closes them.
        for (int idx = 0; idx < dop; idx++)
        {
          // create and opens an HBase table connection
          Configuration confClone = new Configuration(getConfiguration());
          connections[idx] = HConnectionManager.createConnection(confClone);
        }
        
        if (ms_bDebug)
        {
          ms_log.debug("countVertices: count elements using parallel ", 
                      "execution");
        }
        
        int partitionNum = getVertexTableSplits();
        if (ms_bShowProgress)
          ms_log.debug("countVertices: number of partitions " + partitionNum);
        
        // Count elements in every partition parallel.
        int invokeNum = (int)Math.ceil((double)partitionNum / (double)dop);
        if (ms_bShowProgress)
          ms_log.debug("countVertices: number of invocations " + invokeNum);
        
        for(int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.debug("countVertices: invocation " + i);

          int startSplitID = i * dop;
          
          if(i == invokeNum-1)
          {
            // Count the size of the last batch
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug)
              ms_log.debug("countVertices: reduce number of connections to ", 
                           numConns);

            // Passing only numConns connections limits the last batch to the splits that remain.
            HConnection[] cInvokeArray = new HConnection[numConns];
            
            for(int j = 0; j < numConns; j++)
              cInvokeArray[j] = connections[j];
            
            lCountVertices += countVerticesPartitioned(cInvokeArray, 
                                                       startSplitID,
                                                       pl);
          }
          else
          {
            lCountVertices += countVerticesPartitioned(connections, 
                                                       startSplitID,
                                                       pl);
          }            
        }
        
        return lCountVertices;
      }
      catch (Exception e)
      {
        // On any failure the partial count is dropped and the error is rethrown wrapped.
        ms_log.error("countVertices: operation not completed, exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /****************************************************************************
   * This is a partitioned version of countVertices
   * </p>
   * @param  HConnection[] to use
   * @param  int start split id
   * @param  progress listener
   * @return long count of elements
   ****************************************************************************/
  protected long countVerticesPartitioned(HConnection[] connections, 
                                          int startSplitID,
                                          ProgressListener pl)
  {
    long lCountVertices = 0L;
    HTable hTable = null;
    
    try
    {
      ms_log.debug("countVerticesPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("countVerticesPartitioned: #splits per region ", 
                     iSplitsPerReg);
        ms_log.debug("countVerticesPartitioned: scan caching size ", 
                     iCachingSize);
      }
      
      // Both flushes above run before the table is opened, so the scans start only after them.
      hTable = new HTable(m_conf, getVertexTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // With 4 splits per region, startSplitID 8 and iDop 2, regions 2 to 2 are visited.
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", 
                        regionsStartKeys[idx]));
          ms_log.debug("countVerticesPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", 
                        regionsEndKeys[idx]));
        }
        
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: found " + baa.length,
                       "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          // Inclusive, so the boundary at startSplitID + iDop is kept as the stop row of the last
          // range.
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("countVerticesPartitioned: add a split ", 
                         OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                         baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        // The last region's end key closes the final range when too few split boundaries remain.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // count vertices in parallel
      Thread[] threads = null;
      OracleCounterWorker[] counters = null;

      byte[][] baa = baScans;

      // count all vertices
      threads = new Thread[baa.length - 1];
      // One slot per possible range; slots for ranges never started stay null.
      counters = new OracleCounterWorker[baa.length - 1];

      // start counting worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("countVerticesPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        // Only the vertex family is requested. Rows with no cells in it are not returned, so they
        // are not counted.
        scan.addFamily(ms_baVertexColFamily);

        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("countVerticesPartitioned: get table from connection ", iLoop);

        // Each counting thread reads through its own connection's table.
        HTableInterface hTableClone = connections[iLoop].
            getTable(getVertexTabName());
        OracleCounterWorker elementCounterWorker =
            new OracleCounterWorker(hTableClone, scan, iLoop, pl);
        counters[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, 
                                    elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("countVerticesPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // Add up counts from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Summed after every join, so each worker's count is final when it is read.
          lCountVertices += counters[idx].getCount();
        }
      }
      return lCountVertices;
    }
    catch (Throwable t)
    {
      // Catches Throwable, unlike the other partitioned methods, so errors as well as exceptions
      // come out wrapped.
      throw new OraclePropertyGraphException("countVerticesPartitioned: ", t);
    }
    finally
    {
      // close the vertex table
      quietlyClose(hTable);
    }
  }

}
