/*
 * Indexes graph vertices in SolrCloud and answers lookups on that index by turning the matching
 * Solr documents back into vertices. createDocument builds the Solr document for a vertex, keyed
 * by the field getDocIdentifier names and carrying the vertex label when the vertex has one. Each
 * lookup first commits the graph, then either builds a query from a key and value or runs a query
 * the caller supplies, and wraps the resulting SolrHitsCollector in a SolrVertexIndexIterableImpl.
 * The getPartitioned variants split one lookup across consecutive shards and return one iterable
 * per shard. The getElementsFromPG methods read vertices directly from the graph.
 */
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
import oracle.pg.text.OracleAutoIndex;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;

/**
 * Oracle property graph text index
 *
 */
public abstract class SolrVertexAutoIndex extends SolrAutoIndex<Vertex> implements OracleAutoIndex<Vertex> {
    private static SimpleLog ms_log = SimpleLog.getLog(SolrVertexAutoIndex.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();

    private static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

    public SolrVertexAutoIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph, Parameter<String, Object>[] indexParameters, boolean erase) {
        super(indexName, Vertex.class, oraclePropertyGraph, indexParameters, erase);
    }

    @Override
    protected SolrInputDocument createDocument(Vertex vertex) {
        SolrInputDocument doc = new SolrInputDocument();

        // Add the element ID and, if present, the vertex label.
        if (ms_bDebug) {ms_log.debug("createDocument: add vertex id ", vertex.getId());}

        doc.addField(this.getDocIdentifier(), String.valueOf(vertex.getId()));

        // Only vertices that also implement the TinkerPop 3 Vertex interface supply a label, and a
        // null label adds no vl field.
        if (vertex instanceof org.apache.tinkerpop.gremlin.structure.Vertex) {
            org.apache.tinkerpop.gremlin.structure.Vertex tinker3Vertex = org.apache.tinkerpop.gremlin.structure.Vertex.class.cast(vertex);

            String szLabel = tinker3Vertex.label();

            if (ms_bDebug) {ms_log.debug("createDocument: vertex includes label, set label to ", szLabel);}

            if (szLabel != null) doc.addField("vl", szLabel);
        }
        return doc;
    }

    /**
     * Builds a query string from the key, value and data type, limits each page to the configured
     * batch size, and returns an iterable backed by the matching index documents; any failure is
     * logged and rethrown wrapped.
     */
    @Override
    public CloseableIterable<Vertex> get(String key, Object value, Class dtClass, boolean acceptWildcard) {
        if (key == null)
            throw new OraclePropertyGraphException("Key cannot be set to null");

        // A null value forces wildcard matching, whatever flag the caller passed.
        if (value == null)
            acceptWildcard = true;

        if (ms_bDebug) {ms_log.debug("get: flush graph updates before get operation");}

        // Flushes pending graph updates before the index is queried.
        m_opg.commit();

        if (ms_bDebug) {ms_log.debug("get: generate SolrCloud query from key, value");}

        String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
        if (ms_bDebug) {ms_log.debug("get: execute query: ", query);}


        SolrQuery solrQuery = new SolrQuery(query);

        solrQuery.setRows(this.getIndexParameters().getBatchSize());

        try {
            SolrHitsCollector docs = getIndexDocuments(solrQuery, true, true);
            if (ms_bDebug) {ms_log.debug("get: generate vertex index iterator from documents");}

            return new SolrVertexIndexIterableImpl(m_opg, docs);
        } catch (Exception e) {
            ms_log.error("get: exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Accepts a query string, a SolrQuery or an existing QueryResponse. A string is wrapped in a
     * SolrQuery with rows set to the batch size, while a SolrQuery runs with whatever rows it
     * already has. A response is used directly without contacting the server. Any other type, or
     * null, leaves qr null when it is passed to SolrHitsCollector.
     */
    @Override
    public CloseableIterable<Vertex> get(Object solrQuery) {

        try {

            if (ms_bDebug) {ms_log.debug("get: flush graph updates before get operation");}

            m_opg.commit();

            SolrHitsCollector docs = null;
            CloudSolrServer cloudSolrServer = null;
            // Passed to SolrHitsCollector unchanged, so it is false on every path here.
            boolean bTempSolrServer = false;
            QueryResponse qr = null;
            
            if (((solrQuery != null) && (solrQuery instanceof String))) {

                if (ms_bDebug) {ms_log.debug("get: query is a String object ", solrQuery);}                
                
                try {
                    long timeout = getIndexParameters().getWriteTimeout();

                    cloudSolrServer = this.getCloudSolrServer(timeout);

                    SolrQuery query = new SolrQuery((String)solrQuery);

                    query.setRows(this.getIndexParameters().getBatchSize());

                    qr =  SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, query, timeout);
                } catch (Exception e) {
                    // Closes the server if obtaining it or executing the query failed, then
                    // rethrows the error wrapped.
                    SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
                    throw new OraclePropertyGraphException(e);
                }
            } else if ((solrQuery != null) && (solrQuery instanceof SolrQuery)) {

                if (ms_bDebug) {ms_log.debug("get: query is a SolrQuery object ", solrQuery);}
                
                try {
                    long timeout = getIndexParameters().getWriteTimeout();

                    cloudSolrServer = this.getCloudSolrServer(timeout);

                    qr = SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, (SolrQuery)solrQuery, timeout);
                } catch (Exception e) {
                    SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
                    throw new OraclePropertyGraphException(e);
                }
            }
            else if (((solrQuery != null) && (solrQuery instanceof QueryResponse))) {

                if (ms_bDebug) {ms_log.debug("get: query is a QueryResponse object ", solrQuery);}                
                
                qr = (QueryResponse)solrQuery;
                              
            }
            
            docs = new SolrHitsCollector(qr, cloudSolrServer, bTempSolrServer);
            
            if (ms_bDebug) {ms_log.debug("get: generate vertex index iterator from documents");}

            return new SolrVertexIndexIterableImpl(m_opg, docs);
        } catch (Exception e) {
            ms_log.error("get: exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Splits a key/value lookup across shards: connection i serves shard startShardId + i, and
     * each shard's iterable gets its own connection from the caller's array.
     */
    @Override
    public CloseableIterable<Vertex>[] getPartitioned(Object[] connections, String key, Object value, Class dtClass, boolean acceptWildcard, int startShardId) {
        if (key == null)
            throw new OraclePropertyGraphException("Key cannot be set to null");

        if (value == null)
            acceptWildcard = true;

        if (ms_bDebug) {ms_log.debug("getPartitioned: flush graph updates before get operation");}

        m_opg.commit();

        CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
        // Each connection must be a CloudSolrServer; any other object makes the cast fail.
        for (int idx = 0; idx < cloudSolrServers.length; idx++) cloudSolrServers[idx] = (CloudSolrServer) connections[idx];

        try {

            List<String> shards = getShardsNames();
            
            int totalShards = getTotalShards();
            
            if (startShardId < 0)
            	throw new OraclePropertyGraphException("Start shard ID cannot be negative");

            // Accepted start IDs run from 0 up to and including the number of shard names.
            if (startShardId > shards.size())
            	throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards " + shards.size());
            
            if (ms_bDebug) {ms_log.debug("getPartitioned: generate SolrCloud query from key, value");}
            
            String query = getQueryFromKV(key, value, dtClass, acceptWildcard);
            SolrQuery solrQuery = new SolrQuery(query);

            solrQuery.setRows(getIndexParameters().getBatchSize());

            if (ms_bDebug) ms_log.debug("getPartitioned: query is ", query);

            int size = connections.length;

            // Trims the result when fewer shards remain than there are connections. For example,
            // with 4 shards, startShardId 2 and 3 connections, size becomes 2 and the iterables
            // cover shards 2 and 3 using connections 0 and 1.
            if (totalShards < startShardId + connections.length) {
                size = totalShards - startShardId;
                if (ms_bDebug) ms_log.debug("getPartitioned: set size of array to # of shards ", size);
            }
            
            SolrVertexIndexIterableImpl[] iterators = new SolrVertexIndexIterableImpl[size];

            for (int idx = 0; idx < size; idx++) {
            	
            	String shard = shards.get(idx + startShardId);
            	if (ms_bDebug) {ms_log.debug("getPartitioned: processing shard ", shard);}

                SolrHitsCollector docs = getIndexDocuments(solrQuery, acceptWildcard, true, shard, cloudSolrServers[idx]);

                if (ms_bDebug) {ms_log.debug("get: generate vertex index iterator from documents");}                
                
            	iterators[idx] = new SolrVertexIndexIterableImpl(m_opg, docs);
            }
            return iterators;
        } catch (IOException e) {
            ms_log.error("get: exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Runs a caller-supplied SolrQuery once per shard. Each pass sets the shards parameter to one
     * shard name and hands the query to get(Object), which executes it at once through this
     * index's own server, so the next pass can overwrite the parameter. The caller's query object
     * is changed in place and keeps the last shard name afterwards.
     */
    @Override
    public CloseableIterable<Vertex>[] getPartitioned(Object[] connections, Object solrQuery, int startShardId) {
        if (ms_bDebug) {ms_log.debug("getPartitioned: flush graph updates before get operation");}        
        
        m_opg.commit();

        CloudSolrServer[] cloudSolrServers = new CloudSolrServer[connections.length];
        for (int idx = 0; idx < cloudSolrServers.length; idx++) cloudSolrServers[idx] = (CloudSolrServer) connections[idx];

        try {

            List<String> shards = getShardsNames();

            int totalShards = getTotalShards();
            
            if (startShardId < 0)
            	throw new OraclePropertyGraphException("Start shard ID cannot be negative");

            if (startShardId > shards.size())
            	throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards " + shards.size());
 
            if (ms_bDebug) {ms_log.debug("getPartitioned: generate SolrCloud query from key, value");}
                       
            if (ms_bDebug) ms_log.debug("getPartitioned: query is ", solrQuery);

            int size = connections.length;

            if (totalShards < startShardId + connections.length) {
                size = totalShards - startShardId;
                if (ms_bDebug) ms_log.debug("getPartitioned: set size of array to # of shards ", size);                
            }        
            
            SolrVertexIndexIterableImpl[] iterators = new SolrVertexIndexIterableImpl[size];

            for (int idx = 0; idx < size; idx++) {
            	String shard = shards.get(idx + startShardId);
            	if (ms_bDebug) {ms_log.debug("getPartitioned: processing shard ", shard);}                            

            	// The query must be a SolrQuery; any other type fails this cast.
            	SolrQuery query = (SolrQuery) solrQuery;
            	
            	if (ms_bDebug) {ms_log.debug("getPartitioned: set shard to ", shard);}
                      
                query.setParam("shards", new String[]{shard});
                
                if (ms_bDebug) {ms_log.debug("get: generate vertex index iterator from documents");}
            	// The cast holds because get(Object) either returns a new
            	// SolrVertexIndexIterableImpl or throws.
            	iterators[idx] = (SolrVertexIndexIterableImpl) get(query);
            }
            return iterators;
        } catch (Exception e) {
            ms_log.error("get: exception is ", e);
            throw new OraclePropertyGraphException(e);
        }
    }

    /**
     * Name of the field in which createDocument stores the vertex id.
     */
    @Override
    public String getDocIdentifier() {
        return "id";
    }

    /**
     * These overloads read vertices from the graph itself rather than from the index: by one key,
     * by several keys, or all vertices.
     */
    @Override
    public Iterable<Vertex> getElementsFromPG(String key) {
        return m_opg.getVertices(key);
    }

    @Override
    public Iterable<Vertex> getElementsFromPG(String[] keys) {
        return m_opg.getVertices(keys);
    }

    @Override
    public Iterable<Vertex> getElementsFromPG() {
        return m_opg.getVertices();
    }
}
