package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Graph implementation. A graph consists of a vertex table and an edge table.
 * Vertex/Edge label is stored in the hidden k/v pair using internal key VERTEX_LABEL/EDGE_LABEL.
 * Note that this class is NOT thread safe since HTableInterface (NOT thread safe) is used.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase {
    /**
     * Debug state is read once at class load. Changing the log level later does not switch the
     * guarded debug calls on or off.
     */
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
    static boolean   ms_bDebug = ms_log.isDebugEnabled();

    private HTableInterface  m_htiVertex = null;  
    private HTableInterface  m_htiEdge = null;
    private Configuration    m_conf = null;

    static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
    static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily;
    static final byte[] ms_baVertexColPreKV = HBaseCommon.ms_baVertexColPreKV;
    static final byte[] ms_baEdgeColPreKV = HBaseCommon.ms_baEdgeColPreKV;
    static final byte[] EDGE_INVERTEX = HBaseCommon.EDGE_INVERTEX;
    static final byte[] EDGE_OUTVERTEX = HBaseCommon.EDGE_OUTVERTEX;
    static final byte[] EDGE_LABEL = HBaseCommon.EDGE_LABEL;
    static final byte[] VERTEX_LABEL = HBaseCommon.VERTEX_LABEL;

    /**
     * Row keys are the 8-byte hash of the hex form of the ID bytes, followed by the ID bytes. A
     * long ID from Bytes.toBytes gives 8 bytes, so its row key is 16 bytes. The hash prefix
     * spreads sequential IDs across regions.
     */
    public static byte[] saltVertex(byte[] ba)
    {
      String szSalt = OraclePropertyGraphUtils.bytesToHex(ba);
      long   lHash  = OraclePropertyGraphUtils.hash64(szSalt, 0, szSalt.length(), 0);
    
      return concatenate(Bytes.toBytes(lHash), ba);
    }
    /**
     * Length of the salt prefix, as defined by HBaseCommon.
     */
    public static int getSaltSize()
    {
      return HBaseCommon.getSaltSize();
    } 
    /**
     * Edges are salted exactly like vertices, so both tables use the same key layout.
     */
    public static byte[] saltEdge(byte[] ba)
    {
      return saltVertex(ba);
    }
    public OracleVertex readVertexFromDB(Long lVID) throws IOException, ParseException
    {
      return readVertexFromDB(lVID, (OracleVertex)null, true);
    }
    /**
     * Returns null for a null ID or a missing row. If vertexToBeUpdated is given, it is filled in
     * place instead of taking an instance from getInstance.
     */
    OracleVertex readVertexFromDB(Long lVID, OracleVertex vertexToBeUpdated, boolean skipLucene)
    throws IOException, ParseException
    {
      if (lVID == null)
      {
        return null;
      }

      if (ms_bDebug)
        ms_log.debug("readVertexFromDB: for vid ", lVID);

      // The caller's partial flag is saved so a failed read can restore it instead of leaving the
      // vertex marked complete.
      boolean bTmpPartial = false;
      if (vertexToBeUpdated != null)
      {
        bTmpPartial = vertexToBeUpdated.isPartial();
      }
      try {
        Get g = new Get(saltVertex(Bytes.toBytes(lVID.longValue())));
        g.addFamily(ms_baVertexColFamily);
        Result result = m_htiVertex.get(g);
        // HBase returns a null cell list when the row has no cells, which is treated as a missing
        // vertex.
        if (result == null || result.listCells() == null)
        {
          ms_log.debug("readVertexFromDB: such an vertex ID does not exist");
          return null;
        } 
        OracleVertex ov = null;
        if (vertexToBeUpdated == null)
        {
          ov = OracleVertex.getInstance(this, lVID);
        } else
        {
          ov = vertexToBeUpdated;
        } 
        // Marked complete before label and K/V pairs are loaded. The catch block undoes this on
        // failure.
        ov.setPartial(false);
        ms_log.debug("readVertexFromDB: get vertex label");
        String szVertexLabel = null;
        byte[] baValue = result.getValue(ms_baVertexColFamily, VERTEX_LABEL);
        boolean skipQueue = true;
        // A stored NULL_LBL means the vertex has no label. Such vertices get the label "vertex".
        if (! OracleEdge.NULL_LBL.equals(Bytes.toString(baValue))) 
        {
          szVertexLabel = Bytes.toString(baValue);
          ov.setLabel(szVertexLabel, skipQueue, skipLucene);
        } else
        {
          ms_log.debug("readVertexFromDB: null label");
          ov.setLabel("vertex", skipQueue, skipLucene);
        } 
        ms_log.debug("readVertexFromDB: populate vertex K/V pairs");
        List<Cell> lCells = result.listCells();
        populateKVPairs(ms_baVertexColPreKV[0], ov, lCells); 
        return ov;
      }catch (IOException| ParseException e) {
        if (vertexToBeUpdated != null)
        {
          vertexToBeUpdated.setPartial(bTmpPartial);
        }
        throw e;
      }
    }

    public OracleEdge readEdgeFromDB(Long lEID) throws IOException, ParseException
    {
      return readEdgeFromDB(lEID, (OracleEdge)null, true);
    }

    /**
     * Same contract as readVertexFromDB, for edges: null for a null ID or missing row, in-place
     * update when edgeToBeUpdated is given, and the partial flag restored on failure.
     */
    OracleEdge readEdgeFromDB(Long lEID, OracleEdge edgeToBeUpdated, boolean skipLucene)
      throws IOException, ParseException
    {
      if (lEID == null)
      {
        return null;
      }

      if (ms_bDebug)
        ms_log.debug("readEdgeFromDB: for eid ", lEID);

      boolean bTmpPartial = false;
      if (edgeToBeUpdated != null)
      {
        bTmpPartial = edgeToBeUpdated.isPartial();
      }
      try {
        Get g = new Get(saltEdge(Bytes.toBytes(lEID.longValue())));
        g.addFamily(ms_baEdgeColFamily);
        Result result = m_htiEdge.get(g);
        if (result == null || result.listCells() == null)
        {
          ms_log.debug("readEdgeFromDB: such an edge ID does not exist");
          return null;
        } 
        OracleEdge e = null;
        ms_log.debug("readEdgeFromDB: get IN vertex");
        // Endpoint IDs are stored as 8-byte longs. Only vertex instances are obtained here; the
        // vertex rows themselves are not read.
        long lIID = Bytes.toLong(result.getValue(ms_baEdgeColFamily, EDGE_INVERTEX));
        OracleVertex inVertex = OracleVertex.getInstance(this, Long.valueOf(lIID));
        ms_log.debug("readEdgeFromDB: get OUT vertex");
        long lOID = Bytes.toLong(result.getValue(ms_baEdgeColFamily, EDGE_OUTVERTEX));
        OracleVertex outVertex = OracleVertex.getInstance(this, Long.valueOf(lOID));
        ms_log.debug("readEdgeFromDB: get edge label");
        String szEdgeLabel = null;
        byte[] baValue = result.getValue(ms_baEdgeColFamily, EDGE_LABEL);
        // Unlike vertices, an edge with NULL_LBL keeps a null label.
        if (!OracleEdge.NULL_LBL.equals(Bytes.toString(baValue))) 
        {
          szEdgeLabel = Bytes.toString(baValue);
        } else 
        {
          ms_log.debug("readEdgeFromDB: null label");
        } 
        ms_log.debug("readEdgeFromDB: create edge instance");
        if (edgeToBeUpdated == null) 
        {
          e = OracleEdge.getInstance(this, outVertex, inVertex, szEdgeLabel, lEID);
        } else 
        {
          // An existing instance gets its label and both endpoints overwritten from the stored
          // row.
          e = edgeToBeUpdated;
          e.setEdgeLabel(szEdgeLabel);
          e.setInVertex(inVertex);
          e.setOutVertex(outVertex);
        } 
        e.setPartial(false);
        ms_log.debug("readEdgeFromDB: populate edge K/V pairs");
        List<Cell> lCells = result.listCells();
        populateKVPairs(ms_baEdgeColPreKV[0], e, lCells, skipLucene); 
        return e;
      } catch (IOException|ParseException e) {
        if (edgeToBeUpdated != null)
        {
          edgeToBeUpdated.setPartial(bTmpPartial);
        }
        throw e;
      }
    }

    /**
     * Throws IllegalArgumentException for a null ID. Checked failures while reading are wrapped in
     * OraclePropertyGraphException, and null is returned if no edge exists.
     */
    @Override
    public OracleEdge getEdge(Object id)
    {
      if (id == null)
        throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

      if (ms_bDebug)
        ms_log.debug("getEdge: start: Object id ", id.toString()); 
      ms_log.debug("getEdge: flush updates before lookup");
      // Flushed before the lookup so edges added or changed through this instance are visible.
      flushUpdates();
      flushHbaseCommits();
      Long lID = null;
      try 
      {
        lID = getObjectIdIfLongType(id);
      } catch (NumberFormatException nef)
      {
        // An ID that is not a long maps to the 64-bit hash of its internal edge label. The same
        // object therefore always yields the same numeric ID.
        ms_log.debug("getEdge: ID is not long number, generate from Hash");
        String szEdgeInternal = getEdgeInternalLabel(id);
        lID = OraclePropertyGraphUtils.hash64(szEdgeInternal, 0, szEdgeInternal.length(), 0); 
      } 
      if (ms_bDebug)
        ms_log.debug("getEdge: ", lID); 
      ms_log.debug("getEdge: try to get edge instance from cache");
      // With creation off, a cache miss returns null instead of a new empty edge, which lets the
      // database read below run.
      boolean bCreateIfAbsentFromCache = false;
      OracleEdge e = OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);
      if (e == null) 
      {
        ms_log.debug("getEdge: read edge from database");
        try 
        { 
          e = readEdgeFromDB(lID);
        } catch (Exception exception) 
        { 
          throw new OraclePropertyGraphException(exception); 
        } 
      } 
      if (e == null) 
      {
        ms_log.debug("getEdge: done. return null");
      } else 
      {
        ms_log.debug("getEdge: done. return non null");
      }
      return e;
    }


   /**
    * Get number of edge table splits
    * @return Number of edge table splits
    * @throws IOException
    */ 
   public int getEdgeTableSplits() throws IOException
   {
      Set<HRegionInfo> ks = getEdgeTableRegionsInfo();
      // Regions times splits per region; for example, 4 regions with 8 splits each give 32 splits.
      return ks.size()*getNumSplitsPerRegion();
   }

   /**
    * Get number of vertex table splits
    * @return Number of vertex table splits
    * @throws IOException
    */ 
   public int getVertexTableSplits() throws IOException
   {
      Set<HRegionInfo> ks = getVertexTableRegionsInfo();
      // Same arithmetic as getEdgeTableSplits, applied to the vertex table.
      return ks.size()*getNumSplitsPerRegion();
   }

   /**
    * Get partitioned edge iterables from this graph instance using parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, (String[]) null, true, getEdgeFilterCallback());
   }

   /**
    * Get partitioned edge iterables from this graph instance using parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param flag Optimization flag for edge traversal (see OptimizationFlag)
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, 
                                                 int startSplitID, OptimizationFlag flag) 
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, (String[])null, true, getEdgeFilterCallback(), flag);
   }

   /**
    * Get partitioned edge iterables from this graph instance using parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param efc Edge filter callback function
    * @param flag Optimization flag for edge traversal (see OptimizationFlag)
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, 
                                                 int startSplitID, EdgeFilterCallback efc, OptimizationFlag flag) 
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, (String[])null, true, efc, flag);
   }

   /**
    * Get partitioned edge iterables from this graph instance using parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param efc Edge filter callback function
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, EdgeFilterCallback efc) 
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, (String[])null, true, efc);
   }

   /**
    * Get partitioned edge iterables from this graph instance using parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param bClonedGraph If false, the caller has to make sure that the thread assigned to an edge iterable 
    *                     does not call getEdgePartitioned() recursively. And vice versa,
    *                     If true, get instance  from each passed in connection
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, 
                                              int startSplitID, boolean bClonedGraph)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, (String[])null, bClonedGraph, getEdgeFilterCallback());
   }


   /**
    * Get partitioned edge iterables from this graph instance using the specified column-qualifier name and
    * parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param key key name for the query
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, 
                                                String key)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, new String[] { key }, true, getEdgeFilterCallback());
   }

   /**
    * Get partitioned edge iterables from this graph instance using the specified column-qualifier name and
    * parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param key key name for the query
    * @param bClonedGraph If false, the caller has to make sure that the thread assigned to an edge iterable 
    *                     does not call getEdgePartitioned() recursively. And vice versa,
    *                     If true, get instance  from each passed in connection
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, 
                                               String key, boolean bClonedGraph)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, new String[] { key }, bClonedGraph, getEdgeFilterCallback());
   }

   /**
    * Get partitioned edge iterables from this graph instance using the specified column-qualifier names and
    * parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param keys list of key names for the query
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, 
                                               String[] keys)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, keys, true, getEdgeFilterCallback());
   }

   /**
    * Get partitioned edge iterables from this graph instance using the specified column-qualifier names and
    * parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param keys list of key names for the query
    * @param bClonedGraph If false, the caller has to make sure that the thread assigned to an edge iterable 
    *                     does not call getEdgePartitioned() recursively. And vice versa,
    *                     If true, get instance  from each passed in connection
    * @param efc Edge filter callback function
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, 
                                               String[] keys, boolean bClonedGraph, EdgeFilterCallback efc)
   {
     return getEdgesPartitioned(connections, bSkipStoreToCache, startSplitID, keys, bClonedGraph, efc, getDefaultEdgeOptFlag());
   }

   /**
    * Get partitioned edge iterables from this graph instance using the specified column-qualifier names and
    * parallel table scan
    * @param connections Array of Hbase connections
    * @param bSkipStoreToCache Skip cached vertex instances or not, setting to true will improve performance.
    * @param startSplitID Start split ID, specifying this value will cause table scan to start from a specific split 
    * @param keys list of key names for the query
    * @param bClonedGraph If false, the caller has to make sure that the thread assigned to an edge iterable 
    *                     does not call getEdgePartitioned() recursively. And vice versa,
    *                     If true, get instance  from each passed in connection
    * @param efc Edge filter callback function
    * @param flag Optimization flag for edge traversal (see OptimizationFlag)
    * @return Array of partitioned edge iterables 
    */ 
   public Iterable<Edge>[] getEdgesPartitioned(HConnection[] connections, boolean bSkipStoreToCache, int startSplitID, 
                                               String[] keys, boolean bClonedGraph, EdgeFilterCallback efc, OptimizationFlag flag)
   {

     Iterable<Edge>[] iterables = null;
     OraclePropertyGraph[] opgs = null;

     List<Filter> filterList = new LinkedList<Filter>();
     HTable hTable = null;
     OracleResultScanner[] rsScanner = null;

     // key filter
     if (keys != null && keys.length > 0)
     {
       ms_log.debug("getEdges: add Key filter");
       filterList = new LinkedList<Filter>();
       for (int idx = 0; idx < keys.length; idx++)
       {
         if (keys[idx] != null && keys[idx].length() > 0)
         {
           byte baFilterKey[] = concatenate(ms_baEdgeColPreKV, Bytes.toBytes(keys[idx]));
           Filter filterKey = new OracleKeyFilter(CompareFilter.CompareOp.EQUAL, new BinaryComparator(baFilterKey));
           filterList.add(filterKey);
         }
       }
     }

     try 
     {
       ms_log.debug("getEdgesPartitioned: start, flush updates before look up");
       // Pending updates are flushed first so the scans see writes made through this instance.
       flushUpdates();
       flushHbaseCommits();
       int iSplitsPerReg = getNumSplitsPerRegion();
       int iCachingSize = getScanCachingSize();
       if (ms_bDebug)
       {
         ms_log.debug("getEdgesPartitioned: #splits per region ", Integer.valueOf(iSplitsPerReg));
         ms_log.debug("getEdgesPartitioned: scan caching size ", Integer.valueOf(iCachingSize));
       }
       hTable = new HTable(m_conf, getEdgeTabName());
       byte[][] regionsStartKeys = hTable.getStartKeys();
       byte[][] regionsEndKeys = hTable.getEndKeys();
       // One partition and one scan per connection, so the number of connections sets the degree
       // of parallelism.
       int iDop = connections.length;
       opgs = new OraclePropertyGraph[iDop];
       // Split IDs are global: split j of region idx has ID idx*N+j, where N is
       // getNumSplitsPerRegion(). With N=4, startSplitID=6 and 3 connections, regions 1 through
       // (6+3)/4=2 are visited.
       int iStartRegion = startSplitID/getNumSplitsPerRegion();
       int iEndRegion = (startSplitID+iDop)/getNumSplitsPerRegion();
       // Holds iDop+1 row-key boundaries, so consecutive pairs give iDop scan ranges, one per
       // connection.
       byte[][] baScans = new byte[iDop+1][]; // split boundaries to be used for scanning
       int iIdxbaScan = 0;
       for (int idx = 0; idx < regionsStartKeys.length; idx++)
       {
         if (idx >= iStartRegion)
         {
           if (idx > iEndRegion)
           {
             break;
           }

           if (ms_bDebug)
           {
             ms_log.debug("getEdgesPartitioned: work on region "+idx+" ", OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
             ms_log.debug("getEdgesPartitioned: work on region "+idx+" ", OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
           }
           byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
                                                                             OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),getNumSplitsPerRegion()); 
           if (ms_bDebug)
             ms_log.debug("getEdgesPartitioned: found "+baa.length, "splits in this region ");
           // The skipped last entry is the region's end key, which is the next region's start key
           // and is picked up when that region is visited.
           for (int j = 0; j < baa.length-1; j++) // skip the end of this region
           {
             // Boundaries are collected for split IDs startSplitID through startSplitID+iDop
             // inclusive. For startSplitID=6 and iDop=3 that is IDs 6,7,8,9: four boundaries
             // closing three ranges, with ID 9's start key serving only as the stop row of range
             // 8.
             if (idx*getNumSplitsPerRegion()+j >= startSplitID)
             {
               if (idx*getNumSplitsPerRegion()+j > startSplitID+iDop)
               {
                 break; // done scanning for this run
               }
               if (ms_bDebug)
                 ms_log.debug("getEdgesPartitioned: add a split ", OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
               baScans[iIdxbaScan] = baa[j];
               iIdxbaScan++;
             }
           }
         }
       }

       // add the table's last end key to pad the array of split boundaries
       if (iIdxbaScan <= iDop)
       {
         baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
         if (ms_bDebug)
           ms_log.debug("getEdgesPartitioned: padded split ", OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
         iIdxbaScan++;
       }

       byte[][] baa = baScans;
       // Sized for iDop partitions, but only iIdxbaScan-1 entries are filled, so when few splits
       // remain past startSplitID the trailing entries stay null.
       iterables = new Iterable[baa.length-1];
       for (int iLoop = 0; iLoop < iIdxbaScan-1; iLoop++)
       {
         byte[] baStartKey = baa[iLoop];
         byte[] baEndKey = baa[iLoop+1];

         Scan scan = new Scan();
         if (ms_bDebug)
         {
           ms_log.debug("getEdgesPartitioned: split "+iLoop+" ", OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
           ms_log.debug("getEdgesPartitioned: split "+iLoop+" ", OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
         }
         scan.setStartRow(baStartKey); 
         scan.setStopRow(baEndKey);
         scan.addFamily(ms_baEdgeColFamily);
         scan.setCaching(iCachingSize); // overwrite any scan caching setting by client

         // set filter list for scan
         if (filterList.size() > 0)
         {
           // MUST_PASS_ONE makes the filters an OR, so a cell is kept if its qualifier matches any
           // of the requested keys.
           scan.setFilter(new FilterList(FilterList.Operator.MUST_PASS_ONE, filterList));
         }

         if (ms_bDebug)
           ms_log.debug("getEdgesPartitioned: get table from connection ", Integer.valueOf(iLoop));
         // Each partition scans through the table handle of its own connection, and its scanner is
         // wrapped together with that handle.
         HTableInterface hTableClone = connections[iLoop].getTable(getEdgeTabName());
         ms_log.debug("getEdgesPartitioned: create edge iterable from scan");
         rsScanner = new OracleResultScanner[1];
         rsScanner[0] = new OracleResultScanner(hTableClone.getScanner(scan), hTableClone);

         // The class is not thread safe, so each partition gets its own graph built on its own
         // connection and copies this graph's queue size. When false, every partition shares this
         // instance, which is why the caller must avoid recursive calls from the iterating
         // threads.
         if (bClonedGraph)
         {
           // expensive, using the passed in HBase Connection
           opgs[iLoop] = OraclePropertyGraph.getInstance(getConfiguration(), connections[iLoop], getGraphName()); 
           opgs[iLoop].setQueueSize(getQueueSize());
         } else
         {
           opgs[iLoop] = this;
         }
         // A null callback selects the plain edge iterable with no per-edge filtering.
         if (efc != null)
         {
           iterables[iLoop] = new OracleEdgeFilterIterableImpl(opgs[iLoop], rsScanner, efc, bSkipStoreToCache, true, flag);
         } else
         {
           iterables[iLoop] = new OracleEdgeIterableImpl(opgs[iLoop], rsScanner, bSkipStoreToCache, true, flag);
         }
       }
       return iterables;
     } catch (Throwable t)
     {
       // Failures are wrapped in OraclePropertyGraphException after quietly closing the scanner
       // built so far.
       OracleElementIteratorImpl.quietlyCloseOracleResultScanners(rsScanner);
       throw new OraclePropertyGraphException("getEdgesPartitioned: ", t); 
     } finally 
     {
       // This HTable is used only to read region start and end keys, so it is closed whatever the
       // outcome.
       if (hTable != null) 
       { 
         quietlyClose(hTable); 
       }
     }
   }

   /**
    * Get a list of edge matching the keys
    * @param keys keys
    * @param efc callback class implementing EdgeFilterCallback interface
    * @param flag Optimization flag for edge traversal (see OptimizationFlag)
    * @return List of edges matching the criteria
    */ 
   @Override
   public Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag)
   {
    // Uses the degree of parallelism configured in Parameters.
    return getEdges(keys, efc, flag, Parameters.getInstance().getDOP());
   }
}
