package oracle.pg.rdbms.pgql;

/**
 * Thrown when a PGQL query cannot be translated into SQL: a syntax error reported by the parser, a
 * PGQL feature the translator does not support, or a bind value that is missing.
 *
 * <p>It is unchecked, because some helpers that may raise it (for instance the literal escaping in
 * {@link PgqlUtils}) are called from methods that do not declare it.</p>
 */
public class PgqlToSqlException extends RuntimeException
{
  /**
   * The only state is the message and cause inherited from RuntimeException.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param message  description of the problem
   */
  public PgqlToSqlException(String message)
  {
    super(message);
  }

  /**
   * @param cause  the underlying exception
   */
  public PgqlToSqlException(Throwable cause)
  {
    // RuntimeException takes the message from cause.toString().
    super(cause);
  }
}
