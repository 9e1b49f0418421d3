package oracle.pg.rdbms;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import oracle.pg.common.OracleDBTaskThread;
import oracle.pg.common.OracleFileSplitter;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Loads vertex and edge flat files (OPV/OPE) into a property graph stored in the relational
 * database. Each file is split over dop piped streams, and dop JDBC loaders fill the graph's
 * work tables, which are then loaded into the graph's vertex and edge tables: first every
 * vertex, then every edge.
 */
public class OraclePropertyGraphDataLoader
  implements MesgConsts
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphDataLoader.class);

  /**
   * Buffer size in bytes of each piped stream between the splitter and a loader (2 MiB).
   */
  static int PIPE_SIZE = 2048 * 1024;

  /** How the work tables are filled: external tables, SQL*Loader, or JDBC batches. */
  public enum LOADER_TYPE { EXTERNALTABLE, SQLLOADER, JDBC }

  /** How flat files are merged into a graph that has data. */
  public enum MERGER_TYPE { EXTERNALTABLE, SQLLOADER, JDBC }

  /** How the input is handed to the loaders: piped streams fed by a splitter thread. */
  public enum SPLITTER_TYPE { PIPEDSTREAM }

  private OraclePropertyGraphDataLoader()
  {
  }

  public static OraclePropertyGraphDataLoader getInstance()
  {
    return new OraclePropertyGraphDataLoader();
  }

  /**
   * Loads data into a property graph.
   * @param opg the destination property graph
   * @param isVertex the vertex data
   * @param isEdge the edge data
   * @param iDop the degree of parallelism
   */
  public void loadData(OraclePropertyGraph opg, InputStream isVertex, InputStream isEdge, int iDop)
  {
    // The stream form passes a batch size of 0, no index rebuild and null options to the config as
    // they are.
    loadDataInternal(opg, isVertex, isEdge, iDop, 0, false, null);
  }

  /**
   * Loads data into a property graph.
   * @param opg the destination property graph
   * @param szVertexFlatFileName a vertex data file (.gz files are read uncompressed)
   * @param szEdgeFlatFileName an edge data file
   * @param iDop the degree of parallelism
   * @param iBatchSize the number of rows each loader sends in one batch
   * @param bRebuildIndex whether the graph's indexes are rebuilt after the load
   * @param szOptions load options, such as "pdml=t,pddl=t"
   */
  public void loadData(OraclePropertyGraph opg, String szVertexFlatFileName, String szEdgeFlatFileName,
                       int iDop, int iBatchSize, boolean bRebuildIndex, String szOptions)
  {
    loadDataInternal(opg, szVertexFlatFileName, szEdgeFlatFileName, iDop, iBatchSize,
                     bRebuildIndex, szOptions);
  }

  private void loadDataInternal(OraclePropertyGraph opg, Object oVertexFlatFile, Object oEdgeFlatFile,
                                int iDop, int iBatchSize, boolean bRebuildIndex, String szOptions)
  {
    OracleDataLoaderConfig config = OracleDataLoaderConfig.getInstance();
    config.setDOP(iDop);
    // One partition at offset 0: this call loads its whole input.
    config.setTotalPartitions(1);
    config.setPartitionsOffset(0);
    config.setBatchSize(iBatchSize);
    config.setRebuildIndex(bRebuildIndex);
    config.setOptions(szOptions);
    config.setSplitterFlag(SPLITTER_TYPE.PIPEDSTREAM);

    // Each source goes into a one-element array, the form that validateSources and the splitter
    // take.
    Object[] oaVertex = new Object[] {oVertexFlatFile};
    Object[] oaEdge = new Object[] {oEdgeFlatFile};
    OraclePropertyGraphUtils.validateSources(oaVertex, "vertex");
    OraclePropertyGraphUtils.validateSources(oaEdge, "edge");

    long lStartTime = System.currentTimeMillis();
    // Vertices are loaded completely before the edges, so that every edge finds its vertices.
    load(opg, true, oaVertex, config);
    // The edge pass reuses the same config, so dop, batch size and options are the same for both
    // passes.
    load(opg, false, oaEdge, config);
    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: done in " + (System.currentTimeMillis() - lStartTime) + " ms");
  }

  /**
   * Runs one splitter thread that feeds iDop piped streams, and one graph loader that reads them.
   */
  private void load(OraclePropertyGraph opg, boolean bVertex, Object[] oaSources,
                    OracleDataLoaderConfig config)
  {
    int iDop = config.getDOP();
    OutputStream[] osa = new OutputStream[iDop];
    InputStream[] isa = new InputStream[iDop];
    // the loaders read the streams; the names only label the work of each one
    String[] saNames = new String[iDop];
    try
    {
      for (int i = 0; i < iDop; i++)
      {
        osa[i] = new PipedOutputStream();
        // Each reader is connected to its writer through a PIPE_SIZE buffer; a full buffer blocks
        // the writer until the loader reads. The writer and reader must be on different threads,
        // which is why the splitter and loader run separately.
        isa[i] = new PipedInputStream((PipedOutputStream) osa[i], PIPE_SIZE);
        // e.g. vertex0.dat, vertex1.dat, and so on, or edge0.dat for the edge pass.
        saNames[i] = (bVertex ? "vertex" : "edge") + i + ".dat";
      }

      OracleFileSplitter splitter = new OracleFileSplitter(bVertex, oaSources, osa, config);
      Thread splitterThread = new Thread(splitter);
      GraphLoader loader = new GraphLoader(LOADER_TYPE.JDBC, bVertex, opg, null, null, null,
                                           saNames, isa, config);
      Thread loaderThread = new OracleDBTaskThread(loader, loader.getName());

      OraclePropertyGraphUtils.setExceptionHandlers(splitterThread, loaderThread);
      OraclePropertyGraphUtils.splitAndLoad(splitterThread, loaderThread);
      // a line the splitter rejects ends the load, and is what the load reports
      if (splitter.getInternalThrowable() != null)
        throw new oracle.pg.common.OraclePropertyGraphException(splitter.getInternalThrowable());
      // Checked after the splitter's error, so when both fail, the splitter's error is the one
      // thrown.
      if (loader.m_tSave != null)
        throw new oracle.pg.common.OraclePropertyGraphException(loader.m_tSave);
    }
    catch (java.io.IOException ex)
    {
      // The text becomes "ERR_HIT_IO: loadData", with the IOException as the cause.
      Message msg = new Message("ERR_HIT_IO", "loadData");
      throw new oracle.pg.common.OraclePropertyGraphException(msg.toString(), ex);
    }
    finally
    {
      // Both ends of every pipe are closed after success and failure alike.
      for (int i = 0; i < iDop; i++)
      {
        OraclePropertyGraphUtils.quietlyClose(osa[i]);
        OraclePropertyGraphUtils.quietlyClose(isa[i]);
      }
    }
  }
}
