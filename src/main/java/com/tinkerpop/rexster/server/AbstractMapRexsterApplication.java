package com.tinkerpop.rexster.server;

import com.tinkerpop.rexster.RexsterApplicationGraph;

import java.util.Collections;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphBase;

/**
 * The application's start time, the graph getter over getApplicationGraph and, for an
 * application that serves no graphs, the rest. Takes the place of Rexster's class of this name,
 * whose graphs are plain Graphs kept in a map.
 */
public abstract class AbstractMapRexsterApplication implements RexsterApplication
{
  /**
   * Taken when the application is constructed; getTimeAlive counts from here.
   */
  protected final long m_lStartTime = System.currentTimeMillis();

  public AbstractMapRexsterApplication()
  {
  }

  /**
   * The graph of a pooled instance, which goes back to its pool at once: the caller shares it
   * with the pool's later borrowers. Null for an unknown name.
   */
  @Override
  public OraclePropertyGraphBase getGraph(String szGraphName)
  {
    RexsterApplicationGraph rag = getApplicationGraph(szGraphName);
    if (rag == null)
    {
      return null;
    }
    rag.returnToPool();
    return rag.getGraph();
  }

  @Override
  public long getStartTime()
  {
    return m_lStartTime;
  }

  /**
   * Subclasses that serve graphs override this; the default treats every name as unknown, so
   * getGraph returns null.
   */
  @Override
  public RexsterApplicationGraph getApplicationGraph(String szGraphName)
  {
    return null;
  }

  @Override
  public Set<String> getGraphNames()
  {
    return Collections.emptySet();
  }

  @Override
  public void stop()
  {
  }
}
