package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import java.util.LinkedList;
import java.util.List;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.RandomRowFilter;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog  ms_log    =  SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Read once when the class loads; it guards debug calls that build strings, and it does not
   * follow later changes to the log level.
   */
  static boolean    ms_bDebug = ms_log.isDebugEnabled();

  protected static enum SecondaryIndexSchema
  {
    KV, KVBucketID, KVElemID
  };

  // HBase table connection objects
  private HConnection  m_hconn = null;
  private Configuration    m_conf = null;

  // Edge column family and key/value column prefix
  static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily;
  static final byte[] ms_baEdgeColPreKV  = HBaseCommon.ms_baEdgeColPreKV;


  // Overrides of the configured parameters; values <= 0 fall back to Parameters
  private int m_iScanCachingSize  = 0;

  private int m_iNumSplitsPerRegion = 0;


  public Iterable<Edge> getEdges(String[] keys,
      EdgeFilterCallback efc, OptimizationFlag flag, int dop)
  {
    ms_log.debug("getEdges: flush updates before lookup");
    // Pending in-memory updates and HBase commits are flushed first so that this read sees them.
    flushUpdates();  // flush updates that could be in memory
    flushHbaseCommits();
    OracleResultScanner[] resultScanners = null;
    Iterable<Edge> iterable = null;
    List < OracleRegionScanWorker > rws = null;
    List<Filter> filterList = new LinkedList<Filter>();
    HTable hTable = null;

    // With no keys, or only null or empty keys, the filter list stays empty and the scan has no
    // key filter.
    if (keys != null && keys.length > 0) {
      // Add keys to scanner filter list
      ms_log.debug("getEdges: add Key filter");
      filterList = new LinkedList<Filter>();
      for (int idx = 0; idx < keys.length; idx++) {
        // Null and empty keys are skipped rather than rejected.
        if (keys[idx] != null && keys[idx].length() > 0) {
          // Each filter matches the edge key/value column prefix followed by the key bytes.
          byte[] baFilterKey = concatenate(ms_baEdgeColPreKV,
              Bytes.toBytes(keys[idx]));
          Filter filterKey = new OracleKeyFilter(
              CompareFilter.CompareOp.EQUAL,
              new BinaryComparator(baFilterKey));
          filterList.add(filterKey);
        }
      }
    }

    try {
      ms_log.debug("getEdges: get edges from database");
      ////////////////
      // We are partitioning by region through the set of scans made
      // and the number of connections

      int iSplitsPerReg = getNumSplitsPerRegion();
      // Both values are read once per call and stay the same for every batch below.
      int iCachingSize  = getScanCachingSize();
      if (ms_bDebug)
      {
        ms_log.debug("getEdges: #splits per region ",iSplitsPerReg);
        ms_log.debug("getEdges: scan caching size ",iCachingSize);
      }

      ////////////////
      // Figure out mapping of connections to scans
      int partitionNum       = getEdgeTableSplits();
      // Batches the table splits dop at a time; for example 10 splits with dop 4 gives
      // ceil(10/4.0) = 3 batches starting at splits 0, 4 and 8.
      int invokeNum          = (int) Math.ceil(partitionNum/(double)dop);
      int numConns           = dop;

      // One scanner slot per split; idScanner keeps counting across batches, so the slots fill in
      // split order.
      resultScanners = new OracleResultScanner[partitionNum];

      int idScanner = 0;

      for (int i=0; i < invokeNum; i++) {
        // Calculate number of splits and the starting split for this batch
        int startSplitID       = i*dop;
        // The last batch takes only what is left; in the example above, batch 3 gets 10 - 8 = 2
        // splits instead of 4.
        if (i == invokeNum - 1)
          numConns = partitionNum - startSplitID;

        if (ms_bDebug)
        {
          ms_log.debug("getEdgesPartitioned: #splits per region ",iSplitsPerReg);
          ms_log.debug("getEdgesPartitioned: scan caching size ",iCachingSize);
        }

        ////////////////
        // Get a connection for the edge table 
        // Will use this to figure out regions, their start and end keys

        hTable=new HTable(m_conf, getEdgeTabName());
        byte[][] regionsStartKeys = hTable.getStartKeys();
        byte[][] regionsEndKeys   = hTable.getEndKeys();

        ////////////////
        // Split each region between its start and end key into
        // getNumSplitsPerRegion() ranges and collect the boundaries
        // of the splits that belong to this batch

        int iStartRegion = startSplitID / getNumSplitsPerRegion();
        // The end region is inclusive in the loop below; regions past it are not visited.
        int iEndRegion   = (startSplitID + numConns) / getNumSplitsPerRegion();

        // Holds the boundary keys for this batch; numConns ranges need numConns + 1 boundaries.
        byte[][] baScans = new byte[numConns+1][];

        int iIdxbaScan = 0;
        for (int idx = 0; idx < regionsStartKeys.length; idx++)
        {
          if (idx >= iStartRegion)
          {
            // Determine scans based on range of the region
            if (idx > iEndRegion)
              break;

            if (ms_bDebug)
            {
              ms_log.debug("getEdgesPartitioned: work on region "+idx+" ", 
                OraclePropertyGraphUtils.byteArrayToStr("start key",regionsStartKeys[idx]));
              ms_log.debug("getEdgesPartitioned: work on region "+idx+" ", 
                OraclePropertyGraphUtils.byteArrayToStr("end key",regionsEndKeys[idx]));
            }

            // On each region, get the split values
            byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), 
              getNumSplitsPerRegion());

            // For this split value, then conduct scans with proper parameters
            if (ms_bDebug)
              ms_log.debug("getEdgesPartitioned: found "+baa.length,   
                    "splits in this region ");

            // Only the first baa.length - 1 entries are taken as range starts; the last entry is
            // not used as a start.
            for (int j = 0; j < baa.length - 1; j++)
            {
              // The global split number is region index times splits per region plus j; splits
              // before this batch's start are skipped.
              if (idx*getNumSplitsPerRegion()+j >= startSplitID)
              {
                if (idx*getNumSplitsPerRegion()+j > startSplitID + dop)
                  break;

                if (ms_bDebug)
                  ms_log.debug("getEdgesPartitioned: add a split ",
                      OraclePropertyGraphUtils.byteArrayToStr("split boundary ",baa[j]));
                baScans[iIdxbaScan] = baa[j];
                iIdxbaScan++;
              }
            }
          }
        }

        // The goal is a split array for startKey, endKey indicating
        // number of splits. if non-contigous region values, may need to pad in an
        // End Key

        if (iIdxbaScan <= numConns)
        {
          // Pads the boundary list with the end key of the table's last region so the final range
          // has a stop row.
          baScans[iIdxbaScan] =  regionsEndKeys[regionsEndKeys.length-1];
          if (ms_bDebug)
            ms_log.debug("getEdgesPartitioned: padded split ",
                      OraclePropertyGraphUtils.byteArrayToStr("boundary ",baScans[iIdxbaScan]));
          iIdxbaScan++;
        }

        byte[][] baa = baScans;
        // Each pair of neighbouring boundaries becomes one scan; the stop row is exclusive, so
        // neighbouring ranges do not overlap.
        for (int iLoop = 0; iLoop < iIdxbaScan - 1; iLoop++)
        {
          byte[] baStartKey = baa[iLoop];
          byte[] baEndKey   = baa[iLoop+1];
          Scan scan         = new Scan();

          if (ms_bDebug)
          {
            ms_log.debug("getEdgesPartitioned: split "+iLoop+" ",
                OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
            ms_log.debug("getEdgesPartitioned: split "+iLoop+" ",
                OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
          }
          
          // Execute scan and pass to iterator, etc..	
          scan.setStartRow(baStartKey);
          scan.setStopRow(baEndKey);
          scan.addFamily(ms_baEdgeColFamily);
          scan.setCaching(iCachingSize);

          ////////////////////////////////////////////
          // Add key filter - list created above
          if (filterList.size() > 0)
            scan.setFilter(
                new FilterList(FilterList.Operator.MUST_PASS_ONE, 
                  filterList));

          if (ms_bDebug)
          {
            ms_log.debug("getEdgesPartitioned: get table from connection ", iLoop);
          }
          // Each scan gets its own table from the shared connection; that table is passed to
          // OracleResultScanner and is not closed here.
          HTableInterface hTableClone = m_hconn.getTable(getEdgeTabName());
          ms_log.debug("getEdgesPartitioned: create edge iterable from scan");
          // Create result scanners (interators) for edges and matching vertex properties
          resultScanners[idScanner++] =  
            new OracleResultScanner(hTableClone.getScanner(scan), hTableClone);
        }
      }

      // resultScanners has all the scanners to be executed for this operation
      if (efc != null){
        // A non-null callback selects the filtering iterable; otherwise every scanned edge is
        // returned.
        iterable = new OracleEdgeFilterIterableImpl(this, resultScanners, efc, flag);
      }
      else {
        iterable = new OracleEdgeIterableImpl(this, resultScanners, flag);
      }
    }
    catch (Throwable t)
    {
      ms_log.debug("getEdges: quietly close result scanners");
      // Closes the scanners opened so far when a later step fails, then rethrows the error
      // wrapped.
      OracleElementIteratorImpl.quietlyCloseOracleResultScanners(resultScanners);
      throw new OraclePropertyGraphException("getEdges: ",t);     
    }
    finally
    {
      // Release the tables held by region scan workers, if any
      if (rws != null)
      {
        for (int idx = 0; idx < rws.size(); idx++)
        {
          if(ms_bDebug)
            ms_log.debug("getEdges: quietly close table ", idx);

          quietlyClose(rws.get(idx).getHTable());
        }
      }
    }
    return iterable;
  }

  // ****************************************************************
  public int getNumSplitsPerRegion()
  {
    // A positive instance value overrides the value from Parameters; 0, the initial value, falls
    // back to it.
    if (m_iNumSplitsPerRegion <= 0)
      return Parameters.getInstance().getNumSplitsPerRegion();
    else
      return (m_iNumSplitsPerRegion);
  }

  // ****************************************************************
  public void setNumSplitsPerRegion(int iNumSplitsPerRegion)
  {
    // Values below 1 are raised to 1, so after any call to this setter the instance value always
    // overrides Parameters.
    if (iNumSplitsPerRegion < 1)
      iNumSplitsPerRegion = 1;
    m_iNumSplitsPerRegion = iNumSplitsPerRegion;
  }

  // ****************************************************************
  public int getScanCachingSize()
  {
    if (m_iScanCachingSize <= 0)
      return Parameters.getInstance().getScanCachingSize();
    else
      return (m_iScanCachingSize);
  }

  // ****************************************************************
  public void setScanCachingSize(int iScanCachingSize)
  {
    // No clamping here; 0 or a negative value makes the getter fall back to Parameters again.
    m_iScanCachingSize = iScanCachingSize;
  }

  // ****************************************************************
  @Override
  public Iterable<Edge> getEdges(String key, Object value, Class dtClass, 
    boolean acceptWildcard, boolean preferredLuceneQuery)
  {
    // KV goes to design 1 and KVElemID to design 3; any other schema, including KVBucketID, goes
    // to design 2.
    if (SecondaryIndexSchema.KV == getSecondaryIndexSchema())
    {
      ms_log.debug("getEdges(key, value): execute using design 1 - K + V");
      return getEdgesDesign1(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
    else if (SecondaryIndexSchema.KVElemID == getSecondaryIndexSchema())
    {
      ms_log.debug("getEdges(key, value): execute using design 3 - K + V + Element ID");
      return getEdgesDesign3(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
    else  // SecondaryIndexSchema.KVBucketID
    {
      ms_log.debug("getEdges(key, value): execute using design 2 - K + V + Bucket ID");
      return getEdgesDesign2(key, value, dtClass, acceptWildcard, preferredLuceneQuery);
    }
  }

  // ****************************************************************
  protected Iterable<Edge> getEdgesDesign2(String key, Object value, 
    Object dtClass, boolean acceptWildcard, boolean preferredLuceneQuery)
  {
    ms_log.debug("getEdges: flush updates before lookup");
    flushUpdates();  // flush updates that could be in memory
    flushHbaseCommits();
    OracleSndIndexEdgeIterableImpl iterable = null;
    HTableInterface htiEdgeSndIndex = null;

    try {
      // Thrown inside the try block, so the catch below wraps it a second time.
      if (key == null)
        throw new OraclePropertyGraphException("Key cannot be set to null");

      ////////////////
      // Check if wildcard is used.  If so, make sure
      // we refresh the vertex indices cache if not done before
      if (acceptWildcard && isSkipRefreshIndicesEnabled())
      {
        ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
        getOracleIndexManager().refreshIndicesCache();
      }

      ////////////////
      // Case of running against indices
      // If configuration includes automatic indices, run the query 
      // against the indices
      if (isEdgeAutoIndexEnabled(key)) 
      {
        ms_log.info("getEdges: get edges from edge auto index");
        // With an auto index on the key, a Lucene query goes to the index, and a query in Oracle
        // syntax goes on to the database lookup below.
        if (preferredLuceneQuery)
        {
          ms_log.debug("getEdges: get edges from edge auto index");
          return (getOracleIndexManager().getEdgeAutoIndexer().get(key, value, acceptWildcard));
        }
        else
        {
          ms_log.info("getEdges: value in Oracle syntax, use Oracle Database");
        }
      }
      else
      {
        // Without an auto index, a Lucene-syntax value cannot be evaluated, so the call fails.
        if (preferredLuceneQuery)
        {
          ms_log.debug("getEdges: query in Lucene syntax cannot be executed", 
            "without automatic indexes");
          throw new OraclePropertyGraphException("Cannot execute getEdges operation "
          + "over database with value using Lucene syntax, automatic index on "
          + "key " + key + "does not exist");
        }
      }

      ///////////////
      // DB case all edges with the given key
      ms_log.debug("getEdges(k,v): get edges from database");
      // A null value means every edge that has the key, whatever its value.
      if (value == null)
      {
        return getEdges(key);
      }

      ///////////////
      // DB case all edges with the given key
      // Get rows from multiple buckets in one get operation
      List <Get> gets = new LinkedList<Get>();
      byte[] baValue = convertValueToBytes("getEdges(k,v)", value);

      // Builds one row key per bucket, with the bucket number encoded as a 2-byte short, so that
      // every bucket is fetched.
      for (short idxBucket = 0; idxBucket < getSecondaryIndexNumBuckets(); idxBucket++)
      {
        byte[] baRowKey = getRowKeyForSecondaryIndex(key, baValue, 
          null, Bytes.toBytes(idxBucket));

        Get get = new Get(baRowKey);
        if (ms_bDebug)
          ms_log.debug("getEdges(k,v): row key "+OraclePropertyGraphUtils.byteArrayToStr("baSKey", 
                                    baRowKey));
        gets.add(get);
      }

      // Create result scanners (interators) for edges and matching vertex properties
      htiEdgeSndIndex = m_hconn.getTable(getEdgeSndIndexTabName());
      // One batched multi-get; the Result array follows the order of the gets.
      Result[] results = htiEdgeSndIndex.get(gets);

      iterable = new 
        OracleSndIndexEdgeIterableImpl(this, results, key, value);
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException("getEdges(k,v): ",t);     
    }
    finally
    {
      if(ms_bDebug)
        ms_log.debug("getEdges(k,v): quietly close table ");
      // The results are already fetched into memory, so the table is closed before the iterable is
      // used.
      quietlyClose(htiEdgeSndIndex);      
    }

    return iterable;
  }

  // ****************************************************************
  protected Iterable<Edge> getEdgesDesign1(String key, Object value, 
    Class dtClass, boolean acceptWildcard, boolean preferredLuceneQuery)
  {
    ms_log.debug("getEdges: flush updates before lookup");
    flushUpdates();  // flush updates that could be in memory
    flushHbaseCommits();
    OracleSndIndexEdgeIterableImpl iterable = null;
    HTableInterface htiEdgeSndIndex = null;

    try {
      if (key == null)
        throw new OraclePropertyGraphException("Key cannot be set to null");

      ////////////////
      // Check if wildcard is used.  If so, make sure
      // we refresh the vertex indices cache if not done before
      if (acceptWildcard && isSkipRefreshIndicesEnabled())
      {
        ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
        getOracleIndexManager().refreshIndicesCache();
      }

      ////////////////
      // Case of running against indices
      // If configuration includes automatic indices, run the query 
      // against the indices
      if (isEdgeAutoIndexEnabled(key)) 
      {
        ms_log.info("getEdges: get edges from vertex auto index");
        if (preferredLuceneQuery)
        {
          ms_log.debug("getVertices: get edges from vertex auto index");
          return (getOracleIndexManager().getEdgeAutoIndexer().get(key,value,
                                                             dtClass, acceptWildcard));
        }
        else
        {
          ms_log.info("getEdges: value in Oracle syntax, use Oracle Database");
        }
      }
      else
      {
        if (preferredLuceneQuery)
        {
          ms_log.debug("getEdges: query in Lucene syntax without automatic index enabled");
          throw new OraclePropertyGraphException("Cannot execute getVertices operation "
          + "over database with value using Lucene syntax, indices not enabled");
        }
      }

      ///////////////
      // DB case all edges with the given key
      ms_log.debug("getEdges(k,v): get edges from database");
      if (value == null)
      {
        return getEdges(key);
      }

      ///////////////
      // DB case all edges with the given key
      byte[] baValue = convertValueToBytes("getEdges(k,v)", value);

      // Design 1 keeps one index row per key and value, with no bucket or element ID, so one Get
      // is enough.
      byte[] baRowKey   = getRowKeyForSecondaryIndex(key, baValue, null, null);

      Get get = new Get(baRowKey);
      if (ms_bDebug)
        ms_log.debug("getEdges(k,v): row key ",OraclePropertyGraphUtils.byteArrayToStr("baSKey", baRowKey));

      // Create result scanners (interators) for edges and matching vertex properties
      htiEdgeSndIndex = m_hconn.getTable(getEdgeSndIndexTabName());
      Result r = htiEdgeSndIndex.get(get);

      iterable = new 
        OracleSndIndexEdgeIterableImpl(this, new Result[]{r}, key, value);
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException("getEdges(k,v): ",t);     
    }
    finally
    {
      if(ms_bDebug)
        ms_log.debug("getEdges(k,v): quietly close table ");
      quietlyClose(htiEdgeSndIndex);      
    }

    return iterable;
  }

  /***
   * Scans the edge secondary index for the given keys, one sampled
   * scan per connection, beginning with split startSplitID.
   */
  public Iterable<Edge>[] getEdgesFromKey(HConnection[] conns, 
        boolean skipStoreToCache, int startSplitID, String[] keys){

    ms_log.debug("getEdgesFromKey: flush updates before lookup");
    flushUpdates();  // flush updates that could be in memory
    flushHbaseCommits();
    ResultScanner[] resultScanners = null;
    OracleScanSndIndexEdgeIterableImpl[] iterables = null;
    HTableInterface[] htiSndIndexTables = null;
    byte[][] baStartIDKeys = null;
    byte[][] baEndIDKeys   = null;
    try {
      // A null or empty keys array is rejected before any table is opened.
      if (keys == null || keys.length <= 0)
        throw new OraclePropertyGraphException("Key cannot be set to null");  

      // Sets the lowest and highest byte in every position of a hash-length suffix, so each
      // bucket's range covers every value hash under the key.
      byte[] baStartIDKey = new byte[getValueHashLength()];
      byte[] baEndIDKey   = new byte[getValueHashLength()];
      for (int idx = 0; idx < baStartIDKey.length; idx++)
      {
        baStartIDKey[idx] = (byte)0;
        baEndIDKey[idx]   = (byte)255;
      }

      iterables            = new OracleScanSndIndexEdgeIterableImpl[conns.length];
      resultScanners       = new ResultScanner[conns.length];
      htiSndIndexTables    = new HTableInterface[conns.length];
      
      baStartIDKeys = new byte[conns.length][];
      baEndIDKeys   = new byte[conns.length][];

      int currentSplit = 0;
      int splitID = 0;
      int idKey = 0;

      // Each (key, bucket) pair is one split
      while (idKey < keys.length && splitID < conns.length) { 
        String key = keys[idKey++];

        for (short bucketID = 0; bucketID < getSecondaryIndexNumBuckets() 
          && splitID < conns.length; bucketID++){

          // Skips pairs until the first startSplitID pairs have been passed.
          if (currentSplit < startSplitID){
            currentSplit++;
            continue;
          }
          // Stops once each connection has a split; the splitID test in the loop conditions ends
          // both loops as well.
          if (currentSplit >= conns.length + startSplitID){
            ms_log.debug("getEdgesFromKey: Completed all splits for the connections");
            break;
          }

          if (ms_bDebug)
            ms_log.debug("getEdgesFromKey: add split for key: " + key, " with bucket ID " +bucketID);
          // Start and stop rows differ only in the hash suffix, so each scan stays inside one key
          // and bucket.
          baStartIDKeys[splitID] = getRowKeyForSecondaryIndex(key, baStartIDKey, Bytes.toBytes(bucketID),false);
          baEndIDKeys[splitID] = getRowKeyForSecondaryIndex(key, baEndIDKey, Bytes.toBytes(bucketID),false);
 
          splitID++;
          currentSplit++;
        }
      }  //while (idKey < keys.length && splitID < conns.length)

      for (int idx = 0; idx < conns.length; idx++){
        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getEdgesFromKey: start row key "+OraclePropertyGraphUtils.byteArrayToStr("baSKey", 
                                   baStartIDKeys[idx]));
          ms_log.debug("getEdgesFromKey: end row key "+OraclePropertyGraphUtils.byteArrayToStr("baEKey", 
                                   baEndIDKeys[idx]));
        }
        scan.setStartRow(baStartIDKeys[idx]);
        scan.setStopRow(baEndIDKeys[idx]);
        scan.setCaching(0);
        // Sample rows randomly from the range
        RandomRowFilter randomFilter = new RandomRowFilter((float)0.001);
        scan.setFilter(randomFilter);

        // Create result scanners (interators) for edges and matching vertex properties
        htiSndIndexTables[idx] = conns[idx].getTable(getEdgeSndIndexTabName());  
        resultScanners[idx] = htiSndIndexTables[idx].getScanner(scan);
        // Each iterable owns one scanner, and its table stays open for as long as that scanner is
        // read.
        iterables[idx]   = new OracleScanSndIndexEdgeIterableImpl(this, resultScanners[idx], true);
      }
    }
    catch (Throwable t)
    {
      ms_log.debug("getEdgesFromKey: quietly close result scanners");
      OracleElementIteratorImpl.quietlyCloseResultScanners(resultScanners);
      t.printStackTrace();
      throw new OraclePropertyGraphException("getEdgesFromKey: ",t);     
    }
    finally
    {
      if(ms_bDebug)
        ms_log.debug("getEdgesFromKey: quietly close tables ");
      // Can not close htiSndIndexTables because that kills the underlying result scanner
    }

    return iterables;

  } // getEdgesFromKey



  // ****************************************************************
  protected Iterable<Edge> getEdgesDesign3(String key, Object value, 
    Class dtClass, boolean acceptWildcard, boolean preferredLuceneQuery)
  {
    ms_log.debug("getEdges: flush updates before lookup");
    flushUpdates();  // flush updates that could be in memory
    flushHbaseCommits();
    ResultScanner resultScanner = null;
    OracleKeyValueEdgeIterableImpl iterable = null;
    HTableInterface htiEdgeSndIndex = null;

    try {
      if (key == null)
        throw new OraclePropertyGraphException("Key cannot be set to null");

      ////////////////
      // Check if wildcard is used.  If so, make sure
      // we refresh the vertex indices cache if not done before
      if (acceptWildcard && isSkipRefreshIndicesEnabled())
      {
        ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
        getOracleIndexManager().refreshIndicesCache();
      }

      ////////////////
      // Case of running against indices
      // If configuration includes automatic indices, run the query 
      // against the indices
      if (isEdgeAutoIndexEnabled(key)) 
      {
        ms_log.info("getEdges(k,v): get edges from edge auto index");
        if (preferredLuceneQuery)
        {
          ms_log.debug("getEdge(k,v); get edges from edge auto index");
          return (getOracleIndexManager().getEdgeAutoIndexer().get(key, value, 
                                           dtClass, acceptWildcard));
        }
        else
        {
          ms_log.info("getEdge(k,v): value in Oracle syntax, use Oracle Database");
        }
      }
      else
      {
        if (preferredLuceneQuery)
        {
          ms_log.debug("getEdges(k,v): query in Lucene syntax without automatic index enabled");
          throw new OraclePropertyGraphException("Cannot execute getEdges operation "
          + "over database with value using Lucene syntax, indices not enabled");
        }
      }

      ///////////////
      // DB case all edges with the given key
      ms_log.debug("getEdges(k,v): get edges from database");
      if (value == null)
      {
        return getEdges(key);
      }

      // Design 3 row keys end in an 8-byte element ID; the lowest and highest byte values bound
      // every ID for this key and value.
      byte[] baStartIDKey = new byte[8];
      byte[] baEndIDKey   = new byte[8];
      for (int idx = 0; idx < baStartIDKey.length; idx++)
      {
        baStartIDKey[idx] = (byte)0;
        baEndIDKey[idx]   = (byte)255;
      }

      // Extract value into byte array
      byte[] baValue = convertValueToBytes("getEdges(k,v)", value);
      byte[] baStartKey   = getRowKeyForSecondaryIndex(key, baValue, 
                                                       baStartIDKey);
      byte[] baEndKey = getRowKeyForSecondaryIndex(key, baValue, 
                                                   baEndIDKey);
      Scan scan = new Scan();
      if (ms_bDebug)
        ms_log.debug("getEdges(k,v): start row key ",OraclePropertyGraphUtils.byteArrayToStr("baSKey", 
                       baStartKey));
      scan.setStartRow(baStartKey);
      if (ms_bDebug)
        ms_log.debug("getEdges(k,v): end row key ",OraclePropertyGraphUtils.byteArrayToStr("baEKey", 
                        baEndKey));
      scan.setStopRow(baEndKey);
      // Uses the override when one is set, otherwise the configured caching size.
      scan.setCaching(getScanCachingSize());

      // Create result scanners (interators) for edges and matching vertex properties
      htiEdgeSndIndex = m_hconn.getTable(getEdgeSndIndexTabName());
      resultScanner = htiEdgeSndIndex.getScanner(scan);
      iterable = new OracleKeyValueEdgeIterableImpl(this, resultScanner);
    }
    catch (Throwable t)
    {
      ms_log.debug("getEdges(k,v): quietly close result scanners");
      OracleElementIteratorImpl.quietlyCloseResultScanner(resultScanner);
      throw new OraclePropertyGraphException("getVertices: ",t);     
    }
    finally
    {
      if(ms_bDebug)
        ms_log.debug("getEdges(k,v): quietly close table ");
      quietlyClose(htiEdgeSndIndex);      
    }

    return iterable;
  }

  // ****************************************************************
  public static void quietlyClose(HTableInterface htable) {
    // Accepts null and swallows any Throwable from close; the error is logged only when debug is
    // enabled.
    try {
      if (htable != null)
        htable.close(); 
    } catch (Throwable t) {
      if (ms_bDebug) ms_log.debug("quietlyclose: hit exception ", t);
    }
  }

}
