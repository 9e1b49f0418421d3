/*
 * Iterates over Solr documents one at a time, either by paging through a SolrCloud query or by
 * walking the results of a QueryResponse the caller already has, and it counts how many documents
 * it has handed out. hasNext and next both drive moveCursor, which prefetches the next document
 * into m_currentDoc. In query mode, moveCursor also requests a further page whenever the current
 * list is used up. close shuts the CloudSolrServer only when getCloudSolrServer created it. size
 * drains the remaining documents and reports the total consumed.
 */
package oracle.pg.text.solr;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

class SolrTotalHitsCollector {
    private CloudSolrServer m_cloudSolrServer;
    private SolrDocumentList m_docList = null;
    private SolrQuery m_solrQuery;

    private static SimpleLog ms_log = SimpleLog.getLog(SolrTotalHitsCollector.class);
    private boolean ms_bDebug = ms_log.isDebugEnabled();
    
    /**
     * Position in m_docList of the next document to hand out; it is reset to 0 each time a new
     * page is requested.
     */
    private int m_idxScoreDocs;
    /**
     * Set by moveCursor once the first prefetch has run, so later hasNext calls read m_currentDoc
     * instead of moving the cursor again.
     */
    private boolean bNextInvoked = false;
    private SolrDocument  m_currentDoc;
    /**
     * Number of documents next has returned so far; it also serves as the start offset of the next
     * page request and as the value size returns.
     */
    private int m_iNextCallCount = 0;

    private String m_solrServerUrl;
    private String m_collectionName;
    private int m_zkTimeout;
    private long m_lWriteTimeout;
    private QueryResponse m_qr;
    
    public SolrTotalHitsCollector(String solrServerUrl, String collectionName, int zkTimeout, SolrQuery query, long writeTimeout) {

        this.m_solrServerUrl = solrServerUrl;
        this.m_collectionName = collectionName;
        this.m_zkTimeout = zkTimeout;
        this.m_solrQuery = query;
        this.bNextInvoked = false;
        this.m_iNextCallCount = 0;
        this.m_lWriteTimeout = writeTimeout;
    }
    
    /**
     * Collector over a single response: no query or server details are stored, so moveCursor only
     * walks this response's results and never issues a request.
     */
    public SolrTotalHitsCollector (QueryResponse qr) {
    	this.m_qr = qr;
    }

    /**
     * Runs the first prefetch lazily; on any failure the collector is closed before the exception
     * is rethrown wrapped.
     */
    public boolean hasNext() {
	if (ms_log.isDebugEnabled())
	    ms_log.debug("hasNext: start");
	
        boolean result;
        try {
            if (bNextInvoked == false) {
                ms_log.debug("hasNext: move cursor");
                moveCursor();
            }

            result =  (m_currentDoc != null);
        } catch (Exception e) {
            this.close();
            throw new OraclePropertyGraphException(e);
        }
        return result;
    }

    public SolrDocument next() {

    	if (ms_bDebug) {
    		ms_log.debug("next: start");
    		ms_log.debug("next document # ", m_iNextCallCount);    		
    	}

        // Lets next be called without a preceding hasNext; an empty result at that point is
        // treated as an error.
        if (bNextInvoked == false) {
        	ms_log.debug("next: invoke hasNext because bNextInovked is false");
            boolean b = this.hasNext();
            if (b == false)
                throw new OraclePropertyGraphException("No element in this iterator to be consumed");
        }

        // Counted before the prefetch below, so a page request issued by moveCursor starts right
        // after the documents already returned.
        m_iNextCallCount++;
        
        SolrDocument result;
        try {
            result = m_currentDoc;
        } catch (Throwable e) {
            throw new OraclePropertyGraphException("moveCursor: ", e);
        }
        
        // Moves the cursor (prefetch). In case no more records, it then releases the resources
        moveCursor();

        return result;
    }

    /**
     * Clears m_currentDoc first, so it stays null when nothing is left; hasNext reports that null
     * as the end of the iteration.
     */
    protected  void moveCursor() {
        ms_log.debug("moveCursor: start");
        bNextInvoked = true;
        boolean bContinue = true;
        m_currentDoc = null;
        while(bContinue) {
            // Check if more document to be read before fetching the next set of results
        	
            if (m_docList != null && m_docList.size() > 0 && m_idxScoreDocs < m_docList.size()) {
                ms_log.debug("moveCursor: get document  ", m_idxScoreDocs);
               
                this.m_currentDoc = m_docList.get(m_idxScoreDocs++);

                bContinue = false;
                break;
            }
            else if (m_qr != null){
            	 SolrDocumentList docList = m_qr.getResults();
            	 if (ms_bDebug) {  
            		 ms_log.debug("moveCursor: found # ", docList.size() + " results"); 
            		 }
            	 // The response's results are adopted on the first pass only. Once they are used
            	 // up, the collector closes.
            	 if (m_docList == null && docList != null && docList.size() >0) {
            		 if (ms_bDebug) {
            			 ms_log.debug("moveCursor: topDocs is not null, set docs " + docList.size()); 
            		 }
            		 m_docList = docList;
            	 }
            	 else {
            		 ms_log.debug("moveCursor: topDocs is null "); 
            		 this.close();
                     break;
            		 }
            	 }
             else {
                // Query mode requests the next page here. With rows set to 100, the first request
                // starts at 0; after 100 next calls the list is used up and the next request
                // starts at 100.
                m_idxScoreDocs = 0;
                m_docList = null;
                SolrDocumentList docList = null;
                
                try {

                    // Works on a copy, so the caller's query keeps its own start value.
                    SolrQuery solrQuery = m_solrQuery.getCopy();

                    // Retain pagination settings
                    solrQuery.setRows(m_solrQuery.getRows());
                    solrQuery.setStart(this.m_iNextCallCount);

                    ms_log.debug("moveCursor: get doc list from ", m_iNextCallCount);
                    QueryResponse qr = SolrIndexUtils.executeQueryCloudServer(getCloudSolrServer(), solrQuery, m_lWriteTimeout);

                    if (qr != null) {docList = qr.getResults(); ms_log.debug("moveCursor: found # ", docList.size() + " results");}
                } catch (Exception e) {
                    // Closes the server before rethrowing, so a failed page request does not leave
                    // its connection open.
                    SolrIndexUtils.quietlyCloseCloudSolrServer(getCloudSolrServer());
                    throw e;
                }

                // A missing or empty page ends the iteration and closes the collector.
                if ((docList == null) || (docList.size() == 0)) {
                    ms_log.debug("moveCursor: topDocs is null "); 
                    this.close();
                    break;
                }
                ms_log.debug("moveCursor: topDocs is not null, set docs " + docList.size()); 
                m_docList = docList;          
            }
        }
    }

    private boolean m_bTempSolrServer = false;
    private boolean m_bClosed = false;

    /**
     * A second call only logs a warning. The server is closed only when getCloudSolrServer created
     * it, and the flag is cleared so that it is not closed twice.
     */
    public void close() {
        if (m_bClosed) {
            ms_log.warn("close: collector already closed");
            return;
        }
        
        m_bClosed = true;
        if (this.m_bTempSolrServer) {
            SolrIndexUtils.quietlyCloseCloudSolrServer(this.m_cloudSolrServer);
            this.m_cloudSolrServer = null;
            this.m_bTempSolrServer = false;
        }
    }

    /**
     * Consumes every remaining document, which leaves the collector exhausted; the returned count
     * also includes documents returned before this call.
     */
    public long size() {
        while (this.hasNext()) this.next();
        return this.m_iNextCallCount;
    }

    /**
     * Creates the server on first use from the constructor's URL, collection and timeouts, and
     * marks it as owned so that close will shut it down.
     */
    public CloudSolrServer getCloudSolrServer() {
        if (m_cloudSolrServer == null) {
            m_cloudSolrServer = SolrIndexUtils.getCloudSolrServer(m_solrServerUrl,
                m_collectionName, m_zkTimeout, this.m_lWriteTimeout);
            this.m_bTempSolrServer = true;
        }

        return m_cloudSolrServer;
    }
}
