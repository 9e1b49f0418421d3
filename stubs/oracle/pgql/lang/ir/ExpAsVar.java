/*
 * Stand-in for the PGQL parser library (not used here): an expression with a name, as in a SELECT
 * or GROUP BY item; the name can be referred to like a variable.
 */
package oracle.pgql.lang.ir;

/**
 * {@code exp AS name}. Without an AS, the name is generated and the item is anonymous. A reference
 * to the name elsewhere in the query is a {@code VarRef} to this object.
 */
public class ExpAsVar extends QueryVariable
{
  private final QueryExpression m_exp;

  public ExpAsVar(QueryExpression exp, String name, boolean anonymous)
  {
    super(name, anonymous);
    m_exp = exp;
  }

  public QueryExpression getExp()
  {
    return m_exp;
  }

  @Override
  public VariableType getVariableType()
  {
    return VariableType.EXP_AS_VAR;
  }

  @Override
  public String toString()
  {
    return m_exp + " AS " + m_name;
  }
}
