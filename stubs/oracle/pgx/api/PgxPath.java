/*
 * Stand-in for the in-memory analytics engine client (not available here): a path found in a graph.
 */
package oracle.pgx.api;

public interface PgxPath<ID>
{
  boolean exists();

  Iterable<PgxVertex<ID>> getVertices();
}
