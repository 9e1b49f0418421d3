package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.OracleAutoIndex;

import org.apache.lucene.document.Document;

/** Defines the base class for Lucene index of vertices and edges.
 * 
 * 
 */
public abstract class LuceneAutoIndex<T extends Element> extends LuceneIndex<T> implements OracleAutoIndex<T> {
  private static SimpleLog ms_log                        = SimpleLog.getLog(LuceneAutoIndex.class);

  protected final static boolean ms_bShowProgress        = ParametersBase.getInstance().showProgress();
  protected long m_lStartTime;
  protected Object[] m_connectionsAr;

  public LuceneAutoIndex(String indexName, Class<T> indexClass, OraclePropertyGraphBase graph, Parameter<String,Object>[] indexParameters, boolean erase) {

    super(indexName, indexClass, graph, indexParameters, erase);
    if (ms_bDebug) {
      ms_log.debug("constructor: done");
    }
  }

  /**
   * Adds an element to the updates batch. If the updates batch is full, updates the Lucene index
   * @param element: element to add
   * @param indexedKeys: indexed keys
   */
  private final void add(T element, String[] indexedKeys, OracleIndexWriter[] indexWriters) {
    long id = (Long) element.getId(); 
    if (ms_bDebug) {
      ms_log.debug("add(element, keys): started with element ", id);
    }

    // Get the subdirectory where element should be stored
    int indexDir = getSubDirectoryFromID(id);

    if (ms_bDebug) {
      ms_log.debug("add(element, keys): generate document from element data");
    }

    // Add to batch, flush if the batch goes full
    Document doc = getDocumentFromElement(element, indexedKeys);
    if (ms_bDebug) {
      ms_log.debug("add(element, keys): add Element document to index");
    }

    Object[] docs = null;
    if (ms_bDebug) {
      ms_log.debug("add(element, keys): get lock for index ", indexDir);
    }
    // The batch of each subdirectory is guarded by its own lock, so worker threads writing to
    // different subdirectories do not block each other.
    m_locks[indexDir].lock();

    try {
      m_updateBatch[indexDir].put(id, doc);

      if (isUpdatesBatchFull(indexDir)) {
        if (ms_bDebug) {
          ms_log.debug("add(element, keys): batch " + indexDir, " is full, flush add batch");
        }
        // The full batch is copied out and cleared while still holding the lock, so the slow flush
        // below runs unlocked and other threads can keep filling a fresh batch.
        docs = m_updateBatch[indexDir].values().toArray();
        m_updateBatch[indexDir].clear();
      }
      if (ms_bDebug) {
        ms_log.debug("add(element, keys): release lock for index ", indexDir);
      }
    }
    finally {
      if (ms_bDebug) {
        ms_log.debug("add(element, keys): release lock for index ", indexDir);
      }
      m_locks[indexDir].unlock();
    }

    // Incremented outside any lock while several IndexerWorker threads may call add, so the count
    // and the progress messages based on it can be approximate.
    m_lElementsAdded += 1;

    // No lock needed for read only operation
    if (docs != null) {
      if (ms_bDebug) {
        ms_log.debug("add(element, keys): batches is full, flush batch ", indexDir);
      }
      // A cached writer is used only when one exists for this subdirectory; otherwise null is
      // passed and flushUpdatesBatch is left to obtain a writer itself.
      if ((indexWriters != null) && (indexDir < indexWriters.length)) {
        if (ms_bDebug) {
          ms_log.debug("add(element, keys): use cached index writer ", indexDir);
        }
        flushUpdatesBatch(indexDir, docs, indexWriters[indexDir], false);
      }
      else {
        if (ms_bDebug) {
          ms_log.debug("add(element, keys): use temporal index writer ", indexDir);
        }
        flushUpdatesBatch(indexDir, docs, null, false);
      }
    }

    // Progress is logged once every million added elements, measured from the start time set at
    // the beginning of reindexing.
    if (m_lElementsAdded % 1000000 == 0) {
      if (ms_bShowProgress) {
        ms_log.info(m_lElementsAdded + " added to index, time elapsed (ms) " + (System.currentTimeMillis() - m_lStartTime));
      }
    }
  }
  
  public void close() {
    super.close();
    // Close the connections if were open
    if (m_connectionsAr != null) {
      ms_log.debug("close: close connection array if opened");
      closeConnectionsArray();
    }
  }
  
  public boolean containsIndexedKey (String key) {
    return m_opg.getOracleIndexManager().containsIndexedKey(key , getIndexClass());
  }

  /**
   * Generates the document from the element's indexed properties
   * @param element: element to generate the document
   * @return : new document with the information from element
   */
  protected final Document getDocumentFromElement(T element, String[] indexedKeys) {

    ms_log.debug("put: get initial vertex document");
    Document doc = createDocument(element);

    // Add the element properties as key-value pairs
    for (int i = 0; i < indexedKeys.length; i++) {
      String key = indexedKeys[i];
      if (ms_bDebug) {
        ms_log.debug("getDocumentFromElement: add property for key ", key);
      }
      doc = addKeyValuePropertyToDoc(doc, key, element.getProperty(key));
    }
    return doc;
  }

  public abstract Iterable<T> getElementsFromPG();

  public abstract Iterable<T> getElementsFromPG(String key);

  public abstract Iterable<T> getElementsFromPG(String[] indexedKeys);

  public abstract Iterable<T>[] getElementsFromPG(String[] indexedKeys, Object[] cArray, int start);

  public abstract int getPartitionsNumber() ;

  /**
   * Implements the interface getIndexedKeys to return indexed keys
   */
  public final Set<String> getIndexedKeys() {
    ms_log.debug("getIndexedKeys: get keys from the index metadata table");
    List<String> indexedKeys = loadIndexedKeys();
    if (indexedKeys != null) {
      return (new HashSet<String>(indexedKeys));
    }
    return(new HashSet<String>());
  }

  /**
   * Implements the interface getInitialDocument to get initial document
   */
  protected final Document getInitialDocument(T element, int indexDir) {

    Document doc = null;
    Long id = (Long) element.getId();

    // If element is already on the updates batch, rebuild the doc from the batch
    if ((m_updateBatch != null) && (m_updateBatch[indexDir] != null) && (m_updateBatch[indexDir].containsKey(id))) {
      if (ms_bDebug) {
        ms_log.debug("getInitialDocument: element already in batch, retrieve doc from batch");
      }
      // Clone the object just like we get from document store
      return (rebuildDocument(m_updateBatch[indexDir].get(id), m_bUseDatatypes));
    }

    // If the element is not on the updates batch, retrieve doc from index
    if ((doc = getDocumentFromIndexStore(id, indexDir)) == null) {
      if (ms_bDebug) {
        ms_log.debug("getInitialDocument: document not found in index store");
      }
      // Document does not exist, create the doc from element
      Set<String> indexKeysSet = getIndexedKeys();
      String[] indexedKeys = indexKeysSet.toArray(new String[indexKeysSet.size()]);
      return (getDocumentFromElement(element, indexedKeys));
    }
    if (ms_bDebug) {
      ms_log.debug("getInitialDocument: document obtained from index store");
    }
    // Document exists, but is marked as deleted (only on the batch)
    if ((m_delBatch != null) && (m_delBatch[indexDir] != null) && (m_delBatch[indexDir].contains(id))) {
      m_delBatch[indexDir].remove(id);
      return (createDocument(element));
    }
    return (doc);
  }

  /**
   * Implements the interface to index the stored elements
   */
  public final void indexElements() {

    // Get indexed keys
    ms_log.debug("indexElements: get current indexed keys");
    Set<String> keys = getIndexedKeys();
    // Nothing is cleared or reindexed when there are no indexed keys, so an index without keys
    // keeps its current contents.
    if (keys != null && keys.size() > 0) {
      ms_log.debug("indexElements: clear index");
      clearIndex();
      // Index elements from graph using keys
      ms_log.debug("indexElements: reindex elements using all indexed keys");
      reindexElements(keys.toArray(new String[keys.size()]) );
    }
  }
  
  /**
   * Implements the interface to index the stored elements in a partitioned way
   */
  public final void indexElementsPartitioned() {

    // Get indexed keys
    ms_log.debug("indexElements: get current indexed keys");
    Set<String> keys = getIndexedKeys();
    if (keys != null && keys.size() > 0) {
      ms_log.debug("indexElements: clear index");
      clearIndex();
      // Index elements from graph using keys
      ms_log.debug("indexElements: reindex elements using all indexed keys");
      reindexElementsPartitioned(keys.toArray(new String[keys.size()]) );
    }
  }
  
  public List<String> loadIndexedKeys() {
    return m_opg.getOracleIndexManager().getIndexedKeys(getIndexName(), getIndexClass());
  }


  /**
   * Adds the specified key/value pair from element to the Lucene index
   *
   * @param key: key to add to the index
   * @param value: object value associated with key to add to the index
   * @param element: element to index
   */
  public final void put(String key, Object value, T element) {
    put(key, value, element, (OracleIndexWriter[])null);
  }


  /**
   * Adds the specified key/value pair from element to the Lucene index
   *
   * @param key: key to add to the index
   * @param value: object value associated with key to add to the index
   * @param element: element to index
   * @param indexWriters: index writers cache
   */
  public final void put(String key, Object value, T element, OracleIndexWriter[] indexWriters) {

    if (element == null) {
      ms_log.debug("put: element is null, do nothing");
      return;
    }
    if (key == null) {
      ms_log.debug("put: key  is null, do nothing");
      return;
    }
    if (value == null) {
      ms_log.debug("put: element is null, do nothing");
      return;
    }
    // Values are only indexed for keys registered as indexed for this element class; other keys
    // are silently ignored.
    if (!containsIndexedKey(key)) {
      ms_log.debug("put: element is null, do nothing");
      return;
    }
    if (ms_bDebug) {
      ms_log.debug("put: element is an element, update data ", element);
    }

    Long id = (Long) element.getId();

    // Get the subdirectory where element should be stored
    if (ms_bDebug) {
      ms_log.debug("put: get subdirectory where element should be stored");
    }
    int indexDir = getSubDirectoryFromID(id);

    // Get initial document
    if (ms_bDebug) {
      ms_log.debug("put: get initial element document");
    }
    // With datatypes enabled the field name carries the value's datatype, so a value of a
    // different type under the same key goes to a different field and does not replace this one.
    Class dtClass = LuceneIndexUtils.getDatatypeClass(value);
    Document doc = getInitialDocument(element, indexDir);
    String szKey = key;
    if (m_bUseDatatypes) {
      szKey = LuceneIndexUtils.appendDTToKey(szKey, dtClass);
    }

    // If the document already has a field with that name, replace
    if (doc != null && doc.getField(szKey)!= null ) {
      if (ms_bDebug) {
        ms_log.debug("put: remove existing field for key ", key);
      }
      doc.removeField(szKey);
    } 
    // If the document does not exist, initialize the doc
    else 
    if (doc == null) {
      if (ms_bDebug) {
        ms_log.debug("put: initial element document cannot be generated, do nothing");
      }
      // Document does not exist, create the doc from element
      doc = createDocument(element);
    }

    // Update document data
    if (ms_bDebug) {
      ms_log.debug("put: add property to document");
    }
    doc = addKeyValuePropertyToDoc(doc, key, value);

    // Add to batch, flush if the batch goes full
    if (ms_bDebug) {
      ms_log.debug("put: add element document to index");
    }

    Object[] docs = null;
    ReentrantReadWriteLock.WriteLock writeLock = m_locks[indexDir];

    if (ms_bDebug) {
      ms_log.debug("put: get lock for index ", indexDir);
    }
    writeLock.lock();
    try {
      if (ms_bDebug) {
        ms_log.debug("put: added doc to batch ", doc);
      }
      m_updateBatch[indexDir].put(id, doc);

      if (isUpdatesBatchFull(indexDir)) {
        if (ms_bDebug) {
          ms_log.debug("put: batch is full, flush add batch");
        }
        docs = m_updateBatch[indexDir].values().toArray();
        // Unlike add, a new map is installed here instead of clearing the old one; the copied
        // array is independent of the map either way.
        m_updateBatch[indexDir] = new HashMap<Long, Document>();
      }
      if (ms_bDebug) {
        ms_log.debug("put: release lock for index ", indexDir);
      }
    }
    finally {
      if (ms_bDebug) {
        ms_log.debug("put: release lock for index ", indexDir);
      }
      writeLock.unlock();
    }

    // No lock needed for read only operation
    if (docs != null) {
      if (ms_bDebug) {
        ms_log.debug("put: batches is full, flush batch ", indexDir);
      }
      if ((indexWriters != null) && (indexDir < indexWriters.length)) {
        if (ms_bDebug) {
          ms_log.debug("put: use cached index writer ", indexDir);
        }
        flushUpdatesBatch(indexDir, docs, indexWriters[indexDir], false);
      }
      else {
        if (ms_bDebug) {
          ms_log.debug("put: use temporal index writer ", indexDir);
        }
        flushUpdatesBatch(indexDir, docs, null, false);
      }
    }
  }

  /**
   * Implements the interface to re-index the elements for a specified key
   */
  public void reindexElements(String key) {
    if (ms_bDebug) {
      ms_log.debug("reindexElements: started with key ", key);
    }
    reindexElements(new String[] { key });
  }
  
  /**
   * Implements the interface to re-index the elements for a specified key
   */
  public void reindexElementsPartitioned(String key) {
    if (ms_bDebug) {
      ms_log.debug("reindexElementsPartitioned: started with key ", key);
    }
    // This calls reindexElements, which chooses the partitioned or non-partitioned path from the
    // number of connections, so partitioning is not forced here.
    reindexElements(new String[] { key });
  }

  public synchronized void reindexElements() {
    
    if (ms_bDebug) {
      ms_log.debug("reindexElements: started ");
    }
    Set<String> keys = getIndexedKeys();
    reindexElements(keys.toArray(new String[keys.size()]));
  }
  
  public synchronized void reindexElementsPartitioned(){
    Set<String> keys = getIndexedKeys();
    reindexElementsPartitioned(keys.toArray(new String[keys.size()]));
  }
  

  public synchronized void reindexElements(String[] indexedKeys) {
    
    // Partitioned reindexing is used only when more than one connection is configured; with one
    // connection a single thread walks all elements.
    if (getIndexParameters().getNumConnections()> 1){
      ms_log.info("reindexElements: reindex elements using partitioned method");
      reindexElementsPartitioned(indexedKeys);
    } else {
      ms_log.info("reindexElements: reindex elements using no partitioned method");
      reindexElementsNoPartitioned(indexedKeys);
    }
  }


  public synchronized void reindexElementsNoPartitioned(String[] indexedKeys) {
    m_lStartTime        = System.currentTimeMillis();
    try {

      m_lElementsAdded     = 0;
      m_lProcessedDocs     = 0;
      lCountFlushs         = 0;
      ms_log.debug("reindexElementsNoPartitioned: get index writers");
      OracleIndexWriter[] indexWriters = getOracleIndexWriters();

      // Get all the indexed keys
      Set<String> keys = getIndexedKeys();
      // Documents are built from every indexed key of the index, while the elements are selected
      // with the keys passed in.
      String[] idxKeys = keys.toArray(new String[keys.size()]);

      // If delete batch is not empty, flush it before any update
      if (!isDelBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsNoPartitioned: flush delete batch " , "before executing query");
        }
        flushDelBatch(indexWriters, true);
      }
      // Flush the updates batch before starting to insert elements
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsNoPartitioned: flush updates " , "batch before executing query");
        }
        flushUpdatesBatch(true, indexWriters);
      }

      if (ms_bDebug) {
        ms_log.debug("reindexElementsNoPartitioned: get elements ");
      }
      Iterable<T> iterableElems = null;
      Iterator<T> itElems = null;
      // Reindexing stops quietly when there is no iterable or it gives no iterator; index writers
      // opened above are not closed on this path.
      if ( (iterableElems = getElementsFromPG(indexedKeys) ) == null || iterableElems.iterator() == null) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("reindexElementsNoPartitioned: no elements matching key found, ", " do nothing");
        }
        return;
      }
      itElems = iterableElems.iterator();

      int iCount = 0;
      long lPrevTime = System.currentTimeMillis();
      
      while (itElems.hasNext()) {
        T element = itElems.next();

        iCount++;
        if (iCount % 1000000 == 0) {
          if (ms_bShowProgress) {
            ms_log.info("reindexElementsNoPartitioned: progress to " + iCount + " in (ms) " + (System.currentTimeMillis() - lPrevTime));
            lPrevTime = System.currentTimeMillis();
          }
        }

        add(element, idxKeys, indexWriters);
      }
      
      // Flush the updates batch
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsNoPartitioned: flush batches");
        }
        flushUpdatesBatch(true, indexWriters);
      }

      // Close the OracleIndexWriters
      ms_log.debug("reindexElementsNoPartitioned: close index writers");
      // Writers are closed after the final flush, because that flush still uses them.
      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);

      if (ms_bShowProgress) {
        ms_log.info("reindexElementsNoPartitioned: indexed elements " + m_lProcessedDocs);
        ms_log.info("reindexElementsNoPartitioned: flush calls " + lCountFlushs);
      }

    }
    catch (Exception e) {
      ms_log.error("reindexElementsNoPartitioned: reindexing not completed, exception is ", e);
      throw (new OraclePropertyGraphException(e));
    }
  }

  /**
   * Implements the interface to re-index the elements for a specified key
   */
  public void reindexElementsPartitioned(String[] indexedKeys) {
    m_lStartTime        = System.currentTimeMillis();
    // A null key array makes this a no-op, before any counters are reset or connections obtained.
    if (indexedKeys == null) {
      ms_log.debug("reindexElementsPartitioned: indexed keys is null, do nothing");
      return;
    }

    try {
      m_lElementsAdded     = 0;
      m_lProcessedDocs     = 0;
      lCountFlushs         = 0;


      ms_log.debug("reindexElementsPartitioned: get connections array");
      // Connections are closed only after a successful run; on an exception they stay open until
      // close is called.
      Object[] cArray = getConnectionsArray();

      if (ms_bDebug) {
        ms_log.debug("reindexElementsPartitioned: get elements using parallel " , "execution");
      }
      Iterable<T>[] itElemsArray = null;
      Iterator<T> itElems = null;


      // Get all the indexed keys
      Set<String> keys = getIndexedKeys();
      String[] idxKeys = keys.toArray(new String[keys.size()]);

      // Get the number of partitions
      int partitionNum = getPartitionsNumber();

      if (ms_bShowProgress){
        ms_log.info("reindexElementsPartitioned: number of partitions " + partitionNum);
      }
      // The number of threads and iterarators generated will be the number of connections 
      // in the connections array. If the number of partitions is higher 
      // than the number of connections, the function will be called as
      // many times as needed. 
      int iNumConnections = getIndexParameters().getNumConnections();

      // Each invocation covers at most iNumConnections partitions, rounded up so a remainder still
      // gets a pass; e.g. 10 partitions over 4 connections gives 3 invocations covering 4, 4 and 2
      // partitions.
      int invokeNum = (int) Math.ceil( (double)partitionNum/ iNumConnections);
      
      if (ms_bShowProgress) {
        ms_log.info("reindexElementsPartitioned: number of invocations " + invokeNum);
      }
      
      if (ms_bShowProgress && ms_bDebug) {
        ms_log.debug("reindexElementsPartitioned: get Oracle index writers");
      }

      ms_log.debug("reindexElementsPartitioned: get index writers");
      OracleIndexWriter[] indexWriters = getOracleIndexWriters();

      // Get iterators for each partition of vertices
      // Using as many iterators as connections are in the connections array
      for (int i  = 0; i < invokeNum; i++){
        
        if (ms_bShowProgress) {
          ms_log.info("reindexElementsPartitioned invocation " + i);
        }
        // Index of the first partition handed to getElementsFromPG for this invocation; partitions
        // are numbered consecutively across invocations.
        int size = i*iNumConnections;
        if (i == invokeNum - 1) // Last invocation
        {
          // On the last invocation only the remaining partitions are covered, so a shorter
          // connection array is passed; in the 10 over 4 example size is 8 and numConns is 2,
          // taking the first two connections of cArray.
          int numConns = partitionNum - size;
          if (ms_bDebug) {
            ms_log.debug("reindexElementsPartitioned: reduce number of connections to ", numConns);
          }
          Object[] cInvokeArray = new Object[numConns];
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = cArray[j];
          }
          itElemsArray = getElementsFromPG(indexedKeys, cInvokeArray, size);
        } else {
          itElemsArray = getElementsFromPG(indexedKeys, cArray, size);
        }

        if (ms_bDebug) {
          ms_log.debug("reindexElementsPartitioned: generate threads to retrieve elements from iterable array of size " + itElemsArray.length);
        }

        // One thread per returned iterable; all threads share this index object and the same
        // writers, so add must keep batch access under the per-subdirectory lock.
        Thread[] threads = new Thread[itElemsArray.length];
        final Throwable[] workerError = new Throwable[1];
        for (int idx = 0; idx < itElemsArray.length; idx++) {
          itElems = null;
          itElems = itElemsArray[idx].iterator();
          // The worker gets its own copies of the key and writer arrays, but the writer objects
          // themselves are shared among all workers.
          IndexerWorker<T> indexWorker = new IndexerWorker<T>(itElems, idx, this, idxKeys, indexWriters);
          threads[idx] = new Thread(indexWorker, indexWorker.getName());
          threads[idx].setUncaughtExceptionHandler((t, e) -> workerError[0] = e);
          threads[idx].start();
          if (ms_bShowProgress) {
            ms_log.info("reindexElementsPartitioned: start indexer thread " + idx);
          }
        }

        // Wait for threads to finish
        for (int idx = 0; idx < threads.length; idx++) {
          if (threads[idx] != null) {
            threads[idx].join();
          }
        }

        if (workerError[0] != null) {
          LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);
          throw new OraclePropertyGraphException(workerError[0]);
        }
      }
          
      // Flush the updates batch
      if (!isUpdatesBatchEmpty()) {
        if (ms_bDebug) {
          ms_log.debug("reindexElementsPartitioned: flush batches");
        }
        flushUpdatesBatch(true, indexWriters);
      }

      LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);

      if (ms_bShowProgress) {
        ms_log.info("reindexElementsPartitioned: indexed elements " + m_lProcessedDocs);
        ms_log.info("reindexElementsPartitioned: flush calls " + lCountFlushs);
      }

      this.closeConnectionsArray();
    }
    catch (InterruptedException e) {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
    }
    catch (Exception e) {
      ms_log.error("reindexElementsPartitioned: reindexing not completed, exception is ", e);
      e.printStackTrace();
      throw (new OraclePropertyGraphException(e));
    }
  }

  abstract public Object[] getConnectionsArray() throws Exception;

  abstract public void closeConnectionsArray();

  protected static class IndexerWorker <T extends Element> implements Runnable{

    private static SimpleLog ms_log                        = SimpleLog.getLog(IndexerWorker.class);

    private Iterator<T> m_iterator               = null;
    private LuceneAutoIndex<T> m_index           = null;
    private int m_indexThread;
    private String[] m_indexedKeys;
    private long m_lPrevTime = System.currentTimeMillis();
    
    private OracleIndexWriter[] m_indexWriters;

    public void run()
    {
      T element;
      int iCount = 0;
      
      while (m_iterator.hasNext())
      {
        element = m_iterator.next();
        
        iCount++;
        m_index.add(element, m_indexedKeys, m_indexWriters);
        // Per-thread progress is logged every hundred thousand elements, timed from the previous
        // message of the same thread.
        if (iCount % 100000 == 0)
        {
          if (ms_bShowProgress) {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + iCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
        }
      }
      if (ms_bShowProgress) {
        ms_log.info("run [" + m_indexThread + "] : total number of elements " + iCount);
      }
    }

    /**
     * Constructor for indexing vertices or edges
     * @param it iterator for the graph elements
     * @param idx thread number
     * @param index index object pointer
     * @param indexedKeys keys to index
     * @param indexWriters index writers cache
     */
    public IndexerWorker(Iterator<T> it, int idx, LuceneAutoIndex<T> index, String[] indexedKeys, OracleIndexWriter[] indexWriters)
    {
      this.m_iterator          = it;
      this.m_indexThread       = idx;
      this.m_index             = index;
      // With null writers or keys the matching field stays null; add then flushes through a
      // temporary writer, and a null key array fails when the document is built.
      if (indexWriters != null)
      {
        m_indexWriters = new OracleIndexWriter[indexWriters.length];
        for (int i = 0; i < indexWriters.length; i++ )
          m_indexWriters[i] = indexWriters[i];
      }
      if (indexedKeys != null)
      {
        m_indexedKeys = new String[indexedKeys.length];
        for (int i = 0; i < indexedKeys.length; i++ )
          m_indexedKeys[i] = indexedKeys[i];
      }
    }
    
    /**
     * Always true, since workers are only created by auto indexes.
     */
    protected boolean isAutoIndex()
    {
      return true;
    }

    public String getName()
    {
        return "IndexWorker" + m_indexThread;
    }
  }
}
