/*
 * Stand-in for the key-value store client library (not used here): iteration order.
 */
package oracle.kv;

public enum Direction
{
  FORWARD, REVERSE, UNORDERED
}
