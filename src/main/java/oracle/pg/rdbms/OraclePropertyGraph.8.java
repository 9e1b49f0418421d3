package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;

import java.io.IOException;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.rdbms.pgql.QueryContext;

/**
 * Implementation of PropertyGraph interface for an RDBMS storage manager
 */
public class OraclePropertyGraph
  extends OraclePropertyGraphBase
  implements OraclePropertyGraphAnalytics, OracleChangeTracker
{
  //--------------------------------------------------------------------------
  // DATA MEMBERS AREA
  //--------------------------------------------------------------------------
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  private CallableStatement m_csGetInternalID = null;

  static boolean ms_bDebug = false;
  
  private Oracle m_oracle;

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
  
}
