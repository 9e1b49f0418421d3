package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.EdgeCache;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphConstants;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;
import oracle.pg.common.VertexCache;

public class OraclePropertyGraph extends OraclePropertyGraphBase implements OraclePropertyGraphAnalytics,OracleChangeTracker
{
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
    protected static final boolean ms_bShowProgress = Parameters.getInstance().showProgress();
    boolean m_bIsFromGraphConfig = false;
    static boolean ms_bDebug;
    private Oracle m_oracle;
    private String m_szVertexTabName;
    private String m_szEdgeTabName;
    private String m_szIdxMetaTabName;
    private String m_szSnapshotTabName;
    private String m_szSkeletonTabName;
    private String m_szXQVIndexName;
    private String m_szXQEIndexName;
    private String m_szXQGIndexName;
    private String m_szXVPIndexName;
    private String m_szXDEIndexName;
    private String m_szXSEIndexName;
    private String m_szXEPIndexName;
    private String m_szXDGIndexName;
    private String m_szXSGIndexName;
    private OracleCallableStatement m_csAddVertex = null;
    private OracleCallableStatement m_csAddVertex2 = null;
    private OracleCallableStatement m_csAddVertex3 = null;
    private OracleCallableStatement m_csAddEdge = null;
    private OracleCallableStatement m_csAddEdge2 = null;
    private OracleCallableStatement m_csAddEdge3 = null;
    private PreparedStatement m_csDeleteVertex = null;
    private PreparedStatement m_psDeleteEdge = null;

    private VertexCache m_vertexCache = null;
    private EdgeCache m_edgeCache = null;

    @Override
	public Iterable<Vertex> getVertices(final String key, final Object value, final Class dtClass, boolean acceptWildcard,final boolean useLuceneSyntax)
	{
	    ms_log.debug("getVertices: start with key ", key);
        if(key==null)
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Key cannot be set to null");
        }

        // Pending in-memory changes are written first so the query below sees them.
        flushUpdates();

        // flushUpdates does not refresh index caches when skipping is enabled, so a wildcard
        // lookup refreshes them here.
        if(acceptWildcard && isSkipRefreshIndicesEnabled())
        {
            ms_log.debug("getVertices: using wildcards, refresh indices if not done before");
            this.getOracleIndexManager().refreshIndicesCache();
        }

        if(isVertexAutoIndexEnabled(key)) //we can use Lucene syntax
        {
    	    ms_log.info("getVertices: get vertices from vertex auto index");
            if(useLuceneSyntax)
            {
                ms_log.debug("getVertices: get vertices from vertex auto index");
        	    return (Iterable<Vertex>)(getOracleIndexManager().getVertexAutoIndexer().get(key,value,dtClass,acceptWildcard));
            }
            else
            {
                ms_log.info("getVertices: value in Oracle syntax, use Oracle Database");
            }
        }

        // This is going to be expensive operation.
        if(useLuceneSyntax)
        {
            ms_log.debug("getVertices: query in Lucene syntax without automatic index enabled");
            throw new oracle.pg.common.OraclePropertyGraphException("Cannot execute getVertices operation over database with value using Lucene syntax, indices not enabled");
        }
        else
        {
            ms_log.debug("getVertices: get vertices from database");
            ResultSet rs = null;
            PreparedStatement ps = null;
            OracleVertexIterableImpl iterable = null;
            try
            {
                // The subquery finds the ids of vertices having a matching key (and value). The
                // outer query returns every property row of those vertices, ordered by vid so the
                // rows of one vertex come back adjacent.
                final StringBuilder sbQuery = new StringBuilder("select vid,vl,k,t,v,vn,"+processVT("vt")+",vts,vte from ").append(this.getVertexTabName());

                sbQuery.append(" where VID in (SELECT VID FROM ").append(this.getVertexTabName());
                sbQuery.append(" where k = ? ");
                if(value!=null)
                {
                    ms_log.debug("getVertices: value is not null, add to query restrictions");
                    sbQuery.append(" and ");
                    appendQueryForGet(sbQuery,value,"getVertices",acceptWildcard);
                }
                sbQuery.append(" ) ");
                sbQuery.append(" order by vid ");

                if (ms_log.isDebugEnabled()) ms_log.debug("getVertices: query ", sbQuery.toString());
                ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
                ((OraclePreparedStatement)ps).setFormOfUse(1,OraclePreparedStatement.FORM_NCHAR);
                ps.setString(1,key);

                if(value!=null)
                {
                    ms_log.debug("getVertices: value is not null, set value to match");
                    setStmtArgumentForGet(ps,value,2,"getVertices");
                }

                // On success the result set and statement are not closed here; they stay open for
                // the returned iterable to read.
                rs = ps.executeQuery();
                iterable = new OracleVertexIterableImpl(this,rs);
                final OracleVertexIteratorImpl iterator = iterable.iterator();
                iterator.setQueryFetchSize(this.getQueryFetchSize());
            }
            catch(SQLException e)
            {
                ms_log.debug("getVertices:",e);
                // On failure nothing is handed out, so both are closed before rethrowing.
                OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,ps);
                throw new oracle.pg.common.OraclePropertyGraphException(e);
            }
            catch(IOException e)
            {
                ms_log.error("getVertices:",e);
                OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,ps);
                throw new oracle.pg.common.OraclePropertyGraphException(e);
            }
            finally
            {
                ms_log.debug("getVertices: done .................... ");
            }
            return iterable;
        }
	}

	@Override
    public void removeEdge(final Edge edge)
    {
        if(edge==null)
        {
            ms_log.debug("removeEdge: edge is null. Do nothing.");
            return;
        }

        // Transient graphs reject every update, including removals.
        if(this.isTransientPropertyGraphInstance())
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }

        if(!(edge instanceof OracleEdge))
        {
            ms_log.error("removeEdge: vertex is not of type OracleEdge");
            return;
        }

        if (ms_log.isDebugEnabled()) ms_log.debug("removeEdge: start with edge ", edge.getId());
        // Removal is only queued; the row is deleted at the next flush or commit.
        maintainQueue((OracleEdge)edge,OraclePropertyGraphConstants.QueueAction.REMOVE);
        this.m_edgeCache.remove((OracleEdge)edge);
    }

    @Override
    public void removeVertex(final Vertex vertex)
    {
        if(vertex==null)
        {
            ms_log.debug("removeVertex: vertex is null. Do nothing.");
            return;
        }

        if(this.isTransientPropertyGraphInstance())
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is a transient graph, no update operations allowed");
        }
        if(!(vertex instanceof OracleVertex))
        {
            ms_log.error("removeVertex: vertex is not of type OracleVertex");
            return;
        }

        if (ms_log.isDebugEnabled()) ms_log.debug("removeVertex: start with vertex ", vertex.getId());
        maintainQueue((OracleVertex)vertex,OraclePropertyGraphConstants.QueueAction.REMOVE);
        this.m_vertexCache.remove((OracleVertex)vertex);

        //remove the adjacent edges of this vertex from the edge cache
        Iterable<Edge> iter = ((OracleVertex)vertex).getEdgesNoFlush(Direction.BOTH, null, (String[]) null);
        if(iter==null || iter.iterator()==null)
        {
            ms_log.debug("removeVertex: no adjacent edges found");
            return;
        }

        ms_log.debug("removeVertex: remove adjacent edges from cache");
        Iterator<Edge> it = iter.iterator();
        while(it.hasNext())
        {
            this.m_edgeCache.remove((OracleEdge)it.next());
        }
    }

    /**
     * Set only after a full shutdown; once set, commit throws.
     */
    private boolean m_bShutdownCalled = false;
	@Override
	public void shutdown()
	{
        ms_log.debug("shutdown: start");
        // Repeat calls are no-ops. A graph already disposed is not committed, since commit would
        // throw.
        if(m_bShutdownCalled)
        {
            ms_log.debug("shutdown: called before. no op");
            return;
        }
        if(m_bDisposed)
        {
            ms_log.debug("shutdown: dispose called before. no op");
            return;
        }
        ms_log.debug("shutdown: start");
        // Must precede dispose: commit refuses to run once the graph is disposed.
        commit(); // flush updates and commit
        ms_log.debug("shutdown: close indices");
        getOracleIndexManager().close();
        dispose();
        m_bShutdownCalled = true;
        ms_log.debug("shutdown: done");
	}
	protected boolean m_bDisposed = false;
	/**
	 * Releases statements and caches. Queued updates are discarded, not flushed. The underlying
	 * Oracle is closed only when this graph created it from a graph config; otherwise the caller's
	 * connection is left open. If closing it fails, the disposed flag stays false.
	 */
	public void dispose()
	{
        ms_log.debug("dispose: start");
        if(m_bDisposed)
        {
            ms_log.debug("dispose: called before. no op");
            return;
        }

        ms_log.debug("dispose: close statements");
        closeStatements();

        ms_log.debug("dispose: clear queue");
        if(this.m_vecElements!=null)
            this.m_vecElements.clear();

        getVertexCache().clearCache();
        getEdgeCache().clearCache();

        if(m_bIsFromGraphConfig)
        {
            ms_log.debug("dispose: closing Oracle from graph config");
            try{
                this.getOracle().dispose();
            }
            catch(SQLException ex)
            {
                throw new oracle.pg.common.OraclePropertyGraphException(ex);
            }
        }
        else
        {
            ms_log.debug("dispose: graph not created from config, do not close connection");
        }
        m_bDisposed=true;
        ms_log.debug("dispose: done");
	}

	@Override
	public void rollback()
	{
		try
		{
		    ms_log.debug("rollback: start ");
		    this.m_oracle.getConnection().rollback();
		}
		catch (SQLException sqle)
		{
		    ms_log.debug("rollback: SQLException ",sqle);
			throw new oracle.pg.common.OraclePropertyGraphException(sqle);
		}
	}

	@Override
	public void commit()
	{
	    commit(true);
	}

    /**
     * Refreshes index caches, writes queued updates, commits the connection, and only then commits
     * indices if requested. Throws once the graph is disposed or shut down. A read-only
     * transaction (error 16000) is ignored rather than thrown.
     */
    public void commit(boolean bCommitIndices)
    {
        if(m_bDisposed || m_bShutdownCalled)
        {
            throw new oracle.pg.common.OraclePropertyGraphException("Property Graph is already shutdown");
        }

        try
        {
            ms_log.debug("commit: start ");


            long lStartTime = 0;
            long duration = 0;
            if (ms_bShowProgress) lStartTime = System.currentTimeMillis();
            ms_log.debug("commit: refresh indices caches");
        	getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress)
            {
               duration = System.currentTimeMillis() - lStartTime;

               // set timers
               m_lCountRefreshIndicesCall++;
               m_lTimeSpentInRefreshIndices+=duration;
            }

            flushUpdates();
            this.m_oracle.getConnection().commit();

            if(bCommitIndices){
                commitIndices();
            }
        }
        catch (SQLException sqle)
        {
            //For READ ONLY transactions, ignore.
            if(sqle.getErrorCode()!=16000)
            {
                ms_log.debug("commit: SQLException ",sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
            else
                ms_log.debug("commit: ignore commit problem in READONLY mode");
        }
    }

    /**
     * Instance getters return owner-qualified names, for example OWNER.name.
     */
    public String getSkeletonTabName()
    {
        return getGraphOwner()+"."+m_szSkeletonTabName;
    }
    /**
     * The static name builders validate the graph name, append a fixed suffix, and check the
     * result as a simple SQL name. A validated name G gives GGT$ here, GE$ for edges, GVT$ for
     * vertices, GIT$ for text index metadata and GSS$ for snapshots. SQLException is rethrown as
     * OraclePropertyGraphException.
     */
    static String getSkeletonTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"GT$"); }
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }

    static String getEdgeTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"GE$");}
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }
    public String getEdgeTabName()
    {
        return getGraphOwner()+"."+m_szEdgeTabName;
    }
    /**
     * Codes are matched case-insensitively; any other code throws IllegalArgumentException.
     */
    public String getSkeletonTabIdxName(String szCode)
    {
        if("SDE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXSGIndexName;
        if("DSE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXDGIndexName;
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQGIndexName;
        throw new IllegalArgumentException("getEdgeTabIdxName: code not in (SDE,DSE,UQ)");
    }
    public String getEdgeTabIdxName(String szCode)
    {
        if("SDE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXSEIndexName;
        if("DSE".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXDEIndexName;
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQEIndexName;
        if("SP".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXEPIndexName;
        throw new IllegalArgumentException("getEdgeTabIdxName: code not in (SDE,DSE,UQ)");
    }

    public String getVertexTabIdxName(String szCode)
    {
        if("UQ".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXQVIndexName;
        if("SP".equalsIgnoreCase(szCode)) return getGraphOwner()+"."+m_szXVPIndexName;
        throw new IllegalArgumentException("getVertexTabIdxName: code not in (UQ)");
    }

    static String getTextIndexTabName(final Oracle oracle, String szGraphName)
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"IT$"); }
        catch( SQLException ex) { throw new oracle.pg.common.OraclePropertyGraphException(ex); }
    }
    public String getTextIndexTabName()
    {
        return getGraphOwner()+"."+m_szIdxMetaTabName;
    }

    static String getSnapshotTabName(final Oracle oracle, String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"SS$"); }
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }
    public String getSnapshotTabName()
    {
        return getGraphOwner()+"."+m_szSnapshotTabName;
    }

    static String getVertexTabName(final Oracle oracle,String szGraphName) throws SQLException
    {
        try { szGraphName=Util.getValidatedGraphName(oracle.getConnection(), szGraphName);
            return Util.simpleSqlNameCheck(oracle.getConnection(),szGraphName+"VT$");}
        catch (SQLException e) { throw new oracle.pg.common.OraclePropertyGraphException(e); }
    }

    public String getVertexTabName()
    {
        return getGraphOwner()+"."+m_szVertexTabName;
    }

    private List<OracleElement> m_vecElements = new ArrayList<OracleElement>();
    /**
     * Anything that is not an OracleEdge is cast to OracleVertex, so other element types fail with
     * ClassCastException.
     */
    void addUpdatedElement(OracleElement e)
    {
           if(e instanceof OracleEdge) addUpdatedEdge((OracleEdge)e); else addUpdatedVertex((OracleVertex)e);
    }
    public void addUpdatedEdge(OracleEdge e)
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("addUpdatedEdge: adding e ", e.getLabel());
        maintainQueue(e,OraclePropertyGraphConstants.QueueAction.ADD);
    }
    public void addUpdatedVertex(OracleVertex v)
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("addUpdatedVertex: adding v ", v.getId());
        maintainQueue(v,OraclePropertyGraphConstants.QueueAction.ADD);
    }
    void addUpdatedElementWithIndices(OracleElement e)
    {
        if(e instanceof OracleEdge) addUpdatedEdgeWithIndices((OracleEdge)e); else addUpdatedVertexWithIndices((OracleVertex)e);
    }
    void addUpdatedEdgeWithIndices(OracleEdge e)
    {
        if(ms_bDebug) ms_log.debug("addUpdatedEdgeWithIndices: adding e ", e);
        maintainQueue(e,OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
    }
    void addUpdatedVertexWithIndices(OracleVertex v)
    {
        if(ms_bDebug) ms_log.debug("addUpdatedVertexWithIndices: adding v ", v.getId());
        maintainQueue(v,OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES);
    }

    /**
     * Records the element's pending action and moves it to the tail of the queue. An earlier entry
     * of the same kind with an equal id is dropped first, so each vertex or edge id appears at
     * most once and the latest action wins. For example, adding then removing vertex 7 before a
     * flush leaves one entry flagged TO_BE_REMOVED. A vertex and an edge with the same id are kept
     * apart. The match is by id, not identity, so a different object with the same id replaces the
     * queued one.
     */
    private void maintainQueue(OracleElement oe,OraclePropertyGraphConstants.QueueAction qa)
    {
        if(qa==OraclePropertyGraphConstants.QueueAction.ADD)
            oe.setFlag(OracleElement.FLAG.TO_BE_ADDED); //if it existed already with intended remove, it will take it out
        else
        if(qa==OraclePropertyGraphConstants.QueueAction.ADD_UPDATE_INDICES)
            oe.setFlag(OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES);
        else
            oe.setFlag(OracleElement.FLAG.TO_BE_REMOVED); //if intended add later, take out and add again
        for(int idx=0;idx<m_vecElements.size();idx++)
        {
            if(oe instanceof OracleVertex && m_vecElements.get(idx) instanceof OracleVertex
                  && oe.getId().equals(m_vecElements.get(idx).getId()) ||
               oe instanceof OracleEdge && m_vecElements.get(idx) instanceof OracleEdge
                  && oe.getId().equals(m_vecElements.get(idx).getId()))
            {
                ms_log.debug("maintainQueue: in the queue already. take it out for an re-entry");
                m_vecElements.remove(idx);
                break;
            }
        }
        m_vecElements.add(oe);
        // Flushes only once the queue grows past the queue size. With a size of 100, the 101st
        // distinct element triggers the write.
        if(m_vecElements.size() > getQueueSize()) flushUpdates();
    }

    /**
     * Drops pending changes without writing them.
     */
    public synchronized void clearUpdateQueue()
    {
        m_vecElements.clear();
    }

    long m_lTimeSpentInRefreshIndices=0;
    long m_lCountRefreshIndicesCall=0;
    /**
     * Writes every queued change, then sends all batches. The queue is cleared only after every
     * batch is sent. If an exception escapes, or error 16000 is ignored, the entries stay queued
     * and are written again on the next flush. An empty queue returns at once without refreshing
     * the index caches.
     */
    synchronized void flushUpdates()
    {
        ms_log.debug("flushUpdates: start");
        if(m_vecElements.size()==0)
        {
            ms_log.debug("flushUpdates: no op");
            return;
        }

        long lStartTime = 0;
        long duration = 0;

        // When refresh is skipped here, callers that need fresh index caches, such as wildcard
        // lookups in getVertices, refresh them themselves.
        if(!isSkipRefreshIndicesEnabled())
        {
            if (ms_bShowProgress) lStartTime = System.currentTimeMillis();
            ms_log.debug("commit: refresh indices caches");
            getOracleIndexManager().refreshIndicesCache();
            if (ms_bShowProgress)
            {
               duration = System.currentTimeMillis() - lStartTime;
               // set timers
               m_lCountRefreshIndicesCall++;
               m_lTimeSpentInRefreshIndices+=duration;
            }
        }


        try
        {
            // The flag set by maintainQueue decides the statement used; any flag other than the
            // two add flags is treated as removal.
            for (int idx = 0; idx < m_vecElements.size(); idx++)
            {
                final OracleElement oe = m_vecElements.get(idx);
                if (oe instanceof OracleVertex)
                {
                    if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
                    {
                        ms_log.debug("flushUpdates: physically add vertex");
                        addVertexInternal((OracleVertex) oe,false);
                    }
                    else
                        if(oe.getFlag()==OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
                        {
                            ms_log.debug("flushUpdates: physically add vertex and update indices");
                            addVertexInternal((OracleVertex) oe,true);
                        }
                    else //TO_BE_REMOVED
                    {
                        ms_log.debug("flushUpdates: physically remove vertex");
                        removeVertexInternal((OracleVertex) oe);
                    }
                }
                else
                {
                    if (oe.getFlag() == OracleElement.FLAG.TO_BE_ADDED)
                    {
                        ms_log.debug("flushUpdates: physically add edge");
                        addEdgeInternal((OracleEdge) oe,false);
                    }
                    else
                        if(oe.getFlag()==OracleElement.FLAG.TO_BE_ADDED_UPDATE_INDICES)
                        {
                            ms_log.debug("flushUpdates: physically add edge and update indices");
                            addEdgeInternal((OracleEdge) oe,true);
                        }
                    else //TO_BE_REMOVED
                    {
                        ms_log.debug("flushUpdates: physically remove edge");
                        removeEdgeInternal((OracleEdge) oe);
                    }
                }
            }
            // Batches go out in a fixed order: vertex adds, edge adds, edge deletes, then vertex
            // deletes.
            m_csAddVertex.sendBatch();
            m_csAddVertex2.sendBatch();
            m_csAddVertex3.sendBatch();
            m_csAddEdge.sendBatch();
            m_csAddEdge2.sendBatch();
            m_csAddEdge3.sendBatch();
            ((OraclePreparedStatement)this.m_psDeleteEdge).sendBatch();
            ((OraclePreparedStatement)this.m_csDeleteVertex).sendBatch();
            m_vecElements.clear();
        }
        catch(SQLException sqle)
        {
            //For READ ONLY transactions, ignore.
            if(sqle.getErrorCode()!=16000)
            {
                ms_log.debug("flushUpdates: SQLException ",sqle);
                throw new oracle.pg.common.OraclePropertyGraphException(sqle);
            }
            else
                ms_log.debug("flushUpdates: ignore flush problem in READONLY mode");
        }
        catch(IOException ioe)
        {
            ms_log.error("flushUpdates: ioe ",ioe);
            throw new oracle.pg.common.OraclePropertyGraphException(ioe);
        }
        ms_log.debug("flushUpdates: done");
    }

	/**
	 * Only the caches are emptied; queued updates are neither flushed nor discarded.
	 */
	@Override
	public void clearCache()
	{
	    ms_log.debug("clearCache: start");
		if(this.m_edgeCache!=null)
			this.m_edgeCache.clearCache();
		if(this.m_vertexCache!=null)
			this.m_vertexCache.clearCache();
		ms_log.debug("clearCache: done");
	}
}
