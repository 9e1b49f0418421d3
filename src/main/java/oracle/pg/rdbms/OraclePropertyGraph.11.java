package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.VertexCache;
import oracle.pg.text.OracleIndexManager;

/**
 * Property graph stored in Oracle Database in an edge table, a vertex table
 * and a skeleton table.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase implements OraclePropertyGraphAnalytics, OracleChangeTracker
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  private Oracle m_oracle;
  /**
   * Both caches start null. clearRepository dereferences them, so they must be assigned before it
   * runs.
   */
  private VertexCache m_vertexCache = null;
  private EdgeCache m_edgeCache = null;

  private List<OracleElement> m_vecElements = new ArrayList<>();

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
        if (sqle.getErrorCode() != 13223)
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
      int iErrorCode = 955;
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
        if (sqle.getErrorCode() != 13223)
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
      int iErrorCode = 955;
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
      int iErrorCode = 1418;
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
      int iErrorCode = 1418;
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
}
