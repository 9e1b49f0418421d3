package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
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
 * HBase-backed property graph. The count, min-ID and max-ID operations below split a table into
 * fixed key ranges and run one worker thread per range, each on its own connection.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log = SimpleLog.getLog (OraclePropertyGraph.class);
  static boolean   ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress (); //show progress in the log file

  private Configuration m_conf = null;

  static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily; //column family for vertex table
  static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily; //column family for edge table

  @Override
  public long countEdges(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    long lCountEdges = 0;

    // A non-positive degree of parallelism falls back to 4 connections instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("countEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("countEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Each connection is created from its own copy of the graph configuration. All dop
        // connections are reused by every batch and closed in the finally block.
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("countEdges: count elements using parallel ", "execution");
      int partitionNum = getEdgeTableSplits ();
      if (ms_bShowProgress) ms_log.debug("countEdges: number of partitions " + partitionNum);
      // Splits are handled dop at a time. For example, 10 splits with dop 4 give 3 invocations
      // starting at splits 0, 4 and 8. With 0 splits no invocation runs and 0 is returned.
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("countEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("countEdges: invocation " + i);
        int startSplitID = i * dop;
        // The last batch may hold fewer splits than dop (10 - 8 = 2 in the example above), so only
        // the first numConns connections are handed over. The partitioned method sizes its work by
        // the number of connections it receives.
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("countEdges: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lCountEdges += countEdgesPartitioned (cInvokeArray, startSplitID, pl);
        } else {
            lCountEdges += countEdgesPartitioned (connections, startSplitID, pl);
        }
      }
    }
    catch (Exception e)
    {
      ms_log.error("countEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }

    return lCountEdges;
  }

  /**
   * Counts edges in splits startSplitID through startSplitID + connections.length - 1, using one
   * thread per connection. The caller owns and closes the connections.
   */
  protected long countEdgesPartitioned (HConnection[] connections, int startSplitID, ProgressListener pl)
  {
    long lCountEdges = 0;
    HTable hTable = null;

    try
    {
      ms_log.debug("countEdgesPartitioned: start, flush updates before look up");
      // Pending updates and HBase commits are flushed first so the scans see them.
      flushUpdates ();
      flushHbaseCommits ();
      int iSplitsPerReg = getNumSplitsPerRegion ();
      int iCachingSize = getScanCachingSize ();

      if (ms_bDebug)
      {
        ms_log.debug("countEdgesPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("countEdgesPartitioned: scan caching size ", iCachingSize);
      }
      hTable = new HTable (m_conf, getEdgeTabName());

      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();
      // find the start key and end key of this batch
      int iDop = connections.length;
      // Global split i lies in region i / splitsPerRegion. With 4 splits per region, startSplitID
      // 4 and 4 connections, regions 1 and 2 are visited. Region 2 supplies only split 8, as the
      // closing boundary.
      int iStartRegion = startSplitID / getNumSplitsPerRegion ();
      int iEndRegion = (startSplitID + iDop) / getNumSplitsPerRegion ();
      // find the split points
      // find how many splits we need
      // dop + 1, the extra one is for end key
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx >= iStartRegion)
        {
          if (idx > iEndRegion) break;
          if (ms_bDebug)
          {
            ms_log.debug("countEdgesPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
            ms_log.debug("countEdgesPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
          }
          // The result holds this region's boundaries including both endpoints. Only baa.length -
          // 1 of them are taken, because the last one is the region's end key.
          byte[][] baa =  OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
                           OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
                           OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion ());
          if (ms_bDebug) ms_log.debug("countEdgesPartitioned: found " + baa.length, "splits in this region ");
          for (int j = 0; j < baa.length-1; j++)
          {
             // idx * splitsPerRegion + j is the global split number. Boundaries startSplitID
             // through startSplitID + iDop are kept, which is at most iDop + 1 and fits baScans.
             if (idx * getNumSplitsPerRegion () + j < startSplitID)
               continue;
             else if (idx * getNumSplitsPerRegion() + j > startSplitID + iDop)
               break;
             else
             {
               if (ms_bDebug)
                 ms_log.debug("countEdgesPartitioned: add a split ",
                              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
               baScans[iIdxbaScan] = baa[j];
               iIdxbaScan++;
             }
          }
        }
      }
      // A batch that reaches the end of the table collects too few boundaries. For example, 3
      // regions of 4 splits with startSplitID 8 yield only boundaries 8 to 11, so the table's last
      // end key becomes the closing boundary.
      if (iIdxbaScan <= iDop)
      {
        // make sure the last key is included in the scan
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
          ms_log.debug("countEdgesPartitioned: padded split ",
                       OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      // The arrays are sized for iDop ranges, but only iIdxbaScan - 1 threads start. Unused slots
      // stay null and are skipped below.
      Thread[] threads = new Thread[baa.length-1];
      OracleCounterWorker[] counters = new OracleCounterWorker[baa.length-1];
      for (int iLoop=0;iLoop<iIdxbaScan-1;iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        Scan scan = new Scan ();
        // fill up the scan
        if (ms_bDebug)
        {
          ms_log.debug("countEdgesPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("countEdgesPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        scan.setStartRow (baStartKey);
        scan.setStopRow (baEndKey);
        scan.addFamily (ms_baEdgeColFamily);
        scan.setCaching(iCachingSize);
        if (ms_bDebug) ms_log.debug("countEdgesPartitioned: get table from connection ", iLoop);
        // Each worker scans through a table handle from its own connection, so the threads share
        // no HTable.
        HTableInterface hTableClone = connections[iLoop].getTable(getEdgeTabName());
        OracleCounterWorker elementCounterWorker = new OracleCounterWorker (hTableClone, scan, iLoop, pl);
        counters[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread (elementCounterWorker, elementCounterWorker.getName ());
        threads[iLoop].start ();
        if (ms_bShowProgress) ms_log.debug("countEdgesPartitioned: start worker thread " + iLoop);
      }
      // sync all threads
      for (int idx=0;idx<threads.length;idx++)
      {
        // Joining before reading also makes each worker's result visible to this thread.
        if (threads[idx] != null)
          threads[idx].join();
      }
      // sum up the results
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
          lCountEdges += counters[idx].getCount ();
      }
    }
    catch (Throwable t)
    {
      // Any Throwable, including an interrupted join or a failure while starting workers, is
      // wrapped in OraclePropertyGraphException.
      throw new OraclePropertyGraphException( "countEdgesPartitioned: ", t );
    }
    finally
    {
      // hTable is used only to read region boundaries; the workers' tables come from the
      // connections.
      quietlyClose ( hTable );
    }
    return lCountEdges;
  }

    @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    return getMinElementID (Parameters.getInstance().getDOP (), pl, Vertex.class);
  }

    @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    return getMinElementID (Parameters.getInstance().getDOP (), pl, Edge.class);
  }
  /**
   * Uses the same batching as countEdges, over the vertex or edge table chosen by elementClass.
   * Returns Long.MAX_VALUE when the table has no splits.
   */
  private <T extends Element> long getMinElementID (int dop, ProgressListener pl, Class<T> elementClass)
  {
    HConnection[] connections = null;
    long lMinElementID = Long.MAX_VALUE;

    if (dop <= 0)
    {
      ms_log.debug("getMinElementID: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("getMinElementID: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("getMinElementID: count elements using parallel ", "execution");
      int partitionNum = 0;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        partitionNum = getVertexTableSplits();
      }
      else
      {
        partitionNum = getEdgeTableSplits();
      }
      if (ms_bShowProgress) ms_log.debug("getMinElementID: number of partitions " + partitionNum);
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("getMinElementID: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("getMinElementID: invocation " + i);
        int startSplitID = i * dop;
        long lElementID = Integer.MAX_VALUE;
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("getMinElementID: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lElementID = getMinElementIDPartitioned (cInvokeArray, startSplitID, pl, elementClass);
        } else {
            lElementID = getMinElementIDPartitioned (connections, startSplitID, pl, elementClass);
        }
        // Batch results are merged by keeping the smaller value.
        if (lElementID < lMinElementID)
          lMinElementID = lElementID;
      }
    }
    catch (Exception e)
    {
      ms_log.error("getMinElementID: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }
    return lMinElementID;
  }

  /**
   * Starts from Long.MAX_VALUE so that any worker result replaces it. The value stays unchanged if
   * no worker runs.
   */
  protected <T extends Element> long getMinElementIDPartitioned(HConnection[] connections, int startSplitID,
                                      ProgressListener pl, Class<T> elementClass)
  {
    long lMinElementID = Long.MAX_VALUE;
    HTable hTable = null;
    try
    {
      ms_log.debug("getMinElementIDPartitioned: start, flush updates before look up");
      flushUpdates ();
      flushHbaseCommits ();
      int iSplitsPerReg = getNumSplitsPerRegion ();
      int iCachingSize = getScanCachingSize ();

      if (ms_bDebug)
      {
        ms_log.debug("getMinElementIDPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("getMinElementIDPartitioned: scan caching size ", iCachingSize);
      }
      String tableName = null;
      // The vertex table is used for Vertex and its subtypes; any other element class scans the
      // edge table.
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        tableName = getVertexTabName();
      }
      else
      {
        tableName = getEdgeTabName();
      }
      hTable = new HTable (m_conf, tableName);

      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();
      //
      // find the start key and end key of this batch
      int iDop = connections.length;
      int iStartRegion = startSplitID / getNumSplitsPerRegion ();
      int iEndRegion = (startSplitID + iDop) / getNumSplitsPerRegion ();
      // find the split points
      // find how many splits we need
      // dop + 1, the extra one is for end key
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx >= iStartRegion)
        {
          if (idx > iEndRegion) break;
          if (ms_bDebug)
          {
            ms_log.debug("getMinElementIDPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
            ms_log.debug("getMinElementIDPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
          }
          byte[][] baa =  OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
                           OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
                           OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion ());
          if (ms_bDebug) ms_log.debug("getMinElementIDPartitioned: found " + baa.length, "splits in this region ");
          for (int j = 0; j < baa.length-1; j++)
          {
             if (idx * getNumSplitsPerRegion () + j < startSplitID)
               continue;
             else if (idx * getNumSplitsPerRegion() + j > startSplitID + iDop)
               break;
             else
             {
               if (ms_bDebug)
                 ms_log.debug("getMinElementIDPartitioned: add a split ",
                              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
               baScans[iIdxbaScan] = baa[j];
               iIdxbaScan++;
             }
          }
        }
      }
      // Pads the closing boundary exactly as countEdgesPartitioned does for a batch at the end of
      // the table.
      if (iIdxbaScan <= iDop)
      {
        // make sure the last key is included in the scan
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
          ms_log.debug("getMinElementIDPartitioned: padded split ",
                       OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      Thread[] threads = new Thread[baa.length-1];
      OracleMinIDWorker[] counters = new OracleMinIDWorker[baa.length-1];
      for (int iLoop=0;iLoop<iIdxbaScan-1;iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        Scan scan = new Scan ();
        // fill up the scan
        if (ms_bDebug)
        {
          ms_log.debug("getMinElementIDPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getMinElementIDPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        scan.setStartRow (baStartKey);
        scan.setStopRow (baEndKey);
        // The column family must match the table picked from elementClass above.
        if (Vertex.class.isAssignableFrom(elementClass))
        {
          scan.addFamily (ms_baVertexColFamily);
        }
        else
        {
          scan.addFamily (ms_baEdgeColFamily);
        }
        scan.setCaching(iCachingSize);
        if (ms_bDebug) ms_log.debug("getMinElementIDPartitioned: get table from connection ", iLoop);
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OracleMinIDWorker elementMinIDWorker = new OracleMinIDWorker (hTableClone, scan, iLoop, getSaltSize(), pl);
        counters[iLoop] = elementMinIDWorker;
        threads[iLoop] = new Thread (elementMinIDWorker, elementMinIDWorker.getName ());
        threads[iLoop].start ();
        if (ms_bShowProgress) ms_log.debug("getMinElementIDPartitioned: start worker thread " + iLoop);
      }
      // sync all threads
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      // keep the smallest ID found by the workers
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
        {
          long lMinElementIDThr = counters[idx].getMinID ();
          if (lMinElementID > lMinElementIDThr)
            lMinElementID = lMinElementIDThr;
        }
      }
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException( "getMinElementIDPartitioned: ", t );
    }
    finally
    {
      quietlyClose ( hTable );
    }
    return lMinElementID;
  }

    @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    return getMaxElementID (Parameters.getInstance().getDOP (), pl, Vertex.class);
  }

    @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    return getMaxElementID (Parameters.getInstance().getDOP (), pl, Edge.class);
  }
  /**
   * Mirrors getMinElementID but keeps the largest ID. Returns Long.MIN_VALUE when the table has no
   * splits.
   */
  private <T extends Element> long getMaxElementID (int dop, ProgressListener pl, Class<T> elementClass)
  {
    HConnection[] connections = null;
    long lMaxElementID = Long.MIN_VALUE;

    if (dop <= 0)
    {
      ms_log.debug("getMaxElementID: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("getMaxElementID: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("getMaxElementID: count elements using parallel ", "execution");
      int partitionNum = 0;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        partitionNum = getVertexTableSplits();
      }
      else
      {
        partitionNum = getEdgeTableSplits();
      }
      if (ms_bShowProgress) ms_log.debug("getMaxElementID: number of partitions " + partitionNum);
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("getMaxElementID: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("getMaxElementID: invocation " + i);
        int startSplitID = i * dop;
        long lElementID = Integer.MIN_VALUE;
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("getMaxElementID: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lElementID = getMaxElementIDPartitioned (cInvokeArray, startSplitID, pl, elementClass);
        } else {
            lElementID = getMaxElementIDPartitioned (connections, startSplitID, pl, elementClass);
        }
        // Batch results are merged by keeping the larger value.
        if (lElementID > lMaxElementID)
          lMaxElementID = lElementID;
      }
    }
    catch (Exception e)
    {
      ms_log.error("getMaxElementID: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }
    return lMaxElementID;
  }

}
