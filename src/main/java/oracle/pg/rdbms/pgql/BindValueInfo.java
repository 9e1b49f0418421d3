package oracle.pg.rdbms.pgql;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pg.common.SimpleLog;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;

/**
 * Bind values of one PGQL query, and the bookkeeping that turns the PGQL bind variables into JDBC
 * parameters.
 *
 * <pre>
 * - values are set by 1-based parameter index (the first ? of the PGQL text is 1)
 * - during translation each bind variable is written into the SQL as a unique token
 *   ({@link #getBvEncoding}); the same bind variable may appear several times (path SQL is
 *   repeated, OFFSET is used twice)
 * - {@link #processBindVariables} then replaces every token occurrence with ? and appends the
 *   value to the list returned by {@link #getSqlBvList}, so that list has one entry per ? of the
 *   SQL, in order
 * - booleans are bound as the Strings "Y" / "N", because the SQL compares them with n'Y'
 * - a bind variable without a value is an error (PgqlToSqlException)
 * </pre>
 */
public class BindValueInfo
{
  private static SimpleLog ms_log = SimpleLog.getLog(BindValueInfo.class);

  /** prefix and suffix of the token that stands for a bind variable in the generated SQL */
  private static final String TOKEN_PREFIX = ":PGQL$BV";
  private static final String TOKEN_SUFFIX = "$";
  /**
   * The "$" suffix ends the digits, so the token for 1 never matches inside the token for 12; e.g.
   * ":PGQL$BV12$" yields group 12.
   */
  private static final Pattern TOKEN_PATTERN =
    Pattern.compile(Pattern.quote(TOKEN_PREFIX) + "(\\d+)" + Pattern.quote(TOKEN_SUFFIX));

  /** bind values by 1-based parameter index */
  private final Map<Integer, Object> m_values;
  /** values of the ? placeholders of the last processed SQL, in order */
  private List<Object> m_sqlBvList;


  private BindValueInfo()
  {
    m_values = new HashMap<Integer, Object>();
    m_sqlBvList = new ArrayList<Object>();
  }


  /**
   * Creates an empty set of bind values.
   *
   * @return new instance
   */
  public static BindValueInfo getBindValueInfo()
  {
    return new BindValueInfo();
  }


  /**
   * Returns the token that stands for a bind variable in the generated SQL until
   * {@link #processBindVariables} replaces it. The token depends only on the variable's position.
   *
   * @param bv  bind variable
   * @return the token, for example {@code :PGQL$BV1$} for the first ? of the query
   */
  public static String getBvEncoding(BindVariable bv)
  {
    return TOKEN_PREFIX + getIndex(bv) + TOKEN_SUFFIX;
  }


  /**
   * @return the 1-based parameter index of a bind variable (the IR counts from 0)
   */
  private static int getIndex(BindVariable bv)
  {
    // e.g. IR index 0 gives the token :PGQL$BV1$ and takes the value set with index 1.
    return bv.getParameterIndex() + 1;
  }


  /**
   * Returns the PGQL literal type that matches the value set for a bind variable.
   *
   * @param bv  bind variable
   * @return INTEGER (int, long), DECIMAL (float, double), STRING, BOOLEAN or TIMESTAMP
   * @throws PgqlToSqlException if no value is set for the variable
   */
  public ExpressionType getBindVarType(BindVariable bv) throws PgqlToSqlException
  {
    // A stored null passes getValue and matches no instanceof, so it is typed STRING.
    Object value = getValue(getIndex(bv));
    if (value instanceof Integer || value instanceof Long)
    {
      return ExpressionType.INTEGER;
    }
    else if (value instanceof Float || value instanceof Double)
    {
      return ExpressionType.DECIMAL;
    }
    else if (value instanceof Boolean)
    {
      return ExpressionType.BOOLEAN;
    }
    else if (value instanceof Timestamp)
    {
      return ExpressionType.TIMESTAMP;
    }
    else
    {
      return ExpressionType.STRING;
    }
  }


  /**
   * Replaces every bind variable token in the SQL with ? and collects the matching values, one per
   * occurrence, for {@link #getSqlBvList}. Each call starts a new list.
   *
   * @param sql  generated SQL with tokens
   * @return SQL with JDBC placeholders
   * @throws PgqlToSqlException if a bind variable has no value
   */
  public String processBindVariables(String sql) throws PgqlToSqlException
  {
    List<Object> bvList = new ArrayList<Object>();
    // The appendReplacement form used here takes a StringBuffer.
    StringBuffer out = new StringBuffer(sql.length());
    Matcher m = TOKEN_PATTERN.matcher(sql);
    while (m.find())
    {
      int idx = Integer.parseInt(m.group(1));
      // A token repeated in the SQL adds its value once per occurrence, in text order.
      bvList.add(toSqlValue(getValue(idx)));
      // "?" holds no $ or backslash, so it is inserted literally.
      m.appendReplacement(out, "?");
    }
    m.appendTail(out);
    // Replaced only after every token has a value; if getValue throws, the previous list stays.
    m_sqlBvList = bvList;

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("processBindVariables: bind values " + bvList);
    }
    return out.toString();
  }


  /**
   * @return the values of the ? placeholders of the last SQL given to
   *         {@link #processBindVariables}, in order (empty before the first call)
   */
  public List<Object> getSqlBvList()
  {
    // The list itself, not a copy.
    return m_sqlBvList;
  }


  /**
   * An index below 1 makes setValue throw PgqlToSqlException.
   */
  public void setBoolean(int parameterIndex, boolean x)
  {
    setValue(parameterIndex, Boolean.valueOf(x));
  }

  public void setDouble(int parameterIndex, double x)
  {
    setValue(parameterIndex, Double.valueOf(x));
  }

  public void setFloat(int parameterIndex, float x)
  {
    setValue(parameterIndex, Float.valueOf(x));
  }

  public void setInt(int parameterIndex, int x)
  {
    setValue(parameterIndex, Integer.valueOf(x));
  }

  public void setLong(int parameterIndex, long x)
  {
    setValue(parameterIndex, Long.valueOf(x));
  }

  public void setString(int parameterIndex, String x)
  {
    setValue(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, Timestamp x)
  {
    setValue(parameterIndex, x);
  }


  /**
   * Stores a value.
   *
   * @throws PgqlToSqlException if the index is less than 1
   */
  private void setValue(int parameterIndex, Object value) throws PgqlToSqlException
  {
    if (parameterIndex < 1)
    {
      throw new PgqlToSqlException("Invalid bind variable index " + parameterIndex
        + ": indexes start at 1");
    }
    // Setting an index again replaces its value.
    m_values.put(Integer.valueOf(parameterIndex), value);
  }


  /**
   * @return the value set for a 1-based index
   * @throws PgqlToSqlException if none is set
   */
  private Object getValue(int parameterIndex) throws PgqlToSqlException
  {
    Integer key = Integer.valueOf(parameterIndex);
    // containsKey rather than a null check, so a null set through setString or setTimestamp is a
    // valid value.
    if (!m_values.containsKey(key))
    {
      throw new PgqlToSqlException("No value set for bind variable " + parameterIndex);
    }
    return m_values.get(key);
  }


  /**
   * @return the value as it is bound to the SQL: booleans become "Y" / "N"
   */
  private static Object toSqlValue(Object value)
  {
    if (value instanceof Boolean)
    {
      return ((Boolean) value).booleanValue() ? "Y" : "N";
    }
    return value;
  }


  @Override
  public String toString()
  {
    return "BindValueInfo[values=" + m_values + ", sqlBvList=" + m_sqlBvList + "]";
  }
}
