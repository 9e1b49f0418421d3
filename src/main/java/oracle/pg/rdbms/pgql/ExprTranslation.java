package oracle.pg.rdbms.pgql;

import java.util.Arrays;

/**
 * The SQL of one translated PGQL expression node together with its type family (one of the
 * {@code *_FAM} constants of {@link ExprTransVisitor}).
 *
 * <p>The SQL has 1 fragment for a scalar or a condition, 2 for a vertex or edge (type marker and
 * id column) and 4 for a property value (the T, V, VN and VT columns).</p>
 */
public class ExprTranslation
{
  private final String[] m_sql;
  private final int m_typeFam;

  /**
   * @param sql  the SQL fragments of the expression
   * @param typeFam  the type family of the expression
   */
  public ExprTranslation(String[] sql, int typeFam)
  {
    // The array is stored as given, so later changes by the caller show up in this translation.
    m_sql = sql;
    m_typeFam = typeFam;
  }

  /**
   * @return the SQL fragments (the array itself, not a copy)
   */
  public String[] getSQL()
  {
    // A caller that changes this array changes the translation too.
    return m_sql;
  }

  /**
   * @return the type family of the expression
   */
  public int getTypeFam()
  {
    return m_typeFam;
  }

  @Override
  public String toString()
  {
    return "ExprTranslation[typeFam=" + m_typeFam + ", sql=" + Arrays.toString(m_sql) + "]";
  }
}
