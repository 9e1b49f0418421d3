/*
 * Runs Oracle Text searches against the property graph's edge table, either as one query on the
 * graph's own connection or as one query per caller-supplied connection for parallel reads. Each
 * read method first accepts a search value that is null, the wildcard "*", or an
 * OracleTextQueryObject. The get methods then commit pending graph changes. Each method builds SQL
 * from the query object's score label, score range, order direction, key and datatype, and binds
 * parameters in the same order its placeholders were appended. Results come back as edge iterables
 * over open JDBC result sets. Index creation and removal are delegated to stored procedures called
 * with the graph owner, graph name and index parameters.
 */
package oracle.pg.rdbms.index.oratext;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Parameter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OracleEdgeIterableImpl;
import oracle.pg.rdbms.OracleElementIteratorImpl;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.Parameters;

/**
 * Automatic Text index over edges
 */
public class RDBMSOracleTextEdgeAutoIndex extends OracleTextAutoIndex<Edge> {

  private static SimpleLog ms_log = SimpleLog.getLog(RDBMSOracleTextEdgeAutoIndex.class);
  /**
   * Both flags are static final and read once when the class loads, so later changes to the debug
   * level or the show-progress setting do not reach the checks that use them.
   */
  protected final static boolean  ms_bDebug        = ms_log.isDebugEnabled() ;
  protected final static boolean  ms_bShowProgress = ParametersBase.getInstance().showProgress() ;

  /**
   * Column list that every get query selects, ahead of an optional score column; the same list is
   * used by the single-connection and partitioned queries.
   */
  private String m_szProjectedVars = "eid,svid,dvid,el,k,t,v,vn,vt,vts,vte" ;
  /**
   * Passes Edge.class so the shared auto-index base works on edges; the erase flag is passed on
   * unchanged.
   */
  public RDBMSOracleTextEdgeAutoIndex(String indexName, OraclePropertyGraph opg, Parameter[] indexParameters, boolean erase) {
    super(indexName, Edge.class, opg, indexParameters, erase);
  }
  @Override
  public int getPartitionsNumber() {
    try {
      return ((OraclePropertyGraph) m_opg).getEdgePartitionsNumber();
    } catch (SQLException e) {
      ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
      return 1;
    }

  }
  @Override
  public long count(String key, Object value, Class dtClass, boolean acceptWildcard) {

    ResultSet  rs = null ;
    PreparedStatement ps = null ;

    ms_log.debug("count: started ");


    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
    OracleTextQueryObject otqo = null ;

    // A null value or the literal "*" means no text condition, so otqo stays null and only key and
    // datatype filter the rows; any other value that is not an OracleTextQueryObject is rejected.
    if ((value !=null) && !"*".equals(value))
    {
      if ((value != null) && !(value instanceof OracleTextQueryObject))
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
    }
    else
    {
      value = (OracleTextQueryObject) null ;
    }
    otqo = (OracleTextQueryObject) value ;

    try
    {

      StringBuilder sbQuery =  new StringBuilder() ;
      // With a query object and no datatype the text reads roughly: select count(distinct eid)
      // from (select eid from <edge table> where contains(V, ?, 1) > 0 and K = ? order by score(n)
      // ..., eid). The count is taken over the inner select.
      sbQuery.append("select count(distinct ").append(getDocIdentifier()).append(")")
      .append(" from (select ").append(getDocIdentifier())
      .append(" from ").append(opg.getEdgeTabName());
      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");

        // A POSITIVE score range keeps rows whose contains() score is above zero; any other range,
        // including null, appends "< 0" instead.
        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0") ;
        else
          sbQuery.append(" < 0") ;

        sbQuery.append(" and K = ? ") ;

        // The T filter is added when either dtClass or the query object's datatype is set, and the
        // binding step further down uses the same condition so placeholder and value counts agree.
        if (dtClass != null || ((otqo != null) && (otqo.getDatatypeClass() != null)))
          sbQuery.append(" and T = ? ") ;

        // The ordering inside the inner select does not change the distinct count; it only mirrors
        // the ordering used by the get queries.
        sbQuery.append(" order by ").append(" score(")
        .append(otqo.getScore())
        .append(") ");

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC") ;
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC") ;

        sbQuery.append(", ").append(getDocIdentifier()) ;
      }
      else
      {
        sbQuery.append(" where K = ? ") ;

        if (dtClass != null || ((otqo != null) && (otqo.getDatatypeClass() != null)))
          sbQuery.append(" and T = ? ") ;

        sbQuery.append(" order by ").append(getDocIdentifier()) ;
      }
      sbQuery.append(") ") ;

      if (ms_bShowProgress)
        ms_log.info("count: query ", sbQuery.toString());

      // Placeholders are numbered from 1 in append order: query body (only with a query object),
      // then key, then datatype. For example, with a query object and dtClass set, indexes 1, 2
      // and 3 get body, key and datatype prefix.
      int idx = 1 ;
      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString()) ;
      // Unless the graph is configured to skip it, each string bind is marked FORM_NCHAR before
      // its value is set, so the text arrives as national-character data.
      boolean bSkipFormNCharSetting =  opg.getSkipFormNCharSettingForTextQuery(); 
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
          ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(idx++, otqo.getQueryBody());
      }
      if (!bSkipFormNCharSetting)
        ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      ps.setString(idx++, key);
      // dtClass takes precedence over the query object's own datatype class; only one of them is
      // bound, matching the single "T = ?" added above.
      if (dtClass != null)
        ps.setInt(idx++, getDatatypePrefix(dtClass));
      else if ((otqo != null) && (otqo.getDatatypeClass() != null))
        ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));


      rs = ps.executeQuery() ;

      // With no row the result is 0. rs and ps are closed in the finally block.
      if (rs != null)
      {
        // The query yields one row; getInt reads it and the int is widened to the long return
        // type.
        if (rs.next())
          return rs.getInt(1);
      }

      return 0;


    }
    catch (SQLException e) {
      ms_log.error("count:", e) ;
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    } finally{
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);

      ms_log.debug("count: done .................... ") ;
    }

  }

  @Override
  public final Set<String> getIndexedKeys() {
    Set<String> propertyNames = new HashSet<String>();
    // Collects edge property names into the set using a fixed degree of parallelism of 4.
    int dop = 4 ;
    ((OraclePropertyGraph)m_opg).getEdgePropertyNames(dop, 0,  propertyNames);
    return propertyNames;
  }

  @Override
  public CloseableIterable<Edge> get(Object query) {
    ResultSet  rs = null;
    PreparedStatement ps = null;

    ms_log.debug("get(Object): started") ;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;

    // flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("get(Object): flush graph updates before get operation");
    // Committing first makes updates made through the graph visible to the SQL that follows.
    m_opg.commit();

    OracleTextQueryObject otqo = null ;

    // Null and "*" are both turned into "no query object", which leads to the unfiltered branch
    // below.
    if ((query == null) || "*".equals(query))
    {
      query = (OracleTextQueryObject) null ;
    }

    if ((query != null) && !(query instanceof OracleTextQueryObject))
      throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

    otqo = (OracleTextQueryObject) query ;

    OracleEdgeIterableImpl iterable = null ;
    try
    {
      StringBuilder sbQuery  = new StringBuilder() ;
      sbQuery.append("select ").append(m_szProjectedVars);

      if (otqo != null)
        sbQuery.append(", score(").append(otqo.getScore()).append(") ");

      sbQuery.append(" from ").append(opg.getEdgeTabName());

      // Only the query-object branch filters rows; the else branch just orders the whole edge
      // table by eid and binds nothing.
      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");

        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0") ;
        else
          sbQuery.append(" < 0") ;

        sbQuery.append(" and K = ? ") ;

        if ((otqo != null) && (otqo.getDatatypeClass() != null))
          sbQuery.append(" and T = ? ") ;

        sbQuery.append(" order by ") ;

        sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC") ;
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC") ;

        sbQuery.append(", ").append(getDocIdentifier()) ;
      }
      else
      {
        sbQuery.append(" order by ").append(getDocIdentifier()) ;
      }

      if (ms_bShowProgress)
      {
        ms_log.info("get: query ", sbQuery.toString());
        if (otqo != null)
          ms_log.info("get: query value ", otqo.getQueryBody());
      }

      int idx = 1 ;
      boolean bSkipFormNCharSetting =  opg.getSkipFormNCharSettingForTextQuery(); 
      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString()) ;
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
          ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);

        ps.setString(idx++, otqo.getQueryBody());

        if (!bSkipFormNCharSetting)
          ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);

        ps.setString(idx++, otqo.getKey());

        // The datatype prefix goes into the third placeholder, after the query body and key; it is
        // only bound when "T = ?" was added to the text.
        if ((otqo != null) && (otqo.getDatatypeClass() != null))
          ps.setInt(idx, getDatatypePrefix(otqo.getDatatypeClass()));

      }

      rs = ps.executeQuery();

      // On success neither the statement nor the result set is closed here; the result set is
      // handed to the returned iterable, which reads it lazily using the graph's fetch size. Only
      // the failure path closes them.
      iterable = new OracleEdgeIterableImpl(opg, rs);
      iterable.iterator().setQueryFetchSize(opg.getQueryFetchSize());
    }
    catch (SQLException e) {
      ms_log.error("get(Object):", e) ;
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    } finally{
      ms_log.debug("get(Object): done .................... ") ;
    }

    return iterable;

  }

  @Override
  public CloseableIterable<Edge> get(String key, Object value, Class dtValue, boolean acceptWildcard) {

    ResultSet  rs = null;
    PreparedStatement ps = null;

    ms_log.debug("get: started") ;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
    OracleTextQueryObject otqo = null ;

    if ((value !=null) && !"*".equals(value))
    {
      if ((value != null) && !(value instanceof OracleTextQueryObject))
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

    }
    else
    {
      value = (OracleTextQueryObject) null ;
    }

    // flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    m_opg.commit();

    otqo = (OracleTextQueryObject) value ;

    OracleEdgeIterableImpl iterable = null ;
    try
    {
      StringBuilder sbQuery  = new StringBuilder() ;
      sbQuery.append("select ").append(m_szProjectedVars);

      if (otqo != null)
        sbQuery.append(", score(").append(otqo.getScore()).append(") ");

      sbQuery.append(" from ").append(opg.getEdgeTabName());

      if (otqo != null)
      {
        sbQuery.append(" where contains(V, ?").append(", 1) ");

        if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
          sbQuery.append(" > 0") ;
        else
          sbQuery.append(" < 0") ;

        sbQuery.append(" and K = ? ") ;

        // An explicit dtValue or the query object's datatype each trigger the T filter; when both
        // are set, the binding step below uses dtValue.
        if ((dtValue != null) || (otqo.getDatatypeClass() != null))
          sbQuery.append(" and T = ? ") ;

        sbQuery.append(" order by ") ;

        sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

        if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" ASC") ;
        else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
          sbQuery.append(" DESC") ;

        sbQuery.append(", ").append(getDocIdentifier()) ;

      }
      else
      {
        // Without a query object only the key is required; the datatype filter is added only from
        // dtValue, since there is no query object to supply one.
        sbQuery.append(" where K = ? ") ;
        if (dtValue != null)
          sbQuery.append(" and T = ? ") ;

        sbQuery.append(" order by ").append(getDocIdentifier()) ;
      }

      if (ms_bShowProgress)
      {
        ms_log.info("get: query ", sbQuery.toString());
        if (otqo != null)
          ms_log.info("get: query value ", otqo.getQueryBody());
      }

      boolean bSkipFormNCharSetting =  opg.getSkipFormNCharSettingForTextQuery(); 
      int idx = 1;
      ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString()) ;
      if (otqo != null)
      {
        if (!bSkipFormNCharSetting)
          ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
        ps.setString(idx++, otqo.getQueryBody()); 
      }
      if (!bSkipFormNCharSetting)
        ((OraclePreparedStatement)ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
      // The key is always bound, either right after the query body or as the first parameter when
      // there is no query object.
      ps.setString(idx++, key);

      if (dtValue != null)
        ps.setInt(idx++, getDatatypePrefix(dtValue));
      else if ((otqo != null) && (otqo.getDatatypeClass() != null))
        ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));

      rs = ps.executeQuery();

      iterable = new OracleEdgeIterableImpl(opg, rs);
      iterable.iterator().setQueryFetchSize(opg.getQueryFetchSize());

    }
    catch (SQLException e) {
      ms_log.error("get:", e) ;
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new OraclePropertyGraphException(e);
    } finally{
      ms_log.debug("get: done .................... ") ;
    }

    return iterable;
  }
  @Override
  public CloseableIterable<Edge>[] getPartitioned(Object [] connections, Object value,                                            int iStartPartitionId) {

    ms_log.debug("getPartitioned: start") ;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;

    // Each element must be a java.sql.Connection, otherwise the cast throws ClassCastException
    // before any query is built; an empty array is rejected right after.
    Connection[] connArray = new Connection[connections.length];
    for (int i = 0; i < connections.length; i++)
      connArray[i] = (Connection) connections[i];
    int iArraySize = connArray.length;
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    OracleTextQueryObject otqo = null ;

    if ((value !=null) && !"*".equals(value))
    {
      if ((value != null) && !(value instanceof OracleTextQueryObject))
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

    }
    else
    {
      value = (OracleTextQueryObject) null ;
    }

    // flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("getPartitioned: flush graph updates before get operation");
    m_opg.commit();

    otqo = (OracleTextQueryObject) value ;

    ResultSet [] rsArray = null ;

    PreparedStatement [] stmtArray = null;
    Iterable<Edge> [] iterableArray = null;
    StringBuilder sbQuery  = null ;

    try {
      boolean isView = opg.isVirtualPropertyGraph() ;
      // For a regular graph each connection reads one table partition, so the count is capped at
      // the partitions that remain. Example: 4 connections, start id 6 and 8 partitions give 4 + 6
      // > 8, so iArraySize becomes 2 and only the first two connections are used.
      if(!isView && ((iArraySize + iStartPartitionId) > opg.getEdgePartitionsNumber()))
        iArraySize = opg.getEdgePartitionsNumber() - iStartPartitionId;
      
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iterableArray = new Iterable[iArraySize];
      int idx = 0;
      try
      {
        while (idx < iArraySize)
        {
          sbQuery  = null ;

          if (!isView)
          {
            sbQuery  = new StringBuilder() ;

            // Each per-connection query carries a parallel(1) hint, so the split across
            // connections supplies the parallelism.
            sbQuery.append("select /*+ parallel(1) */ ").append(m_szProjectedVars);



            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            // Partition names are p followed by idx + 1 + iStartPartitionId; with start id 2,
            // connection 0 reads p3 and connection 1 reads p4.
            sbQuery.append(" from ")
            .append(" ( select * from ")
            .append(opg.getEdgeTabName())
            .append(" partition (p").append(((idx + 1) + iStartPartitionId)).append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");

              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0") ;
              else
                sbQuery.append(" < 0") ;

              // Unlike the keyed overload, the key filter is optional here and is added only when
              // the query object has a key; the binding step checks the same condition.
              if (otqo.getKey() != null)
                sbQuery.append(" and K = ? ") ;

              if (otqo.getDatatypeClass() != null)
                sbQuery.append(" and T = ? ") ;

              sbQuery.append(" order by ") ;

              sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC") ;
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC") ;

              sbQuery.append(", ").append(getDocIdentifier()) ;
            }
            else
            {
              sbQuery.append(" order by ").append(getDocIdentifier()) ;
            }// end otqo != null
          }//end !isView
          else
          {
            // A virtual graph has no partitions to address, so every connection queries the whole
            // edge table and rows are split by the edge id modulo the connection count.
            sbQuery  = new StringBuilder() ;

            sbQuery.append("select ").append(" /*+ parallel(1) ").append(" */ ").append(m_szProjectedVars);

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            sbQuery.append(" from ")
            .append(" ( select * from ")
            .append(opg.getEdgeTabName())
            .append(" ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ");

              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0") ;
              else
                sbQuery.append(" < 0") ;

              if (otqo.getKey() != null)
                sbQuery.append(" and K = ? ") ;

              if (otqo.getDatatypeClass() != null)
                sbQuery.append(" and T = ? ") ;
              // Example: with 3 connections, edge id 7 gives mod(7, 3) = 1, so only the query for
              // idx 1 returns it; every id lands in exactly one query as long as ids are
              // non-negative.
              sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx) ;
              sbQuery.append(" order by ") ;

              sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC") ;
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC") ;

              sbQuery.append(", ").append(getDocIdentifier()) ;
            }
            else
            {
              // Without a query object the view branch still applies the modulo split, so each
              // connection reads its own share of all edges.
              sbQuery.append(" where mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx) ;
              sbQuery.append(" order by ").append(getDocIdentifier()) ;
            }// end otqo != null


          }// end isView

          // Two separate switches can log each query: the info level combined with the runtime
          // show-progress setting, and the show-progress flag cached when the class loaded.
          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
          {
            ms_log.info("getPartitioned: [PQ] query " + idx + " = " , sbQuery.toString());
          }
          if (ms_bShowProgress)
          {
            ms_log.info("get: query ", sbQuery.toString());
            if (otqo != null)
              ms_log.info("get: query value ", otqo.getQueryBody());
          }

          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString()) ;

          // Binding follows the placeholder order of this branch: query body, then the key only if
          // present, then the datatype only if present.
          boolean bSkipFormNCharSetting =  opg.getSkipFormNCharSettingForTextQuery(); 
          int idxStmt = 1;
          if (otqo != null)
          {
            if (!bSkipFormNCharSetting)
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
            // The key is bound only when non-null, matching the "K = ?" added to the SQL only in
            // that case.
            if (otqo.getKey()!= null)
            {
              if (!bSkipFormNCharSetting)
                ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
              stmtArray[idx].setString(idxStmt++, otqo.getKey());
            }
            if (otqo.getDatatypeClass() != null)
              stmtArray[idx].setInt(idxStmt, getDatatypePrefix(otqo.getDatatypeClass()));
          }

          // Statements and result sets stay open after execution; they are passed on for the
          // returned iterables to read.
          rsArray[idx] = stmtArray[idx].executeQuery();

          idx++;
        }// end while
      }//end try
      catch (SQLException e) {
        ms_log.error("getPartitioned: ", e) ;
        // On failure only the statement and result set at the failing index are closed before the
        // error is rethrown.
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
        throw new OraclePropertyGraphException(e);
      }
      // The per-connection result sets are turned into edge iterables in the same order as the
      // connections.
      iterableArray = opg.getEdgesPartitioned(rsArray, true, null, null);

    } catch (SQLException e) {
      ms_log.error("getPartitioned: ", e) ;
      throw new OraclePropertyGraphException(e);
    } finally{
      ms_log.debug("getPartitioned: done .................... ") ;
    }


    return (CloseableIterable<Edge>[]) iterableArray;

  }// end getPartitioned
  @Override
  public CloseableIterable<Edge> [] getPartitioned(Object [] connections, String key, Object value, Class dtValue, boolean acceptWildcard, int iStartPartitionId) {


    ms_log.debug("getPartitioned: start") ;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;

    Connection[] connArray = new Connection[connections.length];
    for (int i = 0; i < connections.length; i++)
      connArray[i] = (Connection) connections[i];
    int iArraySize = connArray.length;
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    OracleTextQueryObject otqo = null ;

    if ((value !=null) && !"*".equals(value))
    {
      if ((value != null) && !(value instanceof OracleTextQueryObject))
        throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

    }
    else
    {
      value = (OracleTextQueryObject) null ;
    }

    // flush graph updates before get operation
    if (ms_bDebug)
      ms_log.debug("get: flush graph updates before get operation");
    m_opg.commit();

    otqo = (OracleTextQueryObject) value ;

    ResultSet [] rsArray = null ;
    PreparedStatement [] stmtArray = null;
    Iterable<Edge> [] iterableArray = null;
    StringBuilder sbQuery  = null ;
    try {
      boolean isView = opg.isVirtualPropertyGraph() ;
      if(!isView && ((iArraySize + iStartPartitionId) > opg.getEdgePartitionsNumber()))
        iArraySize = opg.getEdgePartitionsNumber() - iStartPartitionId;
          
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iterableArray = new Iterable[iArraySize];
      int idx = 0;
      try
      {

        while (idx < iArraySize)
        {
          sbQuery  = null ;
          if (!isView)
          {
            sbQuery  = new StringBuilder() ;

            sbQuery.append("select /*+ parallel(1) */ ").append(m_szProjectedVars) ;

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            sbQuery.append(" from ")
            .append(" ( select * from ")
            .append(opg.getEdgeTabName())
            .append(" partition (p").append(((idx + 1) + iStartPartitionId)).append(") ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ") ;

              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0") ;
              else
                sbQuery.append(" < 0") ;

              // Here K = ? is always part of the text, because the key parameter is bound on every
              // connection regardless of the query object.
              sbQuery.append("and K = ? ");

              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ") ;


              sbQuery.append(" order by ") ;
              sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC") ;
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC") ;
              sbQuery.append(", ").append(getDocIdentifier()) ;

            }
            else
            {
              sbQuery.append("where K = ? ");
              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ") ;
              sbQuery.append(" order by ").append(getDocIdentifier()) ;          
            }// otqo != null
          }//end !isView
          else
          {
            sbQuery  = new StringBuilder() ;

            sbQuery.append("select ").append(" /*+ parallel(1) ").append(" */ ").append(m_szProjectedVars) ;

            if (otqo != null)
              sbQuery.append(", score(").append(otqo.getScore()).append(") ");

            sbQuery.append(" from ")
            .append(" ( select * from ")
            .append(opg.getEdgeTabName())
            .append(" ) t ");

            if (otqo != null)
            {
              sbQuery.append(" where contains(V, ?").append(", 1) ") ;

              if (OracleTextQueryObject.ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
                sbQuery.append(" > 0") ;
              else
                sbQuery.append(" < 0") ;

              // In the view branch the modulo condition comes before the key filter, but it has no
              // placeholder, so the bind order stays query body, key, datatype.
              sbQuery.append(" and mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx)
              .append(" and K = ? ");

              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ") ;

              sbQuery.append(" order by ") ;
              sbQuery.append(" score(").append(otqo.getScore()).append(") ") ;

              if (OracleTextQueryObject.Direction.ASC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" ASC") ;
              else if (OracleTextQueryObject.Direction.DESC.equals(otqo.getOrderByDirection()))
                sbQuery.append(" DESC") ;
              sbQuery.append(", ").append(getDocIdentifier()) ;

            }
            else
            {
              // With no query object the view query filters by modulo, key and optional datatype,
              // in that order.
              sbQuery.append(" where mod(" + getDocIdentifier() + ", " + iArraySize + ")=" + idx) ;
              sbQuery.append(" and K = ? ");
              if ((dtValue != null) || ((otqo != null) && (otqo.getDatatypeClass() != null)))
                sbQuery.append(" and T = ? ") ;
              sbQuery.append(" order by ").append(getDocIdentifier()) ;          
            }// otqo != null
          }// end isView

          if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
          {
            ms_log.info("getPartitioned: [PQ] query " + idx + " = " , sbQuery.toString());
          }
          if (ms_bShowProgress)
          {
            ms_log.info("get: query ", sbQuery.toString());
            if (otqo != null)
              ms_log.info("get: query value ", otqo.getQueryBody());
          }

          boolean bSkipFormNCharSetting =  opg.getSkipFormNCharSettingForTextQuery(); 
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString()) ;

          int idxStmt = 1;  
          if (otqo != null)
          {
            if (!bSkipFormNCharSetting)
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
            stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
          }

          if (!bSkipFormNCharSetting)
            ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
          stmtArray[idx].setString(idxStmt++, key);

          // dtValue wins over the query object's datatype class; only one is bound, matching the
          // single "T = ?" added to the SQL.
          if (dtValue != null)
            stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(dtValue));
          else if ((otqo != null) && (otqo.getDatatypeClass() != null))
            stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(otqo.getDatatypeClass()));

          rsArray[idx] = stmtArray[idx].executeQuery();

          idx++;
        }// end while
      }//end try
      catch (SQLException e) {
        ms_log.error("getPartitioned ", e) ;
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
        throw new OraclePropertyGraphException(e);
      }
      // Result sets are wrapped in the order of the connections that produced them; the number of
      // iterables equals the possibly reduced iArraySize.
      iterableArray = opg.getEdgesPartitioned(rsArray, true, null, null);

    } catch (SQLException e) {
      ms_log.error("getPartitioned: ", e) ;
      throw new OraclePropertyGraphException(e);
    } finally{
      ms_log.debug("getPartitioned: done .................... ") ;
    }

    return (CloseableIterable<Edge>[]) iterableArray;
  }

  @Override
  public String getDirectoryName() {
    // The directory name is the index name itself.
    return getIndexName() ;
  }

  @Override
  public String getDocIdentifier(){
    // eid is the edge id column used for distinct counting, tie-break ordering after the score,
    // and the modulo split on virtual graphs.
    return "eid";
  }

  @Override
  public int getTotalShards() {
    // Each edge table partition is treated as one shard; a failure reading the count is rethrown
    // rather than defaulted.
    try {
      return ((OraclePropertyGraph) m_opg).getEdgePartitionsNumber();
    } catch (SQLException e) {
      throw new OraclePropertyGraphException(e);
    }

  }

  /**
   * The PL/SQL call takes 11 positional binds: graph owner, graph name, preference owner,
   * datastore, filter, storage, word list, stop list, lexer, degree of parallelism and options.
   */
  private String m_szReindexStmt = "begin opg_apis.create_edges_text_idx(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11); end;";

  @Override
  public final void reindexElements(String key) {
    CallableStatement cs = null ;

    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg ;
    try {
      cs = opg.getOracle().getConnection().prepareCall(m_szReindexStmt);
      if (ms_bShowProgress) {
        // The second message logs the options string under the same label as the degree of
        // parallelism.
        ms_log.info("reindexElements: DOP used is ", getIndexParameters().getDOP());
        ms_log.info("reindexElements: DOP used is ", getIndexParameters().getOptions());
      }

      cs.setString(1, opg.getGraphOwner());
      cs.setString(2, opg.getGraphName());
      cs.setString(3, getIndexParameters().getPrefOwner());
      cs.setString(4, getIndexParameters().getDatastore());
      cs.setString(5, getIndexParameters().getFilter());
      cs.setString(6, getIndexParameters().getStorage());
      cs.setString(7, getIndexParameters().getWordList());
      cs.setString(8, getIndexParameters().getStopList());
      cs.setString(9, getIndexParameters().getLexerList());
      cs.setInt(10, getIndexParameters().getDOP());
      cs.setString(11, getIndexParameters().getOptions());
      if (ms_bShowProgress) {
        ms_log.info("reindexElements: executing statement ", m_szReindexStmt);
      }
      cs.execute();
      ms_log.debug("reindexElements: done");
    }
    catch (SQLException sqle) {
      // An existing object with the same name is treated as success and returns quietly. Privilege
      // errors are logged only at debug level, and the length error is logged with a hint; both
      // are still rethrown, as is any other error.
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT)
        ms_log.error("reindexElements: Please enable 32K maximum length support to avoid the following error. ", sqle);
      else if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV)
        ms_log.debug("reindexElements: ", sqle);
      else if (sqle.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) {
        ms_log.debug("reindexElements: name is already used in existing object, ignore. Exception is ", sqle);
        return;
      }
      else
        ms_log.error("reindexElements: ", sqle);
      throw new  OraclePropertyGraphException(sqle);
    }
    finally {
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }

  private String m_szdropIndexStmt = " begin opg_apis.drop_edges_text_idx(:1, :2); end;"; 
  @Override
  public void dropIndex() {
    CallableStatement cs = null ;
    OraclePropertyGraph opg = (OraclePropertyGraph) m_opg ;
    try {
      ms_log.debug("dropIndex: started with  begin opg_apis.drop_edges_text_idx(:1, :2); end;") ;

      cs = opg.getOracle().getConnection().prepareCall(m_szdropIndexStmt);

      cs.setString(1, opg.getGraphOwner());
      cs.setString(2, opg.getGraphName());

      if (ms_bDebug)
        ms_log.debug("dropIndex: executing statement ", m_szdropIndexStmt);

      cs.execute();
      ms_log.debug("dropIndex: done");

    } catch (SQLException sqle) {
      // The log messages in this handler use the reindexElements prefix even though they come from
      // dropIndex.
      if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT)
        ms_log.error("dropIndex: Please enable 32K maximum length support to avoid the following error. ",sqle);
      else if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV)
        ms_log.debug("dropIndex: ", sqle);
      else if (sqle.getErrorCode() == Oracle.ORA_INDEX_NOT_EXIST) {
        ms_log.debug("reindexElements: specified index does not exist, ignore. Exception is ", sqle);
        return;
      }
      else
        ms_log.error("reindexElements: ", sqle);
      throw new  OraclePropertyGraphException(sqle);
    } finally {
      // The callable statement is closed on every path, including the early return for an index
      // that does not exist.
      OracleElementIteratorImpl.quietlyCloseStmt(cs);
    }
  }// end dropIndex

}
