package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Describes the edge features supported by the Oracle Graph implementation
 */
public class OracleEdgeFeaturesBase implements Graph.Features.EdgeFeatures
{

  OracleEdgeFeaturesBase()
  {
  }

  @Override
  public boolean supportsCustomIds()
  {
    return true;
  }

  @Override
  public boolean willAllowId(Object id)
  {
    // Only numeric or String ids are accepted. Null and every other type are rejected.
    return id instanceof Number || id instanceof String;
  }

}
