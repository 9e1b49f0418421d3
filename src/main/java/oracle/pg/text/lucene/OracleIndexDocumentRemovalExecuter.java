package oracle.pg.text.lucene;

import java.util.List;

import oracle.pg.common.SimpleLog;

/**
 * Removes the listed document ids from one index subdirectory, so removals can run on a worker
 * thread.
 */
class OracleIndexDocumentRemovalExecuter implements Runnable {

    private OracleIndexWriter m_indexWriter;
    private long m_lDocsLoaded;
    private String m_identifier;
    private List<Long> m_docIDs;
    private boolean m_bTempIndexWriter;
    private boolean m_bForceCommit;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexUpdateExecuter.class);

    /**
     * Generates an OracleIndexDocumentRemovalExecuter. An OracleIndexDocumentRemovalExecuter
     * is executed when a list of document ids must be removed from a specific index subdirectory
     * associated with identifier.
     * @param indexWriter index writer
     * @param docs list of document ids
     * @param identifier subdirectory number where index is located
     * @param tempIndexWriter true if index writer is temporal and hence must be closed before execution ends
     */
    
    public OracleIndexDocumentRemovalExecuter(OracleIndexWriter indexWriter,
                                              List<Long> docs,
                                              String identifier,
                                              boolean forceCommit,
                                              boolean tempIndexWriter)
    {
        m_docIDs = docs;
        m_indexWriter = indexWriter;
        m_identifier = identifier;
        m_bForceCommit = forceCommit;
        m_bTempIndexWriter = tempIndexWriter;

        ms_log.debug("constructor: done");
    }

    public void run() 
    {              
        LuceneAutoIndex.removeFromIndex(m_indexWriter, m_docIDs, m_bForceCommit, m_identifier);

        // if the index writer was created a temporal writer just to perform as many
        // index creation operations as required, must close it before finishing

        if (m_bTempIndexWriter)
        {
            ms_log.debug("run: close temporal index writer");
            LuceneIndexUtils.quietlyCloseOracleIndexWriter(m_indexWriter);
        }

    }

    /**
     * m_lDocsLoaded is never set in this class, so this always returns 0.
     */
    public long getDocsProcessed() {
        return m_lDocsLoaded;
    }


}
