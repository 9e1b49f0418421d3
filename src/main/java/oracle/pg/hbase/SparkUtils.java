/*
 * Adapts raw HBase Result rows to the SparkUtilsBase accessors that Spark code uses to read graph
 * elements. Each accessor first rejects anything that is not a non-null Result, then reads either
 * the row key or cells in the edge column family. Row layout and property decoding come from
 * HBaseCommon. A single private instance is created when the class loads and is shared through
 * getInstance.
 */
package oracle.pg.hbase;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.SparkUtilsBase;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * HBase specific Helper Utilities for Spark
 */
public class SparkUtils implements SparkUtilsBase
{
  static SimpleLog ms_log = SimpleLog.getLog(SparkUtils.class);
  
  private static SparkUtils ms_sparkUtils = new SparkUtils();
  
  private SparkUtils() 
  {
    ms_log.debug("SparkUtils: constructor");
  }
  
  public static SparkUtils getInstance()
  {
    return (ms_sparkUtils);
  }
   
  // return HBase Result object
  @Override
  public Object getGraphElementReprOnDB(Object dbObject)
  {
    // Only validates the argument; the same Result object is returned, not a copy.
    if (dbObject == null || !(dbObject instanceof Result))
      throw new IllegalArgumentException("getGraphElementReprOnDB: input argument dbObject must not be null" +
          " and it must be an instance of Result.");
    return (dbObject);
  }

  @Override
  public Long getElementId(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getElementId: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");    
    Result result = (Result) graphElementReprOnDB;
    // The row key starts with a salt of HBaseCommon.getSaltSize() bytes, so the 8-byte id is read
    // from that offset; with a salt size of 1, bytes 1 to 8 form the id.
    Long lVID = Bytes.toLong(result.getRow(), HBaseCommon.getSaltSize());
    return (lVID);
  }
  
  @Override
  public Object getPropertyValue(Object graphElementReprOnDB, String keyName) throws IOException, ParseException
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getPropertyValue: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");  
    if (keyName == null)
      throw new IllegalArgumentException("getPropertyValue: input keyName must not be null");    
    Result result = (Result) graphElementReprOnDB;
    // An empty Result has no cells, so it is reported the same way as an absent key.
    if (result.isEmpty())
    {
      // we re treating this case as property not found
      ms_log.debug("getPropertyValue: no K/V");
      return (null);
    }
    List<Cell> lkv = result.listCells();
    // SimpleDateFormat is not thread-safe, so a fresh formatter is created on every call and
    // passed along for decoding the value.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    // Returns the value of the first cell whose key matches; later cells with the same key are
    // ignored.
    for (Cell kv: lkv)
    {
      String szKey = HBaseCommon.getPropertyKey(kv);
      if (szKey != null && szKey.equals(keyName))
      {
        return HBaseCommon.getPropertyValue(kv, false, null, sdf);
      }
    }
    return (null);
  }

  @Override
  public Set<String> getPropertyNames(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getPropertyNames: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");
    Result result = (Result) graphElementReprOnDB;
    // An empty Result gives null rather than an empty set, so callers must check for null.
    if (result.isEmpty())
      return (null);
    List<Cell> lkv = result.listCells();
    // A set, so a key that appears in several cells is listed once; cells with no key are skipped.
    Set<String> propertyNames = new HashSet<>();
    for (Cell kv: lkv)
    {
      String szKey = HBaseCommon.getPropertyKey(kv);
      if (szKey != null)
        propertyNames.add(szKey);
    }
    return (propertyNames);
  }
  
  @Override
  public boolean isElementForVertex(Object graphElementReprOnDB)
  {
    // Anything that is a valid Result but not an edge counts as a vertex; invalid input throws the
    // exception from isElementForEdge.
    return (!isElementForEdge(graphElementReprOnDB));
  }
  
  @Override
  public boolean isElementForEdge(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("isElementForEdge: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");    
    Result result = (Result) graphElementReprOnDB;
    // An element is an edge exactly when its in-vertex column is present in the edge family; other
    // columns are not checked.
    return (null != result.getValue(HBaseCommon.ms_baEdgeColFamily, HBaseCommon.EDGE_INVERTEX));
  }
     
  @Override
  public Long getInVertexId(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getInVertexId: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");    
    Result result = (Result) graphElementReprOnDB;
    byte[] bytes = result.getValue(HBaseCommon.ms_baEdgeColFamily, HBaseCommon.EDGE_INVERTEX);
    // A missing or empty column is rejected here, so vertex rows passed in by mistake fail with a
    // clear message.
    if (null == bytes || bytes.length == 0)
      throw new IllegalArgumentException("getInVertexId: cannot extract in-vertex ID from input argument" +
          " graphElementReprOnDB ");
    long lIID = Bytes.toLong(bytes);
    return (lIID);
  }
  
  @Override
  public Long getOutVertexId(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getOutVertexId: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");    
    Result result = (Result) graphElementReprOnDB;
    byte[] bytes = result.getValue(HBaseCommon.ms_baEdgeColFamily, HBaseCommon.EDGE_OUTVERTEX);
    // Checked the same way as the in-vertex column, but reads the out-vertex column.
    if (null == bytes || bytes.length == 0)
      throw new IllegalArgumentException("getOutVertexId: cannot extract out-vertex ID from input argument" +
          " graphElementReprOnDB ");
    long lOID = Bytes.toLong(bytes);
    return (lOID);
  }
  
  @Override
  public String getEdgeLabel(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB == null || !(graphElementReprOnDB instanceof Result))
      throw new IllegalArgumentException("getEdgeLabel: input argument graphElementReprOnDB must not be null" +
          " and it must be an instance of Result.");    
    Result result = (Result) graphElementReprOnDB;
    byte[] bytes = result.getValue(HBaseCommon.ms_baEdgeColFamily, HBaseCommon.EDGE_LABEL);
    if (null == bytes || bytes.length == 0)
      throw new IllegalArgumentException("getEdgeLabel: cannot extract edge label from input argument" +
          " graphElementReprOnDB ");
    // Bytes.toString decodes the stored label bytes as UTF-8.
    return (Bytes.toString(bytes));
  }
}
