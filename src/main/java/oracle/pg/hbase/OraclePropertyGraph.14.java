package oracle.pg.hbase;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.Iterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;

/**
 * OraclePropertyGraph represents a property graph in which all objects
 * are stored in an Hbase store.
 * 
 * <p>
 * Get an instance of OraclePropertyGraph from the static method getInstance
 * defined in this class.
 * </p>
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  protected final static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  private Configuration m_conf = null;
  static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily;
  private boolean m_bNumVTRegionsChanged = false;
  private boolean m_bNumEIRegionsChanged = false;

  /**
   * Finds the highest element ID in the vertex or edge table by scanning up to connections.length
   * consecutive splits from iStartSplitID in parallel, one worker thread and one connection per
   * split. Returns Integer.MIN_VALUE when no split is scanned. Any failure is wrapped in an
   * OraclePropertyGraphException.
   */
  protected <T extends Element> long getMaxElementIDPartitioned(
    HConnection[] 	connections,
    int iStartSplitID,
    ProgressListener pl,
    Class<T> elementClass)
  {
    long lMaxElementID = Integer.MIN_VALUE;
    HTable hTable = null;

    try
    {
      ms_log.debug("getMaxElementIDPartitioned: start, flush updates before look up");

      // Pending updates and buffered HBase commits are flushed first so the scan sees every
      // element written so far.
      flushUpdates();
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();
      if (ms_bDebug)
      {
        ms_log.debug("getMaxElementIDPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("getMaxElementIDPartitioned: scan caching size ", iCachingSize);
      }

      String tableName = null;

      if (Vertex.class.isAssignableFrom(elementClass)) 
        tableName = getVertexTabName();
      else
        tableName = getEdgeTabName();

      hTable = new HTable(m_conf, tableName);
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // Add all splits in the range into the split list

      int iStartRegion = iStartSplitID / getNumSplitsPerRegion();
      // Regions that can hold the wanted splits. With 4 splits per region, iStartSplitID 6 and 3
      // connections, regions 6/4 = 1 through 9/4 = 2 are visited.
      int iEndRegion = (iStartSplitID + iDop) / getNumSplitsPerRegion();
      // Holds at most iDop + 1 boundaries, which bound iDop scan ranges.
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;

      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx < iStartRegion) continue;
        if (idx > iEndRegion) break;

        if (ms_bDebug)
        {
          ms_log.debug("getMaxElementIDPartitioned: work on region " + idx + " ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getMaxElementIDPartitioned: work on region " + idx + " ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }

        // Get region scan boundaries
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
          OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion());

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: found " + baa.length, "splits in this region ");

        // Exclude endpoints for each split
        for (int j = 0; j < baa.length - 1; j++)
        {
          // The global split index is idx * splitsPerRegion + j. Only indices iStartSplitID
          // through iStartSplitID + iDop are kept, which is at most iDop + 1 entries and fits
          // baScans.
          if ((idx * getNumSplitsPerRegion() + j) < iStartSplitID) continue;
          if ((idx * getNumSplitsPerRegion() + j) > (iStartSplitID + iDop)) break;
            
          if (ms_bDebug)
            ms_log.debug("getMaxElementIDPartitioned: add a split ",
              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));

          // Add to splits array
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }
      }

      // Pad with the end key of the last region as the final boundary
      if (iIdxbaScan <= iDop)
      {
        // When fewer than iDop + 1 boundaries were collected, the table's last end key closes the
        // final range. That leaves fewer ranges and fewer workers than connections.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: padded split ",
            OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));

        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      // Sized for iDop workers. Slots past the started workers stay null, so the join and collect
      // loops skip null threads.
      Thread[] threads = new Thread[baa.length - 1];
      OracleMaxIDWorker[] counters=new OracleMaxIDWorker[baa.length - 1];

      // n boundaries give n - 1 ranges, each scanned from baa[iLoop] up to, but not including,
      // baa[iLoop + 1]. Adjacent ranges share a key without overlapping.
      for (int iLoop = 0; iLoop < iIdxbaScan-1; iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getMaxElementIDPartitioned: split " + iLoop + " ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getMaxElementIDPartitioned: split " + iLoop + " ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }

        scan.setStartRow(baStartKey); // Inclusive
        scan.setStopRow(baEndKey); // Exclusive

        if (Vertex.class.isAssignableFrom(elementClass)) 
          scan.addFamily(ms_baVertexColFamily);
        else
          scan.addFamily(ms_baEdgeColFamily);

        scan.setCaching(iCachingSize);

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: get table from connection ", iLoop);

        // Each worker gets its own table handle from its own connection, so worker iLoop needs
        // connections[iLoop].
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OracleMaxIDWorker elementMaxIDWorker = 
	  new OracleMaxIDWorker(hTableClone, scan, iLoop, getSaltSize(), pl); 
        counters[iLoop]=elementMaxIDWorker;
        threads[iLoop] = new Thread(elementMaxIDWorker, elementMaxIDWorker.getName());
        threads[iLoop].start();

        if (ms_bShowProgress)
          ms_log.debug("getMaxElementIDPartitioned: start worker thread " + iLoop);
      }

      // All workers are joined before any result is read, so getMaxID is only called on finished
      // workers.
      for (int idx = 0; idx < threads.length; idx++)
        if (threads[idx] != null)
          threads[idx].join();

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lMaxElementIDThr = counters[idx].getMaxID();

          if ( lMaxElementID < lMaxElementIDThr)
          {
            lMaxElementID = lMaxElementIDThr;
          }
        }
      }

      return lMaxElementID;
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException("getMaxElementIDPartitioned: ", t); 
    }
    finally
    {
      // hTable is only used to read region keys. It is closed whether or not the scan succeeds.
      quietlyClose(hTable); // Done with it
    }
  }
	      
  /**
   * Clear the edge secondary index table
   * 
   * @throws IOException
   */
  protected synchronized void clearEdgeSecondaryIndexTable()
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("clearEdgeSecondaryIndexTable: started");

    ms_log.debug("clearEdgeSecondaryIndexTable: flush updates");
    flushUpdates();
    ms_log.debug("clearEdgeSecondaryIndexTable: flush hbase commits");
    flushHbaseCommits();

    HBaseAdmin admin = null;

    Compression.Algorithm ca = getCompressionAlgorithm(getCompression());
    DataBlockEncoding dbe = getDataBlockEncoding();

    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("clearEdgeSecondaryIndexTable: clear table");
      clearHBaseTable(admin, getEdgeSndIndexHTable(), "edge secondary index",
        getEdgeSndIndexTabName(), ca, dbe, "e", true, getEdgeSndIndexTableRowKeyLength(),
        getEdgeSndIndexBlockCacheSize(), getEdgeInitialNumRegions(), m_bNumEIRegionsChanged,
        Parameters.getInstance().clearUsingRemoveAll());
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("clearEdgeSecondaryIndexTable: done");
    }
  }

  /**
   * Clear the vertex secondary index table
   * 
   * @throws IOException
   */
  protected synchronized void clearVertexSecondaryIndexTable()
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("clearVertexSecondaryIndexTable: started");

    ms_log.debug("clearVertexSecondaryIndexTable: flush updates");
    flushUpdates();
    ms_log.debug("clearVertexSecondaryIndexTable: flush hbase commits");
    flushHbaseCommits();

    HBaseAdmin admin = null;

    Compression.Algorithm ca = getCompressionAlgorithm(getCompression());
    DataBlockEncoding dbe = getDataBlockEncoding();

    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("clearVertexSecondaryIndexTable: clear table");
      clearHBaseTable(admin, getVertexSndIndexHTable(), "vertex secondary index",
        getVertexSndIndexTabName(), ca, dbe, "v", true, getVertexSndIndexTableRowKeyLength(),
        getVertexSndIndexBlockCacheSize(), getVertexInitialNumRegions(), m_bNumVTRegionsChanged,
        Parameters.getInstance().clearUsingRemoveAll());
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("clearVertexSecondaryIndexTable: done");
    }
  }

  protected void setVertexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getVertexTabName(), readOnly);
  }

  protected void setVertexIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getVertexSndIndexTabName(), readOnly);
  }

  protected void setEdgeTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getEdgeTabName(), readOnly);
  }

  protected void setEdgeIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getEdgeSndIndexTabName(), readOnly);
  }

  protected void setLuceneIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getLuceneTabName(), readOnly);
  }

  /**
   * Reads the current descriptor and changes only its read-only flag, so the table's other
   * settings are kept by modifyTable.
   */
  protected void setTableAsReadOnly(String tableName, boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("setTableAsReadOnly: started with table ", tableName);

    HBaseAdmin admin = null;
    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("setTableAsReadOnly: get table descriptor");
      TableName table = TableName.valueOf(tableName);
      HTableDescriptor tableDesc = admin.getTableDescriptor(table);

      if (ms_bDebug)
        ms_log.debug("setTableAsReadOnly: set read only to ", readOnly);
      tableDesc.setReadOnly(readOnly);
      
      ms_log.debug("setTableAsReadOnly: update table");
      admin.modifyTable(table,tableDesc);
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("setTableAsReadOnly: done");
    }
  }

  /**
   * Rebuild the vertex secondary indexes using the default degree of parallelism
   * from Parameters
   */
  public void rebuildVertexSecondaryIndexTable()
  {
    rebuildVertexSecondaryIndexTable(Parameters.getInstance().getDOP());
  }

  /**
   * Rebuild the vertex secondary indexes
   */
  public void rebuildVertexSecondaryIndexTable(int dop)
  {
    HConnection[] cArray = null;
    OraclePropertyGraph[] opgs = null;
    long processedVertices = 0;
    long totalPutOps=0;
    try
    {
      
      if (dop < 1)
      {
        ms_log.debug("rebuildVertexSecondaryIndexTable: dop less than 1, use 1");
        dop = 1;
      }

      ms_log.debug("rebuildVertexSecondaryIndexTable: flush updates");
      flushUpdates();
      ms_log.debug("rebuildVertexSecondaryIndexTable: flush hbase commits");
      flushHbaseCommits();

      ms_log.debug("rebuildVertexSecondaryIndexTable: set vertex table as read only");
      // The vertex, edge, edge index and Lucene tables are made read-only so their data cannot
      // change while the vertex index is rebuilt. The vertex index table itself stays writable
      // because the workers write to it.
      setVertexTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge table as read only");
      setEdgeTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge index table as read only");
      setEdgeIndexTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set lucene table as read only");
      setLuceneIndexTableAsReadOnly(true);

      ms_log.debug("rebuildVertexSecondaryIndexTable: clear secondary index table");
      // The index is emptied before it is refilled, so entries for removed vertices do not survive
      // the rebuild.
      clearVertexSecondaryIndexTable();

      ms_log.debug("rebuildVertexSecondaryIndexTable: get connections array");
      cArray = new HConnection[dop];
      opgs = new OraclePropertyGraph[dop];

      for (int idx = 0; idx < dop; idx++)
      {
        // Each worker gets a copied Configuration, its own connection and its own graph instance,
        // so workers share no client state.
        Configuration conf = new Configuration(getConfiguration());
        cArray[idx] = HConnectionManager.createConnection(conf);
        // We are generating instances of OraclePropertyGraph
        opgs[idx] = OraclePropertyGraph.getInstance(conf, cArray[idx], getGraphName());
      }

      if (ms_bDebug)
        ms_log.debug("rebuildVertexSecondaryIndexTable: get elements using parallel ",
          "execution");

      Iterable<Vertex>[] itElemsArray = null;
      int partitionNum = getVertexTableSplits();
      if (ms_bShowProgress)
        ms_log.info("rebuildVertexSecondaryIndexTable: number of partitions " + partitionNum);

      int iNumConnections = dop;        
        
      // Partitions are processed in rounds of at most dop. With 10 partitions and dop 4 there are
      // 3 rounds, starting at partitions 0, 4 and 8.
      int invokeNum = (int) Math.ceil(((double) partitionNum)/iNumConnections);
      if (ms_bShowProgress)
        ms_log.info("rebuildVertexSecondaryIndexTable: number of invocations " + invokeNum);        
      
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.info("rebuildVertexSecondaryIndexTable: invocation " + i);

        int size = i*iNumConnections;
        if (i == (invokeNum - 1)) // last one
        {
          // The last round takes only the remaining partitions. In the example that is 10 - 8 = 2,
          // so only the first 2 connections are passed.
          int numConns = partitionNum - size;
          if (ms_bDebug)
            ms_log.debug("rebuildVertexSecondaryIndexTable: reduce number of connections to ", numConns);

          HConnection[] cInvokeArray=new HConnection[numConns]; 
          for(int j=0;j<numConns;j++)
            cInvokeArray[j] = cArray[j];
          itElemsArray = getVerticesPartitioned(cInvokeArray, true, size);
        }
        else
        { 
          itElemsArray = getVerticesPartitioned(cArray, true, size);
        }

        if (ms_bDebug)
          ms_log.debug("rebuildVertexSecondaryIndexTable: generate threads to retrieve elements from iterable array of size " + itElemsArray.length);
        Thread[] threads = new Thread[itElemsArray.length];
        SecondaryIndexWorker[] workers = new SecondaryIndexWorker[itElemsArray.length];

        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          Iterator<Vertex> itElems = null;

          itElems = itElemsArray[idx].iterator();

          // Worker idx uses opgs[idx], so each round must return no more iterables than dop.
          SecondaryIndexWorker<Vertex> indexWorker = new SecondaryIndexWorker<>(itElems, idx, opgs[idx], Vertex.class);
          threads[idx] = new Thread(indexWorker, indexWorker.getName());
          workers[idx] = indexWorker;
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.info("rebuildVertexSecondaryIndexTable: start indexer thread " + idx);
        }

        // Every worker in a round is joined before its counts are read and before the next round
        // starts.
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
          
        for (int idx = 0; idx < workers.length; idx++)
        {
          if (workers[idx] != null)
          {
            processedVertices += workers[idx].getProcessedElements();
            totalPutOps += workers[idx].getTotalPutOps();
          }
        }
      }

      if (ms_bShowProgress)
      {
        ms_log.info("rebuildVertexSecondaryIndexTable: done, processed " + processedVertices);
        ms_log.info("rebuildedgeSecondaryIndexTable: done, total put operations executed " + totalPutOps);
      }

      // This is reached only after every round finishes. Neither catch block runs it.
      ms_log.debug("rebuildVertexSecondaryIndexTable: set vertex table as read write");
      setVertexTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge table as read write");
      setEdgeTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge index table as write");
      setEdgeIndexTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set lucene table as write");
      setLuceneIndexTableAsReadOnly(false);
    }
    catch (InterruptedException e)
    {
      // An interrupt is logged and the method returns without throwing. Other exceptions are
      // rethrown wrapped.
      ms_log.error("rebuildVertexSecondaryIndexTable: not completed, exception is ", e);
      return;
    }
    catch (Exception e)
    {
      ms_log.error("rebuildVertexSecondaryIndexTable: not completed, exception is ", e);
      e.printStackTrace();
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // Shut down graph instances
      if (opgs != null)
      {
        for (int idx = 0; idx < opgs.length; idx++)
        {
          OraclePropertyGraphUtilsBase.quietlyShutdown(opgs[idx]);
        }
      }

      // Close connections
      OraclePropertyGraphUtils.quietlyCloseConnections(cArray);
    }
  }

  /**
   * Rebuild the edge secondary indexes using the default degree of parallelism
   * from Parameters
   */
  public void rebuildEdgeSecondaryIndexTable()
  {
    rebuildEdgeSecondaryIndexTable(Parameters.getInstance().getDOP());
  }
}
