/*
 * Stand-in for the database vendor's JDBC driver (not used here): a timestamp with a time
 * zone.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.Timestamp;

public class TIMESTAMPTZ
{
  private final Timestamp m_timestamp;

  public TIMESTAMPTZ(Timestamp timestamp)
  {
    m_timestamp = timestamp;
  }

  public Timestamp timestampValue(Connection conn)
  {
    return m_timestamp;
  }
}
