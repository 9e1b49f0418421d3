/*
 * Stand-in for the in-memory analytics engine client (not available here): the entry to the graph
 * configuration builders; the relational one sets the values a PgRdbmsGraphConfig holds.
 */
package oracle.pgx.config;

public final class GraphConfigBuilder
{
  private GraphConfigBuilder()
  {
  }

  public static PgRdbmsGraphConfigBuilder forPropertyGraphRdbms()
  {
    return new PgRdbmsGraphConfigBuilder();
  }

  public static final class PgRdbmsGraphConfigBuilder
  {
    private final PgRdbmsGraphConfig m_config = new PgRdbmsGraphConfig();

    public PgRdbmsGraphConfigBuilder setDataSourceId(String s)
    {
      m_config.setDataSourceId(s);
      return this;
    }

    public PgRdbmsGraphConfigBuilder setName(String s)
    {
      m_config.setName(s);
      return this;
    }

    public PgRdbmsGraphConfigBuilder setMaxNumConnections(int i)
    {
      m_config.setMaxNumConnections(i);
      return this;
    }

    public PgRdbmsGraphConfig build()
    {
      return m_config;
    }
  }
}
