package oracle.pg.rdbms;

import java.util.List;

/**
 * One row of a PGQL query result, addressed by column position.
 */
public interface OraclePgqlResult {

  /**
   * Returns the query result as a collection of result elements.
   * 
   * @return the query result as a collection of result elements
   */
  List<OraclePgqlResultElement> getResultElements();

  /**
   * Returns the type of column given then position in the result set.
   * 
   */
  OraclePgqlColumnDescriptor.Type getColumnType(int index);
  
  /**
   * Returns the type (based on the oracle.pg.common.PgSqlTypes) of column given then position in the result set.
   * 
   */
  int getValueType(int index);
  
  /**
   * Assuming the column is one of the types listed below, this method returns the "basic" Java object associated with that type.
   * (For a vertex type (OracleVertex) and an edge type (OracleEdge), this method will return the vertex id and edge id values respectively.)
   * If the column specified is of an unsupported type, a RuntimeException will be thrown.
   * Supported Types:
   * STRING
   * NUMBER
   * BOOLEAN
   * VERTEX (returns id value)
   * EDGE (returns id value)
   *
   * @throws OraclePropertyGraphException 
   */
  Object getValue(int index) throws OraclePropertyGraphException;

  /**
   * @Deprecated use getValue(int index)
   * Returns the OracleVertex in column given the position index. The vertex returned supports the normal API of 
   * OracleVertex. If the column specified does not contain a vertex a RuntimeException will be thrown.
   * @throws OraclePropertyGraphException 
   */
  @Deprecated
  OracleVertex getVertex(int index) throws OraclePropertyGraphException;

  /**
   * If the column specified contains an edge, this method will return an OracleEdge object for that column. The OracleEdge
   * returned will not have a binding for its values, so the getValue or getProperty methods will return null.
   * If the column specified does not contain an edge a RuntimeException will be thrown.
   * @throws OraclePropertyGraphException 
   */
  @Deprecated
  OracleEdge getEdge(int index) throws OraclePropertyGraphException;
}
