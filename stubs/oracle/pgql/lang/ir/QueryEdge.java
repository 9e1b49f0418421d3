/*
 * Stand-in for the PGQL parser library (not used here): an edge variable of a pattern.
 */
package oracle.pgql.lang.ir;

/**
 * An edge. For a directed edge, src and dst are the stored edge's source and destination, so
 * {@code (a)<-[e]-(b)} has src b and dst a.
 */
public class QueryEdge extends VertexPairConnection
{
  private final Direction m_direction;

  public QueryEdge(QueryVertex src, QueryVertex dst, String name, boolean anonymous,
    Direction direction)
  {
    super(src, dst, name, anonymous);
    m_direction = direction;
  }

  public Direction getDirection()
  {
    return m_direction;
  }

  /** @return false only for an undirected edge ({@link Direction#ANY}) */
  public boolean isDirected()
  {
    return m_direction != Direction.ANY;
  }

  @Override
  public VariableType getVariableType()
  {
    return VariableType.EDGE;
  }

  @Override
  public String toString()
  {
    String arrow = isDirected() ? "->" : "-";
    return m_src + "-[" + m_name + "]" + arrow + m_dst;
  }
}
