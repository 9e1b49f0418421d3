package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * Vertex property ids cannot be supplied by callers, but Number and String ids still pass
 * willAllowId.
 */
public class OracleVertexPropertyFeaturesBase implements Graph.Features.VertexPropertyFeatures
{
    OracleVertexPropertyFeaturesBase()
    {

    } // OracleVertexPropertyFeaturesBase()

    // -------------------------------------------------------------------------
    // determines if a vertex property can be added to the graph with an 
    // implementation-specific identifier
    public boolean supportsCustomIds()
    {
        return false;
    } // supportsCustomIds()
    // End: determines if a vertex property can be added to the graph 
    // with an implementation-specific identifier
    // -------------------------------------------------------------------------

    // -------------------------------------------------------------------------
    // determine if an identifier will be accepted as a generic identifier
    // type when using VertexProperty Graph.addVertex(Object... keyValues) 
    // where an id may be specified
    @Override
    public boolean willAllowId(final Object id)
    {
        // Only Number and String pass. A null id fails both instanceof tests and is refused,
        // unlike vertex ids, which are always allowed.
        return (id instanceof Number || id instanceof String);
    } // willAllowId(final Object id)
    // End: determine if an identifier will be accepted as a generic 
    // identifier type when using Graph.addVertex(Object... keyValues) 
    // where an id may be specified
    // -------------------------------------------------------------------------

} // class OracleVertexPropertyFeaturesBase
