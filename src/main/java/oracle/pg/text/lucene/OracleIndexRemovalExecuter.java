package oracle.pg.text.lucene;

import oracle.pg.common.SimpleLog;

class OracleIndexRemovalExecuter implements Runnable {

    private OracleIndexWriter m_indexWriter;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleIndexRemovalExecuter.class);

    /**
     * Generates an OracleIndexRemovalExecuter. An OracleIndexRemovalExecuter
     * is executed when all documents must be removed from the index writer,
     * which is closed afterwards.
     * @param indexWriter index writer
     */
    
    public OracleIndexRemovalExecuter(OracleIndexWriter indexWriter)
    {
        m_indexWriter = indexWriter;
        ms_log.debug("constructor: done");
    }

    public void run() 
    {              
       try
       {
            ms_log.debug("run:started, clear index");

            // Deleting and committing is skipped for an empty index, but the writer is closed in
            // both cases.
            if (m_indexWriter != null && m_indexWriter.numDocs() > 0)
            {
                ms_log.debug("run: delete all documents from index writer and commit");
                m_indexWriter.deleteAll();
                m_indexWriter.commit();
            }
            else
            {
                ms_log.debug("run: no documents to delete from index writer");
            }

           
            ms_log.debug("run: close temporal index writer");
            // This runs after a successful commit or an empty check; if deleteAll or commit
            // throws, the writer is closed in the catch block instead.
            LuceneIndexUtils.quietlyCloseOracleIndexWriter(m_indexWriter);

            ms_log.debug("run: done");

        }
        catch (Exception e)
        {
            ms_log.error("run: index could not be cleared: " + e);
            try
            {
                m_indexWriter.rollback();
            }
            catch (Exception ex)
            {
                ms_log.error("run: index writer could not be closed: " + ex);
            }
        }

    }

}
