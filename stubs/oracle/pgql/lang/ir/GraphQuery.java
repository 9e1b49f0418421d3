/*
 * Stand-in for the PGQL parser library (not used here): one query block (the whole query, or an
 * EXISTS / scalar subquery).
 */
package oracle.pgql.lang.ir;

/**
 * A query block. The group by, having, limit, offset and input graph name are null when the query
 * has none; the order by is never null (empty when absent).
 */
public class GraphQuery
{
  private final Projection m_projection;
  private final String m_inputGraphName;
  private final GraphPattern m_graphPattern;
  private final GroupBy m_groupBy;
  private final QueryExpression m_having;
  private final OrderBy m_orderBy;
  private final QueryExpression m_limit;
  private final QueryExpression m_offset;

  /**
   * @param projection  the SELECT clause
   * @param inputGraphName  the graph named in FROM, or null
   * @param graphPattern  the MATCH pattern with its filters
   * @param groupBy  the GROUP BY clause, or null
   * @param having  the HAVING condition, or null
   * @param orderBy  the ORDER BY clause; null is taken as an empty one
   * @param limit  a ConstInteger or BindVariable, or null
   * @param offset  a ConstInteger or BindVariable, or null
   */
  public GraphQuery(Projection projection, String inputGraphName, GraphPattern graphPattern,
    GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit,
    QueryExpression offset)
  {
    m_projection = projection;
    m_inputGraphName = inputGraphName;
    m_graphPattern = graphPattern;
    m_groupBy = groupBy;
    m_having = having;
    m_orderBy = (orderBy == null) ? new OrderBy() : orderBy;
    m_limit = limit;
    m_offset = offset;
  }

  public Projection getProjection()
  {
    return m_projection;
  }

  public String getInputGraphName()
  {
    return m_inputGraphName;
  }

  public GraphPattern getGraphPattern()
  {
    return m_graphPattern;
  }

  public GroupBy getGroupBy()
  {
    return m_groupBy;
  }

  public QueryExpression getHaving()
  {
    return m_having;
  }

  public OrderBy getOrderBy()
  {
    return m_orderBy;
  }

  public QueryExpression getLimit()
  {
    return m_limit;
  }

  public QueryExpression getOffset()
  {
    return m_offset;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(m_projection);
    if (m_inputGraphName != null)
    {
      sb.append("\nFROM ").append(m_inputGraphName);
    }
    sb.append("\n").append(m_graphPattern);
    if (m_groupBy != null)
    {
      sb.append("\n").append(m_groupBy);
    }
    if (m_having != null)
    {
      sb.append("\nHAVING ").append(m_having);
    }
    if (!m_orderBy.getElements().isEmpty())
    {
      sb.append("\n").append(m_orderBy);
    }
    if (m_limit != null)
    {
      sb.append("\nLIMIT ").append(m_limit);
    }
    if (m_offset != null)
    {
      sb.append("\nOFFSET ").append(m_offset);
    }
    return sb.toString();
  }
}
