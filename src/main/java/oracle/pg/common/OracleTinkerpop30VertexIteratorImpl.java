/*
 * Wraps a Blueprints vertex iterator and hands its elements out as TinkerPop 3 vertices by casting
 * each one to OracleVertexBase, which implements both interfaces. The closed flag and the wrapped
 * iterator work together: once close() runs, hasNext() returns false and next() throws. next()
 * closes the source itself when it runs out, and remove() always refuses.
 */
package oracle.pg.common;

import java.io.Closeable;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

import org.apache.tinkerpop.gremlin.structure.Vertex;

public class OracleTinkerpop30VertexIteratorImpl 
implements 
        java.util.Iterator<Vertex>,
        MesgConsts
{
    // Member variables
    private Iterator<com.tinkerpop.blueprints.Vertex> m_iterator = null;
    private boolean m_bClosed = false;

    // Constructor
    public OracleTinkerpop30VertexIteratorImpl(Iterator<com.tinkerpop.blueprints.Vertex> iter)
    {
        m_iterator = iter;
        m_bClosed = false;
    } // OracleTinkerpop30VertexIteratorImpl(Iterator<Vertex> iter)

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
    public OracleVertexBase next()
    {
        if (!hasNext())
        {
            // Closing before the throw releases the underlying source when a caller reads past the
            // end.
            close();
            throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
        }

        // Each element must be an OracleVertexBase; any other vertex type raises
        // ClassCastException here.
        return( (OracleVertexBase)m_iterator.next() );
    } // next()

    @Override
    public void remove()
    {
        Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
        throw new UnsupportedOperationException(msg.toString ());
    } // remove()
    // End: Iterator interface functions
    // -------------------------------------------------------------------------

} // class OracleTinkerpop30VertexIteratorImpl
