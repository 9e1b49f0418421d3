package oracle.pg.text.solr;

import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

/**
 * This class keeps the implicit state while traversing / retrieving Solr
 * data using Solr query object with limits of rows and start index. 
 */
class SolrHitsCollector {
    /**
     * Either passed in by the caller or created lazily by getCloudSolrServer; only a server this
     * class created is closed in close().
     */
    private CloudSolrServer m_cloudSolrServer;
    private SolrDocumentList m_docList = null;

    /**
     * Rows requested per round trip when paging through a query.
     */
    private int m_batchSize = 10000;

    private static SimpleLog ms_log = SimpleLog.getLog(
        SolrHitsCollector.class);
    private boolean ms_bDebug = ms_log.isDebugEnabled();
    private int m_idxScoreDocs;
    private boolean bNextInvoked = false;
    private SolrDocument m_currentDoc;
    /**
     * Counts documents handed out by next(); it also serves as the start offset for the next page,
     * e.g. after 10000 next() calls the following query uses start=10000.
     */
    private int m_iNextCallCount = 0;
    private String m_solrServerUrl;

    private String m_collectionName;
    private String m_shardName;
    private int m_zkTimeout;
    private long m_lWriteTimeout;
    private boolean m_bClosed = false;
    /**
     * True only when close() should shut the server down.
     */
    private boolean m_bTempSolrServer = false;

    protected static final boolean ms_bShowProgress =
        ParametersBase.getInstance().showProgress();

    private SolrQuery m_solrQuery = null;

    /**
     * Create a collector over the results of an already executed query.
     * 
     * @param qr
     * @param cloudSolrServer
     * @param tempSolrServer
     */
    public SolrHitsCollector(QueryResponse qr,
        CloudSolrServer cloudSolrServer,
        boolean tempSolrServer) {
        this.m_cloudSolrServer = cloudSolrServer;
        this.m_bTempSolrServer = tempSolrServer;
        if (qr != null) {
            SolrDocumentList docList = qr.getResults();
            if (ms_bDebug) {
                ms_log.debug("constructor: found # ",
                    docList.size() + " results from qr");
            }
            if (docList != null && docList.size() > 0) {
                if (ms_bDebug) {
                    ms_log.debug(
                        "constructor: found #: topDocs is not null, set docs " +
                        docList.size());
                }
                m_docList = docList;
            } else {
                ms_log.debug("constructor: found #: topDocs is null ");
                close();
            }
        }
    }

    /**
     * Create a collector based on a query, 
     * Docs are downloaded in batches.
     * 
     * @param solrServerUrl
     * @param collectionName
     * @param zkTimeout
     * @param query
     * @param writeTimeout
     * @param shardName
     * @param cloudSolrServer
     */
    public SolrHitsCollector(String solrServerUrl, String collectionName,
        int zkTimeout,
        SolrQuery query, long writeTimeout,
        String shardName, CloudSolrServer cloudSolrServer) {
        this.m_solrServerUrl = solrServerUrl;
        this.m_collectionName = collectionName;
        this.m_zkTimeout = zkTimeout;
        this.m_solrQuery = query;
        this.bNextInvoked = false;
        this.m_iNextCallCount = 0;
        this.m_lWriteTimeout = writeTimeout;
        this.m_shardName = shardName;
        this.m_cloudSolrServer = cloudSolrServer;
    }

    /**
     * The first call positions the cursor; later calls only report it, because next() advances the
     * cursor itself. Any failure closes the collector before it is rethrown.
     */
    public boolean hasNext() {
        if (ms_log.isDebugEnabled())
            ms_log.debug("hasNext: start");
        try {
            if (!this.bNextInvoked) {
                ms_log.debug("hasNext: move cursor");
                moveCursor();
            }

            return (this.m_currentDoc != null);
        } catch (Exception e) {
            close();
            throw (new OraclePropertyGraphException(e));
        }
    }

    public SolrDocument next() {
        if (ms_bDebug) {
            ms_log.debug("next: start");
            ms_log.debug("next document # ", this.m_iNextCallCount);
        }
        // Incremented before moveCursor() runs in the finally block below, so a page fetched there
        // starts right after the document being returned.
        m_iNextCallCount++;

        if (!this.bNextInvoked) {
            // hasNext not invoked from outside class, the value of m_currentDoc is not
            // determined yet, this should never happen, log it and continue.
            ms_log.debug("next: invoke hasNext because bNextInovked is false");
            boolean b = hasNext();
            if (!b) {
                throw new OraclePropertyGraphException(
                    "No element in this iterator to be consumed");
            }
        }
        // save object to return before moving to the next one
        // let moveCursor update currentDoc if next doc is found
        try {
            // The returned reference is taken before the finally block runs, so moveCursor()
            // clearing or replacing m_currentDoc does not change what the caller gets.
            return this.m_currentDoc;
        } catch (Throwable t) {
            throw (new OraclePropertyGraphException(
                "moveCursor: ", t));
        } finally {
            moveCursor();
        }
    }

    /**
     * Advance to the next document, fetching the next batch from Solr
     * when the current batch is exhausted.
     */
    protected void moveCursor() {
        ms_log.debug("moveCursor: start");
        this.bNextInvoked = true;
        boolean bContinue = true;
        this.m_currentDoc = null;
        while (bContinue) {
            if (m_docList != null && m_docList.size() > 0 &&
                m_idxScoreDocs < m_docList.size()) {
                if (ms_bDebug) {
                    ms_log.debug("moveCursor: get document  ",
                        this.m_idxScoreDocs);
                }
                this.m_currentDoc = m_docList.get(this.m_idxScoreDocs++);
                bContinue = false;
                break;
            } else {
                // reinitialize here, don't do it higher, otherwise iteration stops when m_docList is null
                if (m_solrQuery == null) {
                    ms_log.debug("constructor: found #: topDocs is null ");
                    close();
                    break;
                }
                m_idxScoreDocs = 0; //we will use docList
                this.m_docList = null;

                SolrDocumentList docList = null;
                // set the Rows to fetch and add start parameter
                SolrQuery solrQuery = this.m_solrQuery.getCopy();
                solrQuery.setRows(this.m_batchSize);
                solrQuery.setStart(this.m_iNextCallCount);
                if (m_shardName != null) {
                    if (ms_bDebug)
                        ms_log.debug("moveCursor: set shard to ", m_shardName);
                    solrQuery.setParam("shards",
                        m_shardName);
                }
                QueryResponse qr = null;
                try {
                    if (ms_bDebug) {
                        ms_log.debug("moveCursor: get doc list from ",
                            m_iNextCallCount);
                    }
                    qr = SolrIndexUtils.executeQueryCloudServer(
                        getCloudSolrServer(), solrQuery, this.m_lWriteTimeout);
                } catch (Exception e) {
                    // Only a server this class created is closed.
                    close();
                    throw e;
                }

                if (qr != null) {
                    docList = qr.getResults();
                    if (ms_bDebug)
                        ms_log.debug("moveCursor: found # ",
                            docList.size() + " results");
                }
                // An empty page is the only end signal for query paging; a full page is always
                // followed by another request.
                if (docList == null || docList.size() <= 0) { // we are done with search
                    ms_log.debug("moveCursor: topDocs is null ");
                    close();
                    break;
                }
                if (ms_bDebug)
                    ms_log.debug(
                        "moveCursor: topDocs is not null, set docs " +
                        docList.size());
                // next round we will use this doclist as results
                this.m_docList = docList;
            }
        }
    }

    /**
     * Safe to call more than once; repeat calls only log a warning.
     */
    public void close() {
        if (m_bClosed) {
            ms_log.warn("close: collector already closed");
            return;
        }
        this.m_bClosed = true;
        // close only temp server
        if (m_bTempSolrServer) {
            SolrIndexUtils.quietlyCloseCloudSolrServer(m_cloudSolrServer);
            m_cloudSolrServer = null;
            m_bTempSolrServer = false;
        }
    }

    public CloudSolrServer getCloudSolrServer() {
        // Creating a server here makes it temporary, so close() will shut it down.
        if (m_cloudSolrServer == null) {
            m_cloudSolrServer = SolrIndexUtils.getCloudSolrServer(
                this.m_solrServerUrl,
                this.m_collectionName,
                this.m_zkTimeout,
                this.m_lWriteTimeout);
            m_bTempSolrServer = true;
        }
        return m_cloudSolrServer;
    }
}
