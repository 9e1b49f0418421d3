package oracle.pg.nosql.index.solr;

import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.SimpleLog;
import oracle.pg.nosql.OraclePropertyGraph;
import oracle.pg.nosql.OraclePropertyGraphException;
import oracle.pg.text.solr.SolrVertexAutoIndex;

/**
 * Solr auto index for vertices of a NoSQL property graph; it mirrors the edge index, with one
 * cloned store configuration per connection and partition.
 */
public class NoSQLSolrVertexAutoIndex extends SolrVertexAutoIndex 
{

	private static SimpleLog ms_log = SimpleLog.getLog(NoSQLSolrVertexAutoIndex.class);
	private static boolean ms_bDebug = ms_log.isDebugEnabled();
	
	/**
	 * Kept as the NoSQL graph type so the store configuration and partitioned vertex reads can be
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
	public NoSQLSolrVertexAutoIndex(String indexName, OraclePropertyGraph oraclePropertyGraph, Parameter<String, Object>[] indexParameters, boolean erase)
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
			
			// A count of zero gives an empty array; it is not null, so later calls return it as is
			// and never rebuild it.
			int iNumConnections = getIndexParameters().getNumConnections();
			if(ms_bDebug)ms_log.debug("getConnectionsArray: create connections ", iNumConnections);
			//allocate array for connection.
			m_connectionsAr = new KVStoreConfig[iNumConnections];
			// Read once and cloned for each slot, so every partition gets its own configuration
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
		
		// The cached array is returned until closeConnectionsArray clears it, so a new connection
		// count takes effect only after that.
		return m_connectionsAr;
	
	}
	
	/**
	 * return num of connection which is also equal to number of partitions
	 * @return
	 */
	@Override
	public int getPartitionsNumber()
	{
		// Must match the length of the connections array, since both come from the same parameter.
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
	public Iterable<Vertex>[] getElementsFromPG ( final String[] keys, final Object[] connArray, final int iStartSplitId )
	{
		//call NoSQL API with given parameters.
		KVStoreConfig[] conns = new KVStoreConfig[connArray.length];
		// A ClassCastException is thrown here if any element is not a KVStoreConfig.
		for ( int idx=0; idx < connArray.length; idx++ ) conns[idx] = (KVStoreConfig) connArray[idx];
		// Yields one vertex iterable per connection, with split ids numbered from iStartSplitId.
		return m_opgNoSQL.getVerticesPartitioned(conns, true, iStartSplitId, keys);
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
		// Always throws; SCN-based refresh is not available for NoSQL graphs.
		throw new OraclePropertyGraphException("Not implemented yet");
	}

	
}
