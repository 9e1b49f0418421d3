/*
 * Wraps a row iterator and passes on only edge rows whose label column "el" matches one of the
 * requested labels, exactly or ignoring case; a null or empty label list passes every row. A null
 * entry in the list matches rows stored with OracleEdge.NULL_LBL. It keeps the next match in
 * m_rowCur, advances in next() after returning it, closes the source when exhausted and retries
 * store timeouts.
 */
package oracle.pg.nosql;

import java.util.List;

import oracle.kv.RequestTimeoutException;
import oracle.kv.stats.DetailedMetrics;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

class FilterTableIterator implements TableIterator {
	 static SimpleLog ms_log = SimpleLog.getLog(FilterTableIterator.class);
         private TableIterator<Row> m_ti;
         /**
          * A copy of the caller's label array.
          */
         private String[] m_labels;

         public FilterTableIterator(TableIterator<Row> ti, String[] labels, boolean bIgnoreCaseInLabels) {
                  m_ti = ti;
                  if (labels != null)
			   {
	                  m_labels = new String[labels.length];
	                  for (int i = 0; i < labels.length; i++) {
	                           m_labels[i] = labels[i];
	                  }
			   }
			   else
			   {
				  m_labels = null;
			   }
			  
                  m_bIgnoreCaseInLabels = bIgnoreCaseInLabels;
				  
                  moveCursor();
         }

         @Override
         public void close() {
				OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
         }

         private Row m_rowCur = null;

         @Override
         public boolean hasNext() {
                  return (m_rowCur != null) ? true : false;
         }

         @Override
         public Row next() {
                  try {
                           return m_rowCur;
                  } finally {
                           moveCursor();
                  }
         }

         private boolean m_bIgnoreCaseInLabels = false;
         
         private void moveCursor() {
        	  int iRepeat = 0;
		// Timeouts retry the scan on the same iterator. After more than getRepeatTimesIfTimeOut()
		// retries, the iterator is closed and the timeout is rethrown.
		while ( true ) {
			try {

				boolean bMatched;

				while ((m_ti != null) && (m_ti.hasNext())) {
		     			Row row = (Row) m_ti.next();
		 			// The label is read before the filter check, so it is read for every row, even
		 			// when no filter applies.
		 			String szEL = ((String) row.get("el").asString().get());

					if ((m_labels == null) || (m_labels.length <= 0 )) {
						m_rowCur = row;
						return;
					}

					bMatched = false;
						int n = m_labels.length;

						for (int i = 0; i < n; i++) {
							// A null filter entry stands for the stored null-label marker, not for
							// a missing column.
							if (m_labels[i] ==  null)
							{
								if (szEL.equals(OracleEdge.NULL_LBL))
								{
									bMatched = true;
									break;
								}
							}
							else
							{
								if (m_bIgnoreCaseInLabels)
								{
									if (m_labels[i].equalsIgnoreCase(szEL)) {
										bMatched = true;
										break;
									}
								}
								else
								{
									if (m_labels[i].equals(szEL)) {
										bMatched = true;
										break;
									}
								}
				
							}	
						}

					if (bMatched) {
						m_rowCur = row;
						return;
					}
				}

				m_rowCur = null;
				if (m_ti != null)
				{
					OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
					m_ti = null;
				}
				
				return;
			} catch (RequestTimeoutException rte) {
				iRepeat++;
				// With a limit of 2, the third timeout within one moveCursor call closes the
				// source and is thrown.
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
         
        // @throws UnsupportedOperationException
         public void remove() {
                  throw new UnsupportedOperationException("remove: not supported");               
         }

@Override
public List<DetailedMetrics> getShardMetrics() {
	// No metrics once the source is exhausted or dropped.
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
