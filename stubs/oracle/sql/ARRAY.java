/*
 * Stand-in for the database vendor's JDBC driver (not used here): an array value of a
 * database array type, over a Java array.
 */
package oracle.sql;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY implements Array
{
  private final ArrayDescriptor m_descriptor;
  private final Object[] m_elements;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
  {
    m_descriptor = descriptor;
    m_elements = (Object[]) elements;
  }

  public String getBaseTypeName() { return m_descriptor.getName(); }
  /**
   * Fixed at VARCHAR in this stub; the driver reports the element type of the array type.
   */
  public int getBaseType() { return Types.VARCHAR; }
  public Object getArray() { return m_elements.clone(); }
  public Object getArray(Map<String, Class<?>> map) { return getArray(); }

  public Object getArray(long lIndex, int iCount)
  {
    Object[] part = new Object[iCount];
    System.arraycopy(m_elements, (int) lIndex - 1, part, 0, iCount);
    return part;
  }

  public Object getArray(long lIndex, int iCount, Map<String, Class<?>> map)
  {
    return getArray(lIndex, iCount);
  }

  /**
   * Throws here; the driver's ARRAY gives the elements as rows.
   */
  public ResultSet getResultSet() throws SQLException { throw new SQLFeatureNotSupportedException("getResultSet"); }
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
  public ResultSet getResultSet(long lIndex, int iCount) throws SQLException { return getResultSet(); }
  public ResultSet getResultSet(long lIndex, int iCount, Map<String, Class<?>> map) throws SQLException { return getResultSet(); }
  public void free() { }
}
