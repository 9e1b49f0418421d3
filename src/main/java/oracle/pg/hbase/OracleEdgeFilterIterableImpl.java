package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Iterable implementation for edge filtering 
 */
public class OracleEdgeFilterIterableImpl 
          implements Iterable<Edge>
{
  static SimpleLog             ms_log = SimpleLog.getLog(OracleEdgeFilterIterableImpl.class);
  private OracleEdgeFilterIteratorImpl m_iterator = null;

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   * @param skipStoreToCache
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc,
                                boolean skipStoreToCache )
  {
    // Passes a null optimization flag to the full constructor.
    this( opg, rsAr, efc, skipStoreToCache, (OraclePropertyGraphBase.OptimizationFlag )null );
  }

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   * @param skipStoreToCache
   * @param flag
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc,
                                boolean skipStoreToCache, OraclePropertyGraphBase.OptimizationFlag flag )
  {
    ms_log.debug("OracleEdgeIterableImpl: constructor");

    // The iterator is built once in the constructor, so every iterator() call returns the same,
    // possibly already consumed, instance.
    m_iterator = new OracleEdgeFilterIteratorImpl( new OracleEdgeIteratorImpl( opg, rsAr, skipStoreToCache, flag ), efc );
  }

  /**
   * implement the iterator interface
   */
  @Override
  public OracleEdgeFilterIteratorImpl iterator() 
  {
    ms_log.debug("iterator: return iterator");

    return m_iterator;
  }

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   * @param flag
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc,
                            OraclePropertyGraphBase.OptimizationFlag flag )
  {
    ms_log.debug("OracleEdgeIterableImpl: constructor");
    
    m_iterator = new OracleEdgeFilterIteratorImpl( new OracleEdgeIteratorImpl( opg, rsAr, flag ), efc);
  }

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc)
  {
    // Passes a null optimization flag; skipStoreToCache is not given to the underlying edge
    // iterator here.
    this( opg, rsAr, efc, (OraclePropertyGraphBase.OptimizationFlag )null );
  }

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   * @param skipStoreToCache
   * @param clonedGraph
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc,
                                boolean skipStoreToCache, boolean clonedGraph)
  {
    // Passes a null optimization flag to the clonedGraph constructor.
    this( opg, rsAr, efc, skipStoreToCache, clonedGraph, (OraclePropertyGraphBase.OptimizationFlag )null );
  }

  /**
   * constructor
   * @param opg
   * @param rsAr
   * @param efc
   * @param skipStoreToCache
   * @param clonedGraph
   * @param flag
   */
  OracleEdgeFilterIterableImpl( OraclePropertyGraph opg, OracleResultScanner[] rsAr, EdgeFilterCallback efc,
                                boolean skipStoreToCache, boolean clonedGraph, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("OracleEdgeIterableImpl: constructor");

    m_iterator = new OracleEdgeFilterIteratorImpl( new OracleEdgeIteratorImpl( opg, rsAr, skipStoreToCache, clonedGraph,
                                                   flag ), efc);
  }

}
