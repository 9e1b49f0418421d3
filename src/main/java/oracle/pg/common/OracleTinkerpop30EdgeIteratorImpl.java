/*
 * Wraps a Blueprints edge iterator and hands its elements out as TinkerPop 3 edges by casting each
 * one to OracleEdgeBase, which implements both interfaces. The closed flag and the wrapped
 * iterator work together: once close() runs, hasNext() returns false and next() throws. next()
 * closes the source itself when it runs out, and remove() always refuses.
 */
package oracle.pg.common;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.tinkerpop.gremlin.structure.Edge;

public class OracleTinkerpop30EdgeIteratorImpl 
implements 
        java.util.Iterator<Edge>,
        MesgConsts
{
    // Member variables
    private Iterator<com.tinkerpop.blueprints.Edge> m_iterator = null;
    private boolean m_bClosed = false;

    // Constructor
    public OracleTinkerpop30EdgeIteratorImpl(Iterator<com.tinkerpop.blueprints.Edge> iter)
    {
        m_iterator = iter;
        m_bClosed = false;
    } // OracleTinkerpop30EdgeIteratorImpl(Iterator<Edge> iter)

    // -------------------------------------------------------------------------
    // Begin: Closeable interface functions
    public void close()
    {
        if (m_bClosed) return;

        if (m_iterator != null)
        {
            // Any exception is swallowed, including the ClassCastException raised when the wrapped
            // iterator is not Closeable, so close() always goes on to reset the state below.
            try { ((Closeable)m_iterator).close(); } catch (Exception e) { }
        } // if (m_iterator != null)

        m_iterator = null;
        m_bClosed = true;
    } // close()
    // End: Closeable interface functions
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Begin: Iterator interface functions
    @Override
    public boolean hasNext()
    {
        if (m_bClosed) return false;

        if (m_iterator != null)
        {
            return(m_iterator.hasNext());
        } // if (m_iterator != null)
        
        return false;
    } // hasNext()

    Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = 
        new Message("ERR_NO_ELEM_TO_BE_CONSUMED");
    
    @Override
    public OracleEdgeBase next()
    {
        if (!hasNext())
        {
            // Closing before the throw releases the underlying source when a caller reads past the
            // end.
            close();
            throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
        }

        // Each element must be an OracleEdgeBase; any other edge type raises ClassCastException
        // here.
        return( (OracleEdgeBase)m_iterator.next() );
    } // next()

    @Override
    public void remove()
    {
        Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
        throw new UnsupportedOperationException(msg.toString ());
    } // remove()
    // End: Iterator interface functions
    // -------------------------------------------------------------------------

} // class OracleTinkerpop30EdgeIteratorImpl
