/*
 * Holds one vertex iterator, built in the constructor, over a scanner of secondary-index rows.
 * iterator() hands back that same instance each time, so the vertices can be walked only once and
 * a later call continues where the last one stopped.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.ResultScanner;

class OracleKeyValueVertexIterableImpl implements Iterable<Vertex> {
	  static SimpleLog ms_log = SimpleLog.getLog( OracleKeyValueVertexIterableImpl.class );

	  private OracleKeyValueVertexIteratorImpl m_iterator = null;
	  private OraclePropertyGraph m_opg = null;

	  @Override
	  public OracleKeyValueVertexIteratorImpl iterator() {
		    ms_log.debug( "iterator: return iterator" );
		    return m_iterator;
		  }

		  OracleKeyValueVertexIterableImpl(OraclePropertyGraph opg, ResultScanner rs)
		  {

		    ms_log.debug( "OracleKeyValueVertexIterableImpl: constructor" );
		    m_opg = opg;
		    m_iterator = new OracleKeyValueVertexIteratorImpl( m_opg, rs );
		  }
}
