/*
 * Wraps a row iterator and passes on only rows whose decoded key-value map ("kvs") holds at least
 * one requested key; a null or empty key list passes every row. It reads one match ahead: m_rowCur
 * holds the next row, hasNext() tests it, and next() returns it and then calls moveCursor(). Once
 * the source runs out it is closed and dropped. Store timeouts during the scan are retried a
 * configured number of times before being rethrown.
 */
package oracle.pg.nosql;

import java.util.List;

import oracle.kv.RequestTimeoutException;
import oracle.kv.stats.DetailedMetrics;
import oracle.kv.table.MapValue;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

class FilterByKeysTableIterator implements TableIterator {
	 static SimpleLog ms_log = SimpleLog.getLog(FilterByKeysTableIterator.class);

         private TableIterator<Row> m_ti;
         /**
          * A copy of the caller's array, so later changes to that array do not change the filter.
          */
         private String[] m_keys;

         public FilterByKeysTableIterator(TableIterator<Row> ti, String[] keys, boolean bIgnoreCaseInKeys) {
                  m_ti = ti;
                  if (keys != null)
                  {
	                  m_keys = new String[keys.length];
	                  for (int i = 0; i < keys.length; i++) {
	                           m_keys[i] = keys[i];
	                  }
                  }
                  else
                  {
                  	m_keys = null;
                  }
                  m_bIgnoreCaseInKeys = bIgnoreCaseInKeys;
                  // The first match is looked up here, so the constructor can block on the store
                  // or throw a timeout.
                  moveCursor();
         }

         @Override
         public void close() {
				// After exhaustion m_ti is already null here.
				OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
         }

         private Row m_rowCur = null;

         @Override
         public boolean hasNext() {
                  return (m_rowCur != null) ? true : false;
         }

         @Override
         public Row next() {
                  // Past the end, next() returns null instead of throwing, because moveCursor then
                  // just clears m_rowCur.
                  try {
                           return m_rowCur;
                  } finally {
                           moveCursor();
                  }
         }

         private boolean m_bIgnoreCaseInKeys = false;
         
         private void moveCursor() {
        	 int iRepeat = 0;
			// A RequestTimeoutException restarts the scan from the same underlying iterator. After
			// more than getRepeatTimesIfTimeOut() retries, the source is closed and the timeout
			// is thrown to the caller.
			while (true) {
			try {

        	   Row row;				
           		boolean bMatched;
           		
				while ((m_ti != null) && m_ti.hasNext()) {
					row                   = (Row) m_ti.next();
					// Keys are decoded only from a non-empty map; a missing or empty map leaves
					// saKeys null, which matches only a null requested key.
					MapValue mv = ((MapValue) row.get("kvs").asMap());

					String[] saKeys       =  null;
					String[] saValues     =  null;

		            		if (mv != null) {
		            			int iKVSize = mv.size();
		            			if (iKVSize != 0)
		            			{
		            				saKeys       =  new String[iKVSize];
		            				saValues     =  new String[iKVSize];
		            				
					                OraclePropertyGraph.decodeKVS(mv, saKeys, saValues);
		            			}
					}
		            		
		            		bMatched = matchKeys(saKeys, m_keys, m_bIgnoreCaseInKeys);
					if (bMatched) {
						m_rowCur = row;
						return;
					}
				}
				
				m_rowCur = null;
				if (m_ti != null)
				{
					OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
					// Dropping the reference makes later metrics calls return null.
					m_ti = null;
				}
				return;
			}
			catch (RequestTimeoutException rte) {
				// The counter is local, so each moveCursor call gets its own budget; with a limit
				// of 3, the fourth timeout in one call is thrown.
				iRepeat++;
				if ( iRepeat > 	Parameters.getInstance().getRepeatTimesIfTimeOut() )
				{
					 m_rowCur = null;
					 OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
					 m_ti = null;
					throw rte;
				}
			 }
			}

         }
         /**
          * The requested keys are OR-ed: a row matches if any one of them is present, or if no
          * keys were requested.
          */
         private boolean matchKeys(String[] saKeys, String[] m_keys,boolean bIgnoreCaseInKeys) {
			boolean bMatched = false;
			int n;
	           		
			if ((m_keys != null) && (m_keys.length > 0 ))
			{
	           		    n = m_keys.length;
	           		    for (int i = 0; i < n; i++)
	           		    {
	           			   if (contains( saKeys, m_keys[i], bIgnoreCaseInKeys ))
	               			   {
						bMatched = true;
						break;
	           			   }
	           		    }  // for
			}
			else
			{
				bMatched = true;
			}
			
			return bMatched;
	    }
         private boolean contains(String[] saKeys, String key, boolean bIgnoreCaseInKeys) {
        	boolean bContain = false;
        	// m_keys won't be empty here
		if ((saKeys != null) && (saKeys.length > 0 ))
		{
			int n = saKeys.length;
			for (int i = 0; i < n; i++)
			{
				// A null on either side matches only when both are null, so a null requested key
				// finds null entries among the decoded keys.
				if ((saKeys[i] ==  null) || (key == null))
				{
					if (saKeys[i] ==  key)
					{
						bContain = true;
						break;
					}
				}
				else
				{
					if (bIgnoreCaseInKeys)
					{
						if (key.equalsIgnoreCase(saKeys[i]))
						{
							bContain = true;
							break;
						}
					}
					else
					{
						if (key.equals(saKeys[i]))
						{
							bContain = true;
							break;
						}
					}
				}
			}	
		}
		else /* the row has no keys: only a null key matches */
		{
			if (key == null)
			{
				bContain = true;
			}
			else
			{
				bContain = false;
			}
		}
	           		    
		return bContain;
         }
         

        // @throws UnsupportedOperationException
         public void remove() {
                  throw new UnsupportedOperationException("remove: not supported");               
         }

@Override
public List<DetailedMetrics> getShardMetrics() {
	// Returns null once the source is exhausted or dropped, instead of forwarding the call.
	if ((m_ti == null) || ( !m_ti.hasNext() ))
	{
		return null;
	}
	
	return m_ti.getShardMetrics();
}

@Override
public List<DetailedMetrics> getPartitionMetrics() {
	if ((m_ti == null)  ||  ( !m_ti.hasNext() ))
	{
		return null;
	}
	
	return m_ti.getPartitionMetrics();
}
}
