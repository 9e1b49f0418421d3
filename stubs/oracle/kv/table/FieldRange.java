/*
 * Stand-in for the key-value store client library (not used here): a range of values of a key
 * field; the code passes none.
 */
package oracle.kv.table;

public class FieldRange
{
}
