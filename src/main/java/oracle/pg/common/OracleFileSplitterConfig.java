package oracle.pg.common;

/**
 * Holds the split settings. Getters replace invalid values with defaults on first read and log at
 * error level only when debug is on.
 */
public class OracleFileSplitterConfig
{
  static SimpleLog ms_log =
    SimpleLog.getLog(OracleFileSplitterConfig.class);
  //offset and maxlines for src edge/vertex data
  private long m_lEdgeSrcMaxlines = -1L;
  private long m_lVertexSrcMaxlines = -1L;
  private long m_lVertexSrcOffsetlines = -1L;
  private long m_lEdgeSrcOffsetlines = -1L;
  private long m_lVertexIDOffset = 0L;
  private long m_lEdgeIDOffset   = 0L;
  private int m_iDop = -1;
  private int m_iPartitions = -1;
  private int m_iOffset = -1;
  private DataLoaderListener m_dll = null;  

  /**
   * The constructor for configurations for data loading
   * @param lVertexSrcOffsetlines offset of vertex data to start load from
   * @param lEdgeSrcOffsetlines offset of edge data to start load from  
   * @param lVertexSrcMaxlines max number of vertex objects to be load
   * @param lEdgeSrcMaxlines max number of edge objects to be load
   * @param lVertexIDOffset ids computed for vertex file should add this offset
   * @param lEdgeIDOffset ids computed for edge file should add this offset
   * @param iDop desired degree of parallelism
   * @param iPartitions total number of partitions to load data into
   * @param iOffset which partition(s) to load data into 
   * @param dll data load listener that will be called on error
   */  
  OracleFileSplitterConfig(long lVertexSrcOffsetlines, 
                                long lEdgeSrcOffsetlines,
                                long lVertexSrcMaxlines,
                                long lEdgeSrcMaxlines,
                                long lVertexIDOffset,
                                long lEdgeIDOffset,
                                int iDop,
                                int iPartitions,
                                int iOffset,
                                DataLoaderListener dll)
  {
  	// The setters do no checks; all validation is deferred to the getters.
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
  }
  public OracleFileSplitterConfig()
  {
	  
  }
  public long getBatchSizeToDebug() {
  	  return m_lBatchSizeToDebug;
    
  }
  /**
   * Non-positive sizes are ignored and the prior value of 10000 is kept.
   */
  public void setBatchSizeToDebug(long size) 
  {
  	if(size <= 0)
  		ms_log.debug("setBatchSizeToDebug: size should be positive, no op.");
    else 
      m_lBatchSizeToDebug = size;
    
  }
  protected long m_lBatchSizeToDebug = 10000;
  //offset and maxlines for src edge/vertex data
  public long getVertexSrcOffsetlines()
  {
  	if(m_lVertexSrcOffsetlines < 0)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: offset of vertex input data source must be larger than or equal to 0; set to default(" + 0 + ")");
      m_lVertexSrcOffsetlines = 0L;
    }
  	return m_lVertexSrcOffsetlines;
  }
  public void setVertexSrcOffsetlines(long lSrcOffsetlines)
  {
  	m_lVertexSrcOffsetlines = lSrcOffsetlines;
  }

  public long getEdgeSrcOffsetlines()
  {
    if(m_lEdgeSrcOffsetlines < 0)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: offset of edge input data source must be larger than or equal to 0; set to default(" + 0 +
                     ")");
      m_lEdgeSrcOffsetlines = 0L;
    }
    return m_lEdgeSrcOffsetlines;
  }
  public void setEdgeSrcOffsetlines(long lSrcOffsetlines)
  {
    m_lEdgeSrcOffsetlines = lSrcOffsetlines;
  }

  /**
   * -1 means no limit; any other negative value is reset to -1.
   */
  public long getVertexSrcMaxlines()
  {
  	if(m_lVertexSrcMaxlines < 0 && m_lVertexSrcMaxlines != -1L)
    {
  	  if(ms_log.isDebugEnabled())
        ms_log.error("loadData: max lines of vertex input data source must be larger than or equal to 0, or equal to -1; set to default(" + -1 + ")");
  	  m_lVertexSrcMaxlines = -1L;
    }
    return m_lVertexSrcMaxlines;
  }
  public void setVertexSrcMaxlines(long lSrcMaxlines)
  {
  	m_lVertexSrcMaxlines = lSrcMaxlines;
  }

  public long getEdgeSrcMaxlines()
  {
    if(m_lEdgeSrcMaxlines < 0 && m_lEdgeSrcMaxlines != -1L)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: max lines of edge input data source must be larger than or equal to 0, or equal to -1; set to default(" + -1 + ")");
      m_lEdgeSrcMaxlines = -1L;
    }
    return m_lEdgeSrcMaxlines;
  }
  public void setEdgeSrcMaxlines(long lSrcMaxlines)
  {
    m_lEdgeSrcMaxlines = lSrcMaxlines;
  }
	
  //offset value for source vertex/edge ids  
  public long getVertexIDOffset(){
  	return m_lVertexIDOffset;
  }
  public void setVertexIDOffset(long lVertexIDOffset) {
  	m_lVertexIDOffset = lVertexIDOffset;
  }

  public long getEdgeIDOffset(){
    return m_lEdgeIDOffset;
  }
  public void setEdgeIDOffset(long lEdgeIDOffset) {
    m_lEdgeIDOffset = lEdgeIDOffset;
  }
	  
  //dop, partitions, offset field
  public int getDOP(){
  	if(m_iDop <= 0)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: Dop must be positive; set to default(" +
                     4 +
                     ")");
      m_iDop = 4;
    }
  	return m_iDop;
  }
  public void setDOP(int iDop){
  	m_iDop= iDop;
  }
  
  public int getTotalPartitions(){
    if(m_iPartitions <= 0)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: number of partitions must be positive; set to default(" +
                     1 +
                     ")");
      m_iPartitions = 1;
    }
  	return m_iPartitions;
  }
  public void setTotalPartitions(int iPartitions){
  	m_iPartitions = iPartitions;
  }
  
  /**
   * Checks against the raw partition field, so call getTotalPartitions first; otherwise an unset
   * partition count of -1 forces the offset to 0.
   */
  public int getPartitionsOffset(){
    if(m_iOffset < 0 || m_iOffset >= m_iPartitions)
    {
      if(ms_log.isDebugEnabled())
        ms_log.error("loadData: offset must be non-negative and less than number of partitions; set to default(" +   0 +
                     ")");
      m_iOffset = 0;
    }
  	return m_iOffset;
  }
  public void setPartitionsOffset(int iOffset){
  	m_iOffset = iOffset;
  }

  //data loader listener, applied to both vertex and edges for now  
  public DataLoaderListener getDataLoaderListener(){
  	return m_dll;
  }
  public void setDataLoaderListener(DataLoaderListener dll){
  	m_dll = dll;
  }
  
  
  //helpers
  public static OracleFileSplitterConfig getInstance(long lVertexSrcOffsetlines, 
                                 long lEdgeSrcOffsetlines,
                                 long lVertexSrcMaxlines,
                                 long lEdgeSrcMaxlines,
                                 long lVertexIDOffset,
                                 long lEdgeIDOffset,
                                 int iDop,
                                 int iPartitions,
                                 int iOffset,
                                 DataLoaderListener dll){
  	return new OracleFileSplitterConfig(lVertexSrcOffsetlines,
                                lEdgeSrcOffsetlines,
                                lVertexSrcMaxlines,
                                lEdgeSrcMaxlines,
                                lVertexIDOffset,
                                lEdgeIDOffset,
                                iDop,
                                iPartitions,
                                iOffset,
                                dll);
  }
  
  public static OracleFileSplitterConfig getInstance(){
  	 return new OracleFileSplitterConfig();
  }
}
