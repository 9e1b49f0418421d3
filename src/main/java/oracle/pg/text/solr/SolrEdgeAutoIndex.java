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
* The SolrEdgeAutoIndex class represents the Oracle Property Graph
* Solr Cloud edge Auto Index.
* SolrEdgeAutoIndex enables indexing of edge attributes.
* 
* The class synchronizes the DB-based PG graph edge attributes
* with the Solr Cloud edge index.
*/
public abstract class SolrEdgeAutoIndex extends SolrAutoIndex<Edge>
{

    /**
     * Debug and progress flags are read once when the class loads, so changing the log level later
     * does not turn these debug calls on or off.
     */
    private static SimpleLog ms_log = SimpleLog.getLog(SolrEdgeAutoIndex.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();
    private static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
    
    /**
     * Creates an edge auto index instance.
     * @param indexName The name of solr cloud edge auto index.
     * @param oraclePropertyGraph The graph.
     * @param indexParameters Optional arguments for creating auto indexes.
     * @param erase Whether to erase and recreate the auto index.
     */    
    public SolrEdgeAutoIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph, Parameter<String, Object>[] indexParameters, boolean erase)
    {
		super(indexName, Edge.class, oraclePropertyGraph, indexParameters, erase);
    }

    /**
     * Creates a SolrInputDocument for the supplied Edge.
     */
    @Override
	protected final SolrInputDocument createDocument(Edge edge)
    {
    	SolrInputDocument doc = new SolrInputDocument();
        final String LID = "createDocument: ";

        // Every document carries the edge id under getDocIdentifier(), which is "id", so
        // re-indexing the same edge id produces a document with the same identifier.
        if (ms_bDebug) ms_log.debug(LID + "add edge id ", edge.getId());
        doc.addField(getDocIdentifier(), edge.getId());

    	if (ms_bDebug) ms_log.debug(LID + "add edge label ", edge.getLabel());
        // The label field is added only when non-null, so edges without a label get no "el" field
        // in the auto index.
        if (edge.getLabel() != null)
           doc.addField("el", edge.getLabel());
    	Vertex v = null; 
    	// The IN-direction (destination) vertex is stored as "dvid" and the OUT-direction (source)
    	// vertex as "svid".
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
        	// A null value always turns wildcard matching on, whatever the caller passed, so a
        	// key-only lookup matches any value of that key.
        	acceptWildcard = true;
        }
        
         // Commit pending graph updates
        if (ms_bDebug) ms_log.debug(LID + "flush graph updates before get operation");
        // Pending graph changes are committed first so that the index reflects them before the
        // query runs.
        m_opg.commit();

        if (ms_bDebug) ms_log.debug(LID + "generate SolrCloud query from key, value");
        String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
        if (ms_bDebug) ms_log.debug(LID + "execute query: ", query);
        SolrQuery solrQuery = new SolrQuery(query);
        // Rows per request come from the index batch size, so results are fetched in pages of that
        // size.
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
     * Retrieves the edges associated with an index query.
     * @param solrQuery The index query.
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
          // A String is parsed into a fresh SolrQuery that gets the batch-size row limit; a
          // supplied SolrQuery keeps whatever row setting the caller gave it.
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
    	    	  // On failure the server opened just above is closed here, since no collector has
    	    	  // taken it yet.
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
          // bTempSolrServer is always false here, so the collector is never told that the server
          // opened above is temporary.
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
        
        // Every connection must be a CloudSolrServer, or this cast throws ClassCastException
        // before the try block.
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
          // The result has one iterator per connection, but it is cut short when fewer shards
          // remain. With 4 shards, start 2 and 3 connections, size = 4 - 2 = 2.
          if (totalShards < startShardId + connections.length)
          {
        	  size = (totalShards - startShardId);
        	  if (ms_bDebug) ms_log.debug(LID + "set size of array to # of shards ", size);
          }
          SolrEdgeIndexIterableImpl[] iterators = new SolrEdgeIndexIterableImpl[size];
    
          for (int idx = 0; idx < size; idx++)
          {
        	  // Connection idx is paired with shard idx + startShardId, so connection 0 always
        	  // queries the start shard.
        	  String shard = shards.get(idx + startShardId);
              if (ms_bDebug) ms_log.debug(LID + "processing shard ", shard);
    	      // Each shard gets its own collector over its own connection, sharing one SolrQuery
    	      // built above.
    	      SolrHitsCollector docs = getIndexDocuments(solrQuery, acceptWildcard, true, shard, cloudSolrServers[idx]);
    	      if (ms_bDebug) ms_log.debug(LID + "generate edge index iterator from documents");
              iterators[idx] = new SolrEdgeIndexIterableImpl(m_opg, docs);
          }
          return (iterators);
        }
        catch (IOException e)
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
        	  // The caller's SolrQuery object is cast and changed in place, so after the loop its
        	  // "shards" parameter names the last shard processed.
        	  SolrQuery query = (SolrQuery)solrQuery;
        	  if (ms_bDebug) ms_log.debug(LID + "set shard to ", shard);
        	  // Restricting "shards" to one name makes each get(query) call return that shard's
        	  // hits only.
        	  query.setParam("shards", new String[] {shard});
    	      if (ms_bDebug) ms_log.debug(LID + "generate edge index iterator from documents");
              // get(Object) opens its own server from getCloudSolrServer, so the supplied
              // connections array is cast but not used on this path.
              iterators[idx] = (SolrEdgeIndexIterableImpl)get(query);
          }
          return (iterators);
        }
        catch (Exception e)
        {
     	    ms_log.error(LID + "exception is ", e);
            throw(new OraclePropertyGraphException(e));
        }
    }    

    @Override
    public final String getDocIdentifier()
    {
    	// Must match the field name written by createDocument, because that method uses this value
    	// as the key.
    	return("id");
    }
    
    @Override
    public Iterable<Edge> getElementsFromPG(String key)
    {
      // These lookups go straight to the graph rather than Solr, so they can be used to rebuild
      // the index from stored edges.
      return(m_opg.getEdges(key));
    }
    
    @Override
    public Iterable<Edge> getElementsFromPG(String[] keys)
    {
      return(m_opg.getEdges(keys));
    }
 
    @Override
    public Iterable<Edge> getElementsFromPG()
    {
      return(m_opg.getEdges());
    }
}
