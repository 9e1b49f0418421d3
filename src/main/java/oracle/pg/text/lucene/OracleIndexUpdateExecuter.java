/*
 * Writes one batch of documents to one index writer on a worker thread. It hands the work to
 * LuceneIndex.saveDocumentsToIndex and keeps the count that call returns. The constructor only
 * stores its arguments, and run does the work. getDocsProcessed reports the count afterwards. A
 * writer flagged as temporary is closed when run ends, whether or not the save succeeded.
 */
package oracle.pg.text.lucene;

import oracle.pg.common.SimpleLog;

import org.apache.lucene.analysis.Analyzer;

/**
 * Saves a set of documents to a Lucene index writer.
 */

class OracleIndexUpdateExecuter implements Runnable {

    private OracleIndexWriter m_indexWriter;
    private Object[] m_documents;
    /**
     * Starts at 0 and is set only when the save returns normally.
     */
    private long m_lDocsLoaded;
    private String m_identifier;
    private boolean m_bForceCommit;
    private Analyzer m_analyzer;
    private boolean m_bTempIndexWriter;
    /**
     * Used only to label debug messages.
     */
    private int m_iDirectoryNum;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexUpdateExecuter.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();


    /**
     * Generates a {@code Runnable} object that saves the given documents to the index writer
     */

    OracleIndexUpdateExecuter(int directoryNum,
                              OracleIndexWriter indexWriter,
                              Object[] docs,
                              Analyzer analyzer,
                              String identifier,
                              boolean bForceCommit,
                              boolean tempIndexWriter)
    {
        
        m_documents = docs;
        m_iDirectoryNum = directoryNum;
        m_lDocsLoaded = 0;
        m_analyzer = analyzer;
        m_indexWriter = indexWriter;
        m_identifier = identifier;
        m_bTempIndexWriter = tempIndexWriter;
        m_bForceCommit = bForceCommit;

        ms_log.debug("constructor: done");
    }

    public void run() 
    {              
        try
        {
            if (ms_bDebug) ms_log.debug("run:started, add documents to index writer ", m_iDirectoryNum);
            m_lDocsLoaded =  LuceneIndex.saveDocumentsToIndex(m_indexWriter,
                                                              m_documents,
                                                              m_identifier,
                                                              m_analyzer,
                                                              m_bForceCommit);

            ms_log.debug("run: done");

        }
        catch (Exception e)
        {
            // The exception is logged and not rethrown, so callers can tell a failed save only
            // from a count left at 0.
            ms_log.error("run: documents could not be loaded. Exception is ", e);
        }
        finally
        {
            // if the index writer was created a temporal writer just to perform as many
            // index creation operations as required, must close it before finishing

            if (m_bTempIndexWriter)
            {
                if (ms_bDebug) ms_log.debug("run: close temporal index writer ", m_iDirectoryNum);
                // Closing in finally means a temporary writer is not left open after a failed
                // save. A writer that is not temporary stays open for its owner.
                LuceneIndexUtils.quietlyCloseOracleIndexWriter(m_indexWriter);
            }
        }

    }

    /**
     * Only meaningful once run has finished. Before then, or after a failure, it returns 0.
     */
    public long getDocsProcessed() {
        return m_lDocsLoaded;
    }



}
