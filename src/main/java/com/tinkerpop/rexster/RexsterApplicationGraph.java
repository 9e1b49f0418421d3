package com.tinkerpop.rexster;

import com.tinkerpop.blueprints.Graph;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * One pooled instance of a named graph: callers take it from its pool and hand it back with
 * returnToPool. Takes the place of Rexster's class of this name, whose graph is a plain Graph
 * and which belongs to no pool.
 */
public class RexsterApplicationGraph
{
  private static final SimpleLog ms_log = SimpleLog.getLog(RexsterApplicationGraph.class);

  private final String m_szGraphName;
  private final OraclePropertyGraphBase m_graph;
  /**
   * The bounded queue this instance belongs to; returnToPool puts it back there.
   */
  private final LinkedBlockingQueue<RexsterApplicationGraph> m_pool;

  public RexsterApplicationGraph(String szGraphName, OraclePropertyGraphBase graph,
                                 LinkedBlockingQueue<RexsterApplicationGraph> pool)
  {
    m_szGraphName = szGraphName;
    m_graph = graph;
    m_pool = pool;
  }

  public String getGraphName()
  {
    return m_szGraphName;
  }

  public OraclePropertyGraphBase getGraph()
  {
    return m_graph;
  }

  /** The graph is never wrapped here, so this is the graph itself. */
  public Graph getUnwrappedGraph()
  {
    return m_graph;
  }

  /** This server runs no Rexster extensions; the allowed ones are only logged. */
  public void loadAllowableExtensions(List allowables)
  {
    ms_log.debug("allowed extensions of " + m_szGraphName + ": ", allowables);
  }

  /** This server runs no Rexster extensions; their configurations are only logged. */
  public void loadExtensionsConfigurations(List<HierarchicalConfiguration> configurations)
  {
    ms_log.debug("extension configurations of " + m_szGraphName + ": ", configurations.size());
  }

  public void returnToPool()
  {
    // offer never blocks: if the pool is already full, this instance is not added and the call
    // returns without error.
    m_pool.offer(this);
  }
}
