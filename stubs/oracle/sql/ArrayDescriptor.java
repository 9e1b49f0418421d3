/*
 * Stand-in for the database vendor's JDBC driver (not used here): the description of a
 * database array type.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private final String m_szTypeName;

  private ArrayDescriptor(String szTypeName)
  {
    m_szTypeName = szTypeName;
  }

  /**
   * No database lookup of the type here, unlike the driver.
   */
  public static ArrayDescriptor createDescriptor(String szTypeName, Connection conn)
  {
    return new ArrayDescriptor(szTypeName);
  }

  public String getName()
  {
    return m_szTypeName;
  }
}
