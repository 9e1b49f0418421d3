/*
 * Keeps a SolrCloud index of graph edges in step with an Oracle property graph by giving the
 * generic Solr edge auto-index its edge-specific data access and connection handling. refreshIndex
 * brings the index up to date for a range of SCNs. It flushes pending batched deletes and updates,
 * applies add and remove changes for the indexed keys, removes edges deleted in that range, and
 * flushes again after each phase. reindexElementsPartitioned rebuilds the index from scratch. It
 * reads edge partitions in rounds of at most the configured number of connections and runs one
 * indexer thread per partition, each writing through its own cloud server. Database connections
 * are cloned from the graph's Oracle object by getConnectionsArray, cached until
 * closeConnectionsArray, and shared by all rounds.
 */
package oracle.pg.rdbms.index.solr;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.DataChange;
import oracle.pg.rdbms.EdgeChange;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OracleEdge;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphException;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pg.rdbms.OracleVertex;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.solr.SolrAutoIndex;
import oracle.pg.text.solr.SolrEdgeAutoIndex;
import oracle.pg.text.solr.SolrIndexUtils;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.common.SolrInputDocument;

/**
 * RDBMS edge autoindex that extends SolrEdgeAutoIndex to
 * index edges in Oracle Database
 *
 */
public class RDBMSSolrEdgeAutoIndex extends SolrEdgeAutoIndex {
    private static SimpleLog ms_log =
      SimpleLog.getLog(RDBMSSolrEdgeAutoIndex.class);

    /**
     * Captured once at class load; later changes to the log level do not switch these debug
     * messages on or off.
     */
    private static boolean ms_bDebug = ms_log.isDebugEnabled();

    static boolean ms_bShowProgress = 
        Parameters.getInstance().showProgress();
    
    /**
     * Holds the cloned Oracle objects whose connections fill the inherited m_connectionsAr; both
     * arrays are null until getConnectionsArray builds them and again after closeConnectionsArray.
     */
    private Oracle[] m_orConnectionsAr = null;
    
    // save the oracle graph
    private OraclePropertyGraph m_opgRdbms;
    
    /**
     * Instantiate edge autoindex to Oracle graph
     * 
     * @param indexName the name of the index
     * @param oraclePropertyGraph graph instance
     * @param indexParameters index parameters
     * @param erase erase flag
     */
    public RDBMSSolrEdgeAutoIndex(String indexName, OraclePropertyGraph oraclePropertyGraph, 
                                  Parameter<String, Object>[] indexParameters, boolean erase) {
        // The superclass constructor runs before the classpath check below, as Java requires the
        // super call to come first.
        super(indexName, oraclePropertyGraph, indexParameters, erase);
        
        try {
            // Loading CloudSolrServer by name turns a missing solrj library into an
            // UnsupportedOperationException at construction time.
            Class.forName("org.apache.solr.client.solrj.impl.CloudSolrServer");            
        } catch (ClassNotFoundException cnfe) {
          throw new UnsupportedOperationException("Cannot find the mandatory " +
          "solrj classes on the classpath to complete this request");
        } 
        // save graph
        m_opgRdbms = oraclePropertyGraph;
    }
    
    /**
     * Passes connArray through as Connection objects, so every entry must be a Connection or the
     * cast throws ClassCastException. reindexElementsPartitioned starts one thread per returned
     * Iterable and indexes its cloud servers by the same position, so the result must not hold
     * more entries than there are connections.
     */
    @Override
    public Iterable<Edge>[] getElementsFromPG(String[] keys, Object[] connArray, int partitionId) {
        // cast to an array of Connection objects
        Connection[] conns = new Connection[connArray.length];
        for(int idx=0; idx<connArray.length; idx++) {
            conns[idx] = (Connection)connArray[idx];
        }
        
        return ((OraclePropertyGraph)m_opg).getEdges(conns, false, (Long)null, true,
                partitionId, keys);
    }

    /**
     * Returns add and remove changes between the two SCNs for the given keys. The graph's checked
     * SQLException is rethrown as OraclePropertyGraphException, which needs no throws clause here.
     */
    protected Iterator<EdgeChange> getElementChanges(long lStartSCN, long lEndSCN, 
                                                                     int iQueryDOP, boolean bFilterOutRemovedInserts,
                                                                     String[] keys) {
        try {
            return ((OraclePropertyGraph)m_opg).getEdgeChanges(lStartSCN, lEndSCN, iQueryDOP, bFilterOutRemovedInserts,keys);
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Returns the ids of edges removed between the two SCNs. SQLException is wrapped in the same
     * way as in getElementChanges.
     */
    protected Iterator<Long> getRemovedElements(long lStartSCN, long lEndSCN, int iQueryDOP) {
        try {
            return ((OraclePropertyGraph)m_opg).getRemovedEdges(lStartSCN, lEndSCN, iQueryDOP, null);
        } catch (SQLException e) {
            throw new OraclePropertyGraphException(e);
        }
    }
    
    /**
     * Builds an Edge for a change record, or returns null when the record is not an EdgeChange or
     * has no id. When the label and both endpoint vertices are known, the edge is built from those
     * parts; otherwise it is obtained by id alone.
     */
    protected Edge getElementFromDataChange(DataChange dataChange) {
        if(dataChange instanceof EdgeChange) {
            Long edgeID = dataChange.getID();
            String szLabel = ((EdgeChange)dataChange).getEdgeLabel();
            long startVID = ((EdgeChange)dataChange).getSVID();
            long endVID = ((EdgeChange)dataChange).getDVID();
            
            OracleVertex inVertex = null, outVertex = null;
            
            if(edgeID == null) {
                return null;
            }
            
            outVertex = OracleVertex.getInstance((OraclePropertyGraph)m_opg, startVID);
            inVertex = OracleVertex.getInstance((OraclePropertyGraph)m_opg, endVID);
            
            if( (szLabel!=null) && (inVertex!=null) && (outVertex!=null)) {
                return OracleEdge.getInstance((OraclePropertyGraph)m_opg, outVertex, inVertex, szLabel, 
                      edgeID, false, true);
            } else {
                return OracleEdge.getInstance((OraclePropertyGraph)m_opg,  
                       edgeID, true, true);
            }
            
        }
    
        return (Edge)null;
    }
    
    /**
     * The partition count controls how many rounds and threads reindexing uses.
     */
    @Override
    public int getPartitionsNumber() {
        try {
            return ((OraclePropertyGraph)m_opg).getEdgePartitionsNumber();
        } catch (SQLException e) {
            // Falling back to 1 makes reindexElementsPartitioned run a single round over a single
            // partition.
            ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
            // if exception happened during partitions number retrieval,
            // return 1
            return 1;
        }
    }
    
    /**
     * Creates the connections on the first call and returns the cached array afterwards. The count
     * comes from the index parameters, and each connection comes from its own clone of the graph's
     * Oracle object, so parallel reads do not share one session.
     */
    @Override
    public Object[] getConnectionsArray() throws SQLException {
        if(m_orConnectionsAr == null) {
            int iNumConnections = 
                getIndexParameters().getNumConnections();                
            if(ms_bDebug) {
                ms_log.debug("getConnectionsArray: create connections ", iNumConnections);                
            }
            m_orConnectionsAr = new Oracle[iNumConnections];
            m_connectionsAr = new Connection[iNumConnections];
            for(int idx=0;idx<m_connectionsAr.length;idx++) {
                if(ms_bDebug) {
                    ms_log.debug("getConnectionsArray: create connection ", idx);                
                }
                m_orConnectionsAr[idx] = ((OraclePropertyGraph)m_opg).getOracle().clone();
                m_connectionsAr[idx] = m_orConnectionsAr[idx].getConnection();
            }
        }
        
        return m_connectionsAr;
    }
    
    @Override
    public void closeConnectionsArray() {
        // Closes the clones and their connections. Both fields are then reset so that the next
        // getConnectionsArray call opens fresh ones.
        OraclePropertyGraphUtils.quietlyCloseConnections(m_orConnectionsAr, 
                (Connection[])(Connection[])m_connectionsAr);
        m_orConnectionsAr = null;
        m_connectionsAr = null;
    }
    
    @Override
    public void refreshIndex(long lStartSCN, long lEndSCN){
        ms_log.debug(
          "refreshIndex: get current indexed keys");
        
        // Only changes to these indexed keys are read; with no indexed keys the change pass is
        // skipped, but the removed-edge pass below still runs.
        Set<String> keys = getIndexedKeys();
        int iQueryDOP = ((OraclePropertyGraph)m_opg).getSessionQueryDOP();
        long timeout = getIndexParameters().getWriteTimeout();
        // Kept outside the try so that the finally block can close whatever server was obtained,
        // even if getCloudSolrServer itself fails and it stays null.
        CloudSolrServer cloudSolrServer = null;
        try {
            // get a cloud server
            cloudSolrServer = getCloudSolrServer(timeout);
            // if deletes are batched then flush them in the shared
            // cloudSolrserver object 
            if(!isDelBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("getIndexedDocuments(): flush delete batch before executing query");
                }
                // Deletes queued before this refresh are sent first, so that they reach Solr ahead
                // of the changes applied below.
                flushDelBatch(cloudSolrServer);
            }
            // if updates are batched then flush and get the 
            // collection.            
            List<SolrInputDocument> docs = null;;
            // lock the update batch and flush it to solr
            m_lock.lock();
            // if the update batch is not empty
            if(!isUpdatesBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
                }
                // get the list of collected created documents
                docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
                // clean the batch collection
                m_updateBatch.clear();
            }
            m_lock.unlock();
            // send to solr
            if(docs != null) {
                flushUpdatesBatch(cloudSolrServer, docs);
            }
            // if indexed keys are set
            if(keys != null && keys.size() > 0) {
                if(ms_bShowProgress)
                    ms_log.info(
                          "refreshIndex: get changes from start SCN " + lStartSCN,
                          " to end SCN "+lEndSCN);
                // get the changes in data
                String[] keysAr = 
                 keys.toArray(new String[keys.size()]); 
                // Passing true asks for inserts that were later removed within the range to be
                // filtered out.
                Iterator<EdgeChange> changes = 
                                    getElementChanges(lStartSCN, lEndSCN, iQueryDOP, true, keysAr);
                
                // Returning here also skips the removed-edge pass below; the finally block still
                // closes the cloud server.
                if(changes == null) {
                    ms_log.debug(
                      "refreshIndex: no changes found for indexed keys");
                    return;
                }
                
                while(changes.hasNext()) {
                    EdgeChange dataChange = changes.next();
                    DataChange.ChangeAction action = dataChange.getChangeAction();
                    
                    // The edge is rebuilt before the action is tested, so even changes that end up
                    // ignored pay for the lookup.
                    Edge element =
                            getElementFromDataChange(dataChange);
                    
                    if(ms_bShowProgress)
                        ms_log.info("refreshIndex: process change ", 
                              dataChange);

                    // Changes with an action other than ADD, REMOVE or UPDATE fall through all
                    // branches and are ignored.
                    if(DataChange.ChangeAction.ADD.equals(action)) {
                        if(ms_bShowProgress)
                            ms_log.info("refreshIndex: change is an insertion, add element to index");
                        // Indexes the edge under the changed key and value; the put and remove
                        // calls may queue work in the batches that are flushed just below.
                        put(dataChange.getKey(), dataChange.getValue(), element);
                    } else if(DataChange.ChangeAction.REMOVE.equals(action)) {
                        if(ms_bShowProgress)
                            ms_log.info("refreshIndex: change is a remove, remove element ",
                                    "data "+dataChange+" element "+element);
                        remove(dataChange.getKey(), dataChange.getValue(), element);
                    } else if(DataChange.ChangeAction.UPDATE.equals(action)) {
                        // attention, not implemented
                    }
                }
            } 
            // if deletes are batched then flush them in the shared
            // cloudSolrserver object 
            if(!isDelBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("refreshIndex: flush delete batch before executing query");
                }
                // Second flush: sends the deletes and updates produced by the change loop before
                // the removed-edge pass starts.
                flushDelBatch(cloudSolrServer);
            }
            // if updates are batched then flush and get the 
            // collection.            
            docs = null;;
            // lock the update batch and flush it to solr
            m_lock.lock();
            // if the update batch is not empty
            if(!isUpdatesBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
                }
                // get the list of collected created documents
                docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
                // clean the batch collection
                m_updateBatch.clear();
            }
            m_lock.unlock();
            // send to solr
            if(docs != null) {
                flushUpdatesBatch(cloudSolrServer, docs);
            }
            // process deleted elements
            Iterator<Long> removedElements = 
                    getRemovedElements(lStartSCN, lEndSCN, iQueryDOP);
            
            if(removedElements == null ) {
                ms_log.debug(
                  "refreshIndex: no removed elements found");
                return;
            }
            
            // Each removed id is looked up through the graph, and the result is passed to remove,
            // which may queue deletes for the final flush.
            while(removedElements.hasNext()) {
                Long id = removedElements.next();
                ms_log.info("refreshIndex: remove element ", id);                
                remove(m_opg.getEdge(id));
            }
            
            // if deletes are batched then flush them in the shared
            // cloudSolrserver object 
            if(!isDelBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("refreshIndex: flush delete batch before executing query");
                }
                // Final flush for work queued while removed edges were processed.
                flushDelBatch(cloudSolrServer);
            }
            // if updates are batched then flush and get the 
            // collection.            
            docs = null;;
            // lock the update batch and flush it to solr
            m_lock.lock();
            // if the update batch is not empty
            if(!isUpdatesBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("refreshIndex: batch is not empty, flush updates batch");
                }
                // get the list of collected created documents
                docs = new ArrayList<SolrInputDocument>(m_updateBatch.values());
                // clean the batch collection
                m_updateBatch.clear();
            }
            m_lock.unlock();
            // send to solr
            if(docs != null) {
                flushUpdatesBatch(cloudSolrServer, docs);
            }
            
        } finally {
            // close the cloud server: kill background threads
            SolrIndexUtils.quietlyCloseCloudSolrServer(
                    cloudSolrServer);
        }
        
        ms_log.debug("refreshIndex: done");
    }
    
    
    @Override
    public void reindexElementsPartitioned(String[] keys) {
        System.currentTimeMillis();
        
        
        // A null key array ends the call before any counters are reset or connections opened.
        if(keys == null) {
            ms_log.debug("reindexElementsPartitioned: indexed keys is null, do nothing");
            return;
        }
        try {
            // The counters are reset for this run; worker threads add to them and they are printed
            // at the end when progress display is on.
            m_lElementsAdded = 0; 
            m_lProcessedDocs = 0;
            lCountFlushs = 0;
            // The edges read and the fields indexed both come from the currently indexed keys of
            // this index.
            Set<String> indexKeysSet = getIndexedKeys();
            String[] indexedKeys = 
              indexKeysSet.toArray(new String[indexKeysSet.size()]); 
          
            ms_log.debug("reindexElementsPartitioned: get connections array");
            Object[] cArray = getConnectionsArray();

            if (ms_bDebug) {
                ms_log.debug(
                      "reindexElementsPartitioned: get elements using parallel ",
                      "execution");
            }
            
            Iterable<Edge>[] itElemsArray = null;
            int partitionNum = getPartitionsNumber();
            if(ms_bShowProgress)
                System.err.println("reindexElementsPartitioned: number of partitions "+partitionNum);
            int iNumConnections = getIndexParameters().getNumConnections();
            // Rounds needed to cover all partitions when each round reads at most one partition
            // per connection, e.g. 10 partitions and 4 connections give ceil(2.5) = 3 rounds.
            int invokeNum = (int)Math.ceil((double)partitionNum / 
                    (double)iNumConnections);
            if(ms_bShowProgress)
                System.err.println("reindexElements: number of invocations "+invokeNum);

            if (ms_bShowProgress && ms_bDebug) {
                ms_log.debug(
                    "reindexElementsPartitioned: get Oracle index writers");
            }
            
            // create the cloud server objects
            long timeout = getIndexParameters().getWriteTimeout();
            ms_log.debug(
              "reindexElementsPartitioned: get cloud server objects");
            // One cloud server per connection; each is reused by the thread at the same position
            // in every round and is committed only after all rounds finish.
            CloudSolrServer[] cloudSolrServers = 
              new CloudSolrServer[iNumConnections];
            for(int idx=0; idx<cloudSolrServers.length; idx++) {
                cloudSolrServers[idx] = 
                        getCloudSolrServer(timeout);
            }
            

            for(int i=0;i<invokeNum;i++) {
                if(ms_bShowProgress)
                    ms_log.info("reindexElementsPartitioned invocation ",i);
                // start index
                int size = i * iNumConnections;
                // The last round may cover fewer partitions, so only the first partitionNum - size
                // connections are passed, e.g. 10 - 8 = 2 connections in the third round.
                if(i == invokeNum-1) {
                    int numConns = partitionNum - size;
                    if (ms_bDebug) {
                        ms_log.debug("reindexElements: reduce number of connections to ",
                                numConns);
                    }
                    Object[] cInvokeArray = new Object[numConns];
                    for(int j = 0; j < numConns; j++ ) {
                        cInvokeArray[j] = cArray[j];
                    }
                    if(ms_bShowProgress)
                        ms_log.info("reindexElementsPartitioned: start getElementFromPG for start ",size);
                    itElemsArray = getElementsFromPG(indexedKeys, cInvokeArray, size);
                    if(ms_bShowProgress)
                        ms_log.info("reindexElementsPartitioned: gotten elements from PG for start ",size);
                } else {
                    if(ms_bShowProgress)
                        ms_log.info("reindexElementsPartitioned: start getElementFromPG for start ",size);
                    // Earlier rounds use every connection, covering partitions size to size +
                    // iNumConnections - 1.
                    itElemsArray = getElementsFromPG(indexedKeys, cArray, size);
                    if(ms_bShowProgress)
                        ms_log.info("reindexElementsPartitioned: gotten elements from PG for start ",size);
                }
        
                
                // generate and start threads that retrieve elements from array
                if (ms_bDebug) {
                  ms_log.debug("reindexElementsPartitioned generate threads to ",
                      "retrieve elements");
                }
        
                // start the indexer worker threads
                Thread[] threads = new Thread[itElemsArray.length];   
                // A single shared slot for an exception that escapes a worker thread; if several
                // threads fail, the last one to write wins.
                final Throwable[] workerError = new Throwable[1];
                for (int idx = 0; idx < itElemsArray.length; idx++) {
                  Iterator<Edge> itElems =
                      null;
                  itElems = itElemsArray[idx].iterator();
                  if (itElems != null) {
                      SolrAutoIndex.IndexerWorker<Edge> indexWorker = 
                          new SolrAutoIndex.IndexerWorker<Edge>(itElems, 
                              idx, cloudSolrServers[idx], this, indexedKeys);
                      threads[idx] =
                          new Thread(indexWorker, indexWorker.getName());
                      // Records any throwable that escapes the worker, so that the main thread can
                      // rethrow it after the joins.
                      threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
                      threads[idx].start();
                      
                      if(ms_bShowProgress)
                        System.err.println(
                            "reindexElementsPartitioned: start indexer thread " + 
                            idx);
                  }
                }

            
                // All threads of a round are joined before the next round starts, so rounds never
                // overlap on the same connections or cloud servers.
                for (int idx = 0; idx < threads.length; idx++) {
                    if (threads[idx] != null) {
                        threads[idx].join();
                    }
                }               

                // On a worker failure every cloud server is closed and the error is rethrown
                // wrapped; later rounds, the commit and the final flush are skipped.
                if (workerError[0] != null) {
                    for(int idx=0; idx<cloudSolrServers.length; idx++) {
                        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);
                    }
                    throw new OraclePropertyGraphException(workerError[0]);
                }
            }
            
            
            
            // commit all open cloud server objects and close them
            for(int idx=0; idx<cloudSolrServers.length; idx++) {
                if(ms_bDebug) {
                    ms_log.debug(
                        "reindexElementsPartitioned: commit and close cloud solr server ",
                        idx);
                }
                // Commits each server with the configured write timeout before closing it, making
                // the documents written by the threads visible in Solr.
                SolrIndexUtils.commitCloudServer(cloudSolrServers[idx],
                        getIndexParameters().getWriteTimeout());
                SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);
            }
            List<SolrInputDocument> docs = null;;
            // lock the update batch and flush it to solr
            m_lock.lock();
            // if the update batch is not empty
            if(!isUpdatesBatchEmpty()) {
                if(ms_bDebug) {
                    ms_log.debug("reindexElementsPartitioned: batch is not empty, ",

                                 "flush updates batch");
                }
                // get the list of collected created documents
                docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
                // clean the batch collection
                m_updateBatch.clear();
            }
            m_lock.unlock();
            // send to solr
            if(docs != null) {
                // A null server is passed because every cloud server has already been closed
                // above.
                flushUpdatesBatch(null, docs);
            }
            if(ms_bShowProgress) {
                System.err.println("reindexElementsPartitioned: indexed elements "+m_lProcessedDocs);
                System.err.println("reindexElementsPartitioned: flush calls "+lCountFlushs);                    
            }
            // Connections are released only here, so the next reindex or refresh opens new ones.
            closeConnectionsArray();
        } catch(InterruptedException e) {
            ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);            
            // InterruptedException can only come from join; the interrupt flag is restored before
            // failing, so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("reindexing not completed", e);
        } catch (SQLException sqlE) {
            ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", sqlE);                        
            // SQLException comes from getConnectionsArray and is rethrown as the unchecked graph
            // exception.
            throw new OraclePropertyGraphException(sqlE);
        }

    }
    
}
