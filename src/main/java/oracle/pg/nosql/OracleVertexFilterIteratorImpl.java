/*
 * Wraps a vertex iterator and yields only the vertices that a filter callback keeps; a null
 * callback keeps every vertex. One matching vertex is prefetched into m_lastVertex, and m_bUsed
 * records whether it has already been handed out. Both hasNext and next drive moveCursor to refill
 * it. When the wrapped iterator runs dry, the wrapper closes itself and the wrapped iterator.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;

import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

public class OracleVertexFilterIteratorImpl implements Iterator<Vertex>, MesgConsts
{


  private OracleVertexIteratorImpl  m_vIter       = null;

  private VertexFilterCallback m_vfc        = null;

  private boolean              m_bClosed    = false;

  private OracleVertex         m_lastVertex = null;

  private boolean              m_bUsed      = false;
  
  OracleVertexFilterIteratorImpl(OracleVertexIteratorImpl iter,
      VertexFilterCallback vfc)
  {
    m_vIter = iter;
    m_vfc = vfc;
    m_bClosed = false;
    m_bUsed = false;
  }

  public void close()
  {
    if (m_bClosed)
      return;
    if (m_vIter != null)
    {
      m_vIter.close();
      m_vIter = null;
    }
    m_bClosed = true;
  }

  @Override
  public boolean hasNext()
  {
    if (m_bClosed)
      return false;

    // A prefetched vertex that has not been returned answers true without touching the wrapped
    // iterator, so repeated hasNext calls skip nothing.
    if (!m_bUsed && m_lastVertex != null)
      return true;

    if (m_vIter != null && m_vIter.hasNext())
    {
      /*
       * Prepare the next qualified vertex.
       */
      moveCursor();

      return (m_lastVertex != null);
    }
    else
    {
      /*
       * If nothing is left in this iterator, close it for caller.
       */
      close();

      return  false;
    }
  }

  protected void moveCursor()
  {
    m_lastVertex = null;

    m_bUsed = true;

    if (m_vIter != null && m_vIter.hasNext())
    {
      // Rejected vertices are consumed and dropped. If none is kept, m_lastVertex stays null and
      // m_bUsed stays true, so hasNext reports false.
      while (m_vIter.hasNext())
      {
        OracleVertex v = (OracleVertex) m_vIter.next();

        if (m_vfc == null || m_vfc.keepVertex(v))
        {
          m_lastVertex = v;

          m_bUsed = false;

          break;
        }
      }
    }
    else {
      /*
       * If nothing to move over this iterator, close it.
       */
      close();
    }
  }

  @Override
  public OracleVertex next()
  {
    try {
      // Returns null instead of throwing when nothing is left. The finally block then prefetches
      // the next match: for A (rejected), B, C, returning B loads C.
      if (!hasNext())
      {
        return null;
      }
      else
      {
        OracleVertex v = m_lastVertex;

        m_lastVertex = null;

        m_bUsed = true;

        return  v;
      }
    }
    finally {
      moveCursor();
    }
  }

  protected void setSkipStoreToCache(boolean bSkipStoreToCache)
  {
    // Forwards to the wrapped iterator, which close releases, so call this while the wrapper is
    // still open.
    m_vIter.setSkipStoreToCache(bSkipStoreToCache);
  }

  @Override
  public void remove()
  {
    Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");

    throw new UnsupportedOperationException(msg.toString());
  }
}
