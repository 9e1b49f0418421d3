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

/**
 * A class that implements automatic index synchronization between
 * OraclePropertyGraph class and Lucene search indexes for Edges.
 *
 */
public abstract class LuceneEdgeAutoIndex extends LuceneAutoIndex<Edge>
{
  private static SimpleLog ms_log = 
    SimpleLog.getLog(LuceneEdgeAutoIndex.class);

  /**
   * The debug flag is read once, when the class is loaded. A later change to the log level does
   * not turn these debug messages on or off.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Constructor
   * @param indexName index name
   * @param oraclePropertyGraph OraclePropertyGraph handle
   * @param indexParameters Lucene index parameters
   * @param erase passed on to the base index constructor
   */
  public LuceneEdgeAutoIndex(String indexName, 
                             OraclePropertyGraphBase oraclePropertyGraph,
                             Parameter<String, Object>[] indexParameters,
                             boolean erase)
  {
    // Edge.class tells the base index which element type it serves.
    super(indexName, Edge.class, oraclePropertyGraph, indexParameters, erase);
  }

  /**
   * Create a Lucene index document from a property graph edge object
   * @param e property graph edge object
   * @return Lucene document
   */
  @Override
  protected final Document createDocument(final Edge e) 
  {
    // Field names written here must match those read back in rebuildDocument and the ID name from
    // getDocIdentifier.
    Document doc = new Document();

    if (ms_bDebug)
      ms_log.debug("createDocument: add edge id ", e.getId());

    // Add ID as a string field
    doc.add(new StringField(getDocIdentifier(),
                            e.getId().toString(),
                            Field.Store.YES));

    if (ms_bDebug)
      ms_log.debug("createDocument: add edge label ", e.getLabel());

    // Add label as a string field
    if (e.getLabel() != null)
    {
      doc.add(new StringField("el", 
		              e.getLabel(), Field.Store.YES));
    }

    // Add IN vertex as a string field
    Vertex v = null;
    // Each endpoint field is written only when that vertex is present, so a document may lack svid
    // or dvid.
    if ((v = e.getVertex(Direction.IN)) != null)
    {
      if (ms_bDebug)
        ms_log.debug("createDocument: add IN vertex ", v.getId());

      // The IN (destination) vertex is stored under dvid.
      doc.add(new StringField("dvid",
                              v.getId().toString(),
                              Field.Store.YES));
    }

    // Add OUT vertex as a string field
    if ((v = e.getVertex(Direction.OUT)) != null)
    {
      if (ms_bDebug)
        ms_log.debug("createDocument: add OUT vertex ", v.getId());

      // The OUT (source) vertex is stored under svid.
      doc.add(new StringField("svid",
                              v.getId().toString(),
                              Field.Store.YES));
    }

    return doc;
  }

 /**
  * Get the edges matching a query
  * @param queryObj could be a Lucene Query, String, or a Lucene TopDocs object
  * @return Iterator over the edges
  */
  @Override
  public CloseableIterable<Edge> get(Object queryObj) 
  {
    try
    {
      // Flush graph updates before get operation
      if (ms_bDebug)
        ms_log.debug("get: flush graph updates before get operation");

      // Commit first so that edges changed in the graph are reflected in the index before
      // searching.
      m_opg.commit();

      if (ms_bDebug)
        ms_log.debug("get: execute query: ", queryObj);

      // Execute query
      OracleMultiHitsCollector docs = null;
      Query luceneQuery = null;

      // Branch order decides how queryObj is read: a Lucene Query is used as is, TopDocs are
      // replayed without searching again, and a String is parsed against the ID field.
      if ((queryObj != null) && (queryObj instanceof Query))
      {
        // Query object is a Lucene Query object
        luceneQuery = (Query)queryObj;
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if ((queryObj != null) && (queryObj instanceof TopDocs))
      {
        // Query object is TopDocs results from a previous query
        OracleHitsCollector hits =
          new OracleHitsCollector((TopDocs)queryObj);

        // The earlier TopDocs are wrapped as a single collector so they go through the same
        // iterator as a fresh search.
        docs = new OracleMultiHitsCollector(
          new OracleHitsCollector[] {hits});
      }
      else if ((queryObj != null) && (queryObj instanceof String))
      {
        // Query object is a String 
        luceneQuery = 
          LuceneIndexUtils.parseQuery(getDocIdentifier(),
	                               (String)queryObj,
                                       null,
                                       getIndexParameters());

        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if (queryObj == null)
      {
        // A null queryObj passes a null Lucene Query and leaves the selection to
        // getIndexDocuments.
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }

      if (ms_bDebug)
        ms_log.debug("get: generate edge index iterator from documents");

      // Return results
      return (new LuceneEdgeIndexIterableImpl(m_opg, docs, 
                getIndexParameters().useDatatypes()));
    }
    catch (IOException ioe)
    {
      ms_log.error("get: index reader cannot be opened, Exception is ", ioe);
      // On IOException, null is returned rather than an exception, so callers must check for null.
      return null;
    }
  }

 /**
  * Get the edges matching a query, one result set per shard
  * @param queryObj could be a Lucene Query or a String
  * @param connections an array of partition connections
  * @param startShardId ID of the first shard to query
  * @return Array of iterators over the edges
  */
  @Override
  public CloseableIterable<Edge>[] getPartitioned(
                                     Object[] connections, 
                                     Object queryObj,
                                     int startShardId) 
  {
    // Flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");

    // Pending graph changes are committed, and the delete and update batches are flushed, before
    // any shard is searched, so each shard sees the same state.
    m_opg.commit();

    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("getPartitioned: flush delete batch before executing query");

      // Deletes are flushed before updates, and both only when their batch is non-empty.
      flushDelBatch(null, true); // Flush deletes
    }

    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("getPartitioned: flush updates batch before executing query");
      flushUpdatesBatch(true, null);
    }

    try
    {
      // Check for number of shards
      int totalShards = getTotalShards();

      if (startShardId < 0)
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");

      // A start equal to totalShards is allowed and yields an empty array.
      if (startShardId > totalShards)
        throw new OraclePropertyGraphException(
          "Start shard ID cannot be greater than total shards " + totalShards);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: execute query: ", queryObj);

      int size = connections.length;
      // Clamp to the shards that exist from startShardId on. With 8 shards, start 6 and 4
      // connections, only 2 iterators are built and the extra connections are unused.
      if (totalShards < startShardId + connections.length)
      {
        // Cannot generate more results than # of shards
        ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        size = totalShards - startShardId;
      }

      // Execute query
      Query luceneQuery = null;

      if ((queryObj != null) && (queryObj instanceof Query))
      {
        // Query object is a Lucene Query object
        luceneQuery = (Query)queryObj;
      }
      else if ((queryObj != null) && (queryObj instanceof String))
      {
        // Query object is a String 
        luceneQuery = 
          LuceneIndexUtils.parseQuery(getDocIdentifier(),
	                               (String)queryObj,
                                       null,
                                       getIndexParameters());
      }

      // Return results
      LuceneEdgeIndexIterableImpl[] iterators = 
        new LuceneEdgeIndexIterableImpl[size];

      for (int idx = 0; idx < size; idx++)
      {
        // Process each shard separately
        int shard = startShardId + idx;

        if (ms_bDebug)
          ms_log.debug("getPartitioned: proccessing shard ", shard);

        // Each connection must be a SearcherManager, and connections[idx] is matched to shard
        // startShardId + idx. Any other type throws ClassCastException.
        SearcherManager searchManager = (SearcherManager)connections[idx];
        IndexSearcher indexSearcher = (IndexSearcher)searchManager.acquire();

        OracleHitsCollector collector = 
          getIndexDocumentsByPartition(null, null, null, true, 
				       luceneQuery, shard,
                                       searchManager, indexSearcher);
        
        if (ms_bDebug)
          ms_log.debug("getPartitioned: generate edge index iterator from documents");

        OracleMultiHitsCollector docs = 
          new OracleMultiHitsCollector(new OracleHitsCollector[] {collector});

        // Create and add iterator
        iterators[idx] = 
          new LuceneEdgeIndexIterableImpl(m_opg, docs, 
                 getIndexParameters().useDatatypes());
      }

      return iterators;
    }
    catch (IOException ioe)
    {
      ms_log.error("getPartitioned: exception is ", ioe);
      // Callers get null instead of a partial array when any shard fails with an IOException.
      return null;
    }
  }

  /**
   * Retrieves all edges whose key/value pair matches the input
   * @param key Property key
   * @param value Property value
   * @param dtClass data type class of the value
   * @param acceptWildcard whether wildcards in the value are accepted
   * @return Handle to an iterator over the result set
   */
  @Override
  public CloseableIterable<Edge> get(final String key, 
                                     final Object value,
                                     Class dtClass,
                                     boolean acceptWildcard)
  {
    // A key is required because the query is built on that property field.
    if (key == null)
      throw new OraclePropertyGraphException("Key cannot be set to null");
      
    // A null value forces wildcard matching, so any value for the key is accepted.
    if (value == null)
      acceptWildcard = true;

    // Flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");

    // Commit before searching so the index reflects pending graph changes.
    m_opg.commit();

    try
    {
      if (ms_bDebug)
        ms_log.debug("get: generate Lucene query from key, value");

      // Build query
      Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);

      if (ms_bDebug)
        ms_log.debug("get: execute query: ", query);

      // Get documents based on key, value
      OracleMultiHitsCollector docs = getIndexDocuments(key, value, 
					                dtClass, 
							acceptWildcard,
							query, true);

      if (ms_bDebug)
        ms_log.debug("get: generate edge index iterator from documents");

      // Return results
      return (new LuceneEdgeIndexIterableImpl(m_opg, docs, 
                getIndexParameters().useDatatypes()));
    }
    catch (IOException ioe)
    {
      ms_log.error("get: index reader cannot be opened, Exception is ", ioe);
      // On IOException, null is returned rather than thrown.
      return null;
    }
  }

  /**
   * Retrieves all edges whose key/value pair matches the input
   * @param key Property key
   * @param value Property value
   * @param dtClass data type class of the value
   * @param acceptWildcard whether wildcards in the value are accepted
   * @param connections an array of partition connections
   * @param startShardId ID of the first shard to query
   * @return Handle to an array of iterators over the result set
   */
  @Override
  public CloseableIterable<Edge>[] getPartitioned(
                                     Object[] connections, 
                                     final String key, 
                                     final Object value,
                                     Class dtClass,
                                     boolean acceptWildcard,
                                     int startShardId)
  {
    if (key == null)
      throw new OraclePropertyGraphException("Key cannot be set to null");

    // A null value forces wildcard matching, as in the non-partitioned get.
    if (value == null)
      acceptWildcard = true;

    // Flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");

    // Commit and flush the batches before building the query, as in the query-object variant.
    m_opg.commit();

    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("getPartitioned: flush delete batch before executing query");

      flushDelBatch(null, true); // Flush deletes
    }

    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("getPartitioned: flush updates batch before executing query");
      flushUpdatesBatch(true, null);
    }

    try
    {
      // Check for number of shards
      int totalShards = getTotalShards();

      if (startShardId < 0)
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");

      if (startShardId > totalShards)
        throw new OraclePropertyGraphException(
          "Start shard ID cannot be greater than total shards " + totalShards);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: generate Lucene index query from key, value");

      // Build query
      Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: execute query: ", query);

      int size = connections.length;
      // Same clamp as above. Connections past the last shard are ignored.
      if (totalShards < startShardId + connections.length)
      {
        // Cannot generate more results than # of shards
        ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        size = totalShards - startShardId;
      }

      // Return results
      LuceneEdgeIndexIterableImpl[] iterators = 
        new LuceneEdgeIndexIterableImpl[size];

      for (int idx = 0; idx < size; idx++)
      {
        // Process each shard separately
        int shard = startShardId + idx;

        if (ms_bDebug)
          ms_log.debug("getPartitioned: proccessing shard ", shard);

        // The position in connections decides which shard a manager serves, so callers must order
        // them by shard starting at startShardId.
        SearcherManager searchManager = (SearcherManager)connections[idx];
        IndexSearcher indexSearcher = (IndexSearcher)searchManager.acquire();

        // Get documents based on key, value
        OracleHitsCollector collector = 
          getIndexDocumentsByPartition(key, value, dtClass, acceptWildcard,
                                       query, shard,
                                       searchManager, indexSearcher);

        if (ms_bDebug)
          ms_log.debug("getPartitioned: generate edge index iterator from documents");

        OracleMultiHitsCollector docs = 
          new OracleMultiHitsCollector(new OracleHitsCollector[] {collector});

        // Create and add iterator
        iterators[idx] =
          new LuceneEdgeIndexIterableImpl(m_opg, docs,
            getIndexParameters().useDatatypes());
      }

      return iterators;
    }
    catch (IOException ioe)
    {
      ms_log.error("getPartitioned: exception is ", ioe);
      // On IOException, null is returned for the whole array.
      return null;
    }
  }

  /**
   * Return the name of the ID field in the Lucene document
   * @return String of identifier name
   */
  @Override
  public final String getDocIdentifier()
  {
    // This name is also compared literally in rebuildDocument, so both must change together.
    return ("eid");
  }

  /**
   * Rebuild document using stored fields in the index
   * @param doc Lucene document
   * @param useDatatypes If true, field names carry a data type suffix
   * @return Lucene document
   */
  @Override
  protected final Document rebuildDocument(final Document doc, 
                                           final boolean useDatatypes)
  {
    Document rebuiltDoc = new Document();

    List<IndexableField> fields = doc.getFields();
    if (fields != null)
    {
      for (IndexableField field : fields)
      {
        if (ms_bDebug)
          ms_log.debug("rebuiltDocument: process field ", field);

        if (field == null)
          continue;

        // Only stored fields can be rebuilt. Indexed-only fields are dropped from the rebuilt
        // document.
        if (field.fieldType().stored())
        {
          if (ms_bDebug)
            ms_log.debug("rebuiltDocument: add stored property " + field, " to edge");

          // The names eid, el, svid and dvid must match those written by createDocument and
          // getDocIdentifier. These fields are added again as the untokenized fields that
          // createDocument writes, and every other stored field is treated as a property.
          if ("eid".equals(field.name()))
          {
            ms_log.debug("rebuiltDocument: add ID from field list");

            // Add edge ID
            rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else if ("el".equals(field.name()))
          {
            ms_log.debug("rebuiltDocument: add label from field list");

            // Add edge label
            rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else if ("svid".equals(field.name()))
          {
            // Add start node
            ms_log.debug("rebuiltDocument: add start node from field list");

            rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else if ("dvid".equals(field.name()))
          {
            // Add end node
            ms_log.debug("rebuiltDocument: add end node from field list");

            rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else
          {
            // Get property key for each field
            String key = field.name();

            // With data types enabled, each property field name ends in a one-character type
            // suffix, so dropping the last character recovers the key; a five-character field name
            // gives a four-character key. A field name that is empty at this point would make
            // substring throw.
            if (useDatatypes == true)
              key = key.substring(0, key.length() - 1);

            // Get property value from field(s) 
            Object value = LuceneIndexUtils.getValueAsObject(field, useDatatypes);
            // Fields whose value cannot be turned into an object are skipped, so they are absent
            // from the rebuilt document.
            if (key != null && value != null)
            {
              if (ms_bDebug)
                ms_log.debug("rebuiltDocument: add key " + key, 
                  " with value " + value + " to rebuilt document");

              // addKeyValuePropertyToDoc returns the document to keep using, so the result is
              // reassigned rather than ignored.
              rebuiltDoc = addKeyValuePropertyToDoc(rebuiltDoc, key, value); 
            }
          }
        }
      } 
    }

    return rebuiltDoc;
  }

  /**
   * Get iterable with edges for the given key
   * @param key property key
   * @return Iterable handle for edges
   */
  @Override
  public Iterable<Edge> getElementsFromPG(String key)
  {
    // Only edges that have the given property key are returned from the graph.
    return (m_opg.getEdges(key));
  }

  /**
   * Get iterable with edges for the given keys
   * @param havingKeys array of property keys
   * @return Iterable handle for edges
   */
  @Override
  public Iterable<Edge> getElementsFromPG(String[] havingKeys)
  {
    // Edges are returned by the graph for the given set of keys.
    return (m_opg.getEdges(havingKeys));
  }

  /**
   * Get iterable with all edges
   * @return Iterable handle for edges
   */
  @Override
  public Iterable<Edge> getElementsFromPG()
  {
    // Every edge in the graph is returned, for example to rebuild the whole index.
    return (m_opg.getEdges());
  }

}
