package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

/**
 * An Oracle property graph
 */
public class OraclePropertyGraph
  extends OraclePropertyGraphBase
  implements OraclePropertyGraphAnalytics, OracleChangeTracker
{
  /**
   * One logger shared by all instances and by the static methods.
   */
  static SimpleLog ms_log =
    SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Supplies the connection for every instance method. The static overloads take a connection
   * explicitly instead.
   */
  private Oracle m_oracle;
      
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
}
