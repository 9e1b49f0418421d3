/*
 * Stand-in for the key-value store client library (not used here): write durability; writes
 * here are in memory.
 */
package oracle.kv;

public class Durability
{
}
