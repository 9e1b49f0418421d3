package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.pg.text.OracleIndexParameters;

/**
 * This class contains Lucene index parameters. These parameters control
 * the creation of all Lucene based indexes.
 *
 *  The following is a list of configurable parameters for Lucene indexes.<br>
 *  <ul>
 *  <li>search-engine, String, default Lucene<br>
 * 		Search engine used to create OracleIndex
 *  <li>num-subdirectories, int, default 4<br>
 * 		Number of subdirectories for a Lucene index.
 *  <li>batch-size, int, default 100000<br>  
 * 		Number of elements (vertices, edges) to add to the 
 * 		Lucene index buffer before writing the index.
 *  <li>reindex-numConns,int, default 1<br>
   		Number of connections to use for reindexing<br>
 *  <li>directory-location, String, no default<br>
 * 		The fully qualified directory paths for the 
 * 		Lucene index. Multiple paths are concatenated with ` characters. 
 *  <li>lucene-version, String, no default<br>
 * 		The version for the Lucene index	
 *  <li>analyzer, String, no default<br>
 * 		The analyzer used for the lucene index
 * 		
 */
public class LuceneIndexParameters extends OracleIndexParameters {
	/**
     * Number of subdirectories
     */
    public static final String NUM_SUBDIRS_PARAMETER = "num-subdirectories";
    /**
     * Type of the Lucene Index Directory
     */
    public static final String LUCENE_DIRECTORY_TYPE_PARAMETER = "directory-type";
    /**
     * Location of the Lucene Index Directory
     */
    public static final String LOCATION_PARAMETER = "directory-location";
    /**
     * Version for the Lucene index
     */ 
    public static final String VERSION_PARAMETER = "lucene-version";
    /**
     * Consider datatypes
     */ 
    public static final String DATATYPES_PARAMETER = "values-as-strings";
    /**
     * Analyzer for the Lucene index
     */ 
    public static final String  ANALYZER_PARAMETER = "analyzer";
    /**
     * Connection pool for the Lucene index
     */ 
    public static final String POOL_PARAMETER = "oracle-pool";
    
	public static final int MAX_NUM_SUBDIRS = 128;

    protected LuceneIndexParameters() {
        super();
    }

    protected LuceneIndexParameters(Parameter[] parameters) {
        super(parameters);
    }
    
    protected LuceneIndexParameters(List<Parameter> parameters) {
        super(parameters);
    }
    
    /**
     * Returns the Lucene Index Parameters as a list with default values.
     * 
     * @return List<Parameter>
     */
    public static List<Parameter> defaultIndexParamsAsList() {
    	// Sets no directory-location, lucene-version or analyzer. Also adds commit-batch-size
    	// 500000 and values-as-strings false.
    	List<Parameter> params = new ArrayList<Parameter>();
    	params.add(new Parameter("search-engine", LUCENE_ENGINE));
    	params.add(new Parameter(NUM_SUBDIRS_PARAMETER, 4));
    	params.add(new Parameter(LUCENE_DIRECTORY_TYPE_PARAMETER, OracleDirectory.DirectoryType.FS_DIRECTORY));
    	params.add(new Parameter("reindex-numConns", 1));
    	params.add(new Parameter("batch-size", 100000));
    	params.add(new Parameter("commit-batch-size", 500000));
    	params.add(new Parameter(DATATYPES_PARAMETER, false));
    	return params;
    }

    /**
     * Returns a LuceneIndexParameters instance based on the passed in Parameters
     *
     * @return LuceneIndexParameters
     */
    public static LuceneIndexParameters getInstance(Parameter[] parameters) {
        return new LuceneIndexParameters(parameters);
    }
    
    /**
     * Returns a LuceneIndexParameters instance based on the given values.
     *
     * @param numSubDirs
     * @param reindexNumConns
     * @param batchSize
     * @param commitBatchSize
     * @param differentiateDatatypes
     * @param dirname
     * @return LuceneIndexParameters
     */
    public static LuceneIndexParameters createInstance(int numSubDirs, int reindexNumConns, 
    		                    int batchSize, int commitBatchSize, boolean differentiateDatatypes,
    		                    String dirname) {
    	// The single directory is wrapped in a one-element array, giving directory-location the
    	// same String[] form as the overload below.
    	String[] dirs = new String[1];
    	dirs[0]=dirname;
    	List<Parameter> params = new ArrayList<Parameter>();
    	params.add(new Parameter("search-engine", LUCENE_ENGINE));
    	params.add(new Parameter(NUM_SUBDIRS_PARAMETER, numSubDirs));
    	params.add(new Parameter(LUCENE_DIRECTORY_TYPE_PARAMETER, OracleDirectory.DirectoryType.FS_DIRECTORY));
    	params.add(new Parameter("reindex-numConns", reindexNumConns));
    	params.add(new Parameter("batch-size", batchSize));
    	params.add(new Parameter("commit-batch-size", commitBatchSize));
    	params.add(new Parameter(DATATYPES_PARAMETER, differentiateDatatypes));
    	params.add(new Parameter(LOCATION_PARAMETER, dirs));
        return new LuceneIndexParameters(params);
    }
    
    /**
     * Returns a LuceneIndexParameters instance based on the given values.
     *
     * @param numSubDirs
     * @param reindexNumConns
     * @param batchSize
     * @param commitBatchSize
     * @param differentiateDatatypes
     * @param dirnames
     * @return LuceneIndexParameters
     */
    public static LuceneIndexParameters createInstance(int numSubDirs, int reindexNumConns, 
    		                    int batchSize, int commitBatchSize, boolean differentiateDatatypes,
    		                    String[] dirnames) {
    	List<Parameter> params = new ArrayList<Parameter>();
    	params.add(new Parameter("search-engine", LUCENE_ENGINE));
    	params.add(new Parameter(NUM_SUBDIRS_PARAMETER, numSubDirs));
    	params.add(new Parameter(LUCENE_DIRECTORY_TYPE_PARAMETER, OracleDirectory.DirectoryType.FS_DIRECTORY));
    	params.add(new Parameter("reindex-numConns", reindexNumConns));
    	params.add(new Parameter("batch-size", batchSize));
    	params.add(new Parameter("commit-batch-size", commitBatchSize));
    	params.add(new Parameter(DATATYPES_PARAMETER, differentiateDatatypes));
    	params.add(new Parameter(LOCATION_PARAMETER, dirnames));
        return new LuceneIndexParameters(params);
    }

    /**
     * Converts a String locations to a String array parameter
     *
     * @param szLocation
     * @return String Array
     */
    public static String[] parseLocation(String szLocation) {
    	// StringTokenizer skips empty tokens, so "a``b" and "`a`b`" both give {"a","b"}. An empty
    	// string gives an empty array, and null throws NullPointerException.
    	StringTokenizer st = new StringTokenizer(szLocation, "`");
    	List<String> locations = new ArrayList<String>();
    	while(st.hasMoreTokens()) {
    		String token = st.nextToken();
    		if (token != null) locations.add(token);
    	}
    	String[] result = new String[locations.size()];
    	return locations.toArray(result);
    }
    
    public static OracleDirectory.DirectoryType getDirectoryType(int directoryType) {
    	// Code 1 means FS and 2 means JDBC. Every other value, including 3, falls back to FS.
    	switch (directoryType) {
    	case 1:
    		return OracleDirectory.DirectoryType.FS_DIRECTORY;
    	case 2:
    		return OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY;
    	default:
    		return OracleDirectory.DirectoryType.FS_DIRECTORY;
    	}
    }

    public static int getDirectoryTypeAsInt(OracleDirectory.DirectoryType directoryType) {
    	// Null maps to 3, which getDirectoryType turns back into FS_DIRECTORY. So a null type
    	// round-trips to FS.
    	if (directoryType == null) return 3;
    	
    	if (OracleDirectory.DirectoryType.FS_DIRECTORY.equals(directoryType)) {
    		return 1;
    	} else {
    		if (OracleDirectory.DirectoryType.ORACLE_JDBC_DIRECTORY.equals(directoryType)) {
                return 2;
            }
    	}
    	// Any type other than FS or JDBC also maps to 1.
    	return 1;
    }
    
    // version parsing is not supported; always returns null
    public static Object getVersion(String szVersion) {
		return null;
	}
    
    public static final boolean useDatatypes(int useDatatypes) {
    	// Only 1 means true. 0, 2 and negative values all give false.
    	if (useDatatypes == 1) return true;
    	return false;
    }
}
