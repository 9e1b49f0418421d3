package oracle.pg.common;

/**
 * Defines the protocol to determine if and how an attribute should be set
 * on an edge object. 
 * 
 *
 */
public interface EdgeOpCallback {
  /**
   * Returns true if the edge should have an attribute set; otherwise false.
   * 
   * @param e edge object
   * @return a boolean value indicating whether the edge should have an attribute set
   */
  boolean needOp(OracleEdgeBase e);
  
  /**
   * Returns the attribute name to use for a given edge.
   * 
   * @param e edge object
   * @return The attribute name
   */
  String getAttributeKeyName(OracleEdgeBase e);
  
  /**
   * Returns the attribute value to use for a given edge.
   * 
   * @param e edge object
   * @return The attribute value
   */
  Object getAttributeKeyValue(OracleEdgeBase e);
}
