package oracle.pg.text.solr;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
* Represents vertex index scan operation 
*
*/
class SolrVertexIndexIterableImpl  implements CloseableIterable<Vertex>
{
  static SimpleLog ms_log    = SimpleLog.getLog(
                                  SolrVertexIndexIterableImpl.class);
  static boolean   ms_bDebug = ms_log.isDebugEnabled();
          
  private SolrVertexIndexIteratorImpl m_iterator = null;
  private boolean m_bClosed = false;

  /**
   * Vertex index iterable 
   * 
   * @param opg     OraclePropertyGraphBase instance
   * @param docs    SolrHitsCollector object wrapping the collected document
   */
  SolrVertexIndexIterableImpl(OraclePropertyGraphBase opg, SolrHitsCollector docs) {
    if (ms_bDebug) {
      ms_log.debug("LuceneVertexIterableImpl: constructor");
    }
    m_iterator = new SolrVertexIndexIteratorImpl(opg, docs);
  }
  
  /**
   * @return SolrVertexIndexIteratorImpl to be used to read the next Vertex 
   */
  @Override
  public SolrVertexIndexIteratorImpl iterator() {
    if (ms_bDebug) {
      ms_log.debug("iterator: return iterator");
    }
    return m_iterator;
  }

  /**
   * Close the vertex iterator. The SolrCloud server might maintain a Lucene
   * index reader for this 
   */
  @Override
  public void close() {
    if (m_bClosed) {
      ms_log.warn("close: iterator already closed, do nothing");
      return;
    }
    if (m_iterator != null) {
      if (ms_bDebug) {
        ms_log.debug("close: closing vertex index iterator");
      }
      m_iterator.close();
    }
    
    m_bClosed = true;
  }

} // class SolrVertexIndexIterableImpl
