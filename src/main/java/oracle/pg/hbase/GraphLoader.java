package oracle.pg.hbase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;

/**
 * <p>HDFS loader to load graph data in delimited text file to HBase
 * by many threads. Two kinds of loaders are supported
 * <ul>
 * <li>VertexLoader</li>
 * <li>EdgeLoader</li>
 * </ul>
 */
public class GraphLoader implements Runnable, MesgConsts
{
	/**
	 * m_opgs and m_isa need at least DOP entries; loader i gets graph i and stream i.
	 */
	OraclePropertyGraph[] m_opgs; //graph instances, one per loader
	InputStream[] m_isa; //input stream array 
	int m_iDop; 	// degree of parallelism
	boolean m_bVertex;	// boolean of vertex or edge
	OracleDataLoaderConfig m_config = null;
	DataLoaderListener m_dll; //data load listener
	Throwable m_tSave = null;
	boolean m_bSkipGhostVertices = false;
	
	static SimpleLog ms_log = SimpleLog.getLog(GraphLoader.class);	
	
	public Throwable getInternalThrowable()
	{
		return m_tSave;
	}
	
	/**
	 * <p>Constructor. </p>
	 * @param opgs array of OraclePropertyGraph instance
	 * @param isa array of input streams
	 * @param bVertex boolean of Vertex or Edge
	 * @param config OracleDataLoaderConfig description
	 */
	public GraphLoader(OraclePropertyGraph[] opgs, 
			InputStream[] isa,
			boolean bVertex,
			OracleDataLoaderConfig config)
	{
		m_config = config;
		//Start of either a vertex or an edge
		m_opgs = opgs;
		m_isa = isa;
		m_iDop = config.getDOP();
		m_bVertex = bVertex;	
		m_dll = m_config.getDataLoaderListener();
		m_bSkipGhostVertices = m_config.isSkipGhostVerticesOn();
	}

	/**
	 * <p>Override run method of Runnable</p>
	 */
	public void run()
	{    
		if(ms_log.isDebugEnabled())
		{
			ms_log.debug("GraphLoader run: graph loader starts");
		}

		//define vars
	    long lStartTime = System.currentTimeMillis();

	    try
	    {
	    	// Loads only vertices or only edges; the caller chooses through bVertex.
	    	if( m_bVertex )
	    	{
	    		loadVertex();
	    	}
	    	else
	    	{
	    		loadEdge();
	    	}
	    }
	    catch (Exception ex)
	    {				
			// Any failure is wrapped unchecked, so it ends this runnable's thread.
			m_tSave = ex;
			throw new OraclePropertyGraphException(ex);
	    } // catch

		long lEndTime = System.currentTimeMillis();
		long duration = (lEndTime - lStartTime) / 1000;
		
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("GraphLoader run: graph loader duration : "+duration+" seconds");
		}
	}
	
	/**
	 * <p>Spawn VertexLoaders to load vertices to table.</p>
	 * @throws InterruptedException interrupt exception
	 */
	private void loadVertex() throws InterruptedException
	{
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("loadVertex: loading starts");
		}
		
		//long start time
		long lStartTime = System.currentTimeMillis();

		//Buffered readers to be passed into each of the vertexloaders
		//so that when one vertex loader encounters an error
		//all threads have ability to stop
		
		//create a buffered reader for every stream
		BufferedReader[] bra = new BufferedReader[m_iDop];
		// All readers are built before any thread starts, so every loader gets the full array to
		// close on error.
		for( int i=0; i < m_iDop; i++ )
		{
			bra[i] = new BufferedReader(new InputStreamReader( m_isa[i] ));
		}
		
		VertexLoader[] vertexLoaders = new VertexLoader[m_iDop];
		Thread[] vertexLoaderThreads = new Thread[m_iDop];
		// create iDop vertex loaders
		for( int i=0; i < m_iDop; i++ ) {
			vertexLoaders[i] = new VertexLoader(i, m_opgs[i], bra[i], bra, m_config );
			vertexLoaderThreads[i] = new Thread( vertexLoaders[i] );
		}		
		
	    setExceptionHandlers(vertexLoaderThreads);
	    
		// start iDop vertex loaders
		for( int i=0; i < m_iDop; i++ ) {
			vertexLoaderThreads[i].start();
		}
	    
	    // wait for all threads stop
	    for (int i = 0; i < m_iDop; i++) {
	      // Joining all threads before checking flags means a failed loader is reported only after
	      // the rest have stopped.
	      OraclePropertyGraphUtilsBase.joinLoader(vertexLoaderThreads[i]);
	    }

	    
	    //Check to see if vanlia exception is raised during loading
	    Throwable tCause = null;
	    for( int i=0; i < m_iDop; i++ )
	    {
	    	if( vertexLoaders[i].encounterException() )
	    	{
	    		ms_log.debug("loadVertex: found exception in sqlloader thread "+i+", propagate");
	    		tCause = OraclePropertyGraphUtilsBase.loadErrorCause(tCause, vertexLoaders[i].getExceptionEncountered());
	    	}
	    }
	    if (tCause != null)
	    	throw new OraclePropertyGraphException(tCause);
		
		//long end time
		long lEndTime = System.currentTimeMillis();
		
		long duration = (lEndTime - lStartTime) / 1000;
		
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("loadVertex: duration: "+duration+" seconds ");
		}
	}
	
	/**
	 * Any loader dying with an uncaught exception interrupts all the others; threads blocked in
	 * reads may still need their readers closed to stop.
	 */
	public static void setExceptionHandlers(Thread[] threadAr) {
	  for (final Thread procThread : threadAr)
	  {
	    procThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
	    {
	      public void uncaughtException(Thread t, Throwable e)
	      {
	        GraphLoader.ms_log.debug("uncaughtException: caught exception on loader workers, stop worker threads");
	        for (Thread pThread : threadAr)
	        {
	          if ((pThread != null) && (pThread.isAlive())) {
	            pThread.interrupt();
	          }
	        }
	        if ((procThread != null) && (procThread.isAlive()))
	          procThread.interrupt();
	      }
	    });
	  }
	}
	
	
	/**
	 * <p>Spawn EdgeLoaders to load edges to table.</p>
	 * @throws InterruptedException interrupt exception
	 */
	private void loadEdge() throws InterruptedException
	{	
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("loadEdge: loading starts");
		}

		//long start time
		long lStartTime = System.currentTimeMillis();
		
		//Buffered readers to be passed into each of the edgeloaders
		//so that when one edge loader encounters an error
		//all threads have ability to stop
		BufferedReader[] bra = new BufferedReader[m_iDop];
		for( int i=0; i < m_iDop; i++ )
		{
			bra[i] = new BufferedReader(new InputStreamReader( m_isa[i] ));
		}
		
		EdgeLoader[] edgeLoaders = new EdgeLoader[m_iDop];
		Thread[] edgeLoaderThreads = new Thread[m_iDop];
		
		// create iDop edge loaders
		for( int i=0; i < m_iDop; i++ ) {
			edgeLoaders[i] = new EdgeLoader(i, m_opgs[i], bra[i], bra, m_config );
			edgeLoaderThreads[i] = new Thread( edgeLoaders[i] );
		}
	    
	    setExceptionHandlers(edgeLoaderThreads);
	    
		// start iDop edge loaders
		for( int i=0; i < m_iDop; i++ ) {
			edgeLoaderThreads[i].start();
		}

		// wait for all threads stop
	    for (int i = 0; i < m_iDop; i++) {
	      // Same join-then-check order as for vertices, so partial edge loads from other threads
	      // may already be written when an error is reported.
	      OraclePropertyGraphUtilsBase.joinLoader(edgeLoaderThreads[i]);
	    }
	    
	    //Check to see if vanlia exception is raised during loading
	    Throwable tCause = null;
	    for( int i=0; i < m_iDop; i++ )
	    {
	    	if( edgeLoaders[i].encounterException() )
	    	{
	    		ms_log.debug("loadVertex: found exception in sqlloader thread "+i+", propagate");
	    		tCause = OraclePropertyGraphUtilsBase.loadErrorCause(tCause, edgeLoaders[i].getExceptionEncountered());
	    	}
	    }
	    if (tCause != null)
	    	throw new OraclePropertyGraphException(tCause);
		
		//long end time
		long lEndTime = System.currentTimeMillis();
		
		long duration = (lEndTime - lStartTime) / 1000;
		
		if( ms_log.isDebugEnabled() )
		{
			ms_log.debug("loadEdge: duration: "+duration+" seconds ");
		}
	}
	
}
