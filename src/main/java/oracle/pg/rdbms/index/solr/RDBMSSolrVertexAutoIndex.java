package oracle.pg.rdbms.index.solr;

import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.OracleVertex;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.VertexChange;
import oracle.pg.text.solr.SolrAutoIndex;
import oracle.pg.text.solr.SolrIndexUtils;
import oracle.pg.text.solr.SolrVertexAutoIndex;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * Solr vertex auto index using Oracle RDBMS graph
 */
public class RDBMSSolrVertexAutoIndex extends SolrVertexAutoIndex {
  private static SimpleLog ms_log = SimpleLog.getLog(RDBMSSolrVertexAutoIndex.class);
  private static boolean   ms_bDebug = ms_log.isDebugEnabled();
  
  static boolean           ms_bShowProgress = Parameters.getInstance().showProgress();
  
  /**
   * Create a new Solr vertex auto index
   * 
   * @param indexName           The name of the index
   * @param oraclePropertyGraph Oracle RDBMS property graph 
   * @param indexParameters     An array of index parameters
   * @param erase               If true, index will be deleted if it exists
   */
  public RDBMSSolrVertexAutoIndex(String indexName, OraclePropertyGraph oraclePropertyGraph, 
        Parameter<String, Object>[] indexParameters, boolean erase) {
    super(indexName, oraclePropertyGraph, indexParameters, erase);
    
    // check if Solr classes are on the classpath
    try { 
      // The lookup fails fast with UnsupportedOperationException when solrj is not on the
      // classpath, before the index is used.
      Class.forName("org.apache.solr.client.solrj.impl.CloudSolrServer");
    } catch (ClassNotFoundException cnfe) {
      throw new UnsupportedOperationException(
            "Cannot find the mandatory solrj classes on the classpath to complete this request");
    }
    
    // set graph pointer
    m_opgRdbms = oraclePropertyGraph;
  }
  
  private Oracle[]        m_orConnectionsAr = null;
  private OraclePropertyGraph  m_opgRdbms;
  
  private long            m_lStartTime;
  
  /**
   * Query RDBMS graph to get vertices from a specified property graph storage partition. 
   * 
   * @param keys       An array of keys to be retrieved, can be null
   * @param connArray  An array of Oracle JDBC connections
   * @param partitionId Index of the storage partition
   * @return Iterable objects for the view resulted from the query
   */
  @Override
  public Iterable<Vertex>[] getElementsFromPG(String[] keys, Object[] connArray, int  partitionId) {
    // The connections arrive as Object[] from the shared base class and must all be JDBC
    // Connections, or the cast fails.
    Connection[] conns = new Connection[connArray.length];
    for (int idx = 0; idx < connArray.length; idx++) {
      conns[idx] = (Connection)connArray[idx];
    }
    // The null Long and true are passed unchanged to getVertices; keys may be null.
    return ((OraclePropertyGraph)m_opg).getVertices(conns, (Long) null, true, partitionId, keys);
  }
  
  /**
   * Get vertex changes from the RDBMS graph table for elements between the specified SCNs.
   * If the keys array is not null, then only return those elements containing attributes in the array.
   * 
   * @param lStartSCN SCN from time
   * @param lEndSCN SCN to time
   * @param iQueryDOP DOP to run query
   * @param bFilterOutRemovedInserts True to filter out the inserts to vertices later removed
   * @param keys An array of attribute names
   * @return Iterator over the result
   */
  protected Iterator<VertexChange> getElementChanges(long lStartSCN, long lEndSCN, int iQueryDOP, 
        boolean bFilterOutRemovedInserts, String[] keys) {
    try {
      return ((OraclePropertyGraph)m_opg).getVertexChanges(lStartSCN, lEndSCN, iQueryDOP, bFilterOutRemovedInserts, keys);
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Get vertices removed between the specified SCNs.
   * 
   * @param lStartSCN SCN from time
   * @param lEndSCN SCN to time
   * @param iQueryDOP DOP to run query
   * @return Iterator over the result
   */
  protected Iterator<Long> getRemovedElements(long lStartSCN, long lEndSCN, int iQueryDOP) {
    try {
      return ((OraclePropertyGraph)m_opg).getRemovedVertices(lStartSCN, lEndSCN, iQueryDOP, null);
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Creates a vertex from a DataChange object. 
   * 
   * @param dataChange DataChange object
   * @return vertex placed into the graph, or null if the change is not a vertex change
   */
  protected Vertex getElementFromDataChange(DataChange dataChange) {
    // Only vertex changes produce an element; any other DataChange yields null.
    if (dataChange instanceof VertexChange) {
      Long vertexID = dataChange.getID();
      return OracleVertex.getInstance((OraclePropertyGraph)m_opg, vertexID);
    } else {
      return (Vertex) null;
    }
  }
  
  /**
   * Get number of partitions of the storage where vertices are stored.
   */
  @Override
  public int getPartitionsNumber() {
    try {
      return ((OraclePropertyGraph)m_opg).getVertexPartitionsNumber();
    } catch (SQLException e) {
      // set to one partition and log exception
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
    }
    
    // On an SQL error the storage is treated as a single partition, so reindexing still runs, only
    // without parallelism.
    return 1;
  }
  
  /**
   * Get or create connections
   * 
   * @return the array of connections
   * @throws SQLException
   */
  @Override
  public Object[] getConnectionsArray() throws SQLException {
    // Connections are created once and reused until closeConnectionsArray clears the array.
    if (m_orConnectionsAr == null) {
      int iNumConnections = getIndexParameters().getNumConnections();
      
      if (ms_bDebug) { 
        ms_log.debug("getConnectionsArray: create connections ", iNumConnections); 
      }
      
      m_orConnectionsAr = new Oracle[iNumConnections];
      m_connectionsAr = new Connection[iNumConnections];
      for (int idx = 0; idx < m_connectionsAr.length; idx++) {
         if (ms_bDebug) {
           ms_log.debug("getConnectionsArray: create connection ", idx); 
         }
         // Each connection comes from its own clone of the graph's Oracle object, so parallel
         // workers do not share one connection.
         m_orConnectionsAr[idx] = (((OraclePropertyGraph)m_opg).getOracle()).clone();
         m_connectionsAr[idx] = m_orConnectionsAr[idx].getConnection();
      }
    }
    
    return m_connectionsAr;
  }
  
  /**
   * Close array of connections
   */
  @Override
  public void closeConnectionsArray() {
    // close connections
    OraclePropertyGraphUtils.quietlyCloseConnections(m_orConnectionsAr, (Connection[]) m_connectionsAr);
    
    // Clearing both arrays makes the next getConnectionsArray call open fresh connections.
    m_orConnectionsAr = null;
    m_connectionsAr = null;
  }
  
  /**
   * Synchronize the Solr index with changes from the graph.
   * 
   * @param lStartSCN SCN from time
   * @param lEndSCN SCN to time
   */
  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN) {
    ms_log.debug("refreshIndex: get current indexed keys");
    
    Set<String> keys = getIndexedKeys();
    
    int iQueryDOP = ((OraclePropertyGraph)m_opg).getSessionQueryDOP();
    long timeout = getIndexParameters().getWriteTimeout();
    
    CloudSolrServer cloudSolrServer = null;
    
    try {
      cloudSolrServer = getCloudSolrServer(timeout);
      
      // flush any remaining deletes in the batch
      if (!isDelBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("getIndexedDocuments(): flush delete batch before executing query");
        }
        
        flushDelBatch(cloudSolrServer);
      }
      
      // check if updates batch is empty and if not flush it
      List<SolrInputDocument> docs = null;
      
      // The update batch is copied and cleared under m_lock, and flushed after the lock is
      // released, so the lock is not held during the Solr write.
      m_lock.lock();
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
        }
        docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }
      // If anything between lock and unlock throws, the lock is not released.
      m_lock.unlock();
      
      if (docs != null) { 
        flushUpdatesBatch(cloudSolrServer, docs);
      }
      
      // if keys not found, there are no indexed keys
      if (keys != null && keys.size() > 0) {
        if (ms_bShowProgress) {
          ms_log.info("refreshIndex: get changes from start SCN " + lStartSCN, " to end SCN " + lEndSCN);
        }
        
        String[] keysAr = new String[keys.size()];
        keysAr = keys.toArray(keysAr);
        
        // True filters out inserts to vertices that were later removed; those vertices are handled
        // by the removed-elements pass.
        Iterator<VertexChange> changes = getElementChanges(lStartSCN, lEndSCN, iQueryDOP, 
                                                           true, keysAr);
        if (changes == null) {
          ms_log.debug("refreshIndex: no changes found for indexed keys");
          // This return skips the removed-elements pass; the finally block still closes the
          // server.
          return;
        }
        
        // iterate over changes
        while (changes.hasNext()) {
          VertexChange dataChange = (VertexChange) changes.next();
          
          DataChange.ChangeAction action = dataChange.getChangeAction();
          
          // get element
          Vertex element = getElementFromDataChange(dataChange);
          
          if (ms_bShowProgress) {
            ms_log.info("refreshIndex: process change ", dataChange);
          }
          
          if (DataChange.ChangeAction.ADD.equals(action)) {
            // add element to index
            if (ms_bShowProgress) {
              ms_log.info("refreshIndex: change is an insertion, add element to index");
            }
            put(dataChange.getKey(), dataChange.getValue(), element);
          } else if (DataChange.ChangeAction.REMOVE.equals(action)) {
            // remove element from index
            if (ms_bShowProgress) {
              ms_log.info("refreshIndex: change is a remove, remove element ", "data " + dataChange + " element " + element);
            }
            remove(dataChange.getKey(), dataChange.getValue(), element);
          } else if (DataChange.ChangeAction.UPDATE.equals(action)) {
            // updates are not handled
          }
        }
      }
      
      // check if batch deletes and updates are empty and if not flush them
      if (!isDelBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("refreshIndex: flush delete batch before executing query");
        }
        
        flushDelBatch(cloudSolrServer);
      }
      
      docs = null;
      
      m_lock.lock();
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
        }
        docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }
      m_lock.unlock();
      
      if (docs != null) {
        flushUpdatesBatch(cloudSolrServer, docs);
      }
      
      // get removed elements
      Iterator<Long> removedElements = getRemovedElements(lStartSCN, lEndSCN, iQueryDOP);
      if (removedElements == null) {
        ms_log.debug("refreshIndex: no removed elements found");
        // Returning here still closes the server in finally, but the final "done" log line is
        // skipped.
        return;
      }
      while (removedElements.hasNext()) {
        Long id = removedElements.next();
        ms_log.info("refreshIndex: remove element ", id);
        // Each removed vertex is looked up by id and removed from the index through the delete
        // batch, which is flushed below.
        remove(m_opg.getVertex(id));
      }
      
      // check if deletes batch is empty and if not flush it
      if (!isDelBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("refreshIndex: flush delete batch before executing query");
        }
        
        flushDelBatch(cloudSolrServer);
      }
      
      // check if updates batch is empty and if not flush it
      docs = null;
      
      m_lock.lock();
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
        }
        docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }
      m_lock.unlock();
      
      if (docs != null) {
        flushUpdatesBatch(cloudSolrServer, docs);
      }      
    } finally {
      // The server is closed on every path, including early returns and exceptions.
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
    
    ms_log.debug("refreshIndex: done");
  }
  
  /**
   * (re)Index all currently indexed keys. The method could take
   * a long time to execute depending on the size of the
   * graph.
   * 
   * If the <code>keys</code> array is null, the method does nothing.
   * 
   * @param keys An array of keys to index
   */
  @Override
  public void reindexElementsPartitioned(String[] keys) {
    // Start time is recorded even when keys is null and nothing is indexed.
    m_lStartTime = System.currentTimeMillis();
    
    // keys should not be null
    if (keys == null) {
      ms_log.debug("reindexElementsPartitioned: indexed keys is null, do nothing");
      return;
    }
    
    try {
      // reset counters
      m_lElementsAdded = 0;
      // Counters are reset so the progress output reflects only this run.
      m_lProcessedDocs = 0;
      lCountFlushs = 0;
      
      Set<String>  indexKeysSet = this.getIndexedKeys();
      
      // The keys argument is only checked for null; the keys actually indexed are the current
      // indexed keys.
      String[] indexedKeys = new String[indexKeysSet.size()];
      indexedKeys = indexKeysSet.toArray(indexedKeys);
      
      ms_log.debug("reindexElementsPartitioned: get connections array");
      Object[] cArray = getConnectionsArray();
      
      if (ms_bDebug) { 
        ms_log.debug("reindexElementsPartitioned: get elements using parallel ", "execution");
      }
      
      Iterable<Vertex>[] itElemsArray = null;
      
      int partitionNum = getPartitionsNumber();
      if (ms_bShowProgress) {
        System.err.println("reindexElementsPartitioned: number of partitions " + partitionNum);
      }
      
      //
      // get number of connections
      //
      int iNumConnections = getIndexParameters().getNumConnections();
      
      // Each invocation indexes up to iNumConnections partitions in parallel, one per connection;
      // e.g. 10 partitions and 4 connections gives ceil(2.5) = 3 invocations covering 4, 4 and 2
      // partitions.
      int invokeNum = (int) Math.ceil((double) partitionNum / iNumConnections);
      
      if (ms_bShowProgress) {
        System.err.println("reindexElements: number of invocations " + invokeNum);
      }  
      
      //
      // create objects in the main thread before parallelization
      //
      
      // get Oracle index writers
      if (ms_bShowProgress && ms_bDebug) {
        ms_log.debug("reindexElementsPartitioned: get Oracle index writers");
      }
      
      long timeout = getIndexParameters().getWriteTimeout();
      
      ms_log.debug("reindexElementsPartitioned: get cloud server objects");
      CloudSolrServer[] cloudSolrServers = new CloudSolrServer[iNumConnections];
      for (int idx = 0; idx < cloudSolrServers.length; idx++) {
        cloudSolrServers[idx] = getCloudSolrServer(timeout);
      }
      
      for (int i = 0; i < invokeNum; i++) {
        if (ms_bShowProgress && ms_bDebug) {
          ms_log.debug("reindexElementsPartitioned invocation ", i);
        }
        
        // First partition of this invocation: invocation i starts at partition i *
        // iNumConnections.
        int size = i * iNumConnections;
        
        if (i == invokeNum - 1) {
          // The last invocation covers only the leftover partitions, so the connection array is
          // cut to that count; here 10 - 2*4 = 2 connections starting at partition 8.
          int numConns = partitionNum - size;
          
          if (ms_bDebug) {
            ms_log.debug("reindexElements: reduce number of connections to ", numConns);
          }
          
          Object[] cInvokeArray = new Object[numConns];
          
          for (int j = 0; j < numConns; j++) {
            cInvokeArray[j] = cArray[j];
          }
          
          itElemsArray = getElementsFromPG(indexedKeys, cInvokeArray, size);
        } else {
          itElemsArray = getElementsFromPG(indexedKeys, cArray, size);
        }
        
        if (ms_bDebug) { 
          ms_log.debug("reindexElementsPartitioned generate threads to ", "retrieve elements");
        }
        
        // One slot per returned iterable; slots whose iterator is empty stay null and are skipped
        // at join time.
        Thread[] threads = new Thread[itElemsArray.length];
        final Throwable[] workerError = new Throwable[1];
        for (int idx = 0; idx < itElemsArray.length; idx++) {
          Iterator<Vertex> itElems = null;
          itElems = itElemsArray[idx].iterator();
          
          if (itElems != null && itElems.hasNext()) {
            // create set iterator worker
            SolrAutoIndex.IndexerWorker<Vertex> indexWorker = new SolrAutoIndex.IndexerWorker<Vertex>(itElems, idx, 
                  cloudSolrServers[idx], this, indexedKeys);
            threads[idx] = new Thread(indexWorker, indexWorker.getName());
            threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
            threads[idx].start();
            if (ms_bShowProgress) {
              System.err.println("reindexElementsPartitioned: start indexer thread " + idx);
            }
          }
        }
        
        // Wait for every worker of this invocation before starting the next, so no more than
        // iNumConnections threads run at once.
        for (int idx = 0; idx < threads.length; idx++) {
          if (threads[idx] != null) 
            threads[idx].join();
        }
        
        if (workerError[0] != null) {
          for (int idx = 0; idx < cloudSolrServers.length; idx++)
            SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);
          throw new OraclePropertyGraphException(workerError[0]);
        }
      }
      
      // commit changes
      // FIXME: set on command global
      for (int idx = 0; idx < cloudSolrServers.length; idx++) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsPartitioned: commit and close cloud solr server ", idx);
        }
        SolrIndexUtils.commitCloudServer(cloudSolrServers[idx], getIndexParameters().getWriteTimeout());
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);
      }
      
      List<SolrInputDocument> docs = null;
      
      // flush any remaining docs on the batch update
      m_lock.lock();
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsPartitioned: batch is not empty, ", "flush updates batch");
        }
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      } 
      m_lock.unlock();
      
      if (docs != null) {
        // The per-thread servers are already closed here, so this flush is passed null instead of
        // a server.
        flushUpdatesBatch(null, docs);
      }
      
      // FIXME: print counters on index parameters output
      if (ms_bShowProgress) {
        System.err.println("reindexElementsPartitioned: indexed elements " + m_lProcessedDocs);
        System.err.println("reindexElementsPartitioned: flush calls " + lCountFlushs);
      }
      
      // Connections are closed only on success; on an SQL or interrupt exception they stay open
      // until closeConnectionsArray is called again.
      closeConnectionsArray();
    } catch (InterruptedException e) {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
      Thread.currentThread().interrupt();
      throw new IllegalStateException("reindexing not completed", e);
    } catch (SQLException e) {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
  }
}
