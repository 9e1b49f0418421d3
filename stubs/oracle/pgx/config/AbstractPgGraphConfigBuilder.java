/*
 * Stand-in for the in-memory analytics engine client (not available here): the base of the graph
 * configuration builders; it holds the vertex and edge properties added to it, in their order.
 */
package oracle.pgx.config;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.pgx.common.types.PropertyType;

public abstract class AbstractPgGraphConfigBuilder
{
  protected final Map<String, PropertyType> m_vertexProps = new LinkedHashMap<String, PropertyType>();
  protected final Map<String, PropertyType> m_edgeProps = new LinkedHashMap<String, PropertyType>();

  public AbstractPgGraphConfigBuilder addVertexProperty(String name, PropertyType type)
  {
    m_vertexProps.put(name, type);
    return this;
  }

  public AbstractPgGraphConfigBuilder addEdgeProperty(String name, PropertyType type)
  {
    m_edgeProps.put(name, type);
    return this;
  }
}
