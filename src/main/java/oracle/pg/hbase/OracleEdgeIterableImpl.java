/*
 * Wraps one edge iterator, built in the constructor from a graph and an array of result scanners,
 * so that a scan can be used where an Iterable of edges is expected. Each constructor passes its
 * cache and optimization settings straight to the iterator's matching constructor. Every call to
 * iterator returns that same instance, so a second for-each loop continues from where the first
 * stopped instead of starting again.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleEdgeIterableImpl
  implements Iterable<Edge>
{
  static SimpleLog         ms_log           = 
                                               SimpleLog
                                                 .getLog(OracleEdgeIterableImpl.class);
  
  private OracleEdgeIteratorImpl m_iterator = null;
  
  /**
   * With no optimization flag, the iterator builds full edges with label, endpoints and
   * properties.
   */
  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr)
  {
    this (opg, rsAr, (OraclePropertyGraphBase.OptimizationFlag)null);  
  }

  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_iterator = new OracleEdgeIteratorImpl (opg, rsAr, optFlag);
  };
  
  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache)
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_iterator = new OracleEdgeIteratorImpl (opg, rsAr, skipStoreToCache);
  };
  
  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_iterator = new OracleEdgeIteratorImpl (opg, rsAr, skipStoreToCache, optFlag);
  };

  /**
   * The iterator is created once and shared: a call does not rewind or reopen the scanners.
   */
  @Override
  public OracleEdgeIteratorImpl iterator ()
  {
    ms_log.debug ("iterator: return iterator");
    
    return m_iterator;
  }

  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache,
      boolean clonedGraph)
  {
    this (opg, rsAr, skipStoreToCache, clonedGraph, (OraclePropertyGraphBase.OptimizationFlag)null);
  }

  /**
   * Both this and the four-argument form hand every setting, including the optimization flag, to
   * the iterator.
   */
  OracleEdgeIterableImpl (OraclePropertyGraph opg, OracleResultScanner[] rsAr, boolean skipStoreToCache,
      boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_iterator = new OracleEdgeIteratorImpl (opg, rsAr, skipStoreToCache, clonedGraph, optFlag);
  }
};
