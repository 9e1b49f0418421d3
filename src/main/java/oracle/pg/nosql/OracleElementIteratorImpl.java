/*
 * Base for the NoSQL vertex and edge iterators. It holds the graph and the table scan, closes them
 * once, and disposes a transient graph that the iterator owns. It also carries the flag subclasses
 * pass when creating elements, and provides helpers that close iterators while swallowing errors.
 */
package oracle.pg.nosql;

import java.io.Closeable;
import java.util.Iterator;

import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

/*
 * This is a common base Iterator class for Vertex and Edge iterators
 *
 */
public abstract class OracleElementIteratorImpl extends OracleCommonIteratorImpl {

    static SimpleLog ms_log = SimpleLog.getLog(OracleElementIteratorImpl.class);

    protected OracleElementIteratorImpl() {
    }

    protected boolean m_bClosed = false;

    @Override
    public void close() {
        // close() can be called more than once; only the first call releases anything.
        if (m_bClosed) {
            return;
        }

        safeCloseAndDeregisterIfNeeded(m_tableIter);
        m_tableIter = null; 

        // A transient graph lives only as long as this iterator, so it is disposed here.
        if (m_opg.isTransientPropertyGraphInstance()) {
            ms_log.debug("close instance ", m_opg);
            m_opg.dispose();
        }
        m_bClosed = true;
    }

    protected OraclePropertyGraph m_opg = null;
    public OraclePropertyGraph getOPG() {
        return m_opg;
    }

    /**
     * Any failure while closing is ignored, and a null iterator is a no-op.
     */
    static void quietlyCloseTableIterator(TableIterator tableIter) {
        if (tableIter == null) {
            return;
        }
        try {
            tableIter.close();
            tableIter = null;
        }
        catch (Throwable t) {
        }
    }

    /**
     * Only closes iterators that implement Closeable; any others are left alone.
     */
    static void quietlyCloseIterator(Iterator iter) {
        if (iter == null) {
            return;
        }
        try {
            if (iter instanceof Closeable) {
                ((Closeable)iter).close();
            }
        }
        catch (Throwable t) {
        }
    }

    /**
     * Subclasses pass this to element getInstance calls for every element they create.
     */
    protected boolean m_bSkipStoreToCache = false;

    protected boolean getSkipStoreToCache() {
        return m_bSkipStoreToCache;
    }

    protected void setSkipStoreToCache(boolean b) {
        if (ms_log.isDebugEnabled()) {
            ms_log.
                debug( 
                    "setSkipStoreToCache: new value " + b);
        }
        m_bSkipStoreToCache = b;
    }
}
