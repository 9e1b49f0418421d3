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

}
