/*
 * Maps each enabled graph's name to a bounded queue that holds every pooled instance of that
 * graph. Each instance keeps a reference to its own queue, so returnToPool hands it back to the
 * pool it came from. The constructor builds every pool before it returns, and a graph that fails
 * at any step gets no entry.
 */
package com.tinkerpop.rexster.config;

import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.rexster.RexsterApplicationGraph;
import com.tinkerpop.rexster.server.OraclePropertyGraphRestApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * Builds the graphs of the graphs section of rexster.xml: for each enabled graph, a pool of
 * OraclePropertyGraphRestApplication.POOL_SIZE instances made by its graph-type (a
 * GraphConfiguration class). Takes the place of Rexster's class of this name, which keeps one
 * instance per graph. A graph that fails is logged and left out.
 */
public class GraphConfigurationContainer
{
  private static final SimpleLog ms_log = SimpleLog.getLog(GraphConfigurationContainer.class);

  private final Map<String, LinkedBlockingQueue<RexsterApplicationGraph>> m_graphs =
      new HashMap<String, LinkedBlockingQueue<RexsterApplicationGraph>>();

  public GraphConfigurationContainer(List<HierarchicalConfiguration> configurations)
      throws GraphConfigurationException
  {
    // A null list is rejected, while an empty list just gives an empty map.
    if (configurations == null)
    {
      throw new GraphConfigurationException("No graph configurations");
    }
    for (HierarchicalConfiguration config : configurations)
    {
      String szGraphName = config.getString("graph-name");
      // A missing graph-enabled key counts as enabled.
      if (!config.getBoolean("graph-enabled", true))
      {
        ms_log.info("Graph " + szGraphName + " - not enabled");
        continue;
      }
      try
      {
        // The capacity equals the number of instances made below, so put never blocks while the
        // pool is filled.
        LinkedBlockingQueue<RexsterApplicationGraph> pool =
            new LinkedBlockingQueue<RexsterApplicationGraph>(OraclePropertyGraphRestApplication.POOL_SIZE);
        // The graph-type class needs a no-argument constructor; a missing or wrong class ends up
        // in the catch below.
        GraphConfiguration graphConfig = (GraphConfiguration)
            Class.forName(config.getString("graph-type")).getDeclaredConstructor().newInstance();
        for (int idx = 0; idx < OraclePropertyGraphRestApplication.POOL_SIZE; idx++)
        {
          Graph graph = graphConfig.configureGraphInstance(config);
          // A graph that is not an OraclePropertyGraphBase fails this cast, and the whole graph is
          // skipped.
          RexsterApplicationGraph rag =
              new RexsterApplicationGraph(szGraphName, (OraclePropertyGraphBase) graph, pool);
          rag.loadAllowableExtensions(config.getList("extensions.allows.allow"));
          rag.loadExtensionsConfigurations(config.configurationsAt("extensions.extension"));
          pool.put(rag);
        }
        // The pool is stored only after all of its instances are built, so a failure partway
        // through leaves no partial pool.
        m_graphs.put(szGraphName, pool);
        ms_log.info("Graph " + szGraphName + " - " + config.getString("graph-type") + " loaded");
      }
      catch (Exception ex)
      {
        ms_log.warn("Could not load graph " + szGraphName + ". Please check the XML configuration.", ex);
      }
    }
  }

  /**
   * The map is returned itself, not a copy.
   */
  public Map<String, LinkedBlockingQueue<RexsterApplicationGraph>> getApplicationGraphs()
  {
    return m_graphs;
  }
}
