/*
 * Turns the rows of a JDBC result set into PGQL result rows, one row per next() call. Cursor state
 * (rs, bNextInvoked, bNextExhausted) lives in the inherited OracleCommonIteratorImpl. next() calls
 * hasNext() when the caller has not, builds a row from the cursor's current position, then moves
 * the cursor. Each row holds one element per column descriptor, in descriptor order.
 */
package oracle.pg.rdbms;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.pgql.QueryContext;

/**
 * Class capturing the PGQL ResultSet object in a traversable form.
 * 
 */
public class OraclePgqlResultIteratorImpl extends OracleCommonIteratorImpl
    implements Iterator<OraclePgqlResult> {

  private static SimpleLog ms_log =
      SimpleLog.getLog(OraclePgqlResultIteratorImpl.class);

  private OraclePgqlColumnDescriptor[] colDesc;
  private OraclePropertyGraph opg;
  private boolean bClosed = false;
  private QueryContext ctx;

  OraclePgqlResultIteratorImpl(ResultSet rs, OraclePgqlColumnDescriptor[] colDesc,
      OraclePropertyGraph opg, int fetchSize, QueryContext ctx)
    throws SQLException {

    this.rs = rs;
    this.colDesc = colDesc;
    this.opg = opg;
    bClosed = false;
    this.ctx = ctx;

    setQueryFetchSize(fetchSize);

    // Both flags start false, so the first next() goes through hasNext() before it reads any row.
    bNextInvoked = false;
    bNextExhausted = false;
  }

  @Override
  public OraclePgqlResult next() {

    OraclePgqlResult opr = null;
    if (!bNextInvoked) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("bNextInovked=[" + Boolean.toString(bNextInvoked)
        + "] calling hasNext()");
      }
      // A next() without a prior hasNext() still checks for a row; an empty result throws
      // NoSuchElementException here, outside the try block, so it is not wrapped.
      boolean b = hasNext();
      if (!b) {
        throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED.toString());
      }
    }

    try {
      if (!bNextExhausted) {
        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Populating the next OraclePgqlResult");
        }
        // The row is read before moveCursor(), because moving first would read the following row
        // instead.
        opr = getOraclePgqlResult();

        if (ms_log.isDebugEnabled()) {
          ms_log.debug("Moving the cursor");
        }
        moveCursor();
      }
      return opr;
    } catch (Exception e) {
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("next: Exception ", e);
      }
      try {
        // On a failure the result set is released and the field cleared; an error during that
        // release is ignored, so the original cause is the one rethrown.
        // OraclePropertyGraphException must be unchecked here, since next() declares no checked
        // exceptions.
        safeCloseAndDeregisterIfNeeded(this.rs);
        this.rs = null;
      } catch (Exception e1) {
        // Ignore.
      }
      throw new OraclePropertyGraphException(e);
    }

  }

  @Override
  public void close() {
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Closing iterator");
    }

    // Only sets the flag; repeated calls return early.
    if (bClosed) {
      return; // Do nothing.
    }

    bClosed = true;
  }

  private OraclePgqlResult getOraclePgqlResult()
    throws SQLException, IOException, OraclePropertyGraphException {

    List<OraclePgqlResultElement> resultElements = new ArrayList<>();

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Populating a PGQL Result Row");
    }

    for (int i = 0; i < colDesc.length; i++) {

      // Element i comes from colDesc[i], so it is read back at position i + 1 of the resulting
      // row.
      OraclePgqlResultElement opre =
          OraclePropertyGraph.getPgqlResultElement(rs, colDesc[i], opg, ctx);

      if (ms_log.isDebugEnabled()) {
        ms_log.debug("Adding result element:\n");
        ms_log.debug(opre.toString());
      }

      resultElements.add(opre);

    }

    if (ms_log.isDebugEnabled()) {
      ms_log.debug("Returning result row");
    }
    return new OraclePgqlResultImpl(resultElements);
  }

}
