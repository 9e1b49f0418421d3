package oracle.pg.rdbms.pgql;

import oracle.pg.rdbms.pgql.PgqlTranslator.TraversalStruct;

/**
 * Translation state shared by {@link ExprTransVisitor} while the expressions of one query block
 * are translated: the traversal structures of the block and of its parent block, the query
 * context, the bind values, and the clause being translated.
 *
 * <p>{@link #transMode} and {@link #direction} are set by the translator before each clause or
 * ORDER BY item; the other fields are fixed.</p>
 */
public class ExprContext
{
  /** traversal structure of the current query block */
  public final TraversalStruct tStruct;
  /** traversal structure of the parent query block, or null for a top-level query */
  public final TraversalStruct parentTStruct;
  /** query context (graph table names and options) */
  public final QueryContext ctx;
  /** bind values of the query */
  public final BindValueInfo bvInfo;

  /**
   * Clause being translated: {@link ExprTransVisitor#FILTER_MODE} (WHERE, HAVING),
   * {@link ExprTransVisitor#ORDER_BY_MODE}, {@link ExprTransVisitor#GROUP_BY_MODE} or
   * {@link ExprTransVisitor#PROJECT_MODE} (SELECT).
   */
  public int transMode;

  /**
   * Direction of the current ORDER BY item: {@link ExprTransVisitor#ASC_DIR} or
   * {@link ExprTransVisitor#DESC_DIR}.
   */
  public int direction;

  /**
   * Private: contexts come from createExprContext.
   */
  private ExprContext(TraversalStruct ts, TraversalStruct parentTs, QueryContext ctx,
    BindValueInfo bvInfo)
  {
    this.tStruct = ts;
    this.parentTStruct = parentTs;
    this.ctx = ctx;
    this.bvInfo = bvInfo;
    // Starts in filter mode, ascending, so WHERE can be translated before any mode is set. A mode
    // set for one clause stays until the translator sets the next.
    this.transMode = ExprTransVisitor.FILTER_MODE;
    this.direction = ExprTransVisitor.ASC_DIR;
  }

  /**
   * Creates the expression context of a query block, in filter mode and ascending direction.
   *
   * @param ts  traversal structure of the query block
   * @param parentTs  traversal structure of the parent query block, or null
   * @param ctx  query context
   * @param bvInfo  bind values of the query
   * @return new expression context
   */
  public static ExprContext createExprContext(TraversalStruct ts, TraversalStruct parentTs,
    QueryContext ctx, BindValueInfo bvInfo)
  {
    return new ExprContext(ts, parentTs, ctx, bvInfo);
  }

  @Override
  public String toString()
  {
    // subquery is true whenever a parent traversal structure is present.
    return "ExprContext[transMode=" + transMode + ", direction=" + direction
      + ", subquery=" + (parentTStruct != null) + "]";
  }
}
