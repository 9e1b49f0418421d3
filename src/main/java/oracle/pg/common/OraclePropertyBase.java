/*
 * Holds one key/value pair attached to a graph element and exposes it through TinkerPop's Property
 * interface. The constructor sets the three fields once and the accessors read them back. remove()
 * is the only method that reaches the owning element. equals, hashCode and toString delegate to
 * TinkerPop's helper utilities.
 */
package oracle.pg.common;

import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class OraclePropertyBase<V> implements Property<V>
{
    // Property Interface
    OracleElementBase m_element;
    String  m_key;
    V       m_value;

    // Constructor
    public OraclePropertyBase(OracleElementBase e, String key, V value)
    {
        m_element = e;
        m_key     = key;
        m_value   = value;
    }

    // Property Interface
    @Override
    public OracleElementBase element()
    {
        return(m_element);
    } // element()

    // -------------------------------------------------------------------------
    // Begin: Property Interface
    public boolean isPresent()
    {
        // A null value makes the property absent, whatever the key.
        return(null != m_value);
    } // isPresent()

    public String key()
    {
        return(m_key);
    } // key()

    @Override
    public void remove()
    {
        // Removal is delegated to the owning element by key, and m_value is not cleared here, so
        // this object still reports its old value afterwards.
        m_element.removeProperty(m_key);
    } // remove()

    @Override
    public V value()
    throws NoSuchElementException
    {
        return(m_value);
    } // value()
    // End: Property Interface
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // Begin: default methods
    // -------------------------------------------------------------------------

    public String toString()
    {
        return(StringFactory.propertyString(this));
    } // toString()

    @Override
    public boolean equals(final Object object)
    {
        // Equality and hashing both go through ElementHelper, which keeps equals and hashCode
        // consistent for use in hash-based collections.
        return(ElementHelper.areEqual(this, object));
    } // equals(Object object)

    @Override
    public int hashCode()
    {
        return(ElementHelper.hashCode(this));
    } // hashCode()

    // End: default methods
    // -------------------------------------------------------------------------

} // class OraclePropertyBase
