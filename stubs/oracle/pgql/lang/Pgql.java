/*
 * Stand-in for the PGQL parser library (not used here): the parser entry point. The grammar work
 * is done by PgqlParser in this package; this class turns its syntax errors into a PgqlResult.
 */
package oracle.pgql.lang;

import oracle.pgql.lang.ir.GraphQuery;

/**
 * Parses PGQL text into a {@link GraphQuery}. An instance holds no state, so one instance may be
 * shared by many threads (the translator keeps a single static one).
 */
public class Pgql
{
  /**
   * Creates a parser.
   *
   * @throws PgqlException  declared by the API; this stand-in never throws it
   */
  public Pgql() throws PgqlException
  {
  }

  /**
   * Parses a PGQL query.
   *
   * @param queryString  the PGQL text
   * @return on success a result with the query tree and null error messages; on a syntax error a
   *         result with the error text and a null query tree
   * @throws PgqlException  declared by the API; syntax errors are reported in the result instead
   */
  public PgqlResult parse(String queryString) throws PgqlException
  {
    try
    {
      GraphQuery gq = PgqlParser.parse(queryString);
      return new PgqlResult(queryString, gq, null);
    }
    catch (IllegalArgumentException ex)
    {
      String msg = ex.getMessage();
      if (msg == null || msg.isEmpty())
      {
        msg = "Syntax error in PGQL query";
      }
      return new PgqlResult(queryString, null, msg);
    }
  }
}
