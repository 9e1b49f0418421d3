package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase-backed property graph. Edges live in the edge table under salted ids, with key/value
 * indexes in separate secondary index tables.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase {
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = OraclePropertyGraph.ms_log.isDebugEnabled();

  /**
   * Three row layouts for the secondary index tables, selected through getSecondaryIndexSchema.
   */
  protected enum SecondaryIndexSchema { KV, KVBucketID, KVElemID }

  static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily;
  static final byte[] ms_baVertexSndIndexColFamily =
      HBaseCommon.ms_baVertexSndIndexColFamily;
  static final byte[] ms_baEdgeSndIndexColFamily =
      HBaseCommon.ms_baEdgeSndIndexColFamily;
  //Prefix for column names for edge properties
  static final byte[] ms_baEdgeColPreAttr = HBaseCommon.ms_baEdgeColPreAttr;
  //Prefix for column names for edge key/value properties
  static final byte[] ms_baEdgeColPreKV = HBaseCommon.ms_baEdgeColPreKV;
  //Prefix for column names for in-neighbors of a vertex
  static final byte[] ms_baVerINbrColPreAttr = HBaseCommon.ms_baVerINbrColPreAttr;
  //Prefix for column names for out-neighbors of a vertex
  static final byte[] ms_baVerONbrColPreAttr = HBaseCommon.ms_baVerONbrColPreAttr;
  //Unique ID constants for edge attributes
  static final byte[] ms_baEdgeColAttrIV = HBaseCommon.ms_baEdgeColAttrIV;
  static final byte[] ms_baEdgeColAttrOV = HBaseCommon.ms_baEdgeColAttrOV;
  static final byte[] ms_baEdgeColAttrLb = HBaseCommon.ms_baEdgeColAttrLb;
  //Empty value
  static final byte[] ms_baEmpty = HBaseCommon.ms_baEmpty;

  /**
   * Adds/saves an edge element to HBASE.
   */
  private void addEdgeInternal(OracleEdge e, boolean updateIndices) throws IOException {
    if(ms_bDebug)
      ms_log.debug("addEdgeInternal: start, label ", e.getLabel());
    Set<String> setKeys = e.getPropertyKeys();
    byte[] baEI = Bytes.toBytes(e.getId().longValue());
    byte[] baIV = Bytes.toBytes(e.getInVertex().getId().longValue());
    byte[] baOV = Bytes.toBytes(e.getOutVertex().getId().longValue());
    byte[] baEL = null;
    // A null label is stored as OracleEdge.NULL_LBL, so the label column and the neighbor columns
    // always receive a value.
    if(e.getLabel() == null) {
      ms_log.debug("addEdgeInternal: null label");
      baEL = Bytes.toBytes(OracleEdge.NULL_LBL);
    } else {
      baEL = Bytes.toBytes(e.getLabel());
    }
    short bucketId = getBucketIDForElementID(e.getId());
    // The bucket id is encoded as a 2-byte short, and ids as 8-byte longs, before being combined
    // into index row keys.
    byte[] baBucketId = Bytes.toBytes(bucketId); 

    HTableInterface htiEdge = getEdgeHTable();
    HTableInterface htiSndIndexEdge = getEdgeSndIndexHTable();

    ms_log.debug("addEdgeInternal: define put op for edge with salted ID");
    Put p = new Put(saltEdge(baEI));
    ms_log.debug("addEdgeInternal: add edge IN vertex");
    p.add(ms_baEdgeColFamily, concatenate(ms_baEdgeColPreAttr, ms_baEdgeColAttrIV), baIV);
    ms_log.debug("addEdgeInternal: add edge OUT vertex");
    p.add(ms_baEdgeColFamily, concatenate(ms_baEdgeColPreAttr, ms_baEdgeColAttrOV), baOV);
    if(baEL != null) {
      ms_log.debug("addEdgeInternal: add edge label");
      p.add(ms_baEdgeColFamily, concatenate(ms_baEdgeColPreAttr, ms_baEdgeColAttrLb), baEL);
    }
    Set<String> setDelKeys = e.getDeletedKeys();
    Delete d = null;
    List<Delete> sndIndxDels = new ArrayList<Delete>();
    List<Put> sndIndxPuts = new ArrayList<Put>();

    if(setDelKeys != null && setDelKeys.size() > 0) {
      ms_log.debug("addEdgeInternal: define delete op for deleted keys in edge");
      Iterator<String> it = setDelKeys.iterator();
      for(int idx = 0; idx < setDelKeys.size(); idx++) {
        String szKey = it.next();
        List<Object> objVals = e.getDeletedProperties(szKey);
        byte[] baKey = Bytes.toBytes(szKey);
        if(ms_bDebug)
          ms_log.debug("addEdgeInternal: add delete column of key ", szKey);
        if(objVals != null) {
          for(Object objVal: objVals) {
            if(ms_bDebug)
              ms_log.debug("addEdgeInternal: add delete column of key " + szKey,
                           " and value " + objVal);
            //only delete K/V when it is removed from the memory
            if(e.getProperty(szKey) == null) {
              ms_log.debug("addEdgeInternal: k/v property removed, remove from GE table");
              if(d == null)
                d = new Delete(saltEdge(baEI));
              d.deleteColumns(ms_baEdgeColFamily,
                              concatenate(ms_baEdgeColPreKV, baKey));
            }

            // An index delete is queued for every old value of a removed key, even when the edge
            // column itself is kept.
            sndIndxDels.add(getDeleteOpKVFromSecondaryIndex(e, szKey, objVal,
                                                            getEdgeSndIndexHTable()));
            if(updateIndices) {
              ms_log.debug("addEdgeInternal: remove K/V property from element in indices");
              getOracleIndexManager().removePropertyFromIndices(szKey, e);
            }
          }
        }
      }
    }

    // With no keys, only the IN, OUT and label columns are written.
    if(setKeys == null || setKeys.size() == 0) {
      //empty edges
      ms_log.debug("addEdgeInternal: add an empty Edge ");
    } else if(setKeys.size() == 1) {
      ms_log.debug("addEdgeInternal: add an Edge with 1 K/V");
      Iterator<String> it = setKeys.iterator();
      String szKey = it.next();
      Object objVal = e.getProperty(szKey);
      byte[] baKey = Bytes.toBytes(szKey);
      byte[] baValue = convertValueToBytes("addEdgeInternal", objVal);
      p.add(ms_baEdgeColFamily, concatenate(ms_baEdgeColPreKV, baKey),
            baValue);
      if(ms_bDebug)
        ms_log.debug("addEdgeToSecondaryIndex: create put operation for Key: " + szKey,
                     " and value: " + objVal);
      //here save it to the put operation for KV table, either bucketed or not
      if(szKey != null && objVal != null) {
        Put putSndIndex = generatePutOperationForEdgeSecondaryIndex(szKey, baValue, baEI, baBucketId);
        ms_log.debug("addEdgeInternal: add put operation for update edge secondary index table with K/V pairs into list");
        sndIndxPuts.add(putSndIndex);
      }
    } else {
      ms_log.debug("addEdgeInternal: add an Edge with 1+ K/V"); 
      Iterator<String> it = setKeys.iterator();
      for(int idx = 0; idx < setKeys.size(); idx++) {
        String szKey = it.next();
        Object objVal = e.getProperty(szKey);
        byte[] baKey = Bytes.toBytes(szKey);
        byte[] baValue = convertValueToBytes("addEdgeInternal", objVal);
        p.add(ms_baEdgeColFamily, concatenate(ms_baEdgeColPreKV, baKey),
              baValue);
        if(ms_bDebug)
          ms_log.debug("addEdgeToSecondaryIndex: create put operation for Key: " + szKey,
                       " and value: " + objVal);
        //here save it to the put operation for KV table, either bucketed or not
        if(szKey != null && baValue != null) {
          Put putSndIndex = generatePutOperationForEdgeSecondaryIndex(szKey, baValue, baEI, baBucketId);
          ms_log.debug("addEdgeInternal: add put operation for update edge secondary index table with K/V pairs into list");
          sndIndxPuts.add(putSndIndex);
        }
      }
      ms_log.debug("addEdgeInternal: update edge secondary index table with K/V pairs");

    }

    // Added keys reach the auto-indexer only when updateIndices is set and the key is indexed for
    // edges.
    Set<String> setAddedKeys = e.getAddedKeys();
    if(updateIndices && setAddedKeys != null && setAddedKeys.size() > 0) {
      Iterator<String> it = setAddedKeys.iterator();
      for(int idx = 0; idx < setAddedKeys.size(); idx++) {
        String szKey = it.next();
        Object objVal = e.getProperty(szKey);
        if(getOracleIndexManager().containsIndexedKey(szKey, Edge.class)) {
          if(getOracleIndexManager().getEdgeAutoIndexer() != null)
            getOracleIndexManager().getEdgeAutoIndexer().put(szKey,
                                                             objVal, e);
        }
      }
    }
    // Clearing must come after both the deleted-key loop and the added-key loop, because both read
    // these sets. Clearing earlier would lose pending index removals and auto-index updates.
    e.clearAddedKeys();
    e.clearDeletedKeys();

    if(ms_bDebug) {
      ms_log.debug("addEdgeInternal: delete operation set to ", d);
      ms_log.debug("addEdgeInternal: put operation set to ", p);
    }

    // Row mutations apply the Delete and the Put to the single edge row as one atomic step. Both
    // are built on saltEdge(baEI) because every mutation in the batch must target the same row
    // key.
    if(d == null) {
      ms_log.debug("addEdgeInternal: no deleted keys, execute put op only");
      htiEdge.put(p);
    } else {
      ms_log.debug("addEdgeInternal: deleted keys, execute del/put");
      RowMutations rm = new RowMutations(saltEdge(baEI));
      rm.add(d);
      rm.add(p);
      htiEdge.mutateRow(rm);
    }
    if(sndIndxDels != null && sndIndxPuts != null) {
      ms_log.debug("addEdgeInternal:deleted keys and updated keys, execute delete/put operation on secondary indexes");
      htiSndIndexEdge.delete(sndIndxDels);
      htiSndIndexEdge.put(sndIndxPuts);
    } else if(sndIndxDels != null && sndIndxDels.size() > 0) {
      ms_log.debug("addEdgeInternal:deleted keys, execute delete operation on secondary indexes");
      htiSndIndexEdge.delete(sndIndxDels);       
    } else if(sndIndxPuts != null && sndIndxPuts.size() > 0) {
      ms_log.debug("addEdgeInternal:updated keys, execute delete operation on secondary indexes");
      htiSndIndexEdge.put(sndIndxPuts);
    }
    
    // Vertex rows are updated last, after the edge row and its index rows have been written.
    ms_log.debug("addEdgeInternal: update vertex table for IN/OUT vertex");
    //update the vertex for the IN vertex and OUT vertex accordingly
    manageVertexRowForEdge(e, baEI, baIV, baOV, baEL);
  } 
  
  /**
   * Under KV and KVBucketID the element id becomes the qualifier, so several elements can share
   * one index row. Under KVElemID the qualifier is empty, so each row holds one cell and the
   * element can only be told apart through the row key from getRowKeyForSecondaryIndex.
   */
  private Put generatePutOperationForEdgeSecondaryIndex(String szKey, byte[] baValue, byte[] baEI, byte[] baBucketId) throws IOException {
    byte[] rowKeyKV = getRowKeyForSecondaryIndex(szKey, baValue,
                                                 baEI, baBucketId);
    Put putSndIndex = new Put(rowKeyKV);
    if(SecondaryIndexSchema.KV == getSecondaryIndexSchema()) {
      //add each eid as a new qualifier 
      ms_log.debug("addEdgeToSecondaryIndex: Design 1, add EID as a new qualifier");
      putSndIndex.add(ms_baEdgeSndIndexColFamily, baEI, ms_baEmpty);

    } else if(SecondaryIndexSchema.KVElemID == getSecondaryIndexSchema()) {
      //use an empty column qualifier
      ms_log.debug("addEdgeToSecondaryIndex: Design 3, add an empty column family");
      putSndIndex.add(ms_baEdgeSndIndexColFamily, ms_baEmpty, ms_baEmpty);
    } else {
      //bucket ID case, add EID as the column qualifier
      ms_log.debug("addEdgeToSecondaryIndex: Design 2, add EID as a column qualifier");
      putSndIndex.add(ms_baEdgeSndIndexColFamily, baEI, ms_baEmpty);
    }

    return putSndIndex;
  }
    
  private Put generatePutOperationForVertexSecondaryIndex(String szKey, byte[] baValue,
                                                          byte[] baEI, byte[] baBucketId) throws IOException {
    byte[] rowKeyKV = getRowKeyForSecondaryIndex(szKey, baValue,
                                                 baEI, baBucketId);
    Put putSndIndex = new Put(rowKeyKV);
    if(SecondaryIndexSchema.KV == getSecondaryIndexSchema()) {
      //add each vid as a new qualifier 
      ms_log.debug("generatePutOperationForVertexSecondaryIndex: Design 1, add VID as a new qualifier");
      putSndIndex.add(ms_baVertexSndIndexColFamily, baEI, ms_baEmpty);
    } else if(SecondaryIndexSchema.KVElemID == getSecondaryIndexSchema()) {
      //use an empty column qualifier
      ms_log.debug("generatePutOperationForVertexSecondaryIndex: Design 3, add an empty column family");
      putSndIndex.add(ms_baVertexSndIndexColFamily, ms_baEmpty, ms_baEmpty);
    } else {
      //bucket ID case, add VID as the column qualifier
      ms_log.debug("generatePutOperationForVertexSecondaryIndex: Design 2, add VID as a column qualifier");
      putSndIndex.add(ms_baVertexSndIndexColFamily, baEI, ms_baEmpty);
    }
    return putSndIndex;
  }
    
  //bucket of an element is its absolute ID modulo the number of buckets
  private short getBucketIDForElementID(long id) {
    // The bucket is the absolute id modulo the bucket count. For example, id -7 with 4 buckets
    // gives 7 % 4 = 3.
    return (short) (Math.abs(id) % getSecondaryIndexNumBuckets());    
  }

  
  /**
   * Values are read from the edge's current properties, so this must run before those properties
   * are removed from e. Otherwise the row keys built here would not match the stored index rows.
   */
  private void removeEdgeFromSecondaryIndex(OracleEdge e, Set<String> setKeys, byte[] baId) throws IOException {
    if(ms_bDebug)
      ms_log.debug("removeEdgeFromSecondaryIndex: start with edge ", e.getId());
    short bucketId = getBucketIDForElementID(e.getId());
    byte[] baBucketId = Bytes.toBytes(bucketId);
    HTableInterface htiEdgeSndIndex = getEdgeSndIndexHTable();

    List<Delete> delKVOps = new LinkedList<Delete>();
    Iterator<String> it = setKeys.iterator();
    for(int idx = 0; idx < setKeys.size(); idx++) {
      String szKey = it.next();
      Object objVal = e.getProperty(szKey);
      byte[] baValue = convertValueToBytes("removeEdgeFromSecondaryIndex", objVal);
      byte[] rowKeyKV = getRowKeyForSecondaryIndex(szKey, baValue,
                                                   baId, baBucketId);

      if(ms_bDebug)
        ms_log.debug("removeEdgeFromSecondaryIndex: create delete operation for Key: " + szKey,
                     " and value: " + objVal);
      Delete d = new Delete(rowKeyKV);
      //delete the column specified by the edge id, otherwise the whole row
      if(SecondaryIndexSchema.KVBucketID == getSecondaryIndexSchema() ||
         SecondaryIndexSchema.KV == getSecondaryIndexSchema() )
      {
        ms_log.debug("removeEdgeFromSecondaryIndex: Design 1 or 2, add EID as a qualifier to remove");
        // Under KVElemID no column is named, so the Delete removes the whole index row.
        d.deleteColumns(ms_baEdgeSndIndexColFamily, baId);
      }
      delKVOps.add(d);
    }
    htiEdgeSndIndex.delete(delKVOps);
  }
  
  private Delete getDeleteOpKVFromSecondaryIndex(OracleElement e,
                                                 String key, Object value, HTableInterface table) {
    byte[] baSndIndexColFamily = null;
    if(e instanceof OracleEdge)
      baSndIndexColFamily = ms_baEdgeSndIndexColFamily;
    else
      baSndIndexColFamily = ms_baVertexSndIndexColFamily;
    short bucketId = getBucketIDForElementID(e.getId());
    byte[] baBucketId = Bytes.toBytes(bucketId);
    byte[] baId = Bytes.toBytes(e.getId().longValue());
    
    try {
      byte[] baValue = convertValueToBytes("getDeleteOpKVFromSecondaryIndex", value);
      byte[] rowKeyKV = getRowKeyForSecondaryIndex(key, baValue, baId, baBucketId);

      if(ms_bDebug)
        ms_log.debug("getDeleteOpKVFromSecondaryIndex: create delete operation for Key: " + key,
                     " and value: " + value);

      Delete d = new Delete(rowKeyKV);
      if(SecondaryIndexSchema.KVBucketID == getSecondaryIndexSchema() ||
         SecondaryIndexSchema.KV == getSecondaryIndexSchema() )
      {
        //for a specific id, verify it is the only one
        //if so remove the whole row
        //if not, remove the qualifier
        ms_log.debug("getDeleteOpKVFromSecondaryIndex: verify if we need to remove the whole row ");
        // The Get reads the whole index row before anything in this call is written. More than one
        // cell means other elements share this key/value row, so only this element's qualifier is
        // removed. Otherwise the Delete names no column and drops the entire row.
        Get g = new Get(rowKeyKV);
        Result result = table.get(g);
        if(result != null && result.size() > 1) {
          ms_log.debug("getDeleteOpKVFromSecondaryIndex: Design 1 or 2, add EID as a qualifier to remove");
          d.deleteColumns(baSndIndexColFamily, baId);
        }
      }
      return d;
    } catch (IOException ex) {
      throw new OraclePropertyGraphException(ex);
    }    
  }
  
  /**
   * Synchronized so concurrent callers do not interleave their delete and flush on the shared
   * index table.
   */
  synchronized void removeKVFromSecondaryIndex(OracleElement e, String key, Object value) {
    HTableInterface htiSndIndex = null;
    byte[] baSndIndexColFamily = null;
    if(e instanceof OracleEdge) {
      htiSndIndex = getEdgeSndIndexHTable();
      baSndIndexColFamily = ms_baEdgeSndIndexColFamily;
    } else {
      htiSndIndex = getVertexSndIndexHTable();
      baSndIndexColFamily = ms_baVertexSndIndexColFamily;
    }

    short bucketId = getBucketIDForElementID(e.getId());
    byte[] baBucketId = Bytes.toBytes(bucketId);
    byte[] baId = Bytes.toBytes(e.getId().longValue());

    try {
      byte[] baValue = convertValueToBytes("removeElementFromSecondaryIndex", value);
      byte[] rowKeyKV = getRowKeyForSecondaryIndex(key, baValue, baId, baBucketId);

      if(ms_bDebug)
        ms_log.debug("removeKVFromSecondaryIndex: create delete operation for Key: " + key,
                     " and value: " + value);

      Delete d = new Delete(rowKeyKV);
      if(SecondaryIndexSchema.KVBucketID == getSecondaryIndexSchema() ||
         SecondaryIndexSchema.KV == getSecondaryIndexSchema() )
      {

        ms_log.debug("removeKVFromSecondaryIndex: Design 1 or 2, add EID as a qualifier to remove");
        d.deleteColumns(baSndIndexColFamily, baId);
      }

      if(ms_bDebug)
        ms_log.debug("removeKVFromSecondaryIndex: execute delete ", d);
      htiSndIndex.delete(d);
      // Flushing sends the delete now rather than leaving it in the client write buffer.
      htiSndIndex.flushCommits();
    } catch (IOException ex) {
      throw new OraclePropertyGraphException(ex);
    }    
  }

  /**
   * The edge is recorded on both endpoint rows, with the label as the cell value. For the OUT
   * vertex the qualifier is the out-neighbor prefix, then the 8-byte IN id, then the 8-byte edge
   * id. The two puts are separate writes and are not applied atomically together.
   */
  private void manageVertexRowForEdge(OracleEdge e, byte[] baEI, byte[] baIV, byte[] baOV,
                                      byte[] baEL) throws IOException {
    Put p = null;
    //add the edge as a neighbor column on the OUT vertex row, then on the IN vertex row
    p = new Put(saltVertex(baOV));
    p.add(ms_baVertexColFamily,
          concatenate(ms_baVerONbrColPreAttr, baIV, baEI), baEL);      
    getVertexHTable().put(p);

    p = new Put(saltVertex(baIV));
    p.add(ms_baVertexColFamily,
          concatenate(ms_baVerINbrColPreAttr, baOV, baEI), baEL);      
    getVertexHTable().put(p);
  }
  
}
