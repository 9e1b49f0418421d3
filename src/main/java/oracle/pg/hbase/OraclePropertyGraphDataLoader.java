package oracle.pg.hbase;

import com.tinkerpop.blueprints.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OracleFileSplitter;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleAutoIndex;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 * Provides utilities to load vertex and edge data files into a
 * property graph that is hosted by HBase database.<br/>
 * Utilities to load a subset of the data file is also available.
 * 
 */
public class OraclePropertyGraphDataLoader
  implements MesgConsts
{
  /**
   * Shared logger for all instances. Debug output is guarded so messages are only built when debug
   * logging is enabled.
   */
  static SimpleLog ms_log = SimpleLog.getLog(
                            OraclePropertyGraphDataLoader.class);
  
  static String ms_szCS = ParametersBase.getCharset();
  
  /**
   * Buffer size in bytes of each piped stream that links a splitter to a loader: 2048 * 1024 =
   * 2,097,152 bytes (2 MiB). Each degree of parallelism uses two pipes, one for vertices and one
   * for edges.
   */
  static int PIPE_SIZE = 2048* 1024;
  
  /**
   * Instances are created only through getInstance.
   */
  private OraclePropertyGraphDataLoader()
  {
    super();
  }
  
  /**
   * Creates a new property graph data loader
   * @return A property graph data loader that can be used to load
   * data into a property graph stored in HBase
   */
  public static
    OraclePropertyGraphDataLoader getInstance()
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("getInstance: start");

    OraclePropertyGraphDataLoader opgDataLoader =
      new OraclePropertyGraphDataLoader();
    
    return opgDataLoader;
  }
  
  protected long getBatchSizeToDebug()
  {
    return m_lBatchSizeToDebug;
  }
  
  public void setBatchSizeToDebug(long lSize)
  {
    m_lBatchSizeToDebug = lSize;
  }
  
  /**
   * This batch size is stored and exposed, but the load path in this class never reads it.
   */
  protected long m_lBatchSizeToDebug = 10000;
  
  private Configuration m_config;
  
  //FOR ALL
   /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param szVertexFlatFileName A vertex data file.
   * @param szEdgeFlatFileName An edge data file.
   * @param iDop The degree of parallelism to use.
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                        String szVertexFlatFileName,
                        String szEdgeFlatFileName,
                        int iDop) throws OraclePropertyGraphException
  {
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, iDop, (DataLoaderListener)null);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      String szVertexFlatFileName,
      String szEdgeFlatFileName,
      int iDop,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
   loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, iDop, (DataLoaderListener)null, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       int iDop) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, iDop, (DataLoaderListener)null);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      String[] saVertexFlatFileName,
      String[] saEdgeFlatFileName,
      int iDop,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, iDop, (DataLoaderListener)null, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       InputStream isVertex,
                       InputStream isEdge,
                       int iDop) throws OraclePropertyGraphException
  {
    loadData(opg, isVertex, isEdge, iDop, (DataLoaderListener)null);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream isVertex,
      InputStream isEdge,
      int iDop,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
   loadData(opg, isVertex, isEdge, iDop, (DataLoaderListener)null, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       InputStream[] iaVertex,
                       InputStream[] iaEdge,
                       int iDop) throws OraclePropertyGraphException
  {
    loadData(opg, iaVertex, iaEdge, iDop, (DataLoaderListener)null);
  }
   /**
    * Loads data into a property graph.
    * @param opg Specifies the destination property graph.
    * @param iaVertex Array of Input stream objects represent vertex data files.
    * @param iaEdge Array of Input stream objects represent edge data files.
    * @param iDop The degree of parallelism to use.
    * @param skipGhostVertices Whether to skip ghost vertices.
    * @throws OraclePropertyGraphException
    */
   public void loadData(OraclePropertyGraph opg, 
       InputStream[] iaVertex,
       InputStream[] iaEdge,
       int iDop,
       boolean skipGhostVertices) throws OraclePropertyGraphException
   {
     loadData(opg, iaVertex, iaEdge, iDop, (DataLoaderListener)null, skipGhostVertices);
   }
  
  public void loadData(OraclePropertyGraph opg, 
                        String szVertexFlatFileName,
                        String szEdgeFlatFileName,
                        int iDop,
                        DataLoaderListener dll) throws OraclePropertyGraphException
  {
    // This runs as a single partition: 1 partition in total, starting at offset 0.
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, iDop, 1, 0, dll);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                        String szVertexFlatFileName,
                        String szEdgeFlatFileName,
                        int iDop,
                        DataLoaderListener dll,
                        boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, iDop, 1, 0, dll, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       int iDop,
                       DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, iDop, 1, 0, dll);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       int iDop,
                       DataLoaderListener dll,
                       boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, iDop, 1, 0, dll, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                        InputStream isVertex,
                        InputStream isEdge,
                        int iDop,
                        DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, isVertex, isEdge, iDop, 1, 0, dll);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream isVertex,
      InputStream isEdge,
      int iDop,
      DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
   loadData(opg, isVertex, isEdge, iDop, 1, 0, dll, skipGhostVertices);
  }
  
   
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param iaVertex Array of Input stream objects represent vertex data files.
   * @param iaEdge Array of Input stream objects represent edge data files.
   * @param iDop The degree of parallelism to use.
   * @param dll An instance of {@code DataLoaderListener}
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       InputStream[] iaVertex,
                       InputStream[] iaEdge,
                       int iDop,
                       DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, iaVertex, iaEdge, iDop, 1, 0, dll);
  }

  
  public void loadData(OraclePropertyGraph opg, 
      InputStream[] iaVertex,
      InputStream[] iaEdge,
      int iDop,
      DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, iaVertex, iaEdge, iDop, 1, 0, dll, skipGhostVertices);
  }

  
  //FOR EACH PART
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param szVertexFlatFileName A vertex data file.
   * @param szEdgeFlatFileName An edge data file.
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       String szVertexFlatFileName,
                       String szEdgeFlatFileName,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    // Offsets of 0 and maximum line counts of -1 are passed for both files, which are the values
    // this class uses for loading whole files.
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
  }

  public void loadData(OraclePropertyGraph opg, 
      String szVertexFlatFileName,
      String szEdgeFlatFileName,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
   loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
  }
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param saVertexFlatFileName Array of File paths of the vertex data files.
   * @param saEdgeFlatFileName Array of File paths of the edge data files.
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @param dll An instance of {@code DataLoaderListener}
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
  }
  
  
  public void loadData(OraclePropertyGraph opg, 
      String[] saVertexFlatFileName,
      String[] saEdgeFlatFileName,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
  }
  
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param isVertex A vertex data Input stream.
   * @param isEdge An edge data Input stream.
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       InputStream isVertex,
                       InputStream isEdge,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, isVertex, isEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream isVertex,
      InputStream isEdge,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, isVertex, isEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
  }


  /**
   * Loads data into a property graph.
   * @param opg Object of {@code OraclePropertyGraph} specifying the destination property graph.
   * @param iaVertex Array of Input stream objects represent vertex data files.
   * @param iaEdge Array of Input stream objects represent edge data files.
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @param dll An instance of {@code DataLoaderListener}
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       InputStream[] iaVertex,
                       InputStream[] iaEdge,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    // Ghost vertices are not skipped, so the overload without the flag passes false.
    loadData(opg, iaVertex, iaEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, false);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream[] iaVertex,
      InputStream[] iaEdge,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, iaVertex, iaEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
  }

  
  //FOR ALL - limited lines 
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param szVertexFlatFileName A vertex data file.
   * @param szEdgeFlatFileName An edge data file.
   * @param lVertexSrcOffsetlines The number of lines to offset in the vertex data file
   * @param lEdgeSrcOffsetlines The number of lines to offset in the edge data file
   * @param lVertexSrcMaxlines The maximum number of lines to read in the vertex data file
   * @param lEdgeSrcMaxlines The maximum number of lines to read in the edge data file
   * @param iDop The degree of parallelism to use.     
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       String szVertexFlatFileName,
                       String szEdgeFlatFileName,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
        lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       String szVertexFlatFileName,
                       String szEdgeFlatFileName,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       DataLoaderListener dll,
                       boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, szVertexFlatFileName, szEdgeFlatFileName, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
        lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
  }
  
  
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       DataLoaderListener dll,
                       boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    loadData(opg, saVertexFlatFileName, saEdgeFlatFileName, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
        lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
  }
  
  public void loadData(OraclePropertyGraph opg, 
                       InputStream isVertex,
                       InputStream isEdge,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, isVertex, isEdge, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
        lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll);
  }

  
   public void loadData(OraclePropertyGraph opg, 
   InputStream isVertex,
   InputStream isEdge,
   long lVertexSrcOffsetlines,
   long lEdgeSrcOffsetlines,
   long lVertexSrcMaxlines,
   long lEdgeSrcMaxlines,
   int iDop,
   DataLoaderListener dll,
   boolean skipGhostVertices) throws OraclePropertyGraphException
    {
      loadData(opg, isVertex, isEdge, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
      lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
   }

  public void loadData(OraclePropertyGraph opg, 
                       InputStream[] iaVertex,
                       InputStream[] iaEdge,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadData(opg, iaVertex, iaEdge, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
        lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll, false);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream[] iaVertex,
      InputStream[] iaEdge,
      long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines,
      int iDop,
      DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
  {
   loadData(opg, iaVertex, iaEdge, lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
       lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
  }

  //FOR EACH PART - limited lines
  /**
   * Loads data into a property graph of a part of the data file and specifies the number of lines to read 
   * and a starting line to read
   * @param opg Specifies the destination property graph.
   * @param szVertexFlatFileName A vertex data file.
   * @param szEdgeFlatFileName An edge data file.
   * @param lVertexSrcOffsetlines The number of lines to offset in the vertex data file
   * @param lEdgeSrcOffsetlines The number of lines to offset in the edge data file
   * @param lVertexSrcMaxlines The maximum number of lines to read in the vertex data file
   * @param lEdgeSrcMaxlines The maximum number of lines to read in the edge data file
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       String szVertexFlatFileName,
                       String szEdgeFlatFileName,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadDataInternal(opg, szVertexFlatFileName, szEdgeFlatFileName,
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, iPartitions, iOffset, dll, false);
  }

  public void loadData(OraclePropertyGraph opg, 
      String szVertexFlatFileName,
      String szEdgeFlatFileName,
      long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
 {
   loadDataInternal(opg, szVertexFlatFileName, szEdgeFlatFileName,
       lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, 
       iDop, iPartitions, iOffset, dll, skipGhostVertices);
 }
  
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param saVertexFlatFileName Array of File paths of the vertex data files.
   * @param saEdgeFlatFileName Array of File paths of the edge data files.
   * @param lVertexSrcOffsetlines The number of lines to offset in the vertex data file
   * @param lEdgeSrcOffsetlines The number of lines to offset in the edge data file
   * @param lVertexSrcMaxlines The maximum number of lines to read in the vertex data file
   * @param lEdgeSrcMaxlines The maximum number of lines to read in the edge data file
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @param dll An instance of {@code DataLoaderListener}
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       String[] saVertexFlatFileName,
                       String[] saEdgeFlatFileName,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadDataInternal(opg, saVertexFlatFileName, saEdgeFlatFileName,
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, iPartitions, iOffset, dll, false);
  }
  
  
  public void loadData(OraclePropertyGraph opg, 
      String[] saVertexFlatFileName,
      String[] saEdgeFlatFileName,
      long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
 {
   loadDataInternal(opg, saVertexFlatFileName, saEdgeFlatFileName,
       lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, 
       iDop, iPartitions, iOffset, dll, skipGhostVertices);
 }
  
  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param isVertex Input stream of a vertex data file.
   * @param isEdge Input stream of an edge data file.
   * @param lVertexSrcOffsetlines The number of lines to offset in the vertex data file
   * @param lEdgeSrcOffsetlines The number of lines to offset in the edge data file
   * @param lVertexSrcMaxlines The maximum number of lines to read in the vertex data file
   * @param lEdgeSrcMaxlines The maximum number of lines to read in the edge data file
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       InputStream isVertex,
                       InputStream isEdge,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadDataInternal(opg, isVertex, isEdge,
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, iPartitions, iOffset, dll, false);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream isVertex,
      InputStream isEdge,
      long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
 {
   loadDataInternal(opg, isVertex, isEdge,
       lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, 
       iDop, iPartitions, iOffset, dll, skipGhostVertices);
 }

  /**
   * Loads data into a property graph.
   * @param opg Specifies the destination property graph.
   * @param iaVertex Array of Input stream objects represent vertex data files.
   * @param iaEdge Array of Input stream objects represent edge data files.
   * @param lVertexSrcOffsetlines The number of lines to offset in the vertex data file
   * @param lEdgeSrcOffsetlines The number of lines to offset in the edge data file
   * @param lVertexSrcMaxlines The maximum number of lines to read in the vertex data file
   * @param lEdgeSrcMaxlines The maximum number of lines to read in the edge data file
   * @param iDop The degree of parallelism to use.
   * @param iPartitions Total number of partitions.
   * @param iOffset Offset.
   * @param dll An instance of {@code DataLoaderListener}
   * @throws OraclePropertyGraphException
   */
  public void loadData(OraclePropertyGraph opg, 
                       InputStream[] iaVertex,
                       InputStream[] iaEdge,
                       long lVertexSrcOffsetlines,
                       long lEdgeSrcOffsetlines,
                       long lVertexSrcMaxlines,
                       long lEdgeSrcMaxlines,
                       int iDop,
                       int iPartitions, int iOffset, DataLoaderListener dll) throws OraclePropertyGraphException
  {
    loadDataInternal(opg, iaVertex, iaEdge,
        lVertexSrcOffsetlines, lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, iPartitions, iOffset, dll, false);
  }
  
  public void loadData(OraclePropertyGraph opg, 
      InputStream[] iaVertex,
      InputStream[] iaEdge,
      long lVertexSrcOffsetlines,
      long lEdgeSrcOffsetlines,
      long lVertexSrcMaxlines,
      long lEdgeSrcMaxlines,
      int iDop,
      int iPartitions, int iOffset, DataLoaderListener dll,
      boolean skipGhostVertices) throws OraclePropertyGraphException
 {
    loadDataInternal(opg, iaVertex, iaEdge,
                     lVertexSrcOffsetlines, lEdgeSrcOffsetlines, 
                     lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, 
                     iPartitions, iOffset, dll, skipGhostVertices);
 }

  /**
   * Single-source form: both sources are wrapped as arrays and passed on to the array form.
   */
  private void loadDataInternal(OraclePropertyGraph opg, 
                                Object oVertexFlatFile,
                                Object oEdgeFlatFile,
                                long lVertexSrcOffsetlines,
                                long lEdgeSrcOffsetlines,
                                long lVertexSrcMaxlines,
                                long lEdgeSrcMaxlines,
                                int iDop,
                                int iPartitions, int iOffset, DataLoaderListener dll, boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    // Wraps a single source, which is a path string or a stream, into a one-element array so that
    // both forms go through the same array-based path. A null source gives a one-element array
    // that holds null.
    Object[] oaaVertex = Collections.singletonList(oVertexFlatFile).toArray(new Object[1]);
    Object[] oaaEdge = Collections.singletonList(oEdgeFlatFile).toArray(new Object[1]);

    loadDataInternal(opg, oaaVertex, oaaEdge, lVertexSrcOffsetlines, lEdgeSrcOffsetlines,
                     lVertexSrcMaxlines, lEdgeSrcMaxlines, iDop, iPartitions, iOffset, dll, skipGhostVertices);
  }

  /**
   * Collects the per-call settings into an OracleDataLoaderConfig for the load.
   */
  private void loadDataInternal(OraclePropertyGraph opg, 
                               Object[] oaVertexFlatFile,
                               Object[] oaEdgeFlatFile,
                               long lVertexSrcOffsetlines,
                               long lEdgeSrcOffsetlines,
                               long lVertexSrcMaxlines,
                               long lEdgeSrcMaxlines,
                               int iDop,
                               int iPartitions, int iOffset, DataLoaderListener dll, boolean skipGhostVertices) throws OraclePropertyGraphException
  {
    // The settings are copied into a loader config and then used by both the splitters and the
    // loaders.
    OracleDataLoaderConfig config = OracleDataLoaderConfig.getInstance();
    config.setVertexSrcMaxlines(lVertexSrcMaxlines);
    config.setVertexSrcOffsetlines(lVertexSrcOffsetlines);
    config.setEdgeSrcMaxlines(lEdgeSrcMaxlines);
    config.setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
    config.setDOP(iDop);
    // Total partitions and partition offset are passed through unchanged. Overloads without them
    // use 1 and 0.
    config.setTotalPartitions(iPartitions);
    config.setPartitionsOffset(iOffset);
    config.setDataLoaderListener(dll);
    config.setSkipGhostVertices(skipGhostVertices);
    loadDataInternal(opg, oaVertexFlatFile, oaEdgeFlatFile, config);
  }

  Message MSG_ERR_GRAPH_NAME_CANT_BENULL = 
    new Message("ERR_GRAPH_NAME_CANT_BENULL");
  /**
   * Runs the vertex phase and then the edge phase through iDop pipes into iDop worker graphs,
   * releases every worker, and then updates any enabled auto indexes on the caller's graph.
   */
  private void loadDataInternal(OraclePropertyGraph opg,
                                Object[] oaVertexFlatFile, 
                                Object[] oaEdgeFlatFile,
                                OracleDataLoaderConfig config) throws OraclePropertyGraphException
  {
    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: starts");
    
    long lStartTime = System.currentTimeMillis();
    // The vertex and edge sources are validated before any pipe, connection or thread is created.
    OraclePropertyGraphUtils.validateSources(oaVertexFlatFile, "vertex");
    OraclePropertyGraphUtils.validateSources(oaEdgeFlatFile, "edge");
    String szGraphName = opg.getGraphName();
    // The configuration is kept in a field. Concurrent calls on one loader instance therefore
    // overwrite each other's value.
    m_config = opg.getConfiguration();
    
    // This check comes after opg has already been dereferenced. A null opg therefore fails with a
    // NullPointerException, not with this message.
    if (szGraphName == null)
      throw new IllegalArgumentException(MSG_ERR_GRAPH_NAME_CANT_BENULL.toString());
    
    
    OutputStream[] osaVertex = null;
    OutputStream[] osaEdge = null;
    InputStream[] isaVertex = null;
    InputStream[] isaEdge = null;
    OraclePropertyGraph[] opgs = null;
    HConnection[] connections = null;
    
    // iDop sets the number of pipes, worker graphs and connections. A negative value makes the
    // array allocation throw NegativeArraySizeException, and that is wrapped as ERR_HIT_EXCEPTION.
    int iDop = config.getDOP();
    
    try
    {
      osaVertex = new OutputStream[iDop];
      osaEdge = new OutputStream[iDop];
      for (int j = 0; j < iDop; j++) {
        osaVertex[j] = new PipedOutputStream();
        osaEdge[j] = new PipedOutputStream();
      }
      
      isaVertex = new InputStream[iDop];
      isaEdge = new InputStream[iDop];
      for (int j = 0; j < iDop; j++) {
        // Each reader is tied to the writer at the same index, so the splitter's output j is what
        // the loader reads from input j. The pipe buffer is PIPE_SIZE bytes. A writer blocks when
        // the buffer is full, so the splitter and loader threads have to run at the same time or
        // the load stalls.
        isaVertex[j] = new PipedInputStream((PipedOutputStream)osaVertex[j], PIPE_SIZE);
        isaEdge[j] = new PipedInputStream((PipedOutputStream)osaEdge[j], PIPE_SIZE);
      }
      
      // one graph instance with its own connection per degree of parallelism
      connections = new HConnection[iDop];
      opgs = new OraclePropertyGraph[iDop];
      for (int idx = 0; idx < iDop; idx++) {
        // Each worker gets its own copy of the graph's configuration and its own HBase connection.
        // The iDop instances therefore share no connection with each other or with the caller's
        // graph.
        Configuration clonedConf = new Configuration(m_config);
        connections[idx] = HConnectionManager.createConnection(clonedConf);
        opgs[idx] = OraclePropertyGraph.getInstance(clonedConf, connections[idx], szGraphName);
        // The workers take their queue and batch sizes from the caller's graph, so tuning the
        // caller's graph affects the load.
        opgs[idx].setQueueSize(opg.getQueueSize());
        opgs[idx].setBatchSize(opg.getBatchSize());
        // Index refresh is turned off on the worker graphs during the load. Auto indexes are
        // rebuilt once on the caller's graph after every worker has been shut down.
        opgs[idx].setSkipRefreshIndices(true);
      }
      
      OracleFileSplitter vertexSplitter = new OracleFileSplitter(true, oaVertexFlatFile, osaVertex, config);
      
      Thread vertexSplitterThread = new Thread(vertexSplitter);
      
      GraphLoader vertexLoader = new GraphLoader(opgs, isaVertex, true, config);
      
      Thread vertexLoaderThread = new Thread(vertexLoader);
      

      // The exception handlers are installed before splitAndLoad starts the pair of threads.
      OraclePropertyGraphUtils.setExceptionHandlers(vertexSplitterThread, vertexLoaderThread);
      

     
      // Vertices are split and fully loaded before the edge phase begins. Edges loaded afterwards
      // can therefore find their endpoint vertices already stored.
      OraclePropertyGraphUtils.splitAndLoad(vertexSplitterThread, vertexLoaderThread);
      if (vertexSplitter.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(vertexSplitter.getInternalThrowable());
      if (vertexLoader.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(vertexLoader.getInternalThrowable());
      

      // The edge phase uses its own pipes but the same graph instances and connections that the
      // vertex phase used.
      OracleFileSplitter edgeSplitter = new OracleFileSplitter(false, oaEdgeFlatFile, osaEdge, config);
      
      Thread edgeSplitterThread = new Thread(edgeSplitter);
      
      GraphLoader edgeLoader = new GraphLoader(opgs, isaEdge, false, config);
      
      Thread edgeLoaderThread = new Thread(edgeLoader);
      

      OraclePropertyGraphUtils.setExceptionHandlers(edgeSplitterThread, edgeLoaderThread);
      

    
      OraclePropertyGraphUtils.splitAndLoad(edgeSplitterThread, edgeLoaderThread);
      if (edgeSplitter.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(edgeSplitter.getInternalThrowable());
      if (edgeLoader.getInternalThrowable() != null)
        throw new OraclePropertyGraphException(edgeLoader.getInternalThrowable());
    }
    catch (OraclePropertyGraphException ex)
    {
      throw ex;
    } 
    catch (IOException ex)
    {
      Message msg = new Message("ERR_HIT_IO", "loadDataInternal");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    } 
    catch (Exception ex)
    {
      Message msg = new Message("ERR_HIT_EXCEPTION", "loadDataInternal");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    } 
    finally
    {
      long totalTimeRefreshing = 0;
      long totalCallsRefreshing = 0;
      // The cleanup assumes that all six arrays were already allocated. If the failure happened
      // before line 757 assigned opgs, opgs[j] throws a NullPointerException here, and that
      // exception replaces the original one. The same applies to connections and the stream arrays
      // if allocation stopped earlier.
      for (int j = 0; j < iDop; j++)
      {
        // Per-worker refresh counters are logged and summed before the worker is shut down.
        if ((ms_log.isDebugEnabled()) && (opgs[j] != null)) {
          ms_log.debug("loadDataInternal: opg " + j 
            + ", # times refreshing indices " 
            + opgs[j].m_lCountRefreshIndicesCall);
          ms_log.debug("loadDataInternal: opg " + j 
            + ", total time refreshing indices (ms) " 
            + opgs[j].m_lTimeSpentInRefreshIndices);
        }
        if (opgs[j] != null)
        {
          totalCallsRefreshing += opgs[j].m_lCountRefreshIndicesCall;
          totalTimeRefreshing += opgs[j].m_lTimeSpentInRefreshIndices;
        }
        
        // Both ends of every pipe are closed whether the load succeeded or failed, so no splitter
        // or loader thread is left blocked on a pipe.
        OraclePropertyGraphUtils.quietlyClose(osaVertex[j]);
        OraclePropertyGraphUtils.quietlyClose(osaEdge[j]);
        
        OraclePropertyGraphUtils.quietlyClose(isaVertex[j]);
        OraclePropertyGraphUtils.quietlyClose(isaEdge[j]);
        
        // Each worker graph is shut down before its connection is closed, because the graph was
        // created on that connection.
        OraclePropertyGraphUtils.quietlyShutdown(opgs[j]);
        OraclePropertyGraphUtils.quietlyCloseConnection(connections[j]);
      }
      if (ms_log.isDebugEnabled())
      {
        ms_log.debug("loadDataInternal: # times refreshing indices " + totalCallsRefreshing);
        
        ms_log.debug("loadDataInternal: total time refreshing indices (ms) " + totalTimeRefreshing);
      }
    }
    

    long lEndTime = System.currentTimeMillis();
    // Integer division truncates to whole seconds, so a load of 1999 ms is logged as 1 second.
    long lDuration = (lEndTime - lStartTime) / 1000L;
    if (ms_log.isDebugEnabled())
      ms_log.debug("loadDataInternal: done in " + lDuration + " seconds");
    try
    {
      long lUpdateIndexStartTime = System.currentTimeMillis();
      // Index updating runs only after the finally block has shut down every worker graph, and it
      // runs only if the load did not throw. Any failure here is wrapped in the same
      // ERR_HIT_EXCEPTION message, with the index step named.
      if (opg.getOracleIndexManager().isVertexAutoIndexerEnabled())
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("loadDataInternal: Vertex AUTO INDEX enabled, update index");
        updateAutoIndex(opg, opg.getOracleIndexManager().getVertexAutoIndexer());
      }
      long lUpdateIndexEndTime = System.currentTimeMillis();
      long duration = (lUpdateIndexEndTime - lUpdateIndexStartTime) / 1000L;
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("loadDataInternal: updateVertexIndex duration: " + duration + " seconds");
      }
      lUpdateIndexStartTime = System.currentTimeMillis();
      if (opg.getOracleIndexManager().isEdgeAutoIndexerEnabled())
      {
        if (ms_log.isDebugEnabled())
          ms_log.debug("loadDataInternal: EDGE AUTO INDEX enabled, update index");
        updateAutoIndex(opg, opg.getOracleIndexManager().getEdgeAutoIndexer());
      }
      lUpdateIndexEndTime = System.currentTimeMillis();
      duration = (lUpdateIndexEndTime - lUpdateIndexStartTime) / 1000L;
      if (ms_log.isDebugEnabled()) {
        ms_log.debug("loadDataInternal: updateEdgeIndex duration: " + duration + " seconds");
      }
    }
    catch (Exception ex) {
      Message msg = new Message("ERR_HIT_EXCEPTION", "loadDataInternal: updateIndexes");
      throw new OraclePropertyGraphException(msg.toString(), ex);
    }
  }

  /**
   * Rebuilds the given auto index over all elements of the graph.
   */
  private <T extends Element> void updateAutoIndex(OraclePropertyGraph opg, OracleAutoIndex<T> autoIndex)
  {
    long lStartTime = System.currentTimeMillis();
    // Update auto index
    autoIndex.indexElements();
    if( ms_log.isInfoEnabled() ) {
      // The elapsed milliseconds are divided by 1000, so the value is whole seconds even though
      // the message says "ms". For example, 2500 ms is logged as 2.
      ms_log.info("auto index " + autoIndex.getIndexName() + " updated after load in " +
                  (System.currentTimeMillis() - lStartTime)/1000 + " ms.");
    }
  }

}
