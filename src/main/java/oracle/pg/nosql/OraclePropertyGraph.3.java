package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import oracle.kv.Consistency;
import oracle.kv.Direction;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreException;
import oracle.kv.PasswordCredentials;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.impl.security.login.RepNodeLoginManager;
import oracle.kv.impl.security.util.KVStoreLogin;
import oracle.kv.impl.topo.Topology;
import oracle.kv.impl.topo.split.SplitBuilder;
import oracle.kv.impl.topo.split.TopoSplit;
import oracle.kv.impl.util.TopologyLocator;
import oracle.kv.table.IndexKey;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;

public class OraclePropertyGraph extends OraclePropertyGraphBase {
  static SimpleLog ms_log = SimpleLog
      .getLog(OraclePropertyGraph.class);

  protected String m_szStore;


  private KVStoreConfig m_kvsc;

  private int m_iNumSplits = 10;

  public int getNumSplits() {
    return m_iNumSplits;
  }

  public void setNumSplits(int iNumSplits) {
    // Values below 1 are raised to 1 so at least one split always exists.
    if (iNumSplits < 1) {
      iNumSplits = 1;
    }
    this.m_iNumSplits = iNumSplits;
  }

  public int getVertexTableSplits() {
    return getNumSplits();
  }

  public int getEdgeTableSplits() {
    return getNumSplits();
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, (String[]) null, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String key) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, new String[] { key }, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, getEdgeFilterCallback(), 
        getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys, EdgeFilterCallback efc) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, efc, getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID, 
      String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    // The total split count defaults to the number of configs, so with a start id of 0 each config
    // scans exactly one split.
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, kvcArray.length, startSplitID, keys, efc, optFlag);
  }

  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int iTotalSplits, int startSplitID, 
      String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    return getEdgesPartitioned(kvcArray, bSkipStoreToCache, iTotalSplits, startSplitID, Parameters.getInstance().useOptimizedSplits(), keys, efc, optFlag);
  }

  
  public Iterable<Edge>[] getEdgesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int iTotalSplits, int iStartSplitID, 
      boolean bOptimizedSplits, String[] keys, EdgeFilterCallback efc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesPartitioned: start");
    }

    // A start id at or beyond the split count would leave no split to scan.
    if(iStartSplitID >= iTotalSplits) {
      throw new IllegalArgumentException("getEdgesPartitioned: iStartSplitID must be less than iTotalSplits");
    }
    
    Iterable<Edge>[] iterables = null;
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    OraclePropertyGraph[] opgs = null; 
    
    try {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getEdgesPartitioned: flush updates before look up");
      }
      // Pending updates are flushed first so the scan sees them.
      flushUpdates();
      
      // Always true here, so getSplits builds partition splits of the requested count rather than
      // shard splits.
      boolean bPartitionSplits = true;
      // get splits 
      List<Set<Integer>> splits = getSplits(iTotalSplits, bPartitionSplits, bOptimizedSplits);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("getEdgesPartitioned: get splits " + iTotalSplits);
      }
      
      // only the splits from the start split id onwards are scanned
      int iDop = kvcArray.length;
      // Caps the degree of parallelism at the number of splits left. Example: 10 total splits,
      // start id 8 and 4 configs give iDop = 2, so only splits 8 and 9 are scanned and kvcArray[2]
      // and kvcArray[3] go unused.
      if(iStartSplitID + kvcArray.length > iTotalSplits) {
        iDop = iTotalSplits - iStartSplitID;
      }
      iterables = new Iterable[iDop];
      opgs = new OraclePropertyGraph[iDop];
      
      PrimaryKey primaryKey = getEdgeNoSQLTab().createPrimaryKey();

      for (int i = 0; i < iDop; i++) {
        // partition ids of this split
        Set<Integer> mergedPartitionSetsInOneSplit = splits.get(iStartSplitID + i);

        // Each split gets its own graph instance built from its own config, so the returned
        // iterables can be consumed on separate threads.
        opgs[i] = OraclePropertyGraph.getInstance(kvcArray[i], getGraphName(), 
            getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // Each partitioned iterator is unordered and limited to one concurrent request, because
        // parallelism here comes from running one iterator per split rather than from within one
        // iterator.
        TableIteratorOptions tio =
          new TableIteratorOptions(Direction.UNORDERED,
            tioSaved.getConsistency(), tioSaved.getTimeout(),
            tioSaved.getTimeoutUnit(), 1,
            tioSaved.getResultsBatchSize(),
            tioSaved.getMaxResultsBatches());
        opgs[i].setTableIteratorOptions(tio);
        // Marked transient because this instance exists only to back one split's iterator.
        opgs[i].setTransientPropertyGraphInstance(true);
        iter = ((TableAPIImpl)opgs[i].getTableAPI()).tableIterator(
            primaryKey, null, opgs[i].getTableIteratorOptions(), mergedPartitionSetsInOneSplit);
        if ((keys != null) && (keys.length > 0)) {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("getEdgesPartitioned: non-null and non-empty keys, create table iterator filtered by keys");
          }
          iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
        } else {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("getEdgesPartitioned: null or empty keys, create table iterator");
          }
        }
        if (efc != null) {
          iterables[i] = new OracleEdgeFilterIterableImpl(opgs[i], iter, efc, optFlag);
          OracleEdgeFilterIteratorImpl iteratorImpl = 
            ((OracleEdgeFilterIterableImpl) iterables[i]).iterator();
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        } else {
          iterables[i] = new OracleEdgeIterableImpl(opgs[i], iter, optFlag);
          OracleEdgeIteratorImpl iteratorImpl = 
            ((OracleEdgeIterableImpl) iterables[i]).iterator();
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        }
        // The iterator was already built with tio, so the instance's original options can be put
        // back without affecting this scan.
        opgs[i].setTableIteratorOptions(tioSaved);
      }
    } catch (Throwable t) {
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      if (opgs != null) {
        for (int idx = 0; idx < opgs.length; idx++) {
          OraclePropertyGraphUtils.quietlyShutdown(opgs[idx]);
        }
      }
      throw new OraclePropertyGraphException("getEdgesPartitioned: ", t);
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesPartitioned: end");
    } 
    return iterables;
  }
  
  private List<Set<Integer>> getSplits(int nSplits, boolean bPartitionSplits, 
      boolean bOptimizedSplits) {
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("getSplits: bPartitionSplits = " + bPartitionSplits + ", bOptimizedSplits = " + bOptimizedSplits + ", nSplits = " + nSplits);
    }
    Topology topology = null;
    try {
      String userName = null;
      String kvStoreSecurityFile = null;
      // Secure transport is configured only when both a user name and a trust store file are set;
      // the properties file is written to the current working directory and read back by
      // KVStoreLogin.
      if(getUserName() != null && getTrustStoreFile() != null) {
        userName = getUserName();
        kvStoreSecurityFile = "kvsecurity.properties";
        Properties secProperties = new Properties();
        secProperties.setProperty("oracle.kv.transport", "ssl");
        secProperties.setProperty("oracle.kv.ssl.trustStore", getTrustStoreFile());
        try (FileOutputStream secOut = new FileOutputStream(kvStoreSecurityFile)) {
          secProperties.store(secOut, null);
        }
      }
      KVStoreLogin storeLogin = new KVStoreLogin(userName, 
          kvStoreSecurityFile);
      storeLogin.loadSecurityProperties();
      storeLogin.prepareRegistryCSF();

      RepNodeLoginManager manager = null;
      if (storeLogin.foundSSLTransport( )) {
        PasswordCredentials pc = storeLogin.getLoginCredentials();
        if (pc == null) {
          // Credentials from the security file take precedence; the graph's own login credentials
          // are the fallback.
          pc = (PasswordCredentials)getLoginCredentials();
        }
        manager = KVStoreLogin.getRepNodeLoginMgr(
            m_kvsc.getHelperHosts(), pc, 
            m_szStore);
      }

      topology= TopologyLocator.get(
          m_kvsc.getHelperHosts(), 0, manager, m_szStore);
    } catch (KVStoreException kvse) {
      ms_log.warn("getSplits: hit KVStoreException. ", kvse);
      throw new OraclePropertyGraphException(kvse);
    } catch (FileNotFoundException fnfe) {
      ms_log.debug("getSplits: hit FileNotFoundException. ", fnfe);
      throw new OraclePropertyGraphException(fnfe);
    } catch (IOException ioe) {
      ms_log.warn("getSplits: hit IOException. ", ioe);
      throw new OraclePropertyGraphException(ioe);
    }

    SplitBuilder sb = new SplitBuilder(topology);
    // The topology is only used to plan splits, so no consistency guarantee is requested.
    Consistency consistency = Consistency.NONE_REQUIRED;
    List<TopoSplit> splits = null;
    // Shard splits ignore nSplits; their count is decided by the split builder.
    if(bPartitionSplits) {
      splits = sb.createPartitionSplits(nSplits, consistency);
    } else {
      splits = sb.createShardSplits(consistency);
    }

    // one set of partition ids per split
    List<Set<Integer>> partitionSetsInSplits = new ArrayList<Set<Integer>>(); 
    
    if(bOptimizedSplits) {
      // add all partition ids to a list
      List<Integer> partitionIDs = new ArrayList<Integer>(); 

      // get partition sets in this split
      int partitionsSize = 0;
      // splits.get(i) is read for every i below nSplits, so the builder must return at least
      // nSplits splits or this throws IndexOutOfBoundsException. Partition ids are flattened in
      // split order, so the rebalanced sets below keep neighbouring partitions together.
      for (int i = 0; i < nSplits; i++) {
        List<Set<Integer>> partitionSetsInOneSplit = splits.get(i).getPartitionSets();

        for(Set<Integer> oneSet : partitionSetsInOneSplit) {
          for(Integer onePartition : oneSet) {
            partitionIDs.add(onePartition);
            partitionsSize++;
          }
        }
      }
      
      if(ms_log.isDebugEnabled()) {
        ms_log.debug("getSplits: total partitions " + partitionsSize);
      }

      // spread the partitions evenly, the first splits take one of the remainder each
      int partitionsPerSplit = partitionsSize / nSplits;
      // Worked example: 23 partitions over 5 splits gives 4 per split and a remainder of 3, so
      // splits 0 to 2 hold 5 partitions and splits 3 and 4 hold 4 (5+5+5+4+4 = 23). With fewer
      // partitions than splits, partitionsPerSplit is 0 and only the first partitionsSize splits
      // get one partition each; the rest stay empty sets.
      int remainder = partitionsSize % nSplits;
      int index = 0;
      for (int i = 0; i < nSplits; i++) {
        Set<Integer> partitionIDsInOneSplit = new HashSet<Integer>();
        for (int j = 0; j < partitionsPerSplit; j++) {
          partitionIDsInOneSplit.add(partitionIDs.get(index++));
        }
        if (remainder > 0) {
          partitionIDsInOneSplit.add(partitionIDs.get(index++));
          remainder--;
        }
        
        if (ms_log.isDebugEnabled()) {
          Integer[] partitionIDsArr = partitionIDsInOneSplit.toArray(new Integer[partitionIDsInOneSplit.size()]);
          ms_log.debug("getSplits: split " + i + "'s partitions " + Arrays.toString(partitionIDsArr));
        }
        
        partitionSetsInSplits.add(partitionIDsInOneSplit);
      }
      
    } else {
      // Keeps the builder's own grouping and only merges each split's partition sets into one set.
      for (int i = 0; i < nSplits; i++) {
        // merge all sets in splits into one set
        Set<Integer> mergedPartitionSetsInOneSplit = new HashSet<Integer>();

        // get partition sets in this split
        List<Set<Integer>> partitionSetsInOneSplit = splits.get(i).getPartitionSets();

        for(Set<Integer> oneSet : partitionSetsInOneSplit) {
          mergedPartitionSetsInOneSplit.addAll(oneSet);
        }

        partitionSetsInSplits.add(mergedPartitionSetsInOneSplit);
      }
    }
    return partitionSetsInSplits;
  }
  
  private int m_iCustomizedParallelScanDOP = 10;
  
  public int getCustomizedParallelScanDOP() {
    return m_iCustomizedParallelScanDOP;
  }
    
  /**
   * Not validated. 0 yields an empty config array and getEdgesPartitioned then throws
   * IllegalArgumentException (start id 0 is not below 0 splits); a negative value throws
   * NegativeArraySizeException.
   */
  public void setCustomizedParallelScanDOP(int iDOP) {
    m_iCustomizedParallelScanDOP = iDOP;
  }

  @Override
  public Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag) {
    return getEdgesWithDefaultParallelTableScan(keys, efc, flag);
  }

  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys) {
    return getEdgesWithDefaultParallelTableScan(keys, getEdgeFilterCallback(), 
      getDefaultEdgeOptFlag());
  }

  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys,
      EdgeFilterCallback efc) {
    return getEdgesWithDefaultParallelTableScan(keys, efc, getDefaultEdgeOptFlag());
  }

  public Iterable<Edge> getEdgesWithDefaultParallelTableScan(String[] keys,
      EdgeFilterCallback efc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: start");
    }
    if ((keys != null) && (keys.length > 0)) {
     for (String szKey : keys) {
       ms_log.debug("getEdgesWithDefaultParallelTableScan: key is ", szKey);
     }
    } else {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: no keys specified");
    }
    
    flushUpdates();

    Table edgeTb = getEdgeNoSQLTab();
    TableAPI tableH = getTableAPI();
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    Iterable<Edge> iterable = null;

    try {
      // FilterByKeysTableIterator needs to iterate the iterator unordered only, 
      // so we temporarily set the iterator direction and save old direction value for resetting later.
      TableIteratorOptions tioSaved = getTableIteratorOptions();
      // Unlike the partitioned scan, this single iterator keeps the saved maxConcurrentRequests so
      // the store may fetch in parallel.
      TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED,  
           tioSaved.getConsistency(), tioSaved.getTimeout(), tioSaved.getTimeoutUnit(),
           tioSaved.getMaxConcurrentRequests(),
           tioSaved.getResultsBatchSize(), 
           tioSaved.getMaxResultsBatches());
      setTableIteratorOptions(tio);

      PrimaryKey primaryKey = edgeTb.createPrimaryKey();
      iter = tableH.tableIterator(primaryKey, null, getTableIteratorOptions());
      if ((keys != null) && (keys.length > 0)) {
        iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
      } 
      if (efc != null) {
        iterable = new OracleEdgeFilterIterableImpl(this, iter, efc, optFlag);
        OracleEdgeFilterIteratorImpl iteratorImpl = 
          ((OracleEdgeFilterIterableImpl) iterable).iterator();
        // Full-scan results skip the element cache.
        iteratorImpl.setSkipStoreToCache(true);
      } else {
        iterable = new OracleEdgeIterableImpl(this, iter, optFlag);
        OracleEdgeIteratorImpl iteratorImpl = 
            ((OracleEdgeIterableImpl) iterable).iterator();
        iteratorImpl.setSkipStoreToCache(true);
      }
      // Restored once the iterator holds its own copy of the unordered options.
      setTableIteratorOptions(tioSaved);
    } catch (Throwable t) {
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      throw new OraclePropertyGraphException("getEdgesWithDefaultParallelTableScan: ", t);
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithDefaultParallelTableScan: end");
    }
    return iterable;
  }
  
  public Iterable<Edge>[] getEdgesWithCustomizedParallelTableScan(String[] keys) {
    return getEdgesWithCustomizedParallelTableScan(keys, getEdgeFilterCallback(), 
      getDefaultEdgeOptFlag());
  }

  public Iterable<Edge>[] getEdgesWithCustomizedParallelTableScan(String[] keys,
      EdgeFilterCallback efc, OptimizationFlag optFlag)  {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: start");
    }
    if ((keys != null) && (keys.length > 0)) {
      for (String szKey : keys) {
        ms_log.debug("getEdgesWithCustomizedParallelTableScan: key is ", szKey);
      }
    } else {
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: no keys specified");
    }
    
    int iDop = getCustomizedParallelScanDOP();
    KVStoreConfig[] kvcArray = new KVStoreConfig[iDop];
    KVStoreConfig kvsc = getKVStoreConfig();
    // All slots share one config; getEdgesPartitioned still creates a separate graph instance per
    // slot.
    for (int i = 0; i < iDop; i++) {
        kvcArray[i] = kvsc;
    }

    boolean bSkipStoreToCache = true;
    int iStartSplitID = 0;
    Iterable<Edge>[] iterables = 
      getEdgesPartitioned(kvcArray, bSkipStoreToCache, iStartSplitID, keys, efc, optFlag);
    return iterables;
  }

  @Override
  public Iterable<Edge> getEdges(String key, Object value, Class dtClass,
      boolean acceptWildcard, boolean preferredLuceneQuery) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getEdges: start with key ", key);
    }

    TableAPI tableH;
    IndexKey kvIdxKey;
    TableIterator<Row> iter = null;
    try {
      flushUpdates();
      
      // A null key is rejected after the flush, so pending updates are still written.
      if (key == null) {
        throw new OraclePropertyGraphException("Key cannot be set to null");
      }

      if(acceptWildcard) {
        if(isSkipRefreshIndicesEnabled()) {
          ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
          this.getOracleIndexManager().refreshIndicesCache();
        }
      }
      
      // If automatic indexing is enabled for the key and the query
      //  is in Lucene syntax, run it on that index.
      if (isEdgeAutoIndexEnabled(key)) {
        ms_log.info("getEdges: get edges from edge auto index");
        // Only the auto index can run a Lucene-syntax query; without it such a query throws below.
        if (preferredLuceneQuery) {
          ms_log.debug("getEdges: get edges from edge auto index");
          return getOracleIndexManager().getEdgeAutoIndexer()
              .get(key, value, dtClass, acceptWildcard);
        } else {
          ms_log.info("getEdges: value in Oracle syntax, use Oracle Database");
        }
      }

      // default use database, check if query is in Lucene syntax and if yes, punt
      if (preferredLuceneQuery) {
        ms_log.debug("getEdges: query in Lucene syntax without automatic index enabled");
        throw new OraclePropertyGraphException
          ("Cannot execute getEdges operation over database with value using Lucene syntax" + 
              ", indices not enabled");
      }
      ms_log.debug("getEdges(k,v): get edges from database");
      
      // A non-null value is looked up through the key-value map index; a null value falls back to
      // a full scan filtered by the key alone.
      if(value != null) {
        if(ms_log.isDebugEnabled()) {
          ms_log.debug("getEdges: non-null value, get edges using index on key-value map");
        }
        
        kvIdxKey = getMapIndexKey(Edge.class, key, value);
        tableH = getTableAPI();
        iter = tableH.tableIterator(kvIdxKey, null /*ReturnRow*/,
            null /*TableInteratorOptions*/);
        return new OracleEdgeIterableImpl(this, iter);
      } else { // use full table scan
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("getEdges: null value, get edges using full table scan");
        }
        return getEdgesWithDefaultParallelTableScan(new String[] {key});
      }
    } catch (IOException e) {
      ms_log.error("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter); 
      throw new OraclePropertyGraphException(e);
    } catch (Throwable t) {
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter); 
      throw new OraclePropertyGraphException("getEdges: ", t);
    }
  }

  @Override
  public com.tinkerpop.blueprints.Features getFeatures() {
    ms_log.debug("getFeatures: start");
    return OraclePropertyGraphFeatures.getInstance();
  }

  @Override
  public OracleVertex getVertex(Object id) {
    // A null id is rejected before any flush or lookup.
    if (id == null) {
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVertex: start: Object id ", id.toString() + ", type "
          + id.getClass().getName());
    }
    flushUpdates();
    Long lID = null;
    try {
      // Ids that convert to a long are used directly; anything else is mapped to a long by hashing
      // its internal vertex label.
      lID = this.getObjectIdIfLongType(id);
    } catch (NumberFormatException nef) {
      String szVertexInternal = this.getVertexInternalLabel(id);
      lID = OraclePropertyGraphUtils.hash64(szVertexInternal, 0, szVertexInternal.length(), 0L);
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVertex: ", lID);
    }

    // The cache is checked without creating an entry, and the store is read only on a cache miss;
    // null is returned when neither has the vertex.
    boolean bCreateIfAbsentFromCache = false;
    OracleVertex v = OracleVertex.getInstance(this, lID, bCreateIfAbsentFromCache);
    if (v == null) {
      try {
        v = readVertexFromDB(lID);
      } catch (IOException ioe) {
        throw new OraclePropertyGraphException(ioe);
      } catch (ParseException pe) {
        throw new OraclePropertyGraphException(pe);
      }
    }
    
    if (v == null) {
      ms_log.debug("getVertex: done. return null");
    } else {
      ms_log.debug("getVertex: done. return non null");
    }
    return v;
  }
  
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache, int startSplitID) {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, (String[]) null, getVertexFilterCallback(), 
        getDefaultVertexOptFlag());
  }
}
