/*
 * Wraps an HBase ResultScanner as an Iterable of edges by building one
 * OracleScanSndIndexEdgeIteratorImpl in the constructor. iterator hands back that same instance on
 * every call, so the edges can be walked only once.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.ResultScanner;

class OracleScanSndIndexEdgeIterableImpl implements Iterable<Edge> {
  
  static SimpleLog ms_log = SimpleLog.getLog(OracleScanSndIndexEdgeIterableImpl.class);
    
  private OracleScanSndIndexEdgeIteratorImpl m_iterator = null;
  private OraclePropertyGraph m_opg = null;
  
  /**
   * Defaults skipStoreToCache to true.
   */
  OracleScanSndIndexEdgeIterableImpl(OraclePropertyGraph opg,
                                 ResultScanner results){
    this(opg, results, true);
  }
  /**
   * The scanner is handed to the iterator, which reads it to the end and closes it there.
   */
  OracleScanSndIndexEdgeIterableImpl(OraclePropertyGraph opg,
                                 ResultScanner results,
                                 boolean skipStoreToCache){
    ms_log.debug("OracleSecIndexEdgeIterableImpl: constructor");
    m_opg = opg;
    m_iterator = new OracleScanSndIndexEdgeIteratorImpl(m_opg,
                                              results,skipStoreToCache);
  }
  
  @Override
  public OracleScanSndIndexEdgeIteratorImpl iterator() {
    ms_log.debug("iterator: return iterator");
    return m_iterator;
  }


}
