/*
 * Stand-in for the key-value store client library (not used here): logs in to the store's
 * nodes; the in-memory store has no login.
 */
package oracle.kv.impl.security.login;

public class RepNodeLoginManager
{
}
