/*
 * Stand-in for the key-value store client library (not used here): credentials.
 */
package oracle.kv;

public interface LoginCredentials
{
  String getUsername();
}
