/*
 * Keeps a Solr text index in step with the chosen property keys of graph elements, whether a
 * single property changes or the whole graph is reindexed. Single updates go through put, which
 * starts from the element's most recent document and places it in a shared update batch keyed by
 * element id. Full reindexing reads elements from the graph, builds one document per element,
 * batches them under m_lock and sends a batch to Solr whenever it fills. The partitioned path runs
 * one IndexerWorker thread per connection. Each worker has its own CloudSolrServer but adds into
 * the same shared batch.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.OracleAutoIndex;

import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.common.SolrInputDocument;

public abstract class SolrAutoIndex<T extends Element> extends
    SolrIndex<T> implements OracleAutoIndex<T>
{

  /**
   * Shared by all instances. IndexerWorker declares its own logger with the same name, which hides
   * this one inside the worker.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(SolrAutoIndex.class);
  /**
   * Read once when the class loads, so a later change to the parameter has no effect on progress
   * logging.
   */
  protected static final boolean ms_bShowProgress = ParametersBase
      .getInstance().showProgress();
  /**
   * Progress is logged each time a counter reaches a multiple of this value, for example at
   * 1,000,000 and then at 2,000,000 elements.
   */
  private static final long LOG_PROGRESS_COUNT = 1000000;

  /**
   * Holds the connections made for partitioned reads. It is non-null only while they are open, and
   * close uses that to decide whether to release them.
   */
  protected Object []   m_connectionsAr = null;

  protected boolean  m_bAutoIndex = true;

  public SolrAutoIndex(String indexName, Class<T> indexClass,
      OraclePropertyGraphBase graph, Parameter<String, Object>[] indexParameters,
      boolean erase) {
    super(indexName, indexClass, graph, indexParameters, erase);

    m_bAutoIndex = true;

    if (ms_bDebug)  ms_log.debug("constructor: done");
  }

  /**
   * Same as the three-argument add with a null server, so a flush caused by this call receives no
   * server.
   */
  private final void add(T element, String []indexedKeys)  {
    this.add(element, indexedKeys, null);
  }

  /**
   * Turns the element's values for indexedKeys into a document and queues it. The batch is keyed
   * by id, so adding the same element twice before a flush keeps only the newer document. The lock
   * is held only to queue the document and to take a full batch. Sending happens after unlock, so
   * other threads can keep queuing while Solr is written. The element id must be a Long, or the
   * cast throws ClassCastException.
   */
  private final void add(T element, String []indexedKeys, CloudSolrServer cloudSolrServer)  {
    long id = (Long)element.getId();

    if (ms_bDebug)  ms_log.debug("add(element, keys): started with element ", id);

    if (ms_bDebug)  ms_log.debug("add(element, keys): generate document from element data");
    SolrInputDocument doc = getDocumentFromElement(element, indexedKeys);

    if (ms_bDebug)  ms_log.debug("add(element, keys): add element document to index");

    List<SolrInputDocument> docs = null;

    m_lock.lock();

    ms_log.debug("add(element, keys): put document into updates batch");
    m_updateBatch.put(id, doc);

    if (this.isUpdatesBatchFull())
    {
      if (ms_bDebug)  ms_log.debug("add(element, keys): batch is full, flush updates batch");

      // Copies the values before clearing, because clearing the map would also empty a view of it.
      docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());

      m_updateBatch.clear();
    }

    m_lock.unlock();

    if (docs != null)  flushUpdatesBatch (cloudSolrServer, docs);

    m_lElementsAdded++;

    if (ms_bShowProgress)
    {
      if (m_lElementsAdded % LOG_PROGRESS_COUNT == 0)
        ms_log.info("add(element, keys): " + m_lElementsAdded + " added to index");
    }
  }

  @Override
  public void close() {

    // The parent is closed first, and only then are any connections left from a partitioned
    // reindex released.
    super.close();

    if (m_connectionsAr != null)
    {
      ms_log.debug("close: close connection array if opened");
      closeConnectionsArray();
    }

  }

  @Override
  public boolean containsIndexedKey(String key) {
    // The key is checked against the index manager for this element class, not against this
    // index's own metadata list.
    return (m_opg.getOracleIndexManager().containsIndexedKey(key, this.getIndexClass()));
  }

  

  /**
   * Each key is read with getProperty and passed to addKeyValuePropertyToDoc. The document may be
   * replaced at each step, so the returned one is kept. A null indexedKeys array throws
   * NullPointerException.
   */
  protected final SolrInputDocument getDocumentFromElement(
          T element, String []indexedKeys) {

    ms_log.debug("getDocumentFromElement: get initial vertex document");
    SolrInputDocument doc = this.createDocument(element);

    for (int i = 0; i < indexedKeys.length; i++)
    {
      String key = indexedKeys[i];

      if (ms_bDebug)  ms_log.debug("getDocumentFromElement: add property for key ", key);
      doc = this.addKeyValuePropertyToDoc(doc, key, element.getProperty(key));

    }

    return doc;
  }

  @Override
  public abstract Iterable<T> getElementsFromPG();


  @Override
  public final Set<String> getIndexedKeys() {

    ms_log.debug("getIndexedKeys: get keys from the index metadata table");
    // get all keys from index metadata table and populate a HashSet
    List<String> indexedKeys = loadIndexedKeys();

    // A list with repeated keys becomes a set with each key once. A null list gives an empty set
    // instead of null.
    if (indexedKeys != null)  return new HashSet<String>(indexedKeys);

    ms_log.debug("getIndexedKeys: empty key set");
    // return empty set
    return new HashSet<String>();
  }
  
  /**
   * Finds the document that a put should build on, in this order: a queued update for the id, then
   * the stored document, then a new one built from the element with all indexed keys. A queued
   * document is returned as the same object, so put changes the batch entry in place. The delete
   * batch is checked only after a stored document is found.
   */
  @Override
  protected final SolrInputDocument getInitialDocument(
          T element) {

    SolrInputDocument doc = null;

    Long id = (Long)element.getId();

    if (m_updateBatch != null
            && m_updateBatch.containsKey(id))
    {
      if (ms_bDebug)  ms_log.debug("getInitialDocument: element already in batch, retrieve doc from batch");
      return m_updateBatch.get(id);
    }

    if ((doc = this.getDocumentFromIndexStore(id)) == null)
    {
      if (ms_bDebug)  ms_log.debug("getInitialDocument: document not found in index store");

      Set<String> indexKeysSet = getIndexedKeys();

      String []indexedKeys = indexKeysSet.toArray(
              new String[indexKeysSet.size()]);

      return getDocumentFromElement(element, indexedKeys);
    }

    if (ms_bDebug)  ms_log.debug("getInitialDocument: document obtained from index store");

    // The element is waiting to be deleted, so its stored fields are dropped. It is removed from
    // the delete batch and restarted from a fresh document, so the put brings it back with only
    // the new value.
    if (m_delBatch != null
            && m_delBatch.contains(id.toString()))
    {
      m_delBatch.remove(id.toString());
      return createDocument(element);
    }

    return doc;
  }
  
  @Override
  public final void indexElements()
  {
    ms_log.debug("indexElements: get current indexed keys");
    Set<String> keys = getIndexedKeys();

    // If no keys are indexed, the index is left as it is and is not cleared.
    if (keys != null && keys.size() > 0)
    {
      ms_log.debug("indexElements: clear index");
      // Clearing before the reindex means documents for elements that no longer match are not left
      // behind.
      clearIndex();

      ms_log.debug("indexElements: reindex elements using all indexed keys");
      reindexElements(keys.toArray(new String[keys.size()]));
    }
  }

  @Override
  public final void indexElementsPartitioned()
  {

    ms_log.debug("indexElementsPartitioned: get current indexed keys");
    Set<String> keys = getIndexedKeys();

    if (keys != null && keys.size() > 0)
    {
      ms_log.debug("indexElementsPartitioned: clear index");
      clearIndex();

      ms_log.debug("indexElementsPartitioned: reindex elements using all indexed keys");
      reindexElementsPartitioned(keys.toArray(new String[keys.size()]));
    }
  }

  @Override
  public List<String> loadIndexedKeys() {

    return (m_opg.getOracleIndexManager().getIndexedKeys(getIndexName(), getIndexClass()));
  }

  /**
   * Sets one property in the element's document, but only for a key this index covers. A null
   * element, an unindexed key or a null value leaves the index unchanged. The updated document
   * joins the shared batch, and a full batch is sent through cloudSolrServer.
   */
  @Override
  public final void put(String key, Object value,
      T element, CloudSolrServer cloudSolrServer) {

    if (element == null)
    {
      ms_log.debug("put: element is null, do nothing");
      return;
    }

    if (containsIndexedKey(key) == false)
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

    if (ms_bDebug)  ms_log.debug("put: element is an element, update data ", element.getId());

    Long id = (Long)element.getId();

    if (ms_bDebug)  ms_log.debug("put: get initial element document");

    // The datatype class comes from the value. It decides the suffixed field name used below.
    Class dtClass = SolrIndexUtils.getDatatypeClass(value);

    SolrInputDocument doc = getInitialDocument(element);

    String szKey = key;

    // The field looked up is the key as changed by appendDTToKey for this datatype. Because of
    // that, a field stored under another datatype is not removed here.
    szKey = SolrIndexUtils.appendDTToKey(szKey, dtClass);

    if (doc != null
        && doc.getField(szKey) != null)
    {
      if (ms_bDebug)  ms_log.debug("put: remove existing field for key ", key);
      // The old field is removed first so the new value replaces it instead of being added next to
      // it.
      doc.removeField(szKey);
    }
    else if (doc == null)
    {
      if (ms_bDebug)  ms_log.debug("put: initial element document cannot be generated, do nothing");

      // If no document could be found or built, the put still goes ahead from a fresh document for
      // the element.
      doc = createDocument(element);
    }

    if (ms_bDebug)  ms_log.debug("put: add property to document");
    doc = addKeyValuePropertyToDoc(doc, key, value);

    if (ms_bDebug)  ms_log.debug("put: add element document to index");

    if (ms_bDebug)  ms_log.debug("put: added doc to batch ", doc);

    List<SolrInputDocument> docs = null;

    m_lock.lock();

    ms_log.debug("put: put document into updates batch");
    m_updateBatch.put(id, doc);

    if (this.isUpdatesBatchFull())
    {
      if (ms_bDebug)  ms_log.debug("put: batch is full, flush updates batch");

      docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());

      m_updateBatch.clear();
    }

    m_lock.unlock();

    if (docs != null)
      flushUpdatesBatch (cloudSolrServer, docs);

  }

  @Override
  public void reindexElements(String key) {
    if (ms_bDebug)  ms_log.debug("reindexElements: started with key ", key);
    reindexElements(new String[] { key });
  }

  @Override
  public void reindexElementsPartitioned(String key) {
    if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: started with key ", key);
    reindexElements(new String[] { key });
  }

  @Override
  public synchronized void reindexElements() {
    if (ms_bDebug)  ms_log.debug("reindexElements: started ");
    Set<String> keys = getIndexedKeys();

    reindexElements(keys.toArray(new String[keys.size()]));
  }

  @Override
  public synchronized void reindexElementsPartitioned() {
    if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: started ");
    Set<String> keys = getIndexedKeys();

    reindexElementsPartitioned(keys.toArray(new String[keys.size()]));
  }

  /**
   * More than one connection sends the work to the threaded partitioned path. One connection or
   * fewer keeps it on a single thread.
   */
  @Override
  public synchronized void reindexElements(String []indexedKeys) {

    if (this.getIndexParameters().getNumConnections() > 1)
    {
      if (ms_bShowProgress)  ms_log.debug("reindexElements: reindex elements using partitioned ",
          " method using keys " + Arrays.toString(indexedKeys) +
            " over index " + this.getIndexName());
      reindexElementsPartitioned(indexedKeys);
    }
    else
    {
      if (ms_bShowProgress)  ms_log.debug("reindexElements: reindex elements using no partitioned ",
                " method using keys " + Arrays.toString(indexedKeys) +
                  " over index " + this.getIndexName());
      reindexElementsNoPartitioned(indexedKeys);
    }
  }

  @Override
  public synchronized void reindexElementsNoPartitioned(String []indexedKeys) {
    CloudSolrServer cloudSolrServer = null;

    try
    {
      m_lElementsAdded = 0L;
      m_lProcessedDocs = 0;
      lCountFlushs = 0;

      long timeout = this.getIndexParameters().getWriteTimeout();

      cloudSolrServer = getCloudSolrServer(timeout);

      Set<String> keys = getIndexedKeys();
      String []idxKeys = keys.toArray(new String[keys.size()]);

      if (this.isDelBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsNoPartitioned: flush delete batch ",
            "before executing query");
        // These pre-read flushes pass a null server, not the one opened above.
        flushDelBatch(null);
      }

      List<SolrInputDocument> docs = null;

      m_lock.lock();

      if (this.isUpdatesBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsNoPartitioned: batch is not empty, ",
            "flush updates batch");
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }

      m_lock.unlock();

      if (docs != null)
        flushUpdatesBatch(null, docs);

      if (ms_bDebug)  ms_log.debug("reindexElementsNoPartitioned: get elements ");

      Iterable<T> iterableElems = null;
      Iterator<T> itElems = null;

      iterableElems = getElementsFromPG(indexedKeys);

      // When nothing is returned, the method ends without a commit. The finally block still closes
      // the server.
      if (iterableElems == null
          || iterableElems.iterator() == null)
      {
        if (ms_log.isDebugEnabled())  ms_log.debug("reindexElementsNoPartitioned: no elements matching key found, ",
            " do nothing");
        return;
      }

      itElems = iterableElems.iterator();

      int iCount = 0;
      long lPrevTime = System.currentTimeMillis();

      while (itElems.hasNext())
      {
        T element = itElems.next();
        iCount++;

        if (ms_bShowProgress)
        {
          if (iCount % LOG_PROGRESS_COUNT == 0L)
          {
            ms_log.info("reindexElementsNoPartitioned: progress to " + iCount + " in (ms) " +
                (System.currentTimeMillis() - lPrevTime));

            lPrevTime = System.currentTimeMillis();
          }
        }

        add(element, idxKeys);
      }

      docs = null;

      m_lock.lock();

      if (this.isUpdatesBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: batch is not empty, ",
            "flush updates batch");
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }

      m_lock.unlock();

      if (docs != null)
        flushUpdatesBatch(cloudSolrServer, docs);

      if (ms_bShowProgress)  ms_log.info("reindexElementsNoPartitioned: indexed elements " +
          iCount);

      if (ms_bShowProgress)  ms_log.info("reindexElementsNoPartitioned: indexed elements " +
          m_lProcessedDocs);

      if (ms_bShowProgress)  ms_log.info("reindexElementsNoPartitioned: flush calls " +
          this.lCountFlushs);

      // Nothing is committed until all elements have been queued and the last batch has been sent.
      SolrIndexUtils.commitCloudServer(cloudSolrServer,
                                       this.getIndexParameters().getWriteTimeout());


    } catch (Exception e) {
      ms_log.error("reindexElementsNoPartitioned: reindexing not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally {
      SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServer);
    }
  }

  @Override
  public void reindexElementsPartitioned(String []indexedKeys) {

    if (indexedKeys == null)
    {
      ms_log.debug("reindexElementsPartitioned: indexed keys is null, do nothing");
      return;
    }

    try
    {
      m_lElementsAdded = 0L;
      m_lProcessedDocs = 0;
      lCountFlushs = 0;

      if (this.isDelBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsNoPartitioned: flush delete batch ",
            "before executing query");
        flushDelBatch(null);
      }

      List<SolrInputDocument> docs = null;

      m_lock.lock();

      if (this.isUpdatesBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsNoPartitioned: batch is not empty, ",
            "flush updates batch");
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }

      // The pending documents taken here are flushed before the query runs.
      m_lock.unlock();

      if (docs != null)
        flushUpdatesBatch(null, docs);

      ms_log.debug("reindexElementsPartitioned: get connections array");
      // The connection array is opened before the rounds start and is closed only after a
      // successful finish.
      Object []cArray = getConnectionsArray();

      if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: get elements using parallel ",
          "execution");

      Iterable<T> []itElemsArray = null;

      Set<String> keys = getIndexedKeys();
      String []idxKeys = keys.toArray(new String[keys.size()]);

      int partitionNum = this.getPartitionsNumber();

      if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned: number of partitions " +
          partitionNum);

      int iNumConnections = this.getIndexParameters().getNumConnections();

      // This rounds up, so the partitions left over after the last full set of connections still
      // get a round.
      int invokeNum = (int)Math.ceil((double)partitionNum / (double)iNumConnections);

      if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned: number of invocations " +
          invokeNum);

      long timeout = this.getIndexParameters().getWriteTimeout();

      ms_log.debug("reindexElementsPartitioned: get cloud server objects");
      CloudSolrServer []cloudSolrServers =
          new CloudSolrServer[iNumConnections];

      // One server per connection. Worker idx always uses server idx, so no two threads in a round
      // share a server.
      for (int idx = 0; idx < cloudSolrServers.length; idx++)
        cloudSolrServers[idx] = getCloudSolrServer(timeout);

      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned invocation " + i);

        int  size = i*iNumConnections;

        if (i == (invokeNum-1))
        {
          int numConns = partitionNum - size;
          if (ms_bDebug)   ms_log.debug("reindexElementsPartitioned: reduce number of connections to ",
              numConns);
          Object []cInvokeArray = new Object[numConns];

          // The first numConns connections are reused, and size tells getElementsFromPG which
          // partition to start from.
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = cArray[j];

          itElemsArray =  getElementsFromPG(indexedKeys, cInvokeArray, size);
        }
        else
        {
          itElemsArray =  getElementsFromPG(indexedKeys, cArray, size);
        }

        if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: generate threads to retrieve elements from iterable array of size " +
            itElemsArray.length);
        Thread []threads = new Thread[itElemsArray.length];
        // A single slot shared by the handlers of all workers in the round. If several workers
        // fail, only the last one to record its error is kept.
        final Throwable[] workerError = new Throwable[1];

        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          Iterator<T> itElems = null;

          itElems = itElemsArray[idx].iterator();

          IndexerWorker<T> indexWorker =
              new IndexerWorker<T>(itElems,
                  idx,
                  cloudSolrServers[idx],
                  this,
                  idxKeys);

          threads[idx] = new Thread(indexWorker, indexWorker.getName());
          threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
          threads[idx].start();

          if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned: start indexer thread " + idx);
        }

        // wait for threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
            threads[idx].join();
        }

        if (workerError[0] != null)
        {
          // A failed round closes every server and raises the worker's error wrapped in
          // OraclePropertyGraphException. No commit is made.
          for (int idx = 0; idx < cloudSolrServers.length; idx++)
            SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);
          throw new OraclePropertyGraphException(workerError[0]);
        }
      }

      for (int idx = 0; idx < cloudSolrServers.length; idx++)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: commit and close cloud solr server ",
            idx);
        // Every server is committed and then closed, after all rounds are done.
        SolrIndexUtils.commitCloudServer(cloudSolrServers[idx],
            this.getIndexParameters().getWriteTimeout());
        SolrIndexUtils.quietlyCloseCloudSolrServer(cloudSolrServers[idx]);

      }

      docs = null;

      m_lock.lock();

      if (this.isUpdatesBatchEmpty() == false)
      {
        if (ms_bDebug)  ms_log.debug("reindexElementsPartitioned: batch is not empty, ",
            "flush updates batch");
        docs = new LinkedList<SolrInputDocument>(m_updateBatch.values());
        m_updateBatch.clear();
      }

      m_lock.unlock();

      // Documents left in the shared batch by the workers are sent here with a null server, after
      // the worker servers have been committed.
      if (docs != null)
        flushUpdatesBatch(null, docs);

      if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned: indexed elements " +
          m_lProcessedDocs);

      if (ms_bShowProgress)  ms_log.info("reindexElementsPartitioned: flush calls " +
          this.lCountFlushs);

      closeConnectionsArray();

    } catch (InterruptedException e) {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    } catch (Exception e)  {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }

  }

  @Override
  public abstract Object [] getConnectionsArray() throws Exception;

  @Override
  public abstract void closeConnectionsArray();

  /**
   * Runs on its own thread and adds the elements from one partition iterator through the shared
   * index. Its copy of the keys is separate from the caller's array. Only its own server and
   * counters are private to it. The update batch it adds into is shared with the other workers.
   */
  protected static class IndexerWorker<T extends Element> implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(IndexerWorker.class);

    private Iterator<T>                   m_iterator = null;
    private SolrAutoIndex<T>              m_index = null;
    private int                           m_indexThread;
    private String []                     m_indexedKeys;
    /**
     * Set when the worker is created, so the first progress interval includes the time spent
     * waiting to start.
     */
    private long                          m_lPrevTime = System.currentTimeMillis();
    private CloudSolrServer               m_cloudSolrServer = null;

    @Override
    public void run()
    {
      int iCount = 0;

      // An exception thrown by add ends the thread. The handler installed in
      // reindexElementsPartitioned then records it.
      while (m_iterator.hasNext())
      {
        T element = m_iterator.next();

        m_index.add(element, m_indexedKeys, m_cloudSolrServer);

        iCount++;

        if (ms_bShowProgress)
        {
          if (iCount % LOG_PROGRESS_COUNT == 0L)
          {
            ms_log.info("["+Thread.currentThread() + "] run: progress to " + iCount + " in (ms) " +
                (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
        }
      }

      if (ms_bShowProgress)  ms_log.info("run [" + m_indexThread + "] : total number of elements " +
          iCount);
    }

    public IndexerWorker(Iterator<T> it,
        int idx, CloudSolrServer cloudSolrServer,
        SolrAutoIndex<T> index,
        String []indexedKeys)
    {
      m_iterator = it;
      m_indexThread = idx;
      m_index = index;
      m_cloudSolrServer = cloudSolrServer;

      if (indexedKeys != null)
      {
        // The keys are copied here, so later changes to the caller's array do not affect this
        // worker. A null array leaves m_indexedKeys null.
        m_indexedKeys = new String[indexedKeys.length];

        for (int i = 0; i < indexedKeys.length; i++)
          m_indexedKeys[i] = indexedKeys[i];
      }
    }

    /**
     * The name becomes the thread name, for example IndexWorker0 for the first worker in each
     * round.
     */
    public String getName()  {  return "IndexWorker"+m_indexThread;  }

  }
}
