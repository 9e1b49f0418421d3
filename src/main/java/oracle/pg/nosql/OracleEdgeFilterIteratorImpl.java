package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Filters edges from the underlying iterator with the callback, reading one kept edge ahead. It
 * closes itself when the source runs out.
 */
public class OracleEdgeFilterIteratorImpl implements Iterator<Edge>, MesgConsts
{
  private OracleEdgeIteratorImpl m_eIter = null;
  private EdgeFilterCallback     m_efc = null; // NULL -> Keep all
  private boolean            m_bClosed = false;
  private OracleEdge       m_lastEdge = null;
  private boolean              m_bUsed = false;

  // The EdgeFilterCallback may be null, which is signaling to keep all edges
  OracleEdgeFilterIteratorImpl(OracleEdgeIteratorImpl iter, EdgeFilterCallback efc)
  {
    m_eIter = iter;
    m_efc = efc;
    m_bClosed = false;
    m_bUsed = false;
  }

  public void close()
  {
    if (m_bClosed)
      return;
    if (m_eIter != null)
    {
      m_eIter.close();
      m_eIter = null;
    }
    m_bClosed = true;
  }

  public boolean hasNext()
  {
    // after calling close, should return forever false
    if (m_bClosed)
      return false;
    // A prefetched edge that has not yet been handed out is still pending.
    if (!m_bUsed && m_lastEdge != null)
      return true;
    if (m_eIter != null && m_eIter.hasNext())
    {
      moveCursor();
      // The source may hold only rejected edges, so the scan may find nothing.
      if (m_lastEdge != null)
        return true;
    }
    // automatically closes when this iterator comes to an end
    close();
    return false;
  }

  /**
   * Advances to the next edge the filter keeps, and sets m_bUsed to false only when one is found.
   */
  protected void moveCursor()
  {
    m_lastEdge = null;
    m_bUsed = true;
    if (m_eIter != null && m_eIter.hasNext())
    {
      OracleEdge v;
      for (;m_eIter.hasNext();)
      {
        v = m_eIter.next();
        if (m_efc == null || m_efc.keepEdge(v))
        {
          m_lastEdge = v;
          m_bUsed = false;
          break;
        }
      }
    }
    else
    {
      // automatically closes when this iterator comes to an end
      close();
    }
  }

  /**
   * Returns null rather than throwing when nothing is left. The finally block prefetches the next
   * match, so the filter runs ahead of the caller by one edge.
   */
  public OracleEdge next()
  {
    try
    {
      if (!hasNext())
        return null;
      OracleEdge e = m_lastEdge;
      m_lastEdge = null;
      m_bUsed = true;
      return e;
    }
    finally
    {
      moveCursor();
    }
  }

  protected void setSkipStoreToCache(boolean bSkipStoreToCache)
  {
    // Throws NullPointerException once the iterator has been closed, since close sets m_eIter to
    // null.
    m_eIter.setSkipStoreToCache(bSkipStoreToCache);
  }

  public void remove()
  {
    Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
    throw new UnsupportedOperationException(msg.toString());
  }
}
