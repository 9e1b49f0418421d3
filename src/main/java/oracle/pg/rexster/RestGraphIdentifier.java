/*
 * Pairs a graph name with the backend connection holding it; both are fixed at construction and
 * neither is checked for null.
 */
package oracle.pg.rexster;

public class RestGraphIdentifier {

    private final String                         graphName;
    private final OraclePropertyGraphBackendConnection backend;

    public RestGraphIdentifier (String graphName, OraclePropertyGraphBackendConnection backend) {
        this.graphName = graphName;
        this.backend = backend;
    }

    public String getGraphName () {
        return graphName;
    }

    public OraclePropertyGraphBackendConnection getBackend () {
        return backend;
    }
}
