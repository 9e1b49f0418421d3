/*
 * Wraps one LuceneVertexIndexIteratorImpl, created in the constructor, so index lookups can return
 * a closeable iterable of vertices. close() closes that iterator once and marks the iterable as
 * closed; further calls only log a warning.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/** Iterable over vertex objects returned from index. */
class LuceneVertexIndexIterableImpl  implements CloseableIterable<Vertex>
{

    static SimpleLog ms_log = SimpleLog.getLog(LuceneVertexIndexIterableImpl.class);
    static boolean ms_bDebug = ms_log.isDebugEnabled();

    private LuceneVertexIndexIteratorImpl m_iterator = null;
    private boolean m_bClosed = false;
    // ------------------------------------
    // Constructor
    // ------------------------------------
    LuceneVertexIndexIterableImpl(final OraclePropertyGraphBase opg,
            final OracleMultiHitsCollector docs, final boolean useDatatypes)
    {

        if (ms_bDebug)
            ms_log.debug("LuceneVertexIterableImpl: constructor");
        m_iterator = new LuceneVertexIndexIteratorImpl(opg, docs, useDatatypes);
    }

    // ------------------------------------
    // Methods
    // ------------------------------------

    public LuceneVertexIndexIteratorImpl iterator() {
      if (ms_bDebug)
        ms_log.debug("iterator: return iterator");
      
       // The same iterator instance is returned on every call, so a second pass continues from
       // where the first one stopped instead of restarting.
       return m_iterator;
   }

   public void close()
   {
 	// Makes close idempotent, so the underlying iterator is closed at most once.
 	if (m_bClosed)
	  {
	    ms_log.warn("close: iterator already closed, do nothing");
	    return;
	  }

	
	// close underlying iterator
	if (m_iterator != null)
	{
	  if (ms_bDebug)
	    ms_log.debug("close: closing vertex index iterator");
	  
	  m_iterator.close();
	}
	
	// marked as closed
	m_bClosed = true;
   }

 
   
}
