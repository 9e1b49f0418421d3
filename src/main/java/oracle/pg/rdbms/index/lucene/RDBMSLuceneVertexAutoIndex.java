/*
 * Keeps a Lucene auto index of vertex properties in step with the property graph, both by full
 * reindexing and by incremental refresh. reindexElementsPartitioned opens one cloned database
 * connection per configured connection and walks the vertex partitions in rounds of that many. In
 * each round it starts one IndexerWorker thread per non-empty partition iterator, and all the
 * threads write through one shared set of index writers. refreshIndex applies the property changes
 * between two SCNs as index puts and removes, then deletes the vertices removed in that range,
 * flushing pending batches around each pass. Storage is chosen and cached through
 * getOracleDirectory and getOraclePool.
 */
package oracle.pg.rdbms.index.lucene;

import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePool;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.OracleVertex;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.VertexChange;
import oracle.pg.text.OracleIndexException;
import oracle.pg.text.lucene.LuceneAutoIndex;
import oracle.pg.text.lucene.LuceneIndexUtils;
import oracle.pg.text.lucene.LuceneVertexAutoIndex;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.lucene.OracleIndexWriter;

public class RDBMSLuceneVertexAutoIndex extends LuceneVertexAutoIndex
{
  private static SimpleLog ms_log = 
    SimpleLog.getLog(RDBMSLuceneVertexAutoIndex.class);
  /**
   * Read once when the class loads, so later changes to the log level do not affect these checks.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  /**
   * Holds one cloned Oracle handle for each entry of m_connectionsAr, at the same index, so that
   * closeConnectionsArray can close both together.
   */
  private Oracle[] m_orConnectionsAr = null;
  
  public RDBMSLuceneVertexAutoIndex(String indexName, OraclePropertyGraph 
      oraclePropertyGraph, Parameter<String,Object>[] indexParameters, 
      boolean erase)
  {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
  }

  /**
   * Gets the vertices of the given partition, one iterable per connection
   */
  @Override
  public Iterable<Vertex>[] getElementsFromPG(String[] alKeys, 
    Object[] connArray, int partitionId)
  {
    // The graph call needs a Connection array. Each element must be a Connection, or the cast
    // throws ClassCastException.
    Connection[] conns = new Connection[connArray.length];
    for (int idx = 0; idx < connArray.length; idx++)
      conns[idx] = (Connection)connArray[idx];
    
    // reindexElementsPartitioned passes the round's partition offset as partitionId and starts one
    // thread for each iterable in the returned array.
    return(((OraclePropertyGraph)m_opg).getVertices(conns, 
      (Long)null, true, partitionId, alKeys));  
  }
  
  /**
   * Fetches the property changes on the given keys between the two SCNs; refreshIndex passes true
   * for the filter flag. A SQLException is rethrown unchecked as OraclePropertyGraphException.
   */
  protected Iterator<VertexChange> getElementChanges(long lStartSCN, long lEndSCN, 
     int iQueryDOP, boolean bFilterOutRemovedInserts, String[] keys)
  {
    try
    {
      return(((OraclePropertyGraph)m_opg).getVertexChanges(lStartSCN, lEndSCN, 
        iQueryDOP, bFilterOutRemovedInserts, keys));
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Same as in the edge index, but returns the IDs of vertices removed in the SCN range.
   */
  protected Iterator<Long> getRemovedElements(long lStartSCN, long lEndSCN, 
      int iQueryDOP)
  {
    try
    {
      return(((OraclePropertyGraph)m_opg).getRemovedVertices(lStartSCN, 
        lEndSCN, iQueryDOP, null));
    }
    catch (SQLException e)
    {
      throw new OraclePropertyGraphException(e);
    }   
  }
  
  /**
   * Returns null for any change that is not a VertexChange; otherwise the vertex is built from the
   * change's ID.
   */
  protected Vertex getElementFromDataChange(DataChange dataChange)
  {
    if (dataChange instanceof VertexChange)
    {
      Long vertexID = dataChange.getID();
      return(OracleVertex.getInstance((OraclePropertyGraph)m_opg, vertexID));
    }
    return ((Vertex)null);
  }
  
  @Override
  public int getPartitionsNumber()
  {
    try
    {
      return(((OraclePropertyGraph)m_opg).getVertexPartitionsNumber());
    }
    catch (SQLException e)
    {
      // On a database error the count falls back to 1. Reindexing then runs a single round over
      // partition offset 0 instead of failing.
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
      return (1);
    }
  }
  
  /**
   * Get the array of connections
   * Not thread safe
   */
  @Override
  public Object[] getConnectionsArray() throws SQLException
  {
     // Created once and reused until closeConnectionsArray clears both arrays. Each connection
     // comes from its own clone of the graph's Oracle handle, so every worker thread reads through
     // a separate connection. The array is created as Connection[], which lets
     // closeConnectionsArray cast it back.
     if (m_orConnectionsAr == null)
     {
        int iNumConnections = getIndexParameters().getNumConnections();
        if (ms_bDebug)
          ms_log.debug("getConnectionsArray: create connections ", Integer.valueOf
            (iNumConnections));
        m_orConnectionsAr = new Oracle[iNumConnections];
        m_connectionsAr = new Connection[iNumConnections];
        for (int idx = 0; idx < m_connectionsAr.length; idx++)
        {
          if (ms_bDebug)
            ms_log.debug("getConnectionsArray: create connection ", 
              Integer.valueOf(idx));
          m_orConnectionsAr[idx] = ((OraclePropertyGraph)m_opg).getOracle().
            clone();
          m_connectionsAr[idx] = (m_orConnectionsAr[idx]).getConnection();
        }
     } 
     return m_connectionsAr;
  }
  
  @Override
  public void closeConnectionsArray()
  {
    // Both arrays are set to null after closing, so the next getConnectionsArray call opens fresh
    // connections. It is called on the success path and on every failure path of reindexing.
    OraclePropertyGraphUtils.quietlyCloseConnections(m_orConnectionsAr, 
      (Connection[])m_connectionsAr);
    m_orConnectionsAr = null;
    m_connectionsAr = null;
  }
  
  /**
   * Reindex elements based on their partitions number
   */
  @Override
  public void reindexElementsPartitioned(String[] keys)
  {
    // The start time is recorded even when keys is null. keys is only checked for null; the keys
    // actually indexed come from getIndexedKeys below.
    m_lStartTime = System.currentTimeMillis();
    if (keys == null)
    {
      ms_log.debug("reindexElementsPartitioned: indexed keys is null, do " +
        "nothing");
      return;
    }
    
    OracleIndexWriter[] indexWriters = null;
    try
    {
      // The counters are reset so that the progress output at the end covers this run only.
      m_lElementsAdded = 0;
      m_lProcessedDocs = 0;
      lCountFlushs = 0;
            
      // get keys
      Set<String> indexKeysSet = getIndexedKeys();
      String[] indexedKeys = indexKeysSet.toArray(new String[indexKeysSet.
        size()]);
      
      ms_log.debug("reindexElementsPartitioned: get connections array");
      Object[] cArray = getConnectionsArray();  

      // get all elements from the property graph
      if (ms_bDebug)
        ms_log.debug("reindexElementsPartitioned: get elements using parallel ", 
           "execution");
      Iterable<Vertex>[] itElemsArray = null; 
      int partitionNum = getPartitionsNumber();
      if (ms_bShowProgress)
        System.err.println("reindexElementsPartitioned: number of partitions " + 
          partitionNum);
      int iNumConnections = 
        getIndexParameters().getNumConnections();
      
      // Number of rounds. For example, 10 partitions with 4 connections gives ceil(2.5) = 3
      // rounds; with 0 partitions the loop body never runs.
      int invokeNum = 
        (int)Math.ceil((double)partitionNum / (double)iNumConnections);
      if (ms_bShowProgress)
        System.err.println("reindexElements: number of invocations " + invokeNum);
      
      if (ms_bShowProgress && ms_bDebug)
        ms_log.debug("reindexElementsPartitioned: get Oracle index writers");
      ms_log.debug("reindexElementsPartitioned: get index writers");
      indexWriters = getOracleIndexWriters();
      
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress && ms_bDebug)
          ms_log.debug("reindexElementsPartitioned invocation ", 
            Integer.valueOf(i));
        // The first partition of this round, for example 0, 4 and 8 for the three rounds above.
        int size = i * iNumConnections;
        if (i == invokeNum-1)
        {
          // The last round may cover fewer partitions than there are connections, so only the
          // first numConns connections are passed; in the example this is 10 - 8 = 2.
          int numConns = partitionNum - size;
          if (ms_bDebug)
            ms_log.debug("reindexElements: reduce number of connections to ", 
              Integer.valueOf(numConns));          
          Object[] cInvokeArray = new Object[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = cArray[j];
          itElemsArray = getElementsFromPG(indexedKeys, 
              cInvokeArray, size);
        }
        else
          itElemsArray = getElementsFromPG(indexedKeys, 
            cArray, size);
        
        if (ms_bDebug)
          ms_log.debug("reindexElementsPartitioned generate threads to ", 
           "retrieve elements");
        
        // Slots for empty iterators stay null and are skipped when joining.
        Thread[] threads = new Thread[itElemsArray.length];
        // A one-element holder lets the lambda record a worker failure. If several workers fail,
        // the last one recorded is kept, and join below makes the write visible to this thread.
        final Throwable[] workerError = new Throwable[1];
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          Iterator<Vertex> itElems = null;
          
          itElems = itElemsArray[idx].iterator();
              
          if (itElems != null && itElems.hasNext()) // not empty
          {
            // Every worker in a round shares the same indexWriters; idx identifies the worker and
            // its iterator.
            LuceneAutoIndex.IndexerWorker<Vertex> indexWorker = 
              new LuceneAutoIndex.IndexerWorker<Vertex>(itElems, idx, this,
                indexedKeys, indexWriters);
            threads[idx] =  new Thread(indexWorker, indexWorker.getName());
            threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
            threads[idx].start();
            if (ms_bShowProgress)
              System.err.println("reindexElementsPartitioned: start indexer " +
                "thread " + idx);
          }    
        } // for (idx = 0...
       
       // wait for all threads to finish
       for (int idx = 0; idx < threads.length; idx++)
       { 
         // Each round waits for all its threads before the next round reuses the same connections.
         if (threads[idx] != null)
           threads[idx].join();
       }
       
       // A worker failure stops the remaining rounds. Writers and connections are closed first,
       // then the error is rethrown unchecked, so the catch blocks below do not handle it.
       if (workerError[0] != null)
       {
         LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
         closeConnectionsArray();
         throw new OraclePropertyGraphException(workerError[0]);
       }
      } // for (int i =0;...
        
      // Writes whatever the workers left in the updates batch before the writers are closed.
      if (!isUpdatesBatchEmpty())
      {
        if (ms_bDebug)
          ms_log.debug("reindexElementsPartitioned: flush batches");
        flushUpdatesBatch(true, indexWriters);
      }
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
      
      if (ms_bShowProgress)
      {
        System.err.println("reindexElementsPartitioned: indexed elements " + 
          m_lProcessedDocs);
        System.err.println("reindexElementsPartitioned: flush calls " + 
          lCountFlushs);
      }
      
      // Connections are closed here on success, and by the catch blocks on failure.
      closeConnectionsArray();
    }
    catch (InterruptedException e)
    {
      // Interruption and database errors are logged, not rethrown, after the same cleanup of
      // writers and connections.
      ms_log.error("reindexElementsPartitioned: reindexing not completed, " +
        "exception is ", e);
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
      closeConnectionsArray();
    }
    catch (SQLException e)
    {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, " +
        "exception is ", e);
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
      closeConnectionsArray();
    }
  }
  
  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN)
  {
    ms_log.debug("refreshIndex: get current indexed keys");

    // get keys
    Set<String> keys = getIndexedKeys();
        
    // The parallelism for both change queries comes from the graph's session setting.
    int iQueryDOP = ((OraclePropertyGraph)m_opg).getSessionQueryDOP();
        
    OracleIndexWriter[] indexWriters = getOracleIndexWriters();
    
    // get added or removed vertices
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("getIndexedDocuments(): flush delete batch before " + 
          "executing query");
      flushDelBatch(indexWriters, true);
    }
    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("getIndexedDocuments(): flush updates batch before " + 
        "executing query");
      flushUpdatesBatch(true, indexWriters);
    }
   
    // With no indexed keys the change pass is skipped, but removed vertices are still processed
    // below.
    if ((keys != null) && (keys.size() > 0))
    {
      if (ms_bShowProgress)
        ms_log.info("refreshIndex: get changes from start SCN " + lStartSCN, 
              " to end SCN " + lEndSCN);
     
      String[] keysAr = keys.toArray(new String[keys.size()]);
      // Only changes to the indexed keys are requested from the graph.
      Iterator<VertexChange> changes = getElementChanges(lStartSCN, lEndSCN, 
        iQueryDOP, /*bFilterOutRemovedInserts*/true, keysAr);
      // A null change iterator ends the refresh here, without the removed-vertex pass; the writers
      // are closed first.
      if (changes == null)
      {
        ms_log.debug("refreshIndex: no changes found for indexed keys");
        LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
        return;
      }
    
      while (changes.hasNext())
      {
        VertexChange dataChange = changes.next();
        DataChange.ChangeAction action = dataChange.getChangeAction();
        
        // Each item is typed as a VertexChange, so this gives the vertex for the change's ID.
        Vertex element = getElementFromDataChange(dataChange);
    
        if (ms_bShowProgress)
          ms_log.info("refreshIndex: process change ", dataChange);
       
        // add element
        if (DataChange.ChangeAction.ADD.equals(action))
        {  
          if (ms_bShowProgress)
            ms_log.info("refreshIndex: change is an insertion, add element " + 
        	  "to index");
          put(dataChange.getKey(), dataChange.getValue(), element, indexWriters);
        }
        else if (DataChange.ChangeAction.REMOVE.equals(action)) // remove
        {
          if (ms_bShowProgress)
            ms_log.info("refreshIndex: change is a remove, remove element ", 
              "data " + dataChange + " element " + element);
          remove(dataChange.getKey(), dataChange.getValue(), element, 
	     indexWriters);
        }  
        else if (DataChange.ChangeAction.UPDATE.equals(action))
        {}
      }
    }
    
    // Writes what the change pass queued before the removed-vertex query runs.
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing " +
            "query");
      flushDelBatch(indexWriters, true);
    }
    if (!isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush update batches");
      flushUpdatesBatch(true, indexWriters);
    }    
    
    Iterator<Long> removedElements = getRemovedElements(lStartSCN, lEndSCN, 
      iQueryDOP);
    if (removedElements == null)
    {
      ms_log.debug("refreshIndex: no removed elements found");
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
      return;
    }  
   
    while (removedElements.hasNext())
    {
      Long id = removedElements.next();
      // The removed vertex ID decides which subdirectory holds its documents; any deletes left
      // batched are written by the flushes after the loop.
      int indexDir = getSubDirectoryFromID(id);
      ms_log.info("refreshIndex: remove element ", id);
      removeIfExists(id, indexDir);
    }
    
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush delete batch before executing " +
            "query");
      flushDelBatch(indexWriters, true);
    }
    if (!isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("refreshIndex: flush update batches");
      flushUpdatesBatch(true, indexWriters);
    }
    
    ms_log.debug("refreshIndex: close index writers");
    // The writers are closed here on the path that reaches the end, and before each early return.
    LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
    ms_log.debug("refreshIndex: done");
  }
  
  @Override
  public OracleDirectory getOracleDirectory()
  {
    // Built lazily and kept in m_directory. Null is returned for an unhandled directory type or a
    // creation failure, and after a failure the next call tries again.
    if (m_directory == null)
    {
      OracleDirectory.DirectoryType dirType = 
        getIndexParameters().getDirectoryType();
      int dop = getIndexParameters().getNumSubDirs();
      if (ms_bShowProgress)
        ms_log.info("getOracleDirectory: number of subdirectires " + dop);
     
      try
      {
        if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(dirType))
        {
          ms_log.debug("getOracleDirectory: use Lucene FS Directory");
          String[] location = getIndexParameters().getLocation();    
          m_directory = OracleDirectory.getFSOracleDirectory(
            getDirectoryName(), location, dop);
        }
        else if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY.equals(
          dirType))
        {
          ms_log.debug("getOracleDirectory: use Oracle JDBC Directory");
          // The JDBC directory needs pools, which come from the parameters when they hold an
          // "oracle-pool" entry.
          OraclePool[] pool = getOraclePool(getIndexParameters().
            getParametersMap());
          m_directory = RDBMSLuceneDirectory.getJdbcRDBMSDirectory(
            getDirectoryName(), pool, dop);      
        }
      }
      catch (OracleIndexException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("getOracleDirectory: directory cannot be created, " +
            "Exception is ", e);
        return null;
      }
    }
    return m_directory;
  }  
  
  private OraclePool[] m_pool = null;
  public OraclePool[] getOraclePool(Map<String,Object> indexParams)
  {
     // A pool array supplied under "oracle-pool" is returned as is without being stored, so the
     // map is read on every call. Once the method has created and cached its own pool, that pool
     // is returned and the map is no longer consulted.
     if (m_pool == null)
     {
       if (indexParams.containsKey("oracle-pool"))
         return ((OraclePool[])indexParams.get("oracle-pool"));
             
       Properties prop = new Properties();
       // Fallback pool of 5 to 20 connections, starting at 5; the timeouts and check interval are
       // in seconds, so 900 is 15 minutes.
       prop.setProperty("MinLimit", "5");
       prop.setProperty("MaxLimit", "20");
       prop.setProperty("InitialLimit", "5");
       prop.setProperty("InactivityTimeout", "1800"); // 30 min
       prop.setProperty("AbandonedConnectinTimeout", "900"); // 15 min
       prop.setProperty("PropertyCheckInterval", "60"); // 1 min
  
       m_pool = new OraclePool[]{((OraclePropertyGraph)m_opg).getOracle().
           createPool(prop)}; 
     }
    return m_pool;
  }
}
