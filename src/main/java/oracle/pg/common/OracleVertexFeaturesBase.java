package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

/**
 * TinkerPop 3 vertex features. Ids are caller-supplied and any id object is accepted.
 */
public class OracleVertexFeaturesBase implements Graph.Features.VertexFeatures
{
    final private OracleVertexPropertyFeaturesBase vertexPropertyFeatures = 
                               new OracleVertexPropertyFeaturesBase();

    /**
     * Package-private, so only classes in this package can create it.
     */
    OracleVertexFeaturesBase()
    {

    } // OracleVertexFeaturesBase()

    public Graph.Features.VertexPropertyFeatures properties() 
    {
        return this.vertexPropertyFeatures;
    }

    // -------------------------------------------------------------------------
    // determines if a vertex can be added to the graph with an 
    // implementation-specific identifier
    public boolean supportsCustomIds()
    {
        return true;
    }
    // End: determines if a vertex can be added to the graph with an 
    // implementation-specific identifier
    // -------------------------------------------------------------------------
    
    // -------------------------------------------------------------------------
    // determine if an identifier will be accepted as a generic identifier 
    // type when using Graph.addVertex(Object... keyValues) where an id may 
    // be specified
    public boolean willAllowId(final Object id)
    {
        // There is no type check, so every id, null included, is reported as acceptable.
        return(true);
    } // willAllowId(final Object id)
    // End: determine if an identifier will be accepted as a generic 
    // identifier type when using Graph.addVertex(Object... keyValues) 
    // where an id may be specified
    // -------------------------------------------------------------------------

    public VertexProperty.Cardinality getCardinality(final String key)
    {
        // Every key reports single cardinality, which matches OracleVertexBase.property rejecting
        // set and list.
        return VertexProperty.Cardinality.single;
    } // getCardinality(final String key)

} // class OracleVertexFeaturesBase
