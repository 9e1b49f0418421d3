/*
 * Stand-in for the PGQL parser library (not used here): the SELECT clause.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;

public class Projection
{
  private final boolean m_distinct;
  private final List<ExpAsVar> m_elements;

  public Projection(boolean distinct, List<ExpAsVar> elements)
  {
    m_distinct = distinct;
    m_elements = new ArrayList<ExpAsVar>(elements);
  }

  public boolean hasDistinct()
  {
    return m_distinct;
  }

  public List<ExpAsVar> getElements()
  {
    return m_elements;
  }

  @Override
  public String toString()
  {
    return "SELECT " + (m_distinct ? "DISTINCT " : "") + join(m_elements);
  }

  static String join(List<?> list)
  {
    StringBuilder sb = new StringBuilder();
    for (Object o : list)
    {
      if (sb.length() > 0)
      {
        sb.append(", ");
      }
      sb.append(o);
    }
    return sb.toString();
  }
}
