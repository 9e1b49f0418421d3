/*
 * Maps vertices to Lucene documents and answers index lookups with iterables of vertices.
 * createDocument stores the vertex ID under "vid" and, for TinkerPop 3 vertices, the label under
 * "vl"; rebuildDocument copies those two fields back and turns the other stored fields into
 * key/value properties. Every lookup commits pending graph updates through m_opg before searching,
 * builds a Lucene query from its input, collects the hits and wraps them in
 * LuceneVertexIndexIterableImpl. The partitioned lookups also flush the delete and update batches
 * first, then return one iterable per shard, beginning at startShardId.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.CloseableIterable;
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

public class LuceneVertexIndex extends LuceneIndex<Vertex> 
{
  /**
   * Read once when the class loads, so ms_bDebug keeps the debug setting that was in force at that
   * moment.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(LuceneVertexIndex.class);
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Passes Vertex.class so the shared LuceneIndex logic knows which element type it indexes; erase
   * is handed through unchanged.
   */
  public LuceneVertexIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph,
      Parameter<String, Object>[] indexParameters, boolean erase)
  {
    super(indexName, Vertex.class, oraclePropertyGraph, indexParameters, erase);
  }

  protected Document createDocument(Vertex vertex)
  {
    Document doc = new Document();

    if (ms_bDebug)
      ms_log.debug("createDocument: add vertex id ", vertex.getId());

    // StringField indexes the whole ID string as one untokenized term, and Store.YES keeps it
    // readable, which the iterator needs when it parses "vid" back into a long.
    doc.add(
        new StringField(getDocIdentifier(), String.valueOf(vertex.getId()), Field.Store.YES));

    // tinker3 vertex instance
    if (vertex instanceof org.apache.tinkerpop.gremlin.structure.Vertex)
    {
      // Only vertices that also implement the TinkerPop 3 interface expose label(), so
      // Blueprints-only vertices get no "vl" field.
      org.apache.tinkerpop.gremlin.structure.Vertex tinker3Vertex = (org.apache.tinkerpop.gremlin.structure.Vertex) vertex;

      String szLabel = tinker3Vertex.label();
      if (ms_bDebug)
        ms_log.debug("createDocument: vertex includes label, set label to ", szLabel);

      // With a null label no "vl" field is written, and both rebuildDocument and the iterator then
      // simply find no label to restore.
      if (szLabel != null)
        doc.add(new StringField("vl", szLabel, Field.Store.YES));
    }

    return doc;
  }

  /**
   * Returns null, not an exception, when the index reader cannot be opened; the key/value form of
   * get throws instead.
   */
  public CloseableIterable<Vertex> get(Object query)
  {
    try
    {

      if (ms_bDebug)
        ms_log.debug("get: flush graph updates before get operation");
      m_opg.commit();

      if (ms_bDebug)
        ms_log.debug("get: execute query: ", query);

      OracleMultiHitsCollector docs = null;
      Query luceneQuery = null;

      // accepts a Lucene Query, TopDocs, a query string or null
      if (query != null && (query instanceof Query))
      {
        luceneQuery = (Query) query;
        // No key, value or datatype is given, so the search is driven only by luceneQuery.
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if (query != null && (query instanceof TopDocs))
      {
        // TopDocs already holds the hits, so no search runs; the hits are wrapped as a single
        // collector.
        OracleHitsCollector hits = new OracleHitsCollector((TopDocs) query);
        docs = new OracleMultiHitsCollector(new OracleHitsCollector[] { hits });
      }
      else if (query != null && (query instanceof String))
      {
        // The string is parsed with "vid" as the default field and the index parameters of this
        // index.
        luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(), (String) query, null,
            getIndexParameters());
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if (query == null)
      {
        // luceneQuery is still null here, so getIndexDocuments receives no query at all.
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }

      if (ms_bDebug)
        ms_log.debug("get: generate vertex index iterator from documents");
      return new LuceneVertexIndexIterableImpl(m_opg, docs,
          getIndexParameters().useDatatypes());
    }
    catch (IOException e)
    {
      ms_log.error("get: index reader cannot be opened, Exception is ", e);
      return null;
    }
  }

  /**
   * Each element of connections must be a SearcherManager, one per shard; connections[0] serves
   * startShardId, connections[1] the next shard, and so on.
   */
  public CloseableIterable<Vertex>[] getPartitioned(Object[] connections, Object query,
      int startShardId)
  {
    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    m_opg.commit();

    // Deletes are flushed before updates, and both before any searcher is acquired, so the
    // searches run after these batches are applied.
    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("getPartitioned: flush delete batch before executing query");
      flushDelBatch(null, true);
    }

    if (!isUpdatesBatchEmpty())
    {
      ms_log.debug("getPartitioned: flush updates batch before executing query");
      flushUpdatesBatch(true, null);
    }

    try
    {
      int totalShards = getTotalShards();

      if (startShardId < 0)
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");

      // startShardId equal to totalShards passes this check and leads to a size of zero below,
      // giving an empty array.
      if (startShardId > totalShards)
        throw new OraclePropertyGraphException(
            "Start shard ID cannot be greater than total shards " + totalShards);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: execute query: ", query);

      int size = connections.length;
      // Trims the result to the shards that exist: with 8 shards, startShardId 6 and 4
      // connections, size becomes 8 - 6 = 2, covering shards 6 and 7 only.
      if (totalShards < startShardId + connections.length)
      {
        ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        size = totalShards - startShardId;
      }

      // accepts a Lucene Query or a query string
      Query luceneQuery = null;
      // Unlike get(Object), TopDocs is not accepted here; any other type, or null, leaves
      // luceneQuery null.
      if (query != null && (query instanceof Query))
        luceneQuery = (Query) query;
      else if (query != null && (query instanceof String))
        luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(), (String) query, null,
            getIndexParameters());

      LuceneVertexIndexIterableImpl[] iterators = new LuceneVertexIndexIterableImpl[size];
      for (int idx = 0; idx < size; idx++)
      {
        int shard = startShardId + idx;
        if (ms_bDebug)
          ms_log.debug("getPartitioned: proccessing shard ", shard);

        // The cast throws ClassCastException if a connection is not a SearcherManager.
        SearcherManager searchManager = (SearcherManager) connections[idx];
        // The acquired searcher is handed, together with its manager, to
        // getIndexDocumentsByPartition, which searches only the given shard.
        final IndexSearcher indexSearcher = searchManager.acquire();

        OracleHitsCollector collector = null;

        // get vertex from index (filter based on shard),
        // return iterator directly in all cases
        collector = getIndexDocumentsByPartition(null, null, null, true, luceneQuery,
            shard, searchManager, indexSearcher);

        if (ms_bDebug)
          ms_log.debug("getPartitioned: generate vertex index iterator from documents");

        OracleMultiHitsCollector docs = new OracleMultiHitsCollector(
            new OracleHitsCollector[] { collector });
        iterators[idx] = new LuceneVertexIndexIterableImpl(m_opg, docs,
            getIndexParameters().useDatatypes());
      }
      // Array covariance lets the implementation array be returned as CloseableIterable<Vertex>[].
      return (CloseableIterable<Vertex>[]) iterators;

    }
    catch (IOException e)
    {
      // Like get(Object), I/O failures yield null rather than an exception.
      ms_log.error("getPartitioned: exception is ", e);
      return null;
    }
  }

  public CloseableIterable<Vertex> get(final String key, final Object value,
      Class dtClass, boolean acceptWildcard)
  {

    // A null key is rejected at once, before any commit or search happens.
    if (key == null)
      throw new OraclePropertyGraphException("Key cannot be set to null");

    // A null value forces wildcard matching, so the lookup can match any value of the key.
    if (value == null)
      acceptWildcard = true;

    if (ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    // flush pending updates before searh the index
    m_opg.commit();

    try
    {
      if (ms_bDebug)
        ms_log.debug("get: generate Lucene query from key, value");
      // getQueryFromKV turns the key, value and datatype into the Lucene query; key and value are
      // still passed to getIndexDocuments below alongside it.
      Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);

      if (ms_bDebug)
        ms_log.debug("get: execute query: ", query);
      // get vertex from index, return iterator directly
      // in all cases

      OracleMultiHitsCollector docs = getIndexDocuments(key, value, dtClass, acceptWildcard,
          query, true);

      if (ms_bDebug)
        ms_log.debug("get: generate vertex index iterator from documents");
      return new LuceneVertexIndexIterableImpl(m_opg, docs,
          getIndexParameters().useDatatypes());
    }
    catch (IOException e)
    {
      ms_log.error("get: index reader cannot be opened, Exception is ", e);
      // The IOException is wrapped and rethrown here, whereas the other lookups return null.
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Follows the same flush, bounds-check and per-shard steps as the query form of getPartitioned,
   * but builds one query from key and value and reuses it for every shard.
   */
  public CloseableIterable<Vertex>[] getPartitioned(Object[] connections, String key,
      Object value, Class dtClass, boolean acceptWildcard, int startShardId)
  {
    if (key == null)
      throw new OraclePropertyGraphException("Key cannot be set to null");

    if (value == null)
      acceptWildcard = true;

    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    m_opg.commit();

    if (!isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("getPartitioned: flush delete batch before executing query");
      flushDelBatch(null, true);
    }

    if (!isUpdatesBatchEmpty())
    {

      ms_log.debug("getPartitioned: flush updates batch before executing query");
      flushUpdatesBatch(true, null);
    }

    try
    {
      int totalShards = getTotalShards();
      if (startShardId < 0)
        throw new OraclePropertyGraphException("Start shard ID cannot be negative");

      if (startShardId > totalShards)
        throw new OraclePropertyGraphException(
            "Start shard ID cannot be greater than total shards " + totalShards);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: generate Lucene index query from key, value");
      // Built once, outside the loop, so each shard runs the same query.
      Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);

      if (ms_bDebug)
        ms_log.debug("getPartitioned: execute query: ", query);

      int size = connections.length;
      // Same trimming as the query form: size becomes totalShards - startShardId whenever the
      // connections reach past the last shard.
      if (totalShards < startShardId + connections.length)
      {
        ms_log.debug("getPartitioned: set size of array to # of shards ", size);
        size = totalShards - startShardId;
      }

      LuceneVertexIndexIterableImpl[] iterators = new LuceneVertexIndexIterableImpl[size];
      for (int idx = 0; idx < size; idx++)
      {
        int shard = startShardId + idx;
        if (ms_bDebug)
          ms_log.debug("getPartitioned: proccessing shard ", shard);

        SearcherManager searchManager = (SearcherManager) connections[idx];
        final IndexSearcher indexSearcher = searchManager.acquire();

        OracleHitsCollector collector = null;

        // get vertex from index (filter based on shard),
        // return iterator directly in all cases
        collector = getIndexDocumentsByPartition(key, value, dtClass, acceptWildcard,
            query, shard, searchManager, indexSearcher);

        if (ms_bDebug)
          ms_log.debug("getPartitioned: generate edge index iterator from documents");

        OracleMultiHitsCollector docs = new OracleMultiHitsCollector(
            new OracleHitsCollector[] { collector });
        iterators[idx] = new LuceneVertexIndexIterableImpl(m_opg, docs,
            getIndexParameters().useDatatypes());
      }
      return (CloseableIterable<Vertex>[]) iterators;
    }
    catch (IOException e)
    {
      ms_log.error("getPartitioned: exception is ", e);
      return null;
    }
  }

  /**
   * The literal "vid" is also hard-coded in rebuildDocument and LuceneVertexIndexIteratorImpl, so
   * changing it here alone would stop IDs from being read back.
   */
  public String getDocIdentifier()
  {
    return "vid";
  }

  /**
   * Builds a fresh document from the stored fields only; unstored fields have no value to copy and
   * are dropped.
   */
  protected Document rebuildDocument(Document doc, boolean useDatatypes)
  {
    Document rebuiltDoc = new Document();
    List<IndexableField> fields = doc.getFields();
    if (fields != null)
    {
      for (IndexableField field : fields)
      {
        if (ms_bDebug)
          ms_log.debug("rebuiltDocument: process field ", field);

        // only stored fields are rebuilt
        if (field != null && field.fieldType().stored())
        {
          if (ms_bDebug)
            ms_log.debug("rebuiltDocument: add stored property " + field, " to element");

          // The ID and label keep their plain names and go back as StringFields, with no datatype
          // suffix to strip.
          if ("vid".equals(field.name()))
          {
            // need to reconstruct vertex ID
            ms_log.debug("rebuiltDocument: add ID to rebuilt document");
            rebuiltDoc
                .add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else if ("vl".equals(field.name()))
          {
            // need to reconstruct vertex label
            ms_log.debug("rebuiltDocument: add label to rebuilt document");
            rebuiltDoc
                .add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
          }
          else
          {

            String key = field.name();
            // With datatypes on, each property field name ends in one type letter, so a field
            // named "age" followed by that letter yields the key "age".
            if (useDatatypes)
              // strip the letter indicating datatype from key
              key = key.substring(0, key.length() - 1);

            // get object with correct datatype
            Object value = LuceneIndexUtils.getValueAsObject(field, useDatatypes);

            // Fields whose value cannot be turned into an object are skipped rather than added.
            if (key != null && value != null)
            {
              if (ms_bDebug)
                ms_log.debug("rebuiltDocument: add key " + key, " with value " + value
                    + " to rebuilt document");
              // addKeyValuePropertyToDoc returns the document, so the result is reassigned to
              // rebuiltDoc.
              rebuiltDoc = addKeyValuePropertyToDoc(rebuiltDoc, key, value);
            }
          }
        }
      }
    }
    return rebuiltDoc;
  }

  public void refreshIndex(long lStartSCN, long lEndSCN)
  {
    // Refreshing by an SCN range always fails with this exception.
    throw new OraclePropertyGraphException("Not implemented yet");
  }

}
