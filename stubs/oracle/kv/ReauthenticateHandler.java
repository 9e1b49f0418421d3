/*
 * Stand-in for the key-value store client library (not used here): renews a login; the code
 * passes none.
 */
package oracle.kv;

public interface ReauthenticateHandler
{
}
