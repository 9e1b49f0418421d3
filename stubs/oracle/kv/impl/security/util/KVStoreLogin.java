/*
 * Stand-in for the key-value store client library (not used here): reads a client security
 * file. The in-memory store has no login: the file is read for its transport only.
 */
package oracle.kv.impl.security.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.kv.PasswordCredentials;
import oracle.kv.impl.security.login.RepNodeLoginManager;

public class KVStoreLogin
{
  private final String m_szUser;
  private final String m_szSecurityFile;
  private final Properties m_props = new Properties();

  public KVStoreLogin(String szUser, String szSecurityFile)
  {
    m_szUser = szUser;
    m_szSecurityFile = szSecurityFile;
  }

  public void loadSecurityProperties() throws IOException
  {
    if (m_szSecurityFile == null)
      return;
    try (InputStream is = new FileInputStream(m_szSecurityFile))
    {
      m_props.load(is);
    }
  }

  public void prepareRegistryCSF()
  {
  }

  public boolean foundSSLTransport()
  {
    return "ssl".equalsIgnoreCase(m_props.getProperty("oracle.kv.transport"));
  }

  /** No password is kept in the file here. */
  public PasswordCredentials getLoginCredentials() throws IOException
  {
    // Always null here; the library reads the user's password from the file's password store.
    return null;
  }

  public static RepNodeLoginManager getRepNodeLoginMgr(String[] saHelperHosts, PasswordCredentials credentials,
                                                       String szStoreName)
  {
    return new RepNodeLoginManager();
  }
}
