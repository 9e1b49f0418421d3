package oracle.pg.rdbms;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OracleEdgeBase;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;

public class OraclePropertyGraph extends OraclePropertyGraphBase
    implements OraclePropertyGraphAnalytics, OracleChangeTracker{

  /**
   * Return the operation queue size.
   * This information is for debugging purposes.
   * @return The number of enqueued operations.
   */
  public long getOperationQueueSize() {
    // A queue that was never allocated counts as 0.
    if (m_vecElements != null)
      return m_vecElements.size();
    else
      return(0);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(Long eid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, eid, bCreateIfAbsentFromCache, bSkipStoreToCache);
  }

  @Override
  public OracleEdgeBase getEdgeInstance(OracleVertexBase outVertex,
      OracleVertexBase inVertex, String edgeLabel, Long eid,
      boolean bCreateIfAbsentFromCache, boolean bSkipStoreToCache)
  {
    return OracleEdge.getInstance(this, outVertex, inVertex, edgeLabel, eid,
        bCreateIfAbsentFromCache, bSkipStoreToCache);
  }
	/**
   * This method revokes the given privilege from the given user.
   * 
   * @param user User from which privileges are revoked
   * @param privilege Privilege to be revoked
   * @throws SQLException
   */
  public void revokeAccess(String user, String privilege)
                           throws SQLException
  {
          CallableStatement cs = null;
          try 
          {
                  cs = ((Oracle)m_oracle).getConnection().prepareCall( "begin "+
                        "  mdsys.opg_apis.revoke_access(?,?,?,?); end; ");
                  
                  // The owner is expected wrapped in double quotes. It is upper-cased and its
                  // first and last characters are cut, so "pg_user", quotes included, becomes
                  // PG_USER. An owner shorter than two characters makes substring throw before the
                  // call runs.
                  String szOwner = getGraphOwner().toUpperCase();
                  // Eliminate double quotes
                  cs.setString(1, szOwner.substring(1,szOwner.length()-1));
                  cs.setString(2, getGraphName());
                  cs.setString(3, user);
                  cs.setString(4, privilege);
                  cs.execute();
                  ms_log.debug("revokeAccess: done");
          } finally
          {
                  // Runs even when prepareCall or execute throws; cs is still null if prepareCall
                  // failed.
                  OracleElementIteratorImpl.quietlyCloseStmt(cs); 
          }
  }

  /**
   * This method grants the given privilege to the given user.
   * 
   * @param user  User to which privileges are granted
   * @param privilege Privilege to be granted
   * @throws SQLException
   */
  public void grantAccess(String user, String privilege)
                           throws SQLException
  {
          CallableStatement cs = null;
          try 
          {
                  cs = ((Oracle)m_oracle).getConnection().prepareCall( "begin "+
                  "  mdsys.opg_apis.grant_access(?,?,?,?); end; ");
                  // Same owner rule as in revokeAccess: the quotes are stripped after
                  // upper-casing, and an owner under two characters throws here.
                  String szOwner = getGraphOwner().toUpperCase();
                  // Eliminate double quotes
                  cs.setString(1, szOwner.substring(1,szOwner.length()-1));
                  cs.setString(2, getGraphName());
                  cs.setString(3, user);
                  cs.setString(4, privilege);
                  cs.execute();
                  ms_log.debug("grantAccess: done");
          } finally
          {
                  OracleElementIteratorImpl.quietlyCloseStmt(cs);
          }

  }

  public void setLabel(String policy,
                       String label)
                throws SQLException
  {
    getOracle().setLabel(policy, label);
  }

  public void setRowLabel(String policy,
                          String label)
                   throws SQLException
  {
    getOracle().setRowLabel(policy, label);
  }

  /**
   * {@inheritDoc}
   * 
   * This method internally flushes all pending table updates.
   */
  @Override
  public long countEdges(int dop, ProgressListener pll)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("countEdges: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // Count each EID once
      sbQuery.append("*/  count(*) from (select distinct EID from ").
        append(getEdgeTabName()).append(" )");

      ms_log.debug("countEdges: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("countEdges: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("countEdges:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("countEdges: done ________");
    }
  }

  @Override
  public long countVertices(int dop, ProgressListener pll)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("countVertices: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // Count each VID once
      sbQuery.append("*/ count(*) from (select distinct VID from ").append(getVertexTabName()).append(" )");

      ms_log.debug("countVertices: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("countVertices: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("countVertices:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("countVertices: done ________");
    }
  }

  @Override
  public long getMinVertexID(int dop, ProgressListener pl)
  {
    return(getMinElementID(dop, pl, Vertex.class));
  }

  @Override
  public long getMinEdgeID(int dop, ProgressListener pl)
  {
    return(getMinElementID(dop, pl, Edge.class));
  }

  /**
   * elementClass picks the table: Vertex or a subtype reads VID from the vertex table, anything
   * else reads EID from the edge table.
   */
  private <T extends Element> long getMinElementID(int dop, ProgressListener pl,
    Class<T> elementClass)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("getMinElementID: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append("*/ min(VID) from ").append(getVertexTabName());
      }
      else
      {
        sbQuery.append("*/ min(EID) from ").append(getEdgeTabName());
      }

      ms_log.debug("getMinElementID: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      // min over an empty table still returns one row holding NULL, which getLong reads as 0. So
      // an empty table returns 0 through this branch, not the one below.
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("getMinElementID: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("getMinElementID:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getMinElementID: done ________");
    }
  }

  @Override
  public long getMaxVertexID(int dop, ProgressListener pl)
  {
    return(getMaxElementID(dop, pl, Vertex.class));
  }

  @Override
  public long getMaxEdgeID(int dop, ProgressListener pl)
  {
    return(getMaxElementID(dop, pl, Edge.class));
  }

  private <T extends Element> long getMaxElementID(int dop, ProgressListener pl,
    Class<T> elementClass)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      ms_log.debug("getMaxElementID: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append("*/ max(VID) from ").append(getVertexTabName());
      }
      else
      {
        sbQuery.append("*/ max(EID) from ").append(getEdgeTabName());
      }

      ms_log.debug("getMaxElementID: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      // max over an empty table returns one NULL row, read as 0 here, so an empty table also
      // yields 0.
      if ((rs != null) && (rs.next()))
      {
        return(rs.getLong(1));
      }

      ms_log.debug("getMaxElementID: no elements found, return 0");
      return(0L);
    }catch(SQLException e)
    {
      ms_log.debug("getMaxElementID:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getMaxElementID: done ________");
    }
  }

  /**
    {@inheritDoc}
  */
  @Override
  public int getEdgePropertyNames(int dop, int timeout, Set<String>propertyNames,
    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, propertyNames, null, pl, Edge.class,
        false));
  }

  /**
    {@inheritDoc}
  */
  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public int getEdgePropertyNames(int dop, int timeout, 
                                  Map<String,Class> propertyNames,
                                  ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, null, propertyNames, pl, Edge.class,
        true));
  }

  /**
   {@inheritDoc}
  */
  @Override
  public int getVertexPropertyNames(int dop, int timeout, 
                                    Set<String>propertyNames,
                                    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, propertyNames, null, pl, Vertex.class,
        false));
  }

  /**
   {@inheritDoc}
  */
  @SuppressWarnings({"unchecked","rawtypes"})
  @Override
  public int getVertexPropertyNames(int dop, int timeout, 
                                    Map<String,Class> propertyNames,
                                    ProgressListener pl)
  {
    return(getPropertyNames(dop, timeout, null, propertyNames, pl, Vertex.class,
        true));
  }

  /**
   * Collects the distinct property names of vertices or edges into propertyNames, or, when
   * buildClassMap is set, into propertyNamesMap with a class per name. Returns 1 when every row
   * was read, and also when no result set comes back. Returns 0 when the timeout stopped the scan.
   */
  @SuppressWarnings({"unchecked","rawtypes"})
  protected <T extends Element> int getPropertyNames(int dop, int timeout, 
      Set<String>propertyNames,
      Map<String,Class> propertyNamesMap, ProgressListener pl,
      Class<T> elementClass, boolean buildClassMap)
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    // Flush updates to the base tables
    flushUpdates();

    try{
      // A negative timeout is treated as 0, that is, no deadline.
      if (timeout < 0)
      {
        ms_log.warn("getPropertyNames: timeout cannot be negative, use no timeout");
        timeout = 0;
      }
      long lStartTime = System.currentTimeMillis();
      // A deadline of 0 means the loop never stops early.
      long lDeadline  = 0L;

      if (timeout > 0)
      {
        // The timeout is in seconds; for example 30 sets the deadline 30000 ms after the start.
        lDeadline = lStartTime + (timeout * 1000);
      }
      // A null collection is replaced by a local one, so the scan still runs but only the return
      // code reaches the caller.
      if (!buildClassMap && (propertyNames == null))
      {
        propertyNames = new HashSet<String>();
      }
      if (buildClassMap && (propertyNamesMap == null))
      {
        propertyNamesMap = new HashMap<String,Class>();
      }

      ms_log.debug("getPropertyNames: started");
      StringBuilder sbQuery = new StringBuilder();

      sbQuery.append("select /*+ parallel");
      String selectT = "";
      if (buildClassMap)
      {
        selectT = ",T";
      }
      if (dop != 0)
      {
        sbQuery.append("(").append(dop).append(")");
      }
      // With the class map, distinct runs over (K, T) pairs, so one name can come back once per
      // stored type; the merge below folds those rows into one class per name.
      sbQuery.append("*/ distinct K").append(selectT).append(" from ");
      if (Vertex.class.isAssignableFrom(elementClass))
      {
        sbQuery.append(getVertexTabName());
      }
      else
      {
        sbQuery.append(getEdgeTabName());
      }
      // Rows whose key is a single blank are left out and add no name.
      sbQuery.append(" where K != ' ' ");

      ms_log.debug("getPropertyNames: query stmt ", sbQuery.toString());

      ps = getOracle().getConnection().prepareStatement(
          sbQuery.toString());

      rs = ps.executeQuery();
      if (rs != null)
      {
        // Each row is read before the deadline is tested, so the first row is always taken and a
        // row fetched just before the deadline is still recorded. Only the return code tells a
        // full scan (1) from one cut short (0).
        do
        {
          // 1: all names read; 0 (below): stopped at the deadline
          if (!rs.next())
          {
            return(1);
          }

          String pName = rs.getString(1);
          if (!buildClassMap)
          {
            propertyNames.add(pName);
          }
          else
          {
            Class pType = getClassFromType(rs.getInt(2));
            if (!propertyNamesMap.containsKey(pName))
            {
              propertyNamesMap.put(pName, pType);
            }
            else
            {
              // A name already seen with another type keeps the type combined from both, so its
              // class reflects every row read so far.
              propertyNamesMap.put(pName, 
                  getCombinedType(pType, propertyNamesMap.get(pName)));
            }
          }
        }
        while(((lDeadline <= 0L) || (System.currentTimeMillis() <= lDeadline)));

        // Reached only when the deadline passed with rows still unread; those rows are dropped.
        OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
        return(0);
      }

      ms_log.debug("getPropertyNames: no elements found, return 0");
      return(1);
    }catch(SQLException e)
    {
      ms_log.debug("getPropertyNames:", e);
      throw new OraclePropertyGraphException(e);
    }finally
    {
      OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs);
      ms_log.debug("getPropertyNames: done ________");
    }
  }

  /**
   * Read once when the class loads, so later changes to the parameter do not affect this flag.
   */
  protected static final boolean ms_bShowProgress = 
    Parameters.getInstance().showProgress();

  @Override
  public void addAttributeToAllVertices(VertexOpCallback voc, 
      boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    Oracle []oracleConns = null;
    Connection []connections = null;

    // A null callback returns before any commit or connection is made.
    if (voc == null)
    {
      ms_log.debug("addAttributeToAllVertices: OpCallback is null, do nothing");
      return;
    }

    // A dop of 0 or below falls back to 4 connections.
    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllVertices: dop cannot be smaller than 1,", 
          "use default (4)");
      dop = 4;
    }

    // Pending changes are committed first, so the partitioned reads below include them. Those
    // reads run on connections taken from clones of this graph's Oracle object.
    try{

      // Flush all dirty elements
      commit();

      ms_log.debug("addAttributeToAllVertices: get connections array");

      // One clone per degree of parallelism. The same dop connections serve every batch and are
      // closed in the finally block on every exit path.
      oracleConns = new Oracle[dop];
      connections = new Connection[dop];
      for(int idx = 0; idx < dop; idx++)
      {
        oracleConns[idx] = getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllVertices: get elements using parallel ", 
            "execution");
      }

      Iterable<Vertex>[] itElemsArray = null;

      int partitionNum = getVertexPartitionsNumber();

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllVertices: number of partitions "+
            partitionNum);
      }

      // Partitions are handled in batches of dop, one thread per partition. For example, 32
      // partitions with dop 16 gives 2 full batches, and 0 partitions gives no batch at all.
      int invokeNum = (int)Math.ceil((double)partitionNum/(double) dop);

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllVertices: number of invocations "+
            invokeNum);
      }

      for(int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
        {
          ms_log.debug("addAttributeToAllVertices invocation "+i);
        }

        // Prepare to invoke parallel processing threads
        // Each thread processes 1 partition.
        int startPartitionID = i * dop;

        if (i == (invokeNum - 1))
        {
          // Last invocation, use less connections, for example
          //   200 partitions, 16 connections
          //   13 times*16 = 208, 12 times*16 + 8
          //   last invocation connections number 8
          int numConns = partitionNum - startPartitionID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ", 
                numConns);
          }
          // The last batch uses only the first numConns connections. When partitionNum is a
          // multiple of dop, that is all of them.
          Connection []cInvokeArray = new Connection[numConns];
          for(int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = getVerticesPartitioned(cInvokeArray, skipStoreToCache, 
              startPartitionID);
        }
        else
        {
          itElemsArray = getVerticesPartitioned(connections, skipStoreToCache, 
              startPartitionID);
          int numConns = connections.length;
        }

        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllVertices: generate threads to " + 
              "retrieve elements from iterable array of size "+
              itElemsArray.length);
        }

        Thread [] threads = new Thread[itElemsArray.length];
        OraclePropertyGraph []opgs = new OraclePropertyGraph[itElemsArray.length];
        for(int idx = 0; idx < itElemsArray.length; idx++)
        {
          OracleVertexIteratorImpl itElems = 
            ((OracleVertexIterableImpl)itElemsArray[idx]).iterator();
          // Each iterator carries its own graph instance. That instance is committed and shut down
          // only after every thread of the batch has finished.
          opgs[idx] = (OraclePropertyGraph)itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleVertexWorker elementWorker
            = new OracleVertexWorker(itElems, idx, voc, 
                OracleVertexWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
          {
            ms_log.debug("addAttributeToAllVertices: start worker thread " + 
                idx);
          }
        }

        // Wait for configured number of worker threads to complete
        for(int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }

        // Commits wait until all threads of the batch have joined. So a batch's changes are
        // committed together, before the next batch starts.
        for(int idx = 0; idx < opgs.length; idx++)
        {
          if (opgs[idx] != null)
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    } catch(InterruptedException e)
    {
      // An interrupt is logged and the method returns without rethrowing. Batches already finished
      // stay committed, and the rest are skipped.
      ms_log.error("addAttributeToAllVertices: operation not completed, " + 
          "exception is ",e);
      return;
    } catch(Exception e)
    {
      // Any other failure is rethrown wrapped; batches committed before it remain.
      ms_log.error("addAttributeToAllVertices: operation not completed, " + 
          "exception is ",e);
      throw new OraclePropertyGraphException(e);
    } finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,connections);
    }
  }

  @Override
  public void addAttributeToAllEdges(EdgeOpCallback eoc, 
      boolean skipStoreToCache, int dop, ProgressListener pl)
  {
    Oracle []oracleConns = null;
    Connection []connections = null;

    if (eoc == null)
    {
      ms_log.debug("addAttributeToAllEdges: OpCallback is null, do nothing");
      return;
    }

    if (dop <= 0)
    {
      ms_log.debug("addAttributeToAllEdges: dop cannot be smaller than 1,", 
          "use default (4)");
      dop = 4;
    }

    // Pending changes are committed first, so the partitioned edge reads on the cloned connections
    // include them.
    try{

      // Flush all dirty elements
      commit();

      ms_log.debug("addAttributeToAllEdges: get connections array");

      oracleConns = new Oracle[dop];
      connections = new Connection[dop];
      for(int idx = 0; idx < dop; idx++)
      {
        oracleConns[idx] = getOracle().clone();
        connections[idx] = oracleConns[idx].getConnection();
      }

      if (ms_bDebug)
      {
        ms_log.debug("addAttributeToAllEdges: get elements using parallel ", 
            "execution");
      }

      Iterable<Edge>[] itElemsArray = null;

      int partitionNum = getEdgePartitionsNumber();

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllEdges: number of partitions " 
            + partitionNum);
      }

      // Edge partitions are handled in batches of dop, one thread per partition; 0 partitions
      // gives no batch.
      int invokeNum = (int)Math.ceil((double)partitionNum / (double) dop);

      if (ms_bShowProgress)
      {
        ms_log.debug("addAttributeToAllEdges: number of invocations "+
            invokeNum);
      }

      for(int i = 0; i < invokeNum; i++)
      {
        if (ms_bShowProgress)
        {
          ms_log.debug("addAttributeToAllVertices invocation "+i);
        }

        OraclePropertyGraph []opgs = null;

        // Prepare to invoke parallel processing threads
        // Each thread processes 1 partition.
        int startPartitionID = i * dop;

        if (i == (invokeNum - 1))
        {
          // Last invocation, use less connections, for example
          //   200 partitions, 16 connections
          //   13 times*16 = 208, 12 times*16 + 8
          //   last invocation connections number 8
          int numConns = partitionNum - startPartitionID;
          if (ms_bDebug)
          {
            ms_log.debug("addAttributeToAllVertices: reduce number of connections to ", 
                numConns);
          }
          // The last batch takes the first numConns connections of the shared array.
          Connection []cInvokeArray = new Connection[numConns];
          for(int j = 0; j < numConns; j++)
          {
            cInvokeArray[j] = connections[j];
          }

          itElemsArray = getEdgesPartitioned(cInvokeArray, skipStoreToCache, 
              startPartitionID);
        }
        else
        {
          int numConns = connections.length;
          itElemsArray = getEdgesPartitioned(connections, skipStoreToCache, 
              startPartitionID);
        }

        if (ms_bDebug)
        {
          ms_log.debug("addAttributeToAllEdges: generate threads to " + 
              "retrieve elements from iterable array of size "+
              itElemsArray.length);
        }

        Thread [] threads = new Thread[itElemsArray.length];
        opgs = new OraclePropertyGraph[itElemsArray.length];
        for(int idx = 0; idx < itElemsArray.length; idx++)
        {
          OracleEdgeIteratorImpl itElems = 
            ((OracleEdgeIterableImpl)itElemsArray[idx]).iterator();
          opgs[idx] = (OraclePropertyGraph)itElems.getPropertyGraph();
          opgs[idx].setTransientPropertyGraphInstance(false);
          OracleEdgeWorker elementWorker 
            = new OracleEdgeWorker(itElems, idx, eoc, 
                OracleEdgeWorker.Action.ADD, pl);
          threads[idx] = new Thread(elementWorker, elementWorker.getName());
          threads[idx].start();
          if (ms_bShowProgress)
          {
            ms_log.debug("addAttributeToAllVertices: start worker thread " + 
                idx);
          }
        }

        // Wait for configured number of worker threads to complete
        for(int idx = 0; idx < threads.length; idx++)
        {
          if (threads[idx] != null)
          {
            threads[idx].join();
          }
        }
        // Each worker's graph is committed only after all threads of the batch have joined.
        for(int idx = 0; idx < opgs.length; idx++)
        {
          if (opgs[idx] != null)
          {
            opgs[idx].commit();
            opgs[idx].shutdown();
          }
        }
      }
    } catch(InterruptedException e)
    {
      // An interrupt returns without rethrowing; batches already committed stay, and the rest are
      // skipped.
      ms_log.error("addAttributeToAllEdges: operation not completed, " + 
          "exception is ",e);
      return;
    } catch(Exception e)
    {
      ms_log.error("addAttributeToAllEdges: operation not completed, " + 
          "exception is ",e);
      throw new OraclePropertyGraphException(e);
    } finally
    {
      OraclePropertyGraphUtils.quietlyCloseConnections(oracleConns,connections);
    }
  }

  private Oracle m_oracle;

  private List<OracleElement> m_vecElements = new ArrayList<>();

  static SimpleLog ms_log 
    = SimpleLog.getLog(OraclePropertyGraph.class);
  static boolean ms_bDebug;
}
