package oracle.pg.hbase;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;
import oracle.pgx.config.PgHbaseGraphConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.TableExistsException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.io.File;
import org.apache.hadoop.security.UserGroupInformation;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.RowMutations;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import oracle.pg.common.EdgeFilterCallback;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.filter.RandomRowFilter;
import oracle.pg.common.VertexFilterCallback;
import com.tinkerpop.blueprints.Direction;
import java.util.Map;
import oracle.pg.common.OraclePropertyGraphConstants;
import org.apache.hadoop.hbase.ServerName;
import java.io.Serializable;
import org.apache.hadoop.hbase.TableNotEnabledException;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.VertexOpCallback;
import com.tinkerpop.blueprints.Element;
import java.util.HashMap;
import java.util.HashSet;
import org.apache.hadoop.hbase.filter.ColumnPrefixFilter;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.messages.Message;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  // Whether the data block encoding has been set.
  private boolean m_bDataBlockEncodingChanged = false;
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

  protected static enum SecondaryIndexSchema
  {
    KV,
    KVBucketID,
    KVElemID;
  }

  private HTableInterface m_htiVertex = null;
  private HTableInterface m_htiEdge = null;
  private HTableInterface m_htiLucene = null;
  private HTableInterface m_htiVertexSndIndex = null;
  private HTableInterface m_htiEdgeSndIndex = null;
  private HConnection m_hconn = null;
  private Configuration m_conf = null;
  private String m_szCompress = null;
  static final String ms_szVertexColFamily = "v";
  static final byte[] ms_baVertexColFamily = HBaseCommon.ms_baVertexColFamily;
  static final String ms_szEdgeColFamily = "e";
  static final byte[] ms_baEdgeColFamily = HBaseCommon.ms_baEdgeColFamily;
  static final String ms_szVertexSndIndexColFamily = "v";
  static final byte[] ms_baVertexSndIndexColFamily = HBaseCommon.ms_baVertexSndIndexColFamily;
  static final String ms_szEdgeSndIndexColFamily = "e";
  static final byte[] ms_baEdgeSndIndexColFamily = HBaseCommon.ms_baEdgeSndIndexColFamily;
  static final byte[] ms_baVertexColAttrLb = HBaseCommon.ms_baVertexColAttrLb;
  static final byte[] ms_baVertexColPreAttr = HBaseCommon.ms_baVertexColPreAttr;
  static final byte[] ms_baEdgeColPreAttr = HBaseCommon.ms_baEdgeColPreAttr;
  static final byte[] ms_baVertexColPreKV = HBaseCommon.ms_baVertexColPreKV;
  static final byte[] ms_baEdgeColPreKV = HBaseCommon.ms_baEdgeColPreKV;
  static final byte[] ms_baVerINbrColPreAttr = HBaseCommon.ms_baVerINbrColPreAttr;
  static final byte[] ms_baVerONbrColPreAttr = HBaseCommon.ms_baVerONbrColPreAttr;
  static final byte[] ms_baEdgeColAttrIV = HBaseCommon.ms_baEdgeColAttrIV;
  static final byte[] ms_baEdgeColAttrOV = HBaseCommon.ms_baEdgeColAttrOV;
  static final byte[] ms_baEdgeColAttrLb = HBaseCommon.ms_baEdgeColAttrLb;
  static final byte[] EDGE_INVERTEX = HBaseCommon.EDGE_INVERTEX;
  static final byte[] EDGE_OUTVERTEX = HBaseCommon.EDGE_OUTVERTEX;
  static final byte[] EDGE_LABEL = HBaseCommon.EDGE_LABEL;
  static final byte[] VERTEX_LABEL = HBaseCommon.VERTEX_LABEL;
  static final String ms_szIndexColFamily = "i";
  static final byte[] ms_baIndexColFamily = HBaseCommon.ms_baIndexColFamily;
  static final byte[] ms_baEmpty = HBaseCommon.ms_baEmpty;
  static final byte[] TYPE_BADT_STRING = HBaseCommon.TYPE_BADT_STRING;
  static final byte[] TYPE_BADT_INTEGER = HBaseCommon.TYPE_BADT_INTEGER;
  static final byte[] TYPE_BADT_FLOAT = HBaseCommon.TYPE_BADT_FLOAT;
  static final byte[] TYPE_BADT_DOUBLE = HBaseCommon.TYPE_BADT_DOUBLE;
  static final byte[] TYPE_BADT_DATE = HBaseCommon.TYPE_BADT_DATE;
  static final byte[] TYPE_BADT_BOOL = HBaseCommon.TYPE_BADT_BOOL;
  static final byte[] TYPE_BADT_LONG = HBaseCommon.TYPE_BADT_LONG;
  static final byte[] TYPE_BADT_SHORT = HBaseCommon.TYPE_BADT_SHORT;
  static final byte[] TYPE_BADT_BYTE = HBaseCommon.TYPE_BADT_BYTE;
  static final byte[] TYPE_BADT_CHAR = HBaseCommon.TYPE_BADT_CHAR;
  static final byte[] TYPE_BADT_URI = HBaseCommon.TYPE_BADT_URI;
  static final byte[] TYPE_BADT_SPATIAL = HBaseCommon.TYPE_BADT_SPATIAL;
  static final byte[] TYPE_BADT_JSON = HBaseCommon.TYPE_BADT_JSON;
  static final byte[] TYPE_BADT_SERI = HBaseCommon.TYPE_BADT_SERI;
  private String m_szGraphName;

  // The number of rows for scanner to cache.
  protected int queryFetchSize = 1000;
  private int m_iScanCachingSize = 0;

  // The number of splits per region used for vertex and edge tables
  private int m_iNumSplitsPerRegion = 0;

  // The suffix for each table name of the property graph
  private static final String EDGE_TABLE_SUFFIX = "GE.";
  private static final String VERTEX_TABLE_SUFFIX = "VT.";
  private static final String INDEX_TABLE_SUFFIX = "IT.";
  private static final String EDGE_IDX_TABLE_SUFFIX = "EI.";
  private static final String VERTEX_IDX_TABLE_SUFFIX = "VI.";
  private static final String GRAPH_TABLE_SUFFIX = "GT.";

  private static final int DEF_NUM_REGIONS = 4;

  private VertexCache m_vertexCache = null;
  private EdgeCache m_edgeCache = null;
  private HBaseIndexManager m_indexManager;
  MessageDigest m_digestSHA1 = null;
  /**
   * 131072 bytes is 128 KiB. Each table keeps its own value, and that value is used as the column
   * family block size when the table is created.
   */
  private int m_vertexBlockCacheSize = 131072;
  private int m_vertexSndIndexBlockCacheSize = 131072;
  private int m_edgeBlockCacheSize = 131072;
  private int m_edgeSndIndexBlockCacheSize = 131072;
  private int m_luceneBlockCacheSize = 131072;
  private long m_lCntAddVertex = 0;
  private long m_lCntAddEdge = 0;
  private List<OracleElement> m_vecElements = new ArrayList<OracleElement>();

  @Override
  public String getGraphName()
  {
    return m_szGraphName;
  }

  // The initial number of regions defines how many Hbase region servers 
  // the table should be defined on initially.The data would be distributed 
  // to the RS based on the row key. Use of this parameter defines how table is 
  // split at creation time based on row key hex string. Splits in this case
  // will be equal to one less than the total number of regions.   
  private boolean m_bNumVTRegionsChanged = false;
  private boolean m_bNumVIRegionsChanged = false;
  private boolean m_bNumGERegionsChanged = false;
  private boolean m_bNumEIRegionsChanged = false;
  private int m_iVertexInitialNumRegions = DEF_NUM_REGIONS;
  private int m_iEdgeInitialNumRegions = DEF_NUM_REGIONS;
  private DataBlockEncoding m_dbe;
  private boolean m_bCompressionChanged = false;

  /**
   * Returns the vertex table initial num regions value setting
   * @return 
   */
  public int getVertexInitialNumRegions()
  {
    return m_iVertexInitialNumRegions;
  }
  
  /**
   * Returns the edge table initial num regions value setting
   * @return 
   */
  public int getEdgeInitialNumRegions()
  {
    return m_iEdgeInitialNumRegions;
  }

  /**
   * Set the number of regions for vertex and edge tables.
   * @param numRegions : Number of regions
   */
  public void setInitialNumRegions(int numRegions)
  {
    // Any count of 1 or less becomes DEF_NUM_REGIONS, so 0 and 1 both give 4 regions. A single
    // initial region can't be requested through these setters.
    if (numRegions <= 1) numRegions = DEF_NUM_REGIONS;
    setVertexInitialNumRegions(numRegions);
    setEdgeInitialNumRegions(numRegions);
  }

  public void setVertexInitialNumRegions(int numRegions)
  {
    // The vertex secondary index table is created with the vertex region count, so both of its
    // flags are raised together.
    if (numRegions <= 1) numRegions = DEF_NUM_REGIONS;
    m_iVertexInitialNumRegions = numRegions;
    m_bNumVTRegionsChanged = true;
    m_bNumVIRegionsChanged = true;
  }

  public void setEdgeInitialNumRegions(int numRegions)
  {
    // The edge secondary index table is created with the edge region count, so both of its flags
    // are raised together.
    if (numRegions <= 1) numRegions = DEF_NUM_REGIONS;
    m_iEdgeInitialNumRegions = numRegions;
    m_bNumGERegionsChanged = true;
    m_bNumEIRegionsChanged = true;
  }

  /**
   * Return the current hbase data block encoding setting.
   * The setting is active only upon new table creation
   */
  public DataBlockEncoding getDataBlockEncoding()
  {
    return m_dbe;
  }

  /**
   * Returns the hbase compression algorithm matching the given String value
   * @param compress : One of NONE, GZ, LZ4, LZO, SNAPPY
   * @return 
   */
  public Compression.Algorithm getCompressionAlgorithm(String compress)
  {
    // Enum.valueOf is case-sensitive, so "snappy" does not match. A null or unknown name is caught
    // below and yields null, and createHBaseTable then sets no compression at all. SNAPPY is never
    // returned for bad input.
    Compression.Algorithm ca = Compression.Algorithm.SNAPPY;

    try
    {
      ca = Compression.Algorithm.valueOf(compress);
    }
    catch (Throwable t)
    {
      ca = null;
      if (ms_bDebug)
        ms_log.debug("getCompressionAlgorithm: invalid compression specified ", 
          compress +" error msg" + t.toString());
    }

    return ca;
  }

  /**
   * Same as the full overload below, with the column family not held in memory.
   */
  private synchronized void createHBaseTable(HBaseAdmin admin, String tableType, String szTableName,
      Compression.Algorithm ca, DataBlockEncoding be, String columnFamily, boolean splitTable, int rowKeySize,
      int blockSize, int initialNumRegions) throws IOException
  {
    createHBaseTable(admin, tableType, szTableName, ca, be, columnFamily, splitTable, rowKeySize, false, blockSize, initialNumRegions);
  }

  /**
   * Synchronized on this graph instance, so calls through one graph object create tables one at a
   * time.
   */
  private synchronized void createHBaseTable(HBaseAdmin admin, String tableType, String szTableName,
      Compression.Algorithm ca, DataBlockEncoding be, String columnFamily, boolean splitTable, int rowKeySize, boolean inMemory, int blockSize,
      int initialNumRegions) throws IOException
  {
    if (ms_bDebug)
      ms_log.debug("createHBaseTable: start creating ", tableType+" table");

    byte[] startKey = new byte[rowKeySize];
    byte[] endKey = new byte[rowKeySize];

    // The code below sets boundary rows keys for the split
    if ((initialNumRegions>1) && splitTable)
    {
      if (ms_bDebug)
        ms_log.debug("createHBaseTable: define key splits for key size ",rowKeySize);

      // Fallback bounds of rowKeySize bytes: all 0x00 for the start key and all 0xFF (-1) for the
      // end key.
      for (int idx =0; idx< startKey.length; idx++)
      {
        startKey[idx] = 0;
        endKey[idx] = -1;
      }

      // The key arrays filled above are used only when this returns null; otherwise the second and
      // second-to-last split keys become the bounds passed to createTable, and the entries at both
      // ends are not used.
      byte[][] splitKeys = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(null,null, initialNumRegions);

      if (splitKeys != null)
      {
        startKey =  splitKeys[1];
        endKey = splitKeys[ splitKeys.length-2];
      }
    }

    TableName tableName = TableName.valueOf(szTableName);
    HTableDescriptor desc = new HTableDescriptor(tableName);
    HColumnDescriptor c = new HColumnDescriptor(columnFamily);

    // A null algorithm leaves the column family at its default compression.
    if (ca != null)
    {
      if (ms_bDebug)
        ms_log.debug("createHBaseTable: compression algorithm ", ca);

      c.setCompressionType(ca);
    }

    // A null encoding leaves the column family at its default data block encoding.
    if (be != null)
    {
      if (ms_bDebug)
        ms_log.debug("createHBaseTable: compression algorithm ", ca);

      c.setDataBlockEncoding(be);
    }

    // A block size of 0 or less leaves the column family at its default block size.
    if ( blockSize > 0)
      c.setBlocksize(blockSize);

    // Maintain Lucene index meta data in memory
    if (inMemory)
    {
      ms_log.debug("createHBaseTable: use in memory column family ");
      c.setInMemory(true);
    }

    desc.addFamily(c);

    try
    {
      if ((initialNumRegions > 1) && splitTable)
      {
        if (ms_bDebug)
        {
          ms_log.debug("createHBaseTable: create " + tableType + " table with ", 
            initialNumRegions + " initial regions");
          ms_log.debug("createHBaseTable: " + tableType + " table ", 
            OraclePropertyGraphUtils.byteArrayToStr("startKey",startKey));
          ms_log.debug("createHBaseTable: " + tableType + " table ", 
            OraclePropertyGraphUtils.byteArrayToStr("endKey", endKey));
        }

        // HBase splits the range between startKey and endKey into initialNumRegions regions. The
        // first region ends at startKey and the last region starts at endKey.
        admin.createTable(desc, startKey, endKey, initialNumRegions);
      }
      else
      {
        if (ms_bDebug)
          ms_log.debug("createHBaseTable: create " + tableType + " table with ", "one initial region");

        // Without a split the table starts as a single region.
        admin.createTable(desc);
      }
    }
    catch (TableExistsException tee)
    {
      if (ms_bDebug)
        ms_log.debug("createHBaseTable: " + tableType, " table exists already. skip");
    }
  }

  private synchronized boolean existsHBaseTable(HBaseAdmin admin, String szTableName) throws IOException
  {
    if (ms_bDebug)
      ms_log.debug("existsHBaseTable: start  with ", szTableName);

    // Looks up the table by name through the given admin, which the caller owns and closes.
    return admin.tableExists(szTableName);
  }

  private synchronized void createGraphTables(String compress)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    ms_log.debug("createGraphTables: start");

    Compression.Algorithm ca = getCompressionAlgorithm(compress);

    DataBlockEncoding dbe = getDataBlockEncoding(); 
    
    ms_log.debug("createGraphTables: open HBase Admin object");

    // A new admin is opened on every call and is closed in the finally block, even when a table
    // creation throws.
    HBaseAdmin admin = new HBaseAdmin(getConfiguration());

    try
    {
      // Create vertex table if one does not exist
      if (!existsHBaseTable(admin, getVertexTabName()))
      {
        ms_log.debug("createGraphTables: start creating vertex table");
        
        createHBaseTable(admin, "vertex", getVertexTabName(), ca, dbe, ms_szVertexColFamily, true, 
            getVertexTableRowKeyLength(), getVertexBlockCacheSize(), getVertexInitialNumRegions());

        ms_log.debug("createGraphTables: done creating vertex table");
      }

      // Create vertex secondary index table if one does not exist
      if (!existsHBaseTable(admin, getVertexSndIndexTabName()))
      {
        ms_log.debug("createGraphTables: start creating vertex secondary index table");
        
        createHBaseTable(admin, "vertex secondary index", getVertexSndIndexTabName(), ca, dbe, ms_szVertexSndIndexColFamily, true, 
            getVertexSndIndexTableRowKeyLength(), getVertexSndIndexBlockCacheSize(), getVertexInitialNumRegions());

        ms_log.debug("createGraphTables: done creating vertex secondary index table");
      }

      // Create edge table if one does not exist
      if (!existsHBaseTable(admin, getEdgeTabName()))
      {
        ms_log.debug("createGraphTables: start creating edge table");
        
        createHBaseTable(admin, "edge", getEdgeTabName(), ca, dbe, ms_szEdgeColFamily, true, 
           getEdgeTableRowKeyLength(), getEdgeBlockCacheSize(), getEdgeInitialNumRegions());
        
        ms_log.debug("createGraphTables: done creating edge table");
      }

      // Create edge secondary index table if one does not exist
      if (!existsHBaseTable(admin, getEdgeSndIndexTabName()))
      {
        ms_log.debug("createGraphTables: start creating edge secondary index table");
        
        createHBaseTable(admin, "edge secondary index", getEdgeSndIndexTabName(), ca, dbe, ms_szEdgeSndIndexColFamily, true, 
           getEdgeSndIndexTableRowKeyLength(), getEdgeSndIndexBlockCacheSize(), getEdgeInitialNumRegions());
        
        ms_log.debug("createGraphTables: done creating edge secondary index table");
     }

      // Create Lucene metadata index table if one does not exist
      if (!existsHBaseTable(admin, getLuceneTabName()))
      {
        ms_log.debug("createGraphTables: start creating lucene metadata index table");
        
        // The Lucene table is never split: it has no compression, key size 0, an initial region
        // count of 0 and an in-memory column family. It always starts as one region.
        createHBaseTable(admin, "lucene metadata index", getLuceneTabName(), null, dbe, ms_szIndexColFamily, false, 
            0, true, getLuceneBlockCacheSize(), 0);
        
        ms_log.debug("createGraphTables: done creating lucene metadata index table");
      }
    }
    finally
    {
      if (admin != null)
      {
        ms_log.debug("createGraphTables: close HBase Admin object");
        admin.close();
      }
    }
  }

  /**
   * The vertex and edge table row keys have the same length, 32 bytes plus the salt.
   */
  private int getVertexTableRowKeyLength()
  {
    // Row key length of the vertex table: 32 bytes plus the salt bytes
    return (32 + getSaltSize());
  }

  /**
   * Secondary index row key is the key hash, value hash and 2-byte bucket id, concatenated in that
   * order.
   */
  private int getVertexSndIndexTableRowKeyLength()
  {
    // Key hash, value hash and bucket id hash
    return (getKeyHashLength()
      + getValueHashLength() 
      + getBucketIdHashLength());
  }

  private int getEdgeTableRowKeyLength()
  {
    // Row key length of the edge table: 32 bytes plus the salt bytes
    return (32 + getSaltSize());
  }

  private int getEdgeSndIndexTableRowKeyLength()
  {
    // Key hash, value hash and bucket id hash
    return (getKeyHashLength()
      + getValueHashLength() 
      + getBucketIdHashLength());
  }
 
  /**
   * The bucket id prefix is 2 bytes.
   */
  private int getBucketIdHashLength()
  {
    // 2 prefix bytes
    return 2;
  }

  protected synchronized void createIndexTable()
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    ms_log.debug("createIndexTable: start");
    ms_log.debug("createIndexTable: open HBase Admin object");

    HBaseAdmin admin = new HBaseAdmin(getConfiguration());

    DataBlockEncoding dbe = getDataBlockEncoding();
    
    try
    {
      // Create Lucene metadata index table 
      ms_log.debug("createIndexTable: start creating lucene metadata index table");
      
      // There is no existence check here. If the table already exists, createHBaseTable logs the
      // TableExistsException and returns.
      createHBaseTable(admin, "lucene metadata index", getLuceneTabName(), null, dbe, ms_szIndexColFamily, false, 
          0, true, getLuceneBlockCacheSize(), 0);

      ms_log.debug("createIndexTable: done creating lucene metadata index table");
      ms_log.debug("createIndexTable: get Index table interface");

      if (m_htiLucene != null)
      {
        m_htiLucene = m_hconn.getTable(getLuceneTabName());
        m_htiLucene.setAutoFlush(false, true);
      }
    }
    finally
    {
      if (admin != null)
      {
        ms_log.debug("createIndexTable: close HBase Admin object");

        admin.close();
      }
    }
  }

  /**
   * The two-array case is delegated to HBaseCommon.
   */
  public static byte[] concatenate(byte[] ba1, byte[] ba2)
  {
    return HBaseCommon.concatenate(ba1, ba2);
  }

  /**
   * Concatenates three arrays. Null arrays are skipped.
   *
   * @param ba1 the first array
   * @param ba2 the second array
   * @param ba3 the third array
   *
   * @return the concatenated array
   */
  public static byte[] concatenate(byte[] ba1, byte[] ba2, byte[] ba3)
  {
    // Null arrays are dropped before copying. Example: lengths 2, 3 and 4 give 9 bytes, with ba2
    // at offset 2 and ba3 at offset 5.
    if (ba1 == null)
      return concatenate(ba2, ba3);

    if (ba2 == null )
      return concatenate( ba1, ba3);

    if (ba3 == null)
      return concatenate( ba1, ba2);

    byte[] ba = new byte[ ba1.length + ba2.length+ ba3.length];

    Bytes.putBytes(ba, 0, ba1, 0, ba1.length);
    Bytes.putBytes(ba, ba1.length, ba2, 0, ba2.length);
    Bytes.putBytes(ba, ba1.length+ba2.length, ba3, 0, ba3.length);

    return ba;
  }

  /**
   * Converts the configuration to hbase config.
   *
   * @param config
   *
   * @return the related HBase configuration
   */
  public static Configuration getHbaseConfiguration(PgHbaseGraphConfig config)
  {
    // Starts from the HBase defaults and site files found on the classpath. The values below then
    // override them.
    Configuration conf = HBaseConfiguration.create();
    // check for the max size
    Object maxRowSize = config.getAttributes().get("hbase.table.max.rowsize");
    if (maxRowSize != null)
    {
      conf.set("hbase.table.max.rowsize", String.valueOf(maxRowSize));
    }

    conf.set("hbase.zookeeper.quorum", config.getZkQuorum());
    conf.set("hbase.zookeeper.timeout", String.valueOf(config.getZkSessionTimeout()));
    conf.set("hbase.zookeeper.property.clientPort", String.valueOf(config.getZkClientPort()));

    // The secure settings are applied only when all six values are non-null. If any one is
    // missing, the plain configuration is returned without a warning.
    if (isSecure(config))
    {
      // The returned configuration replaces conf, so the settings made above must already be in
      // place before this call.
      conf = prepareSecureConfig(conf, config.getHbaseSecAuth(),
          config.getHadoopSecAuth(), config.getHmKerberosPrincipal(),
          config.getRsKerberosPrincipal(), config.getUserPrincipal(),
          config.getKeytab());
    }
    return conf;
  }

  private static boolean isSecure(PgHbaseGraphConfig config)
  {
    return (config.getHbaseSecAuth() != null &&
        config.getHadoopSecAuth() != null &&
        config.getHmKerberosPrincipal() != null &&
        config.getRsKerberosPrincipal() != null &&
        config.getUserPrincipal() != null &&
        config.getKeytab() != null);
  }

  private OraclePropertyGraph(PgHbaseGraphConfig config) throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    super(config);
    // The configuration and connection must be set before init runs below.
    m_conf = getHbaseConfiguration(config);
    m_hconn = HConnectionManager.createConnection(m_conf);
    m_szGraphName = config.getName();
    m_szCompress = config.getCompression();
    if (ms_bDebug)
      ms_log.debug("set splits per region to ", config.getSplitsPerRegion());

    // The field is assigned directly before init, and the setter is called again after init.
    m_iNumSplitsPerRegion = config.getSplitsPerRegion();

    if (config.getDataBlockEncoding()!=null)
    {
      // The name is upper-cased before lookup. An unknown name makes Enum.valueOf throw
      // IllegalArgumentException, which aborts construction.
      setDataBlockEncoding(DataBlockEncoding.valueOf(config.getDataBlockEncoding().toUpperCase()));
    }

    init(getCompression());

    //set the number of splits per region
    setNumSplitsPerRegion(config.getSplitsPerRegion());
  }

  private OraclePropertyGraph(Configuration conf, HConnection hconn, String szGraphName)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    // Uses SNAPPY compression and DEF_NUM_REGIONS (4) for both vertex and edge tables.
    this( conf, hconn, szGraphName, "SNAPPY", DEF_NUM_REGIONS);
  }

  /**
   * Set the Compression algorithm to be used by hbase upon table creation
   * valid values are : NONE, GZ, LZ4, LZO, SNAPPY  
   */
  public void setCompression(String compress)
  {
    m_szCompress = compress;
    m_bCompressionChanged = true;
  }

  /**
   * Takes effect only for tables created after this call. Null leaves the encoding unset.
   */
  public void setDataBlockEncoding(DataBlockEncoding dbe)
  {
    m_dbe = dbe;
    m_bDataBlockEncodingChanged = true;
  }

  public String getCompression()
  {
    return m_szCompress;
  }

  /**
   * Fields are set through the setters so the changed flags are raised before init runs.
   */
  private OraclePropertyGraph(Configuration conf, HConnection hconn, String szGraphName, String compress, int initialNumRegions)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    m_conf = conf;
    m_hconn = hconn;
    
    m_szGraphName    = szGraphName;
   
    setCompression(compress);
    
    setInitialNumRegions(initialNumRegions);

    // This constructor always uses one split per region.
    setNumSplitsPerRegion(1);

    init( getCompression());
  }

  private OraclePropertyGraph(Configuration conf, HConnection hconn, String szGraphName, String compress, int initialNumRegions, int splitsPerRegion)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    m_conf = conf;

    m_hconn = hconn;
    
    m_szGraphName = szGraphName;
    
    setCompression(compress);
    
    setInitialNumRegions(initialNumRegions);
   
    setNumSplitsPerRegion(splitsPerRegion);

    init( getCompression());
  }

  /**
   * 
   * @param conf
   * @param hconn
   * @param szGraphName
   * @param compress : Compression algorithm
   * @param dbe : Data block encoding
   * @param initialVertexNumRegions 
   * @param initialEdgeNumRegions
   * @param splitsPerRegion
   * @param blockCacheSize : Block size used for all property graph tables
   * @throws MasterNotRunningException
   * @throws ZooKeeperConnectionException
   * @throws IOException 
   */
  private OraclePropertyGraph(Configuration conf, HConnection hconn, String szGraphName,
      String compress, 
      DataBlockEncoding dbe,
      int initialVertexNumRegions, int initialEdgeNumRegions, int splitsPerRegion, int blockCacheSize)
      throws MasterNotRunningException, ZooKeeperConnectionException, IOException
  {
    // One blockCacheSize value is applied to all five tables. A null dbe leaves the encoding unset
    // when tables are created.
    m_conf = conf;

    m_hconn = hconn;

    m_szGraphName = szGraphName;

    setCompression(compress);
    
    setDataBlockEncoding(dbe);

    setVertexInitialNumRegions(initialVertexNumRegions);
    setEdgeInitialNumRegions(initialEdgeNumRegions);

    setNumSplitsPerRegion(splitsPerRegion);

    setVertexBlockCacheSize(blockCacheSize);
    setVertexSndIndexBlockCacheSize(blockCacheSize);
    setEdgeBlockCacheSize(blockCacheSize);
    setEdgeSndIndexBlockCacheSize(blockCacheSize);
    setLuceneBlockCacheSize(blockCacheSize);
    
    init( getCompression());
  }

  /**
   * Sets the write buffer size for property graph tables.
   * @param writebuffer
   */
  public void setWriteBufferSize(long writebuffer) {
    // The same size goes to the vertex, edge and both secondary index tables. The Lucene table is
    // not included.
    setVertexWriteBufferSize(writebuffer);
    setEdgeWriteBufferSize(writebuffer);
    setVertexSndIndexWriteBufferSize(writebuffer);
    setEdgeSndIndexWriteBufferSize(writebuffer);
  }

  /**
   * Each setter wraps the checked IOException in the unchecked OraclePropertyGraphException so
   * callers need no throws clause.
   */
  public void setVertexWriteBufferSize(long writebuffer) {
    try {
      m_htiVertex.setWriteBufferSize(writebuffer);
    } catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  public void setVertexSndIndexWriteBufferSize(long writebuffer) {
    try {
      m_htiVertexSndIndex.setWriteBufferSize(writebuffer);
    } catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  public void setEdgeWriteBufferSize(long writebuffer) {
    try {
      m_htiEdge.setWriteBufferSize(writebuffer);
    } catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  public void setEdgeSndIndexWriteBufferSize(long writebuffer) {
    try {
      m_htiEdgeSndIndex.setWriteBufferSize(writebuffer);
    } catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  public void setIndexLuceneWriteBufferSize(long writebuffer) {
    try {
      m_htiLucene.setWriteBufferSize(writebuffer);
    } catch (IOException ioe) {
      throw new OraclePropertyGraphException(ioe);
    }
  }

  /**
   * Reports the vertex table's buffer size only. The other tables can hold different sizes through
   * their own setters.
   */
  public long getWriteBufferSize() {
    return m_htiVertex.getWriteBufferSize();
  }

  public long getVertexWriteBufferSize() {
    return m_htiVertex.getWriteBufferSize();
  }

  public long getVertexSndIndexWriteBufferSize() {
    return m_htiVertexSndIndex.getWriteBufferSize();
  }

  public long getEdgeWriteBufferSize() {
    return m_htiEdge.getWriteBufferSize();
  }

  public long getEdgeSndIndexWriteBufferSize() {
    return m_htiEdgeSndIndex.getWriteBufferSize();
  }
  
  public long getLuceneWriteBufferSize() {
    return m_htiLucene.getWriteBufferSize();
  }

  /**
   * Tables are created before any handle is opened, and the caches are built last, once every
   * table handle is set.
   */
  private void init(String compress) throws MasterNotRunningException,
    ZooKeeperConnectionException, IOException {
    createGraphTables(compress);
    
    ms_log.debug("init: get Vertex table interface");
    m_htiVertex = m_hconn.getTable(getVertexTabName());
    // Puts to the data tables are buffered on the client until a flush or until the write buffer
    // fills. The second argument clears that buffer if a flush fails.
    m_htiVertex.setAutoFlush(false, true);

    ms_log.debug("init: get Vertex secondary index table interface");
    m_htiVertexSndIndex = m_hconn.getTable(getVertexSndIndexTabName());
    m_htiVertexSndIndex.setAutoFlush(false, true);

    ms_log.debug("init: get Edge table interface");
    m_htiEdge = m_hconn.getTable(getEdgeTabName());
    m_htiEdge.setAutoFlush(false, true);

    ms_log.debug("init: get Edge secondary index table interface");
    m_htiEdgeSndIndex = m_hconn.getTable(getEdgeSndIndexTabName());
    m_htiEdgeSndIndex.setAutoFlush(false, true);

    // the index table is flushed on every write, unlike the data tables
    ms_log.debug("init: get Index table interface");
    m_htiLucene = m_hconn.getTable(getLuceneTabName());
    m_htiLucene.setAutoFlush(true, true);

    m_vertexCache = VertexCache.getInstance(this);
    m_edgeCache = EdgeCache.getInstance(this);

  }

  VertexCache getVertexCache() {
    return m_vertexCache;
  }

  EdgeCache getEdgeCache() {
    return m_edgeCache;
  }

  public static OraclePropertyGraph getInstance(PgHbaseGraphConfig config)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    ms_log.debug("getInstance: get instance from PgHbaseGraphConfig");
    return new OraclePropertyGraph(config);
  }

  public static OraclePropertyGraph getInstance(PgHbaseGraphConfig config, long maxRowSize)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    ms_log.debug("getInstance: get instance from PgHbaseGraphConfig");
    return new OraclePropertyGraph(config);
  }

  
  public static OraclePropertyGraph getInstance(Configuration conf,
      HConnection hconn, String szGraphName) throws MasterNotRunningException,
    ZooKeeperConnectionException, IOException {
    // Defaults are SNAPPY compression and 4 initial regions.
    return getInstance(conf, hconn, szGraphName, "SNAPPY", DEF_NUM_REGIONS);
  }

  public static OraclePropertyGraph getInstance(Configuration conf,
      HConnection hconn, String szGraphName,  int initialNumRegions) throws MasterNotRunningException,
    ZooKeeperConnectionException, IOException {
    return getInstance(conf, hconn, szGraphName, "SNAPPY", initialNumRegions,
        Parameters.getInstance().getNumSplitsPerRegion());
  }

  public static OraclePropertyGraph getInstance(Configuration conf,
      HConnection hconn, String szGraphName,  int initialNumRegions, int splitsPerRegion) throws MasterNotRunningException,
    ZooKeeperConnectionException, IOException {
    return getInstance(conf, hconn, szGraphName, "SNAPPY", initialNumRegions,
        splitsPerRegion);
  }

  public static OraclePropertyGraph getInstance(Configuration conf,
      HConnection hconn, String szGraphName,  int initialNumRegions, int splitsPerRegion, int blockCacheSize)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException{
    return getInstance(conf, hconn, szGraphName, "SNAPPY", initialNumRegions, splitsPerRegion, blockCacheSize);
  }

  public static OraclePropertyGraph getInstanceWithSplits(Configuration conf,
      HConnection hconn, String szGraphName, int splitsPerRegion)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    return getInstance(conf,hconn,szGraphName,"SNAPPY",Parameters.getInstance().getInitialNumRegions(),
        splitsPerRegion);
  }

  public Configuration getConfiguration() {
    return m_conf;
  }

  /**
   * Set the security information of the HBase and Hadoop, then log in
   * the user from the given keytab.
   */
  public static Configuration prepareSecureConfig(Configuration config,
      String hbaseSecAuth, String hadoopSecAuth, String hmKerberosPrincipal,
      String rsKerberosPrincipal, String userPrincipal, String keytab) {
    config.set("hbase.security.authentication", hbaseSecAuth);
    config.set("hadoop.security.authentication", hadoopSecAuth);
    config.set("hbase.master.kerberos.principal", hmKerberosPrincipal);
    config.set("hbase.regionserver.kerberos.principal", rsKerberosPrincipal);
    // The security settings must be on the configuration before it is handed to
    // UserGroupInformation, or the login below would not see them.
    UserGroupInformation.setConfiguration(config);
    try {
      // This check only prints whether the keytab is readable. The login is attempted either way,
      // and any Throwable from the check is swallowed.
      try {
        File file = new File(keytab);
        if(file.canRead()) {
         System.err.println("prepareSecureConfig: we can read the key tab " + keytab);
       } else {
         System.err.println("prepareSecureConfig: we cannot read the key tab " + keytab);
       }
      } catch(Throwable t) {
        System.err.println("prepareSecureConfig: we cannot read the key tab " + keytab + ", error is " + t.getMessage());
      }
      // The logged-in user becomes the process-wide login user. A login IOException is rethrown as
      // OraclePropertyGraphException.
      UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(userPrincipal, keytab);
      UserGroupInformation.setLoginUser(ugi);
    } catch (IOException e) {
      throw new OraclePropertyGraphException( "prepareSecureConfig: Exception found ", e ) ;
    }
    // The caller's configuration is modified in place and returned.
    return config;
  }

  public static OraclePropertyGraph getInstance(Configuration conf,
                                                HConnection hconn, 
                                                String szGraphName,
                                                String compress,
                                                int initialNumRegions)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {

    return getInstance(conf,hconn,szGraphName,compress,initialNumRegions,Parameters.getInstance().getNumSplitsPerRegion());
  }


  public static OraclePropertyGraph getInstance(Configuration conf,
                                                HConnection hconn, 
                                                String szGraphName,
                                                String compress,
                                                int initialNumRegions,
                                                int splitsPerRegion)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg =  new OraclePropertyGraph(conf, hconn, szGraphName, compress,
      initialNumRegions,
      splitsPerRegion);  
    return opg;
  }

  public static OraclePropertyGraph getInstance(Configuration conf,
                                                HConnection hconn, 
                                                String szGraphName,
                                                String compress,
                                                int initialNumRegions,
                                                int splitsPerRegion,
                                                int blockCacheSize)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
    ms_log.debug("getInstance: start");
    // The same region count is passed for both the vertex and the edge tables. For example, 8
    // gives both tables 8 initial regions. A null encoding is passed through unchanged.
    OraclePropertyGraph opg =  new OraclePropertyGraph(conf, hconn, szGraphName, compress,(DataBlockEncoding)null,
      initialNumRegions, initialNumRegions,
      splitsPerRegion,
      blockCacheSize);  
    return opg;
  }

  /**
   * Unlike the overloads above, splitsPerRegion and blockCacheSize come before the region counts.
   * All four are ints, so swapping them still compiles.
   */
  public static OraclePropertyGraph getInstance(Configuration conf,
          HConnection hconn, 
          String szGraphName,
          String compress,
          int splitsPerRegion,
          int blockCacheSize,
          int initialVertexNumRegions,
          int initialEdgeNumRegions)
    throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
   ms_log.debug("getInstance: start");
   return getInstance(conf,hconn,szGraphName,compress,(DataBlockEncoding)null, splitsPerRegion,blockCacheSize,initialVertexNumRegions,initialEdgeNumRegions);
  }

  
   /**
    * The vertex and edge tables can be given different initial region counts here.
    */
   public static OraclePropertyGraph getInstance(Configuration conf,
HConnection hconn,
String szGraphName,
String compress,
      DataBlockEncoding dbe, 
      int splitsPerRegion,
      int blockCacheSize,
         int initialVertexNumRegions,
         int initialEdgeNumRegions)
  throws MasterNotRunningException, ZooKeeperConnectionException, IOException {
      ms_log.debug("getInstance: start");
      OraclePropertyGraph opg =  new OraclePropertyGraph(conf, hconn, szGraphName, compress,dbe,
              initialVertexNumRegions,initialEdgeNumRegions,
              splitsPerRegion,
          blockCacheSize);  
      return opg;
  }

  @Override
  public Edge addEdge(Object id, Vertex outVertex, Vertex inVertex,
      String label) {
    if( ms_bDebug ) {
      if( id == null ) {
        ms_log.debug("addEdge: start with NULL object");
      } else {
        ms_log.debug("addEdge: start with object id " , id.toString());
      }
    }
    // The transient check comes before the counter, so rejected calls are not counted.
    if (isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed");
    }
    m_lCntAddEdge ++;

    // Logs on every 10,000th call, e.g. at 10000 and 20000, and only when debug is enabled.
    if( m_lCntAddEdge % 10000 == 0) {
      if( ms_bDebug ) {
        ms_log.debug("addEdge: m_lCntAddEdge ", Long.toString(m_lCntAddEdge));
      }
    }

    // A numeric id is used as the edge id directly. Any other id falls through to a 64-bit hash of
    // its internal label with seed 0, so the same label always yields the same id.
    Long lID = null;
    try {
      lID = getObjectIdIfLongType(id);
    } catch( NumberFormatException nef ) {

      ms_log.debug("addVertex: hit nfe");
      
      String szEdgeInternal = getEdgeInternalLabel(id);

      if( ms_bDebug ) {
        ms_log.debug("addVertex: getVertexInternalLabel " + szEdgeInternal );
      }

      lID = OraclePropertyGraphUtils.hash64(szEdgeInternal,0,szEdgeInternal.length(),0L);
      if( ms_bDebug ) {
        ms_log.debug("addEdge: lID " + lID );
      }
      
    }

    OracleEdge e = OracleEdge.getInstance(this,
         (OracleVertex) outVertex, (OracleVertex) inVertex, label, lID);

    // The new edge is registered as updated; nothing is written to the tables here.
    addUpdatedEdge(e);

    return e;

  }

  @Override
  public Vertex addVertex(Object id) {
    if( ms_bDebug ) {
      if( id == null ) {
        ms_log.debug("addVertex: start with null object id ");
      } else {
        ms_log.debug("addVertex: start with non-null object id " , id.toString());
      }
    }

    if (isTransientPropertyGraphInstance()) {
      throw new OraclePropertyGraphException(
          "Property Graph is a transient graph, no update operations allowed");
    }

    m_lCntAddVertex ++;

    if( m_lCntAddVertex % 10000 == 0) {
      if( ms_bDebug ) {
        ms_log.debug("addVertex: m_lCntAddVertex ", Long.toString(m_lCntAddVertex));
      }
    }

    // Same id rule as addEdge: a numeric id is used as is, otherwise the internal label is hashed
    // with seed 0.
    Long lID = null;
    try {

      lID = getObjectIdIfLongType(id);

      if( ms_bDebug ) {
        ms_log.debug("addVertex: getObjectIdIfLongType " + lID );
      }
      
    } catch( NumberFormatException nfe ) {

      // Unlike addEdge, any failure while hashing the label is logged and rethrown as
      // OraclePropertyGraphException.
      try {

        ms_log.debug("addVertex: hit nfe");
      
        String szVertexInternal = getVertexInternalLabel(id);

        if( ms_bDebug ) {
          ms_log.debug("addVertex: getVertexInternalLabel " + szVertexInternal );
        }
        
        lID = OraclePropertyGraphUtils.hash64(szVertexInternal,0,szVertexInternal.length(),0L);
        if( ms_bDebug ) {
          ms_log.debug("addVertex: lID " + lID );
        }

      } catch( Exception sqle ) {
        ms_log.error("addVertex: Exception ", sqle);
        throw new OraclePropertyGraphException(sqle);
      }
      
    }


    OracleVertex v = OracleVertex.getInstance(this, lID);

    // The new vertex is registered as updated; nothing is written to the tables here.
    addUpdatedVertex(v);

    return v;

  }

  HTableInterface getVertexHTable() {
    return m_htiVertex;
  }

  HTableInterface getVertexSndIndexHTable() {
    return m_htiVertexSndIndex;
  }

  HTableInterface getEdgeHTable() {
    return m_htiEdge;
  }

  HTableInterface getEdgeSndIndexHTable() {
    return m_htiEdgeSndIndex;
  }

  HTableInterface getLuceneHTable() {
    return m_htiLucene;
  }

  void setLuceneHTable(HTableInterface hTable) {
    m_htiLucene = hTable;
  }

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

    // the same 2-byte bucket id that the index rows were written with
    short bucketId = getBucketIDForElementID(v.getId());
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
        OracleVertex inVertex = (OracleVertex) getEndVertexInstance(Long.valueOf(lIID));
        ms_log.debug("readEdgeFromDB: get OUT vertex");
        long lOID = Bytes.toLong(result.getValue(ms_baEdgeColFamily, EDGE_OUTVERTEX));
        OracleVertex outVertex = (OracleVertex) getEndVertexInstance(Long.valueOf(lOID));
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

  
  /** Update element in the queue.
   * @param oe Property graph element.
   * @param qa Choose whether to add to the queue or remove from the queue.
   * @return None.
   */
  private void maintainQueue( OracleElement oe, OraclePropertyGraphConstants.QueueAction qa )
  {
    // Any action other than the two add actions marks the element for removal.
    if (qa==OraclePropertyGraphConstants.QueueAction.ADD)
      oe.setFlag( OracleElement.FLAG.TO_BE_ADDED );
    else if (qa==OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES)
      oe.setFlag( OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES );
    else
      oe.setFlag( OracleElement.FLAG.TO_BE_REMOVED );    

    // take it out if it has already in it
    for (int idx=0; idx<m_vecElements.size(); idx++)
    {
      if (oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex &&
        oe.getId().equals(m_vecElements.get(idx).getId()))
      {
        ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");        
        m_vecElements.remove(idx);        
        break;
      }
      else if ( oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge &&
        oe.getId().equals(m_vecElements.get(idx).getId()))
      {
        ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");        
        m_vecElements.remove(idx);        
        break;
      }
    }

    m_vecElements.add( oe );

    // The queue holds up to getQueueSize() entries. Adding one more triggers a flush, e.g. with a
    // size of 100 the 101st entry flushes all 101.
    if (m_vecElements.size() >getQueueSize())
      flushUpdates();
  }
  
  /**
   * Converts a property value (of supported data types) to bytes.
   * @param szMarker marker to identify this operation. Used for debugging purpose only.
   * @return original data is converted to bytes. Data type information is also preserved. 
   */
  protected byte [] convertValueToBytes( String szMarker, Object value )
    throws IOException
  {
    if (value==null)
      return null;

    // Each value is stored as its bytes followed by a type marker so the type can be restored on
    // read. Character is stored as a one-character string, Boolean as "Y" or "N", and Date as text
    // in getSimpleDateFormat's pattern, so precision is limited to that pattern.
    if (value instanceof String) 
      return concatenate(Bytes.toBytes((String)value), HBaseCommon.TYPE_BADT_STRING);
    else if (value instanceof Float) 
      return concatenate(Bytes.toBytes( ((Float)value).floatValue()), HBaseCommon.TYPE_BADT_FLOAT);
    else if (value instanceof Integer) 
      return concatenate(Bytes.toBytes( ((Integer)value).intValue()), HBaseCommon.TYPE_BADT_INTEGER);
    else if (value instanceof Double) 
      return concatenate(Bytes.toBytes( ((Double)value).doubleValue()), HBaseCommon.TYPE_BADT_DOUBLE);
    else if (value instanceof Long) 
      return concatenate(Bytes.toBytes( ((Long)value).longValue()), HBaseCommon.TYPE_BADT_LONG);
    else if (value instanceof Short) 
      return concatenate(Bytes.toBytes( ((Short)value).shortValue()), HBaseCommon.TYPE_BADT_SHORT);
    else if (value instanceof Byte) 
      return concatenate(new byte[]{((Byte)value).byteValue()}, HBaseCommon.TYPE_BADT_BYTE);
    else if (value instanceof Character) 
      return concatenate(Bytes.toBytes(String.valueOf( ((Character)value).charValue())), HBaseCommon.TYPE_BADT_CHAR);
    else if (value instanceof Date) 
    {
      Date d = (Date)value;
      return concatenate(Bytes.toBytes(getSimpleDateFormat().format(d)), 
        HBaseCommon.TYPE_BADT_DATE);
    }
    else if (value instanceof Boolean) 
      return concatenate(Bytes.toBytes( ((Boolean)value).booleanValue() ? "Y" : "N"), HBaseCommon.TYPE_BADT_BOOL);
    else if (value instanceof SimpleRdfDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleRdfDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_URI);
    else if (value instanceof SimpleJsonDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleJsonDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_JSON);
    else if (value instanceof SimpleSpatialDataWrapper) 
      return concatenate(Bytes.toBytes( ((SimpleSpatialDataWrapper)value).serialize()), 
        HBaseCommon.TYPE_BADT_SPATIAL);
    else if (value instanceof Serializable) 
    {
      // String, Date, the boxed numbers, Boolean and Character are all Serializable, so their
      // branches must stay above this one or they would lose their own type marker.
      return concatenate(Bytes.toBytes(serializableToStr((Serializable)value)),
        HBaseCommon.TYPE_BADT_SERI);
    }
    else
      throw new OraclePropertyGraphException(szMarker+": TODO  unsupported type. "+
        value.getClass().getName());
  }

  protected void removeAdjacentEdges( Direction dir, 
    OracleVertex v ) throws IOException
  {
    Delete d = null;
    byte [] baKey;
    long lVID;
    long lEID;
    byte [] baEI;
    byte [] baOV;
    byte [] baIV;

    if (dir==null)
    {
      ms_log.debug("removeAdjacentEdges: vertex is null, do nothing");  
      return;
    }

    if (v==null)
    {
      ms_log.debug("removeAdjacentEdges: vertex is null, do nothing");      
      return;
    }
    
    if ( ms_bDebug )
    {
      ms_log.debug("removeAdjacentEdges: started with vertex ", v.getId());
      ms_log.debug("removeAdjacentEdges: get adjacent edges for direction ", dir);
    }    
    final byte [] baVID = Bytes.toBytes(v.getId().longValue());
    ms_log.debug("removeAdjacentEdges: adjacent edges found");    
    // Passing null for the labels requests all adjacent cells in this direction.
    List<Cell> lCells = v.getAdjacentElementCells(dir, (String [])null);
    if (lCells!=null && lCells.size()>0)
    {
   
      for (Cell cell : lCells)
      {        
        baKey = CellUtil.cloneQualifier(cell);        
        // Qualifier layout read here: one prefix byte, then the neighbour vertex id as a long at
        // offset 1 and the edge id as a long at offset 9, 17 bytes in all. removeEdgeInternal
        // writes the same layout when it deletes columns.
        lVID = Bytes.toLong(baKey, 1);
        lEID = Bytes.toLong(baKey, 9);        
        baEI = Bytes.toBytes(lEID);
        
        // update opposite vertices columns
        if (dir.equals(Direction.IN))
        {
          baOV = Bytes.toBytes(lVID);
          if ( ms_bDebug )
            ms_log.debug("removeAdjacentEdges: update IN columns for vertex ", lVID);    
          // One Delete is sent per neighbour column and per edge row, not batched.
          d = new Delete( saltVertex(baOV) );
          d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerONbrColPreAttr, baVID, baEI));
          m_htiVertex.delete( d );
        }
        else if (dir.equals(Direction.OUT))
        {
          baIV = Bytes.toBytes(lVID);
          if ( ms_bDebug )
            ms_log.debug("removeAdjacentEdges: update OUT columns for vertex ", lVID);    
          d = new Delete( saltVertex(baIV) );
          d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerINbrColPreAttr, baVID, baEI));
          m_htiVertex.delete( d );
        }
        
        if ( ms_bDebug )
          ms_log.debug("removeAdjacentEdges: remove edge ", lEID);      
        d = new Delete( saltEdge(baEI) );
        m_htiEdge.delete(d);        
      }
      return;
    }
    else
    {
      ms_log.debug("removeAdjacentEdges: no adjacent edges found, do nothing");  
    }
  }
  
  private void removeVertexInternal( OracleVertex v ) throws IOException
  {
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: start removing Vertex ", v);
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: flush hbase commits before removal");
    // Buffered HBase writes are pushed first so they cannot land after the deletes below.
    flushHbaseCommits();
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove K/V pairs from vertex secondary index table");
    // Secondary index entries and adjacent edges are found through this vertex's properties and
    // adjacency cells, so they are removed before the vertex row itself.
    removeVertexFromSecondaryIndex( v, v.getPropertyKeys() );
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove IN adjacent edges");
    removeAdjacentEdges( Direction.IN, v ); 
    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove OUT adjacent edges");
    removeAdjacentEdges( Direction.OUT, v );
    ms_log.debug("removeVertex: remove vertex from auto-indices");    
    getOracleIndexManager().remove( v, false );    
    if ( ms_bDebug )
      ms_log.debug("removeVertexInternal: remove vertex from table");    
    final Delete d = new Delete( saltVertex(Bytes.toBytes(v.getId().longValue())) );
    m_htiVertex.delete( d );    
  }
  
  boolean m_bSkipRefreshIndices = false;
  /** Controls whether flushUpdates skips refreshing the indices caches (true means skip).
   * @param skip true to skip the refresh
   * @return None
  */   
  void setSkipRefreshIndices(boolean skip)
  {
    m_bSkipRefreshIndices = skip;
  }
  
  boolean isSkipRefreshIndicesEnabled()
  {
    return m_bSkipRefreshIndices;
  }
  
  private void removeEdgeInternal( OracleEdge e ) throws IOException
  {
    if ( ms_bDebug ) ms_log.debug("removeEdgeInternal: start removing edge ", e.getId());
    if ( ms_bDebug ) ms_log.debug("removeEdgeInternal: flush hbase commits before removal");
    flushHbaseCommits();
    final byte [] baEI = Bytes.toBytes(e.getId().longValue());    

    final byte [] baIV = Bytes.toBytes(e.getInVertex().getId().longValue());
    final byte [] baOV = Bytes.toBytes(e.getOutVertex().getId().longValue()); 

    if ( ms_bDebug ) ms_log.debug("removeVertexInternal: remove K/V pairs from vertex secondary index table");
    removeEdgeFromSecondaryIndex( e, e.getPropertyKeys(), baEI );
    ms_log.debug("removeEdgeInternal: remove edge from indices");    
    getOracleIndexManager().remove( e, false ); 
    
    Delete d = null;    
    if ( ms_bDebug )  ms_log.debug("removeEdgeInternal: update OUT column from vertex", e.getOutVertex().getId());
    d = new Delete( saltVertex(baOV) );
    // The out-vertex's OUT column is keyed by the in-vertex id and edge id. The in-vertex's IN
    // column is keyed by the out-vertex id and edge id.
    d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerONbrColPreAttr, baIV, baEI));
    getVertexHTable().delete( d );

    if ( ms_bDebug )  ms_log.debug("removeEdgeInternal: update IN column from vertex", e.getInVertex().getId());
    d = new Delete( saltVertex(baIV) );
    d.deleteColumns(HBaseCommon.ms_baVertexColFamily, concatenate(HBaseCommon.ms_baVerINbrColPreAttr, baOV, baEI));
    getVertexHTable().delete( d );

    if ( ms_bDebug )   ms_log.debug("removeEdgeInternal: remove edge from table");
    d = new Delete( saltEdge( Bytes.toBytes(e.getId().longValue()) ) );
    m_htiEdge.delete(d);    
    ms_log.debug("removeEdgeInternal: done....");
  }
    
  long m_lTimeSpentInRefreshIndices = 0;
  long m_lCountRefreshIndicesCall = 0;
  
  /** Flush all updates.
   * @return None.
   */
  synchronized void flushUpdates(  )
  {    
    ms_log.debug("flushUpdates: start");
    long lStartTime = 0;
    long duration = 0;
    
    // An empty queue returns before the indices cache refresh, so a no-op flush costs nothing.
    if ( m_vecElements.size() == 0 )
    {
      ms_log.debug("flushUpdates: no op ");
      return;
    }
    
    // The indices cache is refreshed once per flush, before any element is applied. Timing is
    // recorded only when progress display is on.
    if (!isSkipRefreshIndicesEnabled())
    {
      if (ms_bShowProgress)
        lStartTime = System.currentTimeMillis();
      ms_log.debug("flushUpdates: refresh indices caches");
      getOracleIndexManager().refreshIndicesCache();
      if (ms_bShowProgress)
      {
        duration = System.currentTimeMillis()-lStartTime;
        m_lCountRefreshIndicesCall++;
        m_lTimeSpentInRefreshIndices += duration;
      }
    }
      
    // Elements are applied in queue order. On IOException the queue is not cleared, so elements
    // already written stay queued and are applied again on the next flush. The error surfaces
    // unchecked as OraclePropertyGraphException.
    try
    {
      // add elements
      for (int idx=0; idx<m_vecElements.size(); idx++)
      {
         
        final OracleElement oe = m_vecElements.get(idx);

        // vertex
        if (oe instanceof OracleVertex)
        {
          if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
          {
            ms_log.debug("flushUpdates: physically add vertex");
            addVertexInternal( (OracleVertex)oe, false );
          }
          else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
          {
            ms_log.debug("flushUpdates: physically add vertex and update indices");
            addVertexInternal( (OracleVertex)oe, true );
          }
          else 
          {             
            ms_log.debug("flushUpdates: physically remove vertex");
            removeVertexInternal((OracleVertex)oe);
          }
        }
        
        // edge
        else
        {
          if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
          {
            ms_log.debug("flushUpdates: physically add edge");
            addEdgeInternal((OracleEdge)oe, false);
          }
          else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
          {
            ms_log.debug("flushUpdates: physically add edge and update indices");
            addEdgeInternal((OracleEdge)oe, true);
          }
          else 
          {             
            ms_log.debug("flushUpdates: physically remove edge");                
            removeEdgeInternal((OracleEdge)oe);
          }
        }

      }
      // clear the batch
      ms_log.debug("flushUpdates: clear updates batch");      
      m_vecElements.clear();      
    }
    catch (IOException ioe)
    {
      ms_log.error("flushUpdates: ioe ", ioe);
      throw new OraclePropertyGraphException(ioe);
    }
    ms_log.debug("flushUpdates: done");
  }
  
  @Override
  public void clearCache()
  {
    ms_log.debug("clearCache: start");
    if (m_edgeCache!=null)
      m_edgeCache.clearCache();

    if (m_vertexCache!=null)
      m_vertexCache.clearCache();
    
    ms_log.debug("clearCache: done");
  }
    
  public void dropIndexTable() throws MasterNotRunningException, IOException
  {
    ms_log.debug("dropIndexTable: start");
    HBaseAdmin admin = null;
    
    try
    {
      admin = new HBaseAdmin(m_conf);
      // The client handle is closed and cleared before the table is disabled and deleted, so it is
      // not used on a dropped table.
      m_htiLucene.close();
      m_htiLucene = null;
      admin.disableTable(getLuceneTabName());
      admin.deleteTable(getLuceneTabName());
      if ( ms_bDebug ) ms_log.debug("dropIndexTable: index table dropped ", getLuceneTabName());
    }
    finally
    {
      if (admin!=null)
        admin.close();
      ms_log.debug("dropIndexTable: done");
    }
  }

  @Override
  public synchronized void clearRepository() 
    throws MasterNotRunningException, IOException
  {
    // The clearing mode comes from Parameters.clearUsingRemoveAll().
    clearRepository(Parameters.getInstance().clearUsingRemoveAll());
  }
  
  /**
   * Clears repository (truncate all tables and rebuild if necessary))
   */
  public synchronized void clearRepository(boolean removeUsingIterators) 
    throws MasterNotRunningException, IOException
  {
    ms_log.debug("clearRepository: start");
    HBaseAdmin admin = null;
    // Compression and encoding are resolved once and reused for every table that has to be
    // recreated.
    final Compression.Algorithm ca = getCompressionAlgorithm( getCompression() );
    final DataBlockEncoding dbe=getDataBlockEncoding();
    
    try
    {
      admin = new HBaseAdmin(m_conf);  
      
      // drop indices
      ms_log.debug("clearRepository: drop all indices");
      // Indices are dropped first. Each cache is cleared after its tables are emptied, and the
      // pending queue is cleared last so queued elements are not written into the emptied tables.
      getOracleIndexManager().dropAllIndices();
      

      // edge secondary index
      ms_log.debug("clearRepository: clear secondary index edge table");
      clearHBaseTable(admin, 
                      getEdgeSndIndexHTable(), 
                      "edge secondary index",
                      getEdgeSndIndexTabName(),
                      ca, dbe,
                      "e", 
                      true,
                      getEdgeSndIndexTableRowKeyLength(),
                      getEdgeSndIndexBlockCacheSize(),
                      getEdgeInitialNumRegions(),
                      m_bNumEIRegionsChanged,
		      removeUsingIterators);

      // edge table
      ms_log.debug("clearRepository: clear edge table");
      clearHBaseTable(admin, 
                      getEdgeHTable(), 
                      "edge index",
                      getEdgeTabName(),
                      ca, dbe,
                      "e", 
                      true,
                      getEdgeTableRowKeyLength(),
                      getEdgeBlockCacheSize(),
                      getEdgeInitialNumRegions(),
                      m_bNumVIRegionsChanged,
		      removeUsingIterators);
      if (m_edgeCache!=null)
        m_edgeCache.clearCache();
      
      // vertex secondary index
      ms_log.debug("clearRepository: clear secondary index vertex table");      
      clearHBaseTable(admin, 
                      getVertexSndIndexHTable(), 
                      "vertex secondary index",
                      getVertexSndIndexTabName(),
                      ca, dbe,
                      "v", 
                      false,
                      getVertexSndIndexTableRowKeyLength(),
                      getVertexSndIndexBlockCacheSize(),
                      getVertexInitialNumRegions(),
                      m_bNumGERegionsChanged,
		      removeUsingIterators);
      // vertex table
      ms_log.debug("clearRepository: clear vertex table");
      clearHBaseTable(admin, 
                      getVertexHTable(), 
                      "vertex",
                      getVertexTabName(),
                      ca, dbe,
                      "v", 
                      true,
                      getVertexTableRowKeyLength(),
                      getVertexBlockCacheSize(),
                      getVertexInitialNumRegions(),
                      m_bNumEIRegionsChanged,
		      removeUsingIterators);
      if (m_vertexCache!=null)
        m_vertexCache.clearCache();     

      // clear queue
      if (m_vecElements!=null)
        m_vecElements.clear();      
    }
    finally
    {
      if (admin!=null)
        admin.close();
      ms_log.debug("clearRepository: done");
    }
  }

  /**
   * Clear hbase table either by re-create it or use remove all
   */
  private void clearHBaseTable(HBaseAdmin admin, 
                               HTableInterface hti, 
                               String tableType,
                               String szTableName,
                               Compression.Algorithm ca,
                               DataBlockEncoding dbe, 
                               String szColFamily,
                               boolean splitTable,
                               int rowKeySize,
                               int blockSize,
                               int initialRegions,
                               boolean bRegionsChanged,
			       boolean removeUsingIterators) throws MasterNotRunningException, IOException
  {
    // removeUsingIterators forces row-by-row deletion regardless of setting changes or table size.
    if (removeUsingIterators)
    {
      if ( ms_bDebug ) ms_log.debug("clearHTable: clear table "+szTableName,
                                  " using removeAllRows");
      removeAllRows(hti);
    }
    else
    {
      // check if we can do a truncate
      if ( !bRegionsChanged && !m_bDataBlockEncodingChanged && !m_bCompressionChanged && !tableExceedsThreshold(hti))
      {
	if ( ms_bDebug ) ms_log.debug("clearHTable: clear table "+szTableName,
				      " using removeAllRows");
	removeAllRows(hti);
      }
      else
      {
	// drop table entry
	if ( ms_bDebug ) ms_log.debug("clearHTable: drop table ", szTableName);
	if (existsHBaseTable(admin, szTableName))
	{
	  try 
	  {
	    // HBase only deletes disabled tables. An already disabled table throws
	    // TableNotEnabledException, which is ignored here.
	    admin.disableTable(szTableName);      
	  }
	  catch (TableNotEnabledException tnee)
	  {
	    ms_log.debug("clearHTable: table not enabled to begin with, carry on");
	  }
	  admin.deleteTable(szTableName);
	}
	
	// re-create tables
	if ( ms_bDebug ) ms_log.debug("clearRepository: re create table ", szTableName);      
	createHBaseTable(admin, 
			 tableType, 
			 szTableName, 
			 ca,
			 dbe,
			 szColFamily, 
			 splitTable, 
			 rowKeySize,
			 blockSize,
			 initialRegions);
	
	bRegionsChanged = false;
      }
    }
  }

  private boolean tableExceedsThreshold(HTableInterface hti)
  {
    ResultScanner rs = null;
    long lCount = 0l;
    try
    {
      Scan scan = new Scan();
      scan.setCaching(getScanCachingSize());
      rs = hti.getScanner(scan);
      // Counting stops one row past the threshold, e.g. with a threshold of 1000 it returns true
      // on the 1001st row and scans at most 1001 rows. An empty table returns false.
      while (rs.next()!=null)
      {
	lCount++;
	if (lCount > getTableRemovalThreshold())
        {
	  ms_log.debug("tableExceedsThreshold: table size exceeds threshold");          
          return true;
        }
      }
      ms_log.debug("tableExceedsThreshold: table size does not exceeds threshold");              
      return false;
    }
    catch (IOException ioe)
    {
      ms_log.debug("tableExceedsThreshold: exception found, return true. Exception is ", ioe);              
      return true;
    }                  
    finally
    {
      // Runs on every return path, including the early one inside the loop.
      ms_log.debug("tableExceedsThreshold: quietly close result scanner");
      OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
    }
  }
  
  private long getTableRemovalThreshold()
  {
    return Parameters.getInstance().getTableRemovalThreshold();
  }

  // ---------------------------------------------------------------------------
  // get number of queued operations 
  // ---------------------------------------------------------------------------
  public long getOperationQueueSize()
   {
    // A null list counts as an empty queue.
    if (null != m_vecElements)
             return m_vecElements.size();
         else
         return 0;

   }

   // ---------------------------------------------------------------------------
   // delete operation - remove all rows from the given table
   // ---------------------------------------------------------------------------
   void removeAllRows(HTableInterface hti)
   {
    ms_log.debug("removeAllRows: flush updates before lookup");
    // flush all updates
    this.flushUpdates();
    // Queued updates and buffered HBase writes go out before the region scan starts, so rows they
    // add are scanned and removed as well.
    this.flushHbaseCommits();
    String szTableName;
    Set<HRegionInfo> ks;
    int iWorkerCount = 0;
    List<Thread> threads = new ArrayList<Thread>();
    try
    {
      ms_log.debug("removeAllRows: get rows from database");
      int iSplitsPerReg = this.getNumSplitsPerRegion();
      int iCachingSize = this.getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("removeAllRows: #splits per region ",
          iSplitsPerReg);
        ms_log.debug("removeAllRows: scan caching size ",
          iCachingSize);
      }

      
      szTableName = hti.getName().getNameAsString();

      // Every region of the table is cut into iSplitsPerReg scan ranges, and each range gets its
      // own worker thread.
      ks = this.getTableRegionsInfo(szTableName);

      // loop over all regions and create scan ranges
      for (HRegionInfo hri : ks)
      {
        if (ms_bDebug)
        {
          ms_log.debug("removeAllRows: Deal with region ",
            hri);
        }

        byte[] startKey = hri.getStartKey();
        byte[] endKey = hri.getEndKey();

        if (ms_bDebug)
        {
          ms_log.debug("removeAllRows: region ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", startKey));
          ms_log.debug("removeAllRows:: region ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", endKey));
          ms_log.debug("removeAllRows:: generate splits");

        }
        // use these end points to generate splits
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(startKey),
          OraclePropertyGraphUtils.bytesToHex(endKey),
          iSplitsPerReg);

        // generate ranges for look-up; worker gets one range of rows
        for (int iLoop = 0; iLoop < baa.length - 1; iLoop++)
        {
          // generate one scan range based on pairs of split range endpoints
          byte[] baStartKey = baa[iLoop];
          // Consecutive endpoints form one range, so n endpoints give n - 1 ranges. The stop row
          // of a Scan is exclusive, so a shared endpoint starts the next range and no row is
          // scanned twice.
          byte[] baEndKey = baa[iLoop + 1];

          Scan scan = new Scan();
          if (ms_bDebug)
          {
            ms_log.debug("removeAllRows: split "+iLoop+" ",
              OraclePropertyGraphUtils.byteArrayToStr("baSKey", baStartKey));
            ms_log.debug("removeAllRows: split "+iLoop+" ",
              OraclePropertyGraphUtils.byteArrayToStr("baEKey", baEndKey));
          }

          scan.setStartRow(baStartKey);
          scan.setStopRow(baEndKey);
          // Caching sets how many rows each round trip to the region server fetches.
          scan.setCaching(iCachingSize);

          // for each split's start row get a clone Htable
          HTableInterface hTableClone = this.m_hconn.getTable(szTableName);

          // use scan when generating the row keys
          OracleRowRemoverWorker worker =
              new OracleRowRemoverWorker(iWorkerCount, scan, hTableClone);
          // There is no cap on the thread count: it equals the total number of ranges over all
          // regions.
          Thread t = new Thread(worker, "remover-region-worker-" + iWorkerCount);

          threads.add(t);
          t.start();

          // increment remover index
          if (ms_bDebug)
          {
            ms_log.debug("removeAllRows: adding one more worker ",
              iWorkerCount);
          }
          iWorkerCount++;
        }
      }

      // Wait for threads to complete
      for (int idx = 0; idx < threads.size(); idx++)
      {
        // The method returns only after every worker has finished its range.
        threads.get(idx).join();
      }

    }
    catch (Throwable t)
    {
      // Any failure, including an interrupt during join, is wrapped. Threads that were already
      // started are not stopped here.
      throw new OraclePropertyGraphException("removeAllRows: ",
        t);
    }
  }

  /**
   * Created on the first call and reused after that.
   */
  @Override
  public HBaseIndexManager getOracleIndexManager()
  {
    if (this.m_indexManager == null)
    {
      ms_log.debug("getOracleIndexManager: initialize PropertyGraphIndex manager");

      this.m_indexManager = new HBaseIndexManager(this);

    }
    return this.m_indexManager;
  }

  @Override
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex, OracleVertexBase inVertex, String edgeLabel, 
  		Long eid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  public void setVertexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_vertexBlockCacheSize = blockCSize;
    else
      this.m_vertexBlockCacheSize = 128 * 1024;
  }

  public void setVertexSndIndexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_vertexSndIndexBlockCacheSize = blockCSize;
    else
      this.m_vertexSndIndexBlockCacheSize = 128 * 1024;
  }

  public void setEdgeBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_edgeBlockCacheSize = blockCSize;
    else
      this.m_edgeBlockCacheSize = 128 * 1024;
  }

  public void setEdgeSndIndexBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_edgeSndIndexBlockCacheSize = blockCSize;
    else
      this.m_edgeSndIndexBlockCacheSize = 128 * 1024;
  }

  public void setLuceneBlockCacheSize(int blockCSize)
  {
    if (blockCSize > 0)
      this.m_luceneBlockCacheSize = blockCSize;
    else
      this.m_luceneBlockCacheSize = 128 * 1024;
  }

  public int getVertexBlockCacheSize()
  {
    return this.m_vertexBlockCacheSize;
  }

  public int getVertexSndIndexBlockCacheSize()
  {
    return this.m_vertexSndIndexBlockCacheSize;
  }

  public int getEdgeBlockCacheSize()
  {
    return this.m_edgeBlockCacheSize;
  }

  public int getEdgeSndIndexBlockCacheSize()
  {
    return this.m_edgeSndIndexBlockCacheSize;
  }

  public int getLuceneBlockCacheSize()
  {
    return this.m_luceneBlockCacheSize;
  }
  
  @Override
  public void addAttributeToAllVertices(VertexOpCallback voc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	// Null until created, so the finally block can be handed null if creation never starts.
  	HConnection[] connections = null;

    if (voc == null)
    {
      ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      // A non-positive degree of parallelism falls back to 4 connections and at most 4 worker
      // threads per batch.
      ms_log.debug("addAttributeToAllVertices: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
    	// flush updates and hbase commits first
      this.flushUpdates();
      this.flushHbaseCommits();
      
      ms_log.debug("addAttributeToAllVertices: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        // Each slot gets its own connection built from a copy of the configuration. The
        // connections are reused by every batch below.
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllVertices: get elements using parallel ",
          "execution");
      }
      Iterable<Vertex>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getVertexTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllVertices: number of partitions " + partitionNum);
      // Partitions are handled in batches of dop. For example, 10 partitions with dop 4 give
      // ceil(2.5) = 3 batches starting at splits 0, 4 and 8. Zero partitions give no batches, and
      // nothing is read.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllVertices: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("addAttributeToAllVertices invocation " + i);
        // First partition index handled by this batch.
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ",
              numConns);
          }
          // The last batch may cover fewer partitions than dop. In the example, 10 - 8 = 2, so
          // only the first two connections are passed. This keeps the request within the table's
          // partition count.
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getVerticesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getVerticesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllVertices: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	// Assumes each iterable is an OracleVertexIterableImpl. Any other type throws
        	// ClassCastException, which the generic catch wraps.
        	OracleVertexIteratorImpl itElems = ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          // Each iterator carries its own graph instance. That instance is committed and shut down
          // below, after its worker ends.
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleVertexWorker elementWorker = new OracleVertexWorker(itElems, idx, voc, OracleVertexWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            // Slots stay null only if an earlier start threw, so the check skips them.
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		// The commit runs only after every thread in the batch has joined, so the workers'
        		// changes are complete before being written. Each batch commits before the next
        		// batch reads.
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt is logged and not rethrown, so the method returns normally. Clone instances
      // of the current batch are then neither committed nor shut down.
      ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("addAttributeToAllVertices: operation not completed, exception is ", e);
      // Other failures, including a failed commit, abort the remaining batches.
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	// Connections are closed on every exit from the try block, whether it succeeds or fails.
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /**
   * Same batching as addAttributeToAllVertices, over edge table partitions. For example, 7
   * partitions with dop 3 give batches at splits 0, 3 and 6, and the last batch uses 7 - 6 = 1
   * connection.
   */
  @Override
  public void addAttributeToAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	HConnection[] connections = null;

    if (eoc == null)
    {
      ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
    	// flush updates and hbase commits first
      this.flushUpdates();
      this.flushHbaseCommits();
      
      ms_log.debug("addAttributeToAllEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllEdges: get elements using parallel ",
          "execution");
      }
      Iterable<Edge>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getEdgeTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllEdges: number of partitions " + partitionNum);
      // Rounds up so a partial last batch is still processed.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("addAttributeToAllEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("addAttributeToAllVertices invocation " + i);
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ",
              numConns);
          }
          // Only the first numConns connections are passed. The rest stay open until the finally
          // block.
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getEdgesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllEdges: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	// Assumes each iterable is an OracleEdgeIterableImpl.
        	OracleEdgeIteratorImpl itElems = ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleEdgeWorker elementWorker = new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		// Commits after all workers of the batch have joined.
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("addAttributeToAllEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /**
   * Same batching as addAttributeToAllEdges, but the workers run the DELETE action.
   */
  @Override
  public void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache, int dop, ProgressListener pl)
  {
  	HConnection[] connections = null;

    if (eoc == null)
    {
      ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, do nothing");
      return;
    }

    //dop is degree of parallelism; use it to set iteration count
    if (dop <= 0)
    {
      ms_log.debug("removeAttributeFromAllEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("removeAttributeFromAllEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
      	// each connection uses its own clone of the configuration
        Configuration confClone = new Configuration(this.getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug("removeAttributeFromAllEdges: get elements using parallel ",
          "execution");
      }
      Iterable<Edge>[] itElemsArray = null;
      // get number of partitions
      int partitionNum = this.getEdgeTableSplits();
      
      if (ms_bShowProgress)
         ms_log.debug("removeAttributeFromAllEdges: number of partitions " + partitionNum);
      // Example: 5 partitions with dop 4 give 2 batches. The second batch starts at split 4 and
      // uses 1 connection.
      int invokeNum = (int) Math.ceil(partitionNum / (double) dop);
      
      if (ms_bShowProgress)
         ms_log.debug("removeAttributeFromAllEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
      	if (ms_bShowProgress)
          ms_log.debug("removeAttributeFromAllVertices invocation " + i);
        int startSplitID = i*dop;
        
        if (i == invokeNum -1)
        {
          // just deal with actual connections that we use
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
          {
            ms_log.debug("removeAttributeFromAllVertices: reduce number of connections to ",
              numConns);
          }
          HConnection[] cInvokeArray = new HConnection[numConns];
          // assign only the ones used
          for (int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = this.getEdgesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
        {
          itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startSplitID, true);
        }
  		
        if (ms_bDebug)
        {
          ms_log.debug("removeAttributeFromAllVertices: generate threads to retrieve elements from iterable array of size " +
          										 itElemsArray.length);
        }
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        // generate threads and start them; each one will use a clone graph instance
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
        	OracleEdgeIteratorImpl itElems = ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          // turn off this flag during operation
        	opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          // The DELETE action is handed to each worker along with the callback.
          OracleEdgeWorker elementWorker = new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.DELETE, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.debug("addAttributeToAllVertices: start worker thread " + idx);
        }

        // wait for all threads to finish
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        
        // commit changes to database, if any, and shutdown clone graph instances
        for (int idx = 0; idx < opgs.length; idx++)
        {
        	if (null != opgs[idx])
          {
        		opgs[idx].commit();
        		opgs[idx].shutdown();
          }
        }
      }
    }
    catch (InterruptedException e)
    {
      // Logged only, as in the add methods. The batch in progress is left uncommitted.
      ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
    }
    catch (Exception e)
    {
    	ms_log.error("removeAttributeFromAllEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
    	OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

  /**
   * This applies the callback's DELETE action to every vertex, dop partitions at a time. Each
   * partition has its own thread and its own graph instance.
   */
  @Override
  public void removeAttributeFromAllVertices(VertexOpCallback voc,
    boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    HConnection[] connections = null;

    // A null callback makes the whole call a no-op, and no connections are opened.
    if (voc == null)
    {
      ms_log.debug(
          "removeAttributeFromAllVertices: OpCallback is null, do nothing");
      return;
    }

    // A dop of zero or a negative dop falls back to 4 connections.
    if (dop <= 0)
    {
      ms_log.debug(
          "removeAttributeFromAllVertices: dop cannot be smaller than 1,",
              "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("removeAttributeFromAllVertices: get connections array");

      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug(
          "removeAttributeFromAllVertices: get elements using parallel ",
            "execution");
      }

      Iterable<Vertex>[] itElemsArray = null;

      int partitionNum = getVertexTableSplits();

      if (ms_bShowProgress)
        ms_log.debug(
          "removeAttributeFromAllVertices: number of partitions " +
            partitionNum);

      // Partitions are processed dop at a time. Example: 10 partitions with dop 4 give ceil(10/4)
      // = 3 invocations, starting at split IDs 0, 4 and 8. When there are 0 partitions, the loop
      // does not run.
      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "removeAttributeFromAllVertices: number of invocations " + invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "removeAttributeFromAllVertices invocation " + i);

        int startSplitID = i * dop;

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          // This is the count of partitions left, from 1 to dop. Example: 10 - 8 = 2. Only the
          // first numConns connections are reused.
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
                "removeAttributeFromAllVertices: reduce number of connections to ",
                numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];

          itElemsArray = getVerticesPartitioned(cInvokeArray,
            skipStoreToCache, startSplitID, true);
        }
        else
          itElemsArray = getVerticesPartitioned(connections,
            skipStoreToCache, startSplitID, true);

        // start threads
        if (ms_bDebug)
          ms_log.debug(
              "removeAttributeFromAllVertices: generate threads to retrieve elements from iterable array of size " +
                  itElemsArray.length);
        Thread[] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          // Allocate an iterator
          @SuppressWarnings("unchecked")
          OracleVertexIteratorImpl itElems =
              ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // The graph instance belongs to this partition's iterator. Marking it persistent keeps
          // its changes until the commit below.
          opgs[idx] = itElems.getPropertyGraph();
          // mark the associated OPG to persistent OPG
          opgs[idx].setTransientPropertyGraphInstance(false);

          OracleVertexWorker elementWorker = new OracleVertexWorker(itElems,
              idx, voc, OracleVertexWorker.Action.DELETE, pl);

          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();

          if (ms_bShowProgress)
            ms_log.debug(
                "addAttributeToAllVertices: start worker thread " + idx);
        }

        // Commit only after every worker has joined, so each instance commits all of its
        // partition's deletions.
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
            threads[idx].join();
        }
        for (int idx = 0; idx < opgs.length; idx++)
        {
          if ((opgs[idx] != null))
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    }
    catch(InterruptedException e)
    {
      ms_log.error(
          "removeAttributeFromAllVertices: operation not completed, exception is ",
          e);
    }
    catch(Exception e)
    {
      ms_log.error("removeAttributeFromAllVertices: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // This runs on every exit, so the dop connections are released even when an invocation
      // fails.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

  /**
   * Get the property keys used by vertices extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, Set<String> propertyNames,
      ProgressListener pl)
  {
    // The boolean selects which collection is filled. Here it is false, so only the name set is
    // used.
    return getPropertyNames(dop, timeout, propertyNames, null,
        false, Vertex.class, pl);
  }

  /**
   * Get the property keys and types used by vertices extensively. 
   * The timeout in seconds is specified as an input argument. 
   * Keep in mind that the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames - map of name-type pairs
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, Map<String, Class> propertyNames,
      ProgressListener pl)
  {
    // The boolean is true here, so only the name-to-type map is filled.
    return getPropertyNames(dop, timeout, null, propertyNames,
        true, Vertex.class, pl);
  }

  /**
   * Get the property keys used by edges extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Set<String> propertyNames,
    ProgressListener pl)
  {
    return getPropertyNames(dop, timeout, propertyNames, null,
        false, Edge.class, pl);
  }
  
  /**
   * Get the property keys and types used by edges extensively. 
   * The timeout in seconds is specified as an input argument. 
   * Keep in mind that the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames - map of name-type pairs
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Map<String, Class> propertyNames,
      ProgressListener pl)
  {
    return getPropertyNames(dop, timeout, null, propertyNames,
        true, Edge.class, pl);
  }
  
  /**
   * Get the property keys from elements extensively. The timeout
   * in seconds is specified as an input argument. Keep in mind that
   * the timeout may only be effective approximately.
   * The API could return partially collected data.
   * 
   * @param dop
   * @param timeout in seconds, use 0 for no timeout
   * @param propertyNames
   * @param propertyNamesMap
   * @param buildClassMap
   * @param elementClass
   * @return 1 -- computation completes successfully, 0 -- timeout
   */
  protected <T extends Element> int getPropertyNames(int dop, int timeout,
    Set<String> propertyNames, Map<String, Class> propertyNamesMap,
    boolean buildClassMap, Class<T> elementClass, ProgressListener pl)
  {
    long lStartTime = 0L;
    long lDeadline = 0L;
    
    HConnection[] connections = null;

    // A negative timeout is treated like 0, which means no deadline.
    if (timeout < 0)
    {
      ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
      timeout = 0;
    }
    
    // Only the collection matching buildClassMap is required. The other one may be null.
    if (!buildClassMap && propertyNames == null ||
        buildClassMap && propertyNamesMap == null)
    {
      throw new IllegalArgumentException("Input argument propertyNames must not be NULL");
    }
    
    lStartTime = System.currentTimeMillis();
    // lDeadline stays 0 when there is no timeout. The later checks rely on that to skip the
    // deadline test.
    if (timeout > 0)
      lDeadline = lStartTime + timeout * 1000;
    
    if (dop <= 0)
    {
      ms_log.warn("getPropertyNames: dop cannot be smaller than 1," +
        "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug("getPropertyNames: get connections array");
  
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }
  
      if (ms_bDebug)
      {
        ms_log.debug(
          "getPropertyNames: get properties using parallel ",
            "execution");
      }
  
      int partitionNum;
      // Any class other than a Vertex type is treated as an edge, and the edge table's split count
      // is used.
      if (Vertex.class.isAssignableFrom(elementClass))
        partitionNum = getVertexTableSplits();
      else
        partitionNum = getEdgeTableSplits();
  
      if (ms_bShowProgress)
        ms_log.debug(
          "getPropertyNames: number of partitions " +
            partitionNum);
  
      // This uses the same batching as removeAttributeFromAllVertices. Example: 10 partitions with
      // dop 4 give 3 invocations, and the last uses 2 connections.
      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "getPropertyNames: number of invocations " + invokeNum);
  
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "getPropertyNames: invocation " + i);
  
        int startSplitID = i * dop;
  
        // Need to check timeout
        if (timeout > 0)
        {
          // The deadline is checked only between invocations here and between worker starts in
          // getPropertyNamesPartitioned, so a running scan can overrun it.
          if (System.currentTimeMillis() > lDeadline)
            throw new PropertyNamesTimeoutException();
        }
        
        // These are fresh per invocation and merged only after the invocation finishes. A timeout
        // thrown during an invocation therefore keeps the names from earlier invocations but drops
        // that one's partial results.
        Set<String> propertyNamesTemp = new HashSet<String>();
        Map<String, Class> propertyNamesMapTemp = new HashMap<String, Class>();

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
              "getPropertyNames: reduce number of connections to " + numConns);
  
          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];
  
          // get property names
          getPropertyNamesPartitioned(cInvokeArray, propertyNamesTemp,
            propertyNamesMapTemp , buildClassMap, elementClass, lStartTime,
            lDeadline, startSplitID, pl);
        }
        else
          // get property names
          getPropertyNamesPartitioned(connections, propertyNamesTemp,
            propertyNamesMapTemp, buildClassMap, elementClass,
            lStartTime, lDeadline, startSplitID, pl);
        
        // Aggregate the results
        if (!buildClassMap)
          propertyNames.addAll(propertyNamesTemp);
        else
          propertyNamesMap.putAll(propertyNamesMapTemp);
      }
      // Workers that pass the deadline stop quietly, so the deadline is checked again here.
      if (timeout > 0 && System.currentTimeMillis() > lDeadline)
        throw new PropertyNamesTimeoutException();
    }
    catch(PropertyNamesTimeoutException e)
    {
      ms_log.debug("getPropertyNames: timeout exceeded return incomplete ");
      return 0;
    }
    catch(Exception e)
    {
      ms_log.error("getPropertyNames: operation not completed, exception is ",
          e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // This also runs on the timeout return path, so connections are closed before 0 is returned.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
    
    return 1;
  }

  /**
   * Get property names by scanning the vertex or the edge tables
   * partition by partition in parallel. One thread handles one partition.
   * 
   * @param connections
   * @param propertyNames
   * @param propertyNamesMap
   * @param buildClassMap
   * @param elementClass
   * @param lStartTime
   * @param lDeadline
   * @param startSplitID
   */
  protected <T extends Element> void getPropertyNamesPartitioned(HConnection[] connections,
    Set<String> propertyNames, Map<String, Class> propertyNamesMap, boolean buildClassMap,
    Class<T> elementClass, long lStartTime, long lDeadline, int startSplitID, ProgressListener pl)
  {
    HTable hTable = null;

    try
    {
      ms_log.debug("getPropertyNamesPartitioned: start, flush updates before look up");

      // Flush all pending updater operations
      flushUpdates();
      // Flush all pending HBase commits
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug(
            "getPropertyNamesPartitioned: #splits per region ",
            iSplitsPerReg);

        ms_log.debug(
            "getPropertyNamesPartitioned: scan caching size ",
            iCachingSize);
      }

      byte[] baColPreKV;
      String tableName;
      byte[] baColFamily;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        tableName = getVertexTabName();
        baColFamily = ms_baVertexColFamily;
        baColPreKV = ms_baVertexColPreKV;
      }
      else
      {
        tableName = getEdgeTabName();
        baColFamily = ms_baEdgeColFamily;
        baColPreKV = ms_baEdgeColPreKV;
      }
      // This table handle is used only to read region boundaries. The workers read through their
      // own connections.
      hTable = new HTable(m_conf, tableName);

      /* Get all regions in HBase table corresponding to this property graph table,
       * if numSplitsPerRegion !=1, then we need to scan blockings inside regions
       * and scan the corresponding # of connections at one pass
       */
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      // calculate which region to start/end scanning and how many connections
      // to invoke
      // keep in mind the upper bounds, iEndRegion can only be
      // ((startSplitID+iDop)/getNumSplitPerRegion(), because iDop connections
      // have to be matched with splits
      int iDop = connections.length;
      // Region indexes follow from split IDs because each region holds getNumSplitsPerRegion()
      // splits.
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // Example: with 2 splits per region, startSplitID 4 and iDop 4, regions 2 to 4 are visited,
      // since (4+4)/2 = 4. Region 4 is needed because the boundary of global split 8 is the stop
      // row of the last worker.
      int iEndRegion = (startSplitID+iDop)/getNumSplitsPerRegion();

      // collect the split boundaries of the scans; the last boundary is
      // padded with the end key of the last region when needed
      byte[][] baScans = new byte[iDop+1][];
      int iIdxbaScan = 0;
      // walk through each region and figure out splits to be included
      for(int idx = 0 ; idx < regionsStartKeys.length; idx++)
      {
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        
        if (ms_bDebug)
        {
          ms_log.debug("getPropertyNamesPartitioned: work on region " + idx + " ",
              OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getPropertyNamesPartitioned: work on region " + idx + " ",
              OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }

        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
          OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
          getNumSplitsPerRegion());

        if (ms_bDebug)
          ms_log.debug("getPropertyNamesPartitioned: found " + baa.length, 
              "splits in this region ");
        
        // The global split index is idx*getNumSplitsPerRegion()+j. Indices from startSplitID to
        // startSplitID+iDop inclusive are kept, which is at most iDop+1 boundaries, and so fits in
        // baScans. The extra boundary is the start of the next invocation's first split.
        for (int j = 0; j < baa.length-1; j++)  // collect splits except the last one
        {
          // skip split that has been covered by another worker
          if (idx*getNumSplitsPerRegion()+j < startSplitID)
            continue;
          // stop if have gone beyond required split
          if (idx*getNumSplitsPerRegion()+j > startSplitID+iDop)
            break;
          
          if (ms_bDebug)
          {
            ms_log.debug("getPropertyNamesPartitioned: add a split ",
                OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }
      }
      // pad the last split to be the endkey of this last region
      if (iIdxbaScan <= iDop)
      {
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
        {
          ms_log.debug(
            "getPropertyNamesPartitioned: padded split ",
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      byte[][] baa = baScans;    
      
      // start threads that scan one range from the baa byte array
      Thread[] threads = new Thread[baa.length-1];
      OraclePropertyNamesWorker[] workers = new OraclePropertyNamesWorker[baa.length-1];
      for (int iLoop = 0; iLoop < iIdxbaScan-1; iLoop++)
      {
        // Check timeout
        if (lDeadline > 0)
        {
          if (System.currentTimeMillis() > lDeadline)
          {
            try
            {
              // This propagates out of getPropertyNamesPartitioned, because only
              // InterruptedException and IOException are caught there. getPropertyNames turns it
              // into a return value of 0.
              throw new PropertyNamesTimeoutException();  
            }
            finally
            {
              // close the table if timeout happened
              quietlyClose(hTable);
            }
          }
        }

        /* start multiple threads to handle multiple splits, one connection
         * per split
         */
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        // setup scan to be passed on to a worker
        Scan scan = new Scan();
        
        if (ms_bDebug)
        {
          ms_log.debug(
              "getPropertyNamesPartitioned: split " + iLoop + " ",
              OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug(
              "getPropertyNamesPartitioned: split " + iLoop + " ",
              OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        // The start row is inclusive and the stop row is exclusive, so adjacent ranges sharing a
        // boundary never read a row twice.
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        // only need those key-value pairs
        scan.addFamily(baColFamily);
        scan.setCaching(iCachingSize);

        // add this filter to skip all columns except for k-v pairs
        Filter filterKey = new ColumnPrefixFilter(baColPreKV);
        scan.setFilter(filterKey);

        if (ms_bDebug)
          ms_log.debug(
              "getPropertyNamesPartitioned: get table from connection ",
              iLoop);
        
        // iLoop is below iIdxbaScan-1, which is at most iDop, so every worker has its own
        // connection.
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OraclePropertyNamesWorker elementCounterWorker =
            new OraclePropertyNamesWorker(hTableClone,
              scan, iLoop, baColPreKV[0], pl, new HashSet<String>(),
              new HashMap<String, Class>(), buildClassMap,
              lStartTime, lDeadline);

        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, elementCounterWorker.getName());

        threads[iLoop].start();

        if (ms_bShowProgress)
          ms_log.debug(
              "getPropertyNamesPartitioned: start worker thread " + iLoop);
      }
      
      // sequentially wait for all scan threads here
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }

      // aggregate the results for all scan threads here
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          if (!buildClassMap)
            propertyNames.addAll(workers[idx].getPropertyNames());
          else
            propertyNamesMap.putAll(workers[idx].getPropertyNamesMap());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      quietlyClose(hTable);
    }
  }

  /**
   * Get the set of vertex IDs
   * 
   * @param dop
   * @return vertex IDs
   */
  @Override
  public Set<Long> getVertexIDSet(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    Set<Long> hsVertexIds = new HashSet<Long>();

    if (dop <= 0)
    {
      ms_log.debug("getVertexIDSet: dop cannot be smaller than 1,",
        "use default (4)");
      dop = 4;
    }

    try
    {
      ms_log.debug(
          "getVertexIDSet: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Create a new configuration for each HConnection
        Configuration confClone = new Configuration(getConfiguration());
        connections[idx] =
          HConnectionManager.createConnection(confClone);
      }

      if (ms_bDebug)
      {
        ms_log.debug(
          "getVertexIDSet: count elements using parallel ",
            "execution");
      }

      int partitionNum = getVertexTableSplits();

      if (ms_bShowProgress)
        ms_log.debug(
          "getVertexIDSet: number of partitions " + 
            partitionNum);

      int invokeNum = (int)Math.ceil((double)partitionNum/dop);
      if (ms_bShowProgress)
        ms_log.debug(
          "getVertexIDSet: number of invocations " + invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.debug(
            "getVertexIDSet: invocation " + i);

        int startSplitID = i * dop;

        // Each invocation fills its own set, and the set is merged only after that invocation
        // succeeds.
        Set<Long> hsCurrentVertexIds = new HashSet<Long>();

        // For the last invocation, we may only need the remaining
        // number of connections
        if (i == invokeNum - 1)
        {
          int numConns = partitionNum - startSplitID;
          if (ms_bDebug)
            ms_log.debug(
              "getVertexIDSet: reduce number of connections to ",
              numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];
          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = connections[j];

          // get vertex IDs
          getVertexIDSetPartitioned(cInvokeArray, hsCurrentVertexIds,
            startSplitID, pl);
        }
        else
          // get vertex IDs
          getVertexIDSetPartitioned(connections, hsCurrentVertexIds,
            startSplitID, pl);

        // Aggregate the results
        hsVertexIds.addAll(hsCurrentVertexIds);
      }
    }
    catch(Exception e)
    {
      ms_log.error(
          "getVertexIDSet: operation not completed, exception is ",
        e);
      // Any failure discards IDs already collected, and the caller gets an exception instead of a
      // partial set.
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }

    return hsVertexIds;
  }

  // collect the vertex IDs of the splits starting at startSplitID,
  // one worker thread per connection, and add them to hsVertexIds
  protected void getVertexIDSetPartitioned(HConnection[] connections,
                                           Set<Long> hsVertexIds,
                                           int startSplitID,
                                           ProgressListener pl)
  {
    // Starts as null so the finally block can close it even when the failure comes before the
    // table is opened.
    HTable hTable = null;
    try
    {
      ms_log.debug("getVertexIDSetPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();
      
      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("getVertexIDSetPartitioned: #splits per region ", 
            iSplitsPerReg);
        ms_log.debug("getVertexIDSetPartitioned: scan caching size ", 
          iCachingSize);
      }

      hTable = new HTable(m_conf, getVertexTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      // The number of key ranges scanned in this call, one worker per connection; callers pass a
      // shorter array for the last, smaller batch.
      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // The region holding split startSplitID + iDop is also needed, because that split's start
      // key closes the last range. With 4 splits per region, startSplitID 4 and iDop 4, regions 1
      // to 2 are visited.
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        // Later regions hold only higher split numbers, so the loop can stop here.
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: work on region " + idx + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getVertexIDSetPartitioned: work on region " + idx + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }
        
        // Cuts this region's key range into getNumSplitsPerRegion pieces, with both endpoints
        // included, so baa.length - 1 ranges come back.
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: found " + baa.length,
              "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          // idx * splitsPerRegion + j is the split's number across the whole table; splits before
          // this batch are skipped.
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          // The test is inclusive, so up to iDop + 1 boundaries are kept. The last one only ends
          // the final range, which fills baScans exactly.
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("getVertexIDSetPartitioned: add a split ", 
                OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                                                        baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        // Reached when the table runs out of splits before iDop + 1 boundaries are collected; the
        // last region's end key closes the final range.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ",
                                                      baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // collect vertex IDs in parallel
      Thread[] threads = null;
      OracleHSVertexIDWorker[] workers = null;

      byte[][] baa = baScans;

      // Sized for iDop ranges, but only iIdxbaScan - 1 workers start; the other slots stay null,
      // hence the null checks when joining and collecting.
      threads = new Thread[baa.length - 1];
      workers = new OracleHSVertexIDWorker[baa.length - 1];

      // start worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getVertexIDSetPartitioned: split " + iLoop + " ", 
              OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getVertexIDSetPartitioned: split " + iLoop + " ", 
            OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        // Rows fetched per round trip for each worker's scanner.
        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("getVertexIDSetPartitioned: get table from connection ", iLoop);

        // Each worker takes its table from its own connection, so no table object is shared
        // between threads.
        HTableInterface hTableClone = connections[iLoop].
            getTable(getVertexTabName());
        OracleHSVertexIDWorker elementCounterWorker =
            new OracleHSVertexIDWorker(hTableClone, 
            scan, iLoop, getSaltSize(), pl, new HashSet<Long>());
        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("getVertexIDSetPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        // Joining before the results are read makes each worker's writes visible to this thread.
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // collect the vertex IDs from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // The per-worker sets are merged on this thread after all joins, so the caller's set is
          // never touched by a worker.
          hsVertexIds.addAll(workers[idx].getVertexIds());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      // close the vertex table
      quietlyClose(hTable);
    }
  }
  
  /**
   * Collects all vertex IDs first, then scans the edge table in batches of dop splits. Each worker
   * checks its edges against that vertex set.
   */
  @Override
  public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    
    Set<Long> hsInvalidEdgeIDs = new HashSet<>();
        
    // A non-positive dop is replaced by 4 instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("getInvalidEdgeIDSet: dop cannot be smaller than 1," ,
                   "use default (" + 4 + ")");
      dop = 4;
    }
    
    // get all the vertex IDs in hbase
    Set<Long> hsVertexIds = getVertexIDSet(dop, pl);
    
    try
    {
      try
      {
        ms_log.debug("getInvalidEdgeIDSet: get connections array");
        // get connections
        connections = new HConnection[dop];
        
        // One connection per worker, each with its own copy of the configuration, created once and
        // reused by every batch.
        for (int idx = 0; idx < dop; idx++)
        {
          // create and opens an HBase table connection
          Configuration confClone = new Configuration(getConfiguration());
          connections[idx] = HConnectionManager.createConnection(confClone);
        }
        
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSet: count elements using parallel ", 
                      "execution");
        }
        
        int partitionNum = getEdgeTableSplits();
        if (ms_bShowProgress)
          ms_log.debug("getInvalidEdgeIDSet: number of partitions " + partitionNum);
        
        // process the partitions in batches of dop in parallel
        int invokeNum = (int)Math.ceil((double)partitionNum / (double)dop);
        if (ms_bShowProgress)
          ms_log.debug("getInvalidEdgeIDSet: number of invocations " + invokeNum);
        
        // Example: 10 partitions with dop 4 give 3 invocations starting at splits 0, 4 and 8, and
        // the last uses 2 connections. With 0 partitions nothing runs and an empty set is
        // returned.
        for(int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.debug("getInvalidEdgeIDSet: invocation " + i);

          int startSplitID = i * dop;
          Set<Long> currentInvalidEdgeIds = new HashSet<>();
          
          // The last batch may be smaller. When partitionNum is a multiple of dop, numConns equals
          // dop.
          if(i == invokeNum-1)
          {
            // Count the size of the last batch
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug)
              ms_log.debug("getInvalidEdgeIDSet: reduce number of connections to ", 
                           numConns);

            // A shorter array is how the partitioned method learns that fewer splits remain, since
            // it takes its range count from the array length.
            HConnection[] cInvokeArray = new HConnection[numConns];
            
            for(int j = 0; j < numConns; j++)
              cInvokeArray[j] = connections[j];
            
            getInvalidEdgeIDSetPartitioned(cInvokeArray, currentInvalidEdgeIds,
                                           startSplitID, pl, hsVertexIds);
          }
          else
          {
            getInvalidEdgeIDSetPartitioned(connections, currentInvalidEdgeIds,
                                           startSplitID, pl, hsVertexIds);
          }
          // Each batch fills a fresh set that is then merged into the overall result.
          hsInvalidEdgeIDs.addAll(currentInvalidEdgeIds);
        }
        
        return hsInvalidEdgeIDs;
      }
      catch (Exception e)
      {
        // Any failure discards the partial result and is rethrown wrapped.
        ms_log.error("getInvalidEdgeIDSet: operation not completed, " + 
                     "exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
    finally
    {
      // Runs on both success and failure, so the connections opened above are always closed.
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }

  /****************************************************************************
   * This is a partitioned version of getInvalidEdgeIDSet
   * </p>
   * @param  HConnection[] to use
   * @param  set that receives the invalid edge ids
   * @param  int start split id
   * @param  progress listener
   * @param  set of all vertex ids
   ****************************************************************************/
  protected void getInvalidEdgeIDSetPartitioned(HConnection[] connections,
                                                Set<Long> invalidEdgeIds,
                                                int startSplitID,
                                                ProgressListener pl,
                                                Set<Long> hsVertexIds)
  {
    HTable hTable = null;
    
    try
    {
      ms_log.debug("getInvalidEdgeIDSetPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("getInvalidEdgeIDSetPartitioned: #splits per region ", 
                     iSplitsPerReg);
        ms_log.debug("getInvalidEdgeIDSetPartitioned: scan caching size ", 
                     iCachingSize);
      }
      
      // Same range partitioning as for vertices, applied to the edge table's regions.
      hTable = new HTable(m_conf, getEdgeTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", 
                                                               regionsStartKeys[idx]));
          ms_log.debug("getInvalidEdgeIDSetPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", 
                                                               regionsEndKeys[idx]));
        }
        
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: found " + baa.length,
                       "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("getInvalidEdgeIDSetPartitioned: add a split ", 
                         OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                         baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // look for invalid edges in parallel
      Thread[] threads = null;
      OracleInvalidEdgeIDWorker[] workers = null;

      byte[][] baa = baScans;

      threads = new Thread[baa.length - 1];
      workers = new OracleInvalidEdgeIDWorker[baa.length - 1];

      // start worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getInvalidEdgeIDSetPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        // No column family is added here, so the scan reads every family of the edge rows.
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("getInvalidEdgeIDSetPartitioned: get table from connection ", iLoop);

        HTableInterface hTableClone = connections[iLoop].
            getTable(getEdgeTabName());
        // Besides its key range, each worker gets the full vertex ID set and the family and
        // qualifiers it needs to read an edge's endpoints.
        OracleInvalidEdgeIDWorker elementCounterWorker =
            new OracleInvalidEdgeIDWorker(hTableClone, 
                                          scan, 
                                          iLoop, 
                                          getSaltSize(), 
                                          pl,
                                          new HashSet<Long>(),
                                          hsVertexIds,
                                          ms_baEdgeSndIndexColFamily, 
                                          EDGE_INVERTEX, 
                                          EDGE_OUTVERTEX);
        workers[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, 
                                    elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("getInvalidEdgeIDSetPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // collect the invalid edge IDs from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Merged only after every started worker has been joined.
          invalidEdgeIds.addAll(workers[idx].getInvalidEdgeIds());
        }
      }
    }
    catch (InterruptedException | IOException ioe)
    {
      throw new OraclePropertyGraphException(ioe);
    }
    finally
    {
      // close the edge table
      quietlyClose(hTable);
    }
  }

  /**
   * Lower-cased simple class name plus graph name, for example "oraclepropertygraph with name g".
   */
  @Override
  public String toString()
  {
    ms_log.debug("toString: starts");
    return this.getClass().getSimpleName().toLowerCase() + 
          " with name " + getGraphName();
  }

  /**
   * Sums per-batch counts into a long. Batches run one after another, each using up to dop
   * threads.
   */
  @Override
  public long countVertices (int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    long lCountVertices = 0L;
    
    // A non-positive dop is replaced by 4 instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("countVertices: dop cannot be smaller than 1," ,
                   "use default (" + 4 + ")");
      dop = 4;
    }
    
    try
    {
      try
      {
        ms_log.debug("countVertices: get connections array");
        // get connections
        connections = new HConnection[dop];
        
        // Connections are opened once and shared by all batches; the finally block closes them.
        for (int idx = 0; idx < dop; idx++)
        {
          // create and opens an HBase table connection
          Configuration confClone = new Configuration(getConfiguration());
          connections[idx] = HConnectionManager.createConnection(confClone);
        }
        
        if (ms_bDebug)
        {
          ms_log.debug("countVertices: count elements using parallel ", 
                      "execution");
        }
        
        int partitionNum = getVertexTableSplits();
        if (ms_bShowProgress)
          ms_log.debug("countVertices: number of partitions " + partitionNum);
        
        // Count elements in every partition parallel.
        int invokeNum = (int)Math.ceil((double)partitionNum / (double)dop);
        if (ms_bShowProgress)
          ms_log.debug("countVertices: number of invocations " + invokeNum);
        
        for(int i = 0; i < invokeNum; i++)
        {
          if (ms_bShowProgress)
            ms_log.debug("countVertices: invocation " + i);

          int startSplitID = i * dop;
          
          if(i == invokeNum-1)
          {
            // Count the size of the last batch
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug)
              ms_log.debug("countVertices: reduce number of connections to ", 
                           numConns);

            // Passing only numConns connections limits the last batch to the splits that remain.
            HConnection[] cInvokeArray = new HConnection[numConns];
            
            for(int j = 0; j < numConns; j++)
              cInvokeArray[j] = connections[j];
            
            lCountVertices += countVerticesPartitioned(cInvokeArray, 
                                                       startSplitID,
                                                       pl);
          }
          else
          {
            lCountVertices += countVerticesPartitioned(connections, 
                                                       startSplitID,
                                                       pl);
          }            
        }
        
        return lCountVertices;
      }
      catch (Exception e)
      {
        // On any failure the partial count is dropped and the error is rethrown wrapped.
        ms_log.error("countVertices: operation not completed, exception is ", e);
        throw new OraclePropertyGraphException(e);
      }
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(connections);
    }
  }
  
  /****************************************************************************
   * This is a partitioned version of countVertices
   * </p>
   * @param  HConnection[] to use
   * @param  int start split id
   * @param  progress listener
   * @return long count of elements
   ****************************************************************************/
  protected long countVerticesPartitioned(HConnection[] connections, 
                                          int startSplitID,
                                          ProgressListener pl)
  {
    long lCountVertices = 0L;
    HTable hTable = null;
    
    try
    {
      ms_log.debug("countVerticesPartitioned: start, " + 
                   "flush updates before look up");
      // flush any committed updates
      flushUpdates();

      // flush any committed updates
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();

      if (ms_bDebug)
      {
        ms_log.debug("countVerticesPartitioned: #splits per region ", 
                     iSplitsPerReg);
        ms_log.debug("countVerticesPartitioned: scan caching size ", 
                     iCachingSize);
      }
      
      // Both flushes above run before the table is opened, so the scans start only after them.
      hTable = new HTable(m_conf, getVertexTabName());
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // partition the task if more than one region
      int iStartRegion = startSplitID/getNumSplitsPerRegion();
      // With 4 splits per region, startSplitID 8 and iDop 2, regions 2 to 2 are visited.
      int iEndRegion = (startSplitID + iDop)/getNumSplitsPerRegion();
    
      // start key, split 1, split 2, ..., split n
      // start/end key for the first region
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      
      // repeat for each region
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        // partition
        if (idx < iStartRegion)
          continue;
        if (idx > iEndRegion)
          break;
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", 
                        regionsStartKeys[idx]));
          ms_log.debug("countVerticesPartitioned: work on region " + idx + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", 
                        regionsEndKeys[idx]));
        }
        
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
              OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
              OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]),
              getNumSplitsPerRegion());
        
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: found " + baa.length,
                       "splits in this region ");
        }
        
        for (int j = 0; j < (baa.length - 1); j++)
        {
          if (((idx*getNumSplitsPerRegion()) + j) < startSplitID)
            continue;
          // Inclusive, so the boundary at startSplitID + iDop is kept as the stop row of the last
          // range.
          if (((idx*getNumSplitsPerRegion()) + j) > (startSplitID + iDop))
            break;
          if (ms_bDebug)
          {
            ms_log.debug("countVerticesPartitioned: add a split ", 
                         OraclePropertyGraphUtils.byteArrayToStr("split boundary ", 
                         baa[j]));
          }
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }

      } // end repeat for each region
      
      // pad up to iDop, in the last region
      if (iIdxbaScan <= iDop)
      {
        // The last region's end key closes the final range when too few split boundaries remain.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];
        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: padded split ", 
              OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        }
        iIdxbaScan++;
      }
      
      // count vertices in parallel
      Thread[] threads = null;
      OracleCounterWorker[] counters = null;

      byte[][] baa = baScans;

      // count all vertices
      threads = new Thread[baa.length - 1];
      // One slot per possible range; slots for ranges never started stay null.
      counters = new OracleCounterWorker[baa.length - 1];

      // start counting worker threads
      for (int iLoop = 0; iLoop < (iIdxbaScan -1); iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("countVerticesPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("countVerticesPartitioned: split " + iLoop + " ", 
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        
        scan.setStartRow(baStartKey);
        scan.setStopRow(baEndKey);
        
        // Only the vertex family is requested. Rows with no cells in it are not returned, so they
        // are not counted.
        scan.addFamily(ms_baVertexColFamily);

        scan.setCaching(iCachingSize);

        // need to introduce a table clone
        if (ms_bDebug)
          ms_log.debug("countVerticesPartitioned: get table from connection ", iLoop);

        // Each counting thread reads through its own connection's table.
        HTableInterface hTableClone = connections[iLoop].
            getTable(getVertexTabName());
        OracleCounterWorker elementCounterWorker =
            new OracleCounterWorker(hTableClone, scan, iLoop, pl);
        counters[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread(elementCounterWorker, 
                                    elementCounterWorker.getName());
        threads[iLoop].start();
        
        if (ms_bShowProgress)
        {
          ms_log.debug("countVerticesPartitioned: start worker thread " + 
                       iLoop);
        }
      }

      // wait for all threads to finish
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      
      // Add up counts from each thread
      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          // Summed after every join, so each worker's count is final when it is read.
          lCountVertices += counters[idx].getCount();
        }
      }
      return lCountVertices;
    }
    catch (Throwable t)
    {
      // Catches Throwable, unlike the other partitioned methods, so errors as well as exceptions
      // come out wrapped.
      throw new OraclePropertyGraphException("countVerticesPartitioned: ", t);
    }
    finally
    {
      // close the vertex table
      quietlyClose(hTable);
    }
  }

  @Override
  public long countEdges(int dop, ProgressListener pl)
  {
    HConnection[] connections = null;
    long lCountEdges = 0;

    // A non-positive degree of parallelism falls back to 4 connections instead of failing.
    if (dop <= 0)
    {
      ms_log.debug("countEdges: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("countEdges: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        // Each connection is created from its own copy of the graph configuration. All dop
        // connections are reused by every batch and closed in the finally block.
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("countEdges: count elements using parallel ", "execution");
      int partitionNum = getEdgeTableSplits ();
      if (ms_bShowProgress) ms_log.debug("countEdges: number of partitions " + partitionNum);
      // Splits are handled dop at a time. For example, 10 splits with dop 4 give 3 invocations
      // starting at splits 0, 4 and 8. With 0 splits no invocation runs and 0 is returned.
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("countEdges: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("countEdges: invocation " + i);
        int startSplitID = i * dop;
        // The last batch may hold fewer splits than dop (10 - 8 = 2 in the example above), so only
        // the first numConns connections are handed over. The partitioned method sizes its work by
        // the number of connections it receives.
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("countEdges: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lCountEdges += countEdgesPartitioned (cInvokeArray, startSplitID, pl);
        } else {
            lCountEdges += countEdgesPartitioned (connections, startSplitID, pl);
        }
      }
    }
    catch (Exception e)
    {
      ms_log.error("countEdges: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }

    return lCountEdges;
  }

  /**
   * Counts edges in splits startSplitID through startSplitID + connections.length - 1, using one
   * thread per connection. The caller owns and closes the connections.
   */
  protected long countEdgesPartitioned (HConnection[] connections, int startSplitID, ProgressListener pl)
  {
    long lCountEdges = 0;
    HTable hTable = null;

    try
    {
      ms_log.debug("countEdgesPartitioned: start, flush updates before look up");
      // Pending updates and HBase commits are flushed first so the scans see them.
      flushUpdates ();
      flushHbaseCommits ();
      int iSplitsPerReg = getNumSplitsPerRegion ();
      int iCachingSize = getScanCachingSize ();

      if (ms_bDebug)
      {
        ms_log.debug("countEdgesPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("countEdgesPartitioned: scan caching size ", iCachingSize);
      }
      hTable = new HTable (m_conf, getEdgeTabName());

      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();
      // find the start key and end key of this batch
      int iDop = connections.length;
      // Global split i lies in region i / splitsPerRegion. With 4 splits per region, startSplitID
      // 4 and 4 connections, regions 1 and 2 are visited. Region 2 supplies only split 8, as the
      // closing boundary.
      int iStartRegion = startSplitID / getNumSplitsPerRegion ();
      int iEndRegion = (startSplitID + iDop) / getNumSplitsPerRegion ();
      // find the split points
      // find how many splits we need
      // dop + 1, the extra one is for end key
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx >= iStartRegion)
        {
          if (idx > iEndRegion) break;
          if (ms_bDebug)
          {
            ms_log.debug("countEdgesPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
            ms_log.debug("countEdgesPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
          }
          // The result holds this region's boundaries including both endpoints. Only baa.length -
          // 1 of them are taken, because the last one is the region's end key.
          byte[][] baa =  OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
                           OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
                           OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion ());
          if (ms_bDebug) ms_log.debug("countEdgesPartitioned: found " + baa.length, "splits in this region ");
          for (int j = 0; j < baa.length-1; j++)
          {
             // idx * splitsPerRegion + j is the global split number. Boundaries startSplitID
             // through startSplitID + iDop are kept, which is at most iDop + 1 and fits baScans.
             if (idx * getNumSplitsPerRegion () + j < startSplitID)
               continue;
             else if (idx * getNumSplitsPerRegion() + j > startSplitID + iDop)
               break;
             else
             {
               if (ms_bDebug)
                 ms_log.debug("countEdgesPartitioned: add a split ",
                              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
               baScans[iIdxbaScan] = baa[j];
               iIdxbaScan++;
             }
          }
        }
      }
      // A batch that reaches the end of the table collects too few boundaries. For example, 3
      // regions of 4 splits with startSplitID 8 yield only boundaries 8 to 11, so the table's last
      // end key becomes the closing boundary.
      if (iIdxbaScan <= iDop)
      {
        // make sure the last key is included in the scan
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
          ms_log.debug("countEdgesPartitioned: padded split ",
                       OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      // The arrays are sized for iDop ranges, but only iIdxbaScan - 1 threads start. Unused slots
      // stay null and are skipped below.
      Thread[] threads = new Thread[baa.length-1];
      OracleCounterWorker[] counters = new OracleCounterWorker[baa.length-1];
      for (int iLoop=0;iLoop<iIdxbaScan-1;iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        Scan scan = new Scan ();
        // fill up the scan
        if (ms_bDebug)
        {
          ms_log.debug("countEdgesPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("countEdgesPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        scan.setStartRow (baStartKey);
        scan.setStopRow (baEndKey);
        scan.addFamily (ms_baEdgeColFamily);
        scan.setCaching(iCachingSize);
        if (ms_bDebug) ms_log.debug("countEdgesPartitioned: get table from connection ", iLoop);
        // Each worker scans through a table handle from its own connection, so the threads share
        // no HTable.
        HTableInterface hTableClone = connections[iLoop].getTable(getEdgeTabName());
        OracleCounterWorker elementCounterWorker = new OracleCounterWorker (hTableClone, scan, iLoop, pl);
        counters[iLoop] = elementCounterWorker;
        threads[iLoop] = new Thread (elementCounterWorker, elementCounterWorker.getName ());
        threads[iLoop].start ();
        if (ms_bShowProgress) ms_log.debug("countEdgesPartitioned: start worker thread " + iLoop);
      }
      // sync all threads
      for (int idx=0;idx<threads.length;idx++)
      {
        // Joining before reading also makes each worker's result visible to this thread.
        if (threads[idx] != null)
          threads[idx].join();
      }
      // sum up the results
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
          lCountEdges += counters[idx].getCount ();
      }
    }
    catch (Throwable t)
    {
      // Any Throwable, including an interrupted join or a failure while starting workers, is
      // wrapped in OraclePropertyGraphException.
      throw new OraclePropertyGraphException( "countEdgesPartitioned: ", t );
    }
    finally
    {
      // hTable is used only to read region boundaries; the workers' tables come from the
      // connections.
      quietlyClose ( hTable );
    }
    return lCountEdges;
  }

    @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    return getMinElementID (Parameters.getInstance().getDOP (), pl, Vertex.class);
  }

    @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    return getMinElementID (Parameters.getInstance().getDOP (), pl, Edge.class);
  }
  /**
   * Uses the same batching as countEdges, over the vertex or edge table chosen by elementClass.
   * Returns Long.MAX_VALUE when the table has no splits.
   */
  private <T extends Element> long getMinElementID (int dop, ProgressListener pl, Class<T> elementClass)
  {
    HConnection[] connections = null;
    long lMinElementID = Long.MAX_VALUE;

    if (dop <= 0)
    {
      ms_log.debug("getMinElementID: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("getMinElementID: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("getMinElementID: count elements using parallel ", "execution");
      int partitionNum = 0;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        partitionNum = getVertexTableSplits();
      }
      else
      {
        partitionNum = getEdgeTableSplits();
      }
      if (ms_bShowProgress) ms_log.debug("getMinElementID: number of partitions " + partitionNum);
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("getMinElementID: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("getMinElementID: invocation " + i);
        int startSplitID = i * dop;
        long lElementID = Integer.MAX_VALUE;
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("getMinElementID: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lElementID = getMinElementIDPartitioned (cInvokeArray, startSplitID, pl, elementClass);
        } else {
            lElementID = getMinElementIDPartitioned (connections, startSplitID, pl, elementClass);
        }
        // Batch results are merged by keeping the smaller value.
        if (lElementID < lMinElementID)
          lMinElementID = lElementID;
      }
    }
    catch (Exception e)
    {
      ms_log.error("getMinElementID: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }
    return lMinElementID;
  }

  /**
   * Starts from Long.MAX_VALUE so that any worker result replaces it. The value stays unchanged if
   * no worker runs.
   */
  protected <T extends Element> long getMinElementIDPartitioned(HConnection[] connections, int startSplitID,
                                      ProgressListener pl, Class<T> elementClass)
  {
    long lMinElementID = Long.MAX_VALUE;
    HTable hTable = null;
    try
    {
      ms_log.debug("getMinElementIDPartitioned: start, flush updates before look up");
      flushUpdates ();
      flushHbaseCommits ();
      int iSplitsPerReg = getNumSplitsPerRegion ();
      int iCachingSize = getScanCachingSize ();

      if (ms_bDebug)
      {
        ms_log.debug("getMinElementIDPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("getMinElementIDPartitioned: scan caching size ", iCachingSize);
      }
      String tableName = null;
      // The vertex table is used for Vertex and its subtypes; any other element class scans the
      // edge table.
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        tableName = getVertexTabName();
      }
      else
      {
        tableName = getEdgeTabName();
      }
      hTable = new HTable (m_conf, tableName);

      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();
      //
      // find the start key and end key of this batch
      int iDop = connections.length;
      int iStartRegion = startSplitID / getNumSplitsPerRegion ();
      int iEndRegion = (startSplitID + iDop) / getNumSplitsPerRegion ();
      // find the split points
      // find how many splits we need
      // dop + 1, the extra one is for end key
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;
      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx >= iStartRegion)
        {
          if (idx > iEndRegion) break;
          if (ms_bDebug)
          {
            ms_log.debug("getMinElementIDPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
            ms_log.debug("getMinElementIDPartitioned: work on region " + idx + " ",
                      OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
          }
          byte[][] baa =  OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
                           OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
                           OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion ());
          if (ms_bDebug) ms_log.debug("getMinElementIDPartitioned: found " + baa.length, "splits in this region ");
          for (int j = 0; j < baa.length-1; j++)
          {
             if (idx * getNumSplitsPerRegion () + j < startSplitID)
               continue;
             else if (idx * getNumSplitsPerRegion() + j > startSplitID + iDop)
               break;
             else
             {
               if (ms_bDebug)
                 ms_log.debug("getMinElementIDPartitioned: add a split ",
                              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));
               baScans[iIdxbaScan] = baa[j];
               iIdxbaScan++;
             }
          }
        }
      }
      // Pads the closing boundary exactly as countEdgesPartitioned does for a batch at the end of
      // the table.
      if (iIdxbaScan <= iDop)
      {
        // make sure the last key is included in the scan
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length-1];
        if (ms_bDebug)
          ms_log.debug("getMinElementIDPartitioned: padded split ",
                       OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));
        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      Thread[] threads = new Thread[baa.length-1];
      OracleMinIDWorker[] counters = new OracleMinIDWorker[baa.length-1];
      for (int iLoop=0;iLoop<iIdxbaScan-1;iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop+1];

        Scan scan = new Scan ();
        // fill up the scan
        if (ms_bDebug)
        {
          ms_log.debug("getMinElementIDPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getMinElementIDPartitioned: split " + iLoop + " ",
                       OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }
        scan.setStartRow (baStartKey);
        scan.setStopRow (baEndKey);
        // The column family must match the table picked from elementClass above.
        if (Vertex.class.isAssignableFrom(elementClass))
        {
          scan.addFamily (ms_baVertexColFamily);
        }
        else
        {
          scan.addFamily (ms_baEdgeColFamily);
        }
        scan.setCaching(iCachingSize);
        if (ms_bDebug) ms_log.debug("getMinElementIDPartitioned: get table from connection ", iLoop);
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OracleMinIDWorker elementMinIDWorker = new OracleMinIDWorker (hTableClone, scan, iLoop, getSaltSize(), pl);
        counters[iLoop] = elementMinIDWorker;
        threads[iLoop] = new Thread (elementMinIDWorker, elementMinIDWorker.getName ());
        threads[iLoop].start ();
        if (ms_bShowProgress) ms_log.debug("getMinElementIDPartitioned: start worker thread " + iLoop);
      }
      // sync all threads
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
          threads[idx].join();
      }
      // keep the smallest ID found by the workers
      for (int idx=0;idx<threads.length;idx++)
      {
        if (threads[idx] != null)
        {
          long lMinElementIDThr = counters[idx].getMinID ();
          if (lMinElementID > lMinElementIDThr)
            lMinElementID = lMinElementIDThr;
        }
      }
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException( "getMinElementIDPartitioned: ", t );
    }
    finally
    {
      quietlyClose ( hTable );
    }
    return lMinElementID;
  }

    @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    return getMaxElementID (Parameters.getInstance().getDOP (), pl, Vertex.class);
  }

    @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    return getMaxElementID (Parameters.getInstance().getDOP (), pl, Edge.class);
  }
  /**
   * Mirrors getMinElementID but keeps the largest ID. Returns Long.MIN_VALUE when the table has no
   * splits.
   */
  private <T extends Element> long getMaxElementID (int dop, ProgressListener pl, Class<T> elementClass)
  {
    HConnection[] connections = null;
    long lMaxElementID = Long.MIN_VALUE;

    if (dop <= 0)
    {
      ms_log.debug("getMaxElementID: dop cannot be smaller than 1,", "use default (4)");
      dop = 4;
    }

    try {
      ms_log.debug("getMaxElementID: get connections array");
      connections = new HConnection[dop];
      for (int idx = 0; idx < dop; idx++)
      {
        Configuration confClone = new Configuration (getConfiguration());
        connections[idx] = HConnectionManager.createConnection (confClone);
      }
      if (ms_bDebug) ms_log.debug("getMaxElementID: count elements using parallel ", "execution");
      int partitionNum = 0;
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        partitionNum = getVertexTableSplits();
      }
      else
      {
        partitionNum = getEdgeTableSplits();
      }
      if (ms_bShowProgress) ms_log.debug("getMaxElementID: number of partitions " + partitionNum);
      int invokeNum = (int) Math.ceil ((double)partitionNum / (double)dop);
      if (ms_bShowProgress) ms_log.debug("getMaxElementID: number of invocations " + invokeNum);
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress) ms_log.debug("getMaxElementID: invocation " + i);
        int startSplitID = i * dop;
        long lElementID = Integer.MIN_VALUE;
        if (i==invokeNum-1)
        {
            int numConns = partitionNum - startSplitID;
            if (ms_bDebug) ms_log.debug("getMaxElementID: reduce number of connections to ", numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for (int j=0;j<numConns;j++)
            {
                cInvokeArray[j]=connections[j];
            }
            lElementID = getMaxElementIDPartitioned (cInvokeArray, startSplitID, pl, elementClass);
        } else {
            lElementID = getMaxElementIDPartitioned (connections, startSplitID, pl, elementClass);
        }
        // Batch results are merged by keeping the larger value.
        if (lElementID > lMaxElementID)
          lMaxElementID = lElementID;
      }
    }
    catch (Exception e)
    {
      ms_log.error("getMaxElementID: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections (connections);
    }
    return lMaxElementID;
  }

  /**
   * Finds the highest element ID in the vertex or edge table by scanning up to connections.length
   * consecutive splits from iStartSplitID in parallel, one worker thread and one connection per
   * split. Returns Integer.MIN_VALUE when no split is scanned. Any failure is wrapped in an
   * OraclePropertyGraphException.
   */
  protected <T extends Element> long getMaxElementIDPartitioned(
    HConnection[] 	connections,
    int iStartSplitID,
    ProgressListener pl,
    Class<T> elementClass)
  {
    long lMaxElementID = Integer.MIN_VALUE;
    HTable hTable = null;

    try
    {
      ms_log.debug("getMaxElementIDPartitioned: start, flush updates before look up");

      // Pending updates and buffered HBase commits are flushed first so the scan sees every
      // element written so far.
      flushUpdates();
      flushHbaseCommits();

      int iSplitsPerReg = getNumSplitsPerRegion();
      int iCachingSize = getScanCachingSize();
      if (ms_bDebug)
      {
        ms_log.debug("getMaxElementIDPartitioned: #splits per region ", iSplitsPerReg);
        ms_log.debug("getMaxElementIDPartitioned: scan caching size ", iCachingSize);
      }

      String tableName = null;

      if (Vertex.class.isAssignableFrom(elementClass)) 
        tableName = getVertexTabName();
      else
        tableName = getEdgeTabName();

      hTable = new HTable(m_conf, tableName);
      byte[][] regionsStartKeys = hTable.getStartKeys();
      byte[][] regionsEndKeys = hTable.getEndKeys();

      int iDop = connections.length;

      // Add all splits in the range into the split list

      int iStartRegion = iStartSplitID / getNumSplitsPerRegion();
      // Regions that can hold the wanted splits. With 4 splits per region, iStartSplitID 6 and 3
      // connections, regions 6/4 = 1 through 9/4 = 2 are visited.
      int iEndRegion = (iStartSplitID + iDop) / getNumSplitsPerRegion();
      // Holds at most iDop + 1 boundaries, which bound iDop scan ranges.
      byte[][] baScans = new byte[iDop + 1][];
      int iIdxbaScan = 0;

      for (int idx = 0; idx < regionsStartKeys.length; idx++)
      {
        if (idx < iStartRegion) continue;
        if (idx > iEndRegion) break;

        if (ms_bDebug)
        {
          ms_log.debug("getMaxElementIDPartitioned: work on region " + idx + " ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", regionsStartKeys[idx]));
          ms_log.debug("getMaxElementIDPartitioned: work on region " + idx + " ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", regionsEndKeys[idx]));
        }

        // Get region scan boundaries
        byte[][] baa = OraclePropertyGraphUtils.getHexSplitsWithEndpoints(
          OraclePropertyGraphUtils.bytesToHex(regionsStartKeys[idx]),
          OraclePropertyGraphUtils.bytesToHex(regionsEndKeys[idx]), getNumSplitsPerRegion());

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: found " + baa.length, "splits in this region ");

        // Exclude endpoints for each split
        for (int j = 0; j < baa.length - 1; j++)
        {
          // The global split index is idx * splitsPerRegion + j. Only indices iStartSplitID
          // through iStartSplitID + iDop are kept, which is at most iDop + 1 entries and fits
          // baScans.
          if ((idx * getNumSplitsPerRegion() + j) < iStartSplitID) continue;
          if ((idx * getNumSplitsPerRegion() + j) > (iStartSplitID + iDop)) break;
            
          if (ms_bDebug)
            ms_log.debug("getMaxElementIDPartitioned: add a split ",
              OraclePropertyGraphUtils.byteArrayToStr("split boundary ", baa[j]));

          // Add to splits array
          baScans[iIdxbaScan] = baa[j];
          iIdxbaScan++;
        }
      }

      // Pad with the end key of the last region as the final boundary
      if (iIdxbaScan <= iDop)
      {
        // When fewer than iDop + 1 boundaries were collected, the table's last end key closes the
        // final range. That leaves fewer ranges and fewer workers than connections.
        baScans[iIdxbaScan] = regionsEndKeys[regionsEndKeys.length - 1];

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: padded split ",
            OraclePropertyGraphUtils.byteArrayToStr("boundary ", baScans[iIdxbaScan]));

        iIdxbaScan++;
      }

      byte[][] baa = baScans;
      // Sized for iDop workers. Slots past the started workers stay null, so the join and collect
      // loops skip null threads.
      Thread[] threads = new Thread[baa.length - 1];
      OracleMaxIDWorker[] counters=new OracleMaxIDWorker[baa.length - 1];

      // n boundaries give n - 1 ranges, each scanned from baa[iLoop] up to, but not including,
      // baa[iLoop + 1]. Adjacent ranges share a key without overlapping.
      for (int iLoop = 0; iLoop < iIdxbaScan-1; iLoop++)
      {
        byte[] baStartKey = baa[iLoop];
        byte[] baEndKey = baa[iLoop + 1];

        Scan scan = new Scan();

        if (ms_bDebug)
        {
          ms_log.debug("getMaxElementIDPartitioned: split " + iLoop + " ",
            OraclePropertyGraphUtils.byteArrayToStr("start key", baStartKey));
          ms_log.debug("getMaxElementIDPartitioned: split " + iLoop + " ",
            OraclePropertyGraphUtils.byteArrayToStr("end key", baEndKey));
        }

        scan.setStartRow(baStartKey); // Inclusive
        scan.setStopRow(baEndKey); // Exclusive

        if (Vertex.class.isAssignableFrom(elementClass)) 
          scan.addFamily(ms_baVertexColFamily);
        else
          scan.addFamily(ms_baEdgeColFamily);

        scan.setCaching(iCachingSize);

        if (ms_bDebug)
          ms_log.debug("getMaxElementIDPartitioned: get table from connection ", iLoop);

        // Each worker gets its own table handle from its own connection, so worker iLoop needs
        // connections[iLoop].
        HTableInterface hTableClone = connections[iLoop].getTable(tableName);
        OracleMaxIDWorker elementMaxIDWorker = 
	  new OracleMaxIDWorker(hTableClone, scan, iLoop, getSaltSize(), pl); 
        counters[iLoop]=elementMaxIDWorker;
        threads[iLoop] = new Thread(elementMaxIDWorker, elementMaxIDWorker.getName());
        threads[iLoop].start();

        if (ms_bShowProgress)
          ms_log.debug("getMaxElementIDPartitioned: start worker thread " + iLoop);
      }

      // All workers are joined before any result is read, so getMaxID is only called on finished
      // workers.
      for (int idx = 0; idx < threads.length; idx++)
        if (threads[idx] != null)
          threads[idx].join();

      for (int idx = 0; idx < threads.length; idx++)
      {
        if (threads[idx] != null)
        {
          long lMaxElementIDThr = counters[idx].getMaxID();

          if ( lMaxElementID < lMaxElementIDThr)
          {
            lMaxElementID = lMaxElementIDThr;
          }
        }
      }

      return lMaxElementID;
    }
    catch (Throwable t)
    {
      throw new OraclePropertyGraphException("getMaxElementIDPartitioned: ", t); 
    }
    finally
    {
      // hTable is only used to read region keys. It is closed whether or not the scan succeeds.
      quietlyClose(hTable); // Done with it
    }
  }
	      
  /**
   * Clear the edge secondary index table
   * 
   * @throws IOException
   */
  protected synchronized void clearEdgeSecondaryIndexTable()
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("clearEdgeSecondaryIndexTable: started");

    ms_log.debug("clearEdgeSecondaryIndexTable: flush updates");
    flushUpdates();
    ms_log.debug("clearEdgeSecondaryIndexTable: flush hbase commits");
    flushHbaseCommits();

    HBaseAdmin admin = null;

    Compression.Algorithm ca = getCompressionAlgorithm(getCompression());
    DataBlockEncoding dbe = getDataBlockEncoding();

    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("clearEdgeSecondaryIndexTable: clear table");
      clearHBaseTable(admin, getEdgeSndIndexHTable(), "edge secondary index",
        getEdgeSndIndexTabName(), ca, dbe, "e", true, getEdgeSndIndexTableRowKeyLength(),
        getEdgeSndIndexBlockCacheSize(), getEdgeInitialNumRegions(), m_bNumEIRegionsChanged,
        Parameters.getInstance().clearUsingRemoveAll());
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("clearEdgeSecondaryIndexTable: done");
    }
  }

  /**
   * Clear the vertex secondary index table
   * 
   * @throws IOException
   */
  protected synchronized void clearVertexSecondaryIndexTable()
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("clearVertexSecondaryIndexTable: started");

    ms_log.debug("clearVertexSecondaryIndexTable: flush updates");
    flushUpdates();
    ms_log.debug("clearVertexSecondaryIndexTable: flush hbase commits");
    flushHbaseCommits();

    HBaseAdmin admin = null;

    Compression.Algorithm ca = getCompressionAlgorithm(getCompression());
    DataBlockEncoding dbe = getDataBlockEncoding();

    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("clearVertexSecondaryIndexTable: clear table");
      clearHBaseTable(admin, getVertexSndIndexHTable(), "vertex secondary index",
        getVertexSndIndexTabName(), ca, dbe, "v", true, getVertexSndIndexTableRowKeyLength(),
        getVertexSndIndexBlockCacheSize(), getVertexInitialNumRegions(), m_bNumVTRegionsChanged,
        Parameters.getInstance().clearUsingRemoveAll());
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("clearVertexSecondaryIndexTable: done");
    }
  }

  protected void setVertexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getVertexTabName(), readOnly);
  }

  protected void setVertexIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getVertexSndIndexTabName(), readOnly);
  }

  protected void setEdgeTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getEdgeTabName(), readOnly);
  }

  protected void setEdgeIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getEdgeSndIndexTabName(), readOnly);
  }

  protected void setLuceneIndexTableAsReadOnly(boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    setTableAsReadOnly(getLuceneTabName(), readOnly);
  }

  /**
   * Reads the current descriptor and changes only its read-only flag, so the table's other
   * settings are kept by modifyTable.
   */
  protected void setTableAsReadOnly(String tableName, boolean readOnly) 
    throws MasterNotRunningException, IOException
  {
    if (ms_bDebug)
      ms_log.debug("setTableAsReadOnly: started with table ", tableName);

    HBaseAdmin admin = null;
    try
    {
      admin = new HBaseAdmin(m_conf);

      ms_log.debug("setTableAsReadOnly: get table descriptor");
      TableName table = TableName.valueOf(tableName);
      HTableDescriptor tableDesc = admin.getTableDescriptor(table);

      if (ms_bDebug)
        ms_log.debug("setTableAsReadOnly: set read only to ", readOnly);
      tableDesc.setReadOnly(readOnly);
      
      ms_log.debug("setTableAsReadOnly: update table");
      admin.modifyTable(table,tableDesc);
    }
    finally
    {
      if(admin != null)
        admin.close();
      ms_log.debug("setTableAsReadOnly: done");
    }
  }

  /**
   * Rebuild the vertex secondary indexes using the default degree of parallelism
   * from Parameters
   */
  public void rebuildVertexSecondaryIndexTable()
  {
    rebuildVertexSecondaryIndexTable(Parameters.getInstance().getDOP());
  }

  /**
   * Rebuild the vertex secondary indexes
   */
  public void rebuildVertexSecondaryIndexTable(int dop)
  {
    HConnection[] cArray = null;
    OraclePropertyGraph[] opgs = null;
    long processedVertices = 0;
    long totalPutOps=0;
    try
    {
      
      if (dop < 1)
      {
        ms_log.debug("rebuildVertexSecondaryIndexTable: dop less than 1, use 1");
        dop = 1;
      }

      ms_log.debug("rebuildVertexSecondaryIndexTable: flush updates");
      flushUpdates();
      ms_log.debug("rebuildVertexSecondaryIndexTable: flush hbase commits");
      flushHbaseCommits();

      ms_log.debug("rebuildVertexSecondaryIndexTable: set vertex table as read only");
      // The vertex, edge, edge index and Lucene tables are made read-only so their data cannot
      // change while the vertex index is rebuilt. The vertex index table itself stays writable
      // because the workers write to it.
      setVertexTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge table as read only");
      setEdgeTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge index table as read only");
      setEdgeIndexTableAsReadOnly(true);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set lucene table as read only");
      setLuceneIndexTableAsReadOnly(true);

      ms_log.debug("rebuildVertexSecondaryIndexTable: clear secondary index table");
      // The index is emptied before it is refilled, so entries for removed vertices do not survive
      // the rebuild.
      clearVertexSecondaryIndexTable();

      ms_log.debug("rebuildVertexSecondaryIndexTable: get connections array");
      cArray = new HConnection[dop];
      opgs = new OraclePropertyGraph[dop];

      for (int idx = 0; idx < dop; idx++)
      {
        // Each worker gets a copied Configuration, its own connection and its own graph instance,
        // so workers share no client state.
        Configuration conf = new Configuration(getConfiguration());
        cArray[idx] = HConnectionManager.createConnection(conf);
        // We are generating instances of OraclePropertyGraph
        opgs[idx] = OraclePropertyGraph.getInstance(conf, cArray[idx], getGraphName());
      }

      if (ms_bDebug)
        ms_log.debug("rebuildVertexSecondaryIndexTable: get elements using parallel ",
          "execution");

      Iterable<Vertex>[] itElemsArray = null;
      int partitionNum = getVertexTableSplits();
      if (ms_bShowProgress)
        ms_log.info("rebuildVertexSecondaryIndexTable: number of partitions " + partitionNum);

      int iNumConnections = dop;        
        
      // Partitions are processed in rounds of at most dop. With 10 partitions and dop 4 there are
      // 3 rounds, starting at partitions 0, 4 and 8.
      int invokeNum = (int) Math.ceil(((double) partitionNum)/iNumConnections);
      if (ms_bShowProgress)
        ms_log.info("rebuildVertexSecondaryIndexTable: number of invocations " + invokeNum);        
      
      for (int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
          ms_log.info("rebuildVertexSecondaryIndexTable: invocation " + i);

        int size = i*iNumConnections;
        if (i == (invokeNum - 1)) // last one
        {
          // The last round takes only the remaining partitions. In the example that is 10 - 8 = 2,
          // so only the first 2 connections are passed.
          int numConns = partitionNum - size;
          if (ms_bDebug)
            ms_log.debug("rebuildVertexSecondaryIndexTable: reduce number of connections to ", numConns);

          HConnection[] cInvokeArray=new HConnection[numConns]; 
          for(int j=0;j<numConns;j++)
            cInvokeArray[j] = cArray[j];
          itElemsArray = getVerticesPartitioned(cInvokeArray, true, size);
        }
        else
        { 
          itElemsArray = getVerticesPartitioned(cArray, true, size);
        }

        if (ms_bDebug)
          ms_log.debug("rebuildVertexSecondaryIndexTable: generate threads to retrieve elements from iterable array of size " + itElemsArray.length);
        Thread[] threads = new Thread[itElemsArray.length];
        SecondaryIndexWorker[] workers = new SecondaryIndexWorker[itElemsArray.length];

        for (int idx = 0; idx < itElemsArray.length; idx++)
        {
          Iterator<Vertex> itElems = null;

          itElems = itElemsArray[idx].iterator();

          // Worker idx uses opgs[idx], so each round must return no more iterables than dop.
          SecondaryIndexWorker<Vertex> indexWorker = new SecondaryIndexWorker<>(itElems, idx, opgs[idx], Vertex.class);
          threads[idx] = new Thread(indexWorker, indexWorker.getName());
          workers[idx] = indexWorker;
          threads[idx].start();
          if (ms_bShowProgress)
            ms_log.info("rebuildVertexSecondaryIndexTable: start indexer thread " + idx);
        }

        // Every worker in a round is joined before its counts are read and before the next round
        // starts.
        for (int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
          
        for (int idx = 0; idx < workers.length; idx++)
        {
          if (workers[idx] != null)
          {
            processedVertices += workers[idx].getProcessedElements();
            totalPutOps += workers[idx].getTotalPutOps();
          }
        }
      }

      if (ms_bShowProgress)
      {
        ms_log.info("rebuildVertexSecondaryIndexTable: done, processed " + processedVertices);
        ms_log.info("rebuildedgeSecondaryIndexTable: done, total put operations executed " + totalPutOps);
      }

      // This is reached only after every round finishes. Neither catch block runs it.
      ms_log.debug("rebuildVertexSecondaryIndexTable: set vertex table as read write");
      setVertexTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge table as read write");
      setEdgeTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set edge index table as write");
      setEdgeIndexTableAsReadOnly(false);
      ms_log.debug("rebuildVertexSecondaryIndexTable: set lucene table as write");
      setLuceneIndexTableAsReadOnly(false);
    }
    catch (InterruptedException e)
    {
      // An interrupt is logged and the method returns without throwing. Other exceptions are
      // rethrown wrapped.
      ms_log.error("rebuildVertexSecondaryIndexTable: not completed, exception is ", e);
      return;
    }
    catch (Exception e)
    {
      ms_log.error("rebuildVertexSecondaryIndexTable: not completed, exception is ", e);
      e.printStackTrace();
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      // Shut down graph instances
      if (opgs != null)
      {
        for (int idx = 0; idx < opgs.length; idx++)
        {
          OraclePropertyGraphUtilsBase.quietlyShutdown(opgs[idx]);
        }
      }

      // Close connections
      OraclePropertyGraphUtils.quietlyCloseConnections(cArray);
    }
  }

  /**
   * Rebuild the edge secondary indexes using the default degree of parallelism
   * from Parameters
   */
  public void rebuildEdgeSecondaryIndexTable()
  {
    rebuildEdgeSecondaryIndexTable(Parameters.getInstance().getDOP());
  }


  /**
   * Rebuilds the edge secondary index table using parallel queries that read
   * the edges directly from the underlying tables and load them into a
   * secondary index table
   *
   * @param dop
   *          degree of parallelism
   */
  public void rebuildEdgeSecondaryIndexTable(int dop)
  {

    HConnection[] cArray = null;

    OraclePropertyGraph[] opgs = null;

    long processedEdges = 0l;

    long totalPutOps = 0l;

    try
    {

      // dop below 1 is raised to 1; a dop of 0 would make the arrays below empty and divide by
      // zero when counting rounds.
      if (dop < 1)
      {

        ms_log.debug("rebuildEdgeSecondaryIndexTable: dop less than 1, use 1");

        dop = 1;

      }

      // Pending graph updates and HBase commits are flushed first, so the parallel scan sees every
      // edge written so far.
      ms_log.debug("rebuildEdgeSecondaryIndexTable: flush updates");
      // flush updates
      flushUpdates();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: flush hbase commits");
      // flush hbase commits
      flushHbaseCommits();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex table as read only");

      // The source tables stay read only until the rebuild completes, so no edge changes while the
      // index is rebuilt from them.
      setVertexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set edge table as read only");

      setEdgeTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex index table as read only");

      setVertexIndexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set lucene table as read only");

      setLuceneIndexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: clear secondary index table");
      // clear secondary index table
      clearEdgeSecondaryIndexTable();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: get connections array");

      // get array of connections
      cArray = new HConnection[dop];

      opgs = new OraclePropertyGraph[dop];

      for (int idx = 0; idx < dop; idx++)
      {

        // Each connection gets its own copy of the configuration, so the per-thread graph
        // instances do not share one mutable Configuration.
        Configuration conf = new Configuration(this.getConfiguration());

        cArray[idx] = HConnectionManager.createConnection(conf);

        opgs[idx] = getInstance(conf, cArray[idx], this.getGraphName());

      }

      if (ms_bDebug)
        ms_log.debug("rebuildEdgeSecondaryIndexTable: get elements using parallel ", "execution");

      Iterable<Edge>[] itElemsArray = null;

      int partitionNum = getEdgeTableSplits();

      if (ms_bShowProgress)
        ms_log.info("rebuildEdgeSecondaryIndexTable: number of partitions " + partitionNum);

      // find the number of invocations to do
      int iNumConnections = dop;

      // Number of rounds is ceil(partitions / dop). For example, 10 partitions with dop 4 give 3
      // rounds starting at partition offsets 0, 4 and 8; the last round uses only 10 - 8 = 2
      // connections. With 0 partitions there are no rounds.
      int invokeNum = (int) java.lang.Math.ceil((partitionNum / (double) iNumConnections));

      if (ms_bShowProgress)
        ms_log.info("rebuildEdgeSecondaryIndexTable: number of invocations "+invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {

        if (ms_bShowProgress)
          ms_log.info("rebuildEdgeSecondaryIndexTable: invocation "+i);

        // Offset of the first partition this round covers; getEdgesPartitioned receives it so each
        // round reads a different slice of partitions.
        int size = i * iNumConnections;

        if (i == invokeNum - 1)
        {

          // Only the final round can have fewer partitions than connections. numConns is then
          // between 1 and dop, and only the first numConns connections are passed on.
          int numConns = partitionNum - size;

          if (ms_bDebug)
            ms_log.debug("rebuildEdgeSecondaryIndexTable: reduce number of connections to ", numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];

          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = cArray[j];

          // get iterable elements
          itElemsArray = getEdgesPartitioned(cInvokeArray, true, size);

        }
        else
        {

          // get iterable elements
          itElemsArray = getEdgesPartitioned(cArray, true, size);

        }

        if (ms_bDebug)
          ms_log.debug("rebuildEdgeSecondaryIndexTable: generate threads to retrieve elements from iterable array of size "
            + itElemsArray.length);

        Thread[] threads = new Thread[itElemsArray.length];

        SecondaryIndexWorker[] workers = new SecondaryIndexWorker[itElemsArray.length];

        // for each iterable start a thread to iterate over elements and
        // write them to the secondary index table

        for (int idx = 0; idx < itElemsArray.length; idx++)
        {

          Iterator<Edge> itElems = null;

          itElems = itElemsArray[idx].iterator();

          // Worker idx uses graph instance idx, which was created on connection idx, so no two
          // threads share an instance.
          SecondaryIndexWorker<Edge> indexWorker = new SecondaryIndexWorker<>(itElems, idx, opgs[idx],
              Edge.class);

          threads[idx] = new Thread(indexWorker, indexWorker.getName());

          workers[idx] = indexWorker;
          // start the thread
          threads[idx].start();

          if (ms_bShowProgress)
            ms_log.info("rebuildEdgeSecondaryIndexTable: start indexer thread " + idx);

        }

        // join threads
        for (int idx = 0; idx < threads.length; idx++)
        {

          if (threads[idx] != null)
            threads[idx].join();

        }

        // Counters are read only after every thread of the round has been joined, so their final
        // values are visible here.
        for (int idx = 0; idx < workers.length; idx++)
        {

          if (workers[idx] != null)
          {

            // process result
            processedEdges += workers[idx].getProcessedElements();
            totalPutOps += workers[idx].getTotalPutOps();

          }

        }

      }

      if (ms_bShowProgress) {
        ms_log.info("rebuildEdgeSecondaryIndexTable: done, processed " + processedEdges); 
        ms_log.info("rebuildEdgeSecondaryIndexTable: done, total put operations executed " + totalPutOps); 
      }

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex table as read write");

      setVertexTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set edge table as read write");

      setEdgeTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex index table as write");

      setVertexIndexTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set lucene table as write");

      setLuceneIndexTableAsReadOnly(false);

    }
    catch (InterruptedException e)
    {

      // An interrupt ends the rebuild without an exception to the caller; the finally block still
      // shuts down the instances and closes the connections.
      ms_log.error("rebuildEdgeSecondaryIndexTable: not completed, exception is ", e);

      return;
    }
    catch (Exception e)
    {

      ms_log.error("rebuildEdgeSecondaryIndexTable: not completed, exception is ", e);

      e.printStackTrace();

      throw new OraclePropertyGraphException(e);

    }
    finally
    {

      // shut down the graph instances and close the connections

      if (opgs != null)
      {

        // Graph instances are shut down before the connections they were created on are closed.
        for (int idx = 0; idx < opgs.length; idx++)
        {

          OraclePropertyGraphUtilsBase.quietlyShutdown(opgs[idx]);

        }

      }

      OraclePropertyGraphUtils.quietlyCloseConnections(cArray);

    }

  }

  /**
   * Returns all vertices or edges with a given set of ids, fetched by
   * parallel worker threads.
   *
   * @param ids
   *          set of ids
   *
   * @param elementClass
   *          element class to get instances of
   *
   * @param dop
   *          degree of parallelism
   *
   * @return iterable to a collection of vertices or edges
   */
  @Override
  protected Iterable<? extends Element> getElements(Object[] ids, int dop, Class<? extends Element> elementClass) {

    LinkedList<? extends Element> elements = new LinkedList<Element>();

    // no IDs, nothing to return
    if (ids == null)
      return null;

    // A non-positive dop falls back to ms_defaultDOP.
    if (dop <= 0)
      dop = ms_defaultDOP;

    OraclePropertyGraph[] opgs = null;

    HConnection[] conns = null;

    Thread[] threads = null;

    opgs = new OraclePropertyGraph[dop];
    conns = new HConnection[dop];
    threads = new Thread[dop];

    OracleGetElementsByIdsWorker[] opgIdWorkers =
        new OracleGetElementsByIdsWorker[dop];


    // get elements
    for (int idx = 0; idx < dop; idx++) {

      // Every worker receives the same id array together with its own index and the dop.
      opgIdWorkers[idx] =
          new OracleGetElementsByIdsWorker(ids, elementClass, this, idx, dop);

      threads[idx] = new Thread(opgIdWorkers[idx]);

      // start the thread
      threads[idx].start();

    }

    // join threads
    for (int idx = 0; idx < dop; idx++) {

      try {

        // On interrupt this throws, while threads already started keep running.
        threads[idx].join();

      } catch (InterruptedException ex) {

        Message msg =
            new Message("ERR_HIT_INTERRUPT",
                "getElements(final long[] ids, int dop, Class<? extends Element> elementClass)");

        throw new OraclePropertyGraphException(msg.toString(), ex);
      }

    }

    // get the results
    for (int idx = 0; idx < dop; idx++) {

      // Results are concatenated in worker index order.
      for (Element v : opgIdWorkers[idx].getElements()) {

        // The cast follows elementClass; an element of the other kind throws ClassCastException.
        if (Vertex.class.equals(elementClass))
          ((LinkedList<Element>) elements).add((Vertex) v);
        else
          ((LinkedList<Element>) elements).add((Edge) v);

      }

    }

    return elements;

  }

  /**
   * Returns all vertices or edges property with a given set of ids using
   * parallel query
   *
   * @param ids
   *          set of ids
   *
   * @param propertyName
   *          name of the property
   *
   * @param dop
   *          degree of parallelism
   *
   * @return iterable to a collection of key/value pairs
   */
  @Override
  public Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids, String propertyName,
      int dop, Class<? extends Element> elementClass)
  {

    LinkedList<Map.Entry<Object, Object>> elements = new LinkedList<Map.Entry<Object, Object>>();

    // no IDs, nothing to return
    if (ids == null)
      return null;

    // A non-positive dop falls back to ms_defaultDOP; a null id array returns null, not an empty
    // iterable.
    if (dop <= 0)
      dop = ms_defaultDOP;

    Thread[] threads = null;

    threads = new Thread[dop];

    OraclePropertyGraphBase.OracleGetElementsPropertiesWorker[] opgIdWorkers =
        new OraclePropertyGraphBase.OracleGetElementsPropertiesWorker[dop];

    // get elements
    for (int idx = 0; idx < dop; idx++)
    {

      opgIdWorkers[idx] = new OraclePropertyGraphBase.OracleGetElementsPropertiesWorker(ids, propertyName,
          elementClass, this, idx, dop);

      threads[idx] = new Thread(opgIdWorkers[idx]);

      // start the thread
      threads[idx].start();

    }

    // join threads
    for (int idx = 0; idx < dop; idx++)
    {

      try
      {

        threads[idx].join();

      }
      catch (InterruptedException ex)
      {

        Message msg = new Message("ERR_HIT_INTERRUPT",
            "getElementsProperties(final long[] ids, String propertyName, int dop, Class<? extends Element> elementClass)");

        throw new OraclePropertyGraphException(msg.toString(), ex);
      }

    }

    // get the results
    for (int idx = 0; idx < dop; idx++)
    {

      // Results are concatenated in worker index order after all threads have been joined.
      elements.addAll(opgIdWorkers[idx].getElements());

    }

    return elements;

  }

  /*
   * Worker thread used to run counting operation
   */
  static class OracleCounterWorker implements Runnable {

    /**
     * Logger
     */
    static SimpleLog ms_log = SimpleLog.getLog(OracleCounterWorker.class);

    private Scan m_scan = null;

    private HTableInterface m_hTable;

    private long m_lCount = 0l;

    private long m_lPrevTime = System.currentTimeMillis();

    private ProgressListener m_pl = null;

    private int m_workerThread;

    @Override
    public void run() {

      m_lCount = 0;

      try {

        ms_log.debug("run: get result scanner from scan");

        ResultScanner scanner = m_hTable.getScanner(m_scan);

        // Counts rows (Results), not cells.
        for (Result result = scanner.next(); (result != null); result =
                scanner.next()) {

          m_lCount++;

          // Logs once every 100000 rows when progress display is on. m_lPrevTime is shared with
          // the listener report, so each interval runs from whichever report came last.
          if ((m_lCount % 100000 == 0) && ms_bShowProgress) {

            ms_log.info("[" + Thread.currentThread() + "] run: progress to "
                + m_lCount + " in (ms) "
                + (System.currentTimeMillis() - m_lPrevTime));

            m_lPrevTime = System.currentTimeMillis();
          }

          if ((m_pl != null) && m_lCount % m_pl.reportProgressFrequency() == 0) {

            m_pl.progressTo(m_lCount, "[" + Thread.currentThread()
                + "]: run in ("
                + (System.currentTimeMillis() - m_lPrevTime) + " ms)");

            m_lPrevTime = System.currentTimeMillis();

          }

        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);

      } catch (IOException e) {

        // The IOException leaves run unchecked and ends the thread; getCount then returns the
        // partial count.
        throw new OraclePropertyGraphException(e);

      } finally
      {

        // The worker owns the table it was given and always closes it, also on failure.
        OraclePropertyGraph.quietlyClose(m_hTable);

      }

    }

    /**
     * Meaningful only after the thread running this worker has been joined.
     */
    public long getCount() {

      return m_lCount;

    }

    public OracleCounterWorker(HTableInterface hTable, Scan scan, int idx,
        ProgressListener pl) {

      m_scan = scan;

      m_hTable = hTable;

      m_workerThread = idx;

      m_pl = pl;

    }

    public String getName()
    {

      return "OracleCounterWorker" + m_workerThread;

    }

  }

  /*
   * Worker thread used to run name of properties operation
   *
   * Instance variable m_propertyNames will be used if m_buildClassMap is false
   * Instance variable m_propertyNamesMap used if m_buildClassMap is true.
   *
   */
  static class OraclePropertyNamesWorker implements Runnable
  {

    /**
     * Logger
     */
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyNamesWorker.class);

    private Scan m_scan = null;

    private HTableInterface m_hTable;

    private long m_lCount = 0l;

    private Set<String> m_propertyNames = null;

    private Map<String, Class> m_propertyNamesMap = null;

    private boolean m_buildClassMap = false; 

    private long m_lPrevTime = System.currentTimeMillis();

    private ProgressListener m_pl = null;

    private byte m_bPrefix;

    private long m_lStartTime = 0l;

    private long m_lDeadline = 0l;

    private int m_workerThread;

    /**
     * Maps a value's trailing type byte to a Java class by comparing it with the first byte of
     * each TYPE_BADT constant. Any other byte gives null.
     */
    private static Class getClassFromType(byte type)
      {

          if (type == OraclePropertyGraph.TYPE_BADT_STRING[0])
          {

              return String.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_INTEGER[0])
          {

              return Integer.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_FLOAT[0])
          {

              return Float.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_DOUBLE[0])
          {

              return Double.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_DATE[0])
          {

              return java.util.Date.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_BOOL[0])
          {

              return Boolean.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_LONG[0])
          {

              return Long.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SHORT[0])
          {

              return Short.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_BYTE[0])
          {

              return Byte.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_CHAR[0])
          {

              return Character.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SPATIAL[0])
          {
              return oracle.pg.common.SimpleSpatialDataWrapper.class;
          }

          if (type == OraclePropertyGraph.TYPE_BADT_JSON[0])
          {
              return oracle.pg.common.SimpleJsonDataWrapper.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_URI[0])
          {
              return oracle.pg.common.SimpleRdfDataWrapper.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SERI[0])
          {
              return java.io.Serializable.class;
          }
          return null;

      }

    void checkExecutionTimeOut() throws IOException
    {

      long lCurrent = 0l;

      // The deadline applies only when both the start time and the deadline are non-zero; the
      // deadline is an absolute time in epoch milliseconds.
      if (m_lStartTime != 0l && m_lDeadline != 0l)
      {

        lCurrent = System.currentTimeMillis();

        if (ms_log.isDebugEnabled())
        {

          ms_log.debug("checkQueryExecutionTimeOut: called, time out in (ms, negative means due already) = ",
            Long.toString(m_lDeadline - lCurrent));

        }

        // The exception is caught in run, which then returns with the names gathered so far
        // instead of failing.
        if (lCurrent > m_lDeadline) {

          throw new PropertyNamesTimeoutException();

        }

      }

    }

    /**
     * Get property names for element either a vertex or an edge
     */
    @Override
    public void run()
    {

      m_lCount = 0l;

      try
      {

        ms_log.debug("run: get result scanner from scan");

        ResultScanner scanner = m_hTable.getScanner(m_scan);

        // Scanning stops at the first empty Result as well as at the end of the scanner.
        for (Result result = scanner.next(); (result != null && !result.isEmpty());
            result = scanner.next()) {

          // check the execution deadline
          checkExecutionTimeOut();

          List<Cell> lCells = result.listCells();

          for (Cell kv : lCells)
          {

            byte[] baKV = CellUtil.cloneValue(kv);

            byte[] baQualifier = CellUtil.cloneQualifier(kv);

            // An empty qualifier ends the whole scan, not just this row; the finally block still
            // closes the table.
            if (baQualifier == null || baQualifier.length <= 0)
            {


              ms_log.debug("run: null qualifier, no op");

              // stop scanning altogether
              return;

            }

            // if starting byte does not match prefix, exclude
            //
            if (baQualifier[0] != m_bPrefix)
            {

              if (ms_bDebug)
                ms_log.debug("run: empty qualifier, no op ", Bytes.toString(baQualifier));

              continue;

            }

            // now convert to string
            // start with 1
            String szKey =
                Bytes.toString(baQualifier, 1, baQualifier.length - 1);

            // Assumes every stored value ends with a one-byte type tag. A zero-length value makes
            // this index -1 and throws ArrayIndexOutOfBoundsException, which is not caught here.
            Class typeClass = getClassFromType(baKV[kv.getValueLength() - 1]);

            if (!m_buildClassMap)
            {

              // The count grows only when the name was not already in the set, so it counts
              // distinct names, not cells.
              if (m_propertyNames.add(szKey))
              {

                m_lCount++;

              }

            }
            else
            {

              // The first sighting stores the type, which is null for an unknown tag byte. Later
              // sightings merge the new type with the stored one through getCombinedType, and the
              // count stays unchanged.
              if (!m_propertyNamesMap.containsKey(szKey))
              { 

                m_propertyNamesMap.put(szKey, typeClass);

                m_lCount++;

              }
              else 
              {
                m_propertyNamesMap.put(szKey, OraclePropertyGraph.getCombinedType(typeClass, m_propertyNamesMap.get(szKey)));
              }

            }

          }

          // Unlike the counter worker, this logs after every row when progress display is on.
          if (ms_bShowProgress) {

            ms_log.info("[" + Thread.currentThread() + "] run: progress to "
                + m_lCount + " in (ms) "
                + (System.currentTimeMillis() - m_lPrevTime));

            m_lPrevTime = System.currentTimeMillis();

          }

          // m_lCount counts distinct names, not rows. If it sits on a multiple of the frequency,
          // every later row that adds no new name reports again. For example, with frequency 10
          // and the count stuck at 10, every row reports.
          if ((m_pl != null) && m_lCount % m_pl.reportProgressFrequency() == 0) {

            m_pl.progressTo(m_lCount, "[" + Thread.currentThread()
                + "]: run in ("
                + (System.currentTimeMillis() - m_lPrevTime) + " ms)");

            m_lPrevTime = System.currentTimeMillis();

          }

        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);

      } catch (IOException e) {

        // A timeout keeps partial results; an I/O failure is rethrown unchecked.
        throw new OraclePropertyGraphException(e);

      } catch (PropertyNamesTimeoutException pnte)
      {

        ms_log.debug("run: hit PropertyNamesTimeoutException. Stop scanning and return with what has been found.");

      } finally
      {

        OraclePropertyGraph.quietlyClose(m_hTable);

      }

    }

    public long getCount()
    {

      return m_lCount;

    }

    /**
     * Returns the set passed to the constructor. It is filled only when buildClassMap is false.
     */
    public Set<String> getPropertyNames()
    {

      return m_propertyNames;

    }

    /**
     * Returns the map passed to the constructor. It is filled only when buildClassMap is true.
     */
    public Map<String, Class> getPropertyNamesMap()
    {

      return m_propertyNamesMap;

    }

    /**
     *
     * @param hTable
     *          table instance
     * @param scan
     *          scan instance
     * @param idx
     *          worker index
     * @param prefix
     *          prefix byte of the qualifiers to collect
     * @param pl
     *          progress listener, may be null
     * @param propertyNames
     *          set collecting the property names
     * @param propertyNamesMap
     *          map collecting the property names with their types
     * @param buildClassMap
     *          whether to fill propertyNamesMap instead of propertyNames
     * @param lStartTime
     *          query start time (ms)
     * @param lDeadline
     *          execution deadline (ms)
     */
    public OraclePropertyNamesWorker(HTableInterface hTable, Scan scan,
        int idx, byte prefix, ProgressListener pl, Set<String> propertyNames,
        Map<String, Class> propertyNamesMap, boolean buildClassMap, long lStartTime,
        long lDeadline)
    {

      m_scan = scan;

      m_hTable = hTable;

      m_workerThread = idx;

      m_bPrefix = prefix;

      m_pl = pl;

      m_propertyNames = propertyNames;

      m_propertyNamesMap = propertyNamesMap;

      m_buildClassMap = buildClassMap;

      m_lStartTime = lStartTime;

      m_lDeadline = lDeadline;

    }

    public String getName()
    {

      return "OraclePropertyNamesWorker" + m_workerThread;

    }

  }

    /**
     * Scans a table and adds the ID from each row key into the caller's set.
     */
    static class OracleHSVertexIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleHSVertexIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        private long                        m_lCount                            = 0;  
        private Set<Long>                   m_validIds                          = null;
        private ProgressListener            m_pl                                = null;
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run()
        {
            // Reset so a second run does not add to the previous count.
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                    = m_hTable.getScanner(m_scan);
                // Stops at the first null Result, meaning the scanner is exhausted, or at the
                // first empty one.
                for (Result r = rs.next(); ((r != null) && !(r.isEmpty())); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    // Row keys carry a salt prefix of m_iSaltSize bytes, so the 8-byte ID is read
                    // starting after it. With a salt size of 2, a 10-byte key holds the ID in
                    // bytes 2 through 9.
                    long lVID                                       = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if (ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        // The timestamp is reset after each report, so the logged milliseconds
                        // cover the interval since the previous report. Both progress paths share
                        // m_lPrevTime, so each report resets the other's interval too.
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                    // The listener is notified each time the row count reaches a multiple of its
                    // frequency. A frequency of 1000 reports at 1000, 2000 and so on.
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0)) 
                    {
                        m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                    // m_validIds is the caller's set, not a copy, so each ID lands directly in it.
                    // If several workers are given one set, the caller decides whether it
                    // tolerates concurrent adds.
                    m_validIds.add(lVID);
                }
                if (ms_bShowProgress)
                    ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              // run cannot throw checked exceptions, so scan failures leave the thread as an
              // unchecked OraclePropertyGraphException.
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              // The worker owns the table handle it was given. It is closed whether the scan
              // finishes or throws, so the handle cannot be reused after run.
              quietlyClose(m_hTable);
            }
        }

        public long getCount()
        {
          // Holds the number of rows scanned once run has returned.
          return m_lCount;
        }
        
        public Set<Long> getVertexIds()
        {
          return m_validIds;
        }
        
        /**
         * The worker takes over the table handle, which run closes when it ends.
         */
        public OracleHSVertexIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl, Set<Long> validIds)
        {
          m_scan                                              = scan;
          m_hTable                                            = hTable;
          m_workerThread                                      = idx;
          m_iSaltSize                                         = saltSize;
          m_pl                                                = pl;
          m_validIds                                          = validIds;
        }
        
        public String getName()
        {
          return  "OracleHSVertexIDWorker" + m_workerThread;
        }
    }
    
    /**
     * Scans edges and collects the IDs of those whose IN or OUT vertex is absent from the given
     * vertex ID set.
     */
    static class OracleInvalidEdgeIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleInvalidEdgeIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        private long                        m_lCount                            = 0;  
        private Set<Long>                   m_invalidEdgeIds                    = null; 
        private Set<Long>                   m_hsVertexIds                       = null;
        private ProgressListener            m_pl                                = null;
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private int                         m_iSaltSize                         = 0;
        private byte[]                      m_baEdgeColFamily                   = null;
        private byte[]                      m_baEdgeInVertex                    = null;
        private byte[]                      m_baEdgeOutVertex                   = null;
        private int                         m_workerThread;    

        @Override
        public void run()
        {
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                    = m_hTable.getScanner(m_scan);
                for (Result r = rs.next(); ((r != null) && !(r.isEmpty())); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                                       = Bytes.toLong(r.getRow(), m_iSaltSize);
                    ms_log.debug("next: get IN vertex ID from current result");
                    // The endpoint IDs are stored unsalted as 8-byte values in the edge column
                    // family, so they are read from offset 0, unlike the row key.
                    long lIID                                       = Bytes.toLong(r.getValue(m_baEdgeColFamily, m_baEdgeInVertex));
                    ms_log.debug("next: get OUT vertex ID from current result");
                    long lOID                                       = Bytes.toLong(r.getValue(m_baEdgeColFamily, m_baEdgeOutVertex));
                    // An edge counts as invalid when either endpoint is missing from the vertex ID
                    // set. The three branches differ only in their debug message, and each edge is
                    // added at most once.
                    if (!m_hsVertexIds.contains(lIID) && !m_hsVertexIds.contains(lOID)) //both in and out vertex does not exist in hashset
                    {
                        if (ms_bDebug)
                            ms_log.debug("next: invalid IN vertex ID (" + lIID + ") and  OUT vertex ID (" + lOID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    //check if in vertex is valid
                    else if (!m_hsVertexIds.contains(lIID))
                    {   
                        if (ms_bDebug)
                            ms_log.debug("next: invalid IN vertex ID (" + lIID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    //check if out vertex is valid
                    else if (!m_hsVertexIds.contains(lOID))
                    {
                        if (ms_bDebug)
                            ms_log.debug("next: invalid OUT vertex ID (" + lOID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    if (ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime                                  = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0)) 
                    {
                        m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                    ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }

        public long getCount()
        {
          return m_lCount;
        }
        
        public Set<Long> getInvalidEdgeIds()
        {
          return m_invalidEdgeIds;
        }
        
        /**
         * The table handle is closed by run. The two ID sets are the caller's, not copies.
         */
        public OracleInvalidEdgeIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl, Set<Long> invalidEdgeIds, Set<Long> hsVertexIds, byte[] baEdgeColFamily, byte[] baEdgeInVertex, byte[] baEdgeOutVertex)
        {
          m_scan                                              = scan;
          m_hTable                                            = hTable;
          m_workerThread                                      = idx;
          m_iSaltSize                                         = saltSize;
          m_pl                                                = pl;
          m_invalidEdgeIds                                    = invalidEdgeIds;
          m_hsVertexIds                                       = hsVertexIds;
          m_baEdgeColFamily                                   = baEdgeColFamily;
          m_baEdgeInVertex                                    = baEdgeInVertex;
          m_baEdgeOutVertex                                   = baEdgeOutVertex;
        }
        
        public String getName()
        {
          return  "OracleHSVertexIDWorker" + m_workerThread;
        }
    }
  
    
    /**
     * Scans a table and tracks the smallest ID found in the row keys.
     */
    static class OracleMinIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleMinIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        /**
         * Starts at Long.MAX_VALUE so the first row always replaces it. If the scan returns no
         * rows, getMinID still reports Long.MAX_VALUE, and callers must read that as "no
         * elements".
         */
        private long                        m_lMinID                            = Long.MAX_VALUE;
        private long                        m_lCount                            = 0;  
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private ProgressListener            m_pl                                = null;
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run() 
        {
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                        = m_hTable.getScanner(m_scan);
                //iterate through them and find min vid
                for (Result r = rs.next(); (r != null); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                           = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if(lEID < m_lMinID)
                       m_lMinID                         = lEID;
                    // Logging here is throttled to every 100000 rows, whereas the ID-collecting
                    // workers log every row when progress display is on.
                    if (m_lCount % 100000 == 0 && ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0L)) 
                    {
                      m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                      m_lPrevTime = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }
        
        public long getMinID()
        {
          return m_lMinID;
        }
        
        public OracleMinIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl)
        {
          m_scan                    = scan;
          m_hTable                  = hTable;
          m_workerThread            = idx;
          m_iSaltSize               = saltSize;
          m_pl                      = pl;
        }
        
        public String getName()
        {
          return  "OracleMinIDWorker" + m_workerThread;
        }
    }    
    
    /**
     * Scans a table and tracks the largest ID found in the row keys.
     */
    static class OracleMaxIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleMaxIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        /**
         * Starts at Long.MIN_VALUE so the first row always replaces it. If the scan returns no
         * rows, getMaxID still reports Long.MIN_VALUE.
         */
        private long                        m_lMaxID                            = Long.MIN_VALUE;
        private long                        m_lCount                            = 0;  
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private ProgressListener            m_pl                                = null;
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run() {
            m_lCount    = 0;
            try {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                = m_hTable.getScanner(m_scan);
                //iterate through them and find max id
                for (Result r = rs.next(); (r != null); r = rs.next()) {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                                   = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if(lEID > m_lMaxID)
                       m_lMaxID                                 = lEID;
                    if (m_lCount % 100000 == 0 && ms_bShowProgress) {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0L)) {
                      m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                      m_lPrevTime = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }
        
        public long getMaxID()
        {
          return m_lMaxID;
        }
        
        public OracleMaxIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl)
        {
          m_scan                    = scan;
          m_hTable                  = hTable;
          m_workerThread            = idx;
          m_iSaltSize               = saltSize;
          m_pl                      = pl;
        }
        
        public String getName()
        {
          return  "OracleMinIDWorker" + m_workerThread;
        }
    }    
    
    /**
     * Adds or removes one property on each vertex the callback selects, as chosen by the action.
     */
    static class OracleVertexWorker implements Runnable  
    {
      static SimpleLog                      ms_log                              = SimpleLog.getLog(OracleVertexWorker.class);
      private Iterator<Vertex>              m_iterator                          = null;
      private int                           m_workerThread;    
      private long                          m_lPrevTime                         = System.currentTimeMillis();
      private Action                        m_action;
      protected enum                        Action 
                                            {
                                                ADD,
                                                DELETE,
                                            };

      private VertexOpCallback              m_voc;
      private ProgressListener              m_pl;

      @Override
      public void run()
      {
        int lCount = 0;
        while (m_iterator.hasNext())
        {
          // The iterator must yield OracleVertex instances, or this cast throws
          // ClassCastException.
          OracleVertex v = (OracleVertex)m_iterator.next();

          // The callback decides per vertex whether to act. Only vertices it accepts are counted,
          // so lCount is the number modified, not the number visited.
          if (m_voc.needOp(v))
          {
            // Any action other than ADD removes the property named by the callback.
            if (Action.ADD.equals(m_action))
            {
              String szPropertyKey = m_voc.getAttributeKeyName(v);
              Object value         = m_voc.getAttributeKeyValue(v);
              v.setProperty(szPropertyKey, value);
            }
            else
            {
              String szPropertyKey = m_voc.getAttributeKeyName(v);
              v.removeProperty(szPropertyKey);
            }
            lCount++;
          }

          if (lCount % 100000 == 0 && ms_bShowProgress)
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if (m_pl != null && lCount % m_pl.reportProgressFrequency() == 0)
          {
            m_pl.progressTo( lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);

        // A final report after the loop lets the listener see the exact total even when it is not
        // a multiple of the report frequency.
        if (m_pl != null)
        {
          m_pl.progressTo( lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }

      public OracleVertexWorker(Iterator<Vertex> it, int idx, VertexOpCallback voc, Action action,  ProgressListener pl)
      {
          m_iterator                  = it;
          m_workerThread              = idx;
          m_voc                       = voc;
          m_action                    = action;
          m_pl                        = pl;
      }

      public String getName()
      {
          return  "OracleVertexWorker" + m_workerThread;
      }
    }
    
    /**
     * Adds or removes one property on each edge the callback selects, as chosen by the action.
     */
    static class OracleEdgeWorker implements Runnable   
    {
      static SimpleLog                      ms_log                              = SimpleLog.getLog(OracleEdgeWorker . class);
      private Iterator<Edge>                m_iterator                          = null;
      private int                           m_workerThread;    
      private long                          m_lPrevTime                         = System.currentTimeMillis();
      private Action                        m_action;
      protected enum                        Action 
                                            {
                                                ADD,
                                                DELETE,
                                            };

      private EdgeOpCallback                m_eoc;
      private ProgressListener              m_pl;

      @Override
      public void run()
      {
        int lCount = 0;
        while (m_iterator.hasNext())
        {
          // The iterator must yield OracleEdge instances, or this cast throws ClassCastException.
          OracleEdge e = (OracleEdge)m_iterator.next();

          // Only edges accepted by the callback are changed and counted.
          if (m_eoc.needOp(e))
          {
            if (Action.ADD.equals(m_action))
            {
              String szPropertyKey = m_eoc.getAttributeKeyName(e);
              Object value         = m_eoc.getAttributeKeyValue(e);               
              e.setProperty(szPropertyKey, value);
            }
            else
            {
              String szPropertyKey = m_eoc.getAttributeKeyName(e);
              e.removeProperty(szPropertyKey);
            }
            lCount++;
          }

          if (lCount % 100000 == 0 && ms_bShowProgress)
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if (m_pl != null && lCount % m_pl.reportProgressFrequency() == 0)
          {
            m_pl.progressTo(lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);
      }

      public OracleEdgeWorker(Iterator<Edge> it, int idx, EdgeOpCallback eoc, Action action,  ProgressListener pl)
      {
          m_iterator                  = it;
          m_workerThread              = idx;
          m_eoc                       = eoc;
          m_action                    = action;
          m_pl                        = pl;
      }

      public String getName()
      {
          return  "OracleEdgeWorker" + m_workerThread;
      }
    }    
    /**
     * Writes one secondary index put per non-null property of each element, then commits the
     * graph.
     */
    static class SecondaryIndexWorker<T extends Element> implements Runnable 
    {
        static SimpleLog                    ms_log                                = SimpleLog.getLog(SecondaryIndexWorker.class);
        private HTableInterface             m_hTable;
        private Iterator<T>                 m_iterator                            = null;
        private long                        m_lCount                              = 0; 
        private long                        m_lPutOps                             = 0; 
        private long                        m_lPrevTime                           = System.currentTimeMillis();
        private Class<T>                    m_elementClass; 
        private int                         m_workerThread;    
        private OraclePropertyGraph         m_opg;
        
        @Override
        public void run() 
        {
            m_lCount    = 0;
            try
            {
                // A null iterator returns at once, with no puts and no commit.
                if (m_iterator == null)
                {
                    ms_log.debug("run: iterator is null, do nothing");
                    return;
                }
                while(m_iterator.hasNext())
                {
                    T element               = m_iterator.next();
                    // Element IDs must be Long, or this cast throws. The ID becomes 8 big-endian
                    // bytes, and the short bucket ID becomes 2 bytes.
                    byte[] baVI             = Bytes.toBytes((Long)element.getId());
                    short bucketId          = m_opg.getBucketIDForElementID((Long)element.getId());
                    byte[] baBucketId       = Bytes.toBytes(bucketId);
                    Set<String> keys        = element.getPropertyKeys();
                    List<Put> puts          = new ArrayList<Put>();
                    if (keys != null && !keys.isEmpty())
                    {
                        for (String szKey : keys)
                        {
                            Object objVal       = element.getProperty(szKey);
                            byte[] baValue      = m_opg.convertValueToBytes("secondaryIndexWorker:run ", objVal);
                            if (ms_bDebug)
                              ms_log.debug("run: create put operation for Key: ", szKey + " and value: " + objVal);
                            // A null key or null value produces no put for that property.
                            if (szKey == null || objVal == null)
                                continue;
                            Put put            = null;
                            // The index kind is picked from the element class. Anything that is
                            // not a Vertex gets an edge index put.
                            if (Vertex.class.isAssignableFrom(m_elementClass))
                              put              = m_opg.generatePutOperationForVertexSecondaryIndex(szKey, baValue, baVI, baBucketId);
                            else
                              put              = m_opg.generatePutOperationForEdgeSecondaryIndex(szKey, baValue, baVI, baBucketId);
                            puts.add(put);
                            m_lPutOps++;
                            // flush in batches to bound the size of a single put call
                            if (puts.size() > 1000)
                            {
                                // The list flushes once it reaches 1001 puts. An element with 2500
                                // indexed properties is written as 1001 + 1001 + 498.
                                m_hTable.put(puts);
                                puts.clear();
                            }
                        }
                        // The remainder is flushed per element, so a single put call never mixes
                        // properties of two elements.
                        if (puts.size() > 0)
                        {
                            m_hTable.put(puts);
                            puts.clear();
                        }
                    }
                    m_lCount++;
                    if ((m_lCount % 100000) == 0 && ms_bShowProgress)
                    {
                      ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                      m_lPrevTime = System.currentTimeMillis();
                    }    
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
                // The commit runs only after every element has been written. A failure in any put
                // or in the commit is rethrown as OraclePropertyGraphException, and this worker
                // does not close m_hTable.
                m_opg.commit();
            }
            catch (Exception e)
            {
              throw new OraclePropertyGraphException(e);
            }
        }
        
        /**
         * Counts elements visited, including those with no properties and so no puts.
         */
        public long getProcessedElements()
        {
          return m_lCount;
        }
        
        /**
         * Counts the puts generated across all elements, not the number of put calls sent.
         */
        public long getTotalPutOps()
        {
          return m_lPutOps;
        }

        public SecondaryIndexWorker(Iterator<T> iterator, int idx, OraclePropertyGraph opg, Class<T> elementClass)
        {
            m_iterator                      = iterator;
            m_opg                           = opg;
            m_elementClass                  = elementClass;
            // Anything that is not an Edge is written to the vertex secondary index table.
            if (Edge.class.isAssignableFrom(elementClass))
                m_hTable                    = m_opg.getEdgeSndIndexHTable();
            else
                m_hTable                    = m_opg.getVertexSndIndexHTable();
            m_workerThread                  = idx;
        }

        public String getName()
        {
            return  "OracleSndIndexWorker" + m_workerThread;
        }
    }
}
