/*
 * An Iterable over vertices read from a JDBC result set and passed through a VertexFilterCallback.
 * Each constructor wraps the result set in an OracleVertexIteratorImpl configured with the
 * optimization flag, plus the fetch size and cache-skip flag in the longer forms. It then wraps
 * that in a single OracleVertexFilterIteratorImpl. iterator returns that same object every time,
 * so two loops over one instance share one position and the rows can be walked only once.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Vertex;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

public class OracleVertexFilterIterableImpl
  implements Iterable<Vertex> {

  static SimpleLog  ms_log = SimpleLog.getLog(OracleVertexFilterIterableImpl.class);

  private OracleVertexFilterIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  private ResultSet m_rs = null;
  private VertexFilterCallback m_vfc = null;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag;
  private int                  m_queryFetchSize;
  private boolean              m_bSkipStoreToCache;

  OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
                             ResultSet rs,
                             VertexFilterCallback vfc) {
    // The optimization flag is passed as null to the four-argument constructor.
    this(opg, rs, vfc, null);
  }

  OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
                             ResultSet rs,
                             VertexFilterCallback vfc,
                             OraclePropertyGraphBase.OptimizationFlag optFlag) {
    ms_log.debug("OracleVertexIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_vfc = vfc;
    m_optFlag = optFlag;
    m_iterator = new OracleVertexFilterIteratorImpl(new OracleVertexIteratorImpl(m_opg, m_rs, m_optFlag), m_vfc);
  }

  OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
                             ResultSet rs,
                             VertexFilterCallback vfc,
                             OraclePropertyGraphBase.OptimizationFlag optFlag,
                             int queryFetchSize,
                             boolean skipStoreToCache) throws SQLException {

    ms_log.debug("OracleVertexIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_vfc = vfc;
    m_optFlag = optFlag;
    m_queryFetchSize = queryFetchSize;
    m_bSkipStoreToCache = skipStoreToCache;
    // Only this constructor passes skipStoreToCache down to the inner iterator; in the others
    // m_bSkipStoreToCache keeps its default of false.
    m_iterator = new OracleVertexFilterIteratorImpl(
                      new OracleVertexIteratorImpl(m_opg, m_rs, m_optFlag, m_queryFetchSize, m_bSkipStoreToCache), m_vfc);
  }


  OracleVertexFilterIterableImpl(OraclePropertyGraph opg,
                             ResultSet rs,
                             VertexFilterCallback vfc,
                             OraclePropertyGraphBase.OptimizationFlag optFlag,
                             int queryFetchSize) throws SQLException {

    ms_log.debug("OracleVertexIterableImpl: constructor");
    m_opg = opg;
    m_rs = rs;
    m_vfc = vfc;
    m_optFlag = optFlag;
    m_queryFetchSize = queryFetchSize;
    // m_queryFetchSize stays 0 in the first two constructors, which do not pass any fetch size to
    // the inner iterator.
    m_iterator = new OracleVertexFilterIteratorImpl(
                      new OracleVertexIteratorImpl(m_opg, m_rs, m_optFlag, m_queryFetchSize), m_vfc);
  }

  @Override
  public OracleVertexFilterIteratorImpl iterator() {
    ms_log.debug("iterator: return iterator");
    // This is the iterator built in the constructor, not a fresh one.
    return m_iterator;
  }

}
