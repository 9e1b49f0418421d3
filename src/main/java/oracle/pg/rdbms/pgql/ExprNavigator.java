package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.Function;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.ScalarSubquery;
import oracle.pgql.lang.ir.QueryExpression.Star;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;

/**
 * Walks a PGQL expression tree bottom-up and hands every node to the matching {@code visit}
 * method of an {@link ExprTransVisitor}, together with the translations of its children.
 *
 * <pre>
 * - children: the operand of a unary node (NOT, unary minus, aggregates), the two operands of a
 *   binary node, the arguments of a function call and the operand of a CAST; EXISTS and scalar
 *   subqueries have none (the visitor translates their query itself)
 * - isRoot is true only for the node the walk started from
 * - negated is true for every node below a NOT
 * - a reference to a SELECT or GROUP BY alias is replaced by the aliased expression (following
 *   chains of aliases) before it is visited
 * </pre>
 */
public class ExprNavigator
{
  private static SimpleLog ms_log = SimpleLog.getLog(ExprNavigator.class);

  /** alias name to aliased expression, for SELECT and GROUP BY aliases */
  private final Map<String, QueryExpression> m_exprAliasMap;
  /** bind values of the query */
  private final BindValueInfo m_bvInfo;


  private ExprNavigator(Map<String, QueryExpression> exprAliasMap, BindValueInfo bvInfo)
  {
    // A null map is treated as empty, so any alias reference then fails as an unknown alias rather
    // than with a NullPointerException.
    m_exprAliasMap = (exprAliasMap == null) ?
      Collections.<String, QueryExpression>emptyMap() : exprAliasMap;
    m_bvInfo = bvInfo;
  }


  /**
   * Creates a navigator.
   *
   * @param exprAliasMap  map from alias names to the aliased expressions; read, not copied
   * @param bvInfo  bind values of the query
   * @return new navigator
   */
  public static ExprNavigator getExprNavigator(Map<String, QueryExpression> exprAliasMap,
    BindValueInfo bvInfo)
  {
    return new ExprNavigator(exprAliasMap, bvInfo);
  }


  /**
   * Translates an expression with the given visitor.
   *
   * @param qe  expression to translate (the root)
   * @param etv  visitor producing the SQL
   * @return translation of the root
   * @throws PgqlToSqlException if the expression cannot be translated
   */
  public ExprTranslation accept(QueryExpression qe, ExprTransVisitor etv)
    throws PgqlToSqlException
  {
    return navigate(qe, etv, true, false);
  }


  /**
   * Translates the children of a node, then the node itself.
   */
  private ExprTranslation navigate(QueryExpression qe, ExprTransVisitor etv, boolean isRoot,
    boolean negated) throws PgqlToSqlException
  {
    // Aliases are resolved first, so both the children and the dispatched type come from the
    // aliased expression, not from the VARREF.
    QueryExpression node = resolveAlias(qe);

    List<QueryExpression> children = getChildren(node);
    // A NOT node is itself visited with the caller's flag; only the nodes below it get true. For
    // NOT(a AND b), NOT gets false, and AND, a and b get true.
    boolean childNegated = negated || (node.getExpType() == ExpressionType.NOT);
    // Both arrays are parallel to the children, entry i for child i. They are empty for leaves.
    int[] childTypeFams = new int[children.size()];
    String[][] childSQL = new String[children.size()][];
    for (int i = 0; i < children.size(); i++)
    {
      // Children are translated left to right before their parent, so the recursion is as deep as
      // the expression tree.
      ExprTranslation t = navigate(children.get(i), etv, false, childNegated);
      childTypeFams[i] = t.getTypeFam();
      childSQL[i] = t.getSQL();
    }

    ExprTranslation result = dispatch(node, etv, childTypeFams, childSQL, isRoot, negated);
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("ExprNavigator: " + node + " -> " + result);
    }
    return result;
  }


  /**
   * Replaces a reference to a SELECT or GROUP BY alias by the aliased expression, repeatedly.
   *
   * @param qe  expression
   * @return {@code qe}, or the expression the alias stands for
   * @throws PgqlToSqlException for an unknown or circular alias
   */
  private QueryExpression resolveAlias(QueryExpression qe) throws PgqlToSqlException
  {
    QueryExpression e = qe;
    // The set is created only when an alias is actually met, so plain nodes allocate nothing.
    Set<String> seen = null;
    while (e.getExpType() == ExpressionType.VARREF)
    {
      QueryVariable v = ((VarRef) e).getVariable();
      // Only EXP_AS_VAR variables are aliases; any other variable stays a VarRef and reaches
      // visit(VarRef).
      if (v.getVariableType() != VariableType.EXP_AS_VAR)
      {
        break;
      }
      String name = v.getName();
      if (seen == null)
      {
        seen = new HashSet<String>();
      }
      // A name met twice means a cycle, for example a -> b -> a fails at the second a. Without
      // this check the loop would never end.
      if (!seen.add(name))
      {
        throw new PgqlToSqlException("Circular reference to alias " + name);
      }
      // An alias that resolves to a non-alias expression ends the loop on the next test.
      QueryExpression aliased = m_exprAliasMap.get(name);
      if (aliased == null)
      {
        throw new PgqlToSqlException("Unknown alias " + name);
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("ExprNavigator: alias " + name + " -> " + aliased);
      }
      e = aliased;
    }
    return e;
  }


  /**
   * @return the operands of a node, in order
   */
  private static List<QueryExpression> getChildren(QueryExpression qe)
  {
    // A capacity of 2 covers unary and binary nodes; function calls grow the list as needed.
    List<QueryExpression> children = new ArrayList<QueryExpression>(2);
    if (qe instanceof UnaryExpression)
    {
      children.add(((UnaryExpression) qe).getExp());
    }
    else if (qe instanceof BinaryExpression)
    {
      children.add(((BinaryExpression) qe).getExp1());
      children.add(((BinaryExpression) qe).getExp2());
    }
    else if (qe instanceof FunctionCall)
    {
      // Argument order is kept, so childSQL[i] belongs to argument i.
      children.addAll(((FunctionCall) qe).getArgs());
    }
    else if (qe instanceof Function.Cast)
    {
      children.add(((Function.Cast) qe).getExp());
    }
    // Any other node gets an empty list and is visited with empty arrays.
    return children;
  }


  /**
   * Calls the {@code visit} overload for the node's class.
   */
  private ExprTranslation dispatch(QueryExpression qe, ExprTransVisitor etv, int[] f,
    String[][] s, boolean isRoot, boolean negated) throws PgqlToSqlException
  {
    // The cast selects the visit overload at compile time. A new expression type needs both a case
    // here and an overload in the visitor.
    switch (qe.getExpType())
    {
      /* literals and bind variables */
      case INTEGER:
        return etv.visit((Constant.ConstInteger) qe, f, s, isRoot, negated);
      case DECIMAL:
        return etv.visit((Constant.ConstDecimal) qe, f, s, isRoot, negated);
      case STRING:
        return etv.visit((Constant.ConstString) qe, f, s, isRoot, negated);
      case BOOLEAN:
        return etv.visit((Constant.ConstBoolean) qe, f, s, isRoot, negated);
      case DATE:
        return etv.visit((Constant.ConstDate) qe, f, s, isRoot, negated);
      case TIME:
        return etv.visit((Constant.ConstTime) qe, f, s, isRoot, negated);
      case TIMESTAMP:
        return etv.visit((Constant.ConstTimestamp) qe, f, s, isRoot, negated);
      case TIME_WITH_TIMEZONE:
        return etv.visit((Constant.ConstTimeWithTimezone) qe, f, s, isRoot, negated);
      case TIMESTAMP_WITH_TIMEZONE:
        return etv.visit((Constant.ConstTimestampWithTimezone) qe, f, s, isRoot, negated);
      case BIND_VARIABLE:
        return etv.visit((BindVariable) qe, f, s, isRoot, negated);

      /* arithmetic */
      case SUB:
        return etv.visit((ArithmeticExpression.Sub) qe, f, s, isRoot, negated);
      case ADD:
        return etv.visit((ArithmeticExpression.Add) qe, f, s, isRoot, negated);
      case MUL:
        return etv.visit((ArithmeticExpression.Mul) qe, f, s, isRoot, negated);
      case DIV:
        return etv.visit((ArithmeticExpression.Div) qe, f, s, isRoot, negated);
      case MOD:
        return etv.visit((ArithmeticExpression.Mod) qe, f, s, isRoot, negated);
      case UMIN:
        return etv.visit((ArithmeticExpression.UMin) qe, f, s, isRoot, negated);

      /* logical */
      case AND:
        return etv.visit((LogicalExpression.And) qe, f, s, isRoot, negated);
      case OR:
        return etv.visit((LogicalExpression.Or) qe, f, s, isRoot, negated);
      case NOT:
        return etv.visit((LogicalExpression.Not) qe, f, s, isRoot, negated);

      /* relational */
      case EQUAL:
        return etv.visit((RelationalExpression.Equal) qe, f, s, isRoot, negated);
      case NOT_EQUAL:
        return etv.visit((RelationalExpression.NotEqual) qe, f, s, isRoot, negated);
      case GREATER:
        return etv.visit((RelationalExpression.Greater) qe, f, s, isRoot, negated);
      case GREATER_EQUAL:
        return etv.visit((RelationalExpression.GreaterEqual) qe, f, s, isRoot, negated);
      case LESS:
        return etv.visit((RelationalExpression.Less) qe, f, s, isRoot, negated);
      case LESS_EQUAL:
        return etv.visit((RelationalExpression.LessEqual) qe, f, s, isRoot, negated);

      /* aggregates */
      case AGGR_COUNT:
        return etv.visit((Aggregation.AggrCount) qe, f, s, isRoot, negated);
      case AGGR_MIN:
        return etv.visit((Aggregation.AggrMin) qe, f, s, isRoot, negated);
      case AGGR_MAX:
        return etv.visit((Aggregation.AggrMax) qe, f, s, isRoot, negated);
      case AGGR_SUM:
        return etv.visit((Aggregation.AggrSum) qe, f, s, isRoot, negated);
      case AGGR_AVG:
        return etv.visit((Aggregation.AggrAvg) qe, f, s, isRoot, negated);

      /* primaries, functions and subqueries */
      case STAR:
        return etv.visit((Star) qe, f, s, isRoot, negated);
      case VARREF:
        return etv.visit((VarRef) qe, f, s, isRoot, negated);
      case PROP_ACCESS:
        return etv.visit((PropertyAccess) qe, f, s, isRoot, negated);
      case FUNCTION_CALL:
        return etv.visit((FunctionCall) qe, f, s, isRoot, negated);
      case CAST:
        return etv.visit((Function.Cast) qe, f, s, isRoot, negated);
      case EXISTS:
        return etv.visit((Function.Exists) qe, f, s, isRoot, negated);
      case SCALAR_SUBQUERY:
        return etv.visit((ScalarSubquery) qe, f, s, isRoot, negated);

      // Types without a case are rejected rather than silently skipped.
      default:
        throw new PgqlToSqlException("Unsupported expression type: " + qe.getExpType());
    }
  }
}
