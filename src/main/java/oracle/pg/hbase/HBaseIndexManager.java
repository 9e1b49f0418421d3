/*
 * Stores and reloads text-index metadata for a property graph in an HBase table obtained from
 * getLuceneHTable. Each index gets one row, keyed by index name, entity type and a manual-or-auto
 * flag. Writers such as addIndexMetadata and deleteIndexMetadata encode a row's columns. Readers
 * such as getIndexFromDB, getAllIndicesFromDB and getAutoIndexFromDB fetch rows and pass each to
 * getIndexFromResult, which rebuilds a Parameter list and hands it to one of four factory methods
 * that build a Lucene or Solr index object. Most readers flush the table's client write buffer
 * first, so rows just written are visible. The constructor reloads any stored vertex and edge auto
 * indexes and enables them.
 */
package oracle.pg.hbase;

import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Parameter;
import com.tinkerpop.blueprints.Vertex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import oracle.pg.common.SimpleLog;
import oracle.pg.hbase.index.lucene.HBaseLuceneEdgeAutoIndex;
import oracle.pg.hbase.index.lucene.HBaseLuceneVertexAutoIndex;
import oracle.pg.hbase.index.solr.HBaseSolrEdgeAutoIndex;
import oracle.pg.hbase.index.solr.HBaseSolrVertexAutoIndex;
import oracle.pg.text.OracleAutoIndex;
import oracle.pg.text.OracleIndex;
import oracle.pg.text.OracleIndexManager;
import oracle.pg.text.OracleIndexParameters;
import oracle.pg.text.lucene.LuceneEdgeIndex;
import oracle.pg.text.lucene.LuceneIndex;
import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.lucene.LuceneParameters;
import oracle.pg.text.lucene.LuceneVertexIndex;
import oracle.pg.text.lucene.OracleDirectory.DirectoryType;
import oracle.pg.text.solr.SolrEdgeIndex;
import oracle.pg.text.solr.SolrIndex;
import oracle.pg.text.solr.SolrParameters;
import oracle.pg.text.solr.SolrVertexIndex;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.BinaryComparator;
import org.apache.hadoop.hbase.filter.BinaryPrefixComparator;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.FilterList.Operator;
import org.apache.hadoop.hbase.filter.QualifierFilter;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Class to handle the indices used in the property graph.
 *
 */
public class HBaseIndexManager extends OracleIndexManager
{
  private static SimpleLog ms_log = SimpleLog.getLog(HBaseIndexManager.class);
  /**
   * Read once when the class loads; the debug calls below are guarded by it so their message
   * arguments are skipped when debug logging is off.
   */
  private static boolean ms_bDebug = ms_log.isDebugEnabled();
	
  /**
   * Index-type flags, stored as two-byte shorts. They form the last two bytes of every row key and
   * the suffix of the "it" marker column: auto rows use 1 and manual rows use 0.
   */
  protected final byte[] ms_baAutoIndexValue = Bytes.toBytes((short) 1);
  protected final byte[] ms_baManualIndexValue = Bytes.toBytes((short) 0);
	
  /**
   * Search-engine flags appended to the "se" qualifier. getIndexFromResult treats a row as Solr
   * only when the "se"+Solr column is present, and as Lucene otherwise.
   */
  protected byte[] ms_baSolrIndex = Bytes.toBytes((short) 0);
  protected byte[] ms_baLuceneIndex = Bytes.toBytes((short) 1); 

  /**
   * Qualifiers in the index column family. "in" holds the index name as its value. "et", "it",
   * "se" and "k" are prefixes joined to a value to form marker qualifiers whose presence alone
   * carries the data. The remaining qualifiers hold parameter values.
   */
  protected final byte[] CONST_EIN = Bytes.toBytes("in");     // Index Name
  protected final byte[] CONST_ET = Bytes.toBytes("et");      // Entity Type
  protected final byte[] CONST_IT = Bytes.toBytes("it");      // Index Type
  /**
   * One-byte prefix that turns each auto-indexed key into its own qualifier. For example, key
   * "name" becomes qualifier "kname". getIndexedKeys strips exactly this one byte when decoding.
   */
  protected final byte[] CONST_K   = new byte[] {'k'};        // each keys for auto-index
  protected final byte[] CONST_USEDT = Bytes.toBytes("ut");   // Use Datatypes Flag for Lucene
  protected final byte[] CONST_DT    = Bytes.toBytes("dt");   // Directory Type for Lucene
  protected final byte[] CONST_LOC   = Bytes.toBytes("loc");  // Location for Lucene
  protected final byte[] CONST_VERSION = Bytes.toBytes("v");  // Version for Lucene
  protected final byte[] CONST_NUMDIRS = Bytes.toBytes("nd"); // Number of Directories for Lucene
  /**
   * Solr-only parameter columns, written by addSolrParametersToPut and read back by
   * getSolrParametersFromResult. Ints are stored as four-byte values and strings as their UTF-8
   * bytes.
   */
  private static final byte[] CONST_SOLR_MAX_SHARDS_PER_NODE = Bytes.toBytes("ms");
  private static final byte[] CONST_SOLR_REP_FACTOR = Bytes.toBytes("rf");
  private static final byte[] CONST_SOLR_NUM_SHARDS = Bytes.toBytes("sh");
  private static final byte[] CONST_ZK_TIMEOUT = Bytes.toBytes("zt");
  private static final byte[] CONST_SOLR_ADMIN_URL = Bytes.toBytes("sa");
  private static final byte[] CONST_SOLR_CONFIG_NAME = Bytes.toBytes("cf");
  private static final byte[] CONST_SOLR_SERVER_URL = Bytes.toBytes("ss");
  
  /**
   * Prefix of the search-engine marker column; it is followed by ms_baLuceneIndex or
   * ms_baSolrIndex.
   */
  private static final byte[] CONST_SE = Bytes.toBytes("se");   // search engine
	
  /**
   * Value given to every marker column. The qualifier holds the information, so readers test for
   * the column with containsColumn or read its qualifier, never this value.
   */
  protected final byte[] ms_baEmpty = null;
	
  /**
   * Typed view of the inherited m_opg, giving access to the index HTable, the scan caching size
   * and table creation. dropIndexMetadata and createIndexTable reassign it from m_opg before use.
   */
  private OraclePropertyGraph m_opgHBase = null;
  /**
   * Read once per instance. When set, the four factory methods log at info level which search
   * engine they chose.
   */
  private boolean ms_bShowProgress = Parameters.getInstance().showProgress();
	
	/**
	 * super(opg) runs first and sets m_opg, which is then narrowed to the HBase graph. A stored
	 * auto index is reloaded only when existsAutoIndexInDB reports one for the class. It is
	 * enabled only when getAutoIndexFromDB returns it non-null; otherwise no enable call is made
	 * for that class.
	 */
	public HBaseIndexManager(OraclePropertyGraph opg)
	{
		super(opg);
	  m_opgHBase = (OraclePropertyGraph) m_opg;
		
		// Determine if vertex auto indexer exists. If it does, get the index and enable vertex auto indexer
		if (existsAutoIndexInDB(Vertex.class)) {
			ms_log.debug("constructor: get existing auto vertex index from DB");
			m_vertexAutoIndex = getAutoIndexFromDB(getVertexAutoIndexName(), Vertex.class);
			if (m_vertexAutoIndex != null) {
				ms_log.debug("constructor: enable vertex auto index");
				enableVertexAutoIndexer();
			}
		}
		
		// Determine if edge auto indexer exists. If it does, get the index and enable edge auto indexer
		if (existsAutoIndexInDB(Edge.class)) {
			ms_log.debug("constructor: get existing auto edge index from DB");
			m_edgeAutoIndex = getAutoIndexFromDB(getEdgeAutoIndexName(), Edge.class);
			if (m_edgeAutoIndex != null) {
				ms_log.debug("constructor: enable edge auto index");
				enableEdgeAutoIndexer();
			}
		}
		
		if (ms_bDebug) {
		  ms_log.debug("constructor: done");
		}
	}

	/**
	 * Writes or extends the metadata row for an index. A non-null key marks an auto-index
	 * registration: the row key ends in the auto flag and a "k"+key column is added. A null key
	 * writes a manual row with no key column. HBase puts to an existing row add columns, so
	 * calling this again for the same auto index with another key adds one "k" column per key,
	 * which getIndexedKeys later lists. A null index is ignored. IO failures are wrapped in
	 * OraclePropertyGraphException.
	 */
	@Override
	protected <T extends Element> void addIndexMetadata(OracleIndex<T> index, String key)
	{
		if (index == null) {
		  if (ms_bDebug) {
		    ms_log.debug("addIndexMetadata: index is null, do nothing");
		  }
			return;
		}
		
		if (ms_bDebug) {
		  ms_log.debug("addIndexMetadata: start with index ",index.getIndexName());
		}
		
		HTableInterface htiLucene = null;
		
		try {
		  
			htiLucene = this.m_opgHBase.getLuceneHTable();
			  
		  byte[] baIndexName = Bytes.toBytes(index.getIndexName());
		  // The entity-type int is used both in the row key and in the "et" marker. Every lookup
		  // below encodes the class the same way, so a row written here is found only by requests
		  // for the same class.
		  byte[] baET = Bytes.toBytes(getEntityTypeAsInt(index.getIndexClass()));
		  byte[] baIT = null;
		  if (key != null) {
		  	baIT = ms_baAutoIndexValue;
		  } else {
		  	baIT = ms_baManualIndexValue;
		  }
			
			// Row key is name bytes, then the four-byte entity type, then the two-byte flag, with
			// no separator. For example, a name "idx" gives a 3+4+2 = 9 byte key.
			Put p = new Put(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
			
			// The name is also stored as a plain value. getIndexFromDB can then match it with a
			// value filter, and getIndexFromResult can recover it without parsing the
			// variable-length row key.
			p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_EIN, baIndexName);
		  
			if (ms_bDebug) {
			  ms_log.debug("addIndexMetadata: add entity type ",getEntityTypeAsInt(index.getIndexClass()));
			}
		  // Marker "et"+entity type. existsIndexesInDB and getIndicesFromDB filter on this
		  // qualifier, and getIndexFromResult checks it to choose vertex or edge.
		  p.add(OraclePropertyGraph.ms_baIndexColFamily, 
	      		OraclePropertyGraph.concatenate(CONST_ET, baET), ms_baEmpty);
		  
			if (ms_bDebug) {
			  ms_log.debug("addIndexMetadata: add index type ",baIT);
			}
		  // Marker "it"+flag, which the scan filters use to separate auto rows from manual rows.
		  p.add(OraclePropertyGraph.ms_baIndexColFamily, 
	      		OraclePropertyGraph.concatenate(CONST_IT, baIT), ms_baEmpty);
		  
		  // Any index that is not a LuceneIndex takes the Solr branch, where
		  // addSolrParametersToPut casts it to SolrIndex. The index must therefore be one of these
		  // two kinds.
		  if (index instanceof LuceneIndex) {
			  p.add(OraclePropertyGraph.ms_baIndexColFamily, 
		      		OraclePropertyGraph.concatenate(CONST_SE, ms_baLuceneIndex), ms_baEmpty);
		  	addLuceneParametersToPut(p, index);
		  } else {
			  p.add(OraclePropertyGraph.ms_baIndexColFamily, 
		      		OraclePropertyGraph.concatenate(CONST_SE, ms_baSolrIndex), ms_baEmpty);
			  addSolrParametersToPut(p, index);
		  }
		  
		  // The key column lets containsIndexedKeyFromDB and getIndexedKeys answer with a
		  // qualifier filter instead of reading the whole row.
		  if (key != null) {
				// Add the key name as a column to be used as a query filter later
			  if (ms_bDebug) {
				  ms_log.debug("addIndexMetadata: add key ",key);
			  }
			  p.add(OraclePropertyGraph.ms_baIndexColFamily, 
		      		OraclePropertyGraph.concatenate(CONST_K, Bytes.toBytes(key)), ms_baEmpty);
			}
		  
			// Flushing straight after the put pushes the mutation out of the client write buffer,
			// so later reads see the new row.
			htiLucene.put(p);
			htiLucene.flushCommits();
			
		} catch (IOException e) {
			throw new OraclePropertyGraphException(e);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("addIndexMetadata: done.......");
			}
		}
	}

  /**
   * Writes the Lucene settings as fixed columns: the directory type as an int code, all locations
   * as one string, the subdirectory count, the version string, and a 1/0 datatypes flag.
   * getLuceneParametersFromResult reverses each conversion in the same columns.
   */
  private void addLuceneParametersToPut(Put p, OracleIndex index)
  {
  	LuceneParameters parameters = ((LuceneIndex)index).getIndexParameters();
	  DirectoryType dirType = parameters.getDirectoryType();
	  if (ms_bDebug) {
	    ms_log.debug("addIndexMetadata: add directory type ",dirType);
	  }
	  // The enum is stored through LuceneIndexParameters' int mapping and read back through
	  // getDirectoryType, so the two mappings must stay in step.
	  int iDirType = LuceneIndexParameters.getDirectoryTypeAsInt(dirType);
		p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_DT, Bytes.toBytes(iDirType));
	  String szLocation = parameters.getLocationsAsString();
	  if (ms_bDebug) {
	    ms_log.debug("addIndexMetadata: add location ",szLocation);
	  }
		p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_LOC, Bytes.toBytes(szLocation));
		int iNumSubDirs = parameters.getNumSubDirs();
	  if (ms_bDebug) {
	    ms_log.debug("addIndexMetadata: add number of subdirs ",iNumSubDirs);
	  }
	  p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_NUMDIRS, Bytes.toBytes(iNumSubDirs));
		String szVersion = parameters.getVersion().toString();
	  if (ms_bDebug) {
	    ms_log.debug("addIndexMetadata: add lucene version ",szVersion);
	  }
	  p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_VERSION, Bytes.toBytes(szVersion));
	  // The boolean is stored as a four-byte int, 1 for true and 0 for false, rather than as a
	  // single byte.
	  int iUseDT = parameters.useDatatypes() ? 1 : 0;
	  if (ms_bDebug) {
	    ms_log.debug("addIndexMetadata: add use datatypes ",iUseDT);
	  }
	  p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_USEDT, Bytes.toBytes(iUseDT));
  }
  
  /**
   * Writes the Solr settings. The config name and server URL are always written, and the four int
   * settings are always written. Only the node-set column is conditional.
   */
  private void addSolrParametersToPut(Put p, OracleIndex index)
  {
		SolrParameters parameters = ((SolrIndex)index).getIndexParameters();
		
		String configName = parameters.getConfigName();
	  p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_CONFIG_NAME, Bytes.toBytes(configName));
		String solrServerUrl = parameters.getSolrServerUrl();
	  p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_SERVER_URL, Bytes.toBytes(solrServerUrl));
		// The node-set value goes into the "sa" column, which getSolrParametersFromResult returns
		// as the "solr-admin-url" parameter. It is written only when non-empty, so readers must
		// treat that column as optional.
		String solrAdminUrl = parameters.getSolrNodeSet();
		if (solrAdminUrl != null && !solrAdminUrl.isEmpty()) {
	    p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_ADMIN_URL, Bytes.toBytes(solrAdminUrl));
		}
		// The int settings use Bytes.toBytes(int), four big-endian bytes, matching the Bytes.toInt
		// calls on the read side.
		int zkTimeout = parameters.getZkTimeout(); 
    p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_ZK_TIMEOUT, Bytes.toBytes(zkTimeout));
		int numShards = parameters.getNumShards(); 
    p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_NUM_SHARDS, Bytes.toBytes(numShards));
		int replicationFactor = parameters.getReplicationFactor(); 
    p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_REP_FACTOR, Bytes.toBytes(replicationFactor));
		int maxShardsPerNode = parameters.getMaxShardsPerNode(); 
    p.add(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_MAX_SHARDS_PER_NODE, Bytes.toBytes(maxShardsPerNode));
		
  }
  
	/**
	 * Reports whether a key is registered on an auto index. It fetches only the auto row for the
	 * name and class, filtered to the single qualifier "k"+key. For example, key "age" asks for
	 * qualifier "kage", and the result is non-empty only if addIndexMetadata stored that key. A
	 * null key throws instead of being built into a qualifier. Unlike most readers here, no
	 * flushCommits precedes the get.
	 */
	@Override
	protected <T extends Element> boolean containsIndexedKeyFromDB(String key, String indexName, Class<T> indexClass)
	{
		if (key == null) {
		  ms_log.debug("containsIndexedKeyFromDB: key MUST NOT be null");
			throw new OraclePropertyGraphException("containsIndexedKeyFromDB: key MUST NOT be null");
		}
		
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			
			// Build Row Key
		  byte[] baIndexName = Bytes.toBytes(indexName);
		  byte[] baET = Bytes.toBytes(getEntityTypeAsInt(indexClass));
		  byte[] baIT = ms_baAutoIndexValue;
		  
		  // The qualifier filter compares for exact equality against this value, so "kage" does
		  // not match a stored "kages".
		  byte[] baKeyColumn = OraclePropertyGraph.concatenate(CONST_K, Bytes.toBytes(key));
		  
		  if (ms_bDebug) {
		    ms_log.debug("containsIndexedKeyFromDB: create get op for index ",indexName);
		  }
		  Get g = new Get(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
			
			// Only get that key
		  Filter filter = new QualifierFilter(CompareOp.EQUAL, new BinaryComparator(baKeyColumn));
		  if (ms_bDebug) {
		    ms_log.debug("containsIndexedKeyFromDB: add filter ",filter);
		  }
		  g.setFilter(filter);
			
			// Execute the get
			Result r = htiLucene.get(g);
			
			if( r != null && !r.isEmpty()) {
			  if (ms_bDebug) {
			    ms_log.debug("containsIndexedKeyFromDB: key "+key+" used in this index");
			  }
			  return true;
			} else {
			  if (ms_bDebug) {
			    ms_log.debug("containsIndexedKeyFromDB: key "+key+" not used in this index");
			  }
			  return false;
			}
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("containsIndexedKeyFromDB: done .................... ");
			}
		}
	}

	/**
	 * Removes index metadata. For a manual index (null key) the whole manual row is deleted. For
	 * an auto index the whole auto row is deleted, unless the row still lists more than one key.
	 * In that case only the "k"+key column is removed, so the index stays registered for its other
	 * keys. Example: with keys [name, age], deleting "age" leaves "kname"; deleting "name"
	 * afterwards finds one key and drops the row.
	 */
	@Override
	protected <T extends Element> void deleteIndexMetadata(String indexName, String key, Class<T> indexClass)
	{
		HTableInterface htiLucene = null;
		try {
      htiLucene = this.m_opgHBase.getLuceneHTable();
		  
		  byte[] baIndexName = Bytes.toBytes(indexName);
		  byte[] baET = Bytes.toBytes(getEntityTypeAsInt(indexClass));
		  byte[] baIT = null;
		  if (key != null) {
		  	baIT = ms_baAutoIndexValue;
		  } else {
		  	baIT = ms_baManualIndexValue;
		  }
		  
		  if (key == null) {
			  ms_log.debug("deleteIndexMetadata: delete manual index data");
		    Delete d = new Delete(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
				htiLucene.delete(d);
		  } else {
			  ms_log.debug("deleteIndexMetadata: delete auto index data");
		    Delete d = new Delete(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
		    
		    List<String> keys = null;
		    // getIndexedKeys returns null when the row has no key columns, so the null test comes
		    // before size(). A Delete that names a column removes only that column; without one it
		    // covers the entire row.
		    if ((keys = getIndexedKeys(indexName, indexClass)) != null && keys.size() > 1) {
				  ms_log.debug("deleteIndexMetadata: existing keys, only delete key ", key);
		      d.deleteColumns(OraclePropertyGraph.ms_baIndexColFamily, 
		      		OraclePropertyGraph.concatenate(CONST_K, Bytes.toBytes(key)));
		    }
		    
				htiLucene.delete(d);
		  	
		  }
		} catch (IOException e) {
			throw new OraclePropertyGraphException(e);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("deleteIndexMetadata: done.........");
			}
		}
	}
	
	/**
	 * Lists the keys of an auto index. It fetches the auto row filtered to qualifiers starting
	 * with 'k' and strips that prefix byte from each. It returns null, not an empty list, when the
	 * row is absent or has no key columns; deleteIndexMetadata checks for that null.
	 */
	@Override
	public <T extends Element> List<String> getIndexedKeys(String indexName, Class<T> indexClass)
	{
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			
		  // Flushes pending puts first, so keys added by addIndexMetadata in this client are
		  // included.
		  htiLucene.flushCommits();
		  if (ms_bDebug) {
		    ms_log.debug("getIndexedKeys: started with index ",indexName);
		  }
			
			// Build Row Key
		  byte[] baIndexName = Bytes.toBytes(indexName);
		  byte[] baET = Bytes.toBytes(getEntityTypeAsInt(indexClass));
		  byte[] baIT = ms_baAutoIndexValue;
			
		  // The prefix comparison on the single byte 'k' keeps only key columns, because no other
		  // qualifier written by this class begins with 'k'.
		  Get g = new Get(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
			
			// Only get column names
			g.setFilter(new QualifierFilter(CompareOp.EQUAL, new BinaryPrefixComparator(CONST_K)));
			if (ms_bDebug) {
			  ms_log.debug("getIndexedKeys: get op set to ",g);
			}
			
			// Execute the get
			Result r = htiLucene.get(g);
			
			// Decode the qualifiers, which are the key names
			if (r == null || r.isEmpty()) {
			  ms_log.debug("getIndexedKeys: no keys found for auto index");
				return null;
			}
			
			List<String> keys = new LinkedList<String>();
			
			List<Cell> lCells = r.listCells();
			for (Cell cell: lCells) {
				byte[] qualifier = CellUtil.cloneQualifier(cell);
				// Skips the one-byte prefix. For qualifier "kname" this reads offset 1, length 4,
				// giving "name". A bare "k" qualifier decodes to an empty string, which the next
				// check drops.
				String szKey = Bytes.toString(qualifier, 1, qualifier.length-1);
				if (szKey != null && szKey.length() > 0) {
				  if (ms_bDebug) {
				    ms_log.debug("getIndexedKeys: add key ",szKey);
				  }
					keys.add(szKey);
				}
			}
			
			return keys;
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("getIndexedKeys: done .................... ");
			}
		}
	}
	
	/**
	 * Re-reads the typed graph from m_opg, then wipes every row of the index table, manual and
	 * auto rows alike.
	 */
	@Override
	protected void dropIndexMetadata()
	{
	  m_opgHBase = (OraclePropertyGraph) m_opg;
		if (ms_bDebug) {
		  ms_log.debug("dropIndexMetadata: delete indices from table");
		}
	  // removeAllRows is given the same table that every other method here reads and writes.
	  m_opgHBase.removeAllRows(m_opgHBase.getLuceneHTable());
	}
	
	/**
	 * Checks only the manual row (flag 0) for this name and class, so an auto index with the same
	 * name is not reported. It does a single get on the exact row key, with no flush first.
	 */
	@Override
	protected <T extends Element> boolean existsIndexInDB(String indexName, Class<T> indexClass)
	{
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			
		  byte[] baIndexName = Bytes.toBytes(indexName);
		  byte[] baET = Bytes.toBytes(getEntityTypeAsInt(indexClass));
		  // The manual flag is fixed here, unlike addIndexMetadata, which picks the flag from its
		  // key argument.
		  byte[] baIT = ms_baManualIndexValue;
			Get g = new Get(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
			Result r = htiLucene.get(g);
			if( r != null && !r.isEmpty()) {
			  if (ms_bDebug) {
			    ms_log.debug("existsIndexInDB: index "+indexName+" for class "+indexClass+" exists ");
			  }
				return true;
			} else {
			  if (ms_bDebug) {
			    ms_log.debug("existsIndexInDB: index "+indexName+" for class "+indexClass+"does not exist ");
			  }
				return false;
			}
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("existsIndexInDB: done .................... ");
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.pg.text.OracleIndexManager#existsIndexesInDB(java.lang.Class, boolean)
	 */
	@Override
	protected <T extends Element> boolean existsIndexesInDB(Class<T> indexClass, boolean isAutoIndex)
	{
		
		// Answers whether at least one index of the given class and kind is stored. It scans the
		// index family with two OracleKeyFilter conditions that must both pass, one against the
		// "et"+type qualifier and one against the "it"+flag qualifier, and stops at the first
		// result. The scanner is closed in finally on every path.
		ResultScanner rs = null;
		
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			
			htiLucene.flushCommits();
			
			// Limiting the scan to the index family keeps it to metadata columns. The caching size
			// from the graph sets how many rows each round trip fetches.
			Scan scan = new Scan();
			// Set the Caching size from configuration.
			scan.addFamily(OraclePropertyGraph.ms_baIndexColFamily);
			scan.setCaching(m_opgHBase.getScanCachingSize());
			
			List<Filter> filterArLs = new LinkedList<Filter>();
			Filter filter = null;
			// Filter on entity type
			int iEntityType = getEntityTypeAsInt(indexClass);
			if (ms_bDebug) {
			  ms_log.debug("existsIndexesInDB: add filter on entity type to ", iEntityType);
			}
			byte[] baET = OraclePropertyGraph.concatenate(CONST_ET, Bytes.toBytes(iEntityType));
			filter = new OracleKeyFilter(CompareOp.EQUAL, new BinaryComparator(baET));
			filterArLs.add(filter);
			// Filter on Index type
			byte[] baIndexType = null;
        	// isAutoIndex chooses flag 1 (auto) or 0 (manual) for the second filter.
        	if (isAutoIndex) {
        	  ms_log.debug("existsIndexesInDB: add filter on index type to auto");
				baIndexType = OraclePropertyGraph.concatenate(CONST_IT, ms_baAutoIndexValue);
        	} else {
        	  ms_log.debug("existsIndexesInDB: add filter on index type to manual");
        		baIndexType = OraclePropertyGraph.concatenate(CONST_IT, ms_baManualIndexValue);
		    }
        	filter = new OracleKeyFilter(CompareOp.EQUAL, new BinaryComparator(baIndexType));
        	filterArLs.add(filter);
		    
        	scan.setFilter(new FilterList(Operator.MUST_PASS_ALL, filterArLs));
        	if (ms_bDebug) {
	        	ms_log.debug("existsIndexesInDB: scan operation is ", scan);
        	}
        	
        	rs = htiLucene.getScanner(scan);
        	Result r = null;
        	// Only the first row matters. A null scanner, a null next() or an empty result all
        	// mean that no matching index is stored.
        	if (rs == null || (r = rs.next()) == null || r.isEmpty()) {
        	  if (ms_bDebug) {
        	    ms_log.debug("existsIndexInDB: indexes for class "+indexClass+" and type "+
				          (isAutoIndex ? "auto" : " manual")+" does not exists ");
        	  }
				return false;
			} else{
				if (ms_bDebug) {
					ms_log.debug("existsIndexInDB: indexes for class "+indexClass+" and type "+
				          (isAutoIndex ? "auto" : " manual")+" exists ");
				}
				return true;
			}
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("existsIndexInDB: done .................... ");
			}
			OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
		}
	}
	
	/**
	 * Loads a stored auto index for Vertex or Edge, or any subtype of them; other classes throw.
	 * It builds and fetches the exact auto row key and returns null when the row is missing, which
	 * lets the constructor skip enabling. The cast holds when the stored name equals
	 * getVertexAutoIndexName or getEdgeAutoIndexName, since getIndexFromResult sends only those
	 * names to the auto-index factories.
	 */
	@Override
	protected <T extends Element> OracleAutoIndex<T>
		getAutoIndexFromDB(String indexName, Class<T> indexClass)
	{
		if (Vertex.class.isAssignableFrom(indexClass) ||
				Edge.class.isAssignableFrom(indexClass)) {
			try {
			  HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			  htiLucene.flushCommits();
				
				byte[] baIndexName = Bytes.toBytes(indexName);
		    byte[] baET = Bytes.toBytes(getEntityTypeAsInt(indexClass));
		    byte[] baIT = ms_baAutoIndexValue;
		    
			  Get g = new Get(OraclePropertyGraph.concatenate(baIndexName, baET, baIT));
			  
			  if (ms_bDebug) {
			    ms_log.debug("getAutoIndexFromDB: get db operation ",g);
			  }
			  
			  Result r = htiLucene.get(g);
			
			  if (r == null || r.isEmpty()) {
			    if (ms_bDebug) {
			      ms_log.debug("getAutoIndexFromDB: auto index not found");
			    }
			    return null;
			  }
			
				return (OracleAutoIndex<T>) getIndexFromResult(r);
			} catch (IOException ioe) {
				throw new OraclePropertyGraphException(ioe);
			} finally{
			  if (ms_bDebug) {
			    ms_log.debug("getAutoIndexFromDB: done .................... ");
			  }
			}
		}
		else {
			throw new OraclePropertyGraphException(
					"getAutoIndexFromDB: class not supported");
		}
	}
	
	/**
	 * Rebuilds an index object from one metadata row. The class is Vertex when the row has the
	 * vertex "et" marker, and Edge otherwise. The engine is Solr when the Solr "se" marker is
	 * present, and Lucene otherwise. The settings columns become a Parameter list that starts with
	 * "search-engine", which the factory methods search for. Factories are called with erase set
	 * to false. A row without an "in" value skips both branches and yields null.
	 */
	private <T extends Element> OracleIndex<T> getIndexFromResult(Result result)
	{
		// get the index name
		String szIndexName = Bytes.toString(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_EIN));
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: found index ",szIndexName);
	  }
	  
	  // get classes
	  Class<T> indexClass = null;
	  // Determine index class.
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get index class");
	  }
	  // Any row without the vertex marker, whatever else it holds, is classified as an edge index.
	  if (result.containsColumn(OraclePropertyGraph.ms_baIndexColFamily, 
	      OraclePropertyGraph.concatenate(CONST_ET, Bytes.toBytes(getEntityTypeAsInt(Vertex.class))))) {
	  	// Vertex indices
	    ms_log.debug("getIndexFromResult: index is a vertex index");
	  	indexClass = (Class<T>) Vertex.class;
	  } else {
	  	// Edge indices
	    ms_log.debug("getIndexFromResult: index is a edge index");
	  	indexClass = (Class<T>) Edge.class;
	  }
		
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: initialize parameters");
	  }
	  List<Parameter> parameters = new LinkedList<Parameter>();
	  OracleIndex<T> index = null;
	  
		// The engine parameter is added first, then the engine-specific columns are appended by
		// the helper for that engine.
		if (result.containsColumn(OraclePropertyGraph.ms_baIndexColFamily, 
		      OraclePropertyGraph.concatenate(CONST_SE, ms_baSolrIndex)))
		{
	    ms_log.debug("getIndexFromResult: solr index");
			parameters.add(new Parameter("search-engine",
					OracleIndexParameters.SOLR_ENGINE));
			getSolrParametersFromResult(parameters, result);
		} else {
	    ms_log.debug("getIndexFromResult: lucene index");
			parameters.add(new Parameter("search-engine",
					OracleIndexParameters.LUCENE_ENGINE));
			getLuceneParametersFromResult(parameters, result);
	  }
	  
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: create PropertyGraphIndex object for index ",szIndexName);
	  }
	  
  	// The factory methods take an array, so the list is copied into one sized to its contents.
  	Parameter[] params = parameters.toArray(new Parameter[parameters.size()]);
  	
	  // Names equal to the configured auto index names go to the auto-index factories. All other
	  // names become regular named indexes of the same class.
	  if (szIndexName != null && Vertex.class.isAssignableFrom(indexClass)) {
      if (getVertexAutoIndexName().equals(szIndexName)) {
      	index = (OracleIndex<T>) getVertexAutoIndexFromPG(params, false);
      }
      else {
        index = (OracleIndex<T>) getVertexIndexFromPG(szIndexName, params, false);
      }
    }
	  else if (szIndexName != null && Edge.class.isAssignableFrom(indexClass)) {
      if (getEdgeAutoIndexName().equals(szIndexName)) {
      	index = (OracleIndex<T>) getEdgeAutoIndexFromPG(params, false);
      }
      else {
        index = (OracleIndex<T>) getEdgeIndexFromPG(szIndexName, params, false);
      }
    }
  	
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: no indices found");
	  }
  	return index;
  	
	}
	
	/**
	 * Reverses addSolrParametersToPut, appending name/value parameters in a fixed order. Only the
	 * admin URL is treated as optional. The four int columns are decoded with Bytes.toInt and are
	 * expected to be present.
	 */
	private void getSolrParametersFromResult(List<Parameter> parameters,
			Result result)
	{
    if (ms_bDebug) {
      ms_log.debug("getIndexFromResult: get configuration name");
    }
		String szConfigName = Bytes.toString(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_CONFIG_NAME));
		parameters.add(new Parameter("config-name", 
				szConfigName));
    if (ms_bDebug) {
      ms_log.debug("get SORL server URL");
    }
		String szServerUrl = Bytes.toString(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_SERVER_URL));
		parameters.add(new Parameter("solr-server-url", 
				szServerUrl));
    if (ms_bDebug) {
      ms_log.debug("get SORL admin URL");
    }
		// This column exists only when addSolrParametersToPut had a non-empty node set, so the
		// parameter is omitted otherwise.
		if (result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_ADMIN_URL) != null) {
			String szAdminUrl = Bytes.toString(
					result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_ADMIN_URL));
			parameters.add(new Parameter("solr-admin-url", 
					szAdminUrl));
		}
    if (ms_bDebug) {
      ms_log.debug("get Zookeeper timeout");
    }
		// Each int column was written as four bytes by Bytes.toBytes(int), which Bytes.toInt reads
		// back directly.
		int zkTimeout = Bytes.toInt(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_ZK_TIMEOUT));
		parameters.add(new Parameter("zk-timeout",
				zkTimeout));
    if (ms_bDebug) {
      ms_log.debug("get number of shards");
    }
		int numShards = Bytes.toInt(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_NUM_SHARDS));
		parameters.add(new Parameter("num-shards", 
				numShards));
    if (ms_bDebug) {
      ms_log.debug("get replication factor");
    }
		int repFactor = Bytes.toInt(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_REP_FACTOR));
		parameters.add(new Parameter("replication-factor", 
				repFactor));
    if (ms_bDebug) {
      ms_log.debug("get maximum shards per node");
    }
		int maxShards = Bytes.toInt(
				result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_SOLR_MAX_SHARDS_PER_NODE));
		parameters.add(new Parameter("max-shards-per-node", 
				maxShards));
	}
	
	/**
	 * Reverses addLuceneParametersToPut. The int code is mapped back to a DirectoryType, and the
	 * location string is parsed only when its column exists. The stored datatypes flag is passed
	 * through LuceneIndexParameters.useDatatypes under the key "values-as-strings".
	 */
	private void getLuceneParametersFromResult(List<Parameter> parameters,
			Result result)
	{
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get directory type");
	  }
		// The code must come from getDirectoryTypeAsInt on the write side, since getDirectoryType
		// is its inverse.
		int iDirType = Bytes.toInt(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_DT));
	  DirectoryType dirType = LuceneIndexParameters.getDirectoryType(iDirType);
	  parameters.add(new Parameter("directory-type", 
	      dirType));
		
	  // Bytes.toString yields null when the column is absent, and the check below then leaves out
	  // the location parameter.
	  String szLocation = Bytes.toString(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_LOC));
		if (szLocation != null) {
		  if (ms_bDebug) {
			  ms_log.debug("getIndexFromResult: get index location");
		  }
		  parameters.add(new Parameter("directory-location", 
	        LuceneIndexParameters.parseLocation(szLocation)) );
		}
			
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get number of directories");
	  }
		int iNumSubDirs = Bytes.toInt(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_NUMDIRS));
	  parameters.add(new Parameter("num-subdirectories", 
	      iNumSubDirs) );

		// Get Lucene Version
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get Lucene Version");
	  }
	  String szVersion = Bytes.toString(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_VERSION));
	  parameters.add(new Parameter("lucene-version", 
	      LuceneIndexParameters.getVersion(szVersion)));
			
		// Get use datatypes
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get use datatypes");
	  }
	  // The 1/0 int written by addLuceneParametersToPut is turned back into a parameter value by
	  // LuceneIndexParameters.useDatatypes.
	  int iUseDT = Bytes.toInt(result.getValue(OraclePropertyGraph.ms_baIndexColFamily, CONST_USEDT));
	  parameters.add(new Parameter("values-as-strings", 
			  LuceneIndexParameters.useDatatypes(iUseDT)));
		
	  if (ms_bDebug) {
	    ms_log.debug("getIndexFromResult: get use datatypes");
	  }
	}

	/* (non-Javadoc)
	 * @see oracle.pg.text.OracleIndexManager#getIndexFromDB(java.lang.String)
	 */
	@Override
	protected OracleIndex getIndexFromDB(String indexName)
	{
		// Finds an index by name alone, regardless of class or kind. It scans for rows whose "in"
		// column holds the name, using OracleKeyFilter against the "in" qualifier and
		// OracleValueFilter against the name bytes, combined by FilterList's default all-must-pass
		// operator. Only the first matching row in key order is converted, so when a name is
		// stored for several classes or kinds, just one is returned. It returns null when nothing
		// matches.
		ResultScanner rs = null;
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			htiLucene.flushCommits();
			
			Scan scan = new Scan();
			scan.addFamily(OraclePropertyGraph.ms_baIndexColFamily);
			
			List<Filter> filterList = new LinkedList<Filter>();
			Filter filterKey = new OracleKeyFilter(CompareOp.EQUAL,
					new BinaryComparator(CONST_EIN));
			filterList.add(filterKey);
			Filter filterValue = new OracleValueFilter(CompareOp.EQUAL, 
					new BinaryComparator(Bytes.toBytes(indexName)));
			filterList.add(filterValue);
			scan.setFilter(new FilterList(filterList));
			if (ms_bDebug) {
			  ms_log.debug("getIndexFromDB: scan operation is ",scan);
			}
			rs = htiLucene.getScanner(scan);
			
			if (rs == null) {
			  ms_log.debug("getIndexFromDB: no keys found for auto index");
				return null;
			}
			
			// Only this first row is used; any further matches stay unread and the scanner is
			// closed in finally.
			Result r = rs.next();
			if (r == null) {
				// no index with this name
				return null;
			}
			return getIndexFromResult(r);
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("getIndexFromDB: done .................... ");
			}
			if (rs != null) {
			  OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.pg.text.OracleIndexManager#getAllIndicesFromDB()
	 */
	@Override
	protected List<OracleIndex> getAllIndicesFromDB()
	{
		// Converts every non-empty row of the table into an index object: manual and auto, vertex
		// and edge. The scan has no filter. It returns null only if getScanner returns null, and
		// an empty list when the table has no rows. A row for which getIndexFromResult returns
		// null adds a null entry.
		ResultScanner rs = null;
		List<OracleIndex> indices = new ArrayList<OracleIndex> ();
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			htiLucene.flushCommits();
			
			Scan scan = new Scan();
			rs = htiLucene.getScanner(scan);
			
			if (rs == null) {
			  ms_log.debug("getAllIndicesFromDB: no keys found for auto index");
				return null;
			}
			
			// ResultScanner is Iterable, so rows are pulled from the server as the loop advances,
			// in batches set by the scan's caching.
			for (Result r : rs) {
				if (r != null && !r.isEmpty() && r.listCells() != null) {
					OracleIndex index = getIndexFromResult(r);
					indices.add(index);
				}
			}
			return indices;
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("getAllIndicesFromDB: done .................... ");
			}
			if (rs != null) {
			  OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see oracle.pg.text.OracleIndexManager#getIndicesFromDB(java.lang.Class)
	 */
	@Override
	protected <T extends Element> List<OracleIndex<T>> getIndicesFromDB(
			Class<T> indexClass)
	{
		// Lists manual indexes only, because the "it" filter excludes every auto row. With a
		// non-null class, the "et" filter narrows the list to that class. With null, both vertex
		// and edge manual indexes are returned.
		ResultScanner rs = null;
		List<OracleIndex<T>> indices = new ArrayList<OracleIndex<T>> ();
		try {
			HTableInterface htiLucene = m_opgHBase.getLuceneHTable();
			htiLucene.flushCommits();
			
			Scan scan = new Scan();
			List<Filter> filterArLs = new ArrayList<Filter>();
			Filter filter = null;
			// When the class is null no entity-type condition is added, so the list then holds the
			// index-type filter alone.
			if (indexClass != null) {
				if (ms_bDebug) {
			    ms_log.debug("getIndicesFromDB: add entity type filter to ", indexClass);
				}
				// Filter on entity type
				int iEntityType = getEntityTypeAsInt(indexClass);
			  byte[] baET = OraclePropertyGraph.concatenate(CONST_ET, Bytes.toBytes(iEntityType));
			  filter = new OracleKeyFilter(CompareOp.EQUAL, new BinaryComparator(baET));
				filterArLs.add(filter);
			}
			// Filter on Index type
		  if (ms_bDebug) {
		    ms_log.debug("getIndicesFromDB: add index type filter to manual");
		  }
			// The manual flag is always required here, so auto indexes never appear in this list
			// even when their class matches.
			byte[] baIndexType = OraclePropertyGraph.concatenate(CONST_IT, ms_baManualIndexValue);
			filter = new OracleKeyFilter(CompareOp.EQUAL, new BinaryComparator(baIndexType));
			  
			filterArLs.add(filter);
			FilterList filterList = new FilterList(Operator.MUST_PASS_ALL, filterArLs);
			scan.setFilter(filterList);
		  if (ms_bDebug) {
		    ms_log.debug("getIndicesFromDB: set filter to ", filterList);
		  }
					
			rs = htiLucene.getScanner(scan);
			
			if (rs == null) {
			  ms_log.debug("getIndicesFromDB: no keys found for auto index");
				return null;
			}
			
			for (Result r : rs) {
				if (r != null && !r.isEmpty() && r.listCells() != null) {
					OracleIndex index = getIndexFromResult(r);
					indices.add((OracleIndex<T>) index);
				}
			}
			return indices;
		} catch (IOException ioe) {
			throw new OraclePropertyGraphException(ioe);
		} finally{
			if (ms_bDebug) {
			  ms_log.debug("getIndicesFromDB: done .................... ");
			}
			if (rs != null) {
			  OracleElementIteratorImpl.quietlyCloseResultScanner(rs);
			}
		}
	}

  /**
   * Builds the vertex auto index under getVertexAutoIndexName. Null or empty params fall back to
   * the graph's default index parameters. The first "search-engine" entry decides the engine, and
   * Lucene is used when there is none. SOLR_ENGINE gives HBaseSolrVertexAutoIndex; any other value
   * gives HBaseLuceneVertexAutoIndex.
   */
  @Override
  protected OracleAutoIndex<Vertex> getVertexAutoIndexFromPG(Parameter[] params, boolean erase)
  {
  	if (params == null || params.length == 0) {
  		params = m_opg.getDefaultIndexParameters().getParameters();
  	}
  	int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
  	for (int i=0; i<params.length; i++) {
  		if (params[i].getKey().equals("search-engine")) {
  			// The value is cast to Integer, so a search-engine parameter holding another type
  			// throws ClassCastException.
  			searchEngine = (Integer) params[i].getValue();
  			break;
  		}
  	}
  	if (ms_bShowProgress) {
  		ms_log.info("getVertexAutoIndexFromPG: use "+
  				(searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
  	}
  	if (OracleIndexParameters.SOLR_ENGINE == searchEngine ) {
  		return (OracleAutoIndex<Vertex>) new HBaseSolrVertexAutoIndex(getVertexAutoIndexName(), 
  				m_opgHBase, params, erase);
  	}
  	else {
  		return (OracleAutoIndex<Vertex>) new HBaseLuceneVertexAutoIndex(getVertexAutoIndexName(), 
  				m_opgHBase, params, erase);
  	}
  }

	/**
	 * Same engine selection as getVertexAutoIndexFromPG, but for a named vertex index. It yields
	 * SolrVertexIndex or LuceneVertexIndex under the caller's name.
	 */
	@Override
	protected OracleIndex<Vertex> getVertexIndexFromPG(String indexName,
			Parameter[] params, boolean erase)
	{
		if (params == null || params.length == 0) {
  		params = m_opg.getDefaultIndexParameters().getParameters();
  	}
  	int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
  	for (int i=0; i<params.length; i++) {
  		if (params[i].getKey().equals("search-engine")) {
  			searchEngine = (Integer) params[i].getValue();
  			break;
  		}
  	}
  	if (ms_bShowProgress) {
  		ms_log.info("getVertexIndexFromPG: use "+
  				(searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
  	}
  	if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
  		return (OracleIndex<Vertex>) new SolrVertexIndex(indexName, 
  				m_opgHBase, params, erase);
  	}
  	else {
  		return (OracleIndex<Vertex>) new LuceneVertexIndex(indexName, 
  				m_opgHBase, params, erase);
  	}
	}

	/**
	 * Same engine selection for a named edge index, yielding SolrEdgeIndex or LuceneEdgeIndex
	 * under the caller's name.
	 */
	@Override
	protected OracleIndex<Edge> getEdgeIndexFromPG(String indexName,
			Parameter[] params, boolean erase)
	{
	  if (params == null || params.length == 0) {
  		params = m_opg.getDefaultIndexParameters().getParameters();
  	}
  	int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
  	// This loop has no break, so when several "search-engine" entries are given, the last one
  	// decides. The other three factories take the first.
  	for (int i=0; i<params.length; i++) {
  		if (params[i].getKey().equals("search-engine")) {
  			searchEngine = (Integer) params[i].getValue();
  		}
  	}
  	if (ms_bShowProgress) {
  		ms_log.info("getEdgeIndexFromPG: use "+
  				(searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
  	}
  	if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
  		return (OracleIndex<Edge>) new SolrEdgeIndex(indexName, 
  				m_opgHBase, params, erase);
  	}
  	else {
  		return (OracleIndex<Edge>) new LuceneEdgeIndex(indexName, 
  				m_opgHBase, params, erase);
  	}
	}

	/**
	 * Builds the edge auto index under getEdgeAutoIndexName, choosing HBaseSolrEdgeAutoIndex for
	 * SOLR_ENGINE and HBaseLuceneEdgeAutoIndex otherwise, with the same default-parameter
	 * fallback.
	 */
	@Override
	protected OracleAutoIndex<Edge> getEdgeAutoIndexFromPG(Parameter[] params, boolean erase)
	{
	  if (params == null || params.length == 0) {
  		params = m_opg.getDefaultIndexParameters().getParameters();
  	}
  	int searchEngine = OracleIndexParameters.LUCENE_ENGINE;
  	for (int i=0; i<params.length; i++) {
  		if (params[i].getKey().equals("search-engine")) {
  			searchEngine = (Integer) params[i].getValue();
  			break;
  		}
  	}
  	if (ms_bShowProgress) {
  		ms_log.info("getEdgeAutoIndexFromPG: use "+
  				(searchEngine == OracleIndexParameters.LUCENE_ENGINE ? "Lucene" : "SolR"));
  	}
  	if (OracleIndexParameters.SOLR_ENGINE.equals(searchEngine)) {
	    return new HBaseSolrEdgeAutoIndex(getEdgeAutoIndexName(), m_opgHBase, params, erase);
  	}
  	else {
	    return new HBaseLuceneEdgeAutoIndex(getEdgeAutoIndexName(), m_opgHBase, params, erase);
  	}
	}
	
	/**
	 * Re-reads the typed graph from m_opg, then creates the index table only when getLuceneHTable
	 * returns null. Any exception from creation, checked or unchecked, is wrapped in
	 * OraclePropertyGraphException.
	 */
	@Override
	protected void createIndexTable()
	{
    m_opgHBase = (OraclePropertyGraph) m_opg;
		if (m_opgHBase.getLuceneHTable() == null) {
		  ms_log.debug("createIndexTable: table does not exist, create");
			try {
				m_opgHBase.createIndexTable();
			} catch (Exception e) {
		    throw new OraclePropertyGraphException(e);
			}
		}
	}

}
