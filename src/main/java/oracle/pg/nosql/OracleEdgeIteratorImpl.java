/*
 * Turns each row of a NoSQL edge-table scan into an OracleEdge, and an optimization flag decides
 * how much of the row is read. next() first makes sure a current row is positioned, using the
 * inherited hasNext(). It then reads the edge id, the label, the two endpoint vertex ids and the
 * property map in that order, returning early with a lighter object as soon as the flag is
 * satisfied. After a fully handled row it checks the query timeout. Any failure closes the table
 * iterator and is rethrown as OraclePropertyGraphException, except that a timeout under graceful
 * mode returns instead.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.kv.table.MapValue;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * OracleEdgeIteratorImpl for NoSQL
 *
 */
public class OracleEdgeIteratorImpl
    extends OracleElementIteratorImpl implements Iterator<Edge> {

    static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeIteratorImpl.class);

    /**
     * A null flag means the edge is built in full, with both endpoints and all properties.
     */
    private OraclePropertyGraphBase.OptimizationFlag m_optFlag = null;
    /**
     * Placeholder returned for every row under DO_NOT_CREATE_OBJECT, so callers in that mode
     * receive no real edge data.
     */
    private OracleEdge EMPTY_EDGE = OracleEdge.getEmptyInstance();
    /**
     * Counts the edges that reach the end of next(); it drives the progress log every 100000
     * edges.
     */
    long m_lCount = 0;
    static boolean ms_bShowProgress = (Parameters.getInstance()).showProgress();
    /**
     * Start of the scan and time of the last progress report; both are used to report elapsed and
     * per-batch milliseconds.
     */
    long m_lStartTime = System.currentTimeMillis();
    long m_lPrevTime = System.currentTimeMillis();

    /**
     * Uses the graph's default edge optimization flag.
     */
    OracleEdgeIteratorImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter) {
        this(opg, tableIter, opg.getDefaultEdgeOptFlag()); 
    }
        
    OracleEdgeIteratorImpl(OraclePropertyGraph opg, TableIterator<Row> tableIter,
                 OraclePropertyGraphBase.OptimizationFlag optFlag) {
        ms_log.debug("OracleEdgeIteratorImpl: constructor");
        m_opg = opg;
        m_tableIter = tableIter;
        // Rows are interpreted against the graph's edge table columns eid, el, svid, dvid and kvs.
        m_table = m_opg.getEdgeNoSQLTab();

        m_optFlag = optFlag; 
        // With bNextInvoked false, the first next() calls hasNext() itself to position
        // m_rowCurrent.
        bNextInvoked = false;
        bNextExhausted = false;
    }

    @Override
    public OracleEdge next() {
        if (ms_log.isDebugEnabled() && 
            (Parameters.getInstance()).isSuperVerboseOn()) {
            ms_log.debug( 
                "next: start");
        }    

        // Lets callers use next() without first calling hasNext(); on an empty or finished scan
        // this throws NoSuchElementException rather than returning null.
        if (!bNextInvoked) {
            ms_log.debug( 
                "next: invoke hasNext because bNextInovked is false");
            boolean b = hasNext();
            if (!b) {
                throw new NoSuchElementException(
                    "no element in this iterator to be consumed");
            }
        }
        OracleEdge oe = null;
        try {
            boolean bObjInfoComplete = false;
            // When the cursor is already exhausted, no row is read and oe stays null.
            if (!bNextExhausted) {

                // Advances past the row without reading any column. Like every early return below,
                // it skips the timeout check and the progress counter at the end of next().
                if (m_optFlag != null &&
                    m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.DO_NOT_CREATE_OBJECT)) {

                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug( 
                            "next: OptimizationFlag = DO_NOT_CREATE_OBJECT ");
                    }
                    moveCursor();
                    return EMPTY_EDGE;
                }
    
                // The edge id is read first because every remaining flag needs it.
                Long lEID = m_rowCurrent.get("eid").asLong().get();
    
                if (m_optFlag != null &&
                    m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_EDGE_ID)) {

                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug( 
                            "next: OptimizationFlag = JUST_EDGE_ID ");
                    }
                    moveCursor();
                    // The edge carries only its id. Marking it as created with an optimization
                    // flag makes refresh() skip the property load for it.
                    oe = OracleEdge.getInstance(m_opg, lEID, 
                        true, getSkipStoreToCache());
                    oe.setCreatedWithOptFlag(true);
                    return oe;
                }
    
                String szEdgeLabel = null;
    
                // OracleEdge.NULL_LBL is the stored marker for an edge without a label; it maps
                // back to a null label.
                String label = m_rowCurrent.get("el").asString().get();
                if (!label.equals(OracleEdge.NULL_LBL)) {
                    szEdgeLabel = label;
                }
                else {
                    ms_log.debug( 
                        "next: null label");
                }
    
                if (m_optFlag != null &&
                    m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_EDGE_ID)) {

                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug( 
                            "next: OptimizationFlag = JUST_LABEL_EDGE_ID ");
                    }
                    moveCursor();
                    oe = OracleEdge.getInstance(m_opg, lEID, 
                        szEdgeLabel, true, getSkipStoreToCache());
                    oe.setCreatedWithOptFlag(true);
                    return oe;
                }

                // dvid is the destination, which becomes the in-vertex; svid is the source, which
                // becomes the out-vertex.
                Long lIID
                    = m_rowCurrent.get("dvid").asLong().get();

                Long lOID 
                    =  m_rowCurrent.get("svid").asLong().get();

                // Both endpoints are partial and hold only an id, so their properties load on the
                // first refresh(). An endpoint that the cache held before this scan keeps loading
                // them under the optimization flags below.
                boolean bInCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lIID, false) != null;
                boolean bOutCached = m_optFlag != null && OracleVertex.getInstance(m_opg, lOID, false) != null;
                OracleVertex inVertex = OracleVertex.getInstance(m_opg, 
                    lIID, 
                    true, /* partial object flag */
                    getSkipStoreToCache());
                inVertex.setPartial(true);

                OracleVertex outVertex = OracleVertex.getInstance(m_opg, 
                    lOID, 
                    true, /* partial object flag */
                    getSkipStoreToCache());

                outVertex.setPartial(true);

                // This mode and JUST_LABEL_VERTEX_EDGE_ID build the same edge, with id, label and
                // both endpoints but no properties. The endpoints were already fetched above.
                if (m_optFlag != null &&
                    m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_VERTEX_EDGE_ID)) {

                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug( 
                            "next: OptimizationFlag = JUST_VERTEX_EDGE_ID ");
                    }

                    moveCursor();
        
                    // Marking the endpoints that this scan created makes refresh() skip
                    // forceRefresh, so they keep only their ids.
                    if (!bOutCached)
                        outVertex.setCreatedWithOptFlag(true);
                    if (!bInCached)
                        inVertex.setCreatedWithOptFlag(true);
    
                    oe = OracleEdge.getInstance(m_opg,outVertex, inVertex,
                        szEdgeLabel, lEID, true, getSkipStoreToCache());
    
                    oe.setCreatedWithOptFlag(true);
                    return oe;
                }

                if (m_optFlag != null &&
                    m_optFlag.equals(OraclePropertyGraphBase.OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID)) {

                    if (ms_log.isDebugEnabled()) {
                        ms_log.debug( 
                            "next: OptimizationFlag = JUST_LABEL_VERTEX_EDGE_ID ");
                    }

                    moveCursor();
        
                    if (!bOutCached)
                        outVertex.setCreatedWithOptFlag(true);
                    if (!bInCached)
                        inVertex.setCreatedWithOptFlag(true);
    
                    oe = OracleEdge.getInstance(m_opg,outVertex, inVertex,
                        szEdgeLabel, lEID, true, getSkipStoreToCache());
    
                    oe.setCreatedWithOptFlag(true);
                    return oe;
                }

                if (ms_log.isDebugEnabled()) {
                    ms_log.debug( 
                        "next: OptimizationFlag = NULL ");
                }
            
                // The full path: build the edge and then copy in every stored property.
                oe = OracleEdge.getInstance(m_opg,outVertex, inVertex, 
                    szEdgeLabel, lEID, true, getSkipStoreToCache());
    
    
                // kvs holds the edge properties. decodeKVS fills two parallel arrays of the map's
                // size, and decodeObject turns each stored string back into a value.
                MapValue mv = m_rowCurrent.get("kvs").asMap();

                if (mv != null) {
                    int iKVSize = mv.size();
                    if (iKVSize != 0) {
    
                        String[] saKeys = new String[iKVSize];
                        String[] saValues = new String[iKVSize];
                        OraclePropertyGraph.decodeKVS(mv, saKeys, saValues);
    
                        for (int idx = 0; idx < iKVSize; idx++) { 
                            String szKey = saKeys[idx];
                            Object objVal = m_opg.decodeObject(saValues[idx]);
    
                            // skipQueue true means loading a stored property does not refresh the
                            // edge, does not check for a transient graph, and does not queue the
                            // edge as updated.
                            oe.setProperty(szKey, objVal, true);
                        }
                    }
                }

                if (ms_log.isDebugEnabled()) {
                    ms_log.debug( 
                        "next: oe ", oe.getId());
                }

                moveCursor();
            }

            // Under graceful timeout an expired query only sets m_bTimedOut and the edge is still
            // returned. Otherwise checkQueryExecutionTimeOut decides, and anything it throws is
            // handled by the catch below.
            if (m_gracefulTimeout) {
                m_bTimedOut = checkGracefulTimeout();
            }
            else {
                checkQueryExecutionTimeOut();
            }
        }
        catch (Throwable t) {
            ms_log.debug( 
                "next: Throwable ", t);
            // The scan is closed and dropped on any failure. Errors from closing are swallowed so
            // that the original throwable is what gets reported.
            try {
                safeCloseAndDeregisterIfNeeded(m_tableIter);
                m_tableIter = null;
            }
            catch (Exception e) {
            }
            // An IOException is treated as a query timeout. In graceful mode whatever edge was
            // built so far, possibly null, is returned instead of throwing.
            if (t instanceof IOException) {
                m_bHitTimeoutAlready = true;
                ms_log.debug( 
                    "next: Query timeout exception(1013)");
                if (m_gracefulTimeout) {
                    return oe;
                }
            }
            else {
                ms_log.debug( 
                    "next: Throwable ", t);
            }
            // Every other failure, and a timeout outside graceful mode, reaches the caller wrapped
            // in OraclePropertyGraphException.
            throw new OraclePropertyGraphException(t);
        }

        ++ m_lCount;

        // Logs every 100000 edges. For example, on the 200000th edge it logs the milliseconds
        // since the 100000th and since construction, then resets m_lPrevTime.
        if ((Parameters.getInstance()).showProgress() && (m_lCount % 100000 == 0)) {
            ms_log.info(
                Thread.currentThread().getName() + 
                " next: progress to " + m_lCount +
                " in (ms) " +  (System.currentTimeMillis() - m_lPrevTime) + 
                ", after (ms) " + (System.currentTimeMillis() - m_lStartTime));
            m_lPrevTime = System.currentTimeMillis();
        }

        return oe;
    }
}
