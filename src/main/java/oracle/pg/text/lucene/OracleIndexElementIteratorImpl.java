package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Element;

import java.util.NoSuchElementException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;

/**
 * Iterator that wraps an internal {@link OracleMultiHitsCollector} object to access the collection of
 * Lucene {@link Document} objects and converts each of them into an {@link Element}.
 * The underlying collection is kept open while this iterator is being used.
 *
 * @param <T> the type of the {@link Element} object returned by the iteration
 */
abstract class OracleIndexElementIteratorImpl<T extends Element> {

    static SimpleLog ms_log = SimpleLog.getLog(OracleIndexElementIteratorImpl.class);
    static boolean ms_bDebug = ms_log.isDebugEnabled();
    private static boolean ms_bShowProgress = true;

    protected OraclePropertyGraphBase m_opg = null;

    protected OracleMultiHitsCollector m_documents = null;

    private boolean m_bClosed = false;
    /**
     * The counter is an int, so the progress log every 1,000,000 elements relies on fewer than
     * about 2.1 billion results.
     */
    private int m_iCount; // number of documents processed
    protected boolean m_bUseDatatypes; // true if datatypes are used for keys and values
    private long m_lStartTime; // time the iterator was created

    OracleIndexElementIteratorImpl(OraclePropertyGraphBase opg,
            OracleMultiHitsCollector docs, boolean useDatatypes) {
        if (docs != null) {
            m_documents = docs;
        }

        m_opg = opg;
        m_iCount = 0;
        m_bUseDatatypes = useDatatypes;

        if (ms_bShowProgress) {
            m_lStartTime = System.currentTimeMillis();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException("remove operation not supported");
    }

    public boolean hasNext() {
        if (m_bClosed) {
            if (ms_bDebug) {
                ms_log.debug("hasNext: closed iterator, return false");
            }
            return false;
        }

        if (m_documents != null && m_documents.hasNext()) {
            return true;
        } else {
            // The iterator closes itself once the documents are exhausted, so later hasNext calls
            // return false without touching the collector.
            close();
        }

        return false;
    }

    public T next() {
        if (!hasNext()) {
            ms_log.debug("next: no more vertices found, return null");
            throw new NoSuchElementException(
                    "no element in this iterator to be consumed");
        }

        Document doc = m_documents.next();

        if (ms_bDebug) {
            ms_log.debug("generateNextVertex: next document is ", doc);
        }

        m_iCount++;

        if (m_iCount % 1000000 == 0 && ms_bShowProgress) {
            ms_log.info("next: " + m_iCount
                    + " elements found, time elapsed "
                    + (System.currentTimeMillis() - m_lStartTime) + " ms");
        }

        return getDocumentAsElement(doc);

    }

    /**
     * Closing only drops the reference to the collector; it does not close or release it.
     */
    public void close() {
        if (m_bClosed) {
            ms_log.warn("close: iterator already closed, do nothing");
            return;
        }

        m_bClosed = true;

        if (m_documents != null) {
            m_documents = null;
        }
    }

    /**
     * Generates a Vertex or Edge using the {@link Document} instance
     *
     * @param doc the {@link Document} that is converted to an {@link Element}
     * @return an object that extends {@link Element}
     */
    protected abstract T getDocumentAsElement(Document doc);
}
