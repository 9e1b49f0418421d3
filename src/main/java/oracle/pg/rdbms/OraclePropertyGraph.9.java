package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Vertex;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexFilterCallback;

public class OraclePropertyGraph extends OraclePropertyGraphBase
  implements OraclePropertyGraphAnalytics,
             OracleChangeTracker
{

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  private Oracle m_oracle;

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns)
  {
    // With no SCN, the query reads current data, because no "as of scn" clause is added.
    return getVertices(conns, (Long) null);
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number 
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN)
  {
    // This starts at partition 0 and stores the vertices to the cache.
    return getVertices(conns, longEndSCN, false, 0);
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number
   * @param bSkipStoreToCache whether to skip storing the vertices to the cache
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID)
  {
    return getVertices(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, (String[])null);
  }

  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String key)
  {
    // A single key is wrapped in a one-element array, so a null key still takes the key-filter
    // path.
    return getVertices(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, new String[]{key});
  }

  /**
   * Return an iterable collection of vertices within an asOfScn.
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param longEndSCN AsOfScn number
   * @param bSkipStoreToCache whether to skip storing the vertices to the cache
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVertices(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys)
  {
	  // The partitioned path is the default. Only the exact property value "false" switches to the
	  // modulo split, and an unset property stays partitioned.
	  if(!"false".equals(System.getProperty("oracle.pg.rdbms.usePtn"))) {
		  return getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys);
	  }
	  else {
		  return getVerticesNonPartitioned(conns, longEndSCN, bSkipStoreToCache, keys);
	  }
  }
  
  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean skipStoreToCache, int startPartitionID)
  {
    // With no SCN, the query reads current data and keys are not filtered.
    return getVerticesPartitioned(conns, (Long) null, skipStoreToCache, startPartitionID, (String[])null);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean skipStoreToCache, int startPartitionID, String[] keys)
  {
    return getVerticesPartitioned(conns, (Long) null, skipStoreToCache, startPartitionID, keys);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, boolean bSkipStoreToCache, int startPartitionID, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    return( getVerticesPartitioned(conns, (Long)null, bSkipStoreToCache, startPartitionID, (String[])null, vfc, flag));
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, String[] keys)
  {
    // This starts at partition 0 and does not skip the cache.
    return getVerticesPartitioned(conns, longEndSCN, false, 0, keys);
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys)
  {
     // The graph's own filter callback is used.
     return getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys, getVertexFilterCallback() );
  }

  /**
   * Return an iterable collection of vertices.
   *
   * An array of connections is passed in to allow executing multi-query on different sessions in
   * parallel.
   *
   * The query returns the records including the VID, VL, K, T, V, VN, VT, VTS, VTE columns.
   *
   * @param conns Array of Connections to run queries in parallel
   * @param keys a list of keys
   * @param vfc Implementation of the VertexFilterCallback interface
   * @return Iterable collection of vertices
   */
  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys, VertexFilterCallback vfc )
  {
    // The graph's default optimization flag is used.
    return( getVerticesPartitioned(conns, longEndSCN, bSkipStoreToCache, iStartPartitionID, keys, vfc, getDefaultVertexOptFlag()) );
  }


  public boolean isVirtualPropertyGraph()
  {
	  try {
		int iNumVertexPtns = getVertexPartitionsNumberInternal();
		// A graph with zero or fewer vertex partitions counts as virtual. The queries then skip
		// the partition clause and the index hint.
		return (iNumVertexPtns<=0);
	 } catch (SQLException e) {

		throw (new oracle.pg.common.OraclePropertyGraphException(e));
	 }
  }
  
  
  /**
   * The default comes from Parameters at construction. Zero is accepted by the setter, and
   * negatives are rejected.
   */
  private int m_iRowPrefetch = Parameters.getInstance().getRowPrefetch();

  public int getRowPrefetch()
  {
    return m_iRowPrefetch;
  }

  public void setRowPrefetch(int iRowPrefetch)
  {
    if (iRowPrefetch < 0) {
      throw new IllegalArgumentException("The prefetch cannot be negative");
    }
    m_iRowPrefetch = iRowPrefetch;
    ms_log.debug("setRowPrefetch: m_iRowPrefetch ", m_iRowPrefetch);
  }

  /**
   * This value goes into the parallel(...) hint of every per-partition or per-slot query. Zero is
   * accepted by the setter, and negatives are rejected.
   */
  private int m_iDefaultDOPPerPtn = Parameters.getInstance().getDefaultDOPPerPtn();

  public int getDefaultDOPPerPtn()
  {
    return m_iDefaultDOPPerPtn;
  }

  public void setDefaultDOPPerPtn(int iDefaultDOPPerPtn)
  {
    if (iDefaultDOPPerPtn < 0) {
      throw new IllegalArgumentException("The DOP cannot be negative");
    }
    m_iDefaultDOPPerPtn = iDefaultDOPPerPtn;
    ms_log.debug("setDefaultDOPPerPtn: m_iDefaultDOPPerPtn ", m_iDefaultDOPPerPtn);
  }

  public Iterable<Vertex>[] getVerticesPartitioned(Connection[] conns, Long longEndSCN, boolean bSkipStoreToCache, int iStartPartitionID, String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] start");

    int iArraySize = conns.length;
    // At least one connection is needed, because each query slot runs on conns[idx].
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs[] = null;
    PreparedStatement pstmt[] = null;
    Iterable<Vertex> itr[] = null;  
    try {
      boolean isView = isVirtualPropertyGraph();

      // iStartPartitionID starts with 0
      if(!isView && ((iArraySize+iStartPartitionID)> getVertexPartitionsNumber())){
        // Never ask for more queries than there are partitions left after iStartPartitionID. For
        // example, 4 connections with iStartPartitionID 6 on 8 vertex partitions gives 2 queries.
        // iStartPartitionID must stay below the partition count, or this size falls to zero or
        // below.
        iArraySize = getVertexPartitionsNumber()-iStartPartitionID;
      }

      rs = new ResultSet[iArraySize];
      pstmt = new PreparedStatement[iArraySize];
      itr = new Iterable[iArraySize];
      String szProjectedVars=null;

      // DO_NOT_CREATE_OBJECT and JUST_VERTEX_ID need only the vertex ids, so just distinct vid is
      // selected. A null flag or any other flag selects the full row set.
      if( flag == null ){
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      } else if( OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OptimizationFlag.JUST_VERTEX_ID.equals(flag) ) {
          szProjectedVars="distinct vid";
      } else {
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }

      for (int idx=0; idx < iArraySize; idx++) {
        try {

          StringBuilder sb = null;
          // The partition clause is used only for a partitioned, non-sharded vertex table.
          // Otherwise every query reads the whole table and filters by VID modulo.
          if (!isView && !isShardingDb()){
            // In this branch the K filter applies to the rows themselves, so only the property
            // rows for the given keys are returned.
            if(keys != null && keys.length > 0) {
              sb = new StringBuilder()
              .append("select /*+ INDEX(t ")
              .append( stripSchema(getVertexTabIdxName("UQ")) )
              .append(") ")
              .append(" parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName())
              .append(" partition (p")
              .append( idx + 1 + iStartPartitionID)
              .append(") ")
              .append(" where ( K in (");
              for (int i = 0; i < keys.length; i++) {
                sb.append(" ? ");
                if (i < keys.length - 1)
                  sb.append(" , ");
              }
              sb.append(" ) ) ");
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            } else {
              sb = new StringBuilder()
              .append("select /*+ INDEX(t ")
              .append( stripSchema(getVertexTabIdxName("UQ")) )
              .append(") ")
              .append(" parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName())
              .append(" partition (p")
              .append( idx + 1 + iStartPartitionID)
              .append(") ");
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            }
            // Ordering by vid keeps all rows of one vertex (one per property key K) next to each
            // other in the result.
            sb.append(" order by vid ");
          }
          else{
            sb = new StringBuilder()
              .append("select ")
              .append(" /*+ parallel(")
              .append( getDefaultDOPPerPtn() )
              .append(") ")
              .append(" */ ")
              .append( szProjectedVars )
              .append(" from ")
              .append(" ( select * from ")
              .append(getVertexTabName());
              if (longEndSCN != null) {
                sb.append(" as of scn ").append(longEndSCN);
              }
              sb.append(" ) t ");
            if(keys != null && keys.length > 0) {
              // Without partitions, the rows are split by VID modulo the number of queries. For
              // example, with 3 connections, VID 7 goes to slot 1, since 7 mod 3 = 1.
              sb.append(" where mod(VID, "+iArraySize + ")="+idx + " AND VID in (SELECT VID FROM ")
              .append(getVertexTabName())
              .append(" where ( K in (");
                for (int i=0; i<keys.length;i++)
                        {
                        sb.append(" ? ");
                        if (i<keys.length-1)
                                sb.append(" , ");
                        }
                        sb.append(" ) ) ) ");
            }
            else{
              sb.append(" where mod(VID, "+iArraySize + ")="+idx);
            }
            sb.append(" order by vid ");
          }

          // Statement idx runs on conns[idx]. The slot count can only shrink from conns.length, so
          // every slot has a connection.
          pstmt[idx] = conns[idx].prepareStatement(sb.toString());

          String pstmtKeysStr= " ";
          if(keys != null && keys.length > 0) {
            for (int i=0; i<keys.length;i++) {
              ((OraclePreparedStatement)pstmt[idx]).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
              pstmt[idx].setString(i+1, keys[i]);
              pstmtKeysStr = " " + keys[i];
            }
          }

          if ((ms_log.isInfoEnabled()) && (Parameters.getInstance().showProgress())) {
            ms_log.info("getVerticesPartitioned: [PQ] query " + idx +" = ", sb.toString() + " keys" + pstmtKeysStr);
          }

        } catch (SQLException e) {
            ms_log.debug("getVertices:[PX] ", e);
            // Only this slot's statement is closed here before the unchecked exception is thrown.
            OracleElementIteratorImpl.quietlyCloseStmt(pstmt[idx]);
            throw (new oracle.pg.common.OraclePropertyGraphException(e));
        }
      }

      // Execute the statement prepared above in parallel
      try {
         // All prepared statements run together, and rs is replaced by the array of their result
         // sets, one per slot.
         rs = parallelExecuteStatements(pstmt);
      } catch (Exception e){
            ms_log.error("getVerticesPartitioned:",e);
          for (int idx=0; idx < iArraySize; idx++) {
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs[idx],pstmt[idx]);
        }
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
      }

      // Building the iterables goes through the ResultSet overload, which gives each result set
      // its own graph instance.
      itr = getVerticesPartitioned(rs,bSkipStoreToCache,vfc,flag);
    } catch (SQLException e) {
        ms_log.debug("getVertices:[PX] ", e);
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
    }
    finally {
      ms_log.debug("getVertices:[PX] done .................... ");
    }
    return itr;
  }


  public Iterable<Vertex>[] getVerticesPartitioned(ResultSet[] rsArr, boolean bSkipStoreToCache, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVerticesPartitioned: [PX] ResultSet start");
    int iArraySize = rsArr.length;

    // An empty result set array is rejected before any pending mutations are flushed.
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    Iterable<Vertex> itr[] = null;
    OraclePropertyGraph m_opgs[] = null;
    try {
        itr = new Iterable[iArraySize];
	/*
        * Create a separate OraclePropertyGraph instance per result set, each on the
	* connection of that result set's statement.
        */
	m_opgs = new OraclePropertyGraph[iArraySize];
	
       	for (int idx=0; idx < iArraySize; idx++) {
            try {
	    	  // Each per-slot instance is opened on the connection that produced its result set,
	    	  // so the reading happens in that session.
	    	  java.sql.Connection conn = rsArr[idx].getStatement().getConnection();
	 	  // Owner, name, hash partition count, DDL DOP, tablespaces and options are copied so the
	 	  // instance refers to the same graph.
	 	  m_opgs[idx] =  getInstance(new Oracle((OracleConnection)conn),
			          getGraphOwner(), getGraphName(), getDefaultNumHashPtns(), getDDLDOP(),
				  getTablespace(), getTablespaceSet(), getOptions() );

    		  /* Ensure that this and m_opgs[idx] handles TimeStampTZ the same way .. */
    		  m_opgs[idx].treatTimestampTzAsStr( getTreatTimestampTzAsStr() );

    		  /* Set Transient property graph for each newly created graph */
	 	  m_opgs[idx].setTransientPropertyGraphInstance(true);
		  m_opgs[idx].setTransientPropertyGraphInstance(true);
            	   
		   // A non-null filter callback needs the filtering iterable. Otherwise a plain vertex
		   // iterable is used.
		   if( vfc != null ){
	      	     itr[idx] = new OracleVertexFilterIterableImpl( m_opgs[idx], rsArr[idx], vfc, flag, getQueryFetchSize(), bSkipStoreToCache );
	    	   } else {
	      	     itr[idx] = new OracleVertexIterableImpl( m_opgs[idx], rsArr[idx], flag, getQueryFetchSize(), bSkipStoreToCache );
	    	   }
                
            } catch (SQLException e) {
                ms_log.debug("getVertices:[PX] ResultSet ", e);
		// On failure, the result set of the failing slot is closed before rethrowing.
		OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArr[idx]);
		throw (new oracle.pg.common.OraclePropertyGraphException(e));
            }
	}
    }
    finally
    {
	ms_log.debug("getVertices:[PX] ResultSet done .................... ");
    }
    return itr;
  }

  /*
   * A simple utility function to fetch vertices without using partitions.
   */
  public Iterable<Vertex>[] getVerticesNonPartitioned(Connection[] conns, Long longEndSCN, String[] keys)
  {
    // By default, vertices are stored to the cache.
    return getVerticesNonPartitioned(conns, longEndSCN, false, keys); 
  }

  /*
   * Same as above, with a parameter for skipping the store to cache.
   */
  public Iterable<Vertex>[] getVerticesNonPartitioned(Connection[] conns, 
		  Long longEndSCN, boolean bSkipStoreToCache, String[] keys)
  {
    ms_log.debug("getVerticesNonPartitioned: [PX] start");

    int iArraySize = conns.length;
    // An empty connection array is rejected before any pending mutations are flushed.
    if (iArraySize < 1)
    {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs1[] = new ResultSet[iArraySize];
    PreparedStatement pstmt1[] = new PreparedStatement[iArraySize];
    OracleVertexIterableImpl itr1[] = new OracleVertexIterableImpl[iArraySize];
    try
    {
      for (int idx=0; idx < iArraySize; idx++) {
        try {
          StringBuilder sb = new StringBuilder()
            .append("select vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte from ")
            .append(getVertexTabName());
	  
          if (longEndSCN != null) {
            sb.append(" as of scn ").append(longEndSCN);
          }
          // abs() puts negative VIDs in a non-negative slot. For example, with 4 connections, VID
          // -6 goes to slot 2.
          sb.append(" where mod(abs(vid),")
            .append(iArraySize)
            .append(" )=")
            .append(idx);

	  if(keys != null && keys.length > 0) {
            sb.append(" and VID in (SELECT VID FROM ")
            .append(getVertexTabName())
            .append(" where ( K in (");
            for (int i=0; i<keys.length;i++)
            {
              sb.append(" ? ");
              if (i<keys.length-1)
                sb.append(" , ");
            }
            sb.append(" ) ) ) ");
	  }

          sb.append(" order by vid ");

          if ((ms_log.isInfoEnabled()) && (Parameters.getInstance().showProgress())) {
            ms_log.info("getVertices: [PQ] query " + idx +" = ", sb.toString());
          }

          pstmt1[idx] = conns[idx].prepareStatement(sb.toString());
          if(keys != null && keys.length > 0) {
            for (int i=0; i<keys.length;i++)
            {
              ((OraclePreparedStatement)pstmt1[idx]).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
              pstmt1[idx].setString(i+1, keys[i]);
            }
	  }

          // In the non-partitioned path each query runs as soon as it is prepared, one connection
          // after another, not as a parallel batch.
          rs1[idx] = pstmt1[idx].executeQuery();

          // These iterables all share this graph instance instead of using one instance per
          // connection.
          itr1[idx] = new OracleVertexIterableImpl(this, rs1[idx]);
          // Skip-cache and fetch size are set on the iterator obtained here from each iterable.
          OracleVertexIteratorImpl itr1_2 = itr1[idx].iterator(); 
	  itr1_2.setSkipStoreToCache(bSkipStoreToCache);
          itr1_2.setQueryFetchSize( this.getQueryFetchSize()); 

        } catch (SQLException e) {
            ms_log.debug("getVertices:[PX] ", e);
            OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs1[idx],pstmt1[idx]);
            throw (new oracle.pg.common.OraclePropertyGraphException(e));
        }
      }
    }
    finally
    {
      ms_log.debug("getVertices:[PX] done .................... ");
    }
    // The array of OracleVertexIterableImpl is returned as Iterable<Vertex>[], one entry per
    // connection.
    return itr1;
  }

  private String getMonitorHint()
  {
    // The monitor hint is added only when SQL monitoring is switched on in Parameters. Otherwise
    // it adds nothing to the hint.
    if (Parameters.getInstance().isSqlMonitor()) {
      return (" monitor ");
    }
    return ("");
  }

  @Override
  public Iterable<Vertex> getVertices()
  {
    // This reads current data, with no key filter, using the graph's filter callback and default
    // flag.
    return( getVertices((Long)null, (String[])null, getVertexFilterCallback(), getDefaultVertexOptFlag()) );
  }

  @Override
  public Iterable<Vertex> getVertices(String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    return( getVertices((Long)null, keys, vfc, flag));
  }

  public Iterable<Vertex> getVertices(ResultSet rs, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    Iterable<Vertex> itr = null;
    ms_log.debug("getVertices: with result set start");

    // allow caller to pass in null
    if (rs == null) {
      ms_log.debug("getVertices: result set null");
      // A null result set gives null back, not an empty iterable.
      return (null);
    }

    try {
      if (vfc != null) {
        itr = new OracleVertexFilterIterableImpl(this, rs, vfc, flag, getQueryFetchSize());
      } else {
        itr = new OracleVertexIterableImpl(this, rs, flag, getQueryFetchSize());
      }
    } catch (SQLException e) {
        ms_log.debug("getVertices:", e);
        // If building the iterable fails, the result set and its statement are both closed.
        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
        throw (new oracle.pg.common.OraclePropertyGraphException(e));
    } finally {
      ms_log.debug("getVertices: done .................... ");
    }
    return itr;
  }


  public Iterable<Vertex> getVertices(Long longEndSCN, String[] keys, VertexFilterCallback vfc, OptimizationFlag flag)
  {
    ms_log.debug("getVertices: start");

    // flush the mutation cache if any
    flushUpdates();

    ResultSet rs = null;
    PreparedStatement pstmt = null;
    Iterable<Vertex> itr = null;
    try {

      String szProjectedVars=null;
      if( flag == null ){
          szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      } else if( OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag)  || OptimizationFlag.JUST_VERTEX_ID.equals(flag) ) {
          szProjectedVars="distinct vid";
      } else {
	  szProjectedVars="vid,vl,k,t,v,vn," + processVT("vt") + ",vts,vte";
      }

      StringBuilder sb = new StringBuilder("select /*+ ")
        .append(getMonitorHint());

      boolean isView = isVirtualPropertyGraph();
      // The unique-index hint is added only when the graph has vertex partitions.
      if( !isView ) {
        sb.append( " INDEX(t ")
          .append( stripSchema( getVertexTabIdxName("UQ")) )
          .append( ") ");
      }
      sb.append(" */ ")
	.append( szProjectedVars )
        .append(" from ")
        .append(getVertexTabName());
      if (longEndSCN != null) {
        sb.append(" as of scn ").append(longEndSCN);
      }
      // The subquery picks whole vertices, meaning every row of any VID that has one of the keys.
      // The partition path at the K filter above keeps only the rows whose own K matches.
      if( keys != null && keys.length > 0 ) {
        sb.append(" WHERE VID in (SELECT VID FROM ")
        .append(getVertexTabName())
        .append(" where ( K in (");
        for (int i=0; i<keys.length;i++)
        {
          sb.append(" ? ");
          if (i<keys.length-1)
                  sb.append(" , ");
        }
        sb.append(" ) ) ) ");
      }
      
      sb.append(" order by vid "); 

      if (ms_log.isDebugEnabled()) {
        ms_log.info("getVertices: query ", sb.toString());
      }

      // The single-query form always runs on this graph's own connection, not a caller-supplied
      // one.
      pstmt = m_oracle.getConnection().prepareStatement(sb.toString());

      if( keys != null && keys.length > 0 ) {
        for (int i=0; i<keys.length;i++)
        {
          ((OraclePreparedStatement)pstmt).setFormOfUse(i+1, OraclePreparedStatement.FORM_NCHAR);
          pstmt.setString(i+1, keys[i]);
        }
      }

      rs = pstmt.executeQuery();

      itr = getVertices(rs, vfc, flag);

    } catch (SQLException e) {
      ms_log.debug("getVertices:", e);
      // Both objects may still be null here if the failure came before they were created.
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs,pstmt);
      throw (new oracle.pg.common.OraclePropertyGraphException(e));
    } finally {
      ms_log.debug("getVertices: done .................... ");
    }
    return itr;
  }

}
