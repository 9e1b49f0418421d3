package oracle.pg.rdbms;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Reads graph changes between system change numbers (SCNs).
 */
public interface OracleChangeTracker
{
    /*
     * Gets the current SCN of the system
     */
    Long getCurrentSCN() throws SQLException;

    /*
     * Gets the vertex changes between two SCN, including info up to and including endSCN
     */
    Iterator<VertexChange> getVertexChanges(Long startSCN, Long endSCN) throws SQLException;

    /**
     * dop sets the degree of parallelism used to read the changes.
     */
    Iterator<VertexChange> getVertexChanges(Long startSCN, Long endSCN, int dop) throws SQLException;

    /**
     * prefetch decides whether results are read ahead of iteration.
     */
    Iterator<VertexChange> getVertexChanges(Long startSCN, Long endSCN, int dop, boolean prefetch) throws SQLException;


    /*
     * Gets the edge changes between two SCN, including info up to and
     * including endSCN
     */
    Iterator<EdgeChange> getEdgeChanges(Long startSCN, Long endSCN) throws SQLException;

    Iterator<EdgeChange> getEdgeChanges(Long startSCN, Long endSCN, int dop) throws SQLException;

    Iterator<EdgeChange> getEdgeChanges(Long startSCN, Long endSCN, int dop, boolean prefetch) throws SQLException;

    boolean doesVertexExistAt(String vertexId, Long scn) throws SQLException;

    /**
     * op narrows the existence check to one kind of operation.
     */
    boolean doesVertexExistAt(String vertexId, Long scn, int op) throws SQLException;

    boolean doesEdgeExistAt(String edgeId, Long scn, int op) throws SQLException;

    boolean doesEdgeExistAt(String edgeId, Long scn) throws SQLException;

    /**
     * Starts tracking changes from the given SCN.
     */
    void enableAtSCN(Long scn) throws SQLException;

    void disable() throws SQLException;

    /**
     * Returns the ids of edges removed between the two SCNs. sPrefixUserName qualifies the objects
     * that are read.
     */
    Iterator<Long> getRemovedEdges(Long startSCN, Long endSCN, int dop, String sPrefixUserName) throws SQLException;
    
    Iterator<Long> getRemovedVertices(Long startSCN, Long endSCN, int dop, String sPrefixUserName) throws SQLException;

}
