/*
 * Stand-in for the in-memory analytics engine client (not available here): the base of the graph
 * configurations that the graph code is handed. It holds the graph name set on it.
 */
package oracle.pgx.config;

public abstract class AbstractPgGraphConfig
{
  private String m_szName;

  public String getName()
  {
    return m_szName;
  }

  public AbstractPgGraphConfig setName(String szName)
  {
    m_szName = szName;
    return this;
  }
}
