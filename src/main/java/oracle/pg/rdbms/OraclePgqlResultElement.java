package oracle.pg.rdbms;

/**
 * A single column value from one result row, together with its name and types.
 */
public interface OraclePgqlResultElement {

  
  /**
   * Returns the contents of this result element as a Java object. The Java object will be of the underlying RDBMS type, OracleVertex, or OracleEdge. The contents
   * returned are determined by the column type of the result element. A String, Number, or Boolean will return the RDBMS type of that object. An Edge returns an
   * OracleEdge object. A Vertex returns an OracleVertex object.
   * 
   * @throws OraclePropertyGraphException 
   */
  Object getContents() throws OraclePropertyGraphException;
  
  /**
   * Returns the type value of the result element. This is used mainly by getContents() and for debugging.
   * 
   */
  OraclePgqlColumnDescriptor.Type getColumnType();

  /**
   * Returns the type (based on the oracle.pg.common.PgSqlTypes) of column given then position in the result set.
   * 
   */
  int getValueType();
  
  /**
   * Returns the name of the result element.
   * 
   */
  String getColumnName();

  
}
