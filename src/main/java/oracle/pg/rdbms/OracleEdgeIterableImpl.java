/*
 * Wraps a JDBC result set of edge rows as a closeable iterable. The constructor builds one
 * OracleEdgeIteratorImpl, and every iterator() call hands out that same iterator, so all callers
 * share one cursor that can be walked only once. The constructors differ only in which settings
 * they forward to the iterator: optimization flag, fetch size, cache skipping and shared progress
 * counters. close() closes the iterator at most once and turns later calls into a logged no-op.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Returns a collection of edges.
 */
public class OracleEdgeIterableImpl implements CloseableIterable<Edge>
{
  static SimpleLog ms_log = SimpleLog.getLog (OracleEdgeIterableImpl.class);
  private OracleEdgeIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  private ResultSet m_rs = null;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
  private int m_queryFetchSize;
  private boolean m_bSkipStoreToCache;
  
  private boolean m_bClosed; // flag indicating whether this iterable has been closed
  
  public OracleEdgeIterableImpl(OraclePropertyGraph opg, ResultSet rs)
  {
    // A null optimization flag makes the iterator build full edges with label and properties.
    this (opg, rs, null);
  }

  OracleEdgeIterableImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_optFlag = optFlag;
    m_iterator = new OracleEdgeIteratorImpl (m_opg, m_rs, m_optFlag);
  }
  
  /**
   * Declares SQLException because the iterator constructor it calls is declared to throw it.
   */
  OracleEdgeIterableImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag optFlag, int queryFetchSize) throws SQLException
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_optFlag = optFlag;
    this.m_queryFetchSize = queryFetchSize;
    m_iterator = new OracleEdgeIteratorImpl (m_opg, m_rs, m_optFlag, m_queryFetchSize);
  }

  OracleEdgeIterableImpl(OraclePropertyGraph opg, ResultSet rs, OraclePropertyGraphBase.OptimizationFlag optFlag, int queryFetchSize, boolean skipStoreToCache
   , AtomicLong[] atomicLongArray, int atomicIdx) throws SQLException
  {
    ms_log.debug ("OracleEdgeIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_optFlag = optFlag;
    this.m_queryFetchSize = queryFetchSize;
    this.m_bSkipStoreToCache = skipStoreToCache;
    m_iterator = new OracleEdgeIteratorImpl (m_opg, m_rs, m_optFlag, m_queryFetchSize, m_bSkipStoreToCache, atomicLongArray, atomicIdx);
  }

  /* (non-Javadoc)
   * @see com.tinkerpop.blueprints.CloseableIterable#iterator()
   */
  @Override
  public OracleEdgeIteratorImpl iterator ()
  {
    ms_log.debug ("iterator: return iterator");
    // Returns the same instance each time rather than a fresh one, so a second loop continues from
    // where the first stopped.
    return m_iterator;
  }

  /* (non-Javadoc)
   * @see com.tinkerpop.blueprints.CloseableIterable#close()
   */
  @Override
  public void close ()
  {
    if (m_bClosed)
    {
      ms_log.warn ("close: iterator already closed, do nothing");    
      return;
    }
    
    if (m_iterator != null)
    {
      ms_log.debug ("close: closing wrapped iterator");    
      m_iterator.close ();
    }
    
    // Set only after the wrapped close returned normally; if it throws, the flag stays false and a
    // later call tries again.
    m_bClosed = true;
  }
}
