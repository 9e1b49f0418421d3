/*
 * Declares graph analytics in five groups: shortest path, triangle counting, PageRank, cluster
 * finding and collaborative filtering. In each group, a ...Prep method and a ...Cleanup method
 * take identical parameter lists, and one or more run methods take StringBuilders and table names
 * with matching names. The implementing code decides how the builders and names are used. Every
 * method declares SQLException.
 */
package oracle.pg.rdbms;

import java.sql.SQLException;

/*
 * Interface OraclePropertyGraphAnalytics.
 */
public interface OraclePropertyGraphAnalytics {

  /**
   *  Shortest Path.
   */
  void shortestPathPrep(StringBuilder sbCreateTab, String tabName)
                 throws SQLException;

  /**
   * This overload takes vertex objects; the Long overloads below take vertex IDs instead.
   */
  String shortestPath(OracleVertex vStart, OracleVertex vEnd,
                 StringBuilder sbCreateTab)
               throws SQLException;

  /**
   * Adds an edge-table StringBuilder and a table name to the three-argument form.
   */
  String shortestPath(OracleVertex vStart, OracleVertex vEnd,
                 StringBuilder sbCreateTab, StringBuilder sbEdgeTab, String tabName )
               throws SQLException;

  String shortestPath(Long vIdStart, Long vIdEnd,
                 StringBuilder sbCreateTab)
               throws SQLException;

  String shortestPath(Long vIdStart, Long vIdEnd,
                 StringBuilder sbCreateTab, StringBuilder sbEdgeTab, String tabName)
               throws SQLException;

  /**
   * The widest shortest-path overload: it takes separate names for the work table and the edge
   * table, plus a Long maxDepth.
   */
  String shortestPath(Long vIdStart, Long vIdEnd,
                 StringBuilder sbCreateTab, String tabName,
                 StringBuilder sbEdgeTab, String edgeTabName, Long maxDepth)
               throws SQLException;

  /**
   * Takes the same two parameters as shortestPathPrep.
   */
  void shortestPathCleanup(StringBuilder sbCreateTab, String tabName)
               throws SQLException;

  /**
   *  Count Triangle.
   */
  void countTrianglePrep(StringBuilder sbCreateUTab,
                         StringBuilder sbCreateTriTab,
                         StringBuilder sbCreateOptTab, 
                         String tabName)
               throws SQLException;

  /**
   * Takes the same four parameters, in the same order, as countTrianglePrep.
   */
  void countTriangleCleanup(StringBuilder sbCreateUTab,
                         StringBuilder sbCreateTriTab,
                         StringBuilder sbCreateOptTab, 
                         String tabName)
               throws SQLException;

  /**
   * Takes only the triangle-table builder and returns a long.
   */
  long countTriangle(StringBuilder sbCreateTriTab)
               throws SQLException;

  /**
   * Adds chunkSize, batchSize, trianTabName and optTabName to the single-builder form.
   */
  long countTriangle(StringBuilder sbCreateTriTab,
                     int chunkSize, int batchSize,
                     String trianTabName,
                     String optTabName)
               throws SQLException;

  /**
   * Takes all three builders from countTrianglePrep plus iMaxSamples and the chunk, batch and
   * table-name arguments, and returns a long.
   */
  long estimateTriangleRenum(StringBuilder sbUndirTab,
                         StringBuilder sbTriTab,
                         StringBuilder sbOptTab, 
                         int iMaxSamples,
                         int chunkSize, int batchSize,
                         String trianTabName,
                         String optTabName)
               throws SQLException;

  /**
   * The triangle-table builder comes first here, ahead of the undirected-table builder, which is
   * the reverse of the order in countTrianglePrep; callers must pass the builders in this order.
   */
  long countTriangleRenum(StringBuilder sbCreateTriTab,
                         StringBuilder sbCreateUTab,
                         StringBuilder sbCreateTab, 
                         int chunkSize, int batchSize,
                         String trianTabName,
                         String optTabName)
               throws SQLException;

  /**
   *  PageRank.
   */
  void pageRankPrep(StringBuilder sbOutDegTab,
                    StringBuilder sbInEdgeTab,
                    StringBuilder sbIterTab, 
                    StringBuilder sbNormTab, 
                    String tabName)
               throws SQLException;

  /**
   * Takes the same five parameters as pageRankPrep.
   */
  void pageRankCleanup(StringBuilder sbOutDegTab,
                    StringBuilder sbInEdgeTab,
                    StringBuilder sbIterTab, 
                    StringBuilder sbNormTab, 
                    String tabName)
               throws SQLException;

  /**
   * Takes the four builders from pageRankPrep, float damping and threshold values, an int
   * iteration cap, chunkSize, and two table names, and returns a long.
   */
  long pageRank(StringBuilder sbOutDegTab,
                StringBuilder sbInEdgeTab,
                StringBuilder sbIterTab, 
                StringBuilder sbNormTab,
                float f_dampFactor, int  i_maxIter,
                float f_convThrshld,
                int chunkSize,
                String tabName, 
                String normTab)
               throws SQLException;

  /**
   *  Find Cluster.
   */

  void findClusterPrep(StringBuilder sbCompTab,
                       StringBuilder sbSinkTab,
                       StringBuilder sbOutCntTab,
                       StringBuilder sbCompIdTab,
                       StringBuilder sbParameterTab, 
                       String tabName)
               throws SQLException;
  /**
   * Takes the same six parameters as findClusterPrep.
   */
  void findClusterCleanup(StringBuilder sbCompTab,
                       StringBuilder sbSinkTab,
                       StringBuilder sbOutCntTab,
                       StringBuilder sbCompIdTab,
                       StringBuilder sbParameterTab, 
                       String tabName)
               throws SQLException;

  /**
   * Adds i_iteration and outputTabName to the prep parameters and returns nothing.
   */
  void findCluster(StringBuilder sbCompTab,
                   StringBuilder sbSinkTab,
                   StringBuilder sbOutCntTab,
                   StringBuilder sbCompIdTab,
                   StringBuilder sbParameterTab, 
                   int  i_iteration,
                   String tabName,
                   String outputTabName)
               throws SQLException;

  /**
   *  Collaborative Filtering.
   */

 void collaborativeFilteringPrep(
                   String vertexType,
                   StringBuilder sbNConfidTab,
                   StringBuilder sbDConfidTab,
                   StringBuilder sbInvConfidTab,
                   StringBuilder sbUSimiTab,
                   StringBuilder sbNSimiTab,
                   StringBuilder sbStatRefTab,
                   StringBuilder sbCountTab,
                   String tabName)
               throws SQLException;
  /**
   * Uses a different set of seven builders from the prep and cleanup methods, alongside numeric
   * weights, thresholds and top-N counts, and names an output table.
   */
  void collaborativeFiltering(
                   String vertexType,
                   String refUserValue,
                   String edgeProp,
                   int weightSum,
                   double defaultCovariance,
                   int topNearestNeighbors,
                   double numeratorThresholdValue,
                   double denominatorThresholdValue,
                   double nearestNeighborThresholdValue,
                   int topValues,

                   StringBuilder sbUCovTab,
                   StringBuilder sbNormTab,
                   StringBuilder sbPrRefTab,
                   StringBuilder sbRankedTab,
                   StringBuilder sbPivotTab,
                   StringBuilder sbInfTab,
                   StringBuilder sbParamTab,
                   String tabName,
                   String outputTableName)
               throws SQLException;
  /**
   * Takes the same parameters as collaborativeFilteringPrep, including vertexType.
   */
  void collaborativeFilteringCleanup(
                   String vertexType,
                   StringBuilder sbNConfidTab,
                   StringBuilder sbDConfidTab,
                   StringBuilder sbInvConfidTab,
                   StringBuilder sbUSimiTab,
                   StringBuilder sbNSimiTab,
                   StringBuilder sbStatRefTab,
                   StringBuilder sbCountTab,
                   String tabName)
               throws SQLException;
}
