package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.EdgeFilterCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

public class OraclePropertyGraph extends OraclePropertyGraphBase 
                                 implements OraclePropertyGraphAnalytics,
                                            OracleChangeTracker {
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  protected static final boolean ms_bShowProgress =
    Parameters.getInstance().showProgress();
  
  /**
   * Builds one query per connection, each over its own edge partition (or EID remainder), and runs
   * them in parallel. Returns one iterable per query, which can be fewer than the number of
   * connections.
   */
  public Iterable<Edge>[] getEdgesPartitioned(Connection[] connArray, 
                                              boolean bOrderBySVID, 
                                              Long longEndSCN,
                                              boolean bSkipStoreToCache,
                                              int iStartPartitionID, 
                                              String[] keys, 
                                              EdgeFilterCallback efc,
                                              OptimizationFlag flag) {
    ms_log.debug("getEdgesPartitioned: [PX] start");
    int iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();
    if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
        ms_log.info("getEdgesPartitioned: [PX] bSkipStoreToCache " + (bSkipStoreToCache?"true":"false"));
    }
    ResultSet[] rsArray = null;
    PreparedStatement[] stmtArray = null;
    Iterable<Edge>[] iterableArray = null;
    try {
      boolean isView = isVirtualPropertyGraph();
      // For a non-view graph, the array is trimmed so that no query names a partition past the
      // last one. For example, with 8 connections, a start ID of 2 and 6 partitions, only 4
      // queries run (p3 to p6) and the extra connections stay unused.
      if (!isView && (iArraySize + iStartPartitionID > getEdgePartitionsNumber())) {
        iArraySize = getEdgePartitionsNumber() - iStartPartitionID;
      }
      rsArray = new ResultSet[iArraySize];
      stmtArray = new PreparedStatement[iArraySize];
      iterableArray = new Iterable[iArraySize];
      //choose the projected columns from the optimization flag
      String szProjectedVars = null;
      // A null or unrecognised flag projects every edge column. The ID-only flags project distinct
      // IDs without creating full edges.
      if (flag == null) {
        szProjectedVars = "eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte";
      } else if (OptimizationFlag.DO_NOT_CREATE_OBJECT.equals(flag) || OptimizationFlag.JUST_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid";
        // With DISTINCT, Oracle only allows ORDER BY on selected columns, so ordering by SVID is
        // dropped when SVID is not projected.
        bOrderBySVID = false;
      } else if (OptimizationFlag.JUST_VERTEX_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,SVID,DVID";
      } else if (OptimizationFlag.JUST_LABEL_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,EL";
        // SVID is not projected here either, so these rows are ordered by eid only.
        bOrderBySVID = false;
      } else if (OptimizationFlag.JUST_LABEL_VERTEX_EDGE_ID.equals(flag)) {
        szProjectedVars = "distinct eid,SVID,DVID,EL";
      } else {
        szProjectedVars = "eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte";
      }
      for (int idx = 0; idx < iArraySize; idx++) {
        try {
          //setup getEdgesPartitioned query
          StringBuilder sbQuery = null;
          // Views and sharded databases cannot be read by partition name. Here the rows are split
          // by EID modulo the array size instead, and iStartPartitionID plays no part.
          if(!isView && !isShardingDb()) {
            if(keys!=null && keys.length>0) {
              sbQuery = new StringBuilder()
                          .append("select /*+ INDEX(t ")
                          .append(stripSchema(getEdgeTabIdxName("UQ"))).append(") ")
                          .append(" parallel(").append(getDefaultDOPPerPtn()).append(") ")
                          .append(" */ ").append(szProjectedVars)
                          .append(" from ")
                          .append(" ( select * from ").append(getEdgeTabName())
                          .append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ")
                          .append(" where ( K in (");
              // One placeholder is added per key. The keys are bound later at positions 1..n in
              // the same order.
              for (int i=0;i<keys.length;i++) {
                sbQuery.append(" ? ");
                if(i<keys.length-1) {
                  sbQuery.append(" , ");
                }
              }
              sbQuery.append(" ) ) ");
              if (longEndSCN != null) {
                // The SCN goes inside the inner select, so the flashback read applies to the edge
                // table before the outer select projects, filters or orders.
                sbQuery.append(" as of scn ").append(longEndSCN);
              }
              sbQuery.append(" ) t ");
            } else {
              sbQuery = new StringBuilder()
                          .append("select /*+ INDEX(t ")
                          .append(stripSchema(getEdgeTabIdxName("SDE"))).append(") ")
                          .append(" parallel(").append(getDefaultDOPPerPtn()).append(") ")
                          .append(" */ ").append(szProjectedVars)
                          .append(" from ")
                          .append(" ( select * from ").append(getEdgeTabName())
                          .append(" partition (p").append(idx + 1 + iStartPartitionID).append(") ");
              if (longEndSCN != null) { 
                sbQuery.append(" as of scn ").append(longEndSCN);
              }
              sbQuery.append(" ) t ");
            }
            if (bOrderBySVID) {
              // When orderBySDE is set, dvid is added between svid and eid, so edges of one source
              // vertex come back grouped by destination.
              if(Parameters.getInstance().orderBySDE()) {
                sbQuery.append(" order by svid, dvid, eid");
              } else {
                sbQuery.append(" order by svid, eid");
              }
            } else {
              sbQuery.append(" order by eid ");
            }
          } else {
            sbQuery = new StringBuilder()
                        .append("select ")
                        .append(" /*+ parallel(").append(getDefaultDOPPerPtn()).append(") ")
                        .append(" */ ").append(szProjectedVars)
                        .append(" from ")
                        .append(" ( select * from ").append(getEdgeTabName());
            if (longEndSCN != null) {
              sbQuery.append(" as of scn ").append(longEndSCN);
            }
            sbQuery.append(" ) t ");
            if(keys!=null && keys.length>0) {
              // Each query takes the EIDs whose remainder equals its own index, so with n queries
              // every edge goes to exactly one of them. The key filter is a separate subquery on
              // EID.
              sbQuery.append("where  mod(EID, "+iArraySize+")="+idx+
                                      " AND EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
              for (int i=0;i<keys.length;i++) {
                sbQuery.append(" ? ");
                if(i<keys.length-1) {
                  sbQuery.append(" , ");
                }
              }
              sbQuery.append(" ) ) ) ");
            } 
            else {
              sbQuery.append(" where mod(EID, "+iArraySize+")="+idx);
            }
            if (bOrderBySVID) {
              if(Parameters.getInstance().orderBySDE()) {
                sbQuery.append(" order by svid, dvid, eid");
              } else {
                sbQuery.append(" order by svid, eid");
              }
            } else {
              sbQuery.append(" order by eid ");
            }
          }
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdgesPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());
          }
          //prepare the statement
          stmtArray[idx] = connArray[idx].prepareStatement(Util.myCheckName(sbQuery.toString()));
          //set the row prefetch before the query is executed
          ((OraclePreparedStatement)stmtArray[idx]).setRowPrefetch(getRowPrefetch());   
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdgesPartitioned: [PX] setRowPrefetch " + getRowPrefetch());
          }       
          //bind the keys
          if(keys!=null && keys.length>0) {
            for (int i=0;i<keys.length;i++) {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i+1,(short) 2);
              stmtArray[idx].setString(i+1,keys[i]);
            }
          }
        } catch (SQLException e) {
          ms_log.debug("getEdgesPartitioned:",e);
          OracleElementIteratorImpl.quietlyCloseStmt(stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
      //start executing each query in parallel
      try{
        // All statements run at the same time, one thread each. Result sets only come back after
        // every thread has finished.
        rsArray = parallelExecuteStatements(stmtArray);
      } catch (Exception e){
        ms_log.error("getEdgesPartitioned:",e);
        //Closing all
        for (int idx = 0; idx < iArraySize; idx++) {
          //Quietly close pre-ResultSet and pre-Statement
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx],stmtArray[idx]);
        }
        throw new OraclePropertyGraphException(e);
      }
      //now, iterate through each result set in parallel
      iterableArray = getEdgesPartitioned(rsArray,bSkipStoreToCache, efc, flag);
    }  catch (SQLException e) {
	   ms_log.debug("getEdgesPartitioned:[PX] ",e);
      throw new OraclePropertyGraphException(e);
    } finally {
      ms_log.debug("getEdgesPartitioned:[PX]  done .................... ");
    }
    return iterableArray;
  }
  
  /**
   * Runs each statement on its own thread and returns the result sets in the same order as
   * stmtArray.
   */
  public ResultSet[] parallelExecuteStatements(PreparedStatement[] stmtArray){
    int dop = stmtArray.length;
    ResultSet[] rsArray = new ResultSet[dop];
    QueryWorker[] workers = new QueryWorker[dop];
    Thread[] threads = new Thread[dop];
    long lStartTime = 0;
    if (ms_bShowProgress) {
      lStartTime = System.currentTimeMillis();
    }
    try {
      //Execute statements in parallel
      for(int i=0; i< dop; i++) {
        workers[i] = new QueryWorker(stmtArray[i]);
        threads[i] = new Thread(workers[i]);
        threads[i].start();
      }
      //joining threads
      for(int i=0; i< dop; i++) {
        // The join makes the worker's result set visible to this thread before it is read. Index i
        // of the result matches statement i.
        threads[i].join();
        rsArray[i] = workers[i].getResultSet();
      } 
      if (ms_bShowProgress) {
        ms_log.info("parallelExecuteStatements: executed operation in (ms) " + 
                    (System.currentTimeMillis() - lStartTime));
      }
      return rsArray;
    }catch (Exception e) {
      ms_log.error("parallelExecuteStatements: operation not completed, exception is ",e);
      throw new OraclePropertyGraphException(e);
    }
  }
  
  /**
   * Runs one prepared statement and keeps its result set for the caller to read after join.
   */
  class QueryWorker implements Runnable {

    private PreparedStatement ps = null;
    private ResultSet rs = null;

    public QueryWorker(PreparedStatement ps) {
      this.ps = ps;
    }

    @Override
    public void run(){
      try{
    	  rs = ps.executeQuery();
      }
      catch(SQLException e){
        ms_log.debug("QueryWorker run: hit SQLException ",e);
        throw new OraclePropertyGraphException(e);
      }
    }  

    public ResultSet getResultSet() {
      return rs;
    }
  }
  
  /**
   * Wraps already executed result sets into edge iterables. Each iterable gets its own transient
   * graph instance bound to that result set's connection.
   */
  public Iterable<Edge>[] getEdgesPartitioned(ResultSet[] rsArray, 
                                              boolean bSkipStoreToCache,
                                              EdgeFilterCallback efc,
                                              OptimizationFlag flag) {
    ms_log.debug("getEdgesPartitioned: [PX] ResultSet start");
    int iArraySize = rsArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The ResultSet array size is less than 1");
    }
    flushUpdates();
    Iterable<Edge>[] iterableArray = null;
    AtomicLong[] atomicLongArray = null;
    try {
      iterableArray = new Iterable[iArraySize];
      atomicLongArray = new AtomicLong[iArraySize];
      OraclePropertyGraph[] opgs = new OraclePropertyGraph[iArraySize];
      for(int idx = 0; idx< iArraySize; idx++) {
        // Each counter starts at 1 plus the number of result sets; with 4 result sets, each starts
        // at 5. The whole array is handed to every iterable together with its own index.
        atomicLongArray[idx] = new AtomicLong(1+iArraySize);
      }
      for (int idx = 0; idx < iArraySize; idx++) {
        try {
          // The transient graph uses the same connection as the result set it reads, so each
          // iterable works on its own connection.
          Connection conn = rsArray[idx].getStatement().getConnection();
          //create transient opg
          opgs[idx] = getInstance(new Oracle((OracleConnection)conn), 
                                  getGraphOwner(), getGraphName(), getDefaultNumHashPtns(), getDDLDOP(),
                                  getTablespace(),getTablespaceSet(),getOptions());
          opgs[idx].treatTimestampTzAsStr(getTreatTimestampTzAsStr());
          opgs[idx].setTransientPropertyGraphInstance(true);
          opgs[idx].setTransientPropertyGraphInstance(true);
          if(efc != null){
        	  iterableArray[idx] = new OracleEdgeFilterIterableImpl(opgs[idx],rsArray[idx],efc,flag,getQueryFetchSize(),bSkipStoreToCache, 
                                        atomicLongArray, idx);
          } else
            //create iterable 
            iterableArray[idx] = new OracleEdgeIterableImpl(opgs[idx],rsArray[idx],flag,getQueryFetchSize(),bSkipStoreToCache,
                                                            atomicLongArray, idx);
        } catch(SQLException e) {
          ms_log.debug("getEdges:[PX] ResultSet ",e);
          // Only the result set is closed here. Iterables built for earlier indices are left as
          // they are.
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges:[PX] ResultSet done .................... ");
    }
    return iterableArray;
  }

  /**
   * Same as the five-argument form, with storing to the cache not skipped.
   */
  public Iterable<Edge>[] getEdgesNonPartitioned(Connection[] connArray,
                                                 boolean bOrderBySVID,
                                                 Long longEndSCN,
                                                 String[] keys) {
    return getEdgesNonPartitioned(connArray, bOrderBySVID, longEndSCN, false, keys);
  }
  public Iterable<Edge>[] getEdgesNonPartitioned(Connection[] connArray, 
                                                 boolean bOrderBySVID,
                                                 Long longEndSCN,
                                                 boolean bSkipStoreToCache,
                                                 String[] keys) {
    ms_log.debug("getEdgesNonPartitioned: [PX] start");
    int iArraySize = connArray.length;
    if (iArraySize < 1) {
      throw new IllegalArgumentException("The connection array size is less than 1");
    }
    flushUpdates();
    ResultSet[] rsArray = new ResultSet[iArraySize];
    PreparedStatement[] stmtArray = new PreparedStatement[iArraySize];
    OracleEdgeIterableImpl[] iterableArray = new OracleEdgeIterableImpl[iArraySize];
    try {
      for (int idx = 0; idx < iArraySize; idx++) {
        try
        {
          //setup getEdges query
          StringBuilder sbQuery = new StringBuilder();
          boolean bUseIndexHint = true;
          if (bUseIndexHint) {
            // The outline hint pins the plan to the (SVID, EID) index of the edge table. The table
            // name is upper-cased to match how Oracle stores unquoted identifiers. getDOP() adds
            // the parallel hint inside the same comment.
            sbQuery.append("select /*+       BEGIN_OUTLINE_DATA "
                         + "INDEX(@\"SEL$1\" \"T\"@\"SEL$1\" (\"")
                   .append(getEdgeTabName().toUpperCase())
                   .append("\".\"SVID\" \"")
                   .append(getEdgeTabName().toUpperCase())
                   .append("\".\"EID\")) "
                         + "OUTLINE_LEAF(@\"SEL$1\") "
                         + "ALL_ROWS "
                         + "DB_VERSION('12.1.0.1') "
                         + "OPTIMIZER_FEATURES_ENABLE('12.1.0.1') "
                         + "IGNORE_OPTIM_EMBEDDED_HINTS "
                         + "END_OUTLINE_DATA ")
                   .append(getDOP()).append(" */ ");
          }  
          else {
            sbQuery.append("select /*+ SKIP_OUTLINE */");    
          }
          sbQuery.append(" eid,SVID,DVID,EL,k,t," + "v,vn," + processVT("vt") + ",vts,vte from ")
                 .append(getEdgeTabName());
          if (longEndSCN != null) { 
            sbQuery.append(" as of scn ").append(longEndSCN);
          }
          sbQuery.append(" t ");
          // abs keeps negative EIDs in the range 0..n-1. For example, eid -7 with 3 connections
          // goes to query 1.
          sbQuery.append(" where mod(abs(eid),").append(iArraySize).append(" )=")
             .append(idx);
          if (keys!=null && keys.length>0) {
            sbQuery.append(" and EID in (SELECT EID FROM ").append(getEdgeTabName()).append(" where ( K in (");
            for (int i=0;i<keys.length;i++) {
              sbQuery.append(" ? ");
              if(i<keys.length-1) {
                sbQuery.append(" , ");
              }
            }
            sbQuery.append(" ) ) ) ");
          }
          if (bOrderBySVID) {
            if(Parameters.getInstance().orderBySDE()) {
              sbQuery.append(" order by svid, dvid, eid");
            } else {
              sbQuery.append(" order by svid, eid");
            }
          } else {
            sbQuery.append(" order by eid ");
          }
          if(ms_log.isInfoEnabled() && Parameters.getInstance().showProgress()) {
            ms_log.info("getEdges: [PQ] query " + idx + " = ", sbQuery.toString());
          }
          stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
          if (keys!=null && keys.length>0) {
            for (int i=0;i<keys.length;i++) {
              ((OraclePreparedStatement)stmtArray[idx]).setFormOfUse(i+1,(short) 2);
              stmtArray[idx].setString(i+1,keys[i]);
            }
          }
          // Unlike the partitioned path, these queries are executed one after another on the
          // calling thread.
          rsArray[idx] = stmtArray[idx].executeQuery();
          //create iterable
          iterableArray[idx] = new OracleEdgeIterableImpl(this,rsArray[idx]);
          //Set values
          OracleEdgeIteratorImpl iterator = iterableArray[idx].iterator();
          iterator.setSkipStoreToCache(bSkipStoreToCache);
          iterator.setQueryFetchSize(getQueryFetchSize());
        } catch (SQLException e) {
          ms_log.debug("getEdges:",e);
          //Quietly close pre-ResultSet and pre-Statement
          OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx],stmtArray[idx]);
          throw new OraclePropertyGraphException(e);
        }
      }
    } finally {
      ms_log.debug("getEdges: done .................... ");
    }
    return iterableArray;
  }

  /**
   * Builds the parallel hint. A session DOP of 0 gives plain "parallel", and 8 gives
   * "parallel(8)".
   */
  String getDOP(){
    StringBuilder sbQuery = new StringBuilder()
          .append("parallel");
    if(getSessionQueryDOP()!=0){
       sbQuery.append("(").append(getSessionQueryDOP()).append(")");
    } 
    return sbQuery.toString();
  }
  /**
   * By default, edges are ordered by SVID, read at the current SCN, not filtered by key, and use
   * the graph's default filter callback and optimization flag.
   */
  @Override
  public Iterable<Edge> getEdges() {
    return getEdges(true);
  }

  public Iterable<Edge> getEdges(Long longEndSCN) {
    return getEdges(true, longEndSCN);
  }

  public Iterable<Edge> getEdges(boolean bOrderBySVID) {
    return getEdges(bOrderBySVID, (Long)null);
  }

  public Iterable<Edge> getEdges(boolean bOrderBySVID, Long longEndSCN) {
    return getEdges(bOrderBySVID, longEndSCN, (String[]) null, getEdgeFilterCallback(), getDefaultEdgeOptFlag());
  }

  @Override
  public Iterable<Edge> getEdges(String[] keys, EdgeFilterCallback efc, OptimizationFlag flag) {
    return getEdges(true, (Long)null, keys, efc, flag);
  }
  
  
  /**
   * Wraps a result set supplied by the caller. A filtering iterable is used only when a callback
   * is given. If the wrap fails, the result set is closed before the error is rethrown.
   */
  public Iterable<Edge> getEdges(ResultSet rs, EdgeFilterCallback efc, OptimizationFlag flag) {
	  ms_log.debug("getEdges: with result set started");
	    Iterable<Edge> iterable = null;
	    try {  
        	if(efc!=null){
        	  iterable = new OracleEdgeFilterIterableImpl(this, rs, efc, flag, getQueryFetchSize());
        	}
        	else
	           iterable  = new OracleEdgeIterableImpl(this, rs, flag, getQueryFetchSize());	      
	     } catch (SQLException e) {
	        ms_log.debug("getEdges:",e);
	        //Quietly close pre-ResultSet
	        OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
	        throw new OraclePropertyGraphException(e);
	     } finally {
	        ms_log.debug("getEdges: done .................... ");
	     }
	     return iterable;
  }
}
