/*
 * Stand-in for the key-value store client library (not used here): divides the partitions of
 * a store into splits.
 */
package oracle.kv.impl.topo.split;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import oracle.kv.Consistency;
import oracle.kv.impl.topo.Topology;

public class SplitBuilder
{
  /**
   * The topology is ignored here; the library builds splits from its shards.
   */
  public SplitBuilder(Topology topology)
  {
  }

  /** Exactly iSplits splits; consecutive partitions go to the same split, some may be empty. */
  public List<TopoSplit> createPartitionSplits(int iSplits, Consistency consistency)
  {
    List<TopoSplit> splits = new ArrayList<TopoSplit>();
    int iPartition = 1;
    for (int i = 0; i < iSplits; i++)
    {
      int iCount = Topology.PARTITIONS / iSplits + (i < Topology.PARTITIONS % iSplits ? 1 : 0);
      Set<Integer> set = new LinkedHashSet<Integer>();
      for (int j = 0; j < iCount; j++)
        set.add(iPartition++);
      splits.add(new TopoSplit(Collections.singletonList(set)));
    }
    return splits;
  }

  /** One split per shard: here a single one with every partition. */
  public List<TopoSplit> createShardSplits(Consistency consistency)
  {
    return createPartitionSplits(1, consistency);
  }
}
