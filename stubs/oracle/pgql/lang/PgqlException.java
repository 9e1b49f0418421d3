/*
 * Stand-in for the PGQL parser library (not used here): the checked exception of its API, thrown
 * by the parser entry point and by the result-set accessors.
 */
package oracle.pgql.lang;

public class PgqlException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PgqlException(String message)
  {
    super(message);
  }

  public PgqlException(Throwable cause)
  {
    super(cause);
  }
}
