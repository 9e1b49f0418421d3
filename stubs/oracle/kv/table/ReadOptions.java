/*
 * Stand-in for the key-value store client library (not used here): options of a single
 * operation; the code passes none.
 */
package oracle.kv.table;

public class ReadOptions
{
}
