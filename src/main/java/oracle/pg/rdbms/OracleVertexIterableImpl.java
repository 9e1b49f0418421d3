/*
 * Wraps a result set in a single OracleVertexIteratorImpl that is built in the constructor.
 * iterator() returns that same instance on every call, so a second iteration continues the same
 * cursor instead of starting again. The constructors differ only in which options they forward:
 * optimization flag, query fetch size and skip-cache flag. The public two-argument form passes a
 * null flag. close closes the wrapped iterator once, and later calls only log a warning.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Vertex;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleVertexIterableImpl implements CloseableIterable<Vertex>
{
  static  SimpleLog          ms_log              = SimpleLog.getLog (OracleVertexIterableImpl.class);

  /**
   * One iterator is shared by all iterator() calls and owns the result set.
   */
  private OracleVertexIteratorImpl   m_iterator;
  private OraclePropertyGraph m_opg;
  private ResultSet           m_rs;
  private OraclePropertyGraphBase.OptimizationFlag    m_optFlag;
  /**
   * Stays 0 when a constructor without a fetch size is used, and is forwarded only by the
   * constructors that take it.
   */
  private int                 m_queryFetchSize;
  private boolean             m_bSkipStoreToCache ;
  private boolean             m_bClosed;

  public OracleVertexIterableImpl(OraclePropertyGraph m_opg, ResultSet m_rs)
  {
    // A null flag sends every row through the full property-merging path of the iterator.
    this(m_opg, m_rs, null);
  }

  OracleVertexIterableImpl(OraclePropertyGraph m_opg, ResultSet m_rs, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    this.ms_log.debug("OracleVertexIterableImpl: constructor");
    this.m_iterator = null;
    this.m_opg = null;
    this.m_rs  = null;
    this.m_optFlag = null;

    this.m_opg   = m_opg;
    this.m_rs    = m_rs;
    this.m_optFlag = optFlag;
    // Only stores the result set, since the iterator constructor reads no rows.
    this.m_iterator = new OracleVertexIteratorImpl(this.m_opg, this.m_rs, this.m_optFlag);
  }

  OracleVertexIterableImpl(OraclePropertyGraph m_opg, ResultSet m_rs, OraclePropertyGraphBase.OptimizationFlag optFlag, int queryFetchSize)
    throws SQLException
  {
    this.ms_log.debug("OracleVertexIterableImpl: constructor");
    this.m_iterator = null;
    this.m_opg      = null;
    this.m_rs       = null;
    this.m_optFlag  = null;

    this.m_opg               = m_opg;
    this.m_rs                = m_rs;
    this.m_optFlag           = optFlag;
    this.m_queryFetchSize    = queryFetchSize;
    // This iterator constructor declares SQLException, which propagates out of this constructor.
    this.m_iterator          = new OracleVertexIteratorImpl(this.m_opg, this.m_rs, this.m_optFlag, this.m_queryFetchSize);
  }

  OracleVertexIterableImpl(OraclePropertyGraph m_opg, ResultSet m_rs, OraclePropertyGraphBase.OptimizationFlag optFlag,
                           int queryFetchSize, boolean m_bSkipStoreToCache)
  throws SQLException
  {
    this.ms_log.debug("OracleVertexIterableImpl: constructor");
    this.m_iterator = null;
    this.m_opg      = null;
    this.m_rs       = null;
    this.m_optFlag  = null;

    this.m_opg               = m_opg;
    this.m_rs                = m_rs;
    this.m_optFlag           = optFlag;
    this.m_queryFetchSize    = queryFetchSize;
    this.m_bSkipStoreToCache = m_bSkipStoreToCache;
    // The skip-cache flag reaches the iterator, which passes it on to every vertex it creates.
    this.m_iterator          = new OracleVertexIteratorImpl(this.m_opg, this.m_rs, this.m_optFlag,
                                                            this.m_queryFetchSize, this.m_bSkipStoreToCache);
  }

  @Override
  public OracleVertexIteratorImpl iterator()
  {
    this.ms_log.debug("iterator: return iterator");
    // Always returns the same instance, so rows already consumed are not seen again.
    return this.m_iterator;
  }

  @Override
  public void close()
  {
    // A second close only logs a warning and leaves the iterator untouched.
    if (this.m_bClosed == true)
    {
      ms_log.warn("close: iterator already closed, do nothing");
      return;
    }
    
    // A null check guards against the wrapped iterator being absent before close is called on it.
    if (m_iterator != null)
    {
      ms_log.debug("close: closing wrapped iterator");
      m_iterator.close();
    }

    this.m_bClosed = true;
  }
}
