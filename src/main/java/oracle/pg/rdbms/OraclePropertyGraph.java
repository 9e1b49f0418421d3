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
  static final Message MSG_TXT_IDX_NOT_FOUND;
  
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
  static AtomicInteger ms_aiInstances;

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
      if (sqle.getErrorCode() == 910) {
        ms_log.error(
            "createIndexTable: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
	  if (sqle.getErrorCode() == 1031) {
		  ms_log.debug("createIndexTable: ", sqle);
		  return;
	  }
      if (sqle.getErrorCode() == 54) {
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
      if (sqle.getErrorCode() == 910) {
        ms_log.error(
            "createSnapshotTable: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
	  if (sqle.getErrorCode() == 1031) {
		  ms_log.debug("createSnapshotTable: ", sqle);
		  return;
	  }
      if (sqle.getErrorCode() == 54) {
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
  
  private synchronized void createGraphTables(boolean nologing,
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
      if (nologing) {
        szOptions = szOptions + ",NOLOGGING=F,";
      }
      
      if(bShardingDb)
        szOptions = szOptions+",SHARDING=T,";
      
      cs.setString(7, szOptions);

      cs.execute();
    } catch (SQLException sqle) {
      if (sqle.getErrorCode() == 910) {
        ms_log.error(
            "createGraphTables: Please enable 32K maximum length support to avoid the following error. ",
            sqle);
        return;
      }
      if (sqle.getErrorCode() == 1031) {
			ms_log.debug("createGraphTables: ", sqle);
			return;
		}
      if (sqle.getErrorCode() == 54) {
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
}
