/*
 * Stand-in for the PGQL parser library (not used here): the outcome of one parse, either the
 * query tree or the syntax error text.
 */
package oracle.pgql.lang;

import oracle.pgql.lang.ir.GraphQuery;

public class PgqlResult
{
  private final String m_queryString;
  private final GraphQuery m_graphQuery;
  private final String m_errorMessages;

  /**
   * @param queryString  the text that was parsed
   * @param graphQuery  the query tree, or null if the text has errors
   * @param errorMessages  the error text, or null if the text parsed
   */
  public PgqlResult(String queryString, GraphQuery graphQuery, String errorMessages)
  {
    m_queryString = queryString;
    m_graphQuery = graphQuery;
    m_errorMessages = errorMessages;
  }

  /** @return the error text, or null when the query parsed */
  public String getErrorMessages()
  {
    return m_errorMessages;
  }

  /** @return the query tree, or null when the query has errors */
  public GraphQuery getGraphQuery()
  {
    return m_graphQuery;
  }

  @Override
  public String toString()
  {
    if (m_errorMessages != null)
    {
      return "PgqlResult[errors: " + m_errorMessages + "; query: " + m_queryString + "]";
    }
    return "PgqlResult[" + m_graphQuery + "]";
  }
}
