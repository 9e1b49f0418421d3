/*
 * Stand-in for the key-value store client library (not used here): read consistency; one store
 * copy here, so every read sees the latest write.
 */
package oracle.kv;

public class Consistency
{
  public static final Consistency NONE_REQUIRED = new Consistency();
}
