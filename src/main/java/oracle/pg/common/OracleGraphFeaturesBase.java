package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Describes the graph features supported by the Oracle Graph implementation: no graph computer,
 * no transactions and no graph variables, as compute(), tx() and variables() throw.
 */
public class OracleGraphFeaturesBase implements Graph.Features.GraphFeatures
{

  /**
   * Package-private: only classes in oracle.pg.common can create it.
   */
  OracleGraphFeaturesBase()
  {
  }

  @Override
  public boolean supportsComputer()
  {
    return false;
  }

  @Override
  public boolean supportsTransactions()
  {
    return false;
  }

  @Override
  public boolean supportsThreadedTransactions()
  {
    return false;
  }

  @Override
  public Graph.Features.VariableFeatures variables()
  {
    // A new object on each call; its other methods keep the interface's defaults.
    return new Graph.Features.VariableFeatures()
    {
      @Override
      public boolean supportsVariables()
      {
        return false;
      }
    };
  }

}
