/*
 * Stores graph edges in a Lucene index and answers queries over it, as the edge form of
 * LuceneIndex. createDocument writes each edge as untokenized stored strings: its id under the
 * getDocIdentifier field, its label under "el" and its vertex ids under "dvid" and "svid".
 * rebuildDocument restores that layout, and LuceneEdgeIndexIteratorImpl reads it back into edges.
 * Every get and getPartitioned commits the graph through m_opg before searching and wraps the hits
 * in LuceneEdgeIndexIterableImpl. The partitioned forms also flush pending delete and update
 * batches and return one iterable per shard connection. An IOException is logged and yields null.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;

public class LuceneEdgeIndex extends LuceneIndex<Edge> {
	private static SimpleLog ms_log = SimpleLog.getLog(LuceneEdgeIndex.class);

	/**
	 * Read once when the class loads, so a log level changed later does not turn these debug calls
	 * on or off.
	 */
	private static boolean ms_bDebug = ms_log.isDebugEnabled();

	 public LuceneEdgeIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph,
	            Parameter<String, Object>[] indexParameters, boolean erase) {
	        super(indexName, Edge.class, oraclePropertyGraph, indexParameters, erase);
	    }
	/**
     * {@inheritDoc}
     */
    @Override
    protected Document createDocument(Edge edge) {
        Document doc = new Document();
        if (ms_bDebug) ms_log.debug("createDocument: add edge id ", edge.getId());
        // The id is stored as a string, and LuceneEdgeIndexIteratorImpl parses it back with
        // Long.parseLong, so a document is read back as an edge only when its id is a decimal
        // long.
        doc.add(new StringField(getDocIdentifier(), edge.getId().toString(), Field.Store.YES));
        if (ms_bDebug) ms_log.debug("createDocument: add edge label ", edge.getLabel());
        doc.add(new StringField("el", edge.getLabel(), Field.Store.YES));
        Vertex v = null;
        // The IN vertex id goes under "dvid" and the OUT vertex id under "svid".
        // LuceneEdgeIndexIteratorImpl reads them back with this same mapping. A missing endpoint
        // simply leaves its field out of the document.
        if ((v = edge.getVertex(Direction.IN)) != null) {
        	if (ms_bDebug) ms_log.debug("createDocument: add IN vertex ", v.getId());
        	doc.add(new StringField("dvid", v.getId().toString(), Field.Store.YES));
        }
        if ((v = edge.getVertex(Direction.OUT)) != null) {
        	if (ms_bDebug) ms_log.debug("createDocument: add OUT vertex ", v.getId());
        	doc.add(new StringField("svid", v.getId().toString(), Field.Store.YES));
        }
        return doc;
    }
    /** {@inheritDoc} */
    @Override
	public CloseableIterable<Edge> get(Object query) {

	    	try {

	    		if (ms_bDebug) ms_log.debug("get: flush graph updates before get operation");
	    		// Commits pending graph changes first, as the log message says, so updates are
	    		// flushed before the index is read.
	    		m_opg.commit();

	    		if (ms_bDebug) ms_log.debug("get: execute query: ", query);
	    		
	    		OracleMultiHitsCollector docs = null;
	    		Query luceneQuery = null;
	    		// The query's runtime type picks the path. A Query is searched as given, and a
	    		// TopDocs already holds hits and is wrapped without another search. A String is
	    		// parsed by LuceneIndexUtils.parseQuery with the edge-id field name and the index
	    		// parameters, and null runs getIndexDocuments with a null query. Any other type
	    		// leaves docs null.
	    		if (query != null && query instanceof Query) {
	    			luceneQuery = (Query)query;
	    			docs = getIndexDocuments(null,null,null,true, luceneQuery, true);
	    		} else if (query != null && query instanceof TopDocs) {
	    			OracleHitsCollector hits = new OracleHitsCollector((TopDocs)query);
	    			docs = new OracleMultiHitsCollector(new OracleHitsCollector[]{hits});
	    		} else if (query != null && query instanceof String) {
	    			luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(),
	    					(String)query,null, getIndexParameters());
	    			docs = getIndexDocuments(null,null,null,true, luceneQuery, true);
	    		} else if (query == null) {
	    			docs = getIndexDocuments(null,null,null,true, luceneQuery, true);
	    		}
	    		if (ms_bDebug) ms_log.debug("get: generate edge index iterator from documents");
	    		return new LuceneEdgeIndexIterableImpl(m_opg, 
	                		docs, getIndexParameters().useDatatypes()); 
	    	} catch (IOException e) {
	    		// Callers receive null here rather than an exception, so the result has to be
	    		// checked before iterating.
	    		ms_log.error("get: index reader cannot be opened, Exception is ", e);
	    	}
	    	return null;
	}


	/**
	 * Splits one query across shards: connection idx serves shard startShardId + idx, and each
	 * shard gets its own iterable in the returned array.
	 */
	@Override
	public CloseableIterable<Edge>[] getPartitioned(Object[] connections,Object query, int startShardId) {
		if (ms_bDebug) ms_log.debug("getPartitioned: flush graph updates before get operation");
		m_opg.commit();
		
		// Pending deletes and then pending updates are pushed to the index before any shard is
		// searched, as the log messages state.
		if (!isDelBatchEmpty()) {
			if (ms_bDebug) ms_log.debug("getPartitioned: flush delete batch before executing query");
			flushDelBatch(null, true);
		}
		if (!isUpdatesBatchEmpty()) {
			ms_log.debug("getPartitioned: flush updates batch before executing query");
			flushUpdatesBatch(true, null);
		}

		try {

			int totalShards = getTotalShards();
			// startShardId may equal totalShards; then size below becomes 0 and an empty array is
			// returned.
			if (startShardId < 0) {
				throw new OraclePropertyGraphException("Start shard ID cannot be negative");
			}
			if (startShardId > totalShards) {
				throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards " + totalShards);
			}

			if (ms_bDebug) ms_log.debug("getPartitioned: execute query: ", query);
			
			int size = connections.length;
			// Clips the array to the shards that exist. With 8 shards, startShardId 6 and 4
			// connections, 8 < 10, so size becomes 2: shards 6 and 7 use connections[0] and [1],
			// and the other two connections are not used.
			if (totalShards < (startShardId + connections.length)) {
				ms_log.debug("getPartitioned: set size of array to # of shards ", size);
				size = totalShards - startShardId;
			}

			// A TopDocs is not special-cased here as it is in get(Object); any query that is
			// neither a Query nor a String leaves luceneQuery null.
			Query luceneQuery = null;
			if (query != null && query instanceof Query) {
				luceneQuery = (Query)query;
			} else if (query != null && query instanceof String) {
				luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(),
						(String)query,null,getIndexParameters());
			}
			
			LuceneEdgeIndexIterableImpl[] iterators = new LuceneEdgeIndexIterableImpl[size];

			 for (int idx = 0; idx < size; idx++) {
				 int shard = startShardId + idx;
				 if (ms_bDebug) ms_log.debug("getPartitioned: proccessing shard ", shard);
				 // Each connection must be a SearcherManager, or the cast throws
				 // ClassCastException. The searcher acquired from it is passed together with its
				 // manager to getIndexDocumentsByPartition for this one shard.
				 SearcherManager searchManager = (SearcherManager) connections[idx];
				 IndexSearcher indexSearcher = (IndexSearcher) (searchManager.acquire());
				 OracleHitsCollector collector = getIndexDocumentsByPartition(null,
						 null,null,true, luceneQuery, shard, searchManager, indexSearcher);
				 if (ms_bDebug) ms_log.debug("getPartitioned: generate edge index iterator from documents");
				 // The shard's single collector is wrapped in a one-element
				 // OracleMultiHitsCollector because LuceneEdgeIndexIterableImpl takes that type.
				 OracleMultiHitsCollector docs = new OracleMultiHitsCollector(new OracleHitsCollector[]{collector});
				 iterators[idx] = new LuceneEdgeIndexIterableImpl(m_opg, 
     	                		docs, getIndexParameters().useDatatypes()); 
			 }
		    return iterators;
		} catch (IOException e) {
    		ms_log.error("getPartitioned: exception is ", e);
    	}
		return null;
	}
    /** {@inheritDoc} */
    @Override
    public CloseableIterable<Edge> get(String key, Object value,
                                       Class dtClass, boolean acceptWildcard) {
    	 // you can't do a get on null
    	if (key == null) throw new OraclePropertyGraphException("Key cannot be set to null");
    	
    	// A null value turns on wildcard matching, overriding the caller's flag.
    	if (value == null) {
        	acceptWildcard = true;
        }

    	if (ms_bDebug) ms_log.debug("get: flush graph updates before get operation");
    	m_opg.commit();
    	try {
    		if (ms_bDebug) ms_log.debug("get: generate Lucene query from key, value");
    		Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);
    		if (ms_bDebug) ms_log.debug("get: execute query: ", query);

    		// The key, value, datatype class and wildcard flag are handed to getIndexDocuments
    		// alongside the query built from them.
    		OracleMultiHitsCollector docs = getIndexDocuments(key,value,dtClass,acceptWildcard, query, true);
    		if (ms_bDebug) ms_log.debug("get: generate edge index iterator from documents");
    		return new LuceneEdgeIndexIterableImpl(m_opg, 
                		docs, getIndexParameters().useDatatypes()); 
    	} catch (IOException e) {
    		ms_log.error("get: index reader cannot be opened, Exception is ", e);
    	}
    	return null;
    }

	/**
	 * Shard-by-shard form of get(key, value, ...). It has the same null-key check, wildcard rule
	 * and flushing as the other getPartitioned, with the query built from the key and value.
	 */
	@Override
	public CloseableIterable<Edge>[] getPartitioned(Object[] connections, String key, Object value,
			Class dtClass, boolean acceptWildcard, int startShardId) {
		 // you can't do a get on null
    	if (key == null) throw new OraclePropertyGraphException("Key cannot be set to null");
    	
    	if (value == null) {
        	acceptWildcard = true;
        }

    	if (ms_bDebug) ms_log.debug("getPartitioned: flush graph updates before get operation");
    	m_opg.commit();
    	if (!isDelBatchEmpty()) {
			if (ms_bDebug) ms_log.debug("getPartitioned: flush delete batch before executing query");
			flushDelBatch(null, true);
		}
		if (!isUpdatesBatchEmpty()) {
			ms_log.debug("getPartitioned: flush updates batch before executing query");
			flushUpdatesBatch(true, null);
		}
		try {

			int totalShards = getTotalShards();
			if (startShardId < 0) {
				throw new OraclePropertyGraphException("Start shard ID cannot be negative");
			}
			if (startShardId > totalShards) {
				throw new OraclePropertyGraphException("Start shard ID cannot be greater than total shards " + totalShards);
			}
	    	
    		if (ms_bDebug) ms_log.debug("getPartitioned: generate Lucene index query from key, value");
    		// The query is built once and reused for every shard in the loop below.
    		Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);
    		
    		if (ms_bDebug) ms_log.debug("getPartitioned: execute query: ", query);

			int size = connections.length;
			// Same clipping as in the other getPartitioned: size drops to totalShards -
			// startShardId when there are more connections than remaining shards.
			if (totalShards < (startShardId + connections.length)) {
				ms_log.debug("getPartitioned: set size of array to # of shards ", size);
				size = totalShards - startShardId;
			}

			LuceneEdgeIndexIterableImpl[] iterators =new LuceneEdgeIndexIterableImpl[size];
			 for (int idx = 0; idx < size; idx++) {
				 int shard = startShardId + idx;
				 if (ms_bDebug) ms_log.debug("getPartitioned: proccessing shard ", shard);
				 SearcherManager searchManager = (SearcherManager) connections[idx];
				 IndexSearcher indexSearcher = (IndexSearcher) (searchManager.acquire());
				 OracleHitsCollector collector = getIndexDocumentsByPartition(key,
						 value,dtClass,acceptWildcard, query, shard, searchManager, indexSearcher);
				 if (ms_bDebug) ms_log.debug("getPartitioned: generate edge index iterator from documents");
				 OracleMultiHitsCollector docs = new OracleMultiHitsCollector(new OracleHitsCollector[]{collector});
				 iterators[idx] = new LuceneEdgeIndexIterableImpl(m_opg, 
     	                		docs, getIndexParameters().useDatatypes()); 
			 }
		    return iterators;
		} catch (IOException e) {
    		ms_log.error("getPartitioned: exception is ", e);
    	}
		return null;

	}
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDocIdentifier() {
        // Name of the field holding the edge id; the literal "eid" is also matched in
        // rebuildDocument and LuceneEdgeIndexIteratorImpl, so all three must agree.
        return "eid";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Document rebuildDocument(Document doc, boolean useDatatypes) {
        // Only stored fields survive. The four system fields are added again untokenized, as
        // createDocument writes them, and every other field is treated as a user property.
        Document rebuiltDoc = new Document();
        List<IndexableField> fields = doc.getFields();
        if (fields != null) {
            for (IndexableField field : fields) {
            	if (ms_bDebug) ms_log.debug("rebuiltDocument: process field ", field);
                if (field != null && field.fieldType().stored()) {
                   if (ms_bDebug) ms_log.debug("rebuiltDocument: add stored property " + field,
                    " to element");
                   if ("eid".equals(field.name())) {
                	   ms_log.debug("rebuiltDocument: add ID from field list");
                	   rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
                   } else if ("el".equals(field.name())) {
                	   ms_log.debug("rebuiltDocument: add label from field list");
                	   rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
                   } else if ("svid".equals(field.name())) {
                	   ms_log.debug("rebuiltDocument: add start node from field list");
                	   rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
                   } else if ("dvid".equals(field.name())) {
                	   ms_log.debug("rebuiltDocument: add end node from field list");
                	   rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
                   } else {
                	   // user properties
                	   String key = field.name();
                	   // With datatypes on, the last character of the stored field name is cut off
                	   // to get the property key, so "ageX" becomes "age". A one-character name
                	   // yields an empty key, which the null check below does not reject.
                	   if (useDatatypes) {
                		   key  = key.substring(0, key.length()-1);
                	   }
                	   // Fields whose value converts to null are left out of the rebuilt document.
                	   Object value = LuceneIndexUtils.getValueAsObject(field, useDatatypes);
                	   if (key != null && value != null) {
                		   if (ms_bDebug) ms_log.debug("rebuiltDocument: add key " + key,
                           " with value " + value + " to rebuilt document");
                		   // addKeyValuePropertyToDoc returns the document to use next, so its
                		   // result replaces rebuiltDoc.
                		   rebuiltDoc = addKeyValuePropertyToDoc(rebuiltDoc,key, value);
                	   }
                   }
                }
            }
        }
        return rebuiltDoc;
    }

    @Override
	public void refreshIndex(long lStartSCN, long lEndSCN) {
		throw new OraclePropertyGraphException("Not implemented yet");
	}

    
    
    
}
