/*
 * Stand-in for the in-memory analytics engine client (not available here): the base of the graph
 * configurations that the graph code is handed.
 */
package oracle.pgx.config;

public abstract class AbstractPgGraphConfig
{
}
