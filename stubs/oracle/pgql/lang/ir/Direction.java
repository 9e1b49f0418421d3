/*
 * Stand-in for the PGQL parser library (not used here): the direction of an edge as written in
 * the pattern.
 */
package oracle.pgql.lang.ir;

public enum Direction
{
  /** {@code (a)-[e]->(b)} */
  OUTGOING,
  /** {@code (a)<-[e]-(b)} */
  INCOMING,
  /** {@code (a)-[e]-(b)}: undirected */
  ANY
}
