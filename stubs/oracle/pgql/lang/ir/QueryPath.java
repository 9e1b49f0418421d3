/*
 * Stand-in for the PGQL parser library (not used here): a path variable of a pattern, a repeated
 * one-hop segment between a source and a destination vertex.
 */
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;

/**
 * A path. The segment has its own local vertex names: {@code getVertices().get(0)} is the local
 * source and the last vertex the local destination; its connections and constraints describe
 * one hop. A maximum of 0 or less means unbounded.
 */
public class QueryPath extends VertexPairConnection
{
  private final List<QueryVertex> m_vertices;
  private final List<VertexPairConnection> m_connections;
  private final List<QueryExpression> m_constraints;
  private final long m_minHops;
  private final long m_maxHops;
  private final PathFindingGoal m_goal;

  public QueryPath(QueryVertex src, QueryVertex dst, String name, boolean anonymous,
    List<QueryVertex> vertices, List<VertexPairConnection> connections,
    List<QueryExpression> constraints, long minHops, long maxHops, PathFindingGoal goal)
  {
    super(src, dst, name, anonymous);
    m_vertices = new ArrayList<QueryVertex>(vertices);
    m_connections = new ArrayList<VertexPairConnection>(connections);
    m_constraints = new ArrayList<QueryExpression>(constraints);
    m_minHops = minHops;
    m_maxHops = maxHops;
    m_goal = goal;
  }

  public List<QueryVertex> getVertices()
  {
    return m_vertices;
  }

  public List<VertexPairConnection> getConnections()
  {
    return m_connections;
  }

  public List<QueryExpression> getConstraints()
  {
    return m_constraints;
  }

  public long getMinHops()
  {
    return m_minHops;
  }

  public long getMaxHops()
  {
    return m_maxHops;
  }

  public PathFindingGoal getPathFindingGoal()
  {
    return m_goal;
  }

  @Override
  public VariableType getVariableType()
  {
    return VariableType.PATH;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(m_src).append("-/").append(m_name).append(" ").append(m_goal)
      .append(" {").append(m_minHops).append(",")
      .append(m_maxHops <= 0 ? "" : Long.toString(m_maxHops)).append("} segment ")
      .append(m_connections).append(" where ").append(m_constraints).append("/->").append(m_dst);
    return sb.toString();
  }
}
