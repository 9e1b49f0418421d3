/*
 * Stand-in for the PGQL parser library (not used here): one ORDER BY item.
 */
package oracle.pgql.lang.ir;

public class OrderByElem
{
  private final QueryExpression m_exp;
  private final boolean m_ascending;

  public OrderByElem(QueryExpression exp, boolean ascending)
  {
    m_exp = exp;
    m_ascending = ascending;
  }

  public QueryExpression getExp()
  {
    return m_exp;
  }

  public boolean isAscending()
  {
    return m_ascending;
  }

  @Override
  public String toString()
  {
    return m_exp + (m_ascending ? " ASC" : " DESC");
  }
}
