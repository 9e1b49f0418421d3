package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Element;

import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

import org.apache.solr.common.SolrDocument;

/**
 * Implements an iterator for Solr vertex and edge Document elements.
 * 
 */
abstract class SolrIndexElementIteratorImpl<T extends Element> {
    /**
     * A progress line is logged every 100000 elements returned.
     */
    private final static int LOG_TRACE_COUNT = 100000;
    static SimpleLog ms_log =
        SimpleLog.getLog(SolrIndexElementIteratorImpl.class);
    static boolean ms_bDebug = ms_log.isDebugEnabled();
    private static boolean ms_bShowProgress =
        ParametersBase.getInstance().showProgress();

    protected OraclePropertyGraphBase m_opg = null;
    protected SolrHitsCollector m_documents = null;
    private boolean m_bClosed = false;
    private int m_iCount;
    private long m_lStartTime;

    SolrIndexElementIteratorImpl(OraclePropertyGraphBase opg,
        SolrHitsCollector docs) {
        // A null collector leaves the iterator empty; the first hasNext() closes it.
        if (docs != null)
            m_documents = docs;
        m_opg = opg;
        m_iCount = 0;
        if (ms_bShowProgress) {
            m_lStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Not supported by this iterator.
     */
    public void remove() {
        throw new UnsupportedOperationException(
            "remove operation not supported");
    }

    /**
     * Is there a next element.
     */
    public boolean hasNext() {
        if (m_bClosed == true) {
            if (ms_bDebug)
                ms_log.debug("hasNext: closed iterator, return false");
            return false;
        }
        if (m_documents != null && m_documents.hasNext()) {
            return true;
        }
        //  If iterator is exhausted, close the iterator.
        close();
        return false;
    }

    /**
     * Get the next element.
     * 
     * @return instance of the element
     */
    public T next() {
        if (!hasNext()) {
            ms_log.debug("next: no more elements found, return null");
            throw new NoSuchElementException(
                "no element in this iterator to be consumed");
        }
        SolrDocument doc = m_documents.next();
        if (ms_bDebug)
            ms_log.debug("next: next document is ", doc);
        // get property graph element
        m_iCount++;
        if (m_iCount % LOG_TRACE_COUNT == 0) {
            ms_log.info("next: " + m_iCount + " elements found, " +
                "time elapsed " +
                (System.currentTimeMillis() - m_lStartTime) + " ms");
        }
        return getDocumentAsElement(doc);
    }

    /**
     * Explicitly close the iterator, optional operation - iterator closes when it is exhausted.
     */
    public void close() {
        if (m_bClosed == true) {
            ms_log.warn("close: iterator already closed, do nothing");
            return;
        }
        m_bClosed = true;
        if (m_documents != null) {
            m_documents = null;
        }
    }

    /**
     * Get a Graph element from a Solr document
     * 
     * @param doc
     * @return instance of element
     */
    protected abstract T getDocumentAsElement(SolrDocument doc);
}
