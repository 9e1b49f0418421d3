/*
 * Stand-in for the PGQL parser library (not used here): the base of every named thing in a query
 * (vertices, edges, paths and SELECT/GROUP BY aliases).
 */
package oracle.pgql.lang.ir;

/**
 * A query variable. Variables are plain data; they compare by identity, so a query uses one object
 * per variable and names are unique within a query block.
 */
public abstract class QueryVariable
{
  public enum VariableType
  {
    VERTEX,
    EDGE,
    PATH,
    EXP_AS_VAR
  }

  protected final String m_name;
  protected final boolean m_anonymous;

  /**
   * @param name  the variable name (a generated unique name if the variable is anonymous)
   * @param anonymous  true if the query does not name the variable
   */
  protected QueryVariable(String name, boolean anonymous)
  {
    m_name = name;
    m_anonymous = anonymous;
  }

  public String getName()
  {
    return m_name;
  }

  public boolean isAnonymous()
  {
    return m_anonymous;
  }

  public abstract VariableType getVariableType();

  @Override
  public String toString()
  {
    return m_name;
  }
}
