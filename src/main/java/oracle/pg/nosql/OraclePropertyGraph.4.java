package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import oracle.kv.Direction;
import oracle.kv.KVStoreConfig;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.table.Index;
import oracle.kv.table.IndexKey;
import oracle.kv.table.MapValue;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.VertexCache;
import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.messages.Message;

public class OraclePropertyGraph extends OraclePropertyGraphBase {
  static SimpleLog                 ms_log               = SimpleLog
    .getLog(OraclePropertyGraph.class);

  private VertexCache              m_vertexCache        = null;
  private EdgeCache                m_edgeCache          = null;

  /**
   * Return an iterable object over a collection of vertices, which are retrieved by a parallel
   * scan of the vertex table. The total number of splits is kvcArray.length
   * @param bSkipStoreToCache whether skip store the retrieved vertices to vertex cache
   * @param startSplitID specifies from which split the retrieval begins
   * @param key specifies the property key to retrieve the vertices
   * @return an iterable object over a collection of vertices
   */
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, 
    boolean bSkipStoreToCache, int startSplitID, String key) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, new String[]{key},
      getVertexFilterCallback(), getDefaultVertexOptFlag());    
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, 
      getVertexFilterCallback(), getDefaultVertexOptFlag());
  }
    
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys, VertexFilterCallback vfc) 
  {
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, startSplitID, keys, vfc, getDefaultVertexOptFlag());
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int startSplitID, String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    // by default, # of splits = DOP
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, kvcArray.length, startSplitID,
      keys, vfc, optFlag);
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int iTotalSplits, int startSplitID, String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    // Whether optimized splits are used comes from the global Parameters setting.
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, iTotalSplits, startSplitID, 
      Parameters.getInstance().useOptimizedSplits(), keys, vfc, optFlag);
  }

  /**
   * Return an iterable object over a collection of vertices, which are retrieved by a parallel
   * scan of the vertex table. 
   * @param iTotalSplits the total number of splits
   * @param iStartSplitID specifies from which split the retrieval begins
   * @param bOptimizedSplits controls whether use optimized splits
   * @param keys specifies the property key to retrieve the vertices
   * @return an iterable object over a collection of vertices
   */
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesPartitioned(KVStoreConfig[] kvcArray, boolean bSkipStoreToCache,
    int iTotalSplits, int iStartSplitID, boolean bOptimizedSplits,
    String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getVerticesPartitioned: start");

    // Split IDs are zero-based, so the start must fall inside 0..iTotalSplits-1. Otherwise no
    // split could be read.
    if (iStartSplitID>=iTotalSplits) 
      throw new IllegalArgumentException("getVerticesPartitioned: iStartSplitID must be less than iTotalSplits");
    
    Iterable<Vertex>[] iterables = null;
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    OraclePropertyGraph[] opgs = null;
    
    try {
      if (ms_log.isDebugEnabled())
        ms_log.debug("getVerticesPartitioned: flush updates before look up");
      // Pending updates are flushed first so the scan sees them.
      flushUpdates(); // flush all updates before reading
      // each split is a set of partitions to be handled by one graph instance
      List<Set<Integer>> splits = 
        getSplits(iTotalSplits, true, bOptimizedSplits);

      if (ms_log.isDebugEnabled())
        ms_log.debug("getVerticesPartitioned: get splits " + iTotalSplits);
      
      int iDop = kvcArray.length;
      // Clamp the number of iterables so no split past the last one is read. For example, 4
      // configs, 10 total splits and start 8 give iDop 2, covering splits 8 and 9. The extra
      // configs go unused.
      if (iStartSplitID + kvcArray.length > iTotalSplits)
        iDop = iTotalSplits - iStartSplitID;
      
      iterables = new Iterable[iDop];
      opgs = new OraclePropertyGraph[iDop];
      PrimaryKey primaryKey = getVertexNoSQLTab().createPrimaryKey();

      for (int i=0; i<iDop; i++) {
        
        final Set<Integer> mergedPartitionSetsInOneSplit = splits.get(iStartSplitID+i);
        
        // The instance at index i is built from kvcArray[i] with this graph's name and
        // credentials. It also takes this graph's queue size.
        opgs[i] = getInstance(kvcArray[i], getGraphName(), getLoginCredentials());
        opgs[i].setQueueSize(getQueueSize());

        // one concurrent request per split
        TableIteratorOptions tioSaved = getTableIteratorOptions();
        // Each split gets its own graph instance limited to one concurrent request. Consistency,
        // timeout and batch settings are copied from the caller's options.
        TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED, 
                 tioSaved.getConsistency(), tioSaved.getTimeout(), tioSaved.getTimeoutUnit(), 
                 1, 
                 tioSaved.getResultsBatchSize(), tioSaved.getMaxResultsBatches());
        // The temporary options must be installed before tableIterator reads them back on the next
        // line. They are put back at the end of the loop body, after the iterator exists.
        opgs[i].setTableIteratorOptions(tio);
        // Marks the per-split instance transient, so removeEdge and removeVertex on it throw
        // instead of queuing updates.
        opgs[i].setTransientPropertyGraphInstance(true);

        // The partition-set overload of tableIterator is reached through TableAPIImpl, which
        // restricts this scan to the partitions of one split.
        iter = ((TableAPIImpl)opgs[i].getTableAPI()).tableIterator(primaryKey, 
                   null, opgs[i].getTableIteratorOptions(), mergedPartitionSetsInOneSplit);

        if (keys != null && keys.length > 0) {
        
          if (ms_log.isDebugEnabled())
            ms_log.debug("getVerticesPartitioned: non-null and non-empty keys, create table iterator filtered by keys");
          iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
        
        } else {

          if (ms_log.isDebugEnabled())
            ms_log.debug("getVerticesPartitioned: null or empty, create table iterator");
        
        }
        
        if (vfc != null) {
          iterables[i] = new OracleVertexFilterIterableImpl(opgs[i], iter, vfc, optFlag);
          OracleVertexFilterIteratorImpl iteratorImpl = ((OracleVertexFilterIterableImpl)iterables[i]).iterator(); 
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);
        } else {
          iterables[i] = new OracleVertexIterableImpl(opgs[i], iter, optFlag);
          OracleVertexIteratorImpl iteratorImpl = ((OracleVertexIterableImpl)iterables[i]).iterator();
          iteratorImpl.setSkipStoreToCache(bSkipStoreToCache);        
        }

        // Restore the caller's options on the per-split instance once its iterator has been
        // created.
        opgs[i].setTableIteratorOptions(tioSaved);

      }
      
      return iterables;

    } catch (Throwable t) {
      
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      if (opgs != null) {
        for (int idx=0; idx<opgs.length; idx++) {
        
          OraclePropertyGraphUtils.quietlyShutdown(opgs[idx]);
          
        }
      }      
      throw new OraclePropertyGraphException("getVerticesPartitioned: ", t);
    }

  } 
  
  @Override
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex, OracleVertexBase inVertex,
    String edgeLabel, Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache) {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid,  
      bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
  
  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc, OptimizationFlag optFlag) {
    return getVerticesWithDefaultParallelTableScan(keys, vfc, optFlag);
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys) {
    return getVerticesWithDefaultParallelTableScan(keys, getVertexFilterCallback(), getDefaultVertexOptFlag());
  }
  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys, VertexFilterCallback vfc) {
    return getVerticesWithDefaultParallelTableScan(keys, vfc, getDefaultVertexOptFlag());
  }

  
  /**
   * Return an iterable object over the vertices in the graph, filtered by the given keys if any. 
   * The operation uses a full table scan over vertices table.
   * The full table scan runs unordered with the concurrency of the current table iterator options.
   * @return an iterable object over the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVerticesWithDefaultParallelTableScan(String[] keys, 
    VertexFilterCallback vfc, OptimizationFlag optFlag) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getVerticesWithDefaultParallelTableScan: start");
    if (keys != null && keys.length>0) {
      for(String szKey : keys) 
        ms_log.debug("getVerticesWithDefaultParallelTableScan: key is ", szKey);
    } else ms_log.debug("getVerticesWithDefaultParallelTableScan: no keys specified");

    flushUpdates();
    
    Table vertexTb = getVertexNoSQLTab();
    TableAPI tableH = getTableAPI();
    TableIterator<Row> iter = null;
    FilterByKeysTableIterator filterIter = null;
    Iterable<Vertex> iterable = null;
    
    try {
      
      // The scan is forced to run unordered while keeping the caller's concurrency and batch
      // settings. The original options are put back once the iterable is built.
      TableIteratorOptions tioSaved = getTableIteratorOptions();
      TableIteratorOptions tio = new TableIteratorOptions(Direction.UNORDERED, tioSaved.getConsistency(), 
        tioSaved.getTimeout(), tioSaved.getTimeoutUnit(), 
        tioSaved.getMaxConcurrentRequests(),  tioSaved.getResultsBatchSize(), tioSaved.getMaxResultsBatches());
      setTableIteratorOptions(tio);

      PrimaryKey primaryKey = vertexTb.createPrimaryKey();
      iter = 
        tableH.tableIterator(primaryKey, null, getTableIteratorOptions());
      
      // filter rows by keys
      if (keys != null && keys.length > 0) {
        iter = new FilterByKeysTableIterator(iter, keys, getIgnoreCaseInKeys());
      }
      
      if (vfc != null) {
        iterable = new OracleVertexFilterIterableImpl(this, iter, vfc, optFlag);
        OracleVertexFilterIteratorImpl iteratorImpl = 
          ((OracleVertexFilterIterableImpl)iterable).iterator();
        // Vertices read by a full scan are not stored in the vertex cache.
        iteratorImpl.setSkipStoreToCache(true);
      } else {
        iterable = new OracleVertexIterableImpl(this, iter, optFlag);
        OracleVertexIteratorImpl iteratorImpl = 
          ((OracleVertexIterableImpl)iterable).iterator();
        iteratorImpl.setSkipStoreToCache(true);
      }
      
      setTableIteratorOptions(tioSaved);
      
    } catch (Throwable t) {
      
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      OracleElementIteratorImpl.quietlyCloseTableIterator(filterIter);
      throw new OraclePropertyGraphException("getVerticesWithDefaultParallelTableScan: ", t);
      
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("getVerticesWithDefaultParallelTableScan: end");
    }
    
    return iterable;

  }
 
  /**
   * Return an array of iterable object over all the vertices in the graph. 
   * The operation uses a full table scan over vertices table.
   * The full table scan is parallel with DOP specified by parallel degree.
   * @return an iterable object over all the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesWithCustomizedParallelTableScan(String[] keys) {
    return getVerticesWithCustomizedParallelTableScan(keys, getVertexFilterCallback(), getDefaultVertexOptFlag());
  }

  
  /**
   * Return an iterable object over all the vertices in the graph. 
   * The operation uses a full table scan over the vertices table.
   * The full table scan is parallel with DOP specified by parallel degree.
   * @return an iterable object over all the vertices in the graph
   */  
  @SuppressWarnings("unchecked")
  public Iterable<Vertex>[] getVerticesWithCustomizedParallelTableScan(String[] keys, 
    VertexFilterCallback vfc, OptimizationFlag optFlag) 
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getEdgesWithCustomizedParallelTableScan: start");
    if (keys != null && keys.length>0) {
      for(String szKey : keys) 
        ms_log.debug("getVerticesWithCustomizedParallelTableScan: key is ", szKey);
    } else ms_log.debug("getVerticesWithCustomizedParallelTableScan: no keys specified");
    
    // iDop is used to construct opgs
    // iDop is also total number of splits
    int iDop = getCustomizedParallelScanDOP();
    KVStoreConfig[] kvcArray = new KVStoreConfig[iDop];
    KVStoreConfig kvsc = getKVStoreConfig();
    // Every split connects with this graph's own store configuration.
    for (int i = 0; i < iDop; i++) {
      kvcArray[i] = kvsc;
    }
    
    // Customized parallel scans never populate the vertex cache.
    boolean bSkipStoreToCache = true;
    int iStartSplitID = 0;
        
    return getVerticesPartitioned(kvcArray, bSkipStoreToCache, iStartSplitID, keys, vfc, optFlag);    
    
  }
 
  
  /**
   * Build an index key on the key-value map index of the vertex or edge table
   * @return index key on the key-value map
   */  
  <T extends Element>IndexKey getMapIndexKey(Class<T> elementClass, String key, Object value) throws IOException {
    
    // Any element class that is not a Vertex is treated as an edge and looked up in the edge
    // table.
    boolean bVertex = Vertex.class.isAssignableFrom(elementClass);
    Table tTable = bVertex ? getVertexNoSQLTab() : getEdgeNoSQLTab();
    Index kvIdx = null;
    
    kvIdx = tTable.getIndex(bVertex?getVertexTabIdxName("KVS"):getEdgeTabIdxName("KVS"));
    IndexKey kvIdxKey = kvIdx.createIndexKey();
    // Put a null on the key name to find only this name
    MapValue mv = kvIdxKey.putMap("kvs");
    mv.putNull(key);
    
    StringBuilder sbValue = null;
    // Each branch prefixes the value text with a single character built from a one-byte type tag.
    // The tag goes through the platform default charset. The index lookup matches only entries
    // whose prefix and text format are identical to this.
    byte[] baType = new byte[1];
    
    if (value instanceof String) {
      baType[0] =  1;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((String) value));
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Integer) {
      baType[0] =  2;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Integer) value).intValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Float) {
      baType[0] =  3;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Float) value).floatValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Double) {
      baType[0] =  4;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Double) value).doubleValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Character) {
      baType[0] =  10;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Character) value).charValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Long) {
      baType[0] =  7;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Long) value).longValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Short) {
      baType[0] =  8;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Short) value).shortValue());
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Byte) {
      baType[0] =  9;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Byte) value).byteValue()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Boolean) {
      baType[0] =  6;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((Boolean) value).booleanValue() ? "Y" : "N");
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Date) {
      baType[0] =  5;
      sbValue = new StringBuilder(new String (baType));
      Date d = (Date)value;
 
      // Dates are matched through the graph's date format, so the format must agree with how
      // stored dates were rendered.
      sbValue.append(getSimpleDateFormat().format(d));
      
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleRdfDataWrapper) {
      baType[0] =  30;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleRdfDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleSpatialDataWrapper) {
      baType[0] =  20;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleSpatialDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof SimpleJsonDataWrapper) {
      baType[0] =  25;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(((SimpleJsonDataWrapper) value).serialize()); 
      mv.put("[]", sbValue.toString());
    } else if (value instanceof Serializable) {
      baType[0] =  101;
      sbValue = new StringBuilder(new String (baType));
      sbValue.append(serializableToStr((Serializable)value)); 
      mv.put("[]", sbValue.toString());
    } else {
      Message msg = new Message("ERR_UNSUPPORTED_VAL_TYP", value.getClass().getName());
      throw new OraclePropertyGraphException(msg.toString());
    }
    
    return kvIdxKey;

  }
  
  /**
   * Return an iterable object over a collection of vertices that have a property with a specified key.
   * For some type, only equality is applicable.
   * @param key specifies the property key to retrieve the vertices
   * @param value specifies the property value to retrieve the vertices
   * @param dtClass is the class of property value 
   * @param acceptWildcard whether value contains wildcards
   * @return an iterable object over a collection of vertices
   */
  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Vertex> getVertices(String key, Object value, Class dtClass, boolean acceptWildcard, 
    boolean preferredLuceneQuery) {
    ms_log.debug("getVertices: start with key ", key);
    TableIterator<Row> iter = null;
    
    try {
      
      flushUpdates(); // flush all updates before reading
      // A null key is rejected before any index or table lookup.
      if (key == null)
        throw new OraclePropertyGraphException("Key cannot be set to null");

      // refresh indices cache here
      if (acceptWildcard && isSkipRefreshIndicesEnabled()) {
        ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
        getOracleIndexManager().refreshIndicesCache();
      }
      
      // An auto-indexed key is served by the auto indexer only for Lucene-syntax queries.
      // Oracle-syntax values fall through to the table lookup below.
      if (isVertexAutoIndexEnabled(key)) {
        
        ms_log.info("getVertices: get vertices from vertex auto index");
        if (preferredLuceneQuery) {
          if (ms_log.isDebugEnabled())
            ms_log.debug("getVertices: get vertices from vertex auto index");
          return getOracleIndexManager().getVertexAutoIndexer().get(key, value, dtClass, acceptWildcard);
        } 
        else 
          ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
      }

      // value in Lucene syntax but no vertex auto index
      if (preferredLuceneQuery) {
        ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
        throw new OraclePropertyGraphException("Cannot execute getVertices operation over database with value using Lucene syntax, indices not enabled");
      }
      
      // value in Oracle syntax
      // get from the database
      ms_log.debug("getVertices(k,v): get vertices from database");
      // A non-null value uses exact-match lookup on the key-value map index. A null value instead
      // scans every vertex that has the key, whatever its value.
      if (value != null) {
         if (ms_log.isDebugEnabled()) {
           ms_log.debug("getVertices: non-null value, get vertices using index on key-value map");
         }
         IndexKey kvIdxKey = getMapIndexKey(Vertex.class, key, value);
         TableAPI tableH = getTableAPI();
         iter = tableH.tableIterator(kvIdxKey, null, null);
         return new OracleVertexIterableImpl(this, iter);
       }
       else {
         if (ms_log.isDebugEnabled())
           ms_log.debug("getVertices: null value, get vertices using full table scan");
         return getVerticesWithDefaultParallelTableScan(new String[] {key});
       }
    } catch (IOException e) {
      
      ms_log.error("getVertices:", e);
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      throw new OraclePropertyGraphException(e);
    
    } catch (Throwable t) {
      // clean up
      OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
      throw new OraclePropertyGraphException("getVertices: ", t);
    }
  }
  
  
  /**
    * Remove an edge from the graph 
    * @param edge target edge 
    */  
  @Override
  public void removeEdge(Edge edge) {

    // A null edge is ignored. A transient instance rejects the removal, and an edge of another
    // implementation is logged and skipped.
    if (edge == null) {
      ms_log.debug("removeEdge: edge is null. Do nothing."); 
      return;
    }
    
    if (this.isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }

    if (! (edge instanceof OracleEdge)) {
      ms_log.error("removeEdge: edge is not of type OracleEdge");
      return;
    }
    
    if (ms_log.isDebugEnabled())
      ms_log.debug("removeEdge: start with edge ", edge.getId());
    
    // The removal is queued before the edge leaves the cache.
    maintainQueue((OracleEdge)edge, OraclePropertyGraphConstants.QueueAction.REMOVE);
    m_edgeCache.remove((OracleEdge)edge);
    
  }

  /**
   * Remove a vertex from the graph
   * @param vertex target vertex
  */
  @SuppressWarnings("unchecked")
  @Override
  public void removeVertex(Vertex vertex) {

    if (vertex == null) {
      ms_log.debug("removeVertex: vertex is null. Do nothing."); 
      return;
    }
    
    if (this.isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }

    if (! (vertex instanceof OracleVertex)) {
      ms_log.error("removeVertex: vertex is not of type OracleVertex");
      return;
    }
    
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("removeVertex: start with vertex ", vertex.getId());
      ms_log.debug("removeVertex: remove adjacent edges in BOTH direction, calling " +
                   "getEdgesNoFlush");
    }
    // remove all adjacent edges of this vertex
    Iterable<Edge> iterableEdge = 
      ((OracleVertex)vertex).getEdgesNoFlush(com.tinkerpop.blueprints.Direction.BOTH, ms_EmptyStrArray);
    Iterator<Edge> iteratorEdge = iterableEdge.iterator();
    while (iteratorEdge.hasNext()) {
      removeEdge(iteratorEdge.next()); 
    }
    
    // actual remove of this vertex
    maintainQueue((OracleVertex)vertex, OraclePropertyGraphConstants.QueueAction.REMOVE);
    m_vertexCache.remove((OracleVertex)vertex);
  }
  
  /**
   * Shared zero-length array passed as the label list to getEdgesNoFlush.
   */
  final String[] ms_EmptyStrArray = new String[0];

  /**
  * Commits pending updates and disposes the graph. Later calls, or calls after dispose, do nothing.
  */
  @Override
  public void shutdown() {

    if (ms_log.isDebugEnabled()) 
      ms_log.debug("shutdown: start");
    
    // A repeated shutdown, or a shutdown after dispose, does nothing.
    if (m_bShutdownCalled) {
      ms_log.debug("shutdown: called before. no op");
      return;
    }

    if (m_bDisposed){
      ms_log.debug("shutdown: dispose called before. no op");
      return;
    }
          
    // Pending updates are committed before the graph is disposed.
    commit();

    dispose();
    
    // The flag is set only after commit and dispose return. If either throws, a later shutdown
    // call tries again.
    m_bShutdownCalled = true;
    if (ms_log.isDebugEnabled()) 
      ms_log.debug("shutdown: done");

  }

}
