/*
 * Adapts Oracle NoSQL table rows to the SparkUtilsBase interface, reading element ids, endpoints,
 * labels and properties from named columns of a Row. Each method first requires a non-null Row and
 * throws IllegalArgumentException otherwise. A row counts as an edge when its eid value is
 * non-null and as a vertex otherwise; isElementForVertex negates isElementForEdge, and
 * getElementId uses that test to choose vid or eid. Properties live in the kvs map as strings that
 * NoSQLCommon.decodeObject turns back into objects.
 */
package oracle.pg.nosql;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Set;

import oracle.kv.table.MapValue;
import oracle.kv.table.Row;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SparkUtilsBase;

public class SparkUtils implements SparkUtilsBase
{

  static SimpleLog ms_log = SimpleLog.getLog(SparkUtils.class);

  /**
   * Created eagerly at class initialization; with the constructor private, this is the only
   * instance.
   */
  private static SparkUtils ms_sparkUtils = new SparkUtils();

  private SparkUtils()
  {
    ms_log.debug("SparkUtils: constructor");
  }

  public static SparkUtils getInstance()
  {
    return ms_sparkUtils;
  }

  @Override
  public Object getGraphElementReprOnDB(Object dbObject)
  {
    // Performs no conversion: the Row itself is the database representation, so the method only
    // validates the type and returns the same object.
    Object reprOnDB = null;

    if (dbObject != null && dbObject instanceof Row)
    {
      reprOnDB = dbObject;
    }
    else
    {
      throw new IllegalArgumentException("getGraphElementReprOnDB: input argument dbObject must not be null and it must be an instance of Row.");
    }
    return reprOnDB;
  }

  @Override
  public Long getElementId(Object graphElementReprOnDB)
  {
    Long lID = null;
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      // isElementForVertex repeats the Row check and treats the row as a vertex exactly when eid
      // is null, in which case the id is read from vid.
      if (isElementForVertex(graphElementReprOnDB))
      {
        lID = row.get("vid").asLong().get();
      }
      else
      {
        lID = row.get("eid").asLong().get();
      }

    }
    else
    {
      throw new IllegalArgumentException("getElementId: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }

    return lID;
  }

  @Override
  public Object getPropertyValue(Object graphElementReprOnDB, String keyName) throws IOException, ParseException
  {
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      if (keyName == null)
      {
        throw new IllegalArgumentException("getPropertyValue: input keyName must not be null");
      }
      Row row = (Row) graphElementReprOnDB;
      MapValue mv = row.get("kvs").asMap();
      // A fresh SimpleDateFormat per call means no formatter is shared across threads, since
      // SimpleDateFormat is not thread-safe. The pattern matches timestamps with milliseconds and
      // a zone offset such as +01:00.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
      if (mv != null)
      {
        // Returns null when keyName is not present in the map; otherwise the value is read as a
        // string.
        if (mv.get(keyName) == null)
        {
          return null;
        }
        // The stored string and the formatter are both handed to decodeObject, which produces the
        // returned object.
        String szValue = mv.get(keyName).asString().get();
        Object value = NoSQLCommon.decodeObject(szValue, sdf);
        return value;
      }
      else
      {
        ms_log.debug("getPropertyValue: no K/V");
        // A missing map yields null rather than an exception, so callers must handle null.
        return null;
      }
    }
    else
    {
      throw new IllegalArgumentException("getPropertyValue: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }

  @Override
  public Set<String> getPropertyNames(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      MapValue mv = row.get("kvs").asMap();
      Set<String> propertyNames = null;
      // Returns null, not an empty set, when the row has no kvs map or the map reports no fields.
      if (mv == null || mv.getFields() == null)
      {
        ms_log.debug("getPropertyNames: no K/V");
        return null;
      }
      propertyNames = mv.getFields().keySet();
      return propertyNames;
    }
    else
    {
      throw new IllegalArgumentException("getPropertyNames: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }

  @Override
  public boolean isElementForVertex(Object graphElementReprOnDB)
  {
    // Every Row that is not an edge counts as a vertex, and a non-Row argument fails inside
    // isElementForEdge.
    return !(this.isElementForEdge(graphElementReprOnDB));
  }

  @Override
  public boolean isElementForEdge(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      // Only the presence of the eid value decides; its content is not read.
      return (null != row.get("eid"));
    }
    else
    {
      throw new IllegalArgumentException("isElementForEdge: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }

  @Override
  public Long getInVertexId(Object graphElementReprOnDB)
  {
    // Does not check that the row is an edge: any Row with a dvid value works, and one without it
    // throws.
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      long dvid;
      // The in-vertex ID is taken from the dvid column.
      if (row.get("dvid") == null)
      {
        throw new IllegalArgumentException("getInVertexId: cannot extract in-vertex ID from input argument graphElementReprOnDB ");
      }
      dvid = row.get("dvid").asLong().get();
      return dvid;
    }
    else
    {
      throw new IllegalArgumentException("getInVertexId: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }

  @Override
  public Long getOutVertexId(Object graphElementReprOnDB)
  {
    // Same rule as getInVertexId, using svid.
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      long svid;
      // The out-vertex ID is taken from the svid column.
      if (row.get("svid") == null)
      {
        throw new IllegalArgumentException("getOutVertexId: cannot extract out-vertex ID from input argument graphElementReprOnDB ");
      }
      svid = row.get("svid").asLong().get();
      return svid;
    }
    else
    {
      throw new IllegalArgumentException("getOutVertexId: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }

  @Override
  public String getEdgeLabel(Object graphElementReprOnDB)
  {
    if (graphElementReprOnDB != null && graphElementReprOnDB instanceof Row)
    {
      Row row = (Row) graphElementReprOnDB;
      // The label comes from the el column as a string; a row without that column throws.
      if (row.get("el") == null)
      {
        throw new IllegalArgumentException("getEdgeLabel: cannot extract edge label from input argument graphElementReprOnDB ");
      }
      String szEdgeLabel = row.get("el").asString().get();
      return szEdgeLabel;
    }
    else
    {
      throw new IllegalArgumentException("getEdgeLabel: input argument graphElementReprOnDB must not be null and it must be an instance of Row.");
    }
  }
}
