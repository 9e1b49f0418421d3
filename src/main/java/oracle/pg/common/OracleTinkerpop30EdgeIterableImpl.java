/*
 * Adapts an edge iterator to Blueprints' CloseableIterable so callers can loop over TinkerPop 3
 * edges and release the underlying source. iterator() hands back the same wrapped iterator every
 * time, so the edges can be walked only once, and close() forwards to that iterator at most once.
 */
package oracle.pg.common;

import com.tinkerpop.blueprints.CloseableIterable;

import org.apache.tinkerpop.gremlin.structure.Edge;

public class OracleTinkerpop30EdgeIterableImpl implements CloseableIterable<Edge>
{
    // Logging
    static SimpleLog ms_log;
    static
    {
        ms_log = SimpleLog.getLog(OracleTinkerpop30EdgeIterableImpl.class);
    }; // static
    // End: Logging

    // Member variables
    private OracleTinkerpop30EdgeIteratorImpl m_iterator = null;
    private boolean m_bClosed;

    // Constructor
    public OracleTinkerpop30EdgeIterableImpl(OracleTinkerpop30EdgeIteratorImpl iterator)
    {
        m_iterator = iterator;
        m_bClosed = false;
    } // OracleTinkerpop30EdgeIterableImpl()

    // -------------------------------------------------------------------------
    // Begin: CloseableIterable Interface
    public OracleTinkerpop30EdgeIteratorImpl iterator()
    {
        ms_log.debug("iterator: return iterator");
        // No new iterator is created, so a second loop continues from where the first one stopped.
        return(m_iterator);
    }

    public void close()
    {
        // A repeat close only logs a warning and never reaches the wrapped iterator again, so
        // closing twice does no harm.
        if (m_bClosed) 
        {
            ms_log.warn("close: iterator already closed, do nothing");
            return;
        }

        if (m_iterator != null) 
        {
            ms_log.debug("close: closing wrapped iterator");
            m_iterator.close();
        } // if (m_iterator...

        m_bClosed = true;
    } // close()
    // End: CloseableIterable Interface
    // -------------------------------------------------------------------------

} // class OracleTinkerpop30EdgeIterableImpl
