package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphUtilsBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.Message;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;

/**
 * This is utility class supporting various (maintenance) functions to access
 * the OPG.
 * 
 */
public class OraclePropertyGraphUtils extends OraclePropertyGraphUtilsBase 
{

  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphUtils.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  static boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
  final private static String OPG_SNAPSHOT_PREFIX = null;

  /**
   * Each byte becomes two uppercase hex digits, high nibble first, so the result is twice the
   * input length; for example the bytes 0x1F, 0xA0 give "1FA0". An empty array gives an empty
   * string.
   */
  public static String bytesToHex(byte[] bytes) 
  {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) 
    {
      // Masking with 0xFF turns a negative byte into 0..255, so both table lookups below stay in
      // range; without it, 0xA0 would be -96 and v>>>4 would index far outside the table.
      int v = bytes[j] & 0xFF;
      hexChars[j*2] = hexArray[v>>>4];
      hexChars[j*2+1] = hexArray[v&0x0F];
    }
    return new String(hexChars);
  }  

  /**
   * Exports a property graph to a vertex flat file and an edge flat file.
   * 
   * @param pg
   *          property graph to export
   * @param vertexFileName
   *          the name of the output file to dump the vertices to
   * @param edgeFileName
   *          the name of the output file to dump the edges to
   * @param append
   *          flag to indicate if the file should be open in the append mode. If it
   *          is set to false, any existing file will be overwritten.
   * 
   * @throws NullPointerException
   *           if either vertexFileName or edgeFileName is null
   * @throws FileNotFoundException
   *           If either vertexFileName or edgeFileName exists but is a directory rather
   *           than a regular file, does not exist and cannot be created, or
   *           cannot be opened for any other reason
   * @throws IOException -
   *           If I/O errors occur
   */
  public static final void exportFlatFiles(OraclePropertyGraph pg, String vertexFileName, 
      String edgeFileName, boolean append) 
      throws IOException, FileNotFoundException, InterruptedException 
  {
    exportFlatFiles(pg, vertexFileName, edgeFileName, 0, append);
  }

  /**
   * Exports a property graph to a vertex flat file and an edge flat file.
   * 
   * @param pg
   *          property graph to export
   * @param vertexFileName
   *          the name of the output file to dump the vertices to
   * @param edgeFileName
   *          the name of the output file to dump the edges to
   * @param dop
   *          degree of parallelism; values smaller than 1 use the default (4)
   * @param append
   *          flag to indicate if the file should be open in the append mode. If it
   *          is set to false, existing file will be overwritten.
   * 
   * @throws NullPointerException
   *           if either vertexFileName or edgeFileName is null
   * @throws FileNotFoundException
   *           If either vertexFileName or edgeFileName exists but is a directory rather
   *           than a regular file, does not exist and cannot be created, or
   *           cannot be opened for any other reason
   * @throws IOException -
   *           If I/O errors occur
   */
  public static final void exportFlatFiles(OraclePropertyGraph pg, String vertexFileName,
      String edgeFileName, int dop, boolean append) 
      throws IOException, FileNotFoundException, InterruptedException 
  {
    ms_log.info("exportFlatFiles: start");

    // Both files are opened before any export starts, each behind a 16 MiB buffer. If the edge
    // file cannot be opened, the vertex file has already been created or truncated.
    OutputStream m_osVertex = new BufferedOutputStream(new FileOutputStream(vertexFileName, append), 16777216);
    OutputStream m_osEdge = new BufferedOutputStream(new FileOutputStream(edgeFileName, append), 16777216);

    // The streams opened here are always closed by the export, because closeStreams is passed as
    // true.
    exportFlatFiles(pg, m_osVertex, m_osEdge, dop, append, true);

  }

  /**
   * Exports a property graph to a vertex output stream and an edge output
   * stream. Both streams are closed afterwards.
   * 
   * @param pg
   *          property graph to export
   * @param (OutputStream)
   *          osVertex the output stream to dump the vertices to
   * @param (OutputStream)
   *          osEdge the output stream to dump the edges to
   * 
   * @throws IOException -
   *           If I/O errors occur
   */
  public static void exportFlatFiles(OraclePropertyGraph pg, 
                                     OutputStream osVertex, 
                                     OutputStream osEdge, 
                                     boolean append, 
                                     int dop) 
  throws IOException, FileNotFoundException, InterruptedException {
    exportFlatFiles(pg, 
                    osVertex, 
                    osEdge, 
                    dop, 
                    append,
                    true);
  }

  /**
   * Exports a property graph to a vertex output stream and an edge output
   * stream.
   * 
   * @param pg
   *          property graph to export
   * @param (OutputStream)
   *          osVertex the output stream to dump the vertices to
   * @param (OutputStream)
   *          osEdge the output stream to dump the edges to
   * @param closeStreams
   *          whether the streams are closed after the export
   * 
   * @throws IOException -
   *           If I/O errors occur
   */  

  public static void exportFlatFiles(OraclePropertyGraph pg, 
                                     OutputStream osVertex, 
                                     OutputStream osEdge, 
                                     int dop, 
                                     boolean append,
                                     boolean closeStreams) 
  throws IOException, FileNotFoundException, InterruptedException {
    if(ms_log.isDebugEnabled()) {
      ms_log.debug("exportFlatFiles: start");
    }

    // Vertices are fully exported, flushed and, if requested, closed before the edge export
    // begins. A failure in the vertex export throws, so no edges are written.
    exportVertexFlatFile(pg, osVertex, dop, append, closeStreams);
    exportEdgeFlatFile(pg, osEdge, dop, append, closeStreams);

    if(ms_log.isDebugEnabled()) {
      ms_log.debug("exportFlatFiles: end");
    }
  }

  /**
   * Export the vertices of a graph to an output stream.
   */
  public static void exportVertexFlatFile(OraclePropertyGraph pg,
                                          OutputStream osVertex,  
                                          int dop, 
                                          boolean append,
                                          boolean closeStream) 
      throws IOException, FileNotFoundException, InterruptedException 
          {

    HConnection[] connections = null;
    if ( dop <= 0 ) 
    {
      ms_log.warn("exportVertexFlatFile: dop cannot be smaller than 1,", " use default (4)");
      dop = 4;
    }

    try 
    {
      // Pending updates and HBase commits are pushed first so the partitioned scans see the
      // graph's latest writes.
      pg.flushUpdates();
      pg.flushHbaseCommits();

      ms_log.debug("exportVertexFlatFile: get connections array");
      // Each connection gets its own copy of the graph configuration, so changes made through one
      // connection's configuration do not reach the graph or the other connections.
      connections = new HConnection[dop];
      for ( int idx=0; idx<dop; idx++ ) {
          // Use a clone of the configuration of the graph
          Configuration confClone = new Configuration(pg.getConfiguration());
          connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if ( ms_bDebug) ms_log.debug("exportVertexFlatFile: get elements using parallel ", 
          "execution");
      Iterable<Vertex>[] itVerticesArray = null;

      int partitionNumVertices = pg.getVertexTableSplits();
      if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: number of partitions " +
          "vertex table " + partitionNumVertices);
      int partitionNum = partitionNumVertices;
      boolean bCompletedVertices = false;
      // This is the number of batches of dop splits. For example, 10 splits with dop 4 give
      // ceil(10/4.0) = 3 batches, starting at splits 0, 4 and 8.
      int invokeNum = (int)Math.ceil(partitionNum / (double) dop);
      if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: number of invocations " + invokeNum);
      for ( int i=0; i<invokeNum; i++ ) 
      {
        if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: invocation " + i);

        int startSplitID = i * dop;

        //
        // Export vertices
        //
        if ( !bCompletedVertices ) 
        {
          if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: get another bucket of " +
            "vertices from start split " + startSplitID);
          // This is the last, partial batch. With 10 splits and dop 4, the batch that starts at 8
          // uses only 10 - 8 = 2 connections, the first two in the array. When the split count is
          // an exact multiple of dop, this branch is never taken.
          if ( startSplitID + dop > partitionNumVertices ) 
          {
            int numConns = partitionNum - startSplitID;
            if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: reduce number of " + 
                "connections to " + numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for ( int j=0; j<numConns; j++ ) 
              cInvokeArray[j] = connections[j];
            itVerticesArray = pg.getVerticesPartitioned(cInvokeArray, true, startSplitID);
            bCompletedVertices = true;
          }
          else 
          {
            if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: get iterables for " + 
            "connections " + connections.length);
            itVerticesArray = pg.getVerticesPartitioned(connections, true, startSplitID);
          }
        } 

        int threadSize = itVerticesArray.length;
        if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: generate threads " + 
            "to retrieve elements "
            + threadSize);
        Thread[] vertexExporters = null;
        // When getVerticesPartitioned returns an empty array, no thread array is created and both
        // loops below do nothing.
        if ( itVerticesArray.length > 0)
          vertexExporters = new Thread[itVerticesArray.length];
        for (int idx = 0; idx < threadSize; idx++) 
        {
          if (idx < itVerticesArray.length) 
          {
            ms_log.info("exportVertexFlatFile: start exporting vertices at split " + idx); 
            vertexExporters[idx] = new Thread( new ExportWorker(itVerticesArray[idx], 
                                                                Vertex.class, 
                                                                osVertex));
            vertexExporters[idx].start();
          }
        }
        // Joining here before the next batch keeps the thread count bounded and ensures every row
        // is written before the flush below.
        for (int idx = 0; idx < threadSize; idx++) 
        {
          if (idx < itVerticesArray.length) 
          {
            vertexExporters[idx].join();
            if ( ms_bShowProgress) ms_log.info("exportVertexFlatFile: finish exporting " + 
                "vertices at split " + idx); 
          }
        }

      }      

      // The stream is flushed even when the caller keeps it open, so buffered output reaches the
      // underlying stream before this method returns.
      osVertex.flush();
      if( closeStream ) {
        ms_log.debug("exportVertexFlatFile: close streams");
        osVertex.close();
      }
    } 
    catch (Exception e) 
    {
      ms_log.error("exportVertexFlatFile: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally 
    {
      //Close all connections
      quietlyCloseConnections(connections);     
    }
    ms_log.info("exportVertexFlatFile: end");
  }

  /**
   * Export the edges of a graph to an output stream.
   */
  public static void exportEdgeFlatFile(OraclePropertyGraph pg, 
                                        OutputStream osEdge, 
                                        int dop, 
                                        boolean append,
                                        boolean closeStream) 
    throws IOException, FileNotFoundException, InterruptedException 
  {

    HConnection[] connections = null;
    if ( dop <= 0 ) 
    {
      ms_log.warn("exportEdgeFlatFile: dop cannot be smaller than 1,"
          , "use default (4)");
      dop = 4;
    }

    try 
    {

      pg.flushUpdates();
      pg.flushHbaseCommits();

      ms_log.debug("exportEdgeFlatFile: get connections array");
      connections = new HConnection[dop];
      for ( int idx=0; idx<dop; idx++ ) {
        // Use a clone of the configuration of the graph
        Configuration confClone = new Configuration(pg.getConfiguration());
        connections[idx] = HConnectionManager.createConnection(confClone);
      }

      if ( ms_bDebug) 
        ms_log.debug("exportEdgeFlatFile: get elements using parallel ", "execution");

      Iterable<Edge>[] itEdgesArray = null;
      int partitionNumEdges = pg.getEdgeTableSplits();
      if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: number of partitions " + 
            "edge table " + partitionNumEdges);
      int partitionNum = partitionNumEdges;
      // For example, 5 edge splits with dop 4 give 2 batches. The second batch starts at split 4
      // and uses a single connection.
      int invokeNum = (int)Math.ceil(partitionNum / (double) dop);
      if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: number of invocations " + 
          invokeNum);
      boolean bCompletedEdges = false;
      for ( int i=0; i<invokeNum; i++ ) 
      {
        if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: invocation " + i);

        int startSplitID = i * dop;

        //
        // Export edges
        //
        if ( !bCompletedEdges ) 
        {
          if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: get another bucket of edges " +
            "from start split " + startSplitID);
          // This is the final batch, sized to the splits that are left. Only the first numConns
          // connections are used.
          if ( startSplitID + dop > partitionNumEdges ) 
          {
            int numConns = partitionNum - startSplitID;
            if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: reduce number of connections "
                + "to " + numConns);
            HConnection[] cInvokeArray = new HConnection[numConns];
            for ( int j=0; j<numConns; j++ ) 
              cInvokeArray[j] = connections[j];
            itEdgesArray = pg.getEdgesPartitioned(cInvokeArray, true, startSplitID);
            bCompletedEdges = true;
          }
          else 
          {
            if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: get iterables for " + 
              "connections " + connections.length);
            itEdgesArray = pg.getEdgesPartitioned(connections, true, startSplitID);
          }
        }

        int threadSize = itEdgesArray.length;
        if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: generate threads " + 
            "to retrieve elements " + threadSize);
        Thread[] edgeExporters = null;
        if ( itEdgesArray.length > 0)
          edgeExporters = new Thread[itEdgesArray.length];
        for (int idx = 0; idx < threadSize; idx++) 
        {
          if (idx < itEdgesArray.length) 
          {  
            ms_log.info("exportEdgeFlatFile: start exporting edges at split " + idx); 
            edgeExporters[idx] = new Thread( new ExportWorker(itEdgesArray[idx], 
                                                              Edge.class, 
                                                              osEdge));
            edgeExporters[idx].start();
          }
        }
        // All edge workers of this batch must finish before the next batch is fetched or the
        // stream is flushed.
        for (int idx = 0; idx < threadSize; idx++) 
        {
          if (idx < itEdgesArray.length) 
          {
            edgeExporters[idx].join();
            if ( ms_bShowProgress) ms_log.info("exportEdgeFlatFile: finish exporting " + 
                "edges at split " + idx); 
          }
        }    

      }

      osEdge.flush();
      if( closeStream ) {
        ms_log.debug("exportEdgeFlatFile: close streams");
        osEdge.close();
      }
    } 
    catch (Exception e) 
    {
      ms_log.error("exportEdgeFlatFile: operation not completed, exception is ", e);
      throw new OraclePropertyGraphException(e);
    }
    finally 
    {
      //Close all connections
      quietlyCloseConnections(connections);     
    }
    ms_log.info("exportEdgeFlatFile: end");
  }

  /**
   * Drops the specified graph.
   * 
   * @param conf
   *        the HBase configuration with the information to access HBase
   * @param szGraphName
   *        the name of the graph to drop
   * @throws IOException -
   *           If I/O errors occur
   */
  public static void dropPropertyGraph(Configuration conf, 
                                       String szGraphName) throws IOException, Exception 
  {
    ms_log.debug("dropPropertyGraph: start");
    HConnection hconn = null;
    HBaseAdmin admin = null;
    OraclePropertyGraph opg = null;

    try 
    {
      hconn = HConnectionManager.createConnection(conf);
      // Explicitly create a property graph instance
      opg = OraclePropertyGraph.getInstance(conf, hconn, szGraphName);
      // Drop all indices 
      opg.dropAllIndices();

    } 
    finally 
    {
      if ( opg != null)
        opg.shutdown();
      quietlyCloseConnection(hconn);
    }

    try 
    { 
      admin = new HBaseAdmin(conf);

      try 
      {
        // HBase deletes only disabled tables, so each table is disabled first. Each table has its
        // own try block, so one missing table does not stop the others from being dropped.
        admin.disableTable(szGraphName + "VI.");
        admin.deleteTable(szGraphName + "VI.");
        ms_log.debug("dropPropertyGraph: dropped vertex secondary index table ");
      }
      catch ( TableNotFoundException tnf ) 
      { 
        //Do nothing if the table is not found
        ms_log.debug("dropPropertyGraph: table " + szGraphName + "VI. not found ");
      }

      try 
      {
        admin.disableTable(szGraphName + "VT.");
        admin.deleteTable(szGraphName + "VT.");
        ms_log.debug("dropPropertyGraph: dropped vertex table ");
      }
      catch ( TableNotFoundException tnf ) 
      {
        //Do nothing if the table is not found
        ms_log.debug("dropPropertyGraph: table " + szGraphName + "VT. not found ");
      }

      try 
      {
        admin.disableTable(szGraphName + "EI.");
        admin.deleteTable(szGraphName + "EI.");
        ms_log.debug("dropPropertyGraph: dropped edge secondary index table ");
      }
      catch ( TableNotFoundException tnf ) 
      {
        //Do nothing if the table is not found
        ms_log.debug("dropPropertyGraph: table " + szGraphName + "EI. not found ");
      }

      try 
      {
        admin.disableTable(szGraphName + "GE.");
        admin.deleteTable(szGraphName + "GE.");
        ms_log.debug("dropPropertyGraph: dropped edge table ");
      }
      catch ( TableNotFoundException tnf ) 
      {
        //Do nothing if the table is not found
        ms_log.debug("dropPropertyGraph: table " + szGraphName + "GE. not found ");
      }

      try 
      {
        admin.disableTable(szGraphName + "IT.");
        admin.deleteTable(szGraphName + "IT.");
        ms_log.debug("dropPropertyGraph: dropped index table ");
      }
      catch ( TableNotFoundException tnf ) 
      {
        //Do nothing if the table is not found
        ms_log.debug("dropPropertyGraph: table " + szGraphName + "IT. not found ");
      }
    }
    finally 
    {
      if (admin != null ) 
        admin.close(); 
    }
  }

  /**
   * Returns all the property graph names that are persistent
   * 
   * @param conf
   *        the HBase configuration
   * @throws OraclePropertyGraphException -
   *           If I/O errors occur
   */
  public static List<String> getGraphNames( Configuration conf ) 
  {
    HBaseAdmin admin = null;
    List<String> graphNames = new ArrayList<String>();

    ms_log.debug("getGraphNames: start");
    try 
    {
      admin = new HBaseAdmin(conf);
      // Only the vertex tables are listed, so a graph is reported only if its table ending in
      // "VT." exists.
      HTableDescriptor[] tableDescrips = admin.listTables(".*VT\\.");
      // When no table list comes back, the result is an empty list rather than null.
      if ( tableDescrips == null ) 
        return graphNames; 
      else if (ms_bDebug) ms_log.debug("getGraphNames: tableDescrips size " + tableDescrips.length);

      for ( HTableDescriptor htd : tableDescrips ) 
      {
        String szGraphName = htd.getTableName().getNameAsString();
        //The last 3 characters are "VT."
        int len = szGraphName.length();
        // Strips the 3-character "VT." suffix; for example, "socialVT." becomes "social". A name
        // of 3 characters or fewer is kept unchanged.
        if ( len > 3)
          szGraphName = szGraphName.substring(0, len - 3);
        //Avoid adding the same name twice
        if (!graphNames.contains(szGraphName)) {
          if (ms_bDebug) ms_log.debug("getGraphNames: add to list, graph name ", szGraphName);
          graphNames.add(szGraphName);
        }
      }

    } 
    catch ( IOException e ) 
    {
      throw new OraclePropertyGraphException(e);
    }
    finally 
    {
      if (admin != null ) 
        try {
          admin.close();
        } catch (IOException e) {
          throw new OraclePropertyGraphException(e);
        }
    }

    return graphNames;
  }

  /**
   * Moves all five tables of graphName to newGraphName by taking a snapshot, cloning it and
   * deleting the snapshot. The old tables are then deleted. The call fails if newGraphName already
   * exists, whether or not that graph is empty.
   */
  public static void renameGraph( Configuration conf, 
                                  String graphName, 
                                  String newGraphName)
                                      throws IOException, Exception
  {
    ms_log.debug("renameGraph: start");
    HConnection hconn = null;
    HBaseAdmin admin = null;
    OraclePropertyGraph opg = null;

    try 
    {

      hconn = HConnectionManager.createConnection(conf);
      // If the target graph exists, the instance is shut down before either error is thrown, so no
      // graph instance stays open.
      if ( existsGraph( conf, newGraphName )) 
      {
        // Explicitly create a property graph instance
        opg = OraclePropertyGraph.getInstance(conf, hconn, newGraphName);
        if ( !opg.isEmpty() ) 
        {
          opg.shutdown();
          Message msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
          throw new OraclePropertyGraphException(msg.toString());
        }
        opg.shutdown();
        Message msg = new Message("ERR_PG_ALREADY_EXISTS", newGraphName);
        throw new OraclePropertyGraphException(msg.toString());
      }

      admin = new HBaseAdmin(conf); 

      String szVertexTabName = OraclePropertyGraph.getVertexTabName(hconn, graphName);
      String szVertexSnapshot = OPG_SNAPSHOT_PREFIX + szVertexTabName;
      String szNewVertexTabName = OraclePropertyGraph.getVertexTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("renameGraph: rename VT table from " + szVertexTabName, 
        " to " + szNewVertexTabName);
      // The source table stays disabled after the clone. The deleteTable calls at the end depend
      // on this, because HBase deletes only disabled tables.
      admin.disableTable(szVertexTabName);
      admin.snapshot(szVertexSnapshot, szVertexTabName);
      admin.cloneSnapshot(szVertexSnapshot, szNewVertexTabName);
      admin.deleteSnapshot(szVertexSnapshot);

      String szVertexSndIdxTabName = OraclePropertyGraph.getVertexSndIndexTabName(hconn, 
          graphName);
      String szVertexSndIdxSnapshot = OPG_SNAPSHOT_PREFIX + szVertexSndIdxTabName;
      String szNewVertexSndIdxTabName = OraclePropertyGraph.getVertexSndIndexTabName(hconn, 
          newGraphName);
      if (ms_bDebug) ms_log.debug("renameGraph: rename VI table from " + szVertexSndIdxTabName, 
          " to " + szNewVertexSndIdxTabName);
      admin.disableTable(szVertexSndIdxTabName);
      admin.snapshot(szVertexSndIdxSnapshot, szVertexSndIdxTabName);
      admin.cloneSnapshot(szVertexSndIdxSnapshot, szNewVertexSndIdxTabName);
      admin.deleteSnapshot(szVertexSndIdxSnapshot);

      String szEdgeTabName = OraclePropertyGraph.getEdgeTabName(hconn, graphName);
      String szEdgeSnapshot = OPG_SNAPSHOT_PREFIX + szEdgeTabName;
      String szNewEdgeTabName = OraclePropertyGraph.getEdgeTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("renameGraph: rename GE table from " + szEdgeTabName, 
        " to " + szNewEdgeTabName);
      admin.disableTable(szEdgeTabName);
      admin.snapshot(szEdgeSnapshot, szEdgeTabName);
      admin.cloneSnapshot(szEdgeSnapshot, szNewEdgeTabName);
      admin.deleteSnapshot(szEdgeSnapshot);

      String szEdgeSndIdxTabName = OraclePropertyGraph.getEdgeSndIndexTabName(hconn, graphName);
      String szEdgeSndIdxSnapshot = OPG_SNAPSHOT_PREFIX + szEdgeSndIdxTabName;
      String szNewEdgeSndIdxTabName = OraclePropertyGraph.getEdgeSndIndexTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("renameGraph: rename EI table from " + szEdgeSndIdxTabName, 
          " to " + szNewEdgeSndIdxTabName);
      admin.disableTable(szEdgeSndIdxTabName);
      admin.snapshot(szEdgeSndIdxSnapshot, szEdgeSndIdxTabName);
      admin.cloneSnapshot(szEdgeSndIdxSnapshot, szNewEdgeSndIdxTabName);
      admin.deleteSnapshot(szEdgeSndIdxSnapshot);

      String szLuceneTabName = OraclePropertyGraph.getLuceneTabName(hconn, graphName);
      String szLuceneSnapshot = OPG_SNAPSHOT_PREFIX + szLuceneTabName;
      String szNewLuceneTabName = OraclePropertyGraph.getLuceneTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("renameGraph: rename IT table from " + szLuceneTabName, 
        " to " + szNewLuceneTabName);
      admin.disableTable(szLuceneTabName);
      admin.snapshot(szLuceneSnapshot, szLuceneTabName);
      admin.cloneSnapshot(szLuceneSnapshot, szNewLuceneTabName);
      admin.deleteSnapshot(szLuceneSnapshot);

      //Delete existing tables
      if (ms_bDebug) ms_log.debug("renameGraph: delete existing tables");
      // The old tables are deleted only after all five clones have succeeded. If a clone fails
      // before this point, the source tables remain but stay disabled.
      admin.deleteTable(szVertexTabName);
      admin.deleteTable(szVertexSndIdxTabName);
      admin.deleteTable(szEdgeTabName);
      admin.deleteTable(szEdgeSndIdxTabName);
      admin.deleteTable(szLuceneTabName);
    }
    finally 
    {
      quietlyCloseConnection(hconn);
      if ( admin != null )
          admin.close();
    }

  }

  /**
   * Returns true only if both the vertex table and the edge table exist. The index tables are not
   * checked.
   */
  public static boolean existsGraph( Configuration conf, String graphName) throws IOException
  {
    HBaseAdmin admin = null;
    HConnection hconn = null;

    try 
    {
      admin = new HBaseAdmin(conf);

      String szVertexTabName = OraclePropertyGraph.getVertexTabName(hconn, graphName);
      String szEdgeTabName = OraclePropertyGraph.getEdgeTabName(hconn, graphName);

      if ( admin.tableExists(szVertexTabName) && admin.tableExists(szEdgeTabName) ) 
      {
          ms_log.debug("existsGraph: tables do exists, return true");
          return true;
      }
      else 
      {
          ms_log.debug("existsGraph: tables do not exists, return false");
          return false;
      }

    }
    finally 
    {
      quietlyCloseConnection(hconn);
      if ( admin != null )
        admin.close();
    }

  }

  /**
   * Copies all five tables of graphName to newGraphName through snapshots. An existing empty
   * target graph is dropped first; an existing non-empty target graph is an error. Unlike
   * renameGraph, each source table is enabled again after its snapshot is cloned.
   */
  public static void copyGraph( Configuration conf, 
                                String graphName, 
                                String newGraphName)
                                    throws IOException, Exception
  {
    ms_log.debug("copyGraph: start");
    HConnection hconn = null;
    HBaseAdmin admin = null;
    OraclePropertyGraph opg = null;

    try 
    {

      hconn = HConnectionManager.createConnection(conf);
      if ( existsGraph( conf, newGraphName )) 
      {
        // Explicitly create a property graph instance
        opg = OraclePropertyGraph.getInstance(conf, hconn, newGraphName);
        if ( !opg.isEmpty() ) 
        {
          opg.shutdown();
          Message msg = new Message("ERR_PG_NOT_EMPTY", newGraphName);
          throw new OraclePropertyGraphException(msg.toString());
        }
        opg.shutdown();
        // drop the tables if they exist and are empty
        dropPropertyGraph(conf, newGraphName);
      }

      admin = new HBaseAdmin(conf); 

      String szVertexTabName = OraclePropertyGraph.getVertexTabName(hconn, graphName);
      String szVertexSnapshot = OPG_SNAPSHOT_PREFIX + szVertexTabName;
      String szNewVertexTabName = OraclePropertyGraph.getVertexTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("copyGraph: copy VT table from " + szVertexTabName, 
        " to " + szNewVertexTabName);
      // The table is disabled during the snapshot and enabled again right after. If a step in
      // between throws, the source table stays disabled.
      admin.disableTable(szVertexTabName);
      admin.snapshot(szVertexSnapshot, szVertexTabName);
      admin.cloneSnapshot(szVertexSnapshot, szNewVertexTabName);
      admin.deleteSnapshot(szVertexSnapshot);

      //Restore status: enabled
      admin.enableTable(szVertexTabName);

      String szVertexSndIdxTabName = OraclePropertyGraph.getVertexSndIndexTabName(hconn, 
          graphName);
      String szVertexSndIdxSnapshot = OPG_SNAPSHOT_PREFIX + szVertexSndIdxTabName;
      String szNewVertexSndIdxTabName = OraclePropertyGraph.getVertexSndIndexTabName(hconn, 
          newGraphName);
      if (ms_bDebug) ms_log.debug("copyGraph: copy VI table from " + szVertexSndIdxTabName, 
          " to " + szNewVertexSndIdxTabName);
      admin.disableTable(szVertexSndIdxTabName);
      admin.snapshot(szVertexSndIdxSnapshot, szVertexSndIdxTabName);
      admin.cloneSnapshot(szVertexSndIdxSnapshot, szNewVertexSndIdxTabName);
      admin.deleteSnapshot(szVertexSndIdxSnapshot);
      
      //Restore status: enabled
      admin.enableTable(szVertexSndIdxTabName);

      String szEdgeTabName = OraclePropertyGraph.getEdgeTabName(hconn, graphName);
      String szEdgeSnapshot = OPG_SNAPSHOT_PREFIX + szEdgeTabName;
      String szNewEdgeTabName = OraclePropertyGraph.getEdgeTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("copyGraph: copy GE table from " + szEdgeTabName, 
        " to " + szNewEdgeTabName);
      admin.disableTable(szEdgeTabName);
      admin.snapshot(szEdgeSnapshot, szEdgeTabName);
      admin.cloneSnapshot(szEdgeSnapshot, szNewEdgeTabName);
      admin.deleteSnapshot(szEdgeSnapshot);

      //Restore status: enabled
      admin.enableTable(szEdgeTabName);

      String szEdgeSndIdxTabName = OraclePropertyGraph.getEdgeSndIndexTabName(hconn, graphName);
      String szEdgeSndIdxSnapshot = OPG_SNAPSHOT_PREFIX + szEdgeSndIdxTabName;
      String szNewEdgeSndIdxTabName = OraclePropertyGraph.getEdgeSndIndexTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("copyGraph: copy EI table from " + szEdgeSndIdxTabName, 
          " to " + szNewEdgeSndIdxTabName);
      admin.disableTable(szEdgeSndIdxTabName);
      admin.snapshot(szEdgeSndIdxSnapshot, szEdgeSndIdxTabName);
      admin.cloneSnapshot(szEdgeSndIdxSnapshot, szNewEdgeSndIdxTabName);
      admin.deleteSnapshot(szEdgeSndIdxSnapshot);

      //Restore status: enabled
      admin.enableTable(szEdgeSndIdxTabName);

      String szLuceneTabName = OraclePropertyGraph.getLuceneTabName(hconn, graphName);
      String szLuceneSnapshot = OPG_SNAPSHOT_PREFIX + szLuceneTabName;
      String szNewLuceneTabName = OraclePropertyGraph.getLuceneTabName(hconn, newGraphName);
      if (ms_bDebug) ms_log.debug("copyGraph: copy IT table from " + szLuceneTabName, 
        " to " + szNewLuceneTabName);
      admin.disableTable(szLuceneTabName);
      admin.snapshot(szLuceneSnapshot, szLuceneTabName);
      admin.cloneSnapshot(szLuceneSnapshot, szNewLuceneTabName);
      admin.deleteSnapshot(szLuceneSnapshot);

      //Restore status: enabled
      admin.enableTable(szLuceneTabName);
    }
    finally 
    {
      quietlyCloseConnection(hconn);
      if ( admin != null )
          admin.close();
    }

  }

  /**
   * Prints the content of a byte array. Only use this
   * method for tests and make sure to turn off for large data volumes.
   * 
   * @param marker
   *        A string to mark the content of a byte arrays in a log.
   */ 
  public static void printByteArray( String marker, byte[] ba, PrintStream ps ) 
  {
    // A null array and an empty array each print a one-line marker and return, so both cases show
    // up in the output.
    if (ba == null) 
    {
      ps.print(marker + " byte array is null");
      ps.print("\n");
      return;
    }
    else if (ba.length == 0) {
      ps.print(marker + " byte array is empty");
      ps.print("\n");
      return;
    }

    ps.print(marker);
    for (int idx=0; idx<ba.length;idx++) 
    {
      // Bytes are printed as signed decimals from -128 to 127, not as hex.
      ps.print(" " + ba[idx]);
    } 
    ps.print("\n");
  }

  public static String byteArrayToStr(String marker, byte[] ba ) 
  {
    StringBuilder sb = new StringBuilder();
    if (ba == null) 
    {
      sb.append(marker).append(" byte array is null");
      return sb.toString();
    }
    else if (ba.length == 0) {
      sb.append(marker + " byte array is empty");
      return sb.toString();
    }

    sb.append(marker).append(" start with byte at position : ");
    for (int idx=0; idx<ba.length;idx++) 
    {
      sb.append(ba[idx]).append(" "); 
    } 
    return sb.toString();
  }  

  /**
   * Builds a row key from a non-negative BigInteger. The sign byte is removed, and keys shorter
   * than 15 bytes are padded to 16 bytes.
   */
  public static byte[] bigIntegerToByteArray(BigInteger key) 
  {
    ms_log.debug("bigIntegerToByteArray: get byte array from big integer");
    //Use BigInteger for positive and negative
    byte[] b = key.toByteArray();
    // toByteArray adds a leading 0x00 when the top bit of the value is set. For example, 2^127
    // gives 17 bytes, and dropping the 0x00 here leaves 16.
    if ( b[0] == 0 ) 
    {
      ms_log.debug("bigIntegerToByteArray: remove sign from byte array");
      byte[] b1 = new byte[b.length-1];
      System.arraycopy(b, 1, b1, 0, b1.length);
      b = b1;
    }
    //The length of the byte array must be 16 or at least
    //as long as a key from a region.
    if ( b.length == 15 ) 
    {
      ms_log.debug("bigIntegerToByteArray: length equals to 15, shift byte array");
      int diff = 16 - b.length;
      byte[] b1 = new byte[b.length+1];
      System.arraycopy(b, 0, b1, diff, b.length);
      b = b1;
    }

    //If less than 15, pad with trailing zeroes up to 16 bytes
    if ( b.length < 15 ) 
    {
      ms_log.debug("bigIntegerToByteArray: length less than 15, shift byte array");
      int diff = 16 - b.length;
      byte[] b1 = new byte[b.length+diff];
      System.arraycopy(b, 0, b1, 0, b.length);
      b = b1;
    }

    return b;
  }

  /**
   * Returns numRegions + 1 keys: the start key, numRegions - 1 evenly spaced inner keys and the
   * end key. The keys are hex strings, and null or empty strings mean all-zero and all-F.
   * numRegions must be at least 1; 0 makes the divide below throw ArithmeticException.
   */
  public static byte[][] getHexSplitsWithEndpoints(String startKey, 
      String endKey, 
      int numRegions) 
          {
    if ( ms_bDebug) ms_log.debug("getHexSplitsWithEndpoints: started with numRegions ", numRegions);
    // The array holds numRegions - 1 inner splits plus 2 endpoints. For example, numRegions 4
    // gives 5 entries.
    byte[][] splits = new byte[numRegions-1+2][];
    BigInteger lowestKey = null;
    BigInteger highestKey = null;
    //Default start key is 0
    if ( startKey == null || startKey.length() ==0 ) 
    {
      ms_log.debug("getHexSplitsWithEndpoints: start key is null or empty"); 
      lowestKey = new BigInteger("00000000000000000000000000000000", 16);
      ms_log.debug("getHexSplitsWithEndpoints: set split 0 to 0000000000000000");
      splits[0] = new byte[16];
      for(int idx=0; idx<splits[0].length;idx++) 
        splits[0][idx] = 0;
    } 
    else 
    {
      lowestKey = new BigInteger(startKey, 16);
      splits[0] = OraclePropertyGraphUtils.bigIntegerToByteArray(lowestKey);
    } 

    //Default end key is FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF
    if ( endKey == null || endKey.length() ==0 ) 
    {
      ms_log.debug("getHexSplitsWithEndpoints: end key is null or empty");
      highestKey= new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF", 16);
      ms_log.debug("getHexSplitsWithEndpoints: set split 0 to FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
      splits[splits.length-1]  = 
              OraclePropertyGraphUtils.bigIntegerToByteArray(highestKey);
    } 
    else 
    {
      highestKey = new BigInteger(endKey, 16); 
      splits[splits.length-1] = 
          OraclePropertyGraphUtils.bigIntegerToByteArray(highestKey);
    }

    //Difference between lowest key and highest key
    //to compute the range of the expanded key.
    BigInteger range = highestKey.subtract(lowestKey);
    //Compute the increment that is used to distribute the keys uniformly
    //across the regions.
    BigInteger regionIncrement = range.divide(BigInteger.valueOf(numRegions));
    //The first inner split lies one increment above the lowest key.
    lowestKey = lowestKey.add(regionIncrement);  

    if ( ms_bDebug) 
      ms_log.debug("getHexSplitsWithEndpoints: ", byteArrayToStr("split 0: ", splits[0]));
    for(int i=0; i < numRegions-1; i++) 
    {
      BigInteger key = lowestKey.add(regionIncrement.multiply(BigInteger.valueOf(i)));
      byte[] b = OraclePropertyGraphUtils.bigIntegerToByteArray(key);

      // Inner splits fill positions 1 through numRegions - 1, between the two endpoints.
      splits[i+1] = b;
      if ( ms_bDebug)  
        ms_log.debug("getHexSplitsWithEndpoints: ", byteArrayToStr("split " + i + ": ", splits[i+1]));
    }
    if ( ms_bDebug) 
      ms_log.debug("getHexSplitsWithEndpoints: ",
        byteArrayToStr("split " + (splits.length-1) + ": ", splits[splits.length-1]));
    return splits;
  } 

  /**
   * Checks whether a region of bytes (sub array) in two byte arrays have the
   * same content
   * 
   * @param (byte array) ba1 the first byte array 
   * @param (byte array) ba2 the second byte array
   * @param (int) iStart the position in ba1 and ba2 to start checking for equality
   * @param (int) iLen the length of the sub array in ba1 and ba2 to check for equality
   * 
   * @throws IllegalArgumentException
   *           if either ba1 or ba2 are not long enough, i.e., iStart + iLen is
   *           longer than the length of the byte arrays
   *           
   * @return boolean true if ba1 and ba2 are the same in the region starting at iStart
   *         and iLen long, otherwise false.
   */ 
  public static boolean sameSubArray(byte[] ba1, byte[] ba2, int iStart, int iLen) 
  {
    //If either of them is null
    if (ba1 == null || ba2 == null )
      return false;

    //Make sure both arrays are not shorter than iStart+iLen
    if ( ba1.length < iStart+iLen || ba2.length < iStart+iLen)
      throw new IllegalArgumentException("sameSubArray: either ba1 or ba2 is not long enough");

    boolean bSame = true;
    // Only the iLen bytes starting at iStart are compared. With iLen 0, the result is true.
    for (int idx=0; idx<iLen;idx++)
    {
      if ( ba1[idx+iStart] != ba2[idx+iStart])
      {
        bSame = false;
        break;
      }
    }

    return bSame;

  }

  /**
   * Close errors are swallowed so a cleanup in a finally block does not hide the original
   * exception. A null connection is skipped.
   */
  public static void quietlyCloseConnection(HConnection connection) {
    if ( connection != null ) {
      try {
        connection.close();
      } catch (IOException e) {
        //Quietly ignore the exception
      }
    }
  }

  /**
   * Tolerates a null array and null entries, which happens when connection creation failed partway
   * through.
   */
  public static void quietlyCloseConnections(HConnection[] connections) {
    if ( connections != null ) {
      for(int idx=0;idx<connections.length;idx++) {
        quietlyCloseConnection(connections[idx]);
      }
    }
  }
  
}
