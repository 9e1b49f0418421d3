/*
 * Stand-in for the PGQL parser library (not used here): the MATCH pattern of a query block, its
 * vertices, edges and paths, and the WHERE filters split at top-level ANDs.
 */
package oracle.pgql.lang.ir;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A graph pattern. The three sets are mutable insertion-ordered sets; the translator adds
 * outer-query vertices and edges to them for subqueries. Elements compare by identity.
 */
public class GraphPattern
{
  private final Set<QueryVertex> m_vertices;
  private final Set<VertexPairConnection> m_connections;
  private final Set<QueryExpression> m_constraints;

  /** An empty pattern, to be filled through the getters. */
  public GraphPattern()
  {
    m_vertices = new LinkedHashSet<QueryVertex>();
    m_connections = new LinkedHashSet<VertexPairConnection>();
    m_constraints = new LinkedHashSet<QueryExpression>();
  }

  /** A pattern holding copies of the given collections (in their iteration order). */
  public GraphPattern(Collection<QueryVertex> vertices,
    Collection<? extends VertexPairConnection> connections, Collection<QueryExpression> constraints)
  {
    m_vertices = new LinkedHashSet<QueryVertex>(vertices);
    m_connections = new LinkedHashSet<VertexPairConnection>(connections);
    m_constraints = new LinkedHashSet<QueryExpression>(constraints);
  }

  public Set<QueryVertex> getVertices()
  {
    return m_vertices;
  }

  public Set<VertexPairConnection> getConnections()
  {
    return m_connections;
  }

  public Set<QueryExpression> getConstraints()
  {
    return m_constraints;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("MATCH ");
    boolean first = true;
    for (VertexPairConnection c : m_connections)
    {
      sb.append(first ? "" : ", ").append(c);
      first = false;
    }
    for (QueryVertex v : m_vertices)
    {
      boolean inConnection = false;
      for (VertexPairConnection c : m_connections)
      {
        if (c.getSrc() == v || c.getDst() == v)
        {
          inConnection = true;
          break;
        }
      }
      if (!inConnection)
      {
        sb.append(first ? "" : ", ").append(v);
        first = false;
      }
    }
    if (!m_constraints.isEmpty())
    {
      sb.append("\nWHERE ");
      first = true;
      for (QueryExpression e : m_constraints)
      {
        sb.append(first ? "" : "\n  AND ").append(e);
        first = false;
      }
    }
    return sb.toString();
  }
}
