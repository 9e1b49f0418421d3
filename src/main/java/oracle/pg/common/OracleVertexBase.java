/*
 * Joins the Blueprints and TinkerPop 3 vertex interfaces with OracleElementBase, so one object
 * serves both APIs, and adds label and degree operations. Its default method maps TinkerPop's
 * cardinality-aware property call onto the plain key/value property call and supports single
 * cardinality only.
 */
package oracle.pg.common;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

public interface OracleVertexBase 
extends
        Vertex,
        org.apache.tinkerpop.gremlin.structure.Vertex,
        OracleElementBase 
{
    void setLabel(String newLabel, boolean bPersist, boolean bMakeIndex);

    void setLabel(String newLabel);
    
    long getDegree (Direction dir, String... labels);

    default
    <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) 
    {
        ElementHelper.validateProperty(key, value);            
        VertexProperty<V> vertexProperty = null;
        
        // A null cardinality counts as single. Both branches set the value through property(key,
        // value), but the extra keyValues are attached as meta-properties only when the key
        // already existed on the vertex.
        if (null == cardinality || 
            VertexProperty.Cardinality.single.equals(cardinality))    // NORMAL CASE ONLY SINGLE CARDINALITY
        {
            if (null != property(key))  // property exists
            {
               vertexProperty = property(key, value);
               ElementHelper.attachProperties(vertexProperty, keyValues);
            } // if property(key) != null
            else
            {
               vertexProperty = property(key, value);
            }
        } // if  single cardinality
        else
        {
            // Set and list cardinalities throw before anything is written.
            if (VertexProperty.Cardinality.set.equals(cardinality))
            {
                throw new UnsupportedOperationException("Cardinality.set not yet supported");
            }
            else if (VertexProperty.Cardinality.list.equals(cardinality))
            {
                throw new UnsupportedOperationException("Cardinality.list not yet supported");
            }
        } // else set or list

        return vertexProperty;
   } // Vertex property() ...
} // interface OracleVertexBase
