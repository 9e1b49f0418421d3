/*
 * Wraps one edge iterator, built in the constructor from the graph and a Solr hits collector, as a
 * closeable iterable, and passes close on to it.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

class SolrEdgeIndexIterableImpl implements CloseableIterable<Edge>
{
    static SimpleLog ms_log = SimpleLog.getLog(SolrEdgeIndexIterableImpl.class);
    static boolean ms_bDebug = ms_log.isDebugEnabled();
   
    private SolrEdgeIndexIteratorImpl m_iterator = null;
    private boolean m_bClosed = false;
    
    public SolrEdgeIndexIterableImpl(OraclePropertyGraphBase opg, SolrHitsCollector docs)
    {
        final String LID = "SolrEdgeIndexIterableImpl: ";
        if (ms_bDebug) ms_log.debug(LID + "constructor");
        m_iterator = new SolrEdgeIndexIteratorImpl(opg, docs);
    }

    @Override
    public SolrEdgeIndexIteratorImpl iterator()
    {
        final String LID = "iterator: ";
        if (ms_bDebug) ms_log.debug(LID + "return iterator");
        // Every call returns the same iterator made in the constructor, so a second loop continues
        // where the first stopped instead of restarting.
        return (m_iterator);
    }
    
    @Override
    public void close() 
    {
        final String LID = "close: ";
    
    	// A close after a completed close only logs a warning and leaves the wrapped iterator
    	// untouched.
    	if (m_bClosed)
    	{
    	   ms_log.warn(LID + "iterator already closed, do nothing");
    	   return;
    	}
    	if (m_iterator != null)
    	{
    	   if (ms_bDebug) ms_log.debug(LID + "closing wrapped iterator");
           m_iterator.close();
    	}
    	m_bClosed = true;
    }
}
