package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.VertexCache;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pgx.config.PgRdbmsGraphConfig;

/**
 * Represents a property graph stored in an Oracle database.
 * <p>
 * This class provides basic functions to insert, update, delete, or query for
 * vertices or edges.
 *
 * @see OraclePropertyGraph#getInstance(Oracle, String)
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
implements OraclePropertyGraphAnalytics, OracleChangeTracker {

  static SimpleLog ms_log=SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = false;
  
  private String                    m_szGraphName; 

  private Oracle                    m_oracle;

  private CallableStatement         m_csGetInternalID = null;
  
  private OracleCallableStatement   m_csAddEdge = null;
  private OracleCallableStatement   m_csAddEdge2 = null;
  private OracleCallableStatement   m_csAddEdge3 = null;

  private PreparedStatement         m_csDeleteVertex = null;
  private PreparedStatement         m_psDeleteEdge = null;

  // Default DOP to use when creating tables of this property graph
  protected int                     m_iDOP = 4;  

  // Default number of hash partitions to use when creating tables for this property graph
  protected int                     m_iDefaultNumHashPtns = 8;

  // Options string of this property graph
  protected String                  m_szOptions = "";

  //Default tablespace used for all of this property graph objects
  protected String                  m_szTBS = "";

  //Default tablespace set used for partitioned tables of this property graph objects
  protected String                  m_szTBSSet = "";

  // Counts the constructed instances (only while debug logging is enabled)
  static AtomicInteger ms_aiInstances;

  // Graph owner
  private String                    m_szGraphOwner = null;

  /**
   * Constructs a new instance for given {@code Oracle} with the given owner and
   * name. {@code hashPartitionsNum} specifies the hash partitioning number to be
   * used, {@code DOP} specifies the degree of parallelism, {@code tablespace}
   * and {@code tablespaceSet} the tablespace and tablespace set to use, and
   * {@code options} the options of the graph. On a sharding DB a tablespace set
   * is required and shard DDL is enabled for the session.
   * 
   * @param oracle1
   *          Oracle implementation to work with
   * @param szGraphOwner
   *          owner of the property graph
   * @param szGraphName
   *          name of a property graph to work with
   * @param hashPartitionsNum
   *          a partitioning hashing number
   * @param DOP
   *          Degree of parallelism
   * @param tablespace
   *          Override database default tablespace
   * @param tablespaceSet
   *          Tablespace set, required with a sharding DB
   * @param options
   *          options to be used
   * @throws SQLException
   */
  private OraclePropertyGraph(Oracle oracle1,       // Oracle implementation
                              String szGraphOwner, 
                              String szGraphName,    // name of the pg
                              int hashPartitionsNum, // partition number
                              int DOP,               // DOP
                              String tablespace,
                              String tablespaceSet,
                              String options) throws SQLException {
    
    m_oracle = oracle1; 

    m_szGraphOwner = getCheckedGraphOwner(szGraphOwner); 

    Connection conn = m_oracle.getConnection();

    m_szGraphName = Util.getValidatedGraphName(conn, szGraphName);

    if (m_szGraphOwner != null) {
      // enquote it to support mixed cased owner name
      m_szGraphOwner = Util.enquoteNameSQLName(conn, szGraphOwner); 
    }
    m_iDefaultNumHashPtns = hashPartitionsNum;
    m_iDOP = DOP;
    m_szTBS = tablespace;
    m_szTBSSet = tablespaceSet;

    // On a sharding DB the tablespace set is checked before any session change is made.
    // getInstance overloads that pass null for it therefore always fail on a sharding DB.
    if (isShardingDb() && m_szTBSSet == null) {
      throw new oracle.pg.common.OraclePropertyGraphException("Tablespace set cannot be " +
                                             "NULL when using a sharding DB");
    }

    if( isShardingDb() ) {
      // shard DDL has to be enabled for the session on a sharding DB
      ms_log.debug("constructor: a sharding db, make sure to alter session enable shard ddl");
      PreparedStatement ps = null;
      try {
        // The session change is made on the connection returned by getOracle(), which must be the
        // one later used for table creation.
        ps = getOracle().getConnection().prepareStatement("alter session enable shard ddl");
        ps.execute();
      }
      finally {
        if( ps != null) {
          ps.close();
          ps = null;
        }
      }
    } 
    // a null options string is stored as a single blank
    if (options != null)
      m_szOptions = options;
    else
      m_szOptions = " ";

    if (ms_log.isDebugEnabled()) {  
      int iCounter = ms_aiInstances.addAndGet(1);
      ms_log.debug("OraclePropertyGraph: constructor : # [" + iCounter +
                   "] graph name " + szGraphName + " , iHashPartitionsNum " + hashPartitionsNum + 
                   " , iDOP " + DOP + " , szTBS " + tablespace + " , szTBSSet " + tablespaceSet + 
                   " , bShardingDb " + isShardingDb() + 
                   " , szOptions " + options);
    }
    
    // init runs last, after owner, name, partition count, DOP, tablespaces and options are
    // assigned.
    init();
  }
  
  
  // init names, tables, statements, caches and formats.
  private void init() throws SQLException {
    // Names are set up before tables are created and statements prepared. Statements are prepared
    // after the tables exist.
    initTableNames();
    initIndexNames();
    createGraphTables(true, isShardingDb());
    initStatements();
    
    // The caches are created after the statements, once the graph is otherwise set up.
    m_vertexCache = VertexCache.getInstance(this);
    m_edgeCache = EdgeCache.getInstance(this);
    // These two format strings are bound as positions 2 and 3 of every add-edge statement.
    // Changing them changes how numbers and timestamps are rendered as text in the value column.
    setNumberToCharSqlFormatString("TM9");
    setTimeToCharSqlFormatString("SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM");
  }
  
  ////////////////  vertex cache and edge cache   ////////////////////
   private VertexCache  m_vertexCache = null;
    
   private EdgeCache    m_edgeCache   = null; 

   VertexCache           getVertexCache() {
     return m_vertexCache;
   }
   
   EdgeCache             getEdgeCache() {
     return m_edgeCache;
   } 
  
  
  /**
   * 
   * Static Factory Constructor for getting an instance for given {@code
   * oracle.pg.rdbms.Oracle} implemented instance and {@code graphname} property
   * graph.  
   *
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param szGraphName
   *          name of the property graph
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(Oracle oracle,
                                                String szGraphName) throws SQLException {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = 
            new OraclePropertyGraph(oracle, szGraphName);
    return opg;
    
  }
  
  /**
   * Static Factory Constructor for getting an instance for given {@code oracle}
   * implemented instance and {@code graphname} property graph.
   * 
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param szGraphName
   *          name of property graph to work with
   * @param hashPartitionsNum
   *          a hash partitioning number
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(
                                                Oracle oracle,
                                                String szGraphName,
                                                int hashPartitionsNum) throws SQLException {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = 
            new OraclePropertyGraph(oracle, szGraphName, hashPartitionsNum);
    return opg;
  }
  
  /**
   * 
   * Static Factory Constructor for getting an instance for given {@code
   * oracle.pg.rdbms.Oracle} implemented instance and {@code graphname} property
   * graph. No tablespace set is used.
   * 
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param szGraphName
   *          name of property graph to work with
   * @param hashPartitionsNum
   *          a partitioning hashing number
   * @param DOP
   *          Degree of parallelism
   * @param tablespace
   *          Override default tablespace
   * @param options
   *          options to be used
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(Oracle oracle, 
                                                String szGraphName, 
                                                int hashPartitionsNum, 
                                                int DOP, 
                                                String tablespace,
                                                String options) throws SQLException {
    ms_log.debug("getInstance: start");
    // No tablespace set is passed, so this overload throws on a sharding DB.
    OraclePropertyGraph opg = 
            new OraclePropertyGraph(oracle, szGraphName, hashPartitionsNum,
                                    DOP, tablespace, null, options);
    return opg;
  }

  /**
   * 
   * Static Factory Constructor for getting an instance for given {@code
   * oracle.pg.rdbms.Oracle} implemented instance and {@code graphname} property
   * graph.  
   * 
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param szGraphName
   *          name of property graph to work with
   * @param hashPartitionsNum
   *          a partitioning hashing number
   * @param DOP
   *          Degree of parallelism
   * @param tablespace
   *          Override default tablespace
   * @param tablespaceSet
   *          Tablespace that is partitioned. To be used with sharding DB
   * @param options
   *          options to be used
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(Oracle oracle, 
                                                String szGraphName, 
                                                int hashPartitionsNum, 
                                                int DOP, 
                                                String tablespace, 
                                                String tablespaceSet, 
                                                String options) throws SQLException {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg = 
            new OraclePropertyGraph(oracle, szGraphName, hashPartitionsNum,
                                    DOP, tablespace, tablespaceSet, options);
    return opg;
  }

  /**
   * 
   * Static Factory Constructor for getting an instance for given {@code
   * oracle.pg.rdbms.Oracle} implemented instance and {@code graphname} property
   * graph. No tablespace set is used.
   *
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param graphowner
   *          owner of property graph to work with           
   * @param szGraphName
   *          name of property graph to work with
   * @param hashPartitionsNum
   *          a partitioning hashing number
   * @param DOP
   *          Degree of parallelism
   * @param tablespace
   *          Override default tablespace
   * @param options
   *          options to be used
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(Oracle oracle,
                                                String graphowner,
                                                String szGraphName,
                                                int hashPartitionsNum,
                                                int DOP,
                                                String tablespace,
                                                String options) throws SQLException {
    ms_log.debug("getInstance: start");
    // No tablespace set is passed, so this overload throws on a sharding DB.
    OraclePropertyGraph opg =
            new OraclePropertyGraph(oracle, graphowner, szGraphName, hashPartitionsNum,
                                    DOP, tablespace, null, options);
    return opg;
  }

  /**
   *
   * Static Factory Constructor for getting an instance for given {@code
   * oracle.pg.rdbms.Oracle} implemented instance and {@code graphname} property
   * graph.
   *
   * @param oracle
   *          a concrete instance implementing {@code oracle.pg.rdbms.Oracle}
   *          interface
   * @param graphowner
   *          owner of property graph to work with
   * @param szGraphName
   *          name of property graph to work with
   * @param hashPartitionsNum
   *          a partitioning hashing number
   * @param DOP
   *          Degree of parallelism
   * @param tablespace
   *          Override default tablespace
   * @param tablespaceSet
   *          Tablespace that is partitioned. To be used with sharding DB
   * @param options
   *          options to be used
   * @return instance of {@code oracle.pg.rdbms.OraclePropertyGraph}
   * @throws SQLException
   */
  public static OraclePropertyGraph getInstance(Oracle oracle,
                                                String graphowner,
                                                String szGraphName,
                                                int hashPartitionsNum,
                                                int DOP,
                                                String tablespace,
                                                String tablespaceSet,
                                                String options) throws SQLException {
    ms_log.debug("getInstance: start");
    OraclePropertyGraph opg =
            new OraclePropertyGraph(oracle, graphowner, szGraphName, hashPartitionsNum,
                                    DOP, tablespace, tablespaceSet, options);
    return opg;
  }

  public static OraclePropertyGraph getInstance(PgRdbmsGraphConfig config) throws SQLException {
    return new OraclePropertyGraph(config);
  }


  /**
   * VTS and VTE stay null until set and are bound as they are at positions 4 and 5 of each
   * add-edge statement.
   */
  private Date m_dateVTS = null;
  private Date m_dateVTE = null;

  /**
   * sets Valid Time Start date to be used when creating new nodes or relationships.
   *
   * @param dateVTS
   *          Date instance that is to be used as Valid Time Start time
   */

  public void setVTS(Date dateVTS) {
    ms_log.debug("setVTS: start");
    // Affects only elements written after the call.
    m_dateVTS = dateVTS;
  }

  /**
   * 
   * sets Valid Time End date to be used when creating new nodes or relationships.
   *
   * @param dateVTE
   *          Date instance that is to be used as Valid Time End time
   */
  public void setVTE(Date dateVTE) {
    ms_log.debug("setVTE: start");
    m_dateVTE = dateVTE;
  }

  /**
   * 
   * gets Valid Time Start date to be used when creating new nodes or relationships.
   * 
   * @see #setVTS
   * 
   * @return Valid Time Start Date, or null if none was set
   */
  public Date getVTS() {
    return m_dateVTS;
  }

  /**
   * 
   * gets Valid Time End date to be used when creating new nodes or relationships.
   *
   * @see #setVTE
   * 
   * @return Valid Time End Date, or null if none was set
   */
  public Date getVTE() {
    return m_dateVTE;
  }


  /**
   * Add a {@code com.tinkerpop.blueprints.Edge} with given label to the graph.
   * Creates a Java object for the {@code com.tinkerpop.blueprints.Edge} and
   * registers it as updated. An id that is not a long is mapped to an
   * internal id.
   * 
   * @param id
   *          a Object value which should be a long type integer
   * @param outVertex
   *          a {@code com.tinkerpop.blueprints.Vertex} from which the created
   *          edge starts
   * @param inVertex
   *          a {@code com.tinkerpop.blueprints.Vertex} at which the created
   *          edge finishes
   * @param label
   *          a string value of edge label to be associated with the
   *          {@code com.tinkerpop.blueprints.Edge}
   * @return A new {@code com.tinkerpop.blueprints.Edge} instance
   */
  @Override
  public Edge addEdge(Object id, Vertex outVertex, Vertex inVertex, String label) {
    if (ms_log.isDebugEnabled()) {
      if (id == null)
        ms_log.debug("addEdge: start with NULL object");
      else
        ms_log.debug("addEdge: start with object id ", id.toString());
    }
    
    // A transient graph rejects every update before the add counter moves or an id is allocated,
    // so a refused call leaves no trace.
    if (isTransientPropertyGraphInstance()) {
      throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }
    
    // Counts every call, including ones that later fail. Only every 10000th call is logged at info
    // level, for example calls 10000 and 20000.
    m_lCntAddEdge++;
    if (m_lCntAddEdge % 10000 == 0 && ms_log.isInfoEnabled()) {
      ms_log.info("addEdge: m_lCntAddEdge ", Long.toString(m_lCntAddEdge));
    }

    Long lID = null;
    try {
      // A NumberFormatException here means the id is not a long. In that case the id's internal
      // label is resolved to a numeric id in the database. The callable statement takes the label
      // at position 1 and returns the id in out parameter 2.
      lID = getObjectIdIfLongType(id);
    } catch (NumberFormatException nef) {
      try {
        String szEdgeInternal = getEdgeInternalLabel(id);
        m_csGetInternalID.setString(1, szEdgeInternal);
        m_csGetInternalID.registerOutParameter(2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute();
        lID = m_csGetInternalID.getLong(2);
      } catch (SQLException sqle) {
        ms_log.debug("addEdge: SQLException ", sqle);
        // SQL errors surface as an unchecked OraclePropertyGraphException because addEdge cannot
        // throw SQLException.
        throw new oracle.pg.common.OraclePropertyGraphException(sqle);
      }
    }
    OracleEdge e = OracleEdge.getInstance(this, (OracleVertex) outVertex, (OracleVertex) inVertex,
        label, lID);
    
    // The edge is only registered here. This method writes nothing to the edge table itself.
    this.addUpdatedEdgeWithIndices(e);
    
    return e;
  }
  
  
  /*
   * Binds a key/value pair for DML, starting at bind position idx.
   */
  public static void setStmtArgumentForDml(int idx,
                                           PreparedStatement ps, 
                                           String szKey, 
                                           Object objVa1) throws SQLException,IOException{
    
    OraclePropertyGraphUtilsBase.setStmtArgumentForDml(idx, ps, szKey, objVa1);

  }
  
  
  
  /*
   * Add an edge and its key/values into the edge table, updating the
   * automatic indices when requested. With more than 3 K/V it first
   * deletes all rows for the id, then inserts one row per K/V.
   */
  private void addEdgeInternal(OracleEdge e, boolean updateIndices) 
    throws SQLException, IOException {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("addEdgeInternal: start, label ", e.getLabel());
    }
    
    Set<String> setDelKeys = e.getDeletedKeys(); 
    
    // Index maintenance is done only when the edge auto-indexer is enabled, present and not an
    // OracleTextAutoIndex. For a text auto-index this method leaves the indices alone.
    updateIndices = updateIndices && getOracleIndexManager().isEdgeAutoIndexerEnabled() &&
      getOracleIndexManager().getEdgeAutoIndexer() != null && 
      !(getOracleIndexManager().getEdgeAutoIndexer()instanceof OracleTextAutoIndex);
    // remove deleted keys from indices
    if (updateIndices && setDelKeys != null && setDelKeys.size() > 0) {
      Iterator<String> it = setDelKeys.iterator();
      // The loop runs size() times over one iterator, so the set must not change while it runs.
      for (int idx = 0; idx < setDelKeys.size(); idx++) {
        String szKey = it.next();
        ms_log.debug("addVertexInternal: remove K/V property from element in automatic indices");
        getOracleIndexManager().removePropertyFromIndices(szKey, e);
      }
    }
    // update any indices
    Set<String> setAddedKeys = e.getAddedKeys();
    // Added keys are indexed with the value the edge holds now, and only for keys the index
    // manager reports as indexed for edges.
    if (updateIndices && setAddedKeys != null && setAddedKeys.size() > 0) {
      Iterator<String> it = setAddedKeys.iterator();
      for (int idx = 0; idx < setAddedKeys.size(); idx++) {
        String szKey = it.next();
        Object objVal = e.getProperty(szKey);
        if (getOracleIndexManager().containsIndexedKey(szKey, Edge.class) &&
          getOracleIndexManager().getEdgeAutoIndexer() != null) {
          getOracleIndexManager().getEdgeAutoIndexer().put(szKey, objVal, e);
        }
      } 
    }

     
    Set<String> setKeys = e.getPropertyKeys();
    OracleCallableStatement cs = null;
    String szEdgeLabel = e.getLabel();
    // An empty label is stored as OracleEdge.EMPTY_LBL. A null label stays null and is bound as
    // SQL NULL.
    if (szEdgeLabel != null && szEdgeLabel.isEmpty())
      szEdgeLabel = OracleEdge.EMPTY_LBL;
      
    // Zero, one, two and three keys use fixed prepared statements. Any larger count builds a
    // PL/SQL block for this call alone. Every path binds id, number format, time format, VTS, VTE,
    // out-vertex id, in-vertex id and label at positions 1 to 8.
    if( setKeys==null || setKeys.size()==0) {
      // add an edge, no KV with it
     if( ms_bDebug ) ms_log.debug("addEdgeInternal: add an empty Edge ");
      m_csAddEdge.setLong(1, e.getId());
      m_csAddEdge.setString(2, getNumberToCharSqlFormatString());
      m_csAddEdge.setString(3, getTimeToCharSqlFormatString());
      m_csAddEdge.setDate(4, getVTS());
      m_csAddEdge.setDate(5, getVTE());
      m_csAddEdge.setLong(6, e.getOutVertex().getId());
      m_csAddEdge.setLong(7, e.getInVertex().getId());

      if (szEdgeLabel != null)
        m_csAddEdge.setString(8, szEdgeLabel);
      else
        m_csAddEdge.setNull(8,java.sql.Types.VARCHAR);


      // The zero-key case shares m_csAddEdge with the one-key case, so positions 9 to 13 still
      // have to be bound, here with a null key and value.
      setStmtArgumentForDml(9, m_csAddEdge, null, null);

      m_csAddEdge.execute();
    } else if (setKeys.size() == 1) {
      // add an edge 
     if( ms_bDebug ) ms_log.debug("addEdgeInternal: add an Edge with 1 K/V");
      String szKey1 = setKeys.iterator().next();
      Object objVa1 = e.getProperty(szKey1);
      m_csAddEdge.setLong(1, e.getId());
      m_csAddEdge.setString(2, getNumberToCharSqlFormatString());
      m_csAddEdge.setString(3, getTimeToCharSqlFormatString());
      m_csAddEdge.setDate(4, getVTS());
      m_csAddEdge.setDate(5, getVTE());
      m_csAddEdge.setLong(6, e.getOutVertex().getId());
      m_csAddEdge.setLong(7, e.getInVertex().getId());

      if (szEdgeLabel != null)
        m_csAddEdge.setString(8, szEdgeLabel);
      else
        m_csAddEdge.setNull(8,java.sql.Types.VARCHAR);

            
      setStmtArgumentForDml(9, m_csAddEdge, szKey1, objVa1);
   
      m_csAddEdge.execute();
     
    } 
    else if (setKeys.size() == 2) {
      // add an edge 
      Iterator<String> it = setKeys.iterator();
      if( ms_bDebug ) ms_log.debug("addEdgeInternal: add an Edge with 2 K/V");
      String szKey1 = it.next();
      Object objVa1 = e.getProperty(szKey1);
      String szKey2 = it.next();
      Object objVa2 = e.getProperty(szKey2);
      // In the two-key statement the second pair starts at 14 because each pair takes 5 bind
      // positions (9 to 13, then 14 to 18).
      m_csAddEdge2.setLong(1, e.getId());
      m_csAddEdge2.setString(2, getNumberToCharSqlFormatString());
      m_csAddEdge2.setString(3, getTimeToCharSqlFormatString());
      m_csAddEdge2.setDate(4, getVTS());
      m_csAddEdge2.setDate(5, getVTE());
      m_csAddEdge2.setLong(6, e.getOutVertex().getId());
      m_csAddEdge2.setLong(7, e.getInVertex().getId());

      if (szEdgeLabel != null)
        m_csAddEdge2.setString(8, szEdgeLabel);
      else
        m_csAddEdge2.setNull(8,java.sql.Types.VARCHAR);

      setStmtArgumentForDml(9, m_csAddEdge2, szKey1, objVa1);
      setStmtArgumentForDml(14, m_csAddEdge2, szKey2, objVa2);
      
      m_csAddEdge2.execute();
    } else if (setKeys.size() == 3) {
      // add an edge 
     if( ms_bDebug ) ms_log.debug("addEdgeInternal: add an Edge with 3 K/V");
      Iterator<String> it = setKeys.iterator();
      String szKey1 = it.next();
      Object objVa1 = e.getProperty(szKey1);
      String szKey2 = it.next();
      Object objVa2 = e.getProperty(szKey2);
      String szKey3 = it.next();
      Object objVa3 = e.getProperty(szKey3);
      
      // Three pairs start at 9, 14 and 19, covering positions 9 to 23.
      m_csAddEdge3.setLong(1, e.getId());
      m_csAddEdge3.setString(2, getNumberToCharSqlFormatString());
      m_csAddEdge3.setString(3, getTimeToCharSqlFormatString());
      m_csAddEdge3.setDate(4, getVTS());
      m_csAddEdge3.setDate(5, getVTE());
      m_csAddEdge3.setLong(6, e.getOutVertex().getId());
      m_csAddEdge3.setLong(7, e.getInVertex().getId());

      if (szEdgeLabel != null)
        m_csAddEdge3.setString(8, szEdgeLabel);
      else
        m_csAddEdge3.setNull(8,java.sql.Types.VARCHAR);

      setStmtArgumentForDml(9, m_csAddEdge3, szKey1, objVa1);
      setStmtArgumentForDml(14, m_csAddEdge3, szKey2, objVa2);
      setStmtArgumentForDml(19, m_csAddEdge3, szKey3, objVa3);
      m_csAddEdge3.execute();
    
    } else  {
      // add an edge with multiple K/V
      if( ms_bDebug ) ms_log.debug("addEdgeInternal: add an Edge with 3+ K/V");
      // Built text and bind calls must agree. Positions 1 to 8 are fixed, then 5 per key in the
      // order k, t, v, vn, vt. The text is rebuilt and prepared on every call, and its length
      // grows with the key count.
      StringBuilder sb = new StringBuilder();
      sb.append("\n declare s number; df varchar2(3100); nf varchar2(3100); ")
         .append("\n         vts date; vte date; svid number; dvid number; el nvarchar2(3100);")
         .append(" \n         t number; vn number; vs nvarchar2(15000);")
         .append(" \n         k nvarchar2(3100); vt timestamp(6) with time zone; ")
         .append(" \n         v nvarchar2(15000); ")
         .append("\n begin ")
         .append("\n   s := :1; ")
         .append("\n   nf  := :2; ")
         .append("\n   df  := :3; ")
         .append("\n   vts := :4; ")
         .append("\n   vte := :5; ")
         .append("\n   svid := :6; ")
         .append("\n   dvid := :7; ")
         .append("\n   el := :8; ")
         .append("\n   begin ")
         .append("\n     delete from " + getEdgeTabName() + " where eid = s;"); 

         // Pair n (from 0) uses positions 9+5n to 13+5n. With 4 keys the last pair uses 24 to 28.
         int offset = 9;
         for (int idx = 0; idx < setKeys.size(); idx++) {
           sb.append("\n begin ")
             .append("\n   k := :").append(offset++).append("; ")
             .append("\n   t  := :").append(offset++).append("; ")
             .append("\n   v  := :").append(offset++).append("; ")
             .append("\n   vn := :").append(offset++).append("; ")
             .append("\n   vt := :").append(offset++).append("; ")
             .append("\n   case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); ")
             .append("\n        when t in (5) then vs:= to_char(vt, df); ")
             .append("\n        else vs:= v;")
             .append("\n   end case; ")
             .append("\n     insert into ").append(getEdgeTabName())
             .append("(eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) ")
             .append("values(s, svid, dvid, el, nvl(k, ' '), t, vs,") // a null key is inserted as a blank
             .append("\n            vn, vt, vts, vte); ")
             .append("\n   exception ")
             .append("\n     when others then -- need to detect unique key violation ")
             .append("\n       raise; ")
             .append("\n   end;");  
       }
    
      sb.append("\n   end;")
        .append("\n end;");
      // The block text is built before the debug check, so it costs the same whether or not it is
      // logged.
      if( ms_log.isDebugEnabled() ) {
        ms_log.debug("addEdgeInternal: 3+ KV statement ",  sb.toString());
      }
      cs = null;
      try {
        cs = (OracleCallableStatement)m_oracle.getConnection().prepareCall(sb.toString());
        cs.setLong(1, e.getId());
        cs.setString(2, getNumberToCharSqlFormatString());
        cs.setString(3, getTimeToCharSqlFormatString());
        cs.setDate(4, getVTS());
        cs.setDate(5, getVTE());
        cs.setLong(6, e.getOutVertex().getId());
        cs.setLong(7, e.getInVertex().getId());

        if (szEdgeLabel != null)
          cs.setString(8, szEdgeLabel);
        else
          cs.setNull(8,java.sql.Types.VARCHAR);

        // The label and each key and value are sent as national character data, matching the
        // nvarchar2 variables el, k and v in the block.
        cs.setFormOfUse(8, oracle.jdbc.OraclePreparedStatement.FORM_NCHAR);
        offset = 9;
        Iterator<String> it = setKeys.iterator();
        // Binding walks the key set again, so the set must keep its size and order between
        // building the text and binding it.
        for (int idx = 0; idx < setKeys.size(); idx++) {
          String szKey = it.next();
          Object objVal = e.getProperty(szKey);
          cs.setFormOfUse(offset + 0, oracle.jdbc.OraclePreparedStatement.FORM_NCHAR);
          cs.setFormOfUse(offset + 2, oracle.jdbc.OraclePreparedStatement.FORM_NCHAR);
          setStmtArgumentForDml(offset, cs, szKey, objVal);
          // Each pair takes 5 bind positions, the same stride used when the text was built.
          offset = offset + 5; // 5 bind positions for each K/V pair
        }
        cs.execute();
      }
      finally {
        // An error while closing is ignored so it cannot replace an exception thrown by execute.
        try {
           if (cs != null)
              cs.close();
        } catch (SQLException ignore) {}
      }
    }
  }
  
  private long m_lCntAddVertex = 0;
  private long m_lCntAddEdge  =  0;
  /**
   * Add a {@code com.tinkerpop.blueprints.Vertex} to the graph. Creates a Java
   * object for the {@code com.tinkerpop.blueprints.Vertex} and registers it as
   * updated. An id that is not a long is mapped to an internal id.
   * 
   * @param id
   *          a Object value used as the vertex id
   * @return A new {@code com.tinkerpop.blueprints.Vertex} instance
   */
  @Override
  public  Vertex addVertex(Object id) {
    if (ms_log.isDebugEnabled()) { 
      if( id == null)
        ms_log.debug("addVertex: start with null object id ");
      else
        ms_log.debug("addVertex: start with non-null object id ",
              id.toString());
    }
      
    if (isTransientPropertyGraphInstance()) {
      throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
    }
        
    m_lCntAddVertex ++;
    if( m_lCntAddVertex % 10000 == 0 && ms_log.isInfoEnabled() ) {
      ms_log.info("addVertex: m_lCntAddVertex ",  Long.toString(m_lCntAddVertex));
    }

    Long lID = null;
    // A NumberFormatException means the id is not a long. It is then mapped to an internal numeric
    // id in the database, the same way as in addEdge.
    try {
      lID = getObjectIdIfLongType(id);
    } catch (NumberFormatException nfe) {
      // not a long id: get an internal id for this object
      try {
        String szVertexInternal = getVertexInternalLabel(id);
        m_csGetInternalID.setString(1, szVertexInternal);
        m_csGetInternalID.registerOutParameter(2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute();
        lID = m_csGetInternalID.getLong(2);
       } catch (SQLException sqle) {
          ms_log.debug("addVertex: SQLException ",  sqle);
          throw new oracle.pg.common.OraclePropertyGraphException(sqle);
        }
     }
    // The vertex is only registered as updated here. This method writes nothing to the vertex
    // table itself.
    OracleVertex v = OracleVertex.getInstance(this, lID);
    
    this.addUpdatedVertex(v);
    
    return (Vertex) v;
  }

  /*
   * delete the given vertex with the prepared delete statement and
   * remove it from the automatic indices.
   */
  private void removeVertexInternal(OracleVertex v) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("removeVertexInternal: start removing Vertex ", v.getId());
    }
    
    long lID = v.getId();

    // The row delete runs before index removal. If execute throws, the automatic indices are left
    // untouched.
    m_csDeleteVertex.setLong(1, lID);
    m_csDeleteVertex.execute();

    if( ms_bDebug ) ms_log.debug("removeVertex: remove vertex from auto-indices");
    this.getOracleIndexManager().remove(v, false);

  }
  
  /*
   * delete the given edge with the prepared delete statement and
   * remove it from the automatic indices.
   */
  private void removeEdgeInternal(OracleEdge e) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("removeEdgeInternal: start removing Edge ", e.getId());
    }
    
    // The row delete runs before index removal. If execute throws, the automatic indices are left
    // untouched.
    m_psDeleteEdge.setLong(1, e.getId());
    m_psDeleteEdge.execute();
    
    if( ms_bDebug ) ms_log.debug("removeVertex: remove edge from auto-indices");
    this.getOracleIndexManager().remove(e, false);
  }
  
  /**
   * This value is bound as the nf format for every add-edge statement that follows.
   */
  public void setNumberToCharSqlFormatString(String format) {
    m_szNumerToCharSqlFormat = format;
  }
  
  public String getNumberToCharSqlFormatString() {
    return m_szNumerToCharSqlFormat; 
  }
  
  private String m_szNumerToCharSqlFormat; 
  private String m_szTimeToCharSqlFormat; 
  
}
