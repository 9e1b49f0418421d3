/*
 * Bundles the TinkerPop 3 graph, edge and vertex feature objects behind Graph.Features. The
 * constructor builds all three and the accessors return them unchanged. toString() formats the set
 * through TinkerPop's StringFactory.
 */
package oracle.pg.common;

import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

public class OraclePropertyGraphTinker3FeaturesBase implements Graph.Features
{
    // Member variables
    final private OracleGraphFeaturesBase   graphFeatures;
    final private OracleEdgeFeaturesBase    edgeFeatures;
    final private OracleVertexFeaturesBase  vertexFeatures;

    // Constructor
    public OraclePropertyGraphTinker3FeaturesBase()
    {
        this.graphFeatures = new OracleGraphFeaturesBase();
        this.edgeFeatures = new OracleEdgeFeaturesBase();
        this.vertexFeatures = new OracleVertexFeaturesBase();
    } // OraclePropertyGraphTinker3FeaturesBase()

    // Implement interface Features
    public Graph.Features.GraphFeatures graph() 
    {
        return graphFeatures;
    }

    public Graph.Features.EdgeFeatures edge() 
    {
        return edgeFeatures;
    }

    public Graph.Features.VertexFeatures vertex() 
    {
        return vertexFeatures;
    }

    public String toString() 
    {
        return StringFactory.featureString(this);
    }

    public static OraclePropertyGraphTinker3FeaturesBase getInstance()
    {
        // Each call allocates a new object with three fresh feature objects, so two calls never
        // return the same instance.
        return(new OraclePropertyGraphTinker3FeaturesBase());   
    } // getInstance();

} // class OraclePropertyGraphTinker3FeaturesBase
