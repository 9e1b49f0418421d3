/*
 * Holds one row of a PGQL query result as a list of result elements, one per projected column, and
 * serves them by 1-based position. Every accessor subtracts one from the caller's index before
 * reading the list. Position 1 is the first element, and position 0 or a position past the end
 * fails with the list's IndexOutOfBoundsException. getVertex and getEdge check the element's
 * column type before casting its contents, while getValue returns the contents of any column
 * without a check. Debug output renders the whole row through toString, and only when debug
 * logging is enabled.
 */
package oracle.pg.rdbms;

import java.util.List;

import oracle.pg.common.SimpleLog;

/**
 * Class representing a result returned from querying in the PGQL language.
 * 
 */
public class OraclePgqlResultImpl implements OraclePgqlResult {

  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultImpl.class);

  /**
   * Stored as given, without a copy, and returned as is by getResultElements, so a caller that
   * changes the list changes this row.
   */
  private List<OraclePgqlResultElement> resultElements;

  private static final String NO_EDGE_COLUMN_ERROR = "Fail converting to edge";
  private static final String NO_VERTEX_COLUMN_ERROR = "Fail converting to vertex";

  /**
   * Constructor for PGQL Result container
   * 
   * @param resultElements list of column values for a result row
   */
  OraclePgqlResultImpl(List<OraclePgqlResultElement> resultElements) {

    this.resultElements = resultElements;

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Creating Result:");
      ms_log.debug(this.toString());
    }
  }

  @Override
  public List<OraclePgqlResultElement> getResultElements() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning Result Elements:");
      ms_log.debug(this.toString());
    }
    return this.resultElements;
  }

  @Override
  public OraclePgqlColumnDescriptor.Type getColumnType(int elementIdx) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Column Type: pos=[" + elementIdx + "] ");
      ms_log.debug(this.resultElements.get(elementIdx - 1).toString());
    }
    return this.resultElements.get(elementIdx - 1).getColumnType();
  }

  @Override
  public int getValueType(int elementIdx) {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Value Type: pos=[" + elementIdx + "] ");
      ms_log.debug(this.resultElements.get(elementIdx - 1).toString());
    }
    return this.resultElements.get(elementIdx - 1).getValueType();
  }

  @Override
  public Object getValue(int elementIdx) throws OraclePropertyGraphException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Value: pos=[" + elementIdx + "] ");
      ms_log.debug(this.resultElements.get(elementIdx - 1).toString());
    }
    return this.resultElements.get(elementIdx - 1).getContents();
  }

  @Override
  public OracleVertex getVertex(int elementIdx) throws OraclePropertyGraphException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Vertex: pos=[" + elementIdx + "] ");
      ms_log.debug(this.resultElements.get(elementIdx - 1).toString());
    }
    // Only a VERTEX column may be cast; any other column type throws NO_VERTEX_COLUMN_ERROR
    // instead of letting the cast fail with a ClassCastException.
    if (this.resultElements.get(elementIdx - 1).getColumnType() != OraclePgqlColumnDescriptor.Type.VERTEX) {
      throw new OraclePropertyGraphException(NO_VERTEX_COLUMN_ERROR);
    }
    return (OracleVertex) (this.resultElements.get(elementIdx - 1).getContents());
  }

  @Override
  public OracleEdge getEdge(int elementIdx) throws OraclePropertyGraphException {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Getting Edge: pos=[" + elementIdx + "] ");
      ms_log.debug(this.resultElements.get(elementIdx - 1).toString());
    }
    // Same guard as getVertex, for EDGE columns and NO_EDGE_COLUMN_ERROR.
    if (this.resultElements.get(elementIdx - 1).getColumnType() != OraclePgqlColumnDescriptor.Type.EDGE) {
      throw new OraclePropertyGraphException(NO_EDGE_COLUMN_ERROR);
    }
    return (OracleEdge) (this.resultElements.get(elementIdx - 1).getContents());
  }

  @Override
  public String toString() {
    // Writes each element on its own line followed by a comma, between "Result Row=[" and "]"; an
    // empty row gives just the two bracket lines.
    StringBuffer sb = new StringBuffer("");
    sb.append("Result Row=[\n");
    for (OraclePgqlResultElement opre : resultElements) {
      sb.append(opre.toString()).append(",\n");
    }
    sb.append("]\n");
    return sb.toString();
  }

}
