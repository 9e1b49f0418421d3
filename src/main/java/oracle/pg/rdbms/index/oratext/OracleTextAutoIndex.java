/*
 * Provides the Oracle Text auto index, where the database itself keeps the text index current as
 * elements change. So add, put and the remove overloads only log, and refreshIndex plus every
 * indexElements/reindex variant returns at once. Batch checks, removeAll, buildSearchTerm,
 * getElementsFromPG and the connection-array methods throw OraclePropertyGraphException. The two-
 * and three-argument query, count and get methods fill in the wildcard flag from the
 * ParametersBase singleton. They then pass null as an extra argument to the wider get, count and
 * getPartitioned overloads, which are not defined in this class. The constructor keeps a copy of
 * the caller's Parameter array, and getParameters and getOracleIndexParameters hand out further
 * copies of it.
 */
package oracle.pg.rdbms.index.oratext;

import com.tinkerpop.blueprints.CloseableIterable;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.OraclePropertyGraphException;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleJsonDataWrapper;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.SimpleRdfDataWrapper;
import oracle.pg.common.SimpleSpatialDataWrapper;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndexParameters;

public abstract class OracleTextAutoIndex<T extends Element> implements
    OracleAutoIndex<T>
{

  // Instance fields
  private String m_szIndexName;
  private Class<T> m_indexClass;
  protected OraclePropertyGraphBase m_opg;
  /**
   * Holds this index's own copy of the array, so later changes to the caller's array slots do not
   * reach it; the Parameter objects themselves are shared.
   */
  private Parameter[] m_parameters;
  /**
   * Built straight from the caller's array together with the graph, before the copy below is made.
   */
  private OracleTextParameters m_indexParameters;

  private static SimpleLog ms_log = SimpleLog
      .getLog(OracleTextAutoIndex.class);
  /**
   * Both flags are read once, when the class loads, so a later change to the log level or to the
   * progress setting is not seen here.
   */
  protected final static boolean ms_bDebug = ms_log.isDebugEnabled();
  protected static final boolean ms_bShowProgress = ParametersBase
      .getInstance().showProgress();

  /**
   * 
   * @param indexName
   * @param indexClass
   * @param oraclePropertyGraph
   */
  public OracleTextAutoIndex(String indexName, Class<T> indexClass,
      OraclePropertyGraphBase oraclePropertyGraph,
      Parameter[] indexParameters, boolean clear)
  {
    m_szIndexName = indexName;
    m_indexClass = indexClass;
    m_opg = oraclePropertyGraph;
    m_indexParameters = new OracleTextParameters(indexParameters, m_opg);
    // Needs a non-null array: reading length on null throws NullPointerException.
    m_parameters = new Parameter[indexParameters.length];

    // copy the given parameters
    for (int idx = 0; idx < indexParameters.length; idx++)
    {
      m_parameters[idx] = indexParameters[idx];
    }

    ms_log.debug("constructor: done");
  }

  /*
   * Elements are indexed by the database when they are inserted, so this
   * method is a no-op.
   */
  @Override
  final public void add(T element)
  {
    ms_log.debug("add(element): already handled by the database, do nothing");
  }

  /*
   * This is a utility method that is used to determine the data type prefix to
   * use depending on the class of the value
   */
  public int getDatatypePrefix(Class dtClass)
  {
    // Every branch below either sets the prefix or throws, so this starting value only matters for
    // String, which sets the same value again.
    int prefix = 0x01;

    // Wrapper types are tested with equals, so only the exact class matches. A primitive class
    // such as int.class matches none of them and reaches the exception, while Integer.class yields
    // 0x02.
    if (dtClass.equals(String.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is String");

      prefix = 0x01;
    }
    else if (dtClass.equals(Float.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is float");
      prefix = 0x03;
    }
    else if (dtClass.equals(Integer.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Integer");
      prefix = 0x02;
    }
    else if (dtClass.equals(Double.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Double");
      prefix = 0x04;
    }
    else if (dtClass.equals(Long.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Long");
      prefix = 0x07;
    }
    else if (dtClass.equals(Short.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Short");
      prefix = 0x08;
    }
    else if (dtClass.equals(Byte.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Byte");
      prefix = 0x09;
    }
    else if (dtClass.equals(Character.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Character");
      prefix = 0x0a;
    }
    else if (dtClass.equals(Boolean.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Boolean");
      prefix = 0x06;
    }
    else if (Date.class.isAssignableFrom(dtClass))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Date");
      prefix = 0x05;
    }
    else if (SimpleRdfDataWrapper.class.isAssignableFrom(dtClass))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is URI");
      prefix = 0x1e; // URI
    }
    else if (SimpleJsonDataWrapper.class.isAssignableFrom(dtClass))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is JSON");
      prefix = 0x19;
    }
    else if (SimpleSpatialDataWrapper.class.isAssignableFrom(dtClass))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is SPATIAL");
      prefix = 0x14;
    }
    else if (dtClass.equals(Serializable.class))
    {
      if (ms_bDebug)
        ms_log.debug("getDatatypePrefix: value is Serializable");
      prefix = 0x65;
    }
    else
    {
      // Any other class, such as BigDecimal, stops here with an exception instead of a prefix; a
      // null class throws NullPointerException earlier, at the first equals call.
      throw new OraclePropertyGraphException(
          "getDatatypePrefix: TODO  unsupported type. " + dtClass);
    }
    return prefix;
  }

  @Override
  public void clearIndex()
  {
    // nothing to do, keep for now
    ms_log.debug("clearIndex: operation not supported, do nothing");
  }

  @Override
  public void close()
  {
    ms_log.debug("close: operation not supported, do nothing");
  }

  @Override
  public void commit()
  {
    ms_log.debug("close: operation not supported, do nothing");
  }

  @Override
  final public Class<T> getIndexClass()
  {
    return m_indexClass;

  }

  @Override
  final public String getGraphName()
  {
    return m_opg.getGraphName();
  }

  @Override
  final public CloseableIterable<T> query(String key, Object value)
  {
    // The default wildcard setting is read from the ParametersBase singleton on each call, so a
    // change to it affects later queries.
    return query(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  final public CloseableIterable<T> query(String key, Object value,
      boolean useWildcards)
  {
    // query and get are the same operation here.
    return get(key, value, useWildcards);

  }

  @Override
  final public long count(String key, Object value)
  {
    return count(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  final public long count(String key, Object value, boolean acceptWildcard)
  {

    // Passes null as the third argument of the four-argument count, which is implemented outside
    // this class.
    return count(key, value, null, acceptWildcard);
  }

  // batch operations are not supported by Oracle Text
  @Override
  final public boolean isDelBatchEmpty()
  {
    // These batch checks throw instead of returning a value, so code that checks for pending
    // batches before flushing cannot be used with this index.
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public boolean isDelBatchFull()
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public boolean isUpdatesBatchEmpty()
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public boolean isUpdatesBatchFull()
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public void removeAll(String key)
  {
    // Dropping a key from the index is likewise not offered through this class.
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public void remove(T element)
  {
    ms_log.debug("remove(element): already handled by the database, do nothing");
  }

  @Override
  final public void refreshIndex(long lStartSCN, long lEndSCN)
  {
    // nothing to do
    return;

  }

  @Override
  public Parameter<String, Object>[] getParameters()
  {

    if (m_parameters == null)
      return null;

    // Builds a new array each call from the raw-typed copy (an unchecked conversion), so callers
    // may change its slots without affecting this index.
    Parameter<String, Object>[] parameters = new Parameter[m_parameters.length];
    for (int idx = 0; idx < m_parameters.length; idx++)
    {
      parameters[idx] = m_parameters[idx];
    }

    return parameters;
  }

  /**
   * return the Oracle Text index parameter object
   */
  @Override
  public OracleIndexParameters getOracleIndexParameters()
  {
    // Creates a new parameters object on every call, from a fresh copy of the stored parameters.
    return OracleTextIndexParameters.getInstance(getParameters());
  }

  @Override
  final public String buildSearchTerm(String key, Object value)
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public String buildSearchTerm(String key, Object value, Class dtClass)
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public String getIndexName()
  {
    return m_szIndexName;
  }

  // return Oracle Text parameters
  public OracleTextParameters getIndexParameters()
  {

    return m_indexParameters;
  }

  /**
   * No Op, this is already automatically done by the database.
   */
  @Override
  public void put(String key, Object value, T element)
  {
    ms_log.debug("put: already handled by the database, do nothing");
  }

  /**
   * No Op, this is already automatically done by the database.
   */
  @Override
  final public void remove(String key, Object value, T element)
  {
    ms_log.debug("remove: already handled by the database, do nothing");
  }

  @Override
  public boolean containsIndexedKey(String key)
  {
    // specialized implementation to handle "*" for full document indexing
    if (m_opg.getOracleIndexManager().containsIndexedKey("*", getIndexClass()))
      return true;

    return m_opg.getOracleIndexManager().containsIndexedKey(key, getIndexClass());
  }

  @Override
  final public Iterable<T> getElementsFromPG()
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public Iterable<T> getElementsFromPG(String key)
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");

  }

  @Override
  final public Iterable<T> getElementsFromPG(String[] keys)
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");

  }

  @Override
  final public Iterable<T>[] getElementsFromPG(String[] keys, Object[] conns,
      int startSplitID)
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");
  }

  @Override
  final public List<String> loadIndexedKeys()
  {
    // Copies the indexed keys into a new list, so changes the caller makes to the result do not
    // reach the source collection.
    return new ArrayList<String>(getIndexedKeys());
  }

  @Override
  final public void indexElements()
  {

    // Elements are indexed by the database, so there is nothing to load here; the reindex variants
    // below return for the same reason.
    return;
  }

  @Override
  final public void indexElementsPartitioned()
  {
    return;
  }

  @Override
  final public void reindexElementsPartitioned(String key)
  {

    return;
  }

  @Override
  final public void reindexElements()
  {
    return;
  }

  @Override
  final public void reindexElementsPartitioned()
  {
    return;
  }

  @Override
  final public void reindexElements(String[] indexedKeys)
  {
    return;
  }

  @Override
  final public void reindexElementsNoPartitioned(String[] indexedKeys)
  {

    return;
  }

  @Override
  final public void reindexElementsPartitioned(String[] indexedKeys)
  {
    return;
  }

  @Override
  final public Object[] getConnectionsArray() throws Exception
  {
    // Connection arrays belong to the partitioned operations above, which are not offered through
    // this class.
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");

  }

  @Override
  final public void closeConnectionsArray()
  {
    throw new OraclePropertyGraphException(
        "Operation not supported in Oracle Text");

  }

  @Override
  final public CloseableIterable<T> get(String key, Object value)
  {

    return get(key, value, ParametersBase.getInstance().getUseWildcards());
  }

  @Override
  final public CloseableIterable<T> get(String key, Object value,
      boolean acceptWildcard)
  {

    // Same delegation pattern as count: null goes in as the third argument of the four-argument
    // get.
    return get(key, value, null, acceptWildcard);
  }

  @Override
  final public CloseableIterable<T>[] getPartitioned(Object[] connections,
      String key, Object value, boolean acceptWildcard, int startShardId)
  {

    // Null is placed between value and acceptWildcard, matching the get and count delegations; the
    // connections and start shard id are passed through unchanged.
    return getPartitioned(connections, key, value, null, acceptWildcard,
        startShardId);

  }


}
