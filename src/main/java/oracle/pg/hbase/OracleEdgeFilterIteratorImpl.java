package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Implementation of a filtered edge iterator
 */
public class OracleEdgeFilterIteratorImpl 
          implements Iterator<Edge>, MesgConsts
{
  private OracleEdgeIteratorImpl m_eIter = null;
  private EdgeFilterCallback m_efc = null;
  private boolean m_bClosed = false;
  private OracleEdge m_lastEdge = null;
  private boolean m_bUsed = false;

  /**
   * constructor with an edge iterator implementation then a filter
   * @param iter
   * @param efc
   */
  OracleEdgeFilterIteratorImpl( OracleEdgeIteratorImpl iter, EdgeFilterCallback efc )
  {
    m_eIter = iter;
    m_efc = efc;
    m_bClosed = false;
    m_bUsed = false;
  }

  /**
   * implement the close operator
   */
  public void close()
  {
    if( m_bClosed )
    {
      return;
    }

    if( m_eIter != null )
      m_eIter.close();

    m_eIter = null;
    m_bClosed = false;
  }

  /**
   * check the existence of a next edge
   */
  @Override
  public boolean hasNext() 
  {
    if( m_bClosed )
      return false;

    // An edge found by a previous lookahead and not yet returned is reported without moving the
    // cursor.
    if( m_bUsed == false && 
        m_lastEdge != null )
    {
      return true;
    }

    if( m_eIter != null &&
        m_eIter.hasNext() )
    {
      moveCursor();
      // The underlying iterator may have had more edges while none passed the filter, so the
      // result can still be false.
      return m_lastEdge != null;
    }
    else
    {
      close();
      return false;
    }
  }
  
  /**
   * move the cursor of the current iterator
   */
  protected void moveCursor()
  {
    // Cleared first so that, when no edge passes the filter, m_lastEdge stays null and m_bUsed
    // stays true.
    m_lastEdge = null;
    m_bUsed = true;

    if( m_eIter != null && 
        m_eIter.hasNext() )
    {
      while( m_eIter.hasNext() )
      {
        OracleEdge v = m_eIter.next();
        // A null filter keeps every edge.
        if( m_efc == null || 
            m_efc.keepEdge( v ) )
        {
          m_lastEdge = v;
          m_bUsed = false;
          break;
        }
      }
    }
    else
    {
      close();
    }
  }
  
  /**
   * Implement the next method
   */
  @Override
  public OracleEdge next() 
  {
    try
    {
      if( this.hasNext() == false )
      {
        // there is no more edge in the iterator.
        throw new NoSuchElementException("no element in this iterator to be consumed");
      }
      else 
      {
        // hasNext has already placed the next matching edge in m_lastEdge.
        OracleEdge e = m_lastEdge;
        m_lastEdge = null;
        m_bUsed = true;
        return e;
      }
    }
    finally
    {
      // Runs even when NoSuchElementException is thrown, prefetching the next match so hasNext can
      // answer from m_lastEdge.
      moveCursor();
    }
    
  }

  /**
   * Implement the remove method. Currently it is not supported.
   */
  @Override
  public void remove() 
  {
    Message msg = 
      new Message( "ERR_NO_OP_SUPPORTED", "remove" );
    throw new UnsupportedOperationException( msg.toString() );
  }

}
