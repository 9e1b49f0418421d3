package oracle.pg.text.solr;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * Represents an SolrCloud index of vertex elements. 
 * <p/>
 * This class includes methods to query a SolrCloud index for vertex elements.
 */
public class SolrVertexIndex extends SolrIndex<Vertex> implements MesgConsts {
  
  private static SimpleLog ms_log            = SimpleLog.getLog(
                                               SolrVertexIndex.class);
  private static boolean   ms_bDebug         = ms_log.isDebugEnabled();
  private static boolean   ms_bShowProgress  = 
                               ParametersBase.getInstance().showProgress();

  /**
   * Unused in this class.
   */
  Message  MSG_ERR_KEY_NOT_NULL              = new Message("ERR_KEY_CANNOT_BE_NULL");
  Message  MSG_ERR_NOT_IMPLEMENTED            = new Message("ERR_NOT_IMPLEMENTED_YET");
  
  /**
   * Constructor
   * 
   * @param indexName 	          Name of SolrCloud index
   * @param oraclePropertyGraph   OraclePropertyGraphBase instance
   * @param indexParameters       parameter to manage SolrCloud index
   * @param erase                 to erase the SolrCloud index before
   */
  public SolrVertexIndex(
    String indexName,
    OraclePropertyGraphBase oraclePropertyGraph,
    Parameter<String, Object>[] indexParameters,
    boolean erase) {
    super(indexName, Vertex.class, oraclePropertyGraph, indexParameters, erase);
  }
  
  /**
   * Create a document from an input vertex
   * 
   * @param vertex                  The vertex to be stored in the index
   * @return SolrInputDocument      The SolrInputDocument
   */
  @Override
  protected SolrInputDocument createDocument(Vertex vertex) {
    SolrInputDocument doc = new SolrInputDocument();
    if (ms_bDebug) {
      ms_log.debug("createDocument: add vertex id ", vertex.getId());
    }
    // The id is stored as a string; getDocIdentifier() names this field "id", which the iterator
    // reads back.
    doc.addField(getDocIdentifier(), String.valueOf(vertex.getId()));
    
    // If Vertex is an implementation of org.apache.tinkerpop.gremlin.structure.Vertex 
    //  -- e.g., the case when doing a bulk load with an Apache TinkerPop Graph pipeline job --
    // add the label of the vertex 
    //
    if (vertex instanceof org.apache.tinkerpop.gremlin.structure.Vertex) {
      org.apache.tinkerpop.gremlin.structure.Vertex tinker3Vertex = 
                           (org.apache.tinkerpop.gremlin.structure.Vertex)vertex;
      
      String szLabel = tinker3Vertex.label();

      if (ms_bDebug) {
        ms_log.debug("createDocument: vertex includes label, set label to ", szLabel);
      }

      if (szLabel != null)
        doc.addField("vl", szLabel);
    }

    return doc;
  }
  
  /**
   * Processing partial vertex from property graph. 
   * 
   * @param key 	        Vertex property key name
   * @param value 	      Vertex value. If not null, return all vertices having this key,value
   *                      pair property. If null, only search for property key
   * @param dtClass 	    Value data type
   * @param acceptWildcard  to accept wildcard
   * @return Vertex       Iterator object with partial vertices
   *
   */
  @Override
  public CloseableIterable<Vertex> get(String key, Object value, Class dtClass,
      boolean acceptWildcard) {
    
    if (key == null) {
      throw new OraclePropertyGraphException("Key cannot be set to null");
    }
    // A null value means a search on the key alone, which needs wildcard matching.
    if (value == null) {
      acceptWildcard = true;
    }
    if (ms_bDebug) {
      ms_log.debug("get: flush graph updates before get operation");
    }
    // commit all updates
    m_opg.commit();
    
    // process property now
    if (ms_bDebug) {
      ms_log.debug("get: generate SolrCloud query from key, value");
    }
    String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
    if (ms_bDebug) {
      ms_log.debug("get: execute query: ", query);
    }
    SolrQuery solrQuery = new SolrQuery(query);
    // ensure batch size is set
    solrQuery.setRows(getIndexParameters().getBatchSize());
    
    try {
      // get index document
      SolrHitsCollector docs  = getIndexDocuments(solrQuery, true, true);
      // create a vertex index iterator
      if (ms_bDebug) {
        ms_log.debug("get: generate vertex index iterator from documents");
      }
      return new SolrVertexIndexIterableImpl(m_opg, docs);

    } catch(Exception e) {
      ms_log.error("get: exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Process partial vertex from a SolrCloud query. 
   * 
   * The query string should follow the q=expr_str specification.
   * <br>
   * To query by vertex id use:
   * <ul>
   * <li> id:1239
   * <li> id:[100000 TO 110000]
   * <li> id:["100000" TO "110000"]
   * </ul>
   * <br>
   * To query by vertex property use:
   * <ul>
   * <li> key:value
   * <li> age:[20 TO 50]
   * <li> city:Tokyo
   * <li> id:dat1 OR id:dat2
   * </ul>
   * 
   * @param solrQuery 	SolrCloud Query object (string, SolrQuery or QueryResponse)
   * @return Vertex       Iterator object with partial vertices
   *
   */
  @SuppressWarnings("resource")
  @Override
  public CloseableIterable<Vertex> get(Object solrQuery) {
    try {
      if (ms_bDebug) {
        ms_log.debug("get: flush graph updates before get operation");
      }
      // commit all updates
      m_opg.commit();      
      
      SolrHitsCollector docs = null;
      CloudSolrServer cloudSolrServer   = null;
      boolean bTempSolrServer  = false;
      QueryResponse qr = null;
      
      // A String query opens a CloudSolrServer owned by the returned collector; on failure that
      // server is closed here so it does not leak.
      if (solrQuery != null && solrQuery instanceof java.lang.String) {
        if (ms_bDebug) {
          ms_log.debug("get: query is a String object ", solrQuery);
        }
        try {
          long timeout = getIndexParameters().getWriteTimeout();
          cloudSolrServer = getCloudSolrServer(timeout);
          SolrQuery query = new SolrQuery((String)solrQuery);
          // Caps rows per request at the batch size; a SolrQuery passed in directly keeps its own
          // rows setting.
          query.setRows(getIndexParameters().getBatchSize());
          // The write timeout also bounds this read query.
          qr = SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, query, timeout);
        } catch (Exception e) {
          SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
          throw new OraclePropertyGraphException(e);
        }
      } else if (solrQuery != null && solrQuery instanceof SolrQuery) {
        if (ms_bDebug) {
          ms_log.debug("get: query is a SolrQuery object ", solrQuery);
        }
        
        try {
          long timeout = getIndexParameters().getWriteTimeout();
          cloudSolrServer = getCloudSolrServer(timeout);
          qr = SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, (SolrQuery)solrQuery, timeout);
        } catch (Exception e) {
          SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
          throw new OraclePropertyGraphException(e);
        }
      } else if (solrQuery != null && solrQuery instanceof QueryResponse) {
        if (ms_bDebug) {
          ms_log.debug("get: query is a QueryResponse object ", solrQuery);
        }
        // A QueryResponse is used as is, with no server, so cloudSolrServer stays null. Any other
        // type, or null, leaves qr null for the collector.
        qr = (QueryResponse)solrQuery;
      }
      
      // create collector object
      docs = new SolrHitsCollector(qr, cloudSolrServer, bTempSolrServer);
      // create a vertex index iterator
      if (ms_bDebug) {
        ms_log.debug("get: generate vertex index iterator from documents");
      }
      return new SolrVertexIndexIterableImpl(m_opg, docs);
      
    } catch(Exception e) {
      ms_log.error("get: exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Process partial vertex from property graph and return per on-disk SolrIndex parition
   * 
   * @param connections
   * @param key 	        Vertex property key name
   * @param value 	      Vertex value. If not null, return all vertices having this key,value
   *                      pair property. If null, only search for property key
   * @param dtClass 	    Value data type
   * @param acceptWildcard  to accept wildcard
   * @param startShardId    Start shard ID
   * @return Vertex       Iterator object with partial vertices
   *
   */
  @SuppressWarnings("rawtypes")
  @Override
  public CloseableIterable<Vertex>[] getPartitioned(
                         Object[] connections, 
                         String key, 
                         Object value, 
                         Class dtClass, 
                         boolean acceptWildcard,
                         int startShardId) {
    
    if (key == null) {
      throw new OraclePropertyGraphException("Key cannot be set to null");
    }
    if (value == null) {
      acceptWildcard = true;
    }
    if (ms_bDebug) {
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    }
 
    m_opg.commit();    
    
    // get CloudSolrServer instances
    CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
    // Every entry must be a CloudSolrServer or this throws ClassCastException before any shard is
    // queried.
    for (int idx=0; idx<cloudSolrServers.length; idx++) {
      cloudSolrServers[idx] = (CloudSolrServer)connections[idx];
    }  
    
    try {
      // The connections array should be of the same size as the number determined by
      // getting the total shards and subtracting from that the startShardId, but we check for 
      // sanity purpose and loop while ignoring what was passed for the connections array.
      
      // process list of shards
      List<String> shards = getShardsNames();
      int totalShards = getTotalShards();
      
      if (startShardId < 0) {
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");
      }
      // if starShardId is greater than the size of the shard list, raise an exception
      if (startShardId > shards.size()) {
        throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards "+shards.size());
      }
      
      // process property now
      if (ms_bDebug) {
        ms_log.debug("getPartitioned: generate SolrCloud query from key, value");
      }
      String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
      SolrQuery solrQuery = new SolrQuery(query);
      solrQuery.setRows(getIndexParameters().getBatchSize());
      if (ms_bDebug) {
        ms_log.debug("getPartitioned: query is ", query);
      }
      
      // set array to number of available connections
      int size = connections.length;
      
      // check if the size of passed connections is less than the number of available shards from 'start'
      if (totalShards < (startShardId+connections.length)) {
        // set size to availableShards - startShard
        size = totalShards - startShardId;
        if (ms_bDebug) {
          ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        }
      }
          
      // Holds one iterable per shard in [startShardId, startShardId+size); with 4 shards, start 1
      // and 5 connections, size is 3.
      SolrVertexIndexIterableImpl iterators[] = new SolrVertexIndexIterableImpl[size];      
      
      for (int idx=0; idx<size; idx++) {
        // Connection idx is paired with shard idx+startShardId, so connections[0] serves the first
        // shard at or after startShardId.
        String shard = shards.get(idx+startShardId);
        
        if (ms_bDebug) {
          ms_log.debug("getPartitioned: processing shard ", shard);
        }
        
        SolrHitsCollector docs  = getIndexDocuments(solrQuery, acceptWildcard, true, shard, cloudSolrServers[idx]);
        // create a vertex index iterator
        if (ms_bDebug) {
          ms_log.debug("get: generate edge index iterator from documents");
        }
        iterators[idx] = new SolrVertexIndexIterableImpl(m_opg, docs);        
      }
      
      return iterators;

    } catch(IOException e) {
      ms_log.error("get: exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Process partial vertex from property graph and return per on-disk SolrIndex parition
   * 
   * @param connections
   * @param solrQuery 	    SolrQuery object
   * @param startShardId  Start shard ID
   * @return Vertex       Iterator object with partial vertices
   *
   */
  @SuppressWarnings("rawtypes")
  @Override
  public CloseableIterable<Vertex>[] getPartitioned(
                         Object[] connections, 
                         Object solrQuery, 
                         int startShardId) {
    
    if (ms_bDebug) {
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    }
 
    m_opg.commit();    
    
    // get CloudSolrServer instances
    CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
    for (int idx=0; idx<cloudSolrServers.length; idx++) {
      cloudSolrServers[idx] = (CloudSolrServer)connections[idx];
    }  
    
    try {
      // The connections array should be of the same size as the number determined by
      // getting the total shards and subtracting from that the startShardId, but we check for 
      // sanity purpose and loop while ignoring what was passed for the connections array.
      
      // process list of shards
      List<String> shards = getShardsNames();
      int totalShards = getTotalShards();
      
      if (startShardId < 0) {
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");
      }
      // if starShardId is greater than the size of the shard list, raise an exception
      if (startShardId > shards.size()) {
        throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards "+shards.size());
      }
      
      if (ms_bDebug) {
        ms_log.debug("getPartitioned: generate SolrCloud query from key, value");
      }
      
      if (ms_bDebug) {
        ms_log.debug("getPartitioned: query is ", solrQuery);
      }
      
      // set array to number of available connections
      int size = connections.length;
      
      // check if the size of passed connections is less than the number of available shards from 'start'
      if (totalShards < (startShardId+connections.length)) {
        // set size to availableShards - startShard
        size = totalShards - startShardId;
        if (ms_bDebug) {
          ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        }
      }
          
      SolrVertexIndexIterableImpl iterators[] = new SolrVertexIndexIterableImpl[size];      
      
      // set shard parameter
      for (int idx=0; idx<size; idx++) {
        String shard = shards.get(idx+startShardId);
        
        if (ms_bDebug) {
          ms_log.debug("getPartitioned: processing shard ", shard);
        }
        
        // The same SolrQuery object is changed on every pass, so the caller's query keeps the
        // "shards" value of the last shard. A non-SolrQuery argument fails here with
        // ClassCastException.
        SolrQuery shardQuery = (SolrQuery)solrQuery;
        if (ms_bDebug) {
          ms_log.debug("getPartitioned: set shard to ", shard);
        }
        // Limits the query to one shard so that each iterable covers one partition.
        shardQuery.setParam("shards", new String[] {shard});
        
        // create a vertex index iterator
        if (ms_bDebug) {
          ms_log.debug("get: generate vertex index iterator from documents");
        }
        // Each shard goes through get(Object), which opens its own CloudSolrServer; the
        // connections array is only cast, never used for querying.
        iterators[idx] = (SolrVertexIndexIterableImpl)get(shardQuery);        
      }
      
      return iterators;

    } catch(Exception e) {
      ms_log.error("get: exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
  }

  @Override
  public String getDocIdentifier() {
    return "id";
  }
  
  /**
   * Refresh the SolrIndex given range of Change Data Capture 
   * 
   * @param lStartSCN   Starting System Change Number
   * @param lEndSCN     Ending System Change Number
   * 
   */
  @Override
  public void refreshIndex(long lStartSCN, long lEndSCN) {
    // Change-data-capture refresh always throws for this index.
    throw new OraclePropertyGraphException(MSG_ERR_NOT_IMPLEMENTED.toString());
  }  
  
}
