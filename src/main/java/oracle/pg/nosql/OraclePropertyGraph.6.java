package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.util.Iterator;
import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;
import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleIndexManager;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
    /**
     * Shared by every instance of this class, including the per-partition graph instances used by
     * the parallel workers.
     */
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

    private KVStore m_kvstore = null;
    private TableAPI m_tabAPI = null;

     /*
     * Default clear vertex/edge table threads per worker
     */
    protected int m_clearTableThreadsPerWorker = Parameters.getInstance()
                                                           .getClearTableThreadsPerWorker();
    /**
     * Set the default number of threads that can be used to clear 
     * each vertex or edge table in parallel.
     * @param threads the number of threads, must be positive
     */
    public void setClearTableThreadsPerWorker(int threads)
    {
        // Zero is rejected together with negatives. Compare the table iterator setters below,
        // which accept zero and only log negatives.
        if (threads <= 0)
           throw new IllegalArgumentException("setClearTableThreadsPerWorker: threads must be positive");

        if (ms_log.isDebugEnabled())
            ms_log.debug("setClearTableThreadsPerWorker: to new value ", 
                                                     Integer.toString(threads));
        m_clearTableThreadsPerWorker = threads;
    }

    /**
     * Get the default number of threads that can be used to clear
     * each vertex or edge table in parallel.
     * @return the default number of threads
     */
    public int getClearTableThreadsPerWorker()
    {
       return m_clearTableThreadsPerWorker;
    }

     /*
      * The number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      */
     protected int m_clearTablePKBufferSize = Parameters.getInstance()
                                             .getClearTablePKBufferSize();
     /**
      * Built per instance from the message key and read only when a non-positive buffer size is
      * rejected.
      */
     Message MSG_ERR_SIZE_MUST_BE_POS = new Message("ERR_SIZE_MUST_BE_POS");

     /**
      * Set the number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      * @param size the buffer size, must be positive
      */
     public void setClearTablePKBufferSize(int size)
     {
         // The rule is the same as for the thread count, but the error text comes from the
         // ERR_SIZE_MUST_BE_POS message key instead of an inline string.
         if (size <= 0)
        throw new IllegalArgumentException(MSG_ERR_SIZE_MUST_BE_POS.toString());

         if (ms_log.isDebugEnabled())
            ms_log.debug("setClearTablePKBufferSize: to new value ", 
                                                     Integer.toString(size));
         m_clearTablePKBufferSize = size;
     }

     /**
      * Get the number of primary keys returned from a single table scan
      * when clearing the vertex/edge table.
      * @return the number of primary keys that will be read from a single table scan
      */
     public int getClearTablePKBufferSize()
     {
        return m_clearTablePKBufferSize;
     }

    @Override
    public String toString()
    {
       ms_log.debug("toString: starts");

       // Uses the runtime class name, so a subclass reports its own name. For example, this class
       // with graph "g" gives "oraclepropertygraph with name g".
       return (getClass().getSimpleName().toLowerCase() + 
                                    " with name " + getGraphName());
    }

    /**
     * The two getters are called while this field is initialized, so the iterator options take
     * whatever those fields hold at that moment. Later calls to setTabIterOptMaxConReq or
     * setTabIterOptBatResSize change only the stored ints and never rebuild m_tio; only
     * setTableIteratorOptions replaces it.
     */
    protected TableIteratorOptions m_tio = new TableIteratorOptions(
                                    Direction.FORWARD,
                                    Consistency.NONE_REQUIRED,
                                    0L, null,
                                    getTabIterOptMaxConReq(),
                                    getTabIterOptBatResSize(), 0);
    /**
     * Get the nosql TableIteratorOptions associated with this OraclePropertyGraph.
     * @return the table iterator options
     */
    public TableIteratorOptions getTableIteratorOptions()
    {
       return m_tio;
    }

    /**
     * Set the nosql TableIteratorOptions associated with this OraclePropertyGraph.
     * @param tio the table iterator options
     */
    public void setTableIteratorOptions(TableIteratorOptions tio)
    {
       m_tio = tio;
    }

    private int m_tabIterOptMaxConReq = Parameters.getInstance().getTabIterOptMaxConReq();

    /**
     * Set the nosql TableIterator's maxConcurrentRequests parameter that 
     * will be used by this OraclePropertyGraph. Negative values are ignored.
     * @param maxConReq
     */
    void setTabIterOptMaxConReq(int maxConReq)
    {
       // A negative value leaves the stored setting unchanged and is only logged at debug level,
       // so the caller gets no error. Zero is accepted.
       if (maxConReq < 0)
           ms_log.debug("setTabIterOptMaxConReq: max concurrent requests should be non-negative; no op");
       else
           m_tabIterOptMaxConReq = maxConReq;
    }

    /**
     * Get the nosql TableIterator's maxConcurrentRequests parameter that 
     * will be used by this OraclePropertyGraph.
     * @return maxConReq
     */
    int getTabIterOptMaxConReq()
    {
       return m_tabIterOptMaxConReq;
    }

    private int m_tabIterOptBatResSize = Parameters.getInstance().getTabIterOptBatResSize();

    /**
     * Set the nosql TableIterator's BatchResultSize that 
     * will be used by this OraclePropertyGraph. Negative values are ignored.
     * @param batchSize
     */
    void setTabIterOptBatResSize(int batchSize)
    {
       // Same rule as the maximum concurrent requests: a negative value is logged and ignored,
       // while zero is stored.
       if (batchSize < 0)
           ms_log.debug("setTabIterOptBatResSize: batch result size should be non-negative; no op");
       else
           m_tabIterOptBatResSize = batchSize;
    }

    /**
     * Get the nosql TableIterator's BatchResultSize that 
     * will be used by this OraclePropertyGraph.
     * @return batchSize
     */
    int getTabIterOptBatResSize()
    {
       return m_tabIterOptBatResSize;
    }

    /**
     * Case is respected in labels unless this is switched on.
     */
    private boolean m_bIgnoreCaseInLabels = false;

    /**
     * Set whether the case should be ignored in labels.
     */
    void setIgnoreCaseInLabels(boolean b) {
        m_bIgnoreCaseInLabels = b;
    }

    /**
     * Get whether the case should be ignored in labels.
     */
    boolean getIgnoreCaseInLabels() {
        return m_bIgnoreCaseInLabels;
    }

    /**
     * Case is respected in keys unless this is switched on.
     */
    private boolean m_bIgnoreCaseInKeys = false;

    /**
     * Set whether the case should be ignored in keys.
     */
    void setIgnoreCaseInKeys(boolean b) {
        m_bIgnoreCaseInKeys = b;
    }

    /**
     * Get whether the case should be ignored in keys.
     */
    boolean getIgnoreCaseInKeys() {
        return m_bIgnoreCaseInKeys;
    }

    private OracleIndexManager m_indexManager = null;

    /**
     * Returns the OracleIndexManager for this OraclePropertyGraph,
     * creating it on first use.
     * 
     * @return The instance of the OracleIndexManager associated with this OraclePropertyGraph
     */
    @Override
    public OracleIndexManager getOracleIndexManager()
    {
        // Created on first request and then reused. The concrete manager is always a
        // NoSQLIndexManager built around this graph.
        if (m_indexManager == null)
        {
            ms_log.debug("getOracleIndexManager: initialize PropertyGraphIndex manager");
            m_indexManager = new NoSQLIndexManager(this);
        }
        return m_indexManager;
    }

    // lazily loaded handles to the Lucene index tables
    private Table m_tabLuceneIndexes;

    private Table m_tabCLuceneIndexes;

    Message MSG_ERR_IDX_KEY_CANNOT_BE_NULL =
                       new Message("ERR_IDX_KEY_CANNOT_BE_NULL");
    
    Table getLuceneIndexesNoSQLTab()
    {
        // The table handle is looked up once and cached. If getTable yields null, the lookup is
        // retried on the next call.
        if (m_tabLuceneIndexes == null)
            m_tabLuceneIndexes = m_tabAPI.getTable(getLuceneIndexTabName());

        return m_tabLuceneIndexes;
    }

    /**
     * Get the name of the Lucene index table.
     *
     * @return the index table name
     */
    String getLuceneIndexTabName()
    {
        return getLuceneIndexTabName(m_kvstore, getGraphName());
    }

    /**
     * Get the name of the Lucene index table of a given graph.
     *
     * @return the index table name
     */
    static String getLuceneIndexTabName(KVStore kvstore, String szGraphName)
    {
        // The table name is the graph name followed by "IT_", so graph "g" yields "gIT_". The
        // kvstore argument does not affect the result.
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .toString();
    }

    Table getCLuceneIndexesNoSQLTab()
    {
        // Cached the same way as the Lucene table handle and looked up again while it is still
        // null.
        if (m_tabCLuceneIndexes == null)
            m_tabCLuceneIndexes = m_tabAPI.getTable(getCLuceneIndexTabName());

        return m_tabCLuceneIndexes;
    }

    /**
     * Get the name of the CLucene index table.
     *
     * @return the index table name
     */
    String getCLuceneIndexTabName()
    {
        return getCLuceneIndexTabName(m_kvstore, getGraphName());
    }

    /**
     * Get the name of the CLucene index table of a given graph.
     *
     * @return the index table name
     */
    static String getCLuceneIndexTabName(KVStore kvstore, String szGraphName)
    {
        // Same prefix as the Lucene table name with ".K" appended, so graph "g" yields "gIT_.K".
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .append(".")
                                  .append("K")
                                  .toString();
    }

    String getLuceneIndexKeyName()
    {
        return getLuceneIndexKeyName(m_kvstore, getGraphName());
    }

    static String getLuceneIndexKeyName(KVStore kvstore, String szGraphName)
    {
        // Same prefix with "EI" appended, so graph "g" yields "gIT_EI".
        return new StringBuilder().append(szGraphName)
                                  .append("IT")
                                  .append("_")
                                  .append("EI")
                                  .toString();
    }

    /**
     * Add/update an attribute(key-value pair) to (or on) all
     * vertices in the property graph.
     * @param voc OpCallback to add/update an attribute for a vertex
     * @param skipStoreToCache do not add vertex to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void addAttributeToAllVertices(VertexOpCallback voc,
                                          boolean skipStoreToCache,
                                          int dop, ProgressListener pl) 
    {
        KVStoreConfig[] connections = null;

        // A null callback is a silent no-op. The connections are never allocated on this path, and
        // nothing is closed.
        if (voc == null)
        {
            ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
            return;
        }
        // Zero or negative dop falls back to 4, the value named in the warning.
        if (dop <= 0)
        {
            ms_log.warn("addAttributeToAllVertices: dop cannot be smaller than 1,",
                           "use default (4)");
            dop = 4;
        }

        try
        {
            // Pending updates on this instance are flushed before the partitioned scan begins. The
            // remove methods below do not call flushUpdates.
            flushUpdates();

            ms_log.debug("addAttributeToAllVertices: get connections array");
            // Every slot holds the same KVStoreConfig. Only the array length, which equals dop,
            // differs between calls. For example, dop 4 gives four references to one config.
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllVertices: get elements using parallel ",
                                                                   "execution");

            // The trailing 0 is the starting split ID. One worker thread is started per returned
            // iterable, so the thread count follows itElemsArray.length, not dop.
            Iterable<Vertex>[] itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllVertices: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Vertex> itElems = itElemsArray[idx].iterator();
     
                // The partitioned call must return OracleVertexIterableImpl instances, because
                // getOPG is reached only through that type.
                OracleVertexIterableImpl ovIterable = (OracleVertexIterableImpl)
                                       (OracleVertexIterableImpl) itElemsArray[idx];
                // This second iterator is requested only to reach the partition's graph instance.
                // The worker consumes itElems from the earlier iterator() call, not this one.
                OracleVertexIteratorImpl ovIterator = ovIterable.iterator();
                opgs[idx] = ovIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleVertexWorker elementWorker = new
                                  OracleVertexWorker(itElems, idx, voc,
                                               OracleVertexWorker.Action.ADD,
                                                                pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();

                if (Parameters.getInstance().showProgress())
                    ms_log.info("addAttributeToAllVertices: start worker thread " + idx);
            }

            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }

            // commit the updates made through each partition's graph
            for (int idx = 0; idx < opgs.length; idx++)
            {
                if (opgs[idx] != null)
                    opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
            return;
        }
        catch (Exception e)
        {
            ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            // Runs on every exit path, including the early interrupt return. The array always
            // exists by this point because dop is at least 1. Its entries are null if
            // getKVStoreConfig failed before filling them.
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    /**
     * Add/update an attribute(key-value pair) to (or on) all
     * edges in the property graph.
     * @param eoc OpCallback to add/update an attribute for an edge
     * @param skipStoreToCache do not add edge to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void addAttributeToAllEdges(EdgeOpCallback eoc,
                                       boolean skipStoreToCache,
                                       int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (eoc == null)
        {
            ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("addAttributeToAllEdges: dop cannot be smaller than 1,",
                          "use default (4)");
            dop = 4;
        }

        try
        {
            flushUpdates();

            ms_log.debug("addAttributeToAllEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllEdges: get elements using parallel ",
                                                                    "execution");

            Iterable<Edge>[] itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("addAttributeToAllEdges: generate threads to retrieve " + 
                                    "elements from iterable array of size " +
                                                  itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Edge> itElems = itElemsArray[idx].iterator();
    
                // Same casting rule as for vertices: each iterable must be an
                // OracleEdgeIterableImpl, or the cast fails and the failure is rethrown wrapped.
                OracleEdgeIterableImpl oeIterable = (OracleEdgeIterableImpl)
                                        (OracleEdgeIterableImpl) itElemsArray[idx];
                OracleEdgeIteratorImpl oeIterator = oeIterable.iterator();
                // Each edge partition carries its own graph instance. That instance, not this
                // graph, receives the commit after all workers finish.
                opgs[idx] = oeIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                OracleEdgeWorker elementWorker = new
                                   OracleEdgeWorker(itElems, idx, eoc,
                                                OracleEdgeWorker.Action.ADD,
                                                                  pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();

                if (Parameters.getInstance().showProgress())
                    ms_log.info("addAttributeToAllEdges: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            // Committed only after every edge worker has been joined, one commit per partition
            // instance.
            for (int idx = 0; idx < opgs.length; idx++)
            {
               if (opgs[idx] != null)
                   opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
            return;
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
     * Remove an attribute(key-value pair) from all edges in the property graph.
     * @param eoc OpCallback to remove an attribute from an edge
     * @param skipStoreToCache do not add edge to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void removeAttributeFromAllEdges(EdgeOpCallback eoc,
                                            boolean skipStoreToCache,
                                            int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (eoc == null)
        {
            ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("removeAttributeFromAllEdges: dop cannot be smaller than 1,",
                            "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("removeAttributeFromAllEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllEdges: get elements using parallel ",
                                                                   "execution");

            Iterable<Edge>[] itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllEdges: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Edge> itElems = itElemsArray[idx].iterator();
    
                OracleEdgeIterableImpl oeIterable = (OracleEdgeIterableImpl)
                                       (OracleEdgeIterableImpl) itElemsArray[idx];
                OracleEdgeIteratorImpl oeIterator = oeIterable.iterator();
                opgs[idx] = oeIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                // Identical in structure to addAttributeToAllEdges. It differs only in the DELETE
                // action and in not flushing pending updates before the scan.
                OracleEdgeWorker elementWorker = new
                                  OracleEdgeWorker(itElems, idx, eoc,
                                               OracleEdgeWorker.Action.DELETE,
                                                                 pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                threads[idx].start();
                if (Parameters.getInstance().showProgress())
                    ms_log.info("removeAttributeFromAllEdges: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            for (int idx = 0; idx < opgs.length; idx++)
            {
               if (opgs[idx] != null)
                   opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
            return;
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

    /**
     * Remove an attribute(key-value pair) from all vertices in the property graph.
     * @param voc OpCallback to remove an attribute from a vertex
     * @param skipStoreToCache do not add vertex to cache
     * @param dop degree of parallelism
     * @param pl progress listener
     */
    @Override
    public void removeAttributeFromAllVertices(VertexOpCallback voc,
                                               boolean skipStoreToCache,
                                               int dop, ProgressListener pl)
    {
        KVStoreConfig[] connections = null;

        if (voc == null)
        {
            ms_log.debug("removeAttributeFromAllVertices: OpCallback is null, do nothing");
            return;
        }
        if (dop <= 0)
        {
            ms_log.warn("removeAttributeFromAllVertices: dop cannot be smaller than 1,",
                          "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("removeAttributeFromAllVertices: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // retrieve elements using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllVertices: get elements using parallel ",
                                                                         "execution");

            Iterable<Vertex>[] itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 0);

            if (ms_log.isDebugEnabled())
                ms_log.debug("removeAttributeFromAllVertices: generate threads to retrieve " + 
                                   "elements from iterable array of size " +
                                                 itElemsArray.length);
    
            Thread[] threads = new Thread[itElemsArray.length];

            OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
             // Start threads to retrieve elements from each iterable in array
            for (int idx = 0; idx < itElemsArray.length; idx++)
            {
                Iterator<Vertex> itElems = itElemsArray[idx].iterator();
     
                OracleVertexIterableImpl ovIterable = (OracleVertexIterableImpl)
                                        (OracleVertexIterableImpl)  itElemsArray[idx];
                OracleVertexIteratorImpl ovIterator = ovIterable.iterator();
                opgs[idx] = ovIterator.getOPG();
                // mark the partition's graph instance as non-transient
                opgs[idx].setTransientPropertyGraphInstance(false);
                    
                // Mirrors addAttributeToAllVertices with the DELETE action and no flush before the
                // scan.
                OracleVertexWorker elementWorker = new
                                OracleVertexWorker(itElems, idx, voc,
                                                OracleVertexWorker.Action.DELETE,
                                                                   pl);
                threads[idx] = new Thread(elementWorker,
                                          elementWorker.getName());
                 threads[idx].start();
                 if (Parameters.getInstance().showProgress())
                     ms_log.info("removeAttributeFromAllVertices: start worker thread " + idx);
            }
            // Wait for all workers to finish
            for (int idx = 0; idx < threads.length; idx++)
            {
                if (threads[idx] != null)
                    threads[idx].join();
            }
            for (int idx = 0; idx < opgs.length; idx++)
            {
                if (opgs[idx] != null)
                    opgs[idx].commit();
            }
        }
        catch (InterruptedException e)
        {
            ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
            return;
        }
        catch (Exception e)
        {
            ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }
    }

    @Override
    protected int getDOPForMetadataOperations()
    {
        // Metadata operations use the same parallelism as the customized parallel scan.
        return getCustomizedParallelScanDOP();
    }

    @Override
    public long countVertices(int dop,
                              ProgressListener pl)
    {
        long lCountVertices = 0L;

        KVStoreConfig[] connections = null;

        if (dop <= 0)
        {
            ms_log.warn("countVertices: dop cannot be smaller than 1,",
                            "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("countVertices: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // start count operation using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("countVertices: count elements using parallel ",
                                                                   "execution");

            // Counting also starts at split ID 0. Because any failure is rethrown, a count of 0
            // returned here always comes from the partitioned count itself, never from an error.
            lCountVertices = countVerticesPartitioned(connections, 0, pl);
        }
        catch (Exception e)
        {
            ms_log.error("countVertices: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }

        return lCountVertices;
    }

    @Override
    public long countEdges(int dop,
                           ProgressListener pl)
    {
        long lCountEdges = 0L;

        KVStoreConfig[] connections = null;

        if (dop <= 0)
        {
            ms_log.warn("countEdges: dop cannot be smaller than 1,",
                           "use default (4)");
            dop = 4;
        }

        try
        {
            ms_log.debug("countEdges: get connections array");
            connections = new KVStoreConfig[dop];
            KVStoreConfig kvsc = getKVStoreConfig();
            for (int idx = 0; idx < dop; idx++)
            {
                 connections[idx] = kvsc;
            }

            // start count operation using parallel execution
            if (ms_log.isDebugEnabled())
                ms_log.debug("countEdges: count elements using parallel ",
                                                                "execution");

            // As in countVertices, any failure is rethrown, so the 0 initial value is never
            // returned after an error.
            lCountEdges = countEdgesPartitioned(connections, 0, pl);
        }
        catch (Exception e)
        {
            ms_log.error("countEdges: operation not completed, exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            OraclePropertyGraphUtils.quietlyCloseConnections(connections);
        }

        return lCountEdges;
    }

    protected long countVerticesPartitioned(KVStoreConfig[] kvcArray,
                                            int iStartSplitID, 
                                            ProgressListener pl)
    {
        // Whether optimized splits are used comes from the shared Parameters instance on each
        // call, not from a per-graph setting.
        return countVerticesPartitioned(kvcArray, iStartSplitID,
                           Parameters.getInstance().useOptimizedSplits(), pl);
    }
}
