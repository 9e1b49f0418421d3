/*
 * Base for iterators over graph elements, holding the graph, a flag for skipping the cache and a
 * closed flag. Its static helpers pass result set and statement closing to
 * OraclePropertyGraphUtils. The first call to close marks the iterator closed and, when the graph
 * is a transient instance, disposes of it; later calls return at once.
 */
package oracle.pg.rdbms;

import java.sql.ResultSet;
import java.sql.Statement;

import oracle.pg.common.SimpleLog;

public abstract class OracleElementIteratorImpl extends OracleCommonIteratorImpl 
{
  static SimpleLog ms_log = SimpleLog.getLog(OracleElementIteratorImpl.class);

  protected OracleElementIteratorImpl()
  {
    super();
  }
  
  protected OraclePropertyGraph m_opg = null;

  static void quietlyCloseResultSet (ResultSet rs)
  {
    OraclePropertyGraphUtils.quietlyCloseResultSet(rs);
  }

  public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt)
  {
    OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs, stmt);
  }

  static void quietlyCloseResultSetAndStmt(ResultSet rs)
  {
    OraclePropertyGraphUtils.quietlyCloseResultSetAndStmt(rs);
  }

  public static void quietlyCloseStmt (Statement stmt)
  { 
    OraclePropertyGraphUtils.quietlyCloseStmt(stmt);
  }


  protected boolean m_bSkipStoreToCache = false;

  protected boolean getSkipStoreToCache()
  {
    return m_bSkipStoreToCache;
  }

  protected void setSkipStoreToCache(boolean b)
  {
    if(ms_log.isDebugEnabled()) 
      ms_log.debug("setSkipStoreToCache: new value " + b);
    m_bSkipStoreToCache = b;
  }

  public OraclePropertyGraph getPropertyGraph()
  {
    return m_opg;
  }


  protected boolean m_bClosed = false;

  @Override
  public void close()
  {
    if (m_bClosed)
      return;

    // Set before disposing, so a repeated close cannot dispose the graph twice.
    m_bClosed = true;

    if(this.m_opg.isTransientPropertyGraphInstance())
    {
      ms_log.debug("close instance ", this.m_opg);
      this.m_opg.dispose();
    }
  }

}
