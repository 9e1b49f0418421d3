package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePgqlColumnDescriptor;
import oracle.pg.rdbms.OraclePgqlColumnDescriptor.Type;
import oracle.pg.rdbms.OraclePgqlColumnDescriptorImpl;
import oracle.pg.rdbms.OraclePgqlSqlTrans;
import oracle.pg.rdbms.OraclePgqlSqlTransImpl;
import oracle.pgql.lang.Pgql;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.PgqlResult;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PathFindingGoal;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.BindVariable;
import oracle.pgql.lang.ir.QueryExpression.Constant.ConstInteger;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.Function;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * This class performs the core translation of PGQL into Oracle SQL. The input to
 * the translator is a GraphQuery object, which contains the abstract syntax
 * tree for a PGQL query. The output of the translator is the SQL translation of
 * the query along with auxiliary information about the returned columns.
 *
 * <pre>
 * Overview of PGQL-to-SQL translation:
 * 1. Obtain GraphQuery from PGQL string or use passed in GraphQuery
 * 2. Preprocess expressions: add needed GROUP BY aggregates and auxiliary data structures
 * 3. Populate data structures
 * 4. Generate/translate SQL
 * </pre>
 */
public class PgqlTranslator
{
  private static SimpleLog   ms_log = SimpleLog.getLog(PgqlTranslator.class);

  private static Pgql  pgql = null;

  static
  {
    try
    {
      pgql = new Pgql();
    }
    catch (PgqlException ex)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nFailed to initialize Pgql instance");
    }
  }

  /* Column names in EDGE$ table */
  protected static final int EDGE_POS    = 0;
  protected static final int SRC_POS     = 1;
  protected static final int DST_POS     = 2;
  protected static final int NODE_POS    = 3;
  protected static final int DEG_VID_POS = 4;

  protected static final String[] COLS = {
    "EID",
    "SVID",
    "DVID",
    "VID",
    "VIDDG"
  };

  /* Other column name constants */
  protected static final String V_COL       = "V";
  protected static final String VT_COL      = "VT";
  protected static final String VN_COL      = "VN";
  protected static final String T_COL       = "T";
  protected static final String K_COL       = "K";  
  protected static final String VERTEX_LBL_COL = "VL";
  protected static final String EDGE_LBL_COL   = "EL";
  protected static final String LABEL_PROP     = "label";
  protected static final String IN_DEGREE      = "INDG";
  protected static final String OUT_DEGREE     = "OUTDG";

  /* Other constants */
  private static final String GENERATED_KW = "<<generated>>";

  private static final String UNSUPPORTED_FEATURE_ERROR = "Use of unsupported PGQL feature: ";


  /** Internally used query block ID (starts from 0) */
  private int queryBlockId;
  /** Structure containing information gathered from parent query block */
  private TraversalStruct parentTStruct;
  /** Query context object containing properties of query */
  private QueryContext ctx;
  /** Structure containing information about variables and their relationships */
  private TraversalStruct tStruct;
  /* Translation data structures */
  /** Map for aliases in GROUP BY and select expressions */
  private Map<String, QueryExpression> exprAliasMap;
  /** Set of GROUP BY aliases */
  private Set<String> gbAliases;
  /** SELECT expressions modified for GROUP BY */
  private List<ExpAsVar> modSelectElems;
  /** ORDER BY expressions modified for GROUP BY */
  private List<OrderByElem> modOrderByElems;
  /** HAVING expression modified for GROUP BY */
  private QueryExpression modHaving;
  /** GraphQuery constructed from PG_PQL string */
  private GraphQuery qg;
  /** graph pattern object contained in query context */
  private GraphPattern pattern;
  /** data structure containing SQL query elements */
  private SqlQuery sqlQuery;
  /** structure containing descriptor for expected return columns */
  private OraclePgqlColumnDescriptor[] returnCols;
  /** SQL string */
  private StringBuffer sqlBuff;
  /** BindValueInfo for looking up bind information */
  private BindValueInfo bvInfo;
  /** Type tag for first selected expression */
  private int firstColTypeFam;


  /**
   * Constructor for PgqlTranslator that sets the query parameters
   * and initializes all data structures.
   *
   * @param ctx  query context object with graph properties
   * @param parentTStruct  traversal structure from parent query block, or null for a top-level query
   */
  private PgqlTranslator(QueryContext ctx, TraversalStruct parentTStruct) {
    this.ctx = ctx;
    // Each translator takes the next query block id from the shared context. Table aliases are
    // prefixed with this id, so nested blocks never collide.
    queryBlockId = this.ctx.getNextQbId();
    this.parentTStruct = parentTStruct;

    /* initialize data structures */
    tStruct = new TraversalStruct();
    exprAliasMap = new HashMap<String, QueryExpression>();
    gbAliases = new HashSet<String>();
    modSelectElems = new ArrayList<ExpAsVar>();
    modOrderByElems = new ArrayList<OrderByElem>();
    modHaving = null;
    qg = null;
    sqlQuery = new SqlQuery();
    returnCols = null;
    sqlBuff = new StringBuffer("");
    firstColTypeFam = -1;
  }


  /**
   * Creates a new PgqlTranslator instance.
   *
   * @param ctx  Query context object with graph properties
   *
   * @return  new PgqlTranslator instance
   */
  public static PgqlTranslator getPgqlTranslator(QueryContext ctx) {
    return new PgqlTranslator(ctx, null);
  }


  /**
   * Creates a new subquery PgqlTranslator instance.
   *
   * @param ctx  Query context object with graph properties
   * @param parentTStruct  TraversalStruct from parent query block
   *
   * @return  new PgqlTranslator instance (for subquery)
   */
  public static PgqlTranslator getPgqlTranslator(QueryContext ctx, TraversalStruct parentTStruct) {
    return new PgqlTranslator(ctx, parentTStruct);
  }


  /**
   * Translates a top-level PGQL string into an objec that describes the corresponding SQL string.
   *
   * <p>Use this method for top-level queries. This method is equivalent to calling
   * {@code translateQuery(pgqlStr, BindValueInfo.getBindValueInfo())}.</p>
   *
   * @param pgqlStr  PGQL query string
   *
   * @return  object describing SQL query
   * @throws PgqlToSqlException
   */
  public OraclePgqlSqlTrans translateQuery(String pgqlStr) throws PgqlException, PgqlToSqlException
  {
    return translateQuery(pgqlStr, null, BindValueInfo.getBindValueInfo());
  }


  /**
   * Translates a PGQL string into an object that describes the corresponding SQL string, using a
   * previously created {@code BindValueInfo} instance.
   *
   * @param pgqlStr  PGQL query string
   * @param bvInfo  previously created {@code BindValueInfo} instance, typically from a top-level query
   *
   * @return  object describing SQL query
   * @throws PgqlToSqlException
   */
  public OraclePgqlSqlTrans translateQuery(String pgqlStr, BindValueInfo bvInfo) throws PgqlException, PgqlToSqlException
  {
    return translateQuery(pgqlStr, null, bvInfo);
  }


  /**
   * Translates a PGQL abstract syntax tree into an object that describes the corresponding SQL string.
   *
   * @param gq  in-memory abstract syntax tree representation of query
   * @param bvInfo  previously created {@code BindValueInfo} instance
   * @param returnTypeFam  receives the type family of the first selected column in element 0
   *
   * @return  object describing SQL query
   * @throws PgqlException
   * @throws PgqlToSqlException
   */
  OraclePgqlSqlTrans translateQuery(GraphQuery gq, BindValueInfo bvInfo, int[] returnTypeFam)
    throws PgqlException, PgqlToSqlException
  {
    OraclePgqlSqlTrans opst = translateQuery(null, gq, bvInfo);
    // The type family is passed back through a one-element array because the method already
    // returns the translation object.
    returnTypeFam[0] = firstColTypeFam;
    return opst;
  }


  /**
   * Translates a PGQL string or {@link GraphQuery} into a SQL string that describes
   * the corresponding query.
   *
   * @param pgqlStr  PGQL query string, if non-null.
   * @param gq  abstract syntax tree representation of query, if pgqlStr is null.
   * @param bvInfo  previously created {@code BindValueInfo} instance
   *
   * @return  object describing SQL query
   * @throws PgqlToSqlException
   */
  private OraclePgqlSqlTrans translateQuery(String pgqlStr, GraphQuery gq, BindValueInfo bvInfo)
    throws PgqlException, PgqlToSqlException
  {
    // Exactly one input source is used. A PGQL string and a prebuilt GraphQuery together are
    // rejected, and if both are null, parseQuery fails on the null query.
    if ((pgqlStr != null) && (gq != null)) {
      throw new PgqlToSqlException("Invalid input to translateQuery(): both pgqlStr and gq are non-null");
    }
    // The order matters: aggregates are added before data structures are populated, and those
    // structures must be complete before SQL is generated. Reusing the translator relies on the
    // reset done first.
    clearDataStructures();
    parseQuery(pgqlStr, gq);
    setBvInfo(bvInfo);
    preprocessExpressions();
    populateDataStructures();
    generateSQL();
    buildSQLString();

    /* For top-level, process bind variables */
    if (queryBlockId == 0)
    {
      processBindVariables();
    }

    OraclePgqlSqlTrans sql = new OraclePgqlSqlTransImpl(returnCols, sqlBuff, this.bvInfo
        .getSqlBvList());
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("\nPGQL-to-SQL Translation:\n" + sql.toString());
    }

    return sql;
  }


  /**
   * Clears all data structures between translate operations.
   */
  private void clearDataStructures()
  {
    tStruct.clearStruct();
    exprAliasMap.clear();
    gbAliases.clear();
    modSelectElems.clear();
    modOrderByElems.clear();
    modHaving = null;
    qg = null;
    pattern = null;
    sqlQuery.clear();
    returnCols = null;
    sqlBuff = new StringBuffer("");
    bvInfo = null;
    firstColTypeFam = -1;
  }


  /**
   * Parses a PGQL string and returns the corresponding abstract syntax tree if the
   * corresponding PGQL query was parsed correctly.  Otherwise, an exception is thrown.
   *
   * @param pgqlStr  PGQL string
   * @param gq  abstract syntax tree representation of query, if pgqlStr is null
   *
   * @throws PgqlException
   * @throws PgqlToSqlException when the PGQL string parsed contained illegal syntax
   */
  private void parseQuery(String pgqlStr, GraphQuery gq) throws PgqlException, PgqlToSqlException {
    if ((pgqlStr != null) && (gq != null)) {
      throw new PgqlToSqlException("Invalid input to parseQuery(): both pgqlStr and gq are non-null");
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("\nPGQL Query String:\n" + pgqlStr);
    }
    if (pgqlStr != null) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("\nObtaining GraphQuery from PGQL string");
      }
      // The parser is a single static instance created once for the class. A non-empty error
      // message aborts translation with that message.
      PgqlResult res = pgql.parse(pgqlStr);
      String errorMsgs = res.getErrorMessages();
      if (errorMsgs != null && errorMsgs.length() > 0)
      {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("\nErrors:\n" + errorMsgs);
        }
        throw new PgqlToSqlException(errorMsgs);
      }
      qg = res.getGraphQuery();
    }
    else {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("\nUsing passed-in GraphQuery");
      }
      qg = gq;
    }
    pattern = qg.getGraphPattern();
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("\nGraph Query:\n" + qg.toString());
    }
    /* Disallow FROM clause */
    if (qg.getInputGraphName() != null)
    {
      throw new PgqlToSqlException("FROM clause not supported");
    }
  }


  /**
   * Sets the bind variable info.
   *
   * @param bvInfo  bind variable info
   */
  private void setBvInfo(BindValueInfo bvInfo)
  {
    this.bvInfo = bvInfo;
  }


  /**
   * Examines the GraphQuery to add any aggregates in the HAVING, ORDER BY and SELECT
   * clauses. The effect of this expression processing is to ensure that all referenced
   * expressions will appear in the GROUP BY list, as required in Oracle SQL. This phase
   * will also populate an alias map that is used during translation.
   *
   * @throws PgqlToSqlException
   */
  private void preprocessExpressions() throws PgqlToSqlException
  {
    GroupBy gb = qg.getGroupBy();

    /* add aliases from GROUP BY */
    if (gb != null) {
      // Group-by aliases are collected first, because any non-empty set triggers aggregate
      // wrapping of SELECT and ORDER BY expressions.
      for (ExpAsVar eav : gb.getElements())
      {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Adding gbAlias: " + eav.getName());
        }
        gbAliases.add(eav.getName());
      }
    }

    /*
     * Find non-standard GROUP BY aliases
     */
    for (ExpAsVar eav : qg.getProjection().getElements())
    {
      if (eav.getExp().getExpType() == ExpressionType.VARREF)
      {
        VarRef vr = (VarRef) eav.getExp();
        if (gbAliases.contains(vr.getVariable().getName()))
        {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("Adding gbAlias: " + eav.getName());
          }
          gbAliases.add(eav.getName());
        }
      }
    }

    /*
     * Add aggregates to SELECT
     */
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Adding aggregates to SELECT expressions");
    }
    boolean[] transformed = new boolean[1];
    QueryExpression tExp = null;
    for (ExpAsVar eav : qg.getProjection().getElements())
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Current Expression: " + eav.getExp().toString());
      transformed[0] = false;
      // Aggregate wrapping applies only when grouping is present. Without GROUP BY, expressions
      // pass through unchanged.
      if (gbAliases.size() > 0)
      {
        tExp = addRequiredAggregates(eav.getExp(), transformed);
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Transformed Expression: " + tExp.toString());
        }
      }
      if (transformed[0])
        modSelectElems.add(new ExpAsVar(tExp, eav.getName(), eav.isAnonymous()));
      else
        modSelectElems.add(eav);
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Done adding aggregates to SELECT expressions");
    }

    /*
     * Add aggregates to ORDER BY
     */
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Adding aggregates to ORDER BY expressions");
    }
    for (OrderByElem obe : qg.getOrderBy().getElements())
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Current Expression: " + obe.getExp().toString());
      transformed[0] = false;
      if (gbAliases.size() > 0)
      {
        tExp = addRequiredAggregates(obe.getExp(), transformed);
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Transformed Expression: " + tExp.toString());
        }
      }
      if (transformed[0])
        modOrderByElems.add(new OrderByElem(tExp, obe.isAscending()));
      else
        modOrderByElems.add(obe);
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Done adding aggregates to ORDER BY expressions");
    }

    /*
     * Add aggregates to HAVING
     */
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Adding aggregates to HAVING clause");
    }
    // HAVING is always run through aggregate wrapping, even without GROUP BY aliases, because it
    // is evaluated on groups.
    if (qg.getHaving() != null)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Current Expression: " + qg.getHaving().toString());
      transformed[0] = false;
      tExp = addRequiredAggregates(qg.getHaving(), transformed);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Transformed Expression: " + tExp.toString());
      }
      if (transformed[0]) {
        modHaving = tExp;
      } else {
        modHaving = qg.getHaving();
      }
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Done adding aggregates to HAVING clause");
    }

    /* populate aliases in expression map (after processing for aggregates) */
    if (gb != null)
    {
      for (ExpAsVar eav : gb.getElements())
      {
        if (!exprAliasMap.containsKey(eav.getName()))
        {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("Adding to exprAliasMap: ["
                + eav.getName() + "]->[" + eav.getExp() + "]");
          }
          exprAliasMap.put(eav.getName(), eav.getExp());
        }
      }
    }
    for (ExpAsVar eav : modSelectElems)
    {
      if (!exprAliasMap.containsKey(eav.getName()))
      {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Adding to exprAliasMap: ["
              + eav.getName() + "]->[" + eav.getExp() + "]");
        }
        exprAliasMap.put(eav.getName(), eav.getExp());
      }
    }
  }


  /**
   * Collects all expressions of the query (projections, filters, GROUP BY, ORDER BY, HAVING),
   * the LIMIT and OFFSET values and parent references, and populates the traversal structure
   * from the graph pattern.
   *
   * @throws PgqlToSqlException if a PGQL expression has an invalid structure
   */
  private void populateDataStructures() throws PgqlToSqlException {
    Set<VertexPairConnection> connections = pattern.getConnections();
    Set<QueryVertex> nodes = pattern.getVertices();
    List<QueryExpression> constraints = new ArrayList<QueryExpression>();

    /* Extract all QueryExpresions */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Extracting expressions ...");
    }

    /* Collect select expressions */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... for projections");
    }
    for (ExpAsVar eav : modSelectElems)
    {
      QueryExpression exp = eav.getExp();
      constraints.add(exp);
    }

    /* Collect pattern constraints */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... for filters");
    }
    for (QueryExpression exp : pattern.getConstraints())
    {
      // ID constants come only from filters that are a top-level equality. A comparison nested
      // inside AND or OR is not recorded.
      extractVarIDConstant(exp, tStruct);
      constraints.add(exp);
    }

    /* Collect GROUP BY expressions */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... for group by");
    }
    GroupBy gb = qg.getGroupBy();
    if (gb != null)
    {
      for (ExpAsVar eav : gb.getElements())
      {
        QueryExpression exp = eav.getExp();
        constraints.add(exp);
      }
    }

    /* Collect ORDER BY expressions */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... for order by");
    }
    for (OrderByElem obe : modOrderByElems)
    {
      QueryExpression exp = obe.getExp();
      constraints.add(exp);
    }

    /* Collect HAVING expressions */

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... for having");
    }
    if (modHaving != null)
    {
      constraints.add(modHaving);
    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("... done extracting expressions");
    }

    /* Collect LIMIT and OFFSET */
    String limit = "-1"; //indicates no LIMIT to generate SQL
    String offset = "-1"; //indicates no OFFSET to generate SQL
    QueryExpression limitExp = qg.getLimit();
    if (limitExp != null)
    {
      if (limitExp.getExpType() == ExpressionType.INTEGER)
      {
        limit = Long.toString(((ConstInteger)limitExp).getValue());
      }
      else if (limitExp.getExpType() == ExpressionType.BIND_VARIABLE)
      {
        limit = BindValueInfo.getBvEncoding((BindVariable) limitExp);
      }
      else
      {
        throw new PgqlToSqlException("Unexpected expression type for LIMIT");
      }
    }
    QueryExpression offsetExp = qg.getOffset();
    if (offsetExp != null)
    {
      if (offsetExp.getExpType() == ExpressionType.INTEGER)
      {
        offset = Long.toString(((ConstInteger)offsetExp).getValue());
      }
      else if (offsetExp.getExpType() == ExpressionType.BIND_VARIABLE)
      {
        offset = BindValueInfo.getBvEncoding((BindVariable) offsetExp);
      }
      else
      {
        throw new PgqlToSqlException("Unexpected expression type for OFFSET");
      }
    }

    sqlQuery.setLimit(limit);
    sqlQuery.setOffset(offset);

    /* Add constraints for parent refs (if needed) */

    if (parentTStruct != null)
    {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("accounting for parent references ...");
      }
      addNodesEdgesForParentRefs(connections, nodes, constraints);
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("... done accounting for parent references");
      }
    }

    populateTraversalStructures(connections, nodes, constraints, pattern.getConstraints(), tStruct);
  }


  /**
   * Checks a PGQL expression to see if it is a comparison to a constant. Specifically,
   * it checks if the expression is of the form ID(x) = constant where the constant
   * is an integer literal or a bind variable. If the comparison is found, then the
   * argument (x) to ID is registered with its constant in the traversal structure.
   *
   * @param qe  PGQL expression
   * @param ts  traversal data structure
   */
  private void extractVarIDConstant(QueryExpression qe, TraversalStruct ts)
  {
    String var = null;
    String constant = null;

    if (ms_log.isDebugEnabled())
      ms_log.debug("Extracting ID constants from " + qe.toString());
    if (qe.getExpType() == ExpressionType.EQUAL) {
      BinaryExpression be = (BinaryExpression) qe;
      QueryExpression child1 = be.getExp1();
      QueryExpression child2 = be.getExp2();

      // The constant may be on either side of the equality. For example, ID(n) = 5 and 5 = ID(n)
      // both record n -> "5", and bind variables are recorded in their encoded form.
      if (isIdFunction(child1) && child2.getExpType() == ExpressionType.INTEGER) {
        var = ((VarRef) ((FunctionCall) child1).getArgs().get(0)).getVariable().getName();
        constant = Long.toString(((ConstInteger) child2).getValue());
      } else if (isIdFunction(child1) && child2.getExpType() == ExpressionType.BIND_VARIABLE) {
        var = ((VarRef) ((FunctionCall) child1).getArgs().get(0)).getVariable().getName();
        constant = BindValueInfo.getBvEncoding((BindVariable) child2);
      } else if (isIdFunction(child2) && child1.getExpType() == ExpressionType.INTEGER) {
        var = ((VarRef) ((FunctionCall) child2).getArgs().get(0)).getVariable().getName();
        constant = Long.toString(((ConstInteger) child1).getValue());
      } else if (isIdFunction(child2) && child1.getExpType() == ExpressionType.BIND_VARIABLE) {
        var = ((VarRef) ((FunctionCall) child2).getArgs().get(0)).getVariable().getName();
        constant = BindValueInfo.getBvEncoding((BindVariable) child1);
      } 
    }

    if (var != null)
    {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Adding to varIdMap:["
            + var + "]->[" + constant + "]");
      }
      ts.putVarId(var, constant);
    }
  }


  /**
   * Method called during constraint selection to decide filtering constraints for a
   * variable separate from the MATCH contraints. These constraints are only used for
   * filtering path transitions, and include constraints for both source and destination
   * variables for path inputs.
   *
   * @param varName  variable name in expression
   * @param qe  expression
   * @return {@code true} if all variables and properties in {@code qe} refer to {@code varName}
   */
  private boolean filtersVar(String varName, QueryExpression qe) throws PgqlToSqlException
  {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("\tChecking filtersVar varName=[" + varName + "] qe=[" + qe.toString() + "] ...");
    }
    boolean filters = false;
    Set<String> vars = new HashSet<String>();
    Set<ValuePair> varProps = new HashSet<ValuePair>();
    extractVarsAndProps(qe, vars, varProps);
    /* Make sure all vars match varName */
    for (String var : vars)
    {
      if (var.equals(varName))
      {
        filters = true;
      }
      else
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\t... returning false");
        return false;
      }
    }
    /* Make sure all varProps match varName */
    for (ValuePair vp : varProps)
    {
      if (vp.v1.equals(varName))
      {
        filters = true;
      }
      else
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\t... returning false");
        return false;
      }
    }
    if (ms_log.isDebugEnabled())
      ms_log.debug("\t... returning " + filters);
    return filters;
  }


  /**
   * Creates a list of constraints involving a variable.
   *
   * @param varName  variable to search for
   * @param qeSet  set of expressions to filter
   * @return  sublist of expressions whose vars & props match varName
   * @throws PgqlToSqlException if an expression has an invalid structure
   */
  private List<QueryExpression> getFiltersForVar(String varName, Set<QueryExpression> qeSet)
      throws PgqlToSqlException
  {
    List<QueryExpression> varExprs = new ArrayList<QueryExpression>();
    // A null set of expressions yields an empty list. Nested path structures pass null, so they
    // get no end filters.
    if (qeSet != null) {
      for (QueryExpression qe : qeSet)
      {
        if (filtersVar(varName, qe))
        {
          varExprs.add(qe);
        }
      }
    }
    return varExprs;
  }


  /**
   * Populates the given traversal structure with the table aliases, joins, property
   * references and variable aliases for the given connections and nodes. Paths are
   * translated into subqueries.
   *
   * @param connections  Set of variable connections
   * @param nodes  Set of vertices (whether or not they have connections)
   * @param constraints  List containing all queries expressions (eg. filters, select, order by, group by, having)
   * @param filterConstraints  filter expressions used for path source & destination constraints, may be null
   * @param ts  traversal data structure to populate
   * @throws PgqlToSqlException if a connection type is not supported
   */
  private void populateTraversalStructures(Set<VertexPairConnection> connections,
    Set<QueryVertex> nodes, List<QueryExpression> constraints,
    Set<QueryExpression> filterConstraints, TraversalStruct ts) throws PgqlToSqlException
  {
    String connTable;
    int aliasCntr = 0;

    /* Populate structure containing each edge/path defined in query */

    if (ms_log.isDebugEnabled())
      ms_log.debug("Processing connections ...");

    for (VertexPairConnection qc : connections)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Connection Type: " + qc.getClass().toString());
      if (qc instanceof QueryPath)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Found Query Path");
        QueryPath qp = (QueryPath) qc;
        // Only reachability paths are translated. Every other path-finding goal is rejected.
        if (qp.getPathFindingGoal() != PathFindingGoal.REACHES)
          throw new PgqlToSqlException(UNSUPPORTED_FEATURE_ERROR + "shortest path");

        /* get all constraints on source & destination vars */
        String srcVarName = qp.getSrc().getName();
        if (ms_log.isDebugEnabled())
          ms_log.debug("Getting filters for [" + srcVarName + "]");
        List<QueryExpression> srcFilters = getFiltersForVar(srcVarName, filterConstraints);
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("\tExtracted Filters:");
          for (QueryExpression e : srcFilters)
            ms_log.debug("\t\t" + e.toString());
        }
        String dstVarName = qp.getDst().getName();
        if (ms_log.isDebugEnabled())
          ms_log.debug("Getting filters for [" + dstVarName + "]");
        List<QueryExpression> dstFilters = getFiltersForVar(dstVarName, filterConstraints);
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("\tExtracted Filters:");
          for (QueryExpression e : dstFilters)
            ms_log.debug("\t\t" + e.toString());
        }

        // Any ID(x) = constant recorded earlier for the path ends is passed on, so the path can
        // start from or end at a fixed vertex.
        PathTranslator pt = new PathTranslator(qp, ts.getVarId(qp.getSrc().getName()),
          ts.getVarId(qp.getDst().getName()), srcFilters, dstFilters);
        if (ms_log.isDebugEnabled())
          ms_log.debug("Translating Query Path ...");
        connTable = pt.translatePathQuery();
        if (ms_log.isDebugEnabled())
          ms_log.debug("... done Translating Query Path");
      }
      else
      {
        connTable = ctx.gtTab;
        // Only directed edges are supported, because the joins bind SVID to the source and DVID to
        // the destination.
        if (!((QueryEdge) qc).isDirected())
          throw new PgqlToSqlException("Undirected edges are not supported");
      }

      // One alias counter serves connections, standalone nodes and property or degree joins. This
      // keeps every table alias in the block unique. For example, two edges use 0 and 1, and the
      // first extra property join uses 2.
      String alias = Integer.toString(aliasCntr);
      ts.putTableNameForId(alias, new String[] {connTable, null});

      List<int[]> joinList;

      /* Add source */
      joinList = ts.getEdgeJoin(qc.getSrc().getName());
      if (joinList == null)
      {
        joinList = new ArrayList<int[]>();
      }
      joinList.add(new int[] {aliasCntr, SRC_POS});
      ts.putEdgeJoin(qc.getSrc().getName(), joinList);

      /* Add edge */
      joinList = ts.getEdgeJoin(qc.getName());
      if (joinList == null)
      {
        joinList = new ArrayList<int[]>();
      }
      joinList.add(new int[] {aliasCntr, EDGE_POS});
      ts.putEdgeJoin(qc.getName(), joinList);

      /* Add dst */
      joinList = ts.getEdgeJoin(qc.getDst().getName());
      if (joinList == null)
      {
        joinList = new ArrayList<int[]>();
      }
      joinList.add(new int[] {aliasCntr, DST_POS});
      ts.putEdgeJoin(qc.getDst().getName(), joinList);

      aliasCntr++;
    }

    /* Populate node that is in no edge in pattern */

    if (ms_log.isDebugEnabled())
      ms_log.debug("... done processing connections");

    if (ms_log.isDebugEnabled())
      ms_log.debug("Processing nodes ...");

    for (QueryVertex qn : nodes) {
      // Vertices that already occur as a source or destination are joined through the edge table,
      // so only isolated vertices get their own vertex-table alias.
      if (!ts.containsEdgeJoinVar(qn.getName())) {
        String alias = Integer.toString(aliasCntr);
        ts.putTableNameForId(alias, new String[] {ctx.vtTab, null});

        List<int[]> joinList;

        /* Add node */
        joinList = ts.getEdgeJoin(qn.getName());
        if (joinList == null) {
          joinList = new ArrayList<int[]>();
        }
        joinList.add(new int[] {aliasCntr, NODE_POS});
        ts.putEdgeJoin(qn.getName(), joinList);

        aliasCntr++;
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("... done processing nodes");

    /* Extract var.prop references from connections */

    Set<ValuePair> varPropSet = new HashSet<ValuePair>();
    Set<String> varSet = new HashSet<String>();
    if (ms_log.isDebugEnabled())
      ms_log.debug("Extracting vars and props ...");
    for (QueryExpression exp : constraints)
    {
      extractVarsAndProps(exp, varSet, varPropSet);
    }
    if (ms_log.isDebugEnabled())
      ms_log.debug("... done extracting vars and props");

    /* Incorporate var.prop references into edge-join map */

    if (ms_log.isDebugEnabled())
      ms_log.debug("Processing var.property references ...");

    for (ValuePair vp : varPropSet)
    {
      Set<String> props = ts.getVarProps(vp.v1);
      if (props == null)
      {
        props = new HashSet<String>();
      }
      props.add(vp.v2);

      ts.putVarProp(vp.v1, props);
    }

    Set<Map.Entry<String, Set<String>>> vpSet = ts.getAllVarProps();
    for (Map.Entry<String, Set<String>> e : vpSet)
    {
      String var = e.getKey();
      List<int[]> joins = ts.getEdgeJoin(var);
      if (joins != null)
      {
        /* var is associated with an edge table */
        boolean isEdge = false;
        // Whether a variable is an edge is read only from its first join entry, which is EDGE_POS
        // for edges because connections are processed before properties add entries.
        int pos = joins.get(0)[1];
        if (pos == EDGE_POS)
          isEdge = true;
        Set<String> props = e.getValue();
        for (String p : props)
        {
          /* Find main property joins if they exist */
          boolean handledProp = false;
          for (int[] join : joins)
          {
            int alias = join[0];
            String[] idTab = ts.getTableNameForId(Integer.toString(alias));

            // The degree table is always a new alias appended to the variable's joins, one per
            // degree property. The loop breaks on the first join, so the table is never reused.
            if ((p.equals(IN_DEGREE)) || (p.equals(OUT_DEGREE)))
            {
              ts.putTableNameForId(Integer.toString(aliasCntr), new String[] {ctx.gtTab, p});

              joins.add(new int[] {aliasCntr, DEG_VID_POS});
              ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(aliasCntr));
              aliasCntr++;
              handledProp = true;
              break;
            }
            /* Existence of edge label refers to edge table */
            else if ((p.equals(LABEL_PROP)) && (isEdge))
            {
              ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(alias));
              handledProp = true;
              break;
            }
            /*
             * Existence of mandatory node Label (indicated by vt table) satisfies label
             * property constraint
             */
            else if ((p.equals(LABEL_PROP)) && (!isEdge))
            {
              // For a vertex, only a reference to the vertex table carries the label column.
              // Aliases from edge tables are skipped, and the loop keeps looking.
              if (idTab[0].equals(ctx.vtTab))
              {
                ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(alias));
                handledProp = true;
                break;
              }
              /*
               * Do not ruse non-vt node reference for label constraint
               */
              else
              {
                continue;
              }
            }
            /* Anchor edge table join */
            else if ((idTab[1] == null) && (isEdge) && (idTab[0].equals(ctx.gtTab)))
            {
              idTab[1] = p;
              idTab[0] = ctx.geTab;
              ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(alias));
              handledProp = true;
              break;
            }
            /* Anchor vertex table join */
            else if ((idTab[1] == null) && (!isEdge) && (idTab[0].equals(ctx.vtTab)))
            {
              idTab[1] = p;
              ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(alias));
              handledProp = true;
              break;
            }
          }

          /* Else add new property join */
          if (!handledProp)
          {
            pos = NODE_POS;
            String tab = ctx.vtTab;
            if (isEdge)
            {
              pos = EDGE_POS;
              tab = ctx.geTab;
            }

            /* We can't reuse vt, so put null for the property */
            String propToAdd = p;
            if ((p.equals(LABEL_PROP)))
            {
              propToAdd = null;
            }
            ts.putTableNameForId(Integer.toString(aliasCntr), new String[] {tab, propToAdd});

            joins.add(new int[] {aliasCntr, pos});
            ts.putPropAlias(new ValuePair(var, p), getAliasPfx() + Integer.toString(aliasCntr));
            aliasCntr++;
          }
        }
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("... done processing var.property references");

    /* Populate variable aliases */

    if (ms_log.isDebugEnabled())
      ms_log.debug("Populating variable aliases ...");
    Set<Map.Entry<String, List<int[]>>> es = ts.getAllEdgeJoins();
    for (Map.Entry<String, List<int[]>> e : es)
    {
      String var = e.getKey();
      List<int[]> val = e.getValue();
      int i[] = val.get(0);
      int j = 1;
      // Degree joins (DEG_VID_POS) are outer-joined helper tables, not the variable's own table.
      // The alias therefore skips them and uses the first real table reference. If every entry is
      // a degree join, the last one is used.
      while ((i[1] == DEG_VID_POS) && (j < val.size()))
      {
        i = val.get(j);
        j++;
      }
      // The variable alias is {table alias, column}. For example, the source of the first edge in
      // block 0 becomes {"T0$0", "SVID"}.
      ts.putVarAlias(var, new String[] {getAliasPfx() + Integer.toString(i[0]), COLS[i[1]]});
    }
    if (ms_log.isDebugEnabled())
      ms_log.debug("... done populating variable aliases");
    if (ms_log.isDebugEnabled())
      ms_log.debug(ts.toString());
  }


  /**
   * Generates SQL hints based on hint-relevant properties specified in QueryContext object.
   *
   * @param ts  traversal structure containing list of table aliases
   */
  private void generateHint(TraversalStruct ts) {
    if (ms_log.isDebugEnabled())
      ms_log.debug("Generating hint...");

    if (ctx.allEdgeHash)
    {
      // Edge aliases are every table that is not the vertex table, including property and degree
      // tables.
      String hint = ("USE_HASH" + getAliasListString(ts.getEdgeAliases(ctx.vtTab)));
      if (ms_log.isDebugEnabled())
        ms_log.debug("Adding " + hint);
      sqlQuery.addHintElem(hint);
    }

    if (ctx.allVertexHash)
    {
      String hint = ("USE_HASH" + getAliasListString(ts.getVertexAliases(ctx.vtTab)));
      if (ms_log.isDebugEnabled())
        ms_log.debug("Adding " + hint);
      sqlQuery.addHintElem(hint);
    }

    if (ctx.allEdgeNL)
    {
      String hint = ("USE_NL" + getAliasListString(ts.getEdgeAliases(ctx.vtTab)));
      if (ms_log.isDebugEnabled())
        ms_log.debug("Adding " + hint);
      sqlQuery.addHintElem(hint);
    }

    if (ctx.allVertexNL)
    {
      String hint = ("USE_NL" + getAliasListString(ts.getVertexAliases(ctx.vtTab)));
      if (ms_log.isDebugEnabled())
        ms_log.debug("Adding " + hint);
      sqlQuery.addHintElem(hint);
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("... done generating hint");
  }


  /**
   * Creates a set of alias labels for use in a SQL hint.
   *
   * @param list  list of aliases from traversal structure
   * @return concatenated string of aliases enclosed in parentheses
   */
  private String getAliasListString(List<String> list)
  {
    StringBuilder sb = new StringBuilder("(");
    boolean isFirst = true;
    for (String s : list)
    {
      if (!isFirst)
      {
        sb.append(" ");
      }
      isFirst = false;
      sb.append(getAliasPfx()).append(s);
    }
    sb.append(")");
    return sb.toString();
  }


  /**
   * Generates the FROM elements, the join conditions and, if requested, the isomorphism
   * conditions for a traversal structure.
   *
   * @param ts  traversal data structure
   * @param sq  subquery data structure for this traversal structure
   */
  private void generateTraversalSQL(TraversalStruct ts, SqlQuery sq) throws PgqlToSqlException {
    // EDGE_POS EID
    // SRC_POS SVID
    // DST_POS DVID
    // NODE_POS VID

    /* Generate FROM elements (including aliases) */

    Set<Map.Entry<String, String[]>> idTabSet = ts.getAllTableNamesForIds();

    String alias;

    for (Map.Entry<String, String[]> idTabEntry : idTabSet)
    {
      String aliasId = idTabEntry.getKey();
      String tab = idTabEntry.getValue()[0];
      String prop = idTabEntry.getValue()[1];

      String value = "";
      alias = getAliasPfx() + aliasId;

      /* Generate de-duplicated edge table */
      String distinctEdgesTab = ctx.gtTab;
      // When the de-duplicated edge table is not used, edges are rebuilt from geTab with DISTINCT.
      // geTab holds one row per edge property, as the K filter below shows.
      if (!ctx.useGtTab)
      {
        distinctEdgesTab =
            "(" + "SELECT DISTINCT " + COLS[EDGE_POS] + ", " + COLS[SRC_POS] + ", " + COLS[DST_POS]
                + "," + EDGE_LBL_COL + " FROM " + ctx.geTab + ")";
      }

      /* Generate edge degree SQL */
      if ((prop != null) && (prop.equals(IN_DEGREE)))
      {
        // The in-degree is the number of distinct edges that end at a vertex, keyed by DVID and
        // exposed as VIDDG so that the DEG_VID_POS join can match it.
        value =
            "(" + "SELECT " + COLS[DST_POS] + " " + COLS[DEG_VID_POS] + ", COUNT(*) "
                + IN_DEGREE + "\nFROM " + distinctEdgesTab + "\nGROUP BY " + COLS[DST_POS] + ")";
        sq.addFromElem(new ValuePair(value, alias));
      }
      else if ((prop != null) && (prop.equals(OUT_DEGREE)))
      {
        // The out-degree is counted over SVID, mirroring the in-degree case.
        value =
            "(" + "SELECT " + COLS[SRC_POS] + " " + COLS[DEG_VID_POS] + ", COUNT(*) "
                + OUT_DEGREE + "\nFROM " + distinctEdgesTab + "\nGROUP BY " + COLS[SRC_POS] + ")";
        sq.addFromElem(new ValuePair(value, alias));
      }
      else {
        /* Choose sub-query based on normal table reference or generated label property */
        if ((tab.equals(ctx.vtTab)) && (prop == null))
        {
          value =
              "(" + "SELECT DISTINCT " + COLS[NODE_POS] + ", " + VERTEX_LBL_COL + " FROM "
                  + tab + ")";
        }
        else if ((tab.equals(ctx.gtTab)) && (prop == null))
        {
          value = distinctEdgesTab;
        }
        /*
         * This case includes non-label properties and includes vertex label properties
         */
        else
        {
          value = tab;
        }

        sq.addFromElem(new ValuePair(value, alias));

        /* Generate edge/node label SQL */
        if (prop != null)
        {
          sq.addWhereElem(alias + "." + K_COL + "="
              + PgqlUtils.escapeAndEnquoteLiteral(ctx.opg, PgqlUtils.unescapePgqlString(prop)));
        }
      }
    }

    /* Generate where constraints (basic inner joins) */

    Set<Map.Entry<String, List<int[]>>> ejSet = ts.getAllEdgeJoins();

    for (Map.Entry<String, List<int[]>> ej : ejSet)
    {
      List<int[]> val = ej.getValue();
      if (val.size() > 1)
      {
        int[] anchorVal = val.get(0);
        int anchorIdx = 0;
        /* Find non-generated anchor for join */
        while ((anchorVal[1] == DEG_VID_POS) && (anchorIdx < val.size() - 1))
        {
          anchorIdx++;
          anchorVal = val.get(anchorIdx);
        }
        String joinCond =
            getAliasPfx() + Integer.toString(anchorVal[0]) + "." + COLS[anchorVal[1]];

        // Each further reference of the same variable is equated with the anchor. For n references
        // this gives n-1 equalities, which chains all tables for that variable together.
        for (int i = 0; i < val.size(); i++)
        {
          if (i != anchorIdx)
          {
            int[] nextVal = val.get(i);
            String outer = "";
            // The degree subquery has rows only for vertices with at least one edge. The Oracle
            // outer-join marker keeps the other vertices, and their degree then comes back as
            // NULL.
            if (nextVal[1] == DEG_VID_POS)
            {
              outer = "(+)";
            }
            sq.addWhereElem(joinCond + "="
                + getAliasPfx() + Integer.toString(nextVal[0]) + "." + COLS[nextVal[1]] + outer);
          }
        }
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("\nChecking isomorphism: useIso=[" + ctx.useIso + "]");

    /* Generate isomorphism constraints if requested */
    if (ctx.useIso)
    {

      if (ms_log.isDebugEnabled())
        ms_log.debug("\nAdding conditions for isomorphism");

      /* Get unique node/edge aliases */

      List<int[]> isoDistinctNodes = new ArrayList<int[]>();
      List<int[]> isoDistinctEdges = new ArrayList<int[]>();

      // Only the first vertex position and the first edge position of each variable are collected.
      // The other positions are already equal to it through the joins above, so comparing them
      // would be redundant.
      for (Map.Entry<String, List<int[]>> ej : ejSet)
      {
        List<int[]> val = ej.getValue();
        boolean foundNode = false;
        boolean foundEdge = false;
        for (int i = 0; i < val.size(); i++)
        {
          int[] currVal = val.get(i);
          if (((currVal[1] == SRC_POS) || (currVal[1] == DST_POS) || (currVal[1] == NODE_POS))
              && (!foundNode))
          {
            if (ms_log.isDebugEnabled())
              ms_log.debug("\nAdding ["
                  + currVal[0] + "," + currVal[1] + "] to isoDistinctNodes");

            isoDistinctNodes.add(currVal);
            foundNode = true;
          }
          else if ((currVal[1] == EDGE_POS) && (!foundEdge))
          {
            if (ms_log.isDebugEnabled())
              ms_log.debug("\nAdding ["
                  + currVal[0] + "," + currVal[1] + "] to isoDistinctEdges");

            isoDistinctEdges.add(currVal);
            foundEdge = true;
          }
        }
      }

      addIsoConditions(isoDistinctNodes, sq);
      addIsoConditions(isoDistinctEdges, sq);
    }
  }


  /**
   *  Creates SQL string elements in query data structure.
   */
  private void generateSQL() throws PgqlToSqlException
  {
    /* Generate hint for query block if specified by user */

    generateHint(tStruct);
    generateTraversalSQL(tStruct, sqlQuery);

    /* Generate WHERE expressions */

    ExprContext eCtx = ExprContext.createExprContext(tStruct, parentTStruct, ctx, bvInfo);
    ExprTransVisitor etv = ExprTransVisitor.getExprTransVisitor(eCtx);
    ExprNavigator nav = ExprNavigator.getExprNavigator(exprAliasMap, bvInfo);

    eCtx.transMode = ExprTransVisitor.FILTER_MODE;

    // The pattern filters are translated from pattern.getConstraints(), not from the
    // aggregate-modified lists, because WHERE is evaluated before grouping.
    for (QueryExpression qe : pattern.getConstraints())
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nTranslating Expression:\n" + qe.toString());
      String[] exprSQL = nav.accept(qe, etv).getSQL();
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nExpression SQL:\n" + exprSQL[0]);
      sqlQuery.addWhereElem(exprSQL[0]);
    }

    /* Joins with parent query block */

    if (parentTStruct != null)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nParent query block is non-null ... adding join conditions");
      // In a subquery, each variable shared with the parent block is tied to the parent's alias.
      // This is what correlates the subquery with its outer query.
      for (Map.Entry<String, String[]> pvAlias : parentTStruct.getAllVarAliases())
      {
        String pVar = pvAlias.getKey();
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nChecking parent variable " + pVar);
        if (tStruct.containsVarAlias(pVar))
        {
          String[] parentAlias = pvAlias.getValue();
          String[] localAlias = tStruct.getVarAlias(pVar);

          if (ms_log.isDebugEnabled())
            ms_log.debug("\nMatch found ... adding:\n" +
                parentAlias[0] + "." + parentAlias[1] + "=" + localAlias[0] + "." + localAlias[1]);

          sqlQuery.addWhereElem(parentAlias[0] + "." + parentAlias[1] + "="
              + localAlias[0] + "." + localAlias[1]);
        }
      }
    }

    /* Generate GROUP BY elements */

    eCtx.transMode = ExprTransVisitor.GROUP_BY_MODE;

    GroupBy gb = qg.getGroupBy();
    if (gb != null)
    {
      for (ExpAsVar eav : gb.getElements())
      {
        QueryExpression exp = eav.getExp();
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nTranslating GROUP BY Expression:\n" + exp.toString());
        String[] exprSQL = nav.accept(exp, etv).getSQL();
        for (int i = 0; i < exprSQL.length; i++)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("\nGROUP BY Expression SQL[" + i + "]:\n" + exprSQL[i]);
          sqlQuery.addGroupElem(exprSQL[i]);
        }
      }
    }

    /* Generate HAVING elements */

    if (modHaving != null)
    {
      eCtx.transMode = ExprTransVisitor.FILTER_MODE;
      QueryExpression exp = modHaving;
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nTranslating Having Expression:\n" + exp.toString());
      String[] exprSQL = nav.accept(exp, etv).getSQL();
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nHaving Expression SQL:\n" + exprSQL[0]);
      sqlQuery.addHavingElem(exprSQL[0]);
    }

    /* set SELECT DISTINCT */

    if (qg.getProjection().hasDistinct()) {
      sqlQuery.setDistinct(true);
    }

    /* Generate SELECT elements */

    eCtx.transMode = ExprTransVisitor.PROJECT_MODE;

    List<ExpAsVar> projections = modSelectElems;
    returnCols = new OraclePgqlColumnDescriptorImpl[projections.size()];
    int logicalIdx = 0;
    int offset = 1;
    for (ExpAsVar eav : projections)
    {
      QueryExpression exp = eav.getExp();
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nTranslating Select Expression:\n" + exp.toString());
      ExprTranslation t = nav.accept(exp, etv);
      String[] exprSQL = t.getSQL();
      // Only the first projected expression sets firstColTypeFam. Subquery callers read it through
      // the returnTypeFam array.
      if (offset == 1) {
        firstColTypeFam = t.getTypeFam();
      }
      String origName = eav.getName();
      String cleanName = cleanGeneratedName(origName);
      // A four-part translation is a value expression. It is returned as the columns $T, $V, $VN
      // and $VT, in that order, and the descriptor records the 1-based position of the first of
      // them.
      if (exprSQL.length == 4)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[0]:\n" + exprSQL[0]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[0], "\"" + cleanName + "$T\""));
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[1]:\n" + exprSQL[1]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[1], "\"" + cleanName + "$V\""));
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[2]:\n" + exprSQL[2]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[2], "\"" + cleanName + "$VN\""));
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[3]:\n" + exprSQL[3]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[3], "\"" + cleanName + "$VT\""));
        returnCols[logicalIdx] = new OraclePgqlColumnDescriptorImpl(origName, Type.VALUE, offset);
        logicalIdx++;
        // Physical column offsets advance by the number of SQL columns per projection. For
        // example, a value at offsets 1 to 4 followed by a vertex puts the vertex at offsets 5 and
        // 6.
        offset += 4;
      }
      else if (exprSQL.length == 2)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[0]:\n" + exprSQL[0]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[0], "\"" + cleanName + "$IT\""));
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nSelect Expression SQL[1]:\n" + exprSQL[1]);
        sqlQuery.addSelectElem(new ValuePair(exprSQL[1], "\"" + cleanName + "$ID\""));
        Type varType = Type.VERTEX;
        // A two-part translation is a vertex or edge as a type column plus an ID column. It is
        // treated as an edge only when the type expression is the literal n'E'.
        if (exprSQL[0].equals("n'E'")) {
          varType = Type.EDGE;
        }
        returnCols[logicalIdx] = new OraclePgqlColumnDescriptorImpl(origName, varType, offset);
        logicalIdx++;
        offset += 2;
      }
      else
      {
        throw new PgqlToSqlException("Unexpected number of columns returned from expression translation");
      }
    }

    /* Generate ORDER BY elements */

    eCtx.transMode = ExprTransVisitor.ORDER_BY_MODE;

    for (OrderByElem obe : modOrderByElems)
    {
      QueryExpression exp = obe.getExp();
      if (ms_log.isDebugEnabled())
        ms_log.debug("\nTranslating ORDER BY Expression:\n" + exp.toString());
      if (obe.isAscending())
      {
        eCtx.direction = ExprTransVisitor.ASC_DIR;
      }
      else
      {
        eCtx.direction = ExprTransVisitor.DESC_DIR;
      }
      String[] exprSQL = nav.accept(exp, etv).getSQL();
      for (int i = 0; i < exprSQL.length; i++)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nORDER BY Expression SQL[" + i + "]:\n" + exprSQL[i]);
        sqlQuery.addOrderElem(exprSQL[i]);
      }
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug(sqlQuery.toString());
  }


  /**
   * Translates the {@code sqlQuery} {@code SqlQuery} data structure into a single SQL string.
   */
  private void buildSQLString()
  {
    sqlBuff = sqlQuery.buildSQLString();
  }


  /**
   * Replaces any ? bind variable characters with :Bxx encoded bind variable strings from table.
   */
  private void processBindVariables()
  {
    sqlBuff = new StringBuffer(this.bvInfo.processBindVariables(sqlBuff.toString()));
  }


  /**
   * Generates GROUP BY aggregate wrapper functions around PGQL {@code QueryExpression}, if necessary. When an aggregate
   * is found, it will be returned unchanged.
   *
   * @param qe  expression to be translated
   * @param transformed  <code>boolean</code> set when translation is performed
   * @return expression with aggregate function wrapper
   */
  private QueryExpression addRequiredAggregates(QueryExpression qe, boolean[] transformed)
  {
    ExpressionType exprType = qe.getExpType();

    if (ms_log.isDebugEnabled())
      ms_log.debug("addRequiredAggregates: " + qe.toString());

    switch (exprType)
    {
      case INTEGER:
      case DECIMAL:
      case STRING:
      case BOOLEAN:
      case STAR:
      case BIND_VARIABLE:
        transformed[0] = false;
        return qe;

      /*
       * Expressions requiring no transformation
       */
      case VARREF:
        transformed[0] = false;
        return qe;

      // A property access that is not itself an aggregate is wrapped in MAX, which turns it into a
      // value that is legal after GROUP BY.
      case PROP_ACCESS:
        if (ms_log.isDebugEnabled())
          ms_log.debug("  addRequiredAggregates: wrapping property access");
        transformed[0] = true;
        return new Aggregation.AggrMax(false, qe);

      /*
       * Arithmetic and containers
       */
      case SUB:
      case ADD:
      case MUL:
      case DIV:
      case MOD:
      case AND:
      case OR:
        /* fall through */

      /*
       * Relational operators (requiring either arithmetic expressions or row value
       * expressions in Oracle literal syntax)
       */
      case EQUAL:
      case NOT_EQUAL:
      case GREATER:
      case GREATER_EQUAL:
      case LESS:
      case LESS_EQUAL:
        BinaryExpression be = (BinaryExpression) qe;
        boolean[] c1Transformed = new boolean[1];
        QueryExpression c1 = addRequiredAggregates(be.getExp1(), c1Transformed);
        boolean[] c2Transformed = new boolean[1];
        QueryExpression c2 = addRequiredAggregates(be.getExp2(), c2Transformed);
        if (c1Transformed[0] || c2Transformed[0])
        {
          transformed[0] = true;
          if (exprType == ExpressionType.SUB)
            return new ArithmeticExpression.Sub(c1, c2);
          else if (exprType == ExpressionType.ADD)
            return new ArithmeticExpression.Add(c1, c2);
          else if (exprType == ExpressionType.MUL)
            return new ArithmeticExpression.Mul(c1, c2);
          else if (exprType == ExpressionType.DIV)
            return new ArithmeticExpression.Div(c1, c2);
          else if (exprType == ExpressionType.MOD)
            return new ArithmeticExpression.Mod(c1, c2);
          else if (exprType == ExpressionType.AND)
            return new LogicalExpression.And(c1, c2);
          else if (exprType == ExpressionType.OR)
            return new LogicalExpression.Or(c1, c2);
          else if (exprType == ExpressionType.EQUAL)
            return new RelationalExpression.Equal(c1, c2);
          else if (exprType == ExpressionType.NOT_EQUAL)
            return new RelationalExpression.NotEqual(c1, c2);
          else if (exprType == ExpressionType.GREATER)
            return new RelationalExpression.Greater(c1, c2);
          else if (exprType == ExpressionType.GREATER_EQUAL)
            return new RelationalExpression.GreaterEqual(c1, c2);
          else if (exprType == ExpressionType.LESS)
            return new RelationalExpression.Less(c1, c2);
          else if (exprType == ExpressionType.LESS_EQUAL)
            return new RelationalExpression.LessEqual(c1, c2);
        }
        else
        {
          transformed[0] = false;
          return qe;
        }

      case CAST:
        Function.Cast c = (Function.Cast) qe;
        c1Transformed = new boolean[1];
        c1 = addRequiredAggregates(c.getExp(), c1Transformed);
        if (c1Transformed[0])
        {
          transformed[0] = true;
          return new Function.Cast(c1, c.getTargetTypeName());
        }
        else
        {
          transformed[0] = false;
          return qe;
        }

      case FUNCTION_CALL:
        FunctionCall fc = (FunctionCall) qe;
        String fName = fc.getFunctionName().toUpperCase();
        // Degree, label and property-test functions read per-row data, so the whole call is
        // wrapped in MAX. The other functions are recursed into by argument.
        if (("IN_DEGREE".equals(fName)) || ("OUT_DEGREE".equals(fName)) ||
            ("LABEL".equals(fName)) || ("HAS_LABEL".equals(fName)) || 
            ("HAS_PROP".equals(fName)))
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("  addRequiredAggregates: wrapping function call");
          transformed[0] = true;
          return new Aggregation.AggrMax(false, qe);
        }
        List<QueryExpression> exps = fc.getArgs();
        int numExps = exps.size();
        transformed[0] = false;
        boolean[] cTransformed = new boolean[1];
        List<QueryExpression> tExps = new ArrayList<QueryExpression>(numExps);
        for (int i = 0; i < numExps; i++)
        {
          tExps.add(addRequiredAggregates(exps.get(i), cTransformed));
          if (cTransformed[0])
          {
            transformed[0] = true;
          }
        }
        if (transformed[0])
        {
          return new FunctionCall(fc .getPackageName(), fc .getFunctionName(), tExps);
        }
        else
        {
          return qe;
        }

      /*
       * Logical operators
       */
      case NOT:
      case UMIN:
        UnaryExpression ue = (UnaryExpression) qe;
        c1Transformed = new boolean[1];
        c1 = addRequiredAggregates(ue.getExp(), c1Transformed);
        if (c1Transformed[0])
        {
          transformed[0] = true;
          if (exprType == ExpressionType.UMIN)
            return new ArithmeticExpression.UMin(c1);
          else if (exprType == ExpressionType.NOT)
            return new LogicalExpression.Not(c1);
          else
          {
            transformed[0] = false;
            return qe;
          }
        }
        else
        {
          transformed[0] = false;
          return qe;
        }

      /*
       * Aggregations
       */
      case AGGR_COUNT:
        transformed[0] = false;
        return qe;

      case AGGR_MIN:
        transformed[0] = false;
        return qe;

      case AGGR_MAX:
        transformed[0] = false;
        return qe;

      case AGGR_SUM:
        transformed[0] = false;
        return qe;

      case AGGR_AVG:
        transformed[0] = false;
        return qe;

      case EXISTS:
        transformed[0] = false;
        return qe;

      default:
        transformed[0] = false;
        return qe;
    }
  }


  /**
   * Creates a list of distinct variable/property references within a PGQL expression.
   * All variables and property references encountered will be collected within the respective arguments to this method.
   *
   * @param qe  PGQL expression
   * @param vars  set of variable references within {@code qe}
   * @param varProps  set of unique variable/property references within {@code qe}
   * @throws PgqlToSqlException if {@code qe} has an invalid structure
   */
  private void extractVarsAndProps(QueryExpression qe, Set<String> vars,
    Set<ValuePair> varProps) throws PgqlToSqlException
  {
    Stack<QueryExpression> s = new Stack<QueryExpression>();
    s.push(qe);
    while (!s.empty())
    {
      QueryExpression currQe = s.pop();
      if (currQe.getExpType() == ExpressionType.VARREF)
      {
        VarRef vr = (VarRef) currQe;
        // Names are resolved through alias chains, so a reference to a select alias counts as a
        // reference to the underlying variable.
        vars.add(resolveVarAlias(vr.getVariable().getName()));
      }
      else if (currQe.getExpType() == ExpressionType.PROP_ACCESS)
      {
        PropertyAccess pa = (PropertyAccess) currQe;
        varProps.add(new ValuePair(resolveVarAlias(pa.getVariable().getName()), pa
          .getPropertyName()));
      }
      else if (currQe.getExpType() == ExpressionType.FUNCTION_CALL)
      {
        /*
         * check for label & degree functions: these have embedded wildcard args
         */
        FunctionCall fc = (FunctionCall) currQe;
        String fName = fc.getFunctionName().toUpperCase();
        // Label and degree functions add a synthetic property reference so that the join for
        // label, INDG or OUTDG is built. Their argument must be a plain variable reference.
        if ((("LABEL".equals(fName)) || ("HAS_LABEL".equals(fName)) ||
             ("IN_DEGREE".equals(fName)) || ("OUT_DEGREE".equals(fName)))
            && (fc.getArgs().size() > 0))
        {
          QueryExpression arg = fc.getArgs().get(0);
          if (arg.getExpType() == ExpressionType.VARREF)
          {
            VarRef vr = (VarRef) arg;
            String varName = vr.getVariable().getName();
            if (("LABEL".equals(fName)) || ("HAS_LABEL".equals(fName)))
            {
              varProps.add(new ValuePair(resolveVarAlias(varName), LABEL_PROP));
            }
            else if ("IN_DEGREE".equals(fName))
            {
              varProps.add(new ValuePair(resolveVarAlias(varName), IN_DEGREE));
            }
            else if ("OUT_DEGREE".equals(fName))
            {
              varProps.add(new ValuePair(resolveVarAlias(varName), OUT_DEGREE));
            }
          }
          else
          {
            throw new PgqlToSqlException("VARREF not found under " + fName);
          }
        }
      }

      // The children of every node are pushed onto the stack. Traversal order does not matter
      // because the results are collected in sets.
      if (currQe instanceof UnaryExpression)
      {
        UnaryExpression ue = (UnaryExpression) currQe;
        s.push(ue.getExp());
      }
      if (currQe instanceof Function.Cast) {
        Function.Cast c = (Function.Cast) currQe;
        s.push(c.getExp());
      }
      if (currQe instanceof FunctionCall)
      {
        FunctionCall fc = (FunctionCall) currQe;
        for (QueryExpression e : fc.getArgs())
        {
          s.push(e);
        }
      }
      if (currQe instanceof BinaryExpression)
      {
        BinaryExpression be = (BinaryExpression) currQe;
        s.push(be.getExp1());
        s.push(be.getExp2());
      }
    }
  }


  /**
   * Adds filters for graph isomorphism based on pattern elements not related by inner joins.
   *
   * @param isoDistinctVals  list of pattern elements
   * @param sq  reference to SqlQuery data structure corresponding to query block
   */
  private void addIsoConditions(List<int[]> isoDistinctVals, SqlQuery sq)
  {
    // Each pair is compared once (i < j). Three distinct vertices therefore give 3 "<>"
    // conditions, and n of them give n*(n-1)/2.
    for (int i = 0; i < isoDistinctVals.size(); i++)
    {
      int[] anchorVal = isoDistinctVals.get(i);
      String anchorRef =
          getAliasPfx() + Integer.toString(anchorVal[0]) + "." + COLS[anchorVal[1]];
      for (int j = i + 1; j < isoDistinctVals.size(); j++)
      {
        int[] nextVal = isoDistinctVals.get(j);
        sq.addWhereElem(anchorRef + "<>" + getAliasPfx() + Integer.toString(nextVal[0]) + "."
            + COLS[nextVal[1]]);
      }
    }
  }


  /**
   * Internally, when no select clause alias is provided, then a generated select
   * variable name would be created for the corresponding expression, which is then
   * used throughout the translation. When returning to the user, the internal
   * generated select variable name would not be visible in the return schema.
   *
   * @param name  potentially generated name
   * @return substring of generated name, if it is a generated name
   */
  protected static String cleanGeneratedName(String name)
  {
    // Generated names carry a marker, and only the part before it is shown to the user. For
    // example, "x<<generated>>" becomes "x".
    int i = name.indexOf(GENERATED_KW);
    if (i >= 0)
    {
      return name.substring(0, i);
    }
    else
    {
      return name;
    }
  }


  /**
   * Returns the alias corresponding to var using exprAliasMap to recursively resolve
   * any generated var aliases.
   *
   * @param name  variable name to be resolved
   * @return unique variable name
   */
  private String resolveVarAlias(String name)
  {
    String rootName = name;
    QueryExpression e = exprAliasMap.get(rootName);
    // The loop follows an alias to the alias it names for as long as the target is itself an
    // EXP_AS_VAR variable. It stops at a real variable or at any non-reference expression.
    while (e != null)
    {
      if (e.getExpType() == ExpressionType.VARREF)
      {
        QueryVariable v = ((VarRef) e).getVariable();
        rootName = v.getName();
        if (v.getVariableType() == VariableType.EXP_AS_VAR)
        {
          e = exprAliasMap.get(rootName);
        }
        else
        {
          e = null;
        }
      }
      else
      {
        e = null;
      }
    }
    return rootName;
  }


  /**
   * Returns the variable name contained in the expression if it's of type VARREF
   *
   * @param expr
   * @return variable name or null if expression is not of type VARREF
   */
  private String getVarName(QueryExpression expr)
  {
    String varName = null;
    if (expr.getExpType() == ExpressionType.VARREF)
    {
      varName = ((VarRef) expr).getVariable().getName();
    }
    return varName;
  }


  /**
   * Returns a table alias prefix by QUERY BLOCK ID. This prefix is used to ensure
   * that table alias names are unique across query blocks.
   *
   * @return alias prefix for current query block
   */
  private String getAliasPfx()
  {
    // For example, query block 2 gives the prefix "T2$", so its third table is aliased "T2$2".
    return "T" + Integer.toString(queryBlockId) + "$";
  }


  /**
   * Augments the current set of nodes and edges with node/edge references contained
   * within parent query blocks, if needed. These nodes and edges will be explicitly
   * joined other query block elements via the mechanism of an explicit where clause.
   *
   * @param connections  existing connections (MATCH edges)
   * @param nodes existing nodes
   * @param constraints constraints (including expressions in projections/filters/group by/having/order by)
   * @throws PgqlToSqlException on internal error
   */
  private void addNodesEdgesForParentRefs(Set<VertexPairConnection> connections,
    Set<QueryVertex> nodes, List<QueryExpression> constraints) throws PgqlToSqlException
  {
    Set<ValuePair> varPropSet = new HashSet<ValuePair>();
    Set<String> varSet = new HashSet<String>();
    for (QueryExpression expr : constraints)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Checking expr:\n" + expr.toString());
      varPropSet.clear();
      varSet.clear();
      extractVarsAndProps(expr, varSet, varPropSet);
      for (ValuePair vp : varPropSet)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Checking var.prop: " + vp.v1 + "." + vp.v2);
        // Only var.prop references the parent did not already resolve lead to a local join, so
        // parent-only variables are pulled into this block.
        if (parentTStruct.containsPropAlias(vp) == false)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("var.prop: "
                + vp.v1 + "." + vp.v2 + " is not referenced in parent so we need to check it");
          addNodesEdgesForParentVar(connections, nodes, vp.v1);
        }
      }
    }
  }


  /**
   * Checks if the variable is already referenced in the existing structures. If not,
   * then the reference is retrieved from the parent traversal structure and added to
   * the existing structures.
   *
   * @param connections existing connections (MATCH edges)
   * @param nodes existing nodes
   * @param var  variable to check
   * @throws PgqlToSqlException if invalid var reference in {@code var}
   */
  private void addNodesEdgesForParentVar(Set<VertexPairConnection> connections,
    Set<QueryVertex> nodes, String var) throws PgqlToSqlException
  {
    // A variable already matched locally, as a vertex, an edge or an edge end, is not added a
    // second time.
    if (containsVarRef(connections, nodes, var) == false)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("We do not have a reference to this parent node/edge ... need to add it");
      if (isParentEdge(var))
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Found parent edge reference ...");
        VertexPairConnection vpc = getParentEdgeFromVarName(var);
        if (ms_log.isDebugEnabled())
          ms_log.debug("... adding " + vpc.toString());
        connections.add(vpc);
      }
      else if (isParentVertex(var))
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Found parent vertex reference ...");
        QueryVertex qv = getQueryVertexFromVarName(var);
        if (ms_log.isDebugEnabled())
          ms_log.debug("... adding " + qv.toString());
        nodes.add(qv);
      }
      else
      {
        // The parent variable must resolve to a vertex or an edge position. Otherwise translation
        // fails.
        throw new PgqlToSqlException("Invalid parent reference for [" + var
            + "]: not a vertex or edge");
      }
    }
    else
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("We already have a reference to this parent node/edge ... not adding it");
    }
  }


  /**
   * Checks if edge or node reference already exists in our structures.
   *
   * @param connections  existing connections (MATCH edges)
   * @param nodes existing nodes
   * @param var  variable to check
   * @return {@code true} if {@code var} is already contained in {@code connections} or {@code nodes}.
   */
  private boolean containsVarRef(Set<VertexPairConnection> connections, Set<QueryVertex> nodes,
    String var)
  {
    for (QueryVertex qv : nodes)
    {
      if (qv.getName().equals(var))
      {
        return true;
      }
    }
    for (VertexPairConnection vpc : connections)
    {
      if (vpc.getName().equals(var))
      {
        return true;
      }
      if (vpc.getSrc().getName().equals(var))
      {
        return true;
      }
      if (vpc.getDst().getName().equals(var))
      {
        return true;
      }
    }
    return false;
  }


  /**
   * Checks the traversal structure for the parent query block to see if the passed-in
   * variable is an edge.
   *
   * @param var variable to check
   * @return {@code true} if variable is an edge
   */
  private boolean isParentEdge(String var)
  {
    // The variable must have join entries in the parent. Its kind is taken from the first entry.
    List<int[]> joins = parentTStruct.getEdgeJoin(var);
    int varId = joins.get(0)[0];
    int varPos = joins.get(0)[1];
    if (varPos == EDGE_POS)
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * checks the traversal structure for the parent query block to see if the passed variable is an vertex.
   *
   * @param var variable to check
   * @return {@code true} if variable is a vertex
   */
  private boolean isParentVertex(String var)
  {
    List<int[]> joins = parentTStruct.getEdgeJoin(var);
    int varId = joins.get(0)[0];
    int varPos = joins.get(0)[1];
    if ((varPos == SRC_POS) || (varPos == DST_POS) || (varPos == NODE_POS))
    {
      return true;
    }
    else
    {
      return false;
    }
  }


  /**
   * Creates a vertex entity from a variable contained in the passed-in vertex name.
   *
   * @param var variable used to create vertex entity
   * @return vertex entity
   */
  private QueryVertex getQueryVertexFromVarName(String var)
  {
    return new QueryVertex(var, false);
  }


  /**
   * Returns a QueryEdge entity for an edge variable of the parent query block.
   *
   * @param var variable used to create an edge entity
   * @return edge entity
   */
  private VertexPairConnection getParentEdgeFromVarName(String var)
  {
    List<int[]> joins = parentTStruct.getEdgeJoin(var);
    int varId = joins.get(0)[0];
    String startNode = null;
    String endNode = null;
    // The parent edge's endpoints are the variables whose SRC_POS and DST_POS entries use the same
    // table alias as the edge. The search stops once both have been found.
    for (Map.Entry<String, List<int[]>> currJoin : parentTStruct.getAllEdgeJoins())
    {
      String currVar = currJoin.getKey();
      for (int[] joinInfo : currJoin.getValue())
      {
        if (varId == joinInfo[0])
        {
          if (joinInfo[1] == SRC_POS)
          {
            startNode = currVar;
          }
          else if (joinInfo[1] == DST_POS)
          {
            endNode = currVar;
          }
        }
      }
      if ((startNode != null) && (endNode != null))
      {
        break;
      }
    }

    // The rebuilt edge is always outgoing from the parent's source to its destination, which
    // matches SVID/DVID in the edge table.
    return new QueryEdge(getQueryVertexFromVarName(startNode), getQueryVertexFromVarName(endNode),
      var, false, Direction.OUTGOING);
  }


  /**
   * Traversal data structure for a single SELECT query unit. This will contain information needed
   * to translate both simple graph pattern constraints or path segments.
   */
  public static class TraversalStruct {
    /** Map between variable name and array of (optional?) table id and position within table (EDGE$ or VT) */
    private Map<String, List<int[]>> edgeJoinMap;
    /** Map between variable name and set of used properties on variable */
    private Map<String, Set<String>> varPropMap;
    /** Map between variable name and alias referencing main join */
    private Map<String, String[]> varAliasMap;
    /** Map between variable property and alias referencing property join */
    private Map<ValuePair, String> propAliasMap;
    /** Map between table id and table name */
    private Map<String, String[]> idTableMap;
    /** Map between variable name and constant ID value */
    private Map<String, String> varIdMap;

    public TraversalStruct() {
      edgeJoinMap = new HashMap<String, List<int[]>>();
      varPropMap = new HashMap<String, Set<String>>();
      varAliasMap = new HashMap<String, String[]>();
      propAliasMap = new HashMap<ValuePair, String>();
      idTableMap = new HashMap<String, String[]>();
      varIdMap = new HashMap<String, String>();
    }

    /**
     * Removes all traversal data for this structure.
     */
    public void clearStruct()
    {
      edgeJoinMap.clear();
      varPropMap.clear();
      varAliasMap.clear();
      propAliasMap.clear();
      idTableMap.clear();
      varIdMap.clear();
    }

    /**
     * Returns a dump of all maps of this structure for debugging purposes.
     *
     * @return buffer containing map information
     */
    public String toString() {
      StringBuffer buff = new StringBuffer("");
      buff.append("\nID-Table Map:\n").append(dumpIdTableMap());
      buff.append("\nEdge-Join Map:\n").append(dumpEdgeJoinMap());
      buff.append("\nVar-Prop Map:\n").append(dumpVarPropMap());
      buff.append("\nVar-Alias Map:\n").append(dumpVarAliasMap());
      buff.append("\nProp-Alias Map:\n").append(dumpPropAliasMap());
      buff.append("\nVar-ID Map:\n").append(dumpVarIdMap());
      return buff.toString();
    }

    /**
     * Generates edge join map string for debugging purposes.
     *
     * @return edge join map as a string
     */
    private String dumpEdgeJoinMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<String, List<int[]>>> es = edgeJoinMap.entrySet();
      for (Map.Entry<String, List<int[]>> e : es)
      {
        buff.append("[").append(e.getKey()).append("]->{");
        List<int[]> val = e.getValue();
        for (int[] i : val)
        {
          buff.append("[").append(i[0]).append(",").append(i[1]).append("]");
        }
        buff.append("}\n");
      }
      return buff.toString();
    }

    /**
     * Generates vertex/edge table id map string.
     *
     * @return vertex/edge table id map string
     */
    private String dumpIdTableMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<String, String[]>> es = idTableMap.entrySet();
      for (Map.Entry<String, String[]> e : es)
      {
        buff.append("[").append(e.getKey()).append("]->");
        buff.append("[").append(e.getValue()[0]).append(",").append(e.getValue()[1]).append("]");
        buff.append("\n");
      }
      return buff.toString();
    }

    /**
     * Generates variable property map string.
     *
     * @return variable property map string
     */
    private String dumpVarPropMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<String, Set<String>>> es = varPropMap.entrySet();
      for (Map.Entry<String, Set<String>> e : es)
      {
        buff.append("[").append(e.getKey()).append("]->{");
        Set<String> pSet = e.getValue();
        boolean needComma = false;
        for (String p : pSet)
        {
          if (needComma)
            buff.append(",");
          buff.append(p);
          needComma = true;
        }
        buff.append("}\n");
      }
      return buff.toString();
    }

    /**
     * Generates variable to alias map string.
     *
     * @return variable to alias map string
     */
    private String dumpVarAliasMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<String, String[]>> es = varAliasMap.entrySet();
      for (Map.Entry<String, String[]> e : es)
      {
        String[] val = e.getValue();
        buff.append("[").append(e.getKey()).append("]->[");
        buff.append(val[0]).append(".").append(val[1]).append("]\n");
      }
      return buff.toString();
    }

    /**
     * Generates variable property to alias map string.
     *
     * @return variable property to alias map string
     */
    private String dumpPropAliasMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<ValuePair, String>> es = propAliasMap.entrySet();
      for (Map.Entry<ValuePair, String> e : es)
      {
        ValuePair vp = e.getKey();
        buff.append("[").append(vp.v1).append(".").append(vp.v2).append("]->[");
        buff.append(e.getValue()).append("]\n");
      }
      return buff.toString();
    }

    /**
     * Generates vertex/edge id map string.
     *
     * @return vertex/edge id map string
     */
    private String dumpVarIdMap()
    {
      StringBuffer buff = new StringBuffer();
      Set<Map.Entry<String, String>> es = varIdMap.entrySet();
      for (Map.Entry<String, String> e : es)
      {
        String var = e.getKey();
        buff.append("[").append(var).append("]->[");
        buff.append(e.getValue()).append("]\n");
      }
      return buff.toString();
    }

    /**
     * Retrieves the edge join list connected to the passed-in variable.
     *
     * @param varName variable name passed-in
     * @return edge join list
     */
    public List<int[]> getEdgeJoin(String varName)
    {
      return edgeJoinMap.get(varName);
    }

    /**
     * Puts the variable and its corresponding edge join list in the map.
     *
     * @param varName variable name to put
     * @param joinList edge join list to put
     */
    public void putEdgeJoin(String varName, List<int[]> joinList)
    {
      edgeJoinMap.put(varName, joinList);
    }

    /**
     * Checks if the map contains the passed-in variable.
     *
     * @param varName variable name to check
     * @return {@code true} if the variable is found in the map
     */
    public boolean containsEdgeJoinVar(String varName)
    {
      return edgeJoinMap.containsKey(varName);
    }

    /**
     * Retrieves the edge join set.
     *
     * @return edge join set
     */
    public Set<Map.Entry<String, List<int[]>>> getAllEdgeJoins()
    {
      return edgeJoinMap.entrySet();
    }

    /**
     * Retrieves the variable property set.
     *
     * @param varName variable name
     * @return variable property set
     */
    public Set<String> getVarProps(String varName)
    {
      return varPropMap.get(varName);
    }

    /**
     * Puts a variable property set in the map.
     *
     * @param varName variable name
     * @param props property set
     */
    public void putVarProp(String varName, Set<String> props)
    {
      varPropMap.put(varName, props);
    }

    /**
     * Retrieves the variable property map.
     *
     * @return variable property map
     */
    public Set<Map.Entry<String, Set<String>>> getAllVarProps()
    {
      return varPropMap.entrySet();
    }

    /**
     * Retrieves the variable alias map.
     *
     * @return variable alias map
     */
    public Set<Map.Entry<String, String[]>> getAllVarAliases()
    {
      return varAliasMap.entrySet();
    }

    /**
     * Checks if the variable exists in the map.
     *
     * @param varName variable name to check
     * @return {@code true} if the variable exists in the map
     */
    public boolean containsVarAlias(String varName)
    {
      return varAliasMap.containsKey(varName);
    }

    /**
     * Retrieves the variable alias.
     *
     * @param varName variable name
     * @return variable alias
     */
    public String[] getVarAlias(String varName)
    {
      return varAliasMap.get(varName);
    }

    /**
     * Puts the variable alias in the map.
     *
     * @param varName variable name
     * @param alias alias name
     */
    public void putVarAlias(String varName, String[] alias)
    {
      varAliasMap.put(varName, alias);
    }

    /**
     * Checks if the map contains the variable property alias.
     *
     * @param varPropPair variable property name to check
     * @return {@code true} if the map contains the variable property name
     */
    public boolean containsPropAlias(ValuePair varPropPair)
    {
      return propAliasMap.containsKey(varPropPair);
    }

    /**
     * Retrieves the variable property alias.
     *
     * @param varPropPair variable/property pair
     * @return variable property alias
     */
    public String getPropAlias(ValuePair varPropPair)
    {
      return propAliasMap.get(varPropPair);
    }

    /**
     * Puts the variable property alias in the map.
     *
     * @param varPropPair variable/property pair
     * @param alias alias name
     */
    public void putPropAlias(ValuePair varPropPair, String alias)
    {
      propAliasMap.put(varPropPair, alias);
    }

    /**
     * Retrieves the table name for a given identifier.
     *
     * @param id identifier
     * @return table name for identifier
     */
    public String[] getTableNameForId(String id)
    {
      return idTableMap.get(id);
    }

    /**
     * Puts the identifier and its table name.
     *
     * @param id identifier
     * @param tableNameAndProp table name and optional property name
     */
    public void putTableNameForId(String id, String[] tableNameAndProp)
    {
      idTableMap.put(id, tableNameAndProp);
    }

    /**
     * Retrieves the set of table names for identifiers.
     *
     * @return table names for identifiers
     */
    public Set<Map.Entry<String, String[]>> getAllTableNamesForIds()
    {
      return idTableMap.entrySet();
    }

    /**
     * Retrieves the edge aliases.
     *
     * @param vtTab vertex table name
     * @return list of edge aliases
     */
    public List<String> getEdgeAliases(String vtTab)
    {
      List<String> edgeAliases = new ArrayList<String>();

      // Aliases are returned in map key order, so the order of names in the hint is not fixed.
      for (String k : idTableMap.keySet())
      {
        if (!idTableMap.get(k)[0].equals(vtTab))
        {
          edgeAliases.add(k);
        }
      }

      return edgeAliases;
    }

    /**
     * Retrieves the vertex aliases.
     *
     * @param vtTab vertex table name
     * @return list of vertex aliases
     */
    public List<String> getVertexAliases(String vtTab)
    {
      List<String> vertexAliases = new ArrayList<String>();

      for (String k : idTableMap.keySet())
      {
        if (idTableMap.get(k)[0].equals(vtTab))
        {
          vertexAliases.add(k);
        }
      }

      return vertexAliases;
    }

    /**
     * Retrieves the vertex/edge id.
     *
     * @param varName variable name
     * @return id
     */
    public String getVarId(String varName)
    {
      return varIdMap.get(varName);
    }

    /**
     * Puts the vertex/edge id in the map.
     *
     * @param varName variable name
     * @param id identifier
     */
    public void putVarId(String varName, String id)
    {
      varIdMap.put(varName, id);
    }
  }


  /**
   * SQL query data container.
   */
  private static class SqlQuery {
    private List<String> hintElems;
    private List<ValuePair> selectElems;
    private List<ValuePair> fromElems;
    private List<String> whereElems;
    private List<String> groupElems;
    private List<String> havingElems;
    private List<String> orderElems;
    private String limit;
    private String offset;
    private boolean distinct;


    /**
     * Constructor initializing all data members.
     */
    public SqlQuery() {
      hintElems = new ArrayList<String>();
      selectElems = new ArrayList<ValuePair>();
      fromElems = new ArrayList<ValuePair>();
      whereElems = new ArrayList<String>();
      groupElems = new ArrayList<String>();
      havingElems = new ArrayList<String>();
      orderElems = new ArrayList<String>();
      limit = "-1";
      offset = "-1";
      distinct = false;
    }


    /**
     * Clears all query elements contained in SqlQuery.
     */
    public void clear()
    {
      hintElems.clear();
      selectElems.clear();
      fromElems.clear();
      whereElems.clear();
      groupElems.clear();
      havingElems.clear();
      orderElems.clear();
      limit = "-1";
      offset = "-1";
      distinct = false;
    }


    /**
     * Adds a hint string to the element list.
     *
     * @param h hint string
     */
    public void addHintElem(String h)
    {
      hintElems.add(h);
    }


    /**
     * Adds a select element (expression and column alias).
     *
     * @param vp select expression and column alias
     */
    public void addSelectElem(ValuePair vp)
    {
      selectElems.add(vp);
    }


    /**
     * Adds a from element (table expression and table alias).
     *
     * @param vp table expression and table alias
     */
    public void addFromElem(ValuePair vp)
    {
      fromElems.add(vp);
    }


    /**
     * Adds a where element to the list.
     *
     * @param s where element string
     */
    public void addWhereElem(String s)
    {
      whereElems.add(s);
    }


    /**
     * Adds a group element to the list.
     *
     * @param s group element string
     */
    public void addGroupElem(String s)
    {
      groupElems.add(s);
    }


    /**
     * Adds a having element to the list.
     *
     * @param s having element string
     */
    public void addHavingElem(String s)
    {
      havingElems.add(s);
    }


    /**
     * Adds a order by element to the list.
     *
     * @param s order by element string
     */
    public void addOrderElem(String s)
    {
      orderElems.add(s);
    }

    /**
     * Sets the limit element.
     *
     * @param limit limit element
     */
    public void setLimit(String limit)
    {
      this.limit = limit;
    }


    /**
     * Sets the offset element.
     *
     * @param offset offset element
     */
    public void setOffset(String offset)
    {
      this.offset = offset;
    }


    /**
     * Sets the distinct element.
     *
     * @param distinct distinct element
     */
    public void setDistinct(boolean distinct)
    {
      this.distinct = distinct;
    }


    /**
     * Creates a log string for the query element containers for debugging purposes.
     *
     * @return string containing log information
     */
    public String toString() {
      return "\nhintElems:\n" + hintElems.toString()
          + "\nselectElems:\n" + selectElems.toString()
          + "\nfromElems:\n" + fromElems.toString()
          + "\nwhereElems:\n" + whereElems.toString()
          + "\ngroupElems:\n" + groupElems.toString()
          + "\nhavingElems:\n" + havingElems.toString()
          + "\norderElems:\n" + orderElems.toString()
          + "\nlimit: " + limit
          + "\noffset: " + offset
          + "\ndistinct: " + distinct;
    }


    /**
     * Generates a query string to be executed from the SqlQuery container.
     *
     * @return derived query string
     */
    public StringBuffer buildSQLString()
    {
      StringBuffer sqlBuff = new StringBuffer("");

      /*
       * Construct hints
       */
      sqlBuff.append("SELECT ");
      if (hintElems.size() > 0)
      {
        sqlBuff.append("/*+ ");
        for (int i = 0; i < hintElems.size(); i++)
        {
          sqlBuff.append(hintElems.get(i)).append(" ");
        }
        sqlBuff.append("*/ ");
      }

      /*
       * Construct distinct
       */
      if (distinct)
      {
        sqlBuff.append("DISTINCT ");
      }

      /*
       * Construct select
       */
      if (selectElems.size() > 0)
      {
        for (int i = 0; i < selectElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(",\n");
          }
          ValuePair vp = selectElems.get(i);
          sqlBuff.append(vp.v1 + " AS " + vp.v2);
        }
      }
      else
      {
        /*
         * Add a default return column when no columns are selected
         */
        sqlBuff.append("NULL as \"NULL\"");
      }

      /*
       * Construct from
       */
      sqlBuff.append("\nFROM ");
      if (fromElems.size() > 0)
      {
        for (int i = 0; i < fromElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(",\n");
          }
          ValuePair vp = fromElems.get(i);
          sqlBuff.append(vp.v1 + " " + vp.v2);
        }
      }
      else
      {
        // Without any FROM element, the query selects from SYS.DUAL so that expressions without
        // pattern tables still yield exactly one row.
        sqlBuff.append("SYS.DUAL");
      }

      /*
       * Construct where
       */
      if (whereElems.size() > 0)
      {
        sqlBuff.append("\nWHERE ");
        for (int i = 0; i < whereElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(" AND\n");
          }
          sqlBuff.append(whereElems.get(i));
        }
      }

      /*
       * Construct group by
       */
      if (groupElems.size() > 0)
      {
        sqlBuff.append("\nGROUP BY ");
        for (int i = 0; i < groupElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(",\n");
          }
          sqlBuff.append(groupElems.get(i));
        }
      }

      /*
       * Construct having
       */
      if (havingElems.size() > 0)
      {
        sqlBuff.append("\nHAVING ");
        for (int i = 0; i < havingElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(",\n");
          }
          sqlBuff.append(havingElems.get(i));
        }
      }

      /*
       * Construct order by
       */
      if (orderElems.size() > 0)
      {
        sqlBuff.append("\nORDER BY ");
        for (int i = 0; i < orderElems.size(); i++)
        {
          if (i > 0)
          {
            sqlBuff.append(",\n");
          }
          sqlBuff.append(orderElems.get(i));
        }
      }

      /*
       * Construct limit
       */
      if (!limit.equals("-1"))
      {
        String finalLimit = limit;
        if (!offset.equals("-1"))
        {
          finalLimit = "(" + limit + " + " + offset + ")";
        }

        // The LIMIT wrapper reads ROWNUM of the already ordered inner query, so it keeps the first
        // rows in ORDER BY order. With an OFFSET, the bound becomes limit plus offset so the
        // offset wrapper below still has enough rows to skip. For example, LIMIT 10 OFFSET 5 keeps
        // ROWNUM <= (10 + 5), which is 15 rows.
        sqlBuff.insert(0, "SELECT * FROM(")
               .append(")\nWHERE ROWNUM <= ")
               .append(finalLimit);
      }

      /*
       * Construct offset
       */
      if (!offset.equals("-1"))
      {
        // The OFFSET wrapper numbers the rows as PG$ROWNUM and keeps those above the offset. For
        // example, with LIMIT 10 OFFSET 5 this returns rows 6 to 15. The outer SELECT lists the
        // select aliases (v2) by name, so the helper PG$ROWNUM column does not reach the caller.
        StringBuffer selClause = new StringBuffer("SELECT ");
        for (int i = 0; i < selectElems.size(); i++)
        {
          if (i > 0)
          {
            selClause.append(", ");
          }
          ValuePair vp = selectElems.get(i);
          selClause.append(vp.v2);
        }

        selClause.append(" FROM\n")
                 .append("(SELECT R.*, ROWNUM AS PG$ROWNUM FROM(");

        sqlBuff.insert(0, selClause).append(")R )\nWHERE PG$ROWNUM > ")
               .append(offset);
      }

      return sqlBuff;
    }
  }


  /**
   * Internally used dual-wrapper to facilitate two constituent fields with the same attribute.
   */
  public static class ValuePair {
    public final String v1;
    public final String v2;

    public ValuePair(String v1, String v2) {
      this.v1 = v1;
      this.v2 = v2;
    }

    public String toString() {
      return "v1=[" + v1 + "] v2=[" + v2 + "]";
    }

    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      ValuePair pa = (ValuePair) o;
      // Equality is by value on both strings. This lets propAliasMap and varProps deduplicate
      // var/property references built separately.
      if (pa.v1.equals(v1) && pa.v2.equals(v2)) {
        return true;
      } else {
        return false;
      }
    }

    public int hashCode() {
      // The hash mixes both fields, so the pairs (a,b) and (b,a) usually hash differently. Like
      // equals(), it dereferences v1 and v2, so both must be non-null for any pair used as a map
      // or set key.
      int hc = 31 * v1.hashCode();
      hc = hc ^ (41 * v2.hashCode());
      return hc;
    }
  }


  /**
   * Translates a QueryPath query component within PgqlTranslator.
   */

  private class PathTranslator {
    boolean useAnchor;
    TraversalStruct anchorStruct;
    SqlQuery anchorQuery;
    TraversalStruct tStruct;
    SqlQuery sqlQuery;
    TraversalStruct zeroStruct;  // data needed for constrained zero-length path segments
    SqlQuery zeroQuery;
    QueryPath queryPath;
    String sourceID;
    String destID;
    List<QueryExpression> sourceConstraints;
    List<QueryExpression> destConstraints;


    PathTranslator(QueryPath queryPath, String sourceID, String destID, List<QueryExpression> sourceConstraints, List<QueryExpression> destConstraints) {
      this.queryPath = queryPath;
      this.sourceID = sourceID;
      this.destID = destID;
      useAnchor = false;
      anchorStruct = new TraversalStruct();
      anchorQuery = new SqlQuery();
      tStruct = new TraversalStruct();
      sqlQuery = new SqlQuery();
      zeroStruct = new TraversalStruct();
      zeroQuery = new SqlQuery();
      this.sourceConstraints = sourceConstraints;
      this.destConstraints = destConstraints;

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("\tSource: " + queryPath.getSrc().toString() + ", ID:" + sourceID);
        ms_log.debug("\tDestination: " + queryPath.getDst().toString() + ", ID:" + destID);
        ms_log.debug("\tVertices:");
        for (QueryVertex v : queryPath.getVertices())
          ms_log.debug("\t\t" + v.toString());
        ms_log.debug("\tConnections:");
        for (VertexPairConnection v : queryPath.getConnections())
          ms_log.debug("\t\t" + v.toString());
        ms_log.debug("\tConstraints:");
        for (QueryExpression v : queryPath.getConstraints())
          ms_log.debug("\t\t" + v.toString());
        ms_log.debug("\tMin Hops: " + queryPath.getMinHops());
        ms_log.debug("\tMax Hops: " + queryPath.getMaxHops());
        ms_log.debug("\tSource Constraints:");
        for (QueryExpression v : sourceConstraints)
          ms_log.debug("\t\t" + v.toString());
        ms_log.debug("\tDestination Constraints:");
        for (QueryExpression v : destConstraints)
          ms_log.debug("\t\t" + v.toString());
      }
    }


    /**
     * Creates and returns the string expression of the translated path.
     *
     * @return string expression of translated path
     */
    public String translatePathQuery() throws PgqlToSqlException
    {
      populatePathDataStructures();
      generateBaseSQL(false);
      if (useAnchor) {
        generateBaseSQL(true);
      }
      return buildPathSQL();
    }


    /**
     * Checks if source constraints should be used for query expression.
     *
     * @return {@code true} if source constraints are needed
     */
    private boolean useSourceConstraints()
    {
      // Source filters are used only when no ID constant fixes either end of the path.
      if ((sourceConstraints.size() > 0) && (destID == null) && (sourceID == null))
      {
        return true;
      }
      else
      {
        return false;
      }
    }


    /**
     * Checks if destination constraints should be used for query expression.
     *
     * @return <b>true</b> if destination constraints are needed
     */
    private boolean useDestConstraints()
    {
      // Destination filters are used only when there are no source filters, so the two kinds never
      // apply together.
      if ((sourceConstraints.size() == 0) && (destConstraints.size() > 0) && (destID == null)
          && (sourceID == null))
      {
        return true;
      }
      else
      {
        return false;
      }
    }


    /**
     * Returns the first vertex of the path as local source variable.
     *
     * @return local source variable, or null if the path has no vertices
     */
    private QueryVertex getLocalSource()
    {
      QueryVertex sourceVar = null;
      if (queryPath.getVertices().size() > 0)
      {
        sourceVar = queryPath.getVertices().get(0);
      }
      return sourceVar;
    }


    /**
     * Returns the last vertex of the path as local destination variable.
     *
     * @return local destination variable, or null if the path has no vertices
     */
    private QueryVertex getLocalDest()
    {
      QueryVertex destVar = null;
      if (queryPath.getVertices().size() > 0)
      {
        destVar = queryPath.getVertices().get(queryPath.getVertices().size() - 1);
      }
      return destVar;
    }


    /**
     * Evaluates if START and END nodes should be reversed within recursive SQL code.
     * This returns {@code true} in the following circumstances:
     * <ul>
     * <li>The destination node is passed-in as an input parameter</li>
     * <li>The destination node is bound by filter constraints</li>
     * </ul>
     *
     * <p><b>Note:</b> This method does not check in cases where the destination node
     * is used within a join from a prior segment in the graph pattern, and thus behaves
     * like a constant against the query block under consideration.
     *
     * @return {@code true} if START and END nodes should be reversed
     */
    private boolean shouldReverseRW()
    {
      /* Only reverse start and end nodes in special cases */
      if (sourceID != null)
      {
        return false;
      }
      else if (destID != null)
      {
        return true;
      }
      else if (sourceConstraints.size() > 0)
      {
        return false;
      }
      else if (destConstraints.size() > 0)
      {
        return true;
      }
      else
      {
        return false;
      }
    }


    /**
     * From collected PGQL syntax elements, populate SQL data structures.
     *
     * @throws PgqlToSqlException if an expression has an invalid structure
     */
    private void populatePathDataStructures() throws PgqlToSqlException {

      /* Rewrite source and destination constraints for the local path variables */

      if (sourceConstraints.size() > 0)
      {
        QueryVertex localSource = getLocalSource();
        if (ms_log.isDebugEnabled())
          ms_log.debug("Updating source constraints for local var [" + localSource + "]");
        List<QueryExpression> modConstraints = new ArrayList<QueryExpression>();
        // Filters written against the outer source or destination variable are rewritten to refer
        // to the path's first or last local vertex, so they can be applied inside the path
        // segment.
        for (QueryExpression qe : sourceConstraints)
        {
          modConstraints.add(updateForLocalVar(qe, localSource));
        }
        sourceConstraints = modConstraints;
        ms_log.debug("\tUpdated source constraints:");
        for (QueryExpression v : sourceConstraints)
          ms_log.debug("\t\t" + v.toString());
      }
      if (destConstraints.size() > 0)
      {
        QueryVertex localDest = getLocalDest();
        if (ms_log.isDebugEnabled())
          ms_log.debug("Updating destination constraints for local var [" + localDest + "]");
        List<QueryExpression> modConstraints = new ArrayList<QueryExpression>();
        for (QueryExpression qe : destConstraints)
        {
          modConstraints.add(updateForLocalVar(qe, localDest));
        }
        destConstraints = modConstraints;
        ms_log.debug("\tUpdated destination constraints:");
        for (QueryExpression v : destConstraints)
          ms_log.debug("\t\t" + v.toString());
      }

      /* Add connections, nodes, & filters */

      Set<VertexPairConnection> connections =
          new HashSet<VertexPairConnection>(queryPath.getConnections());
      Set<QueryVertex> nodes = new HashSet<QueryVertex>(queryPath.getVertices());
      List<QueryExpression> constraints = new ArrayList<QueryExpression>(queryPath.getConstraints());

      /* First create structure for recursive block */

      if (ms_log.isDebugEnabled())
        ms_log.debug("Populating data structures for recursive path segment");

      // The recursive segment is built with no end filters. It must describe every single hop.
      populateTraversalStructures(connections, nodes, constraints, null, tStruct);

      /* Create structure for anchor if needed */

      /*
       * Note that the two types of constraints here (sourceConstraints and destConstraints) are
       * mutually exclusive. This avoids priority considerations where both types of constraints are
       * applied
       */
      if ((sourceID == null) && (destID == null))
      {
        if (useSourceConstraints())
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Using source constraints for achor query");
          constraints.addAll(sourceConstraints);
          useAnchor = true;
        }
        else if (useDestConstraints())
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Using destination constraints for achor query");
          constraints.addAll(destConstraints);
          useAnchor = true;
        }
      }
      else
      {
        /*
         * In this case, the anchor is simply the first segment in the query, and resolving
         * properties of anchor node is done simply by acquiring a join reference for the property.
         */
        if (ms_log.isDebugEnabled())
          ms_log.debug("Using ID constraints for achor query");
        // With an ID constant at either end, the anchor segment is the same hop restricted by that
        // ID. This is added later in generateBaseSQL.
        useAnchor = true;
      }

      if (useAnchor)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Populating data structures for anchor path segment");
        populateTraversalStructures(connections, nodes, constraints, null, anchorStruct);

        /* Create structure for degenerate 0-length path over the constrained local vertex */

        Set<VertexPairConnection> zConnections = new HashSet<VertexPairConnection>();
        Set<QueryVertex> zNodes = new HashSet<QueryVertex>();
        List<QueryExpression> zConstraints = new ArrayList<QueryExpression>();
        if (useSourceConstraints())
        {
          zNodes.add(getLocalSource());
          zConstraints.addAll(sourceConstraints);
        }
        else
        {
          zNodes.add(getLocalDest());
          zConstraints.addAll(destConstraints);
        }
        // The zero-length structure has just the constrained vertex and its filters, with no
        // edges. It yields vertices that are a path of length 0 to themselves.
        populateTraversalStructures(zConnections, zNodes, zConstraints, null, zeroStruct);

      }
    }


    /**
     * Builds the SQL query elements for a path segment.
     *
     * @param forAnchor  if {@code true} then SQL is generated for an anchor piece
     */
    private void generateBaseSQL(boolean forAnchor) throws PgqlToSqlException
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Generating path segment sql forAnchor=[" + forAnchor + "] ...");
      TraversalStruct ts = tStruct;
      SqlQuery sq = sqlQuery;
      List<QueryExpression> constraints = new ArrayList<QueryExpression>(queryPath.getConstraints());
      if (forAnchor)
      {
        ts = anchorStruct;
        sq = anchorQuery;
        if (sourceID != null)
        {
          String sourceVar = getLocalSource().getName();
          List<int[]> sourceJoin = ts.getEdgeJoin(sourceVar);
          sq.addWhereElem(getAliasPfx() + sourceJoin.get(0)[0] + "."
              + COLS[sourceJoin.get(0)[1]] + " = " + sourceID);
        }
        else if (destID != null)
        {
          String destVar = getLocalDest().getName();
          List<int[]> destJoin = ts.getEdgeJoin(destVar);
          sq.addWhereElem(getAliasPfx() + destJoin.get(0)[0] + "."
              + COLS[destJoin.get(0)[1]] + " = " + destID);
        }
        else if (useSourceConstraints())
        {
          constraints.addAll(sourceConstraints);
        }
        else if (useDestConstraints())
        {
          constraints.addAll(destConstraints);
        }
      }
      generateTraversalSQL(ts, sq);
      ExprContext eCtx = ExprContext.createExprContext(ts, parentTStruct, ctx, bvInfo);
      ExprTransVisitor etv = ExprTransVisitor.getExprTransVisitor(eCtx);
      ExprNavigator nav = ExprNavigator.getExprNavigator(new HashMap<String, QueryExpression>(), bvInfo);

      /* Generate WHERE constraints */

      eCtx.transMode = ExprTransVisitor.FILTER_MODE;

      for (QueryExpression qe : constraints)
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("\nTranslating Expression:\n" + qe.toString());
        String[] exprSQL = nav.accept(qe, etv).getSQL();
        // A path filter must translate to exactly one SQL predicate.
        if (exprSQL.length == 1) {
          if (ms_log.isDebugEnabled())
            ms_log.debug("\nExpression SQL:\n" + exprSQL[0]);
          sq.addWhereElem(exprSQL[0]);
        }
        else {
          throw new PgqlToSqlException("Unexpected number of columns in translated FILTER");
        }
      }

      /*
       * Select the source and destination vertex IDs of the segment; a segment without
       * connections yields no rows
       */
      if (queryPath.getConnections().size() > 0) {
        String sourceVar = getLocalSource().getName();
        List<int[]> sourceJoin = ts.getEdgeJoin(sourceVar);
        sq.addSelectElem(new ValuePair(getAliasPfx() + sourceJoin.get(0)[0] + "."
            + COLS[sourceJoin.get(0)[1]], "SVID"));
        String destVar = getLocalDest().getName();
        List<int[]> destJoin = ts.getEdgeJoin(destVar);
        sq.addSelectElem(new ValuePair(getAliasPfx() + destJoin.get(0)[0] + "."
            + COLS[destJoin.get(0)[1]], "DVID"));
      } else {
        sq.addSelectElem(new ValuePair("0", "SVID"));
        sq.addSelectElem(new ValuePair("0", "DVID"));
        // NULL = NULL is never true in SQL, so a segment without connections returns no rows while
        // keeping the expected columns.
        sq.addWhereElem("NULL = NULL");
      }

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("... Done generating path segment sql");
        ms_log.debug(sq.toString());
      }
    }


    /**
     * Creates the SQL query for the path, depending on its minimum and maximum number of hops.
     *
     * @return string SQL translation to be returned by {@link PgqlTranslator}
     * @throws PgqlToSqlException on internal error
     */
    private String buildPathSQL() throws PgqlToSqlException {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Building path SQL ...");
      String sqlString = "";

      String recurSQL = sqlQuery.buildSQLString().toString();
      String anchorSQL = recurSQL;
      if (useAnchor) {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Using anchor to build path SQL");
        anchorSQL = anchorQuery.buildSQLString().toString();
      }

      long minHops = queryPath.getMinHops();
      long maxHops = queryPath.getMaxHops();
      /* Consider user-specified maximum path length */
      if ((maxHops <= 0) && (ctx.maxPathLen > 0))
      {
        maxHops = ctx.maxPathLen;
      }

      /* Generate single-edge SQL if path length is exactly one */
      if ((minHops == 1L) && (maxHops == 1L)) {
        sqlString = recurSQL;
      }
      /* Generate special query plan for 0- or 1- length path */
      else if ((minHops == 0L) && (maxHops == 1L))
      {
        sqlString = buildZeroOrOnePath(recurSQL, anchorSQL, sourceID, destID);
      }
      else {
        sqlString = buildUnboundPath(recurSQL, anchorSQL, sourceID, destID, minHops, maxHops);
      }

      if (ms_log.isDebugEnabled())
        ms_log.debug("... Done building path SQL");
      // The comment markers around the path subquery make its text easy to find in the generated
      // SQL.
      return "(/*Path[*/" + sqlString + "/*]Path*/)";
    }


    /**
     * Creates the SQL query for a path of length zero or one, as the UNION ALL of the
     * zero-length path query and a single hop block.
     *
     * @param recurSQL  SQL for path segment
     * @param anchorSQL  SQL for FROM segment
     * @param sourceID  source ID if specified for anchored recursive path
     * @param destID  destination ID if specified for anchored recursive path
     * @return string SQL translation to be returned by {@link PgqlTranslator}
     */
    private String buildZeroOrOnePath(String recurSQL, String anchorSQL, String sourceID,
      String destID)
    {

      String zeroQuery = buildZeroQuery(sourceID, destID);
      String nHopWith = buildNhopWithBlock(recurSQL, anchorSQL, sourceID, destID, 1);
      // A path of zero or one hop is the zero-length rows UNION ALL the single-hop rows,
      // de-duplicated by the outer DISTINCT.
      String zeroOrOneSql =
          "SELECT DISTINCT " + COLS[SRC_POS] + ", " + COLS[DST_POS] + "\nFROM (\n" + nHopWith
              + zeroQuery + "SELECT NH." + COLS[SRC_POS] + ", NH." + COLS[DST_POS] + " FROM "
              + "HOP1 NH" + ")";

      return zeroOrOneSql;
    }


    /**
     * Creates the SQL query for arbitrary-length path unbound queries. This method dispatches to
     * {@code buildRecursiveWith} or {@code buildConnectBy} depending on the user-specified query option
     * in ctx. If minHops is 0, then a branch for building a zero-length path query is added to the
     * UNION ALL.
     *
     * @param recurSQL  SQL for path segment
     * @param anchorSQL  SQL for FROM segment
     * @param sourceID  source ID if specified for anchored recursive path
     * @param destID  destination ID if specified for anchored recursive path
     * @param minHops  mininum number of hops
     * @param maxHops  maximum number of hops, unbounded if {@code <=} 0
     * @return string SQL translation to be returned by {@code FROM (...)}
     */
    private String buildUnboundPath(String recurSQL, String anchorSQL, String sourceID,
      String destID, long minHops, long maxHops)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Building unbound path SQL ...");
      String unboundPath = "";

      // When more than one hop is required, the zero-length branch can never apply, so only
      // recursive WITH is used. CONNECT BY is not used in this case.
      if (minHops > 1)
      {
        unboundPath = buildRecursiveWith(recurSQL, anchorSQL, sourceID, destID, minHops, maxHops);
      }
      else {
        if (minHops == 0)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Adding zero-length path");
          // A minimum of 0 prepends the zero-length rows, which already end in UNION ALL.
          unboundPath = buildZeroQuery(sourceID, destID);
        }
        if (ctx.useRW)
        {
          unboundPath = unboundPath + buildRecursiveWith(recurSQL, anchorSQL, sourceID, destID, minHops, maxHops);
        }
        else
        {
          unboundPath = unboundPath + buildConnectBy(recurSQL, sourceID, destID, maxHops);
        }
      }

      unboundPath =
          "SELECT DISTINCT " + COLS[SRC_POS] + ", " + COLS[DST_POS] + "\nFROM (\n" + unboundPath
          + ")";

      if (ms_log.isDebugEnabled())
        ms_log.debug("... Done building unbound path SQL");
      return unboundPath;
    }


    /**
     * Creates the zero-length path portion of the UNION ALL, using either DUAL or constrained
     * traversal.
     *
     * @param sourceId If specified for source of anchored recursive path
     * @param destID If specified for destination of anchored recursive path
     * @return zero-length path SQL construct
     */
    private String buildZeroQuery(String sourceID, String destID)
    {

      String zeroPath = "";

      /* If the constraints are specified anywhere, then apply zero-length segment */
      if ((sourceID == null) && (destID == null))
      {
        if (useAnchor)
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("Building constrained zero-length path segment");
          generateTraversalSQL(zeroStruct, zeroQuery);
          ExprContext eCtx =
              ExprContext.createExprContext(zeroStruct, parentTStruct, ctx, bvInfo);
          ExprTransVisitor etv = ExprTransVisitor.getExprTransVisitor(eCtx);
          ExprNavigator nav =
              ExprNavigator
                  .getExprNavigator(new HashMap<String, QueryExpression>(), bvInfo);

          String zeroVar = "";
          List<QueryExpression> constraints = new ArrayList<QueryExpression>();
          if (useSourceConstraints())
          {
            zeroVar = getLocalSource().getName();
            constraints.addAll(sourceConstraints);
          }
          else if (useDestConstraints())
          {
            zeroVar = getLocalDest().getName();
            constraints.addAll(destConstraints);
          }

          eCtx.transMode = ExprTransVisitor.FILTER_MODE;

          for (QueryExpression qe : constraints)
          {
            if (ms_log.isDebugEnabled())
              ms_log.debug("\nTranslating Expression:\n" + qe.toString());
            String[] exprSQL = nav.accept(qe, etv).getSQL();
            if (exprSQL.length == 1) {
              if (ms_log.isDebugEnabled())
                ms_log.debug("\nExpression SQL:\n" + exprSQL[0]);
              zeroQuery.addWhereElem(exprSQL[0]);
            }
            else {
              throw new PgqlToSqlException("Unexpected number of columns in translated FILTER");
            }
          }

          List<int[]> zeroJoin = zeroStruct.getEdgeJoin(zeroVar);
          zeroQuery.addSelectElem(new ValuePair(getAliasPfx() + zeroJoin.get(0)[0] + "."
              + COLS[zeroJoin.get(0)[1]], "SVID"));
          zeroQuery.addSelectElem(new ValuePair(getAliasPfx() + zeroJoin.get(0)[0] + "."
              + COLS[zeroJoin.get(0)[1]], "DVID"));

          zeroPath = zeroQuery.buildSQLString().toString();
          zeroPath = zeroPath + "\nUNION ALL\n";
        }
        else
        {
          // With no constraints, every vertex is its own zero-length path.
          zeroPath =
              "SELECT " + COLS[NODE_POS] + " AS " + COLS[SRC_POS] + ", " + COLS[NODE_POS]
              + " AS " + COLS[DST_POS] + "\nFROM " + ctx.vtTab + "\nUNION ALL\n";
        }
      }
      else
      {
        String stNode = "";
        String dstNode = "";
        boolean haveZeroQuery = false;

        if (sourceID != null)
        {
          if (destID != null)
          {
            // Two different fixed end IDs cannot be joined by a zero-length path, so no zero row
            // is produced.
            if (sourceID.equals(destID))
            {
              stNode = sourceID;
              dstNode = destID;
              haveZeroQuery = true;
            }
          }
          else
          {
            stNode = sourceID;
            dstNode = sourceID;
            haveZeroQuery = true;
          }
        }
        else if (destID != null)
        {
          stNode = destID;
          dstNode = destID;
          haveZeroQuery = true;
        }
        if (haveZeroQuery)
        {
          zeroPath =
              "SELECT " + stNode + " AS " + COLS[SRC_POS] + ", " + dstNode + " AS "
              + COLS[DST_POS] + "\nFROM SYS.DUAL\n" + "UNION ALL\n";
        }
      }
      return zeroPath;
    }


    /**
     * Creates the CONNECT BY alternative of {@code buildRecursiveWith()} for anchored queries.
     *
     * @param recurSQL  SQL for path segment
     * @param sourceID  If specified for source reference of anchored recursive path
     * @param destID  If specified for destination of anchored recursive path
     * @param maxHops  maximum number of recursions, unbounded if {@code <=} 0
     * @return returns connect by query SQL string
     */
    private String buildConnectBy(String recurSQL, String sourceID, String destID, long maxHops) {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Building CONNECT BY" +
            " sourceID=[" + sourceID + "]" +
            " destID=[" + destID + "]" +
            " maxHops=[" + maxHops + "]" +
            "...");

      String rootNode = COLS[SRC_POS];
      String leafNode = COLS[DST_POS];
      String startWithClause = "";
      // CONNECT BY starts from a fixed ID on one end. For a fixed destination it walks backward by
      // swapping root and leaf. Without an ID it starts from every row.
      if (sourceID != null)
      {
        startWithClause =
            "START WITH "
                + getAliasPfx() + "0." + COLS[SRC_POS] + " = "
                + sourceID + "\n";
      }
      else if (destID != null)
      {
        rootNode = COLS[DST_POS];
        leafNode = COLS[SRC_POS];
        startWithClause =
            "START WITH "
                + getAliasPfx() + "0." + COLS[DST_POS] + " = "
                + destID + "\n";
      }
      String lenLimit = "";
      if (maxHops > 0) //maxHops is limited
      {
        // LEVEL counts hops from the start row, so LEVEL <= maxHops limits the path length.
        // NOCYCLE stops a walk at a repeated vertex.
        lenLimit = " AND LEVEL <= " + maxHops;
      }
      String connectBy =
          "SELECT " + COLS[SRC_POS] + ", " + COLS[DST_POS] + "\nFROM\n" +
              "(SELECT CONNECT_BY_ROOT " + getAliasPfx() + "0." + rootNode + " AS " + rootNode
              + ", " + getAliasPfx() + "0." + leafNode + " AS " + leafNode + "\n" +
              "FROM(\n" + recurSQL + ") " + getAliasPfx() + "0\n" + startWithClause +
              "CONNECT BY NOCYCLE PRIOR " + leafNode + " = " + rootNode + lenLimit +
              ")";

      if (ms_log.isDebugEnabled())
        ms_log.debug("... Done building CONNECT BY");
      return connectBy;
    }


    /**
     * Creates the RECURSIVE WITH portion of arbitrary-length path unbound queries.
     *
     * @param recurSQL  SQL for path segment
     * @param anchorSQL  SQL for FROM segment
     * @param sourceID  Source ID if specified for anchored recursive path
     * @param destID  Destination ID if specified for anchored recursive path
     * @param minHops  mininum number of hops
     * @param maxHops  maximum number of hops, unbounded if {@code <=} 0
     * @return recursive with query SQL string
     */
    private String buildRecursiveWith(String recurSQL, String anchorSQL, String sourceID,
      String destID, long minHops, long maxHops)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Building RECURSIVE WITH" +
            " sourceID=[" + sourceID + "]" +
            " destID=[" + destID + "]" +
            " minHops=[" + minHops + "]" +
            " maxHops=[" + maxHops + "]" +
            "...");

      String rootNode = COLS[SRC_POS];
      String leafNode = COLS[DST_POS];
      /* shouldReverseRW() means RW is rooted to destination */
      if (shouldReverseRW())
      {
        rootNode = COLS[DST_POS];
        leafNode = COLS[SRC_POS];
      }

      String distinct = "";
      if (ctx.useDistRW)
      {
        distinct = "DISTINCT ";
      }

      long maxLen = maxHops;
      boolean unbound = maxLen <= 0;
      // When min and max are both bounded, the recursion runs from the HOPmin block. For example,
      // minHops 3 and maxHops 5 give moreHops 5 - 3 + 1 = 3. Level 1 is then 3 hops and level 3 is
      // 5 hops.
      long moreHops = maxLen;

      String nHopWith = "";
      if (minHops > 1) // minHops of 1 means anchorSQL is fine
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("Building N-hop WITH [" + minHops + "] hops ...");
        nHopWith = buildNhopWithBlock(recurSQL, anchorSQL, sourceID, destID, minHops);
        anchorSQL = "SELECT NH." + COLS[SRC_POS] + ", NH." + COLS[DST_POS] + " FROM HOP" +
            minHops + " NH";
        moreHops = maxLen - minHops + 1;
        if (ms_log.isDebugEnabled())
          ms_log.debug("... Done building N-hop WITH [" + minHops + "] hops ...");
      }

      String recursiveWith = "";
      if (!unbound) {
        // When minHops equals maxHops, moreHops is 1, so the HOPmin result (or the anchor) is the
        // answer and no recursion is needed.
        if (moreHops <= 1) // No more hops, so just use a plain join
        {
          if (ms_log.isDebugEnabled())
            ms_log.debug("No more hops ... using plain join query");
          recursiveWith =
              nHopWith +
                  "SELECT " + COLS[SRC_POS] + ", " + COLS[DST_POS] +
                  "\nFROM (" + anchorSQL + ")\n";
        }
        else {
          if (ms_log.isDebugEnabled())
            ms_log.debug("[" + moreHops + "] more hops needed ... using RW");

          // LVL is limited both in the recursive join, to stop growth, and in the final select.
          String innerLenLimit = " AND RW.LVL <= " + moreHops;
          String lenLimit = " WHERE LVL <= " + moreHops;
          recursiveWith =
              nHopWith +
                  "SELECT " + COLS[SRC_POS] + "," + COLS[DST_POS] + " FROM\n"
                  + "(WITH RW (ROOT, " + leafNode + ", LVL) AS\n( "
                  + "SELECT ROOT, " + leafNode + ",  LVL FROM\n"
                  + "(SELECT " + rootNode + " ROOT, " + leafNode + ", 1 LVL\n"
                  + "FROM (" + anchorSQL + ")\n"
                  + ") UNION ALL\n"
                  + "SELECT " + distinct + "RW.ROOT, R." + leafNode + ", RW.LVL+1\n"
                  + "FROM (" + recurSQL + ") R, RW\n"
                  + "WHERE RW." + leafNode + " = R." + rootNode
                  + innerLenLimit + " )\n"
                  + "CYCLE " + leafNode + " SET cycle_col TO 1 DEFAULT 0\n"
                  + "SELECT ROOT " + rootNode + ", " + leafNode + " FROM RW" + lenLimit + ")";
        }
      }
      else {
        if (ms_log.isDebugEnabled())
          ms_log.debug("No max length constraint ... using unbounded RW");
        recursiveWith =
            nHopWith +
                "SELECT " + COLS[SRC_POS] + "," + COLS[DST_POS] + " FROM\n"
                + "(WITH RW (ROOT, " + leafNode + ") AS\n( "
                + "SELECT ROOT, " + leafNode + " FROM\n"
                + "(SELECT " + rootNode + " ROOT, " + leafNode + "\n"
                + "FROM (" + anchorSQL + ")\n"
                + ") UNION ALL\n"
                + "SELECT " + distinct + "RW.ROOT, R." + leafNode + "\n"
                + "FROM (" + recurSQL + ") R, RW\n"
                + "WHERE RW." + leafNode + " = R." + rootNode + " )\n"
                + "CYCLE " + leafNode + " SET cycle_col TO 1 DEFAULT 0\n"
                + "SELECT ROOT " + rootNode + ", " + leafNode + " FROM RW)";
      }

      if (ms_log.isDebugEnabled())
        ms_log.debug("... Done Building RECURSIVE WITH");
      return recursiveWith;
    }


    /**
     * Creates JOIN blocks for specifying origin for RECURSIVE WITH BY query.
     * Constructs HOP<minHops> with DISTINCT as necessary.
     *
     * @param recurSQL base_edges
     * @param anchorSQL anchor_edge
     * @param sourceID Source ID (if specified)
     * @param destID Destination ID (if specified)
     * @param numHops Number of hops to create final with hop block
     * @return recursive with query SQL string
     */
    private String buildNhopWithBlock(String recurSQL, String anchorSQL, String sourceID,
      String destID, long numHops)
    {
      if (ms_log.isDebugEnabled())
        ms_log.debug("Building Nhop Block" +
            " sourceID=[" + sourceID + "]" +
            " destID=[" + destID + "]" +
            " numHops=[" + numHops + "] ...");

      String rootNode = COLS[SRC_POS];
      String leafNode = COLS[DST_POS];
      if (shouldReverseRW())
      {
        rootNode = COLS[DST_POS];
        leafNode = COLS[SRC_POS];
      }

      StringBuffer nHop = new StringBuffer("WITH ");
      // HOP1 is the anchor segment. Each HOPi joins HOP(i-1) with one more segment hop on the leaf
      // column, so HOPn holds the pairs joined by exactly n hops.
      nHop.append("HOP1 AS\n")
          .append("(SELECT DISTINCT " +
              rootNode + ", " + leafNode + "\n" +
              "FROM (" + anchorSQL + ")\n" +
              ")\n");

      /* No further hop blocks for a single hop */
      for (int i = 2; i <= numHops; i++)
      {
        nHop.append(", HOP" + i + " AS\n")
            .append("(SELECT DISTINCT PREV." + rootNode + ", NEXT." + leafNode + "\n" +
                "FROM (" + recurSQL + ") NEXT, HOP" + (i - 1) + " PREV\n" +
                "WHERE PREV." + leafNode + " = NEXT." + rootNode + ")\n");
      }

      if (ms_log.isDebugEnabled())
        ms_log.debug("... Done Building Nhop Block");

      return nHop.toString();
    }


    /**
     * Rewrites an expression so that all variable references refer to a local variable.
     * This is required to support constraints on the source & destination variables
     * that are specified in external FILTER clauses.
     *
     * @param qe expression to rewrite
     * @param localVar local variable to refer to
     * @return rewritten expression
     * @throws PgqlToSqlException if an expression has an invalid structure
     */
    private QueryExpression updateForLocalVar(QueryExpression qe, QueryVariable localVar) throws PgqlToSqlException {
      ExpressionType exprType = qe.getExpType();

      switch (exprType)
      {
        case INTEGER:
        case DECIMAL:
        case STRING:
        case BOOLEAN:
        case STAR:
        case BIND_VARIABLE:
          return qe;

        // Every variable reference becomes the local variable. This is valid because these filters
        // were chosen to mention only one variable.
        case VARREF:
          return new VarRef(localVar);

        case PROP_ACCESS:
          return new PropertyAccess(localVar, ((PropertyAccess) qe).getPropertyName());

          /*
          * Arithmetic and containers
          */
        case SUB:
        case ADD:
        case MUL:
        case DIV:
        case MOD:
        case AND:
        case OR:
          /* fall through */

          /*
          * Relational operators (requiring either arithmetic expressions or row value
          * expressions in Oracle literal syntax)
          */
        case EQUAL:
        case NOT_EQUAL:
        case GREATER:
        case GREATER_EQUAL:
        case LESS:
        case LESS_EQUAL:
          BinaryExpression be = (BinaryExpression) qe;
          QueryExpression c1 = updateForLocalVar(be.getExp1(), localVar);
          QueryExpression c2 = updateForLocalVar(be.getExp2(), localVar);
          if (exprType == ExpressionType.SUB)
            return new ArithmeticExpression.Sub(c1, c2);
          else if (exprType == ExpressionType.ADD)
            return new ArithmeticExpression.Add(c1, c2);
          else if (exprType == ExpressionType.MUL)
            return new ArithmeticExpression.Mul(c1, c2);
          else if (exprType == ExpressionType.DIV)
            return new ArithmeticExpression.Div(c1, c2);
          else if (exprType == ExpressionType.MOD)
            return new ArithmeticExpression.Mod(c1, c2);
          else if (exprType == ExpressionType.AND)
            return new LogicalExpression.And(c1, c2);
          else if (exprType == ExpressionType.OR)
            return new LogicalExpression.Or(c1, c2);
          else if (exprType == ExpressionType.EQUAL)
            return new RelationalExpression.Equal(c1, c2);
          else if (exprType == ExpressionType.NOT_EQUAL)
            return new RelationalExpression.NotEqual(c1, c2);
          else if (exprType == ExpressionType.GREATER)
            return new RelationalExpression.Greater(c1, c2);
          else if (exprType == ExpressionType.GREATER_EQUAL)
            return new RelationalExpression.GreaterEqual(c1, c2);
          else if (exprType == ExpressionType.LESS)
            return new RelationalExpression.Less(c1, c2);
          else if (exprType == ExpressionType.LESS_EQUAL)
            return new RelationalExpression.LessEqual(c1, c2);
          else {
            throw new PgqlToSqlException("Unexpected expression type when updating for local variable");
          }

        case CAST:
          Function.Cast c = (Function.Cast) qe;
          QueryExpression c1e = updateForLocalVar(c.getExp(), localVar);
          return new Function.Cast(c1e, c.getTargetTypeName());

        case FUNCTION_CALL:
          FunctionCall fc = (FunctionCall) qe;
          List<QueryExpression> exps = fc.getArgs();
          int numExps = exps.size();
          List<QueryExpression> tExps = new ArrayList<QueryExpression>(numExps);
          for (int i = 0; i < numExps; i++)
          {
            tExps.add(updateForLocalVar(exps.get(i), localVar));
          }
          return new FunctionCall(fc .getPackageName(), fc .getFunctionName(), tExps);

          /*
          * Logical operators and aggregations
          */
        case NOT:
        case UMIN:
        case AGGR_COUNT:
        case AGGR_MIN:
        case AGGR_MAX:
        case AGGR_SUM:
        case AGGR_AVG:
          UnaryExpression ue = (UnaryExpression) qe;
          c1 = updateForLocalVar(ue.getExp(), localVar);
          if (exprType == ExpressionType.UMIN)
            return new ArithmeticExpression.UMin(c1);
          else if (exprType == ExpressionType.NOT)
            return new LogicalExpression.Not(c1);
          else if (exprType == ExpressionType.AGGR_COUNT)
            return new Aggregation.AggrCount(((Aggregation.AggrCount) ue).hasDistinct(), c1);
          else if (exprType == ExpressionType.AGGR_MIN)
            return new Aggregation.AggrMin(((Aggregation.AggrMin) ue).hasDistinct(), c1);
          else if (exprType == ExpressionType.AGGR_MAX)
            return new Aggregation.AggrMax(((Aggregation.AggrMax) ue).hasDistinct(), c1);
          else if (exprType == ExpressionType.AGGR_SUM)
            return new Aggregation.AggrSum(((Aggregation.AggrSum) ue).hasDistinct(), c1);
          else if (exprType == ExpressionType.AGGR_AVG)
            return new Aggregation.AggrAvg(((Aggregation.AggrAvg) ue).hasDistinct(), c1);
          else {
            throw new PgqlToSqlException("Unexpected expression type when updating for local variable");
          }

        default:
          throw new PgqlToSqlException("Unexpected expression type when updating for local variable");
      }
    }

  }


  /**
   * Checks if the passed-in expression is a PGQL "ID" function.
   *
   * @param qe expression to check
   * @return {@code true} if the expression is the function "ID"
   */
  private static boolean isIdFunction(QueryExpression qe)
  {
    boolean isId = false;
    if ((qe.getExpType() == ExpressionType.FUNCTION_CALL) &&
        (((FunctionCall) qe).getFunctionName().toUpperCase().equals("ID"))) {
      isId = true;
    }
    return isId;
  }

}
