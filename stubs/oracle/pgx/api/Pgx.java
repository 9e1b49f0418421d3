/*
 * Stand-in for the in-memory analytics engine client (not available here): sessions cannot be
 * created, so every call says that the engine is not there.
 */
package oracle.pgx.api;

public class Pgx
{
  /**
   * Always throws, unlike PGX, which creates a new session.
   */
  public static PgxSession createSession(String sessionName)
  {
    throw new UnsupportedOperationException("the analytics engine is not available");
  }
}
