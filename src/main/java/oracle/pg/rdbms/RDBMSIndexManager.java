/*
 * Persists and reads the text-index metadata of one property graph in a database table, and builds
 * Lucene, SolrCloud or Oracle Text index objects from it. New metadata rows are written and
 * removed through opg_apis PL/SQL procedures. They are read back with SELECTs on the table named
 * by getIndexTabName, using columns such as EIN (index name), ET (entity type), IT (1 automatic, 0
 * manual), K (property key) and SE (engine code). initStatements must build the SQL text before
 * any lookup runs; statements are then prepared lazily, cached in fields and reused until close.
 * On construction, stored vertex and edge auto indexes are rebuilt and their auto indexers
 * enabled.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pg.rdbms.index.lucene.RDBMSLuceneEdgeAutoIndex;
import oracle.pg.rdbms.index.lucene.RDBMSLuceneVertexAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextParameters;
import oracle.pg.rdbms.index.oratext.RDBMSOracleTextEdgeAutoIndex;
import oracle.pg.rdbms.index.oratext.RDBMSOracleTextVertexAutoIndex;
import oracle.pg.rdbms.index.solr.RDBMSSolrEdgeAutoIndex;
import oracle.pg.rdbms.index.solr.RDBMSSolrVertexAutoIndex;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.lucene.LuceneEdgeIndex;
import oracle.pg.text.lucene.LuceneIndex;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.lucene.LuceneParameters;
import oracle.pg.text.lucene.LuceneVertexIndex;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.solr.SolrEdgeIndex;
import oracle.pg.text.solr.SolrIndex;
import oracle.pg.text.solr.SolrParameters;
import oracle.pg.text.solr.SolrVertexIndex;

/**
 * The index caches, their locks, m_opg and the auto-index fields used below (m_vertexIndices,
 * m_edgeIndices, m_vertexAutoIndex, m_edgeAutoIndex) are not declared here and come from
 * OracleIndexManager. This subclass supplies database-backed storage of index metadata and the
 * engine-specific factories that turn stored parameters into index objects.
 */
public class RDBMSIndexManager extends OracleIndexManager implements MesgConsts{
  
  private static SimpleLog ms_log = SimpleLog.getLog(RDBMSIndexManager.class);
  /**
   * Captured once when the class loads, so a later change of the log level does not switch the
   * guarded debug calls below on or off.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Typed view of m_opg. Every statement in this class is prepared on
   * m_opgOracle.getOracle().getConnection(), and the graph owner and name it returns are bound
   * into each insert and delete call.
   */
  private OraclePropertyGraph m_opgOracle;
  /**
   * Read once per instance from the Parameters singleton. When it is true, the four factory
   * methods log at info level which search engine they picked.
   */
  private boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  
  // search engine codes stored in the index metadata table
  private final static int ms_iLuceneIndex = 1;
  /**
   * These codes match the constants bound at position 4 by the insert methods (Lucene 1, Solr 0,
   * Oracle Text 2). getIndexFromResultSet compares the SE column against them, and any code other
   * than 0 or 2 is treated as Lucene.
   */
  private final static int ms_iSolrIndex = 0;
  private final static int ms_iOracleTextIndex = 2;
  
  /**
   * Cached statements, one per SQL text. Each stays null until its getCSFor... accessor first
   * prepares it, and it is re-prepared whenever the accessor finds it closed. closeStatements
   * closes all of them.
   */
  private CallableStatement m_csInsLucene                   = null;
  private CallableStatement m_csInsSolr                     = null;
  private CallableStatement m_csInsOraText                   = null;
  
  private CallableStatement m_csDeleteIdxMetadata           = null;
  private CallableStatement m_csDeleteIdxMetadataWKey       = null;
  
  private CallableStatement m_csContainsIdxKey       = null;
  private CallableStatement m_csExistIndexByName       = null;
  private CallableStatement m_csExistIndexByNameAndET         = null;
  
  private CallableStatement    m_csExistIndicesByETAndIT      = null;
  private CallableStatement    m_csGetIndexByNameETAndIT      = null;
  private CallableStatement    m_csGetIndicesByETAndIT        = null;
  private CallableStatement    m_csGetIndicesByIT             = null;
  private CallableStatement m_csGetAllIndices              = null;
  private CallableStatement m_csGetIndexedKeys             = null;
  private CallableStatement m_csGetIndexByName             = null;
    
  // SQL statements
  private String m_szDeleteIdxMetadata            = null;
  /**
   * SQL text for the cached statements. All of these are null until initStatements assigns them,
   * so no accessor may run before initStatements has completed.
   */
  private String m_szDeleteIdxMetadataWKey        = null;
  private String m_szInsertOraText                = null;
  private String m_szInsertSolr                   = null;
  private String m_szInsertLucene                 = null;
  private String m_szQueryContainsIdxKey          = null;
  private String m_szExistIndexByName             = null;
  private String m_szExistIndexByNameAndET        = null;
  private String m_szExistIndicesByETAndIT        = null;
  private String m_szGetIndexByNameETAndIT        = null;
  private String m_szGetAllIndices                = null;
  private String m_szGetIndicesByETAndIT          = null;
  private String m_szGetIndicesByIT               = null;
  private String m_szGetIndexedKeys               = null;
  private String m_szGetIndexByName               = null;
  
  /**
   * Superclass resources are closed first, then the cached statements. If a method runs after
   * this, its accessor sees isClosed() and prepares a fresh statement on the current connection.
   */
  @Override
  public final void close() {
    super.close();
    closeStatements();
  }
  
  /**
   * Passes all fifteen cached statement fields to OracleElementIteratorImpl.quietlyCloseStmt,
   * including any that were never prepared and are still null.
   */
  private final void closeStatements() {
    OracleElementIteratorImpl.quietlyCloseStmt(m_csInsLucene);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csInsSolr);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csInsOraText);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csDeleteIdxMetadata);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csDeleteIdxMetadataWKey);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csContainsIdxKey);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndexByName);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndexByNameAndET);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csExistIndicesByETAndIT);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexByNameETAndIT);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndicesByETAndIT);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndicesByIT);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexedKeys);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetIndexByName);
    OracleElementIteratorImpl.quietlyCloseStmt(m_csGetAllIndices);
  }
     
  /**
   * The order matters. super(opg) sets m_opg, which is then cast. initStatements must build the
   * SQL before existsAutoIndexInDB and getAutoIndexFromDB query the index table.
   */
  public RDBMSIndexManager(OraclePropertyGraph opg)
  {
    super(opg);
    m_opgOracle = (OraclePropertyGraph) m_opg;
   
    initStatements();
    
    // A vertex auto index is rebuilt only when the table reports one. The indexer is enabled only
    // if getAutoIndexFromDB returns an object; it returns null when no row matches the auto index
    // name with the vertex entity type and IT = 1.
    if (this.existsAutoIndexInDB(Vertex.class)) {
      ms_log.debug("constructor: get existing auto vertex index from DB");
      m_vertexAutoIndex = getAutoIndexFromDB(getVertexAutoIndexName(), Vertex.class);
      if (m_vertexAutoIndex!=null) {
        ms_log.debug("constructor: enable vertex auto index");
        enableVertexAutoIndexer();
      }
    }
    // Same sequence for edges, run after the vertex auto index, so a failure while rebuilding the
    // vertex index stops the constructor before the edge index is touched.
    if (this.existsAutoIndexInDB(Edge.class)) {
      ms_log.debug("constructor: get existing auto edge index from DB");
      m_edgeAutoIndex = getAutoIndexFromDB(getEdgeAutoIndexName(), Edge.class);
      if (m_edgeAutoIndex!=null) {
        ms_log.debug("constructor: enable edge auto index");
        enableEdgeAutoIndexer();
      }
    }
    ms_log.debug("constructor: done");
  }
   
  /**
   * Commits every cached manual vertex index, then every cached manual edge index, each under its
   * own cache lock, and then the vertex and edge auto indexes outside any lock. It does not
   * refresh the caches first; the log line records that refreshing is expected to have happened
   * during the graph commit.
   */
  @Override
  public void commitIndices() {
    if (ms_bDebug)
      ms_log.debug("commitIndices: commit opened indexes");
    ms_log.debug("commitIndices: skip refresh  indices cache, we must have called in opg.commit");
    
    Object cachedIndices[] = null;
    if (ms_bDebug)
      ms_log.debug("commitIndices: get lock for manual vertex indices cache");
    // The lock is taken before the map is read and is released in finally, so an exception thrown
    // by a commit still unlocks the vertex cache.
    m_vertexIndexCacheLock.lock();
    try {
    if ((m_vertexIndices != null) && (!m_vertexIndices.isEmpty())) {
      // The map values are copied to an array, and index.commit() runs on each copied entry while
      // the lock is still held. A null or empty map commits nothing.
      cachedIndices = m_vertexIndices.values().toArray();
      for (Object obj : cachedIndices) {
        @SuppressWarnings("unchecked")
        OracleIndex<Vertex> index = (OracleIndex<Vertex>) obj;
        if (ms_bDebug)
          ms_log.debug("commitIndices: commit index " + index.getIndexName());
        index.commit();
      }
      if (ms_bDebug)
        ms_log.debug("commitIndices: release lock  for manual vertex indices cache");
    }
    } finally {
      m_vertexIndexCacheLock.unlock();
    }
    if (ms_bDebug)
      ms_log.debug("commitIndices: get lock for manual edge indices cache");
    // Edge indices follow the vertex pass, and the two locks are never held together, so this
    // method never waits on one lock while owning the other.
    m_edgeIndexCacheLock.lock();
    try {
    if ((m_edgeIndices != null) && (!m_edgeIndices.isEmpty())) {
      cachedIndices = m_edgeIndices.values().toArray();
      for (Object obj : cachedIndices) {
        @SuppressWarnings("unchecked")
        OracleIndex<Edge> index = (OracleIndex<Edge>) obj;
        if (ms_bDebug)
          ms_log.debug("commitIndices: commit index " + index.getIndexName());
        index.commit();
      }
      if (ms_bDebug)
        ms_log.debug("commitIndices: release lock  for manual edge indices cache");
    }
    } finally {
      m_edgeIndexCacheLock.unlock();
    }
    // The auto indexes are committed only when an auto indexer is present. The null check is made
    // through getVertexAutoIndexer(), while commit is called on the m_vertexAutoIndex field.
    if (getVertexAutoIndexer() != null) {
      if (ms_bDebug)
        ms_log.debug("commitIndices: commit vertex auto index ", m_vertexAutoIndex.getIndexName());
      m_vertexAutoIndex.commit();
    }
    if (getEdgeAutoIndexer() != null) {
      if (ms_bDebug)
        ms_log.debug("commitIndices: commit edge auto index ", m_edgeAutoIndex.getIndexName());
      m_edgeAutoIndex.commit();
    }
    if (ms_bDebug)
      ms_log.debug("commitIndices: done... ");
 
  }
  
  
  /**
   * Builds all SQL text used by the cached statements. The five PL/SQL calls are fixed strings.
   * The SELECTs embed the graph owner and the index table name, which are read through a live
   * connection, so this method throws OraclePropertyGraphException when that connection fails.
   */
  public void initStatements() 
  {
    
    ms_log.debug("initStatements: started");
    
    // Statement to insert metadata into DB table
    m_szInsertOraText =
      "\n begin \n "
      + "opg_apis.add_index_metadata_oratext(:1, :2, :3, :4, :5,  :6, :7, :8, :9, :10, :11, "
      + ":12, :13, :14, :15);\n end;";
    // Each PL/SQL call is an anonymous block with positional binds: 15 for Oracle Text, 12 for
    // Lucene and 14 for SolrCloud. The add...IndexMetadata methods bind exactly those positions,
    // and a bind count that does not match would make execute fail.
    m_szInsertLucene =
      "\n begin \n "
      + "opg_apis.add_index_metadata_lucene(:1, :2, :3, :4, :5,  :6, :7, :8, :9, :10, :11, "
      + ":12);\n end;";
    m_szDeleteIdxMetadata =
      "\n begin \n "
      + "opg_apis.delete_index_metadata(:1, :2, :3);\n end;";
    // The with-key variant adds the property key at position 2, which moves graph owner and graph
    // name to positions 3 and 4. deleteIndexMetadata binds the two variants differently for this
    // reason.
    m_szDeleteIdxMetadataWKey =
      "\n begin \n "
      + "opg_apis.delete_index_metadata_key(:1, :2, :3, :4);\n end;";
    m_szInsertSolr =
      "\n begin \n "
      + "opg_apis.add_index_metadata_solrcloud(:1, :2, :3, :4, :5,  :6, :7, :8, :9, :10, :11, "
      + ":12, :13, :14);\n end;";
    
    Connection conn = null;
    String szCheckedOwner = null;
    String szCheckedIdxTab = null;
    try {
      // The connection is used here only to pass the owner and table names through
      // Util.enquoteNameSQLName before concatenation, because a table identifier cannot be
      // supplied as a ? bind. An SQLException is logged and rethrown unchecked.
      conn = m_opgOracle.getOracle().getConnection();
      szCheckedOwner = Util.enquoteNameSQLName(conn, m_opgOracle.getGraphOwner());
      szCheckedIdxTab = Util.enquoteNameSQLName(conn, this.getIndexTabName());
    }
    catch (SQLException sqle)
    {
      ms_log.debug("initStatements: ", sqle);
      throw new OraclePropertyGraphException(sqle);
    }
    
    // Statement to query key
    m_szQueryContainsIdxKey =
     " select K from " + szCheckedOwner + "." + szCheckedIdxTab
     + " where EIN = ? and K = ? and ET = ?";

    // Statement to check index name exist
    m_szExistIndexByName =
      "select EIN from " + szCheckedOwner + "." + szCheckedIdxTab
      + " where EIN = ? ";
    // Statement to check index name exist
    m_szExistIndexByNameAndET =
        m_szExistIndexByName  + " and ET = ?";

    
   
    // The bind order differs between queries. The exists query below filters ET then IT, while the
    // listing query m_szGetIndicesByETAndIT filters IT then ET, so existsIndexesInDB binds ET at
    // position 1 and getIndicesFromDB binds IT at position 1.
    m_szExistIndicesByETAndIT =
      " select EIN from " + szCheckedOwner + "." + szCheckedIdxTab
      + " where  ET = ? and IT = ? ";
    
    // Statement to get all indices
    m_szGetAllIndices =
      " select * from " + szCheckedOwner + "." + szCheckedIdxTab 
      + " order by EIN ";  

    // Statement to get index by name
    m_szGetIndexByName =
      " select * from " + szCheckedOwner + "." + szCheckedIdxTab 
      + " where EIN = ? ";  

    // Statement to get index by name
    m_szGetIndexByNameETAndIT =
        m_szGetIndexByName + " and  ET = ? and IT = ? order by EIN ";  


    
    // query to get index keys from index metadata table
    m_szGetIndexedKeys =
      " select K from " + szCheckedOwner +
      "." + szCheckedIdxTab + " where EIN = ? ";
      
    
    // query to get index metadata from DB, given a class
    m_szGetIndicesByETAndIT =
      " select * from " + szCheckedOwner +
      "." + szCheckedIdxTab + " where IT = ?  and ET = ?  order by EIN ";
       
    // query to get index metadata from DB, given a class
    m_szGetIndicesByIT =
        " select * from " + szCheckedOwner +
        "." + szCheckedIdxTab + " where IT = ?  order by EIN ";
   
    // ORDER BY EIN in the listing queries keeps all rows of one index next to each other.
    // getAllIndicesFromDB and getIndicesFromDB depend on this when they build one index per run of
    // equal names.
    if (ms_bDebug) {
      ms_log.debug("initStatements: done");
    }

  }
  
  /**
   * Stores the metadata row for an index, choosing the writer by the runtime type of the index:
   * LuceneIndex, then SolrIndex, then OracleTextAutoIndex. A null index is ignored, and an index
   * of any other type writes nothing. A null key means a manual index for Lucene and Solr; Oracle
   * Text rejects it.
   */
  @Override
  protected <T extends Element> void addIndexMetadata(OracleIndex<T> index, String szPropertyKey) {
    
    if (index == null) {
      if (ms_bDebug) {
        ms_log.debug("addKeyIndexMetadata: index is null, do nothing");
      }
      return;
    }
    if (ms_bDebug) {
      ms_log.debug("addKeyIndexMetadata: start with index ", index.getIndexName());
    }
    
    if (index instanceof LuceneIndex) {
      addLuceneIndexMetadata(index, szPropertyKey);
    }
    else if (index instanceof SolrIndex) {
      addSolrIndexMetadata(index, szPropertyKey);
    }
    else if (index instanceof OracleTextAutoIndex) {
      addOracleTextIndexMetadata(index, szPropertyKey);
    }
  }
  
  /**
   * Message objects built from the two error keys. They are turned into exception text by toString
   * when an Oracle Text index is given no key or a key other than "*".
   */
  Message MSG_ERR_ORA_TEXT_ONLY_AUTO = new Message("ERR_ORA_TEXT_ONLY_AUTO");
  Message MSG_ERR_ORA_TEXT_INVALID_KEY = new Message("ERR_ORA_TEXT_INVALID_KEY");
  
  
  /**
   * Writes one Oracle Text metadata row through opg_apis.add_index_metadata_oratext with 15
   * positional binds. Only automatic indexes are accepted, and the index must be an
   * OracleTextAutoIndex because its parameters are obtained through that cast.
   */
  protected <T extends Element> void addOracleTextIndexMetadata(OracleIndex<T> index, 
    String szPropertyKey) {
  
    CallableStatement cs = null;
    try {
    
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: prepare callable statement " + m_szInsertOraText, 
                     " with key " + szPropertyKey + " and index " + index.getIndexName());
      }
      
      // The cached statement is reused across calls. clearParameters drops the binds left by the
      // previous call before the new ones are set.
      cs = getCSForInsOracleText();
      cs.clearParameters();
      
      ((OracleCallableStatement)cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(1, index.getIndexName());
      
      // entity type
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: class name " , index.getIndexClass());
      }
      // The entity type is bound as the integer from getEntityTypeAsInt. getIndexFromResultSet
      // later reads ET 1 as Vertex and any other value as Edge.
      cs.setInt(2, getEntityTypeAsInt(index.getIndexClass()));
      
      // property key
      if (szPropertyKey == null) {
        // A null key throws before execute, after positions 1 and 2 are already bound. No row is
        // written, and the next call clears those binds.
        throw new OraclePropertyGraphException(this.MSG_ERR_ORA_TEXT_ONLY_AUTO.toString());
      }
        
      // Positions 3 and 4 are constants: IT = 1 for automatic and engine code 2, which equals
      // ms_iOracleTextIndex. Binding position 5 before position 4 has no effect on the call, since
      // binds are matched by position.
      cs.setInt(3, 1); // automatic index
        
      ((OracleCallableStatement)cs).setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(5, szPropertyKey);
      cs.setInt(4, 2);  // Oracle Text
      
      // Get the parameters for Oracle Text 
      OracleTextParameters params = ((OracleTextAutoIndex) index).getIndexParameters();
      
      // preferred owner
      String prefOwner = params.getPrefOwner();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set preferred owner to: ", prefOwner);
      }
      ((OracleCallableStatement)cs).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
      // Positions 6 through 13 each carry one OracleTextParameters setting as an NCHAR string.
      // getOracleTextParametersFromResultSet reads eight Oracle Text settings back from columns
      // PO, DS, FIL, STR, WL, SL, LXR and OPTS, skipping any that are null.
      cs.setString(6, prefOwner);
      
      // datastore
      String dataStore = params.getDatastore();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set data store ", dataStore);
      }
      ((OracleCallableStatement)cs).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(7, dataStore);
      
      // filter
      String filter = params.getFilter();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set preferred filter ", filter);
      }
      ((OracleCallableStatement)cs).setFormOfUse(8, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(8, filter);
      
      // storage
      String storage = params.getStorage();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set storage ", storage);
      }
      ((OracleCallableStatement)cs).setFormOfUse(9, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(9, storage);
      
      // word list
      String wordList = params.getWordList();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set word list ", wordList);
      }
      ((OracleCallableStatement)cs).setFormOfUse(10, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(10, wordList);
      
      // stop list
      String stopList = params.getStopList();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set stop list ", stopList);
      }
      ((OracleCallableStatement)cs).setFormOfUse(11, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(11, stopList);
      
      // lexer list
      String lexer = params.getLexerList();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set lexer list ", lexer);
      }
      ((OracleCallableStatement)cs).setFormOfUse(12, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(12, lexer);
      
      // Options
      String options = params.getOptions();
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: set options ", options);
      }
      ((OracleCallableStatement)cs).setFormOfUse(13, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(13, options);
      
      // graph owner and name
      ((OracleCallableStatement)cs).setFormOfUse(14, OraclePreparedStatement.FORM_NCHAR);
      // Graph owner and graph name always take the last two positions in every insert call,
      // scoping the metadata row to this graph.
      cs.setString(14, m_opgOracle.getGraphOwner());
      ((OracleCallableStatement)cs).setFormOfUse(15, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(15, m_opgOracle.getGraphName());

      cs.execute();
      
    }
    catch (SQLException e)
    {
      if (ms_log.isErrorEnabled())
        ms_log.error("addOracleTextIndexMetada: index metadata cannot be stored, Exception is ", e);
      // On an SQL failure the cached statement is closed, so the accessor's isClosed check
      // prepares a new one on the next call. The SQLException is rethrown wrapped in the unchecked
      // OraclePropertyGraphException.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) {
        ms_log.debug("addOracleTextIndexMetada: done.......");
      }
    }
    
  }
  
  /**
   * Lazy accessor used by every cached statement: it prepares the call on the current connection
   * when the field is null or closed and otherwise returns the same object. A preparation failure
   * is rethrown as OraclePropertyGraphException.
   */
  private CallableStatement getCSForInsOracleText() {
    try {
      if ((m_csInsOraText == null) || m_csInsOraText.isClosed()) {
        m_csInsOraText=
          m_opgOracle.getOracle().getConnection().prepareCall(m_szInsertOraText);
      }
      return m_csInsOraText;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  
  /**
   * Same lazy-preparation pattern for the Lucene insert call.
   */
  private CallableStatement getCSForInsLucene() {
    try {
      if ((m_csInsLucene == null) || m_csInsLucene.isClosed()) {
        m_csInsLucene=
          m_opgOracle.getOracle().getConnection().prepareCall(m_szInsertLucene);
      }
      return m_csInsLucene;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Same lazy-preparation pattern for the SolrCloud insert call.
   */
  private CallableStatement getCSForInsSolr() {
    try {
      if ((m_csInsSolr == null) || m_csInsSolr.isClosed()) {
        m_csInsSolr=
          m_opgOracle.getOracle().getConnection().prepareCall(m_szInsertSolr);
      }
      return m_csInsSolr;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  
 
  
  /**
   * Writes one Lucene metadata row through opg_apis.add_index_metadata_lucene with 12 positional
   * binds. The cast to LuceneIndex happens before the try block, so a wrong index type fails with
   * ClassCastException rather than OraclePropertyGraphException; addIndexMetadata only passes
   * LuceneIndex instances here.
   */
  protected <T extends Element> void addLuceneIndexMetadata(OracleIndex<T> index, String szPropertyKey) {
    
    CallableStatement cs = null;
    LuceneParameters parameters = ((LuceneIndex) index).getIndexParameters();
    try {
      
      cs = getCSForInsLucene();
      cs.clearParameters();
      
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: prepare callable statement " + m_szInsertLucene, 
                     " with key " + szPropertyKey + " and index " + index.getIndexName());
      }
      
      ((OracleCallableStatement)cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(1, index.getIndexName());
      
      // entity type
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: class name " , index.getIndexClass());
      }
      cs.setInt(2, getEntityTypeAsInt(index.getIndexClass()));
      
      // property key
      if (null != szPropertyKey) {
        // IT records whether a key was given. For example, key "name" binds IT = 1 and K = "name",
        // while a null key binds IT = 0 and K = " " (one space), a placeholder that getIndexedKeys
        // later returns like any other key.
        cs.setInt(3, 1); // automatic index
      }
      else {
        cs.setInt(3, 0);  // manual index
        szPropertyKey = " ";
      }
      
      // Engine code 1 equals ms_iLuceneIndex, which getIndexFromResultSet relies on to route the
      // row to getLuceneParametersFromResultSet.
      cs.setInt(4, 1); // for Lucene
      
      // directory type
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: directory type " , parameters.getDirectoryType());
      }
      // The directory type enum is stored as an integer from
      // LuceneIndexParameters.getDirectoryTypeAsInt. getLuceneParametersFromResultSet turns the DT
      // column back into the enum with getDirectoryType(int).
      cs.setInt(5, LuceneIndexParameters.getDirectoryTypeAsInt(parameters.getDirectoryType()));
      
      // location
      if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY.equals(parameters.getDirectoryType())) {
        if (ms_bDebug) {
          ms_log.debug("addIndexMetadata: location " , parameters.getLocationsAsString());
        }
        ((OracleCallableStatement)cs).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
        // Both branches bind getLocationsAsString() at position 6 in NCHAR form, whatever the
        // directory type. The LOC column is parsed back with LuceneIndexParameters.parseLocation.
        cs.setString(6, parameters.getLocationsAsString());
      }
      else {
        if (ms_bDebug) {
          ms_log.debug("addIndexMetadata: location " , parameters.getLocationsAsString());
        }
        ((OracleCallableStatement)cs).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(6, parameters.getLocationsAsString());
      }
           
      ((OracleCallableStatement)cs).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(7, szPropertyKey);
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: number of directories " , parameters.getNumSubDirs());
      }
      cs.setInt(8, parameters.getNumSubDirs());
      
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: Lucene version " , parameters.getVersion());
      }
      ((OracleCallableStatement)cs).setFormOfUse(9, OraclePreparedStatement.FORM_NCHAR);
      // The Lucene version is stored as its toString() text and restored with
      // LuceneIndexParameters.getVersion from the VERSION column.
      cs.setString(9, parameters.getVersion().toString());
      
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: use datatypes " , parameters.useDatatypes());
      }
      // The boolean is stored as 1 or 0. It is read back from USEDT through
      // LuceneIndexParameters.useDatatypes(int) into the "values-as-strings" parameter.
      if (parameters.useDatatypes()) {
        cs.setInt(10, 1);
      }
      else {
        cs.setInt(10, 0);
      }
      
      ((OracleCallableStatement)cs).setFormOfUse(11, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(11, m_opgOracle.getGraphOwner());
      ((OracleCallableStatement)cs).setFormOfUse(12, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(12, m_opgOracle.getGraphName());
      
      cs.execute();
      
    }
    catch (SQLException e)
    {
      if (ms_log.isErrorEnabled())
        ms_log.error("addIndexMetadata: index metadata cannot be stored, Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: done.......");
      }
    }
    
  }
  
  /**
   * Writes one SolrCloud metadata row through opg_apis.add_index_metadata_solrcloud with 14
   * positional binds. It follows the Lucene writer's layout for positions 1 to 4 and for the IT
   * and key rule, with engine code 0, which equals ms_iSolrIndex.
   */
  protected <T extends Element> void addSolrIndexMetadata(OracleIndex<T> index, String szPropertyKey) {

    
    CallableStatement cs = null;
    SolrParameters parameters = ((SolrIndex) index).getIndexParameters();
    try {
      
      cs = getCSForInsSolr();
      cs.clearParameters();
      
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: prepare callable statement " + m_szInsertSolr, 
                     " with key " + szPropertyKey + " and index " + index.getIndexName());
      }
      
      ((OracleCallableStatement)cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(1, index.getIndexName());
      
      // entity type
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: class name " , index.getIndexClass());
      }
      cs.setInt(2, getEntityTypeAsInt(index.getIndexClass()));
      
      // property key
      if (null != szPropertyKey) {
        cs.setInt(3, 1);
      }
      else {
        cs.setInt(3, 0);
        szPropertyKey = " ";
      }
      cs.setInt(4, 0); // for Solr
      
      // config name
      String configName = parameters.getConfigName();
      ((OracleCallableStatement)cs).setFormOfUse(5, OraclePreparedStatement.FORM_NCHAR);
      // Positions 5 to 7 are NCHAR strings: configuration name, server URL and node set. Positions
      // 8 to 11 are integers: ZooKeeper timeout, shard count, replication factor and maximum
      // shards per node. The key follows at 12 and the graph owner and name at 13 and 14.
      cs.setString(5, configName);

      // Solr server URL
      String solrServerUrl = parameters.getSolrServerUrl();
      ((OracleCallableStatement)cs).setFormOfUse(6, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(6, solrServerUrl);
      
      // node set
      String solrAdminUrl = parameters.getSolrNodeSet();
      ((OracleCallableStatement)cs).setFormOfUse(7, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(7, solrAdminUrl);
           
      // timeout
      int zkTimeout = parameters.getZkTimeout();
      cs.setInt(8, zkTimeout);

      // number of shards
      int numShards = parameters.getNumShards();
      cs.setInt(9, numShards);

      // replication factor
      int replicationFactor = parameters.getReplicationFactor();
      cs.setInt(10, replicationFactor);

      // maximum shards per node
      int maxShardsPerNode = parameters.getMaxShardsPerNode();
      cs.setInt(11, maxShardsPerNode);
      
      ((OracleCallableStatement)cs).setFormOfUse(12, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(12, szPropertyKey);
      
      ((OracleCallableStatement)cs).setFormOfUse(13, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(13, m_opgOracle.getGraphOwner());
      ((OracleCallableStatement)cs).setFormOfUse(14, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(14, m_opgOracle.getGraphName());
      
      cs.execute();
      
    }
    catch (SQLException e)
    {
      if (ms_log.isErrorEnabled())
        ms_log.error("addIndexMetadata: index metadata cannot be stored, Exception is ", e);
      // As in the other writers, a failure closes the cached statement so the next call prepares
      // it again, and the error is rethrown unchecked.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) {
        ms_log.debug("addIndexMetadata: done.......");
      }
    }

  }
  
 
  /**
   * Brings every open index up to date for changes between two SCNs (system change numbers). The
   * cache is refreshed first, each manual vertex and edge index is refreshed, both map references
   * are then set to null, and finally the auto indexes are refreshed when their indexers are
   * present.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void refreshIndices(long lStartSCN, long lEndSCN) {
    if (ms_bDebug) {
      ms_log.debug("autoRefreshIndices: auto refresh opened indexes");
    }

    refreshIndicesCache();
    
    Iterator<OracleIndex<Vertex>> indices;
    OracleIndex<Vertex> index;
    if (ms_bDebug)
      ms_log.debug("autoRefreshIndices: vertex indices opened, auto-refresh them");
    
    // Every non-null vertex index is refreshed with the same SCN range. The raw cast reaches
    // refreshIndex through the untyped OracleIndex.
    indices = m_vertexIndices.values().iterator();
    while (indices.hasNext()) {
      index = indices.next();
      if (index != null) {
        if (ms_bDebug)
          ms_log.debug("autoRefreshIndices: auto-refresh index ", index.getIndexName());
        ((OracleIndex) index).refreshIndex(lStartSCN, lEndSCN);
      }
    }
    // The vertex map is set to null once all its indices are refreshed. The edge map gets the same
    // treatment below, but only when it is not already null.
    m_vertexIndices = null;
    
    if (m_edgeIndices != null) {
      if (ms_bDebug)
        ms_log.debug("autoRefreshIndices: edge indices opened, auto-refresh them");
      Iterator<OracleIndex<Edge>> indices1 = m_edgeIndices.values().iterator();
      while (indices1.hasNext()) {
        index = (OracleIndex) indices1.next();
        if (index != null) {
          if (ms_bDebug)
            ms_log.debug("autoRefreshIndices: auto-refresh index ", index.getIndexName());
          index.refreshIndex(lStartSCN, lEndSCN);
        }
      }
      m_edgeIndices = null;
    }
    
    // Auto indexes are refreshed last, each only when its indexer is enabled. The calls go to the
    // m_vertexAutoIndex and m_edgeAutoIndex fields.
    if (getVertexAutoIndexer() != null) {
      if (ms_bDebug)
        ms_log.debug("autoRefreshIndices: auto-refresh vertex auto index " + m_vertexAutoIndex.getIndexName());
      m_vertexAutoIndex.refreshIndex(lStartSCN, lEndSCN);
    }
    if (getEdgeAutoIndexer() != null) {
      if (ms_bDebug)
        ms_log.debug("autoRefreshIndices: auto-refresh auto index " + m_edgeAutoIndex.getIndexName());
      m_edgeAutoIndex.refreshIndex(lStartSCN, lEndSCN);

    }
    
  }
  
 
  /**
   * Same lazy-preparation pattern for the key lookup query.
   */
  private CallableStatement getCSForContainsIdxKey() {
    try {
      if ((m_csContainsIdxKey == null) || m_csContainsIdxKey.isClosed()) {
        m_csContainsIdxKey =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szQueryContainsIdxKey);
      }
      return m_csContainsIdxKey;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Returns true when at least one metadata row matches the index name, the property key and the
   * entity type of indexClass. For example, ("age", vertex auto index name, Vertex.class) is true
   * only if a row with K = 'age' was stored for that name and vertex type.
   */
  @Override
  public <T extends Element> boolean containsIndexedKeyFromDB(String szPropertyKey, 
    String indexName, Class<T> indexClass) {
    ResultSet rs = null;
    CallableStatement stmt = null;

    try {
      if (ms_bDebug) {
        ms_log.debug("containsIndexedKey: prepare callable statement for query ", 
          m_szQueryContainsIdxKey + " for auto index " + indexName + " and key "
                     + szPropertyKey);
      }
      
      stmt = getCSForContainsIdxKey();
      stmt.clearParameters();
      ((OraclePreparedStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(1, indexName);
      ((OraclePreparedStatement)stmt).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(2, szPropertyKey);
      stmt.setInt(3, getEntityTypeAsInt(indexClass));
      rs= stmt.executeQuery();
 
      if ((rs != null) && rs.next()) {
        if (ms_bDebug)
          ms_log.debug("containsIndexedKey: key used in this auto index");
        return true;
      }
      if (ms_bDebug)
        ms_log.debug("containsIndexedKey: key not used in this auto index");
      return false;
    }
    catch (SQLException e) {
      if (ms_log.isErrorEnabled())
        ms_log.error("containsIndexedKey: SQL statement cannot be executed. Exception is ", e);
      // On failure both the result set and the cached statement are closed. On success the finally
      // block closes only the result set, so the prepared statement stays cached for reuse.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("containsIndexedKey: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
  }
  
  private CallableStatement getCSForDeleteIdxMetadata() {
    try {
      if ((m_csDeleteIdxMetadata == null) || m_csDeleteIdxMetadata.isClosed()) {
        m_csDeleteIdxMetadata =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szDeleteIdxMetadata);
      }
      return m_csDeleteIdxMetadata;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  private CallableStatement getCSForDeleteIdxMetadataWKey() {
    try {
      if ((m_csDeleteIdxMetadataWKey == null) || m_csDeleteIdxMetadataWKey.isClosed()) {
        m_csDeleteIdxMetadataWKey =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szDeleteIdxMetadataWKey);
      }
      return m_csDeleteIdxMetadataWKey ;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Removes metadata through one of two PL/SQL procedures. With a key, only that key's row is
   * targeted (four binds). With a null key, opg_apis.delete_index_metadata is called with the
   * index name, graph owner and graph name (three binds). indexClass is not bound in either case.
   */
  @Override
  protected <T extends Element> void deleteIndexMetadata(String indexName, String szPropertyKey,
    Class<T> indexClass) {

    CallableStatement cs = null;
    try{

      String szDDL = null;
      
      // szDDL only records which SQL text was chosen, for the debug log. The matching cached
      // statement is fetched through its accessor.
      if (szPropertyKey != null) {
        
        if (ms_bDebug) {
          ms_log.debug("deleteIndexMetadata: prepare callable statement ",
                        m_szDeleteIdxMetadataWKey + " for index " + indexName + " and key " + szPropertyKey);
        }
        szDDL = m_szDeleteIdxMetadataWKey;
        cs = getCSForDeleteIdxMetadataWKey();
      }
      else {
        
        if (ms_bDebug) {
          ms_log.debug("deleteIndexMetadata: prepare callable statement ",
                       m_szDeleteIdxMetadata + " for index " + indexName);
        } 
        szDDL = m_szDeleteIdxMetadata;
        cs = getCSForDeleteIdxMetadata();
      }
      
      cs.clearParameters();
      ((OracleCallableStatement)cs).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      cs.setString(1, indexName);
      // The branch must mirror the choice above: the with-key call takes the key at position 2,
      // while the keyless call puts the graph owner there.
      if (szPropertyKey != null) {
        // index key
        ((OracleCallableStatement)cs).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(2, szPropertyKey);
        // graph owner
        ((OracleCallableStatement)cs).setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(3, m_opgOracle.getGraphOwner());
        // graph name
        ((OracleCallableStatement)cs).setFormOfUse(4, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(4, m_opgOracle.getGraphName());
      } else {
        // graph owner
        ((OracleCallableStatement)cs).setFormOfUse(2, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(2, m_opgOracle.getGraphOwner());
        // graph name
        ((OracleCallableStatement)cs).setFormOfUse(3, OraclePreparedStatement.FORM_NCHAR);
        cs.setString(3, m_opgOracle.getGraphName());
      }

      if (ms_bDebug) {
        ms_log.debug("deleteIndexMetadata: execute DDL ", szDDL);
      }
      cs.execute();
    }
    catch (SQLException e)
    {
      if (ms_log.isErrorEnabled())
        ms_log.error("deleteIndexMetadata: index meta data cannot be removed, " + " with index " +
          indexName + " key " + szPropertyKey + 
                   ", graph name " + m_opgOracle.getGraphName() +
                   ", graph owner " + m_opgOracle.getGraphOwner() +
                   ". Exception is ", e);
      // The failure log includes index, key, graph name and owner. The cached statement is closed
      // so the next call re-prepares it.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("deleteIndexMetadata: done.........");
    }
  }
  
  /**
   * Removes the metadata of all indexes of this graph with a single opg_apis.clear_pg_indices call
   * that binds only the graph name. The statement is prepared for this call alone and is not
   * cached.
   */
  @Override
  public void dropIndexMetadata() 
  {
    if (ms_bDebug)
      ms_log.debug("dropIndicesMetadata: executed");
    
    CallableStatement cs = null;
    if (ms_bDebug)
      ms_log.debug("dropIndicesMetadata: delete indices from table");
    try
    {
      if (ms_bDebug)
        ms_log.debug("dropIndexMetadata: commit operations before truncate ");

      cs = 
          m_opgOracle.getOracle().getConnection().
              prepareCall("begin opg_apis.clear_pg_indices(:1); end;");
      cs.setString(1, m_opgOracle.getGraphName());
      cs.execute();
    }
    catch (SQLException e)
    {    
      if (ms_log.isErrorEnabled())
        ms_log.error("dropIndicesMetadata: index meta data cannot be removed, Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("dropIndicesMetadata: close SQL statement");
      // The one-off statement is closed here on every path. On failure it has already been closed
      // once in the catch block before the exception propagates.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  private CallableStatement getCSForExistIndexByName() {
    try {
      if ((m_csExistIndexByName == null) || m_csExistIndexByName.isClosed()) {
        m_csExistIndexByName =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szExistIndexByName);
      }
      return m_csExistIndexByName;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  private CallableStatement getCSForExistIndexByNameAndET() {
    try {
      if ((m_csExistIndexByNameAndET == null) || m_csExistIndexByNameAndET.isClosed()) {
        m_csExistIndexByNameAndET =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szExistIndexByNameAndET);
      }
      return m_csExistIndexByNameAndET;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Reports whether any metadata row exists for the name. A non-null indexClass adds the ET
   * filter. For example, ("idx", null) matches rows for "idx" of either type, while ("idx",
   * Edge.class) matches only rows with the edge entity type.
   */
  @Override
  protected <T extends Element> boolean existsIndexInDB(String indexName, Class<T> indexClass)
  {

    ResultSet  rs = null;
    CallableStatement stmt = null;
    
    try {
      
      if (indexClass != null) {
        if (ms_bDebug) {
          ms_log.debug("existsIndexInDB: prepare callable statement ",
                        m_szExistIndexByNameAndET + " with index " + indexName + " and class " + indexClass);
        }
        stmt = getCSForExistIndexByNameAndET();
        
      }
      else {
        if (ms_bDebug) {
          ms_log.debug("existsIndexInDB: prepare callable statement ",
            m_szExistIndexByName + " with index " + indexName);
        } 
        stmt = getCSForExistIndexByName();
      }
      stmt.clearParameters();
      
      ((OraclePreparedStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(1, indexName);
      if (indexClass != null) {
        // Position 2 exists only in the ET variant of the query, so it is bound only when
        // indexClass is not null.
        stmt.setInt(2, getEntityTypeAsInt(indexClass));
      }
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexInDB: execute query");
      }
      
      rs = stmt.executeQuery();
      
      if ((rs != null) && rs.next())
      {
        if (ms_bDebug) {
          ms_log.debug("existsIndexInDB: index exists, return true");
        }
        return true;
      }
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexInDB: index is not defined in the database, return false");
      }
      return false;
     
    }
    catch (SQLException e)
    {
      ms_log.error("existsIndexInDB: SQL statement cannot be executed. Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) {
        ms_log.debug("existsIndexInDB: done .................... ");
      }
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
  }
  
  private CallableStatement getCSForExistIndicesByETAndIT() {
    try {
      if ((m_csExistIndicesByETAndIT == null) || m_csExistIndicesByETAndIT.isClosed()) {
        m_csExistIndicesByETAndIT =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szExistIndicesByETAndIT);
      }
      return m_csExistIndicesByETAndIT;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  /**
   * Reports whether at least one index of the given entity type and kind is stored. isAutoIndex
   * maps to IT = 1 and false maps to IT = 0, bound after ET to follow the query's ET-then-IT
   * order.
   */
  @Override
  protected <T extends Element> boolean existsIndexesInDB(Class<T> indexClass, boolean isAutoIndex)
  {

    ResultSet  rs = null;
    CallableStatement stmt = null;
    
    try {
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexInDB: prepare callable statement " + m_szExistIndicesByETAndIT,
                      " with class " + indexClass + " and index type " + ((isAutoIndex) ? "auto" : "manual"));
      }
      stmt = getCSForExistIndicesByETAndIT();
      stmt.clearParameters();

      stmt.setInt(1, getEntityTypeAsInt(indexClass));
      if (isAutoIndex) {
        stmt.setInt(2, 1);
      }
      else {
        stmt.setInt(2, 0);
      }
     
      if (ms_bDebug) {
        ms_log.debug("existsIndexesInDB: execute query");
      }
      
      rs = stmt.executeQuery();
      
      if ((rs != null) && rs.next())
      {
        if (ms_bDebug) {
          ms_log.debug("existsIndexesInDB: index exists, return true");
        }
        return true;
      }
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexesInDB: index is not defined in the database, return false");
      }
      return false;
     
    }
    catch (SQLException e)
    {
      ms_log.error("existsIndexesInDB: SQL statement cannot be executed. Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) {
        ms_log.debug("existsIndexInDB: done .................... ");
      }
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
  }
  
  /**
   * Checks the all_tables data dictionary view for the index table in the graph owner's schema.
   * createIndexTable uses the result to decide whether the table must be created. The statement is
   * prepared for this call alone and closed in finally.
   */
  private boolean existsIndexTable()
  {
    ResultSet  rs = null;
    CallableStatement stmt = null;
    
    try {
      String szQuery = "select table_name from all_tables where table_name = ? and owner=?";
      if (ms_bDebug) {
        ms_log.debug("existsIndexTable: prepare callable statement " + szQuery, 
                     " for indexTable " + this.getIndexTabName());
      }
      stmt = m_opgOracle.getOracle().getConnection().prepareCall(szQuery);
      // Both names are upper-cased to match the data dictionary, which stores unquoted identifiers
      // in upper case. A table created with a quoted mixed-case name would not be found this way.
      stmt.setString(1, this.getIndexTabName().toUpperCase());
      stmt.setString(2, m_opgOracle.getGraphOwner().toUpperCase());
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexTable: execute query");
      }
      
      rs = stmt.executeQuery();
      
      if ((rs != null) && rs.next())
      {
        if (ms_bDebug) {
          ms_log.debug("existsIndexTable: index table exists, return true");
        }
        return true;
      }
      
      if (ms_bDebug) {
        ms_log.debug("existsIndexTable: index is not defined in the database, ", "return false");
      }
      return false;
      
    }
    catch (SQLException e)
    {
      if (ms_bDebug)
        ms_log.error("existsIndexTable: SQL Statement cannot be executed, Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException();
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("existsIndexTable: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }
  }
  
  private CallableStatement getCSForGetIndexByNameETAndIT() {
    try {
      if ((m_csGetIndexByNameETAndIT == null) || m_csGetIndexByNameETAndIT.isClosed()) {
        m_csGetIndexByNameETAndIT =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndexByNameETAndIT);
      }
      return m_csGetIndexByNameETAndIT;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  
  /**
   * Rebuilds an automatic index from its stored row. It returns null for a class that is neither
   * Vertex nor Edge, and also when no row matches the name, entity type and IT = 1. Otherwise it
   * returns the index built from the first matching row, cast to OracleAutoIndex.
   */
  @Override
  protected <T extends Element> OracleAutoIndex<T> getAutoIndexFromDB(String indexName, Class<T> indexClass)
  {
    
    ResultSet  rs = null;
    CallableStatement stmt = null;

    if (!Vertex.class.isAssignableFrom(indexClass) && !Edge.class.isAssignableFrom(indexClass))
    {
      ms_log.error("getAutoIndexFromDB: class not supported");
      return null;
    }
    
    try {

      if (ms_bDebug) {
        ms_log.debug("getAutoIndexFromDB(Class): prepare callable statement " + m_szGetIndexByNameETAndIT);
      }
      
      stmt = getCSForGetIndexByNameETAndIT();
      stmt.clearParameters();
        
      ((OraclePreparedStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(1, indexName);
      stmt.setInt(2, getEntityTypeAsInt(indexClass));
      // IT is fixed at 1, so a manual index stored under the same name and entity type is never
      // returned here.
      stmt.setInt(3, 1);  // 1: automatic index
      
      rs = stmt.executeQuery();

      if (rs == null) {
        if (ms_bDebug) {
          ms_log.debug("getAutoIndexFromDB(Class): auto index not found");
        }
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        return null;
      }
      
      // The loop body returns on the first row. Any further rows for the same auto index (one per
      // key) are left unread; the finally block closes the result set before the method returns.
      while (rs.next()) {
        return (OracleAutoIndex<T>) getIndexFromResultSet(rs);
      }
 
    }
    catch (SQLException e) {
      ms_log.error("getIndicesFromDB(Class):", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }

    finally {
      if (ms_bDebug) {
        ms_log.debug("getIndicesFromDB(Class): done .................... ");
      }
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
    return null;
  }
  
  
  private CallableStatement getCSForGetIndexedKeys() {
    try {
      if ((m_csGetIndexedKeys == null) || m_csGetIndexedKeys.isClosed()) {
        m_csGetIndexedKeys =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndexedKeys);
      }
      return m_csGetIndexedKeys;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
 
  
  /**
   * Lists the K values stored under the index name, in the order the query returns them. A null K
   * is skipped. Manual Lucene and Solr rows contribute their " " placeholder. The query filters
   * only on the name, so rows of both entity types with that name are included.
   */
  @Override
  public <T extends Element> List<String> getIndexedKeys(String indexName, Class<T> indexClass) {
    
    ResultSet  rs = null;
    CallableStatement stmt = null;
    
    try {

      if (ms_bDebug) {
         ms_log.debug("loadIndexedKeys: prepare callable statement for query ", 
                      m_szGetIndexedKeys + " and auto index " + indexName);
       }
       
      stmt = getCSForGetIndexedKeys();
      stmt.clearParameters();  
      ((OraclePreparedStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(1, indexName);
      rs = stmt.executeQuery();
    
      if (rs == null) {
        ms_log.debug("loadIndexedKeys: no keys found for auto index");
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        return null;
      }
      
      // The list is built fresh on each call and owned by the caller. It is empty, not null, when
      // the name has no rows.
      List<String> keys = new LinkedList<String>();
      String szPropertyKey;
      while (rs.next()) {
        szPropertyKey = rs.getString(1);
        if (ms_bDebug) {
          ms_log.debug("loadIndexedKeys: found index ", szPropertyKey);
        }
        if (szPropertyKey != null) {
          keys.add(szPropertyKey);
        }
      }
      return keys;
    }
    catch (SQLException e) {
      if (ms_log.isErrorEnabled())
        ms_log.error("loadIndexedKeys: SQL statement cannot be executed. Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("loadIndexedKeys: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
  }
  
  
  private CallableStatement getCSForGetIndexByName() {
    try {
      if ((m_csGetIndexByName == null) || m_csGetIndexByName.isClosed()) {
        m_csGetIndexByName =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndexByName);
      }
      return m_csGetIndexByName;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Returns the index built from the first row stored under the name, whatever its entity type or
   * kind, or null when there is no row. On failure the new exception is created without the
   * SQLException as its cause; the original error is only logged.
   */
  @Override
  protected OracleIndex getIndexFromDB(String index)
  {
    
    ResultSet  rs = null;
    CallableStatement stmt = null;
    
    try {
      
      if (ms_bDebug) {
        ms_log.debug("getIndexFromDB: prepare callable statement ", 
          m_szGetIndexByName + " for index " + index);
      }
      
      stmt = getCSForGetIndexByName();
      stmt.clearParameters();
      
      ((OraclePreparedStatement)stmt).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      stmt.setString(1, index);
      
      rs = stmt.executeQuery();

      if (rs == null) {
        if (ms_bDebug)
          ms_log.debug("getIndexFromDB: no index found, return null");
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        return null;
      }
      
      while (rs.next()) {
        return getIndexFromResultSet(rs);
      }
      
    }
    catch (SQLException e)
    {
      ms_log.error("getIndexFromDB(String):", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException();
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("getIndexFromDB(String): done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
    return null;
  }
  
  /**
   * Turns the current row into an index object. It reads the name (EIN), the entity type (ET) and
   * the engine code (SE), collects a Parameter list starting with "search-engine" followed by
   * engine-specific settings, and then picks an auto or manual factory by comparing the name with
   * the configured auto index names.
   */
  private <T extends Element> OracleIndex<T> getIndexFromResultSet(ResultSet rs) throws SQLException {
    
    try {
      
      String szIndexName = null;
      List<Parameter> parameters = null;
      Class<T> indexClass = (Class<T>)Vertex.class;
      OracleIndex<T> index = null;
      
       
      szIndexName = rs.getString("EIN");
      if (ms_bDebug)
        ms_log.debug("getAutoIndexFromDB(Class): found index ", szIndexName);

      // get parameters
      if (ms_bDebug)
        ms_log.debug("getAutoIndexFromDB(Class): initialize parameters");
      parameters = new ArrayList<Parameter>();
      
      if (ms_bDebug)
        ms_log.debug("getAutoIndexFromDB(Class): get index class");
      // ET 1 yields Vertex and any other value yields Edge. For example, a row with ET 2 is
      // rebuilt through the edge factories.
      int entityType = rs.getInt("ET");
      if (entityType == 1) {
        indexClass = (Class<T>) Vertex.class;
      }
      else {
        indexClass = (Class<T>) Edge.class;
      }

      if (ms_bDebug)
        ms_log.debug("getAutoIndexFromDB(Class): get directory type");
      
      int searchEngine = rs.getInt("SE");

      if (ms_bDebug)
        ms_log.debug("getAutoIndexFromDB(Class): initialize parameters");
      // SE 0 selects Solr and SE 2 selects Oracle Text. Any other value, including 1, is read as
      // Lucene, so the Lucene branch is also the fallback for unexpected codes.
      if (ms_iSolrIndex == searchEngine) {
        ms_log.debug("getIndexFromResult: solr index");
        parameters.add(new Parameter("search-engine",
          OracleIndexParameters.SOLR_ENGINE));
        getSolrParametersFromResultSet(parameters, rs);
      }
      else if (ms_iOracleTextIndex == searchEngine) {
        ms_log.debug("getIndexFromResult: oracle text index");
        parameters.add(new Parameter("search-engine",
          OracleTextIndexParameters.ORA_TEXT_ENGINE));
        getOracleTextParametersFromResultSet(parameters, rs);
      }
      else {
        ms_log.debug("getIndexFromResult: lucene index");
        parameters.add(new Parameter("search-engine",
          OracleIndexParameters.LUCENE_ENGINE));
        getLuceneParametersFromResultSet(parameters, rs);
      }

      // The factories take an array. The "search-engine" entry is always first, so their scan for
      // that key stops at index 0.
      Parameter params[] = parameters.toArray(new Parameter[parameters.size()]);
      
      // Now we have all parameters, we have to create the index
      if (szIndexName != null && Vertex.class.isAssignableFrom(indexClass)) {
        // A vertex row whose name equals getVertexAutoIndexName() is rebuilt as the auto index,
        // and any other name as a manual index. All four factory calls pass erase = false. A null
        // name skips both branches, and the method returns null.
        if (getVertexAutoIndexName().equals(szIndexName)) {
          index = (OracleIndex<T>) getVertexAutoIndexFromPG(params, false);
        }
        else {
          index = (OracleIndex<T>) getVertexIndexFromPG(szIndexName, params, false);
        }
      }
      else if (szIndexName != null && Edge.class.isAssignableFrom(indexClass)) {
        if (getEdgeAutoIndexName().equals(szIndexName)) {
          index = (OracleIndex<T>) getEdgeAutoIndexFromPG(params, false);
        }
        else {
          index = (OracleIndex<T>) getEdgeIndexFromPG(szIndexName, params, false);
        }
      }
      return index;
    }
    catch (SQLException e)
    {
      ms_log.error("getIndicesFromDB: Exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    
  }

  /**
   * Appends seven Solr settings, read from columns CF, SS, SA, ZT, SH, RF and MS, under the
   * Parameter keys the Solr index classes receive. Integer columns are read with getInt, so an SQL
   * NULL arrives as 0.
   */
  private void getSolrParametersFromResultSet(List<Parameter> parameters, ResultSet rs) throws SQLException {
    
    // configuration name
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get configuration name");
    }
    String szConfigName = rs.getString("CF");
    parameters.add(new Parameter("config-name", szConfigName));
    
    // Solr server URL
    if (ms_bDebug) {
      ms_log.debug("get SORL server URL");
    }
    String szServerUrl= rs.getString("SS");
    parameters.add(new Parameter("solr-server-url", szServerUrl));
    
    // admin URL
    if (ms_bDebug) {
      ms_log.debug("get SORL admin URL");
    }
    String szAdminUrl= rs.getString("SA");
    parameters.add(new Parameter("solr-admin-url", szAdminUrl));
    
    // timeout
    if (ms_bDebug) {
      ms_log.debug("get Zookeeper timeout");
    }
    int zkTimeout = rs.getInt("ZT");
    parameters.add(new Parameter("zk-timeout", zkTimeout));
    
    // number of shards
    if (ms_bDebug) {
      ms_log.debug("get number of shards");
    }
    int numShards = rs.getInt("SH");
    parameters.add(new Parameter("num-shards", numShards));
    
    // replication factor
    if (ms_bDebug) {
      ms_log.debug("get replication factor");
    }
    int repFactor = rs.getInt("RF");
    parameters.add(new Parameter("replication-factor", repFactor));

    // maximum shards per node
    if (ms_bDebug) {
      ms_log.debug("get maximum shards per node");
    }
    int maxShards = rs.getInt("MS");
    parameters.add(new Parameter("max-shards-per-node", maxShards));
  }

  /**
   * Appends Oracle Text settings only for columns that are not null. A row with only PO and OPTS
   * set, for example, adds just "pref-owner" and "options" after the search-engine entry.
   */
  private void getOracleTextParametersFromResultSet(List<Parameter> parameters, ResultSet rs) 
    throws SQLException {
    
    // preferred owner
    String szPreferredOwner = rs.getString("PO");
    if (szPreferredOwner != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get preferred owner ", szPreferredOwner);
      }
      parameters.add(new Parameter("pref-owner", szPreferredOwner));
    }
    // data store
    String szDatastore = rs.getString("DS");
    if (szDatastore != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get datastore ", szDatastore);
      }
      parameters.add(new Parameter("datastore", szDatastore));
    }
    // filter
    String szFilter= rs.getString("FIL");
    if (szFilter != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get filter ", szFilter);
      }
      parameters.add(new Parameter("filter", szFilter));
    }
    // storage
    String szStorage= rs.getString("STR");
    if (szStorage != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get storage ", szStorage);
      }
      parameters.add(new Parameter("storage", szStorage));
    }
    // word list
    String szWordList = rs.getString("WL"); 
    if (szWordList != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get word list ", szWordList);
      }
      parameters.add(new Parameter("wordlist", szWordList));
    }
    // stop list
    String szStopList = rs.getString("SL"); 
    if (szStopList != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get preferred owner ", szStopList);
      }
      parameters.add(new Parameter("stoplist", szStopList));
    }
    // lexer list
    String szLexer = rs.getString("LXR"); 
    if (szLexer != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get lexer", szLexer);
      }
      parameters.add(new Parameter("lexerlist", szLexer));
    }
    // options
    String szOptions = rs.getString("OPTS"); 
    if (szOptions != null) {
      if (ms_bDebug) {
        ms_log.debug("getOracleTextParametersFromResultSet: get options ", szOptions);
      }
      parameters.add(new Parameter("options", szOptions));
    }
  }
  
  /**
   * Appends the Lucene directory type, the parsed location (only when LOC is not null), the
   * subdirectory count, the Lucene version and the datatype flag. Each value is converted back
   * from its stored form through a LuceneIndexParameters helper.
   */
  private void getLuceneParametersFromResultSet(List<Parameter> parameters, ResultSet rs) throws SQLException {
  
    // directory type
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get directory type");
    }
    int iDirType = rs.getInt("DT");
    OracleDirectory.DirectoryType dirType = LuceneIndexParameters.getDirectoryType(iDirType);
    parameters.add(new Parameter("directory-type", dirType));
    
    // location
    String szLocation= rs.getString("LOC");
    if (szLocation != null) {
      if (ms_bDebug) {
        ms_log.debug("getIndexFromResult: get index location");
      }
      parameters.add(new Parameter("directory-location", 
        LuceneIndexParameters.parseLocation(szLocation)));
    }
    
    // number of subdirectories
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get number of directories");
    }
    int iNumSubDirs = rs.getInt("NUMDIRS");
    parameters.add(new Parameter("num-subdirectories", iNumSubDirs));
    
    // lucene version
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get Lucene Version");
    }
    String szVersion = rs.getString("VERSION");
    parameters.add(new Parameter("lucene-version", 
      LuceneIndexParameters.getVersion(szVersion)));
    
    // use datatypes
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get use datatypes");
    }
    int iUseDT = rs.getInt("USEDT");
    parameters.add(new Parameter("values-as-strings", 
      LuceneIndexParameters.useDatatypes(iUseDT)));
    
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get use datatypes");
    }
  }
 
  /**
   * The table name is derived from the graph's connection holder and the graph name, so it is
   * recomputed on every call rather than stored.
   */
  public String getIndexTabName() {
    return OraclePropertyGraph.getTextIndexTabName(m_opgOracle.getOracle(), m_opgOracle.getGraphName());
  }
  
  /**
   * Same lazy-preparation pattern for the full listing query.
   */
  private CallableStatement getCSForGetAllIndices() {
    try {
      if ((m_csGetAllIndices == null) || m_csGetAllIndices.isClosed()) {
        m_csGetAllIndices =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetAllIndices);
      }
      return m_csGetAllIndices;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  
  private CallableStatement getCSForGetIndicesByETAndIT() {
    try {
      if ((m_csGetIndicesByETAndIT == null) || m_csGetIndicesByETAndIT.isClosed()) {
        m_csGetIndicesByETAndIT =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndicesByETAndIT);
      }
      return m_csGetIndicesByETAndIT;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }
  private CallableStatement getCSForGetIndicesByIT() {
    try {
      if ((m_csGetIndicesByIT == null) || m_csGetIndicesByIT.isClosed()) {
        m_csGetIndicesByIT =
          m_opgOracle.getOracle().getConnection().prepareCall(m_szGetIndicesByIT);
      }
      return m_csGetIndicesByIT;
    }
    catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }
  }

  
  
  /**
   * Builds one index per distinct EIN across all stored metadata, automatic and manual. Rows
   * arrive ordered by EIN, and a new index is built only when the name changes. For example, rows
   * A/k1, A/k2, B/k3 yield two indexes, built from the A/k1 row and the B/k3 row.
   */
  @Override
  protected List<OracleIndex> getAllIndicesFromDB()
  {
    ResultSet  rs = null;
    CallableStatement stmt = null;
    List<OracleIndex> indices = new ArrayList<OracleIndex>();
    try {
 
      if (ms_bDebug) {
        ms_log.debug("getAllIndicesFromDB: prepare callable statement ", m_szGetAllIndices);
      }
      
      stmt = getCSForGetAllIndices();
      stmt.clearParameters();
      
      rs = stmt.executeQuery();
      
      if (rs == null) {
        if (ms_bDebug)
          ms_log.debug("getAllIndicesFromDB: no indices found");
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        return null;
      }
      
      // The seed is a single space so that the first real name always differs from it and triggers
      // a build.
      String szPrevIndexName = " ";
      while (rs.next()) {
        String szIndexName = rs.getString("EIN");
        if (!szIndexName.equals(szPrevIndexName)) {
          OracleIndex index = getIndexFromResultSet(rs);
          indices.add(index);
          szPrevIndexName = szIndexName;
        }

      }
      return indices;

    }
    catch (SQLException e)
    {
      ms_log.error("getIndicesFromDB: Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("getIndicesFromDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
  }
  
  /**
   * Like getAllIndicesFromDB, but only for manual indexes (IT = 0), optionally restricted to one
   * entity type. A null indexClass switches to the query without the ET filter, which has a single
   * bind.
   */
  @Override
  protected <T extends Element> List<OracleIndex<T>> getIndicesFromDB(Class<T> indexClass)
  {
    ResultSet  rs = null;
    CallableStatement stmt = null;
    List<OracleIndex<T>> indices = new ArrayList<OracleIndex<T>>();
    try {

      if (indexClass != null) {
        if (ms_bDebug) {
          ms_log.debug("getIndicesFromDB(Class): prepare callable statement ", 
                       m_szGetIndicesByETAndIT + " with  ET = " + indexClass + " and IT = 1");
        }
        stmt = getCSForGetIndicesByETAndIT();
       
      }
      else {
        if (ms_bDebug) {
          ms_log.debug("getIndicesFromDB(Class): prepare callable statement ", 
                         m_szGetIndicesByIT + " with  and IT = 1");
        }
        stmt = getCSForGetIndicesByIT();
      }
      stmt.clearParameters();
      stmt.setInt(1, 0);  // automatic indices are excluded because they have to be treated differently
      if (indexClass != null) {
        stmt.setInt(2, getEntityTypeAsInt(indexClass));
      }
   
      rs = stmt.executeQuery();
      
      if (rs == null) {
        if (ms_bDebug)
          ms_log.debug("getIndicesFromDB(Class): no indices found");
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
        return null;
      }
      
      // Rows are ordered by EIN, so comparing each name with the previous one builds each manual
      // index once, from its first row, even when it has several key rows.
      String szPrevIndexName = " ";
      while (rs.next()) {
 
        String szIndexName = rs.getString("EIN");
        
        if (!szIndexName.equals(szPrevIndexName)) {
          
          OracleIndex<T> index = getIndexFromResultSet(rs);
          
          indices.add(index);
          szPrevIndexName = szIndexName;
        }
        
      }
      
    }
    catch (SQLException e)
    {
      ms_log.error("getIndicesFromDB: Exception is ", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug)
        ms_log.debug("getIndicesFromDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }
    return indices;
  }
  
  
  /**
   * Creates the vertex auto index for the chosen engine. Missing or empty params fall back to the
   * graph's default index parameters. The first "search-engine" entry picks Solr, Oracle Text or
   * Lucene, with Lucene as the default when no entry is present, and any other code throws.
   */
  @Override
  protected OracleAutoIndex<Vertex> getVertexAutoIndexFromPG(Parameter[] params, boolean erase) {
  
    if (params == null || params.length == 0) {
      params = m_opg.getDefaultIndexParameters().getParameters();
    }
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i = 0; i < params.length; i++) {
      if (params[i].getKey().equals("search-engine")) {
        // The value must be an Integer, or the cast throws ClassCastException. For example,
        // ("search-engine", SOLR_ENGINE) leads to RDBMSSolrVertexAutoIndex below.
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }
    
    // The progress label treats any code other than Lucene or Solr as Oracle Text. The dispatch
    // below is stricter and throws for unknown codes.
    if (ms_bShowProgress) {
      String indexType = "Oracle Text";
      if (searchEngine == OracleIndexParameters.LUCENE_ENGINE) {
        indexType = "Lucene";
      }
      else if (searchEngine == OracleIndexParameters.SOLR_ENGINE) {
        indexType = "SolrCloud";
      }
      ms_log.info("getVertexAutoIndexFromPG: use " + indexType);
    }
    
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
      return new RDBMSSolrVertexAutoIndex(getVertexAutoIndexName(), m_opgOracle, params, erase);
    }
    else if (OracleTextIndexParameters.ORA_TEXT_ENGINE.equals(searchEngine)) {
      return new RDBMSOracleTextVertexAutoIndex(getVertexAutoIndexName(), m_opgOracle, params, erase);
    }
    else if (OracleIndexParameters.LUCENE_ENGINE.equals(searchEngine)) {
      return new RDBMSLuceneVertexAutoIndex(getVertexAutoIndexName(), m_opgOracle, params, erase);
    }
    else {
      throw new OraclePropertyGraphException
          ("Only SolrCloud, Oracle text and Lucene engines are supported for automatic indexes");
    }

  }

  
  /**
   * Creates a manual vertex index with the same defaulting and engine scan as the auto factory.
   * Only Solr and Lucene are accepted; an Oracle Text code reaches the else branch and throws.
   */
  @Override
  protected OracleIndex<Vertex> getVertexIndexFromPG(String indexName, Parameter[] params, boolean erase) {
        
    if (params == null || params.length == 0) {
      params = m_opg.getDefaultIndexParameters().getParameters();
    }
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i = 0; i < params.length; i++) {
      if (params[i].getKey().equals("search-engine")) {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }
    
    // Any engine other than Lucene is logged as "SolR" here, even when the code later throws.
    if (ms_bShowProgress) {
      ms_log.info("getVertexIndexFromPG: use " 
        + ((searchEngine==OracleIndexParameters.LUCENE_ENGINE) ? "Lucene" : "SolR"));
    }
    
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
      return new SolrVertexIndex(indexName, m_opgOracle, params, erase);
    }
    else if (OracleIndexParameters.LUCENE_ENGINE.equals(searchEngine)) {
      return new LuceneVertexIndex(indexName, m_opgOracle, params, erase);
    }
    else {
      throw new OraclePropertyGraphException
          ("Only SolrCloud and Lucene engines are supported for manual indexes");
    }
    
  }
  
  /**
   * Edge counterpart of getVertexIndexFromPG: the same defaulting, engine scan and
   * Solr/Lucene-only dispatch, producing SolrEdgeIndex or LuceneEdgeIndex.
   */
  @Override
  protected OracleIndex<Edge> getEdgeIndexFromPG(String indexName, Parameter[] params, boolean erase) {
  
    if (params == null || params.length == 0) {
      params = m_opg.getDefaultIndexParameters().getParameters();
    }
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i = 0; i < params.length; i++) {
      if (params[i].getKey().equals("search-engine")) {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }
    if (ms_bShowProgress) {
      ms_log.info("getEdgeIndexFromPG: use " 
          + ((searchEngine==OracleIndexParameters.LUCENE_ENGINE) ? "Lucene" : "SolR"));
    }
    
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
      return new SolrEdgeIndex(indexName, m_opgOracle, params, erase);
    }
    else if (OracleIndexParameters.LUCENE_ENGINE.equals(searchEngine)) {
      return new LuceneEdgeIndex(indexName, m_opgOracle, params, erase);
    }
    else {
      throw new OraclePropertyGraphException
          ("Only SolrCloud and Lucene engines are supported for manual indexes");
    }
    
  }
  
  /**
   * Edge counterpart of getVertexAutoIndexFromPG, accepting Solr, Oracle Text and Lucene and
   * throwing for any other engine code.
   */
  @Override
  protected OracleAutoIndex<Edge> getEdgeAutoIndexFromPG(Parameter[] params, boolean erase) {
    if (params == null || params.length == 0) {
      params = m_opg.getDefaultIndexParameters().getParameters();
    }
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i = 0; i < params.length; i++) {
      if (params[i].getKey().equals("search-engine")) {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }
    if (ms_bShowProgress) {
      String indexType = "Oracle Text";
      if (searchEngine == OracleIndexParameters.LUCENE_ENGINE) {
        indexType = "Lucene";
      }
      else if (searchEngine == OracleIndexParameters.SOLR_ENGINE) {
        indexType = "SolrCloud";
      }
      ms_log.info("getEdgeAutoIndexFromPG: use " + indexType);
    }
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
      return new RDBMSSolrEdgeAutoIndex(getEdgeAutoIndexName(), m_opgOracle, params, erase);
    }
    else if (OracleTextIndexParameters.ORA_TEXT_ENGINE.equals(searchEngine)) {
      return new RDBMSOracleTextEdgeAutoIndex(getEdgeAutoIndexName(), m_opgOracle, params, erase);
    }
    else if (OracleIndexParameters.LUCENE_ENGINE.equals(searchEngine)) {
      return new RDBMSLuceneEdgeAutoIndex(getEdgeAutoIndexName(), m_opgOracle, params, erase);
    }
    else {
      throw new OraclePropertyGraphException
          ("Only SolrCloud, Oracle text and Lucene engines are supported for automatic indexes");
    }
  }
  
  /**
   * Sets m_opgOracle from m_opg here as well, so the table check and creation have a connection
   * whenever this runs. The table is created only when existsIndexTable finds none; creation
   * failures are rethrown unchecked.
   */
  @Override
  protected void createIndexTable()  {
    m_opgOracle = (OraclePropertyGraph) m_opg;
    if (!existsIndexTable())
      try {
        m_opgOracle.createIndexTable(false);
      } catch (SQLException e) {
        throw new OraclePropertyGraphException(e);
     }
  }
  
 
  /**
   * Stops auto-indexing one property key for vertices or edges. Nothing happens unless the key is
   * recorded for that auto index. An Oracle Text auto index accepts only "*" and is dropped whole.
   * Otherwise the key's metadata row is deleted, and the key's entries are removed, or the indexer
   * is disabled when no keys remain.
   */
  @Override
  public <T extends Element> void stopAutoIndexingProperty(
      String szPropertyKey, Class<T> elementClass) {
    // Vertex is tested first. Each branch also requires containsIndexedKeyFromDB to find the key,
    // so an unrecorded key or an element class of neither kind falls through both branches and
    // returns without change.
    if (Vertex.class.isAssignableFrom(elementClass)
        && containsIndexedKeyFromDB(szPropertyKey, getVertexAutoIndexName(), Vertex.class)) {
        
      if (ms_bDebug) {
        ms_log.debug("stopAutoIndexingProperty: remove key " + szPropertyKey
                      + " from vertex auto index"); 
      }
      
      // An Oracle Text auto index is managed as a whole, so any key other than "*" throws before
      // metadata is touched.
      if (getVertexAutoIndexer() instanceof OracleTextAutoIndex) {
        if (!"*".equals(szPropertyKey)) {
          throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_INVALID_KEY.toString());
        }
      } // end if (getVertexAutoIndexer() instanceof OracleTextAutoIndex)
      // For an Oracle Text auto index, the key's metadata is removed and then the whole index is
      // dropped. The method returns without the re-index steps below.
      if (getVertexAutoIndexer() instanceof OracleTextAutoIndex) {
        //drop the auto index, delete meta data and return
        if (ms_bDebug) {
          ms_log.debug("stopAutoIndexingProperty: Oracle text index, drop index");
        }
        deleteIndexMetadata(getVertexAutoIndexName(), szPropertyKey, Vertex.class);
        getVertexAutoIndexer().dropIndex();
        return;
      }
 
      // The metadata row is deleted before the remaining keys are re-read, so getIndexedKeys no
      // longer sees the removed key. For example, with keys {name, age}, removing "age" leaves
      // [name], and only "age" entries are removed from the index.
      deleteIndexMetadata(getVertexAutoIndexName(), szPropertyKey, Vertex.class);

      if (ms_bDebug) {
        ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
      }
      List<String> indexedKeys = getIndexedKeys(getVertexAutoIndexName(), Vertex.class);
      // An empty list means the removed key was the last one, so the auto indexer is disabled
      // rather than cleaned key by key. A null result from getIndexedKeys is handled the same way.
      if ((indexedKeys != null) && (indexedKeys.size() > 0)) {
        
        // not all properties were removed, remove the key from the auto index
        getVertexAutoIndexer().removeAll(szPropertyKey);
      }
      else  // all vertex properties were removed, stop the auto indexer
      {
        disableVertexAutoIndexer(); // disable the autoIndexer
      } // end else (all vertex properties were removed)
    }
    
    else if (Edge.class.isAssignableFrom(elementClass)
        && containsIndexedKeyFromDB(szPropertyKey, getEdgeAutoIndexName(), Edge.class)) {
        
      if (ms_bDebug) {
        ms_log.debug("stopAutoIndexingProperty: remove key " + szPropertyKey
                      + " from edge auto index"); 
      }
      // Same "*"-only rule for an Oracle Text edge auto index, checked before any metadata is
      // deleted.
      if (getEdgeAutoIndexer() instanceof OracleTextAutoIndex) {
        if (!"*".equals(szPropertyKey)) {
          throw new OraclePropertyGraphException(MSG_ERR_ORA_TEXT_INVALID_KEY.toString());
        }
      } // end if (getEdgeAutoIndexer() instanceof OracleTextAutoIndex)
      
      // As for vertices: metadata for the key is removed, then the whole Oracle Text edge auto
      // index is dropped.
      if (getEdgeAutoIndexer() instanceof OracleTextAutoIndex) {
        //drop the auto index, delete meta data and return
        if (ms_bDebug) {
          ms_log.debug("stopAutoIndexingProperty: Oracle text index, drop index");
        }
        deleteIndexMetadata(getEdgeAutoIndexName(), szPropertyKey, Edge.class);
        getEdgeAutoIndexer().dropIndex();
        return;
      }
      
      // As for vertices, the edge key's row is deleted first, and the remaining edge keys decide
      // between removeAll for this key and disabling the edge auto indexer.
      deleteIndexMetadata(getEdgeAutoIndexName(), szPropertyKey, Edge.class);
      
      if (ms_bDebug) {
        ms_log.debug("stopAutoIndexingProperty: reindex data with respect to key");
      }
      List<String> indexedKeys = getIndexedKeys(getEdgeAutoIndexName(), Edge.class);
      if ((indexedKeys != null) && (indexedKeys.size() > 0)) {
        
        // not all properties were removed, remove the key from the auto index
        getEdgeAutoIndexer().removeAll(szPropertyKey);
      }
      else  // all edge properties were removed, stop the auto indexer
      {
        disableEdgeAutoIndexer(); // disable the autoIndexer
      } // end else (all edge properties were removed)
      
    }
  }

}
