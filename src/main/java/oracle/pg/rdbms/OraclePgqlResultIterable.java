/*
 * Wraps one PGQL result iterator, built eagerly from the JDBC result set, column descriptors,
 * graph, fetch size and query context, so a query result can drive a for-each loop.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;

/**
 * Iterable class for traversing a PGQL result set.
 * 
 */
public class OraclePgqlResultIterable implements Iterable<OraclePgqlResult> {

  private static SimpleLog ms_log = SimpleLog.getLog(OraclePgqlResultIterable.class);

  private OraclePgqlResultIteratorImpl iterator;

  OraclePgqlResultIterable(ResultSet rs, OraclePgqlColumnDescriptor[] colDesc,
      OraclePropertyGraph opg, int fetchSize, QueryContext ctx)
      throws SQLException {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Constructing a new OraclePgqlResultIterable object");
      ms_log.debug("Creating the Iterator");
    }
    iterator = new OraclePgqlResultIteratorImpl(rs, colDesc, opg, fetchSize, ctx);
  }

  @Override
  public Iterator<OraclePgqlResult> iterator() {

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning the Iterator");
    }
    // Every call returns the same iterator instance, so a second loop resumes at the current
    // cursor instead of starting over.
    return iterator;

  }

}
