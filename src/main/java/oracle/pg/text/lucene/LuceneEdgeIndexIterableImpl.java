/*
 * Wraps one LuceneEdgeIndexIteratorImpl, built in the constructor from the hits, so the edge
 * index's get methods hand back something callers can close. iterator() returns that same instance
 * on each call, so the hits can be walked only once and every caller shares one position.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

// dummy Iterable class for edge index 
// doesn't do anything much, but close() is being
// called on Iterables so we need to have it

class LuceneEdgeIndexIterableImpl implements CloseableIterable<Edge>
{
	 static SimpleLog ms_log = SimpleLog.getLog(LuceneEdgeIndexIterableImpl.class);
	 static boolean ms_bDebug = ms_log.isDebugEnabled();
	 
	 private LuceneEdgeIndexIteratorImpl m_iterator = null;
	 private boolean m_bClosed = false;
	 
	public LuceneEdgeIndexIterableImpl(OraclePropertyGraphBase opg,
			OracleMultiHitsCollector docs, boolean useDatatypes) {
		 if (ms_bDebug) ms_log.debug("OracleEdgeIterableImpl: constructor");
		m_iterator = new LuceneEdgeIndexIteratorImpl(opg, docs, useDatatypes);
	}
    @Override
    public LuceneEdgeIndexIteratorImpl iterator() {
    	 if (ms_bDebug) ms_log.debug("iterator: return iterator");
        return m_iterator;
    }
    @Override
    public void close() {
    	// A second close only logs a warning, so the wrapped iterator is never closed twice.
    	if (m_bClosed) {
    		ms_log.warn("close: iterator already closed, do nothing");
    		return;
    	}
    	if (m_iterator != null) {
    		if (ms_bDebug) ms_log.debug("close: closing wrapped iterator");
    		m_iterator.close();
    	}
    	m_bClosed = true;
    }
}
