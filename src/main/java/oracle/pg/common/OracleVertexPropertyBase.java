/*
 * Implements a TinkerPop 3 vertex property as a key and value bound to one owning vertex, with no
 * meta-properties of its own. graph(), label() and remove() are delegated to the owning vertex.
 * id() is computed from the key, the value and the vertex id rather than stored. Adding
 * meta-properties throws and properties() yields nothing; equals, hashCode and toString go through
 * TinkerPop's helpers.
 */
package oracle.pg.common;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class OracleVertexPropertyBase<V> implements VertexProperty<V> 
{
    // VertexProperty Interface
    protected String m_key;
    protected V m_value;
    protected OracleVertexBase m_vertex;

    // Constructor
    public OracleVertexPropertyBase(OracleVertexBase oracleVertex, String key, V value) 
    {
        m_key = key;
        m_value = value;
        m_vertex = oracleVertex;
    }

    // -------------------------------------------------------------------------
    // Begin: VertexProperty Interface
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // The property counts as present when it holds a non-null value.
    public boolean isPresent() 
    {
        return null != m_value;
    } // isPresent()
    // ------------------------------------------------------------------------- 
    
    // -------------------------------------------------------------------------
    public String key() 
    {
        return m_key;
    }

    public void remove() 
    {
        // Removal works by key on the owning vertex, and this object's fields stay as they were.
        m_vertex.removeProperty(m_key);
    }

    public V value() 
    throws NoSuchElementException 
    {
        return m_value;
    }

    public Graph graph()
    {
        return(m_vertex.graph());
    }

    public Object id() 
    {
        // Derived from key, value and owning vertex id
        return (long) (m_key.hashCode() + m_value.hashCode() + m_vertex.id().hashCode());
    }

    public String label() 
    {
        // The property reports the owning vertex's label, not one of its own.
        return m_vertex.label();
    }

    @Override
    public <V> Property<V> property(String key, V value)
    {
        throw new OraclePropertyGraphException("not supported yet");
    } // property(String key, V value)

    public Vertex element() 
    {
        return m_vertex;
    }

    public <U> Iterator<Property<U>> properties(String... propertyKeys) 
    {
        return Collections.emptyIterator();
    }
    // End: VertexProperty Interface
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Begin: default methods
    // -------------------------------------------------------------------------

    public boolean equals(final Object object) 
    {
        return ElementHelper.areEqual(this, object);
    } 

    public int hashCode()
    {
        // The cast picks ElementHelper's Element overload, so the hash comes from id() as it does
        // for other elements.
        return ElementHelper.hashCode((Element) this);
    }

    public String toString() 
    {
        return StringFactory.propertyString(this);
    }

    // End: default methods
    // -------------------------------------------------------------------------
} // class OracleVertexPropertyBase<V>
