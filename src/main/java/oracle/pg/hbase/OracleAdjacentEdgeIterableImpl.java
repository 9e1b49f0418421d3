/*
 * Wraps a list of adjacency cells as an Iterable of edges by building one
 * OracleAdjacentEdgeIteratorImpl in the constructor and handing it out.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.Cell;

/**
 * 
 * OracleAdjacentEdgeIterableImpl (not part of the public API)
 * 
 * Iterable over the edges stored in a list of adjacency cells
 * 
 */
public class OracleAdjacentEdgeIterableImpl implements Iterable<Edge>
{
  static SimpleLog                       ms_log        = SimpleLog.getLog(OracleAdjacentEdgeIterableImpl.class);

  private OracleAdjacentEdgeIteratorImpl m_iterator    = null;
  private OraclePropertyGraph            m_opg         = null;

  OracleAdjacentEdgeIterableImpl(OraclePropertyGraph opg, List<Cell> lCells,
      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("OracleAdjacentEdgeIterableImpl: constructor");
    m_opg = opg;
    m_iterator = new OracleAdjacentEdgeIteratorImpl(m_opg, lCells, flag);
  }

  /**
   * The same iterator instance is returned on every call, so the edges can be walked only once; a
   * second loop resumes where the first stopped, or sees nothing if the first finished.
   */
  @Override
  public OracleAdjacentEdgeIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }

}
