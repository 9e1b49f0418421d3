package oracle.pg.common;

/**
 * 
 * Configuration class to specify options for data loading.
 * This class is a base class.
 * 
 */
public class OracleDataLoaderConfigBase extends OracleFileSplitterConfig {
  /**
   * Loader settings added on top of the file-splitting settings inherited from the parent class.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OracleDataLoaderConfigBase.class);

  /**
   * Batch size for updating vertices and edges to the database
   */
  private int  m_iBatchSize;

  /**
   * Flag to specify if we should skip ghost vertices during data load.
   * Ghost vertices are vertices do not have properties and labels and do not
   * have edges associated with them.
   */
  private boolean  m_bSkipGhostVertices = false;

  /**
   * Constructor to create a new OracleDataLoaderConfigBase.
   *
   * @param lVertexSrcOffsetlines Vertex offset lines
   * @param lEdgeSrcOffsetlines Edge offset lines
   * @param lVertexSrcMaxlines Vertex maximum lines
   * @param lEdgeSrcMaxlines Edge maximum lines
   * @param lVertexIDOffset Vertex id offset
   * @param lEdgeIDOffset Edge id offset
   * @param iDop Vertex and edge data loader degree of parallelism
   * @param iPartitions Vertex and edge total number of partitions
   * @param iOffset Vertex and edge offset for partitions
   * @param batchSize Vertex and edge batch size for updating the graph
   * @param dll data loader listener
   */
  OracleDataLoaderConfigBase(long lVertexSrcOffsetlines,
                             long lEdgeSrcOffsetlines,
                             long lVertexSrcMaxlines,
                             long lEdgeSrcMaxlines,
                             long lVertexIDOffset,
                             long lEdgeIDOffset,
                             int iDop,
                             int iPartitions,
                             int iOffset,
                             int batchSize,
                             DataLoaderListener dll) {
    // Setter order has no effect; each setter stores an independent field.
    setVertexSrcOffsetlines(lVertexSrcOffsetlines);
    setEdgeSrcMaxlines(lEdgeSrcMaxlines);
    setVertexSrcMaxlines(lVertexSrcMaxlines);
    setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
    setVertexIDOffset(lVertexIDOffset);
    setEdgeIDOffset(lEdgeIDOffset);
    setDOP(iDop);
    setTotalPartitions(iPartitions);
    setPartitionsOffset(iOffset);
    setDataLoaderListener(dll);
    setBatchSize(batchSize);
  }

  /**
   * Constructor to create a new OracleDataLoaderConfigBase.
   *
   */
  public OracleDataLoaderConfigBase() {
  }

  /**
   * Returns the vertex and edge batch size to use when displaying progress on the console.
   * 
   * @return The batch size
   * @see OracleFileSplitterConfig#getBatchSizeToDebug()
   */
  @Override
  public long getBatchSizeToDebug() {
    // Reads the inherited field directly, so the value is whatever the parent configuration holds.
    return m_lBatchSizeToDebug;
  }

  /**
   * Returns the vertex and edge batch size to use when updating the graph.
   * 
   * @return The batch size
   */
  public int getBatchSize() {
    // A non-positive size is replaced by 1000 on first read and stored, so a setBatchSize(0) shows
    // up as 1000 afterwards. The error is logged only when debug is enabled.
    if (m_iBatchSize <= 0) {
      if (ms_log.isDebugEnabled())
        ms_log.error("loadData: batch size must be positive; set to default(1000)");
      m_iBatchSize = 1000;
    }
    return m_iBatchSize;
  }
  /**
   * Specifies the vertex and edge batch size to use when updating the graph.
   * 
   * @param batchSize The batch size
   */
  public void setBatchSize(int batchSize) {
    // Not validated here; getBatchSize corrects non-positive values when they are read.
    m_iBatchSize = batchSize;
  }

  /**
   * Specifies if we should skip vertices that do not have any edges associated
   * to them and do not have properties and labels. These vertices are sometimes called "ghost" vertices.
   * 
   * @param skip true to skip "ghost" vertices
   */
  public void setSkipGhostVertices(boolean skip) {
      m_bSkipGhostVertices=skip;
  }

  /**
   * Returns true if we should skip "ghost" vertices; otherwise false.
   * 
   * @return true if we should skip "ghost" vertices; otherwise false.
   */
  public boolean isSkipGhostVerticesOn() {
      return m_bSkipGhostVertices;
  }
  /**
   * Returns a new data loader configuration instance.
   * 
   * @param lVertexSrcOffsetlines The vertex input source start line (zero based)
   * @param lEdgeSrcOffsetlines The edge input source start line (zero based)
   * @param lVertexSrcMaxlines The vertex input source max lines to be loaded
   * @param lEdgeSrcMaxlines The edge input source max lines to be loaded
   * @param lVertexIDOffset The offset value by which the vertex id is increased
   * @param lEdgeIDOffset 	The offset value by which the edge id is increased
   * @param iDop The degree of parallelism
   * @param iPartitions The total number of partitions
   * @param iOffset Specifies the starting offset id for partitions
   * @param batchSize Specifies the max number of datum to load to database at one time
   * @param dll data loader listener
   * @return A new data loader configuration instance
   */
  public static OracleDataLoaderConfigBase getInstance(long lVertexSrcOffsetlines, 
                                                       long lEdgeSrcOffsetlines, 
                                                       long lVertexSrcMaxlines, 
                                                       long lEdgeSrcMaxlines,
                                                       long lVertexIDOffset, 
                                                       long lEdgeIDOffset, 
                                                       int  iDop,
                                                       int  iPartitions,
                                                       int  iOffset,
                                                       int  batchSize, 
                                                       DataLoaderListener dll) {
    // Same as the package-private constructor; this is the public way to build a fully specified
    // configuration.
    return new OracleDataLoaderConfigBase(lVertexSrcOffsetlines,
                                          lEdgeSrcOffsetlines,
                                          lVertexSrcMaxlines,
                                          lEdgeSrcMaxlines,
                                          lVertexIDOffset,
                                          lEdgeIDOffset,
                                          iDop,
                                          iPartitions,
                                          iOffset,
                                          batchSize,
                                          dll);
  }
}
