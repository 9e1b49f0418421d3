/*
 * Stand-in for the PGQL parser library (not used here): a vertex variable of a pattern.
 */
package oracle.pgql.lang.ir;

public class QueryVertex extends QueryVariable
{
  public QueryVertex(String name, boolean anonymous)
  {
    super(name, anonymous);
  }

  @Override
  public VariableType getVariableType()
  {
    return VariableType.VERTEX;
  }

  @Override
  public String toString()
  {
    return "(" + m_name + ")";
  }
}
