/*
 * Stand-in for the in-memory analytics engine client (not available here): the analysis calls; none can be made.
 */
package oracle.pgx.api;

public interface Analyst
{
  <ID> PgxPath<ID> shortestPathDijkstra(PgxGraph graph, PgxVertex<ID> src, PgxVertex<ID> dst, EdgeProperty<Double> cost);

  long countTriangles(PgxGraph graph, boolean sortVerticesByDegree);
}
