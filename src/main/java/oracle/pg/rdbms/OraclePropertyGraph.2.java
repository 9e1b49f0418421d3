package oracle.pg.rdbms;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

/**
 * Index and constraint maintenance for the graph's vertex table and edge table. Statements are
 * built as text and run one at a time on the graph's connection.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
    implements OraclePropertyGraphAnalytics, OracleChangeTracker{

    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
    /**
     * Read once when the class loads, so changing the parameter later does not change whether
     * progress is logged at info level.
     */
    protected static final boolean ms_bShowProgress = Parameters.getInstance().showProgress();

    /**
     * Lists the constraint names on one table, or an empty list if it has none. The result set is
     * closed on both success and failure.
     */
    public LinkedList<String> getConstraintNames(String szTabName) throws SQLException{
        if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: start");
        LinkedList<String> slConstraints = new LinkedList<String>();
        ResultSet rsConstraint = null;

        try {
            String query = "Select constraint_name from ALL_CONSTRAINTS where OWNER = ? and TABLE_NAME = ?";
            // The owner is always the connected user, whatever schema prefix szTabName carried,
            // because the prefix is stripped on the next line. Both values are upper-cased because
            // the dictionary is compared with '=' here.
            String userName = getOracle().getUsername().toUpperCase();
            String tableName = OraclePropertyGraph.stripSchema(szTabName).toUpperCase();

            if (ms_log.isDebugEnabled())
                ms_log.debug("getConstraintNames: query = " + query + ", userName = " + userName + ", tableName = " + tableName);

            rsConstraint = getOracle().executeQueryWithArg(query, userName, tableName);

            while (rsConstraint.next()) {
                String szConstraintName = rsConstraint.getString(1);
                slConstraints.add(szConstraintName);
                if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: get constraint " + szConstraintName);
            }

        } catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: hit SQLException", ex);
            throw ex;
        }
        finally{
            if (null != rsConstraint) rsConstraint.close();
        }
        if (ms_log.isDebugEnabled()) ms_log.debug("getConstraintNames: end"); 
        return slConstraints;
    }
    
      /***************************************************************
     * DISABLE / REBUILD PROPERTY GRAPH INDICES
     ***************************************************************/
    /**
     * Disables indices on the vertex table.
     * @return list of indices names
     */
    public List<String> disableVertexTableIndices() throws SQLException
    {
        LinkedList<String> llIndices = null;
        LinkedList<String> llIndicesToReturn = null;
        
        try
        {
            // The unique index is dropped and every other index is marked Unusable. If any
            // statement fails with an error code other than the ignored one, the method stops and
            // throws, and earlier steps stay done.
            String szTableName = this.getVertexTabName();
            llIndices = getIndexNames(szTableName);
            // The copy is taken before any removal, so the returned list still holds the dropped
            // unique index's name. rebuildVertexTableIndices expects that name and removes it
            // itself.
            llIndicesToReturn = new LinkedList<String>(llIndices);
            
            // the unique index is dropped, not made unusable
            String szUQName = this.getVertexTabIdxName("UQ");
 
            // The unique index name is appended as is, while the names altered below go through
            // Util.enquoteTableName.
            StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ").append(szUQName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableVertexTableIndices: drop index stmt: ", sbDropIdx.toString());

            PreparedStatement ps = null;
            // error code that is ignored (ORA-01418)
            int    iErrorCode = 1418;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              // Only the one ignored error code lets the method go on as if the drop had run.
              // Every other code is rethrown.
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            // Removed before the loop so the dropped index is not sent an Alter Index. This
            // matches only an entry equal to the schema-stripped, upper-cased name. Any other form
            // stays in the list and gets altered.
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            // continue disable other index
            StringBuilder sbDisableIdx = null;
            for (String szIdxName : llIndices)
            {
              sbDisableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdxName)).append(" Unusable");
              if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: disable index stmt: ", sbDisableIdx.toString());
              if (ms_bShowProgress) ms_log.info("disableVertexTableIndices: disable index stmt: ", sbDisableIdx.toString());

              ps = null;
              iErrorCode = 1418;
              try
              {
                if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDisableIdx.toString());
                ps = getOracle().getConnection().prepareStatement(sbDisableIdx.toString());
                ps.execute();
                ms_log.debug("executeUpdateAndIgnoreError: done successfully");
              }
              catch(SQLException sqle)
              {
                if (sqle.getErrorCode() == iErrorCode)
                {
                  ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDisableIdx.toString() + " ]");
                  // The finally block still runs before the continue takes effect, so the
                  // statement is closed on this path too.
                  continue;
                }
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              finally
              {
                if(null != ps) { ps.close(); ps = null; }
              }
            }
            return llIndicesToReturn;
        }
        catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
  
    /**
     * Disables indices on the edge table.
     * @return list of indices names
     */
    public List<String> disableEdgeTableIndices() throws SQLException
    {
        LinkedList<String> llIndices = null;
        LinkedList<String> llIndicesToReturn = null;

        try
        {
            // Same flow as the vertex method. Here three indices are dropped: UQ, SDE and DSE.
            // These are exactly the three that rebuildEdgeTableIndices recreates with Create
            // Index.
            String szTableName = this.getEdgeTabName();
            llIndices = getIndexNames(szTableName);
            // A copy taken before removal, so the returned list includes all three dropped names.
            llIndicesToReturn = new LinkedList<String>(llIndices);
            
            // the unique, source and destination indices are dropped, not made unusable
            String szUQName = this.getEdgeTabIdxName("UQ");
            StringBuilder sbDropIdx = new StringBuilder("\nDrop Index ").append(szUQName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());

            PreparedStatement ps = null;
            // error code that is ignored (ORA-01418)
            int    iErrorCode = 1418;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            // continue disable other index
            String szSDEName = this.getEdgeTabIdxName("SDE");
            // Each drop is handled separately, with the same ignored error code. Failure on SDE
            // leaves UQ already dropped.
            sbDropIdx = new StringBuilder("\nDrop Index ").append(szSDEName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());

            ps = null;
            iErrorCode = 1418;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szSDEName).toUpperCase());
            
             // continue disable other index
            String szDSEName = this.getEdgeTabIdxName("DSE");
            sbDropIdx = new StringBuilder("\nDrop Index ").append(szDSEName);
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: drop index stmt: ", sbDropIdx.toString());
            ps = null;
            iErrorCode = 1418;
            try
            {
              if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDropIdx.toString());
              ps = getOracle().getConnection().prepareStatement(sbDropIdx.toString());
              ps.execute();
              ms_log.debug("executeUpdateAndIgnoreError: done successfully");
            }
            catch(SQLException sqle)
            {
              if (sqle.getErrorCode() != iErrorCode)
              {
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDropIdx.toString() + " ]");
            }
            finally
            {
              if(null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szDSEName).toUpperCase());

            
            // continue disable other index
            StringBuilder sbDisableIdx = null;
            // Holds every index except UQ, SDE and DSE, provided their stripped, upper-cased names
            // matched entries from getIndexNames.
            for (String szIdxName : llIndices)
            {
              sbDisableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdxName)).append(" Unusable");
              if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: disable index stmt: ", sbDisableIdx.toString());
              if (ms_bShowProgress) ms_log.info("disableEdgeTableIndices: disable index stmt: ", sbDisableIdx.toString());
              ps = null;
              iErrorCode = 1418;
              try
              {
                if (ms_log.isDebugEnabled()) ms_log.debug("executeUpdateAndIgnoreError: szStmt ", sbDisableIdx.toString());
                ps = getOracle().getConnection().prepareStatement(sbDisableIdx.toString());
                ps.execute();
                ms_log.debug("executeUpdateAndIgnoreError: done successfully");
              }
              catch(SQLException sqle)
              {
                if (sqle.getErrorCode() == iErrorCode)
                {
                  ms_log.debug("executeUpdateAndIgnoreError: ignore error per request " + iErrorCode + ", [ " + sbDisableIdx.toString() + " ]");
                  continue;
                }
                ms_log.debug("executeUpdateAndIgnoreError: hit unexpected exception");
                throw (sqle);
              }
              finally
              {
                if(null != ps) { ps.close(); ps = null; }
              }
            }
            return llIndicesToReturn;
        }
        catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("disableEdgeTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
  
    /**
     * Rebuilds (and enables) indices on the vertex table.
     */
    public void rebuildVertexTableIndices(List<String> llIndices, int dop, String szOptions) throws SQLException
    {
        // The list must support remove, and it is changed in place: the unique index name is taken
        // out. If the unique index cannot be created, for example because duplicate (VID, K) rows
        // now exist, the method throws before any other index is rebuilt and before the commit.
        try
        {
            String szTableName = this.getVertexTabName();
            String szUQName = this.getVertexTabIdxName("UQ");

            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ")
                                                                              .append(szTableName).append("\n( VID, K)");
            sbCreateIdx.append(getIndexPtnClause());
            // For example, dop 4 appends "PARALLEL 4  NOLOGGING ". With dop 1 or less, no parallel
            // or logging clause is added.
            if (dop > 1)
            {
                // No space is added before PARALLEL. The text just before it, ')' or the partition
                // clause, must separate it.
                sbCreateIdx.append("PARALLEL ").append(dop).append(getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildVertexTableIndices: create index stmt: " + sbCreateIdx.toString());

            PreparedStatement ps = null;
            try
            {
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            // Taken out so the loop does not send Alter Index ... Rebuild to the index created
            // just above.
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            StringBuilder sbEnableIdx = null;
            for (String szIdx : llIndices)
            {
              sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");  

              if (dop > 1)
              {
                sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
              }
              if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              if (ms_bShowProgress) ms_log.info("rebuildVertexTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());

              // Only error code 14086 triggers the partition-by-partition rebuild. Any other error
              // here is neither logged nor rethrown, and the loop moves on to the next index.
              try
                {
                  ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                  ps.execute();
                }
                catch(SQLException sqle)
                {
                  // partitioned index: rebuild it partition by partition
                  if (sqle.getErrorCode() == (14086)) {
                      // Exceptions from this call leave the catch block and end the method. The
                      // finally below still closes ps.
                      rebuildAllIndexPartitions(szIdx, dop);
                  }
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
            }
            // Reached only if the unique index was created, because that failure throws first.
            getOracle().commitTransaction();
        }
        catch (java.sql.SQLException ex) { 
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildVertexTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
    
    /**
     * Returns one space, so no tablespace clause is ever emitted.
     */
    private String getTbsClause()
    {
      return " ";
    }
  
    /**
     * Recreates the unique index on (EID, K) and two lookup indices. SDE leads with SVID and DSE
     * leads with DVID. All other names in llIndices are rebuilt in place. The list is changed in
     * place: all three names are removed.
     */
    public void rebuildEdgeTableIndices(List<String> llIndices, int dop, String szOptions) throws SQLException
    {
        try
        {
            String szTableName = this.getEdgeTabName();
            String szUQName = this.getEdgeTabIdxName("UQ");
            // A create failure here, or for SDE or DSE, throws and skips everything after it,
            // including the commit.
            StringBuilder sbCreateIdx = new StringBuilder("\nCreate Unique Index ").append(szUQName).append(" On ")
                                                                          .append(szTableName).append("\n( EID, K)");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());

            PreparedStatement ps = null;
            try
            {
                ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
                ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szUQName).toUpperCase());
            
            
             // continue build other index
            String szSDEName = this.getEdgeTabIdxName("SDE");
            // Non-unique. Columns are (SVID, DVID, EID, VN), led by the source vertex.
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szSDEName).append(" On ")
                                                                              .append(szTableName);
            sbCreateIdx.append("\n( SVID, DVID, EID, VN )");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            try
            {
              ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
              ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szSDEName).toUpperCase());
            
             // continue build other index
            String szDSEName = this.getEdgeTabIdxName("DSE");
            // Non-unique. The mirror of SDE, led by the destination vertex: (DVID, SVID, EID, VN).
            sbCreateIdx = new StringBuilder("\nCreate Index ").append(szDSEName).append(" On ")
                                                                              .append(szTableName);
            sbCreateIdx.append("\n( DVID, SVID, EID, VN )");
            sbCreateIdx.append(this.getIndexPtnClause());
            if (dop > 1)
            {
                sbCreateIdx.append("PARALLEL ").append(dop).append(this.getTbsClause()).append(" NOLOGGING ");
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: create index stmt: ", sbCreateIdx.toString());
            try
            {
              ps = getOracle().getConnection().prepareStatement(sbCreateIdx.toString());
              ps.execute();
            }
            finally
            {
              if (null != ps) { ps.close(); ps = null; }
            }
            llIndices.remove(OraclePropertyGraph.stripSchema(szDSEName).toUpperCase());

            
            StringBuilder sbEnableIdx = null;
            // Same rule as the vertex loop: only error code 14086 is acted on, and other errors
            // are passed over silently.
            for (String szIdx : llIndices)
            {
              sbEnableIdx = new StringBuilder("\nAlter Index ").append(Util.enquoteTableName(getOracle().getConnection(), szIdx)).append(" Rebuild");  

              if (dop > 1)
              {
                sbEnableIdx.append(" PARALLEL ").append(dop).append(" NOLOGGING ");
              }
              if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              if (ms_bShowProgress) ms_log.info("rebuildEdgeTableIndices: rebuild table index stmt: ", sbEnableIdx.toString());
              try
                {
                  ps = getOracle().getConnection().prepareStatement(sbEnableIdx.toString());
                  ps.execute();
                }
                catch(SQLException sqle)
                {
                  // partitioned index: rebuild it partition by partition
                  if (sqle.getErrorCode() == (14086)) {
                      rebuildAllIndexPartitions(szIdx, dop);
                  }
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
            }
            // Reached only if all three indices were created.
            getOracle().commitTransaction();
        }
        catch (java.sql.SQLException ex) { 
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildEdgeTableIndices: hit SQLException", ex);
            throw ex;
        }
    }
    
    /**
     * Rebuilds each partition of one index owned by the connected user. An index with no
     * partitions listed gets no statements at all.
     */
    public void rebuildAllIndexPartitions(String szIdx, int iDop) throws SQLException
        {   
            // Quoted once and reused in every statement below.
            String chkSzIdx = Util.enquoteTableName(getOracle().getConnection(), szIdx);

          if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: start with ", szIdx + " with iDOP " + iDop);
          ResultSet rs = null; 

          //Get index partition
          ArrayList<String> slPtns = new ArrayList<String>();
            try
            {
                // Uses USER_IND_PARTITIONS, so only indices in the connected user's schema are
                // found. szIdx is upper-cased to match the stored name, and is not stripped of any
                // schema prefix.
                rs = getOracle().executeQueryWithArg("Select PARTITION_NAME from USER_IND_PARTITIONS where INDEX_NAME = ?", szIdx.toUpperCase());
                while (rs.next())
                {
                    String szPtnName = rs.getString(1);                                
                    slPtns.add(szPtnName);
                    ms_log.debug("rebuildAllIndexPartitions: partition ", szPtnName);
                }
            } catch (java.sql.SQLException ex) {
            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: hit SQLException", ex);
            throw ex;
            }
            finally
            {
                if (null != rs)
                {
                    rs.close();
                }
            }

            // Nothing is run if the query returned no rows, not even the nologging statement.
            if (slPtns.size() > 0)
            {
                //Set NOLOGGING
                String szNologging = "alter index " + chkSzIdx + " nologging";
                if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", szNologging);
                PreparedStatement ps = null;
              try
                {
                  // Set once on the whole index before the per-partition rebuilds.
                  ps = getOracle().getConnection().prepareStatement(szNologging);
                  ps.execute();
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
                //Rebuild partitions
                for (int idx=0; idx < slPtns.size(); idx++)
                {
                    // For example, partition P1 with iDop 4 gives "alter index <quoted idx>
                    // rebuild partition <quoted P1> parallel 4". A parallel clause is added even
                    // when iDop is 1.
                    StringBuilder sb = new StringBuilder();
                    sb.append("alter index ")
                      .append(chkSzIdx)
                      .append(" rebuild partition ")
                      .append(Util.enquoteTableName(getOracle().getConnection(), slPtns.get(idx)))
                      .append(" parallel ")
                      .append(iDop);
                    if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: rebuild partition with ", sb.toString());

                    // A failure on one partition throws at once, and later partitions are not
                    // rebuilt.
                    try
                {
                  ps = getOracle().getConnection().prepareStatement(sb.toString());
                  ps.execute();
                }
                finally
                {
                  if (null != ps) { ps.close(); ps = null; }
                }
                }
            }

            if (ms_log.isDebugEnabled()) ms_log.debug("rebuildAllIndexPartitions: done");
        }
    
    /**
     * Disables vertex table constraints.
     * @return names of the disabled constraints
     * @throws SQLException
     */
    public List<String> disableVertexTableConstraints() throws SQLException {
        if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableConstraints: started");
        // Delegates to disableConstraints with the vertex table name. The returned names are
        // passed back unchanged.
        LinkedList<String>  constraints = this.disableConstraints(this.getVertexTabName());
        if (ms_log.isDebugEnabled()) ms_log.debug("disableVertexTableConstraints: done");
        return constraints;
     }
}
