/*
 * Stand-in for the key-value store client library (not used here): per-shard or per-partition
 * iteration metrics; none are kept here.
 */
package oracle.kv.stats;

public class DetailedMetrics
{
}
