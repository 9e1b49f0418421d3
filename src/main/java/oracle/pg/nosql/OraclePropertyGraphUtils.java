package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.kv.FaultException;
import oracle.kv.KVStore;
import oracle.kv.KVStoreConfig;
import oracle.kv.KVStoreFactory;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;

/**
 * Static helpers for an Oracle NoSQL property graph: flat-file export of vertices and edges,
 * dropping a graph and its tables, listing graph names from table names, and closing resources
 * without throwing.
 */
public class OraclePropertyGraphUtils extends OraclePropertyGraphUtilsBase
{

    static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtils.class);

    /**
     * Exports the vertices and edges of an Oracle property graph to 
     * a vertices flat file and an edges flat file, using the default
     * degree of parallelism.
     *
     * @param pg         The Oracle property graph.
     * @param vertexFileName  full path name of the vertices flat file
     * @param edgeFileName  full path name of the edges flat file
     * @param append Append to file if the file exists.
     * @exception IOException
     * @exception FileNotFoundException
     * @exception InterruptedException
     */
    public final static void exportFlatFiles(OraclePropertyGraph pg,
        String vertexFileName, String edgeFileName, boolean append) 
            throws IOException, FileNotFoundException, InterruptedException
    {
        // A dop of 0 falls through to the default of 4 in the per-element exports.
        exportFlatFiles(pg, vertexFileName, edgeFileName, 0, append);
    }
    
    /**
     * Exports the vertices and edges of an Oracle property graph to 
     * a vertices flat file and an edges flat file.
     *
     * @param pg         The Oracle property graph.
     * @param vertexFileName  full path name of the vertices flat file
     * @param edgeFileName  full path name of the edges flat file
     * @param dop Degree of parallelism, values below 1 use the default (4)
     * @param append Append to file if the file exists.
     * @exception IOException
     * @exception FileNotFoundException
     * @exception InterruptedException
     */
    public final static void exportFlatFiles(OraclePropertyGraph pg,
        String vertexFileName, String edgeFileName, int dop, boolean append) 
            throws IOException, FileNotFoundException, InterruptedException
    {
        ms_log.info("exportFlatFiles: start");
        // Each file gets a 16 MB buffer (1024 * 1024 * 16 = 16,777,216 bytes). Both files are
        // opened, and created or truncated unless append is set, before any graph data is read.
        OutputStream m_osVertex = new BufferedOutputStream(new FileOutputStream(
            vertexFileName, append), 1024 * 1024 * 16);  
        OutputStream m_osEdge = new BufferedOutputStream(new FileOutputStream(
            edgeFileName, append), 1024 * 1024 * 16);  
        // closeStreams is true, so the streams opened here are closed by the exports and not by
        // this method.
        exportFlatFiles(pg, m_osVertex, m_osEdge, dop, append, true);
    }
    
    /**
     * Exports the vertices and edges of an Oracle property graph to given output streams
     * and closes the streams afterwards.
     * @param pg   The Oracle property graph.
     * @param osVertex The output stream to which vertices are written.
     * @param osEdge The output stream to which edges are written.
     * @param append Append flag passed on to the export.
     * @param dop Degree of parallelism, values below 1 use the default (4)
     * @exception IOException
     * @exception FileNotFoundException
     * @exception InterruptedException
     */
    public static void exportFlatFiles(OraclePropertyGraph pg,
        OutputStream osVertex, OutputStream osEdge, boolean append, int dop) 
            throws IOException, FileNotFoundException, InterruptedException
    {
        // The parameter order (append, dop) is the reverse of the six-argument overload. This one
        // always closes both streams.
        exportFlatFiles(pg, osVertex, osEdge, dop, append, true);
    }

    /**
     * Exports the vertices and edges of an Oracle property graph to given output streams.
     * @param pg   The Oracle property graph.
     * @param osVertex The output stream to which vertices are written.
     * @param osEdge The output stream to which edges are written.
     * @param dop Degree of parallelism, values below 1 use the default (4)
     * @param append Append flag passed on to the export.
     * @param closeStreams close the streams if true
     * @exception IOException
     * @exception FileNotFoundException
     * @exception InterruptedException
     */
    public static void exportFlatFiles(OraclePropertyGraph pg,
        OutputStream osVertex, OutputStream osEdge, int dop, boolean append, boolean closeStreams)
            throws IOException, FileNotFoundException, InterruptedException
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("exportFlatFiles: start");
        // Vertices are written before edges. If the vertex export throws, the edge export never
        // runs, so osEdge is neither written nor closed.
        exportVertexFlatFile(pg, osVertex, dop, append, closeStreams);
        exportEdgeFlatFile(pg, osEdge, dop, append, closeStreams);
        if (ms_log.isDebugEnabled()) ms_log.debug("exportFlatFiles: end");
    }


    /**
     * Exports the vertices of an Oracle property graph to the given output stream using dop
     * @param pg   The Oracle property graph.
     * @param osVertex The output stream to which vertices are written.
     * @param dop Degree of parallelism, values below 1 use the default (4)
     * @param append Append flag.
     * @param closeStream close the stream if true
     * @exception IOException
     * @exception InterruptedException
     */
    public static void exportVertexFlatFile(OraclePropertyGraph pg,
        OutputStream osVertex, int dop, boolean append, boolean closeStream)
            throws IOException, FileNotFoundException, InterruptedException
    { 
        if (ms_log.isDebugEnabled()) ms_log.debug("exportVertexFlatFile: start");
        // Any dop of 0 or below becomes 4. dop sets how many configs are handed to the partitioned
        // scan.
        if (dop <= 0)
        {
            ms_log.warn("exportVertexFlatFile: dop cannot be smaller than 1,", "use default (4)");
            dop = 4;
        }
        KVStoreConfig[] kvscArray = null;      
        try
        {
            // Pending updates are flushed before the scan so the export can see them.
            pg.flushUpdates();
            if (ms_log.isDebugEnabled()) ms_log.debug("exportVertexFlatFile: get connections array");
            // Every slot holds the same config object. The scan decides the real number of splits,
            // and threadSize follows the returned array, not dop.
            kvscArray = new KVStoreConfig[dop];
            KVStoreConfig kvsc = pg.getKVStoreConfig();
            for (int i = 0; i < dop; i++)
            {
                kvscArray[i] = kvsc;
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("exportVertexFlatFile: get elements using parallel execution");
            Iterable<Vertex>[] vertexIterables = pg.getVerticesPartitioned(kvscArray, true, 0);
            int threadSize = vertexIterables.length;
            if (Parameters.getInstance().showProgress()) ms_log.debug("exportVertexFlatFile: generate threads to retrieve elements " + threadSize);
            Thread[] vertexExporters = null;
            // With zero splits the array stays null, both loops are skipped, and the stream is
            // still flushed and, if requested, closed.
            if (vertexIterables.length > 0)
            {
                vertexExporters = new Thread[vertexIterables.length];
            }
            for (int i = 0; i <  threadSize; i++)  
            {  
                if (i < vertexIterables.length) 
                {
                    if (Parameters.getInstance().showProgress()) ms_log.debug("exportFlatFiles: start exporting vertices at split " + i);
                    // All workers share one stream. This method fixes no order between lines from
                    // different splits.
                    vertexExporters[i] = new Thread (new ExportWorker(vertexIterables[i], 
                        Vertex.class, osVertex));  
                    vertexExporters[i].start();  
                }
            }  
            // Every worker is joined before the flush, so flush and close never race with writes.
            for (int i = 0; i < threadSize; i++) 
            {  
                if (i < vertexIterables.length) 
                {
                    vertexExporters[i].join();
                    if (Parameters.getInstance().showProgress()) ms_log.debug("exportVertexFlatFile: finish exporting vertices at split " + i);
                }
            }
            // The flush happens even when the stream stays open, so a caller-owned stream receives
            // the buffered data.
            osVertex.flush();
            if (closeStream) 
            {
                if (ms_log.isDebugEnabled()) ms_log.debug("exportVertexFlatFile: close stream");
                osVertex.close();  
            }
        } catch (Exception e) {
            ms_log.error("exportVertexFlatFile: operation not completed, exception is ", e); 
            e.printStackTrace();
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            // This only clears the array slots. The shared config itself is left untouched.
            quietlyCloseConnections(kvscArray);
        } 
        if (ms_log.isDebugEnabled()) ms_log.debug("exportVertexFlatFile: end");
    }
    
    /**
     * Exports the edges of an Oracle property graph to the given output stream using dop
     * @param pg   The Oracle property graph.
     * @param osEdge The output stream to which edges are written.
     * @param dop Degree of parallelism, values below 1 use the default (4)
     * @param append Append flag.
     * @param closeStream close the stream if true
     * @exception IOException
     * @exception InterruptedException
     */
    public static void exportEdgeFlatFile(OraclePropertyGraph pg,
        OutputStream osEdge, int dop, boolean append, boolean closeStream)
            throws IOException, FileNotFoundException, InterruptedException
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("exportEdgeFlatFile: start");
        // Same default as the vertex export: a dop of 0 or below becomes 4.
        if (dop <= 0)
        {
            ms_log.warn("exportEdgeFlatFile: dop cannot be smaller than 1,", "use default (4)");
            dop = 4;
        }
        KVStoreConfig[] kvscArray = null;      
        try
        {
            pg.flushUpdates();
            if (ms_log.isDebugEnabled()) ms_log.debug("exportEdgeFlatFile: get connections array");
            kvscArray = new KVStoreConfig[dop];
            KVStoreConfig kvsc = pg.getKVStoreConfig();
            for (int i = 0; i < dop; i++)
            {
                kvscArray[i] = kvsc;
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("exportEdgeFlatFile: get elements using parallel execution");
            // As with vertices, the number of returned splits, not dop, sets the thread count. An
            // empty result starts no threads.
            Iterable<Edge>[] edgeIterables = pg.getEdgesPartitioned(kvscArray, true, 0);
            int threadSize = edgeIterables.length;
            if (Parameters.getInstance().showProgress()) ms_log.debug("exportEdgeFlatFile: generate threads to retrieve elements " + threadSize);
            Thread[] edgeExporters = null;
            if (edgeIterables.length > 0)
            {
                edgeExporters = new Thread[edgeIterables.length];
            }
            for (int i = 0; i <  threadSize; i++)  
            {  
                if (i < edgeIterables.length) 
                {
                    if (Parameters.getInstance().showProgress()) ms_log.debug("exportEdgeFlatFile: start exporting edges at split " + i);
                    // All edge workers write to the single shared osEdge.
                    edgeExporters[i] = new Thread (new ExportWorker(edgeIterables[i], 
                        Edge.class, osEdge));  
                    edgeExporters[i].start();  
                }
            }  
            for (int i = 0; i < threadSize; i++) 
            {  
                if (i < edgeIterables.length) 
                {
                    edgeExporters[i].join();
                    if (Parameters.getInstance().showProgress()) ms_log.debug("exportEdgeFlatFile: finish exporting edges at split " + i);
                }
            }
            // This runs only after every edge worker has been joined.
            osEdge.flush(); 
            if (closeStream) 
            {
                if (ms_log.isDebugEnabled()) ms_log.debug("exportEdgeFlatFile: close streams");
                osEdge.close();  
            }
        } catch (Exception e) {
            ms_log.error("exportEdgeFlatFile: operation not completed, exception is ", e); 
            e.printStackTrace();
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            quietlyCloseConnections(kvscArray); 
        } 
        if (ms_log.isDebugEnabled()) ms_log.debug("exportEdgeFlatFile: end");
    }
    
    /**
     * Drops a property graph stored in an Oracle NoSQL store.
     *
     * @param kvStoreConfig Database configuration of the property graph.
     * 
     * @param szGraphName The name of the graph.
     * @exception IOException
     * @exception Exception
     */
    public static void dropPropertyGraph(KVStoreConfig kvStoreConfig, String szGraphName) 
        throws IOException, Exception
    {
        // Null credentials select the non-secure getInstance.
        dropPropertyGraph(kvStoreConfig, szGraphName, null, null);
    }
    
    /**
     * Drops a property graph stored in an Oracle NoSQL store.
     *
     * @param opg  the opened property graph object
     *
     * @exception IOException
     * @exception Exception
     */
    public static void dropPropertyGraph(OraclePropertyGraph opg) 
        throws IOException, Exception
    {
        // A separate instance is opened from opg's config and name. The opg passed in is not shut
        // down here.
        dropPropertyGraph(opg.getKVStoreConfig(), opg.getGraphName(), null, null);
    }

    /**
     * Drops a secure property graph stored in an Oracle NoSQL store.
     *
     * @param kvStoreConfig Database configuration of the property graph.
     * 
     * @param szGraphName The name of the graph.
     * 
     * @param username Username for secure access.
     * 
     * @param password Password for secure access.
     * @exception IOException
     * @exception Exception
     */
    public static void dropPropertyGraph(KVStoreConfig kvStoreConfig, String szGraphName, 
        String username, String password) throws IOException, Exception
    {
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraph: start");
        OraclePropertyGraph opg = null;
        try
        {   
            // Both credentials must be non-null. If only one is given, the non-secure path is
            // used.
            if (username != null && password != null)
            {
                opg = OraclePropertyGraph.getInstance(kvStoreConfig, szGraphName, username, password);
            }
            else
            {
                opg = OraclePropertyGraph.getInstance(kvStoreConfig, szGraphName);
            }
            if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraph: first clear repository");
            // The repository is cleared before the tables are dropped.
            opg.clearRepository();
            if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraph: then drop the tables");
            dropPropertyGraphTables(opg);
            // On success the reference is cleared, so finally skips shutdown. Shutdown runs only
            // when clearing or dropping threw.
            opg = null;
        }
        finally
        {
            if (opg != null)
            {
                opg.shutdown();
            }
        }
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraph: end");
    }
  
    
    private static void dropPropertyGraphTables(OraclePropertyGraph opg) 
        throws IOException, Exception
    {
        String stmt = null;
        String graphName = opg.getGraphName();
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraphTables: drop vertex table");
        // Table names are the graph name plus a suffix, e.g. graph "social" gives "socialVT_",
        // "socialGE_" and "socialIT_".
        stmt = "drop table " + graphName + "VT_";
        opg.executeStatement(stmt);
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraphTables: drop edge table");
        stmt = "drop table " + graphName + "GE_";
        opg.executeStatement(stmt);
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraphTables: drop index metadata child table");
        // The child table IT_.K is dropped before its parent IT_, because Oracle NoSQL refuses to
        // drop a table that still has child tables.
        stmt = "drop table " + graphName + "IT_" + ".K";
        opg.executeStatement(stmt);
        if (ms_log.isDebugEnabled()) ms_log.debug("dropPropertyGraphTables: drop index metadata table");
        stmt = "drop table " + graphName + "IT_";
        opg.executeStatement(stmt);
    }

    /**
     * Returns each graph name once, derived from table names ending in VT_, GE_ or IT_
     * (case-insensitive). For example, "socialVT_" and "socialGE_" yield just "social". List order
     * follows the map's key order.
     */
    public static List<String> getGraphNames(KVStoreConfig kvsc) 
        throws OraclePropertyGraphException
    {
        List<String> graphNames = new ArrayList<String>();
        KVStore kvstore = null;
        try
        {
            kvstore = KVStoreFactory.getStore(kvsc);
            
            TableAPI api = kvstore.getTableAPI();
            
            Map<String, Table> map = api.getTables();
            
            Iterator<String> iter = map.keySet().iterator();
            
            while (iter.hasNext()) 
            {
                String tableName = iter.next();
                int len = tableName.length();
                // A name needs at least 4 characters, so a bare "VT_" yields no empty graph name.
                if (len >= 4)
                {
                    // graph tables are named <graphName> followed by a three-character suffix
                    String endingStr = tableName.substring(len - 3);
                    if (endingStr.equalsIgnoreCase("VT_") ||
                        endingStr.equalsIgnoreCase("GE_") ||
                        endingStr.equalsIgnoreCase("IT_"))
                    {
                        String graphName = tableName.substring(0, len - 3);
                        // A graph with all three tables is added once.
                        if (!graphNames.contains(graphName))
                        {
                            graphNames.add(graphName);
                        }
                    }
                }
            }
            return graphNames;
        } catch (IllegalArgumentException e) {
            ms_log.debug("getGraphNames: hit IllegalArgumentException", e);
            throw new OraclePropertyGraphException(e);
        } catch (FaultException e) {
            ms_log.debug("getGraphNames: hit FaultException", e);
            throw new OraclePropertyGraphException(e);
        }
        finally
        {
            if (kvstore != null)
            {
                kvstore.close();
            }
        }
    }

    /**
     * Null-safe. Any exception from closing is logged at debug level and swallowed.
     */
    public static void quietlyCloseKVStore(OraclePropertyGraph opg)
    {
        if (opg != null)
        {
            try{
                opg.closeKVStore();
            }
            catch (Exception e)
            {
                ms_log.debug("quietlyCloseKVStore: exception", e);
            }
        }
    }
   
  /**
   * Only nulls the entries, which drops the references. Nothing is closed, and a null array is
   * ignored.
   */
  public static void quietlyCloseConnections(KVStoreConfig[] connections)
    {
        if (connections != null)
        {
            for (int idx = 0; idx < connections.length;  idx++)
            {
                try
                {
                    connections[idx] = null;
                }
                catch (Throwable e) {}
            }
        }
    }
}
