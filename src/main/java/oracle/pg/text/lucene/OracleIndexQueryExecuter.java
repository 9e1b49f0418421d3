/*
 * Runs one Lucene query against one index searcher as a Runnable, so it can be handed to a worker
 * thread, and exposes the result through getHitsCollector once run has finished. The requested
 * collector type picks the path. An OracleHitsCollector type, or a subclass, only gets a cursor
 * that holds the searcher, its manager and the filter, and no search happens until that cursor is
 * iterated. Any other type runs the whole search at once into an OracleTotalHitsCollector.
 */
package oracle.pg.text.lucene;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;

/**
 * Executes an Lucene query on a specific Lucene index searcher associated with an
 * index subirectory.
 */

class OracleIndexQueryExecuter <T extends Collector> implements Runnable {

    /**
     * Typed as Object because it holds either an OracleHitsCollector or an
     * OracleTotalHitsCollector, so callers must cast it to match the type they passed in.
     */
    private Object m_collector;
    private Query m_query;
    private Class<T> m_type;
    private IndexSearcher m_indexSearcher;
    private SearcherManager m_searcherMgr;
    private boolean m_bUseDatatypes;
    private Object m_value;
    private String m_key;
    private Class m_dtClass;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexQueryExecuter.class);


    public OracleIndexQueryExecuter(IndexSearcher indexSearcher, 
                                    SearcherManager searcherMgr,
                                    Query query,
                                    Class<T> type,
                                    String key,
                                    Object value,
                                    Class dtClass,
                                    boolean useDatatypes)
    {

        m_indexSearcher = indexSearcher;
        m_searcherMgr = searcherMgr;
        m_query = query;
        m_type = type;
        m_bUseDatatypes = useDatatypes;
        m_key = key;
        m_value = value;
        m_dtClass = dtClass;

        ms_log.debug("constructor: done");
    }

    public void run() 
    {       
        
        try
        {
            ms_log.debug("run: execute query");

         	if (OracleHitsCollector.class.isAssignableFrom(m_type))
            {
                 // The searcher manager is handed on so the cursor can release the searcher itself
                 // when it is exhausted or closed.
                 m_collector = new OracleHitsCollector(m_indexSearcher,
                                                       m_searcherMgr,
                                                       m_query,
                                                       m_key,
                                                       m_value,
                                                       m_dtClass,
                                                       m_bUseDatatypes);
            }
            else
            {
                 OracleTotalHitsCollector collector = new OracleTotalHitsCollector(m_indexSearcher);
                 m_indexSearcher.search(m_query, collector);
                 m_collector = collector;

            }
            
            ms_log.debug("run: done");

        }
        catch (Exception e)
        {
            // Failures are only logged. The collector is assigned after the search succeeds, so
            // getHitsCollector returns null here.
            ms_log.error("run: query cannot be executed. Exception is ", e);
        }

    }

    public Object getHitsCollector()
    {
        return m_collector;
    }

}
