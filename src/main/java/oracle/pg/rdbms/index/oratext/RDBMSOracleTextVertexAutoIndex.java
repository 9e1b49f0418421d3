/*
 * Serves text-index lookups over a property graph's vertex table by building SQL that filters on
 * the CONTAINS operator, the key column K and the datatype column T, and runs stored procedures
 * that build and drop the index. A search value is either an OracleTextQueryObject or null/"*",
 * which drops the text filter; any other value is rejected with OraclePropertyGraphException. Each
 * get and getPartitioned call commits the graph first, builds the SQL, binds placeholders in the
 * same order they were appended, and hands the open result set to a vertex iterable. The
 * partitioned variants run one statement per supplied connection, splitting rows by physical table
 * partition or, when the graph reports itself as virtual, by the remainder of the document
 * identifier.
 */
package oracle.pg.rdbms.index.oratext;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import oracle.jdbc.OraclePreparedStatement;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OracleElementIteratorImpl;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OracleVertexIterableImpl;
import oracle.pg.rdbms.Parameters;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject.Direction;
import oracle.pg.rdbms.index.oratext.OracleTextQueryObject.ScoreRange;

/**
 * Binds the generic text auto-index to the vertex table: getDocIdentifier supplies the column used
 * for tie-break ordering, distinct counting and modulo splitting, and the vertex partition count
 * decides how many partitioned reads can run.
 */
public class RDBMSOracleTextVertexAutoIndex extends OracleTextAutoIndex<Vertex> {

	private static SimpleLog ms_log = SimpleLog.getLog(RDBMSOracleTextVertexAutoIndex.class);
	
	/**
	 * Read once when the class loads, so changing the log level later does not change this flag;
	 * some methods still call isDebugEnabled directly.
	 */
	protected static final boolean ms_bDebug = ms_log.isDebugEnabled();
	
	/**
	 * Also fixed at class load; when true, queries and bound text values are logged at info level.
	 */
	protected static final boolean ms_bShowProgress = ParametersBase.getInstance().showProgress();
	
	/**
	 * Column list shared by every get and getPartitioned query; when a text query is present, a
	 * score column is appended after these columns.
	 */
	private String m_szProjectedVars = "vid,vl,k,t,v,vn,vt,vts,vte";
	
    public RDBMSOracleTextVertexAutoIndex(String indexName, OraclePropertyGraph opg, Parameter[] indexParameters, boolean erase) {

		super(indexName, Vertex.class, opg, indexParameters, erase);
	}

	/**
	 * Returns the vertex partition count; on SQLException it logs and falls back to 1 instead of
	 * throwing, unlike getTotalShards, which wraps and rethrows.
	 */
	@Override
	public int getPartitionsNumber() {

		try {
			return ((OraclePropertyGraph) m_opg).getVertexPartitionsNumber();

		} catch (SQLException e) {
			ms_log.error("getPartitionsNumber: set partition to 1, Exception is", e);
			
			return 1;
		}
	}
	
	// count is done by select count(distinct vid) from the vertex table
	@Override
	public long count(final String key, Object value, Class dtClass, boolean acceptWildcard) {

		ResultSet rs = null;
    	PreparedStatement ps = null;
		long count = 0L;
		
    	ms_log.debug("count: started ");
    	
		OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		OracleTextQueryObject otqo = null;

		// Both null and "*" mean no text filter, so the count covers every row with the given key;
		// any other value that is not a query object throws before any SQL is built or run.
		if (value == null || ("*".equals(value)))
		       value = (OracleTextQueryObject) null;
		else if (!(value instanceof OracleTextQueryObject))
		  throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
		
		otqo = (OracleTextQueryObject) value;
		
		try {
	        final StringBuilder sbQuery = new StringBuilder();
			// The inner select does the filtering and the outer query counts distinct identifiers,
			// so a vertex with several matching rows counts once. Example with no text query and
			// no datatype: select count(distinct vid) from (select vid from TAB where K = ? order
			// by vid).
			sbQuery.append("select count(distinct ")
			.append(getDocIdentifier())
			.append(")")
			.append(" from (select ").append(getDocIdentifier())
			.append(" from ")
			.append(opg.getVertexTabName());
			if (otqo != null)
			{
				sbQuery.append(" where contains(V, ?").append(", 1) ");
				// Only ScoreRange.POSITIVE gives "> 0"; any other range, including null, gives "<
				// 0".
				if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
					sbQuery.append(" > 0");
				else
					sbQuery.append(" < 0");
				sbQuery.append(" and K = ? ");
				
				// The T placeholder is added when either dtClass or the query's datatype class is
				// set; the binding below tests the same pair, so the placeholder count matches the
				// values bound.
				if (dtClass != null || otqo != null && otqo.getDatatypeClass() != null)
					sbQuery.append(" and T = ? ");
				
				// Results are ordered by the score label taken from the query object, with the
				// identifier as tie-break; when the direction is neither ASC nor DESC, no keyword
				// is added and SQL's default ascending order applies.
				sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
				if (Direction.ASC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" ASC");
				} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" DESC");
				}
				sbQuery.append(", ").append(getDocIdentifier());
			}
			else
			{
				sbQuery.append(" where K = ? ");
				if (dtClass != null || otqo != null && otqo.getDatatypeClass() != null)
					sbQuery.append(" and T = ? ");
				sbQuery.append(" order by ").append(getDocIdentifier());
			}			
			sbQuery.append(") ");
			
			if (ms_bShowProgress)
			{
			  ms_log.info("count: query ", sbQuery.toString());
			  ms_log.info(" with key " + key);
			  if (otqo != null)
			  {
			  ms_log.info(" and value " + otqo.getQueryBody());
			  }
			}
			
	 	    // idx tracks the next placeholder position, and the binds follow the append order:
	 	    // text body, key, datatype prefix. Example: text query plus datatype binds 1 = body, 2
	 	    // = key, 3 = prefix; no text query and no datatype binds only 1 = key.
	 	    int idx = 1;
			
			ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());
			
            // When this flag is false, each string bind is first marked with the NCHAR form of
            // use; setFormOfUse is called before the value is set at the same index.
            boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

			if (otqo != null)
			{
				if (!bSkipFormNCharSetting)
                   ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
				ps.setString(idx++, otqo.getQueryBody());
			}
            
            if (!bSkipFormNCharSetting)
		      ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
            
			ps.setString(idx++, key);
			
			// dtClass takes priority over the query object's datatype class when both are given;
			// only one prefix is ever bound.
			if (dtClass != null)
				ps.setInt(idx++, getDatatypePrefix(dtClass));
			else if (otqo != null && otqo.getDatatypeClass() != null)
				ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
		        
			rs = ps.executeQuery();
			
			// The count is read with getInt and widened to long; if no row comes back, count stays
			// 0 and is returned after the finally block.
			if ((rs != null) && rs.next()) {

				count = rs.getInt(1);

				return count;
			}
			
		} catch (SQLException e) {
			ms_log.error("count:", e);
			// On SQL failure the statement and result set are closed here, before the exception
			// is rethrown.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
			throw new OraclePropertyGraphException(e);
		}
		finally {
			// Runs on every exit, including the early return inside the try, so the statement and
			// result set are always released here.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
			ms_log.debug("count: done .................... ");
		}
		
		return count;
	}
	
	@Override
	public final Set<String> getIndexedKeys() {
		
		// A new set is filled on each call by asking the graph for vertex property names, so each
		// call queries the database again.
		Set<String> propertyNames = new HashSet<String>();
		
		// Degree of parallelism passed to the property-name scan; the following 0 is passed as it
		// stands.
		final int dop = 4;
		
		((OraclePropertyGraph)m_opg).getVertexPropertyNames(dop, 0, propertyNames);
		
		return propertyNames;
	}

    /**
     * Gets the {@code Vertex}s from this index that match the supplied
     * Oracle Text query object.
     *
     * @param query the query
     *
     * @return an iterable over the matching vertices
     */
	@Override
	public CloseableIterable<Vertex> get(Object query) {
		
		ResultSet rs = null;
    	PreparedStatement ps = null;
		
    	ms_log.debug("get(Object): started");
    	
    	final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		if (ms_bDebug)
		{
			ms_log.debug("get(Object): flush graph updates before get operation");

		}
		
		// flush the graph update before performing the get index operation
		m_opg.commit();
		
		OracleTextQueryObject otqo = null;
		// With no query object, no WHERE clause is built, and the statement returns every row of
		// the vertex table ordered by the identifier.
		if (query == null || ("*".equals(query)))
			query = (OracleTextQueryObject) null;
		
		if (query != null && !(query instanceof OracleTextQueryObject))
			  throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
		otqo = (OracleTextQueryObject) query;
		    
		OracleVertexIterableImpl iterable = null;
		
		try {
	        final StringBuilder sbQuery = new StringBuilder();
			sbQuery.append("select ").append(m_szProjectedVars);
			// The score column is only selected when a text query is present, since score() needs
			// the matching contains() in the same statement.
			if (otqo != null)
			{   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
			}
			    
			sbQuery.append(" from ").append(opg.getVertexTabName());
			if (otqo != null)
			{
				sbQuery.append(" where contains(V, ?").append(", 1) ");
				if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
					sbQuery.append(" > 0");
				else
					sbQuery.append(" < 0");
				// Here the key comes from the query object's getKey rather than from a separate
				// argument, and only the query object's datatype class drives the T filter.
				sbQuery.append(" and K = ? ");
				
				if (otqo.getDatatypeClass() != null)
					sbQuery.append(" and T = ? ");
				
				sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
				if (Direction.ASC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" ASC");
				} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" DESC");
				}
				sbQuery.append(", ").append(getDocIdentifier());
			}
			else
				sbQuery.append(" order by ").append(getDocIdentifier());
			
			if (ms_log.isDebugEnabled())
			     ms_log.debug("get: query ", sbQuery.toString());
			if (ms_bShowProgress)
			{
			ms_log.info("get: query ", sbQuery.toString());
			if (otqo != null)
		       ms_log.info("get: query value ", otqo.getQueryBody());
			}
			
	 	    int idx = 1;
			
			ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());

			boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

			if (otqo != null)
			{
				if (!bSkipFormNCharSetting)
				   ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
				ps.setString(idx++, otqo.getQueryBody());
				
				if (!bSkipFormNCharSetting)
			     ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
				// Positions run 1 = body, 2 = key, 3 = datatype prefix; the prefix is bound at idx
				// without incrementing because it is the last placeholder.
				ps.setString(idx++, otqo.getKey());
				
				if (otqo.getDatatypeClass() != null)
					ps.setInt(idx, getDatatypePrefix(otqo.getDatatypeClass()));
				
			}
			
			rs = ps.executeQuery();
			
			// On success the result set and statement stay open and are handed to the iterable,
			// which reads rows with the graph's configured fetch size; nothing in this method
			// closes them on that path.
			iterable = new OracleVertexIterableImpl(opg, rs);
			iterable.iterator().setQueryFetchSize(opg.getQueryFetchSize());
			
		  		
		} catch (SQLException e) {
			ms_log.error("get(Object):", e);
			// The finally block below only logs, so this is the only place the statement is
			// released when preparing or executing fails.
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
			throw new OraclePropertyGraphException(e);
		}
		  finally {
			ms_log.debug("get(Object): done .................... ");
		  }
		
		return iterable;
	}

    /**
     * Gets the {@code Vertex}s from this index that have the supplied key
     * and match the supplied Oracle Text query object.
     *
     * @param key the key parameter of the query call
     * @param value the value parameter of the query call
     *
     * @return an iterable over the matching vertices
     */
	@Override
	public CloseableIterable<Vertex> get(final String key, Object value, Class dtValue, boolean acceptWildcard) {
			
		ResultSet rs = null;
    	PreparedStatement ps = null;
		
    	ms_log.debug("get: started");
    	
    	final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
    	
		OracleTextQueryObject otqo = null;
		// Validation runs before the commit, so an invalid value throws without flushing pending
		// graph updates.
		if (value == null || ("*".equals(value)))
			value = (OracleTextQueryObject) null;
		else if (!(value instanceof OracleTextQueryObject))
			  throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");
		
		if (ms_bDebug)
		{
			ms_log.debug("get: flush graph updates before get operation");

		}
		
		// flush the graph update before performing the get index operation
		m_opg.commit();
		
		otqo = (OracleTextQueryObject) value;
		
		OracleVertexIterableImpl iterable = null;
		
		try {
			
	        final StringBuilder sbQuery = new StringBuilder();

			sbQuery.append("select ").append(m_szProjectedVars);
			if (otqo != null)
			{   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
			}
			
			sbQuery.append(" from ").append(opg.getVertexTabName());
			if (otqo != null)
			{
				sbQuery.append(" where contains(V, ?").append(", 1) ");
				if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
					sbQuery.append(" > 0");
				else
					sbQuery.append(" < 0");
				sbQuery.append(" and K = ? ");
				
				// The T placeholder condition matches the binding at the end of the method, which
				// also prefers dtValue over the query object's datatype class.
				if (dtValue != null || otqo != null && otqo.getDatatypeClass() != null)
					sbQuery.append(" and T = ? ");
				
				sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
				if (Direction.ASC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" ASC");
				} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
				{   sbQuery.append(" DESC");
				}
				sbQuery.append(", ").append(getDocIdentifier());
			}
			else
			{
				// Without a text query the filter is only the key, plus the datatype if dtValue is
				// given, so every row stored under that key is returned.
				sbQuery.append(" where K = ? ");
				if (dtValue != null)
				sbQuery.append(" and T = ? ");
				sbQuery.append(" order by ").append(getDocIdentifier());
			}			
			
			if (ms_bShowProgress)
			{
			ms_log.info("get: query ", sbQuery.toString());
			if (otqo != null)
		       ms_log.info("get: query value ", otqo.getQueryBody());
			}
			ms_log.info("get: query ", sbQuery.toString());
			
	 	    int idx = 1;
			
			ps = opg.getOracle().getConnection().prepareStatement(sbQuery.toString());

            boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

			if (otqo != null)
			{
				if (!bSkipFormNCharSetting)
				   ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
				ps.setString(idx++, otqo.getQueryBody());
			}
			
			if (!bSkipFormNCharSetting)
			   ((OraclePreparedStatement) ps).setFormOfUse(idx, OraclePreparedStatement.FORM_NCHAR);
			// The key is always bound: position 2 when a text query precedes it, otherwise
			// position 1.
			ps.setString(idx++, key);
			
			// dtValue wins when both are set. Example: with dtValue String.class and a query
			// datatype of Integer.class, only the String prefix is bound.
			if (dtValue != null)
				ps.setInt(idx++, getDatatypePrefix(dtValue));
			else if (otqo != null && otqo.getDatatypeClass() != null)
				ps.setInt(idx++, getDatatypePrefix(otqo.getDatatypeClass()));
			
			rs = ps.executeQuery();
			
			iterable = new OracleVertexIterableImpl(opg, rs);
			iterable.iterator().setQueryFetchSize(opg.getQueryFetchSize());
			
		} catch (SQLException e) {
			ms_log.error("get:", e);
			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rs, ps);
			throw new OraclePropertyGraphException(e);
		}
		finally {
			ms_log.debug("get: done .................... ");
		}
		return iterable;
	}

	@Override
	public CloseableIterable<Vertex>[] getPartitioned(Object [] connections, Object query, int iStartPartitionId) {
		
    	ms_log.debug("getPartitioned: start");
    	
		final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		// Each element must be a java.sql.Connection, or the cast throws ClassCastException;
		// statement i runs on connection i.
		Connection connArray[] = new Connection[connections.length];
		for (int i = 0; i < connections.length; i++)
			connArray[i] = (Connection) connections[i];
		int iArraySize = connArray.length;
		
		// An empty connection array is rejected before the graph is committed.
		if (iArraySize < 1)
			throw new IllegalArgumentException("The connection array size is less than 1");

		OracleTextQueryObject otqo = null;
		if (query == null || ("*".equals(query)))
			query = (OracleTextQueryObject) null;
		
		if (query != null && !(query instanceof OracleTextQueryObject))
			  throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

		if (ms_bDebug)
		{
			ms_log.debug("getPartitioned: flush graph updates before get operation");

		}
		
		// flush the graph update before performing the get index operation
		m_opg.commit();

		otqo = (OracleTextQueryObject) query;
				
		ResultSet rsArray[] = null;
        PreparedStatement stmtArray[] = null;
        Iterable<Vertex> iterableArray[] = null;
        
        try {
        	
        	boolean isView = opg.isVirtualPropertyGraph();
        	// For a partitioned table, the number of statements is capped at the partitions left
        	// after the start id. Example: 8 partitions, 4 connections, start 6 gives iArraySize
        	// 2, so only the first two connections are used.
        	if (!isView)
        	   if (iArraySize + iStartPartitionId > opg.getVertexPartitionsNumber())
        		  iArraySize = opg.getVertexPartitionsNumber() - iStartPartitionId;
        		   
        	// The arrays and the returned iterable array are sized after the cap, so the result
        	// may be shorter than the connection array.
        	rsArray = new ResultSet[iArraySize];
        	stmtArray = new PreparedStatement[iArraySize];
            iterableArray = new Iterable[iArraySize];
        	
            for (int idx = 0; idx < iArraySize; idx++)
			  try {	
                StringBuilder sbQuery = null;
                if (!isView)
                {
			       //    note the difference in stmt vs the stmt in count, iterator(with keyvalue) or iterator
                   sbQuery = new StringBuilder();
			       // The parallel(1) hint keeps each statement serial; parallelism comes from
			       // running one statement per connection.
			       sbQuery.append("select /*+ parallel(1) */ ").append(m_szProjectedVars);
				   if (otqo != null)
				   {   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
				   }
					
				   // Partitions are named from p1, so statement idx reads partition
				   // idx+1+iStartPartitionId. Example: start 2, idx 0 reads p3.
				   sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
				   .append(" partition (p").append(((idx+1+iStartPartitionId)))
				   .append(") ) t ");
				   if (otqo != null)
					{
						sbQuery.append(" where contains(V, ?").append(", 1) ");
						if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
						  sbQuery.append(" > 0");
						else
						  sbQuery.append(" < 0");
						// The key filter is added only when the query object carries a key;
						// without one, matches under any key are returned.
						if (otqo.getKey() != null)
							sbQuery.append(" and K = ? ");
						
						if (otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						
						sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
						if (Direction.ASC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" ASC");
						} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" DESC");
						}
						sbQuery.append(", ").append(getDocIdentifier());
					}
					else
						sbQuery.append(" order by ").append(getDocIdentifier());
                } else
                {
                   sbQuery = new StringBuilder();
				   // A virtual graph has no physical partitions to name, so every statement reads
				   // the whole table and the split comes from the modulo filter.
				   sbQuery.append("select ").append(" /*+ parallel(1) ").append(" */ ").append(m_szProjectedVars);
				   if (otqo != null)
				   {   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
				   }
					
				   sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
				   .append(" ) t ");
				   				   if (otqo != null)
					{
						sbQuery.append(" where contains(V, ?").append(", 1) ");
						if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
						  sbQuery.append(" > 0");
						else
						  sbQuery.append(" < 0");
						if (otqo.getKey() != null)
							sbQuery.append(" and K = ? ");
						
						if (otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						
						// Statement idx keeps only rows whose identifier modulo iArraySize equals
						// idx. Example with 3 statements: identifier 7 gives remainder 1 and goes
						// to statement 1. The divisor and remainder are written as literals, not
						// bound.
						sbQuery.append(" and mod(" + getDocIdentifier()+", " + iArraySize+")=" + idx);
						
						sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
						if (Direction.ASC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" ASC");
						} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" DESC");
						}
						sbQuery.append(", ").append(getDocIdentifier());
					}
					else
					{   sbQuery.append(" where mod(" + getDocIdentifier()+", " + iArraySize+")=" + idx);
						sbQuery.append(" order by ").append(getDocIdentifier());
					}
                }
				
				// Logs each per-connection statement with its index when info logging and the
				// parameter-driven progress setting are both on.
				if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
				   ms_log.info("getPartitioned: [PQ] query " + idx + " = ", sbQuery.toString());
				
				if (ms_bShowProgress)
				{
				ms_log.info("get: query ", sbQuery.toString());
				if (otqo != null)
			       ms_log.info("get: query value ", otqo.getQueryBody());
				}
					
			 	int idxStmt = 1;
					
				stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());

				boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

				if (otqo != null)
				{
					if (!bSkipFormNCharSetting)
				       ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
					stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
					
					// The key is bound only when the key placeholder was appended, mirroring the
					// check above, so positions stay aligned.
					if (otqo.getKey() != null)
					{
						if (!bSkipFormNCharSetting)
					       ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
						stmtArray[idx].setString(idxStmt++, otqo.getKey());
					}
					
					// The datatype prefix is the last placeholder, so idxStmt is not advanced.
					if (otqo.getDatatypeClass() != null)
						stmtArray[idx].setInt(idxStmt, getDatatypePrefix(otqo.getDatatypeClass()));
					
				}
					
				rsArray[idx] = stmtArray[idx].executeQuery();
		  		} catch (SQLException e) {
		  			ms_log.error("getPartitioned: ", e);
		  			// Only the current statement and result set are closed here before the
		  			// exception leaves the loop.
		  			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
		  			throw new OraclePropertyGraphException(e);
		  		}		
            
            // All open result sets are wrapped into vertex iterables in one call; the outer catch
            // covers SQLException from this call and from the partition-count lookups.
            iterableArray = opg.getVerticesPartitioned( rsArray, true, null, null );

        } catch (SQLException e) {
			ms_log.error("getPartitioned: ", e);
			throw new OraclePropertyGraphException(e);
		}
        finally {
        	ms_log.debug("getPartitioned: done .................... ");
        }

		// The Iterable array is returned as the interface's CloseableIterable array type.
		CloseableIterable[] ret = (CloseableIterable<Vertex>[]) iterableArray;
		 
        return ret;
	}
	
	@Override
	public CloseableIterable<Vertex>[] getPartitioned(Object [] connections, final String key, Object value, Class dtValue, boolean acceptWildcard, int iStartPartitionId)  {
		
    	ms_log.debug("getPartitioned: start");
    	
		final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		Connection connArray[] = new Connection[connections.length];
		for (int i = 0; i < connections.length; i++)
			connArray[i] = (Connection) connections[i];
		int iArraySize = connArray.length;
		
		if (iArraySize < 1)
			throw new IllegalArgumentException("The connection array size is less than 1");

		OracleTextQueryObject otqo = null;
		// Same normalization as the other entry points: null or "*" drops the text filter, and
		// other non-query objects throw before the commit.
		if (value == null || ("*".equals(value)))
			value = (OracleTextQueryObject) null;
		else if (!(value instanceof OracleTextQueryObject))
			  throw new OraclePropertyGraphException("Value must be an instance of OracleTextQueryObject");

		if (ms_bDebug)
		{
			ms_log.debug("get: flush graph updates before get operation");
		}
		
		// flush the graph update before performing the get index operation
		m_opg.commit();

		otqo = (OracleTextQueryObject) value;
				
		ResultSet rsArray[] = null;
        PreparedStatement stmtArray[] = null;
        Iterable<Vertex> iterableArray[] = null;
        
        try {
        	
        	boolean isView = opg.isVirtualPropertyGraph();
        	if (!isView)
           	   if (iArraySize + iStartPartitionId > opg.getVertexPartitionsNumber())
        		  iArraySize = opg.getVertexPartitionsNumber() - iStartPartitionId;
        		   
        	rsArray = new ResultSet[iArraySize];
        	stmtArray = new PreparedStatement[iArraySize];
            iterableArray = new Iterable[iArraySize];
        	
            for (int idx = 0; idx < iArraySize; idx++)
			  try {	
                StringBuilder sbQuery = null;
                if (!isView)
                {
			       //    note the difference in stmt vs the stmt in count, iterator(with keyvalue) or iterator
                   sbQuery = new StringBuilder();
			       sbQuery.append("select /*+ parallel(1) */ ").append(m_szProjectedVars);
				   if (otqo != null)
				   {   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
				   }
					
				   sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
				   .append(" partition (p").append(((idx+1+iStartPartitionId))).append(") ) t ");
				   if (otqo != null)
					{
						sbQuery.append(" where contains(V, ?").append(", 1) ");
						if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
						  sbQuery.append(" > 0");
						else
						  sbQuery.append(" < 0");
						// Unlike the query-only variant, the key column is always filtered here,
						// using the key argument rather than the query object's key.
						sbQuery.append("and K = ? ");
						
						if (dtValue != null || otqo != null && otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						
						sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
						if (Direction.ASC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" ASC");
						} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" DESC");
						}
						sbQuery.append(", ").append(getDocIdentifier());
					}
					else
					{   sbQuery.append("where K = ? ");
						if (dtValue != null || otqo != null && otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						sbQuery.append(" order by ").append(getDocIdentifier());
					}
                } else
                {
                   sbQuery = new StringBuilder();
				   sbQuery.append("select ").append(" /*+ parallel(1) ").append(" */ ").append(m_szProjectedVars);
				   if (otqo != null)
				   {   sbQuery.append(", score(").append(otqo.getScore()).append(") ");
				   }
					
				   sbQuery.append(" from ").append(" ( select * from ").append(opg.getVertexTabName())
				   .append(" ) t ");
				   if (otqo != null)
					{
						sbQuery.append(" where contains(V, ?").append(", 1) ");
						if (ScoreRange.POSITIVE.equals(otqo.getScoreRange()))
						  sbQuery.append(" > 0");
						else
						  sbQuery.append(" < 0");
						// In the virtual branch, the modulo split comes before the key filter, so
						// the K placeholder still follows the text body in bind order.
						sbQuery.append(" and mod(" + getDocIdentifier()+", " + iArraySize+")=" + idx).append(" and K = ? ");
						
						if (dtValue != null || otqo != null && otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						
						
						sbQuery.append(" order by ").append(" score(").append(otqo.getScore()).append(") ");
						if (Direction.ASC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" ASC");
						} else if (Direction.DESC.equals(otqo.getOrderByDirection()))
						{   sbQuery.append(" DESC");
						}
						sbQuery.append(", ").append(getDocIdentifier());
					}
					else
					{   
						// Without a text query, the only placeholders are key and an optional
						// datatype, split across statements by the identifier's remainder.
						sbQuery.append(" where mod(" + getDocIdentifier()+", " + iArraySize+")=" + idx).append(" and K = ? ");
						if (dtValue != null || otqo != null && otqo.getDatatypeClass() != null)
							sbQuery.append(" and T = ? ");
						
						sbQuery.append(" order by ").append(getDocIdentifier());
					}
                }
				
				if (ms_log.isInfoEnabled() && Parameters.getInstance().showProgress())
					   ms_log.info("getPartitioned: [PQ] query " + idx + " = ",sbQuery.toString());
			    if (ms_bShowProgress)
				{
					ms_log.info("get: query ", sbQuery.toString());
				    if (otqo != null)
			            ms_log.info("get: query value ", otqo.getQueryBody());
				}
				
            	boolean bSkipFormNCharSetting = opg.getSkipFormNCharSettingForTextQuery();

					
			 	int idxStmt = 1;
					
				stmtArray[idx] = connArray[idx].prepareStatement(sbQuery.toString());
				
				if (otqo != null)
				{
					if (!bSkipFormNCharSetting)
				       ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
					stmtArray[idx].setString(idxStmt++, otqo.getQueryBody());
				}
				
				if (!bSkipFormNCharSetting)
			       ((OraclePreparedStatement) stmtArray[idx]).setFormOfUse(idxStmt, OraclePreparedStatement.FORM_NCHAR);
				// The key is bound in every statement: position 2 after a text body, otherwise
				// position 1.
				stmtArray[idx].setString(idxStmt++, key);
				
				// Same priority as the other lookups: dtValue first, then the query object's
				// datatype class.
				if (dtValue != null)
					stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(dtValue));
				else if (otqo != null && otqo.getDatatypeClass() != null)
					stmtArray[idx].setInt(idxStmt++, getDatatypePrefix(otqo.getDatatypeClass()));
					
				rsArray[idx] = stmtArray[idx].executeQuery();
		  		} catch (SQLException e) {
		  			ms_log.error("getPartitioned ", e);
		  			OracleElementIteratorImpl.quietlyCloseResultSetAndStmt(rsArray[idx], stmtArray[idx]);
		  			throw new OraclePropertyGraphException(e);
		  		}		
            
            iterableArray = opg.getVerticesPartitioned( rsArray, true, null, null );

        } catch (SQLException e) {
			ms_log.error("getPartitioned: ", e);
			throw new OraclePropertyGraphException(e);
		}
        finally {
        	ms_log.debug("getPartitioned: done .................... ");
        }

		CloseableIterable[] ret = (CloseableIterable<Vertex>[]) iterableArray;

        return ret;
	}

	@Override
	public String getDirectoryName() {
		
		// The index name also serves as the directory name.
		return getIndexName();
	}

	@Override
	public String getDocIdentifier() {
		
		// This column is used for tie-break ordering, distinct counting and modulo splitting; it
		// must name an integer identifier column of the vertex table for those clauses to work.
		return "vid";
	}

	@Override
	public int getTotalShards() {
		
		try {
			// Same source as getPartitionsNumber, but a SQLException is wrapped and rethrown
			// instead of falling back to 1.
			return ((OraclePropertyGraph)m_opg).getVertexPartitionsNumber();
		} catch (SQLException e) {
			throw new OraclePropertyGraphException(e);
		}
	}

	/**
	 * The eleven positional binds set in reindexElements must follow the procedure's parameter
	 * order: graph owner and name, then index preferences, DOP and options.
	 */
	private String m_szReindexStmt = "begin opg_apis.create_vertices_text_idx(:1, :2, :3, :4, :5, :6, :7, :8, :9, :10, :11); end;";

	@Override
	public final void reindexElements(final String key) {
		
		CallableStatement cs = null;
		final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		try {
			// Builds the vertex text index by calling the stored procedure with the index
			// parameters supplied when this index was created.
			cs = opg.getOracle().getConnection().prepareCall(m_szReindexStmt);
			   if (ms_bShowProgress)
			    ms_log.info("reindexElements: DOP used is ", getIndexParameters().getDOP());
			cs.setString(1,  opg.getGraphOwner());
			cs.setString(2,  opg.getGraphName());
			cs.setString(3,  getIndexParameters().getPrefOwner());
			cs.setString(4,  getIndexParameters().getDatastore());
			cs.setString(5,  getIndexParameters().getFilter());
			cs.setString(6,  getIndexParameters().getStorage());
			cs.setString(7,  getIndexParameters().getWordList());
			cs.setString(8,  getIndexParameters().getStopList());
			cs.setString(9,  getIndexParameters().getLexerList());
			cs.setInt(10,  getIndexParameters().getDOP());
			cs.setString(11, getIndexParameters().getOptions());
			
			if (ms_bShowProgress)
			    ms_log.info("reindexElements: executing statement ", m_szReindexStmt);
			
			cs.execute();
			ms_log.debug("reindexElements: done");
		} catch (SQLException sqle) {
			
			// A name-in-use error is treated as an index that already exists and returns normally;
			// every other code is logged, with insufficient privilege logged only at debug, and
			// then rethrown wrapped.
			if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT)
				ms_log.error("reindexElements: Please enable 32K maximum length support to avoid the following error. ", sqle);
			else if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV)
				ms_log.debug("reindexElements: ", sqle);
			else if (sqle.getErrorCode() == Oracle.ORA_NAME_IN_USE_BY_EXISTING_OBJECT) // ORA-00955: name is already used by an existing object
			{
				ms_log.debug("reindexElements: name is already used in existing object, ignore. Exception is ", sqle);
				return;
			}
			else
				ms_log.error("reindexElements: ", sqle);
			
			throw new OraclePropertyGraphException(sqle);
		} finally {
			
			// Runs on every path, including the early return for an existing name, so the callable
			// statement is always released.
			OracleElementIteratorImpl.quietlyCloseStmt(cs);
		}
	}
	
	/**
	 * Two positional binds: graph owner, then graph name.
	 */
	private String m_szdropIndexStmt = " begin opg_apis.drop_vertices_text_idx(:1, :2); end;";

	@Override
	public void dropIndex() {
		
		CallableStatement cs = null;
		final OraclePropertyGraph opg = (OraclePropertyGraph) m_opg;
		
		try {
			ms_log.debug("dropIndex: started with  begin opg_apis.drop_vertices_text_idx(:1, :2); end;");
			
			// Drops the vertex text index for this graph through the stored procedure.
			cs = opg.getOracle().getConnection().prepareCall(m_szdropIndexStmt);
			cs.setString(1,  opg.getGraphOwner());
			cs.setString(2,  opg.getGraphName());
			
			if (ms_bDebug)
			   ms_log.debug("dropIndex: executing statement ", m_szdropIndexStmt);
			
			cs.execute();
			ms_log.debug("dropIndex: done");
		} catch (SQLException sqle) {
			
			if (sqle.getErrorCode() == Oracle.ORA_LENGTH_TOO_LONG_FOR_DT)
				ms_log.error("dropIndex: Please enable 32K maximum length support to avoid the following error. ", sqle);
			else if (sqle.getErrorCode() == Oracle.ORA_INSUFFICIENT_PRIV)
				ms_log.debug("dropIndex: ", sqle);
			else if (sqle.getErrorCode() == Oracle.ORA_INDEX_NOT_EXIST) // ORA-01418: specified index does not exist
			{
				ms_log.debug("reindexElements: specified index does not exist, ignore. Exception is ", sqle);
				return;
			}
			else
				ms_log.error("reindexElements: ", sqle);
			
			throw new OraclePropertyGraphException(sqle);
		} finally {
			
			// Releases the callable statement on success, on the early return and on rethrow.
			OracleElementIteratorImpl.quietlyCloseStmt(cs);
		}
	}
}
