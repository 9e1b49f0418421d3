/*
 * Stand-in for the key-value store client library (not used here): the layout of a store:
 * here one shard holding PARTITIONS partitions, numbered from 1.
 */
package oracle.kv.impl.topo;

public class Topology
{
  /**
   * Fixed here; a real store's partition count is set when it is deployed.
   */
  public static final int PARTITIONS = 100;
}
