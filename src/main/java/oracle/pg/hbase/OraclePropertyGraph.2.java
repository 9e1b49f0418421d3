package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.io.IOException;

import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;
import oracle.pgx.config.PgHbaseGraphConfig;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.MasterNotRunningException;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.security.UserGroupInformation;

public class OraclePropertyGraph extends OraclePropertyGraphBase {
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Read once when the class loads; later changes to the log level do not affect the checks that
   * use this flag.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  private HTableInterface m_htiVertex = null;
  private HTableInterface m_htiEdge = null;
  private HTableInterface m_htiLucene = null;
  private HTableInterface m_htiVertexSndIndex = null;
  private HTableInterface m_htiEdgeSndIndex = null;
  private HConnection m_hconn = null;
  private Configuration m_conf = null;
  private VertexCache m_vertexCache = null;
  private EdgeCache m_edgeCache = null;
  private long m_lCntAddVertex = 0;
  private long m_lCntAddEdge = 0;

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
    return getInstance(conf, hconn, szGraphName, "SNAPPY", 4);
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

}
