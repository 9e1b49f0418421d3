/*
 * Maps graph property values to type-suffixed Solr field names and back, runs SolrCloud client
 * calls inside time-bounded retry loops, and turns property values or query text into Solr query
 * strings. On the way in, getDatatypePrefix and appendDTToKey build field names such as age_i, and
 * getValueAsSolrObject converts the value into the form handed to Solr. On the way out, rebuildKey
 * and rebuildValue use that suffix to recover the property name and the Java type. The cloud
 * helpers share one pattern: measure elapsed milliseconds from method entry, retry on failure, and
 * throw OraclePropertyGraphException once the timeout has passed. The query builders probe
 * candidate typed fields against the server with isValidQuery and combine the accepted ones as
 * SHOULD clauses.
 */
package oracle.pg.text.solr;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleIndexUtils;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrServer;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.response.CollectionAdminResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;

/**
 * Static-only helpers. The only state is the three class-level flags below, which are fixed when
 * the class loads.
 */
public class SolrIndexUtils extends OracleIndexUtils {
  
  /**
   * One logger shared by every method. Some debug calls below are not guarded by ms_bDebug, so
   * they still go through the logger's own level check.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(SolrIndexUtils.class);
  
  /**
   * Read once at class load. Turning debug logging on later does not enable the ms_bDebug-guarded
   * messages.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
  
  /**
   * Taken from the global parameters once at class load. When true, successful collection create
   * and drop are reported at warn level, so they appear without debug logging.
   */
  protected static final boolean ms_bShowProgress = ParametersBase.getInstance()
      .showProgress();
  
  /**
   * Get the String that will be appended to the key name to distinguish among
   * different data types.
   * 
   * @param dtClass
   *          A value class whose data type will be determined.
   * @return A String that will be appended to the key name to distinguish among
   * different data types.
   */
  public static String getDatatypePrefix(Class dtClass) {
    
    // Boxed types are matched by exact class with equals, so a subclass or a primitive class such
    // as int.class falls through to the exception. Date and the three wrapper types use
    // isAssignableFrom, so any Date subclass also maps to _dt. dtClass must be non-null;
    // appendDTToKey screens out null before calling here.
    if (dtClass.equals(String.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is String");
      
      // Each suffix returned here must also have a branch in rebuildKey and rebuildValue, or
      // documents written under it cannot be read back into a property.
      return "_str";
      
    } else if (dtClass.equals(Float.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is float");
      
      return "_f";
      
    } else if (dtClass.equals(Integer.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Integer");
      
      return "_i";
      
    } else if (dtClass.equals(Double.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Double");
      
      return "_d";
      
    } else if (dtClass.equals(Long.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Long");
      
      return "_l";
      
    } else if (dtClass.equals(Short.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Short");
      
      return "_shrt";
      
    } else if (dtClass.equals(Byte.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Byte");
      
      return "_byt";
      
    } else if (dtClass.equals(Character.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Character");
      
      return "_ch";
      
    } else if (dtClass.equals(Boolean.class)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Boolean");
      
      return "_b";
      
    } else if (Date.class.isAssignableFrom(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Date");
      
      return "_dt";
      
    } else if (SimpleRdfDataWrapper.class.isAssignableFrom(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is URI");
      
      return "_uri";
      
    } else if (SimpleJsonDataWrapper.class.isAssignableFrom(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is JSON");
      
      return "_json";
      
    } else if (SimpleSpatialDataWrapper.class.isAssignableFrom(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is SPATIAL");
      
      return "_spt";
      
    } else if (dtClass.equals(Serializable.class)) {
      
      // Only the Serializable interface itself matches this branch, not a concrete serializable
      // class. Concrete types not listed above end in the exception.
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Serializable");
      
      return "_st";
      
    }
    
    else {
      // Any other class, including Object, is rejected rather than given an unsuffixed field name.
      throw new OraclePropertyGraphException(
          "getDatatypePrefix: TODO  unsupported type. " + dtClass);
    }
    
  }
  
  /**
   * This function takes the value of the property/attribute and identifies
   * the type to be used within the Solr Index
   * 
   * @param value
   *          A property value to convert.
   * @return Object The value in the form to be stored in a Solr document
   */
  protected static Object getValueAsSolrObject(Object value) {
    // A null value gives null, not an exception. The debug message is only written when ms_bDebug
    // was set at class load.
    if (value == null) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: key or value are null, ",
            "do nothing");
      return null;
    }
    
    // Branch order matters here. String, Character, the boxed numbers, Boolean and Date are all
    // Serializable, so they must be tested before the Serializable branch, or they would be stored
    // as serialized strings.
    if (value instanceof String) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is String");
      
      return (String) value;
      
    } else if (value instanceof Character) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is Character");
      
      // A Character is stored as a one-character String, and rebuildValue reverses this with
      // charAt(0). For example, 'x' is stored as "x" and read back as 'x'.
      return String.valueOf(((Character) value).charValue());
      
    } else if (value instanceof Float) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is float");
      
      return (Float) value;
      
    } else if (value instanceof Integer) {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Integer");
      
      return (Integer) value;
      
    } else if (value instanceof Long) {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Long");
      
      return (Long) value;
      
    } else if (value instanceof Short) {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Short");
      
      // Short and Byte are widened to Integer for storage, and rebuildValue narrows them back with
      // shortValue and byteValue. For example, (short) 7 is stored as Integer 7 and read back as
      // (short) 7 under an _shrt key.
      return ((Short) value).intValue();
      
    } else if (value instanceof Byte) {
      if (ms_bDebug)
        ms_log.debug("addKeyValuePropertyToDoc: value is Integer");
      
      return ((Byte) value).intValue();
      
    } else if (value instanceof Double) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is Double");
      
      // The unboxed double is autoboxed again by the Object return type, so the caller receives a
      // Double.
      return ((Double) value).doubleValue();
      
    } else if (value instanceof Boolean) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is Boolean");
      
      return (Boolean) value;
      
    } else if (value instanceof Date) {
      if (ms_bDebug)
        ms_log.debug("getValueAsSolrObject: value is Date, ",
            "treat as long");
      
      // The Date object itself is handed to Solr, not a long or a formatted string.
      return (Date) value;
      
    } else if (value instanceof SimpleRdfDataWrapper) {
      if (ms_bDebug)
        ms_log.debug("getValueAsString: value is URI");
      
      // The RDF, spatial and JSON wrappers are stored as their serialize() string. rebuildValue
      // rebuilds each one with the matching getInstance.
      return ((SimpleRdfDataWrapper) value).serialize();
      
    } else if (value instanceof SimpleSpatialDataWrapper) {
      if (ms_bDebug)
        ms_log.debug("getValueAsString: value is Spatial");
      
      return ((SimpleSpatialDataWrapper) value).serialize();
      
    } else if (value instanceof SimpleJsonDataWrapper) {
      if (ms_bDebug)
        ms_log.debug("getValueAsString: value is JSON");
      
      return ((SimpleJsonDataWrapper) value).serialize();
      
    } else if (value instanceof Serializable) {
      if (ms_bDebug)
        ms_log.debug(
            "getValueAsSolrObject: value is Serializable, ",
            "treat as string");
      try {
        // Any other Serializable becomes a string through serializableToStr. An IOException from
        // it is rethrown unchecked as OraclePropertyGraphException.
        return OraclePropertyGraphBase.serializableToStr((Serializable) value);
      } catch (IOException ioe) {
        throw new OraclePropertyGraphException(ioe);
      }
      
    }
    
    else {
      // A value that is not Serializable and matches none of the branches above is rejected. The
      // message carries its runtime class name.
      throw new OraclePropertyGraphException(
          "getValueAsSolrObject: TODO  unsupported type. "
              + value.getClass().getName());
    }
    
  }
  
  /**
   * This function takes the value of the property/attribute and identifies
   * the type to be used within the Solr Index
   * 
   * @param key
   *          A concatenated key (propName + _suffix) to rebuild.
   * @param value
   *          A property value to use.
   * @return key A rebuilt key
   */
  protected static String rebuildKey(String key, Object value) {
    // Suffixes are matched with endsWith. This is unambiguous because no suffix is the tail of
    // another: _dt, _byt, _shrt and _st do not end in any single-letter suffix, and _str ends in
    // tr, so it does not end with _st. A new suffix must keep that property or be tested before
    // any shorter suffix it ends with. For example, weight_f gives weight.
    if (key == null) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is null, do nothing");
      return null;
    }
    
    if (key.endsWith("_f")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is float");
      
      return removeSuffix(key, "_f");
      
    } else if (key.endsWith("_i")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is integer");
      
      return removeSuffix(key, "_i");
      
    } else if (key.endsWith("_d")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is double");
      
      return removeSuffix(key, "_d");
      
    } else if (key.endsWith("_b")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is boolean");
      
      return removeSuffix(key, "_b");
      
    } else if (key.endsWith("_l")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is long");
      
      return removeSuffix(key, "_l");
      
    } else if (key.endsWith("_shrt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is short");
      
      return removeSuffix(key, "_shrt");
      
    } else if (key.endsWith("_byt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is byte");
      
      return removeSuffix(key, "_byt");
      
    } else if (key.endsWith("_ch")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is character");
      
      return removeSuffix(key, "_ch");
      
    } else if (key.endsWith("_dt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is date");
      
      return removeSuffix(key, "_dt");
      
    } else if (key.endsWith("_uri")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is URI");
      
      return removeSuffix(key, "_uri");
      
    } else if (key.endsWith("_json")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is JSON");
      
      return removeSuffix(key, "_json");
      
    } else if (key.endsWith("_spt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is SPATIAL");
      
      return removeSuffix(key, "_spt");
      
    }else if (key.endsWith("_st")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is serializable");
      
      return removeSuffix(key, "_st");
      
    } else if (key.endsWith("_str")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is String");
      
      return removeSuffix(key, "_str");
      
    }
    
    else {
      // A key with no known suffix is rejected. The value argument is read only here, to name its
      // class in the message.
      throw new OraclePropertyGraphException(
          "rebuildKeyandValue: TODO  unsupported type. "
              + value.getClass().getName());
    }
    
  }
  
  /**
   * Strips the data type suffix from the end of the key only, leaving any
   * other occurrence inside the property name untouched.
   */
  private static String removeSuffix(String key, String suffix) {
    // The caller must already have checked endsWith(suffix). For example, key "name_str" with
    // "_str" keeps the first 8 - 4 = 4 characters, giving "name".
    return key.substring(0, key.length() - suffix.length());
  }
  
  /**
   * This function takes the value of the property/attribute and identifies
   * the type to be used within the Solr Index
   * 
   * @param key
   *          A concatenated key (propName + _suffix) to rebuild.
   * @param value
   *          A property value to use.
   * @return Object The value converted back to the type given by the key suffix
   */
  protected static Object rebuildValue(String key, Object value) {
    // Inverse of getValueAsSolrObject, but the conversion is chosen from the key's suffix, not
    // from the value's class. Casts such as (Float) value throw ClassCastException when Solr
    // returns a type other than the one the suffix names. Only value is screened for null, so key
    // must be non-null whenever value is.
    if (value == null) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is null, do nothing");
      return null;
    }
    
    if (key.endsWith("_f")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is float");
      value = (Float) value;
    } else if (key.endsWith("_i")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is integer");
      value = (Integer) value;
      
    } else if (key.endsWith("_d")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is double");
      value = (Double) value;
      
    } else if (key.endsWith("_byt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is byte");
      // Byte and Short were widened to Integer when stored, so they come back as Integer and are
      // narrowed here. For example, Integer 12 under an _byt key becomes (byte) 12. byteValue
      // keeps only the low 8 bits.
      value = ((Integer) value).byteValue();
      
    } else if (key.endsWith("_shrt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is short");
      value = ((Integer) value).shortValue();
      
    } else if (key.endsWith("_l")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is long");
      value = (Long) value;
      
    } else if (key.endsWith("_ch")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is character");
      // Characters were stored as one-character strings, and charAt(0) recovers them. An empty
      // string throws StringIndexOutOfBoundsException here.
      value = ((String) value).charAt(0);
    } else if (key.endsWith("_b")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is boolean");
      value = (Boolean) value;
    } else if (key.endsWith("_dt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is date");
      value = (Date) value;
    } else if (key.endsWith("_uri")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is URI");
      
      // Rebuilds the wrapper from the serialize() string that getValueAsSolrObject stored.
      value = SimpleRdfDataWrapper.getInstance((String) value);
      
    } else if (key.endsWith("_json")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is JSON");
      
      value = SimpleJsonDataWrapper.getInstance((String) value);
      
    } else if (key.endsWith("_spt")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is SPATIAL");
      
      value = SimpleSpatialDataWrapper.getInstance((String) value);
      
    }else if (key.endsWith("_st")) {
        if (ms_bDebug)
          ms_log.debug("rebuildKeyandValue: value is serializable");
        
        try {
          // strToSerializable reverses serializableToStr. Its IOException is rethrown unchecked.
          value = OraclePropertyGraphBase.strToSerializable((String) value);
        } catch (IOException e) {
          throw new OraclePropertyGraphException(e);
        }
        
    } else if (key.endsWith("_str")) {
      if (ms_bDebug)
        ms_log.debug("rebuildKeyandValue: value is String");
      
      value = (String) value;
      
    }
    
    else {
      // A value stored under a key with no known suffix cannot be converted back, so it is
      // rejected with the value's class name.
      throw new OraclePropertyGraphException(
          "rebuildKeyandValue: TODO  unsupported type. "
              + value.getClass().getName());
    }
    return value;
  }
  
  /**
   * Shuts the client down and swallows anything thrown, Errors included, logging it only at debug
   * level. A null client is ignored. Because nothing propagates, it can be called on cleanup paths
   * without hiding an earlier exception.
   */
  public static void quietlyCloseCloudSolrServer(CloudSolrServer cloudSolrServer) {
    try {

	if (cloudSolrServer != null) {
	  ms_log.debug("quietlyCloseCloudSolrServer: close cloud solr server");
          cloudSolrServer.shutdown();
        }

    } catch(Throwable t) {
	ms_log.debug("quietlyCloseCloudSolrServer: exception found, ", t);
    }
  }
  
  /**
   * Sends a Collections API delete for directoryName and repeats it until Solr reports success or
   * the timeout, in milliseconds counted from method entry, has passed. If responses keep failing
   * until the timeout, the method returns quietly. If thrown errors continue past the timeout,
   * they are wrapped in OraclePropertyGraphException. A not-found message is rethrown at once as
   * the original exception, so callers see the SolrJ exception type.
   */
  protected static void dropCollectionCloudServer(CloudSolrServer cloudSolrServer,
      final long timeout,String directoryName) throws IOException, SolrServerException {
    
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "dropCollectionCloudServer: cloud solr server is null, do nothing");
      return;
    }
    
    // The flag is never cleared, here or in the other retry loops below. Each loop is left only
    // through break, return or throw.
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug(
              "dropCollectionCloudServer: commit cloud solr server");
        
        // A new delete request is built on every attempt, so nothing carries over from a failed
        // one.
        CollectionAdminRequest.Delete del = new CollectionAdminRequest.Delete();
        del.setCollectionName(directoryName);
        CollectionAdminResponse res = del.process(cloudSolrServer);
        
        if (ms_bDebug)
          ms_log.debug(
              "dropCollectionCloudServer: done with response ", res);
        
        // A null response, or one whose isSuccess() is false, is not an error by itself. The
        // request is sent again at once, with no pause, until the timeout passes.
        if (res != null && res.isSuccess()) {
          
          if (ms_bShowProgress)
            ms_log.warn(
                "dropCollectionCloudServer: created successfully, done");
          
          break;
          
        } else {
          
          // Example: with a timeout of 30000 and responses that keep failing, the delete is resent
          // until 30000 ms have passed since entry. The loop then exits without throwing.
          if ((System.currentTimeMillis() - lStartTime) >= lTimeout) {
            ms_log.debug(
                "dropCollectionCloudServer: timeout reached, exit");
            break;
          }
        }
        
      } catch (IOException | SolrException | SolrServerException e) {
        
        // Matching uses the lower-cased message text, so it depends on the wording Solr uses. Both
        // phrasings count as a missing collection and leave the retry loop with the exception
        // unchanged.
        if (e.getMessage().toLowerCase().contains("collection not found") ||
            e.getMessage().toLowerCase().contains("could not find collection")) {
          throw e;
        } else {
          
          // Any other failure is retried while time remains. Once elapsed time reaches the
          // timeout, the failure is wrapped and thrown, so a timeout of 0 throws on the first
          // failure.
          if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
            if (ms_bDebug)
              ms_log.debug(
                  "dropCollectionCloudServer: exception found, "
                      + "retry if timeout not reached. Exception is ",
                  e);
          } else {
            
            ms_log.error(
                "dropCollectionCloudServer: timeout exceeded, throw "
                    + "exception");
            throw new OraclePropertyGraphException(e);
          }
        }
      }
    }
  }
  
  /**
   * This function creates a new collection within Apache Solr Server to be
   * used to index data. If the collection already exists, the exception
   * reported by Solr is rethrown.
   * 
   * @param cloudSolrServer
   *          A CloudSolrServer object to query the index
   * @param timeout
   *          Maximum Timeout is milliseconds to try to create the collection
   * @param directoryName
   *          The name of the new collection to be created.
   * @param indexParameters
   *          Solr parameters (config name, shards, replication, node set)
   */
  protected static void createCollectionCloudServer(CloudSolrServer cloudSolrServer,
      final long timeout, String directoryName, SolrParameters indexParameters,
      String docIdentifier) throws IOException, SolrServerException {
    
    // Elapsed time is measured from here, before the null check, so the whole retry budget belongs
    // to this call.
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "createCollectionCloudServer: cloud solr server is null, do nothing");
      return;
    }
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug(
              "createCollectionCloudServer: create collection");
        
        // A fresh Create request is built on each attempt. The collection name and config name are
        // always set; the Solr options below are set only when configured.
        CollectionAdminRequest.Create create = new CollectionAdminRequest.Create();
        
        // Set basic parameters
        create.setCollectionName(directoryName);
        create.setConfigName(indexParameters.getConfigName());
        
        // Set Solr specific parameters like sharding, replication factor, etc
        int numShards = indexParameters.getNumShards();
        // A non-positive count, or a null or empty node set, leaves that option unset, so the
        // server decides it. For example, numShards 0 sends no numShards parameter, while
        // numShards 2 sends 2.
        int repFactor = indexParameters.getReplicationFactor();
        int maxShardsPerNode = indexParameters.getMaxShardsPerNode();
        String szNodeSet = indexParameters.getSolrNodeSet();
        
        if (numShards > 0) {
          create.setNumShards(numShards);
        }
        
        if (repFactor > 0) {
          create.setReplicationFactor(repFactor);
        }
        
        if (maxShardsPerNode > 0) {
          create.setMaxShardsPerNode(maxShardsPerNode);
        }
        
        if (szNodeSet != null && !szNodeSet.isEmpty()) {
          create.setCreateNodeSet(indexParameters.getSolrNodeSet());
        }
        
        CollectionAdminResponse res = create.process(cloudSolrServer);
        
        if (ms_bDebug)
          ms_log.debug(
              "createCollectionCloudServer: done with response ", res);
        
        // As with drop, a failed or null response is retried at once until the timeout. After the
        // timeout the method returns without an exception.
        if (res != null && res.isSuccess()) {
          
          if (ms_bShowProgress)
            ms_log.warn(
                "createCollectionCloudServer: created successfully, done");
          
          break;
          
        } else {
          
          if ((System.currentTimeMillis() - lStartTime) >= lTimeout) {
            ms_log.debug(
                "createCollectionCloudServer: timeout reached, exit");
            break;
          }
        }
        
      }
      
      catch (IOException | SolrException | SolrServerException e) {
        
        // An existing collection is not retried: the original exception is rethrown at once. Any
        // other failure is retried until the timeout and then wrapped.
        if (e.getMessage().toLowerCase().contains("collection already exists")) {
          throw e;
        } else {
          
          if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
            if (ms_bDebug)
              ms_log.debug(
                  "createCollectionCloudServer: exception found, "
                      + "retry if timeout not reached. Exception is ",
                  e);
          } else {
            
            ms_log.error(
                "createCollectionCloudServer: timeout exceeded, throw "
                    + "exception");
            throw new OraclePropertyGraphException(e);
          }
        }
      }
    }
    
  }
  
  /**
   * This function commits the contents of the CloudSolrServer to the
   * indexed.
   * 
   * @param cloudSolrServer
   *          A CloudSolrServer object to query the index
   * @param timeout
   *          Maximum Timeout is milliseconds to try to commit
   */
  public static void commitCloudServer(CloudSolrServer cloudSolrServer,
      final long timeout) {
    
    // Only IOException and SolrServerException are retried. An unchecked SolrException from commit
    // is not caught here and leaves the method at once.
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "commitCloudSolrServer: cloud solr server is null, do nothing");
      return;
    }
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug("commitCloudSolrServer: commit cloud solr server");
        
        // The two true arguments are waitFlush and waitSearcher, so the call returns once a new
        // searcher sees the committed documents.
        cloudSolrServer.commit(true, true);
        
        ms_log.debug("commitCloudSolrServer: commit done");
        return;
        
      }
      
      catch (IOException | SolrServerException e) {
        
        // Example: with a timeout of 0, the first failure already has elapsed >= 0 and is wrapped
        // and thrown. With 5000, failures are retried at once until 5000 ms have passed.
        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          if (ms_bDebug)
            ms_log.debug(
                "commitCloudSolrServer: exception found, "
                    + "retry if timeout not reached. Exception is ",
                e);
        } else {
          
          ms_log.error(
              "commitCloudSolrServer: timeout exceeded, throw "
                  + "exception");
          throw new OraclePropertyGraphException(e);
        }
      }
    }
    
  }
  
  /**
   * This function executes the Solr Query
   * 
   * @param cloudSolrServer
   * @param query
   *          Query to be executed
   * @param timeout
   *          Maximum Timeout is milliseconds to try to execute the query
   */
  protected static QueryResponse executeQueryCloudServer(
      CloudSolrServer cloudSolrServer, SolrQuery query, final long timeout) {
    
    // Returns null only when the client is null. Otherwise the method either returns a response or
    // throws once the timeout has passed.
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "executeQueryCloudServer: cloud solr server is null, do nothing");
      return null;
    }
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug("executeQueryCloudServer: execute query ", query);
        
        // POST carries the query in the request body instead of the URL, which suits the long
        // query strings built by the methods below.
        QueryResponse qr = cloudSolrServer.query(query, SolrRequest.METHOD.POST);
        
        ms_log.debug("executeQueryCloudServer: query done");
        return qr;
        
      } catch (SolrException e) {
        
        // SolrException, which covers query errors reported by the server, is retried under the
        // same timeout rule as connection failures.
        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          if (ms_bDebug)
            ms_log.debug(
                "executeQueryCloudServer: exception found, "
                    + "retry if timeout not reached. Exception is ",
                e);
        } else {
          
          ms_log.error(
              "executeQueryCloudServer: timeout exceeded, throw "
                  + "exception");
          throw new OraclePropertyGraphException(e);
        }
        
      } catch (Exception e) {
        
        // Any other exception, checked or not, is retried the same way, so a query that can never
        // succeed fails only after the whole timeout.
        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          if (ms_bDebug)
            ms_log.debug(
                "executeQueryCloudServer: exception found, "
                    + "retry if timeout not reached. Exception is ",
                e);
        } else {
          
          ms_log.error(
              "executeQueryCloudServer: timeout exceeded, throw "
                  + "exception");
          throw new OraclePropertyGraphException(e);
        }
      }
    }
    // Needed because the loop flag is a variable. Execution reaches this line only if the loop
    // ends without a return or a throw.
    return null;
  }
  
  
  /**
   * This function add new documents to Solr.
   * 
   * @param cloudSolrServer
   * @param docs
   *          Documents to be added to Solr.
   * @param timeout
   *          Maximum Timeout is milliseconds to try to execute the query
   */
  protected static UpdateResponse addDocsToCloudServer(
      CloudSolrServer cloudSolrServer, Collection<SolrInputDocument> docs,
      final long timeout) {
    
    // Sends the whole collection in one add request. On IOException or SolrServerException the
    // same collection is resent until the timeout. No commit is sent here, so visibility to
    // searches waits for a commit such as commitCloudServer.
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "addDocsToCloudServer: cloud solr server is null, do nothing");
      return null;
    }
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug(
              "addDocsToCloudServer: add documents size ", docs.size());
        
        // SolrException is not caught by this method, so a server-side rejection of the batch
        // propagates at once and is not retried.
        UpdateResponse ur = cloudSolrServer.add(docs);
        
        ms_log.debug("addDocsToCloudServer: query done");
        return ur;
        
      }
      
      catch (IOException | SolrServerException e) {
        
        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          if (ms_bDebug)
            ms_log.debug(
                "addDocsToCloudServer: exception found, "
                    + "retry if timeout not reached. Exception is ",
                e);
        } else {
          
          ms_log.error(
              "addDocsToCloudServer: timeout exceeded, throw "
                  + "exception");
          throw new OraclePropertyGraphException(e);
        }
      }
    }
    return null;
  }
  
  
  /**
   * This function deletes the documents matching the given query.
   * 
   * @param cloudSolrServer
   * @param szQuery
   *          Query to be executed, and document to be deleted.
   * @param timeout
   *          Maximum Timeout is milliseconds to try to execute the query.
   */
  protected static UpdateResponse deleteByQueryCloudServer(
      CloudSolrServer cloudSolrServer, String szQuery,
      final long timeout) {
    
    // Deletes the documents matching szQuery in the collection the client targets. The string is
    // passed to Solr unchanged, so any escaping must be done by the caller. The retry rule matches
    // addDocsToCloudServer, and no commit is sent.
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = timeout;
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "deleteByQueryCloudServer: cloud solr server is null, do nothing");
      return null;
    }
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        if (ms_bDebug)
          ms_log.debug(
              "deleteByQueryCloudServer: delete by using query ", szQuery);
        
        UpdateResponse ur = cloudSolrServer.deleteByQuery(szQuery);
        
        ms_log.debug("deleteByQueryCloudServer: query done");
        return ur;
        
      }
      
      catch (IOException | SolrServerException e) {
        
        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          if (ms_bDebug)
            ms_log.debug(
                "deleteByQueryCloudServer: exception found, "
                    + "retry if timeout not reached. Exception is ",
                e);
        } else {
          
          ms_log.error(
              "deleteByQueryCloudServer: timeout exceeded, throw "
                  + "exception");
          throw new OraclePropertyGraphException(e);
        }
      }
    }
    return null;
  }
  
  /**
   * This function check if a collection has already been created or not.
   * 
   * @param cloudSolrServer
   *          A CloudSolrServer object where the Solr collection resides
   * @param directoryName
   *          The name of the collection to check
   */
  protected static boolean collectionExists(
      CloudSolrServer cloudSolrServer, String directoryName) {
    
    // directoryName appears only in log messages. The check runs against the collection the client
    // targets by default, such as the one set by getCloudSolrServer.
    if (ms_bDebug)
      ms_log.debug(
          "collectionExists: started with collection ", directoryName);
    
    if (cloudSolrServer == null) {
      ms_log.debug(
          "collectionExists: cloud solr server is null, do nothing");
      return false;
    }
    
    try {
    	
      // As this function is already called with the correct connection of the collection that
      // we talk to we do a quick sanity query. If we don't have exceptions
      // we assume that the collection exists.
      
      SolrQuery solrQuery = new SolrQuery();
      // One row of *:* is enough, because any successful answer counts as existence, even for an
      // empty collection.
      solrQuery.setRows(1);
      solrQuery.setQuery("*:*");
      cloudSolrServer.query(solrQuery);
      
      if (ms_bDebug)
        ms_log.info(
            "collectionExists: collection " + directoryName
                + " already exists");
      return true;
    }
    
    // A "collection not found" error means the collection does not exist;
    // any other error is rethrown
    
    catch (SolrException e) {
      
      // Only a message containing "collection not found" maps to false. Every other failure,
      // network errors included, is wrapped and thrown, so false always comes from that message.
      if (e.getMessage().toLowerCase().contains("collection not found")) {
        if (ms_bDebug)
          ms_log.debug(
              "collectionExists: collection does not exists. Exception is ",
              e);
        return false;
      }
      throw new OraclePropertyGraphException(e);
    } catch (Exception e) {
      
      // Non-Solr exceptions follow the same rule: the message is matched, and anything else is
      // wrapped and thrown. There is no retry or timeout in this method.
      if (e.getMessage().toLowerCase().contains("collection not found")) {
        if (ms_bDebug)
          ms_log.debug(
              "collectionExists: collection does not exists. Exception is ",
              e);
        return false;
      }
      throw new OraclePropertyGraphException(e);
    }
    
  }
  
  /**
   * Builds a client from solrServerUrl, which is passed to the CloudSolrServer constructor as its
   * ZooKeeper host string. It then sets the default collection and the ZooKeeper client timeout
   * and connects. On failure it retries with a new client until writeTimeout milliseconds have
   * passed since entry. zkTimeout goes unchanged to setZkClientTimeout; writeTimeout bounds only
   * this retry loop.
   */
  public static CloudSolrServer getCloudSolrServer(String solrServerUrl,
      String directoryName, int zkTimeout, long writeTimeout) {
    
    CloudSolrServer solrServer = null;
    
    long lStartTime = System.currentTimeMillis();
    
    final long lTimeout = writeTimeout;
    
    boolean bContinue = true;
    
    while (bContinue) {
      
      try {
        
        // A new client is built on each attempt, so a half-initialised client from a failed
        // attempt is never reused.
        solrServer = new CloudSolrServer(solrServerUrl);
 	
        solrServer.setDefaultCollection(directoryName);
               
        solrServer.setZkClientTimeout(zkTimeout);

        // connect() contacts ZooKeeper, so an unreachable host or cluster shows up here and leads
        // to a retry.
        solrServer.connect();
        
        if (ms_bDebug)
          ms_log.debug("getCloudSolrServer: opened new connection with " + directoryName + " SolR server URL "
              + solrServerUrl + " zk timeout " + zkTimeout );
        
        break;
        
      } catch (SolrException e) {
        
        // The failed client is shut down; a retry builds a new one.
        if (solrServer != null)
          solrServer.shutdown();

        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          
          if (ms_bDebug)
            ms_log.debug(
                "getCloudSolrServer: exception found, retry if timeout "
                    + "not reached.Exception is ",
                e);
          
        } else {
          
          ms_log.error(
              "getCloudSolrServer: timeout exceeded, throw exception");
          // The original exception is kept as the cause, and the message names the host string
          // that was tried.
          throw new OraclePropertyGraphException(
              "Timeout exceeded. Cannot open connection to SolrCloud with host "
                  + solrServerUrl + ". Exception is ",
              e);
        }
        
      } catch (Exception e) {
        
        // The failed client is shut down; a retry builds a new one.
        if (solrServer != null)
          solrServer.shutdown();

        if ((System.currentTimeMillis() - lStartTime) < lTimeout) {
          
          if (ms_bDebug)
            ms_log.debug(
                "getCloudSolrServer: exception found, retry if timeout "
                    + "not reached.Exception is ",
                e);
          
        } else {
          
          ms_log.error(
              "getCloudSolrServer: timeout exceeded, throw exception");
          throw new OraclePropertyGraphException(
              "Timeout exceeded. Cannot open connection to SolrCloud with host "
                  + solrServerUrl + ". Exception is ",
              e);
        }
        
      }
    }
    
    // On success the caller owns the connected client and is responsible for shutting it down, for
    // example with quietlyCloseCloudSolrServer.
    return solrServer;
  }
  
  /**
   * This function parses the query obtained from the String, and with
   * extensions that end in the data type, with the purpose of do certain
   * parameters validations. Notice that the value is pass already
   * "as is"because the calling function should do this trivial parsing by
   * detecting if the string is between double quotes or not.
   * 
   * @param field
   *          The key that we are trying to append
   * @param value
   *          The value type
   * @param dtClass
   *          The data type of the value, or null to try all data types
   * @param useWildCards
   *          Boolean value to know if we use wild cards or not
   * @param analyzer
   *          The analyzer used to obtain the data type queries
   * @param sdf
   *          An intance of the data formatter that is used for dates
   * @param cloudSolrServer
   *          A CloudSolrServer object to query the index
   */
  protected static String getQueryFromStringUsingDatatype(String field,
      String value, Class dtClass, boolean useWildCards, Analyzer analyzer,
      SimpleDateFormat sdf, CloudSolrServer cloudSolrServer) {
    
    // For a numeric dtClass, the text is parsed. If it parses, the normalised number is escaped
    // and joined as key:value; if not, the raw text goes through the Lucene classic parser on the
    // suffixed field, so syntax such as [1 TO 5] is still accepted. For example, field "price"
    // with value "2.50" gives price_f:2.5.
    if (Float.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is float");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      float fValue;
      
      try {
        
        fValue = Float.parseFloat(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(fValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
      
    }
    
    else if (Double.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is double");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      double dValue;
      
      try {
        
        // Example: "1e3" parses to 1000.0, so the query becomes key_d:1000.0, not the text as
        // typed.
        dValue = Double.parseDouble(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(dValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
    }
    
    else if (Integer.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is integer");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      int iValue;
      
      try {
        
        // Example: field "age" with "007" parses to 7 and gives age_i:7. "-3" gives age_i:\-3,
        // because escapeQueryChars escapes the minus sign.
        iValue = Integer.parseInt(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(iValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
    }
    
    else if (Short.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is short");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      int iValue;
      
      try {
        
        // The text is parsed as a short and held in an int. Text outside -32768..32767 throws
        // NumberFormatException and falls back to the Lucene parser.
        iValue = Short.parseShort(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(iValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
    }
    
    else if (Byte.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is byte");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      int iValue;
      
      try {
        
        // The text is parsed as a byte, so "300" is outside -128..127, throws
        // NumberFormatException, and takes the Lucene parser path on the _byt field.
        iValue = Byte.parseByte(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(iValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
    }
    
    else if (Long.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is long");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = null;
      long lValue;
      
      try {
        
        // Example: "9000000000" is beyond the int range but parses as a long, giving
        // key_l:9000000000.
        lValue = Long.parseLong(value);
        
        // The value was able to be parsed correctly
        szValue = ClientUtils.escapeQueryChars(String.valueOf(lValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (NumberFormatException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
    }
    
    else if (Boolean.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is Boolean");
      
      String szKey = appendDTToKey(field, dtClass);
      boolean bValue;
      
      try {
        
        // Only true or false, in any letter case, take the direct path. For example, "TRUE" gives
        // key_b:true, while "yes" goes to the Lucene parser as text.
        if (!"true".equals(value.toLowerCase())
            && !"false".equals(value.toLowerCase())) {
          return parseQueryUsingLuceneParser(szKey, value, analyzer)
              .toString();
        }
        
        bValue = Boolean.parseBoolean(value.toLowerCase());
        
        // The value was able to be parsed correctly
        String szValue = ClientUtils.escapeQueryChars(String.valueOf(bValue));
        
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (Exception nfe) {
        // Any exception raised by the check takes the same fallback as text that is not a boolean.
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
      
    }
    
    else if (Date.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is Double");
      
      String szKey = appendDTToKey(field, dtClass);
      
      String szValue = null;
      
      try {
        
        // The parse only checks the format: its result is replaced on the next line, and the text
        // as given is escaped and used. The query therefore holds the caller's date string, not a
        // reformatted one. A ParseException sends the raw text to the Lucene parser instead.
        szValue = sdf.parse(value).toString();
        szValue = ClientUtils.escapeQueryChars(value);
        
        // The value was able to be parsed correctly
        return appendFieldAndValueinQueryString(szKey, szValue);
        
      }
      
      // The value was not able to be parsed
      // So we use it as is
      // This is a trivial parser that can be improved
      catch (ParseException nfe) {
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
      }
      
    }
    
    else if (Character.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is Character");
      
      String szKey = appendDTToKey(field, dtClass);
      
      // The character value is used as given, without escaping, so any quoting or escaping done by
      // the caller reaches Solr unchanged.
      String szValue = value;
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    }
    
    else if (SimpleRdfDataWrapper.class.equals(dtClass) ||
        SimpleJsonDataWrapper.class.equals(dtClass) ||
        SimpleSpatialDataWrapper.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is DataWrapper");
      
      // The suffix is _uri, _json or _spt, depending on dtClass. As with characters, the text is
      // joined without escaping.
      String szKey = appendDTToKey(field, dtClass);
      
      String szValue = value;
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (Serializable.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is Serializable");
      
      String szKey = appendDTToKey(field, dtClass);
      String szValue = value;
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    }
    
    else if (String.class.equals(dtClass)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryFromStringUsingDatatype: "
            + "value data type is String");
      
      String szKey = appendDTToKey(field, String.class);
      
      // Without wildcards, the text is split on single spaces into an exact phrase on the _str
      // field. For example, "big red car" gives a PhraseQuery of three terms, printed as
      // key_str:"big red car". Two spaces in a row produce an empty-string term.
      if (!useWildCards) {
        // We are looking for a phrase in the document.
        
        String[] splitTokens = value.split(" ");
        
        PhraseQuery query = new PhraseQuery();
        
        if (splitTokens.length >= 1) {
          for (int i = 0; i < splitTokens.length; i++) {
            
//            Term is the tuple mapping field:value; Solr parses the phrase again, so its query
//            characters are escaped
            query.add(new Term(szKey, ClientUtils.escapeQueryChars(splitTokens[i])));
          }
        }
        
        // The query is returned as its toString text, not as a Query object, for use as a Solr
        // query string.
        return query.toString();
        
      } else {
        
        // With wildcards, the analyzer and the classic parser handle the text. Leading wildcards
        // such as *car are allowed.
        return parseQueryUsingLuceneParser(szKey, value, analyzer)
            .toString();
        
      }
      
    }
    
    // No data type given: try all of them
    else if (dtClass == null) {
      
      // With no type given, every typed field is tried. This costs one server probe per type.
      return getQueryFromStringUsingAllDatatypes(field, value, useWildCards,
          analyzer, sdf, cloudSolrServer);
      
    }
    
    else {
      // dtClass is compared with equals, so any class not listed above, including a subclass of a
      // listed one, ends here.
      throw new OraclePropertyGraphException(
          "getQueryFromStringUsingDatatype: TODO "
              + " unsupported type. " + value.getClass().getName());
    }
    
  }
  
  /**
   * This function parses the query obtained from the String, and with
   * different extensions set related to the different dat atypes, with the
   * purpose of do certain parameters validations. Notice that the value is
   * pass already "as is" because the calling function should do this
   * trivial parsing by detecting if the string is between double quotes or
   * not.
   * 
   * @param field
   *          The key that we are trying to append
   * @param value
   *          The value type
   * @param useWildCards
   *          Boolean value to know if we use wild cards or not
   * @param analyzer
   *          The analyzer used to obtain the data type queries
   * @param sdf
   *          An intance of the data formatter that is used for dates
   * @param cloudSolrServer
   *          A CloudSolrServer object to query the index
   */
  protected static String getQueryFromStringUsingAllDatatypes(String field,
      String value, boolean useWildCards, Analyzer analyzer,
      SimpleDateFormat sdf, CloudSolrServer cloudSolrServer) {
    
    // Builds one candidate clause per suffixed field. Each starts from the raw text, which is
    // replaced by the escaped normalised form when the text parses as that type. Each candidate is
    // sent to the server by isValidQuery and kept as a SHOULD clause only if Solr accepts it. The
    // _str clause is added without a probe, so 13 probe queries go to the server per call.
    BooleanQuery bQuery = new BooleanQuery();
    Query query = null;
    SolrQuery solrQuery = null;
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use float");
    
    String szKey = appendDTToKey(field, Float.class);
    
    String szValue = null;
    
    // Example for "42": the float and double candidates become 42.0, and the integer, long, short
    // and byte candidates become 42. For "abc", every numeric parse fails and the raw text is used
    // on each field.
    szValue = value;
    
    float fValue;
    
    try {
      fValue = Float.parseFloat(value);
      szValue = ClientUtils.escapeQueryChars(String.valueOf(fValue));
    } catch (NumberFormatException e) {}
    
    // The candidate is parsed by Lucene before the probe. Text that the classic parser rejects
    // throws OraclePropertyGraphException here instead of just dropping this clause.
    query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
    solrQuery = new SolrQuery(query.toString());
    
    // A rejected probe, for example text that Solr cannot convert for a numeric field, drops only
    // this clause. Any exception during the probe counts as a rejection.
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use double");
    
    String szKey1 = appendDTToKey(field, Double.class);
    
    String szValue1 = null;
    
    szValue1 = value;
    
    double dValue;
    
    try {
      dValue = Double.parseDouble(value);
      szValue1 = ClientUtils.escapeQueryChars(String.valueOf(dValue));
    } catch (NumberFormatException e) {}
    
    Query query1 = parseQueryUsingLuceneParser(szKey1, szValue1, analyzer);
    SolrQuery solrQuery1 = new SolrQuery(query1.toString());
    
    if (isValidQuery(solrQuery1, cloudSolrServer)) {
      bQuery.add(query1, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use integer");
    
    String szKey2 = appendDTToKey(field, Integer.class);
    
    String szValue2 = null;
    
    szValue2 = value;
    
    int iValue;
    
    try {
      iValue = Integer.parseInt(value);
      szValue2 = ClientUtils.escapeQueryChars(String.valueOf(iValue));
    } catch (NumberFormatException e) {}
    
    Query query2 = parseQueryUsingLuceneParser(szKey2, szValue2, analyzer);
    SolrQuery solrQuery2 = new SolrQuery(query2.toString());
    
    if (isValidQuery(solrQuery2, cloudSolrServer)) {
      bQuery.add(query2, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use long");
    
    String szKey3 = appendDTToKey(field, Long.class);
    
    String szValue3 = null;
    
    szValue3 = value;
    
    long lValue;
    
    try {
      lValue = Long.parseLong(value);
      szValue3 = ClientUtils.escapeQueryChars(String.valueOf(lValue));
    } catch (NumberFormatException e) {}
    
    Query query3 = parseQueryUsingLuceneParser(szKey3, szValue3, analyzer);
    SolrQuery solrQuery3 = new SolrQuery(query3.toString());
    
    if (isValidQuery(solrQuery3, cloudSolrServer)) {
      bQuery.add(query3, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use short");
    
    String szKey4 = appendDTToKey(field, Short.class);
    
    String szValue4 = null;
    
    szValue4 = value;
    
    int shValue;
    
    try {
      // Text outside the short range keeps its raw form and is left to the probe to accept or
      // reject on the _shrt field.
      shValue = Short.parseShort(value);
      szValue4 = ClientUtils.escapeQueryChars(String.valueOf(shValue));
    } catch (NumberFormatException e) {}
    
    Query query4 = parseQueryUsingLuceneParser(szKey4, szValue4, analyzer);
    SolrQuery solrQuery4 = new SolrQuery(query4.toString());
    
    if (isValidQuery(solrQuery4, cloudSolrServer)) {
      bQuery.add(query4, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use byte");
    
    String szKey5 = appendDTToKey(field, Byte.class);
    
    String szValue5 = null;
    
    szValue5 = value;
    
    int bValue;
    
    try {
      bValue = Byte.parseByte(value);
      szValue5 = ClientUtils.escapeQueryChars(String.valueOf(bValue));
    } catch (NumberFormatException e) {}
    
    Query query5 = parseQueryUsingLuceneParser(szKey5, szValue5, analyzer);
    SolrQuery solrQuery5 = new SolrQuery(query5.toString());
    
    if (isValidQuery(solrQuery5, cloudSolrServer)) {
      bQuery.add(query5, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use Boolean");
    
    String szKey6 = appendDTToKey(field, Boolean.class);
    
    String szValue6 = null;
    
    szValue6 = value;
    
    boolean boolValue;
    
    try {
      // Only true or false, in any letter case, is normalised to lower case. Any other text stays
      // raw for the _b probe.
      if ("true".equals(value.toLowerCase())
          || "false".equals(value.toLowerCase())) {
        boolValue = Boolean.parseBoolean(value.toLowerCase());
        szValue6 = ClientUtils.escapeQueryChars(String.valueOf(boolValue));
      }
      
    } catch (Exception e) {}
    
    Query query6 = parseQueryUsingLuceneParser(szKey6, szValue6, analyzer);
    SolrQuery solrQuery6 = new SolrQuery(query6.toString());
    
    if (isValidQuery(solrQuery6, cloudSolrServer)) {
      bQuery.add(query6, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use Date");
    
    String szKey7 = appendDTToKey(field, Date.class);
    
    String szValue7 = null;
    
    szValue7 = value;
    
    try {
      // As in the single-type method, a successful parse only confirms the format. The escaped
      // original text is what goes into the clause.
      sdf.parse(value);
      szValue7 = ClientUtils.escapeQueryChars(value);
      
    } catch (ParseException e) {}
    
    Query query7 = parseQueryUsingLuceneParser(szKey7, szValue7, analyzer);
    SolrQuery solrQuery7 = new SolrQuery(query7.toString());
    
    if (isValidQuery(solrQuery7, cloudSolrServer)) {
      bQuery.add(query7, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use is Serializable");
    
    String szKey8 = appendDTToKey(field, Serializable.class);
    
    String szValue8 = null;
    
    szValue8 = value;
    
    // The Serializable, Character and three wrapper fields get the raw text with no conversion or
    // escaping of their own. Only the Lucene parser and the probe decide whether each clause is
    // kept.
    Query query8 = parseQueryUsingLuceneParser(szKey8, szValue8, analyzer);
    SolrQuery solrQuery8 = new SolrQuery(query8.toString());
    
    if (isValidQuery(solrQuery8, cloudSolrServer)) {
      bQuery.add(query8, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug("getQueryFromStringUsingAllDatatypes: try to use Character");
    
    String szKey9 = appendDTToKey(field, Character.class);
    
    String szValue9 = null;
    
    szValue9 = value;
    
    Query query9 = parseQueryUsingLuceneParser(szKey9, szValue9, analyzer);
    SolrQuery solrQuery9 = new SolrQuery(query9.toString());
    
    if (isValidQuery(solrQuery9, cloudSolrServer)) {
      bQuery.add(query9, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use RdfDataWrapper");
    
    String szKey10 = appendDTToKey(field, SimpleRdfDataWrapper.class);
    
    String szValue10 = null;
    
    szValue10 = value;
    
    Query query10 = parseQueryUsingLuceneParser(szKey10, szValue10, analyzer);
    SolrQuery solrQuery10 = new SolrQuery(query10.toString());
    
    if (isValidQuery(solrQuery10, cloudSolrServer)) {
      bQuery.add(query10, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use JsonDataWrapper");
    
    String szKey11 = appendDTToKey(field, SimpleJsonDataWrapper.class);
    
    String szValue11 = null;
    
    szValue11 = value;
    
    Query query11 = parseQueryUsingLuceneParser(szKey11, szValue11, analyzer);
    SolrQuery solrQuery11 = new SolrQuery(query11.toString());
    
    if (isValidQuery(solrQuery11, cloudSolrServer)) {
      bQuery.add(query11, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log.debug(
          "getQueryFromStringUsingAllDatatypes: try to use SpatialDataWrapper");
    
    String szKey12 = appendDTToKey(field, SimpleSpatialDataWrapper.class);
    
    String szValue12 = null;
    
    szValue12 = value;
    
    Query query12 = parseQueryUsingLuceneParser(szKey12, szValue12, analyzer);
    SolrQuery solrQuery12 = new SolrQuery(query12.toString());
    
    if (isValidQuery(solrQuery12, cloudSolrServer)) {
      bQuery.add(query12, BooleanClause.Occur.SHOULD);
    }
    
    if (ms_bDebug)
      ms_log
          .debug("getQueryFromStringUsingAllDatatypes: try to use String");
    
    String szKey13 = appendDTToKey(field, String.class);
    // The String clause follows the same phrase-or-parser choice as
    // getQueryFromStringUsingDatatype.
    if (!useWildCards) {
      // We are looking for a phrase in the document.
      
      String[] splitTokens = value.split(" ");
      
      PhraseQuery bQuery13 = new PhraseQuery();
      
      if (splitTokens.length >= 1) {
        for (int i = 0; i < splitTokens.length; i++) {
          
//          Term is the tuple mapping field:value; Solr parses the phrase again, so its query
//          characters are escaped
          bQuery13.add(new Term(szKey13, ClientUtils.escapeQueryChars(splitTokens[i])));
          
        }
      }
      
      // Added without a probe, so even when every typed probe fails, the query still searches the
      // _str field.
      bQuery.add(bQuery13, BooleanClause.Occur.SHOULD);
      
    } else {
      Query query13 = parseQueryUsingLuceneParser(szKey13, value, analyzer);
      bQuery.add(query13, BooleanClause.Occur.SHOULD);
      
    }
    
    // When all probes fail, the result is a BooleanQuery with the single _str clause. Its toString
    // text is what callers receive.
    return bQuery.toString();
  }
  
  /**
   * Builds the query string for a field and a value, using the data type
   * of the value to choose the suffixed field name.
   */
  protected static String getQueryUsingDatatypes(String field, Object value,
      Class dtClass, boolean useWildCards, SimpleDateFormat sdf,
      Analyzer analyzer, CloudSolrServer cloudSolrServer) {
    
    // Typed values are matched by runtime class and become exact key:value terms with escaped
    // text. Only String values are parsed further, through getQueryFromStringUsingDatatype with
    // dtClass. For non-String values, dtClass is used only in the wrapper branch.
    if (value instanceof Float) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is float, "
            + "treat as float range");
      
      // Example: Float 1.5f on field "w" gives w_f:1.5, and Integer -3 on "x" gives x_i:\-3 after
      // escaping.
      float fValue = ((Float) value).floatValue();
      String szKey = appendDTToKey(field, Float.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(fValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Double) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is double, "
            + "treat as double range");
      
      double dValue = ((Double) value).doubleValue();
      String szKey = appendDTToKey(field, Double.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(dValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Integer) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is integer, "
            + "treat as integer range");
      
      int iValue = ((Integer) value).intValue();
      String szKey = appendDTToKey(field, Integer.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(iValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Long) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is long, "
            + "treat as long range");
      
      long lValue = ((Long) value).longValue();
      String szKey = appendDTToKey(field, Long.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(lValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Short) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is short, "
            + "treat as integer range");
      
      int iValue = ((Short) value).intValue();
      String szKey = appendDTToKey(field, Short.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(iValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Byte) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is byte, "
            + "treat as integer range");
      
      int bValue = ((Byte) value).intValue();
      String szKey = appendDTToKey(field, Byte.class);
      String szValue = ClientUtils.escapeQueryChars(String.valueOf(bValue));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Boolean) {
      
      if (ms_bDebug)
        ms_log.debug(
            "getQueryUsingDatatypes: value is Boolean, treat as int range");
      
      // Example: Boolean.TRUE on field "active" gives active_b:true.
      String szValue = ((Boolean) value).booleanValue() ? "true" : "false";
      String szKey = appendDTToKey(field, Boolean.class);
      
      szValue = ClientUtils.escapeQueryChars(szValue);
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Date) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Date, "
            + "treat as long range");
      
      String szKey = appendDTToKey(field, Date.class);
      // Dates are formatted with the caller's SimpleDateFormat. Colons and other query characters
      // in the formatted text are then escaped with a backslash.
      String szValue = sdf.format((Date) value);
      szValue = ClientUtils.escapeQueryChars(szValue);
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Character) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Serializable, "
            + "treat as term query");
      
      String szValue = String.valueOf(((Character) value).charValue());
      // Example: the Character ':' on field "c" gives c_ch:\: after escaping.
      szValue = ClientUtils.escapeQueryChars(szValue);
      
      String szKey = appendDTToKey(field, Character.class);
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof SimpleRdfDataWrapper
        || value instanceof SimpleJsonDataWrapper
        || value instanceof SimpleSpatialDataWrapper) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is DataWrapper, "
            + "treat as StringField");
      
      // For wrapper values, the suffix comes from dtClass, not from the value's class. When
      // dtClass is null, appendDTToKey leaves the field bare. The text is the inherited
      // getValueAsString rendering, escaped.
      String szKey = appendDTToKey(field, dtClass);
      
      String szValue = ClientUtils.escapeQueryChars(getValueAsString(value,sdf));
      
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof Serializable && !(value instanceof String)) {
      
      if (ms_bDebug)
        ms_log.debug("getQueryUsingDatatypes: value is Serializable, "
            + "treat as term query");
      
      String szValue = null;
      try {
        // String is excluded from this branch so that it reaches the String branch. Other
        // Serializable values use the same serializableToStr encoding that getValueAsSolrObject
        // stores under _st.
        szValue = OraclePropertyGraphBase.serializableToStr((Serializable) value);
      } catch (IOException ioe) {
        throw new OraclePropertyGraphException(ioe);
      }
      
      String szKey = appendDTToKey(field, Serializable.class);
      
      szValue = ClientUtils.escapeQueryChars(szValue);
    
      return appendFieldAndValueinQueryString(szKey, szValue);
      
    } else if (value instanceof String) {
      
      return getQueryFromStringUsingDatatype(field, (String) value, dtClass,
          useWildCards, analyzer, sdf, cloudSolrServer);
      
    }
    
    else {
      // Values of a type not listed above, and not Serializable, are rejected with their class
      // name.
      throw new OraclePropertyGraphException(
          "getQueryUsingDatatypes: TODO  unsupported type. "
              + value.getClass().getName());
    }
    
  }
  
  protected static String appendFieldAndValueinQueryString(String field,
      String szValue) {
    
    // Plain concatenation with no escaping; any escaping is done by the caller. For example,
    // ("age_i", "7") gives age_i:7.
    return field + ":" + szValue;
    
  }

  private static Query parseQueryUsingLuceneParser(String field,
      String szValue, Analyzer analyzer) {
    
    // field becomes the default field for unqualified terms, and the analyzer tokenises the text.
    // The query uses Lucene's classic syntax.
    QueryParser queryParser = new QueryParser(Version.LUCENE_CURRENT, field, analyzer);
    
    queryParser.setAllowLeadingWildcard(true);
    // Leading wildcards such as *son are allowed, and expanded terms such as wildcard, prefix and
    // range terms keep their case instead of being lowercased.
    queryParser.setLowercaseExpandedTerms(false);
    
    Query query;
    
    try {
      query = queryParser.parse(szValue);
      
    } catch (org.apache.lucene.queryparser.classic.ParseException e) {
      // A syntax error in szValue becomes an unchecked OraclePropertyGraphException, which the
      // query builders above let propagate.
      throw new OraclePropertyGraphException(e);
    }
    
    return query;
  }
  
  private static boolean isValidQuery(SolrQuery query, CloudSolrServer cloudSolrServer) {
    try {
      // This sets rows on the caller's SolrQuery object. One row is enough to learn whether Solr
      // can run the query.
      query.setRows(1);
      cloudSolrServer.query(query, SolrRequest.METHOD.POST);
      return true;
    }

    catch (SolrException e) {
      // Any exception, including a network failure, is reported as an invalid query. No retry or
      // timeout applies here.
      return false;
      
    } catch (Exception e) {      
      return false;
    }
    
  }
  
  /**
   * The _str and _st clauses are always added. The 12 other suffixes are each probed with the raw
   * text as key:value, unescaped, and added as a SHOULD clause only if Solr accepts the probe. For
   * example, key "age" with "42" probes age_i:42, age_dt:42 and so on, and the accepted ones are
   * ORed with age_str and age_st.
   */
  protected static String getQueryFindAllDTFromKV(String key,
      String szValue, Analyzer analyzer, CloudSolrServer cloudSolrServer) {
    
    String szKey = key;
    
    SolrQuery solrQuery = null;
    
    Query query = null;
    
    BooleanQuery bQuery = new BooleanQuery();
    
    // Check first the string field
    szKey = key + "_str";
    
    query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
    bQuery.add(query, BooleanClause.Occur.SHOULD);
    
    // Check if the value is a integer
    szKey = key + "_i";
    
    // The probe string is plain concatenation, while the clause that is kept comes from the Lucene
    // parser, so the two can differ when the analyzer changes the text.
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value date
    szKey = key + "_dt";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Float
    szKey = key + "_f";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Double
    szKey = key + "_d";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Long
    szKey = key + "_l";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Byte
    szKey = key + "_byt";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Short
    szKey = key + "_shrt";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is character
    szKey = key + "_ch";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    // Check if the value is Boolean
    szKey = key + "_b";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    szKey = key + "_uri";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    szKey = key + "_spt";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    szKey = key + "_json";
    
    solrQuery = new SolrQuery(szKey + ":" + szValue);
    
    if (isValidQuery(solrQuery, cloudSolrServer)) {
      query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
      bQuery.add(query, BooleanClause.Occur.SHOULD);
    }
    
    szKey = key + "_st";
    
    // Like _str, the _st field is added without a probe.
    query = parseQueryUsingLuceneParser(szKey, szValue, analyzer);
    bQuery.add(query, BooleanClause.Occur.SHOULD);
    
    // Returns the toString of the combined BooleanQuery, ready to use as a Solr query string.
    return bQuery.toString();
    
  }
  
  /**
   * Append the data type to a key
   */
  public static String appendDTToKey(String key, Class dtClass) {
    
    // A null class leaves the key bare, so ("age", null) gives age. Otherwise the suffix is
    // appended, so ("age", Integer.class) gives age_i. Unsupported classes throw from
    // getDatatypePrefix.
    if (dtClass == null) {
      return key;
    } else {
      return key + SolrIndexUtils.getDatatypePrefix(dtClass);
    }
  }
  
}
