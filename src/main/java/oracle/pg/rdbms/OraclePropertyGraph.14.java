package oracle.pg.rdbms;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

/**
 * Graph handle that adds change tracking and statistics helpers, built on flashback queries and
 * mdsys.opg_apis calls made over the connection from m_oracle.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
    implements OraclePropertyGraphAnalytics, OracleChangeTracker

{
  /**
   * One logger is shared by all instances. Debug messages that concatenate strings are guarded by
   * isDebugEnabled so that work is skipped when debug is off.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  private Oracle m_oracle;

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
        if (ex.getErrorCode() == 30052)
        {
          ms_log.debug("getEdgeChanges: invalid lower limit snapshot");
          throw ex;
        }

        if (ex.getErrorCode() == 8181)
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
      if (ex.getErrorCode() == 30052)
      {
        ms_log.debug("getVertexChanges: invalid lower limit snapshot");
        throw ex;
      }

      if (ex.getErrorCode() == 8181)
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
      if (ex.getErrorCode() == 30052)
      {
        ms_log.debug("getEdgeChanges: invalid lower limit snapshot");
        throw ex;
      }

      if (ex.getErrorCode() == 8181)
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
}
