package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;
import oracle.pg.common.messages.Message;

public class OraclePropertyGraph extends OraclePropertyGraphBase implements OraclePropertyGraphAnalytics,
        OracleChangeTracker {
	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
	/**
	 * Read once when the class loads, so later parameter changes do not toggle progress logging.
	 */
	protected static final boolean ms_bShowProgress = Parameters.getInstance().showProgress();
	static boolean ms_bDebug;

	/**
	 * Bulk attribute operation to remove an attribute from all the edges
	 * selected by the given callback. The edges are read partition by
	 * partition and processed by parallel worker threads.
	 *
	 * @param eoc the EdgeOpCallback deciding which edges are changed and
	 * which attribute key is removed.
	 * @param skipStoreToCache whether fetched elements skip the cache.
	 * @param dop degree of parallelism, number of parallel threads used to make changes.
	 * @param pl progress listener, may be null.
	 */
	@Override
	public void removeAttributeFromAllEdges(EdgeOpCallback eoc, boolean skipStoreToCache,
			int dop, ProgressListener pl) {
		Oracle[] oracleConns = null;
		Connection[] connections = null;
		if (eoc == null) {
			ms_log.debug("removeAttributeFromAllEdges: OpCallback is null, " +
					"do nothing");
			return;
		}
		if (dop <= 0) {
			ms_log.debug("removeAttributeFromAllEdges: dop cannot be smaller" +
					" than 1,",
					"use default (4)");
			dop = 4;
		}
		try {
			// Pending changes are committed first, because the cloned connections are separate
			// sessions and would not see this graph's uncommitted work.
			this.commit();
			ms_log.debug("removeAttributeFromAllEdges: get connections array");
			oracleConns = new Oracle[dop];
			connections = new Connection[dop];
			for (int idx = 0; idx < dop; idx++) {

				// Each thread gets its own cloned Oracle and connection. The finally block closes
				// all of them on every exit from the try.
				oracleConns[idx] = this.getOracle().clone();
				connections[idx] = oracleConns[idx].getConnection();

			}

			if (ms_bDebug)
				ms_log.debug(
						"removeAttributeFromAllEdges: get elements using parallel ",
						"execution");

			Iterable<Edge>[] itElemsArray = null;

			int partitionNum = this.getEdgePartitionsNumber();
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllEdges: number of "
						+ "partitions " + partitionNum);

			// Number of batches of partitions, rounded up. For example 10 partitions with dop 4
			// give 3 batches, starting at partitions 0, 4 and 8, and the last batch uses only 10 -
			// 8 = 2 connections. With no partitions the loop never runs.
			int invokeNum = (int) Math.ceil((double) partitionNum
					/ (double) dop);
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllEdges: number of "
						+ "invocations " + invokeNum);

			for (int i = 0; i < invokeNum; i++) {

				if (ms_bShowProgress)
					ms_log.debug("removeAttributeFromAllVertices invocation " + i);

				// calculate the start partition id for every invocation
				int startPartitionID = i * dop;

				// the last invocation only uses as many connections as partitions remain
				if (i == (invokeNum - 1)) {
					// Only the first numConns connections are passed, one per remaining partition.
					// When partitionNum is a multiple of dop this equals dop. When partitionNum is
					// below dop there is a single batch using partitionNum connections.
					int numConns = partitionNum - startPartitionID;
					if (ms_bDebug)
						ms_log.debug(
								"removeAttributeFromAllVertices: reduce number of " +
										"connections to ",
										numConns);
					Connection[] cInvokeArray = new Connection[numConns];
					for (int j = 0; j < numConns; j++)
						cInvokeArray[j] = connections[j];

					itElemsArray = this.getEdgesPartitioned(cInvokeArray, skipStoreToCache, startPartitionID);
				}
				else {
					itElemsArray = this.getEdgesPartitioned(connections, skipStoreToCache, startPartitionID);
					int numConns = connections.length;

				}
				if (ms_bDebug)
					ms_log.debug(
							"removeAttributeFromAllVertices: generate threads to " +
									"retrieve elements from iterable array " +
									"of size " + itElemsArray.length);
				// generate thread
				Thread[] threads = new Thread[itElemsArray.length];
				OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
				for (int idx = 0; idx < itElemsArray.length; idx++) {
					OracleEdgeIteratorImpl itElems =
							((OracleEdgeIterableImpl) itElemsArray[idx]).iterator();
					// Each partition iterable carries its own graph instance. The changes made by
					// a worker land in that instance, which is committed and shut down below only
					// after every thread of the batch has joined.
					opgs[idx] = itElems.getPropertyGraph();
					opgs[idx].setTransientPropertyGraphInstance(false);
					OracleEdgeWorker elementWorker =
							new OracleEdgeWorker(itElems, idx, eoc, OracleEdgeWorker.Action.DELETE, pl);

					// Thread names come from the worker, for example "OracleEdgeWorker2" for index
					// 2 of a batch.
					threads[idx] = new Thread(elementWorker, elementWorker
							.getName());
					threads[idx].start();
					if (ms_bShowProgress)
						ms_log.debug(
								"removeAttributeToAllVertices: " +
										"start worker thread " + idx);
				}
				// join threads
				for (int idx = 0; idx < threads.length; idx++) {
					if (threads[idx] != null)
						threads[idx].join();
				}

				// commit and shut down the per-partition graphs
				for (int idx = 0; idx < opgs.length; idx++) {
					if (opgs[idx] != null) {
						// Commits happen per batch, so earlier batches stay committed if a later
						// one fails.
						opgs[idx].commit();
						opgs[idx].shutdown();
					}
				}
			}


		} catch (InterruptedException e) {
			// An interrupt ends the method without an exception. Batches finished before it are
			// committed, but the batch being joined is not.
			ms_log.error("removeAttributeFromAllEdges: operation not " +
					"completed, exception is ",
					e);
			return;
		} catch (Exception e) {
			ms_log.error("removeAttributeFromAllEdges: operation not" +
					" completed, exception is ",
					e);
			// Any other failure is logged and rethrown wrapped in OraclePropertyGraphException.
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
					connections);
		}
	}

	/**
	 * Same batching as removeAttributeFromAllEdges, applied to vertex partitions and a
	 * VertexOpCallback. A null callback returns before any connection is opened, and dop <= 0
	 * falls back to 4.
	 */
	@Override
	public void removeAttributeFromAllVertices(VertexOpCallback voc,
			boolean skipStoreToCache, int dop, ProgressListener pl) {
		Oracle[] oracleConns = null;
		Connection[] connections = null;
		if (voc == null) {
			ms_log.debug("removeAttributeFromAllVertices: OpCallback is " +
					"null, do nothing");
			return;
		}
		if (dop <= 0) {
			ms_log.debug(
					"removeAttributeFromAllVertices: dop cannot be smaller" +
							" than 1,",
							"use default (4)");
			dop = 4;
		}
		try {
			this.commit();
			ms_log.debug("removeAttributeFromAllVertices: get connections array");
			oracleConns = new Oracle[dop];
			connections = new Connection[dop];
			for (int idx = 0; idx < dop; idx++) {

				oracleConns[idx] = this.getOracle().clone();
				connections[idx] = oracleConns[idx].getConnection();
			}

			if (ms_bDebug)
				ms_log.debug(
						"removeAttributeFromAllVertices: get elements using " +
								"parallel ",
								"execution");

			Iterable<Vertex>[] itElemsArray = null;

			int partitionNum = this.getVertexPartitionsNumber();
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllVertices: number of" +
						" partitions " + partitionNum);

			// For example 7 partitions with dop 4 give 2 batches: partitions 0-3, then 4-6 with 3
			// connections.
			int invokeNum = (int) Math.ceil((double) partitionNum
					/ (double) dop);
			if (ms_bShowProgress)
				ms_log.debug("removeAttributeFromAllVertices: number of"
						+ " invocations " + invokeNum);

			for (int i = 0; i < invokeNum; i++) {
				if (ms_bShowProgress)
					ms_log.debug("removeAttributeFromAllVertices invocation " + i);

				// calculate the start partition id for every invocation
				int startPartitionID = i * dop;
				int numConns = 0;

				// the last invocation only uses as many connections as partitions remain
				if (i == (invokeNum - 1)) {
					numConns = partitionNum - startPartitionID;
					if (ms_bDebug)
						ms_log.debug("removeAttributeFromAllVertices: " +
								"reduce number of connections to ",
								numConns);
					Connection[] cInvokeArray = new Connection[numConns];
					for (int j = 0; j < numConns; j++)
						cInvokeArray[j] = connections[j];
					itElemsArray = this.getVerticesPartitioned(cInvokeArray,
							skipStoreToCache, startPartitionID);
				}
				else {
					itElemsArray = this.getVerticesPartitioned(connections,
							skipStoreToCache, startPartitionID);
					numConns = connections.length;
				}

				if (ms_bDebug)
					ms_log.debug(
							"removeAttributeFromAllVertices: generate threads" +
									" to " +
									"retrieve elements from iterable array " +
									"of size " + itElemsArray.length);

				// generate thread
				Thread[] threads = new Thread[itElemsArray.length];
				OraclePropertyGraph[] opgs = new OraclePropertyGraph[itElemsArray.length];
				for (int idx = 0; idx < itElemsArray.length; idx++) {
					OracleVertexIteratorImpl itElems =
							((OracleVertexIterableImpl) itElemsArray[idx]).iterator();

					opgs[idx] = itElems.getPropertyGraph();
					opgs[idx].setTransientPropertyGraphInstance(false);

					OracleVertexWorker elementWorker =
							new OracleVertexWorker(itElems, idx, voc, OracleVertexWorker.Action.DELETE, pl);
					threads[idx] = new Thread(elementWorker, elementWorker
							.getName());
					threads[idx].start();
					if (ms_bShowProgress)
						ms_log.debug(
								"addAttributeToAllVertices: start " +
										"worker thread " + idx);
				}
				// join threads
				for (int idx = 0; idx < threads.length; idx++) {
					if (threads[idx] != null)
						threads[idx].join();
				}

				// commit and shut down the per-partition graphs
				for (int idx = 0; idx < opgs.length; idx++) {
					if (opgs[idx] != null) {
						opgs[idx].commit();
						opgs[idx].shutdown();
					}
				}
			}

		} catch (InterruptedException e) {
			ms_log.error(
					"removeAttributeFromAllVertices: operation not completed, " +
							"exception is ",
							e);
			return;

		} catch (Exception e) {
			ms_log.error(
					"removeAttributeFromAllVertices: operation not completed, " +
							"exception is ",
							e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);

		} finally {
			OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,
					connections);
		}
	}

	@Override
	protected Iterable<? extends Element> getElements(Object[] ids, int dop,
			Class<? extends Element> elementClass) {

		// initialize
		@SuppressWarnings("unchecked")
		LinkedList<? extends Element> elements = new LinkedList();
		// A null ids array yields null, not an empty iterable.
		if (ids == null)
			return null;
		if (dop <= 0) {
			dop = ms_defaultDOP;
		}

		Thread[] threads = null;

		threads = new Thread[dop];
		OracleGetElementsByIdsWorker[] opgIdWorkers = new OracleGetElementsByIdsWorker[dop];
		// Every worker receives the full ids array along with its index and dop, and the elements
		// it returns are collected below.
		for (int idx = 0; idx < dop; idx++) {
			opgIdWorkers[idx] = new OracleGetElementsByIdsWorker(ids,
					elementClass, this, idx, dop);
			threads[idx] = new Thread(opgIdWorkers[idx]);
			threads[idx].start();
		}

		for (int idx = 0; idx < dop; idx++) {
			try {
				threads[idx].join();
			} catch (InterruptedException ex) {
				Message msg = new Message(
						"ERR_HIT_INTERRUPT",
						"getElements(final long[] ids, int dop, Class<? extends Element> elementClass)");
				throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(),
						ex);
			}
		}

		// Results are concatenated in worker index order. The cast to Vertex or Edge follows
		// elementClass.
		for (int idx = 0; idx < dop; idx++) {
			for (Element v : opgIdWorkers[idx].getElements()) {
				if (Vertex.class.equals(elementClass)) {
					((LinkedList) elements).add((Vertex) v);
				}
				else {
					((LinkedList) elements).add((Edge) v);
				}
			}
		}

		return (Iterable<? extends Element>) elements;
	}

	@Override
	public Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids,
			String propertyName, int dop, Class<? extends Element> elementClass) {

		// initialize
		LinkedList<Map.Entry<Object, Object>> elements = new LinkedList<Map.Entry<Object, Object>>();
		if (ids == null)
			return null;
		if (dop <= 0) {
			dop = ms_defaultDOP;
		}

		Thread[] threads = new Thread[dop];
		OracleGetElementsPropertiesWorker[] opgIdWorkers = new OracleGetElementsPropertiesWorker[dop];
		for (int idx = 0; idx < dop; idx++) {
			opgIdWorkers[idx] = new OracleGetElementsPropertiesWorker(ids,
					propertyName, elementClass, this, idx, dop);
			threads[idx] = new Thread(opgIdWorkers[idx]);
			threads[idx].start();
		}

		for (int idx = 0; idx < dop; idx++) {
			try {
				threads[idx].join();
			} catch (InterruptedException ex) {
				// An interrupt while joining is turned into an OraclePropertyGraphException
				// carrying ERR_HIT_INTERRUPT.
				Message msg = new Message(
						"ERR_HIT_INTERRUPT",
						"getElementsProperties(final long[] ids, String propertyName, int dop, Class<? extends Element> elementClass)");
				throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(),
						ex);
			}
		}

		// Worker results are appended in worker index order.
		for (int idx = 0; idx < dop; idx++) {
			elements.addAll(opgIdWorkers[idx].getElements());
		}

		return elements;
	}

	/**
	 * Runs one partition iterator on its own thread, setting or removing one property on each
	 * vertex the callback selects.
	 */
	static class OracleVertexWorker implements Runnable {
		protected enum Action { ADD, DELETE };
		static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
		private Iterator<Vertex> m_iterator = null;
		private int m_workerThread;
		private long m_lPrevTime = System.currentTimeMillis();
		private Action m_action;
		private VertexOpCallback m_voc;
		private ProgressListener m_pl;

		public void run() {
			int lCount = 0;
			while (m_iterator.hasNext()) {
				OracleVertex vertex = (OracleVertex) m_iterator.next();
				if (m_voc.needOp(vertex)) {
					if (Action.ADD.equals(m_action)) {
						String szPropertyKey = m_voc
								.getAttributeKeyName(vertex);
						Object value = m_voc.getAttributeKeyValue(vertex);
						vertex.setProperty(szPropertyKey, value);
					}
					else {
						String szPropertyKey = m_voc
								.getAttributeKeyName(vertex);

						vertex.removeProperty(szPropertyKey);
					}
					// Only vertices selected by needOp are counted. The progress checks below
					// still run for every vertex read.
					lCount++;
				}


				// print progress
				if (lCount % 100000 == 0 && ms_bShowProgress) {
					ms_log
					.info("["
							+ Thread.currentThread()
							+ "] run: progress to " + lCount
							+ " in (ms) "
							+ (System.currentTimeMillis() - m_lPrevTime));
					// The timer is reset after each report, so every logged duration covers only
					// the interval since the previous report.
					m_lPrevTime = System.currentTimeMillis();

				}
				if ((m_pl != null)
						&& (lCount % m_pl.reportProgressFrequency() == 0)) {
					m_pl
					.progressTo(
							lCount,
							"["
									+ Thread.currentThread()
									+ "]: run in ("
									+ (System.currentTimeMillis() - m_lPrevTime)
									+ " ms)");
					m_lPrevTime = System.currentTimeMillis();
				}
			}
			if (ms_bShowProgress)
				ms_log.info("run [" + m_workerThread
						+ "] : total number of elements " + lCount);
			// A final report gives the listener the total count for this worker.
			if (m_pl != null) {
				m_pl.progressTo(lCount, "[" + Thread.currentThread()
				+ "]: run in ("
				+ (System.currentTimeMillis() - m_lPrevTime)
				+ " ms)");
				m_lPrevTime = System.currentTimeMillis();
			}

		}

		public OracleVertexWorker(Iterator<Vertex> it, int idx,
				VertexOpCallback voc, Action action, ProgressListener pl) {
			m_iterator = it;
			m_workerThread = idx;
			m_voc = voc;
			m_action = action;
			m_pl = pl;
		}

		public String getName() {
			return "OracleVertexWorker" + m_workerThread;
		}
	}

	/**
	 * Edge counterpart of OracleVertexWorker. It selects edges with an EdgeOpCallback and applies
	 * ADD or DELETE to each one.
	 */
	static class OracleEdgeWorker implements Runnable {
		protected enum Action { ADD, DELETE };
		static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
		private Iterator<Edge> m_iterator = null;
		private int m_workerThread;
		private long m_lPrevTime = System.currentTimeMillis();
		private Action m_action;
		private EdgeOpCallback m_eoc;
		private ProgressListener m_pl;

		public void run() {
			int lCount = 0;
			while (m_iterator.hasNext()) {
				OracleEdge edge = (OracleEdge) m_iterator.next();
				if (m_eoc.needOp(edge)) {
					if (Action.ADD.equals(m_action)) {
						String szPropertyKey = m_eoc.getAttributeKeyName(edge);
						Object value = m_eoc.getAttributeKeyValue(edge);
						ms_log.debug("run: add attribute to edge");
						edge.setProperty(szPropertyKey, value);
					}
					else {
						String szPropertyKey = m_eoc.getAttributeKeyName(edge);
						ms_log.debug("run: remove attribute fromo edge, " +
								"key is", szPropertyKey);
						edge.removeProperty(szPropertyKey);
					}
					// Only edges selected by needOp are counted.
					lCount++;
				}

				// print progress
				if (lCount % 100000 == 0 && ms_bShowProgress) {
					ms_log
					.info("["
							+ Thread.currentThread()
							+ "] run: progress to " + lCount
							+ " in (ms) "
							+ (System.currentTimeMillis() - m_lPrevTime));
					m_lPrevTime = System.currentTimeMillis();
				}
				if ((m_pl != null)
						&& (lCount % m_pl.reportProgressFrequency() == 0)) {
					m_pl
					.progressTo(
							lCount,
							"["
									+ Thread.currentThread()
									+ "]: run in ("
									+ (System.currentTimeMillis() - m_lPrevTime)
									+ " ms)");
					m_lPrevTime = System.currentTimeMillis();

				}
			}
			if (ms_bShowProgress)
				ms_log.info("run [" + m_workerThread
						+ "] : total number of elements " + lCount);
		}

		public OracleEdgeWorker(Iterator<Edge> it, int idx,
				EdgeOpCallback voc, Action action, ProgressListener pl) {
			m_iterator = it;
			m_workerThread = idx;
			m_eoc = voc;
			m_action = action;
			m_pl = pl;
		}

		public String getName() {
			return "OracleEdgeWorker" + m_workerThread;
		}
	}

	/**
	 * Returns the distinct vertex IDs read with one query on this graph's own connection. The dop
	 * only sets the parallel hint, and pl is not read.
	 */
	@Override
	public Set<Long> getVertexIDSet(int dop, ProgressListener pl) {
		ResultSet rs = null;
		PreparedStatement ps = null;

		// flush pending updates first
		this.flushUpdates();

		try {
			Set<Long> hsVertexIds = new HashSet<Long>();

			ms_log.debug("getVertexIDSet: started");

			// set the query and generate the prepared statement
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select /*+ parallel");
			// set the dop only if it differs than default
			if (dop != 0)
				sbQuery.append("(").append(dop).append(")");
			sbQuery.append("*/ distinct VID from ").append(
					this.getVertexTabName());
			ms_log.debug("getVertexIDSet: query stmt ", sbQuery.toString());

			ps = this.getOracle().getConnection()
					.prepareStatement(sbQuery.toString());

			// run the query and retrieve the results
			rs = ps.executeQuery();

			// go over the result set and populate the vertex ID set
			if (rs != null) {
				while (rs.next()) {
					hsVertexIds.add(rs.getLong(1));
				}
			}
			return hsVertexIds;

		} catch (SQLException e) {
			ms_log.debug("getVertexIDSet:", e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			// Only the result set is passed here. The connection belongs to the graph and stays
			// open.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
			ms_log.debug("getVertexIDSet: done ________");
		}
	}

	/**
	 * Returns the IDs of edges whose source (SVID) or destination (DVID) vertex is absent from the
	 * vertex table. The dop sets only the parallel hint.
	 */
	@Override
	public Set<Long> getInvalidEdgeIDSet(int dop, ProgressListener pl) {
		ResultSet rs = null;
		PreparedStatement ps = null;

		// flush pending updates first
		this.flushUpdates();
		try {
			Set<Long> hsVertexIds = new HashSet<Long>();

			ms_log.debug("getInvalidEdgeIDSet: started");

			// set the query and generate the prepared statement
			StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select /*+ parallel");
			// set the dop only if it differs than default
			if (dop != 0)
				sbQuery.append("(").append(dop).append(")");
			// Under SQL NOT IN semantics, a NULL in the vertex table's VID column makes both
			// conditions unknown, so no edge would be returned.
			sbQuery.append("*/ distinct EID ")
			.append("from ").append(this.getEdgeTabName())
			.append(" where ")
			.append("(DVID not in ( SELECT VID from ").append(
					this.getVertexTabName()).append(") ) OR ")
					.append(" (SVID not in (SELECT VID from ").append(
							this.getVertexTabName()).append(") )");
			ms_log.debug("getInvalidEdgeIDSet: query stmt ", sbQuery
					.toString());

			ps = this.getOracle().getConnection()
					.prepareStatement(sbQuery.toString());

			// run the query and retrieve the results
			rs = ps.executeQuery();

			// go over the result set and populate the edge ID set
			if (rs != null) {
				while (rs.next()) {
					hsVertexIds.add(rs.getLong(1));

				}
			}

			return hsVertexIds;

		} catch (SQLException e) {
			ms_log.debug("getInvalidEdgeIDSet:", e);
			throw new oracle.pg.common.OraclePropertyGraphException(e);
		} finally {
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
			ms_log.debug("getInvalidEdgeIDSet: done ________");
		}
	}
}
