package oracle.pg.hbase;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * This is read once when the class loads, so later changes to the log level do not switch the
   * guarded messages; the guards avoid building message strings when debug is off.
   */
  static boolean   ms_bDebug = ms_log.isDebugEnabled();

  //
  // different schemas for secondary index
  //
  protected enum SecondaryIndexSchema {KV, KVBucketID, KVElemID}; // SecondaryIndexSchema.KV means Design 1, SecondaryIndexSchema.KVBucketID means Design 2, SecondaryIndexSchema.KVElemID means Design 3


  private HConnection    m_hconn = null;

  // commenly used parameters.
  static final byte[] ms_baVertexColFamily         = HBaseCommon.ms_baVertexColFamily;
  static final byte[] ms_baVertexSndIndexColFamily = HBaseCommon.ms_baVertexSndIndexColFamily;

  static final byte[] ms_baVertexColAttrLb         = HBaseCommon.ms_baVertexColAttrLb;
  static final byte[] ms_baVertexColPreAttr        = HBaseCommon.ms_baVertexColPreAttr;
  static final byte[] ms_baVertexColPreKV          = HBaseCommon.ms_baVertexColPreKV;

  static final byte[] ms_baEmpty                   = HBaseCommon.ms_baEmpty;

  static final byte[]  TYPE_BADT_STRING            = HBaseCommon.TYPE_BADT_STRING;
  static final byte[]  TYPE_BADT_INTEGER           = HBaseCommon.TYPE_BADT_INTEGER;
  static final byte[]  TYPE_BADT_FLOAT             = HBaseCommon.TYPE_BADT_FLOAT;
  static final byte[]  TYPE_BADT_DOUBLE            = HBaseCommon.TYPE_BADT_DOUBLE;
  static final byte[]  TYPE_BADT_DATE              = HBaseCommon.TYPE_BADT_DATE;
  static final byte[]  TYPE_BADT_BOOL              = HBaseCommon.TYPE_BADT_BOOL;
  static final byte[]  TYPE_BADT_LONG              = HBaseCommon.TYPE_BADT_LONG;
  static final byte[]  TYPE_BADT_SHORT             = HBaseCommon.TYPE_BADT_SHORT;
  static final byte[]  TYPE_BADT_BYTE              = HBaseCommon.TYPE_BADT_BYTE;
  static final byte[]  TYPE_BADT_CHAR              = HBaseCommon.TYPE_BADT_CHAR;
  static final byte[]  TYPE_BADT_URI               = HBaseCommon.TYPE_BADT_URI;
  static final byte[]  TYPE_BADT_SPATIAL           = HBaseCommon.TYPE_BADT_SPATIAL;
  static final byte[]  TYPE_BADT_JSON              = HBaseCommon.TYPE_BADT_JSON;
  static final byte[]  TYPE_BADT_SERI              = HBaseCommon.TYPE_BADT_SERI;

  MessageDigest        m_digestSHA1                = null;

  /**
   * Writes the vertex row and its secondary index rows from the changes tracked on v: deleted keys
   * turn into column and index deletes, and current properties turn into puts. The vertex row is
   * written before the index.
   */
  private void addVertexInternal(OracleVertex v, boolean updateIndices) throws IOException
  {

    if (ms_bDebug) ms_log.debug("addVertexInternal: start with Vertex ", v.getId());

    byte[] baVI = Bytes.toBytes(v.getId());

    // Ensure that we always put a fixed length value for bucketID
    short bucketId = getBucketIDForElementID(v.getId());
    byte[] baBucketId = Bytes.toBytes(bucketId); // in Design 2, we always use this bucket ID instead of fixed length of byte array

    byte[] baVL = null;
    // Label is a K/V pair, a null label is stored as NULL_LBL
    if (v.label() == null)
    {
      ms_log.debug("addVertexInternal: null label");
      baVL = Bytes.toBytes(OracleEdge.NULL_LBL);
    }
    else
    {
      baVL = Bytes.toBytes(v.label());
    }

    // Get a set of all KV pair keys. Based on the keys, select one put operation
    Set<String> setKeys = v.getPropertyKeys();
    // Get a set of all KV pair keys that are deleted.
    Set<String> setDelKeys = v.getDeletedKeys();

    //
    // define vertex table and secondary index table
    // group operations that involve the same row key. NOTE: all Put instances for a row are in a single Put object
    //
    HTableInterface htiVertex = getVertexHTable(); // store all information about a vertex, except indexing vertex properties
    HTableInterface htiSndIndexVertex = getVertexSndIndexHTable(); // store secondary index for vertex properties

    ///////////////////////////////////////////////////////////////////////////////////////
    // Get Delete Operation List, i.e., a list of Delete instances for deleted properties.
    ///////////////////////////////////////////////////////////////////////////////////////

    Delete d = null;
    List<Delete> sndIndxDels = new ArrayList<Delete>();

    if (setDelKeys != null && setDelKeys.size() > 0)
    {
      ms_log.debug("addVertexInternal: define delete op for deleted keys in vertex");

      Iterator<String> it = setDelKeys.iterator();
      // The loop counts up to size while a separate iterator supplies the keys, so the set must
      // not change during the loop.
      for (int idx = 0; idx < setDelKeys.size(); idx++)
      {
        String szKey = it.next();

        // a deleted key may have more than one value
        List<Object> objVals = v.getDeletedProperties(szKey);
        byte[] baKey = Bytes.toBytes(szKey);

        if (objVals != null) {
          for (Object objVal : objVals) {
            if (ms_bDebug) ms_log.debug("addVertexInternal: add delete column of key " + szKey, " and value " + objVal);

            // remove deleted property from VT table
            if (v.getProperty(szKey)==null) {
              if (d == null) {
                 d = new Delete(saltVertex(Bytes.toBytes(v.getId())));
              }

              ms_log.debug("addVertexInternal: k/v property removed, remove from VT table");

              // deleteColumns removes every version of the column, not just the latest.
              d.deleteColumns(ms_baVertexColFamily, concatenate(ms_baVertexColPreKV, baKey));
            }


            // step 1: remove row from secondary index
            sndIndxDels.add(getDeleteOpKVFromSecondaryIndex(v, szKey, objVal, getVertexSndIndexHTable()));

            // Now remove the property from indices if specified
            if (updateIndices)
            {
              ms_log.debug("addVertexInternal: remove K/V property from element in automatic indices");
              // This runs once for each deleted value of the key.
              getOracleIndexManager().removePropertyFromIndices(szKey, v);
            }
          }
        }
      }
    }

    //
    // prepare put operations
    //

    ms_log.debug("addVertexInternal: define put op for vertex with salted ID");
    // The put uses the same salted row key as the delete, which the row mutation below relies on.
    Put p = new Put(saltVertex(Bytes.toBytes(v.getId())));

    //
    // step 1: add vertex label (vl) to the row
    //

    if (baVL != null)
    {
      ms_log.debug("addVertexInternal: add vertex label");
      p.add(ms_baVertexColFamily, concatenate(ms_baVertexColPreAttr, ms_baVertexColAttrLb), baVL);
    }

    //
    // step 2: add K/V pairs to the row, depending on the number of K/V pairs
    //

    List<Put> sndIndxPuts = new ArrayList<Put>();

    if (setKeys == null || setKeys.size() == 0)
    {
      ms_log.debug("addVertexInternal: add an empty Vertex");
      // A vertex with no properties still gets this empty cell in addition to its label.
      p.add(ms_baVertexColFamily, ms_baEmpty, ms_baEmpty);
    }
    else if (setKeys.size() == 1) // 1 K/V pair
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1 K/V");
      String szKey = setKeys.iterator().next();

      Object objVal = v.getProperty(szKey);
      byte[] baKey = Bytes.toBytes(szKey);
      byte[] baValue = convertValueToBytes("addVertexInternal", objVal);
      p.add(ms_baVertexColFamily, concatenate(ms_baVertexColPreKV, baKey), baValue);

      if (ms_bDebug) ms_log.debug("addVertexInternal: create put operation for Key: " + szKey, " and value: " + objVal);

      // add row to secondary index
      if (szKey != null && objVal != null)
      {
        Put putSndIndex = generatePutOperationForVertexSecondaryIndex(szKey, baValue, baVI, baBucketId);
        ms_log.debug("addVertexInternal: add put to vertex secondary index table with K/V pairs to list");
        sndIndxPuts.add(putSndIndex);
      }
    }
    else // mltiple K/V pairs
    {
      ms_log.debug("addVertexInternal: add a Vertex with 1+ K/V", Integer.toString(setKeys.size()));

      Iterator<String> it = setKeys.iterator();
      for (int idx = 0; idx < setKeys.size(); idx++)
      {
        String szKey = it.next();
        Object objVal = v.getProperty(szKey);
        byte[] baKey = Bytes.toBytes(szKey);
        byte[] baValue = convertValueToBytes("addVertexInternal", objVal);
        p.add(ms_baVertexColFamily, concatenate(ms_baVertexColPreKV, baKey), baValue);

        if (ms_bDebug) ms_log.debug("addVertexInternal: create put operation for Key: " + szKey, " and value: " + objVal);

        // add row to secondary index
        if (szKey != null && objVal != null)
        {
          Put putSndIndex = generatePutOperationForVertexSecondaryIndex(szKey, baValue, baVI, baBucketId);
          ms_log.debug("addVertexInternal: add put to vertex secondary index table with K/V pairs to list");
          sndIndxPuts.add(putSndIndex);
        }
      }

      ms_log.debug("addVertexInternal: update vertex secondary index table with K/V pairs");
    }

    ///////////////////////////////////////////////////////
    //ADD INDEX ALL
    ///////////////////////////////////////////////////////
    // update vertex index
    Set<String> setAddedKeys = v.getAddedKeys();
    if (updateIndices && setAddedKeys != null && setAddedKeys.size() > 0)
    {
      Iterator<String> it = setAddedKeys.iterator();
      for (int idx = 0; idx < setAddedKeys.size(); idx++)
      {
        String szKey = it.next();
        Object objVal = v.getProperty(szKey);

        // Auto-indexing happens only for keys declared as indexed for vertices and only when a
        // vertex auto-indexer exists.
        if (getOracleIndexManager().containsIndexedKey(szKey, Vertex.class) && getOracleIndexManager().getVertexAutoIndexer() != null)
        {
          getOracleIndexManager().getVertexAutoIndexer().put(szKey, objVal, v);
        }
      }
    }
    ///////////////////////////////////////////////////////////
    // Clear all added keys and deleted keyes
    ///////////////////////////////////////////////////////////
    v.clearAddedKeys();
    v.clearDeletedKeys();


    if (d==null) {
      ms_log.debug("addVertexInternal: no deleted keys, execute put op only");

      htiVertex.put(p);
    } else {
      // Delete and put target the same salted row and are applied atomically; HBase requires every
      // mutation in a RowMutations to share its row key.
      RowMutations rm = new RowMutations(saltVertex(Bytes.toBytes(v.getId())));
      rm.add(d);
      rm.add(p);
      htiVertex.mutateRow(rm);
    }

    /////////////////////////////////////////////////////////
    // update vertex secondary index
    /////////////////////////////////////////////////////////

    if (sndIndxDels != null && sndIndxPuts != null)
    {
      ms_log.debug("addVertexInternal:deleted keys and updated keys, execute delete/put operation on secondary indexes");
      // Index deletes are sent before puts, so a row that is removed and written again in the same
      // call ends up written.
      htiSndIndexVertex.delete(sndIndxDels);
      htiSndIndexVertex.put(sndIndxPuts);
    }
    else if (sndIndxDels != null && sndIndxDels.size() > 0)
    {
      ms_log.debug("addVertexInternal:deleted keys, execute delete operation on secondary indexes");
      htiSndIndexVertex.delete(sndIndxDels);
    }
    else if (sndIndxPuts != null && sndIndxPuts.size() > 0)
    {
      ms_log.debug("addVertexInternal:updated keys, execute delete operation on secondary indexes");
      htiSndIndexVertex.put(sndIndxPuts);
    }
    else
    {
      ms_log.debug("addVertexInternal: no updated keys, do nothing");
    }
  }

  public int getSecondaryIndexNumBuckets()
  {
    return Parameters.getInstance().getSndIndexNumBuckets();
  }


  /**
   * The SHA-1 digest is created once and reused; if it is unavailable, the field stays null and
   * creation is retried on the next call.
   */
  private MessageDigest getSHA1MessageDigest()
  {
    if (m_digestSHA1 == null)
    {
      try {
         m_digestSHA1 = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException e)
      {
        // do nothing here
      }
    }

    return m_digestSHA1;
  }


 //
  // different schemas for secondary index
  //
  protected SecondaryIndexSchema getSecondaryIndexSchema()
  {
    return Parameters.getInstance().getSecondaryIndexSchema();
  }

  private void removeVertexFromSecondaryIndex(OracleVertex v, Set<String> setKeys) throws IOException
  {
    if (ms_bDebug) ms_log.debug("removeVertexFromSecondaryIndex: start with Vertex ", v.getId());

    byte[] baId = Bytes.toBytes(v.getId());

    // Java's % keeps the sign of the dividend, so a negative ID gives a negative remainder; for
    // example ID -7 with 4 buckets gives -3, which abs turns into 3. Zero buckets throws
    // ArithmeticException.
    int bucketId = (int)(v.getId() % getSecondaryIndexNumBuckets());
    bucketId = Math.abs(bucketId);
    byte[] baBucketId = Bytes.toBytes(bucketId);

    HTableInterface htiVertexSndIndex = getVertexSndIndexHTable();

    //
    // prepare delete operations for secondary index
    //

    List<Delete> delKVOps = new LinkedList<Delete>();

    Iterator<String> it = setKeys.iterator();
    for (int idx = 0; idx < setKeys.size(); idx++)
    {
      String szKey = it.next();
      // Row keys are rebuilt from the current property values, so this must run before those
      // values change, or the keys will not match the stored index rows.
      Object objVal = v.getProperty(szKey);
      byte[] baValue = convertValueToBytes("removeVertexFromSecondaryIndex", objVal);

      byte[] rowKeyKV = getRowKeyForSecondaryIndex(szKey, baValue, baId, baBucketId);

      if (ms_bDebug) ms_log.debug("removeVertexFromSecondaryIndex: create delete operation ", "for Key: " + szKey + " and value: " + objVal);
      Delete d = new Delete(rowKeyKV);

      //
      // if secondary index design is Design 2 or Design 1, then vid is needed
      //

      if (SecondaryIndexSchema.KVBucketID == getSecondaryIndexSchema() || SecondaryIndexSchema.KV == getSecondaryIndexSchema()) {
         ms_log.debug("removeVertexFromSecondaryIndex: Design 1 or 2, add VID as a qualifier to remove");

         // In Designs 1 and 2 a row holds one column per element, named by its ID, so only this
         // element's column is removed; in Design 3 the ID is part of the row key and the whole
         // row is deleted.
         d.deleteColumns(ms_baVertexSndIndexColFamily, baId); // Note: baId, the VID in byte array, is used as qualifier to delete the column, for each row
      }

      delKVOps.add(d);
    }

    htiVertexSndIndex.delete(delKVOps);
  }


  int getKeyHashLength()
  {
    return Parameters.getInstance().getKeyHashLength();
  }



  int getValueHashLength()
  {
    return Parameters.getInstance().getValueHashLength();
  }

  private byte[] getRowKeyForSecondaryIndex(String szKey, byte[] baVal, byte[] baId, byte[] baBucketId) throws IOException
  {
    byte[] baRowKey = null;

    if (SecondaryIndexSchema.KVBucketID == getSecondaryIndexSchema()) // secondary index design 2
    {
      // In Design 2 the bucket ID is passed in the ID slot, so the row key ends with the bucket ID
      // instead of the element ID, and elements with the same key, value hash and bucket share one
      // row.
      baRowKey = getRowKeyForSecondaryIndex(szKey, baVal, baBucketId);
    }
    else // secondary index design 1 and 3
    {
      baRowKey = getRowKeyForSecondaryIndex(szKey, baVal, baId);
    }

    return baRowKey;
  }

  public HConnection getHConnection()
  {
    return m_hconn;
  }


  //
  // builds the row key with the value hashed
  //

  private byte[] getRowKeyForSecondaryIndex(String szKey, byte[] baValue, byte[] baId) throws IOException
  {
    return getRowKeyForSecondaryIndex(szKey, baValue, baId, true);
  }



  private byte[] getRowKeyForSecondaryIndex(String szKey, byte[] baValue, byte[] baId, boolean hashVal) throws IOException
  {
    // the row key starts with the (truncated) key hash followed by the (optionally hashed, truncated) value

    long lKeyHash = OraclePropertyGraphUtils.hash64(szKey, 0, szKey.length(), 0L);
    byte[] baKey = Bytes.toBytes(lKeyHash);

    // With key hash length 4, only the 4 high-order bytes of the 8-byte hash are kept; a length of
    // 8 or more keeps all 8.
    if (baKey.length > getKeyHashLength())
    {
      baKey = Bytes.copy(Bytes.toBytes(lKeyHash), 0, getKeyHashLength());
    }

    // apply a hash function to baValue
    if (hashVal)
    {
      // SHA-1 always yields 20 bytes, so values of any size give a value segment of fixed size.
      baValue = getSHA1MessageDigest().digest(baValue);
    }

    //
    // apply a length for baValue, if the hash value of the baValue is longer than the length, we use only partial of the hashed value
    //
    if (baValue.length > getValueHashLength())
    {
      baValue = Bytes.copy(baValue, 0, getValueHashLength());
    }

    byte[] baRowKey = null;

    if (SecondaryIndexSchema.KV == getSecondaryIndexSchema()) // secondary index design 1
    {
      ms_log.debug("getRowKeyForSecondaryIndex: use design 1 - K + V");

      // The Design 1 row key has no ID; elements sharing the key and value hash share the row,
      // each in a column named by its ID.
      baRowKey = concatenate(baKey, baValue);
    }
    else if (SecondaryIndexSchema.KVElemID == getSecondaryIndexSchema()) // secondary index design 3 - K + V + Element ID
    {
      ms_log.debug("getRowKeyForSecondaryIndex: use design 3 - K + V + Element ID");

      // Design 3 puts the ID into the row key, giving one row per element.
      baRowKey = concatenate(baKey, concatenate(baValue, baId));
    }
    else // secondary index design 2. Create row key by concatenating K, V, bucket ID.
    {
      ms_log.debug("getRowKeyForSecondaryIndex: use design 2 - K + V + Bucket ID");

      baRowKey = concatenate(baKey, concatenate(baValue, baId));
    }

    if (ms_bDebug && baRowKey != null) ms_log.debug("getRowKeyForSecondaryIndex: row key is " + Arrays.toString(baRowKey));

    return baRowKey;
  }

  //
  // get ID of an vertex/edge from the row key of the secondary index
  // (the ID is the long that follows the key hash and the value hash)
  //
  protected long getIDFromSecondaryIndexRowKey(byte[] baRowKey) throws IOException
  {
    int keyOffset = getKeyHashLength();
    int valueOffset = getValueHashLength();

    // The ID starts right after the truncated key hash and value hash, so this reads correctly
    // only when both segments were cut to exactly these lengths; with key hash length 4 and value
    // hash length 8 the ID is read from bytes 12 to 19.
    long lId = Bytes.toLong(baRowKey, keyOffset + valueOffset);

    return lId;
  }

  ////////////////////////////////////////////////////////
  // Populate a Vertex/edge element based.
  // Invoked from multiple places
  ////////////////////////////////////////////////////////
  private void populateKVPairs(byte bPrefix, OracleElement ov, List<Cell> lCells) throws ParseException, IOException
  {
    populateKVPairs(bPrefix, ov, lCells, getSimpleDateFormat());
  }

  //This is a version aside from populateKVPairs that add an additional flag which can control whether
  //to add elements (either vertices and edges) in secondary search indices (such as Lucene)
  //In order to improve overall batch processing speed and not having to recreate indices at the end of it
  //the full read only operation like returning a vertex can opt to skip indexing
  void populateKVPairs(byte bPrefix, OracleElement oe, List<Cell> lCells, boolean skipLucene) throws ParseException, IOException
  {
    populateKVPairs(bPrefix, oe, lCells, getSimpleDateFormat(), skipLucene);
  }

  // variant that takes the date format used to parse date values
  void populateKVPairs(byte bPrefix, OracleElement oe, List<Cell> lCells, SimpleDateFormat sdf) throws ParseException, IOException
  {
    // skipLucene defaults to true, so read-only population does not add elements to the text
    // indices.
    populateKVPairs(bPrefix, oe, lCells, sdf, true);
  }

  /**
   * This is the complicated version of the above populateKVPairs full representation where
   * the object to populate can be set together with a list of cells, the simple date
   * format to format the date object and also indicateS whether the inner population
   * process should go ahead and index elements using the secondary indices.
   *
   * @param bPrefix is usually one of the known V or E
   * @param oe is either vertex or edge
   * @param lCells contains the list of cells to be used for population
   * @param sdf contains the simple date formate for population
   * @param skipLucene indicates whether the Apache Lucene should be used for internal indexing
   * @throws ParseException
   * @throws IOException
   */
  static void populateKVPairs(byte bPrefix, OracleElement oe, List<Cell> lCells, SimpleDateFormat sdf, boolean skipLucene) throws ParseException, IOException
  {
      for (Cell kv : lCells)
      {
        byte[] baKV = CellUtil.cloneValue(kv); // value
        byte[] baQualifier = CellUtil.cloneQualifier(kv); // qualifier of key

        if (baQualifier != null && baQualifier.length > 0)
        {
          // Only cells whose first qualifier byte equals bPrefix become properties; the rest of
          // the qualifier is the key.
          if (baQualifier[0] != bPrefix)
          {
            if (ms_bDebug) ms_log.debug("populateKVPairs: empty qualifier, no op ");

            continue;
          }
          // key maybe empty
          String szKey = Bytes.toString(baQualifier,1,baQualifier.length-1);

          if (ms_bDebug) ms_log.debug("populateKVPairs: key set to ", szKey);

          int iValueOffset = kv.getValueOffset();
          // the cloned value starts at offset zero
          iValueOffset = 0;

          Object val = null;
          // Based on the type of value, cast to a property value.
          if (baKV[kv.getValueLength()-1]== TYPE_BADT_STRING[0])
          {
            val = Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1);

            if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_STRING, ", "val=" + val);
          }
          else if (baKV[iValueOffset+kv.getValueLength()-1] == TYPE_BADT_INTEGER[0])
          {
            // Numeric types read a fixed width from offset zero (4 bytes for int and float, 8 for
            // long and double, 2 for short), so the tag byte is never part of the number.
            val = Bytes.toInt(baKV, iValueOffset);

            if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_INTEGER, ", "val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_FLOAT[0])
          {
            val = Bytes.toFloat(baKV, iValueOffset);

            if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_FLOAT, ", "val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_DOUBLE[0])
          {
            val = Bytes.toDouble(baKV, iValueOffset);

            if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_DOUBLE, val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_LONG[0])
          {
              val = Bytes.toLong(baKV, iValueOffset);

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_LONG, val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_SHORT[0])
          {
              val = Bytes.toShort(baKV, iValueOffset);

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_SHORT, val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_BYTE[0])
          {
              byte[] bytesVal = Bytes.copy(baKV, iValueOffset, 1);

              val = bytesVal[0];

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_BYTE, val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_CHAR[0])
          {
              // This decodes to the end of the array, tag byte included; only the first character
              // is kept, and an empty string leaves the value null.
              String strVal = Bytes.toString(baKV, iValueOffset);
              if (strVal != null && !strVal.isEmpty()) {
                  val = strVal.charAt(0);
              }

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_CHAR, val=" + val);
          }
          else if (baKV[kv.getValueLength()-1]  == TYPE_BADT_DATE[0])
          {
              String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1);

              // A payload that does not match the caller's format throws ParseException and stops
              // population of the element.
              Date d = sdf.parse(s);
              val = (Object) d;

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_DATE, ", "val=" + val);
          }
          else if (baKV[kv.getValueLength()-1] == TYPE_BADT_BOOL[0])
          {
              // Only the exact payload "Y" reads as true; any other payload, including an empty
              // one, reads as false.
              if ("Y".equals(Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1)))
              {
                  val = Boolean.TRUE;
              }
              else
              {
                  val = Boolean.FALSE;
              }

              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_BOOL, ", "val=" + val);
          }// RDF term data
          else if (baKV[iValueOffset+kv.getValueLength()-1] == TYPE_BADT_URI[0]) {
              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_URI");
              String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1);
              val = SimpleRdfDataWrapper.getInstance(s);
          }// spatial data
          else if (baKV[iValueOffset+kv.getValueLength()-1] == TYPE_BADT_SPATIAL[0]) {
              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_SPATIAL");
              String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1);
              val = SimpleSpatialDataWrapper.getInstance(s);
          }// JSON data
          else if (baKV[iValueOffset+kv.getValueLength()-1] == TYPE_BADT_JSON[0]) {
              if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_JSON");
              String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength()-1);
              val = SimpleJsonDataWrapper.getInstance(s);
          }// serialized objects stored as strings
          else if (baKV[iValueOffset+kv.getValueLength()-1] == TYPE_BADT_SERI[0]) {
            if (ms_bDebug) ms_log.debug("populateKVPairs: cell value  type is TYPE_BADT_SERI");
            String s = Bytes.toString(baKV, iValueOffset, kv.getValueLength() - 1);
            val = strToSerializable(s);
          }
          else
          {
            // An unknown tag aborts the whole element, but properties from earlier cells stay set
            // on it.
            throw new OraclePropertyGraphException("populateKVPairs: illegal K/V pair. Unable to parse");
          }

          ms_log.debug("populateKVPairs: add property to element");
          oe.setProperty(szKey, val, true, skipLucene);
        }
        else
        {
          ms_log.debug("populateKVPairs: null qualifier, no op");
        }
      }
  }

}
