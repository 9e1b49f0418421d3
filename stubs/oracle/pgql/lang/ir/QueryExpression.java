/*
 * Stand-in for the PGQL parser library (not used here): the expression tree of a query, one
 * nested class per kind of node (operators, aggregates, literals, bind variables, variable and
 * property references, function calls, CAST, EXISTS and scalar subqueries).
 */
package oracle.pgql.lang.ir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an expression tree. Nodes are plain data and compare by identity.
 */
public interface QueryExpression
{
  ExpressionType getExpType();

  enum ExpressionType
  {
    // variables, properties, bind variables
    VARREF,
    PROP_ACCESS,
    STAR,
    BIND_VARIABLE,

    // arithmetic
    SUB,
    ADD,
    MUL,
    DIV,
    MOD,
    UMIN,

    // logical
    AND,
    OR,
    NOT,

    // relational
    EQUAL,
    NOT_EQUAL,
    GREATER,
    GREATER_EQUAL,
    LESS,
    LESS_EQUAL,

    // literals
    INTEGER,
    DECIMAL,
    STRING,
    BOOLEAN,
    DATE,
    TIME,
    TIMESTAMP,
    TIME_WITH_TIMEZONE,
    TIMESTAMP_WITH_TIMEZONE,

    // aggregates
    AGGR_COUNT,
    AGGR_MIN,
    AGGR_MAX,
    AGGR_SUM,
    AGGR_AVG,

    // functions and subqueries
    FUNCTION_CALL,
    CAST,
    EXISTS,
    SCALAR_SUBQUERY
  }

  /** A node with one operand. */
  abstract class UnaryExpression implements QueryExpression
  {
    private final QueryExpression m_exp;

    protected UnaryExpression(QueryExpression exp)
    {
      m_exp = exp;
    }

    public QueryExpression getExp()
    {
      return m_exp;
    }
  }

  /** A node with two operands. */
  abstract class BinaryExpression implements QueryExpression
  {
    private final QueryExpression m_exp1;
    private final QueryExpression m_exp2;

    protected BinaryExpression(QueryExpression exp1, QueryExpression exp2)
    {
      m_exp1 = exp1;
      m_exp2 = exp2;
    }

    public QueryExpression getExp1()
    {
      return m_exp1;
    }

    public QueryExpression getExp2()
    {
      return m_exp2;
    }

    /** @return {@code (exp1 op exp2)} */
    protected String toString(String op)
    {
      return "(" + m_exp1 + " " + op + " " + m_exp2 + ")";
    }
  }

  /* ************************* arithmetic ************************* */

  interface ArithmeticExpression extends QueryExpression
  {
    class Sub extends BinaryExpression implements ArithmeticExpression
    {
      public Sub(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.SUB;
      }

      @Override
      public String toString()
      {
        return toString("-");
      }
    }

    class Add extends BinaryExpression implements ArithmeticExpression
    {
      public Add(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.ADD;
      }

      @Override
      public String toString()
      {
        return toString("+");
      }
    }

    class Mul extends BinaryExpression implements ArithmeticExpression
    {
      public Mul(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.MUL;
      }

      @Override
      public String toString()
      {
        return toString("*");
      }
    }

    class Div extends BinaryExpression implements ArithmeticExpression
    {
      public Div(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.DIV;
      }

      @Override
      public String toString()
      {
        return toString("/");
      }
    }

    class Mod extends BinaryExpression implements ArithmeticExpression
    {
      public Mod(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.MOD;
      }

      @Override
      public String toString()
      {
        return toString("%");
      }
    }

    class UMin extends UnaryExpression implements ArithmeticExpression
    {
      public UMin(QueryExpression exp)
      {
        super(exp);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.UMIN;
      }

      @Override
      public String toString()
      {
        return "-(" + getExp() + ")";
      }
    }
  }

  /* ************************* logical ************************* */

  interface LogicalExpression extends QueryExpression
  {
    class And extends BinaryExpression implements LogicalExpression
    {
      public And(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AND;
      }

      @Override
      public String toString()
      {
        return toString("AND");
      }
    }

    class Or extends BinaryExpression implements LogicalExpression
    {
      public Or(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.OR;
      }

      @Override
      public String toString()
      {
        return toString("OR");
      }
    }

    class Not extends UnaryExpression implements LogicalExpression
    {
      public Not(QueryExpression exp)
      {
        super(exp);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.NOT;
      }

      @Override
      public String toString()
      {
        return "NOT(" + getExp() + ")";
      }
    }
  }

  /* ************************* relational ************************* */

  interface RelationalExpression extends QueryExpression
  {
    class Equal extends BinaryExpression implements RelationalExpression
    {
      public Equal(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.EQUAL;
      }

      @Override
      public String toString()
      {
        return toString("=");
      }
    }

    class NotEqual extends BinaryExpression implements RelationalExpression
    {
      public NotEqual(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.NOT_EQUAL;
      }

      @Override
      public String toString()
      {
        return toString("<>");
      }
    }

    class Greater extends BinaryExpression implements RelationalExpression
    {
      public Greater(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.GREATER;
      }

      @Override
      public String toString()
      {
        return toString(">");
      }
    }

    class GreaterEqual extends BinaryExpression implements RelationalExpression
    {
      public GreaterEqual(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.GREATER_EQUAL;
      }

      @Override
      public String toString()
      {
        return toString(">=");
      }
    }

    class Less extends BinaryExpression implements RelationalExpression
    {
      public Less(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.LESS;
      }

      @Override
      public String toString()
      {
        return toString("<");
      }
    }

    class LessEqual extends BinaryExpression implements RelationalExpression
    {
      public LessEqual(QueryExpression exp1, QueryExpression exp2)
      {
        super(exp1, exp2);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.LESS_EQUAL;
      }

      @Override
      public String toString()
      {
        return toString("<=");
      }
    }
  }

  /* ************************* aggregates ************************* */

  /** An aggregate; its operand is {@link UnaryExpression#getExp()}. COUNT(*) has a {@link Star}. */
  interface Aggregation extends QueryExpression
  {
    boolean hasDistinct();

    class AggrCount extends UnaryExpression implements Aggregation
    {
      private final boolean m_distinct;

      public AggrCount(boolean distinct, QueryExpression exp)
      {
        super(exp);
        m_distinct = distinct;
      }

      @Override
      public boolean hasDistinct()
      {
        return m_distinct;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AGGR_COUNT;
      }

      @Override
      public String toString()
      {
        return "COUNT(" + (m_distinct ? "DISTINCT " : "") + getExp() + ")";
      }
    }

    class AggrMin extends UnaryExpression implements Aggregation
    {
      private final boolean m_distinct;

      public AggrMin(boolean distinct, QueryExpression exp)
      {
        super(exp);
        m_distinct = distinct;
      }

      @Override
      public boolean hasDistinct()
      {
        return m_distinct;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AGGR_MIN;
      }

      @Override
      public String toString()
      {
        return "MIN(" + (m_distinct ? "DISTINCT " : "") + getExp() + ")";
      }
    }

    class AggrMax extends UnaryExpression implements Aggregation
    {
      private final boolean m_distinct;

      public AggrMax(boolean distinct, QueryExpression exp)
      {
        super(exp);
        m_distinct = distinct;
      }

      @Override
      public boolean hasDistinct()
      {
        return m_distinct;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AGGR_MAX;
      }

      @Override
      public String toString()
      {
        return "MAX(" + (m_distinct ? "DISTINCT " : "") + getExp() + ")";
      }
    }

    class AggrSum extends UnaryExpression implements Aggregation
    {
      private final boolean m_distinct;

      public AggrSum(boolean distinct, QueryExpression exp)
      {
        super(exp);
        m_distinct = distinct;
      }

      @Override
      public boolean hasDistinct()
      {
        return m_distinct;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AGGR_SUM;
      }

      @Override
      public String toString()
      {
        return "SUM(" + (m_distinct ? "DISTINCT " : "") + getExp() + ")";
      }
    }

    class AggrAvg extends UnaryExpression implements Aggregation
    {
      private final boolean m_distinct;

      public AggrAvg(boolean distinct, QueryExpression exp)
      {
        super(exp);
        m_distinct = distinct;
      }

      @Override
      public boolean hasDistinct()
      {
        return m_distinct;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.AGGR_AVG;
      }

      @Override
      public String toString()
      {
        return "AVG(" + (m_distinct ? "DISTINCT " : "") + getExp() + ")";
      }
    }
  }

  /* ************************* literals ************************* */

  /** A literal of Java type T. */
  abstract class Constant<T> implements QueryExpression
  {
    private final T m_value;

    protected Constant(T value)
    {
      m_value = value;
    }

    public T getValue()
    {
      return m_value;
    }

    @Override
    public String toString()
    {
      return String.valueOf(m_value);
    }

    /** An integer literal. */
    public static class ConstInteger extends Constant<Long>
    {
      public ConstInteger(long value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.INTEGER;
      }
    }

    /** A decimal literal. */
    public static class ConstDecimal extends Constant<Double>
    {
      public ConstDecimal(double value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.DECIMAL;
      }
    }

    /** A string literal; the value is already unescaped. */
    public static class ConstString extends Constant<String>
    {
      public ConstString(String value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.STRING;
      }

      @Override
      public String toString()
      {
        return "'" + getValue().replace("\\", "\\\\").replace("'", "\\'") + "'";
      }
    }

    /** {@code true} or {@code false}. */
    public static class ConstBoolean extends Constant<Boolean>
    {
      public ConstBoolean(boolean value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.BOOLEAN;
      }
    }

    /** {@code DATE '...'} */
    public static class ConstDate extends Constant<LocalDate>
    {
      public ConstDate(LocalDate value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.DATE;
      }

      @Override
      public String toString()
      {
        return "DATE '" + getValue() + "'";
      }
    }

    /** {@code TIME '...'} without a zone. */
    public static class ConstTime extends Constant<LocalTime>
    {
      public ConstTime(LocalTime value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.TIME;
      }

      @Override
      public String toString()
      {
        return "TIME '" + getValue() + "'";
      }
    }

    /** {@code TIMESTAMP '...'} without a zone. */
    public static class ConstTimestamp extends Constant<LocalDateTime>
    {
      public ConstTimestamp(LocalDateTime value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.TIMESTAMP;
      }

      @Override
      public String toString()
      {
        return "TIMESTAMP '" + getValue() + "'";
      }
    }

    /** {@code TIME '...'} with a zone offset. */
    public static class ConstTimeWithTimezone extends Constant<OffsetTime>
    {
      public ConstTimeWithTimezone(OffsetTime value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.TIME_WITH_TIMEZONE;
      }

      @Override
      public String toString()
      {
        return "TIME '" + getValue() + "'";
      }
    }

    /** {@code TIMESTAMP '...'} with a zone offset. */
    public static class ConstTimestampWithTimezone extends Constant<OffsetDateTime>
    {
      public ConstTimestampWithTimezone(OffsetDateTime value)
      {
        super(value);
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.TIMESTAMP_WITH_TIMEZONE;
      }

      @Override
      public String toString()
      {
        return "TIMESTAMP '" + getValue() + "'";
      }
    }
  }

  /* ************************* primaries ************************* */

  /** {@code *}, as in COUNT(*). */
  class Star implements QueryExpression
  {
    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.STAR;
    }

    @Override
    public String toString()
    {
      return "*";
    }
  }

  /**
   * A {@code ?} placeholder. The parameter index is 0-BASED and counts the placeholders in text
   * order over the whole query string, subqueries included: the first {@code ?} has index 0 and is
   * set as parameter 1 through the prepared-statement API.
   */
  class BindVariable implements QueryExpression
  {
    private final int m_parameterIndex;

    public BindVariable(int parameterIndex)
    {
      m_parameterIndex = parameterIndex;
    }

    /** @return the 0-based position of this {@code ?} in the query text */
    public int getParameterIndex()
    {
      return m_parameterIndex;
    }

    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.BIND_VARIABLE;
    }

    @Override
    public String toString()
    {
      return "?(" + m_parameterIndex + ")";
    }
  }

  /**
   * A reference to a variable: a vertex, edge or path, or a SELECT/GROUP BY alias (an
   * {@link ExpAsVar}).
   */
  class VarRef implements QueryExpression
  {
    private final QueryVariable m_variable;

    public VarRef(QueryVariable variable)
    {
      m_variable = variable;
    }

    public QueryVariable getVariable()
    {
      return m_variable;
    }

    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.VARREF;
    }

    @Override
    public String toString()
    {
      return m_variable.getName();
    }
  }

  /** {@code var.property}; the property name is given as written. */
  class PropertyAccess implements QueryExpression
  {
    private final QueryVariable m_variable;
    private final String m_propertyName;

    public PropertyAccess(QueryVariable variable, String propertyName)
    {
      m_variable = variable;
      m_propertyName = propertyName;
    }

    public QueryVariable getVariable()
    {
      return m_variable;
    }

    public String getPropertyName()
    {
      return m_propertyName;
    }

    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.PROP_ACCESS;
    }

    @Override
    public String toString()
    {
      return m_variable.getName() + "." + m_propertyName;
    }
  }

  /** A call of a built-in or package function: {@code [pkg.]name(args)}. */
  class FunctionCall implements QueryExpression
  {
    private final String m_packageName;
    private final String m_functionName;
    private final List<QueryExpression> m_args;

    /**
     * @param packageName  the package, or null for a built-in function
     * @param functionName  the function name as written
     * @param args  the arguments
     */
    public FunctionCall(String packageName, String functionName, List<QueryExpression> args)
    {
      m_packageName = packageName;
      m_functionName = functionName;
      m_args = new ArrayList<QueryExpression>(args);
    }

    public String getPackageName()
    {
      return m_packageName;
    }

    public String getFunctionName()
    {
      return m_functionName;
    }

    public List<QueryExpression> getArgs()
    {
      return m_args;
    }

    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.FUNCTION_CALL;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      if (m_packageName != null)
      {
        sb.append(m_packageName).append(".");
      }
      sb.append(m_functionName).append("(");
      for (int i = 0; i < m_args.size(); i++)
      {
        sb.append(i > 0 ? ", " : "").append(m_args.get(i));
      }
      return sb.append(")").toString();
    }
  }

  /** Functions with their own syntax. */
  interface Function extends QueryExpression
  {
    /** {@code CAST(exp AS type)}; the type name as written, e.g. "TIMESTAMP WITH TIMEZONE". */
    class Cast implements Function
    {
      private final QueryExpression m_exp;
      private final String m_targetTypeName;

      public Cast(QueryExpression exp, String targetTypeName)
      {
        m_exp = exp;
        m_targetTypeName = targetTypeName;
      }

      public QueryExpression getExp()
      {
        return m_exp;
      }

      public String getTargetTypeName()
      {
        return m_targetTypeName;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.CAST;
      }

      @Override
      public String toString()
      {
        return "CAST(" + m_exp + " AS " + m_targetTypeName + ")";
      }
    }

    /** {@code EXISTS (subquery)} */
    class Exists implements Function
    {
      private final GraphQuery m_query;

      public Exists(GraphQuery query)
      {
        m_query = query;
      }

      public GraphQuery getQuery()
      {
        return m_query;
      }

      @Override
      public ExpressionType getExpType()
      {
        return ExpressionType.EXISTS;
      }

      @Override
      public String toString()
      {
        return "EXISTS (\n" + m_query + "\n)";
      }
    }
  }

  /** A subquery used as a value: {@code (SELECT ...)}. */
  class ScalarSubquery implements QueryExpression
  {
    private final GraphQuery m_query;

    public ScalarSubquery(GraphQuery query)
    {
      m_query = query;
    }

    public GraphQuery getQuery()
    {
      return m_query;
    }

    @Override
    public ExpressionType getExpType()
    {
      return ExpressionType.SCALAR_SUBQUERY;
    }

    @Override
    public String toString()
    {
      return "(\n" + m_query + "\n)";
    }
  }
}
