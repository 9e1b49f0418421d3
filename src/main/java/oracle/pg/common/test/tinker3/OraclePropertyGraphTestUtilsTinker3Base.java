/*
 * Static helpers for property-graph tests: run settings come from JVM system properties with
 * fallback defaults, text-index parameter objects are built for Lucene or Solr, and random
 * vertices and edges are generated from tables loaded once when the class initializes. The static
 * initializer reads property names, edge labels and typed values from files under opg.dataDir, and
 * both generators then draw from those tables. Property choices use the shared seeded ms_random,
 * so they depend on the order of generator calls, while edge endpoints and labels use Math.random.
 * Other helpers build manual or automatic indexes over generated keys, pick a pivot element,
 * compare elements and close a graph.
 */
package oracle.pg.common.test.tinker3;

import com.tinkerpop.blueprints.Index;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OracleVertexBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleIndexParameters;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.codehaus.jettison.json.JSONObject;

public class OraclePropertyGraphTestUtilsTinker3Base
{
  /**
   * ms_bDebug is read once, at class load, so a later change to the log level does not affect the
   * debug guards in the file readers.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphTestUtilsTinker3Base.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();
  /**
   * Fifteen lists indexed by datatype code minus one, holding property names as raw strings
   * because they are loaded with convertToObject false; a line whose type is 2 lands in slot 1.
   */
  static  private final List<Object>[] propertiesAr;
  /**
   * Edge labels read from the labels file; generateNewEdge picks one at random per edge.
   */
  static private final String[]        labelsAr ;
  /**
   * Same slot layout as propertiesAr, but values are converted to Integer, Date, JSONObject and
   * the other types, so slot k of both arrays describes one datatype.
   */
  static  private final List<Object>[] valuesAr;

  /**
   * Number of datatype slots: type codes 1 to 15 map to slots 0 to 14. It is also the minimum
   * number of property draws per generated vertex or edge.
   */
  static final private int DATATYPES_SIZE = 15;
  
  /**
   * Seeded with 1 in the static block, so the same sequence of generator calls picks the same
   * property names and values on every run.
   */
  static Random ms_random = null;
  
  static 
  {
    // Files are read in this order: names, labels, then values. Any of them failing during class
    // load affects every test that touches this class.
    long lStartTime = System.currentTimeMillis();

    // getDirectoryBase appends "/" to opg.dataDir, so an unset property produces a path starting
    // with "null/".
    propertiesAr = getParamsFromFile(false, getDirectoryBase() + "oracle/pg/common/test/properties");

    labelsAr = getLabelsFromFile();

    valuesAr  = getParamsFromFile(true, getDirectoryBase() + "oracle/pg/common/test/values");
    
    System.out.println("Parameters loaded in " + (System.currentTimeMillis() - lStartTime));
    // Created after the tables are loaded; nothing in the loaders uses it.
    ms_random = new Random(1);
 }
  
  public OraclePropertyGraphTestUtilsTinker3Base()
  {
    super();
  }

  /**
   * A null events count drops the count from the line, e.g. ("load", null, "commit", 12.5) prints
   * "load: commit in 12.5ms".
   */
  public static final void printPerformance(String name, Integer events, String eventName, double timeInMilliseconds)
  {
    if (null != events)
      System.out.println("\t" + name + ": " + events + " " + eventName + " in " + timeInMilliseconds + "ms");
    else
      System.out.println("\t" + name + ": " + eventName + " in " + timeInMilliseconds + "ms");
  }

  public static final void printTestPerformance(String testName, double timeInMilliseconds)
  {
    System.out.println("*** TOTAL TIME ["+testName+"]: " + timeInMilliseconds + " ***");
  }

  /**
   * Integer.parseInt throws NumberFormatException for an unset (null) or non-numeric property, so
   * either case falls back to 10000. The other numeric getters here follow the same pattern with
   * their own defaults.
   */
  public static final int getBatchSize()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.batchSize"));
    }
    catch (Exception e)
    {
      return 10000;
    }
  }
  
  public static final int getCommitSize()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.commitSize"));
    }
    catch (Exception e)
    {
      return 500000;
    }
  }
  
  /**
   * Default 20 when opg.writeTimeout is unset or not a long; only getSolrOracleIndexParameters
   * reads it.
   */
  private static long getWriteTimeout()
  {
    try {  
      return Long.parseLong(System.getProperty("opg.writeTimeout"));
    } catch (Exception ex)
    {
      return 20L;
    }
  }
  /**
   * Unset opg.outputDir yields "null/", since string concatenation renders null as "null".
   */
  public static final String getOutputDirectory()
  {
    return System.getProperty("opg.outputDir") + "/";
  }
  
  public static final String getDirectoryBase()
  {
    return System.getProperty("opg.dataDir") + "/";
  }

  /**
   * Returns a one-element array because buildFS takes an array of index directories;
   * /tmp/lucene-index is used when opg.indexDir is unset.
   */
  public static final String[] getIndexDirectory()
  {
    String luceneDir = null;
    if (System.getProperty("opg.indexDir") != null)
    {
      luceneDir = System.getProperty("opg.indexDir");
    } else
    {
      luceneDir = "/tmp/lucene-index" ;
    }
    return new String[] { luceneDir };
  }
  
  /**
   * No default: returns null when opg.graphName is unset.
   */
  protected static String getGraphName()
  {
    return System.getProperty("opg.graphName");
  }
  
  private static int getNumConnections()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.numConns"));
    }
    catch (Exception e)
    {
      return 1;
    }
  }
  
  public static final int getDOP()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.DOP"));
    }
    catch (Exception e)
    {
      return 1;
    }
  }
  
  public static final int getNumLoops()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.numLoops"));
    }
    catch (Exception e)
    {
      return 10;
    }
  }
  
  public static final int getSplitsPerRegion()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.splitsPerRegion"));
    }
    catch (Exception e)
    {
      return 1;
    }
  }
  
  public static final int getNumDirectories()
  {
    try {
      return Integer.parseInt(System.getProperty("opg.numDir"));
    }
    catch (Exception e)
    {
      return 1;
    }
  }
  
  public static final int getNumInvokes()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.numInvokes"));
    }
    catch (Exception e)
    {
      return 1;
    }
  }
  
  /**
   * Unset means enabled, but any set value other than exactly "true" disables it, e.g. "TRUE" or
   * "yes" gives false. The next two methods apply the same rule to their own properties.
   */
  public static final boolean isIndexValidationEnabled()
  {
    try
    {
      if (System.getProperty("opg.validateIndex") == null)
        return true;
      
      return "true".equals(System.getProperty("opg.validateIndex")) ;
    }
    catch (Exception e)
    {
      return true;
    }
  }
  
  public static final boolean isTestEdgesEnabled()
  {
    try
    {
      if (System.getProperty("opg.testEdgeIndex") == null)
        return true;
      
      return "true".equals(System.getProperty("opg.testEdgeIndex")) ;
    }
    catch (Exception e)
    {
      return true;
    }
  }
  
  public static final boolean isTestVerticesEnabled()
  {
    try
    {
      if (System.getProperty("opg.testVertexIndex") == null)
        return true;
      
      return "true".equals(System.getProperty("opg.testVertexIndex")) ;
    }
    catch (Exception e)
    {
      return true;
    }
  }  
  
  /**
   * Only the exact value "true" of oracle.pg.solr selects Solr; unset, it is Lucene.
   */
  public static final OracleIndexParameters defaultIndexParams() 
  {
    if (! "true".equals(System.getProperty("oracle.pg.solr")) )
      return getLuceneOracleIndexParameters();
    else
      return getSolrOracleIndexParameters();
  }

  /**
   * Lucene parameters with the caller's datatype flag; the other settings come from the getters
   * above.
   */
  public static final OracleIndexParameters getLuceneOracleIndexParameters(boolean useDatatypes)
  {
    OracleIndexParameters params = OracleIndexParameters.buildFS(getNumDirectories(), getNumConnections(),
                                                                 getBatchSize(), getCommitSize(),
                                                                 useDatatypes,
                                                                 getIndexDirectory());
    return params;
  }

  /**
   * Same as the one-argument overload with useDatatypes fixed to true.
   */
  public static final OracleIndexParameters getLuceneOracleIndexParameters()
  {
    return
        OracleIndexParameters.buildFS( getNumDirectories(), getNumConnections(),
                                       getBatchSize(), getCommitSize(),
                                       true,
                                       getIndexDirectory() ) ;
  }

  /**
   * Unlike the other getters, these four numeric properties have no default: an unset or
   * non-numeric value throws NumberFormatException out of this method.
   */
  public static final OracleIndexParameters getSolrOracleIndexParameters()
  {
    int zkTimeout              = Integer.parseInt(System.getProperty("opg.zkTimeout"));
    int numShards              = Integer.parseInt(System.getProperty("opg.numShards"));
    int replicationFactor      = Integer.parseInt(System.getProperty("opg.replicationFactor"));
    int maxShardsPerNode       = Integer.parseInt(System.getProperty("opg.maxShardsPerNode"));
    return
        OracleIndexParameters.buildSolr(System.getProperty("opg.configName"),
                                        System.getProperty("opg.solrServerUrl"),
                                        System.getProperty("opg.solrAdminUrl"),
                                        zkTimeout, numShards,
                                        replicationFactor, maxShardsPerNode,
                                        getNumConnections(), 
                                        getBatchSize(), 
                                        getCommitSize(),
                                        getWriteTimeout());
  }
  /**
   * Walks only the original vertex's keys, so extra keys on the second vertex are ignored. Each
   * value must be equal, and the second value's class must be the same as, or a subclass of, the
   * first's. Integer 5 against Long 5 already fails at equals, because Integer.equals rejects a
   * Long.
   */
  public static final boolean validateVertexDatatypes(Vertex origVertex, Vertex vertex)
  {
    Iterator<String> keys = origVertex.keys().iterator();
    while (keys.hasNext())
    {
      String key = keys.next();
      
      Object obj1 = origVertex.property(key).value();
      Object obj2 = vertex.property(key).value();
      
      if (!obj1.equals(obj2))
        return false;
      if (!obj1.getClass().isAssignableFrom(obj2.getClass()))
        return false;
    }
    return true;
  }
  
  /**
   * Same comparison as validateVertexDatatypes, applied to edge properties.
   */
  public static final boolean validateEdgeDatatypes(Edge origEdge, Edge edge)
  {
    Iterator<String> keys = origEdge.keys().iterator();
    while (keys.hasNext())
    {
      String key = keys.next();
      Object obj1 = origEdge.property(key).value();
      Object obj2 = edge.property(key).value();
      if (!obj1.equals(obj2))
        return false;
      if (!obj1.getClass().isAssignableFrom(obj2.getClass()))
        return false;
    }
    return true;
  }
  
  /**
   * Adds a vertex with the given id, then draws max(propertiesSize, 15) times. On draw i it takes
   * slot i % 15 and picks a random name and value from that slot. With propertiesSize 20, slots 0
   * to 14 are visited once and slots 0 to 4 again. Every slot is read, so each of the 15 type
   * codes needs at least one entry in both data files.
   */
  public static final void generateNewVertex(OraclePropertyGraphBase graph, long id, Vector<Vertex> vertices, int propertiesSize)
  {
    Vertex vertex = (Vertex) graph.addVertex(Long.valueOf(id));
    
    if (propertiesSize < DATATYPES_SIZE)
      propertiesSize = DATATYPES_SIZE;
    
    String key;
    Object value;
    
    for (int i = 0; i < propertiesSize; i++)
    {
      int indexType = i % DATATYPES_SIZE;
      
      // Name and value are drawn independently from the same slot, so the value type matches the
      // type listed for the name.
      int indexProp = (ms_random).nextInt(propertiesAr[indexType].size());
      int indexVal  = (ms_random).nextInt(valuesAr[indexType].size());
      key = (String)propertiesAr[indexType].get(indexProp);
      value = valuesAr[indexType].get(indexVal);
  
      // A key that already reads a value keeps its first value, so a repeated name is skipped and
      // the vertex can end with fewer properties than draws.
      if ( vertex.property(key).value() == null && value != null)
      {
        vertex.property(key, value);
      }
    }
    vertices.add(vertex);
  }
   
  /**
   * Both endpoints are drawn uniformly from vertices, so the same vertex may be chosen twice and
   * produce a self-loop. vertices must be non-empty and hold OracleVertexBase instances for the
   * cast. Properties follow the same slot-cycling scheme as generateNewVertex.
   */
  public static final void generateNewEdge(OraclePropertyGraphBase graph, long id, Vector<Vertex> vertices, Vector<Edge> edges, int propertiesSize)
  { 
    // Math.random is unseeded, so endpoints and labels vary between runs even though property
    // choices do not.
    int iStartVertex = (int)(Math.random() * vertices.size());
    int iEndVertex = (int)(Math.random() * vertices.size());

    int indexLbl = (int)(Math.random() * labelsAr.length);
    String szLabel = labelsAr[indexLbl];

    Edge edge = graph.addEdge(Long.valueOf(id), (OracleVertexBase)vertices.get(iStartVertex), (OracleVertexBase)vertices.get(iEndVertex), szLabel);
    
    if (propertiesSize < DATATYPES_SIZE)
      propertiesSize = DATATYPES_SIZE;
    
    String key;
    Object value;
    
    for (int i = 0; i < propertiesSize; i++)
    {
      int indexType = i % DATATYPES_SIZE;
      
      int indexProp = (ms_random).nextInt(propertiesAr[indexType].size());
      int indexVal  = (ms_random).nextInt(valuesAr[indexType].size());
      key = (String)propertiesAr[indexType].get(indexProp);
      value = valuesAr[indexType].get(indexVal);
  
      if ( edge.property(key).value() == null && value != null)
      {
        edge.property(key, value);
      }
    }
    edges.add(edge);
  }
  
  /**
   * Looks for the name on the classpath via OraclePropertyGraphBase's class loader, then as a
   * file-system path; if neither exists it logs an error and returns null. Callers call openStream
   * on the result directly, so a missing file surfaces as a NullPointerException rather than an
   * IOException.
   */
  protected static URL getUrlFromFile(String fileName)
  {
    try
    {
      URL url = OraclePropertyGraphBase.class.getClassLoader().getResource(fileName);
      if (url == null) {
        File file = new File(fileName);
        if (file.exists()) {
          url = file.toURI().toURL();
        } else {
          ms_log.error("getUrlFromFile: unable to open configuration  file : '" + fileName + "'");
        }
      }
      return url;

    } catch (Exception ex)
    {
      ms_log.error("getUrlFromFile: unable to parse configuration file ", ex);
    }
    return null;
  }

  /**
   * Each line that does not start with "#" becomes a label exactly as read, blank lines included.
   * An IOException prints a stack trace and yields an empty array; the finally block closes the
   * reader on both paths.
   */
  private static String[] getLabelsFromFile()
  {
    BufferedReader reader = null;

    List<String> values = new ArrayList<String>();
    
    try
    {
      if (ms_bDebug)
        ms_log.debug("getLabelsFromFile: open file labels.txt");

      URL resource = getUrlFromFile(getDirectoryBase() + "oracle/pg/common/test/labels");
      reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));
      String line = reader.readLine();
      while (line != null)
      {
        if (line.startsWith("#"))
        {
          if (ms_bDebug)
            ms_log.debug("getLabelsFromFile: line is a comment, skip and continue");
          line = reader.readLine();
          continue;
        }
        
        if (ms_bDebug)
          ms_log.debug("getLabelsFromFile: add label " + line);
        values.add(line);
        
        if (ms_bDebug)
          ms_log.debug("parseConfigurationFile: read next line");
        
        line = reader.readLine();
      }
      return values.toArray(new String[values.size()]);
      
    } catch (IOException e)
    {
      e.printStackTrace();
    } finally {
      if (reader != null)
        try
        {
          if (ms_bDebug)
            ms_log.debug("parseConfigurationFile: close reader");

          reader.close();
        } catch (Exception ex)
        {
          ms_log.error("parseConfigurationFile: unable to close reader", ex);
        }
    }
    return new String[0];
  }

  /**
   * Parses the type column as an int; a type that does not parse, or any code outside 1 to 15,
   * goes to slot 0 as a string. The type is not trimmed, so "42, 2" fails to parse " 2" and stores
   * "42" in slot 0. Code n fills slot n-1, creating the list on first use. With convertToObject
   * false, every value is stored as its raw string.
   */
  private static List<Object>[] getValue(String text, String type, List<Object>[] values, boolean convertToObject)
  {
    String value = text;
    int iType = 1;
    try
    {
      iType = Integer.parseInt(type);
    } catch (Exception e)
    {
      iType = 1;
    }
    switch (iType)
    {
    case 1:
      if (values[0] == null)
        values[0] = new ArrayList<Object>();
      values[0].add(value);
      return values;
    case 2:
      if (values[1] == null)
        values[1] = new ArrayList<Object>();
      if (convertToObject)
      {
        // Integer, Float, Double, Long, Short and Byte parse failures throw NumberFormatException,
        // which the caller does not catch.
        int iValue = Integer.parseInt(value);
        values[1].add(Integer.valueOf(iValue));
      } 
      else
      {
        values[1].add(value);
      }
        
      return values;
    case 3:
      if (values[2] == null)
        values[2] = new ArrayList<Object>();
      if (convertToObject)
      {
        // Boolean.parseBoolean never throws: anything other than "true", in any case, becomes
        // false.
        boolean bValue = Boolean.parseBoolean(value);
        values[2].add(Boolean.valueOf(bValue));
      } else
        values[2].add(value);
      return values;
    case 4:
      if (values[3] == null)
        values[3] = new ArrayList<Object>();
      if (convertToObject)
      {
        float fValue = Float.parseFloat(value);
        values[3].add(Float.valueOf(fValue));
      } 
      else
        values[3].add(value);
      return values;
    case 5:
      if (values[4] == null)
        values[4] = new ArrayList<Object>();
      if (convertToObject)
      {
        double dValue = Double.parseDouble(value);
        values[4].add(Double.valueOf(dValue));
      } 
      else
        values[4].add(value);
      return values;
    case 6:
      if (values[5] == null)
        values[5] = new ArrayList<Object>();
      if (convertToObject)
      {
        // Expects an ISO-style timestamp with milliseconds and a zone offset; text that fails to
        // parse is printed and skipped, leaving no entry.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        try
        {
          values[5].add(sdf.parse(value));
        } catch (ParseException e)
        {
          e.printStackTrace();
        }
      } 
      else
      {
        values[5].add(value);
      }
      return values;
    case 7:
      if (values[6] == null)
        values[6] = new ArrayList<Object>();
      if (convertToObject)
      {
        // Splits on whitespace into a String[], so "a b  c" becomes three elements.
        StringTokenizer st = new StringTokenizer(value);
        List<String> listStr = new ArrayList<String>();
        while(st.hasMoreTokens()) 
        {
          listStr.add(st.nextToken());
        }
        values[6].add(listStr.toArray(new String[listStr.size()]));
      } else
      {
        values[6].add(value);
      }
      return values;
    case 8:
      if (values[7] == null)
        values[7] = new ArrayList<Object>();
      if (convertToObject)
      {
        JSONObject jsonObj;
        try
        {
          // Invalid JSON is printed and skipped, as with dates.
          jsonObj = new JSONObject(value);
          values[7].add(jsonObj);
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      } else
      {
        values[7].add(value);
      }
      return values;
    case 9:
      if (values[8] == null)
        values[8] = new ArrayList<Object>();
      if (convertToObject)
      {
        long lValue = Long.parseLong(value);
        values[8].add(Long.valueOf(lValue));
      } else
      {
        values[8].add(value);
      }
      return values;
    case 10:
      if (values[9] == null)
        values[9] = new ArrayList<Object>();
      if (convertToObject)
      {
        short sValue = Short.parseShort(value);
        values[9].add(Short.valueOf(sValue));
      } else
      {
        values[9].add(value);
      }
      return values;
    case 11:
      if (values[10] == null)
        values[10] = new ArrayList<Object>();
      if (convertToObject)
      {
        byte bValue = Byte.parseByte(value);
        values[10].add(Byte.valueOf(bValue));
      } else
      {
        values[10].add(value);
      }
      return values;
    case 12:
      if (values[11] == null)
        values[11] = new ArrayList<Object>();
      if (convertToObject)
      {
        // Keeps only the first character after trimming; an empty or all-space value throws
        // StringIndexOutOfBoundsException.
        char cValue = value.trim().charAt(0);
        values[11].add(Character.valueOf(cValue));
      } else
      {
        values[11].add(value.trim());
      }
      return values;
      
    case 13:
      if (values[12] == null)
        values[12] = new ArrayList<Object>();
      
      if (convertToObject)
      {
        // Types 13 to 15 are wrapped by each wrapper class's getInstance; with conversion off,
        // they stay as strings.
        SimpleSpatialDataWrapper wrap = SimpleSpatialDataWrapper.getInstance(value);
        values[12].add(wrap);
      }
      else
        values[12].add(value);
      return values;
      
    case 14:
      if (values[13] == null)
        values[13] = new ArrayList<Object>();
      
      if (convertToObject)
      {
        SimpleRdfDataWrapper wrap = SimpleRdfDataWrapper.getInstance(value);
        values[13].add(wrap);
      }
      else
        values[13].add(value);
      return values;
      
    case 15:
      if (values[14] == null)
        values[14] = new ArrayList<Object>();
      
      if (convertToObject)
      {
        SimpleJsonDataWrapper wrap = SimpleJsonDataWrapper.getInstance(value);
        values[14].add(wrap);
      }
      else
        values[14].add(value);
      return values;
      
    default:
      if (values[0] == null)
        values[0] = new ArrayList<Object>();
      values[0].add(value);
      return values;
    }
  }
  
  /**
   * Builds a raw array of 15 lists that getValue fills lazily, so a type with no lines leaves its
   * slot null. Only lines that split into exactly two comma-separated tokens are used. A JSON
   * value such as {"a":1,"b":2},8 splits into three tokens and is skipped, and "x," splits into
   * one token because split drops trailing empties.
   */
  private static List<Object>[] getParamsFromFile(boolean convertToObject, String fileName)
  {
    BufferedReader reader = null;

    List<Object>[] values = new ArrayList[DATATYPES_SIZE];
    
    try
    {
      if (ms_bDebug)
        ms_log.debug("getLabelsFromFile: open file " + fileName);

      URL resource = getUrlFromFile(fileName);
      reader = new BufferedReader(new InputStreamReader(resource.openStream(), "UTF-8"));
      String line = reader.readLine();
      while (line != null)
      {
        if (line.startsWith("#"))
        {
          if (ms_bDebug)
            ms_log.debug("getLabelsFromFile: line is a comment, skip and continue");
          line = reader.readLine();
          continue;
        }
        
        String[] tokens = line.split(",");
        if (tokens.length == 2)
        {
          if (ms_bDebug)
            ms_log.debug("parseConfigurationFile: add object " + tokens[0] + " of type " + tokens[1]);
          
          values = getValue(tokens[0], tokens[1], values, convertToObject);
        }
        if (ms_bDebug)
          ms_log.debug("parseConfigurationFile: read next line");
        line = reader.readLine();
      }
      // Returns the array as modified in place by getValue, which also returns it.
      return values;
      
    } catch (IOException e)
    {
      e.printStackTrace();
    } finally {
      if (reader != null)
        try
        {
          if (ms_bDebug)
            ms_log.debug("parseConfigurationFile: close reader");

          reader.close();
        } catch (Exception ex)
        {
          ms_log.error("parseConfigurationFile: unable to close reader", ex);
        }
    }
    // Reached only after an IOException; the zero-length array has no datatype slots.
    return new List[0];
  }
  
  /**
   * Returns the first vertex with at least one property key. If none has one, it returns the last
   * vertex, and it returns null for an empty vector.
   */
  public static final Vertex getPivotVertex(Vector<Vertex> vertices)
  {
    Vertex vertex = null;
    for (int i = 0; i < vertices.size(); i++) {
      vertex = vertices.get(i);
      if (vertex.keys() != null &&
          vertex.keys().toArray().length > 0)
        break;
    }
    return vertex;
  }
  
  /**
   * For key i, creates a vertex index named "manual_index_" + i and puts key, value and vertex for
   * each vertex that graph.getVertices(key) returns. The count is stored in sizeKeys[i]. indexes
   * and sizeKeys must be at least keys.length long, and every key must be a String.
   */
  public static final void createManualIndexes(OraclePropertyGraphBase graph, Index<com.tinkerpop.blueprints.Vertex> indexes[], Object keys[],
      int sizeKeys[])
  {
    long lStartTime = System.currentTimeMillis();
    for (int i = 0; i < keys.length; i++)
    {
      long lStartTime2 = System.currentTimeMillis();
      indexes[i] = graph.createIndex("manual_index_" + i, com.tinkerpop.blueprints.Vertex.class);
      String key = (String) keys[i];
      sizeKeys[i] = 0;
      Iterator<com.tinkerpop.blueprints.Vertex> verticesKeys = graph.getVertices(key).iterator();
      // The null check lets a graph that returns a null iterator leave the index empty with size
      // 0.
      while (verticesKeys != null && verticesKeys.hasNext())
      {
        OracleVertexBase vertexIdx = (OracleVertexBase) verticesKeys.next();
        Object value = vertexIdx.property(key).value();
        
        value = vertexIdx.property(key).value();
        indexes[i].put(key, value, vertexIdx);
        sizeKeys[i]++;
      }
      System.out.println("Manual  vertex index " + indexes[i].getIndexName() + " created, size "
          + sizeKeys[i] + " in " + (System.currentTimeMillis() - lStartTime2) + " ms.");
    }
    System.out.println("Manual vertex indexes created (" + keys.length + ") in " + (System.currentTimeMillis() - lStartTime) + " ms.");
  }

  /**
   * Counts the vertices that graph.getVertices(key) returns, then creates a key index. The per-key
   * time printed covers only createKeyIndex, not the counting pass.
   */
  public static final void createAutoVertexIndexes(OraclePropertyGraphBase graph, Object keys[], int sizeKeys[])
  {
    long lStartTime = System.currentTimeMillis();
    for (int i = 0; i < keys.length; i++)
    {
      String key = (String)keys[i];
      sizeKeys[i] = 0;
      Iterator<com.tinkerpop.blueprints.Vertex> verticesKeys = graph.getVertices(key).iterator();
      while ( verticesKeys != null && verticesKeys.hasNext() )
      {
        verticesKeys.next();
        sizeKeys[i]++;
      }
      long lStartTime2 = System.currentTimeMillis();
      graph.createKeyIndex(key, com.tinkerpop.blueprints.Vertex.class);
      System.out.println("Auto vertex index for key " + key + " created, size " + sizeKeys[i] + " in " + (System.currentTimeMillis() - lStartTime2) + " ms.");
    }
    System.out.println("Auto vertex indexes created (" + keys.length + " keys) in " + (System.currentTimeMillis() - lStartTime) + " ms.");
  }

  /**
   * Same selection as getPivotVertex: first edge with a property key, else the last edge, else
   * null.
   */
  public static final Edge getPivotEdge(Vector<Edge> edges)
  {
    Edge edge = null;
    for (int i = 0; i < edges.size(); i++) {
      edge = edges.get(i);
      if (edge.keys() != null &&
          edge.keys().toArray().length > 0)
        break;
    }
    return edge;
  }
  
  /**
   * Edge counterpart of createManualIndexes, but indexes are named "index_" + i and values are
   * read with getProperty.
   */
  public static final void createManualEdgeIndexes(OraclePropertyGraphBase graph, Index<com.tinkerpop.blueprints.Edge> indexes[], Object keys[],
      int sizeKeys[])
  {
    long lStartTime = System.currentTimeMillis();
    for (int i = 0; i < keys.length; i++)
    {
      long lStartTime2 = System.currentTimeMillis();
      indexes[i] = graph.createIndex("index_" + i, com.tinkerpop.blueprints.Edge.class);
      String key = (String) keys[i];
      sizeKeys[i] = 0;
      Iterator<com.tinkerpop.blueprints.Edge> edgesKeys = graph.getEdges(key).iterator();
      while (edgesKeys != null && edgesKeys.hasNext())
      {
        com.tinkerpop.blueprints.Edge edgeIdx = edgesKeys.next();
        Object value = edgeIdx.getProperty(key);
        
        value = edgeIdx.getProperty(key);
        indexes[i].put(key, value, edgeIdx);
        sizeKeys[i]++;
      }
      System.out.println("Manual edge index " + indexes[i].getIndexName() + " created, size "
          + sizeKeys[i] + " in " + (System.currentTimeMillis() - lStartTime2) + " ms.");
    }
    System.out.println("Manual edge indexes created (" + keys.length + ") in " + (System.currentTimeMillis() - lStartTime) + " ms.");
  }

  /**
   * Edge counterpart of createAutoVertexIndexes, with the same counting pass before createKeyIndex
   * and the same timing scope.
   */
  public static final void createAutoEdgeIndexes(OraclePropertyGraphBase graph, Object keys[], int sizeKeys[])
  {
    long lStartTime = System.currentTimeMillis();
    for (int i = 0; i < keys.length; i++)
    {
      String key = (String)keys[i];
      sizeKeys[i] = 0;
      Iterator<com.tinkerpop.blueprints.Edge> edgesKeys = graph.getEdges(key).iterator();
      while ( edgesKeys != null && edgesKeys.hasNext() )
      {
        edgesKeys.next();
        sizeKeys[i]++;
      }
      long lStartTime2 = System.currentTimeMillis();
      graph.createKeyIndex(key, com.tinkerpop.blueprints.Edge.class);
      System.out.println("Auto edge index for key " + key + " created, size " + sizeKeys[i] + " in " + (System.currentTimeMillis() - lStartTime2) + " ms.");
    }
    System.out.println("Auto edge indexes created (" + keys.length + " keys) in " + (System.currentTimeMillis() - lStartTime) + " ms.");
  }

  /**
   * A null graph does nothing. Any Throwable from close, errors included, is printed to stderr and
   * swallowed, so test teardown continues.
   */
  public static final void quietlyCloseGraph(OraclePropertyGraphBase graph)
  {
    try
    {
      if (graph != null)
      {
        long lStartTime = System.currentTimeMillis();
        graph.close();
        System.out.println("shutdown() in " + (System.currentTimeMillis() - lStartTime) + "ms ");
      }
    } catch (Throwable t)
    {
      System.err.println("test: error " + t);
    }
  }

  /**
   * Returns -1 when opg.testCase is unset or not an integer.
   */
  public static final int getTestCase()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.testCase"));
    }
    catch (Exception e)
    {
      return -1;
    }
  }
  
  /**
   * Returns 2 when opg.numGraphNames is unset or not an integer.
   */
  public static int getNumGraphs()
  {
    try
    {
      return Integer.parseInt(System.getProperty("opg.numGraphNames"));
    }
    catch (Exception e)
    {
      return 2;
    }
  }

}
