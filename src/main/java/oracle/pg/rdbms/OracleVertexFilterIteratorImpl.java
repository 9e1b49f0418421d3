/*
 * Yields only the vertices of a wrapped vertex iterator that the callback accepts, or every vertex
 * when the callback is null. It keeps a one-vertex lookahead: m_lastVertex holds the next accepted
 * vertex and m_bUsed says whether it has already been handed out. hasNext fetches a new lookahead
 * only when the current one is used, and next returns the buffered vertex and then always
 * prefetches the following one. Reaching the end of the wrapped iterator closes it.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.messages.Message;

public class OracleVertexFilterIteratorImpl
  implements Iterator<Vertex>, oracle.pg.common.messages.MesgConsts
{

  private OracleVertexIteratorImpl  m_vIter      = null;
  private VertexFilterCallback  m_vfc       = null;
  private boolean    m_bClosed     = false;
  /**
   * Next vertex that already passed the filter, or null when nothing is buffered.
   */
  private OracleVertex    m_lastVertex  = null;
  /**
   * True when the buffered vertex has been returned or none exists, which tells hasNext to scan
   * forward again.
   */
  private boolean    m_bUsed       = false;

  OracleVertexFilterIteratorImpl(OracleVertexIteratorImpl iter, VertexFilterCallback vfc)
  {
    this.m_vIter      = iter;
    this.m_vfc        = vfc;
    this.m_bClosed    = false;
    this.m_bUsed      = false;
  }

  public void close()
  {
    // Closing is idempotent, so the wrapped iterator is closed at most once.
    if (true == this.m_bClosed)
      return;

    if (this.m_vIter != null)
      this.m_vIter.close();
    this.m_vIter   = null;
    this.m_bClosed = true;
  }

  @Override
  public boolean hasNext()
  {
    if (true == this.m_bClosed)
      return false;

    // A vertex accepted earlier has not been returned yet, so no rows are consumed.
    if (false == this.m_bUsed && this.m_lastVertex != null)
      return true;

    // either cursor was already moved or this is the first fetch
    if (this.m_vIter != null && this.m_vIter.hasNext())
    {
      moveCursor();
      // moveCursor can run off the end without a match, leaving null, so this reports false in
      // that case.
      return (this.m_lastVertex != null);
    }
    else
    {
      close();
      return false;
    }
  }

  protected void moveCursor()
  {
    // Reset first so that a scan that finds no accepted vertex leaves the state as consumed and
    // empty.
    this.m_lastVertex  = null;
    this.m_bUsed      = true;

    if (this.m_vIter != null && this.m_vIter.hasNext())
    {
      while (this.m_vIter.hasNext())
      {
        OracleVertex v = this.m_vIter.next();
        // A null callback keeps every vertex.
        if (this.m_vfc == null || this.m_vfc.keepVertex(v))
        {
          this.m_lastVertex = v;
          this.m_bUsed = false;
          return;
        }
      }
    }
    else
    {
      // The wrapped iterator is closed only when it is already empty on entry; a scan that ends
      // without a match is closed by the next hasNext call instead.
      close();
    }
  }

  Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED =
    new Message ("ERR_NO_ELEM_TO_BE_CONSUMED");

  @Override
  public OracleVertex next()
  {
    try
    {
      if (!this.hasNext())
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());

      // Take the buffered vertex and mark it consumed, so the moveCursor in finally replaces it.
      OracleVertex v   = this.m_lastVertex;
      this.m_lastVertex = null;
      this.m_bUsed      = true;

      return v;
    }
    finally
    {
      // cursor should always be moved on a "consume" operation even if an
      // exception is thrown inside the filter callback, if any
      moveCursor();
    }
  }

  @Override
  public void remove()
  {
    // Removal is never supported and always throws.
    Message msg = new Message ("ERR_NO_OP_SUPPORTED", "remove");
    throw new UnsupportedOperationException(msg.toString());
  }
}
