/*
 * Stand-in for the in-memory analytics engine client (not available here): a session; none can be made.
 */
package oracle.pgx.api;

import oracle.pgx.config.AbstractPgGraphConfig;

public interface PgxSession
{
  Analyst createAnalyst();

  PgxGraph readGraphWithProperties(AbstractPgGraphConfig config);
}
