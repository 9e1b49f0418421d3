/*
 * Applies the same label filter as for rows, but to index key pairs: each pair's label comes from
 * the "el" field of its index key. It reads one match ahead into m_kpCur, returns it from next()
 * and then advances, and closes and drops the source when it runs out. A null or empty label list
 * passes every pair, and a null entry matches pairs whose label is OracleEdge.NULL_LBL.
 */
package oracle.pg.nosql;

import java.util.List;

import oracle.kv.stats.DetailedMetrics;
import oracle.kv.table.IndexKey;
import oracle.kv.table.KeyPair;
import oracle.kv.table.TableIterator;
import oracle.pg.common.SimpleLog;

class FilterTableKeysIterator implements TableIterator {
	 static SimpleLog ms_log = SimpleLog.getLog(FilterTableKeysIterator.class);
         /**
          * Set to null once exhausted, so the metrics methods then return null.
          */
         private TableIterator<KeyPair> m_ti;
         private String[] m_labels;

         public FilterTableKeysIterator(TableIterator<KeyPair> ti, String[] labels, boolean bIgnoreCaseInLabels) {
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
                  // The first lookup runs here, so the constructor may already read from the
                  // store.
                  moveCursor();
         }

         @Override
         public void close() {
                  OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
         }

         private KeyPair m_kpCur = null;

         @Override
         public boolean hasNext() {
                  return (m_kpCur != null) ? true : false;
         }

         @Override
         public KeyPair next() {
                  try {
                           // At the end, next() returns null rather than throwing.
                           return m_kpCur;
                  } finally {
                           moveCursor();
                  }
         }

         private boolean m_bIgnoreCaseInLabels = false;
         
         /**
          * Unlike the row filters, this method catches no RequestTimeoutException, so a timeout
          * reaches the caller of the constructor or of next().
          */
         private void moveCursor() {
                  KeyPair kp;
                  IndexKey idxKey;
                  boolean bMatched;
                  while ((m_ti != null) && (m_ti.hasNext())) {
                           kp     =  (KeyPair) m_ti.next();
                           idxKey = kp.getIndexKey();
                           String szEL = idxKey.get("el").asString().get();
                           
                           // With no filter, each pair is taken as it is, after its label has
                           // already been read.
                           if ((m_labels == null) || (m_labels.length <= 0 )) {
                           	    m_kpCur = kp;
                                     return;
                           }

                           bMatched    = false;
                           int n = m_labels.length;
                           
                           for (int i = 0; i < n; i++)
                           {
                           	// Case-insensitive matching applies only to non-null entries; a null
                           	// entry is compared exactly with the marker.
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
		                           if (m_labels[i].equalsIgnoreCase(szEL))
		                           {
		                                  bMatched = true;
		                                  break;
		                           }
                           	       }
                           	       else
                           	       {
                           		   if (m_labels[i].equals(szEL))
		                           {
		                                  bMatched = true;
		                                  break;
		                           }
                           	       }
                           		
                           	}	
                           }                          

                           if (bMatched)
                           {
                                   m_kpCur = kp;
                                   return;
                           }
                  }

                  // Exhaustion clears the look-ahead and releases the source once.
                  m_kpCur = null;
                  if (m_ti != null)
                  {
                  	OracleElementIteratorImpl.quietlyCloseTableIterator(m_ti);
                  	m_ti = null;
                  }
         }
         
        // @throws UnsupportedOperationException
         public void remove() {
                  throw new UnsupportedOperationException("remove: not supported");               
         }

@Override
public List<DetailedMetrics> getShardMetrics() {
	// Returns null after exhaustion, since m_ti is then null.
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
