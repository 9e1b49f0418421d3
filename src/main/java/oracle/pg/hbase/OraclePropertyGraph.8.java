package oracle.pg.hbase;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.ServerName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
   static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
   static boolean ms_bDebug = ms_log.isDebugEnabled();

   private HTableInterface            m_htiVertex                     = null;  
   private HTableInterface            m_htiEdge                       = null;  
   private HTableInterface            m_htiVertexSndIndex             = null;
   private HTableInterface            m_htiEdgeSndIndex               = null;  
   private HConnection                m_hconn                         = null;
   private Configuration              m_conf                          = null;
   private VertexCache                m_vertexCache                   = null;
   private EdgeCache                  m_edgeCache                     = null;
   
   private List<OracleElement>         m_vecElements                  = new ArrayList<OracleElement>();


   /**
    * Looks up vertices for a key and value with a single Get on the secondary-index row built
    * without a bucket.
    */
   protected Iterable<Vertex> getVerticesDesign1(String key, Object value, Class dtClass, 
                                                 boolean acceptWildcard, boolean preferredLuceneQuery)
   {
    //GET
     ms_log.debug("getVertices: flush updates before lookup");
     // Pending element updates and buffered HBase writes are flushed first, so the index read sees
     // this instance's own uncommitted changes.
     flushUpdates();
     flushHbaseCommits();
     OracleSndIndexVertexIterableImpl iterable = null;
     HTableInterface htiVertexSndIndex = null;
     try {
       // This exception is raised inside the try and is wrapped again by the catch below, so
       // callers see it nested in another OraclePropertyGraphException.
       if (key == null)
       {
         throw new OraclePropertyGraphException("Key cannot be set to null");
       }
  
       // If asked for wildard related search in automatic indices
       if (acceptWildcard && isSkipRefreshIndicesEnabled())
       {
         ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
         getOracleIndexManager().refreshIndicesCache();;
       }

       // Only a Lucene-syntax query is answered by the auto index. An Oracle-syntax value falls
       // through to the database path even when the key is auto-indexed.
       if (isVertexAutoIndexEnabled(key))
       {
         ms_log.info("getVertices: get vertices from vertex auto index");
         
         if (preferredLuceneQuery)
         {
           ms_log.debug("getVertices: get vertices from vertex auto index");
           return (getOracleIndexManager().getVertexAutoIndexer().get(key, value, dtClass, acceptWildcard));
         }         
         else
         {
           ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
         }
       }

       // Reached only when the key has no vertex auto index, since the indexed case returned
       // above.
       if (preferredLuceneQuery)
       {
         ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
         throw new OraclePropertyGraphException("Cannot execute getVertices operation over database with value using " + 
                                                "Lucene syntax, indices not enabled");
       }

       ms_log.debug("getVertices(k,v): get vertices from database");

       // A null value means any value, so the lookup is delegated to the key-only form.
       if (value == null)
         return (getVertices(key));
       
                            //  value associated with the accessed key                          
       byte[] baValue = convertValueToBytes("getVertices(k,v)", value);
  
       byte[] baRowKey = getRowKeyForSecondaryIndex(key, baValue, null);
       Get get = new Get(baRowKey);
       if (ms_bDebug) 
         ms_log.debug("getVertices(k,v): row key ", OraclePropertyGraphUtils.byteArrayToStr("baSKey", baRowKey));
        
       htiVertexSndIndex = m_hconn.getTable(getVertexSndIndexTabName());
       Result r = htiVertexSndIndex.get(get);
       iterable = new OracleSndIndexVertexIterableImpl(this, new Result[] {r}, key, value);
     }
     catch (Throwable t) {
       throw new OraclePropertyGraphException("getVertices(k,v): ", t);
     }
     finally {
       if (ms_bDebug) ms_log.debug("getVertices(k,v): quietly close table ");
       quietlyClose(htiVertexSndIndex);
     }
  
     return (iterable);
   }

   /**
    * Same lookup as the single-Get form, but the key and value may be spread over several
    * secondary-index buckets. One Get per bucket is batched into a single call.
    */
   protected Iterable<Vertex> getVerticesDesign2(String key, Object value, Class dtClass, 
                                                 boolean acceptWildcard, boolean preferredLuceneQuery)
   {
    //GET ALL
     ms_log.debug("getVertices: flush updates before lookup");
     flushUpdates();
     flushHbaseCommits();
     OracleSndIndexVertexIterableImpl iterable = null;
     HTableInterface htiVertexSndIndex = null;
     try {
       if (key == null)
       {
         throw new OraclePropertyGraphException("Key cannot be set to null");
       }
  
       // If asked for wildard related search in automatic indices
       if (acceptWildcard && isSkipRefreshIndicesEnabled())
       {
         ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
         getOracleIndexManager().refreshIndicesCache();;
       }

       if (isVertexAutoIndexEnabled(key))
       {
         ms_log.info("getVertices: get vertices from vertex auto index");
         
         if (preferredLuceneQuery)
         {
           ms_log.debug("getVertices: get vertices from vertex auto index");
           return (getOracleIndexManager().getVertexAutoIndexer().get(key, value, dtClass, acceptWildcard));
         }         
         else
         {
           ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
         }
       }
       if (preferredLuceneQuery)
       {
         ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
         throw new OraclePropertyGraphException("Cannot execute getVertices operation over database with value using " + 
                                                  "Lucene syntax, indices not enabled");
       }

       ms_log.debug("getVertices(k,v): get vertices from database");

       if (value == null)
       {
         ms_log.debug("getVertices(k,v): value is null, use getVertices");
         return (getVertices(key));
       }
       
       List<Get> gets = new LinkedList<Get>();
                            //  value associated with the accessed key                          
       byte[] baValue = convertValueToBytes("getVertices(k,v)", value);

       // Bucket ids are shorts serialized with Bytes.toBytes, so each bucket adds 2 bytes to the
       // row key.
       for (short idxBucket = 0; idxBucket < getSecondaryIndexNumBuckets(); idxBucket++)
       {
         byte[] baRowKey = getRowKeyForSecondaryIndex(key, baValue, Bytes.toBytes(idxBucket));
         Get get = new Get(baRowKey);
         if (ms_bDebug) 
           ms_log.debug("getVertices(k,v): row key ", OraclePropertyGraphUtils.byteArrayToStr("baSKey", baRowKey));
      
         gets.add(get);
       }

       htiVertexSndIndex = m_hconn.getTable(getVertexSndIndexTabName());
       // The result array has one entry per bucket, in bucket order, including buckets with no
       // row.
       Result[] results = htiVertexSndIndex.get(gets);
       iterable = new OracleSndIndexVertexIterableImpl(this, results, key, value);
     }
     catch (Exception e) {
       throw new OraclePropertyGraphException("getVertices(k,v): ", e);
     }
     finally {
       if (ms_bDebug) ms_log.debug("getVertices(k,v): quietly close table ");
       quietlyClose(htiVertexSndIndex);
     }
  
     return (iterable);
   }

   /**
    * Opens one secondary-index scanner per connection, each over one (key, bucket) split. Splits
    * are numbered key by key, then bucket by bucket. Example: with keys {a, b}, 4 buckets,
    * startSplitID 2 and 3 connections, the splits are a0..a3 = 0..3 and b0..b3 = 4..7, and the
    * connections get a2, a3 and b0. The returned iterables own their scanners, and the caller must
    * drain and close them.
    */
   public Iterable<Vertex>[] getVerticesFromKey(HConnection conns[], boolean skipStoreToCache, int startSplitID, String keys[])
   {
      ms_log.debug("getVerticesFromKey: flush updates before lookup");
      flushUpdates();
      flushHbaseCommits();
      ResultScanner resultScanners[] = null;
      OracleScanSndIndexVertexIterableImpl iterables[] = null;
      HTableInterface htiSndIndexTables[] = null;      
      byte baStartIDKeys[][] = null;
      byte baEndIDKeys[][]   = null;
      try {
        if (keys == null || keys.length <= 0)
        {
          throw new OraclePropertyGraphException("Key cannot be set to null");
        }

        // The bounds span the whole value-hash part of the row key: all 0x00 bytes at the start
        // and all 0xFF bytes at the end, so a scan covers every row of one key and bucket.
        byte[] baStartIDKey = new byte[getValueHashLength()];
        byte[] baEndIDKey   = new byte[getValueHashLength()]; 
        for (int idx = 0; idx < baStartIDKey.length; idx++)
        {
          baStartIDKey[idx] = 0;
          baEndIDKey[idx] = (byte)0xFF;
        }

        iterables        = new OracleScanSndIndexVertexIterableImpl[conns.length];
        resultScanners   = new ResultScanner[conns.length];
        htiSndIndexTables = new HTableInterface[conns.length];
         
        baStartIDKeys = new byte[conns.length][];
        baEndIDKeys   = new byte[conns.length][]; 

        int currentSplit = 0;
        int splitID = 0;
        // Stops as soon as every connection has a split, even if keys or buckets remain.
        for (int idKey = 0; idKey < keys.length && splitID < conns.length ; idKey++ )
        {
          //Deal with all secondary id buckets for this key
          String key = keys[idKey];

          for (short bucketID = 0; bucketID < getSecondaryIndexNumBuckets() && splitID < conns.length; bucketID++)
          {
            // Get the splits for this key and bucket only
            if (currentSplit < startSplitID)
            {
              // Skip this split, not within the range of splits to start with
              currentSplit++;
              continue;
            }
            else if (currentSplit >= startSplitID + conns.length)
            {
              // All splits for the these connections are done
              ms_log.debug("getVerticesFromKey: Completed all splits for the connections");
              break;
            }

            if (ms_bDebug) ms_log.debug("getVerticesFromKey: add split for key: " + key, " with bucket ID " + bucketID);
            baStartIDKeys[splitID] = getRowKeyForSecondaryIndex(key , baStartIDKey, Bytes.toBytes(bucketID), false);
            baEndIDKeys[splitID]   = getRowKeyForSecondaryIndex(key , baEndIDKey, Bytes.toBytes(bucketID), false);
            // splitID indexes the connection slot and only advances on an assigned split, while
            // currentSplit counts every split visited.
            splitID++;
            currentSplit++;
          }
        }

        // Using the number of configurations maintained and the passed in 
        // start split ID get the scanners and the iterables
        for (int idx = 0; idx < conns.length; idx++)
        {
          Scan scan = new Scan();
          if (ms_bDebug) 
          {
            ms_log.debug("getVerticesFromKey: start row key " + OraclePropertyGraphUtils.byteArrayToStr("baSKey", baStartIDKeys[idx]));
            ms_log.debug("getVerticesFromKey: end row key "   + OraclePropertyGraphUtils.byteArrayToStr("baEKey", baEndIDKeys[idx]));
          }

          scan.setStartRow(baStartIDKeys[idx]);
          scan.setStopRow(baEndIDKeys[idx]);
          scan.setCaching(0);

          htiSndIndexTables[idx] = conns[idx].getTable(getVertexSndIndexTabName());
          resultScanners[idx] = htiSndIndexTables[idx].getScanner(scan);
          iterables[idx] = new OracleScanSndIndexVertexIterableImpl(this, resultScanners[idx], true);
        }
      }
      catch (Throwable t) {
        ms_log.debug("getVerticesFromKey: quietly close result scanners");
        OracleElementIteratorImpl.quietlyCloseResultScanners(resultScanners);
        t.printStackTrace();
        throw new OraclePropertyGraphException("getVerticesFromKey: ", t);
      }
      finally {
        // The tables opened per connection stay open here, since their scanners are still in use
        // by the returned iterables.
        if (ms_bDebug) ms_log.debug("getVerticesFromKey: quietly close tables ");
        // We do not close the iterables, it is the responsiblity of the
        // iterables user to read the iterables and close the associated result scanners
      }

      return (iterables);
    }


   /**
    * Scans the secondary index for the key and value over the full 8-byte id range between them,
    * so every matching row is returned in one scan.
    */
   protected Iterable<Vertex> getVerticesDesign3(String key, Object value, Class dtClass, 
                                                 boolean acceptWildcard, boolean preferredLuceneQuery)
   {
    //SCAN
     ms_log.debug("getVertices: flush updates before lookup");
     flushUpdates();
     flushHbaseCommits();
     ResultScanner resultScanner = null;
     OracleKeyValueVertexIterableImpl iterable = null;
     HTableInterface htiVertexSndIndex = null;
     try {
       if (key == null)
       {
         throw new OraclePropertyGraphException("Key cannot be set to null");
       }
  
       // If asked for wildard related search in automatic indices
       if (acceptWildcard && isSkipRefreshIndicesEnabled())
       {
         ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
         getOracleIndexManager().refreshIndicesCache();;
       }

       if (isVertexAutoIndexEnabled(key))
       {
         ms_log.info("getVertices(k,v): get vertices from vertex auto index");
         
         if (preferredLuceneQuery)
         {
           ms_log.debug("getVertex(k,v); get vertices from vertex auto index");
           return (getOracleIndexManager().getVertexAutoIndexer().get(key, value, dtClass, acceptWildcard));
         }         
         else
         {
           ms_log.info("getVertex(k,v): value in Oracle syntax, use Oracle Database");
         }
       }

       if (preferredLuceneQuery)
       {
         ms_log.debug("getVertices(k,v): query in Lucene syntax without automatic index enabled");
         throw new OraclePropertyGraphException("Cannot execute getVertices operation over database with value using " + 
                                                "Lucene syntax, indices not enabled");
       }

       ms_log.debug("getVertices(k,v): get vertices from database");

       if (value == null)
         return (getVertices(key));
       
       // These 8-byte all-0x00 and all-0xFF suffixes bound the id part of the row key, so the scan
       // covers every id stored under this key and value.
       byte[] baStartIDKey = new byte[8];
       byte[] baEndIDKey   = new byte[8];
       for (int idx = 0; idx < baStartIDKey.length; idx++)
       {
         baStartIDKey[idx] = 0;
         baEndIDKey[idx] = (byte)0xFF;
       }
                             //  value associated with the accessed key                          
       byte[] baValue = convertValueToBytes("getVertices(k,v)", value);
  
       byte[] baStartKey = getRowKeyForSecondaryIndex(key, baValue, baStartIDKey);
       byte[] baEndKey = getRowKeyForSecondaryIndex(key, baValue, baEndIDKey);

       Scan scan = new Scan();
       if (ms_bDebug) 
       {
         ms_log.debug("getVertices(k,v): start row key ",OraclePropertyGraphUtils.byteArrayToStr("baSKey", baStartKey));
         ms_log.debug("getVertices(k,v): end row key "  ,OraclePropertyGraphUtils.byteArrayToStr("baEKey", baEndKey));
       }

       scan.setStartRow(baStartKey);
       scan.setStopRow(baEndKey);
       scan.setCaching(getScanCachingSize());

       htiVertexSndIndex = m_hconn.getTable(getVertexSndIndexTabName());
       resultScanner = htiVertexSndIndex.getScanner(scan);
       iterable = new OracleKeyValueVertexIterableImpl(this, resultScanner);
     }
     catch (Throwable t) {
       ms_log.debug("getVertices(k,v): quietly close result scanners");
       OracleElementIteratorImpl.quietlyCloseResultScanner(resultScanner);
       throw new OraclePropertyGraphException("getVertices: ", t);
     }
     finally {
       if (ms_bDebug) ms_log.debug("getVertices(k,v): quietly close table ");
       // Closing the table here runs even on success, after the scanner has been created from it.
       quietlyClose(htiVertexSndIndex);
     }
  
     return (iterable);
   }

   /**
    * Opens a fresh HTable for each call. The region map is read before the table is closed in
    * finally.
    */
   public Set<HRegionInfo> getVertexTableRegionsInfo() throws IOException {
      HTable hTable = null;

      try {
        hTable = new HTable(m_conf, this.getVertexTabName());
        Map<HRegionInfo, ServerName> rlMap       = hTable.getRegionLocations();
        return                               (rlMap.keySet());
      }
      finally {
        if (hTable != null) hTable.close();
      }
   } 

   public Set<HRegionInfo> getEdgeTableRegionsInfo() throws IOException {
      HTable hTable = null;

      try {
        hTable = new HTable(m_conf, this.getEdgeTabName());
        Map<HRegionInfo, ServerName> rlMap       = hTable.getRegionLocations();
        return                               (rlMap.keySet());
      }
      finally {
        if (hTable != null) hTable.close();
      }
   } 

   private Set<HRegionInfo> getTableRegionsInfo(String tableName) throws IOException {
      HTable hTable = null;

      try {
        hTable = new HTable(m_conf, tableName);
        Map<HRegionInfo, ServerName> rlMap       = hTable.getRegionLocations();
        return                               (rlMap.keySet());
      }
      finally {
        if (hTable != null) hTable.close();
      }
   } 

   @Override
   public void removeEdge(Edge edge)
   {
      if (edge == null)
      {
        ms_log.debug("removeEdge: edge is null. Do nothing.");
        return;
      }
      if (isTransientPropertyGraphInstance())
        throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
  
      // An edge from another implementation is logged and ignored rather than rejected with an
      // exception.
      if (!(edge instanceof OracleEdge))
      {
        ms_log.error("removeEdge: edge is not of type OracleEdge");
        return;
      }
      if (ms_bDebug) ms_log.debug("removeEdge: start with edge ", edge.getId());
      // The removal is queued for the next flush, and the edge is then evicted from the cache so
      // later reads do not return it.
      maintainQueue((OracleEdge)edge, OraclePropertyGraphConstants.QueueAction.REMOVE);
      m_edgeCache.remove((OracleEdge)edge);
   }

   @Override
   public void removeVertex(Vertex vertex)
   {
     if (vertex == null)
     {
       ms_log.debug("removeVertex: vertex is null. Do nothing.");
       return;
     }

     if (isTransientPropertyGraphInstance())
       throw new OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");

     if (!(vertex instanceof OracleVertex))
     {
       ms_log.error("removeVertex: vertex is not of type OracleVertex");
       return;
     }
     if (ms_bDebug) ms_log.debug("removeVertex: start with vertex ", vertex.getId());
     maintainQueue((OracleVertex)vertex, OraclePropertyGraphConstants.QueueAction.REMOVE);
     m_vertexCache.remove((OracleVertex)vertex);
     // Adjacent edges are fetched without flushing pending updates. They are only evicted from the
     // edge cache here, not queued for removal.
     Iterable<Edge> iter =  ((OracleVertex)vertex).getEdgesNoFlush(Direction.BOTH, null, (String[])null);

     if (iter == null || iter.iterator() == null)
     {
       // Nothing more to do
       ms_log.debug("removeVertex: no adjacent edges found");
       return;
     }

     ms_log.debug("removeVertex: remove adjacent edges from cache");
     Iterator<Edge> it = iter.iterator();
     while (it.hasNext())
     {
       m_edgeCache.remove((OracleEdge) it.next());
     }
   }

   
   //
   //-------------------------------------------------------------------------
   //

   private boolean m_bDataBlockEncodingChanged = false;

   /**
    * Idempotent. A second call, or a call after dispose, does nothing.
    */
   @Override
   public void shutdown()
   {
     ms_log.debug("shutdown: start");

     if (m_bShutdownCalled)
     {
       ms_log.debug("shutdown: called before. no op");
       return;
     }
     if (m_bDisposed)
     {
       ms_log.debug("shutdown: dispose called before. no op");
       return;
     }

     // Ensure all existing updates to the existing property graph instance are commited
     commit();

     // dispose is on purpose after a commit()
     dispose();

     // Set only after commit and dispose both succeed, so a failed shutdown can be retried.
     m_bShutdownCalled = true;

     ms_log.debug("shutdown: done");

   }

   /**
    * Closes the index manager and the vertex and edge tables, and empties the update queue and
    * both caches. An IOException on a table close aborts the remaining steps and leaves
    * m_bDisposed false.
    */
   public void dispose()
   {
     ms_log.debug("dispose: start");
     if (m_bDisposed)
     {
       ms_log.debug("dispose: called before. no op");
       return;
     }

     ms_log.debug("shutdown: close indices");
     getOracleIndexManager().close();

     try {

       if (m_htiVertex != null)
       {
         m_htiVertex.close();
         // Nulled only after a successful close, so a retry after a failure tries to close the
         // table again.
         m_htiVertex = null;
       }
     } catch (IOException ioe)
     {
       throw new OraclePropertyGraphException(ioe);
     }


     try {

       if (m_htiEdge != null)
       {
         m_htiEdge.close();
         m_htiEdge = null;
       }
     } catch (IOException ioe)
     {
       throw new OraclePropertyGraphException(ioe);
     }

     ms_log.debug("dispose: clear queue");
     if (m_vecElements != null)
       m_vecElements.clear();

     getVertexCache().clearCache();
     getEdgeCache().clearCache();

     m_bDisposed = true;

     ms_log.debug("dispose: done");
   }

   /**
    * The order matters: queued element updates are written to the HBase tables, then the client
    * write buffers are pushed, and only then are the indices committed, so the indices never get
    * ahead of the stored data.
    */
   @Override
   public void commit()
   {
     try {

     ms_log.debug("commit: start ");

     ms_log.debug("commit: flush updates");
     // Flush any Hbase cached updates (if any exists)
     flushUpdates();

     ms_log.debug("commit: flush hbase commits");
     // Flush any Hbase cached changes (if any exist)
     flushHbaseCommits();

     ms_log.debug("commit: commit existing indices");
     getOracleIndexManager().commitIndices();

     }   catch (Exception e)
     {
       ms_log.debug("commit: Exception ", e);
       throw new OraclePropertyGraphException(e);
     }
   }

   /**
    * Requires all four table handles to be open. The first IOException stops the remaining
    * flushes.
    */
   public void flushHbaseCommits()
   {
    ms_log.debug("flushHBaseCommits: start");
    try {
    
      m_htiVertex.flushCommits();    
      m_htiVertexSndIndex.flushCommits();
      m_htiEdge.flushCommits();
      m_htiEdgeSndIndex.flushCommits();
    } catch (IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  public String getSkeletonTabName()
   {
     return (getSkeletonTabName(m_hconn, getGraphName()));
   }

   /**
    * The connection argument is not used. The name is the graph name plus a fixed suffix, e.g.
    * graph "g" gives "gGT.".
    */
   static String getSkeletonTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "GT.");
   }

   static String getEdgeTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "GE.");
   }

   static String getEdgeSndIndexTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "EI.");
   }

   public String getEdgeTabName()
   {
     return (getEdgeTabName(m_hconn, getGraphName()));
   }

   public String getEdgeSndIndexTabName()
   {
     return (getEdgeSndIndexTabName(m_hconn, getGraphName()));
   }

   static String getLuceneTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "IT.");
   }

   public String getLuceneTabName()
   {
     return (getLuceneTabName(m_hconn, getGraphName()));
   }

   /**
    * Example: graph "g" gives vertex table "gVT." and vertex secondary index "gVI.".
    */
   static String getVertexTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "VT.");
   }

   static String getVertexSndIndexTabName(HConnection conn, String szGraphName)
   {
     return (szGraphName + "VI.");
   }

   public String getVertexTabName()
   {
     return (getVertexTabName(m_hconn, getGraphName()));
   }

   public String getVertexSndIndexTabName()
   {
     return (getVertexSndIndexTabName(m_hconn, getGraphName()));
   }

   //-------------------------------- Interace methods which need transactional control

   // Start an element tracking on the element but do not update any associated indices (for efficiency reason)
   void addUpdatedElement(OracleElement e)
   {
      // Anything that is not an OracleEdge is cast to OracleVertex, so any other element type
      // fails with a ClassCastException.
      if (e instanceof OracleEdge)
         addUpdatedEdge((OracleEdge) e);
      else
         addUpdatedVertex((OracleVertex) e);
   }

   // Add element and update indices (this should be the default behavior)
   void addUpdatedElementWithIndices(OracleElement e)
   {
      if (e instanceof OracleEdge)
         addUpdatedEdgeWithIndices((OracleEdge) e);
      else
         addUpdatedVertexWithIndices((OracleVertex) e);
   }

   // Start edge element tracking but do not update any associated indices
   void addUpdatedEdge(OracleEdge e)
   {
     if (ms_bDebug) ms_log.debug("addUpdatedEdge: adding e ", e);
     maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD);
   }

   // Start vertex element tracking but do not update any associated indices
   void addUpdatedVertex(OracleVertex v)
   {
     if (ms_bDebug) ms_log.debug("addUpdatedVertex: adding v ", v.getId());
     maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD);
   }

   // Start edge element tracking, also update any associated indices
   void addUpdatedEdgeWithIndices(OracleEdge e)
   {
     if (ms_bDebug) ms_log.debug("addUpdatedEdgeWithIndices: adding e ", e);
     maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
   }

   // Start vertex element tracking, also update any associated indices
   void addUpdatedVertexWithIndices(OracleVertex v)
   {
     if (ms_bDebug) ms_log.debug("addUpdatedVertexWithIndices: adding v ", v.getId());
     maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
   }

}
