/*
 * Stand-in for the in-memory analytics engine client (not available here): the configuration of
 * a graph stored in the key-value store. It holds the values set on it; the request timeout
 * defaults to 5000 ms.
 */
package oracle.pgx.config;

import java.util.ArrayList;
import java.util.List;

public class PgNosqlGraphConfig extends AbstractPgGraphConfig
{
  private String m_szStoreName;
  private final List<String> m_hosts = new ArrayList<String>();
  private long m_lRequestTimeoutMs = 5000;
  private String m_szUsername;
  private String m_szPassword;
  private String m_szTrustStoreFile;

  public String getStoreName() { return m_szStoreName; }
  public PgNosqlGraphConfig setStoreName(String s) { m_szStoreName = s; return this; }

  /** The helper hosts, as host:port. */
  public List<String> getHosts() { return m_hosts; }
  public PgNosqlGraphConfig addHost(String s) { m_hosts.add(s); return this; }

  public long getRequestTimeoutMs() { return m_lRequestTimeoutMs; }
  public PgNosqlGraphConfig setRequestTimeoutMs(long l) { m_lRequestTimeoutMs = l; return this; }

  public String getUsername() { return m_szUsername; }
  public PgNosqlGraphConfig setUsername(String s) { m_szUsername = s; return this; }

  public String getPassword() { return m_szPassword; }
  public PgNosqlGraphConfig setPassword(String s) { m_szPassword = s; return this; }

  public String getTrustStoreFile() { return m_szTrustStoreFile; }
  public PgNosqlGraphConfig setTrustStoreFile(String s) { m_szTrustStoreFile = s; return this; }
}
