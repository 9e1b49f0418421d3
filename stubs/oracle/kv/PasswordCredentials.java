/*
 * Stand-in for the key-value store client library (not used here): user name and password.
 */
package oracle.kv;

public class PasswordCredentials implements LoginCredentials
{
  private final String m_szUsername;
  private final char[] m_caPassword;

  public PasswordCredentials(String szUsername, char[] caPassword)
  {
    m_szUsername = szUsername;
    m_caPassword = caPassword;
  }

  public String getUsername()
  {
    return m_szUsername;
  }
}
