/*
 * Callback that decides whether a vertex needs an operation and supplies an attribute key name and
 * value.
 */
package oracle.pg.common;

public interface VertexOpCallback
{
  public boolean needOp(OracleVertexBase v);
  
  public String getAttributeKeyName(OracleVertexBase v);
  
  public Object getAttributeKeyValue(OracleVertexBase v);
}
