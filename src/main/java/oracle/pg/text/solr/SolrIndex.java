/*
 * Keeps a text index of graph vertices or edges in a SolrCloud collection, named from the graph,
 * the index name and whether the index is automatic or manual and holds vertices or edges. Element
 * properties become Solr input documents whose field names are built from the property key and the
 * value's datatype class. Adds, puts and removes are buffered: documents wait in an update batch
 * keyed by element id and deletions in a list of id strings, and each is flushed when it reaches
 * the batch size or when commit runs. Counts and document lookups commit pending batches first, so
 * results include buffered changes. Most Solr calls open a temporary CloudSolrServer and close it
 * in a finally block, unless the caller hands one in, in which case the caller keeps ownership.
 * Subclasses supply the base document for an element and the id, key/value and partitioned
 * lookups.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.lucene.OracleAnalyzer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.cloud.Slice;
import org.apache.solr.common.cloud.ZkStateReader;

/**
 * Base for vertex and edge Solr indexes: it owns collection creation and removal, the batching of
 * updates and deletes, and the building of queries, while subclasses turn elements into base
 * documents and answer lookups.
 */
public abstract class SolrIndex<T extends Element> implements OracleIndex<T>
{
  /**
   * ms_bDebug and ms_bShowProgress are both read once when the class loads, so a later change to
   * the log level or to the progress setting does not change what instances log.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(SolrIndex.class);
  protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance()
                                                                  .showProgress();

  protected long m_lElementsAdded = 0;
  /**
   * Running total of documents sent by flushUpdatesBatch; a commit follows a flush whenever this
   * total is an exact multiple of the commit batch size. For example, with batches of 1000 and a
   * commit size of 5000, the fifth full flush brings it to 5000 and commits, but a partial flush
   * of 300 first would shift every later total off the multiples.
   */
  protected long m_lProcessedDocs = 0;
  protected long lCountFlushs = 0;

  /**
   * Threshold shared by both batches, read once in the constructor; a batch counts as full at a
   * size greater than or equal to it, so a value of zero or below flushes on every single insert.
   */
  protected int m_iBatchSize;
  /**
   * Pending documents keyed by element id; a second add or put for the same id replaces the
   * earlier document, so an element is sent at most once per flush.
   */
  protected Map<Long, SolrInputDocument> m_updateBatch;
  /**
   * Pending deletions as id strings; a Vector, so single calls on it are synchronized, and
   * addToDeleteCache keeps out duplicate ids.
   */
  protected List<String> m_delBatch;
  /**
   * Only the write lock of a fresh ReentrantReadWriteLock is kept, so it works as a plain
   * exclusive lock; it is held while documents are put into or drained out of m_updateBatch and
   * released before any network flush.
   */
  protected ReentrantReadWriteLock.WriteLock m_lock;

  /**
   * Part of the collection name built by getDirectoryName, so two indexes with the same name,
   * graph, kind and element class share one collection.
   */
  private final String m_szIndexName;
  protected Class<T> m_indexClass;

  /**
   * Supplies the graph name and the text index directory prefix that getDirectoryName puts into
   * the collection name.
   */
  protected OraclePropertyGraphBase m_opg;

  /**
   * Parsed settings: server URL, ZooKeeper and write timeouts, batch size and commit batch size.
   */
  private SolrParameters m_indexParameters;
  /**
   * Copy of the caller's array made in the constructor; it stays null when the caller passed null,
   * and getParameters hands out a further copy.
   */
  protected Parameter[] m_parameters;
  /**
   * Fields every document carries besides its properties; their count is what remove compares
   * against to spot a batched document left with no properties.
   */
  protected List<String> m_requiredFields = new ArrayList<String>();
  /**
   * Set by close so that a second close only logs a warning instead of committing again.
   */
  protected boolean m_bClosed = false;

  /**
   * Field assignments come first because getDirectoryName needs m_opg, the index name and the
   * index class; the parameters are parsed before the batch size is read from them, and the
   * collection is created before clearIndex deletes inside it.
   */
  public SolrIndex(String indexName, Class<T> indexClass,
                   OraclePropertyGraphBase oraclePropertyGraph,
                   Parameter[] indexParameters, boolean clear)

  {
    m_szIndexName = indexName;
    m_indexClass = indexClass;

    m_opg = oraclePropertyGraph;
    // The array is copied slot by slot, so later changes to the slots of the caller's array do not
    // change this index's parameters.
    if (indexParameters != null)
    {
      m_parameters = new Parameter[indexParameters.length];
      for (int idx = 0; idx < indexParameters.length; idx++)
      {
        m_parameters[idx] = indexParameters[idx];
      }
    }
    // Built from the caller's array as given, which may be null.
    m_indexParameters = new SolrParameters(indexParameters, m_opg);
    m_updateBatch = new HashMap<Long, SolrInputDocument>();
    m_delBatch = new Vector<String>();
    m_lock = (new ReentrantReadWriteLock()).writeLock();
    m_iBatchSize = getIndexParameters().getBatchSize();

    // Must run before any document is built or removed, since remove uses the size of this list.
    initializeRequiredFields();

    // createCollection opens and closes its own client and leaves an existing collection as it is.
    createCollection(); // create temporary client for this one

    // With clear set, every stored document is deleted and both pending batches are emptied right
    // after the collection is ensured.
    if (clear)
    {
      if (ms_bDebug)
      {
        ms_log.debug("constructor: clear index ", indexName);
      }
      this.clearIndex(); // create temporary client for this one
    }
    ms_log.debug("constructor: done");
  }

  /**
   * A vertex index requires two fields, the version and the id; any other index requires five: the
   * version, the id, el, svid and dvid. isAssignableFrom(Vertex.class) is true for Vertex and for
   * any supertype of it, such as Element, so an index over Element takes the vertex branch and
   * only Edge and its subtypes take the other.
   */
  private void initializeRequiredFields()
  {
    if (this.getIndexClass().isAssignableFrom(Vertex.class))
    {
      m_requiredFields.add(VERSION_PROP);
      m_requiredFields.add(VERTEX_ID_PROP);
    }
    else
    {
      m_requiredFields.add(VERSION_PROP);
      m_requiredFields.add(EDGE_ID_PROP);
      m_requiredFields.add("el");
      m_requiredFields.add("svid");
      m_requiredFields.add("dvid");

    }
  }

  /**
   * Drops this text index, removing its Solr collection.
   */
  @Override
  public final void dropIndex()
  {
    // Closing first flushes and commits the pending batches before the collection goes away, and
    // marks the index closed so any later close only warns.
    close();

    dropCollection();

  }

  /**
   * Opens a temporary client with the write timeout, returns at once when the cluster state lacks
   * the collection, otherwise drops it and commits; the client is closed in every case because the
   * early return also passes through finally.
   */
  private void dropCollection()
  {
    if (ms_bDebug)
    {
      ms_log.debug("dropCollection: ", this.getDirectoryName());
    }
    CloudSolrServer cloudSolrServer = null;

    try
    {
      cloudSolrServer =
          getCloudSolrServer(this.getIndexParameters().getWriteTimeout());
      // A collection already gone is left alone: Solr 4.10 answers a drop of it so fast that the
      // answer can be lost, and the call then waits 180 s for it.
      if (!cloudSolrServer.getZkStateReader().getClusterState().hasCollection(getDirectoryName()))
      {
        return;
      }
      // The drop is followed by a commit on the same client before it is closed.
      SolrIndexUtils.dropCollectionCloudServer(cloudSolrServer,
                                               getIndexParameters().getWriteTimeout(),
                                               this.getDirectoryName());
      ms_log.debug("dropCollection: commit cloud solr server");

      SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                       getIndexParameters().getWriteTimeout());
      if (ms_bShowProgress)
      {
        ms_log.info("dropCollection: collection dropped: " +
            this.getDirectoryName());
      }
    }
    catch (IOException | SolrServerException | SolrException e)
    {
      // A message saying the collection is not found, matched without regard to case, is taken as
      // success even though the cluster state listed it; any other I/O, server or Solr error is
      // wrapped in OraclePropertyGraphException.
      if (e.getMessage().toLowerCase().contains("collection not found") ||
          e.getMessage()
           .toLowerCase()
           .contains("could not find collection"))
      {
        ms_log.debug("dropCollection: collection does not exists, skip");
        return;
      }
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("dropCollection: close cloud solr server");
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
  }

  @Override
  public OracleIndexParameters getOracleIndexParameters()
  {
    // Built from a fresh copy of the parameters, so it cannot alter this index's own array.
    return SolrIndexParameters.getInstance(this.getParameters());
  }

  /**
   * Creates the collection for this index with the write timeout, passing the parsed parameters
   * and the document identifier field name, then commits; an existing collection is left
   * untouched.
   */
  private void createCollection()
  {
    if (ms_bDebug)
    {
      ms_log.debug("createCollection: ", this.getDirectoryName());
    }
    CloudSolrServer cloudSolrServer = null;
    long lTimeout = m_indexParameters.getWriteTimeout();
    try
    {
      cloudSolrServer = getCloudSolrServer(lTimeout);
      // An existing collection is kept: Solr 4.10 answers a create of it so fast that the answer
      // can be lost, and the call then waits 180 s for it.
      if (cloudSolrServer.getZkStateReader().getClusterState().hasCollection(getDirectoryName()))
      {
        return;
      }
      SolrIndexUtils.createCollectionCloudServer(cloudSolrServer, lTimeout,
                                                 getDirectoryName(),
                                                 m_indexParameters,
                                                 getDocIdentifier());

      if (ms_bShowProgress)
      {
        ms_log.info("createCollection: collection " + this.getDirectoryName() +
            " done");
      }
      ms_log.debug("createCollection: commit temporary cloud solr server");
      SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                       getIndexParameters().getWriteTimeout());
      if (ms_bShowProgress)
      {
        ms_log.debug("createCollection: commit done");
      }
    }
    catch (IOException | SolrException | SolrServerException e)
    {
      // A failure whose message says the collection already exists counts as success, which covers
      // a collection that appears after the cluster state check; other failures are wrapped.
      if (e.getMessage().toLowerCase().contains("collection already exists"))
      {
        if (ms_bShowProgress)
        {
          ms_log.debug("createCollection: collection " +
              this.getDirectoryName() + " already exists");
        }
        return;
      }
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("createCollection: close cloud solr server");
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }

    ms_log.debug("createCollection: done");
  }

  /**
   * Callers treat the returned client as their own and close it with quietlyCloseCloudSolrServer,
   * except where the client was handed to them by their own caller.
   */
  public CloudSolrServer getCloudSolrServer(long timeout)
  {
    return SolrIndexUtils.getCloudSolrServer(m_indexParameters.getSolrServerUrl(),
                                             getDirectoryName(),
                                             m_indexParameters.getZkTimeout(),
                                             timeout);
  }

  /**
   * Adds the key-value pairs of the given element to the index. A document is
   * generated from the element properties and put into the updates batch; the
   * batch is flushed once it is full.
   *
   * @param element The element to be added. May be an edge or vertex.
   */
  @Override
  public void add(T element)
  {
    // A null client means a flush triggered here opens a temporary client and commits right away.
    add(element, null);
  }

  /**
   * Builds the document from the element's current properties and queues it under the element id;
   * when the queue reaches the batch size, it is drained under the lock and sent outside it with
   * the given client.
   */
  public void add(T element, CloudSolrServer cloudSolrServer)
  {
    if (element == null)
    {
      ms_log.debug("add: element is null, do nothing");
      return;
    }

    // Element ids must be Long; any other id type fails here with a ClassCastException.
    long id = (Long)element.getId();
    if (ms_bDebug)
    {
      ms_log.debug("add: started with Element ", Long.valueOf(id));
    }
    if (ms_bDebug)
    {
      ms_log.debug("add: generate document from element data");
    }

    // A null document means no property had a non-null value; nothing is queued, and a document
    // already queued for this id stays as it was.
    SolrInputDocument doc = getDocumentFromElement(element);
    if (doc == null)
    {
      ms_log.debug("add: element has no non-null properties, do nothing");
      return;
    }
    List<SolrInputDocument> docs = null;

    m_lock.lock();
    ms_log.debug("add: put document into updates batch");
    // Replaces any document already queued for this id, so the newest state of the element wins.
    m_updateBatch.put(id, doc);

    if (this.isUpdatesBatchFull())
    {
      if (ms_bDebug)
      {
        ms_log.debug("add: batch is full, flush updates batch");
      }
      // copy the values into a new list        
      docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
      // The copy and the clear happen under the same lock, so a document put by another thread
      // cannot land between them and be lost.
      m_updateBatch.clear();
    }
    m_lock.unlock();

    if (docs != null) // flush outside of the lock
    {
      // With a null client, flushUpdatesBatch opens a temporary one and commits at once; with a
      // given client it commits only on a multiple of the commit batch size.
      flushUpdatesBatch(cloudSolrServer, docs);
    }

  }

  /**
   * Queues an id for deletion; the list is recreated if it is null, a duplicate id is not added
   * again, and the fullness check runs either way, so a duplicate can still set off a flush of a
   * full list.
   */
  protected void addToDeleteCache(String id)
  {
    if (m_delBatch == null)
    {
      m_delBatch = new Vector<String>();
    }
    if (!m_delBatch.contains(id))
    {
      if (ms_bDebug)
      {
        ms_log.debug("addToDeleteCache: add element to delete batch ", id);
      }
      m_delBatch.add(id);
    }
    if (this.isDelBatchFull())
    {
      if (ms_bDebug)
      {
        ms_log.debug("addToDeleteCache: delete batch is full, flush batch ",
                     id);
      }
      // Passing null makes flushDelBatch open a temporary client, run the deletes and commit
      // before closing it.
      flushDelBatch(null);
    }
  }

  /**
   * Adds one property to the document under a field name derived from the key and the datatype
   * class of the value, then returns the same document; a null value leaves the document
   * unchanged. Short and Byte values are stored widened to int and a Character as a one-character
   * String.
   */
  protected SolrInputDocument addKeyValuePropertyToDoc(SolrInputDocument doc,
                                                       String key, 
                                                       Object value)
  {
    if (value == null)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc key or value are null, ",
                     "do nothing");
      }
      return doc;

    }

    Class dtClass = SolrIndexUtils.getDatatypeClass(value);
    String szConcatKey = SolrIndexUtils.appendDTToKey(key, dtClass);
    SolrIndexUtils.getValueAsSolrObject(value);
    // we accept Strings, Integers, Floats, Double, Short, Byte, Character, Boolean
    if (value instanceof String)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is String");
      }
      // addField appends to any values already on the field, so callers that replace a property
      // remove the field first, as put does.
      doc.addField(szConcatKey, (String)value);
    }
    else if (value instanceof Float)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is float");
      }
      doc.addField(szConcatKey, (Float)value);
    }
    else if (value instanceof Integer)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Integer");
      }
      doc.addField(szConcatKey, (Integer)value);

    }
    else if (value instanceof Double)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Double");
      }
      doc.addField(szConcatKey, (Double)value);

    }
    else if (value instanceof Long)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Long");
      }
      doc.addField(szConcatKey, (Long)value);

    }
    else if (value instanceof Short)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Short");
      }
      doc.addField(szConcatKey, ((Short)value).intValue());

    }
    else if (value instanceof Byte)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Byte");
      }
      doc.addField(szConcatKey, ((Byte)value).intValue());

    }
    else if (value instanceof Character)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Character");
      }
      doc.addField(szConcatKey, String.valueOf((Character)value));

    }
    else if (value instanceof Boolean)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Boolean");
      }
      doc.addField(szConcatKey, (Boolean)value);

    }
    else if (value instanceof Date)
    {
      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDoc: value is Date");
      }
      doc.addField(szConcatKey, (Date)value);

    }
    else if (((value instanceof Serializable) ||
      (value instanceof SimpleRdfDataWrapper) ||
      (value instanceof SimpleJsonDataWrapper) ||
      (value instanceof SimpleSpatialDataWrapper)))
    {

      if (ms_bDebug)
      {
        ms_log.debug("addKeyValuePropertyToDocNoDatatypes: Serializable or ",
                     "Data Wrapper use StringField");
      }

      doc.addField(szConcatKey, SolrIndexUtils.getValueAsSolrObject(value));

    }
    else if (value instanceof Serializable)
    {
      try
      {
        if (ms_bDebug)
        {
          ms_log.debug("addKeyValuePropertyToDoc: value is Serializable");
        }
        // convert to byte array, then to string
        String szValue =
          OraclePropertyGraphBase.serializableToStr((Serializable)value);
        doc.addField(szConcatKey, szValue);
      }
      catch (IOException ioe)
      {
        throw new OraclePropertyGraphException(ioe);
      }
    }
    else
    {
      // Reached only by values that are neither Serializable nor one of the three data wrapper
      // types.
      throw new OraclePropertyGraphException("addKeyValuePropertyToDoc: TODO  " +
        "unsupported type. " + value.getClass().getName());
    }

    return doc;

  }

  /**
   * Clears the index.
   */
  @Override
  public synchronized void clearIndex()
  {
    if (ms_bDebug)
    {
      ms_log.debug("clearIndex: started ");
    }
    CloudSolrServer cloudSolrServer = null;
    long lStartTime = System.currentTimeMillis();
    long lTimeout = lStartTime + m_indexParameters.getWriteTimeout();
    try
    {

      cloudSolrServer = getCloudSolrServer(lTimeout);
      if (ms_bDebug)
      {
        ms_log.debug("clearIndex: execute delete by query ");
      }
      SolrIndexUtils.deleteByQueryCloudServer(cloudSolrServer, "*:*", lTimeout);
      ms_log.debug("clearIndex: commit temporary cloud solr server");

      SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                       getIndexParameters().getWriteTimeout());
      // Pending documents are dropped after the remote delete, so they are not sent back into the
      // emptied collection by a later commit.
      m_updateBatch.clear();
      m_delBatch.clear();
    }
    catch (Exception e)
    {
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("clearIndex: close cloud solr server");
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
    ms_log.debug("clearIndex: done");
  }

  /**
   * Closes the text index.
   */
  @Override
  public void close()
  {
    // m_bClosed is set before the final commit, so even when that commit throws, the index already
    // counts as closed.
    if (m_bClosed)
    {
      ms_log.warn("close: index already closed, do nothing");
      return;
    }
    // do a final commit and close it
    m_bClosed = true;
    commit();
  }

  /**
   * Persists index updates. Flushes the pending delete and update batches
   * and commits the changes to the Solr collection.
   */
  @Override
  public void commit()
  {
    // A null client makes the commit open a temporary one and close it when done.
    commit(null);
  }

  /**
   * Flushes pending deletes before pending updates and then commits; because deletes go first, an
   * element removed and then added again before the commit ends up indexed. A client passed in is
   * used but left open, while a temporary one is closed in finally.
   */
  public void commit(CloudSolrServer cloudSolrServer)
  {
    boolean bTempServer = false;
    ms_log.debug("commit: check if collection exists before commit");
    try
    {
      if (cloudSolrServer == null)
      {
        cloudSolrServer =
            getCloudSolrServer(this.getIndexParameters().getWriteTimeout());
        bTempServer = true;
      }

      if (!isDelBatchEmpty())
      {
        if (ms_bDebug)
        {
          ms_log.debug("commit: batch is not empty, flush delete batches");
        }
        flushDelBatch(cloudSolrServer);
      }

      // Updates are drained under the lock exactly as in add, then sent after the lock is
      // released.
      List<SolrInputDocument> docs = null;
      m_lock.lock();
      if (!this.isUpdatesBatchEmpty())
      {
        if (ms_bDebug)
        {
          ms_log.debug("commit: batch is not empty, flush updates batch");
        }
        // copy the values into a new list        
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }

      m_lock.unlock();

      if (docs != null) // flush outside of the lock
      {
        flushUpdatesBatch(cloudSolrServer, docs);
      }
      ms_log.debug("commit: commit cloud solr server");
      // This commit covers the case where flushUpdatesBatch, given a caller's client, did not
      // commit because the processed count was not on a multiple of the commit batch size.
      SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                       getIndexParameters().getWriteTimeout());

    }
    finally
    {
      if (bTempServer)
      {
        ms_log.debug("commit: close cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }

  }

  /**
   * Counts the number of documents in the index with a property whose name is
   * <code>key</code> and whose value is <code>value</code>.
   *
   * @param key The property name  
   * @param value The property value  
   *
   * @return The number of hits
   */
  @Override
  public final long count(String key, Object value)
  {
    // The wildcard flag comes from the shared ParametersBase settings.
    return count(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  /**
   * Counts the number of documents in the index.
   *
   * @param key The property name
   * @param value The property value
   * @param acceptWildcard Boolean for wildcard searches
   * @return The number of hits
   */
  @Override
  public final long count(String key, Object value, boolean acceptWildcard)
  {

    // A String value with wildcards allowed is searched across every datatype by passing a null
    // class; for example, count("name", "Jo*", true) does not restrict the search to string-typed
    // fields, while a non-String value keeps its own datatype class.
    if (value != null)
    {
      Class dtClass = SolrIndexUtils.getDatatypeClass(value);
      if (String.class.isAssignableFrom(dtClass) && acceptWildcard)
      {
        ms_log.debug("get: using a string value with no data type specified and wildcards, " +
          "try all data types");
        dtClass = null;
      }
      if (ms_bDebug)
      {
        ms_log.debug("get: dtClass ", dtClass);
        ms_log.debug("get: val ", value);
        ms_log.debug("get: val class ", value.getClass());
      }
      return count(key, value, dtClass, acceptWildcard);
    }
    // A null value is counted with no datatype class, and the next overload then forces wildcards
    // on.
    return count(key, null, (Class)null, acceptWildcard);

  }

  /**
   * Commits pending changes, builds a query from <code>key</code>, <code>value</code>
   * and <code>dtClass</code> and counts the matching documents. If value is null,
   * wildcards are accepted.
   *
   * @param   key The name of the property to be queried
   * @param   value The value of the property to be queried   
   *
   * @return The number of documents containing  <code>key</code> or <code>key:value</code> pairs.
   */
  @Override
  public long count(String key, Object value, Class dtClass, boolean acceptWildcard)
  {
    // A null key is rejected, while a null value switches wildcards on so the query matches any
    // value of the key.
    if (key == null)
    {
      throw new OraclePropertyGraphException("Key cannot be set to null");
    }

    if (value == null)
    {
      acceptWildcard = true;
    }
    ms_log.debug("count: commit changes before count operation");
    // Pending batches are flushed and committed first, so buffered adds and removes show in the
    // count; each count therefore costs at least one commit round trip.
    this.commit();

    String szQuery = getQueryFromKV(key, value, dtClass, acceptWildcard);
    SolrQuery query = new SolrQuery(szQuery);

    if (ms_bShowProgress)
    {
      ms_log.warn("count: query is ", query);
    }

    // The collector is given the server URL, collection name, ZooKeeper timeout, query and write
    // timeout, and its size is taken as the number of hits.
    SolrTotalHitsCollector hits =
      new SolrTotalHitsCollector(m_indexParameters.getSolrServerUrl(),
                                 getDirectoryName(),
                                 m_indexParameters.getZkTimeout(), query,
                                 m_indexParameters.getWriteTimeout());
    long lCount = 0;
    if (hits != null)
    {
      ms_log.debug("count: matches found");
      lCount = (long)hits.size();

    }
    return lCount;

  }

  /**
   * Creates the base document for the given element.
   *
   * @return The document for the element
   */
  protected abstract SolrInputDocument createDocument(T element);

  /**
   * Drains the delete list one id at a time, running a separate delete-by-query on the identifier
   * field for each escaped id, and commits only when it opened the client itself. Each id leaves
   * the list before its delete runs, so on a failure the ids not yet reached stay queued and the
   * error is wrapped.
   */
  protected void flushDelBatch(CloudSolrServer cloudSolrServer)
  {

    if ((m_delBatch != null) && (m_delBatch.size() > 0))
    {
      ms_log.debug("flushDelBatch: delete documents by ids");
      boolean bTempCloudServer = false;

      try
      {

        long timeout = m_indexParameters.getWriteTimeout();
        if (cloudSolrServer == null)
        {
          bTempCloudServer = true;
          cloudSolrServer = getCloudSolrServer(timeout);
        }

        String id = null;
        // The size check comes first so remove(0) is never called on an empty list.
        while (m_delBatch.size() > 0 && (id = m_delBatch.remove(0)) != null)
        {

          // The id is escaped so characters with a meaning in Solr query syntax are matched
          // literally.
          String szQuery =
            SolrIndexUtils.appendFieldAndValueinQueryString(this.getDocIdentifier(),
                                                            ClientUtils.escapeQueryChars(id));
          if (ms_bDebug)
          {
            ms_log.debug("flushDelBatch: execute delete by query using  ",
                         szQuery);
          }
          UpdateResponse ur =
            SolrIndexUtils.deleteByQueryCloudServer(cloudSolrServer, szQuery,
                                                    timeout);
          if (ms_bDebug)
          {
            ms_log.debug("flushDelBatch: update response ", ur);
          }
        }
        if (bTempCloudServer)
        {
          ms_log.debug("flushDelBatch: commit temporary cloud solr server");
          SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                           getIndexParameters().getWriteTimeout());
        }
      }
      catch (Throwable t)
      {
        throw new OraclePropertyGraphException(t);
      }
      finally
      {
        if (bTempCloudServer)
        {
          ms_log.debug("flushDelBatch: close temporary cloud solr server");
          SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
        }
      }

      if (ms_bDebug)
      {
        ms_log.debug("flushDelBatch: done");
      }
    }
    else
    {
      if (ms_bDebug)
      {
        ms_log.debug("flushDelBatch: batch is empty, do nothing");
      }
    }
    return;
  }

  /**
   * Sends the given documents in one add call; the list is a private copy drained from the batch,
   * so no lock is needed here. It commits when it opened a temporary client or when the running
   * processed count lands on a multiple of the commit batch size.
   */
  protected void flushUpdatesBatch(CloudSolrServer cloudSolrServer,
                                   List<SolrInputDocument> docs)
  {

    if ((docs != null) && (docs.size() > 0))
    {
      if (ms_bDebug)
      {
        ms_log.debug("flushUpdatesBatch: iterate over batches");
      }
      boolean bTempCloudServer = false;
      try
      {
        long timeout = m_indexParameters.getWriteTimeout();
        if (cloudSolrServer == null)
        {
          bTempCloudServer = true;
          cloudSolrServer = getCloudSolrServer(timeout);
        }
        UpdateResponse ur =
          SolrIndexUtils.addDocsToCloudServer(cloudSolrServer, docs,
                                              m_indexParameters.getWriteTimeout());

        // Counted only after the add call returned, so documents from a failed flush are not
        // included.
        m_lProcessedDocs += docs.size();

        if (ms_bDebug)
        {
          ms_log.debug("flushUpdatesBatch: solr server response ", ur);
          ms_log.debug("flushUpdatesBatch: indexed docs ", Long.valueOf(m_lProcessedDocs));
        }
        /*
         *  commit when a temporary server is used or when the number of
         *  processed documents reaches a multiple of the commit batch size
         */
        if (bTempCloudServer ||
            (m_lProcessedDocs % m_indexParameters.getCommitBatchSize() == 0))
        {
          if (ms_bShowProgress)
          {
            ms_log.debug("flushUpdatesBatch: commit cloud solr server");
          }
          SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                           getIndexParameters().getWriteTimeout());
        }
      }
      catch (Throwable t)
      {
        throw new OraclePropertyGraphException(t);
      }
      finally
      {
        if (bTempCloudServer)
        {
          ms_log.debug("flushUpdatesBatch: close temporary cloud solr server");
          SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
        }
      }
    }
    else
    {
      if (ms_bDebug)
      {
        ms_log.debug("flushUpdatesBatch: batch is empty, do nothing");
      }
    }
    return;

  }

  /**
   * Returns the elements with the specified ID.
   *
   * @param id The identifier of the element to be fetched
   * @return The matching elements
   */
  @Override
  public abstract CloseableIterable<T> get(Object id);

  /**
   * Returns the elements associated with <code>key</code> or <code>key:value</code> pairs. 
   *
   * @param key The key to be used as a query parameter 
   * @param value The value to be used in  <code>key:value</code> query
   * @return A container with the elements of type <code>T</code> (the class of the specific OracleBaseIndex subclass).
  */
  @Override
  public final CloseableIterable<T> get(String key, Object value)
  {
    // The wildcard flag comes from the shared ParametersBase settings.
    return get(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  /**
   * Returns the elements associated with <code>key</code> or <code>key:value</code> pairs. 
   *
   * @param key The key to be used as a query parameter 
   * @param value The value to be used in <code>key:value</code> query
   * @param acceptWildcard accept searches with wildcards
   * @return A container with the elements of type <code>T</code> (the class of the specific OracleBaseIndex subclass).
  */
  @Override
  public final CloseableIterable<T> get(String key, Object value,
                                        boolean acceptWildcard)
  {

    // Same datatype choice as in count: a String value with wildcards allowed gets a null class so
    // all datatypes are searched, and any other value keeps the class reported by
    // getDatatypeClass.
    if (value != null)
    {
      Class dtClass = SolrIndexUtils.getDatatypeClass(value);
      if (String.class.isAssignableFrom(dtClass) && acceptWildcard)
      {
        ms_log.debug("get: using a string value with no data type specified and wildcards, " +
          "try all data types");
        dtClass = null;
      }
      if (ms_bDebug)
      {
        ms_log.debug("get: dtClass ", dtClass);
        ms_log.debug("get: val ", value);
        ms_log.debug("get: val class ", value.getClass());
      }
      return get(key, value, dtClass, acceptWildcard);
    }
    return get(key, null, (Class)null, acceptWildcard);

  }

  /**
   * Returns the elements associated with <code>key</code> or <code>key:value</code> pairs
   * using the given datatype.
   *
   * @param key The key to be used as a query parameter
   * @param value The value to be used in the query
   * @param dtClass the type of the value, or null for a search over all types
   * @param acceptWildcard accept searches with wildcards
   * @return The matching elements
   */
  @Override
  public abstract CloseableIterable<T> get(String key, Object value,
                                           Class dtClass, boolean acceptWildcard);

  @Override
  public abstract CloseableIterable<T>[] getPartitioned(Object[] connections,
                                                        String key,
                                                        Object value,
                                                        Class dtClass,
                                                        boolean acceptWildcard,
                                                        int startShardId);

  @Override
  public final CloseableIterable<T>[] getPartitioned(Object[] connections,
                                                     String key, Object value,
                                                     boolean acceptWildcard,
                                                     int startShardId)
  {

    // Same datatype choice as in get; the connections and the starting shard id are passed through
    // unchanged to the abstract form.
    if (value != null)
    {
      Class dtClass = SolrIndexUtils.getDatatypeClass(value);
      if (String.class.isAssignableFrom(dtClass) && acceptWildcard)
      {
        ms_log.debug("getPartitioned: using a string value with no data type " +
          "specified and wildcards, " +
          "try all data types");
        dtClass = null;
      }
      return getPartitioned(connections, key, value, dtClass, acceptWildcard,
                            startShardId);

    }
    return getPartitioned(connections, key, null, (Class)null, acceptWildcard,
                          startShardId);

  }

  @Override
  public abstract CloseableIterable<T>[] getPartitioned(Object[] connections,
                                                        Object id,
                                                        int startShardId);

  @Override
  public String getDocIdentifier()
  {
    // Returns "id", which is also the value of EDGE_ID_PROP, so both vertex and edge documents are
    // keyed on the same field unless a subclass overrides this.
    return VERTEX_ID_PROP;
  }

  /**
   * Starts from the subclass's base document and adds each property whose value is non-null; it
   * returns null when the element reports no key set or when every value is null. For example,
   * properties name=null and age=5 give a document with one added property, while name=null alone
   * gives null and add queues nothing.
   */
  protected SolrInputDocument getDocumentFromElement(T element)
  {

    SolrInputDocument doc = this.createDocument(element);
    if (element.getPropertyKeys() == null)
    {
      if (ms_bDebug)
      {
        ms_log.debug("getDocumentFromElement: no keys associated, return null");
      }
      return null;
    }

    Iterator<String> keys = element.getPropertyKeys().iterator();

    long lCount = 0;

    /*
     * Only non-null property values are added; if none is added,
     * no document is returned
     */
    while (keys.hasNext())
    {
      String key = keys.next();
      Object value;

      // Each value is read again from the element by key; null values are skipped and not counted.
      if ((value = (Object)element.getProperty(key)) != null)
      {
        if (ms_bDebug)
        {
          ms_log.debug("getDocumentFromElement: add property for key ", key);
        }
        doc = addKeyValuePropertyToDoc(doc, key, value);
        lCount++;
      }
    }

    // The count covers added properties only, so the fields that createDocument put in do not make
    // an empty element indexable.
    if (lCount > 0)
    {
      return doc;
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the graph name of the text index.
   *
   * @return The graph name
   */
  @Override
  public final String getGraphName()
  {
    return m_opg.getGraphName();
  }

  /**
   * Returns the collection name of the text index. It starts with the text index
   * directory prefix, followed by A for an automatic index or M for a manual index,
   * then E or V for an edge or vertex index. The index name and the graph name
   * are then appended, each preceded by an underscore.
   *
   * @return The collection name of the text index
   */
  @Override
  public final String getDirectoryName()
  {

    // For example, a manual edge index named idx on graph social gets the collection name made of
    // the prefix followed by ME_idx_social, and an automatic vertex index named name on graph g
    // gets the prefix followed by AV_name_g.
    StringBuilder sbDirectoryName =
      new StringBuilder(m_opg.getTextIndexDirectoryPrefix());

    // Only subclasses that implement OracleAutoIndex get A; every other subclass gets M.
    if (this instanceof OracleAutoIndex<?>)
    {
      sbDirectoryName.append("A");
    }
    else
    {
      sbDirectoryName.append("M");
    }

    // Only Edge and its subtypes give E; any other index class, Element included, gives V.
    if (Edge.class.isAssignableFrom(this.getIndexClass()))
    {
      sbDirectoryName.append("E");
    }
    else
    {
      sbDirectoryName.append("V");
    }

    sbDirectoryName.append("_").append(this.getIndexName()).append("_").append(this.getGraphName());

    return sbDirectoryName.toString();

  }

  /**
   * Returns the type of index entity, vertex or edge.
   *
   * @return The Class of the index (Vertex or Edge)
   */
  @Override
  public final Class<T> getIndexClass()
  {
    return m_indexClass;
  }

  /**
   * Returns the index name.
   *
   * @return The index name
   */
  @Override
  public final String getIndexName()
  {
    return m_szIndexName;
  }

  /**
   * Returns the parameters of the index.
   *
   * @return the parameters
   */
  @Override
  public Parameter<String, Object>[] getParameters()
  {
    // A new array is returned on every call, so callers cannot replace entries of m_parameters,
    // and null is returned when the index was built without parameters.
    if (m_parameters == null)
    {
      return null;
    }
    else
    {
      @SuppressWarnings("unchecked")
      Parameter<String, Object>[] parameters =
        new Parameter[m_parameters.length];
      for (int idx = 0; idx < m_parameters.length; idx++)
      {
        parameters[idx] = m_parameters[idx];
      }
      return parameters;
    }
  }

  /**
   * Fetches the stored document for an id with a one-row query on the escaped identifier field and
   * copies its fields into a new input document that can be sent back as an update; it returns
   * null when nothing matches. It does not look at the update batch, so callers check that first.
   */
  protected SolrInputDocument getDocumentFromIndexStore(Long id)
  {
    CloudSolrServer cloudSolrServer = null;
    try
    {

      if (ms_bDebug)
      {
        ms_log.debug("getDocumentFromIndexStore: get document from vertex id",
                     " if exists");
      }
      String szQuery =
        SolrIndexUtils.appendFieldAndValueinQueryString(this.getDocIdentifier(),
                                                        ClientUtils.escapeQueryChars(String.valueOf(id)));
      SolrQuery query = new SolrQuery(szQuery);
      query.setRows(1);
      long timeout = m_indexParameters.getWriteTimeout();
      cloudSolrServer = getCloudSolrServer(timeout);

      QueryResponse qr =
        SolrIndexUtils.executeQueryCloudServer(cloudSolrServer, query, timeout);
      SolrDocumentList docList = null;
      if (qr == null || (docList = qr.getResults()) == null ||
          docList.isEmpty())
      {
        ms_log.debug("getDocumentFromIndexStore: document for element not found ");
        return null;
      }
      ms_log.debug("getDocumentFromIndexStore: document found");
      SolrDocument solrDoc = docList.get(0);
      SolrInputDocument doc = new SolrInputDocument();
      Set<Map.Entry<String, Object>> fields = solrDoc.entrySet();
      if (fields != null && !fields.isEmpty())
      {
        Iterator<Map.Entry<String, Object>> fieldsIt = fields.iterator();
        while (fieldsIt.hasNext())
        {
          Map.Entry<String, Object> entry = fieldsIt.next();

          // remove _version_
          if (!VERSION_PROP.equals(entry.getKey()))
          {
            doc.addField(entry.getKey(), entry.getValue());
          }
        }
      }
      return doc;

    }
    catch (Exception e)
    {
      ms_log.debug("getDocumentFromIndexStore: error found, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getDocumentFromIndexStore: close cloud solr server");
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
  }

  protected SolrHitsCollector getIndexDocuments(SolrQuery query,
                                                boolean acceptWildcard,
                                                boolean applyChanges)
      throws IOException
  {
    // These overloads delegate to the five-argument form, passing null for whichever of the shard
    // name and the client is omitted.
    return getIndexDocuments(query, acceptWildcard, applyChanges,
                             (String)null, (CloudSolrServer)null);
  }

  protected SolrHitsCollector getIndexDocuments(SolrQuery query,
                                                boolean acceptWildcard,
                                                boolean applyChanges,
                                                CloudSolrServer cloudSolrServer)
      throws IOException
  {
    return getIndexDocuments(query, acceptWildcard, applyChanges,
                             (String)null, cloudSolrServer);
  }

  protected SolrHitsCollector getIndexDocuments(SolrQuery query,
                                                boolean acceptWildcard,
                                                boolean applyChanges,
                                                String shardName)
      throws IOException
  {
    return getIndexDocuments(query, acceptWildcard, applyChanges,
                             shardName, null);
  }

  protected SolrHitsCollector getIndexDocuments(SolrQuery query,
                                                boolean acceptWildcard,
                                                boolean applyChanges,
                                                String shardName,
                                                CloudSolrServer cloudSolrServer)
      throws IOException
  {
    // With applyChanges set, pending batches are committed through a temporary client first,
    // whatever client is passed in for the query itself.
    if (applyChanges)
    {
      this.commit((CloudSolrServer)null);
    }

    if (ms_bDebug)
    {
      ms_log.debug("getIndexedDocuments(): query is ", query);
    }
    if (ms_bShowProgress)
    {
      ms_log.warn("getIndexedDocuments(): query is ", query);
    }

    // The collector receives the server URL, collection name, ZooKeeper timeout, query, write
    // timeout, shard name and client, any of the last two possibly null.
    return new SolrHitsCollector(m_indexParameters.getSolrServerUrl(),
                                 this.getDirectoryName(),
                                 m_indexParameters.getZkTimeout(), query,
                                 m_indexParameters.getWriteTimeout(),
                                 shardName,
                                 cloudSolrServer);

  }

  /**
   * Picks the document to edit for an element, in order: the document already queued for its id,
   * which is returned as the same object so edits change the queued entry; otherwise the stored
   * document; otherwise a fresh base document.
   */
  protected SolrInputDocument getInitialDocument(T element)
  {
    SolrInputDocument doc = null;

    Long id = (Long)element.getId();

    if (m_updateBatch != null && m_updateBatch.containsKey(id))
    {
      if (ms_bDebug)
      {
        ms_log.debug("getInitialDocument: element already in batch, retrieve doc from batch");
      }
      return m_updateBatch.get(id);
    }

    else if ((doc = getDocumentFromIndexStore(id)) == null)
    {
      if (ms_bDebug)
      {
        ms_log.debug("getInitialDocument: document not found in index store");
      }
      return this.createDocument(element);
    }

    else
    {
      if (ms_bDebug)
      {
        ms_log.debug("getInitialDocument: document obtained from index store");
      }
      // A stored document whose id is waiting for deletion is not reused: the pending delete is
      // cancelled and a fresh base document is built, so properties of the removed element do not
      // come back.
      if (m_delBatch != null &&
          m_delBatch.contains(String.valueOf(id)))
      {
        m_delBatch.remove(String.valueOf(id));
        return this.createDocument(element);
      }
      else
      {
        return doc;
      }
    }

  }

  /**
   * One analyzer per index, handed to every query builder in getQueryFromKV.
   */
  Analyzer m_analyzer = new OracleAnalyzer(Version.LUCENE_CURRENT);

  SimpleDateFormat getSimpleDateFormat()
  {
    // Returns the formatter with a numeric zone offset; unlike the UTC formatter, its time zone is
    // never set here, so it stays the JVM default.
    return m_sdf;
  }

  SimpleDateFormat getSimpleDateFormatUTC()
  {
    // The time zone is set to UTC on every call, which is what makes the literal Z in its pattern
    // accurate.
    m_sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));

    return m_sdfUTC;
  }

  /**
   * This pattern writes three fractional-second digits and a literal Z. The non-UTC formatter
   * below also keeps three digits but uses a numeric offset.
   */
  private final SimpleDateFormat m_sdfUTC =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * The XXX pattern letters write an ISO 8601 offset such as +05:30, or Z for a zero offset.
   */
  private final SimpleDateFormat m_sdf =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

  /**
   * Builds a query string in one of four ways: a null value or the string "*" matches any value of
   * the key across all datatypes; the fields id, el, svid and dvid get a plain field:value clause
   * with no datatype handling; any other non-String value goes through getQueryUsingDatatypes; a
   * String goes through getQueryFromStringUsingDatatype. Every branch except the identifier one
   * opens a temporary client and closes it in finally.
   */
  protected String getQueryFromKV(String field, Object value, Class dtClass,
                                  boolean useWildCards)
  {
    // The field is escaped before the identifier names are compared; id, el, svid and dvid have no
    // special characters, so escaping leaves them unchanged and the comparison still holds.
    field = ClientUtils.escapeQueryChars(field);
    // The string "*" takes this branch even when wildcards are off, so it always means any value.
    if ((value == null) || value.equals("*"))
    {
      if (ms_bDebug)
      {
        ms_log.debug("getQueryFromKV: value is null");
      }
      CloudSolrServer cloudSolrServer = null;

      try
      {
        long timeout = m_indexParameters.getWriteTimeout();

        ms_log.debug("getQueryFromKV: open temporal cloud solr server");
        cloudSolrServer = getCloudSolrServer(timeout);
        return SolrIndexUtils.getQueryFindAllDTFromKV(field, "*", m_analyzer,
                                                      cloudSolrServer);
      }
      finally
      {
        ms_log.debug("getQueryFromKV: close cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }
    else if (VERTEX_ID_PROP.equals(field) ||
             EDGE_ID_PROP.equals(field) ||
             "el".equals(field) ||
             "svid".equals(field) ||
             "dvid".equals(field))
    {

      if (ms_bDebug)
      {
        ms_log.debug("getQueryFromKV: key is identifier or edge parameters");
      }

      // For example, field svid with value 42 becomes a clause on svid with the escaped text 42,
      // with no datatype handling at all.
      return SolrIndexUtils.appendFieldAndValueinQueryString(field,
                                                             ClientUtils.escapeQueryChars(value.toString()));
    }
    if (!(value instanceof String))
    {
      CloudSolrServer cloudSolrServer = null;

      try
      {
        long timeout = m_indexParameters.getWriteTimeout();

        ms_log.debug("getQueryFromKV: open temporal cloud solr server");
        cloudSolrServer = getCloudSolrServer(timeout);
        return SolrIndexUtils.getQueryUsingDatatypes(field, value, dtClass,
                                                     useWildCards,
                                                     this.getSimpleDateFormatUTC(),
                                                     m_analyzer,
                                                     cloudSolrServer);
      }
      finally
      {
        ms_log.debug("getQueryFromKV: close cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }
    else
    {
      CloudSolrServer cloudSolrServer = null;

      try
      {
        long timeout = m_indexParameters.getWriteTimeout();

        ms_log.debug("getQueryFromKV: open temporal cloud solr server");
        cloudSolrServer = getCloudSolrServer(timeout);

        return SolrIndexUtils.getQueryFromStringUsingDatatype(field,
                                                              (String)value,
                                                              dtClass,
                                                              useWildCards,
                                                              m_analyzer,
                                                              this.getSimpleDateFormatUTC(),
                                                              cloudSolrServer);
      }
      finally
      {
        ms_log.debug("getQueryFromKV: close cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }
  }

  public SolrParameters getIndexParameters()
  {
    return m_indexParameters;
  }

  @Override
  public boolean isDelBatchEmpty()
  {
    // A null batch counts as empty.
    if (m_delBatch == null || m_delBatch.size() <= 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public boolean isDelBatchFull()
  {
    // A null batch counts as not full; otherwise the batch is full at a size at or above
    // m_iBatchSize.
    if (m_delBatch != null && m_delBatch.size() >= m_iBatchSize)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public boolean isUpdatesBatchEmpty()
  {
    if (m_updateBatch == null || m_updateBatch.size() <= 0)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public boolean isUpdatesBatchFull()
  {
    if (m_updateBatch != null && m_updateBatch.size() >= m_iBatchSize)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * For a given Element set its property <code>key</code> to the value 
   * <code>value</code> in the index. The document of the element is obtained,
   * the previous value of the key is replaced and the document is put into
   * the updates batch.
   *
   * @param key The name of the property
   * @param value The value of the property
   * @param element The element associated with the key/value pair
   */
  @Override
  public void put(String key, Object value, T element)
  {
    // A null client means a triggered flush opens a temporary client and commits.
    put(key, value, element, null);
  }

  /**
   * Sets one property in the element's document and queues it, using the same lock-and-drain
   * pattern as add; a null element, key or value is ignored, so put cannot clear a property, which
   * is done with remove.
   */
  public void put(String key, Object value, T element,
                  CloudSolrServer cloudSolrServer)
  {

    SolrInputDocument doc = null;
    Long id = null;
    if (element == null)
    {
      ms_log.debug("put: element is null, do nothing");
      return;
    }
    if (key == null)
    {
      ms_log.debug("put: key  is null, do nothing");
      return;
    }

    if (value == null)
    {
      ms_log.debug("put: element is null, do nothing");
      return;
    }

    if (ms_bDebug)
    {
      ms_log.debug("put: element is an vertex, update data ", element);
    }
    // Element ids must be Long here as well; the cast fails for any other id type.
    id = (Long)element.getId();
    ms_log.debug("put: get initial vertex document");
    // The document may be the very object already in the update batch, in which case the edits
    // below change it in place before it is put back under the lock.
    doc = getInitialDocument(element);

    Class dtClass = SolrIndexUtils.getDatatypeClass(value);
    String szKey = SolrIndexUtils.appendDTToKey(key, dtClass);

    if (doc == null)
    {
      if (ms_bDebug)
      {
        ms_log.debug("put: initial vertex document cannot be generated, ",
                     " create from scratch");
      }
      doc = createDocument(element);
    }
    else
    {
      //remove the given key/value pair from the document
      doc.removeField(szKey);
    }
    ms_log.debug("put: add property to document");
    doc = addKeyValuePropertyToDoc(doc, key, value);

    if (ms_bDebug)
    {
      ms_log.debug("put: added doc to batch ", doc);
    }

    List<SolrInputDocument> docs = null;

    m_lock.lock();
    ms_log.debug("put: put document into updates batch");
    m_updateBatch.put(id, doc);

    if (this.isUpdatesBatchFull())
    {
      if (ms_bDebug)
      {
        ms_log.debug("put: batch is full, flush updates batch");
      }
      // copy the values into a new list        
      docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
      m_updateBatch.clear();
    }
    m_lock.unlock();

    if (docs != null) // flush outside of the lock
    {
      flushUpdatesBatch(cloudSolrServer, docs);
    }

  }

  /**
   * Returns the elements associated with <code>key</code> or <code>key:value</code> pairs.
   * This method calls <code>query(String key, Object value, boolean useWildcards)</code>
   * with the default wildcard setting.
   *
   * @param key The key to be used a query
   * @param value The value to be used in the query
   * @return The elements associated with <code>key</code> or <code>key:value</code> pairs
   */
  @Override
  public final CloseableIterable<T> query(String key, Object value)
  {
    // Delegates with the wildcard flag from the shared ParametersBase settings.
    return query(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  public final CloseableIterable<T> query(String key, Object value,
                                          boolean useWildcards)
  {
    // Query and get are the same operation here.
    return get(key, value, useWildcards);
  }

  /**
   * Removes a particular <code>key</code> from all documents in the index. This method
   * acts on the index state and does not alter the state of graph elements.
   *
   * @param key The name of the property to remove
   */
  @Override
  public void removeAll(String key)
  {
    // Removes the key from every document in the index by calling remove with no element and no
    // value, which goes through each datatype class; it then commits through the same client, and
    // that client is closed in finally.
    if (ms_bDebug)
    {
      ms_log.debug("removeAll: started with key ", key);
    }
    CloudSolrServer cloudSolrServer = null;
    try
    {
      long timeout = m_indexParameters.getWriteTimeout();

      cloudSolrServer = getCloudSolrServer(timeout);

      // A null element means the matching queries are not limited to one id.
      remove(key, null, (T)null, cloudSolrServer);

      // Flushes whatever the removal queued and commits, reusing the client opened above.
      this.commit(cloudSolrServer);
      ms_log.debug("flushUpdatesBatch: commit temporary cloud solr server");

      SolrIndexUtils.commitCloudServer(cloudSolrServer, timeout);
      if (ms_bDebug)
      {
        ms_log.debug("removeAll: done...");
      }
    }
    finally
    {
      ms_log.debug("removeall: close cloud solr server");
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
  }

  /**
   * Removes a particular element from the index. This method acts on the index state and does
   * not alter the state of graph elements. If the element is in the updates batch, it is
   * removed from there; it is also added to the delete batch.
   *
   * @param element The element to be removed
   */
  @Override
  public void remove(T element)
  {
    if (element == null)
    {
      ms_log.debug("remove: element is null, do nothing");
      return;
    }
    // Element ids must be Long; the id is used both as a map key and, as a string, in the delete
    // list.
    long id = ((Long)element.getId()).longValue();
    if (ms_bDebug)
    {
      ms_log.debug("remove: get subdirectory for element ", Long.valueOf(id));
    }

    // An element pending in the update batch is dropped there. A delete is still queued, so a
    // copy already stored in the collection is removed as well.
    m_lock.lock();
    if (m_updateBatch != null && m_updateBatch.containsKey(id))
    {
      if (ms_bDebug)
      {
        ms_log.debug("remove: element in update batch, remove from ",
                     "update batch ");
      }
      // m_updateBatch is keyed by Long, so the key is boxed to match.
      m_updateBatch.remove(Long.valueOf(id));
    }
    m_lock.unlock();
    ms_log.debug("remove: add element to delete cache");

    // May flush the delete list at once when it has reached the batch size.
    addToDeleteCache(String.valueOf(id));
  }

  /**
   * Removes a particular <code>key</code>/<code>value</code> pair from the index. This method
   * acts on the index state and does not alter the state of graph elements. The key/value pair
   * is removed from the matching documents; documents left without key/value pairs are deleted
   * from the index.
   *
   * @param key The name of the property to remove
   * @param value The value of the property
   * @param element The element associated with the key/value pair
   */
  @Override
  public void remove(String key, Object value, T element)
  {
    remove(key, value, element, null);
  }

  public void remove(String key, Object value, T element,
                     CloudSolrServer cloudSolrServer)
  {
    // With a value, only the field for that value's datatype class is touched; without one, the
    // removal runs once per class in m_dtValues, each run making its own query.
    if (value != null)
    {
      remove(key, value, SolrIndexUtils.getDatatypeClass(value), element,
             cloudSolrServer);
    }
    else
    {
      // no value given: remove the key for every datatype
      for (Class dtClass : m_dtValues)
      {
        if (ms_bDebug)
        {
          ms_log.debug("remove: remove all elements with " + dtClass +
              " datatype value");
        }
        remove(key, null, dtClass, element, cloudSolrServer);

      }
    }
  }

  /**
   * Removes a key, or a key with one value, from one element or from all documents. A document
   * queued in the update batch is edited there; otherwise matching stored documents are fetched,
   * edited and queued again, or queued for deletion once no properties remain.
   */
  public void remove(String key, Object value, Class dtClass, T element,
                     CloudSolrServer cloudSolrServer)
  {
    Long id = null;

    if (ms_bDebug)
    {
      ms_log.debug("remove: element is an element, get id");
    }
    if (element != null)
    {
      id = (Long)element.getId();

    }

    String szKey = SolrIndexUtils.appendDTToKey(key, dtClass);
    // The value is converted the same way add stores it, so the equality checks below compare like
    // with like; a null value matches any value.
    Object valueSolr = SolrIndexUtils.getValueAsSolrObject(value);

    if (id != null && m_updateBatch != null && m_updateBatch.containsKey(id))
    {
      if (ms_bDebug)
      {
        ms_log.debug("remove: get latest document from update batch");
      }

      SolrInputDocument doc = m_updateBatch.get(id);
      // getFieldValue gives the first value of the field; the key is kept when the field is absent
      // or when a given value differs from it.
      if (doc.getField(szKey) == null ||
          (valueSolr != null && !doc.getFieldValue(szKey).equals(valueSolr)))
      {
        return; // nothing to do here
      }
      if (ms_bDebug)
      {
        ms_log.debug("remove: document contains key with specified value, ",
                     "remove key");
      }
      doc.removeField(szKey);
      // Equal to the required field count (2 for a vertex index, 5 for an edge index) means no
      // property fields are left, so the document leaves the update batch and its id is queued for
      // deletion.
      if (doc.size() == getRequiredFieldsSize())
      {
        if (ms_bDebug)
        {
          ms_log.debug("remove: document has no more key/value pairs, remove ",
                       "from index");
        }
        m_updateBatch.remove(id);
        m_delBatch.add(id.toString());
      }
    }
    else
    {

      // do not fetch if the element was already deleted
      if (id != null && (m_delBatch != null && m_delBatch.contains(id.toString())))
      {
        if (ms_bDebug)
        {
          ms_log.debug("remove: removed already, do nothing");
        }
        return;
      }
      // remove from the index
      try
      {
        if (ms_bDebug)
        {
          ms_log.debug("remove: get documents from index matching the specified",
                       " key/value");
        }
        String szQuery = null;
        // With a value, the query is built by getQueryFromKV with wildcards off; without one, it
        // is the datatype-suffixed key matching any value.
        if (value != null)
          szQuery = getQueryFromKV(key, value, dtClass, false);
        else
        {
          // case with only key set, it is necessary to add * for value
          szQuery =
              SolrIndexUtils.appendFieldAndValueinQueryString(ClientUtils.escapeQueryChars(szKey),
                                                              "*");

        }
        // When an element is given, an AND clause on the escaped identifier limits the match to
        // that element's document.
        if (id != null)
        {
          if (ms_bDebug)
          {
            ms_log.debug("remove: add id to query");
          }
          szQuery +=
              " AND " + SolrIndexUtils.appendFieldAndValueinQueryString(this.getDocIdentifier(),
                                                                        ClientUtils.escapeQueryChars(id.toString()));
        }
        SolrQuery query = new SolrQuery(szQuery);

        // applyChanges is true, so pending batches are committed before the query runs and the
        // results reflect them.
        SolrHitsCollector docs = getIndexDocuments(query, false, true,
                                                   cloudSolrServer);
        if (ms_bDebug)
        {
          ms_log.debug("remove: iterate over elements and remove key/value");

        }

        if (ms_bDebug)
        {
          ms_log.debug("remove: iterate over elements and remove key/value");
        }

        while (docs.hasNext())
        {
          SolrDocument solrDoc = docs.next();
          // Fields are copied without Solr's version field, as in getDocumentFromIndexStore, so
          // the document can be sent back as an update.
          SolrInputDocument doc = new SolrInputDocument();
          Set<Map.Entry<String, Object>> fields = solrDoc.entrySet();
          if (fields != null && !fields.isEmpty())
          {
            Iterator<Map.Entry<String, Object>> fieldsIt = fields.iterator();
            while (fieldsIt.hasNext())
            {
              Map.Entry<String, Object> entry = fieldsIt.next();

              // remove _version_
              if (!VERSION_PROP.equals(entry.getKey()))
              {
                doc.addField(entry.getKey(), entry.getValue());
              }
            }
          }

          // The identifier field must come back from Solr as a Long, or this cast fails.
          Long eId = (Long)doc.getFieldValue(this.getDocIdentifier());

          if (eId != null && m_updateBatch != null &&
              m_updateBatch.containsKey(eId))
          {
            if (ms_bDebug)
            {
              ms_log.debug("remove: get latest document from update batch");
            }

            // A newer queued document for the same id takes precedence over the stored copy.
            doc = m_updateBatch.get(eId);
          }
          // Documents whose field is absent or whose first value differs from the given value are
          // left unchanged.
          if (doc.getField(szKey) == null ||
              (valueSolr != null &&
                  !doc.getFieldValue(szKey).equals(valueSolr)))
          {
            continue;
          }
          if (ms_bDebug)
          {
            ms_log.debug("remove: document contains key with specified value, ",
                         "remove key");
          }
          doc.removeField(szKey);
          if (doc.size() == 1) /* contains vertex id only */
          {
            if (ms_bDebug)
            {
              ms_log.debug("remove: document has no more key/value pairs,",
                           "remove from index");
            }
            m_updateBatch.remove(eId);
            m_delBatch.add(eId.toString());
          }
          else
          {
            List<SolrInputDocument> docsBatch = null;

            // Edited documents are queued with the same lock-and-drain pattern as add, and a full
            // batch is flushed outside the lock with the given client.
            m_lock.lock();
            ms_log.debug("remove: put document into updates batch");
            m_updateBatch.put(eId, doc);

            if (this.isUpdatesBatchFull())
            {
              if (ms_bDebug)
              {
                ms_log.debug("add: batch is full, flush updates batch");
              }
              // copy the values into a new list        
              docsBatch =
                  new LinkedList<SolrInputDocument>(m_updateBatch.values());
              m_updateBatch.clear();
            }
            m_lock.unlock();

            if (docsBatch != null) // flush outside of the lock
            {
              flushUpdatesBatch(cloudSolrServer, docsBatch);
            }

          }
        }
      }
      catch (IOException e)
      {
        ms_log.error("remove: exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
  }

  protected int getRequiredFieldsSize()
  {
    // 2 for a vertex index and 5 for an edge index, as set up by initializeRequiredFields.
    return m_requiredFields.size();
  }

  protected List<String> getRequiredFields()
  {
    // Returns the live list, so anything added to it changes the count that remove uses.
    return m_requiredFields;
  }

  /**
   * Refreshes the index.
   */
  @Override
  public abstract void refreshIndex(long lStartId, long lEndId);

  @Override
  public String buildSearchTerm(String key, Object value)
  {
    // A value is searched under its own datatype class; a null value becomes key:* for every class
    // in m_dtValues.
    if (value != null)
    {
      return buildSearchTerm(key, value, SolrIndexUtils.getDatatypeClass(value));
    }
    else
    {
      // if no value is provided, search over all datatypes
      StringBuilder sb = new StringBuilder();
      sb.append("(");
      long lCount = 0;
      for (Class dtClass : m_dtValues)
      {
        /*
         * If no class set it is necessary to add *
         * to get all values from this key
         */
        sb.append(buildSearchTerm(key, "*", dtClass));
        // The counter puts OR between terms and none after the last, so two classes give the form
        // (T1 OR T2) with a trailing space, where each T is the term for one class.
        if (lCount++ < (m_dtValues.length - 1))
        {
          sb.append(" OR ");
        }
      }
      sb.append(") ");
      return sb.toString();
    }
  }

  @Override
  public String buildSearchTerm(String key, Object value, Class dtClass)
  {
    // Joins the datatype-suffixed key and the value as text with a colon; dates are written by the
    // UTC formatter, and the value is not escaped here.
    return SolrIndexUtils.appendDTToKey(key, dtClass) + ":" +
      SolrIndexUtils.getValueAsString(value, this.getSimpleDateFormatUTC());
  }

  public String appendDatatypesSuffixToKey(String key, Class dtValue)
  {
    return SolrIndexUtils.appendDTToKey(key, dtValue);
  }

  public String appendDatatypesSuffixToValue(Object value, Class dtValue)
  {
    // Formats the value through getValueAsString with the UTC formatter.
    return SolrIndexUtils.getValueAsString(value, this.getSimpleDateFormatUTC());
  }

  public List<String> getShardsNames()
  {
    // A null client makes the lookup open a temporary client and close it.
    return this.getShardsNames((CloudSolrServer)null);
  }

  @Override
  public int getTotalShards()
  {

    return this.getTotalShards(null);
  }

  /**
   * Counts the slices listed for this collection in the cluster state held by the client's
   * ZooKeeper state reader; a temporary client is opened when none is given and closed in finally,
   * and any error is wrapped.
   */
  public int getTotalShards(CloudSolrServer cloudSolrServer)
  {
    if (ms_bDebug)
    {
      ms_log.debug("getShardsNames: started");
    }

    boolean bTempCloudServer = false;

    try
    {

      long timeout = m_indexParameters.getWriteTimeout();
      if (cloudSolrServer == null)
      {
        bTempCloudServer = true;
        cloudSolrServer = getCloudSolrServer(timeout);
      }
      ZkStateReader zkStateReader = cloudSolrServer.getZkStateReader();
      Collection<Slice> slices =
        zkStateReader.getClusterState().getSlices(this.getDirectoryName());
      return slices.size();

    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException(t);
    }
    finally
    {
      if (bTempCloudServer)
      {
        ms_log.debug("getTotalShards: close temporary cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }

  }

  /**
   * Collects the leader URL of every slice of this collection, waiting up to the ZooKeeper timeout
   * for each leader, and sorts them so repeated calls list the same set of leaders in the same
   * order.
   */
  protected List<String> getShardsNames(CloudSolrServer cloudSolrServer)
  {
    if (ms_bDebug)
    {
      ms_log.debug("getShardsNames: started");
    }

    boolean bTempCloudServer = false;

    try
    {
      long timeout = m_indexParameters.getWriteTimeout();
      if (cloudSolrServer == null)
      {
        bTempCloudServer = true;
        cloudSolrServer = getCloudSolrServer(timeout);
      }

      List<String> shardNames = new ArrayList<String>();
      ZkStateReader zkStateReader = cloudSolrServer.getZkStateReader();
      Collection<Slice> slices =
        zkStateReader.getClusterState().getSlices(this.getDirectoryName());

      for (Slice slice : slices)
      {
        String shard =
          zkStateReader.getLeaderUrl(this.getDirectoryName(), slice.getName(),
                                     m_indexParameters.getZkTimeout());
        if (ms_bDebug)
        {
          ms_log.debug("getShardsNames: adding shard ", shard);
        }

        shardNames.add(shard);
      }
      if (ms_bDebug)
      {
        ms_log.debug("getShardsNames: Found # shards: ", Integer.valueOf(shardNames.size()));
      }
      Collections.sort(shardNames);
      return shardNames;
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException(t);
    }
    finally
    {
      if (bTempCloudServer)
      {
        ms_log.debug("getShardNames: close temporary cloud solr server");
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
      }
    }

  }

  /**
   * Solr's internal version field; it is left out whenever a stored document is copied back into
   * an input document.
   */
  public static final String VERSION_PROP = "_version_";
  /**
   * Both identifier constants are "id", so vertex and edge documents are looked up and deleted
   * through the same field.
   */
  public static final String VERTEX_ID_PROP = "id";
  public static final String EDGE_ID_PROP = "id";
  public static final String TYPE_DT_STRING = "_str";
  public static final String TYPE_DT_DATE = "_dt";
  public static final String TYPE_DT_BOOL = "_b";
  public static final String TYPE_DT_DOUBLE = "_d";
  public static final String TYPE_DT_INTEGER = "_i";
  public static final String TYPE_DT_FLOAT = "_f";
  public static final String TYPE_DT_LONG = "_l";
  public static final String TYPE_DT_SHORT = "_shrt";
  public static final String TYPE_DT_BYTE = "_byt";
  public static final String TYPE_DT_CHAR = "_ch";
  public static final String TYPE_DT_URI = "_uri";
  public static final String TYPE_DT_SPATIAL = "_spt";
  public static final String TYPE_DT_JSON = "_json";
  public static final String TYPE_DT_SERIALIZABLE = "_st";

}
