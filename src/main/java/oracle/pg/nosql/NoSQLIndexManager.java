/*
 * Stores and reloads text-index metadata for a property graph kept in Oracle NoSQL tables, and
 * builds Lucene or Solr index objects from it. Each index has one row in a parent table, keyed by
 * index name, entity type and an index-type flag. Each key of a keyed index adds a row to a child
 * table that shares the same key prefix. Writes go through addIndexMetadata and
 * deleteIndexMetadata. Reads pass each stored row to getIndexFromRow, which turns the row into a
 * Parameter array and hands it to the four get...FromPG factories; these pick the engine from the
 * "search-engine" parameter. The constructor uses this same read path to restore stored vertex and
 * edge auto indexes.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.kv.Direction;
import oracle.kv.table.Index;
import oracle.kv.table.IndexKey;
import oracle.kv.table.KeyPair;
import oracle.kv.table.MultiRowOptions;
import oracle.kv.table.PrimaryKey;
import oracle.kv.table.Row;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;
import oracle.kv.table.TableIterator;
import oracle.kv.table.TableIteratorOptions;
import oracle.kv.table.TableOpExecutionException;
import oracle.kv.table.TableOperation;
import oracle.kv.table.TableOperationFactory;
import oracle.pg.common.SimpleLog;
import oracle.pg.nosql.index.lucene.NoSQLLuceneEdgeAutoIndex;
import oracle.pg.nosql.index.lucene.NoSQLLuceneVertexAutoIndex;
import oracle.pg.nosql.index.solr.NoSQLSolrEdgeAutoIndex;
import oracle.pg.nosql.index.solr.NoSQLSolrVertexAutoIndex;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.lucene.LuceneEdgeIndex;
import oracle.pg.text.lucene.LuceneIndex;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.lucene.LuceneParameters;
import oracle.pg.text.lucene.LuceneVertexIndex;
import oracle.pg.text.lucene.OracleDirectory;
import oracle.pg.text.solr.SolrEdgeIndex;
import oracle.pg.text.solr.SolrIndex;
import oracle.pg.text.solr.SolrParameters;
import oracle.pg.text.solr.SolrVertexIndex;

/**
 *  Class that helps with the management of indices in Oracle NoSQL
 *  database.
 */
public class NoSQLIndexManager extends OracleIndexManager
{
  /**
   * Logger shared by all instances of the manager.
   */
  private static SimpleLog ms_log = SimpleLog.getLog(NoSQLIndexManager.class);
  /**
   * Read once when the class loads. Guarded debug calls follow the log level in force at that
   * moment and ignore later changes. Several calls below log without this guard.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Column names in the parent and child index tables. ein holds the index name, et the entity
   * type as an int, and it the index-type flag: 1 when the metadata was stored with a key, 0
   * otherwise. k holds the indexed key in child rows. The remaining columns hold Lucene settings.
   */
  protected static final String CONST_EIN = "ein";
  protected static final String CONST_USEDT = "usedt";
  protected static final String CONST_ET = "et";
  protected static final String CONST_IT = "it";
  protected static final String CONST_K = "k";
  protected static final String CONST_DT = "dt";
  protected static final String CONST_LOC = "loc";
  protected static final String CONST_VERSION = "version";
  protected static final String CONST_NUMDIRS = "numdirs";
  /**
   * Short column names for the Solr settings. sa is written only when the node set is non-empty,
   * so readers must treat it as optional.
   */
  private static final String  CONST_SOLR_MAX_SHARDS_PER_NODE       = "ms";
  private static final String CONST_SOLR_REP_FACTOR                 = "rf";
  private static final String CONST_SOLR_NUM_SHARDS                 = "sh";
  private static final String CONST_ZK_TIMEOUT                      = "zt";
  private static final String CONST_SOLR_ADMIN_URL                  = "sa";
  private static final String CONST_SOLR_CONFIG_NAME                = "cf";
  private static final String CONST_SOLR_SERVER_URL                 = "ss";
  private static final String CONST_SE                              = "se";

  /**
   * Codes written to the se column. getIndexFromRow reads 0 as Solr and any other value as Lucene.
   */
  private static final int ms_iLuceneIndex = 1;
  private static final int ms_iSolrIndex = 0;

  /**
   * The inherited m_opg, cast once so the NoSQL table accessors (table API, parent and child index
   * tables, iterator options) can be reached.
   */
  private OraclePropertyGraph m_opgNoSql;

  /**
   * Instance copy of the progress setting. When it is set, the four factory methods log at info
   * level which engine they chose.
   */
  private boolean ms_bShowProgress = Parameters.getInstance().showProgress();

  /**
   * Restores auto indexes while the manager is built. Vertices are handled first, then edges. For
   * each, if a stored auto index exists it is rebuilt from its row and its indexer is enabled.
   */
  NoSQLIndexManager(OraclePropertyGraph opg)
  {
    super(opg);
    // Must run before the lookups below, because getAutoIndexFromDB reads the tables through
    // m_opgNoSql.
    m_opgNoSql = (OraclePropertyGraph) m_opg;
    if (existsAutoIndexInDB(Vertex.class))
    {
      ms_log.debug("constructor: get existing auto vertex index from DB");
      m_vertexAutoIndex = getAutoIndexFromDB(getVertexAutoIndexName(),
                                             Vertex.class);
      // getAutoIndexFromDB returns null when no row with it=1 matches. The indexer is therefore
      // enabled only for an index that was actually rebuilt.
      if (m_vertexAutoIndex != null)
      {
        ms_log.debug("constructor: enable vertex auto index");
        enableVertexAutoIndexer();
      }
    }
    if (existsAutoIndexInDB(Edge.class))
    {
      ms_log.debug("constructor: get existing auto edge index from DB");
      m_edgeAutoIndex = getAutoIndexFromDB(getEdgeAutoIndexName(),
                                           Edge.class);
      // Same rule as for vertices: a null result leaves the edge auto indexer disabled.
      if (m_edgeAutoIndex != null)
      {
        ms_log.debug("constructor: enable edge auto index");
        enableEdgeAutoIndexer();
      }
    }
    if (ms_bDebug)
      ms_log.debug("constructor: done");
  }

  /**
   * Store index metadata in the database for this index
   *
   * @param index
   */
  protected <T extends Element> void addIndexMetadata(OracleIndex<T> index, String key)
  {
    // A null index is ignored and nothing is written.
    if (index == null)
    {
      if (ms_bDebug) ms_log.debug("addKeyIndexMetadata: index is null, do nothing");
      return;
    }
    if (ms_bDebug) ms_log.debug("addKeyIndexMetadata: start with index ",
                                index.getIndexName());

    try
    {
      // The parent row records the name, the entity type, the it flag, the engine code and that
      // engine's settings. For a non-null key, a child row with the same ein, et and it plus k is
      // added. Example: key "name" on index X gives parent (X, et, 1, ...) and child (X, et, 1,
      // "name"). Both puts are sent in one execute call, which runs the list as a single unit.
      TableAPI tableH = m_opgNoSql.getTableAPI();
      Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
      Table tCIndexTab = m_opgNoSql.getChildIndexesNoSQLTab();
      TableOperationFactory tof = tableH.getTableOperationFactory();
      ArrayList<TableOperation> opList = new ArrayList<TableOperation>();

      Row row = tIndexTab.createRow();
      row.put(CONST_EIN, index.getIndexName());
      row.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(index.getIndexClass()));
      // it becomes 1 whenever a key is supplied and 0 otherwise. Later lookups query it=1 for auto
      // indexes and it=0 for manual ones.
      int iType = 0;
      if (key != null)
        iType = 1;
      else
        iType = 0;
      row.put(CONST_IT, iType);

     //search engine
      if (index instanceof LuceneIndex)
      {
        // Only LuceneIndex and SolrIndex are handled. Any index that is not a LuceneIndex takes
        // the Solr branch, where it is cast to SolrIndex.
        row.put(CONST_SE, ms_iLuceneIndex);
        addLuceneParametersToRow(row, index); 
      }
      else 
      {
        row.put(CONST_SE, ms_iSolrIndex);
        addSolrParametersToRow(row, index);
      }

      // Null ReturnRow, with abortIfUnsuccessful set, so a failed put stops the whole list. A row
      // with the same primary key is overwritten.
      opList.add(tof.createPut(row, null, true));

      // Without a key only the parent row is written; no child row exists for manual indexes.
      if (key != null)
      {
        Row childRow = tCIndexTab.createRow();
        childRow.put(CONST_EIN, index.getIndexName());
        childRow.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(index.getIndexClass()));
        childRow.put(CONST_IT, iType);
        childRow.put(CONST_K, key);
        opList.add(tof.createPut(childRow, null, true));
      }
      // A failure in the operation list arrives as TableOpExecutionException and is rethrown
      // wrapped in OraclePropertyGraphException.
      tableH.execute(opList, null);
    }
    catch(TableOpExecutionException e)
    {
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) ms_log.debug("addIndexMetadata: done.......");
    }
  }

  /**
   * Copies the Lucene settings into columns dt, loc, numdirs, version and usedt. The directory
   * type and the datatype flag are stored as ints; locations and version as strings.
   * getLuceneParametersFromRow reverses this encoding.
   */
  private void addLuceneParametersToRow(Row row, OracleIndex index)
  {
    LuceneParameters parameters =  ((LuceneIndex) index).getIndexParameters();
    OracleDirectory.DirectoryType dirType = parameters.getDirectoryType();
    if (ms_bDebug) ms_log.debug("addIndexMetadata: add directory type ",
                                dirType);
    // LuceneIndexParameters turns the directory enum into the int stored in dt. getDirectoryType
    // turns it back on read.
    int iDirType = LuceneIndexParameters.getDirectoryTypeAsInt(dirType);
    row.put(CONST_DT, iDirType);
    String szLocation = parameters.getLocationsAsString();
    if (ms_bDebug) ms_log.debug("addIndexMetadata: add location ",
                                szLocation);
    row.put(CONST_LOC, szLocation);
    int iNumSubDirs = parameters.getNumSubDirs();
    if (ms_bDebug) ms_log.debug("addIndexMetadata: add number of subdirs ",
                                iNumSubDirs);
    row.put(CONST_NUMDIRS, iNumSubDirs);
    String szVersion = parameters.getVersion().toString();
    if (ms_bDebug) ms_log.debug("addIndexMetadata: add lucene version ",
                                szVersion);
    row.put(CONST_VERSION, szVersion);
    // true is stored as 1 and false as 0. On read, LuceneIndexParameters.useDatatypes converts the
    // int back.
    int iUseDT = parameters.useDatatypes() ? 1 : 0;
    if (ms_bDebug) ms_log.debug("addIndexMetadata: add use datatypes ",
                                iUseDT);
    row.put(CONST_USEDT, iUseDT);
  }

  /**
   * Copies the Solr settings into columns cf, ss, sa, zt, sh, rf and ms. The node set goes into sa
   * and is read back under the "solr-admin-url" parameter name.
   */
  private void addSolrParametersToRow(Row row, OracleIndex index)
  {
    // The caller's instanceof check guarantees this index is not a LuceneIndex; the cast assumes
    // it is a SolrIndex.
    SolrParameters parameters =  ((SolrIndex) index).getIndexParameters();     

    String configName = parameters.getConfigName();
    ms_log.debug("addSolrParametersToRow: configuration name",
                 configName);
    row.put(CONST_SOLR_CONFIG_NAME, configName);
    String solrServerUrl = parameters.getSolrServerUrl();
    ms_log.debug("addSolrParametersToRow: solrServerUrl",
                 solrServerUrl);
    row.put(CONST_SOLR_SERVER_URL, solrServerUrl);
    String solrAdminUrl = parameters.getSolrNodeSet();
    ms_log.debug("addSolrParametersToRow: solr node set",
                 solrAdminUrl);
    // A null or empty node set leaves sa unset. getSolrParametersFromRow adds the matching
    // parameter only when the field reads back non-null.
    if (solrAdminUrl != null && !solrAdminUrl.isEmpty()) 
      row.put(CONST_SOLR_ADMIN_URL, solrAdminUrl);
    int zkTimeout = parameters.getZkTimeout();
    ms_log.debug("addSolrParametersToRow: zookeeper timeout",
                 zkTimeout);
    row.put(CONST_ZK_TIMEOUT, zkTimeout);
    int numShards = parameters.getNumShards();
    ms_log.debug("addSolrParametersToRow: number of shards",
                 numShards);
    row.put(CONST_SOLR_NUM_SHARDS, numShards);
    int replicationFactor = parameters.getReplicationFactor();
    ms_log.debug("addSolrParametersToRow: replication factor",
                 replicationFactor);
    row.put(CONST_SOLR_REP_FACTOR, replicationFactor);
    int maxShardsPerNode = parameters.getMaxShardsPerNode();
    ms_log.debug("addSolrParametersToRow: maximum shards per node",
                 maxShardsPerNode);
    row.put(CONST_SOLR_MAX_SHARDS_PER_NODE, maxShardsPerNode);
  }


  /**
   * Checks whether an index contains a certain key using database operation.
   *
   * @param key the key to check.
   *
   * @return whether the key is used in thins index.
   */
  protected <T extends Element> boolean containsIndexedKeyFromDB
    (String key, String indexName, Class<T> indexClass)
  {
    // A null key throws instead of answering false.
    if (key == null)
    {
      ms_log.debug("containsIndexedKeyFromDB: key MUST NOT be null");
      throw new
        OraclePropertyGraphException("containsIndexedKey: key MUST NOT be null");
    }

    try
    {
      Table tIndexTab = m_opgNoSql.getChildIndexesNoSQLTab();
      TableAPI tableH = m_opgNoSql.getTableAPI();

      // Builds the full child-table primary key with it fixed at 1, so only keys recorded for
      // keyed indexes can match. One point get answers the question without a scan.
      PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
      primaryKey.put(CONST_EIN, indexName);
      primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
      primaryKey.put(CONST_IT, 1);
      primaryKey.put(CONST_K, key);

      Row row = tableH.get(primaryKey, null);
      if (row != null)
      {
        if (ms_bDebug) ms_log.
                         debug("containsIndexedKeyFromDB: key " +
                               key + " used in this index");
        return true;
      }
      if (ms_bDebug) ms_log.debug("containsIndexedKeyFromDB: key " +
                                  key + " not used in this index");
      return false;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("containsIndexedKeyFromDB: done .................... ");
    }
  }

  /**
   * Delete key index metadata in the database for this index
   *
   * @param indexName
   * @param key
   * @param indexClass
   */
  protected <T extends Element> void deleteIndexMetadata(String indexName, String key, Class<T> indexClass)
  {
    TableIterator<PrimaryKey> tableIter = null;
    try
    {
      // Without a key the target is a manual index. Its parent row with it=0 is deleted directly,
      // and no child rows are touched.
      if (key == null)
      {
        Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
        TableAPI tableH = m_opgNoSql.getTableAPI();
        PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
        primaryKey.put(CONST_EIN, indexName);
        primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
        primaryKey.put(CONST_IT, 0);
        tableH.delete(primaryKey, null, null);
      }
      else
      {
        Table tIndexTab = m_opgNoSql.getChildIndexesNoSQLTab();
        TableAPI tableH = m_opgNoSql.getTableAPI();
        TableOperationFactory tof = tableH.getTableOperationFactory();
        ArrayList<TableOperation> opList = new ArrayList<TableOperation>();

        // Deletes the single child row for this key. The flag is it=1, matching how
        // addIndexMetadata stores keyed entries.
        PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
        primaryKey.put(CONST_EIN, indexName);
        primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
        primaryKey.put(CONST_IT, 1);
        primaryKey.put(CONST_K, key);
        opList.add(tof.createDelete(primaryKey, null, true));

        tableH.execute(opList, null);

        List<String> keys = null;

        // After the key row is removed, the remaining keys are read again. getIndexedKeys returns
        // null when none remain, and an empty list when only blank keys remain. Example: an index
        // with keys "a" and "b" keeps its parent row when "a" is deleted. A later delete of "b"
        // finds no keys and removes the parent row with it=1.
        if (((keys = getIndexedKeys(indexName, indexClass)) == null) || (keys.size() < 1))
        {
          ms_log.
            debug("deleteIndexMetadata: no more existing keys. delete all row");
          tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
          tableH = m_opgNoSql.getTableAPI();
          primaryKey = tIndexTab.createPrimaryKey();
          primaryKey.put(CONST_EIN, indexName);
          primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
          primaryKey.put(CONST_IT, 1);
          tableH.delete(primaryKey, null, null);
        }
        else
        {
          ms_log.
            debug("deleteIndexMetadata: existing keys, only delete key ", key);
        }
      }
    }
    catch (TableOpExecutionException e)
    {
      throw new OraclePropertyGraphException(e);
    }
    finally
    {
      if (ms_bDebug) ms_log.debug("deleteIndexMetadata: done.........");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /**
   * Delete all indices from the database.
   */
  protected void dropIndexMetadata()
  {
    if (ms_bDebug) ms_log.debug("dropIndexMetadata: executed");
    if (ms_bDebug) ms_log.
                     debug("dropIndexMetadata: change TableIteratorOptions direction to be UNORDERED");
    // The graph's shared iterator options are replaced by a copy whose direction is UNORDERED for
    // the whole-table key scan below. The saved object is put back at the end. Any other code that
    // reads getTableIteratorOptions on the same graph in between sees the replacement.
    TableIteratorOptions tioSaved = m_opgNoSql.getTableIteratorOptions();
    TableIteratorOptions tio =
      new TableIteratorOptions(Direction.UNORDERED,
                               tioSaved.getConsistency(),
                               tioSaved.getTimeout(),
                               tioSaved.getTimeoutUnit(),
                               tioSaved.getMaxConcurrentRequests(),
                               tioSaved.getResultsBatchSize(),
                               tioSaved.getMaxResultsBatches());
    m_opgNoSql.setTableIteratorOptions(tio);

    if (ms_bDebug) ms_log.debug("dropIndexMetadata: delete indices from table");
    Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
    TableAPI tableH = m_opgNoSql.getTableAPI();
    // An empty primary key matches every row of the parent table.
    PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
    TableIterator<PrimaryKey> tikp =
      tableH.tableKeysIterator(primaryKey, null, m_opgNoSql.getTableIteratorOptions());

    List<Table> childTbs = new ArrayList<Table>();
    childTbs.add(m_opgNoSql.getChildIndexesNoSQLTab());
    // Names the child index table as a child table. Each multiDelete therefore removes a parent
    // row together with the child key rows stored under it.
    MultiRowOptions mro = new MultiRowOptions(null, null, childTbs);
    while (tikp.hasNext())
    {
      PrimaryKey pk = tikp.next();
      tableH.multiDelete(pk, mro, null);
    }

    // Closed before the original options are restored.
    tikp.close();

    if (ms_bDebug) ms_log.
                     debug("dropIndexMetadata: change TableIteratorOptions direction back");
    m_opgNoSql.setTableIteratorOptions(tioSaved);
  }

  /**
   * Does the index with name indexName and and class indexClass
   * exist in the database
   *
   * @param indexName
   * @param indexClass
   *
   * @return boolean
   */
  protected <T extends Element> boolean existsIndexInDB(String indexName, Class<T> indexClass)
  {
    TableIterator<PrimaryKey> tableIter = null;
    try
    {
      // Uses the partial key ein, et, it=0, so only a manual index with this name and entity type
      // counts. A keyed index with the same name gives false.
      Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
      TableAPI tableH = m_opgNoSql.getTableAPI();
      PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
      primaryKey.put(CONST_EIN, indexName);
      primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
      primaryKey.put(CONST_IT, 0);
      // Copy of the graph's options with maxConcurrentRequests set to 1, since only the first
      // result is needed.
      TableIteratorOptions tio =
        new TableIteratorOptions(m_opgNoSql.getTableIteratorOptions().getDirection(),
                                 m_opgNoSql.getTableIteratorOptions().getConsistency(),
                                 m_opgNoSql.getTableIteratorOptions().getTimeout(),
                                 m_opgNoSql.getTableIteratorOptions().getTimeoutUnit(),
                                 1,
                                 m_opgNoSql.getTableIteratorOptions().getResultsBatchSize(),
                                 m_opgNoSql.getTableIteratorOptions().getMaxResultsBatches());
      tableIter = tableH.tableKeysIterator(primaryKey, null, tio);
      if (tableIter != null)
      {
        // One row is enough to prove existence. The iterator is closed in the finally block on
        // both paths.
        if (tableIter.hasNext())
        {
          if (ms_bDebug) ms_log.
                           debug("existsIndexInDB: index " + indexName +
                                 " for class " + indexClass +
                                 " exists ");
          return true;
        }
      }
      if (ms_bDebug) ms_log.
                       debug("existsIndexInDB: index " + indexName +
                             " for class " + indexClass +
                             "does not exist ");
      return false;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("existsIndexInDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  protected <T extends Element> boolean existsIndexesInDB(Class<T> indexClass, boolean
                                                                               isAutoIndex)
  {
    TableIterator<KeyPair> tableIter = null;
    try
    {
      // Queries through the secondary index named by getLuceneIndexKeyName, matching on entity
      // type and the it flag: 1 when isAutoIndex, 0 otherwise. The answer is true on the first
      // hit. The log messages reuse the existsIndexInDB label.
      Table tIndex = m_opgNoSql.getLuceneIndexesNoSQLTab();
      Index kvIndex = tIndex.getIndex(m_opgNoSql.getLuceneIndexKeyName());
      TableAPI tableH = m_opgNoSql.getTableAPI();
      IndexKey indexKey = kvIndex.createIndexKey();
      indexKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
      if (isAutoIndex)
      {
        indexKey.put(CONST_IT, 1);
      }
      else
      {
        indexKey.put(CONST_IT, 0);
      }
      // Same single-request copy of the iterator options as in existsIndexInDB.
      TableIteratorOptions tio =
        new TableIteratorOptions(m_opgNoSql.getTableIteratorOptions().getDirection(),
                                 m_opgNoSql.getTableIteratorOptions().getConsistency(),
                                 m_opgNoSql.getTableIteratorOptions().getTimeout(),
                                 m_opgNoSql.getTableIteratorOptions().getTimeoutUnit(),
                                 1,
                                 m_opgNoSql.getTableIteratorOptions().getResultsBatchSize(),
                                 m_opgNoSql.getTableIteratorOptions().getMaxResultsBatches());
      tableIter = tableH.tableKeysIterator(indexKey, null, tio);
      if (tableIter != null)
      {
        if (tableIter.hasNext())
        {
          if (ms_bDebug) ms_log.
                           debug("existsIndexInDB: index for class " + indexClass +
                                 " and type " + ((isAutoIndex) ? "auto" : " manual") +
                                 " exists ");
          return true;
        }
      }
      if (ms_bDebug) ms_log.
                       debug("existsIndexInDB: index for class " + indexClass +
                             " and type " +
                             ((isAutoIndex) ? "auto" : " manual") + " does not exists ");
      return false;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("existsIndexInDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /** get auto index
   * @param indexName
   * @param indexClass
   *
   * @return
   */
  @SuppressWarnings("unchecked")
  protected <T extends Element> OracleAutoIndex<T> getAutoIndexFromDB(String indexName,
                                                                      Class<T> indexClass)
  {
    // Only Vertex, Edge or their subtypes are accepted. Any other class throws before the tables
    // are touched.
    if (!Vertex.class.isAssignableFrom(indexClass) && 
        !Edge.class.isAssignableFrom(indexClass))
    {
      ms_log.error("getAutoIndexFromDB: class not supported");
      throw new OraclePropertyGraphException("class not supported");
    }
    TableIterator<Row> tableIter = null;
    try
    {
      if (ms_bDebug) ms_log.
                       debug("getAutoIndexFromDB(Class): prepare callable statement ");

      Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
      TableAPI tableH = m_opgNoSql.getTableAPI();
      // Partial key with it=1. Only the first matching row is rebuilt. The unchecked cast to
      // OracleAutoIndex relies on getIndexFromRow, which uses the auto factories only when the
      // stored name equals the vertex or edge auto-index name.
      PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
      primaryKey.put(CONST_EIN, indexName);
      primaryKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
      primaryKey.put(CONST_IT, 1);
      tableIter = tableH.tableIterator(primaryKey, null, m_opgNoSql.getTableIteratorOptions());

      if (tableIter == null || !tableIter.hasNext())
      {
        if (ms_bDebug) ms_log.
                         debug("getAutoIndexFromDB(Class): auto index not found");
        return null;
      }

      return (OracleAutoIndex<T>) getIndexFromRow(tableIter.next());

    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("getAutoIndexFromDB(Class): done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /**
   * Rebuilds an index object from one parent-table row. The row's columns become a Parameter list
   * whose first entry is "search-engine". The name then decides between the auto and the regular
   * factory for the row's entity type. The result is null when the stored name is null.
   */
  @SuppressWarnings("unchecked")
  private <T extends Element> OracleIndex<T> getIndexFromRow(Row row)
  {
    String szIndexName = null;
    List<Parameter> parameters = new LinkedList<Parameter>();
    szIndexName = row.get(CONST_EIN).asString().get();
    if (ms_bDebug) ms_log.
                     debug("getAutoIndexFromDB(Class): found index ", szIndexName);
    if (ms_bDebug) ms_log.
                     debug("getAutoIndexFromDB(Class): get index class");
    // et 1 maps to Vertex; any other value maps to Edge.
    int entityType = row.get(CONST_ET).asInteger().get();
    Class<T> indexClass = null;
    if (entityType == 1)
    {
      indexClass = (Class<T>) Vertex.class;
    }
    else
    {
      indexClass = (Class<T>) Edge.class;
    }
    int searchEngine = row.get(CONST_SE).asInteger().get();

    if (ms_bDebug) ms_log.
                     debug("getAutoIndexFromDB(Class): initialize parameters");

    OracleIndex<T> index = null;
    // se 0 is Solr; any other value, including 1, is Lucene. The "search-engine" parameter added
    // first is what the factory methods scan for, so the engine recorded in the row decides which
    // class is built.
    if (ms_iSolrIndex == searchEngine)
    {
      ms_log.debug("getIndexFromResult: solr index");
      parameters.add(new 
          Parameter("search-engine", 
                    OracleIndexParameters.SOLR_ENGINE));
      getSolrParametersFromRow(parameters, row);
    }
    else 
    {
      ms_log.debug("getIndexFromResult: lucene index");
        parameters.add(new 
          Parameter("search-engine", 
                    OracleIndexParameters.LUCENE_ENGINE));
      getLuceneParametersFromRow(parameters, row);
    }

    if (ms_bDebug) ms_log.
                     debug("getIndexFromResult: create PropertyGraphIndex object for index ", szIndexName);

    // toArray fills the pre-sized array and returns that same array.
    Parameter[] params = new Parameter[parameters.size()];
    params = parameters.toArray(params);
    // A name equal to the vertex auto-index name goes to the auto factory; any other name goes to
    // the regular one. erase is false in every branch, so loading metadata is not asked to clear
    // an existing index.
    if (szIndexName != null && Vertex.class.isAssignableFrom(indexClass))
    {
      if (getVertexAutoIndexName().equals(szIndexName))
        index = (OracleIndex<T>) getVertexAutoIndexFromPG(params, false);
      else
        index = (OracleIndex<T>) getVertexIndexFromPG(szIndexName, params, false);
    }
    else
    {
      // Edge rows follow the same rule, using the edge auto-index name.
      if (szIndexName != null && Edge.class.isAssignableFrom(indexClass))
      {
        if (getEdgeAutoIndexName().equals(szIndexName))
          index = (OracleIndex<T>) getEdgeAutoIndexFromPG(params, false);
        else
          index = (OracleIndex<T>) getEdgeIndexFromPG(szIndexName, params, false);

      }
    }
    if (ms_bDebug) ms_log.debug("getIndexFromResult: no indices found");
    return index;
  }

  /**
   * Maps the Solr columns back to parameter names: cf to config-name, ss to solr-server-url, sa to
   * solr-admin-url, zt to zk-timeout, sh to num-shards, rf to replication-factor and ms to
   * max-shards-per-node. This reverses addSolrParametersToRow.
   */
  private void getSolrParametersFromRow(List<Parameter> parameters, 
                                        Row row)
  {
    if (ms_bDebug) ms_log.debug("getIndexFromResult: get configuration name");
    String szConfigName = row.get(CONST_SOLR_CONFIG_NAME).asString().get();
    parameters.add( new Parameter("config-name", szConfigName));

    if (ms_bDebug) ms_log.debug("get SORL server URL");
    String szServerUrl = row.get(CONST_SOLR_SERVER_URL).asString().get();
    parameters.add( new Parameter("solr-server-url", szServerUrl));

    if (ms_bDebug) ms_log.debug("get SORL admin URL");
    // sa is optional because addSolrParametersToRow skips it for an empty node set.
    if (row.get(CONST_SOLR_ADMIN_URL) != null)
    {
      String szAdminUrl = row.get(CONST_SOLR_ADMIN_URL).asString().get();
      parameters.add( new Parameter("solr-admin-url", szAdminUrl));
    }

    if (ms_bDebug) ms_log.debug("get Zookeeper timeout");
    int zkTimeout = row.get(CONST_ZK_TIMEOUT).asInteger().get();
    parameters.add( new Parameter("zk-timeout", zkTimeout));

    if (ms_bDebug) ms_log.debug("get number of shards");
    int numShards = row.get(CONST_SOLR_NUM_SHARDS).asInteger().get();
    parameters.add( new Parameter("num-shards", numShards));

    if (ms_bDebug) ms_log.debug("get replication factor");
    int repFactor = row.get(CONST_SOLR_REP_FACTOR).asInteger().get();
    parameters.add( new Parameter("replication-factor", repFactor));

    if (ms_bDebug) ms_log.debug("get maximum shards per node");
    int maxShards = row.get(CONST_SOLR_MAX_SHARDS_PER_NODE).asInteger().get();
    parameters.add( new Parameter("max-shards-per-node", maxShards));
  } 

  /**
   * Rebuilds the Lucene parameters. The dt int becomes a DirectoryType. loc is parsed only when
   * non-null. numdirs is read as an int and version is parsed from its string. The usedt flag is
   * converted by useDatatypes and added under "values-as-strings".
   */
  private void  getLuceneParametersFromRow(List<Parameter> parameters, 
                                           Row row)
  {
    if (ms_bDebug) ms_log.debug("getIndexFromResult: get directory type");
    int iDirType = row.get(CONST_DT).asInteger().get();

    OracleDirectory.DirectoryType dirType =
      LuceneIndexParameters.getDirectoryType(iDirType);

    parameters.add( new Parameter("directory-type",
                                  dirType));

    // A location string goes through parseLocation, the counterpart of getLocationsAsString used
    // on write.
    String szLocation = row.get(CONST_LOC).asString().get();
    if (szLocation != null)
    {
      if (ms_bDebug) ms_log.debug("getIndexFromResult: get index location");
      parameters.add(new Parameter("directory-location",
                                   LuceneIndexParameters.parseLocation(szLocation)));
    }
    if (ms_bDebug) ms_log.debug("getIndexFromResult: get number of directories");
    int iNumSubDirs = row.get(CONST_NUMDIRS).asInteger().get();

    parameters.add( new Parameter("num-subdirectories",
                                  iNumSubDirs));
    if (ms_bDebug) ms_log.debug("getIndexFromResult: get Lucene Version");
    String szVersion = row.get(CONST_VERSION).asString().get();
    parameters.add( new Parameter("lucene-version",
                                  LuceneIndexParameters.getVersion(szVersion)));
    if (ms_bDebug) ms_log.debug("getIndexFromResult: get use datatypes");
    int iUseDT = row.get(CONST_USEDT).asInteger().get();
    parameters.add(new Parameter("values-as-strings",
                                 LuceneIndexParameters.useDatatypes(iUseDT)));

    if (ms_bDebug) ms_log.debug("getIndexFromResult: get use datatypes");
  }

  /**
   * read the keys already in the database
   *
   * @param indexName
   * @param indexClass
   * @return
   */
  public <T extends Element> List<String> getIndexedKeys(String indexName, Class<T> indexClass)
  {
    TableIterator<PrimaryKey> tableIter = null;
    try
    {
      Table tIndexTab = m_opgNoSql.getChildIndexesNoSQLTab();
      TableAPI tableH = m_opgNoSql.getTableAPI();
      // Partial key with only ein and et, so child rows of any it value for this name and entity
      // type are scanned.
      PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
      primaryKey.put(CONST_EIN, indexName);
      primaryKey.put(CONST_ET, getEntityTypeAsInt(indexClass));
      tableIter = tableH.tableKeysIterator(primaryKey, null, m_opgNoSql.getTableIteratorOptions());
      // Returns null, not an empty list, when no child row matches. Callers such as
      // deleteIndexMetadata test for both null and empty.
      if (tableIter == null || !tableIter.hasNext())
      {
        ms_log.debug("loadIndexedKeys: no keys found for auto index");
        return null;
      }
      List<String> keys = new LinkedList<String>();
      while (tableIter.hasNext())
      {
        PrimaryKey primKey = tableIter.next();
        String szKey = primKey.get(CONST_K).asString().get();
        // Null or empty keys are skipped, so the list can be empty even when rows exist.
        if (szKey != null && szKey.length() > 0)
          keys.add(szKey);
      }
      return keys;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("loadIndexedKeys: done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  protected OracleIndex getIndexFromDB(String indexName)
  {
    TableIterator<Row> tableIter = null;
    try
    {
      // Matches parent rows by name alone, across entity types and it flags. Only the first row
      // the iterator returns is rebuilt; null when none matches.
      Table tIndexTab = m_opgNoSql.getLuceneIndexesNoSQLTab();
      TableAPI tableH = m_opgNoSql.getTableAPI();
      PrimaryKey primaryKey = tIndexTab.createPrimaryKey();
      primaryKey.put(CONST_EIN, indexName);
      tableIter = tableH.tableIterator(primaryKey, null, m_opgNoSql.getTableIteratorOptions());
      if (tableIter == null || !tableIter.hasNext())
      {
        ms_log.debug("getIndexFromDB(String): no keys found for auto index");
        return null;
      }
      return getIndexFromRow(tableIter.next());
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("getIndexFromDB(String): done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /**
   * Scans every parent row through the secondary index, using an empty index key, and rebuilds
   * each one. Returns null rather than an empty list when the table has no rows. Rows go through
   * getIndexFromRow without a cache check, so each call builds new index objects.
   */
  @SuppressWarnings("rawtypes")
  protected List<OracleIndex> getAllIndicesFromDB()
  {
    TableIterator<Row> tableIter = null;
    List<OracleIndex> indices = new ArrayList<OracleIndex>();
    try
    {
      Table tIndex = m_opgNoSql.getLuceneIndexesNoSQLTab();
      Index kvIndex = tIndex.getIndex(m_opgNoSql.getLuceneIndexKeyName());
      TableAPI tableH = m_opgNoSql.getTableAPI();
      IndexKey indexKey = kvIndex.createIndexKey();
      tableIter = tableH.tableIterator(indexKey, null, m_opgNoSql.getTableIteratorOptions());
      if (tableIter == null || !tableIter.hasNext())
      {
        ms_log.debug("getAllIndicesFromDB: no keys found for auto index");
        return null;
      }
      while (tableIter.hasNext())
      {
        Row row = tableIter.next();
        OracleIndex index = getIndexFromRow(row);
        indices.add(index);
      }
      return indices;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("getAllIndicesFromDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /**
   * Lists manual indexes, since it is fixed at 0, narrowed to one entity type when indexClass is
   * given. Returns null when no row matches.
   */
  @SuppressWarnings("unchecked")
  protected <T extends Element> List<OracleIndex<T>> getIndicesFromDB(Class<T> indexClass)
  {
    TableIterator<Row> tableIter = null;
    List<OracleIndex<T>> indices = new ArrayList<OracleIndex<T>>();
    try
    {
      Table tIndex = m_opgNoSql.getLuceneIndexesNoSQLTab();
      Index kvIndex = tIndex.getIndex(m_opgNoSql.getLuceneIndexKeyName());
      TableAPI tableH = m_opgNoSql.getTableAPI();
      IndexKey indexKey = kvIndex.createIndexKey();
      indexKey.put(CONST_IT, 0);
      if (indexClass != null)
        indexKey.put(CONST_ET, OracleIndexManager.getEntityTypeAsInt(indexClass));
      tableIter = tableH.tableIterator(indexKey, null, m_opgNoSql.getTableIteratorOptions());
      if (tableIter == null || !tableIter.hasNext())
      {
        ms_log.debug("getIndicesFromDB: no keys found for auto index");
        return null;
      }
      while (tableIter.hasNext())
      {
        Row row = tableIter.next();
        OracleIndex<T> index = null;
        String szIndexName = row.get(CONST_EIN).asString().get();
        Class<T> indexC = getEntityTypeAsClass(row.get(CONST_ET).asInteger().get());
        // getEntityTypeAsClass maps et back to a class. Anything not assignable to Vertex takes
        // the edge branch.
        if (Vertex.class.isAssignableFrom(indexC))
        {
          // An index already open in the name-keyed m_vertexIndices cache is reused, so no second
          // object is built for the same name.
          if ((m_vertexIndices != null) && (m_vertexIndices.containsKey(szIndexName)))
          {
            if (ms_bDebug) ms_log.debug("getIndicesFromDB: index already opened, return from cache");
            indices.add((OracleIndex<T>) m_vertexIndices.get(szIndexName));
            continue;
          }
          index = getIndexFromRow(row);
          indices.add(index);
        }
        else
        {
          // Same reuse rule for edges, through m_edgeIndices.
          if ((m_edgeIndices != null) && (m_edgeIndices.containsKey(szIndexName)))
          {
            if (ms_bDebug) ms_log.debug("getIndicesFromDB: index already opened, return from cache");
            indices.add((OracleIndex<T>) m_edgeIndices.get(szIndexName));
            continue;
          }
          index = (OracleIndex<T>) getIndexFromRow(row);
          indices.add(index);
        }
      }
      return indices;
    }
    finally
    {
      if (ms_bDebug) ms_log.
                       debug("getIndicesFromDB: done .................... ");
      OracleElementIteratorImpl.quietlyCloseTableIterator(tableIter);
    }
  }

  /**
   * Builds the vertex auto index under the fixed auto-index name. Null or empty params fall back
   * to the graph's default index parameters. The first "search-engine" parameter picks the engine,
   * and Lucene is used when none is present. Its value must be an Integer for the cast to succeed.
   * Solr yields NoSQLSolrVertexAutoIndex; anything else yields NoSQLLuceneVertexAutoIndex. erase
   * is passed through unchanged.
   */
  @Override
  protected OracleAutoIndex<Vertex> getVertexAutoIndexFromPG(Parameter[] params, 
                                                             boolean erase)
  {
    if (params == null || params.length == 0)
      params = m_opg.getDefaultIndexParameters().getParameters();
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i=0; i<params.length; i++)
    {
      if (params[i].getKey().equals("search-engine"))
      {
        searchEngine = (Integer) params[i].getValue();
        // The loop stops at the first match, so a later duplicate "search-engine" entry is
        // ignored.
        break;
      }
    }

    if (ms_bShowProgress)
      ms_log.info("getVertexAutoIndexFromPG: use " + 
                  (searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
    // Compared with equals on SOLR_ENGINE. Example: getIndexFromRow for a row with se=0 supplies
    // SOLR_ENGINE, so this returns the Solr class.
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine))
        return new NoSQLSolrVertexAutoIndex(getVertexAutoIndexName(), m_opgNoSql, params, erase);
     return new NoSQLLuceneVertexAutoIndex(getVertexAutoIndexName(), m_opgNoSql, params, erase);
  }

  /**
   * Same engine selection as the auto variant, for a named regular vertex index: SolrVertexIndex
   * or LuceneVertexIndex.
   */
  @Override
  protected OracleIndex<Vertex> getVertexIndexFromPG(String indexName, 
                                                     Parameter[] params, 
                                                     boolean erase)
  {
    if (params == null || params.length == 0)
     params = m_opg.getDefaultIndexParameters().getParameters();
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i=0; i<params.length; i++)
    {
      if (params[i].getKey().equals("search-engine"))
      {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }

    if (ms_bShowProgress)
      ms_log.info("getVertexIndexFromPG: use " + 
                  (searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine))
        return new SolrVertexIndex(indexName, m_opgNoSql, params, erase);
    return new LuceneVertexIndex(indexName, m_opgNoSql, params, erase);
  }

  /**
   * Same engine selection for a named regular edge index: SolrEdgeIndex or LuceneEdgeIndex.
   */
  @Override
  protected OracleIndex<Edge> getEdgeIndexFromPG(String indexName, 
                                                 Parameter[] params, 
                                                 boolean erase)
  {
    if (params == null || params.length == 0)
      params = m_opg.getDefaultIndexParameters().getParameters();
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i=0; i<params.length; i++)
    {
      if (params[i].getKey().equals("search-engine"))
      {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }

    if (ms_bShowProgress)
      ms_log.info("getEdgeIndexFromPG: use " + 
                  (searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine))
        return new SolrEdgeIndex(indexName, m_opgNoSql, params, erase);
    return new LuceneEdgeIndex(indexName, m_opgNoSql, params, erase);
  }

  /**
   * Edge counterpart of getVertexAutoIndexFromPG, using the fixed edge auto-index name and the
   * NoSQL edge auto-index classes.
   */
  @Override
  protected OracleAutoIndex<Edge> getEdgeAutoIndexFromPG(Parameter[] params, 
                                                         boolean erase)
  {
    if (params == null || params.length == 0)
      params = m_opg.getDefaultIndexParameters().getParameters();
    int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
    for (int i=0; i<params.length; i++)
    {
      if (params[i].getKey().equals("search-engine"))
      {
        searchEngine = (Integer) params[i].getValue();
        break;
      }
    }

    if (ms_bShowProgress)
      ms_log.info("getEdgeAutoIndexFromPG: use " + 
                  (searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
    if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine))
      return new NoSQLSolrEdgeAutoIndex(getEdgeAutoIndexName(), m_opgNoSql, params, erase);
    return new NoSQLLuceneEdgeAutoIndex(getEdgeAutoIndexName(), m_opgNoSql, params, erase);
  }

  /**
   * Sets m_opgNoSql again from m_opg, then asks the graph to create its index tables only when the
   * parent table accessor returns null. A call made once the table exists does nothing. Any
   * exception from creation is wrapped in OraclePropertyGraphException.
   */
  protected void createIndexTable()
  {
    m_opgNoSql = (OraclePropertyGraph) m_opg;
    if (m_opgNoSql.getLuceneIndexesNoSQLTab() == null)
    {
      ms_log.debug("createIndexTable: table does not exist, create");
      try
      {
        m_opgNoSql.createIndexTable();
      }
      catch (Exception e)
      {
        throw new OraclePropertyGraphException(e);
      }
    }
  }
}
