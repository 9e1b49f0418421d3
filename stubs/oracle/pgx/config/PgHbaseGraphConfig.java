/*
 * Stand-in for the in-memory analytics engine client (not available here): the configuration of
 * a graph stored in HBase. It holds the values set on it; the defaults are ZooKeeper port 2181,
 * SNAPPY compression (as the graph's own default) and one split per region.
 */
package oracle.pgx.config;

import java.util.HashMap;
import java.util.Map;

public class PgHbaseGraphConfig extends AbstractPgGraphConfig
{
  private final Map<String, Object> m_attributes = new HashMap<String, Object>();
  private String m_szZkQuorum;
  private int m_iZkClientPort = 2181;
  private int m_iZkSessionTimeout = 60000;
  private String m_szCompression = "SNAPPY";
  private int m_iSplitsPerRegion = 1;
  private String m_szDataBlockEncoding;
  private String m_szHbaseSecAuth;
  private String m_szHadoopSecAuth;
  private String m_szHmKerberosPrincipal;
  private String m_szRsKerberosPrincipal;
  private String m_szUserPrincipal;
  private String m_szKeytab;

  /** Further settings by name, such as "hbase.table.max.rowsize". */
  public Map<String, Object> getAttributes() { return m_attributes; }

  public String getZkQuorum() { return m_szZkQuorum; }
  public PgHbaseGraphConfig setZkQuorum(String s) { m_szZkQuorum = s; return this; }

  public int getZkClientPort() { return m_iZkClientPort; }
  public PgHbaseGraphConfig setZkClientPort(int i) { m_iZkClientPort = i; return this; }

  public int getZkSessionTimeout() { return m_iZkSessionTimeout; }
  public PgHbaseGraphConfig setZkSessionTimeout(int i) { m_iZkSessionTimeout = i; return this; }

  public String getCompression() { return m_szCompression; }
  public PgHbaseGraphConfig setCompression(String s) { m_szCompression = s; return this; }

  public int getSplitsPerRegion() { return m_iSplitsPerRegion; }
  public PgHbaseGraphConfig setSplitsPerRegion(int i) { m_iSplitsPerRegion = i; return this; }

  public String getDataBlockEncoding() { return m_szDataBlockEncoding; }
  public PgHbaseGraphConfig setDataBlockEncoding(String s) { m_szDataBlockEncoding = s; return this; }

  public String getHbaseSecAuth() { return m_szHbaseSecAuth; }
  public PgHbaseGraphConfig setHbaseSecAuth(String s) { m_szHbaseSecAuth = s; return this; }

  public String getHadoopSecAuth() { return m_szHadoopSecAuth; }
  public PgHbaseGraphConfig setHadoopSecAuth(String s) { m_szHadoopSecAuth = s; return this; }

  public String getHmKerberosPrincipal() { return m_szHmKerberosPrincipal; }
  public PgHbaseGraphConfig setHmKerberosPrincipal(String s) { m_szHmKerberosPrincipal = s; return this; }

  public String getRsKerberosPrincipal() { return m_szRsKerberosPrincipal; }
  public PgHbaseGraphConfig setRsKerberosPrincipal(String s) { m_szRsKerberosPrincipal = s; return this; }

  public String getUserPrincipal() { return m_szUserPrincipal; }
  public PgHbaseGraphConfig setUserPrincipal(String s) { m_szUserPrincipal = s; return this; }

  public String getKeytab() { return m_szKeytab; }
  public PgHbaseGraphConfig setKeytab(String s) { m_szKeytab = s; return this; }
}
