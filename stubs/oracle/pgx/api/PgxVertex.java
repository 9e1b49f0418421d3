/*
 * Stand-in for the in-memory analytics engine client (not available here): a vertex of a graph.
 */
package oracle.pgx.api;

public interface PgxVertex<ID>
{
  ID getId();
}
