/*
 * Wraps a table row scan as an Iterable of edges with no filtering. The constructor builds a
 * single OracleEdgeIteratorImpl over the rows with the chosen optimization flag.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;

import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleEdgeIterableImpl implements Iterable<Edge>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeIterableImpl.class);
  private OracleEdgeIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  private TableIterator<Row> m_tableIter = null;
  private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;

  OracleEdgeIterableImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter)
  {
    // Falls back to the graph's default edge optimization flag.
    this(opg, tableIter, opg.getDefaultEdgeOptFlag());
  }

  OracleEdgeIterableImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug("OracleEdgeIterableImpl: constructor");
    m_opg = opg;
    m_tableIter = tableIter;
    m_optFlag = optFlag;
    m_iterator = new OracleEdgeIteratorImpl(m_opg, m_tableIter, m_optFlag);
  }

  @Override
  public OracleEdgeIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    // The same iterator object is returned on every call, so a second call does not restart the
    // scan over the rows.
    return m_iterator;
  }
}
