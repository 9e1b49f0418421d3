/*
 * Stand-in for the PGQL parser library (not used here): what a path pattern asks for.
 */
package oracle.pgql.lang.ir;

public enum PathFindingGoal
{
  /** the destination is reachable from the source */
  REACHES,
  /** the shortest path between source and destination */
  SHORTEST
}
