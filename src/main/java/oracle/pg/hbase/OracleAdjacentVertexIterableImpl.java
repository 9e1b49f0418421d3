/*
 * Wraps a list of adjacency cells as an Iterable of vertices, building one
 * OracleAdjacentVertexIteratorImpl in the constructor from the graph, the cells and the
 * optimization flag.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.Cell;

/**
 * 
 * OracleAdjacentVertexIterableImpl (not part of the public API)
 * 
 * Iterable over the vertices stored in a list of adjacency cells
 * 
 */
public class OracleAdjacentVertexIterableImpl implements
    Iterable<Vertex>
{
  static SimpleLog                         ms_log = SimpleLog.getLog(OracleAdjacentVertexIterableImpl.class);

  private OracleAdjacentVertexIteratorImpl m_iterator = null;
  private OraclePropertyGraph              m_opg      = null;

  /**
   * Every call returns that same iterator, so the vertices can be walked only once; later loops
   * resume from its current position.
   */
  @Override
  public OracleAdjacentVertexIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }

  OracleAdjacentVertexIterableImpl(OraclePropertyGraph opg, List<Cell> lCells,
      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("OracleAdjacentVertexIterableImpl: constructor");
    m_opg = opg;
    m_iterator = new OracleAdjacentVertexIteratorImpl(m_opg, lCells, flag);
  }

}
