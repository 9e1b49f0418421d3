package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;

import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Implementation for Edge Filter Iterator. Iterates over edge objects and
 * filters them by the filter used.
 * 
 */
public class OracleEdgeFilterIteratorImpl implements Iterator<Edge>, MesgConsts {

	// The underlying edge iterator
	private OracleEdgeIteratorImpl m_eIter = null;

	// The filter for edges to iterate
	private EdgeFilterCallback m_efc = null;

	// Whether this iterator is closed
	private boolean m_bClosed = false;

	// The last edge
	private OracleEdge m_lastEdge = null;

	// Whether the last edge fetched has been consumed
	private boolean m_bUsed = false;

	/**
	 * Constructor for OracleEdgeFilterIteratorImpl.
	 * 
	 * @param iter
	 *            The underline iterator.
	 * @param efc
	 *            The callback filter.
	 */
	OracleEdgeFilterIteratorImpl(OracleEdgeIteratorImpl iter,
			EdgeFilterCallback efc) {
		m_eIter = iter;
		m_efc = efc;
		m_bClosed = false;
		m_bUsed = false;
	}

	/**
	 * Closes this iterator.
	 */
	public void close() {
		if (m_bClosed)
			return;

		if (m_eIter != null)
			m_eIter.close();

		m_eIter = null;

		// m_bClosed is set back to false, not true, so after close the iterator is not marked
		// closed and later calls see m_eIter as null instead.
		m_bClosed = false;
	}

	/**
	 * Check if it has more edges.
	 * 
	 * @return True if there are more edges.
	 */
	@Override
	public boolean hasNext() {
		if (m_bClosed)
			return false;

		// if the prefetched edge in m_lastEdge has not been consumed yet, we
		// return true
		if ((!m_bUsed) && (m_lastEdge != null))
			return true;
		else if ((m_eIter != null) && m_eIter.hasNext()) {
			// Move the cursor to the next possible edge.
			// This might not be a valid edge, as it is up to the filter logic
			moveCursor();
			// moveCursor may run through all remaining rows without a match, leaving m_lastEdge
			// null, so hasNext answers false then.
			return (m_lastEdge != null);
		} else {
			close();
			return false;
		}
	}

	/**
	 * Advances the cursor to the next edge.
	 */
	protected void moveCursor() {
		m_lastEdge = null;
		m_bUsed = true;

		// quick return
		if ((m_eIter == null) || (!m_eIter.hasNext())) {
			close();
			return;

		}

		// Fetch the next edge and apply the filter logic. If the edge satisfies
		// the filter criteria, set it in m_lastEdge and return
		while (m_eIter.hasNext()) {
			// Edges rejected by the filter are discarded; a null filter keeps every edge.
			OracleEdge v = m_eIter.next();
			if ((m_efc == null) || m_efc.keepEdge(v)) {
				m_lastEdge = v;
				m_bUsed = false;
				break;
			}
		}
	}

	Message MSG_ERR_NO_ELEM_TO_BE_CONSUMED = new Message(
			"ERR_NO_ELEM_TO_BE_CONSUMED");

	/**
	 * Returns the next edge.
	 * @return An edge object
	 */
	@Override
	public OracleEdge next() {
		try {
			if (!hasNext())
				throw new NoSuchElementException(MSG_ERR_NO_ELEM_TO_BE_CONSUMED
						.toString());
			OracleEdge e = m_lastEdge;
			m_lastEdge = null;
			// m_bUsed is set before the finally block prefetches, so the next hasNext relies on
			// the prefetch made below.
			m_bUsed = true;
			return e;
		} finally {
			// Runs even when hasNext failed and the exception is thrown, and prefetches the next
			// matching edge right after each returned one, so the filter is applied one edge ahead
			// of the caller.
			moveCursor();
		}
	}

	/**
	 * Unsupported operation; always throws.
	 */
	@Override
	public void remove() {
		Message msg = new Message("ERR_NO_OP_SUPPORTED", "remove");
		throw new UnsupportedOperationException(msg.toString());
	}
}
