/*
 * Stand-in for the key-value store client library (not used here): a group of partitions to
 * scan together.
 */
package oracle.kv.impl.topo.split;

import java.util.List;
import java.util.Set;

public class TopoSplit
{
  private final List<Set<Integer>> m_partitionSets;

  TopoSplit(List<Set<Integer>> partitionSets)
  {
    m_partitionSets = partitionSets;
  }

  public List<Set<Integer>> getPartitionSets()
  {
    return m_partitionSets;
  }
}
