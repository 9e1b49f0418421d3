package oracle.pg.text.lucene;

import java.io.IOException;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;

/**
 * Collector for documents that match an Oracle 
 * query. The optional key/value pair is used to refine the
 * list of filtered documents.
 */

class OracleHitsCollector {

    private IndexSearcher m_indexSearcher;
    private ScoreDoc[] m_scoreDocs = null;
    private int m_batchSize = 100000;
    private SearcherManager m_searcherMgr;
    private String m_value;
    private String m_key;
    private boolean m_bUseDatatypes;
    private Query m_query;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleHitsCollector.class);
    private boolean ms_bDebug = ms_log.isDebugEnabled();
    private int m_idxScoreDocs;
    private ScoreDoc m_lastScoreDoc;
    private boolean bNextInvoked = false;
    private Document m_currentDoc;
    private int m_iNextCallCount;

    protected boolean m_bUseScoreDocs = false;
    
    /**
     * Generates an Oracle Hits Collector
     * This constructor receives a topDocs instance which is populated
     * with the filtered query results. It will be used when the list of filtered identifiers
     * is predefined.
     * @param topDocs contains the list of filtered document identifiers that match
     * the Oracle Lucene query
     */
    public  OracleHitsCollector(TopDocs topDocs)
    {
        // An empty or null TopDocs calls close() right away; this constructor never sets a
        // searcher manager, so there is nothing to release.
        if (topDocs != null && topDocs.scoreDocs.length > 0)
        {
            ms_log.debug("moveCursor: topDocs is not null, set docs " + topDocs.scoreDocs.length);
            m_scoreDocs = topDocs.scoreDocs;
            m_idxScoreDocs = 0;
            m_bUseScoreDocs = true;
        }
        else
        {
            ms_log.debug("moveCursor: topDocs is null ");
            close();
        }
    }


    /**
     * Generates an Oracle Hits Collector using the specified IndexSearcher
     * @param indexSearcher IndexSearcher
     * @param key field used to filter identifiers (optional, can be specified as null)
     * @param value value associated with field
       * @param useDatatypes if true, datatypes are used for key, value pair
     */
    public OracleHitsCollector(IndexSearcher indexSearcher,
                               SearcherManager searcherMgr,
                               Query query,
                               String key,
                               Object value,
                               Class dtClass,
                               boolean useDatatypes)
    {
        
        m_indexSearcher = indexSearcher;
        m_searcherMgr = searcherMgr;
        m_key = key;
        m_value = LuceneIndexUtils.getValueAsString(value);
        m_bUseDatatypes = useDatatypes;
        m_query = query;
        bNextInvoked = false;
        m_iNextCallCount = 0;
        
        // note: only datatype will be appended to the key, since
        // the value must not be modified, it will be used as part of
        // the query or when the document must be filtered explicitly.
        
        if (useDatatypes() && getValue() != null)
        {
            // Identifier and edge-endpoint keys are stored without a datatype suffix, so they keep
            // the key unchanged.
            if (!"vid".equals(key) &&
                !"eid".equals(key) &&
                !"el".equals(key) &&
                !"svid".equals(key) &&
                !"dvid".equals(key))

                m_key = LuceneIndexUtils.appendDTToKey(key, dtClass);

        }
        else if (!useDatatypes() && getValue() != null)
            m_value =  LuceneIndexUtils.getDatatypePrefix(dtClass) + m_value;
    }


    /**
     * Determines if the iterator has a subsequent document that matches the Oracle Lucene query
     * @return True if a subsequent document was found on the list of filtered document identifiers
     */
    
    public boolean hasNext() {
        
        if (ms_log.isDebugEnabled()) ms_log.debug("hasNext: start");
        
        try
        {
            // hasNext only advances when no document has been fetched yet; after that, next()
            // moves the cursor, so repeated hasNext calls do not skip documents.
            if (!bNextInvoked)
            {
                ms_log.debug("hasNext: move cursor");
                moveCursor();
            }

            return m_currentDoc != null;
        }
        catch(Exception e)
        {
            close();
            throw new OraclePropertyGraphException(e);
        }
    }
    
	
    /**
     * Returns the document that matches the Oracle Lucene query and
     * moves the document cursor to the next identifier
     * @return the next Lucene document in the list
     */
    public Document next() {

        if (ms_bDebug) ms_log.debug("next: start");

        ms_log.debug("next document  " + m_iNextCallCount);
        m_iNextCallCount++;
        
        if (ms_bDebug) ms_log.debug("next: m_lNextCallCount ", Long.toString(m_iNextCallCount));

        if (!bNextInvoked)
        {
            ms_log.debug("next: invoke hasNext because bNextInovked is false");
            boolean b = hasNext();
            if (!b)
            {
                throw new OraclePropertyGraphException("No element in this iterator to be consumed");
            }
        }
        
        try
        {

            return m_currentDoc;

        } catch (Throwable t) {
            throw new OraclePropertyGraphException("moveCursor: ", t);
        }
        finally
        {
            // The cursor advances in finally, after the return value has been read, so the current
            // document is returned and the next one is already fetched for hasNext.
            moveCursor();
        }
        

    }
    

    /**
     * Moves the document cursor over the list of document identifiers.
     * The method uses the Lucene index searches the documents that match the query.
     * 
     */
    

    protected void moveCursor()
    {
        ms_log.debug("moveCursor: start");
        
        bNextInvoked = true;
        boolean bContinue = true;
        
        m_currentDoc = null;
                                
        while (bContinue)
        {
            // if topDocs not specified or all the ScoreDocs have been processed
            // the list of filtered documents must be refreshed
            if (m_scoreDocs == null || m_scoreDocs.length <= 0 || m_idxScoreDocs >= m_scoreDocs.length)
            {  
                // A collector built from a fixed TopDocs never queries again and stops at the end
                // of its list.
                if (m_bUseScoreDocs)
                    break;
                    
                m_idxScoreDocs = 0;
                TopDocs topDocs = null;
                
                try
                {

                    // Later pages continue after the last ScoreDoc seen, so each batch picks up
                    // where the previous one stopped.
                    if (m_lastScoreDoc != null)
                    {
                        ms_log.debug("moveCursor: get topDocs from " + m_lastScoreDoc);
                        // get topDocs next based on last ScoreDoc
                        topDocs = m_indexSearcher.searchAfter(m_lastScoreDoc, m_query, m_batchSize);
                    }
                    else
                    {
                        ms_log.debug("moveCursor: get initial topDocs ");
                        // execute the query and get the list of ids
                        topDocs = m_indexSearcher.search(m_query, m_batchSize);
                     
                    }
                }
                catch (IOException ioe)
                {
                    throw new OraclePropertyGraphException(ioe);
                }

                if (topDocs != null && topDocs.scoreDocs.length > 0)
                {
                    ms_log.debug("moveCursor: topDocs is not null, set docs " + topDocs.scoreDocs.length);
                    m_scoreDocs = topDocs.scoreDocs;
                }
                else
                {
                    ms_log.debug("moveCursor: topDocs is null ");
                    // When no more hits come back, the searcher is released here; m_currentDoc
                    // stays null and hasNext returns false.
                    close();
                    break;
                }
            }

            // retrieve the document from the index searcher and
            // check if the document satisfies the specified key/value condition.

            ms_log.debug("moveCursor: get document  " + m_idxScoreDocs);

            m_lastScoreDoc = m_scoreDocs[m_idxScoreDocs++];

            Document document = null;
            try
            {
                document = m_indexSearcher.doc(m_lastScoreDoc.doc);
            }
            catch (IOException ioe)
            {
                throw new OraclePropertyGraphException(ioe);
            }

            IndexableField fieldValue = null;

            if (document == null)
            {
                ms_log.debug("collect: document is null, do nothing");
                continue;
            }

            fieldValue = document.getField(getKey());

            if (getKey() == null)
            {
                ms_log.debug("collect: no key filter, count this element");
                m_currentDoc = document;
                bContinue = false;
                break;
            }
            else if (getValue() == null)
            {
                // no value to compare with: ignore validation and count the document

                if (ms_bDebug) ms_log.debug("collect: wildcards or no stored fields used, ignore validation and", 
                                            " count document");
                m_currentDoc = document;
                bContinue = false;
                break;
            }
            else if (fieldValue != null && 
                     ("vid".equals(fieldValue.name()) ||
                      "eid".equals(fieldValue.name()) ||
                      "el".equals(fieldValue.name()) ||
                      "svid".equals(fieldValue.name()) ||
                      "dvid".equals(fieldValue.name())))
            {
                if (ms_bDebug) ms_log.debug("getQueryFromKV: key is identifier or edge parameters");
                m_currentDoc = document;
                bContinue = false;
                break;
            }
            else if (getValue() != null && (fieldValue = document.getField(getKey())) != null)
            {
                String value = fieldValue.stringValue();
                // count the element if the key, value is satisfied
                // otherwise the document is ignored

                if (value.equals(getValue()))
                {
                    m_currentDoc = document;
                    bContinue = false;
                    break;
                }
            }           
        }
    }
    
    /**
     * Determines if the Collector must consider the datatype associated with value
     * @return true if the datatype of value is considered
     */
    private boolean useDatatypes()
    {
        return m_bUseDatatypes;
    }

    /**
     * Returns the value that is used to filter documents from the index
     * @return the value that is used for a specified key in the Lucene index
     */
    private String getValue() {
        return m_value;
    }

    /**
     * Returns the key that is used to filter documents from the index.
     * If the key does not exist on the index, the filter is not applied
     * @return the key that is used for the index.
     */
    private String getKey()
    {
        return m_key;
    }

    /**
     * Releases the searcher back to its manager; calling it more than once releases it again.
     */
    public void close() 
    {
        try
        {
            if (m_searcherMgr != null)
                m_searcherMgr.release(m_indexSearcher);
        }
        catch (IOException e)
        {
            throw new OraclePropertyGraphException(e);
        }
    }



 
}
