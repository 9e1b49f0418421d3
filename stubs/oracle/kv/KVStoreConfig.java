/*
 * Stand-in for the key-value store client library (not used here): the configuration
 * naming a store and its helper hosts.
 */
package oracle.kv;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class KVStoreConfig implements Cloneable
{
  private final String m_szStoreName;
  private final String[] m_saHelperHosts;
  /**
   * The security properties and the request timeout are only stored: nothing here reads them,
   * while the library applies them to its requests.
   */
  private Properties m_secProperties;
  private long m_lRequestTimeoutMs = 5000;

  public KVStoreConfig(String szStoreName, String... saHelperHosts)
  {
    m_szStoreName = szStoreName;
    m_saHelperHosts = saHelperHosts;
  }

  public String getStoreName()
  {
    return m_szStoreName;
  }

  public String[] getHelperHosts()
  {
    return m_saHelperHosts.clone();
  }

  public KVStoreConfig setSecurityProperties(Properties secProperties)
  {
    m_secProperties = secProperties;
    return this;
  }

  public KVStoreConfig setRequestTimeout(long lTimeout, TimeUnit unit)
  {
    m_lRequestTimeoutMs = unit.toMillis(lTimeout);
    return this;
  }

  @Override
  public KVStoreConfig clone()
  {
    try
    {
      return (KVStoreConfig) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
