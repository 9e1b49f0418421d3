/*
 * Presents a JDBC ResultSet as a look-ahead iterator. hasNextInternal fetches a row only when none
 * is pending and records this in bNextInvoked, and moveCursor steps past the consumed row and
 * stores in bNextExhausted whether another row follows. When the cursor runs out or a call fails,
 * the result set and its statement are closed and rs becomes null, so later hasNextInternal calls
 * return false. Each hasNextInternal call first checks the query timeout, either graceful or
 * strict.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.common.OracleCommonIteratorBase;
import oracle.pg.common.SimpleLog;

/**
 * Base for iterators that walk a JDBC result set one row ahead: hasNextInternal advances the
 * cursor once and moveCursor consumes that row, with bNextInvoked recording that a row is already
 * fetched.
 */
public abstract class OracleCommonIteratorImpl extends OracleCommonIteratorBase {

	static SimpleLog ms_log = SimpleLog.getLog(OracleCommonIteratorImpl.class);
	/**
	 * Read once when the class loads; it decides whether moveCursor logs at info level when it
	 * closes the result set.
	 */
	static boolean ms_bShowProgress = Parameters.getInstance()
			.showProgress();

	protected OracleCommonIteratorImpl() {
	}

	protected boolean m_bTreatTimestampTzAsStr = Parameters.getInstance()
			.getTreatTimestampTzAsStr();
	protected ResultSet rs = null;
	
	/**
	 * Default row prefetch. setQueryFetchSize applies a new value to rs at once if it is open;
	 * otherwise the value is only stored.
	 */
	protected int queryFetchSize = 1000;
	
	public void setQueryFetchSize(int size) throws SQLException  {
		queryFetchSize = size;

		if (null != rs) {
			rs.setFetchSize(size);
			if (ms_log.isDebugEnabled())
			    ms_log.debug("setQueryFetchSize: size "+size);
		}
	}
	
	int getQueryFetchSize() { return queryFetchSize;}

	@Override
	protected boolean hasNextInternal()
	{
	    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
		    ms_log.debug("hasNextInternal: start");
		try {
			// After a graceful timeout has been recorded, every later call returns false without
			// touching the cursor.
			if (m_bTimedOut && m_gracefulTimeout) {
				ms_log.debug("hasNextInternal: graceful timeout kicks in ");
				return false;
			}

			// with graceful timeout, only record that the query time is exceeded
			if (m_gracefulTimeout)
			{
				// In graceful mode the timeout is only flagged here, so the current call can still
				// return a row and the next call stops at the check above.
				m_bTimedOut = checkGracefulTimeout();
			}
			else {
				checkQueryExecutionTimeOut();
			}

			if (null == rs) {
				ms_log.debug("hasNextInternal: rs is null");
				return false;
			}

			// No row is pending, so advance once. With two rows, the first call fetches row one,
			// and moveCursor later fetches row two.
			if (!bNextInvoked) {
				if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
				    ms_log.debug("hasNextInternal: move cursor");
				boolean b = rs.next();
				if (false == b) // means, cursor already exhausted, recycle
								// statement and other related
				{
					ms_log.debug("hasNextInternal: close statement");
					safeCloseAndDeregisterIfNeeded(rs);
					rs = null;
				} // else nothing to close
				// Set even when b is false, because rs is then null and the next call returns
				// false at the null check.
				bNextInvoked = true;

				return b;
			} else {
				    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn())
					ms_log.debug("hasNextInternal: not move cursor");

				// A row was already fetched by moveCursor or by an earlier call, so repeated
				// hasNext calls do not skip rows.
				return !bNextExhausted; // if already exhausted, return false;
										// else return true
			}
		} catch (Exception e) {
			// Any failure drops rs first, so later calls return false instead of touching a broken
			// cursor.
			safeCloseAndDeregisterIfNeeded(rs);
			rs = null;
			if (e instanceof SQLException) {
				SQLException sqle = (SQLException) e;
				// 1013: user requested cancel of current operation (timeout)
				if (1013 == sqle.getErrorCode()) {
					// Recorded in both timeout modes. Only graceful mode turns this error into a
					// plain end of iteration.
					m_bHitTimeoutAlready = true;
					if (m_gracefulTimeout)
					{
						ms_log.debug("hasNextInternal: hit 1013 in gracefulTimeout. return false for hasNext");
						return false;
					}
					throw new OraclePropertyGraphException(
							(SQLException) e);
				}
			}

			ms_log.debug("hasNextInternal: exception ", e);
			throw new OraclePropertyGraphException(e);
		}
	} // hasNextInternal

	/**
	 * A null result set is ignored, so callers can pass rs even after it was cleared.
	 */
	void safeCloseAndDeregisterIfNeeded(ResultSet rs) {
		ms_log.debug("safeCloseAndDeregisterIfNeeded: start");
		if (null == rs)
			return;

		ms_log.debug("safeCloseAndDeregisterIfNeeded: no need to deregister. Just close rs and statement");
		OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
	}

	/**
	 * Expects rs to be non-null, meaning hasNextInternal returned true. With two rows, the second
	 * call sees next() return false, so it closes the cursor and sets rs to null, and
	 * hasNextInternal then reports false.
	 */
	void moveCursor() throws SQLException {
	    if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
		    ms_log.debug("moveCursor: start");
		try {
			// If another row exists, bNextInvoked stays true, so hasNextInternal returns true
			// without calling next() again.
			bNextExhausted = !rs.next();

			// prepare to retrieve the next row
			if (bNextExhausted) {
				bNextInvoked = false;
			}
		} catch (SQLException sqle) {
			safeCloseAndDeregisterIfNeeded(rs);
			rs = null;
			// Reset so the next hasNextInternal takes the fetch path, finds rs null and returns
			// false.
			bNextInvoked = false;
			throw sqle;
		}

		try {
			// Closing as soon as the last row is passed releases the statement without waiting for
			// another hasNext call.
			if (null != rs && (rs.isAfterLast() || bNextExhausted)) {
				safeCloseAndDeregisterIfNeeded(rs);
				if (ms_bShowProgress)
					ms_log.info("moveCursor: closed result set");

				bNextInvoked = false;
				rs = null;
			}
		} catch (Throwable t) {
			if (ms_log.isFatalEnabled())
				ms_log.fatal("moveCursor: close  ", t);
			throw new OraclePropertyGraphException(t);
		}
		if (ms_log.isDebugEnabled() && Parameters.getInstance().isSuperVerboseOn() )
		    ms_log.debug("moveCursor: end");
	}
}
