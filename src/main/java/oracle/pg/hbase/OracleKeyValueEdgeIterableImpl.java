/*
 * Holds one edge iterator, built in the constructor, over a scanner of secondary-index rows.
 * iterator() hands back that same instance each time, so the edges can be walked only once and a
 * later call continues where the last one stopped.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import oracle.pg.common.SimpleLog;

import org.apache.hadoop.hbase.client.ResultScanner;

class OracleKeyValueEdgeIterableImpl implements Iterable<Edge> {
	  static SimpleLog ms_log = SimpleLog.getLog( OracleKeyValueEdgeIterableImpl.class );

	  private OracleKeyValueEdgeIteratorImpl m_iterator = null;
	  private OraclePropertyGraph m_opg = null;

	  @Override
	  public OracleKeyValueEdgeIteratorImpl iterator() {
		    ms_log.debug( "iterator: return iterator" );
		    return m_iterator;
		  }

		  OracleKeyValueEdgeIterableImpl(OraclePropertyGraph opg, ResultScanner rs)
		  {

		    ms_log.debug( "OracleKeyValueEdgeIterableImpl: constructor" );
		    m_opg = opg;
		    m_iterator = new OracleKeyValueEdgeIteratorImpl( m_opg, rs );
		  }
}
