package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import oracle.kv.table.FieldValue;
import oracle.kv.table.MapValue;
import oracle.kv.table.Row;
import oracle.kv.table.TableIterator;
import oracle.pg.common.EdgeOpCallback;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.VertexOpCallback;

/**
 * The nested worker classes run scans, counts, property updates and ID
 * collection over element and table iterators on separate threads.
 */
public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  /**
   * This is read once, when the class is initialized, so a debug level changed later is not seen
   * by code that tests this flag.
   */
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Walks a vertex iterator and sets or removes one property on each vertex the callback selects.
   */
  static class OracleVertexWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleVertexWorker.class);
    private Iterator<Vertex> m_iterator = null;
    private int m_workerThread;
    private long m_lPrevTime = System.currentTimeMillis();
    private Action m_action;
    private VertexOpCallback m_voc;
    private ProgressListener m_pl;
    private long m_lCount = 0;

    protected static enum Action {ADD, DELETE};
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      while (m_iterator.hasNext()) 
      {
        // The iterator must yield OracleVertex objects, or this cast throws ClassCastException.
        OracleVertex vertex = (OracleVertex) m_iterator.next();
        // With no callback nothing is changed and the count stays 0, but the iterator is still
        // read to the end.
        if (m_voc != null && m_voc.needOp(vertex))
        {
          // Any action other than ADD removes the property named by the callback.
          if (Action.ADD.equals(m_action))
          {
            String szPropertyKey = m_voc.getAttributeKeyName(vertex);
            Object value = m_voc.getAttributeKeyValue(vertex);
            vertex.setProperty(szPropertyKey, value);
            if (ms_log.isDebugEnabled())
              ms_log.debug("OracleVertexWorker: setProperty(" + 
                szPropertyKey + ", " + value.toString() + ")");
          }
          else
          {
            String szPropertyKey = m_voc.getAttributeKeyName(vertex);
            vertex.removeProperty(szPropertyKey);
            if (ms_log.isDebugEnabled())
              ms_log.debug("OracleVertexWorker: removeProperty(" + 
                szPropertyKey + ")");
          }
          ++m_lCount;
        }
        // m_lCount counts only elements that passed needOp, so this test and the listener test
        // below can fire on several elements in a row while the count stays the same.
        if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
        {
          ms_log.info("[" + Thread.currentThread() + "] run: progress to " +
            m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
        }
        // The progress frequency must not be zero, or this modulo throws ArithmeticException.
        if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
        {
          m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + 
            (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }
      if (Parameters.getInstance().showProgress())
        ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
          m_lCount);
    }

    public OracleVertexWorker(final Iterator<Vertex> it, int idx, 
        VertexOpCallback voc, Action action, ProgressListener pl)
    {
      m_iterator = it;
      m_workerThread = idx;
      m_voc = voc;
      m_action = action;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleVertexWorker" + m_workerThread;
    }

    /**
     * The count is a plain field, not volatile. Read it after joining the thread that ran this
     * worker.
     */
    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Walks an edge iterator and sets or removes one property on each edge the callback selects.
   */
  static class OracleEdgeWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleEdgeWorker.class);
    private Iterator<Edge> m_iterator = null;
    private int m_workerThread;
    private long m_lPrevTime = System.currentTimeMillis();
    private Action m_action;
    private EdgeOpCallback m_eoc;
    private long m_lCount = 0;
    private ProgressListener m_pl;

    protected static enum Action {ADD, DELETE};
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      while (m_iterator.hasNext()) 
      {
        // The iterator must yield OracleEdge objects, or this cast throws ClassCastException.
        OracleEdge edge = (OracleEdge) m_iterator.next();
        if (m_eoc != null && m_eoc.needOp(edge))
        {
          // Any action other than ADD removes the property named by the callback.
          if (Action.ADD.equals(m_action))
          {
            String szPropertyKey = m_eoc.getAttributeKeyName(edge);
            Object value = m_eoc.getAttributeKeyValue(edge);
            edge.setProperty(szPropertyKey, value);
          }
          else
          {
            String szPropertyKey = m_eoc.getAttributeKeyName(edge);
            edge.removeProperty(szPropertyKey);
          }
          ++m_lCount;
        }
        if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
        {
          ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
            m_lCount + " in (ms) "+(System.currentTimeMillis()-m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
        }
        if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
        {
          m_pl.progressTo(m_lCount, 
            "[" + Thread.currentThread() + "]: run in (" + 
            (System.currentTimeMillis() - m_lPrevTime) + " ms)");
          m_lPrevTime = System.currentTimeMillis();
        }
      }
      if (Parameters.getInstance().showProgress())
        ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
          m_lCount);
    }

    public OracleEdgeWorker(final Iterator<Edge> it, int idx, EdgeOpCallback eoc, 
        Action action, ProgressListener pl)
    {
      m_iterator = it;
      m_workerThread = idx;
      m_eoc = eoc;
      m_action = action;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleEdgeWorker" + m_workerThread;
    }

    /**
     * Read this only after the thread that ran this worker has been joined; the field is not
     * volatile.
     */
    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Counts the rows of one table iterator.
   */
  static class OracleCounterWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleCounterWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private int m_workerThread;

    @Override
    public void run() 
    {
      m_lCount = 0;
      try 
      {
        while (m_iter.hasNext()) 
        {
          m_iter.next();
          ++m_lCount;
          if (m_lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + m_lCount + " in (ms) "+
              (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (Exception e)
      {
        // Any failure while reading the table is rethrown unchecked, which ends the thread running
        // this worker.
        throw new OraclePropertyGraphException(e);
      }
    }

    public OracleCounterWorker(final TableIterator<Row> iter, int idx, 
        ProgressListener pl)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleCounterWorker" + m_workerThread;
    }

    /**
     * Read this only after the thread that ran this worker has been joined; the field is not
     * volatile.
     */
    public long getCount()
    {
      return m_lCount;
    }
  }

  /**
   * Collects property names, and optionally their types, from the kvs map column of each row until
   * the rows run out or the deadline passes.
   */
  static class OraclePropertyNamesWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyNamesWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<String> m_propertyNames = null;
    private HashMap<String, Class> m_propertyNamesMap = null;
    private boolean m_buildClassMap = false;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private long m_lStartTime = 0;
    private long m_lDeadline = 0;
    private int m_workerThread;

    void checkExecutionTimeOut() throws IOException
    {

      // A zero start time or deadline turns the timeout off, so callers pass 0 to scan every row.
      if (m_lStartTime == 0 || m_lDeadline == 0)
      {
        // don't check unless both are set
        return;
      }

      long lCurrent = System.currentTimeMillis();

      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("checkQueryExecutionTimeOut: called, time out in (ms, negative means due already) = ",
            Long.toString(m_lDeadline - lCurrent));
      }

      // The check is strictly greater, so the scan stops only at the first row read after the
      // deadline has passed; one row can still be read at the deadline itself.
      if (lCurrent > m_lDeadline)
      {
        throw new PropertyNamesTimeoutException();
      }
    }

    @Override
    public void run() 
    {
      m_lCount = 0;
      try 
      {
        String key = null;
        Class type = null;
        Iterator<String> iter = null;
        while (m_iter.hasNext()) 
        {
          checkExecutionTimeOut();
          Row row = (Row) m_iter.next();
          MapValue mv = row.get("kvs").asMap();
          if ((mv != null) && (mv.size() != 0))
          {
            Map<String, FieldValue> fields = mv.getFields();
            iter = fields.keySet().iterator();
            key = null;
            type = null;
            while (iter.hasNext())
            {
              key = iter.next();
              // The type is chosen from the first byte of the stored string value, and it is
              // computed before the _vertexLabel check, so that key still needs a non-empty value.
              type = getClassFromType(mv.get(key).asString().get().getBytes()[0]);
              if ("_vertexLabel".equals(key))
                continue;
              boolean newProperty = false;
              // Only one collection is filled, the set or the map as chosen by buildClassMap; the
              // other stays empty.
              if (m_buildClassMap == false)
              {
                if (!m_propertyNames.contains(key))
                {
                  m_propertyNames.add(key);
                  newProperty = true;
                }
              }
              else if (! m_propertyNamesMap.containsKey(key))
              {
                m_propertyNamesMap.put(key, type);
                newProperty = true;
              }
              else
                m_propertyNamesMap.put(key, getCombinedType(type, m_propertyNamesMap.get(key)));
              // m_lCount counts distinct property names first found by this worker, not rows, so
              // progress reports track new names.
              if (newProperty)
              {
                ++m_lCount;
                if (Parameters.getInstance().showProgress())
                {
                  ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
                    m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
                  m_lPrevTime = System.currentTimeMillis();
                }
                if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
                {
                  m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
                  m_lPrevTime = System.currentTimeMillis();
                }
              }
            }
          }
          else 
          {
            if (ms_log.isDebugEnabled()) 
            ms_log.debug("run: null or empty KV map, no op");
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (PropertyNamesTimeoutException pnte) 
      {
        // This is not an error. 
        ms_log.debug("run: hit PropertyNamesTimeoutException. " + 
                     "Stop scanning and return with what has been found.");
      }
      catch (Exception e)
      {
        // Exceptions other than the timeout are wrapped and rethrown, which ends this worker's
        // thread.
        throw new OraclePropertyGraphException(e);
      }
    }

    public long getCount()
    {
      return m_lCount;
    }

    public Set<String> getPropertyNames() 
    {
      // This returns the worker's own set, not a copy. Read it only after run has finished.
      return m_propertyNames;
    }
    
    public Map<String, Class> getPropertyNamesMap() 
    {
      return m_propertyNamesMap;
    }
    
    public OraclePropertyNamesWorker(final TableIterator<Row> iter, int idx, boolean buildClassMap, 
      ProgressListener pl, long lStartTime, long lDeadline)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      m_propertyNames = new HashSet<String>();
      m_propertyNamesMap = new HashMap<String, Class>();
      m_buildClassMap = buildClassMap;
      m_lStartTime = lStartTime;
      m_lDeadline = lDeadline;
    }

    public String getName()
    {
      return "OraclePropertyNamesWorker" + m_workerThread;
    }
  }

  /**
   * Finds the largest or smallest vertex or edge ID over one table iterator.
   */
  static class OracleMaxMinWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleMaxMinWorker.class);
    private TableIterator<Row> m_iter = null;
    // 0 = vertex table, 1 = edge table
    private int m_class;
    // 0 = max, 1 = min
    private int m_op;
    private long m_lID;
    private long m_lPrevTime = System.currentTimeMillis();
    private ProgressListener m_pl = null;
    private int m_workerThread;

    @Override
    public void run() 
    {
      long lCount = 0;
      try 
      {
        while (m_iter.hasNext()) {
          Row row = (Row) m_iter.next();
          long lID = 0;
          // m_class selects the ID column: 0 reads vid from vertex rows, 1 reads eid from edge
          // rows.
          if (m_class == 0)
            lID = row.get("vid").asLong().get();
          else if (m_class == 1)
            lID = row.get("eid").asLong().get();
          if (m_op == 0)
          {
            if (lID > m_lID)
              m_lID = lID;
          }
          else if (m_op == 1)
          {
            if (lID < m_lID)
              m_lID = lID;
          }
          ++lCount;
          if (lCount % 100_000 == 0 && Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + lCount + " in (ms) "+
              (System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }

    public OracleMaxMinWorker(final TableIterator<Row> iter, int c, int op, int idx, ProgressListener pl)
    {
      m_iter = iter;
      m_class = c;
      m_op = op;
      // The seed is the opposite extreme, so the first row always replaces it. For IDs 5, 9, 3
      // with op 0 the result is 9. On an empty table getID returns Long.MIN_VALUE or
      // Long.MAX_VALUE.
      if (m_op == 0)
        m_lID = Long.MIN_VALUE;
      else if (m_op == 1)
        m_lID = Long.MAX_VALUE;
      m_workerThread = idx;
      m_pl = pl;
    }

    public String getName()
    {
      return "OracleMaxMinWorker" + m_workerThread;
    }

    public long getID()
    {
      return m_lID;
    }
  }
  
  static class OracleHSVertexIDWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleHSVertexIDWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<Long> m_hsVertexIds = null;
    private ProgressListener m_pl = null;
    private int m_workerThread;
    private long m_lPrevTime;
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      // The timer starts when run starts, not when the worker is built, so time spent waiting in a
      // pool is not reported.
      m_lPrevTime = System.currentTimeMillis();
      try 
      {
        while (m_iter.hasNext()) 
        {
          Row row = (Row) m_iter.next();
          Long lVID = row.get("vid").asLong().get();
          // The set ignores duplicates, so m_lCount counts rows while the set size counts distinct
          // vertex IDs.
          if (!m_hsVertexIds.contains(lVID))
            m_hsVertexIds.add(lVID);
          ++m_lCount;
          if (Parameters.getInstance().showProgress())
          {
            ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
              m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
          m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
    
    public long getCount()
    {
      return m_lCount;
    }

    /**
     * This returns the worker's own set, not a copy. Read it only after run has finished.
     */
    public Set<Long> getVertexIds() 
    {
      return m_hsVertexIds;
    }

    public OracleHSVertexIDWorker(final TableIterator<Row> iter, int idx, ProgressListener pl)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      m_hsVertexIds = new HashSet<Long>();
    }

    public String getName()
    {
      return "OracleHSVertexIDWorker" + m_workerThread;
    }

  }
  
  /**
   * Collects the IDs of edges whose source or destination vertex is not in the given vertex ID
   * set.
   */
  static class OracleHSInvalidEdgeIDWorker implements Runnable
  {
    static SimpleLog ms_log = SimpleLog.getLog(OracleHSInvalidEdgeIDWorker.class);
    private TableIterator<Row> m_iter = null;
    private long m_lCount = 0;
    private HashSet<Long> m_hsInvalidEdgeIds = null;
    /**
     * This set comes from the caller and this worker only reads it, so one set can be handed to
     * several workers.
     */
    private Set<Long> m_hsVertexIds = null;
    private ProgressListener m_pl = null;
    private int m_workerThread;
    private long m_lPrevTime;
    
    @Override
    public void run() 
    {
      m_lCount = 0;
      m_lPrevTime = System.currentTimeMillis();
      try 
      {
        while (m_iter.hasNext()) 
        {
          Row row = (Row) m_iter.next();
          // Every row must hold eid, dvid and svid; dvid is treated as the IN vertex and svid as
          // the OUT vertex.
          Long lEID = row.get("eid").asLong().get();
          Long lIID = row.get("dvid").asLong().get();
          Long lOID = row.get("svid").asLong().get();
          // An edge is invalid when either endpoint is missing from the vertex ID set. The three
          // branches differ only in the debug message, and each adds the edge ID once.
          if (!m_hsVertexIds.contains(lIID) && !m_hsVertexIds.contains(lOID))
          {
            if (ms_bDebug)
              ms_log.debug("next: invalid IN vertex ID (" + lIID + 
              ") and  OUT vertex ID (" + lOID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          else if (!m_hsVertexIds.contains(lIID))
          {
            if (ms_bDebug)
              ms_log.debug("next: invalid IN vertex ID (" + lIID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          else if (!m_hsVertexIds.contains(lOID))
          {
            if (ms_bDebug)
              ms_log.debug("next: invalid OUT vertex ID (" + lOID + ") for EID ", lEID);
            m_hsInvalidEdgeIds.add(lEID);
          }
          ++m_lCount;
          if (Parameters.getInstance().showProgress())
          {
              ms_log.info("[" + Thread.currentThread() + "] run: progress to " + 
                m_lCount + " in (ms) "+(System.currentTimeMillis() - m_lPrevTime));
            m_lPrevTime = System.currentTimeMillis();
          }
          if ((m_pl != null) && (m_lCount % m_pl.reportProgressFrequency() == 0))
          {
            m_pl.progressTo(m_lCount, "[" + Thread.currentThread() + 
              "]: run in (" + (System.currentTimeMillis() - m_lPrevTime) + " ms)");
            m_lPrevTime = System.currentTimeMillis();
          }
        }
        if (Parameters.getInstance().showProgress())
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + 
            m_lCount);
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
    
    public long getCount()
    {
      return m_lCount;
    }

    /**
     * Only IDs of edges with a missing endpoint are returned. This is the worker's own set, not a
     * copy.
     */
    public Set<Long> getEdgeIds() 
    {
      return m_hsInvalidEdgeIds;
    }
    
    public OracleHSInvalidEdgeIDWorker(final TableIterator<Row> iter, int idx, ProgressListener pl, Set<Long> hsVertexIds)
    {
      m_iter = iter;
      m_workerThread = idx;
      m_pl = pl;
      m_hsVertexIds = hsVertexIds;
      m_hsInvalidEdgeIds = new HashSet<Long>();
    }

    public String getName()
    {
      return "OracleHSInvalidEdgeIDWorker" + m_workerThread;
    }
  }
}
