/*
 * Stand-in for the in-memory analytics engine client (not available here): the configuration of
 * a graph stored in the relational database, reached through a data source or a JDBC URL. It
 * holds the values set on it.
 */
package oracle.pgx.config;

public class PgRdbmsGraphConfig extends AbstractPgGraphConfig
{
  private String m_szDataSourceId;
  private String m_szJdbcUrl;
  private String m_szUsername;
  private String m_szPassword;
  private String m_szOwner;
  private String m_szSecurityPolicy;
  private String m_szLabel;
  private String m_szRowLabel;
  private String m_szOptions;
  private int m_iMaxNumConnections;

  public String getDataSourceId() { return m_szDataSourceId; }
  public PgRdbmsGraphConfig setDataSourceId(String s) { m_szDataSourceId = s; return this; }

  public String getJdbcUrl() { return m_szJdbcUrl; }
  public PgRdbmsGraphConfig setJdbcUrl(String s) { m_szJdbcUrl = s; return this; }

  public String getUsername() { return m_szUsername; }
  public PgRdbmsGraphConfig setUsername(String s) { m_szUsername = s; return this; }

  public String getPassword() { return m_szPassword; }
  public PgRdbmsGraphConfig setPassword(String s) { m_szPassword = s; return this; }

  public String getOwner() { return m_szOwner; }
  public PgRdbmsGraphConfig setOwner(String s) { m_szOwner = s; return this; }

  public String getSecurityPolicy() { return m_szSecurityPolicy; }
  public PgRdbmsGraphConfig setSecurityPolicy(String s) { m_szSecurityPolicy = s; return this; }

  public String getLabel() { return m_szLabel; }
  public PgRdbmsGraphConfig setLabel(String s) { m_szLabel = s; return this; }

  public String getRowLabel() { return m_szRowLabel; }
  public PgRdbmsGraphConfig setRowLabel(String s) { m_szRowLabel = s; return this; }

  public String getOptions() { return m_szOptions; }
  public PgRdbmsGraphConfig setOptions(String s) { m_szOptions = s; return this; }

  public int getMaxNumConnections() { return m_iMaxNumConnections; }
  public PgRdbmsGraphConfig setMaxNumConnections(int i) { m_iMaxNumConnections = i; return this; }
}
