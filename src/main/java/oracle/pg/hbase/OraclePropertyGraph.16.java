package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{             
    /**
     * Read once when the class initializes, so later changes to the log level do not affect these
     * workers.
     */
    static boolean                        ms_bDebug                         =  ms_log.isDebugEnabled();
    /**
     * Captured once at class initialization, like the debug flag above.
     */
    protected final static boolean        ms_bShowProgress                  =  ParametersBase.getInstance().showProgress();

    /**
     * Scans a table and adds the ID from each row key into the caller's set.
     */
    static class OracleHSVertexIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleHSVertexIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        private long                        m_lCount                            = 0;  
        private Set<Long>                   m_validIds                          = null;
        private ProgressListener            m_pl                                = null;
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run()
        {
            // Reset so a second run does not add to the previous count.
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                    = m_hTable.getScanner(m_scan);
                // Stops at the first null Result, meaning the scanner is exhausted, or at the
                // first empty one.
                for (Result r = rs.next(); ((r != null) && !(r.isEmpty())); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    // Row keys carry a salt prefix of m_iSaltSize bytes, so the 8-byte ID is read
                    // starting after it. With a salt size of 2, a 10-byte key holds the ID in
                    // bytes 2 through 9.
                    long lVID                                       = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if (ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        // The timestamp is reset after each report, so the logged milliseconds
                        // cover the interval since the previous report. Both progress paths share
                        // m_lPrevTime, so each report resets the other's interval too.
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                    // The listener is notified each time the row count reaches a multiple of its
                    // frequency. A frequency of 1000 reports at 1000, 2000 and so on.
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0)) 
                    {
                        m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                    // m_validIds is the caller's set, not a copy, so each ID lands directly in it.
                    // If several workers are given one set, the caller decides whether it
                    // tolerates concurrent adds.
                    m_validIds.add(lVID);
                }
                if (ms_bShowProgress)
                    ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              // run cannot throw checked exceptions, so scan failures leave the thread as an
              // unchecked OraclePropertyGraphException.
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              // The worker owns the table handle it was given. It is closed whether the scan
              // finishes or throws, so the handle cannot be reused after run.
              quietlyClose(m_hTable);
            }
        }

        public long getCount()
        {
          // Holds the number of rows scanned once run has returned.
          return m_lCount;
        }
        
        public Set<Long> getVertexIds()
        {
          return m_validIds;
        }
        
        /**
         * The worker takes over the table handle, which run closes when it ends.
         */
        public OracleHSVertexIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl, Set<Long> validIds)
        {
          m_scan                                              = scan;
          m_hTable                                            = hTable;
          m_workerThread                                      = idx;
          m_iSaltSize                                         = saltSize;
          m_pl                                                = pl;
          m_validIds                                          = validIds;
        }
        
        public String getName()
        {
          return  "OracleHSVertexIDWorker" + m_workerThread;
        }
    }
    
    /**
     * Scans edges and collects the IDs of those whose IN or OUT vertex is absent from the given
     * vertex ID set.
     */
    static class OracleInvalidEdgeIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleInvalidEdgeIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        private long                        m_lCount                            = 0;  
        private Set<Long>                   m_invalidEdgeIds                    = null; 
        private Set<Long>                   m_hsVertexIds                       = null;
        private ProgressListener            m_pl                                = null;
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private int                         m_iSaltSize                         = 0;
        private byte[]                      m_baEdgeColFamily                   = null;
        private byte[]                      m_baEdgeInVertex                    = null;
        private byte[]                      m_baEdgeOutVertex                   = null;
        private int                         m_workerThread;    

        @Override
        public void run()
        {
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                    = m_hTable.getScanner(m_scan);
                for (Result r = rs.next(); ((r != null) && !(r.isEmpty())); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                                       = Bytes.toLong(r.getRow(), m_iSaltSize);
                    ms_log.debug("next: get IN vertex ID from current result");
                    // The endpoint IDs are stored unsalted as 8-byte values in the edge column
                    // family, so they are read from offset 0, unlike the row key.
                    long lIID                                       = Bytes.toLong(r.getValue(m_baEdgeColFamily, m_baEdgeInVertex));
                    ms_log.debug("next: get OUT vertex ID from current result");
                    long lOID                                       = Bytes.toLong(r.getValue(m_baEdgeColFamily, m_baEdgeOutVertex));
                    // An edge counts as invalid when either endpoint is missing from the vertex ID
                    // set. The three branches differ only in their debug message, and each edge is
                    // added at most once.
                    if (!m_hsVertexIds.contains(lIID) && !m_hsVertexIds.contains(lOID)) //both in and out vertex does not exist in hashset
                    {
                        if (ms_bDebug)
                            ms_log.debug("next: invalid IN vertex ID (" + lIID + ") and  OUT vertex ID (" + lOID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    //check if in vertex is valid
                    else if (!m_hsVertexIds.contains(lIID))
                    {   
                        if (ms_bDebug)
                            ms_log.debug("next: invalid IN vertex ID (" + lIID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    //check if out vertex is valid
                    else if (!m_hsVertexIds.contains(lOID))
                    {
                        if (ms_bDebug)
                            ms_log.debug("next: invalid OUT vertex ID (" + lOID + ") for EID ", lEID);
                        m_invalidEdgeIds.add(lEID);
                    }
                    if (ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime                                  = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0)) 
                    {
                        m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                        m_lPrevTime                                 = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                    ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }

        public long getCount()
        {
          return m_lCount;
        }
        
        public Set<Long> getInvalidEdgeIds()
        {
          return m_invalidEdgeIds;
        }
        
        /**
         * The table handle is closed by run. The two ID sets are the caller's, not copies.
         */
        public OracleInvalidEdgeIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl, Set<Long> invalidEdgeIds, Set<Long> hsVertexIds, byte[] baEdgeColFamily, byte[] baEdgeInVertex, byte[] baEdgeOutVertex)
        {
          m_scan                                              = scan;
          m_hTable                                            = hTable;
          m_workerThread                                      = idx;
          m_iSaltSize                                         = saltSize;
          m_pl                                                = pl;
          m_invalidEdgeIds                                    = invalidEdgeIds;
          m_hsVertexIds                                       = hsVertexIds;
          m_baEdgeColFamily                                   = baEdgeColFamily;
          m_baEdgeInVertex                                    = baEdgeInVertex;
          m_baEdgeOutVertex                                   = baEdgeOutVertex;
        }
        
        public String getName()
        {
          return  "OracleHSVertexIDWorker" + m_workerThread;
        }
    }
  
    
    /**
     * Scans a table and tracks the smallest ID found in the row keys.
     */
    static class OracleMinIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleMinIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        /**
         * Starts at Long.MAX_VALUE so the first row always replaces it. If the scan returns no
         * rows, getMinID still reports Long.MAX_VALUE, and callers must read that as "no
         * elements".
         */
        private long                        m_lMinID                            = Long.MAX_VALUE;
        private long                        m_lCount                            = 0;  
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private ProgressListener            m_pl                                = null;
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run() 
        {
            m_lCount    = 0;
            try
            {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                        = m_hTable.getScanner(m_scan);
                //iterate through them and find min vid
                for (Result r = rs.next(); (r != null); r = rs.next()) 
                {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                           = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if(lEID < m_lMinID)
                       m_lMinID                         = lEID;
                    // Logging here is throttled to every 100000 rows, whereas the ID-collecting
                    // workers log every row when progress display is on.
                    if (m_lCount % 100000 == 0 && ms_bShowProgress)
                    {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0L)) 
                    {
                      m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                      m_lPrevTime = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }
        
        public long getMinID()
        {
          return m_lMinID;
        }
        
        public OracleMinIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl)
        {
          m_scan                    = scan;
          m_hTable                  = hTable;
          m_workerThread            = idx;
          m_iSaltSize               = saltSize;
          m_pl                      = pl;
        }
        
        public String getName()
        {
          return  "OracleMinIDWorker" + m_workerThread;
        }
    }    
    
    /**
     * Scans a table and tracks the largest ID found in the row keys.
     */
    static class OracleMaxIDWorker implements Runnable  {
        static SimpleLog                    ms_log                              = SimpleLog.getLog(OracleMaxIDWorker.class);
        private Scan                        m_scan                              = null;
        private HTableInterface             m_hTable;
        /**
         * Starts at Long.MIN_VALUE so the first row always replaces it. If the scan returns no
         * rows, getMaxID still reports Long.MIN_VALUE.
         */
        private long                        m_lMaxID                            = Long.MIN_VALUE;
        private long                        m_lCount                            = 0;  
        private long                        m_lPrevTime                         = System.currentTimeMillis();
        private ProgressListener            m_pl                                = null;
        private int                         m_iSaltSize                         = 0;
        private int                         m_workerThread;    

        @Override
        public void run() {
            m_lCount    = 0;
            try {
                ms_log.debug("run: get result scanner from scan");
                ResultScanner rs                                = m_hTable.getScanner(m_scan);
                //iterate through them and find max id
                for (Result r = rs.next(); (r != null); r = rs.next()) {
                    m_lCount++;
                    ms_log.debug("next: get element ID");
                    long lEID                                   = Bytes.toLong(r.getRow(), m_iSaltSize);
                    if(lEID > m_lMaxID)
                       m_lMaxID                                 = lEID;
                    if (m_lCount % 100000 == 0 && ms_bShowProgress) {
                        ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                        m_lPrevTime = System.currentTimeMillis();
                    }
                    if (m_pl != null && (m_lCount % m_pl.reportProgressFrequency() == 0L)) {
                      m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                      m_lPrevTime = System.currentTimeMillis();
                    }
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
            }
            catch (IOException e)
            {
              throw new OraclePropertyGraphException(e);
            }
            finally
            {
              quietlyClose(m_hTable);
            }
        }
        
        public long getMaxID()
        {
          return m_lMaxID;
        }
        
        public OracleMaxIDWorker(HTableInterface hTable, Scan scan, int idx, int saltSize, ProgressListener pl)
        {
          m_scan                    = scan;
          m_hTable                  = hTable;
          m_workerThread            = idx;
          m_iSaltSize               = saltSize;
          m_pl                      = pl;
        }
        
        public String getName()
        {
          return  "OracleMinIDWorker" + m_workerThread;
        }
    }    
    
    /**
     * Adds or removes one property on each vertex the callback selects, as chosen by the action.
     */
    static class OracleVertexWorker implements Runnable  
    {
      static SimpleLog                      ms_log                              = SimpleLog.getLog(OracleVertexWorker.class);
      private Iterator<Vertex>              m_iterator                          = null;
      private int                           m_workerThread;    
      private long                          m_lPrevTime                         = System.currentTimeMillis();
      private Action                        m_action;
      protected enum                        Action 
                                            {
                                                ADD,
                                                DELETE,
                                            };

      private VertexOpCallback              m_voc;
      private ProgressListener              m_pl;

      @Override
      public void run()
      {
        int lCount = 0;
        while (m_iterator.hasNext())
        {
          // The iterator must yield OracleVertex instances, or this cast throws
          // ClassCastException.
          OracleVertex v = (OracleVertex)m_iterator.next();

          // The callback decides per vertex whether to act. Only vertices it accepts are counted,
          // so lCount is the number modified, not the number visited.
          if (m_voc.needOp(v))
          {
            // Any action other than ADD removes the property named by the callback.
            if (Action.ADD.equals(m_action))
            {
              String szPropertyKey = m_voc.getAttributeKeyName(v);
              Object value         = m_voc.getAttributeKeyValue(v);
              v.setProperty(szPropertyKey, value);
            }
            else
            {
              String szPropertyKey = m_voc.getAttributeKeyName(v);
              v.removeProperty(szPropertyKey);
            }
            lCount++;
          }

          if (lCount % 100000 == 0 && ms_bShowProgress)
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if (m_pl != null && lCount % m_pl.reportProgressFrequency() == 0)
          {
            m_pl.progressTo( lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);

        // A final report after the loop lets the listener see the exact total even when it is not
        // a multiple of the report frequency.
        if (m_pl != null)
        {
          m_pl.progressTo( lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }

      public OracleVertexWorker(Iterator<Vertex> it, int idx, VertexOpCallback voc, Action action,  ProgressListener pl)
      {
          m_iterator                  = it;
          m_workerThread              = idx;
          m_voc                       = voc;
          m_action                    = action;
          m_pl                        = pl;
      }

      public String getName()
      {
          return  "OracleVertexWorker" + m_workerThread;
      }
    }
    
    /**
     * Adds or removes one property on each edge the callback selects, as chosen by the action.
     */
    static class OracleEdgeWorker implements Runnable   
    {
      static SimpleLog                      ms_log                              = SimpleLog.getLog(OracleEdgeWorker . class);
      private Iterator<Edge>                m_iterator                          = null;
      private int                           m_workerThread;    
      private long                          m_lPrevTime                         = System.currentTimeMillis();
      private Action                        m_action;
      protected enum                        Action 
                                            {
                                                ADD,
                                                DELETE,
                                            };

      private EdgeOpCallback                m_eoc;
      private ProgressListener              m_pl;

      @Override
      public void run()
      {
        int lCount = 0;
        while (m_iterator.hasNext())
        {
          // The iterator must yield OracleEdge instances, or this cast throws ClassCastException.
          OracleEdge e = (OracleEdge)m_iterator.next();

          // Only edges accepted by the callback are changed and counted.
          if (m_eoc.needOp(e))
          {
            if (Action.ADD.equals(m_action))
            {
              String szPropertyKey = m_eoc.getAttributeKeyName(e);
              Object value         = m_eoc.getAttributeKeyValue(e);               
              e.setProperty(szPropertyKey, value);
            }
            else
            {
              String szPropertyKey = m_eoc.getAttributeKeyName(e);
              e.removeProperty(szPropertyKey);
            }
            lCount++;
          }

          if (lCount % 100000 == 0 && ms_bShowProgress)
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if (m_pl != null && lCount % m_pl.reportProgressFrequency() == 0)
          {
            m_pl.progressTo(lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);
      }

      public OracleEdgeWorker(Iterator<Edge> it, int idx, EdgeOpCallback voc, Action action,  ProgressListener pl)
      {
          m_iterator                  = it;
          m_workerThread              = idx;
          m_eoc                       = voc;
          m_action                    = action;
          m_pl                        = pl;
      }

      public String getName()
      {
          return  "OracleEdgeWorker" + m_workerThread;
      }
    }    
    /**
     * Writes one secondary index put per non-null property of each element, then commits the
     * graph.
     */
    static class SecondaryIndexWorker<T extends Element> implements Runnable 
    {
        static SimpleLog                    ms_log                                = SimpleLog.getLog(SecondaryIndexWorker.class);
        private HTableInterface             m_hTable;
        private Iterator<T>                 m_iterator                            = null;
        private long                        m_lCount                              = 0; 
        private long                        m_lPutOps                             = 0; 
        private long                        m_lPrevTime                           = System.currentTimeMillis();
        private Class<T>                    m_elementClass; 
        private int                         m_workerThread;    
        private OraclePropertyGraph         m_opg;
        
        @Override
        public void run() 
        {
            m_lCount    = 0;
            try
            {
                // A null iterator returns at once, with no puts and no commit.
                if (m_iterator == null)
                {
                    ms_log.debug("run: iterator is null, do nothing");
                    return;
                }
                while(m_iterator.hasNext())
                {
                    T element               = m_iterator.next();
                    // Element IDs must be Long, or this cast throws. The ID becomes 8 big-endian
                    // bytes, and the short bucket ID becomes 2 bytes.
                    byte[] baVI             = Bytes.toBytes((Long)element.getId());
                    short bucketId          = m_opg.getBucketIDForElementID((Long)element.getId());
                    byte[] baBucketId       = Bytes.toBytes(bucketId);
                    Set<String> keys        = element.getPropertyKeys();
                    List<Put> puts          = new ArrayList<Put>();
                    if (keys != null && !keys.isEmpty())
                    {
                        for (String szKey : keys)
                        {
                            Object objVal       = element.getProperty(szKey);
                            byte[] baValue      = m_opg.convertValueToBytes("secondaryIndexWorker:run ", objVal);
                            if (ms_bDebug)
                              ms_log.debug("run: create put operation for Key: ", szKey + " and value: " + objVal);
                            // A null key or null value produces no put for that property.
                            if (szKey == null || objVal == null)
                                continue;
                            Put put            = null;
                            // The index kind is picked from the element class. Anything that is
                            // not a Vertex gets an edge index put.
                            if (Vertex.class.isAssignableFrom(m_elementClass))
                              put              = m_opg.generatePutOperationForVertexSecondaryIndex(szKey, baValue, baVI, baBucketId);
                            else
                              put              = m_opg.generatePutOperationForEdgeSecondaryIndex(szKey, baValue, baVI, baBucketId);
                            puts.add(put);
                            m_lPutOps++;
                            // flush in batches to bound the size of a single put call
                            if (puts.size() > 1000)
                            {
                                // The list flushes once it reaches 1001 puts. An element with 2500
                                // indexed properties is written as 1001 + 1001 + 498.
                                m_hTable.put(puts);
                                puts.clear();
                            }
                        }
                        // The remainder is flushed per element, so a single put call never mixes
                        // properties of two elements.
                        if (puts.size() > 0)
                        {
                            m_hTable.put(puts);
                            puts.clear();
                        }
                    }
                    m_lCount++;
                    if ((m_lCount % 100000) == 0 && ms_bShowProgress)
                    {
                      ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) " + (System.currentTimeMillis() - m_lPrevTime));
                      m_lPrevTime = System.currentTimeMillis();
                    }    
                }
                if (ms_bShowProgress)
                  ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
                // The commit runs only after every element has been written. A failure in any put
                // or in the commit is rethrown as OraclePropertyGraphException, and this worker
                // does not close m_hTable.
                m_opg.commit();
            }
            catch (Exception e)
            {
              throw new OraclePropertyGraphException(e);
            }
        }
        
        /**
         * Counts elements visited, including those with no properties and so no puts.
         */
        public long getProcessedElements()
        {
          return m_lCount;
        }
        
        /**
         * Counts the puts generated across all elements, not the number of put calls sent.
         */
        public long getTotalPutOps()
        {
          return m_lPutOps;
        }

        public SecondaryIndexWorker(Iterator<T> iterator, int idx, OraclePropertyGraph opg, Class<T> elementClass)
        {
            m_iterator                      = iterator;
            m_opg                           = opg;
            m_elementClass                  = elementClass;
            // Anything that is not an Edge is written to the vertex secondary index table.
            if (Edge.class.isAssignableFrom(elementClass))
                m_hTable                    = m_opg.getEdgeSndIndexHTable();
            else
                m_hTable                    = m_opg.getVertexSndIndexHTable();
            m_workerThread                  = idx;
        }

        public String getName()
        {
            return  "OracleSndIndexWorker" + m_workerThread;
        }
    }
}
