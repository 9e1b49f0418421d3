package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexException;
import oracle.pg.text.OracleIndexParameters;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FloatField;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexNotFoundException;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherFactory;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;

/**
 * Base Lucene text index over property graph elements. This class is set up to operate in multi-threaded environments.
 *
 * The index is composed of several smaller indices (sub-directories). Each element is assigned to a sub-directory
 * according to a hash of its ID. Updates and deletes are cached per sub-directory and flushed to the index in batches.
 * To remove this index and its components use the '<var>dropIndex</var>' method.
 */
public abstract class LuceneIndex<T extends Element> implements OracleIndex<T>
{
  private static SimpleLog ms_log = SimpleLog.getLog(LuceneIndex.class);                           // Logging component

  protected static final boolean ms_bDebug = ms_log.isDebugEnabled();                              // Set debug state
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();   // Get value of show progress switch 
  protected long                 m_lElementsAdded  = 0;                                            // Counter of elements added to batch
  protected long                 m_lProcessedDocs  = 0;                                            // Counter of documents saved to index
  protected Parameter[]          m_parameters;

  @SuppressWarnings("deprecation")
  protected OracleDirectory       m_directory        = null;
  
  protected long         lCountFlushs       = 0;
  SearcherFactory searchFactory=new SearcherFactory();
  protected int                                        m_iBatchSize;              // Batch size for updates and deletes
  protected Map<Long, Document>[]                      m_updateBatch;              // Document update cache
  protected Vector<Long>[]                     m_delBatch;                // Document delete cache
  private SearcherManager[]                                   m_searcherManagersMap;      // Searcher manager map
  protected ReentrantReadWriteLock.WriteLock[] m_locks;                        // Locks for each partition in index

  
  protected boolean      m_bReadOnly   = false;

  
  // Values for the index
  private final String                                 m_szIndexName;             // Name of the index
  protected Class<T>                                  m_indexClass;              // Type of element defined in this index (EDGE, VERTEX)
  protected OraclePropertyGraphBase                      m_opg;                     // Property Graph instance
  private LuceneParameters              m_indexParameters;
  protected boolean   m_bUseDatatypes;                   //Use datatypes
  
  protected boolean     m_bClosed         = false;           // Verify if the index already closed


  /**
   * 
   * Creates LuceneIndex instance.
   * 
   * @param indexName
   *          Name of the index
   * @param indexClass
   *          Classification of the index (Edge and Vertex)
   * @param oraclePropertyGraph
   *          Property Graph instance
   * @param indexParameters
   *          Index configuration parameters
   * @param clear
   *          If true, clear index before returning
   * 
   */
  public LuceneIndex(String indexName, Class<T> indexClass, OraclePropertyGraphBase oraclePropertyGraph, Parameter[] indexParameters, boolean clear)
  {


    m_szIndexName = indexName;
    m_indexClass = indexClass;
    m_opg = oraclePropertyGraph;
    // The parameters are copied into a new array, so later changes to the caller's array are not
    // seen here.
    m_parameters=new Parameter[indexParameters.length];
    for(int idx=0;idx<indexParameters.length; idx++)
    {
    	m_parameters[idx]=indexParameters[idx];
    }

    m_indexParameters = new LuceneParameters(indexParameters, m_opg);
    // Verify if datatypes used in index
    this.m_bUseDatatypes = getIndexParameters().useDatatypes();

    // Initialize arrays and set values
    m_updateBatch = new HashMap[getIndexParameters().getNumSubDirs()];
    // Delete caches are left null here and created lazily by addToDeleteCache.
    m_delBatch = (Vector<Long>[]) new Vector[getIndexParameters().getNumSubDirs()];
    m_locks = new ReentrantReadWriteLock.WriteLock[getIndexParameters().getNumSubDirs()];
    m_iBatchSize = getIndexParameters().getBatchSize();
    m_bUseDatatypes = getIndexParameters().useDatatypes();

    // Create synchronization elements for caches
    for (int i = 0; i < m_locks.length; i++)
      m_locks[i] = new ReentrantReadWriteLock().writeLock();
    for (int i = 0; i < m_updateBatch.length; i++)
      m_updateBatch[i] = new HashMap<Long, Document>();

    // Clear index if required
    if (clear)
    {
      if (ms_bDebug)
        ms_log.debug("constructor: clear index ", indexName);
      // Clearing opens each partition's writer in CREATE mode, so it needs the locks and update
      // caches set up above.
      clearIndex();
    }
    ms_log.debug("constructor: done");
  }

  @Override
  public OracleIndexParameters getOracleIndexParameters()
  {
    return LuceneIndexParameters.getInstance(getParameters());
  }

  @Override
  public void add(T element)
  {
    add(element, null); 
  }
  protected void add(T element, OracleIndexWriter[] indexWriters)
  {
    if (element == null)
    {
      ms_log.debug("add: element is null, do nothing");
      return;
    }

    Long id = (Long) element.getId();
    
    if (ms_bDebug)
      ms_log.debug("add: started with Element ", id);

    int indexDir = getSubDirectoryFromID(id);

    if (ms_bDebug)
      ms_log.debug("add: generate document from element data");
    // This may be null when the element has no properties with values, and then nothing is
    // cached under the ID.
    Document doc = getDocumentFromElement(element);

    // If any batch is full, flush batch
    Object[] docs = null;
    if (ms_bDebug)
      ms_log.debug("add(element, keys): get lock for index ", indexDir);
    // The per-partition write lock guards only the map mutation and the snapshot. Flushing happens
    // after unlock so other threads can keep adding to this partition while the writer works.
    m_locks[indexDir].lock();
    // A map keyed by element ID means a later add or put of the same element replaces the cached
    // document instead of queuing a duplicate.
    if (doc != null)
      m_updateBatch[indexDir].put(id, doc);
    
    if (isUpdatesBatchFull(indexDir))
    {
      if (ms_bDebug)
        ms_log.debug("add(element, keys): batch " + indexDir, " is full, flush add batch");

      // The batch is snapshotted to an array and cleared under the lock, so each document is
      // handed to exactly one flush.
      docs = m_updateBatch[indexDir].values().toArray();
      m_updateBatch[indexDir].clear();
    }
    if (ms_bDebug)
      ms_log.debug("add(element, keys): release lock for index ", (indexDir));
    m_locks[indexDir].unlock();
    m_lElementsAdded++;

    if (docs != null)
    {
      if (ms_bDebug)
        ms_log.debug("add(element, keys): batches is full, flush batch ", indexDir);
      if (indexWriters != null && indexDir < indexWriters.length)
      flushUpdatesBatch(indexDir, docs, indexWriters[indexDir], false);
      else
        flushUpdatesBatch(indexDir, docs, null, false); // Store in index
    }
  }

  protected void addToDeleteCache(Long id,  int indexDir)
  {

    // The delete caches start out null and are created lazily, per partition.
    if (m_delBatch[indexDir] == null)
    {
      m_delBatch[indexDir] = new Vector<Long>();
    }
    // Duplicate IDs are ignored, so each ID is deleted at most once per batch.
    if ( !m_delBatch[indexDir].contains(id))
    {
      if (ms_bDebug)
        ms_log.debug("addToDeleteCache: add element to delete batch ", id);
      m_delBatch[indexDir].add(id);
    }

    // If delete batch is full, flush
    if(isDelBatchFull(indexDir))
    {
      if (ms_bDebug)
        ms_log.debug("addToDeleteCache: delete batch is full, flush batch ", id);
      // Reaching the batch size triggers a per-partition flush through a temporary writer, with a
      // commit.
      flushDelBatch(indexDir, null, true);
    }
  }

  /**
   * Adds key/pair value to Lucene document with no datatype information.
   * 
   * @param doc
   *          Document to which the key/value pair is to be added
   * @param key
   *          Key to be added
   * @param value
   *          Value corresponding to provided key
   * @param dtValue
   *          Value's datatype
   * 
   * @return Document to save to index repository
   */
  protected Document addKeyValuePropertyToDocNoDatatypes(Document doc, String key, Object value, Class dtValue)
  {
    if (ms_bDebug)
      ms_log.debug("addKeyValuePropertyToDocNoDatatypes: use TextFieldstarted ");
    // Based on key get string representation of object
    String szValue = LuceneIndexUtils.getDatatypePrefix(dtValue) + LuceneIndexUtils.getValueAsString(value);

    // If the value is primitive or string use Textfield
    if (value instanceof String || value instanceof Date || value instanceof Integer || value instanceof Double || value instanceof Float || value instanceof Boolean || value instanceof Long
        || value instanceof Short || value instanceof Byte || value instanceof Character)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDocNoDatatypes: primitive datatype, use TextField");
      doc.add(new TextField(key, szValue, Field.Store.YES));
    }
    // If it is other object use StringField
    else if (value instanceof Serializable || value instanceof SimpleRdfDataWrapper || value instanceof SimpleJsonDataWrapper || value instanceof SimpleSpatialDataWrapper)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDocNoDatatypes: Serializable or ", "Data Wrapper use StringField");

      doc.add(new StringField(key, szValue, Field.Store.YES));

    }
    else
      throw new OraclePropertyGraphException("addKeyValuePropertyToDoc: TODO  unsupported type. " + value.getClass().getName());
    return doc;
  }

  /**
   * Adds key/pair value to Lucene document using datatypes in case of conflicts
   * 
   * @param doc
   *          Document to which the key/value pair is to be added
   * @param key
   *          Key to be added
   * @param value
   *          Value corresponding to provided key
   * @param dtValue
   *          Value's datatype
   * 
   * @return Document to save to index repository
   */
  protected Document addKeyValuePropertyToDocDatatypes(Document doc, String key, Object value, Class dtValue)
  {

    // Append relevant datatype to key
    String szKey = LuceneIndexUtils.appendDTToKey(key, dtValue);

    // Verify which type of value is being passed
    if (value instanceof String)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is String, ", "treat as TextField");
      doc.add(new TextField(szKey, (String) value, Field.Store.YES));
    }
    else if (value instanceof Float)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is float, ", "treat as FloatField");
      doc.add(new FloatField(szKey, ((Float) value).floatValue(), Field.Store.YES));
    }
    else if (value instanceof Integer)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Integer, ", "treat as IntField");
      doc.add(new IntField(szKey, ((Integer) value).intValue(), Field.Store.YES));
    }
    else if (value instanceof Double)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Double,", "treat as DoubleField");
      doc.add(new DoubleField(szKey, ((Double) value).doubleValue(), Field.Store.YES));
    }
    else if (value instanceof Long)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Long,", "treat as LongField");
      doc.add(new LongField(szKey, ((Long) value).longValue(), Field.Store.YES));
    }
    else if (value instanceof Short)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Short,", "treat as IntField");
      doc.add(new IntField(szKey, ((Short) value).intValue(), Field.Store.YES));
    }
    else if (value instanceof Byte)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Byte,", "treat as IntField");
      doc.add(new IntField(szKey, ((Byte) value).intValue(), Field.Store.YES));
    }
    else if (value instanceof Character)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Character,", "treat as StringField");

      doc.add(new StringField(szKey, String.valueOf((Character) value), Field.Store.YES));
    }
    else if (value instanceof Boolean)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is boolean, ", "treat as BooleanField");
      // Booleans are stored as 1 (true) or 0 (false)
      int booleanVal=((Boolean)value)? 1:0;
      doc.add(new IntField(szKey, booleanVal, Field.Store.YES));
    }
    else if (value instanceof Date)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is date, ", "treat as LongField");
      // Dates are stored as epoch milliseconds in a long field.
      long dateTime = ((Date) value).getTime();
      doc.add(new LongField(szKey, dateTime, Field.Store.YES));
    }
    else if (value instanceof Serializable || value instanceof SimpleRdfDataWrapper || value instanceof SimpleJsonDataWrapper || value instanceof SimpleSpatialDataWrapper)
    {

      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDocNoDatatypes: Serializable or ", "Data Wrapper use StringField");
      String szValue = LuceneIndexUtils.getValueAsString(value);
      doc.add(new StringField(szKey, szValue, Field.Store.YES));

    }
    else
      throw new OraclePropertyGraphException("addKeyValuePropertyToDoc: TODO  unsupported type. " + value.getClass().getName());

    return doc;
  }

  protected Document addKeyValuePropertyToDoc(Document doc, String key, Object value)
  {
    // Null values add no field, so a property set to null simply drops out of the index document.
    if (value == null)
    {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: key or value are null,", " do nothing");
      return doc;
    }

    Class dtValue = LuceneIndexUtils.getDatatypeClass(value);

    // If no datatype info is required
    if ( !m_bUseDatatypes)
    {
      return addKeyValuePropertyToDocNoDatatypes(doc, key, value, dtValue);
    }
    return addKeyValuePropertyToDocDatatypes(doc, key, value, dtValue);

  }

  @Override
  public void dropIndex()
  {
    close();
    OracleDirectory.DirectoryType dirType = getOracleDirectory().getDirectoryType();

    // If it is also an FS directory remove files
    if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(dirType))
    {
      ms_log.debug("dropIndex: index directory is a FS Directory");
      deleteExistingDirectories(m_indexParameters.getLocation());
    }

  }

  /**
   * Deletes this index's existing sub-directories from file system; other indexes may share the
   * locations
   * 
   * @param indexLocation
   *          Array of locations where to delete existing directories
   */
  protected void deleteExistingDirectories(String[] indexLocation)
  {
    Set<String> subDirs = new HashSet<String>();
    for (int i = 0; i < getOracleDirectory().size(); i++)
      subDirs.add(getDirectoryName() + i);

    // Iterate over each primary directory
    for (int i = 0; i < indexLocation.length; i++)
    {
      // Get contents of directory
      File dir = new File(indexLocation[i]);

      if (ms_bDebug)
        ms_log.debug("Processing directory ", dir);

      // Get sub-directories
      File[] files = dir.listFiles((d, szName) -> subDirs.contains(szName));
      // If the directory has files (sub-directories) remove each of them
      if (files != null)
      {
        for (int j = 0; j < files.length; j++)
        {

          if (ms_bDebug)
            ms_log.debug("Deleting sub-directory ", files[j]);

          // If a file object is a directory remove recursively
          if (files[j].isDirectory())
            FileUtils.deleteQuietly(files[j]);
          // Else remove file
          else
          {
            boolean fileDeleted = files[j].delete();
            // If file is not deleted throw an exception
            if ( !fileDeleted)
            {
              throw new OraclePropertyGraphException("File not deleted " + files[j]);
            }
          }
        }
      }
    }

  }

  @Override
  public void clearIndex()
  {
    // If no directory is found, do nothing
    if (getOracleDirectory() == null || getOracleDirectory().size() <= 0)
    {
      ms_log.debug("clearIndex: directory is null or empty, do nothing");
      return;
    }

    if (ms_bDebug)
      ms_log.debug("clearIndex: get index writer for directory ");

    List<OracleThread> threads = new ArrayList<OracleThread>();

    // Iterate over each element in directory
    for (int index = 0; index < getOracleDirectory().size(); index++)
    {
      try
      {
        // If sub-directory does not exist, skip it
        if (getOracleDirectory().getSubDirectory(index) != null)
        {
          if (ms_bDebug)
            ms_log.debug("clearIndex: get index writer for directory ", index);
          // Get index writer for current index
          OracleIndexWriter indexWriter = getOracleIndexWriter(index, IndexWriterConfig.OpenMode.CREATE);

          // If we cannot get writer, do nothing. Assume index was created empty
          if (indexWriter == null)
          {
            ms_log.debug("clearIndex: index writer is null, do nothing");
            continue;
          }
          ms_log.debug("clearIndex: create index removal worker");
          // Create thread to execute operation
          OracleIndexRemovalExecuter bu = new OracleIndexRemovalExecuter(indexWriter);
          OracleThread worker = new OracleThread(bu);
          worker.setName(String.valueOf(index));
          threads.add(worker);
          worker.start();

          // Locked update and delete cache for index
          if (ms_bDebug)
            ms_log.debug("clearIndex: release lock for index ", index);
          m_locks[index].lock();

          // Clear caches
          if (ms_bDebug)
            ms_log.debug("clearIndex: clear update batch ", index);
          m_updateBatch[index].clear();

          if (ms_bDebug)
            ms_log.debug("clearIndex: release lock for index ", (index));
          m_locks[index].unlock();
        }
        else if (ms_bDebug)
          ms_log.debug("clearIndex: sub-directory " + index, "not created, skip");

      }
      catch (IOException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("clearIndex: could not clear index " + index + " Exception is ", e);
      }

      // Join each of the threads
      for (int idx = 0; idx < threads.size(); idx++)
      {
        try
        {
          if (threads.get(idx) != null)
            threads.get(idx).join();
        }
        catch (InterruptedException e)
        {
          if (ms_log.isErrorEnabled())
            ms_log.error("clearIndex: could not update directory " + index + " Exception is ", e);
        }
      }

      if (ms_bDebug)
        ms_log.debug("clearIndex: done...");

    }
  }

  @Override
  public void close()
  {
    if (m_bClosed)
    {
      ms_log.debug("close: index already closed, do nothing");
      return;
    }

    // The flag is set before flushing, so a second close during or after this one returns at once.
    m_bClosed = true;
    // Flush del batch before closing
    if ( !isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("close: flush delete batches before closing");
      flushDelBatch(null, true);
    }

    // Flush updates batch before closing
    if ( !isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("close: flush update batches before closing");
      flushUpdatesBatch(true, null);
    }

    // If an index searcher is opened, close it

    if (m_searcherManagersMap != null)
    {
      if (ms_bDebug)
        ms_log.debug("close: index readers opened");
      SearcherManager searcherMgr;
      for (int i = 0; i < m_searcherManagersMap.length; i++)
      {
        searcherMgr = m_searcherManagersMap[i];

        if (searcherMgr != null)
        {
          if (ms_bDebug)
            ms_log.debug("close: closing search manager ", searcherMgr);
          LuceneIndexUtils.quietlyCloseSearcherManager(searcherMgr);
        }
      }

      m_searcherManagersMap = null;
    }

    // If oracle directory allocated, close it
    if (getOracleDirectory() != null)
    {
      if (ms_bDebug)
        ms_log.debug("close: close Oracle Directory");
      getOracleDirectory().close();
    }
  }

  @Override
  public void commit()
  {
    // Flush del batch before committing
    if ( !isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("commit: flush delete batches");
      flushDelBatch(null, true);
    }

    // Flush updates batch before committing
    if ( !isUpdatesBatchEmpty())
    {
      ms_log.debug("commit: flush updates batches");
      flushUpdatesBatch(true, null);
    }
  }

  @Override
  public final long count(String key, Object value)
  {
    return count(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  public final long count(String key, Object value, boolean acceptWildcard)
  {
    // If value passed is not null get its data type
    if (value != null)
    {
      Class dtClass = LuceneIndexUtils.getDatatypeClass(value);
      // A string with wildcards may match values stored under any datatype, so the datatype filter
      // is dropped.
      if (String.class.isAssignableFrom(dtClass) && acceptWildcard)
      {
        ms_log.debug("get: using a string value with no data type specified and wildcards, try all data types");
        dtClass = null;
      }

      return count(key, value, dtClass, acceptWildcard);
    }

    return count(key, null, null, acceptWildcard);
  }

  @Override
  public long count(String key, Object value, Class dtValue, boolean acceptWildcard)
  {
    if (key == null)
    {
      throw new OraclePropertyGraphException("Key cannot be set to null");
    }

    // A null value matches any value, so wildcard mode is forced.
    if (value == null)
      acceptWildcard = true;
    // Flush del batch before committing
    if ( !isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("count: flush delete batch before executing query");
      flushDelBatch(null, true);
    }

    // Flush updates batch before closing
    if ( !isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("count: flush updates batch before executing query");

      flushUpdatesBatch(true, null);
    }

    Query query = null;

    query = getQueryFromKV(key, value, dtValue, acceptWildcard);

    if (ms_bShowProgress)
      ms_log.info("count: run query ", query);

    List<OracleThread> threads = new ArrayList<OracleThread>();
    List<OracleIndexQueryExecuter> executers = new ArrayList<OracleIndexQueryExecuter>();

    // Query each partition
    for (int index = 0; index < getIndexParameters().getNumSubDirs(); index++)
    {
      IndexSearcher indexSearcher = null;
      SearcherManager searcherMgr = null;
      try
      {
        searcherMgr = getOracleSearcherManager(index, true);
        indexSearcher = searcherMgr.acquire();

      }
      catch (IOException e)
      {

        if (ms_log.isErrorEnabled())
          ms_log.error("count: index reader " + index + " cannot be opended. Exception is ", e);

      }
      if (indexSearcher != null)
      {
        if (ms_bDebug)
          ms_log.debug("count: execute query over index ", index);
        // In wildcard mode the collector gets no value or datatype to filter by, so every query
        // hit is counted.
        OracleIndexQueryExecuter qe = new OracleIndexQueryExecuter(indexSearcher, searcherMgr, query, OracleTotalHitsCollector.class, key, acceptWildcard ? null : value, acceptWildcard ? null : dtValue,
            getIndexParameters().useDatatypes());
        OracleThread worker = new OracleThread(qe);
        threads.add(worker);
        executers.add(qe);
        worker.setName(String.valueOf(index));
        worker.start();
        

      }

    }

    for (int idx = 0; idx < threads.size(); idx++)
    {
      try
      {
        if (threads.get(idx) != null)
          threads.get(idx).join();

      }
      catch (InterruptedException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("count: could not join thread " + idx + " Exception is ", e);
      }
    }

    // Get counter of all threads
    long lCount = 0;
    OracleTotalHitsCollector hits = null;
    for (int idx = 0; idx < executers.size(); idx++)
    {
      if (executers.get(idx) != null)
      {
        hits = (OracleTotalHitsCollector) executers.get(idx).getHitsCollector();
        if (hits != null)
        {
          lCount += hits.getTotalHits();
        }
      }
    }

    return lCount;
  }

  protected abstract Document createDocument(T element);
  
  /**
   * Flushes delete cache to index files.
   * 
   * @param indexWriters
   *          Index writers to be used. It is expected that index writers already have a lock
   * @param forceCommit
   *          If true commits before closing process
   */
  protected void flushDelBatch(OracleIndexWriter[] indexWriters, boolean forceCommit)
  {
    if ( (m_delBatch != null) && (m_delBatch.length > 0))
    {
      if (ms_bDebug)
        ms_log.debug("flushDelBatch: iterate over batches");
      // Get batch size
      int iNumConnections = getIndexParameters().getNumConnections();

      // Get number of groups to invoke
      int invokeNum = (int) Math.ceil( ( (double) getIndexParameters().getNumSubDirs() / (double) iNumConnections));

      if (ms_bShowProgress)
        ms_log.debug("flushDelBatch: number of invocations " + invokeNum);

      // Iterate over each batch
      for (int i = 0; i < invokeNum; i++)
      {

        int start = i * iNumConnections;
        int end = (i * iNumConnections) + (iNumConnections);

        // If it is last index to invoke, set end of iteration to maximum of array size
        if (i == (invokeNum - 1))
        {
          // The last group always runs to the end, so it covers any remainder left after whole
          // groups.
          end = (m_delBatch.length);
          if (ms_bDebug)
            ms_log.debug("flushDelBatch: set end to ", end);
        }

        if (ms_bShowProgress)
          ms_log.debug("flushDelBatch: delete batches from " + start + " to " + end);

        List<OracleThread> threads = new ArrayList<OracleThread>();

        // Execute group of updates
        for (int index = start; index < end; index++)
        {
          // If batch is not empty
          if ( (m_delBatch[index] != null) && (m_delBatch[index].size() > 0))
          {

            try
            {

              if (ms_bDebug)
                ms_log.debug("flushDelBatch: get index writer for directory ", (index));

              boolean bTempIndexWriter = false;

              OracleIndexWriter indexWriter = null;
              if(indexWriters != null && index < indexWriters.length)
                 indexWriter = indexWriters[index];
              // Get index writer for current index
              if (indexWriter == null)
              {
                indexWriter = getOracleIndexWriter(index);
                bTempIndexWriter = true;
              }

              // The writer was already set just above, so this retry runs only if that first call
              // returned null.
              if (indexWriter == null)
                try
                {
                indexWriter = getOracleIndexWriter(index);
                bTempIndexWriter = true;
                }
                catch(LockObtainFailedException ex)
                {

                  if (ms_log.isErrorEnabled())
                    ms_log.error("flushUpdatesBatch(int): cannot get write lock,repopulate cache");
                  continue;


                }
              ms_log.debug("flushDelBatch: create index del index worker");
              if (ms_bDebug)
              {
                ms_log.debug("flushUpdateBatch: documents size ", m_delBatch[index].size());
                ms_log.debug("flushUpdateBatch: current batch[ " + index + "] size ", m_delBatch[index].size());
              }
              // Create thread to execute operation
              OracleIndexDocumentRemovalExecuter bu = new OracleIndexDocumentRemovalExecuter(indexWriter, m_delBatch[index], getDocIdentifier(), forceCommit,
                  bTempIndexWriter);
              OracleThread worker = new OracleThread(bu);
              worker.setName(String.valueOf(index));

              // Add thread to object
              threads.add(worker);

              // Start thread to remove documents
              worker.start();

            }
            catch (IOException e)
            {
              if (ms_log.isErrorEnabled())
                ms_log.error("flushDelBatch: could not update directory " + index + " Exception is ", e);
            }
          }
        }

        // Join each of the threads
        for (int idx = 0; idx < threads.size(); idx++)
        {
          try
          {
            threads.get(idx).join();
          }
          catch (InterruptedException e)
          {
            if (ms_log.isErrorEnabled())
              ms_log.error("flushDelBatch: could not update directory, " + idx + ", thread interrupted. Exception is ", e);
          }
        }

        long lCount = 0;

        for (int idx = 0; idx < threads.size(); idx++)
        {
          OracleIndexDocumentRemovalExecuter delEx = (OracleIndexDocumentRemovalExecuter) threads.get(idx).getTarget();
          lCount += delEx.getDocsProcessed();
        }
        ms_log.debug("flushDelBatch: removed elements " + lCount);
      }

      // Every partition's delete list is replaced after the flush, including any whose writer
      // could not be obtained, so those deletes are dropped.
      for (int idx = 0; idx < m_delBatch.length; idx++)
        m_delBatch[idx] = new Vector<Long>();

      if (ms_bDebug)
        ms_log.debug("flushDelBatch: done");
    }
    else if (ms_bDebug)
      ms_log.debug("flushDelBatch: batch is empty, do nothing");

  }

  /**
   * Flushes delete cache of one partition to index files.
   * 
   * @param indexSubDir
   *          Partition whose delete cache is flushed
   * @param indexWriter
   *          Index writer to be used, can be null. If null, a temporal index writer is used
   * @param forceCommit
   *          If true commits before closing process
   */
  private void flushDelBatch(int indexSubDir,OracleIndexWriter indexWriter, boolean forceCommit)
  {
    // If there are elements to be delete in the provided range
    if ( (m_delBatch[indexSubDir] != null) && (m_delBatch[indexSubDir].size() > 0))
    {
      if (getOracleDirectory() != null && indexSubDir <= getOracleDirectory().size())
      {

        if (ms_bDebug)
          ms_log.debug("flushDelBatch(int): get index writer for directory ", (indexSubDir));

        boolean bTempIndexWriter = false;

        // Get index writer for current index
        if (indexWriter == null)
        {
          try
          {
          indexWriter = getOracleIndexWriter(indexSubDir);
          bTempIndexWriter = true;
          }
          catch(LockObtainFailedException ex)
          {
            
            if (ms_log.isErrorEnabled())
            ms_log.error("flushUpdatesBatch(int): cannot get write lock,repopulate cache");
            return;
            
          }
        }

        if (ms_bDebug)
          ms_log.debug("flushDelBatch(int): documents size ", m_delBatch[indexSubDir].size());
        // Remove documents from index
        LuceneAutoIndex.removeFromIndex(indexWriter, m_delBatch[indexSubDir], forceCommit, getDocIdentifier());

        // Clear delete batch
        m_delBatch[indexSubDir].clear();

        if (ms_bDebug)
          ms_log.debug("flushDelBatch(int): current batch[ " + indexSubDir + "] size ", m_delBatch[indexSubDir].size());

        // Close writer if temporal
        if (bTempIndexWriter)
        {
          LuceneIndexUtils.quietlyCloseOracleIndexWriter(indexWriter);
        }

        if (ms_bDebug)
          ms_log.debug("flushDelBatch(int): done");
      }
      else if (ms_bDebug)
        ms_log.error("flushDelBatch(int): Directory cannot be read");

    }
    else if (ms_bDebug)
      ms_log.debug("flushDelBatch(int): batch is empty, do nothing");
  }

  protected void flushUpdatesBatch(boolean forceCommit, OracleIndexWriter[] indexWriters)
  {
    if ( (m_updateBatch != null) && (m_updateBatch.length > 0))
    {
      // If delete batch is not empty, flush the batch
      if ( !isDelBatchEmpty())
        flushDelBatch(indexWriters, forceCommit);

      if (ms_bDebug)
        ms_log.debug("flushUpdatesBatch: iterate over batches");
      int iNumConnections = getIndexParameters().getNumConnections();

      // Get number of groups to invoke
      int invokeNum = (int) Math.ceil( ( (double) getIndexParameters().getNumSubDirs() / (double) iNumConnections));

      if (ms_bShowProgress)
        ms_log.debug("flushUpdates: number of invocations " + invokeNum);

      // Iterate over each batch
      for (int i = 0; i < invokeNum; i++)
      {
        // Determines the index of the groups to invoke
        int start = i * iNumConnections;
        int end = (i * iNumConnections) + (iNumConnections);

        // If it is last index to invoke, set end of iteration to maximum of array size
        if (i == (invokeNum - 1))
        {
          end = (getIndexParameters().getNumSubDirs());
          if (ms_bDebug)
            ms_log.debug("flushUpdatesBatch: set end to ", end);
        }

        if (ms_bShowProgress)
          ms_log.debug("flushUpdatesBatch: update batches from " + start + " to " + end);

        List<OracleThread> threads = new ArrayList<OracleThread>();

        List<OracleIndexUpdateExecuter> executers = new ArrayList<OracleIndexUpdateExecuter>();

        // Iterate over each index
        for (int index = start; index < end; index++)
        {
          // Use first validation to avoid executing a batch for all indices
          if ( (m_updateBatch[index] != null) && (m_updateBatch[index].size() > 0))
          {

            if (ms_bDebug)
              ms_log.debug("flushUpdatesBatch: get cache for directory ", index);

            // Counts flush attempts, not documents.
            lCountFlushs++;

            // Create object required by Lucene to save documents
            Object[] docs = null;

            // Do a global lock
            m_locks[index].lock();

            // Convert objects in map to an objects array
            docs = m_updateBatch[index].values().toArray();

            // Clear map batch list
            m_updateBatch[index].clear();

            // Unlock add cache
            m_locks[index].unlock();

            if (docs != null)
            {

              if (ms_bDebug)
                ms_log.debug("flushUpdatesBatch: get index writer for directory ", (index));

              boolean bTempIndexWriter = false;

              OracleIndexWriter indexWriter = null;
              if(indexWriters != null && index < indexWriters.length)
               indexWriter = indexWriters[index];

              if (indexWriter == null)
              {

                try
                {
                  indexWriter = getOracleIndexWriter(index);
                  bTempIndexWriter = true;
                }
                catch(LockObtainFailedException ex)
                {

                  if (ms_log.isErrorEnabled())
                    ms_log.error("flushUpdatesBatch(int): cannot get write lock,repopulate cache");
                  // When the write lock cannot be had, the documents go back into the cache, where
                  // they are retried on the next flush.
                  repopulateUpdateCache(index, docs);
                  continue;
                
                }
              }
              if (ms_bDebug)
                ms_log.debug("flushUpdateBatch: documents to flush ", docs.length);
              // Create thread to execute operation
              OracleIndexUpdateExecuter bu = new OracleIndexUpdateExecuter(index, indexWriter, docs, getIndexParameters().getAnalyzer(), getDocIdentifier(), forceCommit, bTempIndexWriter);
              OracleThread worker = new OracleThread(bu);

              // Add thread to object
              threads.add(worker);
              executers.add(bu);
              worker.setName(String.valueOf(index));

              // Start thread to add terms
              worker.start();

              if (ms_bShowProgress)
                ms_log.debug("flushUpdatesBatch: started thread " + index);

            }
          }
        }

        // Join each of the threads

        for (int idx = 0; idx < threads.size(); idx++)
        {
          try
          {
            if (threads.get(idx) != null)
              threads.get(idx).join();
          }
          catch (InterruptedException e)
          {
            if (ms_log.isErrorEnabled())
              ms_log.error("flushUpdatesBatch: could not update directory " + idx + " Exception is ", e);
          }
        }

        OracleIndexUpdateExecuter bu;
        // Add up the documents processed by each thread
        for (int idx = 0; idx < executers.size(); idx++)
        {

          bu = executers.get(idx);
          if (ms_bShowProgress)
          {
            ms_log.debug("flushUpdatesBatch : thread " + idx + " updated docs: " + bu.getDocsProcessed()); //  Processed Docs
          }
          if (bu != null)
          {

            // Executers run in their own threads, so the processed-document total is summed here
            // only after all threads have joined.
            m_lProcessedDocs = m_lProcessedDocs + bu.getDocsProcessed();
          }

        }

      }

      if (ms_bDebug)
        ms_log.debug("flushUpdatesBatch: done");
    }
    else if (ms_bDebug)
      ms_log.debug("flushUpdatesBatch: batch is empty, do nothing");
  }

  protected void flushUpdatesBatch(int indexSubDir, Object[] docs, OracleIndexWriter indexWriter, boolean forceCommit)
  {
//If delete batch is not empty, flush the batch
    if ( !isDelBatchEmpty(indexSubDir))
      flushDelBatch(indexSubDir, indexWriter, forceCommit);

    if ( (docs != null) && (docs.length > 0))
    {
        
      lCountFlushs++;

      try
      {
        if (ms_bDebug)
          ms_log.debug("flushUpdatesBatch(int): invoked by thread ", Thread.currentThread().getName());

        if (ms_bDebug)
          ms_log.debug("flushUpdatesBatch(int): get index writer for directory ", (indexSubDir));

        boolean bTempIndexWriter = false;
        // Get index writer for current index
        if (indexWriter == null)
        {
          try
          {
          ms_log.debug("flushUpdatesBatch(int): get temporal index writer");
          indexWriter = getOracleIndexWriter(indexSubDir);
          bTempIndexWriter = true;
          }
          catch(LockObtainFailedException ex)
          {

            if (ms_log.isErrorEnabled())
              ms_log.error("flushUpdatesBatch(int): cannot get write lock,repopulate cache");
            repopulateUpdateCache(indexSubDir, docs);
            return;
          
          }
        }
        if (ms_bDebug)
          ms_log.debug("flushUpdatesBatch(int): documents size ", docs.length);
        // Add documents to batch

        try
        {
          m_lProcessedDocs += saveDocumentsToIndex(indexWriter, docs, getDocIdentifier(), getIndexParameters().getAnalyzer(), forceCommit);
        }
        finally
        {
          // A writer opened for this call is committed and closed here, also when saving fails. A
          // writer passed in by the caller stays open and stays the caller's.
          if (bTempIndexWriter)
          {
            ms_log.debug("flushUpdatesBatch(int): commit and close temporal index writer");
            LuceneIndexUtils.quietlyCloseOracleIndexWriter(indexWriter);
          }
        }
      }
      catch (IOException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("flushUpdatesBatch(int): could not update directory " + indexSubDir + " Exception is ", e);
      }

      if (ms_bDebug)
        ms_log.debug("flushUpdatesBatch(int): done");
    }
    else if (ms_bDebug)
      ms_log.debug("flushUpdatesBatch(index): batch is empty, do nothing");
  }
  


  @Override
  public Parameter<String, Object>[] getParameters()
  {
    if(m_parameters==null)
      return null;

    Parameter<String, Object>[] parameters= new Parameter[m_parameters.length];
    for(int idx=0;idx<m_parameters.length; idx++)
    {
      parameters[idx]=m_parameters[idx];
    }
    return parameters;
  }

  @Override
  public final CloseableIterable<T> get(String key, Object value)
  {
    return get(key, value, ParametersBase.getInstance().getUseWildcards());
  }


  @Override
  public final CloseableIterable<T> get(String key, Object value, boolean acceptWildcard)
  {
    // If value passed is not null get its data type
    if (value != null)
    {
      Class dtClass = LuceneIndexUtils.getDatatypeClass(value);
        if (ms_bDebug )
        {
            ms_log.debug("get: dtClass ", (dtClass) );
            ms_log.debug("get: val ", (value) );
            ms_log.debug("get: val class ", (value.getClass()) );

        }
      if (String.class.isAssignableFrom(dtClass)&& acceptWildcard)
      {
        ms_log.debug("get: using a string value with no data type specified and wildcards, try all data types");
        dtClass = null;
      }

      return get(key, value, dtClass, acceptWildcard);
    }

    return get(key, null,null,acceptWildcard);
  }

  @Override
  public abstract CloseableIterable<T> get(String key, Object value, Class dtValue,  boolean acceptWildcard);
  
  @Override
  public abstract CloseableIterable<T> get(Object id);

  
  @Override
  public abstract CloseableIterable<T>[] getPartitioned(
	        Object[] connections, Object value, int startShardId);

  @Override
  public final CloseableIterable<T>[]  getPartitioned(Object[] connections, String key, Object value, boolean acceptWildcard,int startShardId){
	// If value passed is not null get its data type
	    if (value != null)
	    {
	      Class dtClass = LuceneIndexUtils.getDatatypeClass(value);
	      if (String.class.isAssignableFrom(dtClass)&& acceptWildcard)
	      {
	        ms_log.debug("getPartitioned: using a string value with no data type specified and wildcards, try all data types");
	        dtClass = null;
	      }

	      return getPartitioned(connections, key, value, dtClass,acceptWildcard, startShardId);
	    }

	    return getPartitioned(connections, key, null,null,acceptWildcard,startShardId);
  }
  

  @Override
  public abstract CloseableIterable<T>[] getPartitioned(Object[] connections, String key, Object value, Class dtValue,boolean useWildcards, int startShardId);
  

  public boolean isAutoIndex()
  {
    return false;
  }
  
  
  public SearcherFactory getSearcherFactory()
  {
     return  searchFactory;
  }

  protected OracleHitsCollector getIndexDocumentsByPartition(String key, Object value, Class dtValue, boolean acceptWildcard, Query query, int index, SearcherManager searcherMgr, IndexSearcher indexSearcher) throws IOException
  {
    if (ms_bShowProgress)
      ms_log.debug("getIndexedDocuments(): query is ", query);

    OracleHitsCollector collector = null;

    if (ms_bDebug)
      ms_log.debug("getIndexedDocuments(): index reader docs ", indexSearcher.getIndexReader().numDocs());
    if (ms_bDebug)
      ms_log.debug("getIndexedDocuments(): index reader deleted docs ", indexSearcher.getIndexReader().numDeletedDocs());

    if (ms_bDebug)
      ms_log.debug("getIndexedDocuments(): execute query over index " + index);

    collector = new OracleHitsCollector(indexSearcher, searcherMgr, query, key, acceptWildcard ? null : value, acceptWildcard ? null : dtValue, getIndexParameters().useDatatypes());

    return collector;
  }
  
  @Override
  public int getTotalShards()
  {

    return getIndexParameters().getNumSubDirs();
  }

  @Override
  public String getDocIdentifier()
  {
    // Documents are keyed by this field in every save, delete and lookup.
    return "vid";
  }

  protected Document getDocumentFromElement(T element)
  {

    Document doc = createDocument(element);

    // A null key set gives null rather than a document.
    if (element.getPropertyKeys() == null)
    {
      if (ms_bDebug)
        ms_log.debug("getDocumentFromElement: no keys associated, return null");
      return null;
    }
    Iterator<String> keys = element.getPropertyKeys().iterator();
    Object value = null;
    String key = null;
    long lCount = 0;
    // Add document properties
    while (keys.hasNext())
    {
      key = keys.next();
      value = null;
      if ( (value = element.getProperty(key)) != null)
      {
        if (ms_bDebug)
          ms_log.debug("getDocumentFromElement: add property for key ", key);
        doc = addKeyValuePropertyToDoc(doc, key, value);
        lCount++;
      }
    }

    // A document is returned only if at least one property had a non-null value.
    if (lCount > 0)
      return doc;
    return null;
  }

  protected Document getDocumentFromIndexStore(Long id, int indexSubDir)
  {

    Document doc = null;
    IndexSearcher indexSearcher = null;

    SearcherManager searcherMgr = null;

    try
    {

      if (ms_bDebug)
        ms_log.debug("getDocumentFromIndexStore: get document from vertex id", " if exists");

      // Create query
      Query query = new TermQuery(new Term(getDocIdentifier(), String.valueOf(id)));

      if (ms_bDebug)
        ms_log.debug("getDocumentFromIndexStore: get index reader for directory ", indexSubDir);
      // Get index reader for current index
      searcherMgr = getOracleSearcherManager(indexSubDir, true);

      indexSearcher = searcherMgr.acquire();

      OracleHitsCollector collector = new OracleHitsCollector(indexSearcher, searcherMgr, query, getDocIdentifier(), null, null, getIndexParameters().useDatatypes());

      // Only the first hit is used, since the identifier term should match at most one document.
      if (collector == null || ! collector.hasNext())
      {
        ms_log.debug("getDocumentFromIndexStore: document for element not found ");
        return null;
      }
      doc = collector.next();

      if (doc != null)
      {

        doc = rebuildDocument(doc, getIndexParameters().useDatatypes());

      }

      return doc;

    }
    catch (Exception e)
    {
      ms_log.debug("getDocumentFromIndexStore: error found, exception is ", e);
      e.printStackTrace();
      throw new OraclePropertyGraphException(e);
    }

  }

  @Override
  public final String getGraphName()
  {
    return m_opg.getGraphName();
  }

  @Override
  public final String getDirectoryName()
  {
    StringBuilder sbDirectoryName = new StringBuilder(m_opg.getTextIndexDirectoryPrefix());
    // Directory names encode A/M for auto or manual, then E/V for edge or vertex, then index and
    // graph name. This keeps different indexes over the same graph apart.
    if (isAutoIndex())
      sbDirectoryName.append("A");
    else
      sbDirectoryName.append("M");

    if (Edge.class.isAssignableFrom(getIndexClass()))
      sbDirectoryName.append("E");
    else
      sbDirectoryName.append("V");

    sbDirectoryName.append("_").append(getIndexName()).append("_").append(getGraphName());

    return sbDirectoryName.toString();
  }

  @Override
  public final Class<T> getIndexClass()
  {
    return m_indexClass;
  }

  @Override
  public final String getIndexName()
  {
    return m_szIndexName;
  }

  /**
   * Gets the directory where indices data are loaded.
   * 
   * @param index
   *          Index to use
   * @return Index directory
   */
  public Directory getDirectory(int index)
  {
    // Out-of-range partitions yield null instead of an exception.
    if (index < 0 || index >= getOracleDirectory().size())
    {

      if (ms_log.isDebugEnabled())
        ms_log.debug("index should be bigger than 0 and less than " + getOracleDirectory().size() + " return null");
      return null;
    }
    else
    {
      try
      {
        return getOracleDirectory().getSubDirectory(index);
      }

      catch (IOException e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
  }

  private OracleIndexWriter getIfAvailableOracleIndexWriter(int index,IndexWriterConfig.OpenMode openMode)  throws LockObtainFailedException
  {

    OracleIndexWriter indexWriter = null;
    try
    {
      // Get directory where indices are stored
      Directory directory = getOracleDirectory().getSubDirectory(index);
      // Validate that the directory was properly provided
      if (directory == null)
      {
        throw new OracleIndexException("getIndexWriter: thedirectory cannot be null ");
      }

      if (ms_bDebug)
        ms_log.debug("getOracleIndexWriter: create index writer");

      // Create Oracle index writer
      indexWriter = new OracleIndexWriter(directory, getIndexWriterConfig(openMode), getIndexParameters().getCommitBatchSize());
      // Commits right after opening, so a writer opened in CREATE mode wipes the partition at once
      // and an empty index exists for readers.
      indexWriter.commit();

      return indexWriter;
    } catch(LockObtainFailedException ex){
        // Lock failures are rethrown unchanged so callers can retry. Every other failure is
        // wrapped.
        throw ex;
    }
    catch (Exception e)
    {
      if (ms_log.isErrorEnabled())
        ms_log.error("getOracleIndexWriter: index writer cannot be created, Exception is", e);
      throw new OraclePropertyGraphException(e);
    }
  }

protected OracleMultiHitsCollector getIndexDocuments(String key, Object value, Class dtValue,boolean acceptWildcard,Query query,boolean applyChanges)
  throws IOException
  {
  return getIndexDocuments(key, value, dtValue,acceptWildcard, query, applyChanges, null);
  }

  /**
   * Get index documents applying the provided query over each partition of the index.
   * 
   * @param key
   *          Key to locate
   * @param value
   *          Value to locate, can be null
   * @param dtValue
   *          Datatype for value, can be null
   * @param acceptWildcard
   *          If true, value and datatype are not used to filter the hits
   * @param query
   *          Query to execute
   * @param applyChanges
   *          Apply changes found in cache
   * @param indexWriters
   *          Index writers used to flush the caches, can be null
   * @return Hits Collector with Documents
   * @throws IOException
   */
  protected OracleMultiHitsCollector getIndexDocuments(String key, Object value, Class dtValue, boolean acceptWildcard, Query query, boolean applyChanges, OracleIndexWriter[] indexWriters)
      throws IOException
  { 

    if (ms_bShowProgress)
      ms_log.info("getIndexedDocuments(): query is ", query);

    if (applyChanges)
    {
      // Flush del batch before committing
      if ( !isDelBatchEmpty())
      {
        if (ms_bDebug)
          ms_log.debug("getIndexedDocuments(): flush delete batch before executing query");
        flushDelBatch(indexWriters,true);
      }

      // Flush updates batch before closing
      if ( !isUpdatesBatchEmpty())
      {
        ms_log.debug("getIndexedDocuments(): flush updates batch before executing query");
        flushUpdatesBatch(true,indexWriters);
      }
    }

    int totalShards=getTotalShards();
    
    OracleHitsCollector[] hits = new OracleHitsCollector[totalShards];

    // For each sub-index search over defined documents
    for (int index = 0; index < totalShards; index++)
    {
      IndexSearcher indexSearcher = null;
      SearcherManager searcherMgr = null;

      // Get index reader associated with this index
      try
      {
        searcherMgr = getOracleSearcherManager(index, true);

        indexSearcher = searcherMgr.acquire();
      }
      catch (IOException e)
      {

        if (ms_log.isErrorEnabled())
          ms_log.error("getIndexedDocuments(): index reader " + index + " cannot be opended. Exception is ", e);
        throw new OraclePropertyGraphException(e);
      }

      if (ms_bDebug)
        ms_log.debug("getIndexedDocuments(): index reader docs ", indexSearcher.getIndexReader().numDocs());
      if (ms_bDebug)
        ms_log.debug("getIndexedDocuments(): index reader deleted docs ", indexSearcher.getIndexReader().numDeletedDocs());

      
      if (ms_bDebug)
        ms_log.debug("getIndexedDocuments(): execute query over index " + index);

      hits[index] = getIndexDocumentsByPartition(key,value,dtValue,acceptWildcard,query,
                                                 index,searcherMgr,indexSearcher);
    }

    // Create collector holding all document hits
    return new OracleMultiHitsCollector(hits);
  }

  private IndexWriterConfig getIndexWriterConfig(IndexWriterConfig.OpenMode openMode)
  {
    IndexWriterConfig indexWriterConfig = new IndexWriterConfig(getIndexParameters().getVersion(), getIndexParameters().getAnalyzer());
    if (ms_bDebug)
    {
      ms_log.debug("getIndexWriterConfig: open mode is ", openMode);
    }

    indexWriterConfig.setOpenMode(openMode);
    
    // The RAM buffer scales with the maximum heap in MB but is clamped to the range [512, 700]. A
    // 256 MB heap gives 512, a 4 GB heap gives 700.
    double heapHint = Runtime.getRuntime().maxMemory() / 1048576.0;

    // If less than 512Mb, use 512Mb
    double result = Math.max(512.0, heapHint);

    // Cap at 700
    final double bufferSize = Math.min(result, 700.0);

    indexWriterConfig.setRAMBufferSizeMB(bufferSize);

    if (ms_bDebug && ms_bShowProgress)
    {
      ms_log.debug("getIndexWriterConfig: RAM buffer set to (MB) ", bufferSize);
    }
    return indexWriterConfig;
  }

  protected Document getInitialDocument(T element, int indexDir)
  {
    Document doc = null;
    Long id = (Long) element.getId();

    // If the update batch contains the element use that document
    if ( (m_updateBatch != null) && (m_updateBatch[indexDir] != null) && (m_updateBatch[indexDir].containsKey(id)))
    {
      if (ms_bDebug)
        ms_log.debug("getInitialDocument: element already in batch, retrieve doc from batch");
      // A document taken from the cache is rebuilt before it is reused, so field edits do not
      // touch the cached instance directly.
      return rebuildDocument(m_updateBatch[indexDir].get(id), m_bUseDatatypes);
    }

    // Else, get document
    if ( (doc = getDocumentFromIndexStore(id, indexDir)) == null)
    {
      if (ms_bDebug)
        ms_log.debug("getInitialDocument: document not found in index store");
      return createDocument(element);
    }
    if (ms_bDebug)
      ms_log.debug("getInitialDocument: document obtained from index store");

    // If the document is inside the delete batch, remove it from batch
    // else return the document found.
    if ( (m_delBatch != null) && (m_delBatch[indexDir] != null) && (m_delBatch[indexDir].contains(id)))
    {
      m_delBatch[indexDir].remove(id);
      return createDocument(element);
    }
    return doc;
  }

  /**
   * Gets Oracle Directory object related to this instance. The Oracle Directory holds the directories where indices are stored. If none exists yet, this method creates one for file
   * system directory types.
   * 
   * @return OracleDirectory object
   */
  @SuppressWarnings("deprecation")
public OracleDirectory getOracleDirectory()
  {

    // The directory is created lazily and only for file-system types. For any other type, or when
    // creation fails, this returns null.
    if (m_directory == null)
    {
      // Depending on directory type, generate directory
      OracleDirectory.DirectoryType dirType = getIndexParameters().getDirectoryType();

      int dop = getIndexParameters().getNumSubDirs();

      if (ms_bShowProgress)
        ms_log.debug("getOracleDirectory: number of subdirectires " + dop);
      try
      {
        if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(dirType))
        {
          ms_log.debug("getOracleDirectory: use Lucene FS Directory");

          // Get array of locations
          String[] location = getIndexParameters().getLocation();

          // Get directory from file system
          m_directory = OracleDirectory.getFSOracleDirectory(getDirectoryName(), location, dop);
        }
      }
      catch (OracleIndexException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("getOracleDirectory: directory cannot be created, Exception is ", e);
        return null;

      }
    }

    return m_directory;
  }
  protected OracleIndexWriter[] getOracleIndexWriters()
  {

    OracleIndexWriter[] indexWriters= new OracleIndexWriter[getIndexParameters().getNumSubDirs()];
    for(int i=0;i<indexWriters.length;i++)
    {
      try
      {
        indexWriters[i]=this.getOracleIndexWriter(i);
      }
      catch(LockObtainFailedException ex)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("getOracleIndexWriter: lock cannot be obtained, opening index in read-only mode");
        indexWriters[i]=null;

      }
    }
    return indexWriters;
  }

  /**
   * Gets the index writer to operate over the index.
   * 
   * @param index
   *          Index partition to retrieve
   * @return Oracle Index Writer
   * 
   * @see OracleIndexWriter
   */
  private OracleIndexWriter getOracleIndexWriter(int index) throws LockObtainFailedException
  {

    
    return getOracleIndexWriter(index, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
  }

  
  private OracleIndexWriter getOracleIndexWriter(int index,IndexWriterConfig.OpenMode openMode)
  {
    OracleIndexWriter indexWriter = null;
    
    
    // Retries lock acquisition in a busy loop, with no pause, until it succeeds or the write
    // timeout in milliseconds has passed since this start time.
    long lStartTime = System.currentTimeMillis();
    // Retry until the write lock is obtained or the write timeout is exceeded
    while (true)
      {
    
        try
        {
          indexWriter = getIfAvailableOracleIndexWriter(index, openMode);
          break;
        }
        catch (LockObtainFailedException e ){
          
          if((System.currentTimeMillis() - lStartTime) >= (getIndexParameters().getWriteTimeout()))
            throw new OraclePropertyGraphException("Time out to get write lock exceeded.",e);
          
          if((System.currentTimeMillis() - lStartTime) >= (getIndexParameters().getWriteTimeout()))
            throw new OraclePropertyGraphException("Time out to get write lock exceeded.");
          
        }
    
      }
    
    return indexWriter;
  }

  /**
   * Gets the searcher manager to operate over the index, without using the cache.
   * 
   * @param index
   *          Index partition to retrieve
   * @return Searcher manager
   */
  public SearcherManager getOracleSearcherManager(int index) throws IOException
  {
    
    
     return getOracleSearcherManager(index, false);
  }
  
  /**
   * Gets the searcher manager to operate over the index.
   * 
   * @param index
   *          Index partition to retrieve
   * @param useCache
   *          If true, a cached searcher manager is returned when available
   * @return Searcher manager
   */
  public SearcherManager getOracleSearcherManager(int index, boolean useCache)  throws IOException
  {

    SearcherManager searcherMgr=getOracleSearcherManagerFromCache(index);
    
    // A cached manager is refreshed whenever it is looked up, even if useCache is false, in which
    // case a new one replaces the cache entry.
    if (searcherMgr!=null && useCache)
    {
      if (ms_bDebug)
        ms_log.debug("getOracleSearcherManager: searcher manager found in cache, return");
      return searcherMgr;
    }

    if (ms_bDebug)
      ms_log.debug("getOracleSearcherManager: get search manager for directory ", index);
    //check if index is withinrange
    if (index >= 0 && index < getTotalShards())
    {
      try
      {
        // Create searcher manager over sub-directory
        ms_log.debug("getSearcherManager: get index reader from directory");
        searcherMgr = new SearcherManager( getOracleDirectory().getSubDirectory(index), searchFactory);
        
        if (searcherMgr != null)
        {
          if(m_searcherManagersMap==null)
              m_searcherManagersMap=new SearcherManager[getIndexParameters().getNumSubDirs()];
          // The cache array is created lazily on first use. A new manager overwrites the old entry
          // without closing it.
          m_searcherManagersMap[index] = searcherMgr;
        }
        return searcherMgr;
      } 
      catch (IndexNotFoundException e)
      {
        throw e;
      }
      catch (IOException e)
      {
        ms_log.error("getLuceneIndexReader: The index reader cannot be created Error is " + e);

        throw new OraclePropertyGraphException(e);
      }
    }
    else
    {
      ms_log.debug("getOracleSearcherManager: index " + index + " out of bounds, return null");
      return null;

    }
  }

  private SearcherManager getOracleSearcherManagerFromCache(int index)
      throws OracleIndexException
  {

    if (ms_bDebug)
      ms_log.debug("getOracleSearcherManagerFromCache: started, open index", " writer for " + index);

    if (m_searcherManagersMap != null && index >=0 && index<m_searcherManagersMap.length && m_searcherManagersMap[index] != null)
    {
      if (ms_bDebug)
        ms_log.debug("getOracleSearcherManagerFromCache: searcher manager in cache");
      // Verify if the reader is up to date

      try
      {
        m_searcherManagersMap[index].maybeRefresh();

      }
      catch (IOException e)
      {
        if (ms_log.isErrorEnabled())
          ms_log.error("getOracleSearcherManagerFromCache: cannot refresh index " + index + ". Exception is " + e);

      }
      return m_searcherManagersMap[index];

    }

    if (ms_bDebug)
      ms_log.debug("getOracleSearcherManagerFromCache: searcher manager not in cache");
    return null;

  }

  /**
   * Gets Query object from provided values.
   * 
   * @param field
   *          Field to Query
   * @param value
   *          Value to locate
   * @param dtValue
   *          Datatype class of value
   * @param useWildCards
   *          Use wildcards
   * @return Query object
   */
  protected Query getQueryFromKV(String field, Object value, Class dtValue, boolean useWildCards)
  {
    boolean bUseDatatypes = getIndexParameters().useDatatypes();

    // "*" is handled like a null value and turned into a match-all-values query.
    if (value != null && !value.equals("*"))
    {

      // If key corresponds to an identifier or edge parameter
      if ("vid".equals(field) || "eid".equals(field) || "el".equals(field) || "svid".equals(field) || "dvid".equals(field))
      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromKV: key is identifier or edge parameters");
        if ( !useWildCards)
        {
          // Build query with exact match instance. Look for exact document
          ms_log.debug("getQueryFromKV: no wildcards used, use term query");
          return new TermQuery(new Term(field, value.toString()));
        }
        else
        {
          ms_log.debug("getQueryFromKV: wildcards used, parse query");
          return LuceneIndexUtils.parseQuery(field, value.toString(), dtValue, getIndexParameters());
        }
      }

      // If no datatype info is required
      if ( !bUseDatatypes)
      {
        if (ms_bDebug)
          ms_log.debug("getQueryFromKV: no datatypes used in index");

        if ( ! (value instanceof String))
          return LuceneIndexUtils.getQueryNoDatatypes(field, value, dtValue, useWildCards, getIndexParameters());
        else
          return LuceneIndexUtils.getQueryFromStringNoDatatypes(field, (String) value, dtValue, useWildCards, getIndexParameters());
      }
      // Else if datatype annotations should be used
      if (ms_bDebug)
        ms_log.debug("getQueryFromKV: datatypes used in index");
      if ( ! (value instanceof String))
        return LuceneIndexUtils.getQueryUsingDatatypes(field, value, dtValue, useWildCards, getIndexParameters());
      return LuceneIndexUtils.getQueryFromStringUsingDatatype(field, (String) value, dtValue, useWildCards, getIndexParameters());
    }

    if (ms_bDebug)
      ms_log.debug("getQueryFromKV: value is null");

    if (bUseDatatypes)
    {
      return LuceneIndexUtils.getQueryFromStringUsingDatatype(field, "*", null, useWildCards, getIndexParameters());
    } 
    else
      return LuceneIndexUtils.getQueryFromStringNoDatatypes(field, "*", null, useWildCards, getIndexParameters());
  }

public LuceneParameters getIndexParameters() { 
   return m_indexParameters;
}


  /**
   * Gets the bucket ID associated with element being processed. Using this ID, we locate a sub-directory where element will be loaded.
   * 
   * @param elementId
   *          Element ID being processed
   * @return Directory (bucket) where the element should be stored
   */
  protected int getSubDirectoryFromID(Long elementId)
  {

    // With zero or one sub-directory every element lands in bucket 0 and no hashing is done.
    if (getIndexParameters().getNumSubDirs() <= 1)
    {
      if (ms_bDebug)
        ms_log.debug("getSubDirectoryFromID: dop is <= 1, use first sub-directory");
      return 0;
    }

    if (ms_bDebug)
      ms_log.debug("getSubDirectoryFromID: get ID as string");

    String eId = elementId.toString();

    if (ms_bDebug)
      ms_log.debug("getSubDirectoryFromID: get hash ID from ID");

    // hash64 result is made non-negative before the modulo so the bucket lies in [0, numSubDirs).
    // Math.abs of Long.MIN_VALUE stays negative, so that single hash value would give a negative
    // bucket. With 4 sub-directories, a hash of 10 maps to bucket 2.
    long hashId = Math.abs(LuceneIndexUtils.hash64(eId, 0, eId.length(), 0));

    if (ms_bDebug)
      ms_log.debug("getSubDirectoryFromID: get sub-directory from hash ID");
    // The same ID always maps to the same bucket, so the update cache, delete cache, lock and
    // writer for an element are always picked by this value.
    return ( (int) (hashId % getIndexParameters().getNumSubDirs()));
  }

  @Override
  public boolean isDelBatchEmpty()
  {

    if (m_delBatch != null)
      for (int i = 0; i < m_delBatch.length; i++)
        if ( !isDelBatchEmpty(i))
          return false;
    return true;
  }


  protected boolean isDelBatchEmpty(int index)
  {
    if ( (m_delBatch[index] != null) && (m_delBatch[index].size() > 0))
    {
      return false;
    }
    return true;
  }

  @Override
  public boolean isDelBatchFull()
  {
    if (m_delBatch != null)
    {
      for (int i = 0; i < m_delBatch.length; i++)
        if (isDelBatchFull(i))
          return true;
    }
    return false;
  }

  protected boolean isDelBatchFull(int index)
  {
    // A null delete cache counts as full here, while isDelBatchEmpty treats null as empty. Callers
    // create the list before asking.
    if ( (m_delBatch[index] != null) && (m_delBatch[index].size() < getIndexParameters().getBatchSize()))
    {
      return false;
    }
    return true;
  }

  /**
   * Confirms if this index has updates to be flushed to index component
   * @return True if all partitions on index are empty, false otherwise
   */
  @Override
  public boolean isUpdatesBatchEmpty()
  {
    if (m_updateBatch != null)
    {
      for (int i = 0; i < m_updateBatch.length; i++)
      {
        if ( !isUpdatesBatchEmpty(i))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Confirms if a partition has updates to be flushed to index component
   * @param index
   * @return True if the partition is empty, false otherwise
   */
  protected boolean isUpdatesBatchEmpty(int index)
  {

    if ( (m_updateBatch[index] != null) && (m_updateBatch[index].size() > 0))
    {
      return false;
    }
    return true;
  }

  /**
   * Confirms if this index has updates to be flushed to index component
   * @return True if any index partition is full
   */
  @Override
  public boolean isUpdatesBatchFull()
  {
    if (m_updateBatch != null)
    {
      for (int i = 0; i < m_updateBatch.length; i++)
        if (isUpdatesBatchFull(i))
          return true;
    }
    return false;
  }

  /**
   * Confirms if a partition has reached the batch size
   * @param index
   * @return True if the partition is full, false otherwise
   */
  protected boolean isUpdatesBatchFull(int index)
  {
    if ( (m_updateBatch[index] != null) && (m_updateBatch[index].size() >= m_iBatchSize))
    {
      return true;
    }
    return false;
  }
  

  @Override
  public void put(String key, Object value, T element)
  {
    put(key, value, element, null);
  }

  public void put(String key, Object value, T element, OracleIndexWriter[] indexWriters)
  {

    Document doc = null;
    Long id = null;

    // If no element is provided, do nothing
    if (element == null)
    {
      ms_log.debug("put: element is null, do nothing");
      return;
    }

    if (ms_bDebug)
      ms_log.debug("put: element is an vertex, update data ", element);

    id = (Long) element.getId();

    ms_log.debug("put: get subdirectory where vertex should be stored");
    int indexDir = getSubDirectoryFromID(id);

    ms_log.debug("put: get initial vertex document");
    // Get an initial document, this could be in batch or index store
    doc = getInitialDocument(element, indexDir);

    Class dtValue = LuceneIndexUtils.getDatatypeClass(value);

    String szKey = key;

    if (m_bUseDatatypes)
      szKey = LuceneIndexUtils.appendDTToKey(szKey, dtValue);

    if (doc == null)
    {
      if (ms_bDebug)
        ms_log.debug("put: initial vertex document cannot be generated, ", " create from scratch");
      doc = createDocument(element);
    }
    else
      doc.removeField(szKey);

    ms_log.debug("put: add property to document");
    // Store/overwrite new key value to document
    doc = addKeyValuePropertyToDoc(doc, key, value);

    // If any batch is full, flush batch
    Object[] docs = null;

    // Lock cache
    if (ms_bDebug)
      ms_log.debug("put: get lock for index ", indexDir);

    m_locks[indexDir].lock();

    if (ms_bDebug)
      ms_log.debug("put: added doc to batch ", doc);

    // Add document to cache
    m_updateBatch[indexDir].put(id, doc);

    if (isUpdatesBatchFull(indexDir))
    {
      if (ms_bDebug)
        ms_log.debug("put: batch is full, flush updates batch");

      // Here a fresh map replaces the full one instead of clearing it, so the array snapshot keeps
      // no tie to the live cache.
      docs = m_updateBatch[indexDir].values().toArray();

      // Clear cache
      m_updateBatch[indexDir] = new HashMap<Long, Document>();
    }

    // Unlock cache
    if (ms_bDebug)
      ms_log.debug("put: release lock for index ", indexDir);
    m_locks[indexDir].unlock();

    // If batches is full, flush to index
    if (docs != null)
    {
      if (ms_bDebug)
        ms_log.debug("put: batches is full, flush batch ", indexDir);

      if (indexWriters != null && indexDir < indexWriters.length)
      	flushUpdatesBatch(indexDir, docs, indexWriters[indexDir], true);
        else
      flushUpdatesBatch(indexDir, docs,null, true); // Use a temporal index writer
    }
  }

  @Override
  public final CloseableIterable<T> query(String key, Object value)
  {
    return query(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  public final CloseableIterable<T> query(String key, Object value, boolean useWildcards)
  {
    return get(key, value, useWildcards);
  }

  protected abstract Document rebuildDocument(Document doc, boolean useDatatypes);

  /**
   * Tells whether a document holds no property, only the identifier, label and end vertices that
   * createDocument writes
   */
  private boolean hasNoProperties(Document doc)
  {
    for (IndexableField field : doc.getFields())
    {
      String szName = field.name();
      if ( !getDocIdentifier().equals(szName) && !"vl".equals(szName) && !"el".equals(szName) &&
           !"svid".equals(szName) && !"dvid".equals(szName))
        return false;
    }
    return true;
  }

  @Override
  public void removeAll(String key)
  {

    OracleIndexWriter[] indexWriters = getOracleIndexWriters();

    removeAll(key, indexWriters);
    // Writers opened here are closed here. Partitions whose lock could not be had are null and
    // fall back to temporary writers.
    LuceneIndexUtils.quietlyCloseOracleIndexWriters(indexWriters);

  }

  public void removeAll(String key, OracleIndexWriter[] indexWriters)
  {

    if (ms_bDebug)
      ms_log.debug("removeAll: started with key ", key);

    //Remove elements matching key (and any value)
    remove(key, null, null, indexWriters);


    // Flush del batch before committing
    if ( !isDelBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("removeAll: flush del batches");
      flushDelBatch(indexWriters, true);
    }

    // Flush updates batch before committing
    if ( !isUpdatesBatchEmpty())
    {
      if (ms_bDebug)
        ms_log.debug("removeAll: flush update batches");
      flushUpdatesBatch(true, indexWriters);
    }

    if (ms_bDebug)
      ms_log.debug("removeAll: done");

  }

  @Override
  public void remove(T element)
  {
    // If no element is provided, do nothing
    if (element == null)
    {
      ms_log.debug("remove: element is null, do nothing");
      return;
    }

    long id = (Long) element.getId();

    if (ms_bDebug)
      ms_log.debug("remove: get subdirectory for element ", id);

    int indexDir = getSubDirectoryFromID(id);

    removeIfExists(id, indexDir);

  }

  @Override
  public void remove(String key, Object value, T element)
  {
    remove(key, value, element, null);
  }

  public void remove(String key, Object value, T element, OracleIndexWriter[] indexWriters)
  {

    if (value != null)
      remove(key, value, LuceneIndexUtils.getDatatypeClass(value), element, indexWriters);
    else
    {
      // With no value, removal is repeated once per known datatype, because with datatypes on the
      // key carries a per-type suffix.
      for (Class dtClass : m_dtValues)
      {
        if (ms_bDebug)
          ms_log.debug("remove: remove all elements with " + dtClass + " datatype value");
        remove(key, null, dtClass, element, indexWriters);
      }
    }
  }

  public void remove(String key, Object value, Class dtValue, T element, OracleIndexWriter[] indexWriters)
  {

    Long id = null;

    if (ms_bDebug)
      ms_log.debug("remove: element is an element, get id");

    int indexDir = -1;
    if (element != null)
    {
      id = (Long) element.getId();
      indexDir = getSubDirectoryFromID(id);
    }

    if (ms_bDebug)
      ms_log.debug("remove: get sub-directory where the element is stored");

    // Search term
    String szKey = key;
    String szValue = LuceneIndexUtils.getValueAsString(value);

    if (getIndexParameters().useDatatypes())
      szKey = LuceneIndexUtils.appendDTToKey(key, dtValue);
    else
    {
      // If datatypes are not being used, append prefix to value
      if (szValue != null)
        szValue = LuceneIndexUtils.getDatatypePrefix(dtValue) + szValue;

    }

    Document doc = null;
    // Verify if document with provided ID is in update cache. If so remove properties and its relevant parameters
    if ( (id != null) && (m_updateBatch != null) && (m_updateBatch[indexDir] != null) && (m_updateBatch[indexDir].containsKey(id)))
    {
      if (ms_bDebug)
        ms_log.debug("remove: get latest document from batch");
      doc = rebuildDocument(m_updateBatch[indexDir].get(id), m_bUseDatatypes);

      // With a null value any value under the key matches. Otherwise the stored string must equal
      // the value in its indexed form, which carries the datatype prefix when datatypes are off.
      if ( (doc.getField(szKey) != null) && ( (value == null || doc.getField(szKey).stringValue().equals(szValue))))
      {
        if (ms_bDebug)
          ms_log.debug("remove: document contains key with specified value, ", "remove key");
        doc.removeField(szKey);

        // Verify if document has any index properties. If not, remove it from update cache
        if (hasNoProperties(doc))
        {
          if (ms_bDebug)
            ms_log.debug("remove: document has no more key/value pairs, remove ", "from index");

          // Lock update cache
          if (ms_bDebug)
            ms_log.debug("remove: get lock for index ", indexDir);
          m_locks[indexDir].lock();

          if (ms_bDebug)
            ms_log.debug("remove: document has no more key/value pairs, remove ", "from index");

          // The rebuilt copy was edited, not the cached one, so the cache entry is dropped here and
          // a delete is queued for any copy already flushed.
          m_updateBatch[indexDir].remove(id);

          // Unlock update cache
          if (ms_bDebug)
            ms_log.debug("remove: remove lock for index ", indexDir);
          m_locks[indexDir].unlock();
          addToDeleteCache(id, indexDir);
        }
        else
        {
          m_locks[indexDir].lock();
          m_updateBatch[indexDir].put(id, doc);
          m_locks[indexDir].unlock();
        }
      }
    }
    // Else build query and delete documents
    else
    {
      try
      {
        if (ms_bDebug)
          ms_log.debug("remove: get documents from index matching the specified", " key/value");

        Query query = null;
        // If value is not null, use an exact search
        if (value != null)
          query = getQueryFromKV(key, value, dtValue, false);
        // Else use a wildcard search
        else
          query = getQueryFromKV(key, value, dtValue, true);

        // Add key/value information
        BooleanQuery bQuery = new BooleanQuery();
        bQuery.add(query, BooleanClause.Occur.MUST);

        // Search by ID if exists
        if (id != null)
        {
          if (ms_bDebug)
            ms_log.debug("remove: add id to query");
          bQuery.add(new TermQuery(new Term(getDocIdentifier(), id.toString())), BooleanClause.Occur.MUST);
        }

        if (ms_bDebug)
          ms_log.debug("remove: delete query " + bQuery);
        if (ms_bShowProgress)
          ms_log.debug("remove: delete query " + bQuery);

          // Get documents from search
          OracleMultiHitsCollector docs = getIndexDocuments(key, null, dtValue, false,bQuery, true, indexWriters);

          if (ms_bDebug)
            ms_log.debug("remove: iterate over elements and remove key/value");

          // For each result get list of element's properties
          while (docs.hasNext())
          {
            doc = rebuildDocument(docs.next(),m_bUseDatatypes);

            //Get ID of related element
            Long eId = Long.parseLong(doc.getField(getDocIdentifier()).stringValue());

          if (ms_bShowProgress)
            ms_log.debug("remove: document found, " + doc);

          indexDir = getSubDirectoryFromID(eId);

          if (ms_bDebug)
            ms_log.debug("remove: handle document ", doc);

          // Verify if document with provided ID is in update cache. If so remove properties and its relevant parameters
          if ( (eId != null) && (m_updateBatch != null) && (m_updateBatch[indexDir] != null) && (m_updateBatch[indexDir].containsKey(eId)))
          {
            if (ms_bDebug)
              ms_log.debug("remove: get latest document from update batch");
            // A pending cached version takes precedence over the indexed one, since it is newer.
            doc = m_updateBatch[indexDir].get(eId);
          }

          // If doc does not contains the value that should be removed do nothing
          if ( (doc != null) && (doc.getField(szKey) != null) && (value == null || doc.getField(szKey).stringValue().equals(szValue)))
          {

            if (ms_bDebug)
              ms_log.debug("remove: document contains key with specified value,", " remove key");

            doc.removeField(szKey);

            // Verify if document has any index properties. If not, add to delete cache
            if (hasNoProperties(doc))
            {
              ms_log.debug("remove: document has no more key/value pairs, ", " remove from index");
              // A document left with no properties is deleted from the index instead of being
              // rewritten empty; a cached version of it is dropped too.
              m_locks[indexDir].lock();
              m_updateBatch[indexDir].remove(eId);
              m_locks[indexDir].unlock();
              addToDeleteCache(eId,indexDir);
            }

            else
            {

              Object[] updateDocs = null;
              if (ms_bDebug)
                ms_log.debug("remove: get lock for index ", indexDir);
              m_locks[indexDir].lock();

              if (ms_bDebug)
                ms_log.debug("remove: add to update batch");
              // Put doc in update batch for this update
              m_updateBatch[indexDir].put(eId, doc);

              if (isUpdatesBatchFull(indexDir))
              {
                if (ms_bDebug)
                  ms_log.debug("remove: batch " + indexDir, " is full, flush update batch");

                updateDocs = m_updateBatch[indexDir].values().toArray();
                m_updateBatch[indexDir].clear();
              }
              if (ms_bDebug)
                ms_log.debug("add(element, keys): release lock for index ", (indexDir));
              m_locks[indexDir].unlock();

              if (updateDocs != null)
              {
                if (ms_bDebug)
                  ms_log.debug("add(element, keys): batches is full, flush batch ", indexDir);

                if (indexWriters != null && indexDir < indexWriters.length)
                flushUpdatesBatch(indexDir, updateDocs, indexWriters[indexDir], false);
                else
                 flushUpdatesBatch(indexDir, updateDocs, null, false);
              }

            }
          }

        }

      }
      catch (IOException e)
      {
        ms_log.error("remove: index reader cannot be opened, Exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
  }

  /**
   * Removes element from cache if exists, and loads it to delete cache
   * 
   * @param id
   *          ID of element to remove
   * @param indexDir
   *          Document directory
   * 
   */
  protected void removeIfExists(long id, int indexDir)
  {
    // If doc found in update batch, remove it from batch
    if ( (m_updateBatch != null) && (m_updateBatch[indexDir] != null) && (m_updateBatch[indexDir].containsKey(id)))
    {
      if (ms_bDebug)
        ms_log.debug("removeIfExists: element in update batch, remove from ", "update batch " + indexDir);

      // Lock update cache
      if (ms_bDebug)
        ms_log.debug("removeIfExists: get lock for index ", indexDir);
      m_locks[indexDir].lock();

      if (ms_bDebug)
        ms_log.debug("removeIfExists: document has no more key/value pairs, ", "remove from index");

      // Remove element from cache
      m_updateBatch[indexDir].remove(id);

      // Unlock update cache
      if (ms_bDebug)
        ms_log.debug("removeIfExists: remove lock for index ", indexDir);
      m_locks[indexDir].unlock();
      addToDeleteCache(id, indexDir);
    }

    else
    {
      // Add element to delete batch
      ms_log.debug("removeIfExists: add element to delete cache");
      addToDeleteCache(id, indexDir);
    }
  }

  /**
   * Removes provided List of documents from index. Changes are committed if forced or if the index writer requires it.
   * 
   * @param indexWriter
   *          Index writer to use
   * @param documents
   *          List of documents to be removed
   * @param forceCommit
   *          Force commit to index before closing process
   */
  protected static void removeFromIndex(OracleIndexWriter indexWriter, List<Long> documents, boolean forceCommit, String identifier)
  {

    try
    {

      ms_log.debug("removeFromIndex:started, add documents to index writer");
      for (int i = 0; i < documents.size(); i++)
      {
        if (documents.get(i) != null)
        {
          String id = documents.get(i).toString();

          // Delete document
          indexWriter.deleteDocuments(new Term(identifier, id));

        }

      }

      // If the force commit is invoked or the batch size is met, trigger index commit
      if (forceCommit || indexWriter.isCommitRequired())
      {
        if (ms_bDebug)
          ms_log.debug("removeFromIndex: Executing commit index - triples ", (indexWriter.getNumberIndexedDocs()));

        indexWriter.commit();

        indexWriter.setIndexedDocs(0);

      }

    }
    catch (Exception e)
    {
      ms_log.error("removeFromIndex: documents could not be loaded, Exception is ", e);

    }
  }

  /**
   * Removes documents from index directly, it will locate those arguments using query information. Changes are committed if forced or if the index writer requires it.
   * 
   * @param indexWriter
   *          Index writer to use
   * @param query
   *          Query to locate elements
   * @param forceCommit
   *          Force commit to index before closing process
   */
  protected static void removeFromIndex(OracleIndexWriter indexWriter, Query query, boolean forceCommit, String identifier)
  {

    try
    {

      if (ms_bDebug)
        ms_log.debug("removeFromIndex:started using query ", query);

      indexWriter.deleteDocuments(query);

      // If the force commit is invoked or the batch size is met, trigger index commit
      if (forceCommit || indexWriter.isCommitRequired())
      {

        if (ms_bDebug)
          ms_log.debug("removeFromIndex: Executing commit index - triples ", (indexWriter.getNumberIndexedDocs()));

        indexWriter.commit();
        indexWriter.setIndexedDocs(0);

      }

    }
    catch (Exception e)
    {
      ms_log.error("removeFromIndex: documents could not be loaded, Exception is ", e);

    }
  }

  /**
   * Saves updates to index cache
   * 
   * @param index
   *          Partition to update
   * @param docs
   *          Documents to save
   */
  private void repopulateUpdateCache(int index, Object[] docs)
  {
    // Synchronized access to cache
    if (ms_bDebug)
      ms_log.debug("repopulateUpdateCache: get lock for index ", index);
    m_locks[index].lock();

    Document doc = null;

    for (int i = 0; i < docs.length; i++)
    {
      doc = (Document) docs[i];

      if (doc != null)
      {
        long id = Long.parseLong(doc.getField(getDocIdentifier()).stringValue());

        // If the doc does not exist, add to map
        if ( !m_updateBatch[index].containsKey(id))
          m_updateBatch[index].put(id, doc);

      }
    }
    if (ms_bDebug)
      ms_log.debug("repopulateUpdateCache: release lock for index ", index);
    m_locks[index].unlock();

  }

  /**
   * Saves documents to index file.
   * 
   * @param indexWriter
   *          Index writer to use
   * @param docs
   *          Document to be included into index
   * @param identifier
   *          Field name to use that uniquely identifies a document
   * @param forceCommit
   *          Force commit to index before closing process
   * @throws IOException
   */
  static long saveDocumentsToIndex(OracleIndexWriter indexWriter, Object[] docs, String identifier, Analyzer analyzer, boolean forceCommit) throws IOException
  {

    // No documents to add
    if (docs == null)
    {
      if (ms_bDebug)
        ms_log.debug("saveDocumentsToIndex: no documents to add, do nothing");
      return 0;
    }
    
    if (indexWriter == null)
    {
      throw new OracleIndexException("saveDocumentsToIndex: Index Writer " + Thread.currentThread() + "cannot be null");
    }

    Document doc = null;

    // Count of documents saved
    long lProcessedDocs = 0;
    for (int i = 0; i < docs.length; i++)
    {
      doc = (Document) docs[i];

      if (ms_bDebug)
        ms_log.debug("saveDocumentsToIndex: updating document ", doc);

      // Update document
      indexWriter.updateDocument(new Term(identifier, doc.getField(identifier).stringValue()), doc);
      lProcessedDocs++;

    }

    if (ms_bDebug)
      ms_log.debug("saveDocumentsToIndex: indexed docs ", lProcessedDocs);

    ms_log.debug("saveDocumentsToIndex: update # of data loaded on index writer");
    // The pending-commit counter grows by the whole array length, and a commit resets it to 0.
    indexWriter.addToIndexedDocs(docs.length);

    // If the force commit is invoked or the batch size is met, trigger index commit
    if (forceCommit || indexWriter.isCommitRequired())
    {
      if (ms_bDebug)
        ms_log.debug("saveDocumentsToIndex: Executing commit index - triples ", (indexWriter.getNumberIndexedDocs()));

      indexWriter.commit();
      indexWriter.setIndexedDocs(0);

    }

    return lProcessedDocs;

  }

  @Override
  public abstract void refreshIndex(long startId, long endId);

  @Override
  public String buildSearchTerm(String key, Object value)
  {
    if (value != null)
      return buildSearchTerm(key, value, LuceneIndexUtils.getDatatypeClass(value));
    else
    {
      StringBuilder sb = new StringBuilder();
      sb.append("(");
      long lCount = 0;
      for (Class dtClass : m_dtValues)
      {
        sb.append(buildSearchTerm(key, "*", dtClass));
        // Joins one wildcard term per datatype with OR. For 3 datatypes this gives "(a OR b OR c)
        // ".
        if (lCount++ < m_dtValues.length - 1)
          sb.append(" OR ");

      }

      sb.append(") ");
      return sb.toString();
    }
  }

  @Override
  public String buildSearchTerm(String key, Object value, Class dtValue)
  {
    if (getIndexParameters().useDatatypes())
      return LuceneIndexUtils.appendDTToKey(key, dtValue) + ":" + LuceneIndexUtils.getValueAsString(value);
    else
    {
      String szValue = LuceneIndexUtils.getValueAsString(value);
      return key + ":" + LuceneIndexUtils.appendDTToValue(szValue, dtValue);
    }
  }

  public Term buildSearchTermObject(String key, Object value, Class dtValue)
  {
    if (getIndexParameters().useDatatypes())
      return new Term(LuceneIndexUtils.appendDTToKey(key, dtValue), LuceneIndexUtils.getValueAsString(value));
    else
    {
      String szValue = LuceneIndexUtils.getValueAsString(value);
      return new Term(key, LuceneIndexUtils.appendDTToValue(szValue, dtValue));
    }
  }

  public String appendDatatypesSuffixToKey(String key, Class dtValue)
  {
    if (getIndexParameters().useDatatypes())
      return LuceneIndexUtils.appendDTToKey(key, dtValue);
    else
      return key;
  }

  public String appendDatatypesSuffixToValue(Object value, Class dtValue)
  {
    if (getIndexParameters().useDatatypes())
      return LuceneIndexUtils.getValueAsString(value);

    String szValue = LuceneIndexUtils.getValueAsString(value);

    return LuceneIndexUtils.appendDTToValue(szValue, dtValue);
  }

}
