package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import org.apache.hadoop.hbase.filter.Filter;

/**
 * Implementation of property graph for HBase graph database
 * 
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  /** Log */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  
  /** If debug message should be logged */
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /** If want to display progress information */
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  /** Configuration */
  private Configuration m_conf = null;

  /** the column family in the vertex table for regular properties, encoded into bytes */
  final static byte[]  ms_baVertexColFamily  = HBaseCommon.ms_baVertexColFamily;

  /** the column family in the edge table for regular properties, encoded into bytes */
  final static byte[]  ms_baEdgeColFamily  = HBaseCommon.ms_baEdgeColFamily;

  /** Column prefix for property key-value in vertex table as byte array */
  final static byte[] ms_baVertexColPreKV = HBaseCommon.ms_baVertexColPreKV;

  /** Column prefix for property key-value in edge table as byte array */
  final static byte[] ms_baEdgeColPreKV = HBaseCommon.ms_baEdgeColPreKV;

  /**
   * This applies the callback's DELETE action to every vertex, dop partitions at a time. Each
   * partition has its own thread and its own graph instance.
   */
  @Override
  public void removeAttributeFromAllVertices(VertexOpCallback voc,
    boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    HConnection[] connections = null;

    // A null callback makes the whole call a no-op, and no connections are opened.
    if (voc == null)
    {
      ms_log.debug(
          "removeAttributeFromAllVertices: OpCallback is null, do nothing");
      return;
    }

    // A dop of zero or a negative dop falls back to 4 connections.
    if (dop <= 0)
    {
      ms_log.debug(
          "removeAttributeFromAllVertices: dop cannot be smaller than 1,",
              "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("removeAttributeFromAllVertices: get connections array");

      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug(
          "removeAttributeFromAllVertices: get elements using parallel ",
            "execution");
      }

      Iterable<Vertex>[] itElemsArray = null;

      int partitionNum = getVertexTableSplits();

      if (ms_bShowProgress)
        ms_log.debug(
          "removeAttributeFromAllVertices: number of partitions " +
            partitionNum);

      // Partitions are processed dop at a time. Example: 10 partitions with dop 4 give ceil(10/4)
      // = 3 invocations, starting at split IDs 0, 4 and 8. When there are 0 partitions, the loop
      // does not run.
      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "removeAttributeFromAllVertices: number of invocations " + invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "removeAttributeFromAllVertices invocation " + i);

        int startSplitID = i * dop;

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          // This is the count of partitions left, from 1 to dop. Example: 10 - 8 = 2. Only the
          // first numConns connections are reused.
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
                "removeAttributeFromAllVertices: reduce number of connections to ",
                numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];

          itElemsArray = getVerticesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
          itElemsArray = getVerticesPartitioned(connections,
            skipStoreToCache, startSplitID, true);

        // start threads
        if (ms_bDebug)
          ms_log.debug(
              "removeAttributeFromAllVertices: generate threads to retrieve elements from iterable array of size " +
                  itElemsArray.length);
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          // Allocate an iterator
          @SuppressWarnings("unchecked")
          OracleVertexIteratorImpl itElems =
              ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // The graph instance belongs to this partition's iterator. Marking it persistent keeps
          // its changes until the commit below.
          opgs[idx] = itElems.getPropertyGraph();
          // mark the associated OPG to persistent OPG
          opgs[idx].setTransientPropertyGraphInstance(false);

          OracleVertexWorker elementWorker = new OracleVertexWorker(itElems,
              idx, voc, OracleVertexWorker.Action.DELETE, pl);

          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();

          if (ms_bShowProgress)
            ms_log.debug(
                "addAttributeToAllVertices: start worker thread " + idx);
        }

        // Commit only after every worker has joined, so each instance commits all of its
        // partition's deletions.
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
            threads[idx].join();
        }
        for (int idx = 0; idx < opgs.length; idx++)
        {
          if ((opgs[idx] != null))
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    }
    catch(InterruptedException e)
    {
      ms_log.error(
          "removeAttributeFromAllVertices: operation not completed, exception is ",
          e);
    }
    catch(Exception e)
    {
      ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // This runs on every exit, so the dop connections are released even when an invocation
      // fails.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

  /**
   * Get the property keys used by vertices extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, Set<String> propertyNames,
      ProgressListener pl)
  {
    // The boolean selects which collection is filled. Here it is false, so only the name set is
    // used.
    return getPropertyNames(dop, timeout, propertyNames, null,
        false, Vertex.class, pl);
  }

  /**
   * Get the property keys and types used by vertices extensively. 
   * The timeout in seconds is specified as an input argument. 
   * Keep in mind that the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames - map of name-type pairs
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, Map<String, Class> propertyNames,
      ProgressListener pl)
  {
    // The boolean is true here, so only the name-to-type map is filled.
    return getPropertyNames(dop, timeout, null, propertyNames,
        true, Vertex.class, pl);
  }

  /**
   * Get the property keys used by edges extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Set<String> propertyNames,
    ProgressListener pl)
  {
    return getPropertyNames(dop, timeout, propertyNames, null,
        false, Edge.class, pl);
  }
  
  /**
   * Get the property keys and types used by edges extensively. 
   * The timeout in seconds is specified as an input argument. 
   * Keep in mind that the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames - map of name-type pairs
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Map<String, Class> propertyNames,
      ProgressListener pl)
  {
    return getPropertyNames(dop, timeout, null, propertyNames,
        true, Edge.class, pl);
  }
  
  /**
   * Get the property keys from elements extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @param propertyNamesMap
   * @param buildClassMap
   * @param elementClass
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  protected <T extends Element> int getPropertyNames(int dop, int timeout,
    Set<String> propertyNames, Map<String, Class> propertyNamesMap,
    boolean buildClassMap, Class<T> elementClass, ProgressListener pl)
  {
    long lStartTime = 0L;
    long lDeadline = 0L;
    
    HConnection[] connections = null;

    // A negative timeout is treated like 0, which means no deadline.
    if (timeout < 0)
    {
      ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout = 0;
    }
    
    // Only the collection matching buildClassMap is required. The other one may be null.
    if (!buildClassMap && propertyNames == null ||
        buildClassMap && propertyNamesMap == null)
    {
      throw new IllegalArgumentException("Input argument propertyNames must not be NULL");
    }
    
    lStartTime = System.currentTimeMillis();
    // lDeadline stays 0 when there is no timeout. The later checks rely on that to skip the
    // deadline test.
    if (timeout > 0)
      lDeadline = lStartTime + timeout * 1000;
    
    if (dop <= 0)
    {
      ms_log.warn("getPropertyNames: dop cannot be smaller than 1," +
        "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("getPropertyNames: get connections array");
  
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }
  
      if (ms_bDebug)
      {
        ms_log.debug(
          "getPropertyNames: get properties using parallel ",
            "execution");
      }
  
      int partitionNum;
      // Any class other than a Vertex type is treated as an edge, and the edge table's split count
      // is used.
      if (Vertex.class.isAssignableFrom(elementClass))
        partitionNum = getVertexTableSplits();
      else
        partitionNum = getEdgeTableSplits();
  
      if (ms_bShowProgress)
        ms_log.debug(
          "getPropertyNames: number of partitions " +
            partitionNum);
  
      // This uses the same batching as removeAttributeFromAllVertices. Example: 10 partitions with
      // dop 4 give 3 invocations, and the last uses 2 connections.
      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "getPropertyNames: number of invocations " + invokeNum);
  
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "getPropertyNames: invocation " + i);
  
        int startSplitID = i * dop;
  
        // Need to check timeout
        if (timeout > 0)
        {
          // The deadline is checked only between invocations here and between worker starts in
          // getPropertyNamesPartitioned, so a running scan can overrun it.
          if (System.currentTimeMillis() > lDeadline)
            throw new PropertyNamesTimeoutException();
        }
        
        // These are fresh per invocation and merged only after the invocation finishes. A timeout
        // thrown during an invocation therefore keeps the names from earlier invocations but drops
        // that one's partial results.
        Set<String> propertyNamesTemp = new HashSet<String>();
        Map<String, Class> propertyNamesMapTemp = new HashMap<String, Class>();

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
              "getPropertyNames: reduce number of connections to " + numConns);
  
          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];
  
          // get property names
          getPropertyNamesPartitioned(cInvokeArray, propertyNamesTemp,
            propertyNamesMapTemp , buildClassMap, elementClass, lStartTime,
            lDeadline, startSplitID, pl);
        }
        else
          // get property names
          getPropertyNamesPartitioned(connections, propertyNamesTemp,
            propertyNamesMapTemp, buildClassMap, elementClass,
            lStartTime, lDeadline, startSplitID, pl);
        
        // Aggregate the results
        if (!buildClassMap)
          propertyNames.addAll(propertyNamesTemp);
        else
          propertyNamesMap.putAll(propertyNamesMapTemp);
      }
    }
    catch(PropertyNamesTimeoutException e)
    {
      ms_log.debug("getPropertyNames: timeout exceeded return incomplete ");
      return 0;
    }
    catch(Exception e)
    {
      ms_log.error("getPropertyNames: operation not completed, exception is ",
          e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // This also runs on the timeout return path, so connections are closed before 0 is returned.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    
    return 1;
  }

  /**
   * Get property names by scanning the vertex or the edge tables
   * partition by partition in parallel. One thread handles one partition.
   * 
   * @param connections
   * @param propertyNames
   * @param propertyNamesMap
   * @param buildClassMap
   * @param elementClass
   * @param lStartTime
   * @param lDeadline
   * @param startSplitID
   */
  protected <T extends Element> void getPropertyNamesPartitioned(HConnection[] connections,
    Set<String> propertyNames, Map<String, Class> propertyNamesMap, boolean buildClassMap,
    Class<T> elementClass, long lStartTime, long lDeadline, int startSplitID, ProgressListener pl)
  {
    HTable hTable = null;

    try
    {
      ms_log.debug("getPropertyNamesPartitioned: start, flush updates before look up");

      // Flush all pending updater operations
      flushUpdates();
      // Flush all pending HBase commits
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug(
            "getPropertyNamesPartitioned: #splits per region ",
            iSplitsPerReg);

        ms_log.debug(
            "getPropertyNamesPartitioned: scan caching size ",
            iCachingSize);
      }

      byte[] baColPreKV;
      String tableName;
      byte[] baColFamily;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        tableName = getVertexTabName();
        baColFamily = ms_baVertexColFamily;
        baColPreKV = ms_baVertexColPreKV;
      }
      else
      {
        tableName = getEdgeTabName();
        baColFamily = ms_baEdgeColFamily;
        baColPreKV = ms_baEdgeColPreKV;
      }
      // This table handle is used only to read region boundaries. The workers read through their
      // own connections.
      hTable = new HTable(m_conf, tableName);

      /* Get all regions in HBase table corresponding to this property graph table,
       * if numSplitsPerRegion !=1, then we need to scan blockings inside regions
       * and scan the corresponding # of connections at one pass
       */
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      // calculate which region to start/end scanning and how many connections
      // to invoke
      // keep in mind the upper bounds, iEndRegion can only be
      // ((startSplitID+iDop)/getNumSplitPerRegion(), because iDop connections
      // have to be matched with splits
      int iDop = connections.length;
      // Region indexes follow from split IDs because each region holds getNumSplitsPerRegion()
      // splits.
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // Example: with 2 splits per region, startSplitID 4 and iDop 4, regions 2 to 4 are visited,
      // since (4+4)/2 = 4. Region 4 is needed because the boundary of global split 8 is the stop
      // row of the last worker.
      int iEndRegion = (startSplitID+iDop)/getNumSplitsPerRegion();

      // collect the split boundaries of the scans; the last boundary is
      // padded with the end key of the last region when needed
      byte[][] baScans = new byte[iDop+1][];
      int iIdxbaScan = 0;
      // walk through each region and figure out splits to be included
      for(int idx = 0 ; idx < regionsStartKeys.length; idx++)
      {
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        
        if (ms_bDebug)
        {
          ms_log.debug("getPropertyNamesPartitioned: work on region " + idx + " ",
              OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getPropertyNamesPartitioned: work on region " + idx + " ",
              OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }

        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
          OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
          getNumSplitsPerRegion());

        if (ms_bDebug)
          ms_log.debug("getPropertyNamesPartitioned: found " + baa.length, 
              "splits in this region ");
        
        // The global split index is idx*getNumSplitsPerRegion()+j. Indices from startSplitID to
        // startSplitID+iDop inclusive are kept, which is at most iDop+1 boundaries, and so fits in
        // baScans. The extra boundary is the start of the next invocation's first split.
        for (int j = 0; j < baa.length-1; j++)  // collect splits except the last one
        {
          // skip split that has been covered by another worker
          if (idx*getNumSplitsPerRegion()+j < startSplitID)
            continue;
          // stop if have gone beyond required split
          if (idx*getNumSplitsPerRegion()+j > startSplitID+iDop)
            break;
          
          if (ms_bDebug)
          {
            ms_log.debug("getPropertyNamesPartitioned: add a split ",
                OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }
      }
      // pad the last split to be the endkey of this last region
      if (iIdxbaScan <= iDop)
      {
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
        {
          ms_log.debug(
            "getPropertyNamesPartitioned: padded split ",
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      byte[][] baa = baScans;    
      
      // start threads that scan one range from the baa byte array
      Thread[] threads = new Thread[baa.length-1];
      OraclePropertyNamesWorker[] workers = new OraclePropertyNamesWorker[baa.length-1];
      for (int iLoop = 0; iLoop < iIdxbaScan-1; iLoop++)
      {
        // Check timeout
        if (lDeadline > 0)
        {
          if (System.currentTimeMillis() > lDeadline)
          {
            try
            {
              // This propagates out of getPropertyNamesPartitioned, because only
              // InterruptedException and IOException are caught there. getPropertyNames turns it
              // into a return value of 0.
              throw new PropertyNamesTimeoutException();  
            }
            finally
            {
              // close the table if timeout happened
              quietlyClose(hTable);
            }
          }
        }

        /* start multiple threads to handle multiple splits, one connection
         * per split
         */
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        // setup scan to be passed on to a worker
        Scan scan = new Scan();
        
        if (ms_bDebug)
        {
          ms_log.debug(
              "getPropertyNamesPartitioned: split " + iLoop + " ",
              OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug(
              "getPropertyNamesPartitioned: split " + iLoop + " ",
              OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        // The start row is inclusive and the stop row is exclusive, so adjacent ranges sharing a
        // boundary never read a row twice.
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        // only need those key-value pairs
        scan.addFamily(baColFamily);
        scan.setCaching(iCachingSize);

        // add this filter to skip all columns except for k-v pairs
        Filter filterKey = new ColumnPrefixFilter(baColPreKV);
        scan.setFilter(filterKey);

        if (ms_bDebug)
          ms_log.debug(
              "getPropertyNamesPartitioned: get table from connection ",
              iLoop);
        
        // iLoop is below iIdxbaScan-1, which is at most iDop, so every worker has its own
        // connection.
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OraclePropertyNamesWorker elementCounterWorker =
            new OraclePropertyNamesWorker(hTableClone,
              scan, iLoop, baColPreKV[0], pl, new HashSet<String>(),
              new HashMap<String, Class>(), buildClassMap,
              lStartTime, lDeadline);

        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, elementCounterWorker.getName());

        threads[iLoop].start();

        if (ms_bShowProgress)
          ms_log.debug(
              "getPropertyNamesPartitioned: start worker thread " + iLoop);
      }
      
      // sequentially wait for all scan threads here
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }

      // aggregate the results for all scan threads here
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          if (!buildClassMap)
            propertyNames.addAll(workers[idx].getPropertyNames());
          else
            propertyNamesMap.putAll(workers[idx].getPropertyNamesMap());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      quietlyClose(hTable);
    }
  }

  /**
   * Get the set of vertex IDs
   * 
   * @param dop
   * @return vertex IDs
   */
  @Override
  public Set<Long> getVertexIDSet(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    Set<Long> hsVertexIds = new HashSet<Long>();

    if (dop <= 0)
    {
      ms_log.debug("getVertexIDSet: dop cannot be smaller than 1,",
        "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug(
          "getVertexIDSet: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] =
          HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug(
          "getVertexIDSet: count elements using parallel ",
            "execution");
      }

      int partitionNum = getVertexTableSplits();

      if (ms_bShowProgress)
        ms_log.debug(
          "getVertexIDSet: number of partitions " + 
            partitionNum);

      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "getVertexIDSet: number of invocations " + invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "getVertexIDSet: invocation " + i);

        int startSplitID = i * dop;

        // Each invocation fills its own set, and the set is merged only after that invocation
        // succeeds.
        Set<Long> hsCurrentVertexIds = new HashSet<Long>();

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
              "getVertexIDSet: reduce number of connections to ",
              numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];

          // get vertex IDs
          getVertexIDSetPartitioned(cInvokeArray, hsCurrentVertexIds,
            startSplitID, pl);
        }
        else
          // get vertex IDs
          getVertexIDSetPartitioned(connections, hsCurrentVertexIds,
            startSplitID, pl);

        // Aggregate the results
        hsVertexIds.addAll(hsCurrentVertexIds);
      }
    }
    catch(Exception e)
    {
      ms_log.error(
          "getVertexIDSet: operation not completed, exception is ",
        e);
      // Any failure discards IDs already collected, and the caller gets an exception instead of a
      // partial set.
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsVertexIds;
  }
}
