package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;

/**
 * HBase-backed property graph: bulk row removal, per-element cache sizes, and parallel add/remove
 * of attributes over all vertices or edges, split into batches by table partition.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
   // ---------------------------------------------------------------------------
   // Static variables
   // ---------------------------------------------------------------------------
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Read once when the class loads, so a later change to the log level does not affect the guarded
   * debug blocks.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  // whether to show progress
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();


  // ---------------------------------------------------------------------------
  // Instance variables
  // HBase variables
  private HConnection m_hconn = null; 
  private HBaseIndexManager m_indexManager;
  /**
   * All five block cache sizes default to 128 * 1024 = 131072, and each setter restores that
   * default when given zero or a negative value.
   */
  private int m_vertexBlockCacheSize = 128 * 1024;
  private int m_vertexSndIndexBlockCacheSize = 128 * 1024;
  private int m_edgeBlockCacheSize = 128 * 1024;
  private int m_edgeSndIndexBlockCacheSize = 128 * 1024;
  private int m_luceneBlockCacheSize = 128 * 1024;

  // used in bulk updates
  private List<OracleElement> m_vecElements = new ArrayList<OracleElement>();

  // ---------------------------------------------------------------------------
  // get number of queued operations 
  // ---------------------------------------------------------------------------
  public long getOperationQueueSize()
   {
    // A null list counts as an empty queue.
    if (null != m_vecElements)
             return m_vecElements.size();
         else
         return 0;

   }

   // ---------------------------------------------------------------------------
   // delete operation - remove all rows from the given table
   // ---------------------------------------------------------------------------
   void removeAllRows(HTableInterface hti)
   {
    ms_log.debug("removeAllRows: flush updates before lookup");
    // flush all updates
    this.flushUpdates();
    // Queued updates and buffered HBase writes go out before the region scan starts, so rows they
    // add are scanned and removed as well.
    this.flushHbaseCommits();
    String szTableName;
    Set<HRegionInfo> ks;
    int iWorkerCount = 0;
    List<Thread> threads = new ArrayList<Thread>();
    try
    {
      ms_log.debug("removeAllRows: get rows from database");
      int iSplitsPerReg = this.getNumSplitsPerRegion();
      int iCachingSize = this.getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("removeAllRows: #splits per region ",
          iSplitsPerReg);
        ms_log.debug("removeAllRows: scan caching size ",
          iCachingSize);
      }

      
      szTableName = hti.getName().getNameAsString();

      // Every region of the table is cut into iSplitsPerReg scan ranges, and each range gets its
      // own worker thread.
      ks = this.getTableRegionsInfo(szTableName);

      // loop over all regions and create scan ranges
      for (HRegionInfo hri : ks)
      {
        if (ms_bDebug)
        {
          ms_log.debug("removeAllRows: Deal with region ",
            hri);
        }

        byte[] startKey = hri.getStartKey();
        byte[] endKey = hri.getEndKey();

        if (ms_bDebug)
        {
          ms_log.debug("removeAllRows: region ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", startKey));
          ms_log.debug("removeAllRows:: region ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", endKey));
          ms_log.debug("removeAllRows:: generate splits");

        }
        // use these end points to generate splits
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(startKey),
          OraclePropertyGraphUtils.bytesToHex(endKey),
          iSplitsPerReg);

        // generate ranges for look-up; worker gets one range of rows
        for (int iLoop = 0; iLoop < baa.length - 1; iLoop++)
        {
          // generate one scan range based on pairs of split range endpoints
          byte[] baStartKey = baa[iLoop];
          // Consecutive endpoints form one range, so n endpoints give n - 1 ranges. The stop row
          // of a Scan is exclusive, so a shared endpoint starts the next range and no row is
          // scanned twice.
          byte[] baEndKey = baa[iLoop + 1];

          Scan scan = new Scan();
          if (ms_bDebug)
          {
            ms_log.debug("removeAllRows: split "+iLoop+" ",
              OraclePropertyGraphUtils.byteArrayToStr("baSKey", baStartKey));
            ms_log.debug("removeAllRows: split "+iLoop+" ",
              OraclePropertyGraphUtils.byteArrayToStr("baEKey", baEndKey));
          }

          scan.setStartRow(baStartKey);
          scan.setStopRow(baEndKey);
          // Caching sets how many rows each round trip to the region server fetches.
          scan.setCaching(iCachingSize);

          // for each split's start row get a clone Htable
          HTableInterface hTableClone = this.m_hconn.getTable(szTableName);

          // use scan when generating the row keys
          OracleRowRemoverWorker worker =
              new OracleRowRemoverWorker(iWorkerCount, scan, hTableClone);
          // There is no cap on the thread count: it equals the total number of ranges over all
          // regions.
          Thread t = new Thread(worker, "remover-region-worker-" + iWorkerCount);

          threads.add(t);
          t.start();

          // increment remover index
          if (ms_bDebug)
          {
            ms_log.debug("removeAllRows: adding one more worker ",
              iWorkerCount);
          }
          iWorkerCount++;
        }
      }

      // Wait for threads to complete
      for (int idx = 0; idx < threads.size(); idx++)
      {
        // The method returns only after every worker has finished its range.
        threads.get(idx).join();
      }

    }
    catch (Throwable t)
    {
      // Any failure, including an interrupt during join, is wrapped. Threads that were already
      // started are not stopped here.
      throw new OraclePropertyGraphException("removeAllRows: ",
        t);
    }
  }

  /**
   * Created on the first call and reused after that.
   */
  @Override
  public HBaseIndexManager getOracleIndexManager()
  {
    if (this.m_indexManager == null)
    {
      ms_log.debug("getOracleIndexManager: initialize PropertyGraphIndex manager");

      this.m_indexManager = new HBaseIndexManager(this);

    }
    return this.m_indexManager;
  }

  @Override
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, 
  		Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  public void setVertexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_vertexBlockCacheSize = blockCSize;
    else
      this.m_vertexBlockCacheSize = 128 * 1024;
  }

  public void setVertexSndIndexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_vertexSndIndexBlockCacheSize = blockCSize;
    else
      this.m_vertexSndIndexBlockCacheSize = 128 * 1024;
  }

  public void setEdgeBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_edgeBlockCacheSize = blockCSize;
    else
      this.m_edgeBlockCacheSize = 128 * 1024;
  }

  public void setEdgeSndIndexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_edgeSndIndexBlockCacheSize = blockCSize;
    else
      this.m_edgeSndIndexBlockCacheSize = 128 * 1024;
  }

  public void setLuceneBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_luceneBlockCacheSize = blockCSize;
    else
      this.m_luceneBlockCacheSize = 128 * 1024;
  }

  public int getVertexBlockCacheSize()
  {
    return this.m_vertexBlockCacheSize;
  }

  public int getVertexSndIndexBlockCacheSize()
  {
    return this.m_vertexSndIndexBlockCacheSize;
  }

  public int getEdgeBlockCacheSize()
  {
    return this.m_edgeBlockCacheSize;
  }

  public int getEdgeSndIndexBlockCacheSize()
  {
    return this.m_edgeSndIndexBlockCacheSize;
  }

  public int getLuceneBlockCacheSize()
  {
    return this.m_luceneBlockCacheSize;
  }
  
  @Override
  public void addAttributeToAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	// Null until created, so the finally block can be handed null if creation never starts.
  	HConnection[] connections = null;

    if (voc == null)
    {
      ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      // A non-positive degree of parallelism falls back to 4 connections and at most 4 worker
      // threads per batch.
      ms_log.debug("addAttributeToAllVertices: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
    	// flush updates and hbase commits first
      this.flushUpdates();
      this.flushHbaseCommits();
      
      ms_log.debug("addAttributeToAllVertices: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        // Each slot gets its own connection built from a copy of the configuration. The
        // connections are reused by every batch below.
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllVertices: get elements using parallel ",
          "execution");
      }
      Iterable<Vertex>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getVertexTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllVertices: number of partitions " + partitionNum);
      // Partitions are handled in batches of dop. For example, 10 partitions with dop 4 give
      // ceil(2.5) = 3 batches starting at splits 0, 4 and 8. Zero partitions give no batches, and
      // nothing is read.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllVertices: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("addAttributeToAllVertices invocation " + i);
        // First partition index handled by this batch.
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ",
              numConns);
          }
          // The last batch may cover fewer partitions than dop. In the example, 10 - 8 = 2, so
          // only the first two connections are passed. This keeps the request within the table's
          // partition count.
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getVerticesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getVerticesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllVertices: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	// Assumes each iterable is an OracleVertexIterableImpl. Any other type throws
        	// ClassCastException, which the generic catch wraps.
        	OracleVertexIteratorImpl itElems = ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          // Each iterator carries its own graph instance. That instance is committed and shut down
          // below, after its worker ends.
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleVertexWorker elementWorker = new OracleVertexWorker(itElems, idx, voc, OracleVertexWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            // Slots stay null only if an earlier start threw, so the check skips them.
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		// The commit runs only after every thread in the batch has joined, so the workers'
        		// changes are complete before being written. Each batch commits before the next
        		// batch reads.
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt is logged and not rethrown, so the method returns normally. Clone instances
      // of the current batch are then neither committed nor shut down.
      ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
      // Other failures, including a failed commit, abort the remaining batches.
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	// Connections are closed on every exit from the try block, whether it succeeds or fails.
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /**
   * Same batching as addAttributeToAllVertices, over edge table partitions. For example, 7
   * partitions with dop 3 give batches at splits 0, 3 and 6, and the last batch uses 7 - 6 = 1
   * connection.
   */
  @Override
  public void addAttributeToAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	HConnection[] connections = null;

    if (eoc == null)
    {
      ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
    	// flush updates and hbase commits first
      this.flushUpdates();
      this.flushHbaseCommits();
      
      ms_log.debug("addAttributeToAllEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllEdges: get elements using parallel ",
          "execution");
      }
      Iterable<Edge>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getEdgeTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllEdges: number of partitions " + partitionNum);
      // Rounds up so a partial last batch is still processed.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("addAttributeToAllVertices invocation " + i);
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ",
              numConns);
          }
          // Only the first numConns connections are passed. The rest stay open until the finally
          // block.
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getEdgesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllEdges: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	// Assumes each iterable is an OracleEdgeIterableImpl.
        	OracleEdgeIteratorImpl itElems = ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleEdgeWorker elementWorker = new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		// Commits after all workers of the batch have joined.
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /**
   * Same batching as addAttributeToAllEdges, but the workers run the DELETE action.
   */
  @Override
  public void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	HConnection[] connections = null;

    if (eoc == null)
    {
      ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      ms_log.debug("removeAttributeFromAllEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("removeAttributeFromAllEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("removeAttributeFromAllEdges: get elements using parallel ",
          "execution");
      }
      Iterable<Edge>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getEdgeTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("removeAttributeFromAllEdges: number of partitions " + partitionNum);
      // Example: 5 partitions with dop 4 give 2 batches. The second batch starts at split 4 and
      // uses 1 connection.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("removeAttributeFromAllEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("removeAttributeFromAllVertices invocation " + i);
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("removeAttributeFromAllVertices: reduce number of connections to ",
              numConns);
          }
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getEdgesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("removeAttributeFromAllVertices: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	OracleEdgeIteratorImpl itElems = ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          // The DELETE action is handed to each worker along with the callback.
          OracleEdgeWorker elementWorker = new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.DELETE, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // Logged only, as in the add methods. The batch in progress is left uncommitted.
      ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

}
