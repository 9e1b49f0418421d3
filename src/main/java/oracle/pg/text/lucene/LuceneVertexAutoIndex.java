/*
 * Converts vertices to Lucene documents and runs queries against the vertex auto index, turning
 * hits back into vertex iterables. A document carries the vertex id under "vid" and, for a
 * TinkerPop 3 vertex with a label, the label under "vl"; rebuildDocument copies stored fields into
 * a fresh document. Every query method first commits pending graph changes through the shared
 * m_opg. The partitioned variants also flush the delete and update batches, check the start shard,
 * and build one iterable per connection, each bound to a searcher acquired from that connection's
 * SearcherManager. Hits are wrapped in collectors and handed to LuceneVertexIndexIterableImpl
 * together with the useDatatypes setting.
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
import oracle.pg.text.OracleAutoIndex;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TopDocs;

/**
 * This class provides functions for managing Lucene vertex auto index
 * 
 */
public abstract class LuceneVertexAutoIndex  extends LuceneAutoIndex<Vertex>
                                             implements OracleAutoIndex<Vertex>
{
  private static SimpleLog 
                        ms_log    = SimpleLog.getLog(LuceneVertexAutoIndex.class);
  private static boolean
                        ms_bDebug = ms_log.isDebugEnabled();
  

  /**
   * Passing Vertex.class makes the generic base class index vertices; erase is forwarded
   * unchanged.
   */
  public LuceneVertexAutoIndex(String indexName, OraclePropertyGraphBase oraclePropertyGraph,
      Parameter<String, Object>[] indexParameters, boolean erase)
  {
    super(indexName, Vertex.class, oraclePropertyGraph, indexParameters, erase);
  }

  /**
   * Adds only the id and, when available, the label; no property fields are added in this method.
   */
  @Override
  protected Document createDocument(Vertex vertex)
  {
    Document doc = new Document();

    if (ms_bDebug)
      ms_log.debug("createDocument: add vertex id ",vertex.getId());
    
    // The id is stored as an untokenized StringField under getDocIdentifier(), so exact lookups on
    // "vid" work and rebuildDocument can read the value back.
    doc.add(new StringField(getDocIdentifier(), String.valueOf(vertex.getId()),
        Field.Store.YES));
    
    // A vertex that also implements the TinkerPop 3 Vertex interface exposes a label; any other
    // vertex gets no "vl" field.
    if (vertex instanceof org.apache.tinkerpop.gremlin.structure.Vertex)
    {
      org.apache.tinkerpop.gremlin.structure.Vertex tinker3Vertex = 
        (org.apache.tinkerpop.gremlin.structure.Vertex)vertex;
      
      String szLabel = tinker3Vertex.label();
      if (ms_bDebug)
        ms_log.debug("createDocument: vertex includes label, set label to ", szLabel);
        
      if (szLabel != null)
        doc.add(new StringField("vl", szLabel,Field.Store.YES));
    }
    
    return doc;
  }

  /**
   * Dispatches on the runtime type of query: a Lucene Query is searched directly, a String is
   * parsed against the "vid" field with the index parameters, TopDocs are used as ready-made hits,
   * and null is passed to getIndexDocuments as is.
   */
  @Override
  public CloseableIterable<Vertex> get(Object query)
  {
    try
    {
      if (ms_bDebug)
        ms_log.debug("get: flush graph updates before get operation");
      // The commit runs before the index is read, so graph updates made before this call are
      // flushed first.
      m_opg.commit();
      
      if (ms_bDebug)
        ms_log.debug("get: execute query: ", query);

      OracleMultiHitsCollector docs = null;
      Query luceneQuery = null;
      
      if (query != null && (query instanceof Query))
      {
        luceneQuery = (Query) query;
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if (query != null && (query instanceof TopDocs))
      {
        // Precomputed TopDocs skip the search entirely and are wrapped as a single-collector
        // result.
        OracleHitsCollector hits = new OracleHitsCollector(((TopDocs) query));
        docs = new OracleMultiHitsCollector(new OracleHitsCollector[]{hits});
      }
      else if (query != null && (query instanceof String))
      {
        luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(), (String)query, null,getIndexParameters());
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      else if (query == null)
      {
        docs = getIndexDocuments(null, null, null, true, luceneQuery, true);
      }
      
      if (ms_bDebug)
        ms_log.debug("get: generate vertex index iterator from documents");
      
      return new LuceneVertexIndexIterableImpl(m_opg, docs, getIndexParameters().useDatatypes());
    }
    catch (IOException e)
    {
      // An IOException is logged and null is returned rather than thrown, unlike the key/value
      // get, which rethrows.
      ms_log.error("get: index reader cannot be opened, Exception is ",e);
      return null;
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public  CloseableIterable<Vertex>[] getPartitioned(Object[] connections, 
      Object query, int startShardId)
  {
    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    m_opg.commit();
    
    // flush outstanding operations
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
        throw new OraclePropertyGraphException(
            "Start shard ID cannot be negative");
      
      // A startShardId equal to totalShards passes this check; size then becomes 0 and an empty
      // array is returned.
      if (startShardId > totalShards)
        throw new OraclePropertyGraphException(
          "Start shard ID cannot be greater than total shards " + totalShards);
        
      if (ms_bDebug)
        ms_log.debug("getPartitioned: execute query: ", query);
      
      int size = connections.length;
      
      // Is the shard size too big?
      if (totalShards < (startShardId + connections.length))
      { 
        ms_log.debug("getPartitioned: set size of array to # of shards ",size);
        size = (totalShards - startShardId);
      }
     
      Query luceneQuery = null;
      // Only Query and String are turned into a query here; a TopDocs or any other type leaves
      // luceneQuery null.
      if (query != null && (query instanceof Query))
      {
        luceneQuery = (Query) query;
      }
      else if (query != null && (query instanceof String))
      {
        luceneQuery = LuceneIndexUtils.parseQuery(getDocIdentifier(), (String)query, null,
                                    getIndexParameters());
      }
        
      // return array of iterators
      LuceneVertexIndexIterableImpl[] iterators = new LuceneVertexIndexIterableImpl[size];
     
      for (int idx=0; idx<size; idx++)
      {
        int shard = startShardId + idx;
        if (ms_bDebug)
          ms_log.debug("getPartitioned: proccessing shard ",shard);
        
        SearcherManager searchManager = (SearcherManager) connections[idx];
        
        // use the same searcher during whole operation
        IndexSearcher indexSearcher = searchManager.acquire();
        
        OracleHitsCollector 
          collector = getIndexDocumentsByPartition(null, null, null, true, 
                          luceneQuery, shard, searchManager, indexSearcher);
        
        if (ms_bDebug)
          ms_log.debug("getPartitioned: generate vertex index iterator from documents");
        
        OracleMultiHitsCollector docs = 
          new OracleMultiHitsCollector(new OracleHitsCollector[]{collector});
        iterators[idx] =  
        new LuceneVertexIndexIterableImpl(m_opg, docs, getIndexParameters().useDatatypes());
                                   
      } // end for
      
      return iterators; 
    }

    catch (IOException e)
    {
      ms_log.error("getPartitioned: exception is ",e);
      return null;
    }
  
  }

  /**
   * A null key is rejected, and a null value forces acceptWildcard to true before getQueryFromKV
   * builds the query; the key, value and type are also passed on to getIndexDocuments.
   */
  @Override
  public CloseableIterable<Vertex> get(String key, Object value, Class dtClass, 
      boolean acceptWildcard)
  {
    if (key == null)
      throw new OraclePropertyGraphException("Key cannot be set to null");
    
    // if no value, set wildcard
    if (value == null)
      acceptWildcard = true;
    
    if (ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    m_opg.commit();
    
    try
    {
      if (ms_bDebug)
        ms_log.debug("get: generate Lucene query from key, value");
      Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);
      
      if (ms_bDebug)
        ms_log.debug("get: execute query: ", query);
      OracleMultiHitsCollector docs = 
          getIndexDocuments(key, value, dtClass, acceptWildcard, query, true);
          
      if (ms_bDebug)
        ms_log.debug("get: generate vertex index iterator from documents");
      return new LuceneVertexIndexIterableImpl(m_opg, docs, 
                                               getIndexParameters().useDatatypes());
    }
    catch (IOException e)
    {
      ms_log.error("get: index reader cannot be opened, Exception is ",e);
      // Here the IOException is wrapped and rethrown instead of returning null.
      throw new OraclePropertyGraphException(e);
    }
  }

/**
 * Key/value form of the partitioned search, with the same flushing, shard checks and size
 * clamping; the query is built once by getQueryFromKV and reused for every shard.
 */
@SuppressWarnings("unchecked")
@Override
public CloseableIterable<Vertex>[] getPartitioned(Object[] connections,
    String key, Object value, Class dtClass, boolean acceptWildcard, int startShardId)
{
  if (key == null)
    throw new OraclePropertyGraphException("Key cannot be set to null");
    
  // if no value, set wildcard
  if (value == null)
    acceptWildcard = true;
  
  if (ms_bDebug)
    ms_log.debug("getPartitioned: flush graph updates before get operation");
  m_opg.commit();
  
  // flush outstanding operations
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
      throw new OraclePropertyGraphException(
          "Start shard ID cannot be negative");
    
    if (startShardId > totalShards)
      throw new OraclePropertyGraphException(
    "Start shard ID cannot be greater than total shards " + totalShards);
    

    if (ms_bDebug)
      ms_log.debug("getPartitioned: generate Lucene index query from key, value");
    Query query = getQueryFromKV(key, value, dtClass, acceptWildcard);
    
    if (ms_bDebug)
      ms_log.debug("getPartitioned: execute query: ", query);
    
    int size = connections.length;
    
    // Is the shard size too big?
    if (totalShards < (startShardId + connections.length))
    { 
      ms_log.debug("getPartitioned: set size of array to # of shards ",size);
      size = (totalShards - startShardId);
    }
    
    // return array of iterators
    LuceneVertexIndexIterableImpl[] iterators = new LuceneVertexIndexIterableImpl[size];
   
    for (int idx=0; idx<size; idx++)
    {
      int shard = startShardId + idx;
      if (ms_bDebug)
        ms_log.debug("getPartitioned: proccessing shard ",shard);
      
      SearcherManager searchManager = (SearcherManager) connections[idx];
      
      // use the same searcher during whole operation
      IndexSearcher indexSearcher = searchManager.acquire();
      
      OracleHitsCollector 
        collector = getIndexDocumentsByPartition(key, value, dtClass, acceptWildcard, 
                        query, shard, searchManager, indexSearcher);
      if (ms_bDebug)
        ms_log.debug("getPartitioned: generate vertex index iterator from documents");
      
      OracleMultiHitsCollector docs = 
        new OracleMultiHitsCollector(new OracleHitsCollector[]{collector});
      iterators[idx] =  
      new LuceneVertexIndexIterableImpl(m_opg, docs, getIndexParameters().useDatatypes());
                                 
    } // end for
    
    return iterators; 
  }
  catch (IOException e)
  {
    ms_log.error("getPartitioned: exception is ",e);
    return null;
  }
}

/**
 * Must match the "vid" literal that rebuildDocument checks when it copies the id field back.
 */
@Override
public String getDocIdentifier()
{
  return "vid";
}

/**
 * Each getElementsFromPG overload delegates directly to the matching m_opg.getVertices call.
 */
@Override
public Iterable<Vertex> getElementsFromPG(String key)
{
  return m_opg.getVertices(key);
}

@Override
public Iterable<Vertex> getElementsFromPG(String[] keys)
{
  return m_opg.getVertices(keys);
}

@Override
public Iterable<Vertex> getElementsFromPG()
{
  return m_opg.getVertices();
}

/**
 * Copies only stored fields into a new document: the id and label fields as StringFields, and
 * every other field as a property rebuilt from its stored value.
 */
@SuppressWarnings("unchecked")
@Override
protected Document rebuildDocument(Document doc, boolean useDatatypes)
{
  Document rebuiltDoc = new Document();
  
  List<IndexableField> fields = doc.getFields();

  if (fields != null) 
  {
    for (IndexableField field : fields) 
    {
      if (ms_bDebug)
        ms_log.debug("rebuiltDocument: process field ",field);
      
      // Fields that are not stored have no retrievable value, so they are skipped.
      if (field != null && field.fieldType().stored()) 
      {
        if (ms_bDebug)
          ms_log.debug("rebuiltDocument: add stored property "+field," to vertex");
        // vertex ID
        if ("vid".equals(field.name()))
        {
          ms_log.debug("rebuiltDocument: add ID to rebuilt document");
          rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
        }
        // label
        else if ("vl".equals(field.name()))
        {
          ms_log.debug("rebuiltDocument: add label to rebuilt document");
          rebuiltDoc.add(new StringField(field.name(), field.stringValue(), Field.Store.YES));
        }
        // key, value
        else
        { 
          // With useDatatypes the last character is dropped, so a stored field named "age" plus
          // one suffix character becomes the key "age"; without it the field name is used as is.
          String key = field.name();

          // typed field names carry a one-character type suffix
          if (useDatatypes)
            key = key.substring(0,key.length()-1);
          
          Object value = LuceneIndexUtils.getValueAsObject(field, useDatatypes);
          // Fields whose value cannot be turned into an object are left out of the rebuilt
          // document.
          if (key != null && value != null)
          {
            if (ms_bDebug)
              ms_log.debug("rebuiltDocument: add key "+key," with value " + value +
                         " to rebuilt document");
          
            // The result is reassigned because addKeyValuePropertyToDoc returns the document to
            // continue with.
            rebuiltDoc = addKeyValuePropertyToDoc(rebuiltDoc, key, value);
          } 
        }
      }
    }
  }
  
  return rebuiltDoc;
}
}
