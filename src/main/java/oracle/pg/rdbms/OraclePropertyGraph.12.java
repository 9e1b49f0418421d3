package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleIndexManager;

public class OraclePropertyGraph extends OraclePropertyGraphBase
  implements OraclePropertyGraphAnalytics, OracleChangeTracker
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug = false;

  private Oracle m_oracle;

  private PreparedStatement m_psGetSCN = null;
  private PreparedStatement m_psGetPtnNum = null;


  static final Message MSG_TXT_IDX_NOT_FOUND = new Message(
    "ERR_TXT_IDX_NOT_FOUND");

  static {
    // Read once when the class loads; later changes to the log level do not update this flag.
    ms_bDebug = ms_log.isDebugEnabled();
  }

  static AtomicInteger ms_aiInstances = new AtomicInteger(0);
  
  private OracleIndexManager m_indexManager = null;
  
 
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

}
