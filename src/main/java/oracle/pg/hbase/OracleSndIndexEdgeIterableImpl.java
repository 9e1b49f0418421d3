/*
 * Wraps an array of HBase Results as an Iterable of edges filtered by a property key and value.
 * The constructor builds one OracleSndIndexEdgeIteratorImpl, and iterator hands back that same
 * instance each time, so the edges can be walked only once.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.Result;

public class OracleSndIndexEdgeIterableImpl implements Iterable<Edge> {
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleSndIndexEdgeIterableImpl.class);
    
  private OracleSndIndexEdgeIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  
  OracleSndIndexEdgeIterableImpl(OraclePropertyGraph opg,
                                 Result[] results,
                                 String key,
                                 Object value){
    ms_log.debug("OracleSecIndexEdgeIterableImpl: constructor");
    m_opg = opg;
    m_iterator = new OracleSndIndexEdgeIteratorImpl(m_opg,
                                              results, key, value);
  }
  
  @Override
  public OracleSndIndexEdgeIteratorImpl iterator() {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }


}
