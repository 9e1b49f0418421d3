package oracle.pg.nosql;

import com.tinkerpop.blueprints.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.DataLoaderListener;
import oracle.pg.common.OracleFileSplitter;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;
import oracle.pg.text.OracleAutoIndex;

/**
* Once OraclePropertyGraph is instantiated data can be loaded into
* it. Data loading can utilize multiple threads to parallelize the
* operation.
*
* ----------------------- LOAD FROM INPUTSTREAM -------------------
* When source data to be loaded into graph is in Streams then the loadData()
* methods of this class facilitate the uploading of data to Graph.
* These methods take the following parameters:<br>
* a) OraclePropertyGraph instance<br>
* b) InputStream[] for vertices<br>
* c) InputStream[] for edges<br>
* d) Degree of parallelism (DOP)<br>
*
* ----------------------- LOAD FROM FILE --------------------------
* When source data to be loaded into graph is in a file then the loadData()
* methods of this class facilitate the uploading of data to Graph.
* These methods take the following parameters<br>
* a) OraclePropertyGraph instance<br>
* b) filenames for vertices<br>
* c) filenames for edges<br>
* d) Degree of parallelism (DOP)<br>
*
*/

public class OraclePropertyGraphDataLoader implements MesgConsts
{
    /**
     * Shared by every loader instance, so debug checks in any instance follow one log
     * configuration.
     */
    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphDataLoader.class);
    /**
     * Read once when the class loads, so a later change to the charset setting does not reach this
     * field.
     */
    static String ms_szCS = ParametersBase.getCharset();

    // size in bytes of each pipe between a splitter and a loader
    static int PIPE_SIZE = 2097152;
    
    /**
    * Returns a new data loader instance.
    */
    public static OraclePropertyGraphDataLoader getInstance(){
        
        if(ms_log.isDebugEnabled()){
            ms_log.debug("getInstance: start");
        }        
        
        OraclePropertyGraphDataLoader opgDataLoader = new OraclePropertyGraphDataLoader();
        return opgDataLoader;
    }
    
    
    /**
     * Private so that getInstance is the only way to create a loader.
     */
    private OraclePropertyGraphDataLoader()
    {
    }
    
    /**
     * Batch size used for debug reporting. The default is 10000 and it can be changed with
     * setBatchSizeToDebug.
     */
    protected long getBatchSizeToDebug() 
    {
        return m_lBatchSizeToDebug;
    }
    
    public void setBatchSizeToDebug(long size)
    {
        m_lBatchSizeToDebug = size;
    }

    /**
     * Default debug batch size, used until setBatchSizeToDebug is called.
     */
    protected long m_lBatchSizeToDebug = 10000;
    
    
    /*
    * DOP=x is Degree of Parallelism. Threads used to upload data from the sources
    * provided to the Oracle NoSQL Store connected via the OraclePropertyGraph object.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop) throws OraclePropertyGraphException
    {
        // No listener. Passing null cast to DataLoaderListener picks this overload among the many
        // loadData signatures.
        loadData(opg, szVertexFlatFileName, szEdgeFlatFileName,
                 iDop, (DataLoaderListener) null);
    }
    
    /*
    * DOP=x is Degree of Parallelism. Threads used to upload data from the sources
    * provided to the Oracle NoSQL Store connected via the OraclePropertyGraph object.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop, boolean skipGhostVertices) throws OraclePropertyGraphException
    {
        // Same as the overload above, but the ghost vertex setting is passed on.
        loadData(opg, szVertexFlatFileName, szEdgeFlatFileName,
                 iDop, (DataLoaderListener) null, skipGhostVertices);
    }
    
    
    /*
    * Thread capability is similar to the signature having a pair of streams input.
    * Here the pair of arrays input for vertices and edges.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop) throws OraclePropertyGraphException
    {
        // Array form with no listener. Every element of each array is one source file.
        loadData(opg, saVertexFlatFileName, saEdgeFlatFileName,
                 iDop, (DataLoaderListener) null);
    }
    
    /*
    * Thread capability is similar to the signature having a pair of streams input.
    * Here the pair of arrays input for vertices and edges.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop, boolean skipGhostVertices) throws OraclePropertyGraphException
    {
        // Array form with no listener, keeping the caller's ghost vertex setting.
        loadData(opg, saVertexFlatFileName, saEdgeFlatFileName,
                 iDop, (DataLoaderListener) null, skipGhostVertices);
    }
    
    /*
    * It is the basic simple data loading API.
    * Input is a pair of streams. One for vertices and for edges.
    * No data loader listener is input.
    * The DOP can be 1, which means single thread loading.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop) throws OraclePropertyGraphException
    {
        // Single stream pair with no listener. The cast on null is needed because several
        // overloads end with a reference parameter.
        loadData(opg, isVertex, isEdge, iDop, (DataLoaderListener) null);
    }
    
    /*
    * It is the basic simple data loading API.
    * Input is a pair of streams. One for vertices and for edges.
    * No data loader listener is input.
    * The DOP can be 1, which means single thread loading.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop, boolean skipGhostVertices) throws OraclePropertyGraphException
    {
        // Single stream pair with no listener, keeping the ghost vertex setting.
        loadData(opg, isVertex, isEdge, iDop, (DataLoaderListener) null, skipGhostVertices);
    }
    

    /*
    * Array capability of the variant public loadData(OraclePropertyGraph,Stream,Stream,int)
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop) throws OraclePropertyGraphException
    {
        // Stream arrays with no listener.
        loadData(opg, iaVertex, iaEdge, iDop, (DataLoaderListener) null);
    }
    
    /*
    * Array capability of the variant public loadData(OraclePropertyGraph,Stream,Stream,int)
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop, boolean skipGhostVertices) throws OraclePropertyGraphException
    {
        // Stream arrays with no listener, keeping the ghost vertex setting.
        loadData(opg, iaVertex, iaEdge, iDop, (DataLoaderListener) null, skipGhostVertices);
    }
    
    /*
    * Add a data loader listener.
    * NOTE: this dop is not the same as DOP with NoSQL store.
    * This is the thread DOP on the client.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // No partitioning: 1 partition with partition offset 0, so this process loads all of the
        // data.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName, iDop, 1, 0, dll);
    }
    
    /*
    * Add a data loader listener.
    * NOTE: this dop is not the same as DOP with NoSQL store.
    * This is the thread DOP on the client.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop,
                         DataLoaderListener dll,
                         boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Same defaults of 1 partition and offset 0, with the ghost vertex setting passed through.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName, iDop, 1, 0, dll, skipGhostVertices);
    }
    

    /*
    * Add a data loader listener.
    * Array capability of the variant
    * public loadData(OraclePropertyGraph,Stream,Stream,int,DataLoaderListener)
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // File arrays, loaded by this process alone as 1 partition at offset 0.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName, iDop, 1, 0, dll);
    }
    
    /*
    * Add a data loader listener.
    * Array capability of the variant
    * public loadData(OraclePropertyGraph,Stream,Stream,int,DataLoaderListener)
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop,
                         DataLoaderListener dll,
                         boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {
        // File arrays as 1 partition at offset 0, with the ghost vertex setting passed through.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName, iDop, 1, 0, dll, skipGhostVertices);
    }
    

    /*
    * Add a data loader listener.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Stream pair loaded as 1 partition at offset 0.
        loadData(opg, isVertex,
                 isEdge, iDop, 1, 0, dll);
    }
    
    /*
    * Add a data loader listener.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop,
                         DataLoaderListener dll,
                         boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {
        // Stream pair as 1 partition at offset 0, keeping the ghost vertex setting.
        loadData(opg, isVertex,
                 isEdge, iDop, 1, 0, dll, skipGhostVertices);
    }
    
    

    /*
    * Add a data loader listener.
    * Array capability of the variant
    * public loadData(OraclePropertyGraph,Stream,Stream,int,DataLoaderListener)
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Stream arrays as 1 partition at offset 0.
        loadData(opg, iaVertex, iaEdge,
                 iDop, 1, 0, dll);
    }
    
    /*
    * Add a data loader listener.
    * Array capability of the variant
    * public loadData(OraclePropertyGraph,Stream,Stream,int,DataLoaderListener)
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {
        // Stream arrays as 1 partition at offset 0, keeping the ghost vertex setting.
        loadData(opg, iaVertex, iaEdge,
                 iDop, 1, 0, dll, skipGhostVertices);
    }
    
    /*
    * Add a data loader listener and support partitioning
    * In this signature multiple processes can do partition based loading
    * provided iPartitions is input.
    * This can also throw OraclePropertyGraphException
    *
    * NOTE: this dop is not the same as DOP with NoSQL store.
    * This is the thread DOP on the client.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Default source window: line offset 0 for vertices and edges, and max lines -1 for both,
        // which the config receives as "no line limit" set by this code.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
    }
    
    /*
    * Add a data loader listener and support partitioning
    * In this signature multiple processes can do partition based loading
    * provided iPartitions is input.
    * This can also throw OraclePropertyGraphException
    *
    * NOTE: this dop is not the same as DOP with NoSQL store.
    * This is the thread DOP on the client.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Same default window of offset 0 and max lines -1, passing the ghost vertex setting.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

 

    /*
    * Array capability with multiple processes handling partitioning.
    * Here each process can do partition based loading of the arrays provided.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // File arrays with the default window of offset 0 and max lines -1.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
    }
    
    /*
    * Array capability with multiple processes handling partitioning.
    * Here each process can do partition based loading of the arrays provided.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // File arrays with the default window, passing the ghost vertex setting.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

   


    /*
    * Multi-thread loading promoted for streams.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Stream pair with the default window of offset 0 and max lines -1.
        loadData(opg, isVertex, isEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll);
    }
    
    /*
    * Multi-thread loading promoted for streams.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Stream pair with the default window, passing the ghost vertex setting.
        loadData(opg, isVertex, isEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

   
    /*
    * Multi-thread loading promoted for streams.
    * Arrays can be input and each process can load its partition.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Ghost vertices are not skipped in this overload: false is passed explicitly.
        loadData(opg, iaVertex, iaEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, false);
    }
    
    /*
    * Multi-thread loading promoted for streams.
    * Arrays can be input and each process can load its partition.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {
        // Stream arrays with the default window and the caller's ghost vertex setting.
        loadData(opg, iaVertex, iaEdge, 0, 0, -1, -1, iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

   


    /*
    * Multi-thread loading promoted for source files.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // The caller gives the line window. Partitioning falls back to 1 partition at offset 0.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll);
    }
    
    /*
    * Multi-thread loading promoted for source files.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Caller's line window, 1 partition at offset 0, and the ghost vertex setting.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
    }
    
    /*
    * Multi-thread loading promoted for source files.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll, 
                         boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // File arrays with the caller's line window as a single partition.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
    }

   
    /*
    * Multi-thread loading promoted for streams.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Stream pair with the caller's line window as a single partition.
        loadData(opg, isVertex, isEdge, 
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll);
    }
    
    /*
    * Multi-thread loading promoted for streams.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Stream pair with the caller's line window, single partition, and the ghost vertex
        // setting.
        loadData(opg, isVertex, isEdge, 
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
    }


   
    /*
    * Multi-thread loading promoted for streams.
    * Loads the pair of input stream arrays.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Stream arrays with the caller's window. Ghost vertices are not skipped here.
        loadData(opg, iaVertex, iaEdge, 
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll, false);
    }
    
    /*
    * Multi-thread loading promoted for streams.
    * Loads the pair of input stream arrays.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {
        // Stream arrays with the caller's window and ghost vertex setting.
        loadData(opg, iaVertex, iaEdge, 
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines, iDop, 1, 0, dll, skipGhostVertices);
    }

  
    /*
    * Multi-thread loading promoted for source files for vertex and edge flat files.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    * The vertex src, edge src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in 
    * answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // The single file name goes to the Object-based internal loader, which wraps it into a
        // one-element array. Ghost vertices are not skipped.
        loadDataInternal(opg, szVertexFlatFileName,
                         szEdgeFlatFileName,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop,
                         iPartitions, iOffset, dll, false);

    }
    
    /*
    * Multi-thread loading promoted for source files for vertex and edge flat files.
    * Here multiple processes can load data.
    * This can also throw OraclePropertyGraphException
    * The vertex src, edge src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in 
    * answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Same path as above, with the caller's ghost vertex setting.
        loadDataInternal(opg, szVertexFlatFileName,
                         szEdgeFlatFileName,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop,
                         iPartitions, iOffset, dll, skipGhostVertices);

    }

  
    /*
    * Multi-thread loading promoted for source files for vertex and edge flat files.
    * Loads the pair of input file arrays.
    * The vertex src, edge src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // File arrays go to the internal loader as Object[]. Ghost vertices are not skipped.
        loadDataInternal(opg, saVertexFlatFileName,
                         saEdgeFlatFileName,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop,
                         iPartitions, iOffset, dll, false);

    }
    
    /*
    * Multi-thread loading promoted for source files for vertex and edge flat files.
    * Loads the pair of input file arrays.
    * The vertex src, edge src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // A config is built here rather than delegated, so this overload sets every field the
        // internal loader reads. ID offsets are not set and keep the config defaults.
        OracleDataLoaderConfig config = OracleDataLoaderConfig.getInstance();
        config.setVertexSrcMaxlines(lVertexSrcMaxlines);
        config.setVertexSrcOffsetlines(lVertexSrcOffsetlines);
        config.setEdgeSrcMaxlines(lEdgeSrcMaxlines);
        config.setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
        config.setDOP(iDop);
        config.setTotalPartitions(iPartitions);
        config.setPartitionsOffset(iOffset);
        config.setDataLoaderListener(dll);
        // The ghost vertex flag travels only inside the config. The splitter and loaders read it
        // from there.
        config.setSkipGhostVertices(skipGhostVertices);

        // All settings now live in the config, so the three-argument internal loader needs nothing
        // else.
        loadDataInternal(opg, saVertexFlatFileName,
                         saEdgeFlatFileName, config);

    }

    

    /*
    * Multi-thread loading promoted for a pair of input streams.
    * This can also throw OraclePropertyGraphException
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // The single stream pair takes the Object-based path and is wrapped into one-element
        // arrays there.
        loadDataInternal(opg, isVertex, isEdge,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop, iPartitions, iOffset, dll, false);
    }
    
    /*
    * Multi-thread loading promoted for a pair of input streams.
    * This can also throw OraclePropertyGraphException
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Same as above, with the caller's ghost vertex setting.
        loadDataInternal(opg, isVertex, isEdge,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }


   

    /*
    * Multi-thread loading promoted for a pair of input stream arrays.
    * This can also throw OraclePropertyGraphException
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Stream arrays as Object[]. Ghost vertices are not skipped.
        loadDataInternal(opg, iaVertex, iaEdge, 
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop, iPartitions, iOffset, dll, false);
    }
    
    /*
    * Multi-thread loading promoted for a pair of input stream arrays.
    * This can also throw OraclePropertyGraphException
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    * Without partitioning hints srcOffsets and Maxlines can help in answering questions 
    * such as where to start and where to stop !
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll, boolean skipGhostVertices)
                         throws OraclePropertyGraphException
    {

        // Stream arrays as Object[], with the caller's ghost vertex setting.
        loadDataInternal(opg, iaVertex, iaEdge, 
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName,
                         String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Single partition (1, offset 0) with the caller's ID offsets. The ID-offset overloads
        // always pass false for ghost vertex skipping.
        loadData(opg, szVertexFlatFileName,
                 szEdgeFlatFileName,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines,
                 lVertexIDOffset,
                 lEdgeIDOffset, iDop, 1, 0, dll);
    }
    
    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName,
                         String[] saEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // File arrays with ID offsets, as a single partition.
        loadData(opg, saVertexFlatFileName,
                 saEdgeFlatFileName,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines,
                 lVertexIDOffset,
                 lEdgeIDOffset, iDop, 1, 0, dll);
    }

   

    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex,
                         InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Stream pair with ID offsets, as a single partition.
        loadData(opg, isVertex, isEdge,
                 lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines,
                 lVertexIDOffset,
                 lEdgeIDOffset, iDop, 1, 0, dll);
    }
    
    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex,
                         InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {
        // Stream arrays with ID offsets, as a single partition.
        loadData(opg, iaVertex, iaEdge, lVertexSrcOffsetlines,
                 lEdgeSrcOffsetlines,
                 lVertexSrcMaxlines,
                 lEdgeSrcMaxlines,
                 lVertexIDOffset,
                 lEdgeIDOffset, iDop, 1, 0, dll);
    }

   

    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         String szVertexFlatFileName, String szEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Wraps the single file name into an Object[1] so that the array-based internal loader
        // handles it like a one-file array.
        loadDataInternal(opg, Collections.singletonList(szVertexFlatFileName).toArray(new Object[1]),
                         Collections.singletonList(szEdgeFlatFileName).toArray(new Object[1]),
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         lVertexIDOffset, lEdgeIDOffset,
                         iDop,
                         iPartitions, iOffset, dll, false);
    }

    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         String[] saVertexFlatFileName, String[] saEdgeFlatFileName,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // File arrays pass through unchanged. Ghost vertices are not skipped.
        loadDataInternal(opg, saVertexFlatFileName, saEdgeFlatFileName,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         lVertexIDOffset, lEdgeIDOffset,
                         iDop,
                         iPartitions, iOffset, dll, false);
    }
    
    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream isVertex, InputStream isEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Wraps each stream into an Object[1], the same way a single file name is wrapped.
        loadDataInternal(opg, Collections.singletonList(isVertex).toArray(new Object[1]),
                         Collections.singletonList(isEdge).toArray(new Object[1]),
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         lVertexIDOffset, lEdgeIDOffset,
                         iDop,
                         iPartitions, iOffset, dll, false);
    }

    /*
    * Multi-thread loading with vertex and edge ID offsets.
    * This can also throw OraclePropertyGraphException
    * lVertexIDOffset and lEdgeIDOffset are passed on to the loader config.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    public void loadData(OraclePropertyGraph opg,
                         InputStream[] iaVertex, InputStream[] iaEdge,
                         long lVertexSrcOffsetlines,
                         long lEdgeSrcOffsetlines,
                         long lVertexSrcMaxlines,
                         long lEdgeSrcMaxlines,
                         long lVertexIDOffset,
                         long lEdgeIDOffset,
                         int iDop,
                         int iPartitions,
                         int iOffset,
                         DataLoaderListener dll)
                         throws OraclePropertyGraphException
    {

        // Stream arrays pass through unchanged, with ghost vertex skipping off.
        loadDataInternal(opg, iaVertex, iaEdge,
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines,
                         lVertexSrcMaxlines,
                         lEdgeSrcMaxlines,
                         lVertexIDOffset, lEdgeIDOffset,
                         iDop,
                         iPartitions, iOffset, dll, false);
    }

    /*
    * Builds the loader config from the given settings and loads the sources.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    private void loadDataInternal(OraclePropertyGraph opg,
                                  Object[] oaVertexFlatFile, Object[] oaEdgeFlatFile,
                                  long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
                                  long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
                                  int iDop,
                                  int iPartitions,
                                  int iOffset,
                                  DataLoaderListener dll, boolean skipGhostVertices)
                                  throws OraclePropertyGraphException
    {

        // Config without ID offsets. Those keep whatever default the config has.
        OracleDataLoaderConfig config = OracleDataLoaderConfig.getInstance();
        config.setVertexSrcMaxlines(lVertexSrcMaxlines);
        config.setVertexSrcOffsetlines(lVertexSrcOffsetlines);
        config.setEdgeSrcMaxlines(lEdgeSrcMaxlines);
        config.setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
        config.setDOP(iDop);
        config.setTotalPartitions(iPartitions);
        config.setPartitionsOffset(iOffset);
        config.setDataLoaderListener(dll);
        config.setSkipGhostVertices(skipGhostVertices);
        
        // The array-and-config variant does the actual work.
        loadDataInternal(opg, oaVertexFlatFile, oaEdgeFlatFile,
                         config);
    }
    
    /**
     * Message key used when the graph has no name. The check happens before any pipe or thread is
     * created.
     */
    Message MSG_ERR_GRAPH_NAME_CANT_BENULL =
        new Message("ERR_GRAPH_NAME_CANT_BENULL");

    /**
     * Set on every load from the caller's graph and handed to each per-thread graph instance. Two
     * loads running on one loader instance overwrite it.
     */
    private KVStoreConfig m_kvsc;

    /*
    * Wraps a single vertex source and a single edge source into arrays.
    */
    private void loadDataInternal(OraclePropertyGraph opg,
                                  Object oVertexFlatFile, Object oEdgeFlatFile,
                                  long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
                                  long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
                                  int iDop,
                                  int iPartitions,
                                  int iOffset,
                                  DataLoaderListener dll, boolean skipGhostVertices)
                                  throws OraclePropertyGraphException
    {

        // singletonList(...).toArray(new Object[1]) yields a one-element Object[], so a file name
        // and a stream take the same array path.
        loadDataInternal(opg, Collections.singletonList(oVertexFlatFile).toArray(new Object[1]),
                         Collections.singletonList(oEdgeFlatFile).toArray(new Object[1]),
                         lVertexSrcOffsetlines,
                         lEdgeSrcOffsetlines, lVertexSrcMaxlines, lEdgeSrcMaxlines,
                         iDop, iPartitions, iOffset, dll, skipGhostVertices);
    }

    /*
    * Builds the loader config, including the vertex and edge ID offsets,
    * and loads the sources.
    * The src offsets are as usual meant for serial loading
    * And iPartitions and iOffset are the partitioning details.
    */
    private void loadDataInternal(OraclePropertyGraph opg,
                                  Object[] oaVertexFlatFile, Object[] oaEdgeFlatFile,
                                  long lVertexSrcOffsetlines, long lEdgeSrcOffsetlines,
                                  long lVertexSrcMaxlines, long lEdgeSrcMaxlines,
                                  long lVertexIDOffset, long lEdgeIDOffset,
                                  int iDop,
                                  int iPartitions,
                                  int iOffset,
                                  DataLoaderListener dll, boolean skipGhostVertices)
                                  throws OraclePropertyGraphException
    {
        // Same as the config built above, plus the vertex and edge ID offsets.
        OracleDataLoaderConfig config = OracleDataLoaderConfig.getInstance();
        
        /*
        * Settings.
        */
        config.setVertexSrcMaxlines(lVertexSrcMaxlines);
        config.setVertexSrcOffsetlines(lVertexSrcOffsetlines);
        config.setEdgeSrcMaxlines(lEdgeSrcMaxlines);
        config.setEdgeSrcOffsetlines(lEdgeSrcOffsetlines);
        // ID offsets are only set on this path. The other config builders leave them at the
        // default.
        config.setVertexIDOffset(lVertexIDOffset);
        config.setEdgeIDOffset(lEdgeIDOffset);
        config.setDOP(iDop);
        config.setTotalPartitions(iPartitions);
        config.setPartitionsOffset(iOffset);
        config.setDataLoaderListener(dll);
        config.setSkipGhostVertices(skipGhostVertices);

        // The config is now complete, so the sources and config alone are enough for the load.
        loadDataInternal(opg, oaVertexFlatFile, oaEdgeFlatFile,
                         config);
    }

    /*
    * Splits the vertex sources and then the edge sources over iDop pipes,
    * each read by a loader thread with its own graph instance, commits,
    * and finally updates the enabled auto indices.
    */
    private void loadDataInternal(OraclePropertyGraph opg,
                                  Object[] oaVertexFlatFile, Object[] oaEdgeFlatFile,
                                  OracleDataLoaderConfig config) throws OraclePropertyGraphException
    {

        // Orchestrates one load. The vertex pass is set up and run first. The edge pass reuses the
        // same graph instances but gets its own pipes. Every instance commits, then the resources
        // are closed, and only after that are the auto indices refreshed.
        if (ms_log.isDebugEnabled())
        {
            ms_log.debug("loadDataInternal: starts");
        }

        // Wall-clock start time, used only for the debug duration message.
        long lStartTime =
            System.currentTimeMillis();
        
        // Validate source setting
        OraclePropertyGraphUtils.validateSources(oaVertexFlatFile, "vertex");
        // Both source lists are validated before the graph name check, so a bad source is reported
        // even when the name is missing.
        OraclePropertyGraphUtils.validateSources(oaEdgeFlatFile, "edge");
        
        // Each per-thread instance opens the graph by this name. A null name would leave them with
        // no graph to target.
        String szGraphName = opg.getGraphName();
        // Kept in the field so every per-thread instance gets the caller's store config.
        m_kvsc = opg.getKVStoreConfig();
        if (szGraphName == null)
            throw new IllegalArgumentException
            (MSG_ERR_GRAPH_NAME_CANT_BENULL.toString());

        // These are declared outside the try so that finally can close whatever was created.
        OutputStream[] osaVertex = null, osaEdge = null;
        InputStream[] isaVertex = null, isaEdge = null;
        OraclePropertyGraph[] opgs = null;

        // The DOP fixes the number of pipes per pass and the number of graph instances. A negative
        // value makes array creation fail inside the try, and that failure is wrapped as
        // ERR_HIT_EXCEPTION.
        int iDop = config.getDOP();

        try
        {
            // Index i of each array forms one channel. The splitter writes into osaVertex[i], and
            // loader slot i reads the matching isaVertex[i].
            osaVertex = new OutputStream[iDop];
            osaEdge = new OutputStream[iDop];
            
            //make the appropriate Pipe Output streams
            for (int i = 0; i < iDop; i++)
            {
                // Vertex and edge pipes are created separately, so the edge pass starts from
                // fresh, unclosed pipes.
                osaVertex[i] = new PipedOutputStream();
                osaEdge[i] = new PipedOutputStream();
            }
            
            // Create corresponding pipes
            isaVertex = new InputStream[iDop];
            isaEdge = new InputStream[iDop];
            
            // Binding each input to its output at construction connects the pair. Writing to an
            // output that was never connected throws IOException.
            for (int i = 0; i < iDop; i++)
            {
                // The cast is needed because the arrays are typed as OutputStream. These elements
                // are always PipedOutputStream, created just above.
                isaVertex[i] = new PipedInputStream((PipedOutputStream) osaVertex[i], PIPE_SIZE);
                isaEdge[i] = new PipedInputStream((PipedOutputStream) osaEdge[i], PIPE_SIZE);
            }

            // All slots hold the same config reference. Nothing is copied here.
            KVStoreConfig[] kvsc = null;
            
            // One opg instance per thread; number of opg instances is same as the dop.
            opgs = new OraclePropertyGraph[iDop];
            kvsc = new KVStoreConfig[iDop];
            
            for (int i = 0; i < iDop; i++)
            {
                kvsc[i] = m_kvsc;
                // Each loader slot has its own graph instance, opened on the caller's store and
                // credentials, so threads do not share one instance's buffers.
                opgs[i] = OraclePropertyGraph.getInstance(kvsc[i], szGraphName, opg.getLoginCredentials());
                // Matches the caller's queue size so the per-thread instances batch like the
                // original.
                opgs[i].setQueueSize(opg.getQueueSize());
                // Index refresh is turned off during the load. The enabled auto indices are
                // rebuilt once, after all instances are closed.
                opgs[i].setSkipRefreshIndices(true);
            }

            // true marks the vertex pass. The splitter distributes the vertex sources over the
            // iDop vertex pipes according to the config's window and partitions.
            OracleFileSplitter vertexSplitter = new OracleFileSplitter
                                                                  (true, oaVertexFlatFile,
                                                                   osaVertex,
                                                                   config);
            Thread vertexSplitterThread = new Thread(vertexSplitter);
            // The loader gets the full instance array and the matching inputs, so pipe i is paired
            // with opgs[i].
            GraphLoader vertexLoader = new GraphLoader
                                                  (opgs, isaVertex, true, config);
            Thread vertexLoaderThread = new Thread(vertexLoader);
           
            // Handlers are installed before splitAndLoad starts the threads, so a failure in
            // either thread is covered.
            OraclePropertyGraphUtils.setExceptionHandlers
                                                     (vertexSplitterThread, vertexLoaderThread);
            
            
            // The vertex pass is started before the edge objects are even created, so edges are
            // always split after vertex splitting has been set up.
            OraclePropertyGraphUtils.splitAndLoad(vertexSplitterThread, vertexLoaderThread);
            if (vertexSplitter.getInternalThrowable() != null)
              throw new OraclePropertyGraphException(vertexSplitter.getInternalThrowable());
            if (vertexLoader.getInternalThrowable() != null)
              throw new OraclePropertyGraphException(vertexLoader.getInternalThrowable());
            
            // false marks the edge pass. It uses osaEdge, so closing or draining the vertex pipes
            // does not affect it.
            OracleFileSplitter edgeSplitter =
                    new OracleFileSplitter(false, oaEdgeFlatFile,
                                                            osaEdge,
                                                            config);
            Thread edgeSplitterThread = new Thread(edgeSplitter);
            // Reuses the same graph instances as the vertex pass. Vertices and edges loaded
            // through slot i are committed together by opgs[i].
            GraphLoader edgeLoader = new GraphLoader
                                                   (opgs, isaEdge, false, config);
            
            Thread edgeLoaderThread = new Thread(edgeLoader);
            
            // Same handler setup for the edge threads.
            OraclePropertyGraphUtils.setExceptionHandlers(edgeSplitterThread, edgeLoaderThread);
            
            OraclePropertyGraphUtils.splitAndLoad(edgeSplitterThread, edgeLoaderThread);
            if (edgeSplitter.getInternalThrowable() != null)
              throw new OraclePropertyGraphException(edgeSplitter.getInternalThrowable());
            if (edgeLoader.getInternalThrowable() != null)
              throw new OraclePropertyGraphException(edgeLoader.getInternalThrowable());
           
            // Commits each instance only after both passes. An exception in either pass skips
            // every commit.
            for (int i = 0; i < iDop; i++)
            {
                opgs[i].commit();
            }
        }
        catch (oracle.pg.common.OraclePropertyGraphException ex)
        {
            // Rethrown as is, so callers see the original message instead of a generic wrapper.
            throw ex;
        }
        catch (IOException ex)
        {
            // I/O failures, such as pipe creation or connection, are reported under ERR_HIT_IO
            // with the cause attached.
            Message msg = new Message("ERR_HIT_IO", "loadDataInternal");
            throw new OraclePropertyGraphException(msg.toString(),
                                                                ex);
        }
        catch (Exception ex)
        {
            // Any other failure, including negative array sizes and runtime errors from the
            // threads' setup, is wrapped with its cause.
            Message msg = new Message("ERR_HIT_EXCEPTION", "loadDataInternal");
            throw new OraclePropertyGraphException(msg.toString(),
                                                                ex);
        }
        finally
        {
            // These totals are only logged below. Per-instance figures are logged inside the loop.
            long        totalTimeRefreshing = 0;
            long        totalCallsRefreshing = 0;

            // Runs on success and on failure. The loop bound is iDop, the same length used for
            // every array created above.
            for (int i = 0; i < iDop; i++)
            {
                // An instance can be null if opening it failed partway through the setup loop.
                if (ms_log.isDebugEnabled() && opgs[i] != null)
                {
                    ms_log.debug("loadDataInternal: opg " + i + ", # times refreshing indices "
                               + opgs[i].getNumRefreshIndicesCall());
                    ms_log.debug("loadDataInternal: opg " + i + ", total time refreshing indices (ms) "
                                + opgs[i].getTimeSpentOnRefreshIndices());
                }
                
                // quietlyClose is used so that a close failure does not replace the exception
                // already being thrown. Closing the outputs first signals end of data to any
                // reader still waiting.
                OraclePropertyGraphUtils.quietlyClose(osaVertex[i]);
                OraclePropertyGraphUtils.quietlyClose(osaEdge[i]);
                OraclePropertyGraphUtils.quietlyClose(isaVertex[i]);
                OraclePropertyGraphUtils.quietlyClose(isaEdge[i]);
                // Each per-thread instance is shut down. The caller's opg is left open for the
                // index update below.
                OraclePropertyGraphUtils.quietlyShutdown(opgs[i]);
            }

            if (ms_log.isDebugEnabled())
            {
                ms_log.debug("loadDataInternal: # times refreshing indices " + totalCallsRefreshing);
                ms_log.debug("loadDataInternal: total time refreshing indices (ms) " + totalTimeRefreshing);
            }
        }

        // Measured after finally, so the duration includes closing the pipes and shutting down the
        // instances.
        long lEndTime =
            System.currentTimeMillis();
        // Integer seconds, truncated. For example, 1999 ms gives 1 and 999 ms gives 0.
        long lDuration =
            (lEndTime - lStartTime) / 1000;

        if (ms_log.isDebugEnabled())
        {
            ms_log.debug("loadDataInternal: done in " + lDuration + " seconds");
        }
        
        // Indexing runs after the data is committed and the instances are closed. A failure here
        // leaves the data loaded but unindexed.
        try
        {
            // Timing starts even when the vertex auto index is disabled, in which case the logged
            // duration is about 0.
            long    lUpdateIndexStartTime = System.currentTimeMillis();

            // reindex auto indices
            if (opg.getOracleIndexManager().isVertexAutoIndexerEnabled())
            {
                // vertex auto indexer
                if (ms_log.isDebugEnabled())
                {
                    ms_log.debug("loadDataInternal: Vertex AUTO INDEX enabled, update index");
                }
                // Uses the caller's opg, the only instance still open, since the per-thread ones
                // were shut down in finally.
                updateAutoIndex(opg, opg.getOracleIndexManager().getVertexAutoIndexer());
            }
            
            // Integer seconds, truncated, as in the overall duration above.
            long    lUpdateIndexEndTime = System.currentTimeMillis();
            long    duration            = (lUpdateIndexEndTime - lUpdateIndexStartTime) / 1000;

            if (ms_log.isDebugEnabled())
            {
                ms_log.debug("loadDataInternal: updateVertexIndex duration: " + duration + " seconds");
            }

            // The timer is reset so the edge duration does not include the vertex index time.
            lUpdateIndexStartTime = System.currentTimeMillis();

            if (opg.getOracleIndexManager().isEdgeAutoIndexerEnabled())
            {
                // edge auto indexer
                if (ms_log.isDebugEnabled())
                {
                    ms_log.debug("loadDataInternal: EDGE AUTO INDEX enabled, update index");
                }
                // Same as the vertex case, for edges, on the caller's still-open instance.
                updateAutoIndex(opg, opg.getOracleIndexManager().getEdgeAutoIndexer());
            }

            lUpdateIndexEndTime = System.currentTimeMillis();
            duration            = (lUpdateIndexEndTime - lUpdateIndexStartTime) / 1000;

            if (ms_log.isDebugEnabled())
            {
                ms_log.debug("loadDataInternal: updateEdgeIndex duration: " + duration + " seconds");
            }
        }
        catch (Exception ex)
        {
            // Index failures are reported separately from load failures through the
            // "updateIndexes" tag.
            Message msg = new Message("ERR_HIT_EXCEPTION", "loadDataInternal: updateIndexes");
            throw new OraclePropertyGraphException(msg.toString(), ex);
        }
    }

    /*
    * Indexes the elements of the given auto index and logs the time taken.
    */
    private <T extends Element> void updateAutoIndex(OraclePropertyGraph opg, OracleAutoIndex<T> autoIndex)
    {
        // Times one index's rebuild, reported in whole seconds at info level.
        long    lStartTime = System.currentTimeMillis();

        // Runs after the load, because the per-thread instances skipped index refresh while
        // writing.
        autoIndex.indexElements();

        if (ms_log.isInfoEnabled())
        {
            // Truncated to whole seconds, so a rebuild under 1000 ms is logged as 0.
            ms_log.info("auto index " + autoIndex.getIndexName() + " updated after load in " + (System.currentTimeMillis() - lStartTime) / 1000
                       + " seconds.");
        }
    }
}
