/*
 * Stand-in for the in-memory analytics engine client (not available here): an edge property of a graph.
 */
package oracle.pgx.api;

public interface EdgeProperty<V>
{
}
