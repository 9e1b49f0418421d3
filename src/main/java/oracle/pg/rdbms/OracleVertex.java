/*
 * Represents one vertex stored in Oracle database vertex and edge tables, created through the
 * cache-aware getInstance factory. Traversal methods (getEdges, getVertices, getDegree) flush the
 * graph's pending updates, then build SQL against the edge table. For getEdges and getDegree,
 * generateLabel produces the label filter and setArgs or setArgsUnion bind values in the same
 * placeholder order; getVertices builds and binds its own. Edge and vertex results come back as
 * lazy iterables that keep the result set open and use the graph's fetch size. toString, label and
 * equals call refresh first so a partially loaded vertex reads its state. The TinkerPop 3 methods
 * adapt onto the Blueprints-style methods, and mutations are refused on transient graphs.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OracleCommonUtils;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.OracleTinkerpop30EdgeIteratorImpl;
import oracle.pg.common.OracleTinkerpop30VertexIteratorImpl;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.OracleVertexQuery;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/** <pre>
 *
 *  Vertex in the Oracle database implementation of Property Graph
 *
 * </pre>
 **/
public class OracleVertex extends OracleElement implements OracleVertexBase, Comparable {
  /**
   * The debug flag is read once when the class loads, so the guards that test ms_bDebug (equals,
   * setLabel) do not follow later changes to the log level.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OracleVertex.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Shared placeholder created on the first getEmptyInstance call and returned on every later
   * call.
   */
  private static OracleVertex ms_emptyVertex = null;

  /**
   * Default label; label() also falls back to this value when the field is null.
   */
  private String m_szLabel = "vertex";

 /**
  * Constructor - creates a vertex with no graph attached
  */
  OracleVertex()
  {
  }

  @Override
  public int compareTo(Object o) {
    if (o == null)
      throw new NullPointerException(MSG_ERR_INPUT_NOT_NULL.toString());

    // A non-OracleVertex argument fails here with ClassCastException.
    OracleVertex v = (OracleVertex) o;

    long lthis = m_lID;
    long lthat = v.getId();
    if (lthis < lthat)
      return -1;

    if (lthis == lthat)
      return 0;

    return 1;
  }

 /**
  * Constructor - requires a property graph as input.
  * @param opg
  * @param vid
  * @param label
  */
  OracleVertex(OraclePropertyGraph opg, Long vid, String label)
  {
    // Only sets fields; no database read or cache insertion happens here, and properties are
    // loaded later through refresh.
    super();
    m_opg = opg;
    m_lID = vid;
    m_szLabel = label;
  }

  public String toString()
  {
    refresh(); // the label of a partial vertex is read with its properties
    // Produces text such as "Vertex ID 42 [person] " followed by the getAttributes() output, with
    // "NULL" shown for a missing label.
    StringBuilder sb = new StringBuilder("Vertex ID ");
    sb.append(m_lID)
      .append(" [")
      .append(m_szLabel == null ? "NULL" : m_szLabel)
      .append("] ")
      .append(getAttributes());

    return sb.toString();
  }

  /**
   * Get an instance of OracleVertex
   * @param opg
   * @param vid
   * @return
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg, Long vid)
  {
    // Creates and caches the vertex when the cache misses.
    return getInstance(opg, vid, true);
  }

  /**
   * Get an instance of OracleVertex
   * @param opg
   * @param vid
   * @param bCreateIfAbsentFromCache
   * @return
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                           Long vid,
                                           boolean bCreateIfAbsentFromCache)
  {
    // Stores newly created vertices in the cache.
    return getInstance(opg, vid, bCreateIfAbsentFromCache, false);
  }

  /**
   * Get an instance of OracleVertex
   *
   * @param opg
   * @param vid
   * @param bCreateIfAbsentFromCache
   * @param bSkipStoreToCache
   * @return
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                         Long vid,
                                         boolean bCreateIfAbsentFromCache,
                                         boolean bSkipStoreToCache)
  {
    // A vertex created through this overload has a null label until one is loaded or set.
    return getInstance(opg, vid, bCreateIfAbsentFromCache, bSkipStoreToCache, null);
  }

  /**
   * Get an instance of OracleVertex
   *
   * @param opg
   * @param vid
   * @param bCreateIfAbsentFromCache
   * @param bSkipStoreToCache
   * @param label
   * @return
   */
  public static OracleVertex getInstance(OraclePropertyGraph opg,
                                         Long                vid,
                                         boolean             bCreateIfAbsentFromCache,
                                         boolean             bSkipStoreToCache,
                                         String              label)
  {
    // Cache first: a hit returns the cached object as is, so the label argument is ignored for
    // vertices already cached.
    OracleVertex ov = null;
    VertexCache vc = opg.getVertexCache();
    if (vc != null)
      ov = (OracleVertex)vc.get(vid);

    if (ov != null)
    {
      ms_log.debug("getInstance: fetched one vertex from the cache");
      return ov;
    }

    // On a miss, either builds a new vertex or returns null when bCreateIfAbsentFromCache is
    // false. Without a cache, each call builds a separate object for the same id.
    if (bCreateIfAbsentFromCache)
    {
      ov = new OracleVertex(opg, vid, label);
      // The new vertex is stored only when a cache exists and the caller did not ask to skip
      // storing.
      if (vc != null && !bSkipStoreToCache)
      {
        ms_log.debug("getInstance: start a new vertex and put into the cache");
        vc.put(ov);
      }
      else
        ms_log.debug("getInstance: start a new vertex. skip caching");
    }
    else
      ms_log.debug("getInstance: return NULL per bCreateIfAbsentFromCache");

    return ov;
  }

  /**
   * Builds the label filter appended after a WHERE condition. Non-null labels become ?
   * placeholders and null labels become an IS NULL test. For example, ("a","b") gives " and ( EL
   * in (?,?) ) ", (null) gives " and ( EL IS NULL ) ", and (null,"a") gives " and ( EL IS NULL  or
   * EL in (?) ) ". No labels give an empty string, and the placeholder count always equals the
   * number of non-null labels.
   */
  private String generateLabel(String... labels)
  {
    StringBuilder sb = new StringBuilder(" and (");
    StringBuilder sbLbls = new StringBuilder();
    boolean bNullLbl = false;
    String szNullLbl = " EL IS NULL ";
    if (labels != null && labels.length > 0)
    {
      sbLbls.append(" EL in (");

      int iCount = 0;
      for (String szLbl : labels)
      {
        if (szLbl == null)
          bNullLbl = true;
        else
        {
          if (iCount > 0)
            sbLbls.append(",");
          sbLbls.append("?");
          iCount++;
        }
      }

      sbLbls.append(") ");
      // All labels were null, so only the IS NULL test is emitted and the empty IN list is
      // discarded.
      if (iCount == 0 && bNullLbl)
        return sb.append(szNullLbl).append(") ").toString();
      else
      {
        if (!bNullLbl)
          return sb.append(sbLbls).append(") ").toString();
        else
          return sb.append(szNullLbl).append(" or ").append(sbLbls).append(") ").toString();
      }
    }

    return "";
  }

  /**
   * Binds s as parameter 1, then each non-null label as an NCHAR string. Nulls are skipped to
   * match generateLabel's placeholders. The query runs here, and the returned result set still
   * depends on the caller's open statement. The cast requires an Oracle driver statement.
   */
  ResultSet setArgs(PreparedStatement ps,
                    String            s,
                    String...         labels)
      throws SQLException
  {
    int iCount = 1;
    ps.setString(iCount++, s);
    if (labels != null && labels.length > 0)
    {
      for (String szLbl : labels)
      {
        if (szLbl != null)
        {
          ((OraclePreparedStatement)ps)
            .setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }

    ResultSet rs = ps.executeQuery();
    return rs;
  }

  /**
   * Variant for "(DVID=? or SVID=?)" queries, where the id fills the first two parameters before
   * the labels.
   */
  ResultSet setArgs(PreparedStatement ps,
                    String            s,
                    String            s2,
                    String... labels)
      throws SQLException
  {
    int iCount = 1;
    ps.setString(iCount++, s);
    ps.setString(iCount++, s2);
    if (labels != null && labels.length > 0)
    {
      for (String szLbl : labels)
      {
        if (szLbl != null)
        {
          ((OraclePreparedStatement)ps)
            .setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }

    ResultSet rs = ps.executeQuery();
    return rs;
  }

  /**
   * Binds for a UNION query that repeats the label filter in each branch: s, then the labels, then
   * s2, then the labels again. With labels ("a"), the parameters are 1=s, 2="a", 3=s2, 4="a".
   */
  ResultSet setArgsUnion(PreparedStatement ps,
                         String            s,
                         String            s2,
                         String... labels)
      throws SQLException
  {
    int iCount = 1;
    ps.setString(iCount++, s);
    if (labels != null && labels.length > 0)
    {
      for (String szLbl : labels)
      {
        if (szLbl != null)
        {
          ((OraclePreparedStatement)ps)
            .setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }

    ps.setString(iCount++, s2);
    if (labels != null && labels.length > 0)
    {
      for (String szLbl : labels)
      {
        if (szLbl != null)
        {
          ((OraclePreparedStatement)ps)
            .setFormOfUse(iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount++, szLbl);
        }
      }
    }

    ResultSet rs = ps.executeQuery();
    return rs;
  }

  @Override
  public Iterable<Edge> getEdges(Direction direction, String... labels)
  {
    // Passes no optimization flag to the iterable.
    return getEdges(direction, null, labels);
  }

  /**
   * Flushing first makes in-memory edge changes visible to the SQL query below.
   */
  public Iterable<Edge> getEdges(Direction direction,
                                 OraclePropertyGraphBase.OptimizationFlag flag,
                                 String... labels)
  {
    // flush the edges
    m_opg.flushUpdates();

    return getEdgesNoFlush(direction, flag, labels);
  }

  /**
   * Reads without flushing, so the result reflects only what is already in the edge table.
   */
  Iterable<Edge> getEdgesNoFlush(Direction direction,
                                 OraclePropertyGraphBase.OptimizationFlag flag,
                                 String... labels )
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("getEdges: for vertex ", getId() +
                   " , start with direction and labels. Direction is " + direction);
      if (labels != null && labels.length > 0)
      {
        for (String szLbl : labels)
          ms_log.debug("getEdges: label used is ", szLbl);
      }
      else
        ms_log.debug("getEdges: no label specified ");
    }

    // Empty-string labels are replaced in place with OracleEdge.EMPTY_LBL before the SQL is built,
    // which changes an array the caller passed in explicitly.
    if (labels != null && labels.length > 0)
    {
      for (int i = 0; i < labels.length; i++)
      {
        if (labels[i] != null && labels[i].isEmpty())
          labels[i] = OracleEdge.EMPTY_LBL;
      }
    }

    ResultSet rs = null;
    OracleEdgeIterableImpl iterable = null;
    PreparedStatement ps = null;
    try
    {
      // Rows carry per-row k, t, v, vn and vt columns and are ordered by eid, so all rows of one
      // edge are contiguous. If direction matches none of the three branches, no query runs and rs
      // stays null when the iterable is built.
      if (Direction.OUT.equals(direction))
      {
        ms_log.debug("getEdges: OUT");
        StringBuilder sbQuery =
          new StringBuilder("select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn,")
              .append(m_opg.processVT("vt"))
              .append(",vts,vte from ")
              .append(m_opg.getEdgeTabName())
              .append(" where SVID=? ").append(generateLabel(labels))
              .append(" order by eid ");
        ms_log.debug("getEdges: Dir=OUT query stmt ", sbQuery.toString());
        ps = m_opg.getOracle().getConnection().
                                 prepareStatement(sbQuery.toString());
        // The vertex id is bound as a string through setArgs.
        rs = setArgs(ps, getId().toString(), labels);
      }
      else if (Direction.IN.equals(direction))
      {
        ms_log.debug("getEdges: IN");
        ps = m_opg.getOracle().getConnection().
            prepareStatement("select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn," +
                             m_opg.processVT("vt") + ",vts,vte from " +  m_opg.getEdgeTabName() +
                             " where DVID=? " + generateLabel(labels) + " order by eid ");
        rs = setArgs(ps, getId().toString(), labels);
      }
      else if (Direction.BOTH.equals(direction))
      {
        ms_log.debug("getEdges: BOTH");
        StringBuilder sbQuery =
          new StringBuilder("select /*+ parallel(1) */ eid,SVID,DVID,el,k,t,v,vn,")
              .append(m_opg.processVT("vt"))
              .append(",vts,vte from ")
              .append(m_opg.getEdgeTabName())
              .append(" where (DVID=? or SVID=?) ").append(generateLabel(labels))
              .append(" order by eid ");
        ms_log.debug("getEdges: Dir=BOTH query stmt ", sbQuery.toString());
        ps = m_opg.getOracle().getConnection().
                                 prepareStatement(sbQuery.toString());
        // BOTH needs the id twice, once for DVID and once for SVID.
        rs = setArgs(ps, getId().toString(), getId().toString(), labels);
      }

      // The iterable takes over the open result set; rows are fetched lazily with the graph's
      // fetch size.
      iterable = new OracleEdgeIterableImpl(m_opg, rs, flag);
      iterable.iterator().setQueryFetchSize(m_opg.getQueryFetchSize());
    }
    catch (SQLException e)
    {
      ms_log.error("getEdges:", e);
      // clean up the result set and statement
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      // Nothing is closed on success, because the iterable still reads from the result set.
      ms_log.debug("getEdges: done ________");
    }

    return iterable;
  }

  @Override
  public Iterable<Vertex> getVertices(Direction direction, String... labels)
  {
    return getVertices(direction, null, labels);
  }

  /**
   * Returns neighbour vertices through a subquery on the edge table, so a neighbour reached by
   * several edges is selected once. Vertex rows are ordered by VID.
   */
  public Iterable<Vertex> getVertices(Direction direction,
                                      OraclePropertyGraphBase.OptimizationFlag flag,
                                      String... labels)
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getVertices: start with direction and labels. Direction is ", direction);

    // Counts every label, null ones included. Each label gets its own ? and is bound in order
    // below, which differs from generateLabel's handling of nulls.
    int iLblCount = 0;
    if (labels != null && labels.length > 0)
    {
      for (int i = 0; i < labels.length; i++)
      {
        if (labels[i] != null && labels[i].isEmpty())
        {
          labels[i] = OracleEdge.EMPTY_LBL;
          if (ms_log.isDebugEnabled())
            ms_log.debug("getVertices: label used is ", labels[i]);
        }

        iLblCount++;
      }
    }

    // update the database
    m_opg.flushUpdates();

    ResultSet rs = null;
    PreparedStatement ps = null;
    OracleVertexIterableImpl iterable = null;
    try
    {
      String szStmt = null;
      StringBuilder sb = new StringBuilder();

      if (direction.equals(Direction.OUT))
      {
        // OUT: vertices that are the destination (DVID) of edges whose source is this vertex.
        sb.append("select /*+ parallel(1) */ vid,vl,k,t,v,vn," + m_opg.processVT("vt") + ",vts,vte from ")
          .append(m_opg.getVertexTabName())
          .append(" where vid in (").append("    select DVID from ")
          .append(m_opg.getEdgeTabName()).append("     where ");
        if (iLblCount > 0)
        {
          sb.append(" el in (");
          int iCount = 0;
          for (int i=0; i<labels.length; i++)
          {
            if (++iCount == 1)
              sb.append("?");
            else
              sb.append(",?");
          }
          sb.append(" ) and ");
        }
        sb.append(" SVID = ? ) order by VID ");
      }
      else if (direction.equals(Direction.IN))
      {
        // IN: vertices that are the source (SVID) of edges whose destination is this vertex.
        sb.append("select /*+ parallel(1) */ vid,vl,k,t,v,vn," + m_opg.processVT("vt") + ",vts,vte from ")
          .append(m_opg.getVertexTabName())
          .append(" where vid in (").append("    select SVID from ")
          .append(m_opg.getEdgeTabName()).append("     where ");
        if (iLblCount > 0)
        {
          sb.append(" el in (");
          int iCount = 0;
          for (int i=0; i<labels.length; i++)
          {
            if (++iCount == 1)
              sb.append("?");
            else
              sb.append(",?");
          }

          sb.append(" ) and ");
        }
        sb.append(" DVID = ? ) order by VID ");
      }
      else
      {
        // BOTH: decode returns the other endpoint of each edge. With this id 5, edge 5→9 yields 9,
        // edge 3→5 yields 3, and a self-loop 5→5 yields 5.
        sb.append(" select /*+ parallel(1) */ vid,vl,k,t,v,vn," + m_opg.processVT("vt") + ",vts,vte from ")
          .append(m_opg.getVertexTabName()).append(" where vid in (")
          .append("    select decode(SVID, ?, DVID, SVID) from ")
          .append(m_opg.getEdgeTabName()).append("     where ");
        if (iLblCount > 0)
        {
          sb.append(" el in (");
          int iCount = 0;
          for (int i=0; i<labels.length; i++)
          {
            if (++iCount == 1)
              sb.append("?");
            else
              sb.append(",?");
          }

          sb.append(" ) and ");
        }

        sb.append(" (DVID=? or SVID = ?)) order by VID ");
      }

      szStmt = sb.toString();
      if (ms_log.isDebugEnabled())
        ms_log.debug("getVertices: stmt ", szStmt);

      ps = m_opg.getOracle().getConnection().prepareStatement(szStmt);

      // Bind order follows the text order of the placeholders. For BOTH with labels ("a","b"), the
      // parameters are 1=id (decode), 2="a", 3="b", 4=id (DVID), 5=id (SVID). OUT and IN bind the
      // labels first, then the id. Here ids are bound as longs, not strings.
      int iCount = 0;

      if (direction.equals(Direction.BOTH))
      {
        iCount += 1;
        ps.setLong(iCount, getId());
      }

      if (iLblCount > 0)
      {
        for (String szLabel : labels)
        {
          ((OraclePreparedStatement)ps).setFormOfUse(
              ++iCount, OraclePreparedStatement.FORM_NCHAR);
          ps.setString(iCount, szLabel);
        }
      }

      iCount += 1;
      ps.setLong(iCount, getId());
      if (direction.equals(Direction.BOTH))
      {
        iCount += 1;
        ps.setLong(iCount, getId());
      }

      rs = ps.executeQuery();

      // As in getEdges, the iterable owns the open result set and uses the graph's fetch size.
      iterable = new OracleVertexIterableImpl(m_opg, rs, flag);
      OracleVertexIteratorImpl iterator = iterable.iterator();
      iterator.setQueryFetchSize(m_opg.getQueryFetchSize());
    }
    catch (SQLException e)
    {
      ms_log.error("getVertices:", e);
      // clean up the result set and statement
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      ms_log.debug("getVertices: done .................... ");
    }

    return iterable;
  }

  @Override
  public long getDegree(Direction direction, String... labels)
  {

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("getDegree: for vertex ", getId() +
                   " , start with direction and labels. Direction is " + direction);
      if (labels != null && labels.length > 0)
      {
        for (String szLbl : labels)
          ms_log.debug("getDegree: label used is ", szLbl);
      }
      else
        ms_log.debug("getDegree: no label specified ");
    }

    if (labels != null && labels.length > 0)
    {
      for (int i =0; i < labels.length; i++)
      {
        if (labels[i] != null && labels[i].isEmpty())
          labels[i] = OracleEdge.EMPTY_LBL;
      }
    }

    // flush the edges
    m_opg.flushUpdates();

    ResultSet rs = null;
    PreparedStatement ps = null;
    try
    {
      if (Direction.OUT.equals(direction))
      {
        ms_log.debug("getDegree: OUT");
        StringBuilder sbQuery =
          new StringBuilder("select count(*) from (select distinct eid from ")
              .append(m_opg.getEdgeTabName())
              .append(" where SVID=? ").append(generateLabel(labels))
              .append(" )");
        ms_log.debug("getDegree: Dir=OUT query stmt ", sbQuery.toString());
        ps = m_opg.getOracle().getConnection().
                                 prepareStatement(sbQuery.toString());
        rs = setArgs(ps, getId().toString(), labels);
      }
      else if (Direction.IN.equals(direction))
      {
        ms_log.debug("getDegree: IN");
        ps = m_opg.getOracle().getConnection().
            prepareStatement("select count(*) from (select distinct eid from " +
                             m_opg.getEdgeTabName() +
                             " where DVID=? " + generateLabel(labels) + ")");
        rs = setArgs(ps, getId().toString(), labels);
      }
      else if (Direction.BOTH.equals(direction))
      {
        ms_log.debug("getDegree: BOTH");
        StringBuilder sbQuery = null;
        // A configuration switch chooses between an OR predicate and a UNION of two selects. Both
        // remove duplicates, so a self-loop on this vertex counts once either way.
        if (Parameters.getInstance().getUseDisjunctionInGetDegree())
        {
          sbQuery =
              new StringBuilder("select count (*) from (select distinct eid from ")
                  .append(m_opg.getEdgeTabName())
                  .append(" where (DVID=? or SVID=?) ").append(generateLabel(labels))
                  .append(" )");
          ms_log.debug("getDegree: Dir=BOTH query stmt ", sbQuery.toString());
          ps = m_opg.getOracle().getConnection().
                                   prepareStatement(sbQuery.toString());
          rs = setArgs(ps, getId().toString(), getId().toString(), labels);
        }
        else
        {
          sbQuery =
              new StringBuilder("select count (*) from ((select eid from ")
                  .append(m_opg.getEdgeTabName())
                  .append(" where DVID=? ").append(generateLabel(labels))
                  .append(" )")
                  .append(" union ( select eid from ")
                  .append(m_opg.getEdgeTabName())
                  .append(" where SVID=? ").append(generateLabel(labels))
                  .append(" ))");
          ms_log.debug("getDegree: Dir=BOTH query stmt ", sbQuery.toString());
          ps = m_opg.getOracle().getConnection().
                                   prepareStatement(sbQuery.toString());
          // The UNION text repeats the label filter, so setArgsUnion binds the labels twice.
          rs = setArgsUnion(ps, getId().toString(), getId().toString(), labels);
        }
      }

      // count(*) returns one row whenever a query ran; rs is null only when the direction matched
      // no branch, and the method then reports 0.
      if (rs != null && rs.next())
        return rs.getLong(1);
      else
      {
        ms_log.debug("getDegree: no elements found, return 0");
        return 0;
      }
    }
    catch (SQLException e)
    {
      ms_log.error("getDegree:", e);
      throw new oracle.pg.common.OraclePropertyGraphException(e);
    }
    finally
    {
      // Runs after the count has been read, closing the result set on both the return and the
      // exception paths.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getDegree: done ________");
    }
  }

  @Override
  public VertexQuery query()
  {
    ms_log.debug("query: start");
    // Returns a query builder bound to this vertex; the query itself runs later.
    return new OracleVertexQuery(this);
  }

  @Override
  public void remove()
  {
    ms_log.debug("remove: start");
    // Refuses removal on a transient graph before anything is changed.
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
        "Property Graph is a transient graph, no update operations allowed");

    // The graph removes the vertex first; cleanup() then clears this object's own state.
    m_opg.removeVertex(this);

    cleanup();
  }

  @Override
  public Edge addEdge(String label, Vertex inVertex)
  {
    ms_log.debug("addEdge: start");
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
        "Property Graph is a transient graph, no update operations allowed");

    // A null id lets the graph choose the edge id. This vertex is the out end, and inVertex is the
    // in end.
    Edge e = m_opg.addEdge(null, this, inVertex, label);

    ms_log.debug("addEdge: done");
    return e;
  }

  @Override
  public void forceRefresh() throws Exception
  {
    // Reloads this vertex's state from the database into this same object; the true argument is
    // passed through to readVertexFromDB.
    m_opg.readVertexFromDB(m_lID, this, true);
  }

  public static OracleVertex getEmptyInstance()
  {
    // The placeholder has no graph or id set by this class, and setCreatedWithOptFlag(true) is
    // applied once when it is first built.
    if (ms_emptyVertex == null)
    {
      ms_emptyVertex = new OracleVertex();
      ms_emptyVertex.setCreatedWithOptFlag(true);
    }

    return ms_emptyVertex;
  }

  public boolean equals(Object o)
  {
    ms_log.debug("equals: starts");
    if (o == null)
    {
      ms_log.debug("equals: object to compare is null, return false");
      return false;
    }

    if (this == o)
    {
      ms_log.debug("equals: object is the same, return true");
      return true;
    }

    if (this.getClass() != o.getClass())
    {
      if (ms_bDebug)
        ms_log.debug("equals: object class are different, o class is ", o.getClass().getName());
      return false;
    }

    // refresh 'this'
    if (ms_bDebug)
      ms_log.debug("equals: refresh this object, to get most updated state");
    this.refresh();

    if (ms_bDebug)
      ms_log.debug("equals: refresh object to compare, to get most updated state");
    OracleVertex ov = (OracleVertex) o;
    ov.refresh();

    // check id
    if (!getId().equals(ov.getId()))
    {
      if (ms_bDebug)
        ms_log.debug("equals: ids are different, return false");
      return false;
    }

    // get key sets of the two objects
    Set<String> setKeys = getPropertyKeys();
    Set<String> setKeys2 = ov.getPropertyKeys();
    // Only sizes are compared here. A key present on one side only is caught in the loop, because
    // the other side returns null for it.
    if (setKeys.size() != setKeys2.size())
    {
      if (ms_bDebug)
        ms_log.debug("equals: different key sets, return false");
      return false;
    }

    for (String szKey : setKeys)
    {
      Object obj = getProperty(szKey);
      Object obj1 = ov.getProperty(szKey);
      if (obj == null && obj1 != null)
      {
        if (ms_bDebug)
          ms_log.debug("equals: value exists for key "
                       + szKey
                       + "in the object",
                       " to compare but not in this one ");

        return false;
      }

      // A key whose value is null in the other vertex makes the vertices unequal, unless this side
      // is null too.
      if (obj1 == null)
      {
        if (ms_bDebug)
          ms_log.debug("equals: value exists for key "
                       + szKey
                       + "in this object",
                       " but not in object to compare ");
        if (obj != null)
          return false;
        continue;
      }

      // When plain equals fails, the listed boxed, String and Date types are unequal outright.
      // Other values must both be Serializable and are compared by their serialized strings.
      if (!obj.equals(obj1))
      {
        if (ms_bDebug)
          ms_log.debug("equals: different values for key "
                       + szKey
                       + ", this object: " + obj,
                       ", other vertex: " + obj1);
        if (obj instanceof String || obj instanceof Integer ||
                 obj instanceof Long || obj instanceof Double ||
                 obj instanceof Float || obj instanceof Date ||
                 obj instanceof Boolean || obj instanceof Byte ||
                 obj instanceof Short || obj instanceof Character)
        {
          if (ms_bDebug)
            ms_log.debug("equals: primitive types return false");
          return false;
        }

        if (! (obj instanceof Serializable) || !(obj1 instanceof Serializable))
        {
          if (ms_bDebug)
            ms_log.debug("equals: different values even in serializable");
          return false;
        }

        ms_log.debug("equals: parse serializable objects and compare");
        try
        {
          String str1 = OraclePropertyGraph.serializableToStr((Serializable)obj);
          String str2 = OraclePropertyGraph.serializableToStr((Serializable)obj1);
          if (ms_bDebug)
            ms_log.debug("equals: str1: ", str1 + ", str2: " + str2);
          // Equal serialized strings leave the pair treated as equal. A null string from either
          // side also does not produce false.
          if (str1 != null && str2 != null && !str1.equals(str2))
            return false;
        }
        catch (Exception e)
        {
          if (ms_bDebug)
            ms_log.debug("equals: exception found when trying to parse serializable ", e);
          return false;
        }
      }
    }

    ms_log.debug("equals: true");
    return true;
  }

  public int hashCode()
  {
    ms_log.debug("hashCode: start");
    // The hash mixes the id, the key count, and each key and value. The order of iteration over
    // the key set affects the result.
    int hc = getId().hashCode();
    Set<String> setKeys = getPropertyKeys();
    hc = OracleCommonUtils.revolve(hc, setKeys.size());
    for (String szKey : setKeys)
    {
      hc = OracleCommonUtils.revolve(hc, szKey.hashCode());
      Object obj = getProperty(szKey);
      hc = OracleCommonUtils.revolveValue(hc, obj);
    }

    return hc;
  }

  @Override
  public void setPropertyGraph(OraclePropertyGraphBase opg) {
    // The cast means only an OraclePropertyGraph from this package can be attached; any other
    // implementation throws ClassCastException.
    m_opg = (OraclePropertyGraph) opg;
  }

  @Override
  public <V> OracleVertexProperty<V> property(String key) {
    // Builds a new wrapper on each call. A missing key still yields a property object, holding a
    // null value.
    return new  OracleVertexProperty<V>(this, key, (V) getProperty(key));
  }

  @Override
  public OracleVertexProperty property(String key, Object value) {
    // Stores through setProperty, then wraps the value that was passed in.
    setProperty(key, value);
    return new  OracleVertexProperty<>(this, key, value);
  }

  public <V> java.util.Iterator<org.apache.tinkerpop.gremlin.structure.VertexProperty<V> >
      properties(java.lang.String... propertyKeys) {
    List<VertexProperty<V>> properties = new ArrayList<VertexProperty<V>>();

    // No keys means all current keys. Each requested key produces one entry, even a key that has
    // no value.
    if (null == propertyKeys || propertyKeys.length <= 0) {
      Set<String> keys = this.getPropertyKeys();
      propertyKeys = new String[keys.size()];
      propertyKeys = keys.toArray(propertyKeys);
    }

    for (String key : propertyKeys) {
      properties.add(this.property(key));
    }

    return properties.iterator();
  }

  public org.apache.tinkerpop.gremlin.structure.Edge addEdge(String label,
        org.apache.tinkerpop.gremlin.structure.Vertex inVertex,
        Object... keyValues ) {

    ms_log.debug("addEdge: start");
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
        "Property Graph is a transient graph, no update operations allowed");

    if (null == inVertex) {
      throw new IllegalArgumentException("Destination vertex cannot be null");
    }

    if (!(inVertex instanceof OracleVertex)) {
      throw new oracle.pg.common.OraclePropertyGraphException( "Cannot add vertex as it is not an instance of OracleVertex");
    }

    ElementHelper.validateLabel(label);
    ElementHelper.legalPropertyKeyValueArray(keyValues);

    // Empty when no T.id pair is given, which leaves the graph to choose the id.
    Object idValue = ElementHelper.getIdValue(keyValues).orElse(null);

    OracleVertexBase oInVertex = (OracleVertexBase)inVertex;
    OracleEdge e = (OracleEdge) m_opg.addEdge(idValue, this, oInVertex, label);

    ms_log.debug("addEdge: append properties");

    /* set non-id properties */
    ElementHelper.attachProperties(e, keyValues);

    ms_log.debug("addEdge: done");
    return e;
  }

  @Override
  public java.util.Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices(org.apache.tinkerpop.gremlin.structure.Direction direction,
        java.lang.String... edgeLabels)
  {
    // Converts the TinkerPop 3 direction to the Blueprints enum and delegates to getVertices,
    // which flushes pending updates.
    Direction directionTinker23 =
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);

    Iterator<Vertex> vertices = this.getVertices( directionTinker23, edgeLabels).iterator();
    return new OracleTinkerpop30VertexIteratorImpl(vertices);
  }

  @Override
  public java.util.Iterator<org.apache.tinkerpop.gremlin.structure.Edge> edges(org.apache.tinkerpop.gremlin.structure.Direction direction,
        java.lang.String... edgeLabels) {
    // Same conversion as vertices; getEdges flushes pending updates before querying.
    Direction directionTinker23 =
        OraclePropertyGraphUtilsBase.castToTinkerpop23Direction(direction);

    Iterator<Edge> edges = this.getEdges( directionTinker23, edgeLabels).iterator();
    return new OracleTinkerpop30EdgeIteratorImpl(edges);
  }

  @Override
  public String label()
  {
    // Refresh loads the label of a partially read vertex. A label that is still null is replaced
    // with the default in the field only, without queueing an update.
    refresh();
    if (m_szLabel == null)
    {
      //vertex label cannot be null. Set it to the default label
      ms_log.debug("label: label cannot be null, use default");
      m_szLabel = "vertex";
    }

    return m_szLabel;
  }

  @Override
  public void setLabel(String szLbl)
  {
    // Defaults to queueing the change and updating the indices.
    setLabel(szLbl, false, false);
  }

  @Override
  public void setLabel(String szLbl, boolean skipQueue, boolean skipLucene)
  {
    // The transient check comes before the no-change checks, so even a call that changes nothing
    // throws on a transient graph.
    if (m_opg.isTransientPropertyGraphInstance())
      throw new oracle.pg.common.OraclePropertyGraphException(
        "Property Graph is a transient graph, no update operations allowed");

    if (szLbl == null && m_szLabel == null)
    {
      // both labels are null, no need to do anything
      ms_log.debug("setLabel: both labels are equal to NULL, do nothing");
      return;
    }

    if (szLbl != null && m_szLabel != null && szLbl.equals(m_szLabel))
    {
      // both labels are equivalent but not null, no need to do anything
      ms_log.debug("setLabel: both labels are not null, but the same, do nothing");
      return;
    }

    ms_log.debug("setLabel: label changed, check update and add to queue");
    // The field is updated before the queue decisions, so with skipQueue the new label exists only
    // in this object.
    m_szLabel = szLbl;

    if (skipQueue)
    {
      if (ms_bDebug)
        ms_log.debug("setLabel: skipQueue set to true, do nothing");

      return;
    }

    // skipLucene registers the change with the graph without the index update; otherwise the
    // change is registered along with index maintenance.
    if (skipLucene)
    {
      if (ms_bDebug)
        ms_log.debug("setLabel: skipLucene set to true, call addUpdatedElement");

      // only update the cache and update queue
      m_opg.addUpdatedElement(this);
    }
    else
    {
      if (ms_bDebug)
        ms_log.debug("setLabel: skipLucene set to false, call addUpdatedElementWithIndices");

      // update the cache and add element to the lucene queue
      m_opg.addUpdatedElementWithIndices(this);
    }
  }

}
