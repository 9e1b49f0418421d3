package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Edge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Implementation of Iterable for Oracle Property Graph.
 * 
 * Iterates through RDBMS rows of edges and construct them into OracleEdge
 * objects, keeping those accepted by the edge filter.
 * 
 */
public class OracleEdgeFilterIterableImpl implements Iterable<Edge> {
	/**
	 * Class for logging debug and error messages.
	 */
	static SimpleLog ms_log = SimpleLog
			.getLog(OracleEdgeFilterIterableImpl.class);
	// The iterator
	private OracleEdgeFilterIteratorImpl m_iterator = null;

	// The host Property Graph instance.
	private OraclePropertyGraph m_opg = null;
	/**
	 * The iterable keeps the result set only to pass it on; closing is left to the iterator chain.
	 */
	private ResultSet m_rs = null;
	private EdgeFilterCallback m_efc = null;
	private OraclePropertyGraphBase.OptimizationFlag m_optFlag;

	/**
	 * Construct an OracleEdgeFilterIterableImpl instance with a result set,
	 * which contains rows.
	 * 
	 * @param opg
	 *            The host Property Graph.
	 * @param rs
	 *            The result set containing rows.
	 * @param efc
	 *            The edge filter.
	 */
	OracleEdgeFilterIterableImpl(OraclePropertyGraph opg, ResultSet rs, EdgeFilterCallback efc) {
		this(opg, rs, efc, null);

	}

    OracleEdgeFilterIterableImpl(OraclePropertyGraph opg,
            ResultSet rs,
            EdgeFilterCallback efc,
            OraclePropertyGraphBase.OptimizationFlag optFlag){
		ms_log.debug("OracleEdgeIterableImpl: constructor");
		this.m_opg = opg;
		this.m_rs = rs;
		this.m_efc = efc;
		this.m_optFlag = optFlag;

		// A single iterator is built here, so every call to iterator() returns the same, already
		// advanced object and the edges can be walked only once.
		m_iterator = new OracleEdgeFilterIteratorImpl(new OracleEdgeIteratorImpl(this.m_opg, this.m_rs, optFlag), this.m_efc);
	}
    
    OracleEdgeFilterIterableImpl(OraclePropertyGraph opg,
            ResultSet rs,
            EdgeFilterCallback efc,
            OraclePropertyGraphBase.OptimizationFlag optFlag,
            int queryFetchSize) throws SQLException{
		ms_log.debug("OracleEdgeIterableImpl: constructor");
		this.m_opg = opg;
		this.m_rs = rs;
		this.m_efc = efc;
		this.m_optFlag = optFlag;

		// Passing queryFetchSize may make OracleEdgeIteratorImpl set the fetch size on the result
		// set, which is why this constructor declares SQLException.
		m_iterator = new OracleEdgeFilterIteratorImpl(new OracleEdgeIteratorImpl(this.m_opg, this.m_rs, optFlag, queryFetchSize), this.m_efc);
	}
    
    OracleEdgeFilterIterableImpl(OraclePropertyGraph opg,
            ResultSet rs,
            EdgeFilterCallback efc,
            OraclePropertyGraphBase.OptimizationFlag optFlag,
            int queryFetchSize,
            boolean skipStoreToCache,
            AtomicLong[] atomicLongArray,
            int atomicIdx) throws SQLException{
		ms_log.debug("OracleEdgeIterableImpl: constructor");
		this.m_opg = opg;
		this.m_rs = rs;
		this.m_efc = efc;
		this.m_optFlag = optFlag;

		// skipStoreToCache, atomicLongArray and atomicIdx are handed to the underlying iterator
		// untouched; this class keeps no reference to them.
		m_iterator = new OracleEdgeFilterIteratorImpl(new OracleEdgeIteratorImpl(this.m_opg, this.m_rs, optFlag,
		                queryFetchSize, skipStoreToCache, atomicLongArray, atomicIdx), this.m_efc);
	}

	@Override
	/**
	 * Returns an iterator over the filtered edge iterable.
	 * 
	 * @return The filtered edge iterator.
	 */
	public OracleEdgeFilterIteratorImpl iterator() {
		ms_log.debug("iterator: return iterator");
		// The same iterator is returned on every call, never a fresh one.
		return m_iterator;
	}
}
