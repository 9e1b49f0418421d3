package oracle.pg.text.lucene;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.search.Query;

/**
 * Removes the documents matching a query from one index subdirectory on a worker thread.
 */
class OracleIndexQueryRemovalExecuter implements Runnable {

    private OracleIndexWriter m_indexWriter;
    private long m_lDocsLoaded;
    private String m_identifier;
    private Query m_query;
    private boolean m_bTempIndexWriter;
    private boolean m_bForceCommit;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexUpdateExecuter.class);

    /**
     * Generates an OracleIndexQueryRemovalExecuter. An OracleIndexQueryRemovalExecuter
     * is executed when the documents matching a query must be removed from a specific index subdirectory
     * associated with identifier.
     * @param indexWriter index writer
     * @param query Lucene query
     * @param identifier subdirectory number where index is located
     * @param tempIndexWriter true if index writer is temporal and hence must be closed before execution ends
     */
    
    public OracleIndexQueryRemovalExecuter(OracleIndexWriter indexWriter,
                             Query query,
                             String identifier,
                             boolean forceCommit,
                             boolean tempIndexWriter)
    {
        m_query = query;
        m_indexWriter = indexWriter;
        m_identifier = identifier;
        m_bForceCommit = forceCommit;
        m_bTempIndexWriter = tempIndexWriter;

        ms_log.debug("constructor: done");
    }

    public void run() 
    {              
        LuceneAutoIndex.removeFromIndex(m_indexWriter, m_query, m_bForceCommit, m_identifier);

        // if the index writer was created a temporal writer just to perform as many
        // index creation operations as required, must close it before finishing

        if (m_bTempIndexWriter)
        {
            ms_log.debug("run: close temporal index writer");
            LuceneIndexUtils.quietlyCloseOracleIndexWriter(m_indexWriter);
        }

    }

    /**
     * m_lDocsLoaded is never assigned here, so this returns 0.
     */
    public long getDocsProcessed() {
        return m_lDocsLoaded;
    }


}
