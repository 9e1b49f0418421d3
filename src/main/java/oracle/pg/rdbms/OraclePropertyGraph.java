package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Element;

import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.common.Util;
import oracle.pg.common.messages.Message;
import oracle.pg.rdbms.index.oratext.OracleTextAutoIndex;
import oracle.pg.rdbms.index.oratext.OracleTextIndexParameters;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.OracleIndexUtils;
import oracle.pg.text.lucene.LuceneIndex;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.solr.SolrIndexParameters;
import java.util.ArrayList;
import java.util.List;
import javax.sql.DataSource;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pgx.config.PgRdbmsGraphConfig;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.sql.Date;
import java.util.Iterator;
import java.util.Set;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.VertexCache;
import java.sql.Statement;
import oracle.pg.common.EdgeFilterCallback;
import java.util.concurrent.atomic.AtomicLong;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.common.VertexFilterCallback;
import com.tinkerpop.blueprints.Direction;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.text.OracleIndexManager;
import java.io.PrintStream;
import java.sql.ResultSetMetaData;
import oracle.pg.common.OracleVertexBase;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.VertexOpCallback;

/**
 * This class provides Property Graph APIs.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase implements OraclePropertyGraphAnalytics, OracleChangeTracker{
 
  private String m_szGraphOwner = null;
  static SimpleLog      ms_log        = SimpleLog.getLog(OraclePropertyGraph.class);
  protected final static boolean ms_bShowProgress = Parameters.getInstance().showProgress();
  boolean m_bIsFromGraphConfig = false;

  static boolean ms_bDebug;
  
  public static final String DEFAULT_NUMBER_FORMAT = "TM9";
  /**
   * The time format keeps nine fractional-second digits and the zone offset.
   */
  public static final String DEFAULT_TIME_FORMAT = "SYYYY-MM-DD\"T\"HH24:MI:SS.FF9TZH:TZM";
  
  private String          m_szGraphName;
 
  private Oracle          m_oracle;

  private String          m_szVertexTabName;
  private String          m_szEdgeTabName;
  private String          m_szIdxMetaTabName;  
  private String          m_szSnapshotTabName;
  private String          m_szSkeletonTabName;
  
  private String   m_szXQVIndexName;
  private String   m_szXQEIndexName;
  private String   m_szXQGIndexName;
  
  private String   m_szXVPIndexName;
  private String   m_szXDEIndexName;
  private String   m_szXSEIndexName;
  private String   m_szXEPIndexName;
  private String   m_szXDGIndexName;
  private String   m_szXSGIndexName;
  private CallableStatement m_csGetInternalID = null;  
  private OracleCallableStatement    m_csAddVertex   = null;
  private OracleCallableStatement    m_csAddVertex2  = null;
  private OracleCallableStatement    m_csAddVertex3  = null;
  private OracleCallableStatement    m_csAddEdge     = null;
  private OracleCallableStatement    m_csAddEdge2    = null;
  private OracleCallableStatement    m_csAddEdge3    = null;
  private PreparedStatement          m_csDeleteVertex = null;
  private PreparedStatement          m_psDeleteEdge   = null;
  private PreparedStatement          m_psGetSCN       = null;
  private PreparedStatement          m_psGetPtnNum    = null;

  @Override  
  public String getGraphName() {
    return m_szGraphName;
  }  
  
  private boolean m_bTreatTimestampTzAsStr = Parameters.getInstance().getTreatTimestampTzAsStr();
  
  public void treatTimestampTzAsStr(boolean b){
    if(ms_log.isDebugEnabled())
      ms_log.debug("treatTimestampTzAsStr: ", Boolean.toString(b));
    m_bTreatTimestampTzAsStr = b;
  }
  public boolean getTreatTimestampTzAsStr(){
    return m_bTreatTimestampTzAsStr;
  }  
  
  String processVT(String szVtColName){
    // The TO_CHAR result is aliased back to the original column name so callers can still read the
    // column by that name, e.g. processVT("vt") ends with "AS vt".
    if(getTreatTimestampTzAsStr())
      return "TO_CHAR(" + szVtColName+",'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM') AS "+szVtColName+"  ";   
    
    return szVtColName;
  }

  String m_sFormNCharSetting = null;
  static final Message MSG_TXT_IDX_NOT_FOUND = new Message(
    "ERR_TXT_IDX_NOT_FOUND");
  
  public void setSkipFormNCharSettingForTextQuery(String s){
    m_sFormNCharSetting = s;
  }

  public boolean getSkipFormNCharSettingForTextQuery(){
	  // A value set on this instance overrides the global parameter. Only a value starting with
	  // "F" or "f" turns the skip off, so null or any other value keeps it on.
	  String s = m_sFormNCharSetting;
	  if(m_sFormNCharSetting==null){
		 s = Parameters.getInstance().getSkipFormNCharSetting();
	  }

	  boolean skipForm = true;
	  if(s!=null && s.toUpperCase().startsWith("F")){
		  skipForm = false;
	  }
	  
	  return skipForm;
  }  

  @Override
  public String getTextIndexDirectoryPrefix(){
    return "ORA_PG_";
  }
  
  @Override
  public Class getDatatypeClassFromValueObjForTextIndex(Object v) {
    // A text query object carries its own datatype class. Any other value, including null, is
    // classified by OracleIndexUtils.
    if(v!=null && v instanceof OracleTextQueryObject)
      return ((OracleTextQueryObject)v).getDatatypeClass();
      
    return OracleIndexUtils.getDatatypeClass(v);
  }
  
  public String parseValueToCharSQLFormatString(Object value) {    
    CallableStatement cs = null;
    ResultSet rs = null;
    
    if(value == null)
      return null;
    
    try{
      // The type code bound to t picks the conversion: 2, 3, 4, 7, 8 and 9 (Integer, Float,
      // Double, Long, Short, Byte) go through to_char with the number format, and any other code,
      // here 5 for dates, goes through to_char with the time format. Both format strings are bound
      // on every path, so each branch must set all six parameters.
      String szQuery = "\n declare " +
          "vn number; " +
          "df varchar2(3100); " +
          "nf varchar2(3100); " +
          "           t number; "+
          "           vt timestamp(6) with time zone; "+
          "           v nvarchar2(31000); "+
          "begin "+
          " t:=?; "+
          " vn:=?; "+
          " vt:=?; "+
          " nf:=?;"+
          " df:=?;"+
          " case when t in (2,3,4,7,8,9) then " + 
          "              v:= to_char(vn, nf);" + 
          "              else v:= to_char(vt, df); end case;" + 
          " ?:= v;" +
          "end;";
      
      OracleCallableStatement statement = (OracleCallableStatement)m_oracle.getConnection().
          prepareCall(szQuery);     
      
      // Strings skip the database round trip and are only wrapped in braces, e.g. "abc" becomes
      // "{abc}".
      if(value instanceof String){
        return "{"+(String)value+"}";
      } else if(value instanceof Float){
        ((CallableStatement)statement).setInt(1, 3);
        ((CallableStatement)statement).setFloat(2, (Float)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Integer){
        ((CallableStatement)statement).setInt(1, 2);
        ((CallableStatement)statement).setInt(2, (Integer)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Double){
        ((CallableStatement)statement).setInt(1, 4);
        ((CallableStatement)statement).setDouble(2, (Double)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Long){
        ((CallableStatement)statement).setInt(1, 7);
        ((CallableStatement)statement).setLong(2, (Long)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Short){
        ((CallableStatement)statement).setInt(1, 8);
        ((CallableStatement)statement).setShort(2, (Short)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Byte){
        ((CallableStatement)statement).setInt(1, 9);
        ((CallableStatement)statement).setByte(2, (Byte)value);
        ((CallableStatement)statement).setTimestamp(3, null);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.NVARCHAR);
        
      } else if(value instanceof Character){
        // Characters are returned bare, with no braces.
        return String.valueOf((Character)value);
        
      } else if(value instanceof java.util.Date){
        Timestamp dateV = new Timestamp(((java.util.Date)value).getTime());
        ((CallableStatement)statement).setInt(1, 5);
        ((CallableStatement)statement).setNull(2, Types.INTEGER);
        ((CallableStatement)statement).setTimestamp(3, dateV);
        ((CallableStatement)statement).setString(4, getNumberToCharSqlFormatString());
        ((CallableStatement)statement).setString(5, getTimeToCharSqlFormatString());
        ((CallableStatement)statement).registerOutParameter(6, Types.VARCHAR);

      } else if (value instanceof Boolean) {
        // Booleans map to the single letters Y and N, with no braces.
        return ((Boolean) value) ? "Y" : "N";
        
      } else if (value instanceof SimpleSpatialDataWrapper) {
        String str = ((SimpleSpatialDataWrapper) value).serialize();      
        // A serialized value longer than 255 characters is cut to its first 255 and ends with "%"
        // instead of braces, so a 300-character value becomes 256 characters; shorter values are
        // wrapped in braces.
        if(str.length()>255)
          return str.substring(0,255)+"%";
        else
          return "{"+ str +"}";
        
      } else if (value instanceof SimpleRdfDataWrapper) {
        String str = ((SimpleRdfDataWrapper) value).serialize();      
        // RDF values are never wrapped in braces, whether or not they are truncated.
        if(str.length()>255) {
          str = str.substring(0,255)+"%";
          return str;
        }else
          return str;        
      } else if (value instanceof SimpleJsonDataWrapper) {
        String str = ((SimpleJsonDataWrapper) value).serialize();      
        if(str.length()>255){
          return str.substring(0,255)+"%";
        }
        else{
          // Braces inside the JSON text are removed before wrapping, so the only braces left in
          // the result are the outer pair.
          str = str.replace("{", "");
          str = str.replace("}", "");
          return "{"+ str +"}";
        }
        
      } else if (value instanceof Serializable) {
        String str = serializableToStr((Serializable) value);
        if(str.length()>255)
          return str.substring(0,255)+"%";
        else
          return "{"+ str +"}";
        
      } else {
        throw new oracle.pg.common.OraclePropertyGraphException("parseValueToCharSQLFormatString: TODO "
            + " unsupported type. "+value.getClass().getName());        
      }
      
      ((CallableStatement)statement).execute();
      
      // The value converted in the database is wrapped in braces, the same as strings.
      return "{"+((CallableStatement)statement).getString(6)+"}";
      
    }catch(SQLException | IOException e){
      throw new oracle.pg.common.OraclePropertyGraphException(e);
      
    }finally{
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }

  }

  @Override
  public final <T extends Element> OracleIndexParameters getIndexParameters(String indexName, Class<T> indexClass) {
    OracleIndex<T> index = (OracleIndex) getIndex(indexName, indexClass);
    if (index == null) {
      ms_log.debug("getDefaultIndexParameters: index not found");
      throw new oracle.pg.common.OraclePropertyGraphException(OraclePropertyGraph.MSG_TXT_IDX_NOT_FOUND.toString());
    }

    // Any index that is neither a Lucene nor an Oracle Text index is treated as a SolrCloud index.
    if (index instanceof LuceneIndex) {
      ms_log.debug("getDefaultIndexParameters: index is a Lucene index");
      return LuceneIndexParameters.getInstance(index.getParameters());
    }
    else if (index instanceof OracleTextAutoIndex) {
      ms_log.debug("getDefaultIndexParameters: index is an Oracle Text index");
      return OracleTextIndexParameters.getInstance(index.getParameters());
    }
    else {
      ms_log.debug("getDefaultIndexParameters: index is a SolrCloud index");
      return SolrIndexParameters.getInstance(index.getParameters());
    }
  }

  public Oracle getOracle() {
    return m_oracle;
  }
  
  protected boolean m_bDB11g = Parameters.getInstance().force11g();
  public boolean isDB11g(){
    return m_bDB11g;
  }
  
  protected boolean m_bHashPtn = true;
  protected boolean useHashPtn() {
    return m_bHashPtn;
  }
  
  int getDDLDOP() {
    return m_iDOP;
  }
  
  /**
   * Default parallel degree passed to the table creation procedures, which is also the value
   * getDDLDOP reports.
   */
  protected int m_iDOP = 4;
  /**
   * Number of hash partitions used both in the clause built by getPtnClause and by create_pg.
   */
  protected int m_iDefaultNumHashPtns = 8;
  protected String m_szOptions = "";
  protected String m_szTBS = "";
  protected String m_szTBSSet = "";
  protected int getDefaultNumHashPtns() {
    return m_iDefaultNumHashPtns;
   }
  
  private boolean m_bPGViewOnRDFFlag = false;
  static AtomicInteger ms_aiInstances = new AtomicInteger(0);

  public boolean getPGViewOnRDFFlag(){
    return m_bPGViewOnRDFFlag;
  }
  public void setPGViewOnRDFFlag(boolean flag){
    m_bPGViewOnRDFFlag = flag;
  }

  /**
   * With hash partitioning on and 8 partitions, getPtnClause("vid") returns "partition by
   * hash(vid) (partition p1,partition p2,...,partition p8)". With it off, the returned clause is
   * empty.
   */
  String getPtnClause(String col) {
    if(!useHashPtn())
      return "";
    
    StringBuilder sb = new StringBuilder()
      .append("partition by hash(")
      .append(col)
      .append(") (");
    
    for(int idx=1; idx<=getDefaultNumHashPtns(); idx++) {
      if(idx > 1)
        sb.append(",");
      sb.append("partition p").append(idx);
    }
    
    sb.append(")");
        
    return sb.toString();
  }
  
  String getVertexPtnClause() {
    return getPtnClause("vid");
  }

  String getEdgePtnClause() {
    return getPtnClause("eid");
  }

  String getIndexPtnClause() {
    // Indexes are made local only when the tables are hash partitioned, so they follow the same
    // partitions.
    if(useHashPtn())
      return " local ";
    else
      return "";
  }
  
  String getOptions() {
    return m_szOptions;
  }

  String getTablespace() {
    return m_szTBS;
  }
  
  String getTablespaceSet() {
    return m_szTBSSet;
  }

  /**
   * Synchronized so that DDL calls made on one instance do not run concurrently.
   */
  protected synchronized void createIndexTable(boolean nologging) throws SQLException{
    CallableStatement cs = null;    
    try{
      cs = m_oracle.getConnection().prepareCall("begin opg_apis.create_pg_textidx_tab(:1, :2, :3, :4, :5); end;");
      String szOwner = getGraphOwner().toUpperCase();
      // Drops the first and last character of the upper-cased owner, so getGraphOwner must return
      // the name with one enclosing character at each end.
      cs.setString(1, szOwner.substring(1, szOwner.length()-1));
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);
      cs.setString(4, m_szTBS);
      String szOptions = m_szOptions;
      boolean bShardingDb = isShardingDb();

      if (nologging) {
        // Options form a comma-separated list whose entries carry their own commas, so an empty
        // base with both flags yields ",NOLOGGING=F,,SHARDING=T,".
        szOptions = szOptions + ",NOLOGGING=F,";
      }

      if(bShardingDb)
        szOptions = szOptions+",SHARDING=T,";      
      cs.setString(5, szOptions);
      cs.execute();
      
    }catch(SQLException sqle){
      // Per the log message, error 910 is logged and swallowed, and error 1031 is swallowed at
      // debug level. Error 54 is only logged at debug level but is still rethrown, like every
      // other code.
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) {
        ms_log.error(
            "createIndexTable: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
	  if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) {
		  ms_log.debug("createIndexTable: ", sqle);
		  return;
	  }
      if (sqle.getErrorCode() == Oracle.ORA_RESOURCE_BUSY) {
        ms_log.debug("createIndexTable: ", sqle);
      }
      else {
        ms_log.error("createIndexTable: ", sqle);
      } 

      throw new oracle.pg.common.OraclePropertyGraphException(sqle);

    }finally{
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }

  }
  
  protected synchronized void createSnapshotTable(boolean nologging) throws SQLException{
    CallableStatement cs = null;    
    try{
    	
      cs = m_oracle.getConnection().prepareCall("begin opg_apis.create_pg_snapshot_tab(:1, :2, :3, :4, :5); end;");
      String szOwner = getGraphOwner().toUpperCase();
      cs.setString(1, szOwner.substring(1, szOwner.length()-1));
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);
      cs.setString(4, m_szTBS);   
      boolean bShardingDb = getOracle().isShardingDb();
      String szOptions = m_szOptions;
      if(bShardingDb)
        szOptions = szOptions+",SHARDING=T,";   
      // The NOLOGGING=F entry is added here when nologging is false, the opposite of
      // createIndexTable and createGraphTables.
      if(nologging){
        cs.setString(5, szOptions);
      }
      else{
        cs.setString(5, ",NOLOGGING=F,"+szOptions);
      }
         
      cs.execute();
      
    }catch(SQLException sqle){
      // This method never propagates a SQLException: every error code is logged and the method
      // returns.
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) {
        ms_log.error(
            "createSnapshotTable: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
	  if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) {
		  ms_log.debug("createSnapshotTable: ", sqle);
		  return;
	  }
      if (sqle.getErrorCode() == Oracle.ORA_RESOURCE_BUSY) {
        ms_log.debug("createSnapshotTable: ", sqle);
      }
      else {
        ms_log.error("createSnapshotTable: ", sqle);
      } 

      return;

    }finally{      
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    
  }
  
  public boolean isShardingDb() {
    return getOracle().isShardingDb();
  }


  private void initTableNames() {
    try {
      Connection conn = getOracle().getConnection();

      // Each table name is the graph name plus a fixed suffix, e.g. graph "G" gives "GVT$" and
      // "GGE$". Each name goes through Util.simpleSqlNameCheck before it is stored.
      m_szVertexTabName = Util.simpleSqlNameCheck(conn, getGraphName() + "VT$");
      m_szEdgeTabName = Util.simpleSqlNameCheck(conn, getGraphName() + "GE$");
      m_szIdxMetaTabName = Util.simpleSqlNameCheck(conn, getGraphName() + "IT$");
      m_szSnapshotTabName = Util.simpleSqlNameCheck(conn, getGraphName() + "SS$");
      m_szSkeletonTabName = Util.simpleSqlNameCheck(conn, getGraphName() + "GT$");
      
    } catch (SQLException ex) {
      throw new oracle.pg.common.OraclePropertyGraphException(ex);
    }
  }

  private void initIndexNames() {
    try {
      Connection conn = getOracle().getConnection();

      // Index names use the same graph-name-plus-suffix pattern as the table names.
      m_szXQVIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XQV$");
      m_szXQEIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XQE$");
      m_szXQGIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XQG$");    
      
      m_szXVPIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XVP$");
      m_szXDEIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XDE$");
      m_szXSEIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XSE$");
      m_szXEPIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XEP$");
      m_szXDGIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XDG$");
      m_szXSGIndexName = Util.simpleSqlNameCheck(conn, getGraphName() + "XSG$");    
      
    } catch (SQLException ex) {
      throw new oracle.pg.common.OraclePropertyGraphException(ex);
    }
  }
  
  private synchronized void createGraphTables(boolean nologging,
      boolean bShardingDb) throws SQLException {
    CallableStatement cs = null;

    try {
      cs = m_oracle.getConnection().prepareCall(
          "begin opg_apis.create_pg(:1, :2, :3, :4, :5, :6, :7); end;");
      // Unlike the index and snapshot tables, the owner is passed here as stored, without removing
      // its first and last characters.
      cs.setString(1, m_szGraphOwner);
      cs.setString(2, getGraphName());
      cs.setInt(3, m_iDOP);
      cs.setInt(4, m_iDefaultNumHashPtns);
      cs.setString(5, m_szTBS);
      cs.setString(6, m_szTBSSet);
      String szOptions = m_szOptions;
      if (nologging) {
        szOptions = szOptions + ",NOLOGGING=F,";
      }
      
      if(bShardingDb)
        szOptions = szOptions+",SHARDING=T,";
      
      cs.setString(7, szOptions);

      cs.execute();
    } catch (SQLException sqle) {
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT) {
        ms_log.error(
            "createGraphTables: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
      if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV) {
			ms_log.debug("createGraphTables: ", sqle);
			return;
		}
      if (sqle.getErrorCode() == Oracle.ORA_RESOURCE_BUSY) {
        ms_log.debug("createGraphTables: ", sqle);
      }
      else {
        ms_log.error("createGraphTables: ", sqle);
      }

      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  public LinkedList<String> getIndexNames(String szTabName) throws SQLException{
    if(ms_log.isDebugEnabled()){
      ms_log.debug("getIndexNames: start");
    }
    
    LinkedList<String> slIdxes = new LinkedList<String>();
    
    ResultSet rsIdx = null;
    
    try{      
      String query = "Select INDEX_NAME from ALL_INDEXES where OWNER = ? and TABLE_NAME = ?";
      // The owner matched is the connected user, not the graph owner, and the schema prefix is
      // stripped from the table name. Both are upper-cased to match the data dictionary's stored
      // form of unquoted names.
      String userName = this.getOracle().getUsername().toUpperCase();
      String tableName = stripSchema(szTabName).toUpperCase();
      
      if(ms_log.isDebugEnabled()){
        ms_log.debug("getIndexNames: query = "+query+", userName = "+userName+", tableName = "+tableName);
      }
      
      rsIdx = this.getOracle().executeQueryWithArg(query, userName, tableName);
      while(rsIdx.next()){
        String szIdxName = rsIdx.getString(1);          
        slIdxes.add(szIdxName);
        if(ms_log.isDebugEnabled()){
          ms_log.debug("getIndexNames: get index "+szIdxName);
        }
      }
      
    }catch(SQLException ex){
      if(ms_log.isDebugEnabled()){
        ms_log.debug("getIndexNames: hit SQLException", ex);
      }
      // The exception is rethrown after logging. The finally block closes the result set and its
      // statement on both paths.
      throw ex;     

    }finally{
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsIdx);      
    }
    
    if(ms_log.isDebugEnabled()){
      ms_log.debug("getIndexNames: end");
    }
    
    return slIdxes;    
  }

    /**
     * Lists the constraint names on one table, or an empty list if it has none. The result set is
     * closed on both success and failure.
     */
    public LinkedList<String> getConstraintNames(String szTabName) throws SQLException{
        if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: start");
        LinkedList<String> slConstraints = new LinkedList<String>();
        ResultSet rsConstraint = null;

        try {
            String query = "Select constraint_name from ALL_CONSTRAINTS where OWNER = ? and TABLE_NAME = ?";
            // The owner is always the connected user, whatever schema prefix szTabName carried,
            // because the prefix is stripped on the next line. Both values are upper-cased because
            // the dictionary is compared with '=' here.
            String userName = getOracle().getUsername().toUpperCase();
            String tableName = OraclePropertyGraph.stripSchema(szTabName).toUpperCase();

            if (ms_log.isDebugEnabled())
                ms_log.debug("getConstraintNames: query = " + query + ", userName = " + userName + ", tableName = " + tableName);

            rsConstraint = getOracle().executeQueryWithArg(query, userName, tableName);

            while (rsConstraint.next()) {
                String szConstraintName = rsConstraint.getString(1);
                slConstraints.add(szConstraintName);
                if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: get constraint " + szConstraintName);
            }

        } catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: hit SQLException", ex);
            throw ex;
        }
        finally{
            if (null != rsConstraint) rsConstraint.close();
        }
        if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: end"); 
        return slConstraints;
    }
    
      /***************************************************************
     * DISABLE / REBUILD PROPERTY GRAPH INDICES
     ***************************************************************/
    /**
     * Disables indices on the vertex table.
     * @return list of indices names
     */
    public List<String> disableVertexTableIndices() throws SQLException
    {
        LinkedList<String> llIndices = null;
        LinkedList<String> llIndicesToReturn = null;
        
        try
        {
            // The unique index is dropped and every other index is marked Unusable. If any
            // statement fails with an error code other than the ignored one, the method stops and
            // throws, and earlier steps stay done.
            String szTableName = this.getVertexTabName();
            llIndices = getIndexNames(szTableName);
            // The copy is taken before any removal, so the returned list still holds the dropped
            // unique index's name. rebuildVertexTableIndices expects that name and removes it
            // itself.
            llIndicesToReturn = new LinkedList<String>(llIndices);
            
            // the unique index is dropped, not made unusable
            String szUQName = this.getVertexTabIdxName("UQ");
 
            // The unique index name is appended as is, while the names altered below go through
            // Util.enquoteTableName.
            StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ").append(szUQName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableVertexTableIndices: drop index stmt: ", sbDropIdx.toString());

            PreparedStatement ps = null;
            // error code that is ignored (ORA-01418)
            int    iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              // Only the one ignored error code lets the method go on as if the drop had run.
              // Every other code is rethrown.
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            // Removed before the loop so the dropped index is not sent an Alter Index. This
            // matches only an entry equal to the schema-stripped, upper-cased name. Any other form
            // stays in the list and gets altered.
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            // continue disable other index
            StringBuilder sbDisableIdx = null;
            for (String szIdxName : llIndices)
            {
              sbDisableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdxName)).append(" Unusable");
              if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: disable index stmt: ", sbDisableIdx.toString());
              if (ms_bShowProgress) ms_log.info("disableVertexTableIndices: disable index stmt: ", sbDisableIdx.toString());

              ps = null;
              iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
              try
              {
                if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDisableIdx.toString());
                ps = getOracle().getConnection().prepareStatement(sbDisableIdx.toString());
                ps.execute();
                ms_log.debug("executeUpdateAndIgnoreError: done successfully");
              }
              catch(SQLException sqle)
              {
                if (sqle.getErrorCode() == iErrorCode)
                {
                  ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDisableIdx.toString() + " ]");
                  // The finally block still runs before the continue takes effect, so the
                  // statement is closed on this path too.
                  continue;
                }
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              finally
              {
                if(null != ps) { ps.close(); ps = null; }
              }
            }
            return llIndicesToReturn;
        }
        catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
  
    /**
     * Disables indices on the edge table.
     * @return list of indices names
     */
    public List<String> disableEdgeTableIndices() throws SQLException
    {
        LinkedList<String> llIndices = null;
        LinkedList<String> llIndicesToReturn = null;

        try
        {
            // Same flow as the vertex method. Here three indices are dropped: UQ, SDE and DSE.
            // These are exactly the three that rebuildEdgeTableIndices recreates with Create
            // Index.
            String szTableName = this.getEdgeTabName();
            llIndices = getIndexNames(szTableName);
            // A copy taken before removal, so the returned list includes all three dropped names.
            llIndicesToReturn = new LinkedList<String>(llIndices);
            
            // the unique, source and destination indices are dropped, not made unusable
            String szUQName = this.getEdgeTabIdxName("UQ");
            StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ").append(szUQName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());

            PreparedStatement ps = null;
            // error code that is ignored (ORA-01418)
            int    iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            // continue disable other index
            String szSDEName = this.getEdgeTabIdxName("SDE");
            // Each drop is handled separately, with the same ignored error code. Failure on SDE
            // leaves UQ already dropped.
            sbDropIdx = new StringBuilder("\nDrop Index ").append(szSDEName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());

            ps = null;
            iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szSDEName).toUpperCase());
            
             // continue disable other index
            String szDSEName = this.getEdgeTabIdxName("DSE");
            sbDropIdx = new StringBuilder("\nDrop Index ").append(szDSEName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            ps = null;
            iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szDSEName).toUpperCase());

            
            // continue disable other index
            StringBuilder sbDisableIdx = null;
            // Holds every index except UQ, SDE and DSE, provided their stripped, upper-cased names
            // matched entries from getIndexNames.
            for (String szIdxName : llIndices)
            {
              sbDisableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdxName)).append(" Unusable");
              if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: disable index stmt: ", sbDisableIdx.toString());
              if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: disable index stmt: ", sbDisableIdx.toString());
              ps = null;
              iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
              try
              {
                if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDisableIdx.toString());
                ps = getOracle().getConnection().prepareStatement(sbDisableIdx.toString());
                ps.execute();
                ms_log.debug("executeUpdateAndIgnoreError: done successfully");
              }
              catch(SQLException sqle)
              {
                if (sqle.getErrorCode() == iErrorCode)
                {
                  ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDisableIdx.toString() + " ]");
                  continue;
                }
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              finally
              {
                if(null != ps) { ps.close(); ps = null; }
              }
            }
            return llIndicesToReturn;
        }
        catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
  
    /**
     * Rebuilds (and enables) indices on the vertex table.
     */
    public void rebuildVertexTableIndices(List<String> llIndices, int dop, String szOptions) throws SQLException
    {
        // The list must support remove, and it is changed in place: the unique index name is taken
        // out. If the unique index cannot be created, for example because duplicate (VID, K) rows
        // now exist, the method throws before any other index is rebuilt and before the commit.
        try
        {
            String szTableName = this.getVertexTabName();
            String szUQName = this.getVertexTabIdxName("UQ");

            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ")
                                                                              .append(szTableName).append("\n( VID, K)");
            sbCreateIdx.append(getIndexPtnClause());
            // For example, dop 4 appends "PARALLEL 4  NOLOGGING ". With dop 1 or less, no parallel
            // or logging clause is added.
            if (dop > 1)
            {
                // No space is added before PARALLEL. The text just before it, ')' or the partition
                // clause, must separate it.
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildVertexTableIndices: create index stmt: " + sbCreateIdx.toString());

            PreparedStatement ps = null;
            try
            {
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            // Taken out so the loop does not send Alter Index ... Rebuild to the index created
            // just above.
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            StringBuilder sbEnableIdx = null;
            for (String szIdx : llIndices)
            {
              sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");  

              if (dop > 1)
              {
                sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
              }
              if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              if (ms_bShowProgress) ms_log.info("rebuildVertexTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());

              // Only error code 14086 triggers the partition-by-partition rebuild. Any other error
              // here is neither logged nor rethrown, and the loop moves on to the next index.
              try
                {
                  ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                  ps.execute();
                }
                catch(SQLException sqle)
                {
                  // partitioned index: rebuild it partition by partition
                  if (sqle.getErrorCode() == Oracle.ORA_PTNED_IDX_MAY_NOT_BUILD_AS_WHOLE) {
                      // Exceptions from this call leave the catch block and end the method. The
                      // finally below still closes ps.
                      rebuildAllIndexPartitions(szIdx, dop);
                  }
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
            }
            // Reached only if the unique index was created, because that failure throws first.
            getOracle().commitTransaction();
        }
        catch (java.sql.SQLException ex) { 
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
    
    /**
     * Returns one space, so no tablespace clause is ever emitted.
     */
    private String getTbsClause()
    {
      return " ";
    }
  
    /**
     * Recreates the unique index on (EID, K) and two lookup indices. SDE leads with SVID and DSE
     * leads with DVID. All other names in llIndices are rebuilt in place. The list is changed in
     * place: all three names are removed.
     */
    public void rebuildEdgeTableIndices(List<String> llIndices, int dop, String szOptions) throws SQLException
    {
        try
        {
            String szTableName = this.getEdgeTabName();
            String szUQName = this.getEdgeTabIdxName("UQ");
            // A create failure here, or for SDE or DSE, throws and skips everything after it,
            // including the commit.
            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ")
                                                                          .append(szTableName).append("\n( EID, K)");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());

            PreparedStatement ps = null;
            try
            {
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            
             // continue build other index
            String szSDEName = this.getEdgeTabIdxName("SDE");
            // Non-unique. Columns are (SVID, DVID, EID, VN), led by the source vertex.
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szSDEName).append(" On ")
                                                                              .append(szTableName);
            sbCreateIdx.append("\n( SVID, DVID, EID, VN )");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            try
            {
              ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
              ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szSDEName).toUpperCase());
            
             // continue build other index
            String szDSEName = this.getEdgeTabIdxName("DSE");
            // Non-unique. The mirror of SDE, led by the destination vertex: (DVID, SVID, EID, VN).
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szDSEName).append(" On ")
                                                                              .append(szTableName);
            sbCreateIdx.append("\n( DVID, SVID, EID, VN )");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            try
            {
              ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
              ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szDSEName).toUpperCase());

            
            StringBuilder sbEnableIdx = null;
            // Same rule as the vertex loop: only error code 14086 is acted on, and other errors
            // are passed over silently.
            for (String szIdx : llIndices)
            {
              sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");  

              if (dop > 1)
              {
                sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
              }
              if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              try
                {
                  ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                  ps.execute();
                }
                catch(SQLException sqle)
                {
                  // partitioned index: rebuild it partition by partition
                  if (sqle.getErrorCode() == Oracle.ORA_PTNED_IDX_MAY_NOT_BUILD_AS_WHOLE) {
                      rebuildAllIndexPartitions(szIdx, dop);
                  }
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
            }
            // Reached only if all three indices were created.
            getOracle().commitTransaction();
        }
        catch (java.sql.SQLException ex) { 
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
    
    /**
     * Rebuilds each partition of one index owned by the connected user. An index with no
     * partitions listed gets no statements at all.
     */
    public void rebuildAllIndexPartitions(String szIdx, int iDop) throws SQLException
        {   
            // Quoted once and reused in every statement below.
            String chkSzIdx = Util.enquoteTableName(getOracle().getConnection(), szIdx);

          if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: start with ", szIdx + " with iDOP " + iDop);
          ResultSet rs = null; 

          //Get index partition
          ArrayList<String> slPtns = new ArrayList<String>();
            try
            {
                // Uses USER_IND_PARTITIONS, so only indices in the connected user's schema are
                // found. szIdx is upper-cased to match the stored name, and is not stripped of any
                // schema prefix.
                rs = getOracle().executeQueryWithArg("Select PARTITION_NAME from USER_IND_PARTITIONS where INDEX_NAME = ?", szIdx.toUpperCase());
                while (rs.next())
                {
                    String szPtnName = rs.getString(1);                                
                    slPtns.add(szPtnName);
                    ms_log.debug("rebuildAllIndexPartitions: partition ", szPtnName);
                }
            } catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: hit SQLException", ex);
            throw ex;
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
            }

            // Nothing is run if the query returned no rows, not even the nologging statement.
            if (slPtns.size() > 0)
            {
                //Set NOLOGGING
                String szNologging = "alter index " + chkSzIdx + " nologging";
                if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", szNologging);
                PreparedStatement ps = null;
              try
                {
                  // Set once on the whole index before the per-partition rebuilds.
                  ps = getOracle().getConnection().prepareStatement(szNologging);
                  ps.execute();
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
                //Rebuild partitions
                for (int idx=0; idx < slPtns.size(); idx++)
                {
                    // For example, partition P1 with iDop 4 gives "alter index <quoted idx>
                    // rebuild partition <quoted P1> parallel 4". A parallel clause is added even
                    // when iDop is 1.
                    StringBuilder sb = new StringBuilder();
                    sb.append("alter index ")
                      .append(chkSzIdx)
                      .append(" rebuild partition ")
                      .append(Util.enquoteTableName(getOracle().getConnection(), slPtns.get(idx)))
                      .append(" parallel ")
                      .append(iDop);
                    if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", sb.toString());

                    // A failure on one partition throws at once, and later partitions are not
                    // rebuilt.
                    try
                {
                  ps = getOracle().getConnection().prepareStatement(sb.toString());
                  ps.execute();
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
                }
            }

            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: done");
        }
    
    /**
     * Disables vertex table constraints.
     * @return names of the disabled constraints
     * @throws SQLException
     */
    public List<String> disableVertexTableConstraints() throws SQLException {
        if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableConstraints: started");
        // Delegates to disableConstraints with the vertex table name. The returned names are
        // passed back unchanged.
        LinkedList<String>  constraints = this.disableConstraints(this.getVertexTabName());
        if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableConstraints: done");
        return constraints;
     }

 
  /**
   * The returned names are meant to be passed back to rebuildEdgeTableConstraints.
   */
  public List<String> disableEdgeTableConstraints() throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("disableEdgeTableConstraints: started");
    }

    LinkedList<String> llConstraintNames =
      disableConstraints(getEdgeTabName());

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("disableEdgeTableConstraints: done");
    }
    return llConstraintNames;
  }

  /**
   * Disables every constraint getConstraintNames reports for the table and returns their names so
   * they can be re-enabled later. Constraint names are enquoted, but the table name is appended as
   * given. An empty list issues no statements. On failure the constraints already disabled stay
   * disabled and no list is returned.
   */
  private LinkedList<String> disableConstraints(String szTableName)
    throws SQLException
  {
    LinkedList<String> llConstraintNames = null;
    try
    {
      llConstraintNames = getConstraintNames(szTableName);

      StringBuilder sbDisableConstraint = null;
      for (String szConstraintName : llConstraintNames)
      {
        sbDisableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Disable Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraintName));

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("disableConstraints: disable constraint stmt: ",
            sbDisableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("disableConstraints: disable constraint stmt: ",
            sbDisableConstraint.toString());
        }

        PreparedStatement ps = null;
        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbDisableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }
      }
      return llConstraintNames;
    }
    catch (SQLException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("disableConstraints: hit SQLException", ex);
      }
      throw ex;
    }
  }

  /**
   * dop sets the table's parallel degree only while constraints are validated. The earlier degree
   * is restored afterwards. szOptions is passed through but not used when the statements are
   * built.
   */
  public void rebuildVertexTableConstraints(List<String> llConstraintNames,
                                            int dop, String szOptions)
    throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildVertexTableConstraints: started");
    }

    rebuildConstraints(this.getVertexTabName(), llConstraintNames, dop,
                       szOptions);

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildVertexTableConstraints: done");
    }
  }

  public void rebuildEdgeTableConstraints(List<String> llConstraintNames,
                                          int dop, String szOptions)
    throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildEdgeTableConstraints: started");
    }

    rebuildConstraints(this.getEdgeTabName(), llConstraintNames, dop, szOptions);

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildEdgeTableConstraints: done");
    }
  }

  /**
   * For each constraint the table goes through enable novalidate, parallel dop, enable validate,
   * then back to its earlier degree, so only the validating scan runs at the caller's dop. If any
   * statement throws, the SQLException propagates and the table keeps whatever state the earlier
   * statements left, possibly still at degree dop with the constraint enabled but not validated.
   */
  private void rebuildConstraints(String szTableName,
                                 List<String> llConstraintNames, int dop,
                                 String szOptions)
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      StringBuilder sbEnableConstraint = null;

      for (String szConstraint : llConstraintNames)
      {
        // ALL_TABLES keeps unquoted names in upper case, so both owner and table name are
        // upper-cased before matching, e.g. "graphGE$" is looked up as "GRAPHGE$". When no row
        // matches, the requested dop is used as the degree to restore.
        ResultSet rsDop =
          getOracle().executeQueryWithArg("Select DEGREE from ALL_Tables where OWNER = ? and TABLE_NAME = ?",
                                          getOracle().getUsername().toUpperCase(),
                                          szTableName.toUpperCase());
        int iOriginalDop = dop;

        if (rsDop.next())
        {
          // DEGREE is read as text and may carry padding, so it is trimmed before parsing.
          iOriginalDop = Integer.parseInt(rsDop.getString(1).trim());
        }
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part1: original table degree = ",
            iOriginalDop);
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part1: original table degree = ",
            iOriginalDop);
        }

        // Enabling with novalidate first turns the constraint on for new rows without checking
        // existing ones, so the later validate step is the only full check of the table.
        sbEnableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Modify Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraint))
                .append(" enable novalidate ");

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part2: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part2: ",
            sbEnableConstraint.toString());
        }

        PreparedStatement ps = null;
        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // The degree is raised only around the validate step, where the existing rows are scanned.
        sbEnableConstraint =
          new StringBuilder("\nAlter Table ").append(szTableName)
                                              .append(" parallel ")
                                              .append(dop);

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part3: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part3: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // Validation checks every existing row and fails with a SQLException if any row breaks the
        // constraint.
        sbEnableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Modify Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraint))
                .append(" enable validate ");

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part4: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part4: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // Restores the degree read from ALL_TABLES before this constraint was processed.
        sbEnableConstraint =
          new StringBuilder("\nAlter Table ").append(szTableName)
                                              .append(" parallel ")
                                              .append(iOriginalDop);

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part5: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part5: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
              getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }
      }
    }
    catch (SQLException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("rebuildConstraints: hit SQLException", ex);
      }
      throw ex;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Closes every cached statement field, including those that were never prepared.
   */
  private void closeStatements()
  {
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csGetInternalID);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex2);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex3);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge2);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge3);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csDeleteVertex);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psDeleteEdge);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetSCN);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetPtnNum);
  }

  /**
   * All statements are prepared on the one connection held by m_oracle. The table names are
   * concatenated in at prepare time, so a changed table name needs a new call.
   */
  private void initStatements() throws SQLException {
    // The internal id is sys_op_combined_hash of bind 1 divided by 4. It is returned through out
    // bind 2.
    final String SQL_GET_INTERNAL_ELEMENTID =
      "\n" +
      " declare r number; \n" +
      " begin \n" +
      "   select sys_op_combined_hash(:1)/"+4+" into r from dual ; \n" +
      "   :2 := r; \n" +
      " end;";


    ms_log.debug("initStatements: start");
    m_csGetInternalID = m_oracle.getConnection().prepareCall(SQL_GET_INTERNAL_ELEMENTID);

    // Each execution first deletes every row with this vid and then inserts one row per property.
    // All properties of a vertex must therefore go into one execution: a second execution for the
    // same vid removes the rows the first one inserted.
    final String SQL_ADD_VERTEX =
      "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); " +
      "vs nvarchar2(15000);\n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); \n"+
      " begin \n"+
      "   s   := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String         
      "       t   := :8; \n" +      // int            
      "       v   := :9; \n" +      // String         
      "       vn   := :10; \n" +    // double         
      "       vt   := :11; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX);
    // Every nvarchar2 bind must be marked with form 2: the label and each property's key and
    // string value. In the three vertex statements the keys sit at 7, 12, 17 and the values at 9,
    // 14, 19, which is 5 apart. If binds are renumbered, these calls must move with them.
    m_csAddVertex.setFormOfUse(2, (short) 2);  // national character set form
    m_csAddVertex.setFormOfUse(7, (short) 2);
    m_csAddVertex.setFormOfUse(9, (short) 2);
    // With update batching, executions are queued until getBatchSize() of them are pending. Rows
    // are not in the table right after each call.
    m_csAddVertex.setExecuteBatch(getBatchSize());

    // This is the same block as SQL_ADD_VERTEX, with a second property at binds 12 to 16. The
    // delete runs once, before both inserts, so the two rows of one vertex can share an execution.
    // There are 6 header binds plus 5 per property, so 11, 16 and 21 binds for one, two and three
    // properties.
    final String SQL_ADD_VERTEX2 = "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n"+
      " begin \n"+
      "   s   := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String
      "       t   := :8; \n" +      // int
      "       v   := :9; \n" +      // String
      "       vn   := :10; \n" +    // double
      "       vt   := :11; \n" +    // timestamp
     "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
     "          when t in (5) then vs:= to_char(vt, df); \n" +
     "          else vs:= v;\n" +
     "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
     "       k   := :12; \n" +      // String         
     "       t   := :13; \n" +      // int            
     "       v   := :14; \n" +      // String         
     "       vn   := :15; \n" +    // double         
     "       vt   := :16; \n" +    // timestamp      
     "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
     "          when t in (5) then vs:= to_char(vt, df); \n" +
     "          else vs:= v;\n" +
     "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex2 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX2);
    m_csAddVertex2.setFormOfUse(2, (short) 2);
    m_csAddVertex2.setFormOfUse(7, (short) 2);
    m_csAddVertex2.setFormOfUse(9, (short) 2);
    m_csAddVertex2.setFormOfUse(12, (short) 2);
    m_csAddVertex2.setFormOfUse(14, (short) 2);
    m_csAddVertex2.setExecuteBatch(getBatchSize());

    final String SQL_ADD_VERTEX3 = "\n" +
      " declare s number; " +
      "vl nvarchar2(3100); " +
      "df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n"+
      " begin \n"+
      "   s := :1; \n" +
      "   vl  := :2; \n" +
      "   nf  := :3; \n" +
      "   df  := :4; \n" +
      "   vts := :5; \n" +
      "   vte := :6; \n" +
      "   begin \n     delete from " + getVertexTabName() + " where vid = s;\n" +
      "     begin \n" +
      "       k   := :7; \n" +      // String         
      "       t   := :8; \n" +      // int            
      "       v   := :9; \n" +      // String         
      "       vn   := :10; \n" +    // double         
      "       vt   := :11; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :12; \n" +    // String         
      "       t   := :13; \n" +    // int            
      "       v   := :14; \n" +    // String         
      "       vn   := :15; \n" +   // double         
      "       vt   := :16; \n" +   // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :17; \n" +    // String         
      "       t   := :18; \n" +    // int            
      "       v   := :19; \n" +    // String         
      "       vn   := :20; \n" +   // double         
      "       vt   := :21; \n" +   // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "       insert into " + getVertexTabName() + "\n" +
      "       (vid, vl, k, t, v, vn, vt, vts, vte) \n" +
      "         values(s, vl, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddVertex3 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_VERTEX3);
    m_csAddVertex3.setExecuteBatch(getBatchSize());
    m_csAddVertex3.setFormOfUse(2, (short) 2);
    m_csAddVertex3.setFormOfUse(7, (short) 2);
    m_csAddVertex3.setFormOfUse(9, (short) 2);
    m_csAddVertex3.setFormOfUse(12, (short) 2);
    m_csAddVertex3.setFormOfUse(14, (short) 2);
    m_csAddVertex3.setFormOfUse(17, (short) 2);
    m_csAddVertex3.setFormOfUse(19, (short) 2);


    // Edge binds are 1 eid, 2 number format, 3 date format, 4 and 5 vts and vte, 6 svid, 7 dvid, 8
    // edge label, then the same five per property starting at 9. The delete by eid comes first, so
    // all properties of an edge must be sent in one execution, as for vertices. There are 8 header
    // binds plus 5 per property, so 13, 18 and 23 binds.
    final String SQL_ADD_EDGE =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String
      "       t   := :10; \n" +      // int
      "       v   := :11; \n" +      // String
      "       vn   := :12; \n" +    // double
      "       vt   := :13; \n" +    // timestamp
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE);
    // For edges the label is bind 8, the keys are 9, 14, 19 and the values are 11, 16, 21.
    m_csAddEdge.setFormOfUse(8, (short) 2);
    m_csAddEdge.setFormOfUse(9, (short) 2);
    m_csAddEdge.setFormOfUse(11, (short) 2);
    m_csAddEdge.setExecuteBatch(getBatchSize());

    final String SQL_ADD_EDGE2 =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String         
      "       t   := :10; \n" +     // int            
      "       v   := :11; \n" +     // String         
      "       vn   := :12; \n" +    // double         
      "       vt   := :13; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :14; \n" +        // String         
      "       t   := :15; \n" +        // int            
      "       v   := :16; \n" +        // String         
      "       vn   := :17; \n" +       // double         
      "       vt   := :18; \n" +       // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge2 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE2);
    m_csAddEdge2.setFormOfUse(8, (short) 2);
    m_csAddEdge2.setFormOfUse(9, (short) 2);
    m_csAddEdge2.setFormOfUse(11, (short) 2);
    m_csAddEdge2.setFormOfUse(14, (short) 2);
    m_csAddEdge2.setFormOfUse(16, (short) 2);
    m_csAddEdge2.setExecuteBatch(getBatchSize());

    final String SQL_ADD_EDGE3 =
      "\n" +
      " declare s number; df varchar2(3100); " +
      "nf varchar2(3100); \n" +
      "         vts date; vte date; svid number; dvid number; el nvarchar2(3100);\n" +
      "         t number; vn number; k nvarchar2(3100); \n" +
      "         vt timestamp(6) with time zone; v nvarchar2(15000); vs nvarchar2(15000);\n" +
      " begin \n" +
      "   s := :1; \n" +
      "   nf  := :2; \n" +
      "   df  := :3; \n" +
      "   vts := :4; \n" +
      "   vte := :5; \n" +
      "   svid := :6; \n" +
      "   dvid := :7; \n" +
      "   el   := :8; \n" +
      "   begin \n     delete from " + getEdgeTabName() + " where eid = s;\n" +
      "     begin \n" +
      "       k   := :9; \n" +      // String         
      "       t   := :10; \n" +      // int            
      "       v   := :11; \n" +      // String         
      "       vn   := :12; \n" +    // double         
      "       vt   := :13; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :14; \n" +     // String         
      "       t   := :15; \n" +     // int            
      "       v   := :16; \n" +     // String         
      "       vn   := :17; \n" +    // double         
      "       vt   := :18; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs, \n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "     begin \n" +
      "       k   := :19; \n" +     // String         
      "       t   := :20; \n" +     // int            
      "       v   := :21; \n" +     // String         
      "       vn   := :22; \n" +    // double         
      "       vt   := :23; \n" +    // timestamp      
      "       case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); \n" +
      "          when t in (5) then vs:= to_char(vt, df); \n" +
      "          else vs:= v;\n" +
      "       end case; \n" +
      "     insert into " + getEdgeTabName() + "\n" +
      "     (eid, SVID, DVID, EL, k, t, v, vn, vt, vts, vte) \n" +
      "       values(s, svid, dvid, el, nvl(k, ' '), t, vs,\n" +
      "                 vn, vt, vts, vte); \n" +
      "     exception \n" +
      "       when others then -- need to detect unique key violation \n" +
      "         raise; \n" +
      "     end;\n" +
      "   end;\n" +
      " end;";

    m_csAddEdge3 = (OracleCallableStatement) m_oracle.getConnection().prepareCall(SQL_ADD_EDGE3);
    m_csAddEdge3.setFormOfUse(8, (short) 2);
    m_csAddEdge3.setFormOfUse(9, (short) 2);
    m_csAddEdge3.setFormOfUse(11, (short) 2);
    m_csAddEdge3.setFormOfUse(14, (short) 2);
    m_csAddEdge3.setFormOfUse(16, (short) 2);
    m_csAddEdge3.setFormOfUse(19, (short) 2);
    m_csAddEdge3.setFormOfUse(21, (short) 2);
    m_csAddEdge3.setExecuteBatch(getBatchSize());

    // Deleting a vertex also deletes every edge that starts or ends at it, in the same call.
    // Vertex rows are removed before edge rows.
    m_csDeleteVertex = m_oracle.getConnection().prepareCall("declare n number; begin n := :1; " +
       "  delete /*+ parallel(1) */ from " + getVertexTabName() + " where VID = n; "
       + "  delete /*+ parallel(1) */ from " + getEdgeTabName() + " where SVID=n or DVID=n;"
       + " end; ");

    ((OracleCallableStatement) m_csDeleteVertex).setExecuteBatch(getBatchSize());

    // This removes only the edge's rows. Its endpoint vertices stay.
    m_psDeleteEdge = m_oracle.getConnection().prepareStatement("delete /*+ parallel(1) */ from " + getEdgeTabName() + " where eid = :1");
    ((OraclePreparedStatement) m_psDeleteEdge).setExecuteBatch(getBatchSize());
  }

  public static Oracle getOracle(String datasourceId) throws SQLException{
    ms_log.debug("create oracle instance from datasource {}", datasourceId);
    System.err.println("create oracle instance from datasource {}" + datasourceId);

    try {
      DataSource ds = OraclePropertyGraphUtils.getDataSource(datasourceId);
      if (ms_log.isDebugEnabled()) 
        { ms_log.debug("datasource of type: " + ds.getClass().getName()); }

      oracle.pg.rdbms.Oracle.setLocale();

      Connection conn = ds.getConnection();
      // Autocommit is off, so writes on this connection persist only on an explicit commit.
      conn.setAutoCommit(false);

      // The type check runs after autocommit is set.
      if (!(conn instanceof OracleConnection)) {
       throw new oracle.pg.common.OraclePropertyGraphException("open: the connection from the datasource is not of OracleConnection type. Got " + conn.getClass().getName());           
      } 
      
      return new oracle.pg.rdbms.Oracle((OracleConnection)conn, ds);
    } catch (Exception e) {
      // Every failure, including the type check above, leaves this method as a RuntimeException,
      // not as SQLException.
      throw new RuntimeException(e);
    }    
  }

  public static Oracle getOracle(PgRdbmsGraphConfig config) throws SQLException {
    // A datasource id takes precedence. In that case the JDBC URL, user name and password in the
    // config are not used.
    if (config.getDataSourceId() != null) { 
      return getOracle(config.getDataSourceId());
    } else {
      ms_log.debug("create oracle instance from URI, username and password");

      String jdbcUrl = config.getJdbcUrl();
      // This holds only when assertions are enabled. Otherwise any URL is passed on to Oracle.
      assert jdbcUrl.toLowerCase().startsWith("jdbc:oracle:thin:@");
      return new Oracle(jdbcUrl, config.getUsername(), config.getPassword());
    }
  }

  private OraclePropertyGraph(PgRdbmsGraphConfig config) throws SQLException { 
    super(config);

    ms_log.debug("constructor (PgRdbmsGraphConfig): started, set flag to true");
    // The flag is set before connecting, so it is already true if getOracle throws.
    m_bIsFromGraphConfig = true;

    m_oracle = getOracle(config);
    Connection conn = m_oracle.getConnection(); 

    m_szGraphName = Util.getValidatedGraphName(conn, config.getName()); 

    if (config.getOwner() != null) {
      // The owner is enquoted here, and when absent it defaults to the connection's user name.
      m_szGraphOwner = Util.enquoteNameSQLName(conn, config.getOwner());
    } else { // config did not specify owner explicitly
      m_szGraphOwner = Util.enquoteNameSQLName(conn, m_oracle.getUsername()); 
    }

    // Both labels are applied only when a security policy is given. A label without a policy is
    // ignored. The row label is set after the plain label, under the same policy.
    if (config.getSecurityPolicy() != null) { 
      if (config.getLabel() != null) { 
        setLabel(config.getSecurityPolicy(), config.getLabel());
      }

      if (config.getRowLabel() != null) { 
        setRowLabel(config.getSecurityPolicy(), config.getRowLabel());
      }
    }

    // m_szOptions keeps its default "" when the config has none, so this path never leaves it
    // null.
    if (config.getOptions() != null) { 
      m_szOptions = config.getOptions();
    }
    
    init(); 
  }
  
  private OraclePropertyGraph(Oracle oracle, String szGraphName) throws SQLException {
    // The default is 8 hash partitions.
    this(oracle, szGraphName, 8);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum) throws SQLException {
    // The default degree of parallelism is 4, and tablespace, tablespace set and options are all
    // "". This reaches the overload that passes a tablespace set, so the set is "" here, not null.
    this(oracle, szGraphName, iHashPartitionsNum, 4, "", "", "");
  }

  public String getGraphOwner() {
    return m_szGraphOwner;
  }

  /**
   * The tablespace set is passed as null. The owner defaults to oracle.getUsername() as returned,
   * not enquoted as in the config constructor.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szOptions) throws SQLException {
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

  private OraclePropertyGraph(Oracle oracle, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szTBSSet, String szOptions) throws SQLException {
    // The owner defaults to oracle.getUsername() as returned, not enquoted.
    this(oracle, oracle.getUsername(), szGraphName, iHashPartitionsNum, iDOP, szTBS, szTBSSet, szOptions);
  }

  private String getCheckedGraphOwner(String szGraphOwner) {
    // the owner name is taken as given, without validation
    return szGraphOwner;
  }

  /**
   * The tablespace set is null.
   */
  private OraclePropertyGraph(Oracle oracle, String szGraphOwner, String szGraphName, int iHashPartitionsNum, int iDOP,
                              String szTBS, String szOptions) throws SQLException {
    this(oracle, szGraphOwner, szGraphName, iHashPartitionsNum, iDOP, szTBS, null, szOptions);
  }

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

    public void setTimeToCharSqlFormatString(String format) {
        m_szTimeToCharSqlFormat = format;
    }

    public String getTimeToCharSqlFormatString() {
        return m_szTimeToCharSqlFormat;
    }

    /**
     * Writes one vertex and all its properties, and brings the automatic vertex index in line with
     * the keys deleted and added since the vertex was last written. Every statement binds the same
     * first six parameters: vid, label, number format, time format, VTS and VTE. Each property
     * then takes five more slots, starting at 7.
     */
    private void addVertexInternal(OracleVertex v, boolean updateIndices)
        throws SQLException, IOException {

        if (ms_log.isDebugEnabled())
            ms_log.debug("addVertexInternal: start with Vertex ", v.getId());

        Set<String> setDelKeys = v.getDeletedKeys();

        // Index upkeep happens only when the caller asks, the vertex auto indexer is on and
        // present, and it is not an OracleTextAutoIndex. Otherwise the key sets below are ignored.
        updateIndices = updateIndices
            && getOracleIndexManager().isVertexAutoIndexerEnabled() &&
            getOracleIndexManager().getVertexAutoIndexer() != null &&
            !(getOracleIndexManager().getVertexAutoIndexer() instanceof OracleTextAutoIndex);

        // Deleted keys are dropped from the indices before added keys are put. A key that was both
        // removed and re-added therefore ends up indexed with its current value.
        if (updateIndices &&
            setDelKeys != null &&
            setDelKeys.size() > 0) {
            Iterator<String> it           = setDelKeys.iterator();
            String           szKey;
            for (int idx = 0; idx < setDelKeys.size(); idx++) {
                szKey = it.next();
                ms_log.debug("addVertexInternal: remove K/V property from element in automatic indices");

                getOracleIndexManager().removePropertyFromIndices(szKey, v);
            }
        }

        Set<String> setAddedKeys = v.getAddedKeys();

        if (updateIndices &&
            setAddedKeys != null &&
            setAddedKeys.size() > 0) {
            Iterator<String> it           = setAddedKeys.iterator();
            String           szKey;
            Object           objVal;
            for (int idx = 0; idx < setAddedKeys.size(); idx++) {
                szKey = it.next();
                objVal = v.getProperty(szKey);
                // An added key reaches the auto indexer only when it is an indexed vertex key.
                if (getOracleIndexManager().containsIndexedKey(szKey, Vertex.class) &&
                    getOracleIndexManager().getVertexAutoIndexer() != null) {
                    getOracleIndexManager().getVertexAutoIndexer().put(szKey,
                                                                         objVal,
                                                                         v);
                }
            }
        }

        Set<String>             setKeys = v.getPropertyKeys();
        OracleCallableStatement cs      = null;

        // The statement is picked by the number of properties. 0 and 1 share m_csAddVertex, 2 uses
        // m_csAddVertex2, 3 uses m_csAddVertex3, and more than 3 builds a block for this call.
        if (setKeys == null || setKeys.size() == 0) {
            ms_log.debug("addVertexInternal: add an empty Vertex");
            cs = m_csAddVertex;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            // Form of use 2 binds the label in the national character set. The anonymous block
            // below declares the label as nvarchar2.
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());
            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            // A vertex with no properties still binds the property slots, with a null key and
            // value, so the 1-property statement can be reused.
            setStmtArgumentForDml(7, cs, null, null);

            cs.execute();
        }
        else if (setKeys.size() == 1) {
            ms_log.debug("addVertexInternal: add a Vertex with 1 K/V");
            cs = m_csAddVertex;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            String szKey1 = (String)setKeys.iterator().next();
            Object objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            if (ms_bDebug)
                ms_log.debug("addVertexInternal: execute statement ", m_csAddVertex);

            cs.execute();
        }
        else if (setKeys.size() == 2) {
            ms_log.debug("addVertexInternal: add a Vertex with 2 K/V");
            cs = m_csAddVertex2;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            Iterator<String> it     = setKeys.iterator();
            String           szKey1 = it.next();
            Object           objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            String szKey2 = it.next();
            Object objVa2 = v.getProperty(szKey2);

            // The second property starts five slots after the first, at 7 + 5 = 12. The third
            // starts at 17.
            setStmtArgumentForDml(12, cs, szKey2, objVa2);

            cs.execute();
        }
        else if (setKeys.size() == 3) {
            ms_log.debug("addVertexInternal: add a Vertex with 3 K/V");
            cs = m_csAddVertex3;
            cs.setLong(1, v.getId());
            cs.setString(2, v.label());
            cs.setFormOfUse(2, (short) 2);
            cs.setString(3, getNumberToCharSqlFormatString());

            cs.setString(4, getTimeToCharSqlFormatString());
            cs.setDate(5, getVTS());
            cs.setDate(6, getVTE());
            Iterator<String> it     = setKeys.iterator();
            String           szKey1 = it.next();
            Object           objVa1 = v.getProperty(szKey1);

            setStmtArgumentForDml(7, cs, szKey1, objVa1);

            String szKey2 = it.next();
            Object objVa2 = v.getProperty(szKey2);

            setStmtArgumentForDml(12, cs, szKey2, objVa2);

            String szKey3 = it.next();
            Object objVa3 = v.getProperty(szKey3);

            setStmtArgumentForDml(17, cs, szKey3, objVa3);

            cs.execute();
        }
        else {
            // With more than three keys, the bind count depends on the key count, so a PL/SQL
            // block is generated and prepared for each call. It is closed in the finally below.
            ms_log.debug("addVertexInternal: add a Vertex with 3+ K/V",
                                 Integer.toString(setKeys.size()));

            int    offset;
            String szKey;
            Object objVal;

            // In the block, :3 goes to nf and :4 to df. nf formats numeric types 2, 3, 4, 7, 8 and
            // 9 through to_char. df formats type 5 timestamps. Every other type stores v as given.
            StringBuilder sb =
                new StringBuilder().
                    append("\n declare s number; vl nvarchar2(3100); df varchar2(3100); nf varchar2(3100); ").
                    append("\n         vts date; vte date; t number; vn number; ").
                    append(" \n         k nvarchar2(3100); vt timestamp(6) with time zone; ").
                    append(" \n         v nvarchar2(15000); vs nvarchar2(15000); ").
                    append("\n begin ").
                    append("\n   s := :1; ").
                    append("\n   vl := :2; ").
                    append("\n   nf  := :3; ").
                    append("\n   df  := :4; ").
                    append("\n   vts := :5; ").
                    append("\n   vte := :6; ").
                    append("\n   begin ").
                    append("\n     delete from ").append(getVertexTabName()).
                    append(" where vid = s;");

            offset = 7; // offset counter for k1/t1/v1/vn1/vt1, k2/t2/v2/vn2/vt2, ...
            for (int idx = 0; idx < setKeys.size(); idx++) {
                // Each key adds a nested block that inserts one row. A null key is stored as a
                // single space by nvl, and any insert error is raised again.
                sb.append("\n begin ").
                    append("\n   k := :").append(offset++).append("; ").
                    append("\n   t  := :").append(offset++).append("; ").
                    append("\n   v  := :").append(offset++).append("; ").
                    append("\n   vn := :").append(offset++).append("; ").
                    append("\n   vt := :").append(offset++).append("; ").
                    append("\n   case when t in (2,3,4,7,8,9) then vs:= to_char(vn, nf); ").
                    append("\n        when t in (5) then vs:= to_char(vt, df); ").
                    append("\n        else vs:= v;").
                    append("\n   end case; ").
                    append("\n   insert into ").append(getVertexTabName()).
                    append("\n     (vid, vl, k, t, v, vn, vt, vts, vte) ").
                    append("\n     values(s, vl, nvl(k, ' '), t, vs,").
                    append("\n            vn, vt, vts, vte); ").
                    append("\n   exception ").
                    append("\n     when others then -- need to detect unique key violation ").
                    append("\n       raise; ").
                    append("\n   end;");
            }

            sb.append("\n   end;").
                append("\n end;");

            if (ms_log.isDebugEnabled())
                ms_log.debug("addVertexInternal: 3+ KV statement ", sb.toString());

            cs = null;
            try {
                cs =
                        (OracleCallableStatement)m_oracle.getConnection().prepareCall(sb.toString());
                cs.setLong(1, v.getId());
                cs.setString(2, v.label());
                cs.setFormOfUse(2, (short) 2);
                cs.setString(3, getNumberToCharSqlFormatString());
                cs.setString(4, getTimeToCharSqlFormatString());
                cs.setDate(5, getVTS());
                cs.setDate(6, getVTE());

                // The bind loop must walk the keys in the same slot order the block was built
                // with. Four keys use slots 7..26, and the last key takes 22..26.
                offset = 7;
                Iterator<String> it = setKeys.iterator();
                for (int idx = 0; idx < setKeys.size(); idx++) {
                    szKey = it.next();
                    objVal = v.getProperty(szKey);

                    setStmtArgumentForDml(offset, cs, szKey, objVal);
                    // Slots offset+0 (k) and offset+2 (v) are nvarchar2 in the block, so they are
                    // bound in the national character set.
                    cs.setFormOfUse(offset + 0, (short) 2);
                    cs.setFormOfUse(offset + 2, (short) 2);
                    offset += 5;
                }

                cs.execute();
            }
            finally {
                // Any error from close is dropped, so an exception from execute is the one that
                // propagates.
                try {
                    if (cs != null)
                        cs.close();
                } catch (SQLException sqle) {
                }
            }
        }
    }

    public OracleVertex readVertexFromDB(Long lVID) throws IOException {
        return readVertexFromDB(lVID,(OracleVertex) null,true);
    }

    /**
     * Each row of the vertex table holds one property of the vertex. The vertex object is created
     * or taken over only when the first row arrives, so an unknown vid returns null and leaves
     * vertexToBeUpdated unchanged.
     */
    OracleVertex readVertexFromDB(Long lVID, OracleVertex vertexToBeUpdated, boolean skipLucene) throws IOException {
    if (lVID == null)
        return null;
    if (ms_log.isDebugEnabled())
      ms_log.debug("readVertexFromDB: for vid ", lVID);

    ResultSet rs = null;
    Statement stmt = null;
    OracleVertex ov = null;
    boolean bTmpPartial = false;
    if (vertexToBeUpdated != null)
      bTmpPartial = vertexToBeUpdated.isPartial();
    try {
      rs = getOracle().executeQueryWithArg("select vl,k,t,v,vn," + processVT("vt") +
                                           ",vts,vte from " +
                                           getVertexTabName() +
                                           " where VID=? ",
                                           lVID.toString());
      stmt = rs.getStatement();
      int iCount = 0;

      String szLabel = null;
      String szKey = null;
      Object val = null;
      while (rs.next()) {
        iCount++;
        if (ov == null) {
          if (vertexToBeUpdated == null) {
            ov = OracleVertex.getInstance(this, lVID);
          } else {
            ov = vertexToBeUpdated;
          }
          ov.setPartial(false);
        }
        szLabel = rs.getString(1);
        boolean skipQueue = true;
        if (szLabel != null) {
          if (ms_bDebug)
            ms_log.debug("readVertexFromDB: read label from db, use now ",
                         szLabel);
          // The label is repeated on every row and is set again on each one.
          ov.setLabel(szLabel, skipQueue, skipLucene);
        }
        szKey = rs.getString(2);
        val = readObjFromResultSet(rs, 3, getTreatTimestampTzAsStr());
        // Rows whose value reads as null add no property.
        if (val != null)
          ov.setProperty(szKey, val, skipQueue, skipLucene);

        if (ms_log.isDebugEnabled())
          ms_log.debug("readVertexFromDB: read row from DB vid = ",
                       lVID + " szKey " + szKey);
      }

      if (iCount == 0)
        ms_log.debug("readVertexFromDB: such an vertex ID does not exist");
    } catch (SQLException sqle) {
      ms_log.debug("readVertexFromDB:", sqle);
      if (vertexToBeUpdated != null)
        vertexToBeUpdated.setPartial(bTmpPartial);

      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } catch (IOException ioe) {
      ms_log.error("readVertexFromDB:", ioe);
      if (vertexToBeUpdated != null)
        vertexToBeUpdated.setPartial(bTmpPartial);

      throw new oracle.pg.common.OraclePropertyGraphException(ioe);
    } finally {
      ms_log.debug("readVertexFromDB: done ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return ov;
  }

  public OracleEdge readEdgeFromDB(Long lEID) throws IOException {
    return readEdgeFromDB(lEID,(OracleEdge) null,true);
  }

  /**
   * Each row of the edge table holds one property of the edge. Like readVertexFromDB, this returns
   * null for an unknown eid and restores the partial flag of edgeToBeUpdated on failure.
   */
  OracleEdge readEdgeFromDB(Long lEID, OracleEdge edgeToBeUpdated, boolean skipLucene) throws IOException {
    if (lEID == null)
      return null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("readEdgeFromDB: for eid ", lEID);

    ResultSet rs = null;
    Statement stmt = null;
    OracleEdge e = null;
    boolean bTmpPartial = false;
    if (edgeToBeUpdated != null)
      bTmpPartial = edgeToBeUpdated.isPartial();
    try {
      rs =
          getOracle().executeQueryWithArg("select SVID,DVID,el,k,t,v,vn," + processVT("vt") +
                                          ",vts,vte from " +
                                          getEdgeTabName() +
                                          " where EID=? ", lEID.toString());
      stmt = rs.getStatement();

      int iCount = 0;
      Long lIID;
      Long lOID;
      OracleVertex inVertex;
      OracleVertex outVertex;
      String szEdgeLabel;
      String szKey;
      Object val;

      while (rs.next()) {
        iCount++;
        // SVID becomes the out vertex and DVID the in vertex. The names lIID and lOID are the
        // reverse of how they are used.
        lIID = rs.getLong(1);
        lOID = rs.getLong(2);
        szEdgeLabel = rs.getString(3);
        // The stored placeholder OracleEdge.EMPTY_LBL is turned back into an empty label.
        if (szEdgeLabel != null && szEdgeLabel.equals(OracleEdge.EMPTY_LBL))
          szEdgeLabel = "";

        if (ms_log.isDebugEnabled())
          ms_log.debug("readEdgeFromDB: read row from DB eid = ",
                       lEID + " , IID " + lIID + ", lOID " + lOID +
                       ", EL " + szEdgeLabel);

        outVertex = null;
        inVertex = null;

        inVertex = (OracleVertex) getEndVertexInstance(lOID);
        outVertex = (OracleVertex) getEndVertexInstance(lIID);

        // Endpoints and label are taken from the first row only. Later rows contribute only their
        // property.
        if (e == null) {
            ms_log.debug("readEdgeFromDB: create edge instance");
            if (edgeToBeUpdated == null) {
               e =
                    OracleEdge.getInstance(this, outVertex, inVertex, szEdgeLabel,
                                           lEID);
            }
            else {
               e = edgeToBeUpdated;
               e.setEdgeLabel(szEdgeLabel);
               e.setInVertex(inVertex);
               e.setOutVertex(outVertex);
            }
            e.setPartial(false);
        }

        szKey = rs.getString(4);
        val = readObjFromResultSet(rs, 5, getTreatTimestampTzAsStr());
        if (val != null)
          e.setProperty(szKey, val, true, skipLucene);
      }

      if (iCount == 0)
        ms_log.debug("readEdgeFromDB: such an edge ID does not exist");
    } catch (SQLException sqle) {
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);

      ms_log.debug("readEdgeFromDB:", sqle);
      throw new oracle.pg.common.OraclePropertyGraphException(sqle);
    } catch (IOException ioe) {
      if (edgeToBeUpdated != null)
        edgeToBeUpdated.setPartial(bTmpPartial);

      ms_log.error("readEdgeFromDB:", ioe);
      throw new oracle.pg.common.OraclePropertyGraphException(ioe);
    } finally {
      ms_log.debug("readEdgeFromDB: done ");
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return e;
  }

    boolean         m_bSkipRefreshIndices = false;

    private static final String UNEXPECTED_COLUMN_TYPE_ERROR =
                                   "Encountered unexpected column type when constructing PGQL result";

    void setSkipRefreshIndices(boolean skip) {
        m_bSkipRefreshIndices = skip;
    }

    boolean isSkipRefreshIndicesEnabled() {
        return m_bSkipRefreshIndices;
    }

    @Override
    public OracleEdge getEdge(Object id) {
        if (id == null)
            throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());

        Long               lID;

        if (ms_log.isDebugEnabled())
            ms_log.debug("getEdge: start: Object id ", id.toString());

        // Pending updates are flushed first, so the cache and the database reflect writes made
        // before this lookup.
        flushUpdates();

        try {
            lID = getObjectIdIfLongType(id);
        }
        catch (NumberFormatException nef) {
            try {
                String szEdgeInternal = this.getEdgeInternalLabel(id);
                m_csGetInternalID.setString(1, szEdgeInternal);
                m_csGetInternalID.registerOutParameter(2, Types.NUMERIC);
                m_csGetInternalID.execute();
                lID = m_csGetInternalID.getLong(2);
            }
            catch (SQLException sqle) {
                ms_log.debug("getEdge: SQLException ", sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
        }

        if (ms_log.isDebugEnabled())
            ms_log.debug("getEdge: ", lID);

        // Looking up the cache must not create an instance. A miss falls through to the database,
        // and the result is null if the edge does not exist there either.
        boolean bCreateIfAbsentFromCache = false;
        OracleEdge e =
            OracleEdge.getInstance(this, lID, bCreateIfAbsentFromCache);

        if (e == null) {
            ms_log.debug("getEdge: read edge from database");
            try {
                e = this.readEdgeFromDB(lID);
            }
            catch (Exception exception) {
                throw new oracle.pg.common.OraclePropertyGraphException(exception);
            }
        }

        if (e == null)
            ms_log.debug("getEdge: done. return null");
        else
            ms_log.debug("getEdge: done. return non null");

        return e;
    }

    /**
     * These overloads default to ordering by SVID, no end SCN, storing to the cache, start
     * partition 0 and no key filter.
     */
    public Iterable<Edge>[] getEdges(Connection[] connArray) {
        return getEdges(connArray, true, (Long)null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID) {
        return getEdges(connArray, bOrderBySVID, (Long)null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN) {
        return getEdges(connArray, bOrderBySVID, longEndSCN, false, 0);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID) {
        return getEdges(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID, (String[])null);
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID, String key) {
        // A single key is wrapped in an array, so a null key becomes a one-element array holding
        // null rather than a null array.
        return getEdges(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID,
                        new String[]{key});
    }

    public Iterable<Edge>[] getEdges(Connection[] connArray, boolean bOrderBySVID, Long longEndSCN,
                                     boolean bSkipStoreToCache, int iStartPartitionID, String[] keys) {
        // The partitioned path is used unless the system property oracle.pg.rdbms.usePtn is
        // exactly "false". An unset property also selects it.
        if (!"false".equals(System.getProperty("oracle.pg.rdbms.usePtn"))) {
            return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, iStartPartitionID,
                                       keys);
        }

        // The non-partitioned path takes no start partition, so iStartPartitionID has no effect
        // here.
        return getEdgesNonPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache, keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray,
                                                boolean      skipStoreToCache,
                                                int          startPartitionID) {
        return getEdgesPartitioned(connArray, true, (Long)null, skipStoreToCache, startPartitionID,
                                   (String[])null);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bSkipStoreToCache,
                                                int iStartPartitionID, EdgeFilterCallback efc,
                                                OptimizationFlag flag) {
        return getEdgesPartitioned(connArray, true, (Long)null, bSkipStoreToCache, iStartPartitionID,
                                   (String[])null, efc, flag);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean skipStoreToCache,
                                                int startPartitionID, String[] keys) {
        return getEdgesPartitioned(connArray, true, (Long)null, skipStoreToCache, startPartitionID,
                                   keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bOrderBySVID,
                                                Long longEndSCN, String[] keys) {
        return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, false, 0, keys);
    }

    public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, boolean bOrderBySVID,
                                                Long longEndSCN, boolean bSkipStoreToCache,
                                                int iStartPartitionID, String[] keys) {
        // The graph's own edge filter callback and default optimization flag are used when none
        // are given.
        return getEdgesPartitioned(connArray, bOrderBySVID, longEndSCN, bSkipStoreToCache,
                                   iStartPartitionID, keys, getEdgeFilterCallback(),
                                   getDefaultEdgeOptFlag());
    }
  
  /**
   * Builds one query per connection, each over its own edge partition (or EID remainder), and runs
   * them in parallel. Returns one iterable per query, which can be fewer than the number of
   * connections.
   */
  public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, 
                                              boolean bOrderBySVID, 
                                              Long longEndSCN,
                                              boolean bSkipStoreToCache,
                                              int iStartPartitionID, 
                                              String[] keys, 
                                              EdgeFilterCallback efc,
                                              OptimizationFlag flag) {
    ms_log.debug("getEdgesPartitioned: [PX] start");
    int iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();
    if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
        ms_log.info("getEdgesPartitioned: [PX] bSkipStoreToCache " + (bSkipStoreToCache?"true":"false"));
    }
    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    Iterable<Edge>[] iterableArray = null;
    try {
      boolean isView = isVirtualPropertyGraph();
      // For a non-view graph, the array is trimmed so that no query names a partition past the
      // last one. For example, with 8 connections, a start ID of 2 and 6 partitions, only 4
      // queries run (p3 to p6) and the extra connections stay unused.
      if (!isView && (iArraySize + iStartPartitionID > getEdgePartitionsNumber())) {
        iArraySize = getEdgePartitionsNumber() - iStartPartitionID;
      }
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iterableArray = new Iterable[iArraySize];
      //choose the projected columns from the optimization flag
      String szProjectedVars = null;
      // A null or unrecognised flag projects every edge column. The ID-only flags project distinct
      // IDs without creating full edges.
      if (flag == null) {
        szProjectedVars = "eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte";
      } else if (OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid";
        // With DISTINCT, Oracle only allows ORDER BY on selected columns, so ordering by SVID is
        // dropped when SVID is not projected.
        bOrderBySVID = false;
      } else if (OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,SVID,DVID";
      } else if (OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,EL";
        // SVID is not projected here either, so these rows are ordered by eid only.
        bOrderBySVID = false;
      } else if (OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,SVID,DVID,EL";
      } else {
        szProjectedVars = "eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte";
      }
      for (int idx = 0; idx < iArraySize; idx++) {
        try {
          //setup getEdgesPartitioned query
          StringBuilder sbQuery = null;
          // Views and sharded databases cannot be read by partition name. Here the rows are split
          // by EID modulo the array size instead, and iStartPartitionID plays no part.
          if(!isView && !isShardingDb()) {
            if(keys!=null && keys.length>0) {
              sbQuery = new StringBuilder()
                          .append("select /*+ INDEX(t ")
                          .append(stripSchema(getEdgeTabIdxName("UQ"))).append(") ")
                          .append(" parallel(").append(getDefaultDOPPerPtn()).append(") ")
                          .append(" */ ").append(szProjectedVars)
                          .append(" from ")
                          .append(" ( select * from ").append(getEdgeTabName())
                          .append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ")
                          .append(" where ( K in (");
              // One placeholder is added per key. The keys are bound later at positions 1..n in
              // the same order.
              for (int i=0;i<keys.length;i++) {
                sbQuery.append(" ? ");
                if(i<keys.length-1) {
                  sbQuery.append(" , ");
                }
              }
              sbQuery.append(" ) ) ");
              if (longEndSCN != null) {
                // The SCN goes inside the inner select, so the flashback read applies to the edge
                // table before the outer select projects, filters or orders.
                sbQuery.append(" as of scn ").append(longEndSCN);
              }
              sbQuery.append(" ) t ");
            } else {
              sbQuery = new StringBuilder()
                          .append("select /*+ INDEX(t ")
                          .append(stripSchema(getEdgeTabIdxName("SDE"))).append(") ")
                          .append(" parallel(").append(getDefaultDOPPerPtn()).append(") ")
                          .append(" */ ").append(szProjectedVars)
                          .append(" from ")
                          .append(" ( select * from ").append(getEdgeTabName())
                          .append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ");
              if (longEndSCN != null) { 
                sbQuery.append(" as of scn ").append(longEndSCN);
              }
              sbQuery.append(" ) t ");
            }
            if (bOrderBySVID) {
              // When orderBySDE is set, dvid is added between svid and eid, so edges of one source
              // vertex come back grouped by destination.
              if(Parameters.getInstance().orderBySDE()) {
                sbQuery.append(" order by svid, dvid, eid");
              } else {
                sbQuery.append(" order by svid, eid");
              }
            } else {
              sbQuery.append(" order by eid ");
            }
          } else {
            sbQuery = new StringBuilder()
                        .append("select ")
                        .append(" /*+ parallel(").append(getDefaultDOPPerPtn()).append(") ")
                        .append(" */ ").append(szProjectedVars)
                        .append(" from ")
                        .append(" ( select * from ").append(getEdgeTabName());
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" ) t ");
            if(keys!=null && keys.length>0) {
              // Each query takes the EIDs whose remainder equals its own index, so with n queries
              // every edge goes to exactly one of them. The key filter is a separate subquery on
              // EID.
              sbQuery.append("where  mod(EID, "+iArraySize+")="+idx+
                                      " AND EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
              for (int i=0;i<keys.length;i++) {
                sbQuery.append(" ? ");
                if(i<keys.length-1) {
                  sbQuery.append(" , ");
                }
              }
              sbQuery.append(" ) ) ) ");
            } 
            else {
              sbQuery.append(" where mod(EID, "+iArraySize+")="+idx);
            }
            if (bOrderBySVID) {
              if(Parameters.getInstance().orderBySDE()) {
                sbQuery.append(" order by svid, dvid, eid");
              } else {
                sbQuery.append(" order by svid, eid");
              }
            } else {
              sbQuery.append(" order by eid ");
            }
          }
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdgesPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());
          }
          //prepare the statement
          stmtArray[idx] = connArray[idx].prepareStatement(Util.myCheckName(sbQuery.toString()));
          //set the row prefetch before the query is executed
          ((OraclePreparedStatement)stmtArray[idx]).setRowPrefetch(getRowPrefetch());   
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdgesPartitioned: [PX] setRowPrefetch " + getRowPrefetch());
          }       
          //bind the keys
          if(keys!=null && keys.length>0) {
            for (int i=0;i<keys.length;i++) {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i+1,(short) 2);
              stmtArray[idx].setString(i+1,keys[i]);
            }
          }
        } catch (SQLException e) {
          ms_log.debug("getEdgesPartitioned:",e);
          OracleElementIteratorImpl.quietlyCloseStmt(stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
      //start executing each query in parallel
      try{
        // All statements run at the same time, one thread each. Result sets only come back after
        // every thread has finished.
        rsArray = parallelExecuteStatements(stmtArray);
      } catch (Exception e){
        ms_log.error("getEdgesPartitioned:",e);
        //Closing all
        for (int idx = 0; idx < iArraySize; idx++) {
          //Quietly close pre-ResultSet and pre-Statement
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx],stmtArray[idx]);
        }
        throw new OraclePropertyGraphException(e);
      }
      //now, iterate through each result set in parallel
      iterableArray = getEdgesPartitioned(rsArray,bSkipStoreToCache, efc, flag);
    }  catch (SQLException e) {
	   ms_log.debug("getEdgesPartitioned:[PX] ",e);
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("getEdgesPartitioned:[PX]  done .................... ");
    }
    return iterableArray;
  }
  
  /**
   * Runs each statement on its own thread and returns the result sets in the same order as
   * stmtArray.
   */
  public ResultSet[] parallelExecuteStatements(PreparedStatement[] stmtArray){
    int dop = stmtArray.length;
    ResultSet[] rsArray = new ResultSet[dop];
    QueryWorker[] workers = new QueryWorker[dop];
    Thread[] threads = new Thread[dop];
    long lStartTime = 0;
    if (ms_bShowProgress) {
      lStartTime = System.currentTimeMillis();
    }
    try {
      //Execute statements in parallel
      for(int i=0; i< dop; i++) {
        workers[i] = new QueryWorker(stmtArray[i]);
        threads[i] = new Thread(workers[i]);
        threads[i].start();
      }
      //joining threads
      for(int i=0; i< dop; i++) {
        // The join makes the worker's result set visible to this thread before it is read. Index i
        // of the result matches statement i.
        threads[i].join();
        rsArray[i] = workers[i].getResultSet();
      } 
      if (ms_bShowProgress) {
        ms_log.info("parallelExecuteStatements: executed operation in (ms) " + 
                    (System.currentTimeMillis() - lStartTime));
      }
      return rsArray;
    }catch (Exception e) {
      ms_log.error("parallelExecuteStatements: operation not completed, exception is ",e);
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Runs one prepared statement and keeps its result set for the caller to read after join.
   */
  class QueryWorker implements Runnable {

    private PreparedStatement ps = null;
    private ResultSet rs = null;

    public QueryWorker(PreparedStatement ps) {
      this.ps = ps;
    }

    @Override
    public void run(){
      try{
    	  rs = ps.executeQuery();
      }
      catch(SQLException e){
        ms_log.debug("QueryWorker run: hit SQLException ",e);
        throw new OraclePropertyGraphException(e);
      }
    }  

    public ResultSet getResultSet() {
      return rs;
    }
  }
  
  /**
   * Wraps already executed result sets into edge iterables. Each iterable gets its own transient
   * graph instance bound to that result set's connection.
   */
  public Iterable<Edge>[] getEdgesPartitioned(ResultSet[] rsArray, 
                                              boolean bSkipStoreToCache,
                                              EdgeFilterCallback efc,
                                              OptimizationFlag flag) {
    ms_log.debug("getEdgesPartitioned: [PX] ResultSet start");
    int iArraySize = rsArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }
    flushUpdates();
    Iterable<Edge>[] iterableArray = null;
    AtomicLong[] atomicLongArray = null;
    try {
      iterableArray = new Iterable[iArraySize];
      atomicLongArray = new AtomicLong[iArraySize];
      OraclePropertyGraph[] opgs = new OraclePropertyGraph[iArraySize];
      for(int idx = 0; idx< iArraySize; idx++) {
        // Each counter starts at 1 plus the number of result sets; with 4 result sets, each starts
        // at 5. The whole array is handed to every iterable together with its own index.
        atomicLongArray[idx] = new AtomicLong(1+iArraySize);
      }
      for (int idx = 0; idx < iArraySize; idx++) {
        try {
          // The transient graph uses the same connection as the result set it reads, so each
          // iterable works on its own connection.
          Connection conn = rsArray[idx].getStatement().getConnection();
          //create transient opg
          opgs[idx] = getInstance(new Oracle((OracleConnection)conn), 
                                  getGraphOwner(), getGraphName(), getDefaultNumHashPtns(), getDDLDOP(),
                                  getTablespace(),getTablespaceSet(),getOptions());
          opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
          opgs[idx].setTransientPropertyGraphInstance(true);
          opgs[idx].setTransientPropertyGraphInstance(true);
          if(efc != null){
        	  iterableArray[idx] = new OracleEdgeFilterIterableImpl(opgs[idx],rsArray[idx],efc,flag,getQueryFetchSize(),bSkipStoreToCache, 
                                        atomicLongArray, idx);
          } else
            //create iterable 
            iterableArray[idx] = new OracleEdgeIterableImpl(opgs[idx],rsArray[idx],flag,getQueryFetchSize(),bSkipStoreToCache,
                                                            atomicLongArray, idx);
        } catch(SQLException e) {
          ms_log.debug("getEdges:[PX] ResultSet ",e);
          // Only the result set is closed here. Iterables built for earlier indices are left as
          // they are.
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges:[PX] ResultSet done .................... ");
    }
    return iterableArray;
  }

  /**
   * Same as the five-argument form, with storing to the cache not skipped.
   */
  public Iterable<Edge>[] getEdgesNonPartitioned(Connection[] connArray,
                                                 boolean bOrderBySVID,
                                                 Long longEndSCN,
                                                 String[] keys) {
    return getEdgesNonPartitioned(connArray, bOrderBySVID, longEndSCN, false, keys);
  }
  public Iterable<Edge>[] getEdgesNonPartitioned(Connection[] connArray, 
                                                 boolean bOrderBySVID,
                                                 Long longEndSCN,
                                                 boolean bSkipStoreToCache,
                                                 String[] keys) {
    ms_log.debug("getEdgesNonPartitioned: [PX] start");
    int iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();
    ResultSet[] rsArray = new ResultSet[iArraySize];
    PreparedStatement[] stmtArray = new PreparedStatement[iArraySize];
    OracleEdgeIterableImpl[] iterableArray = new OracleEdgeIterableImpl[iArraySize];
    try {
      for (int idx = 0; idx < iArraySize; idx++) {
        try
        {
          //setup getEdges query
          StringBuilder sbQuery = new StringBuilder();
          boolean bUseIndexHint = true;
          if (bUseIndexHint) {
            // The outline hint pins the plan to the (SVID, EID) index of the edge table. The table
            // name is upper-cased to match how Oracle stores unquoted identifiers. getDOP() adds
            // the parallel hint inside the same comment.
            sbQuery.append("select /*+       BEGIN_OUTLINE_DATA "
                         + "INDEX(@\"SEL$1\" \"T\"@\"SEL$1\" (\"")
                   .append(getEdgeTabName().toUpperCase())
                   .append("\".\"SVID\" \"")
                   .append(getEdgeTabName().toUpperCase())
                   .append("\".\"EID\")) "
                         + "OUTLINE_LEAF(@\"SEL$1\") "
                         + "ALL_ROWS "
                         + "DB_VERSION('12.1.0.1') "
                         + "OPTIMIZER_FEATURES_ENABLE('12.1.0.1') "
                         + "IGNORE_OPTIM_EMBEDDED_HINTS "
                         + "END_OUTLINE_DATA ")
                   .append(getDOP()).append(" */ ");
          }  
          else {
            sbQuery.append("select /*+ SKIP_OUTLINE */");    
          }
          sbQuery.append(" eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte from ")
                 .append(getEdgeTabName());
          if (longEndSCN != null) { 
            sbQuery.append(" as of scn ").append(longEndSCN);
          }
          sbQuery.append(" t ");
          // abs keeps negative EIDs in the range 0..n-1. For example, eid -7 with 3 connections
          // goes to query 1.
          sbQuery.append(" where mod(abs(eid),").append(iArraySize).append(" )=")
             .append(idx);
          if (keys!=null && keys.length>0) {
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for (int i=0;i<keys.length;i++) {
              sbQuery.append(" ? ");
              if(i<keys.length-1) {
                sbQuery.append(" , ");
              }
            }
            sbQuery.append(" ) ) ) ");
          }
          if (bOrderBySVID) {
            if(Parameters.getInstance().orderBySDE()) {
              sbQuery.append(" order by svid, dvid, eid");
            } else {
              sbQuery.append(" order by svid, eid");
            }
          } else {
            sbQuery.append(" order by eid ");
          }
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdges: [PQ] query " + idx + " = ", sbQuery.toString());
          }
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          if (keys!=null && keys.length>0) {
            for (int i=0;i<keys.length;i++) {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i+1,(short) 2);
              stmtArray[idx].setString(i+1,keys[i]);
            }
          }
          // Unlike the partitioned path, these queries are executed one after another on the
          // calling thread.
          rsArray[idx] = stmtArray[idx].executeQuery();
          //create iterable
          iterableArray[idx] = new OracleEdgeIterableImpl(this,rsArray[idx]);
          //Set values
          OracleEdgeIteratorImpl iterator = iterableArray[idx].iterator();
          iterator.setSkipStoreToCache(bSkipStoreToCache);
          iterator.setQueryFetchSize(getQueryFetchSize());
        } catch (SQLException e) {
          ms_log.debug("getEdges:",e);
          //Quietly close pre-ResultSet and pre-Statement
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx],stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }
    return iterableArray;
  }

  /**
   * Builds the parallel hint. A session DOP of 0 gives plain "parallel", and 8 gives
   * "parallel(8)".
   */
  String getDOP(){
    StringBuilder sbQuery = new StringBuilder()
          .append("parallel");
    if(getSessionQueryDOP()!=0){
       sbQuery.append("(").append(getSessionQueryDOP()).append(")");
    } 
    return sbQuery.toString();
  }
  /**
   * By default, edges are ordered by SVID, read at the current SCN, not filtered by key, and use
   * the graph's default filter callback and optimization flag.
   */
  @Override
  public Iterable<Edge> getEdges() {
    return getEdges(true);
  }

  public Iterable<Edge> getEdges(Long longEndSCN) {
    return getEdges(true, longEndSCN);
  }

  public Iterable<Edge> getEdges(boolean bOrderBySVID) {
    return getEdges(bOrderBySVID, (Long)null);
  }

  public Iterable<Edge> getEdges(boolean bOrderBySVID, Long longEndSCN) {
    return getEdges(bOrderBySVID, longEndSCN, (String[]) null, getEdgeFilterCallback(), getDefaultEdgeOptFlag());
  }

  @Override
  public Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag) {
    return getEdges(true, (Long)null, keys, efc, flag);
  }
  
  
  /**
   * Wraps a result set supplied by the caller. A filtering iterable is used only when a callback
   * is given. If the wrap fails, the result set is closed before the error is rethrown.
   */
  public Iterable<Edge> getEdges(ResultSet rs, EdgeFilterCallback efc, OptimizationFlag flag) {
	  ms_log.debug("getEdges: with result set started");
	    Iterable<Edge> iterable = null;
	    try {  
        	if(efc!=null){
        	  iterable = new OracleEdgeFilterIterableImpl(this, rs, efc, flag, getQueryFetchSize());
        	}
        	else
	           iterable  = new OracleEdgeIterableImpl(this, rs, flag, getQueryFetchSize());	      
	     } catch (SQLException e) {
	        ms_log.debug("getEdges:",e);
	        //Quietly close pre-ResultSet
	        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
	        throw new OraclePropertyGraphException(e);
	     } finally {
	        ms_log.debug("getEdges: done .................... ");
	     }
	     return iterable;
  }

  /** Get edges from the property graph, optionally restricted to the edges having
   * one of the provided property keys.
   * @param bOrderBySVID A flag to indicate if the edges are ordered by source vertex ID
   * @param longEndSCN The SCN used for a flashback query, or null
   * @param keys The property keys on which to filter edges, "*" matches any key
   * @param efc The edge filter callback
   * @param flag The optimization flag that decides the projected columns
   * @return An iterable to the edges
   * */
  public Iterable<Edge> getEdges(boolean bOrderBySVID, Long longEndSCN, String[] keys,
      EdgeFilterCallback efc, OraclePropertyGraphBase.OptimizationFlag flag)
  {
    ms_log.debug("getEdges: start");

    flushUpdates();

    ResultSet rs = null;
    PreparedStatement stmt = null;
    Iterable<Edge> iterable = null;
    try {
      String szProjectedVars = null;
      if (flag == null)
      {
        szProjectedVars = "eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";
      }
      else if (!OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)
          && !OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID.equals(flag))
      {
        if (OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag))
        {
          szProjectedVars = "distinct eid,SVID,DVID";
        }
        else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag))
        {
          szProjectedVars = "distinct eid,EL";
          bOrderBySVID = false;
        }
        else if (OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag))
        {
          szProjectedVars = "distinct eid,SVID,DVID,EL";
        }
        else
        {
          szProjectedVars = "eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte";
        }
      }
      else
      {
        szProjectedVars = "distinct eid";
        bOrderBySVID = false;
      }

      boolean isView = isVirtualPropertyGraph();
      StringBuilder sbQuery = new StringBuilder("select ");
      if (!isView)
      {
        sbQuery.append(" /*+ INDEX(t ").append(stripSchema(getEdgeTabIdxName("SDE"))).append(") ")
            .append(" */ ");
      }
      sbQuery.append(szProjectedVars).append(" from ").append(getEdgeTabName());

      if (longEndSCN != null)
      {
        sbQuery.append(" as of scn ").append(longEndSCN);
      }

      if (keys != null && keys.length > 0)
      {
        boolean bKeyContainsStar = false;
        sbQuery.append(" where EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
        for (int i = 0; i < keys.length; i++)
        {
          if ("*".equals(keys[i]))
          {
            bKeyContainsStar = true;
          }
          sbQuery.append(" ? ");
          if (i < keys.length - 1)
          {
            sbQuery.append(" , ");
          }
        }
        sbQuery.append(" ) ");
        // a "*" key matches any key
        if (bKeyContainsStar)
        {
          sbQuery.append(" or 1=1 ");
        }
        sbQuery.append(" ) ) ");
      }

      if (bOrderBySVID)
      {
        if (Parameters.getInstance().orderBySDE())
        {
          sbQuery.append(" order by svid, dvid, eid");
        }
        else
        {
          sbQuery.append(" order by svid, eid");
        }
      }
      else
      {
        sbQuery.append(" order by eid ");
      }

      if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
        ms_log.info("getEdges: query ", sbQuery.toString());

      stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());
      if (keys != null && keys.length > 0)
      {
        for (int i = 0; i < keys.length; i++)
        {
          ((OraclePreparedStatement)stmt).setFormOfUse(i + 1, OraclePreparedStatement.FORM_NCHAR);
          stmt.setString(i + 1, keys[i]);
        }
      }
      rs = stmt.executeQuery();

      iterable = getEdges(rs, efc, flag);

    } catch (SQLException e) {
      ms_log.debug("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
      throw new OraclePropertyGraphException(e);
    }finally{
      ms_log.debug("getEdges: done .................... ");
    }

    return iterable;
  }
  
  /** Get edges from the property graph that matches the provided label-value pair  
   * @param key The property key on which to filter edges
   * @param value The property value on which to filter edges
   * @param dtClass The class of data type of the property value. Only needed for Long and Short.
   * @param acceptWildcard A flag to indicate if wildcards (*,? characters) be used for searching. To use this option search index (text index) should be 
   *                     created on the vertex 
   * @param useLuceneSyntax A flag to indicate if lucene query syntax should be used
   * @return An iterable to the edges that matched the provided label-value pair condition.
   * */
  @Override
  public Iterable<Edge> getEdges(String key, Object value, Class dtClass,
      boolean acceptWildcard, boolean useLuceneSyntax)
  {
    if (key==null)
      throw new OraclePropertyGraphException("Key cannot be set to null");

    flushUpdates();

    if(acceptWildcard && isSkipRefreshIndicesEnabled())
    {
      ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
      getOracleIndexManager().refreshIndicesCache();
    }
    
    if (ms_bDebug)
      ms_log.debug("getEdges: start with key ", key);
    if (isEdgeAutoIndexEnabled(key))
    {
      if (ms_bDebug)
        ms_log.info(
        "getEdges: get edges from edge auto index");
        
      if(useLuceneSyntax)
      {
        if (ms_bDebug)
          ms_log.debug(
          "getEdges: get edges from edge auto index");
        getOracleIndexManager().getEdgeAutoIndexer().commit();
        return(getOracleIndexManager().getEdgeAutoIndexer().get(key, value, dtClass, acceptWildcard));
      }
      else
      {
        if (ms_bDebug)
          ms_log.debug(
          "getEdges: value in Oracle syntax, use Oracle Database");
      }
    }

    if(useLuceneSyntax)
    {
      if (ms_bDebug)
        ms_log.debug(
        "getEdges: query in Lucene syntax without automatic index enabled");
      throw new OraclePropertyGraphException("Cannot execute getEdges operation over database with value using Lucene syntax, indices not enabled");
    }
    
    //else query from database
    ResultSet rs = null;
    PreparedStatement ps = null;
    if (ms_bDebug)
      ms_log.debug(
      "getEdges: get edges from database");

    OracleEdgeIterableImpl iterable = null;
    try {
      StringBuilder sbQuery = new StringBuilder();

      sbQuery
          .append("select eid,SVID,DVID,EL,k,t,v,vn,"+processVT("vt")+",vts,vte from ")
          .append(getEdgeTabName());

      sbQuery.append(
      " where EID in (SELECT EID FROM ").append(
      getEdgeTabName());
      sbQuery.append(
      " where k = ? ");
      if(value!=null)
      {
        if (ms_bDebug)
          ms_log.debug(
          "getEdges: value is not null, add to query restrictions");
        sbQuery.append(" and ");
        appendQueryForGet(sbQuery, value, "getEdges", acceptWildcard);
      }

      sbQuery.append(" ) ");

      sbQuery.append(" order by eid ");

      if (ms_log.isDebugEnabled())
        ms_log.debug("getEdges: query ",
          sbQuery.toString());
      
      ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
      ((OraclePreparedStatement)ps).setFormOfUse(1, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(1, key);
      
      if(value!=null)
      {
        if (ms_bDebug)
          ms_log.debug(
          "getEdges: value is not null, add values to match");
        setStmtArgumentForGet(ps, value, 2, "getEdges");
      }
      rs = ps.executeQuery();

      iterable = new OracleEdgeIterableImpl(this, rs);

      iterable.iterator().setQueryFetchSize(getQueryFetchSize());
      
    } catch (SQLException e) {
      ms_log.debug("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    } catch (IOException e) {
      ms_log.error("getEdges:", e);
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    }finally{
      ms_log.debug("getEdges: done .................... ");
    }

    return iterable;
  }

  private void appendQueryForGet(StringBuilder sbQuery, Object value, String szMarker, boolean acceptWildcard)
  {
    if(value instanceof String){
      if(acceptWildcard){
        sbQuery.append("V like ? and T=");
        sbQuery.append(1);
      }else{
        sbQuery.append("V=? and T=");
        sbQuery.append(1);
      }
    }else if(value instanceof Float){
      sbQuery.append("VN=? and T=").append(3);
    }else if(value instanceof Integer){
      sbQuery.append("VN=? and T=").append(2);
    }else if(value instanceof Double){
      sbQuery.append("VN=? and T=").append(4);
    }else if(value instanceof Long){
      sbQuery.append("VN=? and T=").append(7);
    }else if(value instanceof Short){
      sbQuery.append("VN=? and T=").append(8);
    }else if(value instanceof Byte){
      sbQuery.append("VN=? and T=").append(9);
    }else if(value instanceof Character){
      sbQuery.append("V=? and T=").append(10);
    }else if(value instanceof java.util.Date){
      sbQuery.append("VT=? and T=").append(5);
    }else if(value instanceof Boolean){
      sbQuery.append("V=? and T=").append(6);
    }else if(value instanceof SimpleSpatialDataWrapper){
      sbQuery.append("V=? and T=").append(20);
    }else if(value instanceof SimpleRdfDataWrapper){
      sbQuery.append("V=? and T=").append(30);
    }else if(value instanceof SimpleJsonDataWrapper){
      sbQuery.append("V=? and T=").append(25);  
    }else if(value instanceof Serializable)
    {
      sbQuery.append("V=? and T=").append(101);
    }
    else
    {
      throw new OraclePropertyGraphException(szMarker+": TODO  unsupported type. "+value.getClass().getName());
    }
  }
  
  private void setStmtArgumentForGet(PreparedStatement ps, Object value, int iPos, String szMarker) throws SQLException, IOException
  {
    if(value instanceof String){
      ((OraclePreparedStatement)ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, (String) value);
    }else if(value instanceof Float){
      ps.setFloat(iPos, (Float) value);
    }else if(value instanceof Integer){
      ps.setInt(iPos, (Integer) value);
    }else if(value instanceof Double){
      ps.setDouble(iPos, (Double) value);
    }else if(value instanceof Long){
      ps.setLong(iPos, (Long) value);
    }else if(value instanceof Short){
      ps.setShort(iPos, (Short) value);
    }else if(value instanceof Byte){
      ps.setByte(iPos, (Byte) value);
    }else if(value instanceof Character){
      ps.setString(iPos, String.valueOf((Character) value));
    }else if(value instanceof java.util.Date){
      ps.setTimestamp(iPos, new Timestamp(((java.util.Date)value).getTime()));
    }else if(value instanceof Boolean){
      ps.setString(iPos, ((Boolean)value).booleanValue()?"Y":"N");
    }else if(value instanceof SimpleSpatialDataWrapper){
      ((OraclePreparedStatement)ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, ((SimpleSpatialDataWrapper)value).serialize());
    }else if(value instanceof SimpleJsonDataWrapper){
      ((OraclePreparedStatement)ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, ((SimpleJsonDataWrapper)value).serialize());
    }else if(value instanceof SimpleRdfDataWrapper){
      ((OraclePreparedStatement)ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, ((SimpleRdfDataWrapper)value).serialize());
    }else if(value instanceof Serializable)
    {  
      ((OraclePreparedStatement)ps).setFormOfUse(iPos, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(iPos, serializableToStr((Serializable)value));
    }else{
      throw new OraclePropertyGraphException(szMarker+": TODO  unsupported type. "+value.getClass().getName());
    }
  }
  
  @Override
  public com.tinkerpop.blueprints.Features getFeatures() {
    ms_log.debug("getFeatures: start");

    return OraclePropertyGraphFeatures.getInstance();
  }

  @Override
  public OracleVertex getVertex(Object id)
  {
    if (id == null)
    {
      throw new IllegalArgumentException(MSG_ERR_ID_CANNOT_BE_NULL.toString());
    }

    if (ms_log.isDebugEnabled())
    {ms_log.debug("getVertex: start: Object id ",
    id.toString() + ", type " + id.getClass().getName());}

    flushUpdates();

    Long lID;
    try
    {
      lID = getObjectIdIfLongType(id);
    }
    catch (NumberFormatException nef)
    {
      /**
       * Support getVertex by vertex string ID.
       */
      try
      {
        String szVertexInternal = getVertexInternalLabel(id);
        m_csGetInternalID.setString(1, szVertexInternal);
        m_csGetInternalID.registerOutParameter(2, java.sql.Types.NUMERIC);
        m_csGetInternalID.execute();
        lID = m_csGetInternalID.getLong(2);
      }
      catch (SQLException sqle)
      {
        ms_log.debug("getVertex: SQLException ", sqle);
        throw new OraclePropertyGraphException(sqle);
      }
    }
    
    if (ms_log.isDebugEnabled())
     { ms_log.debug("getVertex: ",lID);}
   boolean bCreateIfAbsentFromCache = false;
   OracleVertex v = OracleVertex.getInstance(this, lID, bCreateIfAbsentFromCache);
    if (v == null)
    {
      if (ms_bDebug)
        ms_log.debug("getVertex: try get vertex instance from database");
      try
      {
        v = readVertexFromDB(lID);
      }
      catch (IOException ioe)
      {
        throw new OraclePropertyGraphException(ioe);
      }
    }
    else
    {
      if (ms_bDebug)
        ms_log.debug("getVertex: got instance from cache");
    }
    if (v == null)
    {
      if (ms_bDebug)
        ms_log.debug("getVertex: done. return null");
    }
    else
    {
      if (ms_bDebug)
        ms_log.debug("getVertex: done. return non null"); 
    }

    return v;
  }

    /**
   * Method to create an OraclePgqlResultElement with the appropriate content or sub-type for the column.
   * @param rs
   * @param colDesc
   * @param opg
   * @param ctx
   * @return
   * @throws SQLException
   * @throws IOException
   * @throws OraclePropertyGraphException
   */
  static OraclePgqlResultElement getPgqlResultElement(ResultSet rs, OraclePgqlColumnDescriptor colDesc, OraclePropertyGraph opg, QueryContext ctx) throws SQLException, IOException, OraclePropertyGraphException
  {

    int valueType = -1;
    Object o = "";

    switch (colDesc.getColType())
    {
      case VERTEX:
        // Populate a vertex object from the result set data.
        if (ms_log.isDebugEnabled()) ms_log.debug("Populating a VERTEX result element");
        try {
          o = rs.getObject(colDesc.getSqlOffset()+1);
        }catch (Exception e)
        {
          if (ms_log.isDebugEnabled()) ms_log.debug("Exception getting VERTEX: ",e );
          throw e;
        }
        break;
      case EDGE:
        // Populate an edge from the result set
        if (ms_log.isDebugEnabled()) ms_log.debug("Populating an EDGE result element");
        try {
          o = rs.getObject(colDesc.getSqlOffset()+1);
        }catch (Exception e)
        {
          if (ms_log.isDebugEnabled()) ms_log.debug("Exception getting EDGE: " ,e);
          throw e;
        }
        break;
      case VALUE:
        // Populate a value.
        int objIdx = colDesc.getSqlOffset();
        valueType = rs.getInt(objIdx);
        if (ms_log.isDebugEnabled()) ms_log.debug("Populating a VALUE result element: valueType=[" + valueType + "]");
        try {
          o = OraclePropertyGraph.readObjFromResultSet(rs, objIdx, opg.getTreatTimestampTzAsStr());
        }catch (Exception e)
        {
          if (ms_log.isDebugEnabled()) ms_log.debug("Exception getting VALUE: " , e);
          throw e;
        }
        break;
      default:
        //Shouldn't happen. Throw exception
        if (ms_log.isDebugEnabled()) ms_log.debug("Encountered unexpected column type=[" + colDesc.getColType() + "]");
        throw new OraclePropertyGraphException("Encountered unexpected column type when constructing PGQL result");
    }

    OraclePgqlResultElement opre =
      new OraclePgqlResultElementImpl(opg, ctx, colDesc.getColType(), valueType, colDesc.getColName(),  o);
    return opre;
  }


  /**
   * Read Java Obj from the result set; the first val col is iIdxTypeCol+1 ; the date col is iIdxTypeCol+3
   * @param rs
   * @param iIdxTypeCol
   * @return
   * @throws SQLException
   * @throws IOException
   */
  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol) throws SQLException, IOException
  {
    return readObjFromResultSet(rs, iIdxTypeCol, Parameters.getInstance().getTreatTimestampTzAsStr());
  }


    /**
     * @param rs
     * @param iIdxTypeCol: the T col. the first val col is iIdxTypeCol+1 ; the date col is iIdxTypeCol+3
     * @param bTreatTimestampTzAsStr: If flag is true, treat a TIMESTAMP WITH TIMEZONE as a String. If false, use getTimeStamp().
     * @return
     */
  public static Object readObjFromResultSet(ResultSet rs, int iIdxTypeCol, boolean bTreatTimestampTzAsStr) throws SQLException, IOException
  {
    int iType = rs.getInt(iIdxTypeCol);

    Object val = null;

    if (iType==0)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_EMPTY");
      // leave null
    }
    else if (iType==1)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_STRING");
      val = rs.getString(iIdxTypeCol+1);
    }
    else if (iType==3)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_FLOAT");
      val = rs.getFloat(iIdxTypeCol+2);
      if (((Float)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==2)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_INTEGER");
      val = rs.getInt(iIdxTypeCol+2);
      if (((Integer)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==4)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_DOUBLE");
      val = rs.getDouble(iIdxTypeCol+2);
      if (((Double)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==7)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_LONG");
      val = rs.getLong(iIdxTypeCol+2);
      if (((Long)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==8)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromDoubleResultSet: TYPE_DT_SHORT");
      val = rs.getShort(iIdxTypeCol+2);
      if (((Short)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==9)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_BYTE");
      val = rs.getByte(iIdxTypeCol+2);
      if (((Byte)val)==0 && rs.wasNull())
      {
        val = null;
      }
    }
    else if (iType==10)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_CHAR");
      String s = rs.getString(iIdxTypeCol+1);
      val = s.charAt(0);
    }
    else if (iType==6)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_BOOL");
      String s = rs.getString(iIdxTypeCol+1);
      if (s==null)
      {
        //leave val as null
      }
      else
      {
        if ("Y".equals(s))
        {
          val = Boolean.TRUE;
        }
        else
        {
          val = Boolean.FALSE;
        }
      }
    }
    else if (iType==5)
    {
      if (bTreatTimestampTzAsStr)
      {
        ms_log.debug("readObjFromResultSet: TYPE_DT_DATE but treat it as String");
        val = rs.getString(iIdxTypeCol+3);
      }
      else
      {
        ms_log.debug("readObjFromResultSet: TYPE_DT_DATE");
        val = rs.getTimestamp(iIdxTypeCol+3);
      }
    }
    else if (iType==20)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_SPATIAL");
      String s = rs.getString(iIdxTypeCol+1);
      val = SimpleSpatialDataWrapper.getInstance(s);
    }
    else if (iType==30)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_URI");
      String s = rs.getString(iIdxTypeCol+1);
      val = SimpleRdfDataWrapper.getInstance(s);
    }
    else if (iType==25)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_JSON");
      String s = rs.getString(iIdxTypeCol+1);
      val  = SimpleJsonDataWrapper.getInstance(s);
    }
    else if (iType==101)
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: TYPE_DT_SERI");
      String s = rs.getString(iIdxTypeCol+1);
      val = strToSerializable(s);
    }
    else
    {
      if (ms_bDebug)
        ms_log.debug("readObjFromResultSet: UNKNOWN");
      throw new OraclePropertyGraphException("readObjFromResultSet: unknown T col value: "+Integer.toString(iType));
    }

    return val;
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns)
  {
    // With no SCN, the query reads current data, because no "as of scn" clause is added.
    return getVertices(conns, (Long) null);
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number 
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN)
  {
    // This starts at partition 0 and stores the vertices to the cache.
    return getVertices(conns, longEndSCN, false, 0);
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number
   * @param bSkipStoreToCache whether to skip storing the vertices to the cache
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID)
  {
    return getVertices(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, (String[])null);
  }

  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String key)
  {
    // A single key is wrapped in a one-element array, so a null key still takes the key-filter
    // path.
    return getVertices(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, new String[]{key});
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number
   * @param bSkipStoreToCache whether to skip storing the vertices to the cache
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys)
  {
	  // The partitioned path is the default. Only the exact property value "false" switches to the
	  // modulo split, and an unset property stays partitioned.
	  if(!"false".equals(System.getProperty("oracle.pg.rdbms.usePtn"))) {
		  return getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys);
	  }
	  else {
		  return getVerticesNonPartitioned(conns, longEndSCN, bSkipStoreToCache, keys);
	  }
  }
  
  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean skipStoreToCache, int startPartitionID)
  {
    // With no SCN, the query reads current data and keys are not filtered.
    return getVerticesPartitioned(conns, (Long) null, skipStoreToCache, startPartitionID, (String[])null);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean skipStoreToCache, int startPartitionID, String[] keys)
  {
    return getVerticesPartitioned(conns, (Long) null, skipStoreToCache, startPartitionID, keys);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean bSkipStoreToCache, int startPartitionID, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    return( getVerticesPartitioned(conns, (Long)null, bSkipStoreToCache, startPartitionID, (String[])null, vfc, flag));
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, String[] keys)
  {
    // This starts at partition 0 and does not skip the cache.
    return getVerticesPartitioned(conns, longEndSCN, false, 0, keys);
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys)
  {
     // The graph's own filter callback is used.
     return getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys, getVertexFilterCallback() );
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @param vfc Implementation of the VertexFilterCallback interface
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys, VertexFilterCallback vfc )
  {
    // The graph's default optimization flag is used.
    return( getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys, vfc, getDefaultVertexOptFlag()) );
  }


  public boolean isVirtualPropertyGraph()
  {
	  try {
		int iNumVertexPtns = getVertexPartitionsNumberInternal();
		// A graph with zero or fewer vertex partitions counts as virtual. The queries then skip
		// the partition clause and the index hint.
		return (iNumVertexPtns<=0);
	 } catch (SQLException e) {

		throw (new oracle.pg.common.OraclePropertyGraphException(e));
	 }
  }
  
  
  /**
   * The default comes from Parameters at construction. Zero is accepted by the setter, and
   * negatives are rejected.
   */
  private int m_iRowPrefetch = Parameters.getInstance().getRowPrefetch();

  public int getRowPrefetch()
  {
    return m_iRowPrefetch;
  }

  public void setRowPrefetch(int iRowPrefetch)
  {
    if (iRowPrefetch < 0) {
      throw new IllegalArgumentException("The prefetch cannot be negative");
    }
    m_iRowPrefetch = iRowPrefetch;
    ms_log.debug("setRowPrefetch: m_iRowPrefetch ", m_iRowPrefetch);
  }

  /**
   * This value goes into the parallel(...) hint of every per-partition or per-slot query. Zero is
   * accepted by the setter, and negatives are rejected.
   */
  private int m_iDefaultDOPPerPtn = Parameters.getInstance().getDefaultDOPPerPtn();

  public int getDefaultDOPPerPtn()
  {
    return m_iDefaultDOPPerPtn;
  }

  public void setDefaultDOPPerPtn(int iDefaultDOPPerPtn)
  {
    if (iDefaultDOPPerPtn < 0) {
      throw new IllegalArgumentException("The DOP cannot be negative");
    }
    m_iDefaultDOPPerPtn = iDefaultDOPPerPtn;
    ms_log.debug("setDefaultDOPPerPtn: m_iDefaultDOPPerPtn ", m_iDefaultDOPPerPtn);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] start");

    int iArraySize = conns.length;
    // At least one connection is needed, because each query slot runs on conns[idx].
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs[] = null;
    PreparedStatement pstmt[] = null;
    Iterable<Vertex> itr[] = null;  
    try {
      boolean isView = isVirtualPropertyGraph();

      // iStartPartitionID starts with 0
      if(!isView && ((iArraySize+iStartPartitionID)> getVertexPartitionsNumber())){
        // Never ask for more queries than there are partitions left after iStartPartitionID. For
        // example, 4 connections with iStartPartitionID 6 on 8 vertex partitions gives 2 queries.
        // iStartPartitionID must stay below the partition count, or this size falls to zero or
        // below.
        iArraySize = getVertexPartitionsNumber()-iStartPartitionID;
      }

      rs = new ResultSet[iArraySize];
      pstmt = new PreparedStatement[iArraySize];
      itr = new Iterable[iArraySize];
      String szProjectedVars=null;

      // DO_NOT_CREATE_OBJECT and JUST_VERTEX_ID need only the vertex ids, so just distinct vid is
      // selected. A null flag or any other flag selects the full row set.
      if( flag == null ){
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      } else if( OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OptimizationFlag.JUST_VERTEX_ID.equals(flag) ) {
          szProjectedVars="distinct vid";
      } else {
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }

      for (int idx=0; idx < iArraySize; idx++) {
        try {

          StringBuilder sb = null;
          // The partition clause is used only for a partitioned, non-sharded vertex table.
          // Otherwise every query reads the whole table and filters by VID modulo.
          if (!isView && !isShardingDb()){
            // In this branch the K filter applies to the rows themselves, so only the property
            // rows for the given keys are returned.
            if(keys != null && keys.length > 0) {
              sb = new StringBuilder()
              .append("select /*+ INDEX(t ")
              .append( stripSchema(getVertexTabIdxName("UQ")) )
              .append(") ")
              .append(" parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName())
              .append(" partition (p")
              .append( idx + 1 + iStartPartitionID)
              .append(") ")
              .append(" where ( K in (");
              for (int i = 0; i < keys.length; i++) {
                sb.append(" ? ");
                if (i < keys.length - 1)
                  sb.append(" , ");
              }
              sb.append(" ) ) ");
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            } else {
              sb = new StringBuilder()
              .append("select /*+ INDEX(t ")
              .append( stripSchema(getVertexTabIdxName("UQ")) )
              .append(") ")
              .append(" parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName())
              .append(" partition (p")
              .append( idx + 1 + iStartPartitionID)
              .append(") ");
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            }
            // Ordering by vid keeps all rows of one vertex (one per property key K) next to each
            // other in the result.
            sb.append(" order by vid ");
          }
          else{
            sb = new StringBuilder()
              .append("select ")
              .append(" /*+ parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName());
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            if(keys != null && keys.length > 0) {
              // Without partitions, the rows are split by VID modulo the number of queries. For
              // example, with 3 connections, VID 7 goes to slot 1, since 7 mod 3 = 1.
              sb.append(" where mod(VID, "+iArraySize + ")="+idx + " AND VID in (SELECT VID FROM ")
              .append(getVertexTabName())
              .append(" where ( K in (");
                for (int i=0; i<keys.length;i++)
                        {
                        sb.append(" ? ");
                        if (i<keys.length-1)
                                sb.append(" , ");
                        }
                        sb.append(" ) ) ) ");
            }
            else{
              sb.append(" where mod(VID, "+iArraySize + ")="+idx);
            }
            sb.append(" order by vid ");
          }

          // Statement idx runs on conns[idx]. The slot count can only shrink from conns.length, so
          // every slot has a connection.
          pstmt[idx] = conns[idx].prepareStatement(sb.toString());

          String pstmtKeysStr= " ";
          if(keys != null && keys.length > 0) {
            for (int i=0; i<keys.length;i++) {
              ((OraclePreparedStatement)pstmt[idx]).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
              pstmt[idx].setString(i+1, keys[i]);
              pstmtKeysStr = " " + keys[i];
            }
          }

          if ((ms_log.isInfoEnabled()) && (Parameters.getInstance().showProgress())) {
            ms_log.info("getVerticesPartitioned: [PQ] query " + idx +" = ", sb.toString() + " keys" + pstmtKeysStr);
          }

        } catch (SQLException e) {
            ms_log.debug("getVertices:[PX] ", e);
            // Only this slot's statement is closed here before the unchecked exception is thrown.
            OracleElementIteratorImpl.quietlyCloseStmt(pstmt[idx]);
            throw (new oracle.pg.common.OraclePropertyGraphException(e));
        }
      }

      // Execute the statement prepared above in parallel
      try {
         // All prepared statements run together, and rs is replaced by the array of their result
         // sets, one per slot.
         rs = parallelExecuteStatements(pstmt);
      } catch (Exception e){
            ms_log.error("getVerticesPartitioned:",e);
          for (int idx=0; idx < iArraySize; idx++) {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs[idx],pstmt[idx]);
        }
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
      }

      // Building the iterables goes through the ResultSet overload, which gives each result set
      // its own graph instance.
      itr = getVerticesPartitioned(rs,bSkipStoreToCache,vfc,flag);
    } catch (SQLException e) {
        ms_log.debug("getVertices:[PX] ", e);
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally {
      ms_log.debug("getVertices:[PX] done .................... ");
    }
    return itr;
  }


  public Iterable<Vertex>[] getVerticesPartitioned(ResultSet[] rsArr, boolean bSkipStoreToCache, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] ResultSet start");
    int iArraySize = rsArr.length;

    // An empty result set array is rejected before any pending mutations are flushed.
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    Iterable<Vertex> itr[] = null;
    OraclePropertyGraph m_opgs[] = null;
    try {
        itr = new Iterable[iArraySize];
	/*
        * Create a separate OraclePropertyGraph instance per result set, each on the
	* connection of that result set's statement.
        */
	m_opgs = new OraclePropertyGraph[iArraySize];
	
       	for (int idx=0; idx < iArraySize; idx++) {
            try {
	    	  // Each per-slot instance is opened on the connection that produced its result set,
	    	  // so the reading happens in that session.
	    	  java.sql.Connection conn = rsArr[idx].getStatement().getConnection();
	 	  // Owner, name, hash partition count, DDL DOP, tablespaces and options are copied so the
	 	  // instance refers to the same graph.
	 	  m_opgs[idx] =  getInstance(new Oracle((OracleConnection)conn),
			          getGraphOwner(), getGraphName(), getDefaultNumHashPtns(), getDDLDOP(),
				  getTablespace(), getTablespaceSet(), getOptions() );

    		  /* Ensure that this and m_opgs[idx] handles TimeStampTZ the same way .. */
    		  m_opgs[idx].treatTimestampTzAsStr( getTreatTimestampTzAsStr() );

    		  /* Set Transient property graph for each newly created graph */
	 	  m_opgs[idx].setTransientPropertyGraphInstance(true);
		  m_opgs[idx].setTransientPropertyGraphInstance(true);
            	   
		   // A non-null filter callback needs the filtering iterable. Otherwise a plain vertex
		   // iterable is used.
		   if( vfc != null ){
	      	     itr[idx] = new OracleVertexFilterIterableImpl( m_opgs[idx], rsArr[idx], vfc, flag, getQueryFetchSize(), bSkipStoreToCache );
	    	   } else {
	      	     itr[idx] = new OracleVertexIterableImpl( m_opgs[idx], rsArr[idx], flag, getQueryFetchSize(), bSkipStoreToCache );
	    	   }
                
            } catch (SQLException e) {
                ms_log.debug("getVertices:[PX] ResultSet ", e);
		// On failure, the result set of the failing slot is closed before rethrowing.
		OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArr[idx]);
		throw (new oracle.pg.common.OraclePropertyGraphException(e));
            }
	}
    }
    finally
    {
	ms_log.debug("getVertices:[PX] ResultSet done .................... ");
    }
    return itr;
  }

  /*
   * A simple utility function to fetch vertices without using partitions.
   */
  public Iterable<Vertex>[] getVerticesNonPartitioned(Connection[] conns, Long longEndSCN, String[] keys)
  {
    // By default, vertices are stored to the cache.
    return getVerticesNonPartitioned(conns, longEndSCN, false, keys); 
  }

  /*
   * Same as above, with a parameter for skipping the store to cache.
   */
  public Iterable<Vertex>[] getVerticesNonPartitioned(Connection[] conns, 
		  Long longEndSCN, boolean bSkipStoreToCache, String[] keys)
  {
    ms_log.debug("getVerticesNonPartitioned: [PX] start");

    int iArraySize = conns.length;
    // An empty connection array is rejected before any pending mutations are flushed.
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs1[] = new ResultSet[iArraySize];
    PreparedStatement pstmt1[] = new PreparedStatement[iArraySize];
    OracleVertexIterableImpl itr1[] = new OracleVertexIterableImpl[iArraySize];
    try
    {
      for (int idx=0; idx < iArraySize; idx++) {
        try {
          StringBuilder sb = new StringBuilder()
            .append("select vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte from ")
            .append(getVertexTabName());
	  
          if (longEndSCN != null) {
            sb.append(" as of scn ").append(longEndSCN);
          }
          // abs() puts negative VIDs in a non-negative slot. For example, with 4 connections, VID
          // -6 goes to slot 2.
          sb.append(" where mod(abs(vid),")
            .append(iArraySize)
            .append(" )=")
            .append(idx);

	  if(keys != null && keys.length > 0) {
            sb.append(" and VID in (SELECT VID FROM ")
            .append(getVertexTabName())
            .append(" where ( K in (");
            for (int i=0; i<keys.length;i++)
            {
              sb.append(" ? ");
              if (i<keys.length-1)
                sb.append(" , ");
            }
            sb.append(" ) ) ) ");
	  }

          sb.append(" order by vid ");

          if ((ms_log.isInfoEnabled()) && (Parameters.getInstance().showProgress())) {
            ms_log.info("getVertices: [PQ] query " + idx +" = ", sb.toString());
          }

          pstmt1[idx] = conns[idx].prepareStatement(sb.toString());
          if(keys != null && keys.length > 0) {
            for (int i=0; i<keys.length;i++)
            {
              ((OraclePreparedStatement)pstmt1[idx]).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
              pstmt1[idx].setString(i+1, keys[i]);
            }
	  }

          // In the non-partitioned path each query runs as soon as it is prepared, one connection
          // after another, not as a parallel batch.
          rs1[idx] = pstmt1[idx].executeQuery();

          // These iterables all share this graph instance instead of using one instance per
          // connection.
          itr1[idx] = new OracleVertexIterableImpl(this, rs1[idx]);
          // Skip-cache and fetch size are set on the iterator obtained here from each iterable.
          OracleVertexIteratorImpl itr1_2 = itr1[idx].iterator(); 
	  itr1_2.setSkipStoreToCache(bSkipStoreToCache);
          itr1_2.setQueryFetchSize( this.getQueryFetchSize()); 

        } catch (SQLException e) {
            ms_log.debug("getVertices:[PX] ", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs1[idx],pstmt1[idx]);
            throw (new oracle.pg.common.OraclePropertyGraphException(e));
        }
      }
    }
    finally
    {
      ms_log.debug("getVertices:[PX] done .................... ");
    }
    // The array of OracleVertexIterableImpl is returned as Iterable<Vertex>[], one entry per
    // connection.
    return itr1;
  }

  private String getMonitorHint()
  {
    // The monitor hint is added only when SQL monitoring is switched on in Parameters. Otherwise
    // it adds nothing to the hint.
    if (Parameters.getInstance().isSqlMonitor()) {
      return (" monitor ");
    }
    return ("");
  }

  @Override
  public Iterable<Vertex> getVertices()
  {
    // This reads current data, with no key filter, using the graph's filter callback and default
    // flag.
    return( getVertices((Long)null, (String[])null, getVertexFilterCallback(), getDefaultVertexOptFlag()) );
  }

  @Override
  public Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    return( getVertices((Long)null, keys, vfc, flag));
  }

  public Iterable<Vertex> getVertices(ResultSet rs, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    Iterable<Vertex> itr = null;
    ms_log.debug("getVertices: with result set start");

    // allow caller to pass in null
    if (rs == null) {
      ms_log.debug("getVertices: result set null");
      // A null result set gives null back, not an empty iterable.
      return (null);
    }

    try {
      if (vfc != null) {
        itr = new OracleVertexFilterIterableImpl(this, rs, vfc, flag, getQueryFetchSize());
      } else {
        itr = new OracleVertexIterableImpl(this, rs, flag, getQueryFetchSize());
      }
    } catch (SQLException e) {
        ms_log.debug("getVertices:", e);
        // If building the iterable fails, the result set and its statement are both closed.
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
    } finally {
      ms_log.debug("getVertices: done .................... ");
    }
    return itr;
  }


  public Iterable<Vertex> getVertices(Long longEndSCN, String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVertices: start");

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs = null;
    PreparedStatement pstmt = null;
    Iterable<Vertex> itr = null;
    try {

      String szProjectedVars=null;
      if( flag == null ){
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      } else if( OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)  || OptimizationFlag.JUST_VERTEX_ID.equals(flag) ) {
          szProjectedVars="distinct vid";
      } else {
	  szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }

      StringBuilder sb = new StringBuilder("select /*+ ")
        .append(getMonitorHint());

      boolean isView = isVirtualPropertyGraph();
      // The unique-index hint is added only when the graph has vertex partitions.
      if( !isView ) {
        sb.append( " INDEX(t ")
          .append( stripSchema( getVertexTabIdxName("UQ")) )
          .append( ") ");
      }
      sb.append(" */ ")
	.append( szProjectedVars )
        .append(" from ")
        .append(getVertexTabName());
      if (longEndSCN != null) {
        sb.append(" as of scn ").append(longEndSCN);
      }
      // The subquery picks whole vertices, meaning every row of any VID that has one of the keys.
      // The partition path at the K filter above keeps only the rows whose own K matches.
      if( keys != null && keys.length > 0 ) {
        sb.append(" WHERE VID in (SELECT VID FROM ")
        .append(getVertexTabName())
        .append(" where ( K in (");
        for (int i=0; i<keys.length;i++)
        {
          sb.append(" ? ");
          if (i<keys.length-1)
                  sb.append(" , ");
        }
        sb.append(" ) ) ) ");
      }
      
      sb.append(" order by vid "); 

      if (ms_log.isDebugEnabled()) {
        ms_log.info("getVertices: query ", sb.toString());
      }

      // The single-query form always runs on this graph's own connection, not a caller-supplied
      // one.
      pstmt = m_oracle.getConnection().prepareStatement(sb.toString());

      if( keys != null && keys.length > 0 ) {
        for (int i=0; i<keys.length;i++)
        {
          ((OraclePreparedStatement)pstmt).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
          pstmt.setString(i+1, keys[i]);
        }
      }

      rs = pstmt.executeQuery();

      itr = getVertices(rs, vfc, flag);

    } catch (SQLException e) {
      ms_log.debug("getVertices:", e);
      // Both objects may still be null here if the failure came before they were created.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,pstmt);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    } finally {
      ms_log.debug("getVertices: done .................... ");
    }
    return itr;
  }

    @Override
	public Iterable<Vertex> getVertices(final String key, final Object value, final Class dtClass, boolean acceptWildcard,final boolean useLuceneSyntax)
	{
	    ms_log.debug("getVertices: start with key ", key);
        if(key==null)
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Key cannot be set to null");
        }

        // Pending in-memory changes are written first so the query below sees them.
        flushUpdates();

        // flushUpdates does not refresh index caches when skipping is enabled, so a wildcard
        // lookup refreshes them here.
        if(acceptWildcard && isSkipRefreshIndicesEnabled())
        {
            ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
            this.getOracleIndexManager().refreshIndicesCache();
        }

        if(isVertexAutoIndexEnabled(key)) //we can use Lucene syntax
        {
    	    ms_log.info("getVertices: get vertices from vertex auto index");
            if(useLuceneSyntax)
            {
                ms_log.debug("getVertices: get vertices from vertex auto index");
        	    return (Iterable<Vertex>)(getOracleIndexManager().getVertexAutoIndexer().get(key,value,dtClass,acceptWildcard));
            }
            else
            {
                ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
            }
        }

        // This is going to be expensive operation.
        if(useLuceneSyntax)
        {
            ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
            throw new oracle.pg.common.OraclePropertyGraphException("Cannot execute getVertices operation over database with value using Lucene syntax, indices not enabled");
        }
        else
        {
            ms_log.debug("getVertices: get vertices from database");
            ResultSet rs = null;
            PreparedStatement ps = null;
            OracleVertexIterableImpl iterable = null;
            try
            {
                // The subquery finds the ids of vertices having a matching key (and value). The
                // outer query returns every property row of those vertices, ordered by vid so the
                // rows of one vertex come back adjacent.
                final StringBuilder sbQuery = new StringBuilder("select vid,vl,k,t,v,vn,"+processVT("vt")+",vts,vte from ").append(this.getVertexTabName());

                sbQuery.append(" where VID in (SELECT VID FROM ").append(this.getVertexTabName());
                sbQuery.append(" where k = ? ");
                if(value!=null)
                {
                    ms_log.debug("getVertices: value is not null, add to query restrictions");
                    sbQuery.append(" and ");
                    appendQueryForGet(sbQuery,value,"getVertices",acceptWildcard);
                }
                sbQuery.append(" ) ");
                sbQuery.append(" order by vid ");

                if (ms_log.isDebugEnabled()) ms_log.debug("getVertices: query ", sbQuery.toString());
                ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
                ((OraclePreparedStatement)ps).setFormOfUse(1,OraclePreparedStatement.FORM_NCHAR);
                ps.setString(1,key);

                if(value!=null)
                {
                    ms_log.debug("getVertices: value is not null, set value to match");
                    setStmtArgumentForGet(ps,value,2,"getVertices");
                }

                // On success the result set and statement are not closed here; they stay open for
                // the returned iterable to read.
                rs = ps.executeQuery();
                iterable = new OracleVertexIterableImpl(this,rs);
                final OracleVertexIteratorImpl iterator = iterable.iterator();
                iterator.setQueryFetchSize(this.getQueryFetchSize());
            }
            catch(SQLException e)
            {
                ms_log.debug("getVertices:",e);
                // On failure nothing is handed out, so both are closed before rethrowing.
                OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,ps);
                throw new oracle.pg.common.OraclePropertyGraphException(e);
            }
            catch(IOException e)
            {
                ms_log.error("getVertices:",e);
                OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,ps);
                throw new oracle.pg.common.OraclePropertyGraphException(e);
            }
            finally
            {
                ms_log.debug("getVertices: done .................... ");
            }
            return iterable;
        }
	}

	@Override
    public void removeEdge(final Edge edge)
    {
        if(edge==null)
        {
            ms_log.debug("removeEdge: edge is null. Do nothing.");
            return;
        }

        // Transient graphs reject every update, including removals.
        if(this.isTransientPropertyGraphInstance())
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        if(!(edge instanceof OracleEdge))
        {
            ms_log.error("removeEdge: vertex is not of type OracleEdge");
            return;
        }

        if (ms_log.isDebugEnabled()) ms_log.debug("removeEdge: start with edge ", edge.getId());
        // Removal is only queued; the row is deleted at the next flush or commit.
        maintainQueue((OracleEdge)edge,OraclePropertyGraphConstants.QueueAction.REMOVE);
        this.m_edgeCache.remove((OracleEdge)edge);
    }

    @Override
    public void removeVertex(final Vertex vertex)
    {
        if(vertex==null)
        {
            ms_log.debug("removeVertex: vertex is null. Do nothing.");
            return;
        }

        if(this.isTransientPropertyGraphInstance())
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        if(!(vertex instanceof OracleVertex))
        {
            ms_log.error("removeVertex: vertex is not of type OracleVertex");
            return;
        }

        if (ms_log.isDebugEnabled()) ms_log.debug("removeVertex: start with vertex ", vertex.getId());
        maintainQueue((OracleVertex)vertex,OraclePropertyGraphConstants.QueueAction.REMOVE);
        this.m_vertexCache.remove((OracleVertex)vertex);

        //remove the adjacent edges of this vertex from the edge cache
        Iterable<Edge> iter = ((OracleVertex)vertex).getEdgesNoFlush(Direction.BOTH, null, (String[]) null);
        if(iter==null || iter.iterator()==null)
        {
            ms_log.debug("removeVertex: no adjacent edges found");
            return;
        }

        ms_log.debug("removeVertex: remove adjacent edges from cache");
        Iterator<Edge> it = iter.iterator();
        while(it.hasNext())
        {
            this.m_edgeCache.remove((OracleEdge)it.next());
        }
    }

    /**
     * Set only after a full shutdown; once set, commit throws.
     */
    private boolean m_bShutdownCalled = false;
	@Override
	public void shutdown()
	{
        ms_log.debug("shutdown: start");
        // Repeat calls are no-ops. A graph already disposed is not committed, since commit would
        // throw.
        if(m_bShutdownCalled)
        {
            ms_log.debug("shutdown: called before. no op");
            return;
        }
        if(m_bDisposed)
        {
            ms_log.debug("shutdown: dispose called before. no op");
            return;
        }
        ms_log.debug("shutdown: start");
        // Must precede dispose: commit refuses to run once the graph is disposed.
        commit(); // flush updates and commit
        ms_log.debug("shutdown: close indices");
        getOracleIndexManager().close();
        dispose();
        m_bShutdownCalled = true;
        ms_log.debug("shutdown: done");
	}
	protected boolean m_bDisposed = false;
	/**
	 * Releases statements and caches. Queued updates are discarded, not flushed. The underlying
	 * Oracle is closed only when this graph created it from a graph config; otherwise the caller's
	 * connection is left open. If closing it fails, the disposed flag stays false.
	 */
	public void dispose()
	{
        ms_log.debug("dispose: start");
        if(m_bDisposed)
        {
            ms_log.debug("dispose: called before. no op");
            return;
        }

        ms_log.debug("dispose: close statements");
        closeStatements();

        ms_log.debug("dispose: clear queue");
        if(this.m_vecElements!=null)
            this.m_vecElements.clear();

        getVertexCache().clearCache();
        getEdgeCache().clearCache();

        if(m_bIsFromGraphConfig)
        {
            ms_log.debug("dispose: closing Oracle from graph config");
            try{
                this.getOracle().dispose();
            }
            catch(SQLException ex)
            {
                throw new oracle.pg.common.OraclePropertyGraphException(ex);
            }
        }
        else
        {
            ms_log.debug("dispose: graph not created from config, do not close connection");
        }
        m_bDisposed=true;
        ms_log.debug("dispose: done");
	}

	@Override
	public void rollback()
	{
		try
		{
		    ms_log.debug("rollback: start ");
		    // the queued changes and the cached elements go with the transaction
		    clearUpdateQueue();
		    clearCache();
		    this.m_oracle.getConnection().rollback();
		}
		catch (SQLException sqle)
		{
		    ms_log.debug("rollback: SQLException ",sqle);
			throw new oracle.pg.common.OraclePropertyGraphException(sqle);
		}
	}

	@Override
	public void commit()
	{
	    commit(true);
	}

    /**
     * Refreshes index caches, writes queued updates, commits the connection, and only then commits
     * indices if requested. Throws once the graph is disposed or shut down. A read-only
     * transaction (error 16000) is ignored rather than thrown.
     */
    public void commit(boolean bCommitIndices)
    {
        if(m_bDisposed || m_bShutdownCalled)
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is already shutdown");
        }

        try
        {
            ms_log.debug("commit: start ");


            long lStartTime = 0;
            long duration = 0;
            if (ms_bShowProgress) lStartTime = System.currentTimeMillis();
            ms_log.debug("commit: refresh indices caches");
        	getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress)
            {
               duration = System.currentTimeMillis() - lStartTime;

               // set timers
               m_lCountRefreshIndicesCall++;
               m_lTimeSpentInRefreshIndices+=duration;
            }

            flushUpdates();
            this.m_oracle.getConnection().commit();

            if(bCommitIndices){
                commitIndices();
            }
        }
        catch (SQLException sqle)
        {
            //For READ ONLY transactions, ignore.
            if(sqle.getErrorCode()!=16000)
            {
                ms_log.debug("commit: SQLException ",sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
            else
                ms_log.debug("commit: ignore commit problem in READONLY mode");
        }
    }

    /**
     * Instance getters return owner-qualified names, for example OWNER.name.
     */
    public String getSkeletonTabName()
    {
        return getGraphOwner()+"."+m_szSkeletonTabName;
    }
    /**
     * The static name builders validate the graph name, append a fixed suffix, and check the
     * result as a simple SQL name. A validated name G gives GGT$ here, GE$ for edges, GVT$ for
     * vertices, GIT$ for text index metadata and GSS$ for snapshots. SQLException is rethrown as
     * OraclePropertyGraphException.
     */
    static String getSkeletonTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"GT$"); }
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }

    static String getEdgeTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"GE$");}
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }
    public String getEdgeTabName()
    {
        return getGraphOwner()+"."+m_szEdgeTabName;
    }
    /**
     * Codes are matched case-insensitively; any other code throws IllegalArgumentException.
     */
    public String getSkeletonTabIdxName(String szCode)
    {
        if("SDE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXSGIndexName;
        if("DSE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXDGIndexName;
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQGIndexName;
        throw new IllegalArgumentException("getEdgeTabIdxName: code not in (SDE,DSE,UQ)");
    }
    public String getEdgeTabIdxName(String szCode)
    {
        if("SDE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXSEIndexName;
        if("DSE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXDEIndexName;
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQEIndexName;
        if("SP".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXEPIndexName;
        throw new IllegalArgumentException("getEdgeTabIdxName: code not in (SDE,DSE,UQ)");
    }

    public String getVertexTabIdxName(String szCode)
    {
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQVIndexName;
        if("SP".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXVPIndexName;
        throw new IllegalArgumentException("getVertexTabIdxName: code not in (UQ)");
    }

    static String getTextIndexTabName(final Oracle oracle, String szGraphName)
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"IT$"); }
        catch( SQLException ex) { throw new oracle.pg.common.OraclePropertyGraphException(ex); }
    }
    public String getTextIndexTabName()
    {
        return getGraphOwner()+"."+m_szIdxMetaTabName;
    }

    static String getSnapshotTabName(final Oracle oracle, String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"SS$"); }
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }
    public String getSnapshotTabName()
    {
        return getGraphOwner()+"."+m_szSnapshotTabName;
    }

    static String getVertexTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"VT$");}
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }

    public String getVertexTabName()
    {
        return getGraphOwner()+"."+m_szVertexTabName;
    }

    private List<OracleElement> m_vecElements = new ArrayList<OracleElement>();
    /**
     * Anything that is not an OracleEdge is cast to OracleVertex, so other element types fail with
     * ClassCastException.
     */
    void addUpdatedElement(OracleElement e)
    {
           if(e instanceof OracleEdge) addUpdatedEdge((OracleEdge)e); else addUpdatedVertex((OracleVertex)e);
    }
    public void addUpdatedEdge(OracleEdge e)
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("addUpdatedEdge: adding e ", e.getLabel());
        maintainQueue(e,OraclePropertyGraphConstants.QueueAction.ADD);
    }
    public void addUpdatedVertex(OracleVertex v)
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("addUpdatedVertex: adding v ", v.getId());
        maintainQueue(v,OraclePropertyGraphConstants.QueueAction.ADD);
    }
    void addUpdatedElementWithIndices(OracleElement e)
    {
        if(e instanceof OracleEdge) addUpdatedEdgeWithIndices((OracleEdge)e); else addUpdatedVertexWithIndices((OracleVertex)e);
    }
    void addUpdatedEdgeWithIndices(OracleEdge e)
    {
        if(ms_bDebug) ms_log.debug("addUpdatedEdgeWithIndices: adding e ", e);
        maintainQueue(e,OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
    }
    void addUpdatedVertexWithIndices(OracleVertex v)
    {
        if(ms_bDebug) ms_log.debug("addUpdatedVertexWithIndices: adding v ", v.getId());
        maintainQueue(v,OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
    }

    /**
     * Records the element's pending action and moves it to the tail of the queue. An earlier entry
     * of the same kind with an equal id is dropped first, so each vertex or edge id appears at
     * most once and the latest action wins. For example, adding then removing vertex 7 before a
     * flush leaves one entry flagged TO_BE_REMOVED. A vertex and an edge with the same id are kept
     * apart. The match is by id, not identity, so a different object with the same id replaces the
     * queued one.
     */
    private void maintainQueue(OracleElement oe,OraclePropertyGraphConstants.QueueAction qa)
    {
        if(qa==OraclePropertyGraphConstants.QueueAction.ADD)
            oe.setFlag(OracleElement.FLAG.TO_BE_ADDED); //if it existed already with intended remove, it will take it out
        else
        if(qa==OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES)
            oe.setFlag(OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES);
        else
            oe.setFlag(OracleElement.FLAG.TO_BE_REMOVED); //if intended add later, take out and add again
        for(int idx=0;idx<m_vecElements.size();idx++)
        {
            if(oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex
                  && oe.getId().equals(m_vecElements.get(idx).getId()) ||
               oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge
                  && oe.getId().equals(m_vecElements.get(idx).getId()))
            {
                ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");
                // a removal queued for the element that had this id before is written first, so
                // that it deletes the old rows and edges and not the new element
                if (m_vecElements.get(idx) != oe &&
                    m_vecElements.get(idx).getFlag() == OracleElement.FLAG.TO_BE_REMOVED)
                {
                    flushUpdates();
                    break;
                }
                m_vecElements.remove(idx);
                break;
            }
        }
        m_vecElements.add(oe);
        // Flushes only once the queue grows past the queue size. With a size of 100, the 101st
        // distinct element triggers the write.
        if(m_vecElements.size() > getQueueSize()) flushUpdates();
    }

    /**
     * Drops pending changes without writing them.
     */
    public synchronized void clearUpdateQueue()
    {
        m_vecElements.clear();
    }

    long m_lTimeSpentInRefreshIndices=0;
    long m_lCountRefreshIndicesCall=0;
    /**
     * Writes every queued change, then sends all batches. The queue is cleared only after every
     * batch is sent. If an exception escapes, or error 16000 is ignored, the entries stay queued
     * and are written again on the next flush. An empty queue returns at once without refreshing
     * the index caches.
     */
    synchronized void flushUpdates()
    {
        ms_log.debug("flushUpdates: start");
        if(m_vecElements.size()==0)
        {
            ms_log.debug("flushUpdates: no op");
            return;
        }

        long lStartTime = 0;
        long duration = 0;

        // When refresh is skipped here, callers that need fresh index caches, such as wildcard
        // lookups in getVertices, refresh them themselves.
        if(!isSkipRefreshIndicesEnabled())
        {
            if (ms_bShowProgress) lStartTime = System.currentTimeMillis();
            ms_log.debug("commit: refresh indices caches");
            getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress)
            {
               duration = System.currentTimeMillis() - lStartTime;
               // set timers
               m_lCountRefreshIndicesCall++;
               m_lTimeSpentInRefreshIndices+=duration;
            }
        }


        try
        {
            // The flag set by maintainQueue decides the statement used; any flag other than the
            // two add flags is treated as removal.
            for (int idx = 0; idx < m_vecElements.size(); idx++)
            {
                final OracleElement oe = m_vecElements.get(idx);
                if (oe instanceof OracleVertex)
                {
                    if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
                    {
                        ms_log.debug("flushUpdates: physically add vertex");
                        addVertexInternal((OracleVertex) oe,false);
                    }
                    else
                        if(oe.getFlag()==OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
                        {
                            ms_log.debug("flushUpdates: physically add vertex and update indices");
                            addVertexInternal((OracleVertex) oe,true);
                        }
                    else //TO_BE_REMOVED
                    {
                        ms_log.debug("flushUpdates: physically remove vertex");
                        removeVertexInternal((OracleVertex) oe);
                    }
                }
                else
                {
                    if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
                    {
                        ms_log.debug("flushUpdates: physically add edge");
                        addEdgeInternal((OracleEdge) oe,false);
                    }
                    else
                        if(oe.getFlag()==OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
                        {
                            ms_log.debug("flushUpdates: physically add edge and update indices");
                            addEdgeInternal((OracleEdge) oe,true);
                        }
                    else //TO_BE_REMOVED
                    {
                        ms_log.debug("flushUpdates: physically remove edge");
                        removeEdgeInternal((OracleEdge) oe);
                    }
                }
            }
            // Batches go out in a fixed order: vertex adds, edge adds, edge deletes, then vertex
            // deletes.
            m_csAddVertex.sendBatch();
            m_csAddVertex2.sendBatch();
            m_csAddVertex3.sendBatch();
            m_csAddEdge.sendBatch();
            m_csAddEdge2.sendBatch();
            m_csAddEdge3.sendBatch();
            ((OraclePreparedStatement)this.m_psDeleteEdge).sendBatch();
            ((OraclePreparedStatement)this.m_csDeleteVertex).sendBatch();
            m_vecElements.clear();
        }
        catch(SQLException sqle)
        {
            //For READ ONLY transactions, ignore.
            if(sqle.getErrorCode()!=16000)
            {
                ms_log.debug("flushUpdates: SQLException ",sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
            else
                ms_log.debug("flushUpdates: ignore flush problem in READONLY mode");
        }
        catch(IOException ioe)
        {
            ms_log.error("flushUpdates: ioe ",ioe);
            throw new oracle.pg.common.OraclePropertyGraphException(ioe);
        }
        ms_log.debug("flushUpdates: done");
    }

	/**
	 * Only the caches are emptied; queued updates are neither flushed nor discarded.
	 */
	@Override
	public void clearCache()
	{
	    ms_log.debug("clearCache: start");
		if(this.m_edgeCache!=null)
			this.m_edgeCache.clearCache();
		if(this.m_vertexCache!=null)
			this.m_vertexCache.clearCache();
		ms_log.debug("clearCache: done");
	}

  /**
   * Deletes all graph data from this repository.
   * @throws SQLException
   */
  @Override
  public void clearRepository() throws SQLException
  {
    ms_log.debug("clearRepository: start");
    try
    {
      // Remove external indices before clearing the base tables.
      getOracleIndexManager().dropAllIndices();
      ms_log.debug("clearRepository: external indices removed");

      // Remove edges
      truncateTable(this.getEdgeTabName());
      // Each cache is cleared only after its table's truncate succeeds, so a failed truncate
      // leaves that cache and every later one as they were.
      ms_log.debug("clearRepository: edge table truncated ", this.getEdgeTabName());
      m_edgeCache.clearCache();
      
      // Remove vertices
      truncateTable(this.getVertexTabName());
      ms_log.debug("clearRepository: vertex table truncated ", this.getVertexTabName());
      m_vertexCache.clearCache();

      // Remove graphs
      truncateTable(this.getSkeletonTabName());
      ms_log.debug("clearRepository: graph table truncated ", this.getSkeletonTabName());
      // The in-memory element list is reset last, once all three tables are empty.
      m_vecElements.clear();
    }
    finally
    {
      ms_log.debug("clearRepository: done");
    }
  }
  
  /**
   * Truncates the given table.
   * @param tableName the name of the table to truncate.
   * @throws SQLException
   */
  private void truncateTable(String tableName)
          throws SQLException
  {
    PreparedStatement ps = null;
    try
    {
      // A table name cannot be a bind variable, so it is concatenated. tableName must already be a
      // usable, possibly owner-qualified, identifier. TRUNCATE is DDL in Oracle, so it commits
      // implicitly and cannot be rolled back.
      String szStmt = "TRUNCATE TABLE " + tableName;
      ps = getOracle().getConnection().prepareStatement(szStmt);
      ps.execute();
    }
    finally
    {
      if (ps != null)
      {
        ps.close();
        // Nulling the reference keeps the statement from being closed a second time.
        ps = null;
      }
    }
  }
  
  protected int queryFetchSize = 1000;

 /**
   * Sets the query fetch size associated with this graph instance.
   *
   * @param size the new value for the result set fetch size.
   */
  public void setQueryFetchSize(int size)
  {
    // The guard avoids building the message string when debug logging is off.
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("setQueryFetchSize: to new value ", Integer.toString(size));
    }
    this.queryFetchSize = size;
  }

  /**
   * Gets the query fetch size associated with this graph instance,
   * as previously set by <code>setQueryFetchSize</code>.
   *
   * @return the current value used for the result set fetch size.
   */
  public int getQueryFetchSize()
  {
    return this.queryFetchSize;
  }

  private OracleIndexManager m_indexManager;

  /**
   * Creates a local spatial index (spatial_index_v2) on the edge table
   * with the given degree of parallelism.
   *
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnEdges(int dop) throws SQLException
  {
    createDefaultSpatialIndexOnEdges(dop,true,true);
  }

  /**
   * Creates the spatial index on the edge table with specified settings.
   *
   * @param  dop degree of parallelism; 0 means default parallel, negative means parallel 1
   * @param  bLocal boolean on whether to build a local spatial index
   * @param  bUseV2 boolean on whether to use {spatial_index_v2} indexType
   *
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnEdges(int dop, boolean bLocal, boolean bUseV2) throws SQLException
  {
    PreparedStatement ps = null;
    // This maps dop to a clause: negative gives " parallel 1 ", 0 gives " parallel " (database
    // default), and 4 gives " parallel 4 ".
    String szDop = " parallel 1 ";
    if (dop == 0)
    {
      szDop = " parallel ";
    } 
    else if (dop > 0)
    {
      szDop = " parallel " + dop + " ";
    }

    ms_log.debug("createDefaultSpatialIndexOnEdges: dop ", szDop);
    try
    {
      ms_log.debug("createDefaultSpatialIndexOnEdges: starts");

      // add entry to USER_SDO_GEOM_METADATA
      ps = m_oracle.getConnection().prepareStatement(
          "insert into user_sdo_geom_metadata values(?, " +
          " 'mdsys.opg_apis.get_geometry_from_v_t_cols(v,t)', " +
          " sdo_dim_array(" +
          "    sdo_dim_element('Longitude', -180, 180, 0.005)," +
          "    sdo_dim_element('Latitude',   -90,  90, 0.005))," +
          " 8307)");

      String szTabName = this.getEdgeTabName();
      // The owner prefix is removed because USER_SDO_GEOM_METADATA holds names without an owner.
      // For example, "SCOTT.GE" becomes "GE" when the owner is scott.
      szTabName = stripPrefix(szTabName, this.getGraphOwner().toUpperCase() + ".");
      ps.setString(1, szTabName);
      try 
      {
          ps.executeUpdate();
      }
      catch (SQLException sqle)
      {
        // ORA-13223: duplicate entry in USER_SDO_GEOM_METADATA
        if (sqle.getErrorCode() != Oracle.ORA_DUP_ENTRY)
        { 
          throw sqle;
        }
        ms_log.debug("createDefaultSpatialIndexOnEdges: hit ORA_DUP_ENTRY, can be ignored ", sqle);
      }
      ms_log.debug("createDefaultSpatialIndexOnEdges: done adding into user_sdo_geom_metadata, szTabName ", szTabName);


      // create spatial index
      ms_log.debug("createDefaultSpatialIndexOnEdges: start building the spatial index ", this.getEdgeTabIdxName("SP"));
      // The insert statement is closed here so ps can be reused for the DDL. If an exception comes
      // before this point, the outer finally closes it.
      ps.close();
      ps = null;
      // ORA-00955: name is already used by an existing object
      int iErrorCode = Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT;
      // The index name and table name are concatenated into the DDL, so they must be valid
      // identifiers.
      String szStmt = "create index " + this.getEdgeTabIdxName("SP") + "  on " +
                      this.getEdgeTabName() + " (mdsys.opg_apis.get_geometry_from_v_t_cols(v, t)) " +
                      " indextype is " + (bUseV2?" mdsys.spatial_index_v2 ":"  mdsys.spatial_index ")+
                      szDop + (bLocal?" local ":" ")
                      ;

      try
      {
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        }
        ps = getOracle().getConnection().prepareStatement(szStmt);
        ps.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      }
      catch (SQLException sqle)
      {
        if (sqle.getErrorCode() != iErrorCode)
        { 
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
        ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " +iErrorCode+ ", [ "+szStmt+ " ]");
      }
      finally
      {
        if (ps != null)
        {
          ps.close();
          ps = null;
        }
      }
      ms_log.debug("createDefaultSpatialIndexOnEdges: done");
    } 
    finally 
    {
      // On the normal path ps is already null here. This only matters when an exception escaped
      // before the explicit close.
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
   * Creates a local spatial index (spatial_index_v2) on the vertex table
   * with the given degree of parallelism.
   *
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnVertices(int dop) throws SQLException
  {
    // The defaults are a local index of type spatial_index_v2.
    createDefaultSpatialIndexOnVertices(dop,true,true);
  }

  /**
   * Creates the spatial index on the vertex table with specified settings.
   *
   * @param  dop degree of parallelism; 0 means default parallel, negative means parallel 1
   * @param  bLocal boolean on whether to build a local spatial index
   * @param  bUseV2 boolean on whether to use {spatial_index_v2} indexType
   *
   * @throws SQLException
   */
  public void createDefaultSpatialIndexOnVertices(int dop, boolean bLocal, boolean bUseV2) throws SQLException
  {
    PreparedStatement ps = null;
    // This follows the same dop mapping as the edge variant: negative gives parallel 1, 0 gives
    // the default parallel, and n gives parallel n.
    String szDop = " parallel 1 ";
    if (dop == 0)
    {
      szDop = " parallel ";
    } 
    else if (dop > 0)
    {
      szDop = " parallel " + dop + " ";
    }

    ms_log.debug("createDefaultSpatialIndexOnVertices: dop ", szDop);
    try
    {
      ms_log.debug("createDefaultSpatialIndexOnVertices: starts");

      // add entry to USER_SDO_GEOM_METADATA
      ps = m_oracle.getConnection().prepareStatement(
          "insert into user_sdo_geom_metadata values(?, " +
          " 'mdsys.opg_apis.get_geometry_from_v_t_cols(v,t)', " +
          " sdo_dim_array(" +
          "    sdo_dim_element('Longitude', -180, 180, 0.005)," +
          "    sdo_dim_element('Latitude',   -90,  90, 0.005))," +
          " 8307)");

      String szTabName = this.getVertexTabName();
      // The unqualified name must match the one used when the metadata row was inserted and later
      // deleted.
      szTabName = stripPrefix(szTabName, this.getGraphOwner().toUpperCase() + ".");
      ps.setString(1, szTabName);
      try 
      {
          ps.executeUpdate();
      }
      catch (SQLException sqle)
      {
        // ORA-13223: duplicate entry in USER_SDO_GEOM_METADATA
        if (sqle.getErrorCode() != Oracle.ORA_DUP_ENTRY)
        { 
          throw sqle;
        }
        ms_log.debug("createDefaultSpatialIndexOnVertices: hit ORA_DUP_ENTRY, can be ignored ", sqle);
      }
      ms_log.debug("createDefaultSpatialIndexOnVertices: done adding into user_sdo_geom_metadata, szTabName ", szTabName);


      // create spatial index
      ms_log.debug("createDefaultSpatialIndexOnVertices: start building the spatial index ", this.getVertexTabIdxName("SP"));

      // Here the DDL gets its own statement, so ps from the metadata insert stays open until the
      // outer finally.
      PreparedStatement pst = null;
      // ORA-00955: name is already used by an existing object
      int iErrorCode = Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT;
      String szStmt = "create index " + this.getVertexTabIdxName("SP") + "  on " +
                      this.getVertexTabName() + " (mdsys.opg_apis.get_geometry_from_v_t_cols(v, t)) " +
                      " indextype is " + (bUseV2?" mdsys.spatial_index_v2 ":"  mdsys.spatial_index ")+
                      szDop + (bLocal?" local ":" ")
                      ;

      try
      {
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        }
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      }
      catch (SQLException sqle)
      {
        if (sqle.getErrorCode() != iErrorCode)
        { 
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
        ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " +iErrorCode+ ", [ "+szStmt+ " ]");
      }
      finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("createDefaultSpatialIndexOnVertices: done");
    } 
    finally 
    {
      // This closes the metadata insert statement, which is still open on every path.
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
   * Drops the spatial index on the vertex table.
   *
   * @throws SQLException
   */
  public void dropDefaultSpatialIndexOnVertices() throws SQLException
  {
    PreparedStatement ps = null;
    ms_log.debug("dropDefaultSpatialIndexOnVertices: starts ");
    try
    {
      // remove entry from USER_SDO_GEOM_METADATA
      ps = m_oracle.getConnection().prepareStatement(
          "delete from user_sdo_geom_metadata where table_name = ?");

      String szTabName = this.getVertexTabName();
      szTabName = stripPrefix(szTabName, this.getGraphOwner().toUpperCase() + ".");

      // The name is compared in uppercase. Deleting zero rows is not an error, so a missing entry
      // does not stop the drop.
      ps.setString(1, szTabName.toUpperCase());
      ps.executeUpdate();
      ms_log.debug("dropDefaultSpatialIndexOnVertices: done removing user_sdo_geom_metadata, szTabName ", szTabName);


      // drop spatial index
      ms_log.debug("dropDefaultSpatialIndexOnVertices: start dropping the spatial index ", this.getVertexTabIdxName("SP"));

      PreparedStatement pst = null;
      // ORA-01418: specified index does not exist
      int iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
      String szStmt = "drop index " + this.getVertexTabIdxName("SP") 
                      ;

      try
      {
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        }
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      }
      catch (SQLException sqle)
      {
        if (sqle.getErrorCode() != iErrorCode)
        { 
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
        ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " +iErrorCode+ ", [ "+szStmt+ " ]");
      }
      finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("dropDefaultSpatialIndexOnVertices: done");
    } 
    finally 
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
   * Drops the spatial index on the edge table.
   *
   * @throws SQLException
   */
  public void dropDefaultSpatialIndexOnEdges() throws SQLException
  {
    PreparedStatement ps = null;
    ms_log.debug("dropDefaultSpatialIndexOnEdges: starts ");
    try
    {
      // remove entry from USER_SDO_GEOM_METADATA
      ps = m_oracle.getConnection().prepareStatement(
          "delete from user_sdo_geom_metadata where table_name = ?");

      // The owner prefix is stripped to match how the metadata row was keyed when it was inserted.
      String szTabName = this.getEdgeTabName();
      szTabName = stripPrefix(szTabName, this.getGraphOwner().toUpperCase() + ".");

      ps.setString(1, szTabName.toUpperCase());
      ps.executeUpdate();
      ms_log.debug("dropDefaultSpatialIndexOnEdges: done removing user_sdo_geom_metadata, szTabName ", szTabName);


      // drop spatial index
      ms_log.debug("dropDefaultSpatialIndexOnEdges: start dropping the spatial index ", this.getEdgeTabIdxName("SP"));

      PreparedStatement pst = null;
      // ORA-01418: specified index does not exist
      int iErrorCode = Oracle.ORA_INDEX_NOT_EXIST;
      String szStmt = "drop index " + this.getEdgeTabIdxName("SP") 
                      ;

      try
      {
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("executeUpdateAndIgnoreError: szStmt ", szStmt);
        }
        pst = getOracle().getConnection().prepareStatement(szStmt);
        pst.execute();
        ms_log.debug("executeUpdateAndIgnoreError: done successfully");
      }
      catch (SQLException sqle)
      {
        if (sqle.getErrorCode() != iErrorCode)
        { 
          ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
          throw sqle;
        }
        ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " +iErrorCode+ ", [ "+szStmt+ " ]");
      }
      finally
      {
        if (pst != null)
        {
          pst.close();
          pst = null;
        }
      }
      ms_log.debug("dropDefaultSpatialIndexOnEdges: done");
    } 
    finally 
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }
  }

  /**
    * A preparation step for shortest path computation. 
    * It creates an export table and puts its name into sbExpTab.
    *<br>
    * Note that sbExpTab must be passed to operation <code>shortestPath</code> and its cleanup operation
    * <code>shortestPathCleanup</code>
    *
    * @param sbExpTab StringBuilder for the caller to keep the export table name.
    * @param  szOptions a String of name=value parameters, separated by comma.
    *
    * @throws SQLException
    */
  @Override
  public void shortestPathPrep(StringBuilder sbExpTab, String szOptions) throws SQLException
  {
    CallableStatement cs = null;
    try
    {
      cs = m_oracle.getConnection().
              prepareCall("begin opg_apis.find_sp_prep(:1, :2, :3); end;");
      cs.setString(1, this.getEdgeTabName());
      // Parameter 2 is IN OUT: the current builder content goes in, or an empty string for null.
      // The procedure returns the export table name in it.
      cs.setString(2, (sbExpTab == null? "": sbExpTab.toString()));
      cs.setString(3, szOptions);
      cs.registerOutParameter(2, java.sql.Types.VARCHAR);
      cs.execute();
      String szExpTab = cs.getString(2);
      ms_log.debug("shortestPathPrep: szExpTab", szExpTab);
      // sbExpTab must be non-null, because it is overwritten here after the procedure has already
      // run. Its old content is discarded.
      sbExpTab.setLength(0);
      sbExpTab.append(szExpTab);
    }
    catch (SQLException sqle)
    {
      ms_log.debug("shortestPathPrep: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /** 
   * A clean up step for shortest path computation. It cleans up the resources
   * allocated by a call to <code>shortestPathPrep</code>.
   *
   * @param sbExpTab StringBuilder holding the export table name created by <code>shortestPathPrep</code>.
   * @param  szOptions a String of name=value parameters, separated by comma.
   *
   * @throws SQLException, IllegalArgumentException
   */
  @Override
  public void shortestPathCleanup(StringBuilder sbExpTab, String szOptions) throws SQLException
  {
    ms_log.debug("shortestPathCleanup: start");
    // The check uses trim, so a name made only of blanks counts as empty and no procedure call is
    // made.
    if (sbExpTab == null || sbExpTab.toString().trim().length() <= 0)
    {
      throw new IllegalArgumentException("shortestPathCleanup: sbExpTab must not be null or empty");
    }
    // do not do cleanup if no preparation
    CallableStatement cs = null;
    try
    {
      cs = m_oracle.getConnection().
              prepareCall("begin opg_apis.find_sp_cleanup(:1, :2, :3); end;");
      cs.setString(1, this.getEdgeTabName());
      cs.setString(2, (sbExpTab == null? "": sbExpTab.toString()));
      cs.setString(3, szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("shortestPathCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Query the shortest path between two vertices.
   *
   * @param vStart vertex handle of the starting vertex.
   * @param vEnd vertex handle of the ending vertex. 
   * @param sbExpTab StringBuilder holding the export table name created by <code>shortestPathPrep</code>.
   * 
   * @return the shortest path as a String.
   *
   * @throws SQLException
   */
  @Override
  public String shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab)
    throws SQLException
  {
    // The path weights go into a throwaway builder and are lost. Options are passed as SQL NULL.
    return shortestPath(vStart, vEnd, sbExpTab, new StringBuilder(), (String)null);
  }

  /**
    * Query the shortest path between two vertices.
    *
    * @param vStart vertex handle of the starting vertex.
    * @param vEnd vertex handle of the ending vertex. 
    * @param sbExpTab StringBuilder holding the export table name created by <code>shortestPathPrep</code>.
    * @param sbPathWeights a StringBuilder to store the path weights.
    * @param szOptions a String of name=value parameters, separated by comma.
    * 
    * @return the shortest path as a String.
    *
    * @throws SQLException
   */
  @Override
  public String shortestPath(OracleVertex vStart, OracleVertex vEnd, StringBuilder sbExpTab,
                             StringBuilder sbPathWeights, String szOptions)
     throws SQLException
  {
    if (vStart == null)
    {
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL start vertex");
    }

    if (vEnd == null)
    {
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL end vertex");
    }
    // The vertex handles are reduced to ids, so the vertices themselves are not read again.
    return shortestPath(vStart.getId(), vEnd.getId(), sbExpTab, sbPathWeights, szOptions);
  }

  /**
   * Query the shortest path between two vertices by ids.
   *
   * @param lStart the id of the starting vertex.
   * @param lEnd the id of the ending vertex. 
   * @param sbExpTab StringBuilder holding the export table name created by <code>shortestPathPrep</code>.
   *   
   * @return the shortest path as a String.
   *
   * @throws SQLException
   */
  @Override
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab)
    throws SQLException
  {
    // Weights are discarded here as well, and options are null.
    return shortestPath(lStart, lEnd, sbExpTab, new StringBuilder(), (String)null);
  }

  /**
    * Query the shortest path between two vertices by ids.
    *<br>
    * @param  lStart start vertex Id
    * @param  lEnd end vertex Id
    * @param  sbExpTab StringBuilder holding the export table name
    * @param  sbPathWeights StringBuilder holding weights
    * @param  szOptions String for shortest path optional parameters
    *      
    * @return the shortest path as a String
    *
    * @throws SQLException
    */
  @Override
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab,
                             StringBuilder sbPathWeights, String szOptions)
               throws SQLException
  {
    // This always runs on this graph's own edge table with no SCN.
    return shortestPath(lStart, lEnd, sbExpTab, this.getEdgeTabName(), sbPathWeights, szOptions,null);
  }

  /**
    * Query the shortest path between two vertices by ids on the given edge table.
    *<br>
    * @param  lStart start vertex Id
    * @param  lEnd end vertex Id
    * @param  sbExpTab StringBuilder holding the export table name
    * @param  szEdgeTabName String for the edge table
    * @param  sbPathWeights StringBuilder holding weights
    * @param  szOptions String for shortest path optional parameters
    * @param  lSCN the database SCN for the query, or null
    *  
    * @return the shortest path as a String
    *
    * @throws SQLException, IllegalArgumentException
    */
  @Override
  public String shortestPath(Long lStart, Long lEnd, StringBuilder sbExpTab, String szEdgeTabName,
                             StringBuilder sbPathWeights, String szOptions, Long lSCN)
               throws SQLException
  {
    return shortestPath(m_oracle.getConnection(), szEdgeTabName, lStart, lEnd, sbExpTab, sbPathWeights, szOptions, lSCN);
  }

  /**
   * The method is static so it can run against any connection and edge table. It uses no instance
   * state apart from the shared logger.
   */
  public static String shortestPath(Connection conn, String szEdgeTabName, Long lStart, Long lEnd, StringBuilder sbExpTab, 
          StringBuilder sbPathWeights, String szOptions, Long lSCN) throws SQLException
  {
    String szPath = null;
    // Both ids are checked before binding, because setLong unboxes them and a null would throw
    // NullPointerException instead of this exception.
    if (lStart == null)
    {
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL start vertex");
    }

    if (lEnd == null)
    {
      throw new OraclePropertyGraphAnalyticsException("Cannot proceed with a NULL end vertex");
    }

    if (sbExpTab == null || sbExpTab.toString().trim().length() <= 0)
    {
      throw new IllegalArgumentException("shortestPath: sbExpTab must not be null or empty");
    }

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("shortestPath: with lStart " +lStart+ " => lEnd "+lEnd+ ", sbExpTab " +
                   sbExpTab.toString() + ", szEdgeTabName " + szEdgeTabName+ ", szOptions "+szOptions);
    }
    
    CallableStatement cs = null;
    try
    {
      cs = conn.
              prepareCall("begin opg_apis.find_sp(:1, :2, :3, :4, :5, :6, :7,:8, :9, :10); end;");
      // Bind positions must match the ten parameters of opg_apis.find_sp in order: edge table,
      // start, end, export table, two numeric arguments, path (out), weights (out), options, SCN.
      int idx = 1;
      cs.setString(idx++, szEdgeTabName);
      cs.setLong(idx++, lStart);
      cs.setLong(idx++, lEnd);
      // The export table name is bound only after passing through Util.myCheckName.
      cs.setString(idx++, Util.myCheckName(sbExpTab.toString()));
      cs.setInt(idx++, 1);
      cs.setInt(idx++, 20000);
      // parameters 7 and 8 are out parameters (path and weights)
      idx++;
      idx++;
      cs.setString(idx++, szOptions);
      // With no SCN, a typed SQL NULL is bound in position 10.
      if (lSCN != null)
              cs.setLong(idx++, lSCN);
      else
              cs.setNull(idx++, java.sql.Types.INTEGER);
      cs.registerOutParameter(7, java.sql.Types.VARCHAR);
      cs.registerOutParameter(8, java.sql.Types.VARCHAR);
      cs.execute();
      szPath = cs.getString(7);
      String szWeight = cs.getString(8);
      // sbPathWeights must be non-null, and its previous content is replaced. If the procedure
      // returns NULL weights, StringBuilder.append stores the four characters "null".
      sbPathWeights.setLength(0);
      sbPathWeights.append(szWeight);
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("shortestPath: path is ", szPath+", weights are "+szWeight);
      }
    }
    catch (SQLException sqle)
    {
      ms_log.debug("shortestPath: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    // This returns whatever the procedure put in parameter 7, which can be null.
    return szPath;
  }
  
  /**
   * A preparation step for triangle counting. The names of the created work tables
   * are put into the given StringBuilders.
   *<br>
   * @param sbUndirBMTab StringBuilder for the undirected BM work table
   * @param sbMapWorkTab StringBuilder for the mapping work table
   * @param sbUndirAMTab StringBuilder for the undirected AM work table
   * @param  szOptions a String of name=value parameters, separated by comma.
   *  
   */
  @Override
  public void countTrianglePrep(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, 
                         StringBuilder sbUndirAMTab, String szOptions) throws SQLException
  {
    CallableStatement cs = null;
    try
    {
      cs = m_oracle.getConnection().
             prepareCall("begin opg_apis.count_triangle_prep(:1, :2, :3, :4, :5); end;");
      cs.setString(1, this.getEdgeTabName());
      // Parameters 2 to 4 are IN OUT. Null builders send an empty string, but all three must still
      // be non-null because each is overwritten after the call.
      cs.setString(2, (sbUndirBMTab == null? "": sbUndirBMTab.toString()));
      cs.setString(3, (sbMapWorkTab == null? "": sbMapWorkTab.toString()));
      cs.setString(4, (sbUndirAMTab == null? "": sbUndirAMTab.toString()));
      cs.setString(5, szOptions);
      cs.registerOutParameter(2, java.sql.Types.VARCHAR);
      cs.registerOutParameter(3, java.sql.Types.VARCHAR);
      cs.registerOutParameter(4, java.sql.Types.VARCHAR);
      cs.execute();

      String szUndirBMTab = cs.getString(2);
      ms_log.debug("countTrianglePrep: szUndirBMTab ", szUndirBMTab);
      // Each builder is cleared and refilled with the returned name. countTriangle and
      // countTriangleCleanup expect these names.
      sbUndirBMTab.setLength(0);
      sbUndirBMTab.append(szUndirBMTab);

      String szMapWorkTab = cs.getString(3);
      ms_log.debug("countTrianglePrep: szMapWorkTab ", szMapWorkTab);
      sbMapWorkTab.setLength(0);
      sbMapWorkTab.append(szMapWorkTab);

      String szUndirAMTab = cs.getString(4);
      ms_log.debug("countTrianglePrep: szUndirAMTab ", szUndirAMTab);
      sbUndirAMTab.setLength(0);
      sbUndirAMTab.append(szUndirAMTab);
    }
    catch (SQLException sqle)
    {
      ms_log.debug("countTrianglePrep: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /** 
   * A cleanup step for triangle counting. It cleans up the work tables
   * allocated by a call to <code>countTrianglePrep</code>.
   */
  @Override
  public void countTriangleCleanup(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, 
                            StringBuilder sbUndirAMTab, String szOptions) throws SQLException
  {
    CallableStatement cs = null;
    try
    {
      cs = m_oracle.getConnection().
              prepareCall("begin opg_apis.count_triangle_cleanup(:1, :2, :3, :4, :5); end;");
      cs.setString(1, this.getEdgeTabName());
      // A null builder sends an empty string. Other names pass through Util.myCheckName before
      // binding, as in shortestPath.
      cs.setString(2, (sbUndirBMTab == null? "": Util.myCheckName(sbUndirBMTab.toString())));
      cs.setString(3, (sbMapWorkTab == null? "": Util.myCheckName(sbMapWorkTab.toString())));
      cs.setString(4, (sbUndirAMTab == null? "": Util.myCheckName(sbUndirAMTab.toString())));
      cs.setString(5, szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("countTriangleCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Counts triangles without generating them, using 2 sub-partitions,
   * the session query DOP and the default tablespace.
   *
   * @param sbUndirWorkTab StringBuilder holding the work table name
   *   created by <code>countTrianglePrep</code>.
   * 
   * @return the total count of all triangles, e.g. (i,j,k) is one triangle
   *
   * @throws SQLException
   */
  @Override
  public long countTriangle(StringBuilder sbUndirWorkTab) throws SQLException
  {
    // The defaults are 2 sub-partitions, the session query DOP, a null tablespace and the option
    // string ",CREATE_UNDIRECTED=T,".
    return countTriangle(sbUndirWorkTab, 2, this.getSessionQueryDOP(), null, ",CREATE_UNDIRECTED=T,");
  }

  /**
   * Counts triangles without generating them.
   *
   * @param sbUndirWorkTab StringBuilder holding the work table name
   *   created by <code>countTrianglePrep</code>.
   * @param iNumSubPtns number of sub-partitions for the work table
   * @param iDOP degree of parallelism
   * @param szTBS tablespace name for the work table
   * @param  szOptions a String of name=value parameters, separated by comma.
   * 
   * @return the total count of all triangles, e.g. (i,j,k) is one triangle
   *
   * @throws SQLException
   */
  @Override
  public long countTriangle(StringBuilder sbUndirWorkTab, int iNumSubPtns, int iDOP, String szTBS, String szOptions) 
          throws SQLException
  {
    // This delegates to the connection-based overload on this graph's edge table. sbUndirWorkTab
    // should hold a name produced by countTrianglePrep.
    return countTriangle (m_oracle.getConnection(), this.getEdgeTabName(), sbUndirWorkTab, iNumSubPtns, iDOP, szTBS, szOptions);
  }

  static {
    // Read once when the class loads; later changes to the log level do not update this flag.
    ms_bDebug = ms_log.isDebugEnabled();
  }
  
 
  public static long countTriangle(Connection conn, String szEdgeTabName, 
		  StringBuilder sbUndirWorkTab,
		  int iNumSubPtns, int iDOP, String szTBS, String szOptions) throws SQLException
  {
    long lTriangles = 0;

    // Null, empty or whitespace-only names are rejected before any statement is prepared, so
    // nothing needs closing. The untrimmed text is what gets sent.
    if (sbUndirWorkTab == null || sbUndirWorkTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangle: sbUndirWorkTab must not be null or empty");
    }

    CallableStatement cs = null;
    try
    {      
      cs = conn.prepareCall("begin :1 := opg_apis.count_triangle(:2, :3, :4, :5, :6, :7); end;");
      cs.registerOutParameter(1, java.sql.Types.NUMERIC);
	  cs.setString(2, szEdgeTabName);
	  cs.setString(3, Util.myCheckName(sbUndirWorkTab.toString()));
	  cs.setInt(4, iNumSubPtns); 
	  cs.setInt(5, iDOP);	  
	  cs.setString(6, szTBS);
	  cs.setString(7, szOptions);

      cs.execute();

      lTriangles = cs.getLong(1);
      ms_log.debug("countTriangle: lTriangles", lTriangles);
          
    }
    catch (SQLException sqle)
    {
      ms_log.debug("countTriangle: ", sqle);
      // The exception is rethrown unchanged. The finally block closes quietly, so a failure while
      // closing cannot replace it.
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    return lTriangles;
  }
  
  @Override
  public long estimateTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, 
		  int iNumSubPtns, int iChunk, int iDOP, String szTBS, String szOptions) throws SQLException
  {
	  // This overload uses this graph's connection and edge table and delegates to the static
	  // form.
	  return estimateTriangleRenum(m_oracle.getConnection(), getEdgeTabName(), 
			  sbUndirBMTab, sbMapWorkTab, sbUndirAMTab, iNumSubPtns, iChunk, iDOP, szTBS, szOptions);
  }
  
  public static long estimateTriangleRenum(Connection conn, String szEdgeTabName, 
		  StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, 
		  int iNumSubPtns, int iChunk, int iDOP, String szTBS, String szOptions) throws SQLException
  {
    long lTriangles = 0;

    // All three table names are checked before the database is touched, so a bad argument never
    // starts the procedure.
    if (sbUndirBMTab == null || sbUndirBMTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbUndirBMTab must not be null or empty");
    }        
    
    if (sbMapWorkTab == null || sbMapWorkTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbMapWorkTab must not be null or empty");
    }     
    
    if (sbUndirAMTab == null || sbUndirAMTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbUndirAMTab must not be null or empty");
    }   

    CallableStatement cs = null;
    try
    {      
      cs = conn.prepareCall("begin :1 := opg_apis.estimate_triangle_renum(:2, :3, :4, :5, :6, :7, :8, :9, :10); end;");
      
      String szUndirBMTab = sbUndirBMTab.toString();
      String szMapWorkTab = sbMapWorkTab.toString();
      String szUndirAMTab = sbUndirAMTab.toString();

      cs.registerOutParameter(1, java.sql.Types.NUMERIC);
	  cs.setString(2, szEdgeTabName);
	  cs.setString(3, Util.myCheckName(szUndirBMTab));    
	  cs.setString(4, Util.myCheckName(szMapWorkTab));   
	  cs.setString(5, Util.myCheckName(szUndirAMTab));     
	  cs.setInt(6, iNumSubPtns);
	  cs.setInt(7, iChunk);
	  cs.setInt(8, iDOP);	  
	  cs.setString(9, szTBS);
	  // CREATE_UNDIRECTED=T is always sent ahead of the caller's options. A null szOptions is
	  // appended as the text "null".
	  cs.setString(10, ",CREATE_UNDIRECTED=T,"+szOptions);

      cs.execute();

      lTriangles = cs.getLong(1);
      // This argument is computed even when debug logging is off, so iNumSubPtns must be non-zero.
      // For example, 800 triangles with 4 sub-partitions logs 50 per chunk.
      ms_log.debug("countTriangleRenum: lTriangles for a chunk ", lTriangles/iNumSubPtns/iNumSubPtns);
      ms_log.debug("countTriangleRenum: estimated lTriangles for whole graph ", lTriangles);
          
    }
    catch (SQLException sqle)
    {
      ms_log.debug("countTriangleRenum: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    return lTriangles;
  }

  @Override
  public long countTriangleRenum(StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, 
		  int iNumSubPtns, int iDOP, String szTBS, String szOptions) throws SQLException
  {
	  return countTriangleRenum(m_oracle.getConnection(), getEdgeTabName(), 
			  sbUndirBMTab, sbMapWorkTab, sbUndirAMTab, iNumSubPtns, iDOP, szTBS, szOptions);
  }
  
  public static long countTriangleRenum(Connection conn, String szEdgeTabName, 
		  StringBuilder sbUndirBMTab, StringBuilder sbMapWorkTab, StringBuilder sbUndirAMTab, 
		  int iNumSubPtns, int iDOP, String szTBS, String szOptions) throws SQLException
  {
    long lTriangles = 0;

    if (sbUndirBMTab == null || sbUndirBMTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbUndirBMTab must not be null or empty");
    }        
    
    if (sbMapWorkTab == null || sbMapWorkTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbMapWorkTab must not be null or empty");
    }     
    
    if (sbUndirAMTab == null || sbUndirAMTab.toString().trim().length() <= 0)         
    {
      throw new IllegalArgumentException(
        "countTriangleRenum: sbUndirAMTab must not be null or empty");
    }   

    CallableStatement cs = null;
    try
    {      
      cs = conn.prepareCall("begin :1 := opg_apis.count_triangle_renum(:2, :3, :4, :5, :6, :7, :8, :9); end;");
	  cs.registerOutParameter(1, java.sql.Types.NUMERIC);
	  cs.setString(2, szEdgeTabName);
	  cs.setString(3, Util.myCheckName(sbUndirBMTab.toString()));   
	  cs.setString(4, Util.myCheckName(sbMapWorkTab.toString()));   
	  cs.setString(5, Util.myCheckName(sbUndirAMTab.toString()));     
	  cs.setInt(6, iNumSubPtns); 
	  cs.setInt(7, iDOP);	  
	  cs.setString(8, szTBS);
	  cs.setString(9, ",CREATE_UNDIRECTED=T,"+szOptions);

      cs.execute();

      lTriangles = cs.getLong(1);
      ms_log.debug("countTriangleRenum: lTriangles", lTriangles);
          
    }
    catch (SQLException sqle)
    {
      ms_log.debug("countTriangleRenum: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    return lTriangles;
  } 

  @Override
  public void pageRankPrep(StringBuilder sbNodePR, StringBuilder sbNodeNextPR, 
		  StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
		  String szOptions)
      throws SQLException
  {
    CallableStatement cs = null;
    try {
      
      cs = m_oracle.getConnection().prepareCall("begin opg_apis.pr_prep(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, getEdgeTabName());

      // A null builder is sent as an empty string rather than a SQL null.
      cs.setString(2, sbNodePR==null?"":sbNodePR.toString());
      cs.setString(3, sbNodeNextPR==null?"":sbNodeNextPR.toString());
      cs.setString(4, sbEdgeTabDeg==null?"":sbEdgeTabDeg.toString());
      cs.setString(5, sbDelta==null?"":sbDelta.toString());
      
      
      cs.setString(6, szOptions);

      // Registering the same indexes that were bound above makes parameters 2 to 5 IN OUT.
      cs.registerOutParameter(2, java.sql.Types.VARCHAR);
      cs.registerOutParameter(3, java.sql.Types.VARCHAR);
      cs.registerOutParameter(4, java.sql.Types.VARCHAR);
      cs.registerOutParameter(5, java.sql.Types.VARCHAR);
      cs.execute();
      
      String szNodePR = cs.getString(2);
      ms_log.debug("pageRankPrep: szNodePR ", szNodePR);
      // Each builder's contents are replaced by the name pr_prep returned, so all four builders
      // must be non-null here.
      sbNodePR.setLength(0); sbNodePR.append(szNodePR);
      
      String szNodeNextPR = cs.getString(3);
      ms_log.debug("pageRankPrep: szNodeNextPR ", szNodeNextPR);
      sbNodeNextPR.setLength(0); sbNodeNextPR.append(szNodeNextPR);
      
      String szEdgeTabDeg = cs.getString(4);
      ms_log.debug("pageRankPrep: szEdgeTabDeg ", szEdgeTabDeg);
      sbEdgeTabDeg.setLength(0); sbEdgeTabDeg.append(szEdgeTabDeg);   
      
      String szDelta = cs.getString(5);
      ms_log.debug("pageRankPrep: szDelta ", szDelta);
      sbDelta.setLength(0); sbDelta.append(szDelta);       

    }
    catch (SQLException sqle) {
      ms_log.debug("pageRankPrep: ", sqle);
      throw sqle;
    }

    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  @Override
  public void pageRankCleanup(StringBuilder sbNodePR, StringBuilder sbNodeNextPR, 
		  StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
		  String szOptions)
      throws SQLException
  {
    CallableStatement cs = null;
    try {
      
      cs = m_oracle.getConnection().prepareCall("begin opg_apis.pr_cleanup(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, getEdgeTabName());

      // Unlike pageRankPrep, non-null names are passed through Util.myCheckName before being sent.
      cs.setString(2, sbNodePR==null?"":Util.myCheckName(sbNodePR.toString()));
      cs.setString(3, sbNodeNextPR==null?"":Util.myCheckName(sbNodeNextPR.toString()));
      cs.setString(4, sbEdgeTabDeg==null?"":Util.myCheckName(sbEdgeTabDeg.toString()));
      cs.setString(5, sbDelta==null?"":Util.myCheckName(sbDelta.toString()));
      
      
      cs.setString(6, szOptions);

      cs.execute();

    }
    catch (SQLException sqle) {
      ms_log.debug("pageRankCleanup: ", sqle);
      throw sqle;
    }

    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  @Override
  public long pageRank(StringBuilder sbNodePR, StringBuilder sbNodeNextPR, 
		  StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                         float d, int iNumIterations, float convergence,
		  int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
	  return pageRank(m_oracle.getConnection(), getEdgeTabName(), sbNodePR, sbNodeNextPR, sbEdgeTabDeg, sbDelta,
			  d, iNumIterations, convergence, iDOP, szTBS, szOptions);
  }
  
  public static long pageRank(Connection conn, String szEdgeTabName, 
		  StringBuilder sbNodePR, StringBuilder sbNodeNextPR, 
		  StringBuilder sbEdgeTabDeg, StringBuilder sbDelta,
                         float d, int iNumIterations, float convergence,
		  int iDOP, String szTBS, String szOptions)
    throws SQLException
  {
    long lVertices = 0;
    // All four builders are checked before the call, so pageRank never runs with a partial set of
    // names.
    if (sbNodePR == null || sbNodePR.toString().trim().length() <= 0) {
      throw new IllegalArgumentException(
        "pageRank: sbNodePR must not be null or empty");
    }

    if (sbNodeNextPR == null || sbNodeNextPR.toString().trim().length()<=0) {
        throw new IllegalArgumentException(
          "pageRank: sbNodeNextPR must not be null or empty");
      }

    if (sbEdgeTabDeg == null || sbEdgeTabDeg.toString().trim().length()<=0) {
        throw new IllegalArgumentException(
          "pageRank: sbEdgeTabDeg must not be null or empty");
      }
    
    if (sbDelta == null || sbDelta.toString().trim().length()<=0) {
      throw new IllegalArgumentException(
        "pageRank: sbDelta must not be null or empty");
    }
    
    CallableStatement cs = null;
    try {
      cs = conn.prepareCall("begin opg_apis.pr(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11, :12); end;");
      cs.registerOutParameter(12, java.sql.Types.NUMERIC);
      cs.setString(1, szEdgeTabName);
      cs.setFloat(2, d);
      cs.setInt(3, iNumIterations);
      cs.setFloat(4, convergence);
      cs.setInt(5, iDOP);
      cs.setString(6, Util.myCheckName(sbNodePR.toString()));
      cs.setString(7, Util.myCheckName(sbNodeNextPR.toString()));
      cs.setString(8, Util.myCheckName(sbEdgeTabDeg.toString()));
      cs.setString(9, Util.myCheckName(sbDelta.toString()));
      
      cs.setString(10, szTBS);
      // REUSE_TAB=T and PDML=T always precede the caller's options. A null szOptions is appended
      // as the text "null".
      cs.setString(11, ",REUSE_TAB=T,PDML=T,"+szOptions);
      cs.execute();
      lVertices = cs.getLong(12);
      ms_log.debug("pageRank: lVertices", lVertices);
    }
    catch (SQLException sqle) {
      ms_log.debug("pageRank: ", sqle);
      throw sqle;
    }

    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
    return lVertices;
  }
  
  @Override
  public String toString()
  {
    ms_log.debug("toString: starts");

    // For example, "oraclepropertygraph with name g1".
    return this.getClass().getSimpleName().toLowerCase() +
           " with name " + getGraphName();
  }
  
  /**
   * Returns the index manager that manages all indices on this property graph,
   * creating it on first use.
   */
  @Override
  public OracleIndexManager getOracleIndexManager()
  {
	if (m_indexManager == null)
	{
		ms_log.debug("getOracleIndexManager: initialize Index manager");
		// Created once on first request and returned on every later call.
		m_indexManager = new RDBMSIndexManager(this);
	}
	return m_indexManager;
  }
  
  /**
   * Refresh the local index cache after the manipulation of any index objects
   * on the server using the local instance of OracleIndexManager.
   */
  public void refreshIndices(long lStartSCN, long lEndSCN)
  {
	ms_log.debug("refreshIndices: refresh indices cache before starting");
    // The local cache is refreshed before the SCN-range refresh. The cast holds because the only
    // assignment of m_indexManager creates an RDBMSIndexManager.
    getOracleIndexManager().refreshIndicesCache();  
    ms_log.debug("refreshIndices: executed");
    ((RDBMSIndexManager)getOracleIndexManager()).refreshIndices(lStartSCN, lEndSCN);
  }

  /**
   * Reports 1 until setSessionQueryDOP succeeds.
   */
  private int m_iSessionQueryDOP = 1;
  
  public void setSessionQueryDOP(int dop) throws SQLException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("setSessionQueryDOP: dop = " + dop);
    }
    
    // The field is updated only after the session call succeeds, so a failure leaves the previous
    // value.
    getOracle().setSessionQueryDOP(dop);
    
    m_iSessionQueryDOP = dop;
  }
  
  public int getSessionQueryDOP() {
    return m_iSessionQueryDOP;
  }
  
  public String getSessionID() throws SQLException {
    return m_oracle.getSessionID();
  }
  
  public int getEdgePartitionsNumber() throws SQLException {
	int i = getEdgePartitionsNumberInternal();
	// A table without partitions counts 0, which is raised to 1 so callers always get a positive
	// partition count.
	if (i <= 0) i = 1;
	return i;
  }
  
  private int getEdgePartitionsNumberInternal() throws SQLException {
    return getPartitionsNumber(getEdgeTabName().toUpperCase());
  }
  
  public int getVertexPartitionsNumber() throws SQLException {
	int i = getVertexPartitionsNumberInternal();
	if (i <= 0) i = 1;
	return i;
  }
  
  private int getVertexPartitionsNumberInternal() throws SQLException {
    return getPartitionsNumber(getVertexTabName().toUpperCase());  
  }
  
  protected static String stripSchema(String s) {
	if (s == null) return s;
	// Cuts at the first dot only: "A.B.C" gives "B.C". Null is returned as null.
	int idx = s.indexOf(".");
	if (idx < 0)
	  return s;
	else
	  return s.substring(idx + 1);
  }
  
  protected static String stripPrefix(String s, String prefix) {
	if (null == s || null == prefix)
	  return s;
	
	// Case-sensitive, and removes only one leading occurrence. A null string or prefix returns s
	// unchanged.
	if (s.startsWith(prefix))
	  return s.substring(prefix.length());
	else
	  return s;
  }
  
  /**
   * Synchronized because the lazily prepared statement is shared and rebound on every call. Only
   * the result set is closed here; the statement stays open for reuse.
   */
  protected synchronized int getPartitionsNumber(String szTabName) throws SQLException {
    int iPtnNum = -1;
    
    ms_log.debug("getPartitionsNumber: start");

    // Statement to count the partitions of a table
    if (m_psGetPtnNum == null)
    {
      ms_log.debug("getPartitionsNumber: prepareStatement ");
      m_psGetPtnNum =
          m_oracle.getConnection().prepareStatement("select count(1) from all_tab_partitions where " +
        							"table_owner=? " +
        							" and table_name=?");
    }

    ResultSet rs = null;
    try
    {
      ms_log.debug("getPartitionsNumber: table_owner ", getGraphOwner());
      String szOwner = getGraphOwner().toUpperCase();
      // Strip the quotes
      m_psGetPtnNum.setString(1, szOwner.substring(1, szOwner.length() - 1));
      // The prefix keeps the quotes and is upper-cased to match the upper-cased table name:
      // "\"ABC\".T1" becomes "T1". A name without that exact prefix is passed through unchanged.
      m_psGetPtnNum.setString(2,
               	stripPrefix(szTabName, (getGraphOwner() + ".").toUpperCase()));

      rs = m_psGetPtnNum.executeQuery();
      // count(1) always yields exactly one row, so the result of next() need not be checked.
      rs.next();

      iPtnNum = rs.getInt(1);

    }

    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);

    }

    return iPtnNum;
  }
  
  public synchronized Long getCurrentSCNUnsafe() throws SQLException {

    Long lSCN;
    ms_log.debug("getCurrentSCN: start");

    // The OPG_APIS check runs only while the statement is unprepared. Once prepared, later calls
    // reuse it without checking again.
    if (null == m_psGetSCN) {
      if (!m_oracle.isOpgAPIsLoaded())
      {
        throw new SQLException(
          "OPG_APIS not loaded in the database. " +
          "Please check the installation guide to load the necessary PL/SQL packages. " +
          "As SYSDBA, run @catopg.sql");
      }
      ms_log.debug("getCurrentSCN: prepareStatement for get scn through opg_apis");
      m_psGetSCN = m_oracle.getConnection().prepareStatement("select opg_apis.get_scn from dual");
    }

    ResultSet rs = null;
    try {
      rs = m_psGetSCN.executeQuery();
      rs.next();

      lSCN = rs.getLong(1);
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseResultSet(rs);
    }

    return lSCN;
  }
  /**
   * get the current SCN in the database for the owning user.
   * first query on database to get whichever scn is the highest,
   * then use this scn to flahsback query VT$ and GE$ to make sure the
   * access permission is valid. 
   * this is to make sure this function will not return a scn
   * that is of no use by the current owner for flashback query on VT$ and GE$, 
   * a.k.a, when you query current table, you will always query them at SCN no less than that the response of this function 
   * @return the current SCN
   * @throws SQLException
   */
  @Override
  public synchronized Long getCurrentSCN() throws SQLException
  {
    Long lSCN = 0l;
    ms_log.debug("getCurrentSCN: start");
    // The statement is prepared once, on first use, and reused by later calls; the synchronized
    // method keeps two threads from preparing or executing it at the same time.
    if (m_psGetSCN == null )
    {
      // The package check comes before prepareStatement so that a missing install is reported with
      // the installation hint rather than as a failure of the statement itself.
      if (! m_oracle.isOpgAPIsLoaded())
      {
        throw new SQLException("OPG_APIS not loaded in the database. Please check the installation guide to load the necessary PL/SQL packages. As SYSDBA, run @catopg.sql");
      } 
      ms_log.debug("getCurrentSCN: prepareStatement for get scn through opg_apis");
      // get the SCN through opg_apis
      m_psGetSCN = m_oracle.getConnection().prepareStatement("select opg_apis.get_scn from dual");
    }
    ResultSet rs = null;
    // retry a bounded number of times
    int iRetries = 0;
    boolean bHasTabDefChangedHappened = false;
    SQLException sqleSaved = null;
    // Attempts run while iRetries is 0 to 32 and it is incremented first, so there are 33 attempts
    // in all; with a 500 ms sleep after each ORA-01466, that is up to about 16.5 seconds of
    // waiting before giving up.
    while ( iRetries <=32)
    {
      iRetries++;
      try
      {
          // The SCN is read again on every attempt, so a retry tests a newer SCN, which can lie
          // past the table definition change that caused ORA-01466.
          rs =m_psGetSCN.executeQuery();
          rs.next();
          lSCN = rs.getLong(1);
          rs.close();
          rs = null;
          if (ms_log.isDebugEnabled())
          {
            ms_log.debug("getCurrentSCN: try out scn = " ,lSCN);
          }
          // flashback query get a trustable lSCN in the database
          CallableStatement cs = null;
          try
          {
            // Owner and graph name pass through dbms_assert.simple_sql_name before being
            // concatenated into the dynamic SQL, and the SCN is bound as a value. A null or blank
            // owner falls back to the session user. Each count reads at most one row (rownum<=1),
            // only to prove both tables can be read as of that SCN.
            cs = m_oracle.getConnection().prepareCall(
            "declare "+
            "vcCheckedOwner varchar2(140); "+
            "vcCheckedGN varchar2(140); "+
            "scn number;"+
            "begin " +
            "  vcCheckedOwner := ?; " +
            "  if (vcCheckedOwner is null or trim(vcCheckedOwner) is null) then "+
            "    vcCheckedOwner := sys.dbms_assert.simple_sql_name(sys_context('userenv', 'session_user')); "+
            "  else "+
            "     vcCheckedOwner := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(vcCheckedOwner))); "+
            "  end if; "+
            "  vcCheckedGN := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(?))); "+
            "  scn := ?; "+
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'VT$ as of scn '|| scn ||' where rownum<=1'; "+
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'GE$ as of scn '|| scn ||' where rownum<=1'; "+
            "end; ");
            String szOwner = getGraphOwner().toUpperCase();
            // Drops the first and last character of the upper-cased owner, e.g. "ABC" with its
            // quote characters becomes ABC. An owner shorter than two characters makes substring
            // throw StringIndexOutOfBoundsException.
            cs.setString(1, szOwner.substring( 1,szOwner.length()-1));
            cs.setString(2, getGraphName() );
            cs.setLong(3, lSCN);
            cs.execute();
            ms_log.debug("getCurrentSCN: flash back tested ok against VT$ and GE$");
            // An SCN is returned only after both the VT$ and GE$ flashback reads succeed at it.
            return lSCN;
          }
          catch(SQLException sqle)
          {
            ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$.");
            // ORA-01466: unable to read data - table definition has changed
            // ORA-01466 just happened, let it continue for some time
            if (sqle.getErrorCode() == Oracle.ORA_TAB_DEF_HAS_CHANGED)
            {
              // Only the first ORA-01466 is kept; later ones are not saved.
              if ( ! bHasTabDefChangedHappened )
              {
                bHasTabDefChangedHappened = true;
                sqleSaved = sqle;
              }
              ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$. Sleep and retry");
              try
              {
                Thread.currentThread();
                // sleep for 500 ms, and retry
                Thread.sleep(500);
              }
              catch( InterruptedException ie)
              {
                // Interruption only cuts the wait short and the retry goes on. Thread.sleep clears
                // the interrupted status when it throws, and it is not set again here.
                ms_log.debug("getCurrentSCN: hit InterruptedException. continue");
              }
            }
            else
              throw sqle;
          }
          finally
          {
            OracleElementIteratorImpl.quietlyCloseStmt(cs); 
          }
      }
      finally
      {
        // rs is set to null after a normal close, so this only closes it when a failure happened
        // between executeQuery and rs.close().
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
      }
    }// end while
    
    // The loop only ends without returning after every attempt hit ORA-01466, so the first
    // ORA-01466 saved is rethrown; the final return of lSCN is reached only if no attempt failed
    // that way.
    if ( bHasTabDefChangedHappened )
      throw sqleSaved;
    else
      return lSCN;
  }
  
  /**
   * Enables flashback to a specific SCN.
   * @param longSCN The SCN to which to flashback.
   * @throws SQLException if the specified SCN does not exist in the database.
   */
  @Override
  public synchronized void enableAtSCN(Long longSCN) throws SQLException
  {
    ms_log.debug("enableAtSCN: start");
    // Null is rejected before any database call is made.
    if ( longSCN == null )
    {
      throw new IllegalArgumentException("enableAtSCN: longSCN MUST not be null");
    }
    ms_log.debug("enableAtSCN: prepareStatement for enable at scn");
    CallableStatement cs = null;

    // enable flashback
    String s = "begin dbms_flashback.enable_at_system_change_number(:1);" +" end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s + "  bv1 = " + longSCN.toString());
    }
    try
    {
      // dbms_flashback.enable_at_system_change_number puts the whole session into flashback mode:
      // later queries on this connection see data as of that SCN until disable() is called.
      cs = getOracle().getConnection().prepareCall(
              "begin dbms_flashback.enable_at_system_change_number(:1);" +
              " end;");
      // The SCN is bound as a string and converted to a number by the database.
      cs.setString(1, longSCN.toString());
      cs.execute();
    }
    finally
    {
      if (cs != null)
        cs.close();
    }
  }
  /**
   * Disables flashback
   * @throws SQLException
   */
  @Override
  public synchronized void disable() throws SQLException
  {
    // Ends the session flashback mode started by enableAtSCN.
    ms_log.debug("disable: start");
    ms_log.debug("disable: prepareStatement for disable");
    CallableStatement cs = null;

    // disable flashback
    String s = "begin dbms_flashback.disable;" +" end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s);
    }
    try
    {
      cs = getOracle().getConnection().prepareCall(
              "begin dbms_flashback.disable;" +
              " end;");
      cs.execute();
    }
    finally
    {
      if (cs != null)
        cs.close();
    }
  }
 /**
  * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
  * The changes are reported ordered by vertex ID and then by increasing SCN.
  * This method uses the same DOP as getSessionQueryDOP(), and it does not filter out removed inserts.
  * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
  * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
  * @return Returns an iterator to changes sorted by vertex ID and SCN.
  * @throws SQLException
  */
  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN)
          throws SQLException
  {
    // Uses the session DOP, does not filter removed inserts, and applies no key filter.
    return getVertexChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * This method does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP)
          throws SQLException
  {
    return getVertexChanges(longStartSCN, longEndSCN, iQueryDOP, false);
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed vertices that were immediately inserted afterwards.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  @Override
  public Iterator<VertexChange> 
    getVertexChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts)
  throws SQLException
  {
    // Null keys mean changes for all vertices are returned.
    return getVertexChanges( longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts, (String[])null);
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed vertices that were immediately inserted afterwards.
   * @param keys An optional array of vertex keys to return changes for.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts, String[] keys)
          throws SQLException
  {
    Iterator<VertexChange> itChanges = null;
    if ( iQueryDOP < 0 )
    {
      throw new IllegalArgumentException("getVertexChanges: iQueryDOP must not be negative");
    }
    if ( ms_log.isDebugEnabled() )
    {
      ms_log.debug("getVertexChanges: start: longStartSCN " + longStartSCN + ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    PreparedStatement psGetVertexChanges = null;
    ResultSet rs = null;
    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");
      if ( iQueryDOP != 0 )
      {
        sbQuery.append("(").append(iQueryDOP).append(")");
      }
      // Each of the four branches covers one combination of present bounds. A null bound becomes
      // minvalue or maxvalue and takes no placeholder, so the key placeholders start at index 3,
      // 2, 2 or 1 respectively. Keep the SQL text and the setters in step.
      if ( (longStartSCN != null) && (longEndSCN != null) )
      {
        // use the versions construct
        
        // If versions_operation is 'I' or 'U', and versions_endscn is null, 
        // then this new version is created by said versions_operation (Inserted or Updated) 
        //     and is the current version of this vertex.
        // If versions_operation is 'I' or 'U', and versions_endscn is not null, 
        // then this new version is created by said versions_operation (Inserted or Updated)
        //     and is not the current version of this vertex. The next versions_operation 
        //     (in the order of increasing versions_startscn) of the same vertex is most likely 
        //     to be a Delete ('D') and the versions_endscn of this version equals to 
        //     the versions_starttimestamp of the Delete ('D') version.
        // If versions_operation is 'D', then this new version is created by Deleting 
        //     the previous I or U operations and is not the current version of this vertex. 
        //     The versions_startscn (and versions_starttimestamp) equals the previous 
        //     versions_endscn (and versions_endtimestamp) of the Insert or Update version.
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from ").
          append(getVertexTabName()).append(" versions between scn ? and ? ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        // An empty keys array behaves like null, meaning no key filter. The subquery keeps every
        // VID that has any row whose K is in keys, so all changes of such a vertex are returned,
        // not only the rows with those keys. For example, two keys give "K in ( ? , ? )".
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        // This branch orders only by vid and versions_startscn; the other three branches also
        // order by versions_operation.
        sbQuery.append(" order by vid, versions_startscn nulls first ");
        
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());        
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());
        psGetVertexChanges.setLong(1, longStartSCN);
        psGetVertexChanges.setLong(2, longEndSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+3, keys[i]);
          }
        }
      }
      else if ( longStartSCN != null )
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid,vl from "). 
          append(getVertexTabName()).append(" versions between scn ? and maxvalue ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        psGetVertexChanges.setLong(1, longStartSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+2, keys[i]);
          }
        }
      }
      else if ( longEndSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from "). 
          append(getVertexTabName()).append(" versions between scn minvalue and ? ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");
        
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        psGetVertexChanges.setLong(1, longEndSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+2, keys[i]);
          }
        }
      }
      else
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from "). 
          append(getVertexTabName()).append(" versions between scn minvalue and maxvalue ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first , versions_operation");
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+1, keys[i]);
          }
        }
      }
      rs = psGetVertexChanges.executeQuery();
      // The fetch size is set after execution, so it applies to the rows fetched from then on. The
      // result set is handed to the iterator and is not closed here.
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new VertexChangeIteratorImpl(rs, getTreatTimestampTzAsStr());
    }
    catch( SQLException ex)
    {
      OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs);
      // ORA-30052 means the start SCN is out of range, and ORA-08181 means the end SCN is not a
      // valid SCN; both are rethrown to the caller.
      if ( ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getVertexChanges: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == Oracle.ORA_INVALID_SCN )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getVertexChanges: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }
  
  /**
   * Returns " HASH_AJ " only when a comma-separated item of the options starts with HASH_AJ=T,
   * ignoring case. A comma is prepended so that the first item can match too. For example,
   * "x=1,hash_aj=t" matches, but "x=1, hash_aj=t" does not, because the space follows the comma.
   * Null gives an empty hint.
   */
  private String parseHintForRemovedElementsStmt( String s )
  {
    if ( s == null )
      return "";
    // other hints ignored for now
    else if  ( ("," + s.trim()).toUpperCase().indexOf(",HASH_AJ=T")>=0 )  // got hash_aj
      return " HASH_AJ ";
    else // not found
      return "";
  }
  /**
   * Returns an iterator to return IDs of removed edges between two SCNs, longStartSCN and longEndSCN (both inclusive).
   * The IDs are reported in increasing order.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param szOptions Optional. Pass in the string "HASH_AJ=T" to force the hash anti-join.
   * @return Returns an iterator to IDs sorted in increasing order.
   * @throws SQLException
   */
  @Override
  public Iterator<Long> getRemovedEdges( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions )
    throws SQLException
  {
    Iterator<Long> itChanges = null;
    ResultSet rs = null;
    try
    {
      // Edges are tracked by the eid column of the edge table; the iterator takes ownership of the
      // result set.
      rs = getRemovedElements( longStartSCN, longEndSCN, iQueryDOP, szOptions, getEdgeTabName(), "eid");
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new OrderedEdgeIdIteratorImpl(rs);
    }
    catch( SQLException ex)
    {
      if ( ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedEdges: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == Oracle.ORA_INVALID_SCN )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedEdges: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }  
  /**
   * Returns an iterator to return IDs of removed vertices between two SCNs, longStartSCN and longEndSCN (both inclusive).
   * The IDs are reported in increasing order.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param szOptions Optional. Pass in the string "HASH_AJ=T" to force the hash anti-join.
   * @return Returns an iterator to IDs sorted in increasing order.
   * @throws SQLException
   */
  @Override
  public Iterator<Long> getRemovedVertices( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions )
    throws SQLException
  {
    Iterator<Long> itChanges = null;
    ResultSet rs = null;
    try
    {
      // Vertices are tracked by the vid column of the vertex table.
      rs = getRemovedElements( longStartSCN, longEndSCN, iQueryDOP, szOptions, getVertexTabName(), "vid");
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new OrderedVertexIdIteratorImpl(rs);
    }
    catch( SQLException ex)
    {
      OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
      if ( ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedVertices: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == Oracle.ORA_INVALID_SCN )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedVertices: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }  
  // szCol must be "vid" or "eid"
  // optimizer SQL transformation by default
  // use HASH_AJ to force hash 
  protected ResultSet getRemovedElements( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions, String szTabName, String szCol )
    throws SQLException
  {
    if ( iQueryDOP < 0 )
    {
      throw new IllegalArgumentException("getRemovedElements: iQueryDOP must not be negative");
    }
    if ( szTabName == null )
    {
      throw new IllegalArgumentException("getRemovedElements: szTabName must not be null");
    }
    if ( ms_log.isDebugEnabled() )
    {
      ms_log.debug("getRemovedElements: start: longStartSCN " + longStartSCN + ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      StringBuilder sbQuery = new StringBuilder("select /*+ parallel");
      if ( iQueryDOP != 0 )
      {
        sbQuery.append("(").append(iQueryDOP).append(")");
      }
      // The end SCN is bound twice: once as the upper limit of the versions range and once for the
      // AS OF check of whether the id still exists at that SCN.
      if ( (longStartSCN != null) && (longEndSCN != null) )
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol). 
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn ? and ? ").
              append(" where versions_operation = 'D') diff ").
              append(" where not exists ( ").
              append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
              append(" */ 1 from ").append(szTabName).append("    as of scn ? ").
              append("    where diff.").append(szCol).append("=").append(szCol).append(" ").
              append(" ) ").
              append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());        
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
        ps.setLong(1, longStartSCN);
        ps.setLong(2, longEndSCN);
        ps.setLong(3, longEndSCN);
      }
      else if ( longStartSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol). 
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn ? and maxvalue ").
              append(" where versions_operation = 'D') diff ").
              append(" where not exists ( ").
              append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
              append(" */ 1 from ").append(szTabName).append("    where diff.")
              .append(szCol).append("=").append(szCol).append(" ").
              append(" ) ").
              append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        ps.setLong(1, longStartSCN);
      }
      else if ( longEndSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol).
          append(" from (" +
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn minvalue and ? ").
              append(" where versions_operation = 'D') diff ").
          append(" where not exists ( ").
          append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
          append(" */ 1 from ").append(szTabName).append("    as of scn ? ").
          append("    where diff.").append(szCol).append("=").append(szCol).append(" ").
          append(" ) ").
          append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        // The first placeholder is the versions upper limit and the second is the AS OF SCN; both
        // take the end SCN.
        ps.setLong(1, longEndSCN);
        ps.setLong(2, longEndSCN);
      }
      else
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol).
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn minvalue and maxvalue ").
              append(" where versions_operation = 'D') diff ").
          append(" where not exists ( ").
          append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
          append(" */ 1 from ").append(szTabName).append("    where diff.")
          .append(szCol).append("=").append(szCol).append(" ").
          append(" ) ").
          append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        // Both limits are minvalue and maxvalue and the check uses the current table, so there is
        // nothing to bind.
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
      }
      rs = ps.executeQuery();      
    }
    catch( SQLException ex)
    {
      if ( ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedElements: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == Oracle.ORA_INVALID_SCN )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedElements: specified number is not a valid SCN ");
        throw ex;
      }
      else
        throw ex;
    }
    return rs;
  }  
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * This method uses the same DOP as getSessionQueryDOP(), and it does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN,
          Long longEndSCN)
          throws SQLException
  {
    // Uses the session DOP and does not filter removed inserts.
    return getEdgeChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * This method does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP)
          throws SQLException
  {
    return getEdgeChanges(longStartSCN, longEndSCN, iQueryDOP,  false);
  }
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed edges that were immediately inserted afterwards.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges( Long longStartSCN, Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts) throws SQLException
  {
    // Null keys mean no key filter is applied.
    return getEdgeChanges( longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts, (String[])null);
  }

  /**
   * Returns every version of edge rows that changed between the two SCNs. A null bound becomes
   * minvalue or maxvalue, so null/null scans all retained history. A DOP of 0 still emits a
   * parallel hint, just without a degree.
   */
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP, 
                                             boolean bFilterOutRemovedInserts, String[] keys)
  throws SQLException
  {
    Iterator<EdgeChange> itChanges = null;


    if (iQueryDOP < 0)
      throw new IllegalArgumentException("getEdgeChanges: iQueryDOP must not be negative");

    if(ms_log.isDebugEnabled())
      ms_log.debug("getEdgeChanges: start: longStartSCN " + longStartSCN +
                   ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);

    PreparedStatement psGetEdgeChanges = null;
    ResultSet rs = null;

    try
    {

      try
      {
        StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");

        if (iQueryDOP != 0)
          sbQuery.append("(").append(iQueryDOP).append(")");

        // The four branches differ only in the versions bounds. That changes how many SCN
        // placeholders come before the key placeholders, so each branch starts binding keys at a
        // different index.
        if (longStartSCN != null && longEndSCN != null)
        {
          // In a versions query, rows that did not change inside the range have a null
          // versions_operation, so this keeps only changes. With bFilterOutRemovedInserts, insert
          // or update versions that later ended inside the range are dropped.
          sbQuery.append(" */")
            .append(" eid, k, t, v, vn, " + processVT("vt") + 
                    ", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID from ")
            .append(getEdgeTabName())
            .append(" versions between scn ? and ? ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts?
                    " and (not (versions_operation in('I','U') and versions_endscn is not null))":"");

          if(keys!=null && keys.length>0)
          {
            // This keeps all rows of any edge that has at least one of the given keys, not only
            // the matching key rows. It emits one placeholder per key; for example, 3 keys give "
            // ?  ,  ?  ,  ? ".
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for(int i = 0; i < keys.length; i++)
            {
              sbQuery.append(" ? ");
              if(i < keys.length - 1)
                sbQuery.append(" , ");
            }
            sbQuery.append(" ) ) ) ");
          }
          // changes grouped by id, then ordered by version start
          sbQuery.append(" order by eid, versions_startscn nulls first ");

          ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());

          psGetEdgeChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());
          psGetEdgeChanges.setLong(1, longStartSCN);
          psGetEdgeChanges.setLong(2, longEndSCN);
          
          if(keys!=null && keys.length>0)
          {
            for(int i=0;i<keys.length;i++)
            {
              // Both SCNs take binds 1 and 2, so keys start at 3. For example, keys {"a","b"} bind
              // at 3 and 4.
              psGetEdgeChanges.setString(i+3, keys[i]);
            }
          }
        }
        else if (longStartSCN != null)
        {
          sbQuery.append(" */")
            .append(" eid, k, t, v, vn, " + processVT("vt") + 
                    ", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID from ")
            .append(getEdgeTabName())
            .append(" versions between scn ? and maxvalue ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts?
                    " and (not (versions_operation in('I','U') and versions_endscn is not null))":"");

          if(keys!=null && keys.length>0)
          {
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for(int i = 0; i < keys.length; i++)
            {
              sbQuery.append(" ? ");
              if(i < keys.length - 1)
                sbQuery.append(" , ");
            }
            sbQuery.append(" ) ) ) ");
          }
          sbQuery.append(" order by eid, versions_startscn nulls first, versions_operation ");

          ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());

          psGetEdgeChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

          psGetEdgeChanges.setLong(1, longStartSCN);
          
          if(keys!=null && keys.length>0)
          {
            for(int i=0;i<keys.length;i++)
            {
              // Only the start SCN is bound here, so keys start at 2.
              psGetEdgeChanges.setString(i+2, keys[i]);
            }
          }

        }
        else if (longEndSCN != null)
        {
          sbQuery.append(" */")
            .append(" eid, k, t, v, vn, " + processVT("vt") + 
                    ", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID from ")
            .append(getEdgeTabName())
            .append(" versions between scn minvalue and ? ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts?
                    " and (not (versions_operation in('I','U') and versions_endscn is not null))":"");

          if(keys!=null && keys.length>0)
          {
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for(int i = 0; i < keys.length; i++)
            {
              sbQuery.append(" ? ");
              if(i < keys.length - 1)
                sbQuery.append(" , ");
            }
            sbQuery.append(" ) ) ) ");
          }
          sbQuery.append(" order by eid, versions_startscn nulls first, versions_operation ");
          ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());

          psGetEdgeChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());

          psGetEdgeChanges.setLong(1, longEndSCN);
          
          if(keys!=null && keys.length>0)
          {
            for(int i=0;i<keys.length;i++)
            {
              // Only the end SCN is bound here, so keys start at 2.
              psGetEdgeChanges.setString(i+2, keys[i]);
            }
          }
        }
        else
        {
          sbQuery.append(" */")
            .append(" eid, k, t, v, vn, " + processVT("vt") + 
                    ", versions_operation vo, ")
            .append(" versions_startscn, versions_endscn, versions_xid, EL, SVID, DVID from ")
            .append(getEdgeTabName())
            .append(" versions between scn minvalue and maxvalue ")
            .append(" where versions_operation is not null")
            .append(bFilterOutRemovedInserts?
                    " and (not (versions_operation in('I','U') and versions_endscn is not null))":"");

          if(keys!=null && keys.length>0)
          {
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for(int i = 0; i < keys.length; i++)
            {
              sbQuery.append(" ? ");
              if(i < keys.length - 1)
                sbQuery.append(" , ");
            }
            sbQuery.append(" ) ) ) ");
          }

          sbQuery.append(" order by eid, versions_startscn nulls first , versions_operation");

          ms_log.debug("getEdgeChanges: query stmt ", sbQuery.toString());

          psGetEdgeChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());
          if(keys!=null && keys.length>0)
          {
            for(int i=0;i<keys.length;i++)
            {
              // No SCN is bound, so keys start at 1.
              psGetEdgeChanges.setString(i+1, keys[i]);
            }
          }
        }

        // The result set and statement stay open because the returned iterator reads from them as
        // it is consumed.
        rs = psGetEdgeChanges.executeQuery();
        // The fetch size is set after execution and applies to the fetches the iterator performs.
        rs.setFetchSize(getQueryFetchSize());
        itChanges = new EdgeChangeIteratorImpl(rs, getTreatTimestampTzAsStr());
      }
      catch (SQLException ex)
      {
        // These two errors come from SCN bounds the database cannot serve. They are logged
        // separately and passed on to the caller.
        if (ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT)
        {
          ms_log.debug("getEdgeChanges: invalid lower limit snapshot");
          throw ex;
        }

        if (ex.getErrorCode() == Oracle.ORA_INVALID_SCN)
        {
          ms_log.debug("getEdgeChanges: specified number is not a valid SCN ");
          throw ex;
        }
      }

      return itChanges;
    }
    catch (Throwable e)
    {
      throw e;
    }
  }

  @Override
  public boolean doesVertexExistAt(String szVertexID, Long longEndSCN) throws SQLException
  {
    return doesVertexExistAt(szVertexID, longEndSCN, getSessionQueryDOP());
  }
  
  @Override
  public boolean doesVertexExistAt(String szVertexID, Long longEndSCN, int iQueryDOP) throws SQLException
  {
    // Stays false unless the query returns a row.
    boolean bElementExist = false;

    if (iQueryDOP < 0)
      throw new IllegalArgumentException("doesVertexExistAt: iQueryDOP must not be negative");

    if (szVertexID == null)
      throw new IllegalArgumentException("doesVertexExistAt: szVertexID must not be null");

    if(ms_log.isDebugEnabled())
      ms_log.debug("doesVertexExistAt: start: szVertexID " + szVertexID + 
                   " , longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");

      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      // With an SCN, existence is checked against the table as of that SCN. Without one, it is
      // checked against the current rows.
      if (longEndSCN != null)
      {
        // The rownum limit stops the scan at the first match; existence needs only one row.
        sbQuery.append(" */").append(" 1 from (select 1 from ").append(getVertexTabName())
          .append(" as of scn ? ").append(" where vid=? ) where rownum <= 1");

        ms_log.debug("doesVertexExistAt: query stmt ", sbQuery.toString());

        stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        stmt.setLong(1, longEndSCN);
        stmt.setString(2, szVertexID);
      }
      else // no SCN given: check the current state
      {
        sbQuery.append(" */").append(" 1 from (select 1 from ")
          .append(getVertexTabName()).append(" where vid=? ) where rownum <= 1");

        ms_log.debug("doesVertexExistAt: query stmt ", sbQuery.toString());

        stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        stmt.setString(1, szVertexID);
      }
      rs = stmt.executeQuery();

      if (rs.next())
      {
        bElementExist = true;
      }
      else
      {
        bElementExist = false;
      }
    }
    catch (SQLException ex)
    {
      // Every SQLException is rethrown. The two known SCN errors only get an extra debug line.
      if (ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT)
      {
        ms_log.debug("getVertexChanges: invalid lower limit snapshot");
        throw ex;
      }

      if (ex.getErrorCode() == Oracle.ORA_INVALID_SCN)
      {
        ms_log.debug("getVertexChanges: specified number is not a valid SCN ");
        throw ex;
      }

      throw ex;
    }
    finally
    {
      // Runs on success and on failure, so the statement never outlives this call.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return bElementExist;
  }

  @Override
  public boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN) throws SQLException
  {
    return doesEdgeExistAt(szEdgeID, longEndSCN, getSessionQueryDOP());
  }
  
  @Override
  public boolean doesEdgeExistAt(String szEdgeID, Long longEndSCN, int iQueryDOP) throws SQLException
  {
    boolean bElementExist = false;

    if (iQueryDOP < 0)
      throw new IllegalArgumentException("doesEdgeExistAt: iQueryDOP must not be negative");

    if (szEdgeID == null)
      throw new IllegalArgumentException("doesEdgeExistAt: szEdgeID must not be null");


    if(ms_log.isDebugEnabled())
      ms_log.debug("doesEdgeExistAt: start: szEdgeID " + szEdgeID + 
                   " , longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);

    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");

      if (iQueryDOP != 0)
        sbQuery.append("(").append(iQueryDOP).append(")");

      if (longEndSCN != null)
      {
        sbQuery.append(" */").append(" 1 from (select 1 from ").append(getEdgeTabName())
          .append(" as of scn ? ").append(" where eid=? ) where rownum <= 1");

        ms_log.debug("doesEdgeExistAt: query stmt ", sbQuery.toString());

        stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        stmt.setLong(1, longEndSCN);
        stmt.setString(2, szEdgeID);
      }
      else // no SCN given: check the current state
      {
        sbQuery.append(" */").append(" 1 from (select 1 from ")
          .append(getEdgeTabName()).append(" where eid=? ) where rownum <= 1");

        ms_log.debug("doesEdgeExistAt: query stmt ", sbQuery.toString());

        stmt = m_oracle.getConnection().prepareStatement(sbQuery.toString());

        stmt.setString(1, szEdgeID);
      }
      rs = stmt.executeQuery();

      if (rs.next())
      {
        bElementExist = true;
      }
      else
      {
        bElementExist = false;
      }
    }
    catch (SQLException ex)
    {
      if (ex.getErrorCode() == Oracle.ORA_INVALID_LOWER_LIMIT_SNAPSHOT)
      {
        ms_log.debug("getEdgeChanges: invalid lower limit snapshot");
        throw ex;
      }

      if (ex.getErrorCode() == Oracle.ORA_INVALID_SCN)
      {
        ms_log.debug("getEdgeChanges: specified number is not a valid SCN ");
        throw ex;
      }

      throw ex;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, stmt);
    }

    return bElementExist;
  }

  /**
   * Analyzes a graph in the database by computing statistics on the vertex and edge
   * tables.
   * 
   * @param estimatePercent percentage of rows to estimate, passed on to mdsys.opg_apis.analyze_pg.
   * @param methodOpt method_opt value as accepted by DBMS_STATS.GATHER_TABLE_STATS.
   */
  public void analyze(float estimatePercent, String methodOpt) throws SQLException {
    // Uses the session DOP as the degree for the statistics gathering.
    analyze(estimatePercent, methodOpt, getSessionQueryDOP());
  }

  /**
   * Estimate percent and method_opt are not passed here, so the procedure's own defaults apply.
   */
  public void analyze(int dop) throws SQLException {
    OraclePreparedStatement analyzeStmt = null;
    try
    {
      analyzeStmt =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.analyze_pg(?,cascade=>true,"+
                      "no_invalidate=>false, degree=>?); end;");

      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setInt(2, dop);
      analyzeStmt.execute();
    }
    finally
    {
      if (analyzeStmt != null)
        analyzeStmt.close();
    }

    ms_log.debug("analyze: done");
  }


  /**
   * Same as analyze(int) but with options=>'GATHER AUTO', leaving the choice of what to gather to
   * the statistics package.
   */
  public void analyzeAuto(int dop) throws SQLException {
    OraclePreparedStatement analyzeStmt = null;
    try
    {
      analyzeStmt =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.analyze_pg(?,cascade=>true,"+
                      "no_invalidate=>false, degree=>?, options=>'GATHER AUTO'); end;");

      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setInt(2, dop);
      analyzeStmt.execute();
    }
    finally
    {
      if (analyzeStmt != null)
        analyzeStmt.close();
    }

    ms_log.debug("analyze: done");
  }

  public void analyze(float estimatePercent, String methodOpt, int dop) throws SQLException {
    OraclePreparedStatement analyzeStmt = null;
    try
    {
      // Positional arguments (graph name, estimate percent, method_opt) must come before the named
      // ones. The bind order 1 to 4 follows that layout.
      analyzeStmt =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.analyze_pg(?,?,?,cascade=>true,"+
                      "no_invalidate=>false, degree=>?); end;");
      
      analyzeStmt.setString(1, getGraphName());
      analyzeStmt.setFloat(2, estimatePercent);
      analyzeStmt.setString(3, methodOpt);
      analyzeStmt.setInt(4, dop);
      analyzeStmt.execute();
    }
    finally
    {
      if (analyzeStmt != null)
        analyzeStmt.close();
    }
    
    ms_log.debug("analyze: done");
  }

  /**
   * Create stats table to export graph fact table (vertex/edge) statistics
   *
   * @param statTableName name of the stats table to be created
   */
  public void createStatTable(String statTableName) throws SQLException {
    OraclePreparedStatement ops = null;
    try
    {
      ops =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.create_stat_table(?); end;");
      ops.setString(1, statTableName);
      ops.execute();
    }
    finally
    {
      if (ops != null)
        ops.close();
    }
    ms_log.debug("createStatTable: done");
  }

  /**
   * Export graph vertex table statistics.
   *
   * @param statTableName stat table that will host vertex table statistics
   * @param statid stat id value for the vertex table statid column
   */
  public void expVertexStat(String statTableName, String statid) throws SQLException {
    OraclePreparedStatement ops = null;
    try
    {
      ops =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.exp_vertex_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally
    {
      if (ops != null)
        ops.close();
    }
    ms_log.debug("expVertexStat: done");
  }

  /**
   * Export graph edge table statistics.
   *
   * @param statTableName stat table that will host edge table statistics
   * @param statid stat id value for the edge table statid column
   */
  public void expEdgeStat(String statTableName, String statid) throws SQLException {
    OraclePreparedStatement ops = null;
    try
    {
      ops =
        (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.exp_edge_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally
    {
      if (ops != null)
        ops.close();
    }
    ms_log.debug("expEdgeStat: done");
  }

  /**
   * Import graph vertex table statistics earlier exported with expVertexStat.
   *
   * @param statTableName stat table that hosts previously exported vertex table statistics
   * @param statid stat id value used in the corresponding expVertexStat call
   */
  public void impVertexStat(String statTableName, String statid) throws SQLException {
    OraclePreparedStatement ops = null;
    try
    {
      ops = (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.imp_vertex_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally
    {
      if (ops != null)
        ops.close();
    }
    ms_log.debug("impVertexStat: done");
  }

  /**
   * Import graph edge table statistics earlier exported with expEdgeStat.
   *
   * @param statTableName stat table that hosts previously exported edge table statistics
   * @param statid stat id value used in the corresponding expEdgeStat call
   */
  public void impEdgeStat(String statTableName, String statid) throws SQLException {
    OraclePreparedStatement ops = null;
    try
    {
      ops = (OraclePreparedStatement)m_oracle.getConnection().
          prepareCall("begin mdsys.opg_apis.imp_edge_tab_stats(?,?,?); end;");
      ops.setString(1, getGraphName());
      ops.setString(2, statTableName);
      ops.setString(3, statid);
      ops.execute();
    }
    finally
    {
      if (ops != null)
        ops.close();
    }

    ms_log.debug("impEdgeStat: done");
  }

  /**
   * Sort order for getTopK.
   */
  public static enum Sort
  {
    ASC, DESC;
  }

  /**
   * Convenience method to fetch the top-K values ordered by set column.
   *
   * @param sbTabName Name of table (or view).
   * @param iColIdx Column index starting with 1.
   * @param sort Sort order.
   * @param k Number of rows to fetch.
   * @see #printResultSet(java.sql.ResultSet, java.io.PrintStream)
   */
  public ResultSet getTopK(StringBuilder sbTabName, int iColIdx, Sort sort, int k)
  throws SQLException
  {
    // Runs on this graph's connection with the session DOP.
    return getTopK(m_oracle.getConnection(), sbTabName, iColIdx, sort, k, getSessionQueryDOP());
  }

  /**
   * Convenience method to fetch the top-K values ordered by set column.
   *
   * @param sbTabName Name of table (or view).
   * @param iColIdx Column index starting with 1.
   * @param sort Sort order.
   * @param k Number of rows to fetch.
   * @param iDOP Degree of parallelism.
   * @see #printResultSet(java.sql.ResultSet, java.io.PrintStream)
   */
  public ResultSet getTopK(StringBuilder sbTabName, int iColIdx, Sort sort, int k, int iDOP)
  throws SQLException
  {
    return getTopK(m_oracle.getConnection(), sbTabName, iColIdx, sort, k, iDOP);
  }

  /**
   * Convenience method to fetch the top-K values ordered by set column.
   *
   * @param conn Connection.
   * @param sbTabName Name of table (or view).
   * @param iColIdx Column index starting with 1.
   * @param sort Sort order.
   * @param k Number of rows to fetch.
   * @param iDOP Degree of parallelism.
   * @see #printResultSet(java.sql.ResultSet, java.io.PrintStream)
   */
  public static ResultSet getTopK(final Connection conn, StringBuilder sbTabName,
                                  int iColIdx, Sort sort, int k, int iDOP)
  throws SQLException
  {
    // The caller owns the returned result set. The statement it came from is not closed here.
    PreparedStatement ps = null;

    if (conn == null)
      throw new IllegalArgumentException("getTopK: conn must not be null");
    if (sbTabName == null)
      throw new IllegalArgumentException("getTopK: sbTabName must not be null");
    if (iColIdx <= 0)
      throw new IllegalArgumentException("getTopK: iColIdx must not be zero or negative");
    if (k <= 0)
      throw new IllegalArgumentException("getTopK: k must not be zero or negative");
    if (iDOP < 0)
      throw new IllegalArgumentException("getTopK: iDOP must not be negative");

    ResultSet rs = null;

    ms_log.debug("getTopK: start ");
      
    StringBuilder sbPQ = new StringBuilder().append(" /*+ parallel");

    if (iDOP != 0)
      sbPQ.append("(").append(iDOP).append(")");
      
    sbPQ.append(" */ ");
      
    // order in an inner query first, then limit on the computed row number
    if (sort == Sort.ASC)
    {
      // rownum is assigned before ORDER BY in the same query block. So the sort sits in the
      // innermost query, numbering in the middle one, and the limit in the outer one. The column
      // is an ORDER BY ordinal appended as a literal, since a bound value there would sort by a
      // constant.
      ps = conn.prepareStatement("select " + sbPQ.toString() + " * from ( select t.*, rownum as row_count " +
                                 "from (select * from " +
                                 Util.enquoteTableName(conn, sbTabName.toString()) + " order by " + iColIdx + " asc) t ) " +
                                 "where row_count <=? ");
    }
    else
    {
      // Reached for DESC and also when sort is null.
      ps = conn.prepareStatement("select " + sbPQ.toString() + " * from ( select t.*, rownum as row_count " +
                                 "from (select * from " +
                                 Util.enquoteTableName(conn, sbTabName.toString()) + " order by " + iColIdx + " desc) t ) " +
                                 "where row_count <=? ");
    }

    ps.setInt(1, k);
    rs = ps.executeQuery();

    // Each row carries an extra row_count column, numbered 1..k in sort order. Fewer than k rows
    // come back when the table is smaller.
    return rs;
  }

  /**
   * Convenience method to print result set to print stream.
   */
  public static void printResultSet(ResultSet rs, PrintStream ps) throws SQLException
  {                                
    if (rs == null)
      throw new IllegalArgumentException("printResultSet: rs must not be null");
    if (ps == null)
      throw new IllegalArgumentException("printResultSet: ps must not be null");

    // Metadata is read once. Column names are reused for every row.
    ResultSetMetaData rsmd = rs.getMetaData();
    int iColCount = rsmd.getColumnCount();
    
    try
    {
      // Each row starts on a new line as "NAME=value" pairs separated by ", ", with NULL for SQL
      // nulls. An empty result set prints nothing.
      while (rs.next()) 
      {
        ps.println();

        for (int idx = 1; idx <= iColCount; idx++)
        {
          String szColName = rsmd.getColumnName(idx);
          Object obj = rs.getObject(szColName);
          
          if (idx > 1)
            ps.print(", ");

          if (obj == null)
            ps.print(szColName + "=NULL");
          else
            ps.print(szColName + "=" + obj.toString());
        } 
      }
    }
    finally
    {
      // The result set is closed even when printing fails, so it cannot be read again after this
      // call.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
    }
  }
      
  /**
   * Call opg_apis.sparsify_graph_prep
   */
  public void sparsifyGraphPrep(StringBuilder  sbOutTab,
                                StringBuilder  sbUndTab,
                                StringBuilder  sbHshTab,
                                StringBuilder  sbMchTab,
                                String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      // Positions 2 to 5 are bound as input and then registered as outputs, which makes them IN
      // OUT. The procedure receives the requested names, with "" for a null builder, and returns
      // the names it settled on.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.sparsify_graph_prep(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, this.getEdgeTabName() );
      cs.setString(2, sbOutTab == null ? "" : sbOutTab.toString() );
      cs.setString(3, sbUndTab == null ? "" : sbUndTab.toString() );
      cs.setString(4, sbHshTab == null ? "" : sbHshTab.toString() );
      cs.setString(5, sbMchTab == null ? "" : sbMchTab.toString() );
      cs.setString(6, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.execute();
      String szOutTab = cs.getString(2);
      
      ms_log.debug("sparsifyGraphPrep: szOutTab ", szOutTab);
      
      // Each builder is cleared before the returned name is appended, so the caller sees only the
      // name returned by the procedure. Without the clear, the old name and the new one would be
      // concatenated.
      sbOutTab.setLength(0);
      sbOutTab.append(szOutTab);
      
      String szUndTab = cs.getString(3);
      
      ms_log.debug("sparsifyGraphPrep: szUndTab ", szUndTab);
      
      sbUndTab.setLength(0);
      sbUndTab.append(szUndTab);
      
      String szHshTab = cs.getString(4);
      
      ms_log.debug("sparsifyGraphPrep: szHshTab ", szHshTab);
      
      sbHshTab.setLength(0);
      sbHshTab.append(szHshTab);
      
      String szMchTab = cs.getString(5);
      
      ms_log.debug("sparsifyGraphPrep: szMchTab ", szMchTab);
      
      sbMchTab.setLength(0);
      sbMchTab.append(szMchTab);
    }
    catch (SQLException sqle)
    {
      // The exception is logged at debug level and rethrown unchanged, so callers still see the
      // original SQLException.
      ms_log.debug("sparsifyGraphPrep: ", sqle);
      throw sqle;
    }
    finally
    {
      // Runs on every path, so the statement is closed whether execute succeeded or threw.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  /**
   * Call opg_apis.sparsify_graph_cleanup
   */
  public void sparsifyGraphCleanup(StringBuilder  sbOutTab,
                                   StringBuilder  sbUndTab,
                                   StringBuilder  sbHshTab,
                                   StringBuilder  sbMchTab,
                                   String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      // Passes the same builder contents that the prep call filled in, so cleanup acts on those
      // names. Nothing is read back.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.sparsify_graph_cleanup(:1, :2, :3, :4, :5, :6); end;");
      cs.setString(1, this.getEdgeTabName() );
      cs.setString(2, sbOutTab == null ? "" : sbOutTab.toString() );
      cs.setString(3, sbUndTab == null ? "" : sbUndTab.toString() );
      cs.setString(4, sbHshTab == null ? "" : sbHshTab.toString() );
      cs.setString(5, sbMchTab == null ? "" : sbMchTab.toString() );
      cs.setString(6, szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("sparsifyGraphCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
    
  /**
   * Call opg_apis.sparsify_graph
   */
  public void sparsifyGraph(float          fThreshold,
                            int            iMinKeep,
                            int            iDOP,
                            StringBuilder  sbOutTab,
                            StringBuilder  sbUndTab,
                            StringBuilder  sbHshTab,
                            StringBuilder  sbMchTab,
                            String         szTBS,
                            String         szOptions) throws SQLException
  {
    // Uses this graph's connection and edge table name. The static overload serves callers that
    // have only a connection.
    sparsifyGraph(m_oracle.getConnection(), getEdgeTabName(), fThreshold, iMinKeep, iDOP,
                  sbOutTab, sbUndTab, sbHshTab, sbMchTab, szTBS, szOptions);
  }

  /**
   * Call opg_apis.sparsify_graph
   */
  public static void sparsifyGraph(Connection     conn,
                                   String         szEdgeTabName,
                                   float          fThreshold,
                                   int            iMinKeep,
                                   int            iDOP,
                                   StringBuilder  sbOutTab,
                                   StringBuilder  sbUndTab,
                                   StringBuilder  sbHshTab,
                                   StringBuilder  sbMchTab,
                                   String         szTBS,
                                   String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      cs =
        conn.prepareCall("begin opg_apis.sparsify_graph(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10); end;");
      cs.setString(1, szEdgeTabName );
      cs.setFloat( 2, fThreshold);
      cs.setInt(  3, iMinKeep);
      cs.setInt(  4, iDOP);
      // Each table name goes through Util.myCheckName before binding. A null builder is sent as ""
      // and skips the check.
      cs.setString(5, sbOutTab == null ? "" : Util.myCheckName( sbOutTab.toString() ) );
      cs.setString(6, sbUndTab == null ? "" : Util.myCheckName( sbUndTab.toString() ) );
      cs.setString(7, sbHshTab == null ? "" : Util.myCheckName( sbHshTab.toString() ) );
      cs.setString(8, sbMchTab == null ? "" : Util.myCheckName( sbMchTab.toString() ) );
      cs.setString(9, szTBS);
      cs.setString(10, szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("sparsifyGraph: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }
  
  /**
   * Call opg_apis.find_clusters_prep
   */
  @Override
  public void findClusterPrep(StringBuilder sbClusters ,
                              StringBuilder sbUndir,
                              StringBuilder sbCluas,
                              StringBuilder sbNewas,
                              StringBuilder sbDelta,
                              String szOptions) throws SQLException
  {
    CallableStatement cs = null;

    try
    {
      // Positions 2 to 6 are IN OUT, the same as in sparsifyGraphPrep. Each non-null builder is
      // overwritten with the name the procedure returns.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.find_clusters_prep(:1, :2, :3, :4, :5, :6, :7); end;");
      cs.setString(1, getEdgeTabName() );
      cs.setString(2, sbClusters == null ? "" : sbClusters.toString() );
      cs.setString(3, sbUndir == null ? "" : sbUndir.toString() );
      cs.setString(4, sbCluas == null ? "" : sbCluas.toString() );
      cs.setString(5, sbNewas == null ? "" : sbNewas.toString() );
      cs.setString(6, sbDelta == null ? "" : sbDelta.toString() );
      cs.setString(7, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.execute();
      String szClusters = cs.getString(2);

      ms_log.debug("findClustersPrep: szClusters ", szClusters);

      sbClusters.setLength(0);
      sbClusters.append(szClusters);

      String szUndir = cs.getString(3);

      ms_log.debug("findClustersPrep: szUndir ", szUndir);

      sbUndir.setLength(0);
      sbUndir.append(szUndir);

      String szCluas = cs.getString(4);

      ms_log.debug("findClustersPrep: szCluas ", szCluas);

      sbCluas.setLength(0);
      sbCluas.append(szCluas);

      String szNewas = cs.getString(5);

      ms_log.debug("findClustersPrep: szNewas ", szNewas);

      sbNewas.setLength(0);
      sbNewas.append(szNewas);

      String szDelta = cs.getString(6);

      ms_log.debug("findClustersPrep: szDelta ", szDelta);

      sbDelta.setLength(0);
      sbDelta.append(szDelta);

      
    }
    catch (SQLException sqle)
    {
      ms_log.debug("findClustersPrep: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }

  }

  /**
   * Call opg_apis.find_clusters_cleanup
   */
  @Override
  public void findClusterCleanup(StringBuilder sbClusters, 
                          StringBuilder sbUndir,
                          StringBuilder sbCluas,
                          StringBuilder sbNewas,
                          StringBuilder sbDelta,
                          String szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      // Takes the five names produced by findClusterPrep. No outputs are read.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.find_clusters_cleanup(:1, :2, :3, :4, :5, :6, :7); end;");
      cs.setString(1, getEdgeTabName() );
      cs.setString(2, sbClusters == null ? "" : sbClusters.toString() );
      cs.setString(3, sbUndir == null ? "" : sbUndir.toString() );
      cs.setString(4, sbCluas == null ? "" : sbCluas.toString() );
      cs.setString(5, sbNewas == null ? "" : sbNewas.toString() );
      cs.setString(6, sbDelta == null ? "" : sbDelta.toString() );
      cs.setString(7, szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("findClustersCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Call opg_apis.find_cc_mapping_based
   */
  @Override
  public void findCluster(StringBuilder sbClusters, 
                           StringBuilder sbUndir,
                           StringBuilder sbCluas,
                           StringBuilder sbNewas,
                           StringBuilder sbDelta,
                           int iDOP,
                           String szTBS,
                           String szOptions) throws SQLException
  {
    findCluster(m_oracle.getConnection(), getEdgeTabName(), sbClusters, sbUndir, sbCluas,
                sbNewas, sbDelta, iDOP, szTBS, szOptions);
  }
  
  /**
   * Call opg_apis.find_cc_mapping_based
   */
  public static void findCluster(Connection     conn, 
                                 String         szEdgeTabName,
                                 StringBuilder  sbClusters,
                                 StringBuilder  sbUndir,
                                 StringBuilder  sbCluas,
                                 StringBuilder  sbNewas,
                                 StringBuilder  sbDelta,
                                 int            iDOP,
                                 String         szTBS,
                                 String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      cs =
        conn.prepareCall("begin opg_apis.find_cc_mapping_based(:1, :2, :3, :4, :5, :6, :7,:8,:9,:10); end;");
      cs.setString(1, szEdgeTabName);
      // Names go through Util.myCheckName here, unlike in the prep and cleanup calls, which bind
      // the raw builder text.
      cs.setString(2, sbClusters == null ? "" : Util.myCheckName(sbClusters.toString() ));
      cs.setString(3, sbUndir == null ? "" : Util.myCheckName(sbUndir.toString() ));
      cs.setString(4, sbCluas == null ? "" : Util.myCheckName(sbCluas.toString() ));
      cs.setString(5, sbNewas == null ? "" : Util.myCheckName(sbNewas.toString() ));
      cs.setString(6, sbDelta == null ? "" : Util.myCheckName(sbDelta.toString() ));
      cs.setInt(7, iDOP);
      cs.setInt(8, 0);
      cs.setString(9, szTBS);
      // Always places ",PDML=T," in front of the caller's options. The surrounding commas keep the
      // list comma-delimited, so options "X=Y" become ",PDML=T,X=Y". Parameter 8 is always bound
      // to 0.
      cs.setString(10, ",PDML=T," + szOptions);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("findClusters: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Call opg_apis.cf_prep
   */
  @Override
  public void collaborativeFilteringPrep(String         szEdgeTabName,
                                         StringBuilder  sbLeft,
                                         StringBuilder  sbRight,
                                         StringBuilder  sbLeft1,
                                         StringBuilder  sbRight1,
                                         StringBuilder  sbMatrixProduct,
                                         StringBuilder  sbLeftDelta,
                                         StringBuilder  sbRightDelta,
                                         String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      // Positions 2 to 8 are IN OUT. The seven builders are rewritten in parameter order with the
      // names the procedure returns.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.cf_prep(:1, :2, :3, :4, :5, :6, :7, :8, :9); end;");
      cs.setString(1, szEdgeTabName);
      cs.setString(2, sbLeft == null ? "" : sbLeft.toString() );
      cs.setString(3, sbRight == null ? "" : sbRight.toString() );
      cs.setString(4, sbLeft1 == null ? "" : sbLeft1.toString() );
      cs.setString(5, sbRight1 == null ? "" : sbRight1.toString() );
      cs.setString(6, sbMatrixProduct == null ? "" : sbMatrixProduct.toString() );
      cs.setString(7, sbLeftDelta == null ? "" : sbLeftDelta.toString() );
      cs.setString(8, sbRightDelta == null ? "" : sbRightDelta.toString() );
      cs.setString(9, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.registerOutParameter(7, Types.VARCHAR);
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();
      String szLeft = cs.getString(2);
      
      ms_log.debug("collaborativeFilteringPrep: szLeft ", szLeft);
      
      sbLeft.setLength(0);
      sbLeft.append(szLeft);
      
      String szRight = cs.getString(3);
      
      ms_log.debug("collaborativeFilteringPrep: szRight ", szRight);
      
      sbRight.setLength(0);
      sbRight.append(szRight);

      String szLeft1 = cs.getString(4);
      
      ms_log.debug("collaborativeFilteringPrep: szLeft1 ", szLeft1);
      
      sbLeft1.setLength(0);
      sbLeft1.append(szLeft1);
      
      String szRight1 = cs.getString(5);
      
      ms_log.debug("collaborativeFilteringPrep: szRight1 ", szRight1);
      
      sbRight1.setLength(0);
      sbRight1.append(szRight1);
      
      String szMatrixProduct = cs.getString(6);
      
      ms_log.debug("collaborativeFilteringPrep: szMatrixProduct ", szMatrixProduct);
      
      sbMatrixProduct.setLength(0);
      sbMatrixProduct.append(szMatrixProduct);
      
      String szLeftDelta = cs.getString(7);
      
      ms_log.debug("collaborativeFilteringPrep: szLeftDelta ", szLeftDelta);
      
      sbLeftDelta.setLength(0);
      sbLeftDelta.append(szLeftDelta);
      
      String szRightDelta = cs.getString(8);
      
      ms_log.debug("collaborativeFilteringPrep: szRightDelta ", szRightDelta);
      
      sbRightDelta.setLength(0);
      sbRightDelta.append(szRightDelta);
    }
    catch (SQLException sqle)
    {
      ms_log.debug("collaborativeFilteringPrep: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Call opg_apis.cf
   */
  @Override
  public void collaborativeFiltering(String         szEdgeTabName,
                                     String         szLabel,
                                     String         szRatingProperty,
                                     int            iterations,
                                     double         minError,
                                     int            features,
                                     double         learningRate,
                                     double         decreaseRate,
                                     double         regularizationParam,
                                     int            dop,
                                     StringBuilder  sbLeft,
                                     StringBuilder  sbRight,
                                     StringBuilder  sbLeft1,
                                     StringBuilder  sbRight1,
                                     StringBuilder  sbMatrixProduct,
                                     StringBuilder  sbLeftDelta,
                                     StringBuilder  sbRightDelta,
                                     String         szTBS,
                                     String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      ms_log.debug("collaborativeFiltering: prepare CS ", "");
      
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.cf(:1, :2, :3, :4, :5, :6, :7,:8,:9,:10," +
                                         " :11, :12, :13, :14, :15, :16, :17,:18,:19); end;");
      cs.setString(1, szEdgeTabName);
      cs.setString(2, szLabel == null ? "" : szLabel );
      cs.setString(3, szRatingProperty == null ? "" : szRatingProperty );
      cs.setInt(4, iterations );
      cs.setDouble(5, minError );
      cs.setInt(6, features );
      cs.setDouble(7, learningRate );
      cs.setDouble(8, decreaseRate );
      cs.setDouble(9, regularizationParam );
      cs.setInt(10, dop );
      // Table names go through Util.myCheckName. A null builder, label or rating property is sent
      // as "".
      cs.setString(11, sbLeft == null ? "" : Util.myCheckName(sbLeft.toString() ) );
      cs.setString(12, sbRight == null ? "" : Util.myCheckName(sbRight.toString() ) );
      cs.setString(13, sbLeft1 == null ? "" : Util.myCheckName(sbLeft1.toString() ) );
      cs.setString(14, sbRight1 == null ? "" : Util.myCheckName(sbRight1.toString() ) );
      cs.setString(15, sbMatrixProduct == null ? "" : Util.myCheckName(sbMatrixProduct.toString() ) );
      cs.setString(16, sbLeftDelta == null ? "" : Util.myCheckName(sbLeftDelta.toString() ) );
      cs.setString(17, sbRightDelta == null ? "" : Util.myCheckName(sbRightDelta.toString() ) );
      cs.setString(18, szTBS);
      // The same ",PDML=T," prefix is added here, ahead of the caller's options.
      cs.setString(19, ",PDML=T," + szOptions);
      cs.registerOutParameter(11, Types.VARCHAR);
      cs.registerOutParameter(12, Types.VARCHAR);
      cs.registerOutParameter(13, Types.VARCHAR);
      cs.registerOutParameter(14, Types.VARCHAR);
      cs.registerOutParameter(15, Types.VARCHAR);
      cs.registerOutParameter(16, Types.VARCHAR);
      cs.registerOutParameter(17, Types.VARCHAR);
      cs.execute();
      ms_log.debug("collaborativeFiltering: executed CS ", cs.toString());
    }
    catch (SQLException sqle)
    {
      ms_log.debug("collaborativeFiltering: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  public Double collaborativeFilteringCheckIntermediateError(double regularizationParam,
                                                       int dop,
                                                       StringBuilder  sbMatrixProduct) throws SQLException
  {
    PreparedStatement ps = null;
    
    try
    {
      StringBuilder query = new StringBuilder();
      query.append("SELECT  /*+ parallel(");
      query.append(dop);
      query.append(") */ SQRT(SUM((w1-w2)*(w1-w2) + ");
      query.append(regularizationParam);
      query.append( " / 2*(err_reg_L+err_reg_R))) as er FROM ");
      query.append(Util.myCheckName(sbMatrixProduct.toString()));
      
      ms_log.debug("collaborativeFilteringCheckIntermediateError: query ", query.toString());
      
      ps =
        m_oracle.getConnection().prepareStatement(query.toString());
      
      ResultSet rs = ps.executeQuery();
      // Returns null when there is no row, or when the aggregate is SQL NULL, which happens when
      // the table is empty. Returns null as well when the column reads as the text "null" in any
      // case. Only otherwise is the value read as a double.
      if( rs.next() && 
          rs.getString("er") != null &&
          ! rs.getString("er").equalsIgnoreCase("null"))
        return rs.getDouble("er");
        
      return null;
    }
    catch (SQLException sqle)
    {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }

  }
  
  /**
   * Predicts a rating as the dot product of the source's left factors and the destination's right
   * factors, joined on the feature key K. For example, left factors (0.5, 2) and right factors (4,
   * 1) give 0.5*4 + 2*1 = 4. Both table names and the edge table name go through Util.myCheckName
   * before being placed in the text.
   */
  public Double collaborativeFilteringGetRecommendation(String  szEdgeTabName,
                                                 int            dop,
                                                 long           srcVertex,
                                                 long           dstVertex,
                                                 StringBuilder  sbLeft,
                                                 StringBuilder  sbRight) throws SQLException
  {
    PreparedStatement ps = null;
    
    try
    {
      StringBuilder query = new StringBuilder();
    query.append("SELECT  /*+ parallel(");
    query.append(dop);
    query.append(") */ L.C, R.P, MIN(e.VN) as real, sum(L.V * R.V) as prediction ");
    query.append(" FROM ");
    query.append(Util.myCheckName(szEdgeTabName));
    query.append(" E, ");
    query.append(Util.myCheckName(sbLeft.toString()));
    query.append(" L, ");
    query.append(Util.myCheckName(sbRight.toString()));
    query.append(" R ");
    // The (+) marks make the edge table an outer join, so a pair with no existing edge still
    // yields a prediction. For such a pair, "real" is NULL. Because L.C and R.P are fixed, the
    // grouping gives at most one row.
    query.append(" where L.K = R.K and L.C = E.svid(+) and R.P = E.dvid(+) and L.C = ");
    query.append(srcVertex);
    query.append(" and R.P = ");
    query.append(dstVertex);
    query.append(" group by L.C, R.P ");
  
      ms_log.debug("collaborativeFilteringGetRecommendation: query ", query.toString());
      
      ps =
        m_oracle.getConnection().prepareStatement(query.toString());
      
      ResultSet rs = ps.executeQuery();
      // The same null rules apply as for the error check: no row, SQL NULL or the text "null" all
      // return null.
      if( rs.next() && 
          rs.getString("prediction") != null &&
          ! rs.getString("prediction").equalsIgnoreCase("null"))
        return rs.getDouble("prediction");
        
      return null;
    }
    catch (SQLException sqle)
    {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(ps);
    }

  }

  @Override
  public void collaborativeFilteringCleanup(String         szEdgeTabName,
                                            StringBuilder  sbLeft,
                                            StringBuilder  sbRight,
                                            StringBuilder  sbLeft1,
                                            StringBuilder  sbRight1,
                                            StringBuilder  sbMatrixProduct,
                                            StringBuilder  sbLeftDelta,
                                            StringBuilder  sbRightDelta,
                                            String         szOptions) throws SQLException
  {
    CallableStatement cs = null;
    
    try
    {
      // Positions 2 to 8 are registered as outputs, but nothing is read back after the call, so
      // the builders keep their contents.
      cs =
        m_oracle.getConnection().
          prepareCall("begin opg_apis.cf_cleanup(:1, :2, :3, :4, :5, :6, :7, :8, :9); end;");
      cs.setString(1, szEdgeTabName);
      cs.setString(2, sbLeft == null ? "" : sbLeft.toString() );
      cs.setString(3, sbRight == null ? "" : sbRight.toString() );
      cs.setString(4, sbLeft1 == null ? "" : sbLeft1.toString() );
      cs.setString(5, sbRight1 == null ? "" : sbRight1.toString() );
      cs.setString(6, sbMatrixProduct == null ? "" : sbMatrixProduct.toString() );
      cs.setString(7, sbLeftDelta == null ? "" : sbLeftDelta.toString() );
      cs.setString(8, sbRightDelta == null ? "" : sbRightDelta.toString() );
      cs.setString(9, szOptions);
      cs.registerOutParameter(2, Types.VARCHAR);
      cs.registerOutParameter(3, Types.VARCHAR);
      cs.registerOutParameter(4, Types.VARCHAR);
      cs.registerOutParameter(5, Types.VARCHAR);
      cs.registerOutParameter(6, Types.VARCHAR);
      cs.registerOutParameter(7, Types.VARCHAR);
      cs.registerOutParameter(8, Types.VARCHAR);
      cs.execute();
    }
    catch (SQLException sqle)
    {
      ms_log.debug("collaborativeFilteringCleanup: ", sqle);
      throw sqle;
    }
    finally
    {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  /**
   * Delegates to OracleVertex.getInstance and passes both cache flags through unchanged.
   */
  @Override
  public OracleVertexBase getVertexInstance(Long vid, boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleVertex.getInstance(this, vid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  /**
   * Return the operation queue size.
   * This information is for debugging purposes.
   * @return The number of enqueued operations.
   */
  public long getOperationQueueSize() {
    // A queue that was never allocated counts as 0.
    if (m_vecElements != null)
      return m_vecElements.size();
    else
      return(0);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex,
      OracleVertexBase inVertex, String edgeLabel, Long eid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid,
        bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
	/**
   * This method revokes the given privilege from the given user.
   * 
   * @param user User from which privileges are revoked
   * @param privilege Privilege to be revoked
   * @throws SQLException
   */
  public void revokeAccess(String user, String privilege)
                           throws SQLException
  {
          CallableStatement cs = null;
          try 
          {
                  cs = m_oracle.getConnection().prepareCall( "begin "+
                        "  mdsys.opg_apis.revoke_access(?,?,?,?); end; ");
                  
                  // The owner is expected wrapped in double quotes. It is upper-cased and its
                  // first and last characters are cut, so "pg_user", quotes included, becomes
                  // PG_USER. An owner shorter than two characters makes substring throw before the
                  // call runs.
                  String szOwner = getGraphOwner().toUpperCase();
                  // Eliminate double quotes
                  cs.setString(1, szOwner.substring(1,szOwner.length()-1));
                  cs.setString(2, getGraphName());
                  cs.setString(3, user);
                  cs.setString(4, privilege);
                  cs.execute();
                  ms_log.debug("revokeAccess: done");
          } finally
          {
                  // Runs even when prepareCall or execute throws; cs is still null if prepareCall
                  // failed.
                  OracleElementIteratorImpl.quietlyCloseStmt(cs); 
          }
  }

  /**
   * This method grants the given privilege to the given user.
   * 
   * @param user  User to which privileges are granted
   * @param privilege Privilege to be granted
   * @throws SQLException
   */
  public void grantAccess(String user, String privilege)
                           throws SQLException
  {
          CallableStatement cs = null;
          try 
          {
                  cs = m_oracle.getConnection().prepareCall( "begin "+
                  "  mdsys.opg_apis.grant_access(?,?,?,?); end; ");
                  // Same owner rule as in revokeAccess: the quotes are stripped after
                  // upper-casing, and an owner under two characters throws here.
                  String szOwner = getGraphOwner().toUpperCase();
                  // Eliminate double quotes
                  cs.setString(1, szOwner.substring(1,szOwner.length()-1));
                  cs.setString(2, getGraphName());
                  cs.setString(3, user);
                  cs.setString(4, privilege);
                  cs.execute();
                  ms_log.debug("grantAccess: done");
          } finally
          {
                  OracleElementIteratorImpl.quietlyCloseStmt(cs);
          }

  }

  public void setLabel(String policy,
                       String label)
                throws SQLException
  {
    getOracle().setLabel(policy, label);
  }

  public void setRowLabel(String policy,
                          String label)
                   throws SQLException
  {
    getOracle().setRowLabel(policy, label);
  }

  /**
   * {@inheritDoc}
   * 
   * This method internally flushes all pending table updates.
   */
  @Override
  public long countEdges(int dop, ProgressListener pll)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("countEdges: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // Count each EID once
      sbQuery.append("*/  count(*) from (select distinct EID from ").
        append(getEdgeTabName()).append(" )");

      ms_log.debug("countEdges: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("countEdges: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("countEdges:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("countEdges: done ________");
    }
  }

  @Override
  public long countVertices(int dop, ProgressListener pll)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("countVertices: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // Count each VID once
      sbQuery.append("*/ count(*) from (select distinct VID from ").append(getVertexTabName()).append(" )");

      ms_log.debug("countVertices: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("countVertices: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("countVertices:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("countVertices: done ________");
    }
  }

  @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    return(getMinElementID(dop, pl, Vertex.class));
  }

  @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    return(getMinElementID(dop, pl, Edge.class));
  }

  /**
   * elementClass picks the table: Vertex or a subtype reads VID from the vertex table, anything
   * else reads EID from the edge table.
   */
  private <T extends Element> long getMinElementID(int dop, ProgressListener pl,
    Class<T> elementClass)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("getMinElementID: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append("*/ min(VID) from ").append(getVertexTabName());
      }
      else
      {
        sbQuery.append("*/ min(EID) from ").append(getEdgeTabName());
      }

      ms_log.debug("getMinElementID: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      // min over an empty table still returns one row holding NULL, which getLong reads as 0. So
      // an empty table returns 0 through this branch, not the one below.
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("getMinElementID: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("getMinElementID:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getMinElementID: done ________");
    }
  }

  @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    return(getMaxElementID(dop, pl, Vertex.class));
  }

  @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    return(getMaxElementID(dop, pl, Edge.class));
  }

  private <T extends Element> long getMaxElementID(int dop, ProgressListener pl,
    Class<T> elementClass)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("getMaxElementID: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append("*/ max(VID) from ").append(getVertexTabName());
      }
      else
      {
        sbQuery.append("*/ max(EID) from ").append(getEdgeTabName());
      }

      ms_log.debug("getMaxElementID: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      // max over an empty table returns one NULL row, read as 0 here, so an empty table also
      // yields 0.
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("getMaxElementID: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("getMaxElementID:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getMaxElementID: done ________");
    }
  }

  /**
    {@inheritDoc}
  */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Set<String>propertyNames,
    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, propertyNames, null, pl, Edge.class,
        false));
  }

  /**
    {@inheritDoc}
  */
  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public int getEdgePropertyNames(int dop, int timeout, 
                                  Map<String,Class> propertyNames,
                                  ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, null, propertyNames, pl, Edge.class,
        true));
  }

  /**
   {@inheritDoc}
  */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, 
                                    Set<String>propertyNames,
                                    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, propertyNames, null, pl, Vertex.class,
        false));
  }

  /**
   {@inheritDoc}
  */
  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public int getVertexPropertyNames(int dop, int timeout, 
                                    Map<String,Class> propertyNames,
                                    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, null, propertyNames, pl, Vertex.class,
        true));
  }

  /**
   * Collects the distinct property names of vertices or edges into propertyNames, or, when
   * buildClassMap is set, into propertyNamesMap with a class per name. Returns 1 when every row
   * was read, and also when no result set comes back. Returns 0 when the timeout stopped the scan.
   */
  @SuppressWarnings({"unchecked","rawtypes"})
  protected <T extends Element> int getPropertyNames(int dop, int timeout, 
      Set<String>propertyNames,
      Map<String,Class> propertyNamesMap, ProgressListener pl,
      Class<T> elementClass, boolean buildClassMap)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      // A negative timeout is treated as 0, that is, no deadline.
      if (timeout < 0)
      {
        ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
        timeout = 0;
      }
      long lStartTime = System.currentTimeMillis();
      // A deadline of 0 means the loop never stops early.
      long lDeadline  = 0L;

      if (timeout > 0)
      {
        // The timeout is in seconds; for example 30 sets the deadline 30000 ms after the start.
        lDeadline = lStartTime + (timeout * 1000);
      }
      // A null collection is replaced by a local one, so the scan still runs but only the return
      // code reaches the caller.
      if (!buildClassMap && (propertyNames == null))
      {
        propertyNames = new HashSet<String>();
      }
      if (buildClassMap && (propertyNamesMap == null))
      {
        propertyNamesMap = new HashMap<String,Class>();
      }

      ms_log.debug("getPropertyNames: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      String selectT = "";
      if (buildClassMap)
      {
        selectT = ",T";
      }
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // With the class map, distinct runs over (K, T) pairs, so one name can come back once per
      // stored type; the merge below folds those rows into one class per name.
      sbQuery.append("*/ distinct K").append(selectT).append(" from ");
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append(getVertexTabName());
      }
      else
      {
        sbQuery.append(getEdgeTabName());
      }
      // Rows whose key is a single blank are left out and add no name.
      sbQuery.append(" where K != ' ' ");

      ms_log.debug("getPropertyNames: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if (rs != null)
      {
        // Each row is read before the deadline is tested, so the first row is always taken and a
        // row fetched just before the deadline is still recorded. Only the return code tells a
        // full scan (1) from one cut short (0).
        do
        {
          // 1: all names read; 0 (below): stopped at the deadline
          if (!rs.next())
          {
            return(1);
          }

          String pName = rs.getString(1);
          if (!buildClassMap)
          {
            propertyNames.add(pName);
          }
          else
          {
            Class pType = getClassFromType(rs.getInt(2));
            if (!propertyNamesMap.containsKey(pName))
            {
              propertyNamesMap.put(pName, pType);
            }
            else
            {
              // A name already seen with another type keeps the type combined from both, so its
              // class reflects every row read so far.
              propertyNamesMap.put(pName, 
                  getCombinedType(pType, propertyNamesMap.get(pName)));
            }
          }
        }
        while(((lDeadline <= 0L) || (System.currentTimeMillis() <= lDeadline)));

        // Reached only when the deadline passed with rows still unread; those rows are dropped.
        OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
        return(0);
      }

      ms_log.debug("getPropertyNames: no elements found, return 0");
      return(1);
    }catch(SQLException e)
    {
      ms_log.debug("getPropertyNames:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getPropertyNames: done ________");
    }
  }

  @Override
  public void addAttributeToAllVertices(VertexOpCallback voc, 
      boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    Oracle []oracleConns = null;
    Connection []connections = null;

    // A null callback returns before any commit or connection is made.
    if (voc == null)
    {
      ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
      return;
    }

    // A dop of 0 or below falls back to 4 connections.
    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllVertices: dop cannot be smaller than 1,", 
          "use default (4)");
      dop = 4;
    }

    // Pending changes are committed first, so the partitioned reads below include them. Those
    // reads run on connections taken from clones of this graph's Oracle object.
    try{

      // Flush all dirty elements
      commit();

      ms_log.debug("addAttributeToAllVertices: get connections array");

      // One clone per degree of parallelism. The same dop connections serve every batch and are
      // closed in the finally block on every exit path.
      oracleConns = new Oracle[dop];
      connections = new Connection[dop];
      for(int idx = 0; idx < dop; idx++)
      {
        oracleConns[idx] = getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllVertices: get elements using parallel ", 
            "execution");
      }

      Iterable<Vertex>[] itElemsArray = null;

      int partitionNum = getVertexPartitionsNumber();

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllVertices: number of partitions "+
            partitionNum);
      }

      // Partitions are handled in batches of dop, one thread per partition. For example, 32
      // partitions with dop 16 gives 2 full batches, and 0 partitions gives no batch at all.
      int invokeNum = (int)Math.ceil((double)partitionNum/(double) dop);

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllVertices: number of invocations "+
            invokeNum);
      }

      for(int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
        {
          ms_log.debug("addAttributeToAllVertices invocation "+i);
        }

        // Prepare to invoke parallel processing threads
        // Each thread processes 1 partition.
        int startPartitionID = i * dop;

        if (i == (invokeNum - 1))
        {
          // Last invocation, use less connections, for example
          //   200 partitions, 16 connections
          //   13 times*16 = 208, 12 times*16 + 8
          //   last invocation connections number 8
          int numConns = partitionNum - startPartitionID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ", 
                numConns);
          }
          // The last batch uses only the first numConns connections. When partitionNum is a
          // multiple of dop, that is all of them.
          Connection []cInvokeArray = new Connection[numConns];
          for(int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = getVerticesPartitioned(cInvokeArray, skipStoreToCache, 
              startPartitionID);
        }
        else
        {
          itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 
              startPartitionID);
        }

        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllVertices: generate threads to " + 
              "retrieve elements from iterable array of size "+
              itElemsArray.length);
        }

        Thread [] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph []opgs = new OraclePropertyGraph[itElemsArray.length];
        for(int idx = 0; idx < itElemsArray.length; idx++)
        {
          OracleVertexIteratorImpl itElems = 
            ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // Each iterator carries its own graph instance. That instance is committed and shut down
          // only after every thread of the batch has finished.
          opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleVertexWorker elementWorker
            = new OracleVertexWorker(itElems, idx, voc, 
                OracleVertexWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
          {
            ms_log.debug("addAttributeToAllVertices: start worker thread " + 
                idx);
          }
        }

        // Wait for configured number of worker threads to complete
        for(int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }

        // Commits wait until all threads of the batch have joined. So a batch's changes are
        // committed together, before the next batch starts.
        for(int idx = 0; idx < opgs.length; idx++)
        {
          if (opgs[idx] != null)
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    } catch(InterruptedException e)
    {
      // An interrupt is logged and the method returns without rethrowing. Batches already finished
      // stay committed, and the rest are skipped.
      ms_log.error("addAttributeToAllVertices: operation not completed, " + 
          "exception is ",e);
      return;
    } catch(Exception e)
    {
      // Any other failure is rethrown wrapped; batches committed before it remain.
      ms_log.error("addAttributeToAllVertices: operation not completed, " + 
          "exception is ",e);
      throw new OraclePropertyGraphException(e);
    } finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,connections);
    }
  }

  @Override
  public void addAttributeToAllEdges(EdgeOpCallback eoc, 
      boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    Oracle []oracleConns = null;
    Connection []connections = null;

    if (eoc == null)
    {
      ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
      return;
    }

    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllEdges: dop cannot be smaller than 1,", 
          "use default (4)");
      dop = 4;
    }

    // Pending changes are committed first, so the partitioned edge reads on the cloned connections
    // include them.
    try{

      // Flush all dirty elements
      commit();

      ms_log.debug("addAttributeToAllEdges: get connections array");

      oracleConns = new Oracle[dop];
      connections = new Connection[dop];
      for(int idx = 0; idx < dop; idx++)
      {
        oracleConns[idx] = getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllEdges: get elements using parallel ", 
            "execution");
      }

      Iterable<Edge>[] itElemsArray = null;

      int partitionNum = getEdgePartitionsNumber();

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllEdges: number of partitions " 
            + partitionNum);
      }

      // Edge partitions are handled in batches of dop, one thread per partition; 0 partitions
      // gives no batch.
      int invokeNum = (int)Math.ceil((double)partitionNum / (double) dop);

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllEdges: number of invocations "+
            invokeNum);
      }

      for(int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
        {
          ms_log.debug("addAttributeToAllVertices invocation "+i);
        }

        OraclePropertyGraph []opgs = null;

        // Prepare to invoke parallel processing threads
        // Each thread processes 1 partition.
        int startPartitionID = i * dop;

        if (i == (invokeNum - 1))
        {
          // Last invocation, use less connections, for example
          //   200 partitions, 16 connections
          //   13 times*16 = 208, 12 times*16 + 8
          //   last invocation connections number 8
          int numConns = partitionNum - startPartitionID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ", 
                numConns);
          }
          // The last batch takes the first numConns connections of the shared array.
          Connection []cInvokeArray = new Connection[numConns];
          for(int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = getEdgesPartitioned(cInvokeArray, skipStoreToCache, 
              startPartitionID);
        }
        else
        {
          itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 
              startPartitionID);
        }

        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllEdges: generate threads to " + 
              "retrieve elements from iterable array of size "+
              itElemsArray.length);
        }

        Thread [] threads = new Thread[itElemsArray.length];
        opgs = new OraclePropertyGraph[itElemsArray.length];
        for(int idx = 0; idx < itElemsArray.length; idx++)
        {
          OracleEdgeIteratorImpl itElems = 
            ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          opgs[idx] = itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleEdgeWorker elementWorker 
            = new OracleEdgeWorker(itElems, idx, eoc, 
                OracleEdgeWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
          {
            ms_log.debug("addAttributeToAllVertices: start worker thread " + 
                idx);
          }
        }

        // Wait for configured number of worker threads to complete
        for(int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        // Each worker's graph is committed only after all threads of the batch have joined.
        for(int idx = 0; idx < opgs.length; idx++)
        {
          if (opgs[idx] != null)
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    } catch(InterruptedException e)
    {
      // An interrupt returns without rethrowing; batches already committed stay, and the rest are
      // skipped.
      ms_log.error("addAttributeToAllEdges: operation not completed, " + 
          "exception is ",e);
      return;
    } catch(Exception e)
    {
      ms_log.error("addAttributeToAllEdges: operation not completed, " + 
          "exception is ",e);
      throw new OraclePropertyGraphException(e);
    } finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,connections);
    }
  }

	/**
	 * Bulk attribute operation to remove an attribute from all the edges
	 * selected by the given callback. The edges are read partition by
	 * partition and processed by parallel worker threads.
	 *
	 * @param eoc the EdgeOpCallback deciding which edges are changed and
	 * which attribute key is removed.
	 * @param skipStoreToCache whether fetched elements skip the cache.
	 * @param dop degree of parallelism, number of parallel threads used to make changes.
	 * @param pl progress listener, may be null.
	 */
	@Override
	public void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache,
			int dop, ProgressListener pl) {
		Oracle[] oracleConns = null;
		Connection[] connections = null;
		if (eoc == null) {
			ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, " +
					"do nothing");
			return;
		}
		if (dop <= 0) {
			ms_log.debug("removeAttributeFromAllEdges: dop cannot be smaller" +
					" than 1,",
					"use default (4)");
			dop = 4;
		}
		try {
			// Pending changes are committed first, because the cloned connections are separate
			// sessions and would not see this graph's uncommitted work.
			this.commit();
			ms_log.debug("removeAttributeFromAllEdges: get connections array");
			oracleConns = new Oracle[dop];
			connections = new Connection[dop];
			for (int idx = 0; idx < dop; idx++) {

				// Each thread gets its own cloned Oracle and connection. The finally block closes
				// all of them on every exit from the try.
				oracleConns[idx] = this.getOracle().clone();
				connections[idx] = oracleConns[idx].getConnection();

			}

			if (ms_bDebug)
				ms_log.debug(
						"removeAttributeFromAllEdges: get elements using parallel ",
						"execution");

			Iterable<Edge>[] itElemsArray = null;

			int partitionNum = this.getEdgePartitionsNumber();
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllEdges: number of "
						+ "partitions " + partitionNum);

			// Number of batches of partitions, rounded up. For example 10 partitions with dop 4
			// give 3 batches, starting at partitions 0, 4 and 8, and the last batch uses only 10 -
			// 8 = 2 connections. With no partitions the loop never runs.
			int invokeNum = (int) Math.ceil((double) partitionNum
					/ (double) dop);
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllEdges: number of "
						+ "invocations " + invokeNum);

			for (int i = 0; i < invokeNum; i++) {

				if (ms_bShowProgress)
					ms_log.debug("removeAttributeFromAllVertices invocation " + i);

				// calculate the start partition id for every invocation
				int startPartitionID = i * dop;

				// the last invocation only uses as many connections as partitions remain
				if (i == (invokeNum - 1)) {
					// Only the first numConns connections are passed, one per remaining partition.
					// When partitionNum is a multiple of dop this equals dop. When partitionNum is
					// below dop there is a single batch using partitionNum connections.
					int numConns = partitionNum - startPartitionID;
					if (ms_bDebug)
						ms_log.debug(
								"removeAttributeFromAllVertices: reduce number of " +
										"connections to ",
										numConns);
					Connection[] cInvokeArray = new Connection[numConns];
					for (int j = 0; j < numConns; j++)
						cInvokeArray[j] = connections[j];

					itElemsArray = this.getEdgesPartitioned(cInvokeArray, skipStoreToCache, startPartitionID);
				}
				else {
					itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startPartitionID);

				}
				if (ms_bDebug)
					ms_log.debug(
							"removeAttributeFromAllVertices: generate threads to " +
									"retrieve elements from iterable array " +
									"of size " + itElemsArray.length);
				// generate thread
				Thread[] threads = new Thread[itElemsArray.length];
				OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
				for (int idx = 0; idx < itElemsArray.length; idx++) {
					OracleEdgeIteratorImpl itElems =
							((OracleEdgeIterableImpl) itElemsArray[idx]).iterator();
					// Each partition iterable carries its own graph instance. The changes made by
					// a worker land in that instance, which is committed and shut down below only
					// after every thread of the batch has joined.
					opgs[idx] = itElems.getPropertyGraph();
					opgs[idx].setTransientPropertyGraphInstance(false);
					OracleEdgeWorker elementWorker =
							new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.DELETE, pl);

					// Thread names come from the worker, for example "OracleEdgeWorker2" for index
					// 2 of a batch.
					threads[idx] = new Thread(elementWorker, elementWorker
							.getName());
					threads[idx].start();
					if (ms_bShowProgress)
						ms_log.debug(
								"removeAttributeToAllVertices: " +
										"start worker thread " + idx);
				}
				// join threads
				for (int idx = 0; idx < threads.length; idx++) {
					if (threads[idx] != null)
						threads[idx].join();
				}

				// commit and shut down the per-partition graphs
				for (int idx = 0; idx < opgs.length; idx++) {
					if (opgs[idx] != null) {
						// Commits happen per batch, so earlier batches stay committed if a later
						// one fails.
						opgs[idx].commit();
						opgs[idx].shutdown();
					}
				}
			}


		} catch (InterruptedException e) {
			// An interrupt ends the method without an exception. Batches finished before it are
			// committed, but the batch being joined is not.
			ms_log.error("removeAttributeFromAllEdges: operation not " +
					"completed, exception is ",
					e);
			return;
		} catch (Exception e) {
			ms_log.error("removeAttributeFromAllEdges: operation not" +
					" completed, exception is ",
					e);
			// Any other failure is logged and rethrown wrapped in OraclePropertyGraphException.
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
					connections);
		}
	}

	/**
	 * Same batching as removeAttributeFromAllEdges, applied to vertex partitions and a
	 * VertexOpCallback. A null callback returns before any connection is opened, and dop <= 0
	 * falls back to 4.
	 */
	@Override
	public void removeAttributeFromAllVertices(VertexOpCallback voc,
			boolean skipStoreToCache, int dop, ProgressListener pl) {
		Oracle[] oracleConns = null;
		Connection[] connections = null;
		if (voc == null) {
			ms_log.debug("removeAttributeFromAllVertices: OpCallback is " +
					"null, do nothing");
			return;
		}
		if (dop <= 0) {
			ms_log.debug(
					"removeAttributeFromAllVertices: dop cannot be smaller" +
							" than 1,",
							"use default (4)");
			dop = 4;
		}
		try {
			this.commit();
			ms_log.debug("removeAttributeFromAllVertices: get connections array");
			oracleConns = new Oracle[dop];
			connections = new Connection[dop];
			for (int idx = 0; idx < dop; idx++) {

				oracleConns[idx] = this.getOracle().clone();
				connections[idx] = oracleConns[idx].getConnection();
			}

			if (ms_bDebug)
				ms_log.debug(
						"removeAttributeFromAllVertices: get elements using " +
								"parallel ",
								"execution");

			Iterable<Vertex>[] itElemsArray = null;

			int partitionNum = this.getVertexPartitionsNumber();
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllVertices: number of" +
						" partitions " + partitionNum);

			// For example 7 partitions with dop 4 give 2 batches: partitions 0-3, then 4-6 with 3
			// connections.
			int invokeNum = (int) Math.ceil((double) partitionNum
					/ (double) dop);
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllVertices: number of"
						+ " invocations " + invokeNum);

			for (int i = 0; i < invokeNum; i++) {
				if (ms_bShowProgress)
					ms_log.debug("removeAttributeFromAllVertices invocation " + i);

				// calculate the start partition id for every invocation
				int startPartitionID = i * dop;
				int numConns = 0;

				// the last invocation only uses as many connections as partitions remain
				if (i == (invokeNum - 1)) {
					numConns = partitionNum - startPartitionID;
					if (ms_bDebug)
						ms_log.debug("removeAttributeFromAllVertices: " +
								"reduce number of connections to ",
								numConns);
					Connection[] cInvokeArray = new Connection[numConns];
					for (int j = 0; j < numConns; j++)
						cInvokeArray[j] = connections[j];
					itElemsArray = this.getVerticesPartitioned(cInvokeArray,
							skipStoreToCache, startPartitionID);
				}
				else {
					itElemsArray = this.getVerticesPartitioned(connections,
							skipStoreToCache, startPartitionID);
					numConns = connections.length;
				}

				if (ms_bDebug)
					ms_log.debug(
							"removeAttributeFromAllVertices: generate threads" +
									" to " +
									"retrieve elements from iterable array " +
									"of size " + itElemsArray.length);

				// generate thread
				Thread[] threads = new Thread[itElemsArray.length];
				OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
				for (int idx = 0; idx < itElemsArray.length; idx++) {
					OracleVertexIteratorImpl itElems =
							((OracleVertexIterableImpl) itElemsArray[idx]).iterator();

					opgs[idx] = itElems.getPropertyGraph();
					opgs[idx].setTransientPropertyGraphInstance(false);

					OracleVertexWorker elementWorker =
							new OracleVertexWorker(itElems, idx, voc, OracleVertexWorker.Action.DELETE, pl);
					threads[idx] = new Thread(elementWorker, elementWorker
							.getName());
					threads[idx].start();
					if (ms_bShowProgress)
						ms_log.debug(
								"addAttributeToAllVertices: start " +
										"worker thread " + idx);
				}
				// join threads
				for (int idx = 0; idx < threads.length; idx++) {
					if (threads[idx] != null)
						threads[idx].join();
				}

				// commit and shut down the per-partition graphs
				for (int idx = 0; idx < opgs.length; idx++) {
					if (opgs[idx] != null) {
						opgs[idx].commit();
						opgs[idx].shutdown();
					}
				}
			}

		} catch (InterruptedException e) {
			ms_log.error(
					"removeAttributeFromAllVertices: operation not completed, " +
							"exception is ",
							e);
			return;

		} catch (Exception e) {
			ms_log.error(
					"removeAttributeFromAllVertices: operation not completed, " +
							"exception is ",
							e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);

		} finally {
			OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
					connections);
		}
	}

	@Override
	protected Iterable<? extends Element> getElements(Object[] ids, int dop,
			Class<? extends Element> elementClass) {

		// initialize
		@SuppressWarnings("unchecked")
		LinkedList<? extends Element> elements = new LinkedList();
		// A null ids array yields null, not an empty iterable.
		if (ids == null)
			return null;
		if (dop <= 0) {
			dop = ms_defaultDOP;
		}

		Thread[] threads = null;

		threads = new Thread[dop];
		OracleGetElementsByIdsWorker[] opgIdWorkers = new OracleGetElementsByIdsWorker[dop];
		// Every worker receives the full ids array along with its index and dop, and the elements
		// it returns are collected below.
		for (int idx = 0; idx < dop; idx++) {
			opgIdWorkers[idx] = new OracleGetElementsByIdsWorker(ids,
					elementClass, this, idx, dop);
			threads[idx] = new Thread(opgIdWorkers[idx]);
			threads[idx].start();
		}

		for (int idx = 0; idx < dop; idx++) {
			try {
				threads[idx].join();
			} catch (InterruptedException ex) {
				Message msg = new Message(
						"ERR_HIT_INTERRUPT",
						"getElements(final long[] ids, int dop, Class<? extends Element> elementClass)");
				throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(),
						ex);
			}
		}

		// Results are concatenated in worker index order. The cast to Vertex or Edge follows
		// elementClass.
		for (int idx = 0; idx < dop; idx++) {
			for (Element v : opgIdWorkers[idx].getElements()) {
				if (Vertex.class.equals(elementClass)) {
					((LinkedList) elements).add((Vertex) v);
				}
				else {
					((LinkedList) elements).add((Edge) v);
				}
			}
		}

		return (Iterable<? extends Element>) elements;
	}

	@Override
	public Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids,
			String propertyName, int dop, Class<? extends Element> elementClass) {

		// initialize
		LinkedList<Map.Entry<Object, Object>> elements = new LinkedList<Map.Entry<Object, Object>>();
		if (ids == null)
			return null;
		if (dop <= 0) {
			dop = ms_defaultDOP;
		}

		Thread[] threads = new Thread[dop];
		OracleGetElementsPropertiesWorker[] opgIdWorkers = new OracleGetElementsPropertiesWorker[dop];
		for (int idx = 0; idx < dop; idx++) {
			opgIdWorkers[idx] = new OracleGetElementsPropertiesWorker(ids,
					propertyName, elementClass, this, idx, dop);
			threads[idx] = new Thread(opgIdWorkers[idx]);
			threads[idx].start();
		}

		for (int idx = 0; idx < dop; idx++) {
			try {
				threads[idx].join();
			} catch (InterruptedException ex) {
				// An interrupt while joining is turned into an OraclePropertyGraphException
				// carrying ERR_HIT_INTERRUPT.
				Message msg = new Message(
						"ERR_HIT_INTERRUPT",
						"getElementsProperties(final long[] ids, String propertyName, int dop, Class<? extends Element> elementClass)");
				throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(),
						ex);
			}
		}

		// Worker results are appended in worker index order.
		for (int idx = 0; idx < dop; idx++) {
			elements.addAll(opgIdWorkers[idx].getElements());
		}

		return elements;
	}

	/**
	 * Runs one partition iterator on its own thread, setting or removing one property on each
	 * vertex the callback selects.
	 */
	static class OracleVertexWorker implements Runnable {
		protected enum Action { ADD, DELETE };
		static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
		private Iterator<Vertex> m_iterator = null;
		private int m_workerThread;
		private long m_lPrevTime = System.currentTimeMillis();
		private Action m_action;
		private VertexOpCallback m_voc;
		private ProgressListener m_pl;

		public void run() {
			int lCount = 0;
			while (m_iterator.hasNext()) {
				OracleVertex vertex = (OracleVertex) m_iterator.next();
				if (m_voc.needOp(vertex)) {
					if (Action.ADD.equals(m_action)) {
						String szPropertyKey = m_voc
								.getAttributeKeyName(vertex);
						Object value = m_voc.getAttributeKeyValue(vertex);
						vertex.setProperty(szPropertyKey, value);
					}
					else {
						String szPropertyKey = m_voc
								.getAttributeKeyName(vertex);

						vertex.removeProperty(szPropertyKey);
					}
					// Only vertices selected by needOp are counted. The progress checks below
					// still run for every vertex read.
					lCount++;
				}


				// print progress
				if (lCount % 100000 == 0 && ms_bShowProgress) {
					ms_log
					.info("["
							+ Thread.currentThread()
							+ "] run: progress to " + lCount
							+ " in (ms) "
							+ (System.currentTimeMillis() - m_lPrevTime));
					// The timer is reset after each report, so every logged duration covers only
					// the interval since the previous report.
					m_lPrevTime = System.currentTimeMillis();

				}
				if ((m_pl != null)
						&& (lCount % m_pl.reportProgressFrequency() == 0)) {
					m_pl
					.progressTo(
							lCount,
							"["
									+ Thread.currentThread()
									+ "]: run in ("
									+ (System.currentTimeMillis() - m_lPrevTime)
									+ " ms)");
					m_lPrevTime = System.currentTimeMillis();
				}
			}
			if (ms_bShowProgress)
				ms_log.info("run [" + m_workerThread
						+ "] : total number of elements " + lCount);
			// A final report gives the listener the total count for this worker.
			if (m_pl != null) {
				m_pl.progressTo(lCount, "[" + Thread.currentThread()
				+ "]: run in ("
				+ (System.currentTimeMillis() - m_lPrevTime)
				+ " ms)");
				m_lPrevTime = System.currentTimeMillis();
			}

		}

		public OracleVertexWorker(Iterator<Vertex> it, int idx,
				VertexOpCallback voc, Action action, ProgressListener pl) {
			m_iterator = it;
			m_workerThread = idx;
			m_voc = voc;
			m_action = action;
			m_pl = pl;
		}

		public String getName() {
			return "OracleVertexWorker" + m_workerThread;
		}
	}

	/**
	 * Edge counterpart of OracleVertexWorker. It selects edges with an EdgeOpCallback and applies
	 * ADD or DELETE to each one.
	 */
	static class OracleEdgeWorker implements Runnable {
		protected enum Action { ADD, DELETE };
		static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
		private Iterator<Edge> m_iterator = null;
		private int m_workerThread;
		private long m_lPrevTime = System.currentTimeMillis();
		private Action m_action;
		private EdgeOpCallback m_eoc;
		private ProgressListener m_pl;

		public void run() {
			int lCount = 0;
			while (m_iterator.hasNext()) {
				OracleEdge edge = (OracleEdge) m_iterator.next();
				if (m_eoc.needOp(edge)) {
					if (Action.ADD.equals(m_action)) {
						String szPropertyKey = m_eoc.getAttributeKeyName(edge);
						Object value = m_eoc.getAttributeKeyValue(edge);
						ms_log.debug("run: add attribute to edge");
						edge.setProperty(szPropertyKey, value);
					}
					else {
						String szPropertyKey = m_eoc.getAttributeKeyName(edge);
						ms_log.debug("run: remove attribute fromo edge, " +
								"key is", szPropertyKey);
						edge.removeProperty(szPropertyKey);
					}
					// Only edges selected by needOp are counted.
					lCount++;
				}

				// print progress
				if (lCount % 100000 == 0 && ms_bShowProgress) {
					ms_log
					.info("["
							+ Thread.currentThread()
							+ "] run: progress to " + lCount
							+ " in (ms) "
							+ (System.currentTimeMillis() - m_lPrevTime));
					m_lPrevTime = System.currentTimeMillis();
				}
				if ((m_pl != null)
						&& (lCount % m_pl.reportProgressFrequency() == 0)) {
					m_pl
					.progressTo(
							lCount,
							"["
									+ Thread.currentThread()
									+ "]: run in ("
									+ (System.currentTimeMillis() - m_lPrevTime)
									+ " ms)");
					m_lPrevTime = System.currentTimeMillis();

				}
			}
			if (ms_bShowProgress)
				ms_log.info("run [" + m_workerThread
						+ "] : total number of elements " + lCount);
		}

		public OracleEdgeWorker(Iterator<Edge> it, int idx,
				EdgeOpCallback eoc, Action action, ProgressListener pl) {
			m_iterator = it;
			m_workerThread = idx;
			m_eoc = eoc;
			m_action = action;
			m_pl = pl;
		}

		public String getName() {
			return "OracleEdgeWorker" + m_workerThread;
		}
	}

	/**
	 * Returns the distinct vertex IDs read with one query on this graph's own connection. The dop
	 * only sets the parallel hint, and pl is not read.
	 */
	@Override
	public Set<Long> getVertexIDSet(int dop, ProgressListener pl) {
		ResultSet rs = null;
		PreparedStatement ps = null;

		// flush pending updates first
		this.flushUpdates();

		try {
			Set<Long> hsVertexIds = new HashSet<Long>();

			ms_log.debug("getVertexIDSet: started");

			// set the query and generate the prepared statement
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select /*+ parallel");
			// set the dop only if it differs than default
			if (dop != 0)
				sbQuery.append("(").append(dop).append(")");
			sbQuery.append("*/ distinct VID from ").append(
					this.getVertexTabName());
			ms_log.debug("getVertexIDSet: query stmt ", sbQuery.toString());

			ps = this.getOracle().getConnection()
					.prepareStatement(sbQuery.toString());

			// run the query and retrieve the results
			rs = ps.executeQuery();

			// go over the result set and populate the vertex ID set
			if (rs != null) {
				while (rs.next()) {
					hsVertexIds.add(rs.getLong(1));
				}
			}
			return hsVertexIds;

		} catch (SQLException e) {
			ms_log.debug("getVertexIDSet:", e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			// Only the result set is passed here. The connection belongs to the graph and stays
			// open.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
			ms_log.debug("getVertexIDSet: done ________");
		}
	}

	/**
	 * Returns the IDs of edges whose source (SVID) or destination (DVID) vertex is absent from the
	 * vertex table. The dop sets only the parallel hint.
	 */
	@Override
	public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl) {
		ResultSet rs = null;
		PreparedStatement ps = null;

		// flush pending updates first
		this.flushUpdates();
		try {
			Set<Long> hsVertexIds = new HashSet<Long>();

			ms_log.debug("getInvalidEdgeIDSet: started");

			// set the query and generate the prepared statement
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select /*+ parallel");
			// set the dop only if it differs than default
			if (dop != 0)
				sbQuery.append("(").append(dop).append(")");
			// Under SQL NOT IN semantics, a NULL in the vertex table's VID column makes both
			// conditions unknown, so no edge would be returned.
			sbQuery.append("*/ distinct EID ")
			.append("from ").append(this.getEdgeTabName())
			.append(" where ")
			.append("(DVID not in ( SELECT VID from ").append(
					this.getVertexTabName()).append(") ) OR ")
					.append(" (SVID not in (SELECT VID from ").append(
							this.getVertexTabName()).append(") )");
			ms_log.debug("getInvalidEdgeIDSet: query stmt ", sbQuery
					.toString());

			ps = this.getOracle().getConnection()
					.prepareStatement(sbQuery.toString());

			// run the query and retrieve the results
			rs = ps.executeQuery();

			// go over the result set and populate the edge ID set
			if (rs != null) {
				while (rs.next()) {
					hsVertexIds.add(rs.getLong(1));

				}
			}

			return hsVertexIds;

		} catch (SQLException e) {
			ms_log.debug("getInvalidEdgeIDSet:", e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
			ms_log.debug("getInvalidEdgeIDSet: done ________");
		}
	}
}
