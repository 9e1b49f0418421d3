/*
 * Turns PGQL expression nodes into Oracle SQL text, one node at a time, bottom-up. Each visit
 * method receives its children already translated, as a type-family code plus an array of SQL
 * strings, and returns an ExprTranslation of the same shape. A property access carries four
 * columns (stored type, string value, number value, timestamp), and a vertex or edge variable
 * carries two (type tag, id). When isRoot is set, getRootTrans reshapes the SQL to suit
 * eCtx.transMode: a filter condition, projected value columns, grouping columns or ordering keys.
 * EXISTS and scalar subqueries are translated by a nested PgqlTranslator, and only one level of
 * nesting is accepted.
 */
package oracle.pg.rdbms.pgql;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePgqlColumnDescriptor;
import oracle.pg.rdbms.OraclePgqlSqlTrans;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;

/**
 * Class that pulls together methods to translate different expressions into
 * SQL. Allows translation of PGQL constructs in WHERE clauses, GROUP BY
 * and ORDER BY into SQL constructs.
 */
public class ExprTransVisitor
{

  /**
   * Logger used only for debug output of variable types and of the generated AVG/SUM SQL.
   */
  private static SimpleLog ms_log = 
     SimpleLog.getLog(ExprTransVisitor.class);


  /**
   * Translation modes that are compared with eCtx.transMode. The mode decides how getRootTrans
   * shapes a root expression, and whether property and boolean comparisons are split across an AND
   * (filter, not negated) or wrapped in a CASE.
   */
  public static final int               FILTER_MODE = 0;
  public static final int               ORDER_BY_MODE = 1;
  public static final int               GROUP_BY_MODE = 2;
  public static final int               PROJECT_MODE = 3;

  /**
   * Sort directions read from eCtx.direction by getDirKeyword. Any value other than ASC_DIR sorts
   * descending.
   */
  public static final int               ASC_DIR = 0;
  public static final int               DESC_DIR = 1;

  /**
   * Type-family codes attached to every ExprTranslation. Callers pass the children's codes in
   * childTypeFams, and nearly every helper branches on them. The numeric value of STRING_FAM (6)
   * is also written into generated SQL, where it is compared with a property's stored type column.
   */
  final static int FLOAT_FAM = 0; 
  final static int DOUBLE_FAM = 1;
  final static int DOUBLE_CONST_FAM = 2;
  final static int INTEGER_FAM = 3;
  final static int LONG_FAM = 4;
  final static int LONG_CONST_FAM = 5;
  final static int STRING_FAM = 6;
  final static int STRING_CONST_FAM = 7;
  final static int TIMESTAMP_FAM = 8;
  final static int TIMESTAMP_TZ_FAM = 9;
  final static int BOOLEAN_FAM = 10;
  final static int BOOL_CONST_FAM = 11;
  final static int PROP_FAM = 12;
  final static int VERTEX_VAR_FAM = 13;
  final static int EDGE_VAR_FAM = 14;
  final static int NULL_FAM = 15;
  final static int STAR_FAM = 16;  // SELECT *, COUNT(*) 

 
  /**
   * Per-translation context read by every method: the mode, the sort direction, bind-variable
   * info, the current and parent table structures, and ctx, which supplies table names and the
   * object passed to literal quoting.
   */
  private ExprContext                 eCtx;

  // To display numbers using US numeric characters
  private static final String NLS_NUM_CHAR_ARG = 
    "'NLS_Numeric_Characters=''.,'''";

  /**
   * Oracle 'TM9' text-minimum number format, so to_nchar prints the shortest form of a number,
   * e.g. 42 becomes "42" and 2.5 becomes "2.5", with no padding.
   */
  private final static String         DEFAULT_NUM_FMT = "'TM9'";
  /**
   * Oracle format masks, quoted so they can be concatenated straight into SQL. The TZ variants
   * read and print the offset as TZH:TZM. The ALT variant accepts a space instead of the literal T
   * between date and time.
   */
  private static final String         DATE_FMT = "'YYYY-MM-DD'";
  private static final String         DATETIME_FMT = "'YYYY-MM-DD\"T\"HH24:MI:SS.FF'";
  private static final String         DATETIME_TZ_FMT = "'YYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";
  private static final String         DATETIME_TZ_ALT_FMT = "'YYYY-MM-DD HH24:MI:SS.FFTZH:TZM'";

  /**
   * Suffixes appended to strings before parsing with DATETIME_TZ_FMT. DEFAULT_TIME_TZ turns a
   * date-only string into midnight UTC, and DEFAULT_TZ gives a zone-less timestamp a UTC offset.
   */
  private static final String         DEFAULT_TIME_TZ = "n'T00:00:00.00Z'";
  private static final String         DEFAULT_TZ = "n'Z'";

  // Ordering of types used for comparison when ORDER BY is used.
  // Based on DECODE results
  private static final int DATETIME_ORD_POS = 1;
  /**
   * Ordering positions written into DECODE expressions for ORDER BY and property MIN/MAX. A lower
   * position sorts first in ascending order, so mixed values order as datetimes, then numbers,
   * strings and booleans.
   */
  private static final int NUMBER_ORD_POS = 2;
  private static final int STRING_ORD_POS = 3;
  private static final int BOOLEAN_ORD_POS = 4;

  /**
   * Booleans are produced and compared as n'Y'/n'N'. The lowercase forms are also mapped to 1/0
   * when booleans are sorted.
   */
  private static final String UPPER_Y_CONST = "Y";
  private static final String LOWER_Y_CONST = "y";
  private static final String TRUE_CONST = "true";
  private static final String UPPER_N_CONST = "N";
  private static final String LOWER_N_CONST = "n";
  private static final String FALSE_CONST = "false";

  private static final String XSD_BOOLEAN = "<http://www.w3.org/2001/XMLSchema#boolean>";
  private static final String XSD_DATETIME = "<http://www.w3.org/2001/XMLSchema#dateTime>";
  private static final String XSD_DOUBLE = "<http://www.w3.org/2001/XMLSchema#double>";
  private static final String XSD_FLOAT = "<http://www.w3.org/2001/XMLSchema#float>";
  private static final String XSD_INTEGER = "<http://www.w3.org/2001/XMLSchema#integer>";
  private static final String XSD_STRING = "<http://www.w3.org/2001/XMLSchema#string>";


  // NULL constant + encoding constants for vertex and edge types
  private final static String   NULL_CONST = "NULL";
  /**
   * Tags written into column 0 of a variable translation, so a vertex and an edge never share the
   * same type value.
   */
  protected final static String         VERTEX_TYPE = "n'V'";  
  protected final static String         EDGE_TYPE = "n'E'";  

  /**
   * Java patterns used to format date and timestamp constants before they are embedded as SQL
   * literals. XXX prints the offset, and prints Z when the offset is zero.
   */
  private static final String JAVA_DATETIME_TZ_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  private static DateTimeFormatter dtzf;
  private static final String JAVA_DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
  private static DateTimeFormatter dtf;
  
  /**
   * Builds both formatters once per class load. An invalid pattern is rethrown unchecked, so class
   * initialisation fails instead of leaving a null formatter.
   */
  static
  {
    try
    {
      dtzf = DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT);
    }
    catch (IllegalArgumentException ex)
    {
      throw new RuntimeException(ex);
    }
    try
    {
      dtf = DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT);
    }
    catch (IllegalArgumentException ex)
    {
      throw new RuntimeException(ex);
    }
  }  

  /**
   * Instances are created only through getExprTransVisitor, and each one is bound to one
   * ExprContext.
   */
  private ExprTransVisitor(ExprContext eCtx)
  {
    this.eCtx = eCtx;
  }


  /**
   * Returns a new visitor over the given context. The context is held, not copied, so later
   * changes to its mode or direction affect this visitor.
   */
  public static ExprTransVisitor getExprTransVisitor(ExprContext eCtx)
  {
    return new ExprTransVisitor(eCtx);
  }


  /****************** CONSTANT EXPRESSIONS ****************************/

  public ExprTranslation visit(
    QueryExpression.Constant.ConstInteger n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // The literal value is held as a Long. For example, 42 gives the SQL text "42" with family
    // LONG_CONST_FAM.
    String[] sql = new String[]{Long.toString(((Long) n.getValue()).longValue())};
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }


  public ExprTranslation visit(
    QueryExpression.Constant.ConstDecimal n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // The value is held as a Double and printed by Double.toString, e.g. 2.5 gives "2.5" with
    // family DOUBLE_CONST_FAM.
    String[] sql = new String[]{Double.toString(((Double) n.getValue()).doubleValue())};  
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);

  }


  public ExprTranslation visit(
    QueryExpression.Constant.ConstString n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql = new String[1];
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);
    // The string is passed through PgqlUtils.escapeAndEnquoteLiteral before it is inserted into
    // SQL, and the result has family STRING_CONST_FAM.
    sql[0] = 
      PgqlUtils.escapeAndEnquoteLiteral(eCtx.ctx.opg, (String) n.getValue());
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }


  public ExprTranslation visit(
    QueryExpression.Constant.ConstBoolean n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // Booleans are encoded as the NCHAR literals n'Y' and n'N', the same encoding that the boolean
    // casts and comparisons elsewhere produce.
    String[] sql =  new String[]
      { ((Boolean) n.getValue()).booleanValue() ? "n'Y'" : "n'N'" };

    int typeFam = getTypeFamily(n, n.getExpType(), null, null);

    if ( isRoot)
    {
      sql = getRootTrans(typeFam, sql);
      // In filter mode getRootTrans returns the SQL unchanged, and a bare literal is not a SQL
      // condition. Comparing it with n'Y' turns TRUE into n'Y' = n'Y' and FALSE into a condition
      // that never holds.
      if ( this.eCtx.transMode == this.FILTER_MODE )
      {
        sql[0] = sql[0] + " = n'Y'";
      }
    }
    return new ExprTranslation(sql, typeFam);

  }


  /******
   * Java date conversion to strings may throw exceptions, which are
   * wrapped in PgqlToSqlException
   */
  public ExprTranslation visit(
    QueryExpression.Constant.ConstDate n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql =  new String[] {""};

    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    
    try
    {
      // The date is taken as midnight UTC and formatted with the offset, so it becomes a
      // TO_TIMESTAMP_TZ literal. This matches the TIMESTAMP_TZ_FAM family that getTypeFamily
      // assigns to DATE.
      LocalDate ld = (LocalDate) n.getValue();
      String datetimeStr = ld.atStartOfDay(ZoneOffset.UTC).format(dtzf);
      sql[0] = getToTimestampTz(datetimeStr);
    }
    catch (Exception ex)
    {
      // Any failure in the cast or formatting is rethrown as PgqlToSqlException, so callers handle
      // a single exception type.
      throw new PgqlToSqlException(ex);
    }

    if ( isRoot)
    {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  }

  public ExprTranslation visit(
    QueryExpression.Constant.ConstTime n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // TIME constants have no translation, so any query that contains one fails here.
    throw new PgqlToSqlException("TIME values are unsupported");
  }

  public ExprTranslation visit(
    QueryExpression.Constant.ConstTimestamp n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql =  new String[] {""};
    int typeFam = getTypeFamily(n, n.getExpType(), null, null);
    
    try
    {
      // The timestamp has no zone, so it is formatted to milliseconds and parsed with
      // TO_TIMESTAMP. The family is TIMESTAMP_FAM, and getDate converts it to a zoned value when
      // it is compared.
      LocalDateTime ldt = (LocalDateTime) n.getValue();
      String datetimeStr = ldt.format(dtf);
      sql[0] = getToTimestamp(datetimeStr);
    }
    catch (Exception ex)
    {
      throw new PgqlToSqlException(ex);
    }

    if ( isRoot )
    {
      sql = getRootTrans(typeFam, sql);
    }

    return new ExprTranslation(sql, typeFam);
  }

  public ExprTranslation visit(
    QueryExpression.Constant.ConstTimeWithTimezone n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    throw new PgqlToSqlException("TIME values are unsupported");
  }

  public ExprTranslation visit(
    QueryExpression.Constant.ConstTimestampWithTimezone n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql =  new String[] {""};

    int typeFam = getTypeFamily(n, n.getExpType(), null, null);

    try
    {
      // The constant's own offset is kept in the formatted text, so the SQL value has the same
      // instant and offset.
      OffsetDateTime odt = (OffsetDateTime) n.getValue();
      String datetimeStr = odt.format(dtzf);
      sql[0] = getToTimestampTz(datetimeStr);
    }
    catch (Exception ex)
    {
      throw new PgqlToSqlException(ex);
    }

    if ( isRoot )
    {
      sql = getRootTrans(typeFam, sql);
    }

    return new ExprTranslation(sql, typeFam);
  }

  // prop2 = ?
  public ExprTranslation visit(
    QueryExpression.BindVariable n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql =  new String[1];
    // The placeholder text comes from BindValueInfo. The family is taken from the type that
    // eCtx.bvInfo has recorded for this variable, not from the node.
    sql[0] = BindValueInfo.getBvEncoding(n);
 
    QueryExpression.ExpressionType bvType = 
      this.eCtx.bvInfo.getBindVarType(n);
    int typeFam = getTypeFamily(n, bvType, null,null);
    if ( isRoot)
    {
      sql = getRootTrans(typeFam, sql);
      // Only a boolean bind value needs the = n'Y' comparison to become a condition in a filter.
      // Values of other types are left unchanged at a filter root.
      if ( (typeFam == BOOL_CONST_FAM) && (this.eCtx.transMode == this.FILTER_MODE)  )
      {
        sql[0] = sql[0] +  " = n'Y'";
      }
    }

    return new ExprTranslation(sql, typeFam);
  }

  /**  ARITHMETIC EXPRESSIONS ****************/

  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.Sub n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // Every binary arithmetic operator goes through getSQLForArthExpr. Only the operator text
    // differs, and % becomes MOD.
    return getSQLForArthExpr(n, "-", childTypeFams, childSQL, isRoot);
  }


  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.Add n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForArthExpr(n, "+", childTypeFams, childSQL, isRoot);
  }


  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.Mul n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForArthExpr(n, "*", childTypeFams, childSQL, isRoot);
  }


  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.Div n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForArthExpr(n, "/", childTypeFams, childSQL, isRoot);
  }


  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.Mod n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForArthExpr(n, "%", childTypeFams, childSQL, isRoot);
  }


  public ExprTranslation visit(
    QueryExpression.ArithmeticExpression.UMin n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // The operand goes through getNumber, so a property operand uses its VN number column and
    // yields NULL when the stored value is not numeric.
    String[] sql = new String[]{"-(" + getNumber(childTypeFams[0], childSQL[0]) + ")"};
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }


  /**********************  LOGICAL EXPRESSIONS **********************************/

  public ExprTranslation visit(
    QueryExpression.LogicalExpression.And n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // Both operands are turned into conditions by getBooleanExpr inside getSQLForBoolExpr, so Y/N
    // constants and properties become (… = n'Y').
    return getSQLForBoolExpr(n, "AND", childTypeFams, childSQL, isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.LogicalExpression.Or n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForBoolExpr(n, "OR", childTypeFams, childSQL, isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.LogicalExpression.Not n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    String[] sql = new String[1];

    int typeFam = getTypeFamily(n, n.getExpType(), null,null);

    /* Unlike other boolean expressions, NOT EXISTS() is in SQL can be
       simplified. 
       NOT(EXISTS(...)) => NOT EXISTS(...) */
    if ( n.getExp().getExpType() == QueryExpression.ExpressionType.EXISTS )
    {
      // getBooleanExpr leaves an EXISTS child unchanged because its family is BOOLEAN_FAM, so the
      // result reads NOT EXISTS (…).
      sql[0] = "NOT " + getBooleanExpr(childTypeFams[0], childSQL[0], negated);
    }
    else
      sql[0] = "NOT(" + getBooleanExpr(childTypeFams[0], childSQL[0], negated) + ")";

    // The family comes from getTypeFamily for NOT, which is BOOLEAN_FAM, so at a projection root
    // the value columns become a Y/N CASE.
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }


  /******  RELATIONAL EXPRESSIONS  **********/

  public ExprTranslation visit(
    QueryExpression.RelationalExpression.Equal n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // All six comparison operators share getSQLForRelExpr. That method picks the comparison form
    // from the operand families and can return (NULL=NULL) when the families cannot be compared.
    return getSQLForRelExpr(n, "=", childTypeFams, childSQL, isRoot, negated);

  }


  public ExprTranslation visit(
    QueryExpression.RelationalExpression.NotEqual n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    return getSQLForRelExpr(n, "<>", childTypeFams, childSQL, isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.RelationalExpression.Greater n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForRelExpr(n, ">", childTypeFams, childSQL, isRoot, negated);

  }


  public ExprTranslation visit(
    QueryExpression.RelationalExpression.GreaterEqual n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForRelExpr(n, ">=", childTypeFams, childSQL, isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.RelationalExpression.Less n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    return getSQLForRelExpr(n, "<", childTypeFams, childSQL, isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.RelationalExpression.LessEqual n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    return getSQLForRelExpr(n, "<=", childTypeFams, childSQL, isRoot, negated);

  }


  /*********************** AGGREGATE FUNCS ****************************/
  public ExprTranslation visit(
    QueryExpression.Aggregation.AggrCount n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // whether count contains DISTINCT modifier
    String mod = n.hasDistinct() ? "DISTINCT " : "";

    // COUNT produces a single SQL string whose family is LONG_FAM, from getTypeFamily for
    // AGGR_COUNT.
    String[] sql = new String[]{""};

    int typeFam = getTypeFamily(n, n.getExpType(), null,null);

    // A STAR_FAM child only comes from visiting QueryExpression.Star, which gives plain COUNT(*).
    // A DISTINCT count over the star is rejected.
    if ( childTypeFams[0] == STAR_FAM )
    {
      if ( n.hasDistinct() )
        throw new PgqlToSqlException("COUNT(DISTINCT *) is not supported");

      sql[0] = "COUNT(*)";
    }
    else
    {
      switch (childTypeFams[0])
      {
        // Variables are counted by their id column (index 1), not by the type tag in index 0,
        // which is the same for every row.
        case VERTEX_VAR_FAM:
        case EDGE_VAR_FAM:
          sql[0] = "COUNT(" + mod+ childSQL[0][1] + ")";
          break;
        // For DISTINCT, the number-type column and ':' are prefixed to the string value, so equal
        // text with different stored types counts twice. For example, string "5" gives 1:5 and
        // integer 5 gives 2:5. Without DISTINCT, the rows that have a non-null V column are
        // counted.
        case PROP_FAM:
          if ( n.hasDistinct() )
          {
            sql[0] = "COUNT(" + mod+ "to_nchar(" + childSQL[0][0] + "," + 
              DEFAULT_NUM_FMT + "," + NLS_NUM_CHAR_ARG + ")" + 
              "||to_nchar(':')||" + childSQL[0][1] + ")"; 
          }
          else
            sql[0] = "COUNT(" + childSQL[0][1] + ")"; 
          break;
        // A condition cannot be an argument of COUNT, so it is first turned into n'Y', n'N' or
        // NULL. Only rows where the condition is unknown are left out.
        case BOOLEAN_FAM:
          {
            sql[0] = "COUNT(" + mod + 
              getBoolConstant(childTypeFams[0], childSQL[0], false, negated) + ")";
            break;
          }
        // Other families already have one scalar expression in index 0, which is counted as it is.
        default:
          sql[0] = "COUNT(" + mod + childSQL[0][0] + ")";
      }
    }
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }

  public ExprTranslation visit(
    QueryExpression.Aggregation.AggrMin n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // MIN and MAX share getSQLForMinMax and pass only the first child's SQL columns.
    return getSQLForMinMax(n,"MIN", childTypeFams, childSQL[0], isRoot, negated);

  }


  public ExprTranslation visit(
    QueryExpression.Aggregation.AggrMax n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    return getSQLForMinMax(n, "MAX", childTypeFams, childSQL[0], isRoot, negated);
  }


  public ExprTranslation visit(
    QueryExpression.Aggregation.AggrSum n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // SUM and AVG pass the DISTINCT flag from the node. getSQLForAvgSum reads a property's number
    // column.
    return getSQLForAvgSum(n, "SUM", childTypeFams, childSQL[0], isRoot, n.hasDistinct());
  }


  public ExprTranslation visit(
    QueryExpression.Aggregation.AggrAvg n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    return getSQLForAvgSum(n, "AVG", childTypeFams, childSQL[0], isRoot, n.hasDistinct());
  }


  public ExprTranslation visit(
    QueryExpression.Star n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
  {
    // The star is passed up unchanged with STAR_FAM, so COUNT can recognise it and other code can
    // handle SELECT *.
    return new ExprTranslation(new String[] {"*"}, STAR_FAM);
  }


  /***************PRIMARY EXPRESSIONS ************************************************/

  public ExprTranslation visit(
    QueryExpression.VarRef n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // A variable is translated to two entries: index 0 is the vertex or edge tag literal, and
    // index 1 is the table alias and id column.
    String[] sql = new String[2];
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);
    QueryVariable.VariableType vt  = n.getVariable().getVariableType();
    if (ms_log.isDebugEnabled())
      ms_log.debug("Variable Type ["+vt+"]");

    switch(vt)
    {
      case VERTEX : 
        sql[0] = VERTEX_TYPE;
        break;
      case EDGE : 
        sql[0] = EDGE_TYPE;
        break;
      default:
        throw new PgqlToSqlException("unsupported variable type");
    }


    // getInfoForVar returns {alias, column} from the current table structure, or from the parent
    // structure inside a subquery, e.g. {"T0","SVID"} gives T0.SVID.
    String[] varInfo = getInfoForVar(getVariableName(n));
    sql[1] = varInfo[0] + "." + varInfo[1];

    if ( isRoot )
    {
      sql = getRootTrans(typeFam, sql);
    }

    return new ExprTranslation(sql, typeFam);
  }



  public ExprTranslation visit(
    QueryExpression.PropertyAccess n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {


    // A property access maps to four columns of the table joined for this variable and property: T
    // (stored type), V (string value), VN (number value) and VT (timestamp value).
    String[] sql = new String[4];
    int typeFam = getTypeFamily(n, n.getExpType(), null,null);

    String alias = getTabAliasForProperty(getVariableName(n), n.getPropertyName());
    sql[0] = alias+"."+"T";
    sql[1] = alias+"."+"V";
    sql[2] = alias+"."+"VN";
    sql[3] = alias+"."+"VT";

    if ( isRoot)
    {
      sql = getRootTrans(typeFam, sql);
      // A property used directly as a filter condition holds only when its type column equals 6
      // and its upper-cased string value is Y. Any other stored type makes the CASE NULL, so the
      // row is rejected.
      if ( this.eCtx.transMode == this.FILTER_MODE )
      {
        sql[0] = "((CASE WHEN " + sql[0] + " = " + new Integer(STRING_FAM) + 
          "  THEN UPPER(" + sql[1] + ") ELSE NULL END) = n'" 
          + UPPER_Y_CONST + "')";
      }
    }
    return new ExprTranslation(sql, typeFam);

  }


  public ExprTranslation visit(
    QueryExpression.FunctionCall n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // Functions qualified by a package name are not translated.
    if ( n.getPackageName() != null )
    {
      throw new PgqlToSqlException("Unsupported function: " + n.getPackageName() 
                                  + "." + n.getFunctionName());
    }

    // The name is upper-cased, so matching ignores case. The same uppercase names are passed to
    // getTypeFamily by each function visitor.
    String fName = n.getFunctionName().toUpperCase();

    if ("ID".equals(fName)) 
    {
      return visitId(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("LABEL".equals(fName)) 
    {
      return visitLabel(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("LABELS".equals(fName)) 
    {
      return visitLabels(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("HAS_LABEL".equals(fName)) 
    {
      return visitHasLabel(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("IN_DEGREE".equals(fName)) 
    {
      return  visitInDegree(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("OUT_DEGREE".equals(fName)) 
    {
      return  visitOutDegree(n, childTypeFams, childSQL, isRoot, negated);
    } 
    else if ("JAVA_REGEXP_LIKE".equals(fName)) 
    {
      return visitRegex(n, childTypeFams, childSQL, isRoot, negated);
    }
    else if ("HAS_PROP".equals(fName)) 
    {
      return visitHasProp(n, childTypeFams, childSQL, isRoot, negated);
    }
    else if ("ALL_DIFFERENT".equals(fName)) 
    {
      return visitAllDifferent(n, childTypeFams, childSQL, isRoot, negated);
    }
    else if ("CONTAINS".equals(fName)) 
    {
      return visitContains(n, childTypeFams, childSQL, isRoot, negated);
    }
    else
    {
      throw new PgqlToSqlException("Unsupported function: " + n.getPackageName() + "." 
                                  + n.getFunctionName());
    }
  }

  public ExprTranslation visit(
    QueryExpression.Function.Cast n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql = new String[]{""};
    
    // Target type names are matched in uppercase, including the multi-word TIMESTAMP WITH
    // TIMEZONE.
    String targetType = n.getTargetTypeName().toUpperCase();

    // The family is chosen here and not by getTypeFamily. DATE yields TIMESTAMP_TZ_FAM because
    // castToDate produces a timestamp with time zone at midnight UTC.
    int returnType = 0;

    if ( targetType.equals("INT") )
    {
      sql[0] = castToInteger(childTypeFams[0], childSQL[0]);
      returnType = INTEGER_FAM;
    }
    else if ( targetType.equals("LONG") )
    {
      sql[0] = castToLong(childTypeFams[0], childSQL[0]);
      returnType = LONG_FAM;
    }
    else if ( targetType.equals("FLOAT") )
    {
      sql[0] = castToFloat(childTypeFams[0], childSQL[0]);
      returnType = FLOAT_FAM;
    }
    else if ( targetType.equals("DOUBLE") )
    {
      sql[0] = castToDouble(childTypeFams[0], childSQL[0]);
      returnType = DOUBLE_FAM;
    }
    else if ( targetType.equals("STRING") )
    {
      sql[0] = castToString(childTypeFams[0], childSQL[0]);
      returnType = STRING_FAM;
    }
    else if ( targetType.equals("BOOLEAN") )
    {
      // castToBoolean returns n'Y', n'N' or NULL rather than a condition, so the result is
      // BOOL_CONST_FAM and needs = n'Y' when it is used as a filter.
      sql[0] = castToBoolean(childTypeFams[0], childSQL[0]);
      returnType = BOOL_CONST_FAM;
    }
    else if ( targetType.equals("DATE") )
    {
      sql[0] = castToDate(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_TZ_FAM;
    }
    else if ( targetType.equals("TIMESTAMP") )
    {
      sql[0] = castToTs(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_FAM;
    }
    else if ( targetType.equals("TIMESTAMP WITH TIMEZONE") )
    {
      sql[0] = castToTsWithTz(childTypeFams[0], childSQL[0]);
      returnType = TIMESTAMP_TZ_FAM;
    }
    else
      throw new PgqlToSqlException("Unexpected target type for CAST function");
    
    if ( isRoot )
    {
      sql = getRootTrans(returnType, sql);
    }
    return new ExprTranslation(sql, returnType);
  }

  public ExprTranslation visit(
    QueryExpression.Function.Exists n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // A non-null parentTStruct means this visitor already translates inside a subquery. A second
    // level is refused.
    if ( eCtx.parentTStruct != null )
      throw new PgqlToSqlException("Nested EXISTS clauses are not supported");

    String[] sql =  new String[]{""};

    GraphQuery gq = n.getQuery(); 

    // The nested translator receives the same context and the current table structure, and the
    // translation is given the same bind-variable info.
    PgqlTranslator pt = PgqlTranslator.getPgqlTranslator(this.eCtx.ctx, this.eCtx.tStruct); 


    try
    {
      int[] returnTypeFam = new int[1];
      // The returned family in returnTypeFam is ignored here, because EXISTS only tests whether
      // the subquery returns rows.
      sql[0] = "EXISTS (\n" + 
        pt.translateQuery(gq, this.eCtx.bvInfo, returnTypeFam).getSqlTranslation() 
        + "\n)";
    }
    catch(PgqlException ex)
    {
      // Only the message of the PGQL exception is kept in the new exception.
      throw new PgqlToSqlException(ex.getMessage());
    }

    if ( isRoot )
      sql = getRootTrans(BOOLEAN_FAM, sql);

    return new ExprTranslation(sql, BOOLEAN_FAM);
  }

  public ExprTranslation visit(
    QueryExpression.ScalarSubquery n, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    if ( eCtx.parentTStruct != null )
      throw new PgqlToSqlException("Nested scalar subqueries are not supported");

    String[] sql = null;

    int[] returnTypeFam = new int[1];

    GraphQuery gq = n.getQuery(); 

    // The subquery is translated by a nested translator in the same way as EXISTS, and its result
    // family is read back through returnTypeFam.
    PgqlTranslator pt = PgqlTranslator.getPgqlTranslator(this.eCtx.ctx, this.eCtx.tStruct); 

    String colName = "";
    String sqSql = "";
    
    try
    {
      OraclePgqlSqlTrans opst = pt.translateQuery(gq, this.eCtx.bvInfo, returnTypeFam);
      OraclePgqlColumnDescriptor[] opcd = opst.getReturnTypes();

      // scalar query only has a single column result
      colName = opcd[0].getColName(); 
      
      sqSql = opst.getSqlTranslation();
    }
    catch(PgqlException ex)
    {
      throw new PgqlToSqlException(ex.getMessage());
    }
    
    int rootTypeFam = returnTypeFam[0];
    // Selects the one suffixed column that holds the value for the subquery's family. For example,
    // a numeric result named X gives (SELECT "X$VN" FROM (…)), a string gives $V, and a datetime
    // gives $VT.
    switch (returnTypeFam[0])
    {
      case FLOAT_FAM:
      case DOUBLE_FAM:
      case DOUBLE_CONST_FAM:
      case INTEGER_FAM:
      case LONG_FAM:
      case LONG_CONST_FAM:
        sql = new String[] { "(SELECT \"" + colName +"$VN\" FROM (\n" + 
          sqSql + "\n))" }; 
        break;
      case STRING_FAM:
      case STRING_CONST_FAM:
        sql = new String[] { "(SELECT \"" + colName +"$V\" FROM (\n" + 
          sqSql + "\n))" }; 
        break;
      case TIMESTAMP_FAM:
      case TIMESTAMP_TZ_FAM:
        sql = new String[] { "(SELECT \"" + colName +"$VT\" FROM (\n" + 
          sqSql + "\n))" }; 
        break;
      case BOOLEAN_FAM:
      case BOOL_CONST_FAM:
        // A boolean result is read back from the $V column as Y/N text, so it is treated as a
        // constant that needs = n'Y' to become a condition.
        rootTypeFam = BOOL_CONST_FAM;
        sql = new String[] { "(SELECT \"" + colName +"$V\" FROM (\n" + 
          sqSql + "\n))" }; 
        break;
      case PROP_FAM:
        // A property result keeps all four value columns, each read by its own copy of the
        // subquery.
        sql = new String[4];
        sql[0] = "(SELECT \"" + colName +"$T\" FROM (\n" + 
          sqSql + "\n))" ;
        sql[1] = "(SELECT \"" + colName +"$V\" FROM (\n" + 
          sqSql + "\n))" ; 
        sql[2] = "(SELECT \"" + colName +"$VN\" FROM (\n" + 
          sqSql + "\n))" ; 
        sql[3] = "(SELECT \"" + colName +"$VT\" FROM (\n" + 
          sqSql + "\n))"; 
        break;
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        // A variable result is read as its $IT type column and $ID id column, which mirrors the
        // two entries of a VarRef translation.
        sql = new String[2];
        sql[0] = "(SELECT \"" + colName +"$IT\" FROM (\n" + 
          sqSql + "\n))" ;
        sql[1] = "(SELECT \"" + colName +"$ID\" FROM (\n" + 
          sqSql + "\n))" ;
        break;
      case NULL_FAM:
        sql = new String[4];
        // typed NULLs so that each value column gets the correct type
        sql[0] = "to_number(null)";
        sql[1] = "to_nchar(null)";
        sql[2] = "to_number(null)";
        sql[3] = "to_timestamp_tz(null)";
        break;
      default:
        throw new PgqlToSqlException("Unexpected type family for scalar subquery" 
          + returnTypeFam[0]);
    }

    if ( isRoot )
      sql = getRootTrans(rootTypeFam, sql);

    return new ExprTranslation(sql, rootTypeFam);
  }
  
  /****************FUNCTIONS *****************************************************/

  //JAVA_REGEXP_LIKE
  private ExprTranslation visitRegex(
    QueryExpression.FunctionCall n, int[] childTypeFams, String[][] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql = new String[]{""};

    // The result is a SQL condition, so the family is BOOLEAN_FAM.
    int typeFam = getTypeFamily(n, n.getExpType(), "JAVA_REGEXP_LIKE", null);

    // Only the pattern's family is checked. A string property or a string expression is accepted
    // as a pattern.
    if ( (childTypeFams[1] != STRING_CONST_FAM) && 
         (childTypeFams[1] != STRING_FAM))
      throw new PgqlToSqlException("Regular expression pattern must be a constant string");

    String pattern = childSQL[1][0];
    String source = "";
    int sourceType = childTypeFams[0];
    // A property source uses its V string column, so values whose stored type is not a string are
    // matched against whatever V holds.
    switch (sourceType)
    {
      case STRING_FAM:
      case STRING_CONST_FAM:
        source = childSQL[0][0];
        break;
      case PROP_FAM:
        source = childSQL[0][1];
        break;
      default:
        throw new PgqlToSqlException("Unsupported source argument for regular expression");
    }

    // The match is evaluated by Oracle REGEXP_INSTR. A position greater than 0 means the pattern
    // was found anywhere in the source.
    sql[0] = "REGEXP_INSTR(" + source + "," + pattern + ") > 0";

    if ( isRoot )
      sql = getRootTrans(typeFam, sql);

    return new ExprTranslation(sql, typeFam);

  }

  //label = n'LABEL'
  public ExprTranslation visitHasLabel(
    QueryExpression.FunctionCall n, int[] childTypeFams, String[][] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    String[] sql = new String[]{""};
    
    
    int typeFam = getTypeFamily(n, n.getExpType(), "HAS_LABEL", null);
   
    

    // Both arguments must be a variable and a string constant. A vertex label is read from the VL
    // column of the table joined for the variable's "label" property, while an edge label is read
    // from the EL column of the edge's own alias.
    if ( (childTypeFams[0] == VERTEX_VAR_FAM) && 
         (childTypeFams[1] == STRING_CONST_FAM))
    {
      String alias = getTabAliasForProperty(getVariableName(
          (QueryExpression) n.getArgs().get(0)), "label");
 
      sql[0] = "(" + alias + "." + "VL" + " = " + childSQL[1][0] + 
        " AND " + alias + "." + "VL" + " IS NOT NULL)";

    }
    else if ( (childTypeFams[0] == EDGE_VAR_FAM) && 
        (childTypeFams[1] == STRING_CONST_FAM))
    {
      String[] varInfo = getInfoForVar(getVariableName(
          (QueryExpression) n.getArgs().get(0)));
      sql[0] = "(" + varInfo[0] + "." + "EL" + " = " + childSQL[1][0] + 
        " AND " + varInfo[0] + "." + "EL" + " IS NOT NULL)";
    }
    else
      throw new PgqlToSqlException("Unexpected child under hasLabel");

    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }


  // id() target.name = id(target)
  public ExprTranslation visitId(
    QueryExpression.FunctionCall n, int[] childTypeFams, String[][] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // ID(x) returns column 1 of the variable translation, the alias and id column. The family is
    // LONG_FAM.
    String[] sql = new String[]{childSQL[0][1]};
    int typeFam = getTypeFamily(n, n.getExpType(), "ID", null);
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }

  /**
   * Translates HAS_PROP predicates.
   * Cannot be used to check if property has NULL value
   */
  public ExprTranslation visitHasProp(QueryExpression.FunctionCall n, 
                                         int[] childTypeFams, String[][] childSQL,  boolean isRoot, boolean negated)
    throws PgqlToSqlException 
  {

    String[] sql = new String[]{""};
    int typeFam = getTypeFamily(n, n.getExpType(), "HAS_PROP", null);

    // Only a vertex or edge variable and a string-constant property name are accepted.
    if (((childTypeFams[0] != VERTEX_VAR_FAM) && 
         (childTypeFams[0] != EDGE_VAR_FAM)) 
        || (childTypeFams[1] != STRING_CONST_FAM) )
    {
      throw new PgqlToSqlException("Unexpected child under HAS function");
    }

    String[] varInfo = getInfoForVar(getVariableName((QueryExpression) n.getArgs().get(0)));
    String prop = childSQL[1][0];
    String tabName = "";
    String colName = "";

    // The variable's id column chooses the lookup table. A COLS[0] column searches ctx.geTab on
    // COLS[0], and COLS[1], COLS[2] or COLS[3] search ctx.vtTab on COLS[3].
    if (varInfo[1].equals(PgqlTranslator.COLS[0]))
    {
      tabName = this.eCtx.ctx.geTab;
      colName = PgqlTranslator.COLS[0];
    }
    else if (varInfo[1].equals(PgqlTranslator.COLS[1]) || 
        varInfo[1].equals(PgqlTranslator.COLS[2]) || varInfo[1].equals(PgqlTranslator.COLS[3])
      )
    {
      tabName = this.eCtx.ctx.vtTab;
      colName = PgqlTranslator.COLS[3];
    }
    else
      throw new PgqlToSqlException("Unexpected variable under HAS function");

    // The result is a correlated EXISTS over the key column K. For example, HAS_PROP(v,'age')
    // tests for a row with T.K = 'age' linked to v's id, so a stored NULL value still counts as
    // present.
    sql[0] = "EXISTS ( SELECT 1 FROM " + tabName +  
      " T WHERE T." + colName + " = " + varInfo[0] + "." + varInfo[1] + "" + 
      " AND T.K" + " = " + prop + ")";
    
    if ( isRoot)
    {
      sql = getRootTrans(typeFam, sql);
    }
    return new ExprTranslation(sql, typeFam);
  } 

  public ExprTranslation visitLabels(QueryExpression.FunctionCall n, 
                                      int[] childTypeFams, String[][] childSQL, boolean isRoot, boolean negated) 
    throws PgqlToSqlException   
  {

    // LABELS() has no translation, so queries that use it fail.
    throw new PgqlToSqlException("labels() built-in function is not supported");
  }

  //:t1.indeg
  public ExprTranslation visitInDegree(QueryExpression.FunctionCall n, 
                                       int[] childTypeFams, String[][] childSQL, boolean isRoot, boolean negated) 
    throws PgqlToSqlException 
  {
    // The degree is read from a column named INDG or OUTDG, and the same string is used as the
    // property name for looking up the table alias.
    return getSQLForInOutDegree(n, "INDG", childTypeFams, childSQL[0], isRoot);

  }

  public ExprTranslation visitOutDegree(QueryExpression.FunctionCall n, 
                                        int[] childTypeFams, String[][] childSQL, boolean isRoot, boolean negated) 
    throws PgqlToSqlException 
  {
    return getSQLForInOutDegree(n, "OUTDG", childTypeFams, childSQL[0], isRoot);
    
  }
  
  public ExprTranslation visitLabel( 
    QueryExpression.FunctionCall n, int[] childTypeFams, String[][] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException 
  {
    String[] sql = new String[] { "" };

    int typeFam = getTypeFamily(n, n.getExpType(), "LABEL", null);
    // A vertex label comes from the VL column of the alias joined for the "label" property, and an
    // edge label from the EL column of the edge alias.
    if ( childTypeFams[0] == VERTEX_VAR_FAM )
    {

      String alias = getTabAliasForProperty(getVariableName(
          (QueryExpression) n.getArgs().get(0)), "label");
      sql[0] = alias + "." + "VL";

    }
    else if ( childTypeFams[0] == EDGE_VAR_FAM )
    {
      String[] varInfo = getInfoForVar(getVariableName(
          (QueryExpression) n.getArgs().get(0)));

      sql[0] = varInfo[0]+ "." + "EL";
    }
    else
      throw new PgqlToSqlException("Unexpected child under label");

    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }
  


  // ALL_DIFFERENT (t1.type, t2.type)
  // equivalent to multiple <> by pairs
  public ExprTranslation visitAllDifferent(
    QueryExpression.FunctionCall n, int[] childTypeFams, String[][] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {
    // Builds a conjunction of pairwise <> comparisons, so n arguments give n(n-1)/2 terms.
    StringBuffer buff = new StringBuffer("");

    int numExps = n.getArgs().size();
    
    if (numExps < 2)
      throw new PgqlToSqlException("Not enough expressions inside ALL_DIFFERENT");
    // The pair arrays are reused for each pair. This works because getSQLForRelExpr has built its
    // string before the next iteration overwrites them.
    int[] pairTypeFams = new int[2];
    String[][] pairSQL = new String[2][];
    // For three arguments the pairs are (0,1), (0,2) and (1,2). Only (0,1) has j = 1, so it is the
    // only term without a preceding AND: (a<>b) AND (a<>c) AND (b<>c).
    for (int i=0; i<numExps-1; i++)
    {
      for (int j=i+1; j<numExps; j++)
      {
        pairTypeFams[0] = childTypeFams[i];
        pairTypeFams[1] = childTypeFams[j];
        pairSQL[0] = childSQL[i];
        pairSQL[1] = childSQL[j];
        if (j>1)
           buff.append(" AND ");
       // Each pair is translated with isRoot false, so it stays a plain condition. Only the
       // finished conjunction is reshaped by getRootTrans.
       buff.append("("+ getSQLForRelExpr(n,"<>",
         pairTypeFams, pairSQL, false, negated).getSQL()[0]+")");
      }
    }

    String[] sql = new String[]{buff.toString()};
    int typeFam = getTypeFamily(n, n.getExpType(), "ALL_DIFFERENT", null);

    if ( isRoot)
      sql = getRootTrans(typeFam, sql);

    return new ExprTranslation(sql, typeFam);
  }

  // CONTAINS(v.prop, search_string)
  public ExprTranslation visitContains(QueryExpression.FunctionCall n, 
                                        int[] childTypeFams, String[][] childSQL, boolean isRoot, boolean negated) 
    throws PgqlToSqlException 
  {

    List<QueryExpression> args = n.getArgs();

    int numArgs = args.size();

    // Exactly two arguments are required: a property access and a string expression.
    if (numArgs != 2)
      throw new PgqlToSqlException("Wrong number of arguments to CONTAINS");
    else if ( (childTypeFams[0] != PROP_FAM) || 
         ( (childTypeFams[1] != STRING_CONST_FAM) && 
           (childTypeFams[1] != STRING_FAM))
      )
    {
      throw new PgqlToSqlException("Wrong types of arguments to CONTAINS - expecting (PROP_ACCESS, STRING)");
    }

    // The search string is wrapped in to_char before it is passed to the Oracle Text CONTAINS
    // operator.
    String pattern = "to_char(" + childSQL[1][0] + ")";

    // The property's V string column is searched, and a score greater than 0 counts as a match.
    String[] sql = new String[]{"CONTAINS(" + childSQL[0][1] + "," + pattern + ") > 0"};

    int typeFam = getTypeFamily(n, n.getExpType(), "CONTAINS", null);

    if ( isRoot)
      sql = getRootTrans(typeFam, sql);

    return new ExprTranslation(sql, typeFam);

  }

  /*************Helper Methods****************************************/
  
  private ExprTranslation getSQLForArthExpr(
    QueryExpression expr, String op, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot)
    throws PgqlToSqlException
  {
    // Both operands are converted by getNumber. A property contributes its VN column, and a family
    // with no numeric form contributes NULL, which makes the whole result NULL.
    int lhsFamily = childTypeFams[0];
    int rhsFamily = childTypeFams[1];
    String[] sql = new String[]{""};

    int typeFam = getTypeFamily(expr, expr.getExpType(), null,null);

    // The % operator has no SQL infix form, so it becomes MOD(a , b). For example, 7 % 3 gives
    // MOD(7 , 3), while 7 - 3 gives (7 - 3).
    if ( op != "%" ) 
      sql[0] =  "(" + getNumber(lhsFamily, childSQL[0]) + " " + op + " " + 
        getNumber(rhsFamily, childSQL[1])+")";
    else 
      sql[0] =  "MOD(" + getNumber(lhsFamily, childSQL[0]) + " , " +  
        getNumber(rhsFamily, childSQL[1])+")";
    if ( isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }

  private ExprTranslation getSQLForBoolExpr(
    QueryExpression expr, String op, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    // Each side becomes a condition before the operator is applied. For example, prop AND TRUE
    // gives (<prop condition> AND (n'Y' = n'Y')).
    String[] sql =  new String[]
      { "(" + getBooleanExpr(childTypeFams[0], childSQL[0], negated) + " " + 
              op+ " " + getBooleanExpr(childTypeFams[1], childSQL[1], negated) + 
              ")" };

    int typeFam = getTypeFamily(expr, expr.getExpType(), null,null);
    if (isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);

  }

  private ExprTranslation getSQLForRelExpr(
    QueryExpression expr, String op, int[] childTypeFams, 
    String[][] childSQL, boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    String[] sql = new String[]{""};
    // The result of a comparison is a SQL condition, so its family is BOOLEAN_FAM.
    int typeFam = BOOLEAN_FAM;
    int lhsFamily = childTypeFams[0];
    int rhsFamily = childTypeFams[1];
    int compFamily = -1;
    /* in PGQL only comparisons with null are IS NULL checks
       in case other comparisons are made with NULL,
       return NULL=NULL comparison in order to return NULL as boolean result*/

    if ( !familiesMatch(lhsFamily, rhsFamily))
    {
      // The families cannot be compared, for example a string and a number, so the condition is
      // NULL and matches no row.
      sql[0] = "(NULL=NULL)"; 
    }
    else 
    {
      /* PROP could be on either side of expression
         PROP is either compared with string constant/numeric constant/boolean constant
         In this case, take family of the other side*/
      if (lhsFamily != PROP_FAM)
        compFamily = lhsFamily;
      else 
        compFamily = rhsFamily;

      // The comparison form follows the non-property side. Only a comparison between two
      // properties reaches the PROP_FAM branch.
      if ( isNumeric(compFamily) )
      {
        // Numbers are compared through getNumber. For example, p.age > 30 becomes T1.VN > 30, so a
        // property whose stored value is not numeric has a NULL VN and fails.
        sql[0] = getNumber(lhsFamily, childSQL[0]) + " " + op + " " + 
          getNumber(rhsFamily, childSQL[1]);
      }
      else if (isString(compFamily))
      {
        // The LHS and RHS flags let getString split a property test around the operator. For
        // example, p.name = 'x' in a filter becomes (T1.T = 1 AND T1.V = 'x').
        sql[0] = "(" + getString(lhsFamily, childSQL[0], true, negated) + " " + 
          op + " " + getString(rhsFamily, childSQL[1], false, negated) + ")";
      }
      else if (isBoolean(compFamily))
      {
        // Booleans are compared as Y/N text. A property side contributes its upper-cased string
        // value, guarded by its type column.
        sql[0] =  "(" +  getBoolConstant(lhsFamily, childSQL[0], true, negated) + 
          " " + op + " " +  getBoolConstant(rhsFamily, childSQL[1], false, negated) + ")";
      }
      else if (isDate(compFamily))
      {
        sql[0] = getDate(lhsFamily, childSQL[0]) + " " + op + " " + 
          getDate(rhsFamily, childSQL[1]);
      }
      else if ( compFamily == PROP_FAM )
      {
        // Two properties can hold any stored type, so getPropRelExpr tries the string, number,
        // date and boolean comparisons together.
        sql[0] = getPropRelExpr(lhsFamily, childSQL[0], rhsFamily, 
          childSQL[1], op, negated);
      }
      else if (compFamily == VERTEX_VAR_FAM || compFamily == EDGE_VAR_FAM)
      {
        // Variables are compared by their id columns (index 1). The vertex or edge tag is ignored.
        sql[0] = childSQL[0][1] + " "  + op + " " + childSQL[1][1];
      }
      else 
      {
        // Families such as NULL_FAM or STAR_FAM have no comparison form, so they also yield a NULL
        // condition.
        sql[0] = "(NULL=NULL)"; 
      }
    }
    if (isRoot)
      sql = getRootTrans(typeFam, sql);
    return new ExprTranslation(sql, typeFam);
  }

  private ExprTranslation getSQLForMinMax(
    QueryExpression expr, String op, int[] childTypeFams, String[] childSQL, 
    boolean isRoot, boolean negated)
    throws PgqlToSqlException
  {

    String[] sql = new String[1];
    int family = childTypeFams[0];

    // A property can hold mixed types within a group. The result is rebuilt as four value columns
    // that all describe the single value that wins.
    if ( family == PROP_FAM )
    {
      sql = new String[4];
      String pfx1, pfx2;
      // The string and boolean values are prefixed before aggregation: '9' on the wanted type for
      // MAX and '1' for MIN, so values of the wanted type win over the rest. SUBSTRC(…,2) then
      // strips the one-character prefix.
      if ( op == "MAX" )
      {
        pfx1 = "n'9'"; pfx2 = "n'1'";
      }
      else {
        pfx1 = "n'1'"; pfx2 = "n'9'";
      }

      /*
       * Mixed values are ordered by value type first (datetime, number,
       * string, boolean). The order aggregation maps the stored value type
       * (1 string, 2 integer, 3 float, 4 double, 5 datetime, 6 boolean,
       * 7 long) to its ordering position so that only one MIN()/MAX() is
       * returned.
       */
    
      String orderAggDecode = 
        op + "(DECODE(" + childSQL[0] + ",1," + STRING_ORD_POS + "," + 
                          "2," + NUMBER_ORD_POS + "," +
                          "7," + NUMBER_ORD_POS + "," + 
                          "3," + NUMBER_ORD_POS + "," + 
                          "4," + NUMBER_ORD_POS + "," + 
                          "5," + DATETIME_ORD_POS + "," + 
                          "6," + BOOLEAN_ORD_POS + "))";

      // map the ordering position back to the stored value type
      sql[0] = "DECODE(" + orderAggDecode + "," + 
        DATETIME_ORD_POS + ",5," + 
        NUMBER_ORD_POS + ",4," + 
        STRING_ORD_POS + ",1," + 
        BOOLEAN_ORD_POS + ",6)";
    
      // The value text is chosen by the winning position. For example, MAX over 'abc' (type 1) and
      // integer 5 (type 2) gives position MAX(3,2) = 3, then MAX('9abc','15') = '9abc', and after
      // the prefix is removed, 'abc'.
      sql[1] = "DECODE(" + orderAggDecode  + "," +  
        DATETIME_ORD_POS +  ",to_nchar(" + op + "(" + childSQL[3] + ")," +
        DATETIME_TZ_FMT +"," + 
        NLS_NUM_CHAR_ARG + ")," +
        NUMBER_ORD_POS + ",to_nchar(" + op + "(" + childSQL[2] + ")," +
        DEFAULT_NUM_FMT +"," + 
        NLS_NUM_CHAR_ARG + ")," +
        STRING_ORD_POS + ",SUBSTRC(" + op + "(DECODE(" + childSQL[0] + "," + 
        "1," + pfx1 + "," + pfx2 + ")||" + childSQL[1] + "),2)," +
        BOOLEAN_ORD_POS + ",SUBSTRC(" + op + "(DECODE(" + childSQL[0] + "," + 
        "6," + pfx1 + "," + pfx2 + ")||" + childSQL[1] + "),2)," +
        "NULL)";

      // The number and timestamp columns are filled only when the winning position is numeric or
      // datetime, and are NULL otherwise.
      sql[2] = "DECODE(" +  orderAggDecode  + "," + NUMBER_ORD_POS + "," + op + 
        "(" + childSQL[2] + ")," + "NULL" + ")";

      sql[3] = "DECODE(" +  orderAggDecode  + "," + DATETIME_ORD_POS + "," + op + 
        "(" + childSQL[3] + ")," + "NULL" + ")";
    }
    else if ( family == BOOLEAN_FAM )
    {
      // The condition is turned into Y/N first. Because 'Y' > 'N', MAX is Y when any row is true
      // and MIN is N when any row is false.
      sql[0] = op+"("+getBoolConstant(family, childSQL, false, negated)+")";
    }
    else if (family == VERTEX_VAR_FAM || family == EDGE_VAR_FAM)
    {
      // For variables the type tag is passed through and the aggregate is taken over the id
      // column.
      sql = new String[2];
      sql[0] = childSQL[0];
      sql[1] = op + "(" + childSQL[1] + ")";
    }
    else 
      sql[0] = op+"("+childSQL[0]+")";
    if ( isRoot)
    {
      // The boolean aggregate is already Y/N text, so the root is reshaped as a constant and not
      // as a condition.
      if (family == BOOLEAN_FAM)
        sql = getRootTrans(BOOL_CONST_FAM, sql);
      else 
        sql = getRootTrans(family, sql);
    }
    // The result keeps the child's family, so a property MIN/MAX stays PROP_FAM with four columns.
    return new ExprTranslation(sql, family);

  }

  private ExprTranslation getSQLForAvgSum(
    QueryExpression expr, String op, int[] childTypeFams,  String[] childSQL, 
    boolean isRoot, boolean isDistinct)
    throws PgqlToSqlException
  {

    String[] sql = new String[] {""};
    int family = childTypeFams[0];
    // The result family is DOUBLE_FAM from getTypeFamily, whatever the argument's family is.
    int returnTypeFam = 
      getTypeFamily(expr, expr.getExpType(), null,null);
    String mod = isDistinct ? "DISTINCT " : "";

    if ( family == PROP_FAM )
    {
      // Only the property's VN column is aggregated, so values whose stored type is not numeric
      // are NULL there and are ignored by SUM and AVG.
      sql[0] = op + "(" + mod + childSQL[2] + ")"; // use number column
    }
    else if (family == VERTEX_VAR_FAM || family == EDGE_VAR_FAM)
    {
      sql[0] = op + "(" + mod + childSQL[1] + ")"; // use ID column
    }
    else 
    { 
      sql[0] = op + "(" + mod  + childSQL[0] + ")";
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("SQL for AVG/SUM ["+sql[0]+"]");

    if (isRoot)
      sql = getRootTrans(returnTypeFam, sql);
    return new ExprTranslation(sql, returnTypeFam);

  }

  private ExprTranslation getSQLForInOutDegree(
    QueryExpression expr, String op, int[] childTypeFams, String[] childSQL, 
    boolean isRoot)
    throws PgqlToSqlException
  {
    // The op string is used both as the property name for the alias lookup and as the column name,
    // e.g. INDG gives alias.INDG.
    String propName = op;
    List<QueryExpression> args = 
      ((QueryExpression.FunctionCall) expr).getArgs();

    String[] sql = new String[] {""};

    // The family is looked up under IN_DEGREE for both directions. IN_DEGREE and OUT_DEGREE both
    // map to LONG_FAM.
    int typeFam = getTypeFamily(expr, expr.getExpType(), "IN_DEGREE", null);

    if ( childTypeFams[0] == VERTEX_VAR_FAM )
    {
      // the single argument is a vertex variable reference
      String var = getVariableName(args.get(0));

      sql[0] = getTabAliasForProperty(var, propName) + "." + propName;
      // A vertex with no degree row has a NULL column, and COALESCE reports it as 0.
      sql[0] = "COALESCE(" + sql[0] + ",0)";

      if ( isRoot)
        sql = getRootTrans(typeFam, sql);
      return new ExprTranslation(sql, typeFam);
    }
    else
    {
      throw new PgqlToSqlException("Unexpected child under inDegree/outDegree function");
    }
  }


  /***  Methods for checking/getting/casting variables and types of different families **************/

  private boolean familiesMatch(int family1, int family2)
  {
    // Two families are comparable when they are equal or in the same group (string, numeric,
    // boolean, datetime), or when either side is a property, whose stored type is only known at
    // run time.
    return ( ( family1 == family2 ) || 
      ( isString(family1) && isString(family2) ) || 
      ( isNumeric(family1) && isNumeric(family2) ) ||
      ( isBoolean(family1) && isBoolean(family2) ) || 
      (isDate(family1) && isDate(family2)) ||
      (family1 == PROP_FAM) || (family2 == PROP_FAM));
  }


  private boolean isString(int family)
  {
    return ( ( family == STRING_FAM ) || ( family == STRING_CONST_FAM ) );
  }


  private boolean isNumeric(int family)
  {
    return ( ( family == DOUBLE_FAM ) || ( family == DOUBLE_CONST_FAM ) || 
           ( family == FLOAT_FAM ) ||
           ( family == INTEGER_FAM ) || ( family == LONG_FAM ) || 
           ( family == LONG_CONST_FAM )  );
  }


  private boolean isBoolean(int family)
  {
    return ( ( family == BOOLEAN_FAM ) || ( family == BOOL_CONST_FAM ) );
  }


  private boolean isDate(int family)
  {
    return ( ( family == TIMESTAMP_FAM ) ||
             ( family == TIMESTAMP_TZ_FAM )
             );
  }


  private String getDirKeyword()
  {
    // NULLs are placed as if they were larger than every value: last when ascending and first when
    // descending.
    if ( eCtx.direction == ASC_DIR)
      return "ASC NULLS LAST";
    else return "DESC NULLS FIRST";
  }


  /**
   * PROP compared to PROP or PROP compared to constant.
   * PROP can be compared if they are same type: 
   * OR if one is casted in order to be compared to other
   */
  private String getPropRelExpr(int typeFamily1, 
                                String[] exprSQL1, int typeFamily2, String[] exprSQL2, String op, 
                                boolean negated)
    throws PgqlToSqlException
  {
    String sql = "";
    // The CASE tries the four typed comparisons in turn, and the first that holds returns 1. Pairs
    // whose types differ leave every branch NULL or false, so the result is 0 and the condition
    // fails.
    sql = "(CASE WHEN " + getString(typeFamily1, exprSQL1, true, negated) + " " + op + " " + 
      getString(typeFamily2, exprSQL2, false, negated) + " THEN 1 " +
      "WHEN " +  getNumber(typeFamily1, exprSQL1) +  " " + op + " " +  
        getNumber(typeFamily2, exprSQL2) + 
      " THEN 1 WHEN " + getDate(typeFamily1, exprSQL1) + " " + op + " " + 
        getDate(typeFamily2, exprSQL2) + " " +
      "THEN 1 WHEN " + getBoolConstant(typeFamily1, exprSQL1, true, negated) + " " + op + " " + 
        getBoolConstant(typeFamily2, exprSQL2, false, negated) + " " +
      "THEN 1 ELSE 0 END) = 1";

    return sql;

  }

  /*
   * Get SQL string for expression encoded as string
   */
  private String getString(int typeFamily, String[] exprSQL, boolean isLHS, 
                           boolean negated)
    throws PgqlToSqlException
  {
    String sql = "";

    // String families are returned as they are. Any family other than a string or a property has
    // no string form and yields NULL.
    if ( (typeFamily == STRING_FAM) || (typeFamily == STRING_CONST_FAM) ) 
      return exprSQL[0];
    else if ( typeFamily == PROP_FAM ) 
    {
      // stored value type 1 is string
      if (!negated && (this.eCtx.transMode == this.FILTER_MODE))
      {
        // In a filter without negation, the type test and the V column are split across the
        // operator. The LHS puts T = 1 before V, and the RHS appends it after, so x = y reads
        // (T1.T = 1 AND T1.V = T2.V AND T2.T = 1). Under NOT or outside filters the CASE form
        // yields NULL for other types, so a negated test does not become true for them.
        if ( isLHS )
          sql = exprSQL[0] + " = " + 1 + " AND " + 
            exprSQL[1]; 
        else
          sql = exprSQL[1] + " AND " + 
            exprSQL[0] + " = " + 1;
      }
      else 
      sql = "(CASE WHEN " + exprSQL[0] + " = " + 
        1 + " THEN " + 
        exprSQL[1] + " ELSE NULL END)"; 
    }
    else 
      sql = "NULL";

    return sql;

  }

  /*
   * Used to Cast value to Integer
   */
  private String castToInteger(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    // NUMBER(10) holds up to ten digits. A value that does not convert gives NULL instead of an
    // error.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS NUMBER(10) " + 
      "DEFAULT NULL ON CONVERSION ERROR)"; 
  }

  /*
   * Used to Cast value to Long
   */
  private String castToLong(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    // NUMBER(19) holds up to nineteen digits. A value that does not convert gives NULL instead of
    // an error.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS NUMBER(19) " + 
      "DEFAULT NULL ON CONVERSION ERROR)"; 
  }

  /*
   * Used to Cast value to Float
   */
  private String castToFloat(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    // A value that does not convert to BINARY_FLOAT gives NULL instead of an error.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS BINARY_FLOAT " + 
      "DEFAULT NULL ON CONVERSION ERROR)"; 
  }

  /*
   * Used to Cast value to Double
   */
  private String castToDouble(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    // A value that does not convert to BINARY_DOUBLE gives NULL instead of an error.
    return "CAST (" + castToDecimal(typeFamily, exprSQL) + " AS BINARY_DOUBLE " + 
      "DEFAULT NULL ON CONVERSION ERROR)"; 
  }

  /*
   * Core numeric casting function used by different numeric types
   */
  private String castToDecimal(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";
    
    // Produces the numeric SQL that the four numeric casts convert further. Numbers are passed
    // through, and datetimes and NULL become NULL.
    switch (typeFamily)
    {
      case INTEGER_FAM:
      case LONG_FAM:
      case DOUBLE_FAM:
      case FLOAT_FAM:
      case LONG_CONST_FAM:
      case DOUBLE_CONST_FAM:
        str = exprSQL[0];
        break;
      case STRING_FAM:
      case STRING_CONST_FAM:
        // Boolean words are recognised before numbers. For example, ' true ' and 'y' give 1, 'N'
        // gives 0, '12.5' gives 12.5, and 'abc' gives NULL.
        str = "(CASE WHEN (TRIM(UPPER(" + exprSQL[0] + ")) IN (n'TRUE'," + 
          "n'" + UPPER_Y_CONST + "')) THEN 1" + "\n" +
          "WHEN (TRIM(UPPER(" + exprSQL[0] + ")) IN (n'FALSE'," + 
                                      "n'" + UPPER_N_CONST + "')) THEN 0" + 
          "\nELSE to_number(" + exprSQL[0] + " default null on conversion error) END)";
        break;
      case NULL_FAM:
      case TIMESTAMP_FAM:
      case TIMESTAMP_TZ_FAM:
        str = "NULL";
        break;
      case BOOLEAN_FAM:
        // A condition becomes 1 or 0, and a condition that is unknown gives NULL.
        str = "(CASE WHEN " + exprSQL[0] + " THEN 1" + " WHEN NOT (" + 
          exprSQL[0] + ") THEN 0 " +
          "ELSE NULL END)";
        break;
      // A boolean constant is n'Y' or n'N', so anything that is not Y maps to 0.
      case BOOL_CONST_FAM:
        // we know that value not null
        str = "(CASE (" + exprSQL[0] + ") WHEN n'" + UPPER_Y_CONST + "'" + 
          " THEN 1 ELSE 0 END)";
        break;
      case PROP_FAM:
        // A property is converted from its V string column by the same rules as a string, so a
        // stored number is re-parsed from its text form.
        str = "(CASE WHEN (TRIM(UPPER(" + exprSQL[1] + ")) IN (n'TRUE'," + 
          "n'" + UPPER_Y_CONST + "')) THEN 1\n" +
          "WHEN (TRIM(UPPER(" + exprSQL[1] + ")) IN (n'FALSE'," + 
          "n'" + UPPER_N_CONST + "')) THEN 0\n" +
          "ELSE to_number(" + exprSQL[1] + " default null on conversion error) END)";
        break;
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        // A variable converts to its id.
        str = exprSQL[1];
        break;
      default:
        throw new PgqlToSqlException("Attempt to cast unexpected type");
    }

    return str;
  }

  /*
   * Cast number and date types to string
   */
  private String castToString(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";

    switch (typeFamily)
    {
      case LONG_FAM:
      case LONG_CONST_FAM:
      case DOUBLE_FAM:
      case DOUBLE_CONST_FAM:
      case FLOAT_FAM:
      case INTEGER_FAM:
        // Numbers are printed with TM9 and a '.' decimal separator, e.g. 3.5 gives "3.5".
        str = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT +"," + 
          NLS_NUM_CHAR_ARG + ")";
        break;
      case TIMESTAMP_FAM:
        // Timestamps without a zone are printed with a Z suffix, and zoned timestamps with their
        // offset.
        str = getStrFromTimestamp(exprSQL[0]);
        break;
      case TIMESTAMP_TZ_FAM:
        str = getStrFromTimestampTz(exprSQL[0]);
        break;
      case NULL_FAM:
        str = "NULL";
        break;
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        str = "to_nchar(" + exprSQL[1] + "," + DEFAULT_NUM_FMT +"," + 
          NLS_NUM_CHAR_ARG + ")";
        break;
      case BOOLEAN_FAM:
        // A condition becomes Y/N text, and an unknown condition becomes NULL.
        str = "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'" +
          " WHEN NOT (" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "' ELSE NULL END)";
        break;
      case BOOL_CONST_FAM:
        str = exprSQL[0];
        break;
      case STRING_FAM:
      case STRING_CONST_FAM:
        str = exprSQL[0] ;
        break;
      case PROP_FAM:
        // The V string column already holds the text form of any stored property value.
        str = exprSQL[1];
        break;
      default:
        throw new PgqlToSqlException("Attempt to cast unexpected type");
    }

    return str;
  }

  /*
   * Cast string to boolean
   */
  private String castToBoolean(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";

    switch (typeFamily)
    {
      case LONG_FAM:
      case LONG_CONST_FAM:
      case DOUBLE_FAM:
      case DOUBLE_CONST_FAM:
      case FLOAT_FAM:
      case INTEGER_FAM:
        // Only 1 and 0 convert, e.g. 1 gives Y, 0 gives N and 2 gives NULL.
        str = "(CASE WHEN " + exprSQL[0] + " = 1 THEN n'" + UPPER_Y_CONST + "'" +
          " WHEN " + exprSQL[0] + " = 0 THEN n'" + UPPER_N_CONST + "' ELSE NULL END)";
        break;
      case STRING_FAM:
      case STRING_CONST_FAM:
        // The text is trimmed and upper-cased before matching, e.g. ' true ' gives Y, '0' gives N
        // and 'maybe' gives NULL.
        str = "(CASE WHEN TRIM(UPPER(" + exprSQL[0] + ")) IN (n'1'," + 
          "n'" + UPPER_Y_CONST + "',n'TRUE') THEN n'" + 
          UPPER_Y_CONST +"'" +
          " WHEN TRIM(UPPER(" + exprSQL[0] + ")) IN (n'0',n'" + 
          UPPER_N_CONST + "',n'FALSE') THEN n'" + 
          UPPER_N_CONST + "' ELSE NULL END)";
        break;
      case NULL_FAM:
      case TIMESTAMP_FAM:
      case TIMESTAMP_TZ_FAM:
        str = "NULL";
        break;
      case BOOLEAN_FAM:
        str = "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'" +
          " WHEN NOT (" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "' ELSE NULL END)";
        break;
      case BOOL_CONST_FAM:
        str = exprSQL[0];
        break;
      case PROP_FAM:
        // A property is read from its V column and converted by the same rules as a string.
        str = "(CASE WHEN TRIM(UPPER(" + exprSQL[1] + ")) IN (n'1'," + 
          "n'" + UPPER_Y_CONST + "',n'TRUE') THEN n'" + 
          UPPER_Y_CONST +"'" +
          " WHEN TRIM(UPPER(" + exprSQL[1] + ")) IN (n'0',n'" + 
          UPPER_N_CONST + "',n'FALSE') THEN n'" + UPPER_N_CONST + "' ELSE NULL END)";
        break;
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        // A variable's id is converted as a number, so only ids 1 and 0 give Y or N.
        str = "(CASE WHEN " + exprSQL[1] + " = 1 THEN n'" + UPPER_Y_CONST + "'" +
          " WHEN " + exprSQL[1] + " = 0 THEN n'" + UPPER_N_CONST + "' ELSE NULL END)";
        break;
      default:
        throw new PgqlToSqlException("Attempt to cast unexpected type");
    }

    return str;
  }

  /*
   * Cast string to DATE
   */
  private String castToDate(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";

    switch (typeFamily)
    {
      // FIXME - this is actually parsing as timestampTz
      case STRING_FAM:
      case STRING_CONST_FAM:
        // The string is first parsed with strToTsWithTz, printed as YYYY-MM-DD, and has midnight
        // UTC appended, so any time part is dropped. Text that cannot be parsed gives NULL.
        str = "TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[0]) + "," +
          DATE_FMT + ")" +  "||" + DEFAULT_TIME_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")";
        break;
      case TIMESTAMP_FAM:
      case TIMESTAMP_TZ_FAM:
        // A timestamp keeps only its calendar date and is set to midnight UTC.
        str = "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," +
          DATE_FMT + ")" +  "||" + DEFAULT_TIME_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")";
        break;
      case PROP_FAM:
        // The property's VT timestamp is used when present. Otherwise the V string is parsed, so
        // date-valued and string-valued properties both convert.
        str = "NVL2(" + exprSQL[3] + "," + "TO_TIMESTAMP_TZ(TO_NCHAR(" + 
          exprSQL[3] + ","  + DATE_FMT + ")" +  "||" + 
          DEFAULT_TIME_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + "),TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[1]) + "," +
          DATE_FMT + ")" +  "||" + DEFAULT_TIME_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + "))";
        break;
      default:
        // Other families, such as numbers and booleans, cast to NULL instead of raising an error.
        str = "NULL";
    }

    return str;
  }

  /*
   * Cast string/date to timestamp
   */
  private String castToTs(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";

    switch (typeFamily)
    {
      case STRING_FAM:
      case STRING_CONST_FAM:
        // The string is parsed, printed without a zone to the fraction of seconds, and re-read
        // with a Z suffix, so the result is in UTC and its original offset is dropped.
        str = "TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[0]) + "," +
          DATETIME_FMT + ")" +  "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")";
        break;
      case TIMESTAMP_FAM:
      case TIMESTAMP_TZ_FAM:
        str = "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," +
          DATETIME_FMT + ")" +  "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")";
        break;
      case PROP_FAM:
        // The VT column is used when present, and otherwise the V string is parsed, in the same
        // way as castToDate.
        str = "NVL2(" + exprSQL[3] + "," + "TO_TIMESTAMP_TZ(TO_NCHAR(" + 
          exprSQL[3] + ","  + DATETIME_FMT + ")" +  "||" + 
          DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + "),TO_TIMESTAMP_TZ(TO_NCHAR(" + strToTsWithTz(exprSQL[1]) + "," +
          DATETIME_FMT + ")" +  "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + "))";
        break;
      default:
        str = "NULL";
    }

    return str;
  }

  /*
   * Cast string/date to timestamp with time zone
   */
  private String castToTsWithTz(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String str = "";

    switch (typeFamily)
    {
      case STRING_FAM:
      case STRING_CONST_FAM:
        // A string is parsed by the five-step fallback in strToTsWithTz.
        str = strToTsWithTz(exprSQL[0]);
        break;
      case TIMESTAMP_FAM:
        // A timestamp without a zone is given a UTC offset by appending Z before it is re-parsed.
        str = "TO_TIMESTAMP_TZ(TO_NCHAR(" + exprSQL[0] + "," +
          DATETIME_FMT + ")" +  "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")";
        break;
      case TIMESTAMP_TZ_FAM:
        str = exprSQL[0];
        break;
      case PROP_FAM:
        // VT is used when present, and otherwise the string value is parsed.
        str = "COALESCE(" + exprSQL[3] + "," + strToTsWithTz(exprSQL[1]) + ")";
        break;
      default:
        str = "NULL";
    }

    return str;
  }

  private String strToTsWithTz(String str)
  {
    // Each form is tried in order, and COALESCE keeps the first that parses: a date-only string
    // plus T00:00:00.00Z, a zone-less T-separated timestamp plus Z, a full T-separated value, a
    // space-separated value plus Z, and finally a space-separated value with its own offset.
    String sqlStr = 
          "COALESCE(TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TIME_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")," + 
          "TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")," + 
          "TO_TIMESTAMP_TZ(" + str + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_FMT + ")," + 
          "TO_TIMESTAMP_TZ(" + str + "||" + DEFAULT_TZ + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_ALT_FMT + ")," + 
          "TO_TIMESTAMP_TZ(" + str + " DEFAULT NULL ON CONVERSION ERROR," + 
          DATETIME_TZ_ALT_FMT + "))";

      return sqlStr;

  }

  /*
   * Get number SQL string for operation
   * Assume already checked type matching/casting
   */
  private String getNumber(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String sql = "";

    // Numeric families are returned unchanged. A property gives its VN column, and every other
    // family gives NULL.
    if ( (typeFamily == LONG_FAM) || (typeFamily == LONG_CONST_FAM) || 
         (typeFamily == INTEGER_FAM) || 
         (typeFamily == FLOAT_FAM) ||
         (typeFamily == DOUBLE_FAM) || (typeFamily == DOUBLE_CONST_FAM))
      return exprSQL[0];
    else 
    {
      if ( typeFamily == PROP_FAM )
        sql = exprSQL[2];
      else 
        sql =  "NULL"; 
    }
    return sql;
  }

  /*
   * Get timestamp with time zone SQL string for comparison
   */
  private String getDate(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    String sql = "";

    // Zoned timestamps are returned as they are, zone-less ones are converted to UTC through
    // castToTsWithTz, and a property gives its VT column.
    if (typeFamily == TIMESTAMP_TZ_FAM)
      return exprSQL[0];
    else if (typeFamily == TIMESTAMP_FAM)
      return castToTsWithTz(typeFamily, exprSQL);
    else 
    {
      if (typeFamily == PROP_FAM)
        sql = exprSQL[3];
      else 
        sql =  "NULL"; 
    }
    return sql;
  }

  private String getBooleanExpr(int typeFamily, String[] exprSQL, boolean negated)
    throws PgqlToSqlException
  {
    String sql = "";

    // A BOOLEAN_FAM translation is already a condition. Every other family is converted to Y/N
    // text and compared with n'Y'.
    if ( typeFamily == BOOLEAN_FAM)
      sql = exprSQL[0];
    else 
    {
      sql = "(" + getBoolConstant(typeFamily, exprSQL, true, negated) + 
        " = n'" + UPPER_Y_CONST + "')";
    }
    
    return sql;
  }

  

  /*
   * Used by AND/OR/NOT
   * Also to compare final results to Y when case statement added
   */
  private String getBoolConstant(int typeFamily, String[] exprSQL, boolean isLHS, 
                                 boolean negated)
    throws PgqlToSqlException
  {

    String sql = "";

    // Produces Y/N text from a condition, a constant or a property. Other families give NULL.
    if ( typeFamily == BOOLEAN_FAM )
    {
      sql = "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + 
              "'  WHEN NOT(" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST +
              "' ELSE NULL END)";
    } else if ( typeFamily == BOOL_CONST_FAM )
    {  
      sql = exprSQL[0];
    } else if ( typeFamily == PROP_FAM )
    {  
      // stored value type 6 is boolean
      if ( !negated && (this.eCtx.transMode == this.FILTER_MODE))
      {
        // In a filter without negation the type test is split around the operator, as in
        // getString. Here the property's type column is compared with 6 and its value is
        // upper-cased, e.g. (T1.T = 6 AND UPPER(T1.V) = n'Y').
        if ( isLHS )
          sql = exprSQL[0] + " = " + new Integer(STRING_FAM) + " AND UPPER(" + 
            exprSQL[1] + ")"; 
        else
          sql = "UPPER(" + exprSQL[1] + ") AND " + 
            exprSQL[0] + " = " + new Integer(STRING_FAM);
      }
      else 
        sql = "(CASE WHEN " + exprSQL[0] + " = " + new Integer(STRING_FAM) + 
          " THEN UPPER(" + exprSQL[1] + ") ELSE NULL END)";
      
    }
    else 
      sql = "NULL";
    
    return sql;
    }

  /**************VALUE COLUMN METHODS***************************************/
    
  /*
 * Generates 4 columns for a given expression:
 * Type column (stored value type: 1 string, 2 integer, 3 float, 4 double,
 *   5 datetime, 6 boolean, 7 long)
 * String value (for property access)
 * Numeric value (for property access)
 * Timestamp (for property access)
 */
  private String[] getValueColsForExpr(int typeFamily, String[] exprSQL)
    throws PgqlToSqlException
  {
    // Builds the four projection columns that match a property's layout. Numeric literals become
    // their stored type code, TM9 text, the number itself, and a typed NULL timestamp.
    String[] sql = new String[4];

    switch (typeFamily)
    {
      case DOUBLE_FAM:
        // The stored type codes are 4 for double, 3 for float, 2 for integer and 7 for long. For
        // example, LONG_CONST 42 gives {"7", to_nchar(42,'TM9',…), "42", to_timestamp_tz(null)}.
        sql[0] = Integer.toString(4);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0]; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case FLOAT_FAM:
        sql[0] = Integer.toString(3);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0]; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case INTEGER_FAM:
        sql[0] = Integer.toString(2);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0]; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case DOUBLE_CONST_FAM:
        sql[0] = Integer.toString(4);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0]; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case LONG_FAM:
        sql[0] = Integer.toString(7);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0]; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case LONG_CONST_FAM:
        sql[0] = Integer.toString(7);
        sql[1] = "to_nchar(" + exprSQL[0] + "," + DEFAULT_NUM_FMT + "," + 
          NLS_NUM_CHAR_ARG + ")";
        sql[2] = exprSQL[0];
        sql[3] = "to_timestamp_tz(null)";
        break;
      case STRING_FAM:
      case STRING_CONST_FAM:
        // Strings have type code 1 and fill only the string column. The other columns are typed
        // NULLs, so UNIONs and subqueries see consistent column types.
        sql[0] = Integer.toString(1);
        sql[1] = "to_nchar(" + exprSQL[0] + ")";
        sql[2] = "to_number(null)"; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case TIMESTAMP_FAM:
        // Timestamps have type code 5. They fill both the string column and the VT column, and a
        // zone-less value is given a UTC offset first.
        sql[0] = Integer.toString(5);
        sql[1] = getStrFromTimestamp(exprSQL[0]);
        sql[2] = "to_number(null)"; 
        sql[3] = castToTsWithTz(TIMESTAMP_FAM,exprSQL);
        break;
      case TIMESTAMP_TZ_FAM:
        sql[0] = Integer.toString(5);
        sql[1] = getStrFromTimestampTz(exprSQL[0]);
        sql[2] = "to_number(null)";
        sql[3] = exprSQL[0];
        break;
      case BOOLEAN_FAM:
        // Conditions have type code 6 and are stored as Y/N text in the string column.
        sql[0] = Integer.toString(6);
        sql[1] = 
          "(CASE WHEN " + exprSQL[0] + " THEN n'" + UPPER_Y_CONST + "'" +
          " WHEN NOT (" + exprSQL[0] + ") THEN n'" + UPPER_N_CONST + "' " +
          "ELSE NULL END)";
        sql[2] = "to_number(null)"; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case BOOL_CONST_FAM:
        sql[0] = Integer.toString(6);
        sql[1] = exprSQL[0];
        sql[2] = "to_number(null)"; 
        sql[3] = "to_timestamp_tz(null)";
        break;
      case PROP_FAM:
        // A property already has the four-column layout and is passed through unchanged.
        sql[0] = exprSQL[0];
        sql[1] =  exprSQL[1];
        sql[2] =  exprSQL[2];
        sql[3] =  exprSQL[3];
         break;
      case VERTEX_VAR_FAM:
      case EDGE_VAR_FAM:
        // Variables keep their two-entry tag and id layout instead of four columns.
        sql = new String[2];
        sql[0] = exprSQL[0];
        sql[1] =  exprSQL[1];
        break;
      case NULL_FAM:
        // typed NULLs so that each value column gets the correct type
        sql[0] = "to_number(null)";
        sql[1] = "to_nchar(null)";
        sql[2] = "to_number(null)";
        sql[3] = "to_timestamp_tz(null)";
        break;
      default:
        throw new PgqlToSqlException("Unknown type family" + typeFamily);

    }
    return sql;
  }


  /*
 * Retrieves table alias and column name for a given variable.
 * The variable can be either defined at the current scope or in the parent scope
 */
  private String[] getInfoForVar(String varName)
  {
    // Looks in the current scope first, then in the enclosing query's structure when translating a
    // subquery. It returns null when neither scope knows the variable.
    String[] vAlias = this.eCtx.tStruct.getVarAlias(varName);
    if (vAlias == null && this.eCtx.parentTStruct != null )
      vAlias = this.eCtx.parentTStruct.getVarAlias(varName);
    return vAlias;
  }

  /*
 * Get the table alias for a given property name/var name combination
 */
  private String getTabAliasForProperty(String var, String prop)
  {
    // The alias is looked up by the pair of variable and property name, first in the current scope
    // and then in the parent scope. The result can be null.
    PgqlTranslator.ValuePair vp = 
      new PgqlTranslator.ValuePair(var, prop);
    String propAlias = this.eCtx.tStruct.getPropAlias(vp);
    if (propAlias == null && this.eCtx.parentTStruct != null )
      propAlias = this.eCtx.parentTStruct.getPropAlias(vp);
    return propAlias;
  }

  /*
 * Get root SQL to be used in SELECT, GROUP or ORDER BY
 */
  private String[] getRootTrans(int typeFamily, String[] sql)
    throws PgqlToSqlException
  {

    String[] rootSQL = new String[1];

    // In a filter the SQL is already a condition and is returned as it is. In a projection it is
    // expanded to value columns.
    if (this.eCtx.transMode == this.FILTER_MODE)
      rootSQL = sql; // for filters return boolean SQL
    else if ( this.eCtx.transMode == this.PROJECT_MODE ) // SELECT
      rootSQL = getValueColsForExpr(typeFamily, sql);   // get series of value columns
    else if ( this.eCtx.transMode == this.GROUP_BY_MODE)
    {
      switch (typeFamily)
      {
        // A condition cannot appear in GROUP BY, so its Y/N text column is grouped instead.
        case BOOLEAN_FAM : 
          String[] valueCols = getValueColsForExpr(typeFamily, sql);
          rootSQL[0] = valueCols[1];
          break;
        case PROP_FAM:
          // A property groups on all four of its value columns.
          rootSQL = getValueColsForExpr(typeFamily, sql);
          break;
        case VERTEX_VAR_FAM:
        case EDGE_VAR_FAM:
          // A variable groups on its id only. The tag is the same for every row.
          rootSQL[0] = sql[1]; // group by id value
          break;
        default : 
          // Other families group on their single expression unchanged.
          rootSQL = sql;
      }
    }
    else if (this.eCtx.transMode == this.ORDER_BY_MODE)
    {
      String dirKey = getDirKeyword();
      if ( typeFamily == PROP_FAM )
      {
        // A property is sorted by four keys in sequence: type position, number value, timestamp
        // value, and text value. Values of different types therefore never interleave, e.g. 5
        // sorts before 'a' in ascending order.
        rootSQL = new String[4];
        // order by value type first, using the stored value type column
        rootSQL[0] = "(DECODE(" + sql[0] + ",1," + STRING_ORD_POS + "," + 
                          "2," + NUMBER_ORD_POS + "," +
                          "7," + NUMBER_ORD_POS + "," + 
                          "3," + NUMBER_ORD_POS + "," + 
                          "4," + NUMBER_ORD_POS + "," + 
                          "5," + DATETIME_ORD_POS + "," + 
                          "6," + BOOLEAN_ORD_POS + "))" + 
          " " + dirKey;

        rootSQL[1] = sql[2] + " " + dirKey;
        // For the text key, stored type 6 has Y/y mapped to 1 and N/n mapped to 0 before sorting,
        // and other types sort by their V text.
        rootSQL[2] = sql[3] + " " + dirKey;
        // translate boolean values to 0/1
        rootSQL[3] = "DECODE(" + sql[0] + "," + STRING_FAM + ",DECODE(" + sql[1] + "," + 
          "n'" + UPPER_Y_CONST + "',n'1',n'" + LOWER_Y_CONST + "',n'1'," + 
          "n'" + UPPER_N_CONST + "',n'0',n'" + LOWER_N_CONST + "',n'0')," + sql[1] + ") " + 
          dirKey;
      }
      else if ( typeFamily == BOOLEAN_FAM )
      {
        rootSQL = new String[1];
        // A condition sorts by 0/1, so false comes before true in ascending order.
        rootSQL[0] = "DECODE(" + getBoolConstant(typeFamily,sql,false, false) + 
          ",n'" + UPPER_Y_CONST + "',n'1',n'" + LOWER_Y_CONST + "',n'1',n'" + 
          UPPER_N_CONST + "',n'0',n'" + LOWER_N_CONST +  "',n'0') " + dirKey;
      }
      else if ( (typeFamily == VERTEX_VAR_FAM) || (typeFamily == EDGE_VAR_FAM))
      {
        // A variable sorts by its id.
        rootSQL[0] = sql[1] + " " + dirKey;
      }
      else 
      {
        // A bare numeric literal in ORDER BY would be read as a select-list position, so long and
        // double constants are quoted as n'…' text.
        rootSQL[0] = sql[0];
        // add n' before long and double constants
        if ( (typeFamily == LONG_CONST_FAM) || (typeFamily == DOUBLE_CONST_FAM))
          rootSQL[0] = "n'" + sql[0] + "'";
        rootSQL[0] += " " + dirKey;
      }
    }

    return rootSQL;

  }

  /*
 * Get string representation from timestamp
 */
  private String getStrFromTimestamp(String timestampExpr)
  {
    // Prints a zone-less timestamp in the T-separated format with Z appended, so the projected
    // text has the same layout as zoned values.
    return 
      "TO_NCHAR(" + timestampExpr + "," + DATETIME_FMT + ")" + " || " + 
      DEFAULT_TZ;
  }

  /*
 * Get string representation from timestamp with time zone
 */
  private String getStrFromTimestampTz(String timestampExpr)
  {
    // Prints the timestamp with its offset as TZH:TZM.
    return 
      "TO_NCHAR(" + timestampExpr + "," + DATETIME_TZ_FMT + ")";
  }

  /*
 * Return only value columns from a list of column names
 */
  private String[] getValueColumns(int typeFamily, String[] sql)
    throws PgqlToSqlException
  {

    String colSQL = "";
    switch (typeFamily)
    {
      case PROP_FAM:
          colSQL = sql + "." + "T" + "," + 
            sql + "." + "V" + "," +
            sql + "." + "VN" + "," + 
            sql + "." + "VT";
          return new String[] {colSQL};
      default :
        throw new PgqlToSqlException("Unexpected type in getValueColumns: " 
          + typeFamily);
    }
  }

  private String getVariableName(QueryExpression exp)
    throws PgqlToSqlException
  {
    // Only a variable reference or a property access names a variable. Any other expression raises
    // an error that names its class.
    if ( exp.getExpType() == QueryExpression.ExpressionType.VARREF )
      return ((QueryExpression.VarRef) 
               exp).getVariable().getName();
    else if ( exp.getExpType() == QueryExpression.ExpressionType.PROP_ACCESS )  
      return ((QueryExpression.PropertyAccess) 
               exp).getVariable().getName();
    else 
      throw new PgqlToSqlException("Expecting Variable or Property Access" + 
                                   " but encountered " + exp.getClass().toString());
  }

  private String getToTimestamp(String dtString)
  {
    // The timestamp text is quoted through PgqlUtils.escapeAndEnquoteLiteral and parsed with the
    // zone-less format.
    return "TO_TIMESTAMP(" + 
            PgqlUtils.escapeAndEnquoteLiteral(this.eCtx.ctx.opg, dtString) +
            ", " +  DATETIME_FMT + ")";
  }

  private String getToTimestampTz(String dtString)
  {
    // The timestamp text is quoted through PgqlUtils.escapeAndEnquoteLiteral and parsed with the
    // zoned format, which reads the offset.
    return "TO_TIMESTAMP_TZ(" + 
            PgqlUtils.escapeAndEnquoteLiteral(this.eCtx.ctx.opg, dtString) +
            ", " +   DATETIME_TZ_FMT + ")";
  }

   /**
    * Maps an expression type to its family. The functionName and castType arguments are consulted
    * only for FUNCTION_CALL and CAST, and any unknown type raises an error.
    */
   static int getTypeFamily(QueryExpression exp, 
                            QueryExpression.ExpressionType eType, String functionName, String castType)
    throws PgqlToSqlException
  {
    switch (eType)
    {
      /********************* CONSTANTS  ******************************************/
      case INTEGER :
        // All integer literals are given the long family, whatever their size.
        return LONG_CONST_FAM;
      case DECIMAL : 
        return DOUBLE_CONST_FAM;
      case STRING :
        return STRING_CONST_FAM;
      case BOOLEAN :
        return BOOL_CONST_FAM;
      case TIMESTAMP :
        return TIMESTAMP_FAM;
        
      /********************* Arith expressions *************************************/ 
      case SUB:
      // Arithmetic results and SUM/AVG are treated as double, e.g. 1 + 2 is DOUBLE_FAM although
      // both operands are long.
      case ADD:
      case MUL:
      case DIV:
      case UMIN:
      case AGGR_SUM:
      case AGGR_AVG:
        return DOUBLE_FAM;
      case AGGR_COUNT:
      // COUNT and MOD produce whole numbers, so they are treated as long.
      case MOD:
        return LONG_FAM;

      /********************* Logical Expressions ************************************/
      /********************* Rel Exp **********************************************/
      case DATE :
      case TIMESTAMP_WITH_TIMEZONE :  // handle Oracle TS WITH TZ = PGQL DATE
        return TIMESTAMP_TZ_FAM;
      case AND:
      case OR:
      case EQUAL:
      case NOT_EQUAL:
      case GREATER:
      case GREATER_EQUAL:
      case LESS:
      case LESS_EQUAL:
      case NOT:
      case EXISTS:
        return BOOLEAN_FAM;

      /********************* PRIMARY ************************************************/
      case PROP_ACCESS:
      // MIN, MAX and property access are treated as properties, so their values can have any
      // stored type.
      case AGGR_MIN:
      case AGGR_MAX:
        return PROP_FAM;
      case VARREF :
        // A variable reference maps to the vertex or edge family according to its variable's type.
        QueryVariable qv = ((QueryExpression.VarRef) exp).getVariable();
        if ( qv.getVariableType() == QueryVariable.VariableType.EDGE )
          return EDGE_VAR_FAM;
        else if ( qv.getVariableType() == QueryVariable.VariableType.VERTEX )
          return VERTEX_VAR_FAM;
        else 
          throw new PgqlToSqlException("Unexpected type of variable reference: " + qv.getVariableType());
      case STAR:
        return STAR_FAM;
      case CAST:
        // INT maps to LONG_FAM here and FLOAT maps to DOUBLE_FAM, so the family depends on whether
        // it comes from this method or from the Cast visitor.
        if ( "INT".equals(castType) )
          return LONG_FAM;
        else if ( "LONG".equals(castType) )
          return LONG_FAM;
        else if ( "FLOAT".equals(castType) )
          return DOUBLE_FAM;
        else if ( "DOUBLE".equals(castType) )
          return DOUBLE_FAM;
        else if ( "STRING".equals(castType) )
           return STRING_FAM;
        else if ( "BOOLEAN".equals(castType) )
          return BOOL_CONST_FAM;
        else if ( "DATE".equals(castType) )
          return TIMESTAMP_TZ_FAM;
        else if ( "TIMESTAMP".equals(castType) )
          return TIMESTAMP_FAM;
        else if ( "TIMESTAMP WITH TIMEZONE".equals(castType) )
          return TIMESTAMP_TZ_FAM;
        else 
          throw new PgqlToSqlException("Unexpected target type for CAST function");
      case FUNCTION_CALL :
        // The function names must already be uppercase to match.
        if ( "ID".equals(functionName) ) 
        {
          return LONG_FAM; // want to get to Java Long
        } 
        else if ( "LABEL".equals(functionName) ) 
        {
          return STRING_FAM;
        } 
        else if ( "LABELS".equals(functionName) ) 
        {
          return STRING_FAM;
        } 
        else if ( "HAS_LABEL".equals(functionName) ) 
        {
          return BOOLEAN_FAM;
        } 
        else if ( "IN_DEGREE".equals(functionName) ) 
        {
          return LONG_FAM;
        } 
        else if ( "OUT_DEGREE".equals(functionName) ) 
        {
          return LONG_FAM;
        } 
        else if ( "JAVA_REGEXP_LIKE".equals(functionName) ) 
        {
          return BOOLEAN_FAM;
        } 
        else if ( "HAS_PROP".equals(functionName) ) 
        {
          return BOOLEAN_FAM;
        }
        
        else if ( "ALL_DIFFERENT".equals(functionName) ) 
        {
          return BOOLEAN_FAM;
        }
        else if ( "CONTAINS".equals(functionName) ) 
        {
          return BOOLEAN_FAM;
        }
        else 
          throw new PgqlToSqlException("Unsupported function: " + functionName);
      default :
        // Expression types not listed, such as TIME constants, reach this branch.
        throw new PgqlToSqlException("Unknown type encountered when determining type family");
    }
  }

}
