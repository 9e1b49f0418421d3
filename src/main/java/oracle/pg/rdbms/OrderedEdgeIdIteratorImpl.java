/*
 * Uses the id-reading logic unchanged for edge ids. Each row gives column 1 as a Long, and the ids
 * must not decrease.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;

import oracle.pg.common.SimpleLog;

public class OrderedEdgeIdIteratorImpl extends OrderedVertexIdIteratorImpl
{
  static SimpleLog ms_log = SimpleLog.getLog(OrderedEdgeIdIteratorImpl.class);

  OrderedEdgeIdIteratorImpl (ResultSet resultSet)
  {
    super (resultSet);
    ms_log.debug("OrderedEdgeIdIteratorImpl: constructor");
  }
  
}
