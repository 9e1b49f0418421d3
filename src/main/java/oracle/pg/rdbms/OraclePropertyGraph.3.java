package oracle.pg.rdbms;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.Util;

public class OraclePropertyGraph extends OraclePropertyGraphBase implements OraclePropertyGraphAnalytics,
    OracleChangeTracker
{
  static SimpleLog            ms_log                                  =
                                          SimpleLog.getLog(OraclePropertyGraph.class);
  /**
   * Read once when the class loads. When set, each DDL statement is also logged at info level, not
   * just at debug.
   */
  protected final static boolean ms_bShowProgress                     =
                                          Parameters.getInstance().showProgress();


  /**
   * Cached statements start as null. Any statement field added here must also be closed in
   * closeStatements.
   */
  private CallableStatement   m_csGetInternalID                       = null;
  private OracleCallableStatement   m_csAddVertex                     = null;
  private OracleCallableStatement   m_csAddVertex2                    = null;
  private OracleCallableStatement   m_csAddVertex3                    = null;
  private OracleCallableStatement   m_csAddEdge                       = null;
  private OracleCallableStatement   m_csAddEdge2                      = null;
  private OracleCallableStatement   m_csAddEdge3                      = null;
  private PreparedStatement   m_csDeleteVertex                        = null;
  private PreparedStatement   m_psDeleteEdge                          = null;
  private PreparedStatement   m_psGetSCN                              = null;
  private PreparedStatement   m_psGetPtnNum                           = null;

 
  /**
   * The returned names are meant to be passed back to rebuildEdgeTableConstraints.
   */
  public List<String> disableEdgeTableConstraints() throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("disableEdgeTableConstraints: started");
    }

    LinkedList<String> llConstraintNames =
      disableConstraints(getEdgeTabName());

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("disableEdgeTableConstraints: done");
    }
    return llConstraintNames;
  }

  /**
   * Disables every constraint getConstraintNames reports for the table and returns their names so
   * they can be re-enabled later. Constraint names are enquoted, but the table name is appended as
   * given. An empty list issues no statements. On failure the constraints already disabled stay
   * disabled and no list is returned.
   */
  private LinkedList<String> disableConstraints(String szTableName)
    throws SQLException
  {
    LinkedList<String> llConstraintNames = null;
    try
    {
      llConstraintNames = getConstraintNames(szTableName);

      StringBuilder sbDisableConstraint = null;
      for (String szConstraintName : llConstraintNames)
      {
        sbDisableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Disable Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraintName));

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("disableConstraints: disable constraint stmt: ",
            sbDisableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("disableConstraints: disable constraint stmt: ",
            sbDisableConstraint.toString());
        }

        PreparedStatement ps = null;
        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbDisableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }
      }
      return llConstraintNames;
    }
    catch (SQLException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("disableConstraints: hit SQLException", ex);
      }
      throw ex;
    }
  }

  /**
   * dop sets the table's parallel degree only while constraints are validated. The earlier degree
   * is restored afterwards. szOptions is passed through but not used when the statements are
   * built.
   */
  public void rebuildVertexTableConstraints(List<String> llConstraintNames,
                                            int dop, String szOptions)
    throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildVertexTableConstraints: started");
    }

    rebuildConstraints(this.getVertexTabName(), llConstraintNames, dop,
                       szOptions);

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildVertexTableConstraints: done");
    }
  }

  public void rebuildEdgeTableConstraints(List<String> llConstraintNames,
                                          int dop, String szOptions)
    throws SQLException
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildEdgeTableConstraints: started");
    }

    rebuildConstraints(this.getEdgeTabName(), llConstraintNames, dop, szOptions);

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("rebuildEdgeTableConstraints: done");
    }
  }

  /**
   * For each constraint the table goes through enable novalidate, parallel dop, enable validate,
   * then back to its earlier degree, so only the validating scan runs at the caller's dop. If any
   * statement throws, the SQLException propagates and the table keeps whatever state the earlier
   * statements left, possibly still at degree dop with the constraint enabled but not validated.
   */
  private void rebuildConstraints(String szTableName,
                                 List<String> llConstraintNames, int dop,
                                 String szOptions)
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      StringBuilder sbEnableConstraint = null;

      for (String szConstraint : llConstraintNames)
      {
        // ALL_TABLES keeps unquoted names in upper case, so both owner and table name are
        // upper-cased before matching, e.g. "graphGE$" is looked up as "GRAPHGE$". When no row
        // matches, the requested dop is used as the degree to restore.
        ResultSet rsDop =
          getOracle().executeQueryWithArg("Select DEGREE from ALL_Tables where OWNER = ? and TABLE_NAME = ?",
                                          getOracle().getUsername().toUpperCase(),
                                          szTableName.toUpperCase());
        int iOriginalDop = dop;

        if (rsDop.next())
        {
          // DEGREE is read as text and may carry padding, so it is trimmed before parsing.
          iOriginalDop = Integer.parseInt(rsDop.getString(1).trim());
        }
        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part1: original table degree = ",
            iOriginalDop);
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part1: original table degree = ",
            iOriginalDop);
        }

        // Enabling with novalidate first turns the constraint on for new rows without checking
        // existing ones, so the later validate step is the only full check of the table.
        sbEnableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Modify Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraint))
                .append(" enable novalidate ");

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part2: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part2: ",
            sbEnableConstraint.toString());
        }

        PreparedStatement ps = null;
        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // The degree is raised only around the validate step, where the existing rows are scanned.
        sbEnableConstraint =
          new StringBuilder("\nAlter Table ").append(szTableName)
                                              .append(" parallel ")
                                              .append(dop);

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part3: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part3: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // Validation checks every existing row and fails with a SQLException if any row breaks the
        // constraint.
        sbEnableConstraint =
            new StringBuilder("\nAlter Table ").append(szTableName)
                .append(" Modify Constraint ").append(Util.enquoteNameSQLName(getOracle().getConnection(),szConstraint))
                .append(" enable validate ");

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part4: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part4: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
            getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }

        // Restores the degree read from ALL_TABLES before this constraint was processed.
        sbEnableConstraint =
          new StringBuilder("\nAlter Table ").append(szTableName)
                                              .append(" parallel ")
                                              .append(iOriginalDop);

        if (ms_log.isDebugEnabled())
        {
          ms_log.debug("rebuildConstraints: enable table constraint stmt part5: ",
            sbEnableConstraint.toString());
        }
        if (ms_bShowProgress)
        {
          ms_log.info("rebuildConstraints: enable table constraint stmt part5: ",
            sbEnableConstraint.toString());
        }

        try
        {
          ps =
              getOracle().getConnection().prepareStatement(sbEnableConstraint.toString());
          ps.execute();
        }
        finally
        {
          if (ps != null)
          {
            ps.close();
            ps = null;
          }
        }
      }
    }
    catch (SQLException ex)
    {
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("rebuildConstraints: hit SQLException", ex);
      }
      throw ex;
    }
    finally
    {
      if (rs != null)
        rs.close();
    }
  }

  /**
   * Closes every cached statement field, including those that were never prepared.
   */
  private void closeStatements()
  {
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csGetInternalID);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex2);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddVertex3);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge2);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csAddEdge3);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_csDeleteVertex);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psDeleteEdge);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetSCN);
    OraclePropertyGraphUtils.quietlyCloseStmt(m_psGetPtnNum);
  }
}
