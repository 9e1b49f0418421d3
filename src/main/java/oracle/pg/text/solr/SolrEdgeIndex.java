package oracle.pg.text.solr;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * The SolrEdgeIndex class represents the Oracle Property Graph
 * Solr Cloud Index.
 * The class synchronizes the DB-based PG graph edge attributes
 * with the Solr Cloud edge index. 
 */

public class SolrEdgeIndex extends SolrIndex<Edge>
{

    private static SimpleLog ms_log = SimpleLog.getLog(SolrEdgeIndex.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();
    private static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

    /**
     * Creates an edge index instance.
     * @param indexName The name of solr cloud edge index.
     * @param oraclePropertyGraph The graph.
     * @param indexParameters Optional arguments for creating indexes.
     * @param erase Whether to erase and recreate the index.
     */    
    public SolrEdgeIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph, Parameter<String, Object>[] indexParameters, boolean erase)
    {
    	super(indexName, Edge.class, oraclePropertyGraph, indexParameters, erase);
    }

    /**
     * Creates a SolrInputDocument for the supplied Edge.
     */
    @Override
	protected SolrInputDocument createDocument(Edge edge)
    {
    	SolrInputDocument doc = new SolrInputDocument();
        final String LID = "createDocument: ";
        
        if (ms_bDebug) ms_log.debug(LID + "add edge id ", edge.getId());
        doc.addField(getDocIdentifier(), edge.getId());

    	if (ms_bDebug) ms_log.debug(LID + "add edge label ", edge.getLabel());
        // Unlike the auto index, the label is added even when it is null.
        doc.addField("el", edge.getLabel());
    	Vertex v = null; 
    	// The IN (destination) vertex is stored as "dvid" and the OUT (source) vertex as "svid".
    	if ( (v = edge.getVertex(Direction.IN)) != null)
    	{
    		if (ms_bDebug) ms_log.debug(LID + "add IN vertex ", v.getId());
    		doc.addField("dvid", v.getId());
    	}
    	if ( (v = edge.getVertex(Direction.OUT)) != null)
    	{
    		if (ms_bDebug) ms_log.debug(LID + "add OUT vertex ", v.getId());
    		doc.addField("svid", v.getId());
    	}
        return( doc );
    }
    
    /**
     * Retrieves the edges associated with a key or key-value pair.
     * @param key The key.
     * @param value The value.
     * @param dtClass The data type class used to build the query.
     * @param acceptWildcard If true, allow wildcard as part of search string.    
     * @return The edges.
     */
    @Override
    public CloseableIterable<Edge> get(String key, Object value, Class dtClass, boolean acceptWildcard)
    {
        final String LID = "get: ";

    	if (key == null)
        {
            String msg = "Key cannot be set to null";
            throw(new OraclePropertyGraphException(msg));
        }

        if (value == null)
        {
        	// A null value forces wildcard matching, so the lookup matches any value stored under
        	// the key.
        	acceptWildcard = true;
        }

         // Commit pending graph updates
        if (ms_bDebug) ms_log.debug(LID + "flush graph updates before get operation");
        // Committing first makes pending graph updates visible to the index query that follows.
        m_opg.commit();

        if (ms_bDebug) ms_log.debug(LID + "generate SolrCloud query from key, value");
        String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
        if (ms_bDebug) ms_log.debug(LID + "execute query: ", query);
        SolrQuery solrQuery = new SolrQuery(query);
        solrQuery.setRows(getIndexParameters().getBatchSize());
        try
        {
      	      SolrHitsCollector docs = getIndexDocuments(solrQuery, true, true);
    	        if (ms_bDebug) ms_log.debug(LID + "generate edge index iterator from documents");
    	        return(new SolrEdgeIndexIterableImpl(m_opg, docs));
        }
        catch (Exception e)
        {
        	ms_log.error(LID + "exception is ", e);
            throw(new OraclePropertyGraphException(e));
        }
    }

    /**
     * Retrieves the edges associated with a query.
     * @param solrQuery A String, SolrQuery or QueryResponse
     * @return The edges.
     */
    @Override
    public CloseableIterable<Edge> get(Object solrQuery)
    {
        final String LID = "get: ";

        // Commit pending graph updates
        try
        {
          if (ms_bDebug) ms_log.debug(LID + "flush graph updates before get operation");
          m_opg.commit();
          SolrHitsCollector docs = null;
          CloudSolrServer cloudSolrServer = null;
          boolean bTempSolrServer = false;
          QueryResponse qr = null;
          // Only a String input gets the batch-size row limit; a SolrQuery is run with its own
          // settings.
          if ( (solrQuery != null) && (solrQuery instanceof String) )
          {
              if (ms_bDebug) ms_log.debug(LID + "query is a String object ", solrQuery);
    	      try
    	      {
    	          long timeout = getIndexParameters().getWriteTimeout();
    		      cloudSolrServer = getCloudSolrServer(timeout);
                  SolrQuery query = new SolrQuery((String)solrQuery);
                  query.setRows(getIndexParameters().getBatchSize());
                  qr = SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, query, timeout);
    	      }
    	      catch (Exception e)
    	      {
    	    	  // The server is closed on failure because no collector owns it yet.
    	    	  SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
       	          throw(new OraclePropertyGraphException(e));
    	      }
          }
          else if ( (solrQuery != null) && (solrQuery instanceof SolrQuery) )
          {
              if (ms_bDebug) ms_log.debug(LID + "query is a SolrQuery object ", solrQuery);
    	      try
    	      {
       	          long timeout = getIndexParameters().getWriteTimeout();
    		      cloudSolrServer = getCloudSolrServer(timeout);
                  qr = SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, (SolrQuery)solrQuery, timeout);
    	      }
    	      catch (Exception e)
    	      {
      	          SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
       	          throw(new OraclePropertyGraphException(e));
      	      }
          }
          else if ( (solrQuery != null) && (solrQuery instanceof QueryResponse))
          {
              if (ms_bDebug) ms_log.debug(LID + "query is a QueryResponse object ", solrQuery);
              qr = (QueryResponse)solrQuery;
          }
          // The temporary-server flag is always false here, even when a server was opened above.
          docs = new SolrHitsCollector(qr, cloudSolrServer, bTempSolrServer);
          if (ms_bDebug) ms_log.debug(LID + "generate edge index iterator from documents");
          return(new SolrEdgeIndexIterableImpl(m_opg, docs));
        }
        catch (Exception e)
        {
    	ms_log.error(LID + "exception is ", e);
            throw(new OraclePropertyGraphException(e));
        }
    }

    /**
     * Retrieves the edges associated with a Solr query (returns a parallel iterator)
     * @param connections Array of connections
     * @param solrQuery The Solr Query
     * @param startShardId The start shard ID for connections 
     * @return The edges
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    public CloseableIterable<Edge>[] getPartitioned(Object[] connections, Object solrQuery, int startShardId)
    {
        final String LID = "getPartitioned: ";

         // Commit pending graph updates
        if (ms_bDebug) ms_log.debug(LID + "flush graph updates before get operation");
        m_opg.commit();
        
        // Each connection must be a CloudSolrServer, or the cast fails outside the try block with
        // ClassCastException.
        CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
        for (int idx = 0; idx < cloudSolrServers.length; idx++)
           cloudSolrServers[idx] = (CloudSolrServer)connections[idx];

        try
        {
          List<String> shards = getShardsNames();
          int totalShards = getTotalShards();
          if (startShardId < 0)
          {
        	  String msg = "Start shard ID cannot be negative";
              throw(new OraclePropertyGraphException(msg));
          }
          else if (startShardId > shards.size())
          {
        	  String msg = "Start shard ID cannot be greater than total shards "+shards.size();
              throw(new OraclePropertyGraphException(msg));
          }
          

          if (ms_bDebug) ms_log.debug(LID + "generate SolrCloud query from key, value");
          if (ms_bDebug) ms_log.debug(LID + "query is ", solrQuery);
          int size = connections.length;
          // The size is limited to the shards left after the start. With 5 shards, start 3 and 4
          // connections, the size is 2.
          if (totalShards < startShardId + connections.length)
          {
        	  size = (totalShards - startShardId);
        	  if (ms_bDebug) ms_log.debug(LID + "set size of array to # of shards ", size);
          }
          SolrEdgeIndexIterableImpl[] iterators = new SolrEdgeIndexIterableImpl[size];
    
          for (int idx = 0; idx < size; idx++)
          {
        	  String shard = shards.get(idx + startShardId);
        	  if (ms_bDebug) ms_log.debug(LID + "processing shard ", shard);
              if (ms_bDebug) ms_log.debug(LID + "query is a SolrQuery object ", solrQuery);
              // The caller's query is changed in place, and the last shard name stays set on it
              // after return.
              SolrQuery query = (SolrQuery)solrQuery;
        	  if (ms_bDebug) ms_log.debug(LID + "set shard to ", shard);
        	  query.setParam("shards", new String[] {shard});
    	      if (ms_bDebug) ms_log.debug("get: generate edge index iterator from documents");
              // Each call opens its own server through get(Object); the connections passed in are
              // not used here.
              iterators[idx] = (SolrEdgeIndexIterableImpl)get(query);
          }
          return (iterators);
        }
        catch (Exception e)
        {
     	    ms_log.error("get: exception is ", e);
            throw(new OraclePropertyGraphException(e));
        }
    }

    /**
     * Retrieves the edges associated with key, value (returns a parallel iterator)
     * @param connections Array of connections
     * @param key The property name
     * @param value The property value
     * @param dtClass The data type class used to build the query
     * @param acceptWildcard If true, allow wildcard as part of search string.    
     * @param startShardId The start shard ID for connections 
     * @return The edges
     */
    @SuppressWarnings({"rawtypes"})
    @Override
    public CloseableIterable<Edge>[] getPartitioned(Object[] connections, String key, Object value, 
    		                                        Class dtClass, boolean acceptWildcard, int startShardId)
    {
        final String LID = "getPartitioned: ";

        if (key == null)
        {
            String msg = "Key cannot be set to null";
            throw(new OraclePropertyGraphException(msg));
        }

        if (value == null)
        {
        	acceptWildcard = true;
        }

         // Commit pending graph updates
        if (ms_bDebug) ms_log.debug(LID + "flush graph updates before get operation");
        m_opg.commit();
        
        CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
        for (int idx = 0; idx < cloudSolrServers.length; idx++)
           cloudSolrServers[idx] = (CloudSolrServer)connections[idx];

        try
        {
          List<String> shards = getShardsNames();
          int totalShards = getTotalShards();
          if (startShardId < 0)
          {
        	  String msg = "Start shard ID cannot be negative";
              throw(new OraclePropertyGraphException(msg));
          }
          else if (startShardId > shards.size())
          {
        	  String msg = "Start shard ID cannot be greater than total shards "+shards.size();
              throw(new OraclePropertyGraphException(msg));
          }
          

          if (ms_bDebug) ms_log.debug(LID + "generate SolrCloud query from key, value");
          String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
          if (ms_bDebug) ms_log.debug(LID + "query is ", query);
          SolrQuery solrQuery = new SolrQuery(query);
          solrQuery.setRows(getIndexParameters().getBatchSize());
          int size = connections.length;
          if (totalShards < startShardId + connections.length)
          {
        	  size = (totalShards - startShardId);
        	  if (ms_bDebug) ms_log.debug(LID + "set size of array to # of shards ", size);
          }
          SolrEdgeIndexIterableImpl[] iterators = new SolrEdgeIndexIterableImpl[size];
    
          for (int idx = 0; idx < size; idx++)
          {
        	  String shard = shards.get(idx + startShardId);
              if (ms_bDebug) ms_log.debug(LID + "processing shard ", shard);
    	      // Connection idx serves shard idx + startShardId, and every shard shares the same
    	      // SolrQuery instance.
    	      SolrHitsCollector docs = getIndexDocuments(solrQuery, acceptWildcard, true, shard, cloudSolrServers[idx]);
    	      if (ms_bDebug) ms_log.debug("get: generate edge index iterator from documents");
              iterators[idx] = new SolrEdgeIndexIterableImpl(m_opg, docs);
          }
          return (iterators);
        }
        catch (IOException e)
        {
     	    ms_log.error("get: exception is ", e);
            throw(new OraclePropertyGraphException(e));
        }
    }
    
    @Override
    public String getDocIdentifier()
    {
    	// Must stay equal to the identifier field written in createDocument.
    	return("id");
    }
    
    @Override
	public void refreshIndex(long lStartSCN, long lEndSCN)
    {
    	String msg = "Not implemented yet";
    	throw(new OraclePropertyGraphException(msg));
    }
}
