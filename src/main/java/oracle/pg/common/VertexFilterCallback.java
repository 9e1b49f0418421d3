/*
 * Callback that decides, vertex by vertex, whether to keep it.
 */
package oracle.pg.common;

public interface VertexFilterCallback
{
  public boolean keepVertex(OracleVertexBase v);
}
