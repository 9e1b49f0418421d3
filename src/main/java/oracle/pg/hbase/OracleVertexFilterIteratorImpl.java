package oracle.pg.hbase;

import com.tinkerpop.blueprints.Vertex;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.VertexFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Wraps a vertex iterator and skips vertices the callback rejects. m_lastVertex holds the
 * look-ahead vertex, and m_bUsed tells whether it has been handed out.
 */
public class OracleVertexFilterIteratorImpl implements Iterator<Vertex>, MesgConsts
{
    private OracleVertexIteratorImpl m_vIter     = null;

    private VertexFilterCallback m_vfc          = null;
    private boolean              m_bClosed      = false;
    private OracleVertex         m_lastVertex   = null;
    private boolean              m_bUsed        = false;

    OracleVertexFilterIteratorImpl(OracleVertexIteratorImpl iter, VertexFilterCallback vfc)
    {
        this.m_vIter = iter;
        this.m_vfc = vfc;
        this.m_bClosed = false;
        this.m_bUsed = false;
    }

    public void close()
    {
        // Close can be called more than once; only the first call closes the inner iterator.
        if (this.m_bClosed == true)
            return;

        if (this.m_vIter != null)
            this.m_vIter.close();

        this.m_vIter = null;
        this.m_bClosed = true;
    }

    /**
     * Check if there is a next vertex in the iterator.
     * 
     * @return true if there are more vertices; otherwise, return false.
     */
    @Override
    public boolean hasNext()
    {
        if (this.m_bClosed)
            return false;

        // An unconsumed look-ahead vertex answers true without moving the inner iterator.
        if (this.m_bUsed == false && this.m_lastVertex != null)
            return true;
        
        if (this.m_vIter != null && this.m_vIter.hasNext())
        {
            moveCursor();
            return this.m_lastVertex != null;
        }

        // Running out closes the inner iterator, so later calls return false at once.
        close();
        return false;
    }
    
    /**
     * Move the cursor so that hasNexts can use whether m_lastvertex is null or not
     * as the end marker. Before moving to the next position, it runs callback to evaluate whether or 
     * not the vertex is interested. 
     * 
     */
    protected void moveCursor()
    {   
        m_lastVertex = null;
        m_bUsed = true;
        
        // When every remaining vertex is rejected, the loop ends with m_lastVertex null and
        // m_bUsed true, which ends iteration.
        if (m_vIter != null && m_vIter.hasNext())
        {
            while(m_vIter.hasNext())
            {
                OracleVertex ov = m_vIter.next();  
                // A null callback keeps every vertex.
                if (m_vfc != null)
                {
                    if (m_vfc.keepVertex(ov))
                    {
                        this.m_lastVertex = ov;
                        m_bUsed = false;
                        return;
                    }
                    else
                        continue;
                }
                this.m_lastVertex = ov;
                m_bUsed = false;
                return;
            }
            
            //finish - no more vertices to evaluate
        }
        else
          close();
    }

    /**
     * Return the next vertex in the iterator.
     * 
     * @return the next item
     */
    @Override
    public OracleVertex next()
    {
        try 
        {
            // hasNext() may not have been called before next(),
            // so check for a pending vertex first
            if (hasNext() == false)
                throw new NoSuchElementException("no element in this iterator to be consumed");
                
            // Taken before the finally block moves the cursor to the next accepted vertex.
            OracleVertex v = this.m_lastVertex;
            this.m_lastVertex = null;
            this.m_bUsed = true;
            
           return v;
           
        } finally {
          moveCursor();
        }
    }
    
    @Override
    public void remove()
    {
        Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
        throw new UnsupportedOperationException(msg.toString());
    }
}
