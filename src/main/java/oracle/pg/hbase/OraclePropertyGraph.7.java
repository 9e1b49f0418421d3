package oracle.pg.hbase;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{


  static SimpleLog              ms_log    = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean       ms_bDebug = ms_log.isDebugEnabled();
  private HConnection           m_hconn   = null;
  private Configuration         m_conf    = null;



  static final byte [] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  static final byte [] ms_baVertexColPreKV = HBaseCommon.ms_baVertexColPreKV;

/**
 * These are the layouts a secondary index can use: key + value, key + value + bucket ID, or key +
 * value + element ID. They select the lookup path in getVertices(key, value, ...).
 */
protected static enum SecondaryIndexSchema {KV /*design 1*/, KVBucketID /*design 2*/, KVElemID /*design 3*/}


  /**
   * Any Throwable is swallowed so a failing close in a finally block cannot hide the original
   * exception. A null table is ignored.
   */
  public static void quietlyClose(HTable htable)
  {
    try
    {
      if (htable !=null) htable.close();
    }
    catch(Throwable t)
    {
      if (ms_bDebug)  ms_log.debug("quietlyclose: hit exception ", t);
    }
  }

  
  @Override
  public com.tinkerpop.blueprints.Features getFeatures()
  {
    ms_log.debug("getFeatures: start");
    return OraclePropertyGraphFeatures.getInstance();
  }

  @Override
  public OracleVertex getVertex(Object id)
  {

    if (id == null)
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

    if (ms_bDebug) ms_log.debug("getVertex: start: Object id ", id.toString() + ", type " + id.getClass().getName());

    OracleVertex v = null;
    Long lID = null;

    // flush updates before lookup
    ms_log.debug("getVertex: flush updates before lookup");
    flushUpdates();
    flushHbaseCommits();

    // Ids that do not parse as a long are mapped to a long by a 64-bit hash of the vertex's
    // internal label, so string ids and numeric ids share one key space.
    try
    {
      lID = getObjectIdIfLongType(id);
    }
    catch (NumberFormatException nef)
    {
      ms_log.debug("geVertex: ID is not long type, generate ID from hash");
      String szVertexInternal = getVertexInternalLabel(id);
      lID = OraclePropertyGraphUtils.hash64(szVertexInternal, 0, szVertexInternal.length(), 0L);
    }

    if (ms_bDebug) ms_log.debug("getVertex: ",  lID );

    // try get single vertex from cache
    ms_log.debug("getVertex: try get vertex instance from cache");
    // The cache is checked before the database. Null is returned only when neither has the vertex.
    v = OracleVertex.getInstance(this, lID, false);
    
    if (v == null)
    {
      ms_log.debug("getVertex: try get vertex instance from database");
      // try get single vertex from database
      try
      {
        v = readVertexFromDB(lID);
      }
      catch (IOException ioe)
      {
        throw new OraclePropertyGraphException(ioe);
      }
      catch (ParseException pe)
      {
        throw new OraclePropertyGraphException(pe);
      }
    }
    else
    {
      ms_log.debug("getVertex: got instance from cache");
    }

    if (v == null)
    {
      ms_log.debug("getVertex: done. return null");
    }
    else
    {
      ms_log.debug("getVertex: done. return non null");
    }
    return v;
  }


  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, (String [])null, true, getVertexFilterCallback());
  }

  
  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, 
      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, (String [])null, true, getVertexFilterCallback(), flag);
  }

  
  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, VertexFilterCallback vfc,
      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, (String [])null, true, vfc, flag);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID,  boolean bCloneGraph)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, (String [])null, bCloneGraph, getVertexFilterCallback());
  }

  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, String key)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, new String[]{key}, true, getVertexFilterCallback());
  }

  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, String key, boolean bCloneGraph )
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, new String[]{key}, bCloneGraph, getVertexFilterCallback());
  }

  public Iterable<Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, String[] keys  )
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, keys, true, getVertexFilterCallback());
  }

  /**
   * Without an explicit flag, the graph's default vertex optimization flag is used.
   */
  public Iterable<com.tinkerpop.blueprints.Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, String[] ks, boolean bCloneGraph, VertexFilterCallback vfc)
  {
    return getVerticesPartitioned(connections, skipCache, startSplitID, ks, bCloneGraph, vfc, getDefaultVertexOptFlag());
  }

  /**
   * Returns one vertex iterable per connection, covering consecutive splits from startSplitID
   * onward. skipCache and flag are passed to each iterable, and vfc, when not null, filters the
   * vertices.
   */
  public Iterable<com.tinkerpop.blueprints.Vertex>[] getVerticesPartitioned(HConnection[] connections,
      boolean skipCache, int startSplitID, String[] ks, boolean bCloneGraph, VertexFilterCallback vfc,
      OraclePropertyGraphBase.OptimizationFlag flag)
  {
    Iterable<Vertex>[] iterables = null;
    OraclePropertyGraph[] opgs = null;
    List<Filter> filterList = new LinkedList<Filter>();
    HTable hTable = null;
    
    // Null and empty keys are skipped. If none remain, no filter is set and the scan returns the
    // whole vertex column family.
    if (ks != null && ks.length > 0) {
      ms_log.debug("getVerticesPartitioned: add Key filter");
      filterList = new LinkedList<Filter>();
      for (int idx = 0; idx < ks.length; idx++)
      {
        if (ks[idx] != null && ks[idx].length() >0) {
          // The filter value is the vertex KV column prefix followed by the key's bytes.
          byte[] baFilterKey = OraclePropertyGraph.concatenate(ms_baVertexColPreKV, Bytes.toBytes(ks[idx]));
          Filter filterKey = new OracleKeyFilter (CompareFilter.CompareOp.EQUAL,
              new BinaryComparator(baFilterKey));
          filterList.add(filterKey);
        }
      }
    }


    try
    {

      // Pending updates and HBase commits are flushed first so the scans see this graph's own
      // writes.
      ms_log.debug("getVerticesPartitioned: start, flush updates before look up");
      flushUpdates();
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug) ms_log.debug("getVerticesPartitioned: #splits per region ",  iSplitsPerReg);
      if (ms_bDebug) ms_log.debug("getVerticesPartitioned: scan caching size ",  iCachingSize);

      hTable = new HTable(m_conf, getVertexTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;
      opgs = new OraclePropertyGraph[iDop];
      // Splits are numbered globally as region index * splits per region + split index within the
      // region, so integer division finds the region holding the first split. With 4 splits per
      // region and startSplitID 6, scanning starts at region 1.
      int iStartRegion = (int)startSplitID / getNumSplitsPerRegion();
      // The last boundary needed is split startSplitID + iDop, which closes the final scan. With 4
      // per region, start 6 and 3 connections, that is split 9 in region 2.
      int iEndRegion = (int)(startSplitID + iDop) / getNumSplitsPerRegion();

      // Scans are bounded by consecutive entries, so iDop scans need iDop + 1 boundaries. With
      // start 6 and iDop 3, the boundaries are splits 6, 7, 8 and 9, giving scans [6,7), [7,8) and
      // [8,9).
      byte[][] baScans = new byte[iDop + 1][];

      int iIdxbaScan = 0;

      for (int idx = 0; idx < regionsStartKeys.length; idx ++)
      {
        if (idx < iStartRegion ) continue;
        if (idx > iEndRegion ) break;
        
        if (ms_bDebug) ms_log.debug(   "getVertexPartitioned: work on region " + idx + " ", OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
        if (ms_bDebug) ms_log.debug(   "getVertexPartitioned: work on region " + idx + " ", OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));

        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
            OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion());
        if (ms_bDebug) ms_log.debug( "getVerticesPartitioned: found " + baa.length , "splits in this region ");


        // Only the start of each sub-split is taken. A region's end key is supplied by the next
        // region's first split, or by the padding below.
        for (int j = 0; j < baa.length - 1; j++)
        {
          if (idx * getNumSplitsPerRegion() + j < startSplitID ) continue;
          if (idx * getNumSplitsPerRegion() + j > startSplitID + iDop) break;
          if (ms_bDebug) ms_log.debug(  "getVerticesPartitioned: add a split ", OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }
      }

      // pad the boundaries with the end key of the table's last region
      if (iIdxbaScan <= iDop)
      {
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug) ms_log.debug(   "getVerticesPartitioned: padded split ", OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        iIdxbaScan ++;
      }

      byte[][] baa = baScans;
      // The array has one slot per connection. When fewer splits remain after startSplitID than
      // there are connections, the trailing slots stay null.
      iterables = new Iterable[baa.length - 1];

      for (int iLoop = 0; iLoop < iIdxbaScan - 1; iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();


        if (ms_bDebug) ms_log.debug(  "getVerticesPartitioned: split " + iLoop + " ", OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
        if (ms_bDebug) ms_log.debug(  "getVerticesPartitioned: split " + iLoop + " ", OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));

        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        scan.addFamily(ms_baVertexColFamily);
        
        scan.setCaching(iCachingSize);
        if (filterList.size() > 0) {
          // MUST_PASS_ONE joins the per-key filters with OR, so a row qualifies if any of the
          // requested keys matches.
          scan.setFilter(new FilterList(FilterList.Operator.MUST_PASS_ONE, filterList));
        }
        if (ms_bDebug) ms_log.debug("getVerticesPartitioned: get table from connection ", iLoop);
        // Split iLoop is always read through connections[iLoop], so the number of connections sets
        // the number of partitions.
        HTableInterface hTableClone = connections[iLoop].getTable(getVertexTabName());
        ms_log.debug("getVerticesPartitioned: create vertex iterable from scan");
        OracleResultScanner[] rsScanner = new OracleResultScanner[1];
        rsScanner[0] = new OracleResultScanner(hTableClone.getScanner(scan), hTableClone );
        
        // With cloning, each partition gets its own graph instance on its own connection, with
        // this graph's queue size. Without it, every partition shares this instance.
        if (bCloneGraph)  {
          opgs[iLoop] = OraclePropertyGraph.getInstance(getConfiguration(), connections[iLoop], getGraphName());
          opgs[iLoop].setQueueSize(this.getQueueSize());
        } else  {
          opgs[iLoop] = this;
        }
        if (vfc != null)  {
          iterables[iLoop] = new OracleVertexFilterIterableImpl(opgs[iLoop], rsScanner, vfc, skipCache, true, flag);
        }
        else
          iterables[iLoop] = new OracleVertexIterableImpl(opgs[iLoop], rsScanner, skipCache, true, flag);
      }

      return iterables;
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException("getVerticesPartitioned: ", t);
    }
    finally
    {
      // Only the table used to read region boundaries is closed here. The per-partition tables are
      // held by their result scanners.
      if (hTable != null) quietlyClose(hTable);
    }
  }
  
  
  @Override
  public Iterable<Vertex> getVertices()
  {
    // A null key array means no key filter, so all properties are read.
    return getVertices((String [])null, getVertexFilterCallback());
  }

  @Override
  public Iterable<com.tinkerpop.blueprints.Vertex> getVertices(String[] ks, VertexFilterCallback vfc, 
                  OraclePropertyGraphBase.OptimizationFlag flag)   {
    // The degree of parallelism comes from the global Parameters.
    int dop = Parameters.getInstance().getDOP();
    return getVertices(ks, vfc, flag, dop);    
  }

  public Iterable<com.tinkerpop.blueprints.Vertex> getVertices(String[] ks, VertexFilterCallback vfc, 
                  OraclePropertyGraphBase.OptimizationFlag flag, int dop)
  {
    // flush updates before lookup
    ms_log.debug("getEdges: flush updates before lookup");
    flushUpdates();
    flushHbaseCommits();

    OracleResultScanner [] resultScanners = null;
    Iterable <Vertex> iterable = null;
    List<OracleRegionScanWorker> rws = null;
    List<Filter> filterList = new LinkedList<Filter>();
    HTable hTable = null;

    if (ks != null && ks.length > 0) {
      ms_log.debug("getVertices: add Key filter");
      filterList = new LinkedList<Filter>();
      for (int idx = 0; idx < ks.length; idx++)
      {
        if (ks[idx] != null && ks[idx].length() >0) {
          byte[] baFilterKey = OraclePropertyGraph.concatenate(ms_baVertexColPreKV, Bytes.toBytes(ks[idx]));
          Filter filterKey = new OracleKeyFilter (CompareFilter.CompareOp.EQUAL,
              new BinaryComparator(baFilterKey));
          filterList.add(filterKey);
        }
      }
    }


    try
    {

      ms_log.debug("getVertices: get edges from database");
      
      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug) ms_log.debug("getVertices: #splits per region ",  iSplitsPerReg);
      if (ms_bDebug) ms_log.debug("getVertices: scan caching size ",  iCachingSize);

      int partitionNum = getVertexTableSplits();
      // Partitions are processed in batches of dop. With 10 partitions and dop 4 there are 3
      // batches, starting at splits 0, 4 and 8.
      int invokeNum = (int)Math.ceil((double)partitionNum/dop); 
      
      int numConns = dop;


      // One scanner is kept per partition across all batches. They are merged into a single
      // iterable at the end.
      resultScanners = new OracleResultScanner[partitionNum];
      int idScanner = 0;
      for (int i=0; i<invokeNum; i++)
      {
        int startSplitID = i*dop;
        // The last batch takes only the remaining partitions. In the 10/4 example that is 10 - 8 =
        // 2.
        if (i==invokeNum-1)
          numConns = partitionNum - startSplitID;

        
        if (ms_bDebug) ms_log.debug("getVertices: #splits per region ",  iSplitsPerReg);
        if (ms_bDebug) ms_log.debug("getVertices: scan caching size ",  iCachingSize);

        hTable = new HTable(m_conf, getVertexTabName());
        byte[][] regionsStartKeys = hTable.getStartKeys();
        byte[][] regionsEndKeys = hTable.getEndKeys();

        int iStartRegion = (int)startSplitID / getNumSplitsPerRegion();
        int iEndRegion = (int)(startSplitID + numConns) / getNumSplitsPerRegion();

        byte[][] baScans = new byte[numConns + 1][];

        int iIdxbaScan = 0;

        for (int idx = 0; idx < regionsStartKeys.length; idx ++)
        {
          if (idx < iStartRegion ) continue;
          if (idx > iEndRegion ) break;
          
          if (ms_bDebug) ms_log.debug(   "getVertices: work on region " + idx + " ", OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          if (ms_bDebug) ms_log.debug(   "getVertices: work on region " + idx + " ", OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));

          byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion());
          if (ms_bDebug) ms_log.debug( "getVertices: found " + baa.length , "splits in this region ");


          for (int j = 0; j < baa.length - 1; j++)
          {
            if (idx * getNumSplitsPerRegion() + j < startSplitID ) continue;
            if (idx * getNumSplitsPerRegion() + j > startSplitID + dop) break;
            if (ms_bDebug) ms_log.debug(  "getVertices: add a split ", OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
            baScans[iIdxbaScan] = baa[j];
            iIdxbaScan++;
          }
        }

        // pad the boundaries with the end key of the table's last region
        if (iIdxbaScan <= numConns)
        {
          baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
          if (ms_bDebug) ms_log.debug(   "getVertices: padded split ", OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
          iIdxbaScan ++;
        }

        byte[][] baa = baScans;

        for (int iLoop = 0; iLoop < iIdxbaScan - 1; iLoop++)
        {
          byte[] baStartKey = baa[iLoop];
          byte[] baEndKey = baa[iLoop + 1];

          Scan scan = new Scan();


          if (ms_bDebug) ms_log.debug(  "getVertices: split " + iLoop + " ", OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          if (ms_bDebug) ms_log.debug(  "getVertices: split " + iLoop + " ", OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));

          scan.setStartRow(baStartKey);
          scan.setStopRow(baEndKey);
          scan.addFamily(ms_baVertexColFamily);
          scan.setCaching(iCachingSize);
          
          if (filterList.size() > 0) {
            scan.setFilter(new FilterList(FilterList.Operator.MUST_PASS_ONE, filterList));
          }
          if (ms_bDebug) ms_log.debug("getVertices: connection ", iLoop);
          // Every scan in this method uses this graph's own connection, unlike the partitioned
          // variant.
          HTableInterface hTableClone = m_hconn.getTable(getVertexTabName());
          
          ms_log.debug("getVertices: create vertex iterable from scan");
          resultScanners[idScanner++] = new OracleResultScanner(hTableClone.getScanner(scan), hTableClone );
        }
      } //end for i

      if (vfc != null)  {
        iterable = new OracleVertexFilterIterableImpl(this, resultScanners, vfc, flag);
      }
      else
        iterable = new OracleVertexIterableImpl(this, resultScanners, flag);
    }
    catch (Throwable t)
    {
      ms_log.debug("getVertices: quietly close result scanners");
      // Scanners opened before the failure are closed before the error is rethrown. Unfilled slots
      // are passed along too.
      OracleElementIteratorImpl.quietlyCloseOracleResultScanners(resultScanners);
      throw new OraclePropertyGraphException("getVertices: ", t);
    }
    finally
    {
      if (rws != null)
      {
        for (int idx = 0; idx < rws.size(); idx++)
        {
          if (ms_bDebug) ms_log.debug("getVertices: quietly close table " , idx );
          quietlyClose(rws.get(idx).getHTable());
        }
      }
    }
    return iterable;    
  }
  
  /**
   * keys must not be null. Null and empty entries are skipped, so the result may be empty. Each
   * filter matches the column prefix followed by one key's bytes.
   */
  private List<Filter> generateHBaseFilterFromPropertyKeys(String [] keys, byte [] baColPreKV)
  {
    List<Filter> filterList = new LinkedList<Filter>();
    for (int idx = 0; idx < keys.length; idx++)
    {
      if (keys[idx] != null && keys[idx].length() >0) {
        if (ms_bDebug) ms_log.debug("generateHBaseFilterFromPropertyKeys: add key ", keys[idx] + " to filter");
        byte[] baFilterKey = OraclePropertyGraph.concatenate(baColPreKV, Bytes.toBytes(keys[idx]));
        Filter filterKey = new OracleKeyFilter (CompareFilter.CompareOp.EQUAL,
                                                new BinaryComparator(baFilterKey));
        filterList.add(filterKey);
      }
    }
    return filterList;
  }

  @Override
  public Iterable<com.tinkerpop.blueprints.Vertex> getVertices(String key, Object value, Class dtClass, boolean acceptWildcard, boolean preferredLuceneQuery)
  {
    Iterable <com.tinkerpop.blueprints.Vertex> iterable = null;
    if (SecondaryIndexSchema.KV == getSecondaryIndexSchema()) {
      // design 1
      ms_log.debug("getVertices(key, value): execute using design 1 - K + V");
      iterable = getVerticesDesign1(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
    else if (SecondaryIndexSchema.KVElemID == getSecondaryIndexSchema()) {
      // design 3
      ms_log.debug("getVertices(key, value): execute using design 3 - K + V + Element ID");
      iterable = getVerticesDesign3(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
    else {
      // design 2
      ms_log.debug("getVertices(key, value): execute using design 2 - K + V + Bucket ID");
      iterable = getVerticesDesign2(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
    return (iterable);
  }
}
