/*
 * Stand-in for the in-memory analytics engine client (not available here): a graph loaded into the
 * engine; none can be made.
 */
package oracle.pgx.api;

public interface PgxGraph
{
  PgxSession getSession();

  <ID> PgxVertex<ID> getVertex(ID id);

  <V> EdgeProperty<V> getEdgeProperty(String name);
}
