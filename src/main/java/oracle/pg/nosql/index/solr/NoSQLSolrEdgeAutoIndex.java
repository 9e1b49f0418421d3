package oracle.pg.nosql.index.solr;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.io.IOException;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.SimpleLog;
import oracle.pg.nosql.OraclePropertyGraph;
import oracle.pg.nosql.OraclePropertyGraphException;
import oracle.pg.text.solr.SolrEdgeAutoIndex;

/**
 * Solr auto index for edges of a NoSQL property graph; store connections are KVStoreConfig copies,
 * and the number of connections is also the number of partitions.
 */
public class NoSQLSolrEdgeAutoIndex extends SolrEdgeAutoIndex 
{

	private static SimpleLog ms_log = SimpleLog.getLog(NoSQLSolrEdgeAutoIndex.class);
	private static boolean ms_bDebug = ms_log.isDebugEnabled();
	
	/**
	 * Kept as the NoSQL graph type so the store configuration and partitioned edge reads can be
	 * reached without casting.
	 */
	OraclePropertyGraph m_opgNoSQL= null;
	
	/**
	 * constructor
	 * @param indexName
	 * @param oraclePropertyGraph
	 * @param indexParameters
	 * @param erase existing index if present
	 */
	public NoSQLSolrEdgeAutoIndex(String indexName, OraclePropertyGraph oraclePropertyGraph, Parameter<String, Object>[] indexParameters, boolean erase)
	{
		super( indexName, oraclePropertyGraph, indexParameters, erase);
		m_opgNoSQL = oraclePropertyGraph;
	}


	/**
	 * Release all connections
	 */
	@Override
	public void closeConnectionsArray()
	{
		//only release when connections are present
		if (m_connectionsAr != null && m_connectionsAr.length > 0)
		{
			//set it to null
			m_connectionsAr = null;
		}
	}
	
	/**
	 * Returns an array of NoSQL store configurations, one per connection.
	 * Connections get created ONLY ONCE per instance of auto-indexer.
	 * @throws IOException 
	 */
	@Override
	public Object[] getConnectionsArray() throws IOException
	{
	
		//if connections were never allocated
		if (m_connectionsAr == null)
		{
			
			// A count of zero gives an empty array; the array is then not null, so later calls
			// return it without rebuilding.
			int iNumConnections = getIndexParameters().getNumConnections();
			if(ms_bDebug)ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
			//allocate array for connection.
			m_connectionsAr = new KVStoreConfig[iNumConnections];
			// Read once and cloned per slot below, so no two partitions share one configuration
			// object.
			KVStoreConfig kvsc = m_opgNoSQL.getKVStoreConfig();
			
			//make array of connections.
			for (int idx=0; idx < m_connectionsAr.length; idx++)
			{
				if(ms_bDebug)ms_log.debug("getConnectionsArray: create connection ", idx);
				//each connection gets its own copy of the store configuration
				m_connectionsAr[idx]= kvsc.clone();
			}
		}
		
		// The same array is returned on every call until closeConnectionsArray sets it back to
		// null.
		return m_connectionsAr;
	
	}
	
	/**
	 * return num of connection which is also equal to number of partitions
	 * @return
	 */
	@Override
	public int getPartitionsNumber()
	{
		// Must stay equal to the length of the array built in getConnectionsArray, since both read
		// the same parameter.
		return this.getIndexParameters().getNumConnections();
	}
	
	/**
	 * Get Elements
	 * @param keys
	 * @param connArray
	 * @param iStartSplitId
	 * @return
	 */
	@Override
	public Iterable<Edge>[] getElementsFromPG ( final String[] keys, final Object[] connArray, final int iStartSplitId )
	{
		//call NoSQL API with given parameters.
		KVStoreConfig[] conns = new KVStoreConfig[connArray.length];
		// Every element must be a KVStoreConfig, as from getConnectionsArray; anything else throws
		// ClassCastException here.
		for ( int idx=0; idx < connArray.length; idx++ ) conns[idx] = (KVStoreConfig) connArray[idx];
		// Returns one iterable per connection, with the first split numbered iStartSplitId.
		return m_opgNoSQL.getEdgesPartitioned(conns, true, iStartSplitId, keys);
	}


	/**
	 * Refresh index with changes from graph.
	 * Not supported for NoSQL graphs.
	 * @param lStartSCN 
	 * @param lEndSCN 
	 */
	@Override
	public void refreshIndex(long lStartSCN, long lEndSCN) 
	{
		// Always throws, so an incremental refresh by SCN range cannot be used with this index.
		throw new OraclePropertyGraphException("Not implemented yet");
	}

	
}
