package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;

/**
 * Flashback and change-tracking members run SQL on the graph's VT$ and GE$ tables at a given SCN,
 * or over an SCN range with VERSIONS BETWEEN.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase 
  implements OraclePropertyGraphAnalytics, OracleChangeTracker {

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  private Oracle m_oracle;
  /**
   * Created lazily by getCurrentSCN and reused for the life of this object.
   */
  private PreparedStatement m_psGetSCN = null;
  /**
   * get the current SCN in the database for the owning user.
   * first query on database to get whichever scn is the highest,
   * then use this scn to flahsback query VT$ and GE$ to make sure the
   * access permission is valid. 
   * this is to make sure this function will not return a scn
   * that is of no use by the current owner for flashback query on VT$ and GE$, 
   * a.k.a, when you query current table, you will always query them at SCN no less than that the response of this function 
   * @return the current SCN
   * @throws SQLException
   */
  @Override
  public synchronized Long getCurrentSCN() throws SQLException
  {
    Long lSCN = 0l;
    ms_log.debug("getCurrentSCN: start");
    // The statement is prepared once, on first use, and reused by later calls; the synchronized
    // method keeps two threads from preparing or executing it at the same time.
    if (m_psGetSCN == null )
    {
      // The package check comes before prepareStatement so that a missing install is reported with
      // the installation hint rather than as a failure of the statement itself.
      if (! m_oracle.isOpgAPIsLoaded())
      {
        throw new SQLException("OPG_APIS not loaded in the database. Please check the installation guide to load the necessary PL/SQL packages. As SYSDBA, run @catopg.sql");
      } 
      ms_log.debug("getCurrentSCN: prepareStatement for get scn through opg_apis");
      // get the SCN through opg_apis
      m_psGetSCN = m_oracle.getConnection().prepareStatement("select opg_apis.get_scn from dual");
    }
    ResultSet rs = null;
    // retry a bounded number of times
    int iRetries = 0;
    boolean bHasTabDefChangedHappened = false;
    SQLException sqleSaved = null;
    // Attempts run while iRetries is 0 to 32 and it is incremented first, so there are 33 attempts
    // in all; with a 500 ms sleep after each ORA-01466, that is up to about 16.5 seconds of
    // waiting before giving up.
    while ( iRetries <=32)
    {
      iRetries++;
      try
      {
          // The SCN is read again on every attempt, so a retry tests a newer SCN, which can lie
          // past the table definition change that caused ORA-01466.
          rs =m_psGetSCN.executeQuery();
          rs.next();
          lSCN = rs.getLong(1);
          rs.close();
          rs = null;
          if (ms_log.isDebugEnabled())
          {
            ms_log.debug("getCurrentSCN: try out scn = " ,lSCN);
          }
          // flashback query get a trustable lSCN in the database
          CallableStatement cs = null;
          try
          {
            // Owner and graph name pass through dbms_assert.simple_sql_name before being
            // concatenated into the dynamic SQL, and the SCN is bound as a value. A null or blank
            // owner falls back to the session user. Each count reads at most one row (rownum<=1),
            // only to prove both tables can be read as of that SCN.
            cs = m_oracle.getConnection().prepareCall(
            "declare "+
            "vcCheckedOwner varchar2(140); "+
            "vcCheckedGN varchar2(140); "+
            "scn number;"+
            "begin " +
            "  vcCheckedOwner := ?; " +
            "  if (vcCheckedOwner is null or trim(vcCheckedOwner) is null) then "+
            "    vcCheckedOwner := sys.dbms_assert.simple_sql_name(sys_context('userenv', 'session_user')); "+
            "  else "+
            "     vcCheckedOwner := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(vcCheckedOwner))); "+
            "  end if; "+
            "  vcCheckedGN := trim(sys.dbms_assert.simple_sql_name(mdsys.opg_apis.validate_name(?))); "+
            "  scn := ?; "+
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'VT$ as of scn '|| scn ||' where rownum<=1'; "+
            "  execute immediate 'select count(1) from ' || vcCheckedOwner||'.'|| vcCheckedGN||'GE$ as of scn '|| scn ||' where rownum<=1'; "+
            "end; ");
            String szOwner = getGraphOwner().toUpperCase();
            // Drops the first and last character of the upper-cased owner, e.g. "ABC" with its
            // quote characters becomes ABC. An owner shorter than two characters makes substring
            // throw StringIndexOutOfBoundsException.
            cs.setString(1, szOwner.substring( 1,szOwner.length()-1));
            cs.setString(2, getGraphName() );
            cs.setLong(3, lSCN);
            cs.execute();
            ms_log.debug("getCurrentSCN: flash back tested ok against VT$ and GE$");
            // An SCN is returned only after both the VT$ and GE$ flashback reads succeed at it.
            return lSCN;
          }
          catch(SQLException sqle)
          {
            ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$.");
            // ORA-01466: unable to read data - table definition has changed
            // ORA-01466 just happened, let it continue for some time
            if (sqle.getErrorCode() == 1466)
            {
              // Only the first ORA-01466 is kept; later ones are not saved.
              if ( ! bHasTabDefChangedHappened )
              {
                bHasTabDefChangedHappened = true;
                sqleSaved = sqle;
              }
              ms_log.debug("getCurrentSCN: flash back tested failed against VT$ and GE$. Sleep and retry");
              try
              {
                Thread.currentThread();
                // sleep for 500 ms, and retry
                Thread.sleep(500);
              }
              catch( InterruptedException ie)
              {
                // Interruption only cuts the wait short and the retry goes on. Thread.sleep clears
                // the interrupted status when it throws, and it is not set again here.
                ms_log.debug("getCurrentSCN: hit InterruptedException. continue");
              }
            }
            else
              throw sqle;
          }
          finally
          {
            OracleElementIteratorImpl.quietlyCloseStmt(cs); 
          }
      }
      finally
      {
        // rs is set to null after a normal close, so this only closes it when a failure happened
        // between executeQuery and rs.close().
        OracleElementIteratorImpl.quietlyCloseResultSet(rs);
      }
    }// end while
    
    // The loop only ends without returning after every attempt hit ORA-01466, so the first
    // ORA-01466 saved is rethrown; the final return of lSCN is reached only if no attempt failed
    // that way.
    if ( bHasTabDefChangedHappened )
      throw sqleSaved;
    else
      return lSCN;
  }
  
  /**
   * Enables flashback to a specific SCN.
   * @param longSCN The SCN to which to flashback.
   * @throws SQLException if the specified SCN does not exist in the database.
   */
  @Override
  public synchronized void enableAtSCN(Long longSCN) throws SQLException
  {
    ms_log.debug("enableAtSCN: start");
    // Null is rejected before any database call is made.
    if ( longSCN == null )
    {
      throw new IllegalArgumentException("enableAtSCN: longSCN MUST not be null");
    }
    ms_log.debug("enableAtSCN: prepareStatement for enable at scn");
    CallableStatement cs = null;

    // enable flashback
    String s = "begin dbms_flashback.enable_at_system_change_number(:1);" +" end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s + "  bv1 = " + longSCN.toString());
    }
    try
    {
      // dbms_flashback.enable_at_system_change_number puts the whole session into flashback mode:
      // later queries on this connection see data as of that SCN until disable() is called.
      cs = getOracle().getConnection().prepareCall(
              "begin dbms_flashback.enable_at_system_change_number(:1);" +
              " end;");
      // The SCN is bound as a string and converted to a number by the database.
      cs.setString(1, longSCN.toString());
      cs.execute();
    }
    finally
    {
      if (cs != null)
        cs.close();
    }
  }
  /**
   * Disables flashback
   * @throws SQLException
   */
  @Override
  public synchronized void disable() throws SQLException
  {
    // Ends the session flashback mode started by enableAtSCN.
    ms_log.debug("disable: start");
    ms_log.debug("disable: prepareStatement for disable");
    CallableStatement cs = null;

    // disable flashback
    String s = "begin dbms_flashback.disable;" +" end;";
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("executeCall: stmt = ", s);
    }
    try
    {
      cs = getOracle().getConnection().prepareCall(
              "begin dbms_flashback.disable;" +
              " end;");
      cs.execute();
    }
    finally
    {
      if (cs != null)
        cs.close();
    }
  }
 /**
  * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
  * The changes are reported ordered by vertex ID and then by increasing SCN.
  * This method uses the same DOP as getSessionQueryDOP(), and it does not filter out removed inserts.
  * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
  * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
  * @return Returns an iterator to changes sorted by vertex ID and SCN.
  * @throws SQLException
  */
  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN)
          throws SQLException
  {
    // Uses the session DOP, does not filter removed inserts, and applies no key filter.
    return getVertexChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * This method does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  @Override
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP)
          throws SQLException
  {
    return getVertexChanges(longStartSCN, longEndSCN, iQueryDOP, false);
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed vertices that were immediately inserted afterwards.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  @Override
  public Iterator<VertexChange> 
    getVertexChanges(Long longStartSCN, Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts)
  throws SQLException
  {
    // Null keys mean changes for all vertices are returned.
    return getVertexChanges( longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts, (String[])null);
  }
  /**
   * Returns an iterator of all vertex changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * The changes are reported ordered by vertex ID and then by increasing SCN.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed vertices that were immediately inserted afterwards.
   * @param keys An optional array of vertex keys to return changes for.
   * @return Returns an iterator to changes sorted by vertex ID and SCN.
   * @throws SQLException
   */
  public Iterator<VertexChange> getVertexChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts, String[] keys)
          throws SQLException
  {
    Iterator<VertexChange> itChanges = null;
    if ( iQueryDOP < 0 )
    {
      throw new IllegalArgumentException("getVertexChanges: iQueryDOP must not be negative");
    }
    if ( ms_log.isDebugEnabled() )
    {
      ms_log.debug("getVertexChanges: start: longStartSCN " + longStartSCN + ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    PreparedStatement psGetVertexChanges = null;
    ResultSet rs = null;
    try
    {
      StringBuilder sbQuery = new StringBuilder().append("select /*+ parallel");
      if ( iQueryDOP != 0 )
      {
        sbQuery.append("(").append(iQueryDOP).append(")");
      }
      // Each of the four branches covers one combination of present bounds. A null bound becomes
      // minvalue or maxvalue and takes no placeholder, so the key placeholders start at index 3,
      // 2, 2 or 1 respectively. Keep the SQL text and the setters in step.
      if ( (longStartSCN != null) && (longEndSCN != null) )
      {
        // use the versions construct
        
        // If versions_operation is 'I' or 'U', and versions_endscn is null, 
        // then this new version is created by said versions_operation (Inserted or Updated) 
        //     and is the current version of this vertex.
        // If versions_operation is 'I' or 'U', and versions_endscn is not null, 
        // then this new version is created by said versions_operation (Inserted or Updated)
        //     and is not the current version of this vertex. The next versions_operation 
        //     (in the order of increasing versions_startscn) of the same vertex is most likely 
        //     to be a Delete ('D') and the versions_endscn of this version equals to 
        //     the versions_starttimestamp of the Delete ('D') version.
        // If versions_operation is 'D', then this new version is created by Deleting 
        //     the previous I or U operations and is not the current version of this vertex. 
        //     The versions_startscn (and versions_starttimestamp) equals the previous 
        //     versions_endscn (and versions_endtimestamp) of the Insert or Update version.
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from ").
          append(getVertexTabName()).append(" versions between scn ? and ? ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        // An empty keys array behaves like null, meaning no key filter. The subquery keeps every
        // VID that has any row whose K is in keys, so all changes of such a vertex are returned,
        // not only the rows with those keys. For example, two keys give "K in ( ? , ? )".
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        // This branch orders only by vid and versions_startscn; the other three branches also
        // order by versions_operation.
        sbQuery.append(" order by vid, versions_startscn nulls first ");
        
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());        
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString());
        psGetVertexChanges.setLong(1, longStartSCN);
        psGetVertexChanges.setLong(2, longEndSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+3, keys[i]);
          }
        }
      }
      else if ( longStartSCN != null )
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid,vl from "). 
          append(getVertexTabName()).append(" versions between scn ? and maxvalue ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        psGetVertexChanges.setLong(1, longStartSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+2, keys[i]);
          }
        }
      }
      else if ( longEndSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from "). 
          append(getVertexTabName()).append(" versions between scn minvalue and ? ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first, versions_operation ");
        
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        psGetVertexChanges.setLong(1, longEndSCN);
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+2, keys[i]);
          }
        }
      }
      else
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" vid, k, t, v, vn, " + processVT("vt")+", versions_operation vo, "). 
          append(" versions_startscn, versions_endscn, versions_xid, vl from "). 
          append(getVertexTabName()).append(" versions between scn minvalue and maxvalue ").
          append(" where versions_operation is not null").
          append(bFilterOutRemovedInserts?" and (not (versions_operation in('I','U') and versions_endscn is not null))":"");
        if ( keys != null && keys.length > 0)
        {
          sbQuery.append(" and VID in (SELECT VID FROM ").append( getVertexTabName() ).append( " where ( K in (");
          for ( int i=0; i<keys.length; i++)
          {
            sbQuery.append(" ? ");
            if ( i<keys.length-1)
              sbQuery.append(" , ");
          }
          sbQuery.append(" ) ) ) ");
        }
        sbQuery.append(" order by vid, versions_startscn nulls first , versions_operation");
        ms_log.debug("getVertexChanges: query stmt ", sbQuery.toString());
        psGetVertexChanges = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        if ( keys != null && keys.length > 0)
        {
          for ( int i=0; i<keys.length; i++)
          {
            psGetVertexChanges.setString(i+1, keys[i]);
          }
        }
      }
      rs = psGetVertexChanges.executeQuery();
      // The fetch size is set after execution, so it applies to the rows fetched from then on. The
      // result set is handed to the iterator and is not closed here.
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new VertexChangeIteratorImpl(rs, getTreatTimestampTzAsStr());
    }
    catch( SQLException ex)
    {
      OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs);
      // ORA-30052 means the start SCN is out of range, and ORA-08181 means the end SCN is not a
      // valid SCN; both are rethrown to the caller.
      if ( ex.getErrorCode() == 30052 )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getVertexChanges: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == 8181 )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getVertexChanges: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }
  
  /**
   * Returns " HASH_AJ " only when a comma-separated item of the options starts with HASH_AJ=T,
   * ignoring case. A comma is prepended so that the first item can match too. For example,
   * "x=1,hash_aj=t" matches, but "x=1, hash_aj=t" does not, because the space follows the comma.
   * Null gives an empty hint.
   */
  private String parseHintForRemovedElementsStmt( String s )
  {
    if ( s == null )
      return "";
    // other hints ignored for now
    else if  ( ("," + s.trim()).toUpperCase().indexOf(",HASH_AJ=T")>=0 )  // got hash_aj
      return " HASH_AJ ";
    else // not found
      return "";
  }
  /**
   * Returns an iterator to return IDs of removed edges between two SCNs, longStartSCN and longEndSCN (both inclusive).
   * The IDs are reported in increasing order.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param szOptions Optional. Pass in the string "HASH_AJ=T" to force the hash anti-join.
   * @return Returns an iterator to IDs sorted in increasing order.
   * @throws SQLException
   */
  @Override
  public Iterator<Long> getRemovedEdges( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions )
    throws SQLException
  {
    Iterator<Long> itChanges = null;
    ResultSet rs = null;
    try
    {
      // Edges are tracked by the eid column of the edge table; the iterator takes ownership of the
      // result set.
      rs = getRemovedElements( longStartSCN, longEndSCN, iQueryDOP, szOptions, getEdgeTabName(), "eid");
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new OrderedEdgeIdIteratorImpl(rs);
    }
    catch( SQLException ex)
    {
      if ( ex.getErrorCode() == 30052 )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedEdges: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == 8181 )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedEdges: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }  
  /**
   * Returns an iterator to return IDs of removed vertices between two SCNs, longStartSCN and longEndSCN (both inclusive).
   * The IDs are reported in increasing order.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param szOptions Optional. Pass in the string "HASH_AJ=T" to force the hash anti-join.
   * @return Returns an iterator to IDs sorted in increasing order.
   * @throws SQLException
   */
  @Override
  public Iterator<Long> getRemovedVertices( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions )
    throws SQLException
  {
    Iterator<Long> itChanges = null;
    ResultSet rs = null;
    try
    {
      // Vertices are tracked by the vid column of the vertex table.
      rs = getRemovedElements( longStartSCN, longEndSCN, iQueryDOP, szOptions, getVertexTabName(), "vid");
      rs.setFetchSize(this.getQueryFetchSize());
      itChanges = new OrderedVertexIdIteratorImpl(rs);
    }
    catch( SQLException ex)
    {
      OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
      if ( ex.getErrorCode() == 30052 )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedVertices: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == 8181 )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedVertices: specified number is not a valid SCN ");
        throw ex;
      }
    }
    return itChanges;
  }  
  // szCol must be "vid" or "eid"
  // optimizer SQL transformation by default
  // use HASH_AJ to force hash 
  protected ResultSet getRemovedElements( 
    Long longStartSCN, Long longEndSCN, 
    int iQueryDOP, String szOptions, String szTabName, String szCol )
    throws SQLException
  {
    if ( iQueryDOP < 0 )
    {
      throw new IllegalArgumentException("getRemovedElements: iQueryDOP must not be negative");
    }
    if ( szTabName == null )
    {
      throw new IllegalArgumentException("getRemovedElements: szTabName must not be null");
    }
    if ( ms_log.isDebugEnabled() )
    {
      ms_log.debug("getRemovedElements: start: longStartSCN " + longStartSCN + ", longEndSCN " + longEndSCN + " , iQueryDOP " + iQueryDOP);
    }
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      StringBuilder sbQuery = new StringBuilder("select /*+ parallel");
      if ( iQueryDOP != 0 )
      {
        sbQuery.append("(").append(iQueryDOP).append(")");
      }
      // The end SCN is bound twice: once as the upper limit of the versions range and once for the
      // AS OF check of whether the id still exists at that SCN.
      if ( (longStartSCN != null) && (longEndSCN != null) )
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol). 
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn ? and ? ").
              append(" where versions_operation = 'D') diff ").
              append(" where not exists ( ").
              append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
              append(" */ 1 from ").append(szTabName).append("    as of scn ? ").
              append("    where diff.").append(szCol).append("=").append(szCol).append(" ").
              append(" ) ").
              append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());        
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString());
        ps.setLong(1, longStartSCN);
        ps.setLong(2, longEndSCN);
        ps.setLong(3, longEndSCN);
      }
      else if ( longStartSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol). 
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn ? and maxvalue ").
              append(" where versions_operation = 'D') diff ").
              append(" where not exists ( ").
              append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
              append(" */ 1 from ").append(szTabName).append("    where diff.")
              .append(szCol).append("=").append(szCol).append(" ").
              append(" ) ").
              append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        ps.setLong(1, longStartSCN);
      }
      else if ( longEndSCN != null)
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol).
          append(" from (" +
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn minvalue and ? ").
              append(" where versions_operation = 'D') diff ").
          append(" where not exists ( ").
          append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
          append(" */ 1 from ").append(szTabName).append("    as of scn ? ").
          append("    where diff.").append(szCol).append("=").append(szCol).append(" ").
          append(" ) ").
          append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
        // The first placeholder is the versions upper limit and the second is the AS OF SCN; both
        // take the end SCN.
        ps.setLong(1, longEndSCN);
        ps.setLong(2, longEndSCN);
      }
      else
      {
        // use the versions construct
        sbQuery.append(" */").
          append(" ").append(szCol).
          append(" from ("+
              " select distinct ").append(szCol).append(" from ").
              append(szTabName).append(" versions between scn minvalue and maxvalue ").
              append(" where versions_operation = 'D') diff ").
          append(" where not exists ( ").
          append("   select /*+ ").append( parseHintForRemovedElementsStmt(szOptions)).
          append(" */ 1 from ").append(szTabName).append("    where diff.")
          .append(szCol).append("=").append(szCol).append(" ").
          append(" ) ").
          append(" order by ").append(szCol).append(" ");
        ms_log.debug("getRemovedElements: query stmt ", sbQuery.toString());
        // Both limits are minvalue and maxvalue and the check uses the current table, so there is
        // nothing to bind.
        ps = m_oracle.getConnection().prepareStatement(sbQuery.toString()); 
      }
      rs = ps.executeQuery();      
    }
    catch( SQLException ex)
    {
      if ( ex.getErrorCode() == 30052 )
      {
        // ORA-30052: invalid lower limit snapshot expression
        // This is thrown when requested longStartSCN is beyond range
        ms_log.debug("getRemovedElements: invalid lower limit snapshot");
        throw ex;
      }
      else if ( ex.getErrorCode() == 8181 )
      {
        // ORA-08181: specified number is not a valid system change number
        // This is for longEndSCN out of limit - we can throw the error back
        ms_log.debug("getRemovedElements: specified number is not a valid SCN ");
        throw ex;
      }
      else
        throw ex;
    }
    return rs;
  }  
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * This method uses the same DOP as getSessionQueryDOP(), and it does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN,
          Long longEndSCN)
          throws SQLException
  {
    // Uses the session DOP and does not filter removed inserts.
    return getEdgeChanges(longStartSCN, longEndSCN, getSessionQueryDOP());
  }
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * This method does not filter out removed inserts.
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges(Long longStartSCN,
          Long longEndSCN, int iQueryDOP)
          throws SQLException
  {
    return getEdgeChanges(longStartSCN, longEndSCN, iQueryDOP,  false);
  }
  /**
   * Returns an iterator of all edge changes starting from SCN longStartSCN till SCN longEndSCN (both inclusive).
   * @param longStartSCN Optional. Retrieves changes starting from this SCN. If it is null, then all changes starting from time 0 are considered.
   * @param longEndSCN Optional. Retrieves changes until this SCN. If it is null, then all changes until current time are considered.
   * @param iQueryDOP Optional. Degree of parallelism.
   * @param bFilterOutRemovedInserts If true does not iterate over removed edges that were immediately inserted afterwards.
   * @return Returns an iterator to edge changes.
   * @throws SQLException
   */
  @Override
  public Iterator<EdgeChange> getEdgeChanges( Long longStartSCN, Long longEndSCN, int iQueryDOP, boolean bFilterOutRemovedInserts) throws SQLException
  {
    // Null keys mean no key filter is applied.
    return getEdgeChanges( longStartSCN, longEndSCN, iQueryDOP, bFilterOutRemovedInserts, (String[])null);
  }

}
