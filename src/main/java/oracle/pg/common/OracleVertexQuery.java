/*
 * Answers Blueprints vertex queries by reading the vertex's edges lazily and filtering them in
 * memory. On every loop, the iterable from edges() or vertices() fetches the edges for the query's
 * direction and labels and wraps them in an inner iterator. That iterator drops edges that fail
 * any has-condition and stops after the query limit. For vertex results it maps each edge to the
 * vertex at its other end. count() and vertexIds() run these loops to the end. Direction, labels,
 * limit and has-conditions are inherited query fields and are read during iteration.
 */
package oracle.pg.common;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.util.DefaultQuery;
import com.tinkerpop.blueprints.util.DefaultVertexQuery;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class OracleVertexQuery extends DefaultVertexQuery
{
    // Logging
    static SimpleLog ms_log;
    static boolean ms_bDebug;
    static
    {
        ms_log    = SimpleLog.getLog(OracleVertexQuery.class);
        // The debug flag is read once at class load, so the constructor skips the id lookup when
        // debug logging is off; later level changes do not affect that check.
        ms_bDebug = ms_log.isDebugEnabled();
    }; 
    // End: Logging

    Vertex  m_vertex = null;

    // Constructor
    public OracleVertexQuery(Vertex vertex) 
    {
        super(vertex);
        m_vertex = vertex;
        
        if (ms_bDebug)
        {
            ms_log.debug("constructor: started with vertex ", vertex.getId());
        } // if (ms_bDebug)

    } // OracleVertexQuery(Vertex vertex)

	// -------------------------------------------------------------------------
	// define what to return given edges and vertices 
	@Override
	public Iterable<Edge> edges()
	{
	    ms_log.debug("edges: executed");
	    // Each call builds a new iterable that fetches the vertex's edges on every loop.
	    return new OracleVertexQueryIterable(false);
	} // edges()

	@Override
	public Iterable<Vertex> vertices()
	{
        ms_log.debug("vertices: executed");
	    return new OracleVertexQueryIterable(true);
	} // vertices()
	// End: define what to return given edges and vertices 
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// calculate the number of edges or vertices that are returned
	@Override
	public long count()
	{
	    long count = 0L;
	    // Counts by walking edges() even for vertex queries, which gives the same number because
	    // next() maps each passing edge to exactly one vertex.
	    for (Edge edge : edges())
	    {
	        count++;
	    }
	    
	    return(count);
	} // count()

	@Override
	public Object vertexIds()
	{
	    List<Object> list = new ArrayList<Object>();
	    for(Vertex vertex : vertices())
	    {
	        // Ids come out in edge order, so a neighbour reached through several edges appears
	        // once per edge.
	        list.add(vertex.getId());
	    }
	    
	    return(list);
	} // vertexIds()
	// End: calculate the number of edges or vertices that are returned
	// -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Internal class: OracleVertexQueryIterable
    private class OracleVertexQueryIterable<T extends Element> implements Iterable<T>
    {
        private boolean forVertex;
        
        public OracleVertexQueryIterable(boolean forVertex)
        {
            this.forVertex = forVertex;
        } // OracleVertexQueryIterable()

        /**
         * Every call reads the vertex's edges again, so the result can be looped over more than
         * once.
         */
        @Override
        public Iterator<T> iterator() 
        {
            // Direction and labels are read at this point, so changes made to them after edges()
            // or vertices() returns still apply to later loops.
            Iterator<Edge> it = m_vertex.getEdges(direction, labels).iterator();
            return new OracleQueryIteratorImpl<T>(it, forVertex);
        }
    } // class OracleVertexQueryIterable
    // End: Internal class: OracleVertexQueryIterable
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Internal class: OracleQueryIteratorImpl
    private class OracleQueryIteratorImpl<T extends Element> 
    implements 
            Iterator<T>,
            Closeable
    {
        Iterator<Edge> m_iterator = null;
        /**
         * One-element look-ahead: holds an edge that passed the filters and is waiting for next();
         * null means nothing is buffered.
         */
        Edge m_nextElement = null;
        boolean m_forVertex = false;
        /**
         * Counts every edge that passed the filters, including those past the limit, so it can
         * exceed limit.
         */
        int m_iCount = 0;

        public OracleQueryIteratorImpl(Iterator<Edge> iterator, boolean forVertex)
        {
            m_iterator = iterator;
            m_iCount = 0;
            m_forVertex = forVertex;
        } // OracleQueryIteratorImpl()

        @Override
        public boolean hasNext() 
        {
            // hasNext() may load and buffer an edge, so calling it repeatedly without next() does
            // not advance the source.
            if (null != this.m_nextElement) 
            {
                return true;
            }
            else
            {
                return loadNext();
            }
        } // hasNext()

        @Override
        public T next()
        {
            // Returns the buffered edge if there is one, otherwise asks loadNext() for another and
            // tries again; when loadNext() fails, the loop ends and NoSuchElementException is
            // thrown.
            do
            {
                if (m_nextElement != null) 
                {
                    T temp                  = (T)m_nextElement;
                    m_nextElement            = null;

                    // Vertex queries turn each edge into the vertex at its other end: OUT gives
                    // the edge's IN vertex, IN gives its OUT vertex, and BOTH compares the OUT end
                    // with the query vertex. For an edge A->B, a query from A gives B and a query
                    // from B gives A; a self-loop on A gives A.
                    if (this.m_forVertex)
                    {
                        // temp is edge
                        if (direction == Direction.OUT)
                        {
                            return (T) ((Edge)temp).getVertex(Direction.IN);
                        }
                        else if (direction == Direction.IN)
                        {
                            return (T) ((Edge)temp).getVertex(Direction.OUT);
                        }
                        else if (((Edge)temp).getVertex(Direction.OUT).equals(m_vertex))
                        {
                            return (T) ((Edge)temp).getVertex(Direction.IN);
                        }
                        else
                        {
                            return (T) ((Edge)temp).getVertex(Direction.OUT);
                        }
                    } // if (this.m_forVertex)
                    else
                    {
                        return (T) ((Edge) temp);
                    }
                } // if m_nextElement != null
            } while (loadNext());

            throw new NoSuchElementException();
        } // next()

        @Override
        public void remove() 
        {
            throw new UnsupportedOperationException();
        }

        private boolean loadNext()
        {
            m_nextElement = null;

            // Check limit
            if (m_iCount > limit)
            {
                // Once an earlier call has counted past the limit, later calls stop without
                // touching the source.
                return false;
            }

            while (m_iterator.hasNext()) 
            {
                Edge element = m_iterator.next();
                // filter on the hasContainers
                boolean filter = false;

                // An edge is kept only if every has-condition accepts it; with no conditions,
                // every edge passes.
                for (DefaultQuery.HasContainer hasContainer : hasContainers) 
                {
                    if (!hasContainer.isLegal(element)) 
                    {
                        filter = true;
                        break;
                    }   
                }

                if (!filter) 
                {
                    // The count rises before the limit check. With limit 2, the first two passing
                    // edges are returned with counts 1 and 2. The third makes the count 3 and is
                    // skipped, and the loop then reads through the rest of the source without
                    // returning any edge.
                    m_iCount++;

                    // Check limit
                    if (m_iCount <= limit)
                    {
                        this.m_nextElement = element;
                        return true;
                    }
                } // if (!filter)
            } 

            return false;
        } // boolean loadNext()

        public void close() throws IOException
        {
            // Only an underlying OracleCommonIteratorBase is closed; any other iterator is left as
            // it is.
            if (m_iterator != null && (m_iterator instanceof OracleCommonIteratorBase))
            {
                ((OracleCommonIteratorBase)m_iterator).close();
            } // if (m_iterator != null)

        }
    } // Internal Class: OracleQueryIteratorImpl
    // End: Internal Class: OracleQueryIteratorImpl
    // -------------------------------------------------------------------------
     
} // class OracleVertexQuery extends DefaultVertexQuery
