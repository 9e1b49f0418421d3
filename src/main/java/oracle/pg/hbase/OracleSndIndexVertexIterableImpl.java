/*
 * Wraps an array of HBase Results as an Iterable of vertices filtered by a property key and value.
 * The constructor builds one OracleSndIndexVertexIteratorImpl, and iterator returns that same
 * instance each time, so the vertices can be walked only once.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.Result;

public class OracleSndIndexVertexIterableImpl implements Iterable<Vertex> {
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleSndIndexVertexIterableImpl.class);
    
  private OracleSndIndexVertexIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  
  OracleSndIndexVertexIterableImpl(OraclePropertyGraph opg,
                                 Result[] results, String key, Object value){
    ms_log.debug("OracleSecIndexVertexIterableImpl: constructor");
    m_opg = opg;
    m_iterator = new OracleSndIndexVertexIteratorImpl(m_opg,
                                              results, key, value);
  }
  
  @Override
  public OracleSndIndexVertexIteratorImpl iterator() {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }

}
