/*
 * Wraps a table row scan as an Iterable of edges and drops the edges an EdgeFilterCallback
 * rejects. The constructor builds the chain once: an OracleEdgeIteratorImpl over the rows, wrapped
 * by an OracleEdgeFilterIteratorImpl that asks the callback about each edge.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;

import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

public class OracleEdgeFilterIterableImpl implements Iterable<Edge>
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeFilterIterableImpl.class);
  private OracleEdgeFilterIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  private TableIterator<Row> m_tableIter = null;
  private EdgeFilterCallback m_efc = null;

  OracleEdgeFilterIterableImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter, EdgeFilterCallback efc)
  {
    // Uses the graph's default edge optimization flag when the caller gives none.
    this(opg, tableIter, efc, opg.getDefaultEdgeOptFlag());
  }

  OracleEdgeFilterIterableImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter, 
                               EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag optFlag)
  {
    ms_log.debug("OracleEdgeIterableImpl: constructor");
    m_opg = opg;
    m_tableIter = tableIter;
    m_efc = efc;
    m_iterator = new OracleEdgeFilterIteratorImpl(new OracleEdgeIteratorImpl(m_opg, m_tableIter, optFlag), 
                                                  m_efc);
  }

  @Override
  public OracleEdgeFilterIteratorImpl iterator()
  {
    ms_log.debug("iterator: return iterator");
    // Every call returns the same iterator built in the constructor, so a second loop continues
    // where the first stopped and does not restart the scan.
    return m_iterator;
  }
}
