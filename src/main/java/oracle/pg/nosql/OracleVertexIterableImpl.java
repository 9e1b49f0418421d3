/*
 * Builds one vertex iterator over a table row scan at construction and hands that same iterator to
 * every caller of iterator(). The two-argument constructor passes on the graph's default vertex
 * optimization flag.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleVertexIterableImpl implements Iterable<Vertex>
{

  
  static SimpleLog     ms_log         = SimpleLog.getLog(OracleVertexIterableImpl.class);
  private OracleVertexIteratorImpl m_iterator          = null;
  private OraclePropertyGraph      m_opg               = null;
  private TableIterator<Row>      m_tableIter         = null;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
  OracleVertexIterableImpl(
                      OraclePropertyGraph      opg,
                      TableIterator<Row>       tableIter )
  {
    this(opg, tableIter, opg.getDefaultVertexOptFlag());
  }

  OracleVertexIterableImpl(
      OraclePropertyGraph      opg,
      TableIterator<Row>       tableIter,
      OraclePropertyGraphBase.OptimizationFlag optFlag )
  {

    ms_log.debug("OracleVertexIterableImpl: constructor");

    m_opg = opg;

    m_tableIter = tableIter;

    // Vertex specific
    m_optFlag = optFlag;

    m_iterator = new OracleVertexIteratorImpl(m_opg, m_tableIter, m_optFlag );


  }

  @Override
  public OracleVertexIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    // Returns the shared instance, not a fresh one, so a second loop continues from where the
    // first one stopped.
    return (m_iterator);

  }



}
