package oracle.pg.rdbms.index.lucene;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.EdgeChange;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OracleEdge;
import oracle.pg.rdbms.OraclePool;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.OracleVertex;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.OracleIndexException;
import oracle.pg.text.lucene.LuceneAutoIndex;
import oracle.pg.text.lucene.LuceneEdgeAutoIndex;
import oracle.pg.text.lucene.LuceneIndexUtils;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.lucene.OracleIndexWriter;

/**
 * Lucene AutoIndex for Edges - register documents from properties in
 * Lucene index
 */
public class RDBMSLuceneEdgeAutoIndex extends LuceneEdgeAutoIndex {
  private static SimpleLog ms_log = SimpleLog.getLog (RDBMSLuceneEdgeAutoIndex.class); 
  private static boolean ms_bDebug = ms_log.isDebugEnabled ();
  
  static boolean ms_bShowProgress = Parameters.getInstance ().showProgress (); 
  
  private Oracle[] m_orConnectionsAr=null; 
  
  /**
   * Create an edge automatic index.
   *
   * @param indexName the name of the index in the indexer
   * @param oraclePropertyGraph the graph to which this edge autoindex is
   *        to be associated
   * @param indexParameters the index parameters
   * @param erase erase the index
   */
  public RDBMSLuceneEdgeAutoIndex(String indexName,
                                  OraclePropertyGraph oraclePropertyGraph,
                                  Parameter<String, Object>[] indexParameters, boolean erase) {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
  }

 /**
  * Retrieve from property graph edges with indexed keys 
  * 
  * @param keys indexed keys 
  * @param connArray connection array
  * @param partitionId partition id in the property graph to retrieve data
  * @return
  */
  @Override
  public Iterable<Edge>[] getElementsFromPG(String[] keys, Object[] connArray, int partitionId) {
    // Callers pass an Object[] so the superclass stays JDBC-independent; every element must be a
    // java.sql.Connection or the cast fails.
    Connection[] conns = new Connection[connArray.length]; 
    
    for (int idx=0; idx<connArray.length; idx++) {
      conns[idx] = (Connection)connArray[idx];    
    }
     
    // One Iterable is returned per connection, starting at partitionId; reindexElementsPartitioned
    // runs one indexer thread per returned entry.
    return ((OraclePropertyGraph) m_opg).getEdges (conns, 
        false, 
        (Long) null, 
        true, 
        partitionId, 
        keys);
  }

  /**
   * Get all edge changes from a given property graph.
   * This method returns both inserts and removes.
   * 
   * @param lStartSCN start SnapshotCommit value
   * @param lEndSCN end SnapshotCommit value
   * @param iQueryDOP query parallel degree
   * @param bFilterOutRemovedInserts remove insert followed by a remove. If
   * set to true, the client must check if the vertex or edge is created or
   * removed. Exclude remove events that have no corresponding add. 
   * @param keys list of keys to include in the returned iterator 
   * @return
   */
  protected Iterator<EdgeChange> getElementChanges (long lStartSCN,
                                                long lEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts, String[] keys) {
    try {
      return ((OraclePropertyGraph)m_opg).getEdgeChanges (lStartSCN, lEndSCN, iQueryDOP, bFilterOutRemovedInserts, keys); 
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException (e); 
    }
  }
  
  /**
   * Get all changes that have been removed between two given SCN
   *  
   * @param lStartSCN start SnapshotCommit value
   * @param lEndSCN end SnapshotCommit value
   * @param iQueryDOP query parallel degree
   * @return iterator of removed edge identifiers 
   */
  protected Iterator<Long> getRemovedElements (long lStartSCN,
      long lEndSCN, int iQueryDOP) {
    try {
      return ((OraclePropertyGraph) m_opg).getRemovedEdges (lStartSCN, lEndSCN, iQueryDOP, null); 
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException (e); 
    }
  }

  /**
   * Render an Edge from a data change 
   * 
   * @param dataChange an edge change
   * @return an edge object
   */
  protected Edge getElementFromDataChange (DataChange dataChange) {
    // Non-edge changes and changes without an ID yield null, which put and remove then receive as
    // the element.
    if (dataChange instanceof EdgeChange) {
    
       Long edgeID = dataChange.getID();
       String szLabel = ((EdgeChange)dataChange).getEdgeLabel ();
       long startVID = ((EdgeChange)dataChange).getSVID (); 
       long endVID = ((EdgeChange)dataChange).getDVID (); 
       
       OracleVertex inVertex=null  , outVertex=null; 
       
      if (edgeID == null) {
        return null;
      }
      else {
        // The source vertex is the out vertex and the destination the in vertex, passed as
        // (outVertex, inVertex) below.
        outVertex = OracleVertex.getInstance ((OraclePropertyGraph)m_opg, startVID); 
        inVertex = OracleVertex.getInstance ((OraclePropertyGraph)m_opg, endVID); 
        
        // When the label or either endpoint is missing, the edge is built from its ID alone
        // instead of from the change data.
        if (szLabel==null || inVertex==null || outVertex==null)  
          return OracleEdge.getInstance ((OraclePropertyGraph)m_opg, 
              edgeID, 
              true, 
              true);
        else
          return OracleEdge.getInstance ((OraclePropertyGraph)m_opg, 
           outVertex, inVertex, szLabel, edgeID, 
           false, 
           true);
      }
    }
    
    return (Edge)null; 
  }

  /**
   * Get partition number to load edges with
   */
  @Override
  public int getPartitionsNumber() {
    // On a SQL failure, one partition is assumed so reindexing can still proceed with a single
    // invocation.
    try {
      return ((OraclePropertyGraph) m_opg).getEdgePartitionsNumber();
    }
    catch (SQLException e) {
      ms_log.error ("getPartitionsNumber: set partition to 1, Exception is", e); 
      return 1; 
    }
  }
  
  @Override
  public Object[] getConnectionsArray() throws SQLException {
    // Connections are created lazily once and reused until closeConnectionsArray resets both
    // arrays to null.
    if (m_orConnectionsAr==null) {
      int iNumConnections = getIndexParameters().getNumConnections (); 
      
      if (ms_bDebug) ms_log.debug ("getConnectionsArray: create connections ", iNumConnections); 
      // init connection object 
      m_orConnectionsAr = new Oracle[iNumConnections]; 
      m_connectionsAr = new Connection[iNumConnections];
      
      for (int idx=0; idx<m_connectionsAr.length; idx++) {
        if (ms_bDebug) ms_log.debug ("getConnectionsArray: create connection ", idx);
        // Each worker connection comes from a clone of the graph's Oracle handle so parallel
        // readers do not share one session.
        m_orConnectionsAr[idx] = ((OraclePropertyGraph)m_opg).getOracle ().clone ();
        m_connectionsAr[idx] = m_orConnectionsAr[idx].getConnection ();
      }
    }
    
    return m_connectionsAr; 
  }

  @Override
  public void closeConnectionsArray() {
    // Both arrays are closed together; closing before any get is allowed because both are then
    // null.
    OraclePropertyGraphUtils.quietlyCloseConnections (m_orConnectionsAr, (Connection[])(Connection[])m_connectionsAr);
    m_orConnectionsAr = null; 
    m_connectionsAr = null; 
  }  
  
  /**
   * Re - index elements using partitioning
   * @param keys 
   */
  @Override
  public void reindexElementsPartitioned(String[] keys) {
    m_lStartTime = System.currentTimeMillis (); 

    // A null key array skips reindexing entirely, although the keys actually used come from
    // getIndexedKeys.
    if (keys == null) {
      ms_log.debug ("reindexElementsPartitioned: indexed keys is null, do nothing");
      return; 
    }
    
    OracleIndexWriter[] indexWriters = null;
    try {
      // reinit all stats 
      m_lElementsAdded = 0; 
      m_lProcessedDocs = 0; 
      lCountFlushs = 0; 
      
      // get indexed keys
      Set<String> indexKeysSet = getIndexedKeys (); 
      // A snapshot array is taken so the worker threads share a fixed key list.
      String[] indexedKeys = indexKeysSet.toArray (new String[indexKeysSet.size ()]);  

      ms_log.debug ("reindexElementsPartitioned: get connections array"); 
      Object[] cArray = getConnectionsArray (); 
      
      if (ms_bDebug) ms_log.debug ("reindexElementsPartitioned: get elements using parallel ", "execution");
      Iterable<Edge>[] itElemsArray = null; 
      
      // get partition number 
      int partitionNum = getPartitionsNumber (); 
      if (ms_bShowProgress) System.err.println ("reindexElementsPartitioned: number of partitions "+partitionNum); 
      
      // real parallel degree 
      int iNumConnections = getIndexParameters ().getNumConnections (); 
      // calculate number of invocations to get data from partitions 
      int invokeNum = (int)Math.ceil (partitionNum/(double)iNumConnections);
      if (ms_bShowProgress) System.err.println ("reindexElements: number of invocations "+invokeNum); 
      
      if (ms_bShowProgress && ms_bDebug) ms_log.debug ("reindexElementsPartitioned: get Oracle index writers"); 
      ms_log.debug ("reindexElementsPartitioned: get index writers"); 
      indexWriters = getOracleIndexWriters ();
      
      // create a thread for each connection
      for (int i=0; i<invokeNum; i++) {
        if (ms_bShowProgress) ms_log.info ("reindexElementsPartitioned invocation ", i); 
        int size = i*iNumConnections;
        // The last invocation uses only the connections needed for the remaining partitions, 10 -
        // 8 = 2 in the example above.
        if (i==invokeNum-1) {
          // calculate number of connections remaining 
          int numConns = partitionNum-size; 
          if (ms_bDebug) ms_log.debug ("reindexElements: reduce number of connections to ", numConns); 
          
          Object[] cInvokeArray = new Object [numConns]; 
          for (int j=0; j<numConns; j++) {
            cInvokeArray[j] = cArray[j]; 
          }
          if (ms_bShowProgress) ms_log.info ("reindexElementsPartitioned: start getElementFromPG for start ", size); 
          itElemsArray = getElementsFromPG (indexedKeys, cInvokeArray, size); 
          if (ms_bShowProgress) ms_log.info ("reindexElementsPartitioned: gotten elements from PG for start ", size); 
        }
        else {
          if (ms_bShowProgress) ms_log.info ("reindexElementsPartitioned: start getElementFromPG for start ", size);
          itElemsArray = getElementsFromPG (indexedKeys, cArray, size);
          if (ms_bShowProgress) ms_log.info ("reindexElementsPartitioned: gotten elements from PG for start ", size); 
        }
      
        // Threads from one invocation are all joined before the next starts, so at most
        // iNumConnections workers run at once.
        Thread[] threads = new Thread[itElemsArray.length]; 
        final Throwable[] workerError = new Throwable[1];
        LuceneAutoIndex.IndexerWorker<Edge> indexWorker; 
      
        for (int idx=0;idx<itElemsArray.length;idx++) {
          Iterator<Edge> itElems = null; 

          itElems = itElemsArray[idx].iterator ();

          if (itElems != null) {
            indexWorker = new LuceneAutoIndex.IndexerWorker<Edge>(itElems, idx, this, indexedKeys, indexWriters);

            threads[idx] = new Thread (indexWorker, indexWorker.getName ());
            threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
            threads[idx].start();
            if (ms_bShowProgress) System.err.println ("reindexElementsPartitioned: start indexer thread "+idx);
          }
        }

        for (int idx=0;idx<threads.length;idx++) {
          if (threads[idx]!=null) threads[idx].join ();
        }
        
        if (workerError[0] != null) {
          LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
          closeConnectionsArray ();
          throw new OraclePropertyGraphException (workerError[0]);
        }
      }
      
      // Leftover batched updates from the workers are flushed before the writers are closed;
      // otherwise they would be lost.
      if (!isUpdatesBatchEmpty ()) {
        if (ms_bDebug) ms_log.debug ("reindexElementsPartitioned: flush batches"); 
        flushUpdatesBatch (true, indexWriters);
      }
      
      LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
      
      if (ms_bShowProgress) {
        System.err.println ("reindexElementsPartitioned: indexed elements "+m_lProcessedDocs); 
        System.err.println ("reindexElementsPartitioned: flush calls "+lCountFlushs); 
      }
      // Connections are closed here on success, and by the catch blocks on failure.
      closeConnectionsArray ();
    }
    catch (InterruptedException e) {
      ms_log.error ("reindexElementsPartitioned: reindexing not completed, exception is ", e); 
      LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
      closeConnectionsArray ();
    }
    catch (SQLException e) {
      ms_log.error ("reindexElementsPartitioned: reindexing not completed, exception is ", e); 
      LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
      closeConnectionsArray ();
    }
  }
  
  /**
   * Re - index elements changed between two SCN
   * @param lStartSCN start SnapshotCommit value
   * @param lEndSCN end SnapshotCommit value
   */
  @Override
  public void refreshIndex (long lStartSCN, long lEndSCN) {
    ms_log.debug ("refreshIndex: get current indexed keys"); 
    
    Set<String> keys = getIndexedKeys (); 

    int iQueryDOP = ((OraclePropertyGraph)m_opg).getSessionQueryDOP (); 
    // get index writers 
    OracleIndexWriter[] indexWriters = getOracleIndexWriters (); 

    // Pending batches are flushed first so changes fetched below apply on top of an up-to-date
    // index.
    if (!isDelBatchEmpty ()) {
      if (ms_bDebug) ms_log.debug ("getIndexedDocuments(): flush delete batch before executing query"); 
      flushDelBatch (indexWriters, true); 
    }
    
    if (!isUpdatesBatchEmpty ()) {
      ms_log.debug ("getIndexedDocuments(): flush updates batch before executing query"); 
      flushUpdatesBatch (true, indexWriters); 
    }

    if (keys!=null && keys.size ()>0) {
      if (ms_bShowProgress) ms_log.info ("refreshIndex: get changes from start SCN " 
        + lStartSCN, " to end SCN "+lEndSCN); 
        
      String[] keysAr = keys.toArray (new String[keys.size ()]); 
      // get changes details 
      Iterator<EdgeChange> changes = getElementChanges (lStartSCN, lEndSCN, iQueryDOP, 
                                                        true/*filter out removed inserts*/, keysAr);
      
      if (changes==null) {
        ms_log.debug ("refreshIndex: no changes found for indexed keys"); 
        LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
        return; 
      }
      
      DataChange.ChangeAction action; 
      EdgeChange dataChange; 
      Edge element; 
        
      while (changes.hasNext ()) {
        // process all changes 
        dataChange = changes.next (); 
        action = dataChange.getChangeAction (); 
        element = getElementFromDataChange (dataChange); 
        
        if (ms_bShowProgress) ms_log.info ("refreshIndex: process change ", dataChange); 
        
        if (DataChange.ChangeAction.ADD.equals (action)) {
          // added vertex or edge 
          if (ms_bShowProgress) ms_log.info ("refreshIndex: change is an insertion, add element to index");
          
          put (dataChange.getKey(), dataChange.getValue(), element, indexWriters); 
        }
        else if (DataChange.ChangeAction.REMOVE.equals (action)) {
          // removed vertex or edge 
          if (ms_bShowProgress) ms_log.info ("refreshIndex: change is a remove, remove element ", 
                 "data "+dataChange+" element "+element);
          // remove key value object for element
          
          remove (dataChange.getKey(), dataChange.getValue(), element, indexWriters); 
        }
        else if (DataChange.ChangeAction.UPDATE.equals (action)) {
          // updated vertex or edge 
          // No OP for NOW
        }
      }
    }
        
    // Add and remove changes must be written before the removed-elements pass, which deletes whole
    // documents by ID.
    if (!isDelBatchEmpty ()) {
      if (ms_bDebug) ms_log.debug ("refreshIndex: flush delete batch before executing query"); 
      flushDelBatch (indexWriters, true); 
    }
    
    if (!isUpdatesBatchEmpty ()) {
      if (ms_bDebug) ms_log.debug ("refreshIndex: flush update batches"); 
      flushUpdatesBatch (true, indexWriters); 
    }
    
    // remove all elements that have been removed between start and end SCN 
    Iterator<Long> removedElements = getRemovedElements (lStartSCN, lEndSCN, iQueryDOP);
    if (removedElements==null) {
      ms_log.debug ("refreshIndex: no removed elements found");
      LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
      return; 
    }
    
    Long id; 
    int indexDir; 

    while (removedElements.hasNext ()) {
      // remove element from Lucene index 
      id = removedElements.next (); 
      // get SubDirectory from ID when the element is added to be
      // sure that it is removed from the same Lucene directory 
      indexDir = getSubDirectoryFromID (id); 

      // remove element 
      ms_log.info ("refreshIndex: remove element ", id); 
      removeIfExists (id, indexDir);    
    }
    
    if (!isDelBatchEmpty ()) {
      if (ms_bDebug) ms_log.debug ("refreshIndex: flush delete batch before executing query"); 
      flushDelBatch (indexWriters, true); 
    }
    
    if (!isUpdatesBatchEmpty ()) {
      if (ms_bDebug) ms_log.debug ("refreshIndex: flush update batches"); 
      flushUpdatesBatch (true, indexWriters); 
    }
    
    // before leaving close the index writers 
    ms_log.debug ("refreshIndex: close index writers");
    // Writers are closed on normal completion; the early returns above close them too.
    LuceneIndexUtils.quietlyCloseOracleIndexWriters (indexWriters);
    ms_log.debug ("refreshIndex: done");
  }

  /**
   * Get Oracle Lucene directory 
   */
  @Override
  public OracleDirectory getOracleDirectory() {
    // The directory is created once and cached; a creation failure returns null and the next call
    // tries again.
    if (m_directory==null) {
      // create Oracle Lucene directory
      OracleDirectory.DirectoryType dirType = getIndexParameters ().getDirectoryType (); 
      int dop = getIndexParameters ().getNumSubDirs (); 
      
      if (ms_bShowProgress) ms_log.info ("getOracleDirectory: number of subdirectires "+dop);
                 
      try {
        if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals (dirType)) {
          ms_log.debug ("getOracleDirectory: use Lucene FS Directory"); 
          String[] location = getIndexParameters ().getLocation (); 
          m_directory = OracleDirectory.getFSOracleDirectory (getDirectoryName (), location, dop);
                
        }
        else if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY.equals (dirType)) {
          ms_log.debug ("getOracleDirectory: use Oracle JDBC Directory"); 
          OraclePool[] pool = getOraclePool (getIndexParameters ().getParametersMap ()); // get OraclePool from index parameters 
          m_directory = RDBMSLuceneDirectory.getJdbcRDBMSDirectory (getDirectoryName(), pool, dop); 
        }
      }
      catch (OracleIndexException e) {
        if (ms_log.isErrorEnabled ()) ms_log.error ("getOracleDirectory: directory cannot be created, Exception is ", e); 
        return null; 
      }
    }
    
    return m_directory; 
  }

  private OraclePool[] m_pool = null; 
  
  /**
   * Get OraclePool from index parameters 
   * @param indexParams
   * @return
   */
  public OraclePool[] getOraclePool (Map<String, Object> indexParams) {
    // A pool passed under "oracle-pool" is returned on every call without caching, while a created
    // pool is cached in m_pool.
    if (m_pool == null) {
      if (indexParams.containsKey ("oracle-pool")) 
        return (OraclePool[])(OraclePool[])indexParams.get ("oracle-pool"); 
      else {
        // create a cacheConn with below properties 
        Properties prop = new Properties ();
        // Limits for the connection cache created from the graph's Oracle handle; the timeouts and
        // the check interval are in seconds.
        prop.setProperty ("MinLimit", "5");
        prop.setProperty ("MaxLimit", "20");
        prop.setProperty ("InitialLimit", "5");
        prop.setProperty ("InactivityTimeout", "1800");
        prop.setProperty ("AbandonedConnectinTimeout", "900");
        prop.setProperty ("PropertyCheckInterval", "60");
        
        m_pool = new OraclePool[1];
        m_pool[0] = ((OraclePropertyGraph)m_opg).getOracle ().createPool (prop);
      }
    }
    
    return m_pool; 
  }
}
