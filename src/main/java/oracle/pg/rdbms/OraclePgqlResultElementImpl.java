/*
 * Holds a single named column value from a PGQL query result, together with its column type and
 * value type. getContents turns vertex and edge ids into graph objects through the property graph.
 * If the query context's edgeSetPartial flag is on, it marks the returned vertex, or both
 * endpoints of the returned edge, as partial. Any other column's contents are returned exactly as
 * stored. The other getters return the stored fields and log them when debug is on.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePgqlColumnDescriptor.Type;
import oracle.pg.rdbms.pgql.QueryContext;

public class OraclePgqlResultElementImpl implements OraclePgqlResultElement {

  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultElementImpl.class);
  private Type columnType;
  private int valueType;
  private String name;
  /**
   * For VERTEX and EDGE columns this is the id passed to opg.getVertex or opg.getEdge; for other
   * types it is the value handed back to the caller.
   */
  private Object contents;
  private final OraclePropertyGraph opg;
  private final QueryContext ctx;

  /**
   * No argument is validated here, and contents is kept as given.
   */
  OraclePgqlResultElementImpl(OraclePropertyGraph opg, QueryContext ctx, Type columnType, int valueType, String name, Object contents) {
    this.opg = opg;
    this.ctx = ctx;
    this.columnType = columnType;
    this.valueType = valueType;
    this.name = name;
    this.contents = contents;
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Creating Result Element:");
      ms_log.debug(toString());
    }
  }

  @Override
  public Object getContents() throws OraclePropertyGraphException {
    if (ms_log.isDebugEnabled()) {
      if (contents != null) {
        ms_log.debug("getContents: contents=[" + contents.toString() + "]");
      } else {
        ms_log.debug("getContents: contents=[NULL]");
      }
    }
    // Nothing is cached, so each call looks the vertex up in the graph again and returns a fresh
    // lookup result.
    if (getColumnType() == Type.VERTEX) {
      OracleVertex v = null;
      try {
        v = opg.getVertex(contents);
        // The flag is read from the context when this method is called, not when the element is
        // constructed.
        if (ctx.edgeSetPartial) {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("Calling setParital on vertex");
          }
          v.setPartial(true);
        }

        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Returning vertex=[" + v + "]");
        }
        return v;
      } catch (Exception ex) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Exception getting VERTEX: ", ex);
        }
        throw new OraclePropertyGraphException(ex);
      }
    } else if (getColumnType() == Type.EDGE) {
      OracleEdge e = null;
      try {
        e = opg.getEdge(contents);
        if (ctx.edgeSetPartial) {
          if (ms_log.isDebugEnabled()) {
            ms_log.debug("Calling setParital on start and end vertex");
          }
          // Only the edge's two endpoint vertices are marked partial; the edge object itself is
          // returned unchanged.
          e.getInVertex().setPartial(true);
          e.getOutVertex().setPartial(true);
        }
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Returning edge=[" + e + "]");
        }
        return e;
      } catch (Exception ex) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Exception getting EDGE: ", ex);
        }
        throw new OraclePropertyGraphException(ex);
      }
    }
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning value=[" + contents + "]");
    }
    // Columns that are not vertices or edges, including those with null contents, fall through to
    // this line unchanged.
    return contents;
  }

  @Override
  public Type getColumnType() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning columnType=[" + columnType + "]");
    }
    return columnType;
  }

  @Override
  public int getValueType() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning valueType=[" + valueType + "]");
    }
    return valueType;
  }

  @Override
  public String getColumnName() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning columnName=[" + name + "]");
    }
    return name;
  }

  @Override
  public String toString() {
    // The constructor logs this text when debug is on; null contents are printed as NULL instead
    // of throwing.
    String s = "Var Name=[" + name + "]\nElement Type=[" + columnType + "]\nValue Type=[" + valueType + "]\n";
    if (contents != null) {
      s += "Contents=[" + contents.toString() + "]\n";
    } else {
      s += "Contents=[NULL]\n";
    }
    return s;
  }
}
