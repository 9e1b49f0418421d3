package oracle.pg.common;

/**
 * Defines the protocol to determine if an edge should be filtered in a
 * query result set.
 *
 */
public interface EdgeFilterCallback {

  /**
   * Returns a boolean for an edge indicating whether or not to filter the 
   * edge from the result set.
   * <p>
   * An edge should be kept in the result set if this method returns true for 
   * the edge.
   * @param e edge object
   * @return a boolean indicating whether the edge should be filtered in or out of the result set
   * 
   */
  boolean keepEdge(OracleEdgeBase e);
}
