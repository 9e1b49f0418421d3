package oracle.pg.nosql;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import oracle.kv.Direction;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.OperationExecutionException;
import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexCache;
import oracle.pg.common.messages.Message;

/**
 *
 * OraclePropertyGraph
 *
 *   property graph implementation
 *
 	GRAPH
 	                |---- Vertices
	                |
	                |---- Edges


		Vertex V <o------ Incoming Edge E
            ^          /
            |         /
            |        /
            Outgoing Edge E


 *
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{

	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
	protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();

	private KVStore m_kvstore = null;

	private VertexCache m_vertexCache = null;
	private EdgeCache m_edgeCache = null;

	/**
	 * Release resources of this handle
	 */
	public void dispose()
	{
		ms_log.debug("dispose: start");

		// A second call is a no-op.
		if (m_bDisposed) {
			ms_log.debug("dispose: called before. no op");
			return;
		}

		//
		// release external indices
		//
		ms_log.debug("dispose: close indices");
		// Indices are closed before the store is closed.
		this.getOracleIndexManager().close();

		//
		// clear queue
		//
		ms_log.debug("dispose: clear queue");
		if (m_vecElements != null) {
			m_vecElements.clear();
		}

		// clear caches
		getVertexCache().clearCache();
		getEdgeCache().clearCache();

		//
		// close kvstore
		//
		this.closeKVStore();

		//
		// mark dispose
		//
		m_bDisposed = true;

		ms_log.debug("dispose: done");
	}


	public void closeKVStore()
	{
		ms_log.debug("closeKVStore: close kvstore");
		if (m_kvstore != null) {
			m_kvstore.close();
		}
		// The field is reset so a later call skips close.
		m_kvstore = null;
		ms_log.debug("closeKVStore: done");

	}

	@Override
	public void commit()
	{
		// Rejected after dispose or shutdown. Any failure in flush or index commit is rethrown
		// wrapped.
		if (true == m_bDisposed || true == m_bShutdownCalled) {
			throw new OraclePropertyGraphException("Property Graph is already shutdown");
		}
		try {
			ms_log.debug("commit: start "); 

			//
			// flush queue for GV/GE
			//
			flushUpdates();

			//
			// commit external indices
			//
			ms_log.debug("commit: commit existing indices");
			commitIndices();
		} catch (Exception e) {
			ms_log.debug("commit: Exception ", e);
			throw new OraclePropertyGraphException(e);
		}
	}

	//
	// naming utils
	//
	static String getEdgeTabName(final String szGraphName)
	{
		// For graph "g" this gives "gGE_".
		return (szGraphName + "GE" + "_");
	}
	public String getEdgeTabName()
	{
		return getEdgeTabName(getGraphName());
	}

	String getEdgeTabIdxName(final String szCode)
	{
		// Codes match regardless of case. For graph "g", "XS" gives "gGE_XSE" and "KVS" gives
		// "gGE_KVS".
		if ("XS".equalsIgnoreCase(szCode)) {
			// index on eid
			return (getGraphName() + "GE_XSE");
		} else if ("XD".equalsIgnoreCase(szCode)) {
			// index on eid has duplicates
			return (getGraphName() + "GE_XDE");
		} else if ("KVS".equalsIgnoreCase(szCode)) {
			// kvstore index on edge
			return (getGraphName() + "GE" + "_" + "KVS");
		}
		Message msg = new Message("ERR_CODE_NOT_IN_LIST", "XS XD KVS");
		// Any other code, including null, is rejected.
		throw new IllegalArgumentException(msg.toString());
	}

	String getVertexTabIdxName(final String szCode)
	{
		if ("KVS".equalsIgnoreCase(szCode)) {
			// kvstore index on vertex
			return (getGraphName() + "VT" + "_" + "KVS");
		}
		Message msg = new Message("ERR_CODE_NOT_IN_LIST", "KVS");
		throw new IllegalArgumentException(msg.toString());
	}

	static String getVertexTabName(final String szGraphName)
	{
		// For graph "g" this gives "gVT_".
		return (szGraphName + "VT" + "_");
	}

	public String getVertexTabName()
	{
		return getVertexTabName(getGraphName());
	}

	//
	// Property Graph queue for vertex/edge
	//
	private Vector<OracleElement> m_vecElements = new Vector<OracleElement>();

	public long getOperationQueueSize()
	{
		return (m_vecElements.size());
	}

	void addUpdatedElement(final OracleElement e)
	{
		// Anything that is not an OracleEdge is cast to OracleVertex.
		if (e instanceof OracleEdge) {
			addUpdatedEdge((OracleEdge) e);
		} else {
			addUpdatedVertex((OracleVertex) e);
		}
	}

	void addUpdatedElementWithIndices(final OracleElement e)
	{
		if (e instanceof OracleEdge) {
			addUpdatedEdgeWithIndices((OracleEdge) e);
		} else {
			addUpdatedVertexWithIndices((OracleVertex) e);
		}
	}

    // used by addUpdatedEdgeWithIndices and addUpdatedVertexWithIndices
    static boolean ms_bDebug = ms_log.isDebugEnabled();

	/*
	 * addUpdatedEdgeWithIndices
	 *   Add Updated edge to back end with update indices
	 *
	 */
	void addUpdatedEdgeWithIndices(final OracleEdge e)
	{
		if (ms_bDebug) {
			ms_log.debug("addUpdatedEdgeWithIndices: adding e ", e);
		}
		maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
	}

	/*
	 * addUpdatedVertexWithIndices
	 *   Add Updated vertex to back end with update indices
	 *
	 */
	void addUpdatedVertexWithIndices(final OracleVertex v)
	{
		if (ms_bDebug) {
			ms_log.debug("addUpdatedVertexWithIndices: adding v ", v.getId());
		}
		maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
	}



	/*
	 * addUpdatedEdge
	 *   Add Updated edge to back end without update indices
	 *
	 */
	void addUpdatedEdge(final OracleEdge e)
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("addUpdatedEdge: adding e ", e.getLabel());
		}

		maintainQueue(e, OraclePropertyGraphConstants.QueueAction.ADD);
	}

	/*
	 * addUpdatedVertex
	 *   Add Updated vertex to back end without update indices
	 *
	 */
	void addUpdatedVertex(final OracleVertex v)
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("addUpdatedVertex: adding v ", v.getId());
		}
		maintainQueue(v, OraclePropertyGraphConstants.QueueAction.ADD);
	}

	/*
	 * maintainQueue
	 */
	private void maintainQueue(final OracleElement oe, final OraclePropertyGraphConstants.QueueAction qa)
	{
		//
		// mark the action to perform on flush
		//
		if (qa == OraclePropertyGraphConstants.QueueAction.ADD) {
			oe.setFlag(OracleElement.FLAG.TO_BE_ADDED);
		} else if (qa == OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES) {
			oe.setFlag(OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES);
		} else {
			oe.setFlag(OracleElement.FLAG.TO_BE_REMOVED);
		}

		//
		// drop an earlier queued entry of the same element
		//
		for (int idx = 0; idx < m_vecElements.size(); ++idx) {
			/*
			 * make sure one type of operation each e
			 */
			if (    (oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex &&
					 oe.getId().equals(m_vecElements.get(idx).getId()))
					||
					(oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge &&
					 oe.getId().equals(m_vecElements.get(idx).getId()))) {

				ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");
				m_vecElements.remove(idx);
				break;
			}
		}

		m_vecElements.add(oe);
		// The element is appended only after any earlier entry for it is gone. The flush starts
		// once the queue holds one more than getQueueSize(), e.g. 10001 entries for a queue size
		// of 10000.
		if (m_vecElements.size() > getQueueSize()) {
			flushUpdates();
		}
	}

	/*
	 * removeVertexInternal
	 */
	private void removeVertexInternal(final OracleVertex v) throws IOException
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeVertexInternal: start removing Vertex ", v.getId());
		}

		//
		// remove from VT
		//
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeVertexInternal: remove vertex from table");
		}

		TableAPI tableH = getTableAPI();
		Table tVParent = getVertexNoSQLTab();
		// Only the vertex row keyed by vid is deleted here. Edge rows are not touched.
		PrimaryKey primaryKey = tVParent.createPrimaryKey();
		primaryKey.put("vid", v.getId().longValue());
		tableH.delete(primaryKey, null, null);

		ms_log.debug("removeVertex: remove vertex from auto-indices");
		getOracleIndexManager().remove(v, false);

	}

	// set to true to skip refreshing the indices cache in flushUpdates
	boolean m_bSkipRefreshIndices = false;

	void setSkipRefreshIndices(final boolean skip)
	{
		m_bSkipRefreshIndices = skip;
	}

	boolean isSkipRefreshIndicesEnabled()
	{
		return (m_bSkipRefreshIndices);
	}

	/*
	 * removeEdgeInternal
	 */
	private void removeEdgeInternal(final OracleEdge e) throws IOException
	{
		if (ms_log.isDebugEnabled()) {
			ms_log.debug("removeEdgeInternal: start removing Edge ", e.getId());
		}

		TableAPI tableH = getTableAPI();
		Table tEParent = getEdgeNoSQLTab();
		PrimaryKey primaryKey = tEParent.createPrimaryKey();
		primaryKey.put("eid", e.getId().longValue());
		tableH.delete(primaryKey, null, null);

		ms_log.debug("removeVertex: remove edge from auto-indices");
		getOracleIndexManager().remove(e, false);

	}

	/*
	 * flushUpdates
	 */
	synchronized void flushUpdates()
	{
		ms_log.debug("flushUpdates: start");

		//
		// if no element, simply return
		//
		if (0 == m_vecElements.size()) {
			ms_log.debug("flushUpdates: no op");
			return; // no op
		}

		long lStartTime = 0;
		long duration = 0;

		//
		// refresh indices cache for later add GE
		//
		if (!isSkipRefreshIndicesEnabled()) {

			if (ms_bShowProgress) {
				lStartTime = System.currentTimeMillis();
			}

			ms_log.debug("commit: refresh indices caches");
			getOracleIndexManager().refreshIndicesCache();
			if (ms_bShowProgress) {
				duration = (System.currentTimeMillis() - lStartTime);
				++ m_lCountRefreshIndicesCall;
				m_lTimeSpentInRefreshIndices += duration;
			}
		}

		try {
			//
			// real add/delete
			//
			for (int idx = 0; idx < m_vecElements.size(); ++idx) {
				OracleElement oe = m_vecElements.get(idx);
				if (oe instanceof OracleVertex) {
					if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED) {
						ms_log.debug("flushUpdates: physically add vertex");
						addVertexInternal((OracleVertex) oe, false);
					} else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES) {
						ms_log.debug("flushUpdates: physically add vertex and update indices");
						addVertexInternal((OracleVertex) oe, true);
					} else {
						ms_log.debug("flushUpdates: physically remove vertex");
						removeVertexInternal((OracleVertex) oe);
					}
				} else {
					if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED) {
						ms_log.debug("flushUpdates: physically add edge");
						addEdgeInternal((OracleEdge) oe, false);
					} else if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES) {
						ms_log.debug("flushUpdates: physically add edge and update indices");
						addEdgeInternal((OracleEdge) oe, true);
					} else {
						ms_log.debug("flushUpdates: physically remove edge");
						removeEdgeInternal((OracleEdge) oe);
					}
				}
			}
			// The queue is cleared only when every entry was applied. If one fails, all entries
			// stay queued, and the next flush applies the earlier ones again.
			m_vecElements.clear();
		} catch (IOException | OperationExecutionException ioe) {
			ms_log.error("flushUpdates: ioe ", ioe);
			throw new OraclePropertyGraphException(ioe);
		}
		ms_log.debug("flushUpdates: done");
	}

	@Override
	public void clearCache()
	{
		ms_log.debug("clearCache: start");
		if (m_edgeCache != null) {
			m_edgeCache.clearCache();
		}

		if (m_vertexCache != null) {
			m_vertexCache.clearCache();
		}
		ms_log.debug("clearCache: done");
	}

	@Override
	public void clearRepository() throws Exception
	{
		ms_log.debug("clearRepository: start");
		// Pending operations are discarded even when the graph is already shut down.
		m_vecElements.clear();
		if (m_bShutdownCalled) {
			ms_log.debug("clearRepository: shutdown called before. no op");
			return;
		}

		try {

        	long lStartTime = System.currentTimeMillis();
        	ms_log.debug("clearRepository: remove external indices");
        	// External indices are dropped before the tables are cleared.
        	getOracleIndexManager().dropAllIndices();
        	ms_log.debug("clearRepository: dropAllIndices done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

			//
			// clear edge cache
			//
			ms_log.debug("clearRepository: clear edge cache");
			if (m_edgeCache != null) {
				m_edgeCache.clearCache();
			}

			// clear edge table
			lStartTime = System.currentTimeMillis();
			ms_log.debug("clearRepository: clear edge table");
			Table tParentEdge = getEdgeNoSQLTab();
			clearTable(tParentEdge);

        	ms_log.debug("clearRepository: clear edge table done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

			//
			// clear vertex cache
			//
			ms_log.debug("clearRepository: clear vertex cache");
			if (m_vertexCache != null) {
				m_vertexCache.clearCache();
			}

			// clear vertex table
			lStartTime = System.currentTimeMillis();
			ms_log.debug("clearRepository: clear vertex table");
			Table tParentVertex = getVertexNoSQLTab();
			clearTable(tParentVertex);
        	ms_log.debug("clearRepository: clear vertex table done in ms "
        			  + (System.currentTimeMillis() - lStartTime));

		} catch (Exception ex) {
			ms_log.debug("clearRepository: hit exception. ", ex);
			throw new OraclePropertyGraphException(ex);
		} finally {
			ms_log.debug("clearRepository: done");
		}
	}

	// clear the table in parallel using a set of graph handles
	private void clearTable(Table table)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("cleartable: start ");

		int iDOP = getClearTableDOP();
		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTable: clear table in parallel using dop " + iDOP);

		// create a set of opgs
		KVStoreConfig[] kvscArray = null;
		KVStoreConfig kvsc = getKVStoreConfig();
		OraclePropertyGraph[] opgs = null;
		try {
			kvscArray = new KVStoreConfig[iDOP];
			opgs = new OraclePropertyGraph[iDOP];
			// Each parallel handle gets its own store connection on the same config, one per
			// split.
			for (int i = 0; i < iDOP; ++i) {
				kvscArray[i] = kvsc;
				opgs[i] = OraclePropertyGraph.getInstance(kvscArray[i], this.getGraphName(), this.getLoginCredentials());
			}

			// Split 0 is the first split, so the scan covers every split.
			int iStartSplitID = 0; // parallel shard scan start from the first split
			clearTablePartitioned(table, opgs, iStartSplitID);

			if (ms_log.isDebugEnabled())
				ms_log.debug("cleartable: end ");

		} catch (Exception e) {
			throw new OraclePropertyGraphException(e);
		} finally {
			// Every handle created is shut down, even when the clear fails.
			if (opgs != null) {
				for(OraclePropertyGraph graph: opgs) {
					OraclePropertyGraphUtils.quietlyShutdown(graph);
				}
			}
		}
	}

	// clear the table with specified opgs/tables partitioned
	private void clearTablePartitioned(final Table table, OraclePropertyGraph[] opgs, final int iStartSplitID)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTablePartitioned: start");

		TableIterator<Row>[] iterArray = null;
		try {

			//
			// get iterator for each partition set
			//
			iterArray =
				getTableIteratorsPartitioned(opgs, table, iStartSplitID);

			//
			// spawn parallel workers
			//
			if (ms_log.isDebugEnabled())
				ms_log.debug("clearTablePartitioned: clear table in parallel using " + iterArray.length + " workers");

			Thread[] threads = new Thread[iterArray.length];
			ClearTableWorker[] workers = new ClearTableWorker[iterArray.length];
			for (int i = 0; i < iterArray.length; ++i) {
				// Worker i uses handle i and iterator i, so no two workers share a store handle or
				// an iterator.
				workers[i] = new ClearTableWorker(opgs[i].getTableAPI(), i, iterArray[i]);
				threads[i] = new Thread(workers[i]);
				threads[i].start();
				if (ms_log.isDebugEnabled())
					ms_log.debug("clearTablePartitioned: started worker " + i);
			}

			//
			// wait for all to complete
			//
			for (int i = 0; i < iterArray.length; ++i) {
				try {
					threads[i].join();
					if (ms_log.isDebugEnabled()) {
						ms_log.debug("clearTablePartitioned: joined worker " + i);
						ms_log.debug("clearTablePartitioned: worker " + i + " cleared " + workers[i].getCount() + " rows");
					}
				} catch (InterruptedException ie) {
					// no op
				}
			}

			//
			// get count processed
			//
			long lCount = 0;
			for (int i = 0; i < iterArray.length; ++i) {
				// The total is the sum of the per-worker key counts.
				lCount += workers[i].getCount();
			}

			if (ms_log.isDebugEnabled())
				ms_log.debug("clearTablePartitioned: cleared " + lCount + " rows in total");

		} finally {
			// close the table iterators
			if (iterArray != null) {
				// Workers also close their own iterators, so these closes may repeat. They use the
				// quiet close.
				for(TableIterator<Row> tableIter: iterArray) {
					OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
				}
			}

		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("clearTablePartitioned: end");
	}

	class ClearTableWorker implements Runnable {
		private SimpleLog ms_log = SimpleLog.getLog(ClearTableWorker.class);

		private TableAPI m_tableH = null;
		private TableIterator<Row> m_iterator = null;
		private long m_lCount = 0;
		private int idThread = 0;

		ClearTableWorker(final TableAPI tableH,
						 final int id,
						 final TableIterator<Row> iter
		                )
		{
			m_tableH = tableH;
			m_iterator = iter;
			idThread = id;
			m_lCount = 0;
		}

		@Override
		public void run()
		{
			try {
				//
				// create T sub-workers
				//
				int iThreads = getClearTableThreadsPerWorker();
				if (ms_log.isDebugEnabled()) {
					ms_log.debug("ClearTableWorker: " + iThreads + " threads per worker");
				}

				Thread[] threads = new Thread[iThreads];

	            //
	            // flush delete to the table using dop/T to have DOP into the table
	            //
	            int iBufferSize = getClearTablePKBufferSize();
	            List<PrimaryKey> pksBuffer = new ArrayList<PrimaryKey>(iBufferSize);

	            //
	            // read and delete, W*T*iBuffer
	            //
	            for (m_lCount = 0; m_iterator != null && m_iterator.hasNext(); ) {
	            	// m_iterator and pksBuffer are thread-specific.
					// thus will not be concurrent access during the read
					// T records
					int iBuffer = 0;
					// The last round may hold fewer keys than the buffer size.
					for (iBuffer = 0; iBuffer < iBufferSize && m_iterator.hasNext(); ++iBuffer) {
	            		Row record = m_iterator.next();
	            		PrimaryKey pk = record.createPrimaryKey();
	            		pksBuffer.add(pk);
				    }

					// Each sub-worker deletes every iThreads-th key from its own offset. With 1000
					// keys and 4 threads, thread 0 deletes keys 0, 4, 8, ... and each thread
					// deletes 250.
					for (int iThread = 0; iThread < iThreads ; ++iThread) {
	                	threads[iThread] = new Thread(new ClearTableMicroWorker(m_tableH, pksBuffer, iThread, iThreads));
					    threads[iThread].start();
					    if (ms_log.isDebugEnabled()) {
							ms_log.debug("ClearTableWorker" + idThread + " : started thread " + iThread);
						}
					}

	                // All sub-workers must finish before the buffer is cleared, because they read
	                // the shared list.
	                for (int iThread = 0; iThread < iThreads ; ++iThread) {
	                    threads[iThread].join();
	                    if (ms_log.isDebugEnabled()) {
							ms_log.debug("ClearTableWorker" + idThread + " : joined thread " + iThread);
						}
					}

					//
					// update progress count
					//
	                m_lCount += iBuffer;

	               	pksBuffer.clear();
				}
			} catch (Exception ex) {
				ms_log.debug("ClearTableWorker: hit exceptin ", ex);
				throw new OraclePropertyGraphException(ex);
			} finally {
				// close the table iterator
				OracleElementIteratorImpl.quietlyCloseTableIterator(m_iterator);
			}
		} // run

		public String getName() {
			return "ClearTableWorker" + this.idThread;
		}

		public long getCount() {
			return (m_lCount);
		}

	} // ClearTableWorker


	/**
	 * A work item for further dividing the delete workload to more threads
	 */
	class ClearTableMicroWorker implements Runnable
	{
		private SimpleLog ms_log = SimpleLog.getLog(ClearTableMicroWorker.class);

		private TableAPI tableH;
		private List<PrimaryKey> pksBuffer;
		private int offset;
		private int iDop;

		public ClearTableMicroWorker(TableAPI tableH,
									 List<PrimaryKey> pksBuffer,
									 int offset,
									 int iDop
									)
		{
			this.tableH = tableH;
			this.pksBuffer = pksBuffer;
			this.offset = offset;
			this.iDop = iDop;
		}

		@Override
		public void run()
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("ClearTableMicroWorker: start");

			long lPrevTime = System.currentTimeMillis();
			long lCount = 0;

			try {
				// read/delete
				// offset, iDOP, offset+iDop, offset+2*iDop, ...
				int index = offset;
				int bufferSize = pksBuffer.size();
				PrimaryKey pk = null;
				while (index < bufferSize) {
					pk = pksBuffer.get(index);
					tableH.delete(pk, null, null);
					index += iDop;
					++lCount;
					// Progress is logged every 100000 deletes, and only when showProgress is set.
					if (lCount%100000 == 0 && Parameters.getInstance().showProgress()) {
						ms_log.info("[" + Thread.currentThread() + "] run: progress to " +
									lCount + " in (ms) " + (System.currentTimeMillis() - lPrevTime));
						lPrevTime = System.currentTimeMillis();
					}
				}

			} catch (Exception ex) {
				ms_log.debug("ClearTableMicroWorker: hit exception.");
			}


			if (ms_log.isDebugEnabled()) {
				ms_log.debug("ClearTableMicroWorker: end");
			}

		} // run

	} // ClearTableMicroWorker


	private TableIterator<Row>[] getTableIteratorsPartitioned(
			OraclePropertyGraph[] opgs, final Table table, final int iStartSplitID)
	{
		if (ms_log.isDebugEnabled())
			ms_log.debug("getTableIteratorsPartitioned: start");

		TableIterator<Row>[] iterArray = null;
		TableIterator<Row> iter = null;

		try {
			int iDOP = opgs.length;
			//
			// get table splits
			//
			List<Set<Integer>> splits = getSplits(iDOP, true, false);
			if (ms_log.isDebugEnabled())
				ms_log.debug("getTableIteratorsPartitioned: get splits " + iDOP);

			//
			// get table iterator for each split
			//
			iterArray = new TableIterator[iDOP];
			// An empty primary key matches every row, so each iterator scans the whole table
			// within its partitions.
			PrimaryKey primaryKey = table.createPrimaryKey();
			for (int i = 0; i < iDOP; ++i) {
				Set<Integer> mergedPartitionSetsInOneSplit = splits.get(i);
				opgs[i].setQueueSize(getQueueSize());

				// create a sequential one
				TableIteratorOptions tioSaved = getTableIteratorOptions();
				// Only the concurrency is changed, to 1, so each split is read sequentially. The
				// parallelism comes from one iterator per handle.
				TableIteratorOptions tio = new TableIteratorOptions(
						Direction.UNORDERED,
						tioSaved.getConsistency(),
						tioSaved.getTimeout(),
						tioSaved.getTimeoutUnit(),
						1,
						tioSaved.getResultsBatchSize(),
						tioSaved.getMaxResultsBatches());
				opgs[i].setTableIteratorOptions(tio);

				iter = ((TableAPIImpl) opgs[i].getTableAPI()).tableIterator(
						primaryKey,
						null,
						opgs[i].getTableIteratorOptions(),
						mergedPartitionSetsInOneSplit);

				// concatenate to iterArray
				iterArray[i] = iter;

				// set back
				opgs[i].setTableIteratorOptions(tioSaved);
			}

		} catch(Throwable t) {
			// On any failure, every iterator created so far is closed before the error is
			// rethrown.
			OracleElementIteratorImpl.quietlyCloseTableIterator(iter);
			if (iterArray != null) {
				for(TableIterator<Row> iterE: iterArray) {
					OracleElementIteratorImpl.quietlyCloseTableIterator(iterE);
				}
			}
			throw new OraclePropertyGraphException("getTableIteratorsPartitioned: ", t);
		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("getTableIteratorsPartitioned: end");

		return iterArray;

	}

	//
	// clear table DOP
	//
	protected int m_clearTableDOP = Parameters.getInstance().getClearTableDop();
	public void setClearTableDOP(final int dop)
	{
		// Zero or negative values are rejected, because the DOP sizes the handle and iterator
		// arrays.
		if (dop <= 0) {
			throw new IllegalArgumentException("setClearTableDOP: DOP must be positive");
		}

		if (ms_log.isDebugEnabled()) {
			ms_log.debug("setClearTableDOP: to new value ", Integer.toString(dop));
		}
		m_clearTableDOP = dop;
	}

	public int getClearTableDOP()
	{
		return (m_clearTableDOP);
	}

}
