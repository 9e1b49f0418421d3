/*
 * Stand-in for the PGQL parser library (not used here): the ORDER BY clause (empty when the query
 * has none).
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;

public class OrderBy
{
  private final List<OrderByElem> m_elements;

  public OrderBy()
  {
    m_elements = new ArrayList<OrderByElem>();
  }

  public OrderBy(List<OrderByElem> elements)
  {
    m_elements = new ArrayList<OrderByElem>(elements);
  }

  public List<OrderByElem> getElements()
  {
    return m_elements;
  }

  @Override
  public String toString()
  {
    return "ORDER BY " + Projection.join(m_elements);
  }
}
