/*
 * Stand-in for the PGQL parser library (not used here): the GROUP BY clause.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;

public class GroupBy
{
  private final List<ExpAsVar> m_elements;

  public GroupBy(List<ExpAsVar> elements)
  {
    m_elements = new ArrayList<ExpAsVar>(elements);
  }

  public List<ExpAsVar> getElements()
  {
    return m_elements;
  }

  @Override
  public String toString()
  {
    return "GROUP BY " + Projection.join(m_elements);
  }
}
