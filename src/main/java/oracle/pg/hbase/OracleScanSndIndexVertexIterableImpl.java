/*
 * Wraps an HBase ResultScanner as an Iterable of vertices by building one
 * OracleScanSndIndexVertexIteratorImpl in the constructor. iterator returns that same instance on
 * every call, so the vertices can be walked only once.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.ResultScanner;

class OracleScanSndIndexVertexIterableImpl implements Iterable<Vertex> {
    
    static SimpleLog ms_log = SimpleLog.getLog(OracleScanSndIndexVertexIterableImpl.class);
      
    private OracleScanSndIndexVertexIteratorImpl m_iterator = null;
    private OraclePropertyGraph m_opg = null;
    
    /**
     * Defaults skipStoreToCache to true.
     */
    OracleScanSndIndexVertexIterableImpl(OraclePropertyGraph opg,
                                   ResultScanner results){
      this(opg, results,true);
    }
    /**
     * The scanner is handed to the iterator, which reads it to the end and closes it there.
     */
    OracleScanSndIndexVertexIterableImpl(OraclePropertyGraph opg,
                                   ResultScanner results,
                                   boolean skipStoreToCache){
      ms_log.debug("OracleSecIndexVertexIterableImpl: constructor");
      m_opg = opg;
      m_iterator = new OracleScanSndIndexVertexIteratorImpl(m_opg,
                                                results,skipStoreToCache);
    }
    
    @Override
    public OracleScanSndIndexVertexIteratorImpl iterator() {
      ms_log.debug("iterator: return iterator");
      return m_iterator;
    }
  
}
