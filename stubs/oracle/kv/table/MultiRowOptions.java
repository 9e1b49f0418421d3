/*
 * Stand-in for the key-value store client library (not used here): which related rows an
 * operation on several rows reaches: the listed child tables are included.
 */
package oracle.kv.table;

import java.util.List;

public class MultiRowOptions
{
  final FieldRange m_range;
  final List<Table> m_ancestors;
  final List<Table> m_children;

  public MultiRowOptions(FieldRange range, List<Table> ancestors, List<Table> children)
  {
    m_range = range;
    m_ancestors = ancestors;
    m_children = children;
  }
}
