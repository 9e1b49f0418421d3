package oracle.pg.hbase;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.ProgressListener;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class OraclePropertyGraph extends OraclePropertyGraphBase
{
  /**
   * Logger
   */
  static SimpleLog ms_log     = SimpleLog.getLog(OraclePropertyGraph.class);

  static boolean   ms_bDebug = ms_log.isDebugEnabled();

  /*
   * enable show progress
   */
  protected final static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress(); 

  /**
   * Aliases of the HBaseCommon type tags. Only their first byte is compared when decoding a
   * value's type.
   */
  static final byte[]            TYPE_BADT_STRING = HBaseCommon.TYPE_BADT_STRING;

  static final byte[]            TYPE_BADT_INTEGER = HBaseCommon.TYPE_BADT_INTEGER;

  static final byte[]            TYPE_BADT_FLOAT = HBaseCommon.TYPE_BADT_FLOAT;

  static final byte[]            TYPE_BADT_DOUBLE = HBaseCommon.TYPE_BADT_DOUBLE;

  static final byte[]            TYPE_BADT_DATE = HBaseCommon.TYPE_BADT_DATE;

  static final byte[]            TYPE_BADT_BOOL = HBaseCommon.TYPE_BADT_BOOL;

  static final byte[]            TYPE_BADT_LONG = HBaseCommon.TYPE_BADT_LONG;

  static final byte[]            TYPE_BADT_SHORT = HBaseCommon.TYPE_BADT_SHORT;

  static final byte[]            TYPE_BADT_BYTE = HBaseCommon.TYPE_BADT_BYTE;

  static final byte[]            TYPE_BADT_CHAR = HBaseCommon.TYPE_BADT_CHAR;

  static final byte[]            TYPE_BADT_URI = HBaseCommon.TYPE_BADT_URI;

  static final byte[]            TYPE_BADT_SPATIAL = HBaseCommon.TYPE_BADT_SPATIAL;

  static final byte[]            TYPE_BADT_JSON = HBaseCommon.TYPE_BADT_JSON;

  static final byte[]     TYPE_BADT_SERI = HBaseCommon.TYPE_BADT_SERI;


  /**
   * Rebuilds the edge secondary index table using parallel queries that read
   * the edges directly from the underlying tables and load them into a
   * secondary index table
   *
   * @param dop
   *          degree of parallelism
   */
  public void rebuildEdgeSecondaryIndexTable(int dop)
  {

    HConnection[] cArray = null;

    OraclePropertyGraph[] opgs = null;

    long processedEdges = 0l;

    long totalPutOps = 0l;

    try
    {

      // dop below 1 is raised to 1; a dop of 0 would make the arrays below empty and divide by
      // zero when counting rounds.
      if (dop < 1)
      {

        ms_log.debug("rebuildEdgeSecondaryIndexTable: dop less than 1, use 1");

        dop = 1;

      }

      // Pending graph updates and HBase commits are flushed first, so the parallel scan sees every
      // edge written so far.
      ms_log.debug("rebuildEdgeSecondaryIndexTable: flush updates");
      // flush updates
      flushUpdates();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: flush hbase commits");
      // flush hbase commits
      flushHbaseCommits();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex table as read only");

      // The source tables stay read only until the rebuild completes, so no edge changes while the
      // index is rebuilt from them.
      setVertexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set edge table as read only");

      setEdgeTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex index table as read only");

      setVertexIndexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set lucene table as read only");

      setLuceneIndexTableAsReadOnly(true);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: clear secondary index table");
      // clear secondary index table
      clearEdgeSecondaryIndexTable();

      ms_log.debug("rebuildEdgeSecondaryIndexTable: get connections array");

      // get array of connections
      cArray = new HConnection[dop];

      opgs = new OraclePropertyGraph[dop];

      for (int idx = 0; idx < dop; idx++)
      {

        // Each connection gets its own copy of the configuration, so the per-thread graph
        // instances do not share one mutable Configuration.
        Configuration conf = new Configuration(this.getConfiguration());

        cArray[idx] = HConnectionManager.createConnection(conf);

        opgs[idx] = getInstance(conf, cArray[idx], this.getGraphName());

      }

      if (ms_bDebug)
        ms_log.debug("rebuildEdgeSecondaryIndexTable: get elements using parallel ", "execution");

      Iterable<Edge>[] itElemsArray = null;

      int partitionNum = getEdgeTableSplits();

      if (ms_bShowProgress)
        ms_log.info("rebuildEdgeSecondaryIndexTable: number of partitions " + partitionNum);

      // find the number of invocations to do
      int iNumConnections = dop;

      // Number of rounds is ceil(partitions / dop). For example, 10 partitions with dop 4 give 3
      // rounds starting at partition offsets 0, 4 and 8; the last round uses only 10 - 8 = 2
      // connections. With 0 partitions there are no rounds.
      int invokeNum = (int) java.lang.Math.ceil((partitionNum / (double) iNumConnections));

      if (ms_bShowProgress)
        ms_log.info("rebuildEdgeSecondaryIndexTable: number of invocations "+invokeNum);

      for (int i = 0; i < invokeNum; i++)
      {

        if (ms_bShowProgress)
          ms_log.info("rebuildEdgeSecondaryIndexTable: invocation "+i);

        // Offset of the first partition this round covers; getEdgesPartitioned receives it so each
        // round reads a different slice of partitions.
        int size = i * iNumConnections;

        if (i == invokeNum - 1)
        {

          // Only the final round can have fewer partitions than connections. numConns is then
          // between 1 and dop, and only the first numConns connections are passed on.
          int numConns = partitionNum - size;

          if (ms_bDebug)
            ms_log.debug("rebuildEdgeSecondaryIndexTable: reduce number of connections to ", numConns);

          HConnection[] cInvokeArray = new HConnection[numConns];

          for (int j = 0; j < numConns; j++)
            cInvokeArray[j] = cArray[j];

          // get iterable elements
          itElemsArray = getEdgesPartitioned(cInvokeArray, true, size);

        }
        else
        {

          // get iterable elements
          itElemsArray = getEdgesPartitioned(cArray, true, size);

        }

        if (ms_bDebug)
          ms_log.debug("rebuildEdgeSecondaryIndexTable: generate threads to retrieve elements from iterable array of size "
            + itElemsArray.length);

        Thread[] threads = new Thread[itElemsArray.length];

        SecondaryIndexWorker[] workers = new SecondaryIndexWorker[itElemsArray.length];

        // for each iterable start a thread to iterate over elements and
        // write them to the secondary index table

        for (int idx = 0; idx < itElemsArray.length; idx++)
        {

          Iterator<Edge> itElems = null;

          itElems = itElemsArray[idx].iterator();

          // Worker idx uses graph instance idx, which was created on connection idx, so no two
          // threads share an instance.
          SecondaryIndexWorker<Edge> indexWorker = new SecondaryIndexWorker<>(itElems, idx, opgs[idx],
              Edge.class);

          threads[idx] = new Thread(indexWorker, indexWorker.getName());

          workers[idx] = indexWorker;
          // start the thread
          threads[idx].start();

          if (ms_bShowProgress)
            ms_log.info("rebuildEdgeSecondaryIndexTable: start indexer thread " + idx);

        }

        // join threads
        for (int idx = 0; idx < threads.length; idx++)
        {

          if (threads[idx] != null)
            threads[idx].join();

        }

        // Counters are read only after every thread of the round has been joined, so their final
        // values are visible here.
        for (int idx = 0; idx < workers.length; idx++)
        {

          if (workers[idx] != null)
          {

            // process result
            processedEdges += workers[idx].getProcessedElements();
            totalPutOps += workers[idx].getTotalPutOps();

          }

        }

      }

      if (ms_bShowProgress) {
        ms_log.info("rebuildEdgeSecondaryIndexTable: done, processed " + processedEdges); 
        ms_log.info("rebuildEdgeSecondaryIndexTable: done, total put operations executed " + totalPutOps); 
      }

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex table as read write");

      setVertexTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set edge table as read write");

      setEdgeTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set vertex index table as write");

      setVertexIndexTableAsReadOnly(false);

      ms_log.debug("rebuildEdgeSecondaryIndexTable: set lucene table as write");

      setLuceneIndexTableAsReadOnly(false);

    }
    catch (InterruptedException e)
    {

      // An interrupt ends the rebuild without an exception to the caller; the finally block still
      // shuts down the instances and closes the connections.
      ms_log.error("rebuildEdgeSecondaryIndexTable: not completed, exception is ", e);

      return;
    }
    catch (Exception e)
    {

      ms_log.error("rebuildEdgeSecondaryIndexTable: not completed, exception is ", e);

      e.printStackTrace();

      throw new OraclePropertyGraphException(e);

    }
    finally
    {

      // shut down the graph instances and close the connections

      if (opgs != null)
      {

        // Graph instances are shut down before the connections they were created on are closed.
        for (int idx = 0; idx < opgs.length; idx++)
        {

          OraclePropertyGraphUtilsBase.quietlyShutdown(opgs[idx]);

        }

      }

      OraclePropertyGraphUtils.quietlyCloseConnections(cArray);

    }

  }

  /**
   * Returns all vertices or edges with a given set of ids, fetched by
   * parallel worker threads.
   *
   * @param ids
   *          set of ids
   *
   * @param elementClass
   *          element class to get instances of
   *
   * @param dop
   *          degree of parallelism
   *
   * @return iterable to a collection of vertices or edges
   */
  @Override
  protected Iterable<? extends Element> getElements(Object[] ids, int dop, Class<? extends Element> elementClass) {

    LinkedList<? extends Element> elements = new LinkedList<Element>();

    // no IDs, nothing to return
    if (ids == null)
      return null;

    // A non-positive dop falls back to ms_defaultDOP.
    if (dop <= 0)
      dop = ms_defaultDOP;

    OraclePropertyGraph[] opgs = null;

    HConnection[] conns = null;

    Thread[] threads = null;

    opgs = new OraclePropertyGraph[dop];
    conns = new HConnection[dop];
    threads = new Thread[dop];

    OracleGetElementsByIdsWorker[] opgIdWorkers =
        new OracleGetElementsByIdsWorker[dop];


    // get elements
    for (int idx = 0; idx < dop; idx++) {

      // Every worker receives the same id array together with its own index and the dop.
      opgIdWorkers[idx] =
          new OracleGetElementsByIdsWorker(ids, elementClass, this, idx, dop);

      threads[idx] = new Thread(opgIdWorkers[idx]);

      // start the thread
      threads[idx].start();

    }

    // join threads
    for (int idx = 0; idx < dop; idx++) {

      try {

        // On interrupt this throws, while threads already started keep running.
        threads[idx].join();

      } catch (InterruptedException ex) {

        Message msg =
            new Message("ERR_HIT_INTERRUPT",
                "getElements(final long[] ids, int dop, Class<? extends Element> elementClass)");

        throw new OraclePropertyGraphException(msg.toString(), ex);
      }

    }

    // get the results
    for (int idx = 0; idx < dop; idx++) {

      // Results are concatenated in worker index order.
      for (Element v : opgIdWorkers[idx].getElements()) {

        // The cast follows elementClass; an element of the other kind throws ClassCastException.
        if (Vertex.class.equals(elementClass))
          ((LinkedList<Element>) elements).add((Vertex) v);
        else
          ((LinkedList<Element>) elements).add((Edge) v);

      }

    }

    return elements;

  }

  /**
   * Returns all vertices or edges property with a given set of ids using
   * parallel query
   *
   * @param ids
   *          set of ids
   *
   * @param propertyName
   *          name of the property
   *
   * @param dop
   *          degree of parallelism
   *
   * @return iterable to a collection of key/value pairs
   */
  @Override
  public Iterable<Map.Entry<Object, Object>> getElementsProperties(Object[] ids, String propertyName,
      int dop, Class<? extends Element> elementClass)
  {

    LinkedList<Map.Entry<Object, Object>> elements = new LinkedList<Map.Entry<Object, Object>>();

    // no IDs, nothing to return
    if (ids == null)
      return null;

    // A non-positive dop falls back to ms_defaultDOP; a null id array returns null, not an empty
    // iterable.
    if (dop <= 0)
      dop = ms_defaultDOP;

    Thread[] threads = null;

    threads = new Thread[dop];

    OraclePropertyGraphBase.OracleGetElementsPropertiesWorker[] opgIdWorkers =
        new OraclePropertyGraphBase.OracleGetElementsPropertiesWorker[dop];

    // get elements
    for (int idx = 0; idx < dop; idx++)
    {

      opgIdWorkers[idx] = new OraclePropertyGraphBase.OracleGetElementsPropertiesWorker(ids, propertyName,
          elementClass, this, idx, dop);

      threads[idx] = new Thread(opgIdWorkers[idx]);

      // start the thread
      threads[idx].start();

    }

    // join threads
    for (int idx = 0; idx < dop; idx++)
    {

      try
      {

        threads[idx].join();

      }
      catch (InterruptedException ex)
      {

        Message msg = new Message("ERR_HIT_INTERRUPT",
            "getElementsProperties(final long[] ids, String propertyName, int dop, Class<? extends Element> elementClass)");

        throw new OraclePropertyGraphException(msg.toString(), ex);
      }

    }

    // get the results
    for (int idx = 0; idx < dop; idx++)
    {

      // Results are concatenated in worker index order after all threads have been joined.
      elements.addAll(opgIdWorkers[idx].getElements());

    }

    return elements;

  }

  /*
   * Worker thread used to run counting operation
   */
  static class OracleCounterWorker implements Runnable {

    /**
     * Logger
     */
    static SimpleLog ms_log = SimpleLog.getLog(OracleCounterWorker.class);

    private Scan m_scan = null;

    private HTableInterface m_hTable;

    private long m_lCount = 0l;

    private long m_lPrevTime = System.currentTimeMillis();

    private ProgressListener m_pl = null;

    private int m_workerThread;

    @Override
    public void run() {

      m_lCount = 0;

      try {

        ms_log.debug("run: get result scanner from scan");

        ResultScanner scanner = m_hTable.getScanner(m_scan);

        // Counts rows (Results), not cells.
        for (Result result = scanner.next(); (result != null); result =
                scanner.next()) {

          m_lCount++;

          // Logs once every 100000 rows when progress display is on. m_lPrevTime is shared with
          // the listener report, so each interval runs from whichever report came last.
          if ((m_lCount % 100000 == 0) && ms_bShowProgress) {

            ms_log.info("[" + Thread.currentThread() + "] run: progress to "
                + m_lCount + " in (ms) "
                + (System.currentTimeMillis() - m_lPrevTime));

            m_lPrevTime = System.currentTimeMillis();
          }

          if ((m_pl != null) && m_lCount % m_pl.reportProgressFrequency() == 0) {

            m_pl.progressTo(m_lCount, "[" + Thread.currentThread()
                + "]: run in ("
                + (System.currentTimeMillis() - m_lPrevTime) + " ms)");

            m_lPrevTime = System.currentTimeMillis();

          }

        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);

      } catch (IOException e) {

        // The IOException leaves run unchecked and ends the thread; getCount then returns the
        // partial count.
        throw new OraclePropertyGraphException(e);

      } finally
      {

        // The worker owns the table it was given and always closes it, also on failure.
        OraclePropertyGraph.quietlyClose(m_hTable);

      }

    }

    /**
     * Meaningful only after the thread running this worker has been joined.
     */
    public long getCount() {

      return m_lCount;

    }

    public OracleCounterWorker(HTableInterface hTable, Scan scan, int idx,
        ProgressListener pl) {

      m_scan = scan;

      m_hTable = hTable;

      m_workerThread = idx;

      m_pl = pl;

    }

    public String getName()
    {

      return "OracleCounterWorker" + m_workerThread;

    }

  }

  /*
   * Worker thread used to run name of properties operation
   *
   * Instance variable m_propertyNames will be used if m_buildClassMap is false
   * Instance variable m_propertyNamesMap used if m_buildClassMap is true.
   *
   */
  static class OraclePropertyNamesWorker implements Runnable
  {

    /**
     * Logger
     */
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyNamesWorker.class);

    private Scan m_scan = null;

    private HTableInterface m_hTable;

    private long m_lCount = 0l;

    private Set<String> m_propertyNames = null;

    private Map<String, Class> m_propertyNamesMap = null;

    private boolean m_buildClassMap = false; 

    private long m_lPrevTime = System.currentTimeMillis();

    private ProgressListener m_pl = null;

    private byte m_bPrefix;

    private long m_lStartTime = 0l;

    private long m_lDeadline = 0l;

    private int m_workerThread;

    /**
     * Maps a value's trailing type byte to a Java class by comparing it with the first byte of
     * each TYPE_BADT constant. Any other byte gives null.
     */
    private static Class getClassFromType(byte type)
      {

          if (type == OraclePropertyGraph.TYPE_BADT_STRING[0])
          {

              return String.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_INTEGER[0])
          {

              return Integer.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_FLOAT[0])
          {

              return Float.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_DOUBLE[0])
          {

              return Double.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_DATE[0])
          {

              return java.util.Date.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_BOOL[0])
          {

              return Boolean.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_LONG[0])
          {

              return Long.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SHORT[0])
          {

              return Short.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_BYTE[0])
          {

              return Byte.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_CHAR[0])
          {

              return Character.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SPATIAL[0])
          {
              return oracle.pg.common.SimpleSpatialDataWrapper.class;
          }

          if (type == OraclePropertyGraph.TYPE_BADT_JSON[0])
          {
              return oracle.pg.common.SimpleJsonDataWrapper.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_URI[0])
          {
              return oracle.pg.common.SimpleRdfDataWrapper.class;
          }
          if (type == OraclePropertyGraph.TYPE_BADT_SERI[0])
          {
              return java.io.Serializable.class;
          }
          return null;

      }

    void checkExecutionTimeOut() throws IOException
    {

      long lCurrent = 0l;

      // The deadline applies only when both the start time and the deadline are non-zero; the
      // deadline is an absolute time in epoch milliseconds.
      if (m_lStartTime != 0l && m_lDeadline != 0l)
      {

        lCurrent = System.currentTimeMillis();

        if (ms_log.isDebugEnabled())
        {

          ms_log.debug("checkQueryExecutionTimeOut: called, time out in (ms, negative means due already) = ",
            Long.toString(m_lDeadline - lCurrent));

        }

        // The exception is caught in run, which then returns with the names gathered so far
        // instead of failing.
        if (lCurrent > m_lDeadline) {

          throw new PropertyNamesTimeoutException();

        }

      }

    }

    /**
     * Get property names for element either a vertex or an edge
     */
    @Override
    public void run()
    {

      m_lCount = 0l;

      try
      {

        ms_log.debug("run: get result scanner from scan");

        ResultScanner scanner = m_hTable.getScanner(m_scan);

        // Scanning stops at the first empty Result as well as at the end of the scanner.
        for (Result result = scanner.next(); (result != null && !result.isEmpty());
            result = scanner.next()) {

          // check the execution deadline
          checkExecutionTimeOut();

          List<Cell> lCells = result.listCells();

          for (Cell kv : lCells)
          {

            byte[] baKV = CellUtil.cloneValue(kv);

            byte[] baQualifier = CellUtil.cloneQualifier(kv);

            // An empty qualifier ends the whole scan, not just this row; the finally block still
            // closes the table.
            if (baQualifier == null || baQualifier.length <= 0)
            {


              ms_log.debug("run: null qualifier, no op");

              // stop scanning altogether
              return;

            }

            // if starting byte does not match prefix, exclude
            //
            if (baQualifier[0] != m_bPrefix)
            {

              if (ms_bDebug)
                ms_log.debug("run: empty qualifier, no op ", Bytes.toString(baQualifier));

              continue;

            }

            // now convert to string
            // start with 1
            String szKey =
                Bytes.toString(baQualifier, 1, baQualifier.length - 1);

            // Assumes every stored value ends with a one-byte type tag. A zero-length value makes
            // this index -1 and throws ArrayIndexOutOfBoundsException, which is not caught here.
            Class szType = getClassFromType(baKV[kv.getValueLength() - 1]);

            if (!m_buildClassMap)
            {

              // The count grows only when the name was not already in the set, so it counts
              // distinct names, not cells.
              if (m_propertyNames.add(szKey))
              {

                m_lCount++;

              }

            }
            else
            {

              // The first sighting stores the type, which is null for an unknown tag byte. Later
              // sightings merge the new type with the stored one through getCombinedType, and the
              // count stays unchanged.
              if (!m_propertyNamesMap.containsKey(szKey))
              { 

                m_propertyNamesMap.put(szKey, szType);

                m_lCount++;

              }
              else 
              {
                m_propertyNamesMap.put(szKey, OraclePropertyGraph.getCombinedType(szType, m_propertyNamesMap.get(szKey)));
              }

            }

          }

          // Unlike the counter worker, this logs after every row when progress display is on.
          if (ms_bShowProgress) {

            ms_log.info("[" + Thread.currentThread() + "] run: progress to "
                + m_lCount + " in (ms) "
                + (System.currentTimeMillis() - m_lPrevTime));

            m_lPrevTime = System.currentTimeMillis();

          }

          // m_lCount counts distinct names, not rows. If it sits on a multiple of the frequency,
          // every later row that adds no new name reports again. For example, with frequency 10
          // and the count stuck at 10, every row reports.
          if ((m_pl != null) && m_lCount % m_pl.reportProgressFrequency() == 0) {

            m_pl.progressTo(m_lCount, "[" + Thread.currentThread()
                + "]: run in ("
                + (System.currentTimeMillis() - m_lPrevTime) + " ms)");

            m_lPrevTime = System.currentTimeMillis();

          }

        }

        if (ms_bShowProgress)
          ms_log.info("run [" + m_workerThread + "] : total number of elements " + m_lCount);

      } catch (IOException e) {

        // A timeout keeps partial results; an I/O failure is rethrown unchecked.
        throw new OraclePropertyGraphException(e);

      } catch (PropertyNamesTimeoutException pnte)
      {

        ms_log.debug("run: hit PropertyNamesTimeoutException. Stop scanning and return with what has been found.");

      } finally
      {

        OraclePropertyGraph.quietlyClose(m_hTable);

      }

    }

    public long getCount()
    {

      return m_lCount;

    }

    /**
     * Returns the set passed to the constructor. It is filled only when buildClassMap is false.
     */
    public Set<String> getPropertyNames()
    {

      return m_propertyNames;

    }

    /**
     * Returns the map passed to the constructor. It is filled only when buildClassMap is true.
     */
    public Map<String, Class> getPropertyNamesMap()
    {

      return m_propertyNamesMap;

    }

    /**
     *
     * @param hTable
     *          table instance
     * @param scan
     *          scan instance
     * @param idx
     *          worker index
     * @param prefix
     *          prefix byte of the qualifiers to collect
     * @param pl
     *          progress listener, may be null
     * @param propertyNames
     *          set collecting the property names
     * @param propertyNamesMap
     *          map collecting the property names with their types
     * @param buildClassMap
     *          whether to fill propertyNamesMap instead of propertyNames
     * @param lStartTime
     *          query start time (ms)
     * @param lDeadline
     *          execution deadline (ms)
     */
    public OraclePropertyNamesWorker(HTableInterface hTable, Scan scan,
        int idx, byte prefix, ProgressListener pl, Set<String> propertyNames,
        Map<String, Class> propertyNamesMap, boolean buildClassMap, long lStartTime,
        long lDeadline)
    {

      m_scan = scan;

      m_hTable = hTable;

      m_workerThread = idx;

      m_bPrefix = prefix;

      m_pl = pl;

      m_propertyNames = propertyNames;

      m_propertyNamesMap = propertyNamesMap;

      m_buildClassMap = buildClassMap;

      m_lStartTime = lStartTime;

      m_lDeadline = lDeadline;

    }

    public String getName()
    {

      return "OraclePropertyNamesWorker" + m_workerThread;

    }

  }

}
