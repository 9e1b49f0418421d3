/*
 * Holds an ordered list of Blueprints parameters that configures a text index, plus the key names
 * and limits that IndexParametersBase reads back. The no-argument constructor starts from the
 * defaults, the other two adopt a caller's array or list, and addParameter appends to the list.
 * The static buildFS and buildSolr factories delegate to LuceneIndexParameters and
 * SolrIndexParameters, and buildSolr first checks that SolrJ is on the classpath.
 */
package oracle.pg.text;

import com.tinkerpop.blueprints.Parameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.pg.text.lucene.LuceneIndexParameters;
import oracle.pg.text.solr.SolrIndexParameters;

/**
 * Builder class to simply create a set of parameters
 * defining the configuration of the index
 */
public class OracleIndexParameters
{
    /**
     * Stays null when a constructor is given null; getParameters then returns an empty array and
     * toString a fixed message.
     */
    protected List<Parameter> m_indexParameters;
    
    public static final String  BATCH_SIZE_PARAMETER        = "batch-size";
    public static final String  REINDEX_NUM_CONNS_PARAMETER = "reindex-numConns";
    public static final String  COMMIT_BATCH_SIZE_PARAMETER = "commit-batch-size";
    public static final String  WRITE_TIMEOUT_PARAMETER     = "write-timeout";
    /**
     * Upper limits that IndexParametersBase clamps to: a batch size of 1,000,000 or more becomes
     * MAX_BATCH, and a commit size of 100,000,000 or more becomes MAX_COMMIT.
     */
    public static final int     MAX_BATCH                   = 1_000_000;
    public static final int     MAX_COMMIT_BATCH            = 10_000_000;
    public static final Integer MAX_COMMIT                  = 100_000_000;
    /**
     * In milliseconds, compared after the seconds-valued write-timeout is multiplied by 1000, so
     * the cap is 120 seconds. MAX_CONNS at Integer.MAX_VALUE leaves connections effectively
     * uncapped.
     */
    public static final Integer MAX_WAIT_TIMEOUT            = 120000    ;
    public static final Integer MAX_CONNS                   = Integer.MAX_VALUE ;
    public static final String  SEARCH_ENGINE_PARAMETER     = "search-engine";
    /**
     * Values for the search-engine key; the defaults select Lucene.
     */
    public static final Integer LUCENE_ENGINE               = 1;
    public static final Integer SOLR_ENGINE                 = 0;
    /**
     * Used only by defaultIndexParamsAsList. When a key is absent altogether, IndexParametersBase
     * falls back to its own figures instead: 10,000 for batch and 500,000 for commit.
     */
    private static final Integer DEFAULT_COMMIT_SIZE        = 100_000;
    private static final Integer DEFAULT_BATCH_SIZE         = 500_000;
    private static final Integer DEFAULT_CONNS              = 1;
    
    public OracleIndexParameters() 
    { 
        m_indexParameters = defaultIndexParamsAsList (); 
    }
    
    public OracleIndexParameters(Parameter[] parameters)
    {
        // The ArrayList copies the array's elements, so addParameter later grows this list and
        // never the caller's array.
        if(parameters != null)
            m_indexParameters = new ArrayList<Parameter>(Arrays.asList(parameters));
    }
    
    public OracleIndexParameters(List<Parameter> parameters)
    {
        // The caller's list is kept as is, not copied. addParameter appends to that same list, and
        // a fixed-size or unmodifiable list throws on add.
        if(parameters != null)
            m_indexParameters = parameters;
    }
    
    /*
     * Set up some default parameters
     */
    public static final Parameter[] defaultIndexParams()
    {
        List<Parameter> params  = defaultIndexParamsAsList ();
        return params.toArray( new Parameter[params.size()] );
    }
    
    /**
     * Create set of default index parameters (as a List<Parameter>)
     * @return the default parameters
     */
    public static List<Parameter> defaultIndexParamsAsList()
    {
        // A new list is built on each call, so one instance's additions never leak into another's
        // defaults. No write-timeout entry is included, so IndexParametersBase uses its 2000 ms
        // fallback.
        List<Parameter> params = new ArrayList<Parameter> ();
        params.add( new Parameter( SEARCH_ENGINE_PARAMETER, LUCENE_ENGINE ) );
        params.add( new Parameter( REINDEX_NUM_CONNS_PARAMETER, DEFAULT_CONNS ) );
        params.add( new Parameter( BATCH_SIZE_PARAMETER, DEFAULT_BATCH_SIZE ) );
        params.add( new Parameter( COMMIT_BATCH_SIZE_PARAMETER, DEFAULT_COMMIT_SIZE ) );
        
        return params;
    }
    
    public final Parameter[] getParameters()
    {
        // Returns a new array on each call, so changes to it leave the stored list alone.
        if(m_indexParameters != null)
            return m_indexParameters.toArray( new Parameter[ m_indexParameters.size() ] );
        
        return new Parameter[0];
    }
    
    public static OracleIndexParameters buildFS(int    numSubDirs, 
                                                int    reindexNumConns, 
                                                int    batchSize, 
                                                int    commitBatchSize, 
                                                boolean differentiateDatatypes, 
                                                String   dirname )
    {
        return LuceneIndexParameters.createInstance (numSubDirs, 
                                            reindexNumConns, 
                                            batchSize, commitBatchSize, 
                                            differentiateDatatypes, 
                                            dirname);
    }
    
    /**
     * Same as the single-directory form, but passes several directory names.
     */
    public static OracleIndexParameters buildFS(int    numSubDirs, 
                                               int    reindexNumConns, 
                                               int    batchSize, 
                                               int    commitBatchSize, 
                                               boolean differentiateDatatypes,
                                               String  []     dirnames )
    {
        return LuceneIndexParameters.createInstance(numSubDirs, 
                                            reindexNumConns, 
                                            batchSize, 
                                            commitBatchSize, 
                                            differentiateDatatypes, 
                                            dirnames);
    }

    public static OracleIndexParameters buildSolr (String configName, 
                                                  String solrServerURL,
                                                  String solrNodeSet,
                                                  int    zkTimeout,
                                                  int    numShards,
                                                  int    replicationFactor,
                                                  int    maxShardsPerNode,
                                                  int    reindexNumConns, 
                                                  int    batchSize, 
                                                  int    commitBatchSize, 
                                                  long   writeTimeout)
    {
        try
        {
            // Loading the SolrJ class by name only tests that it is present. When it is absent,
            // the request fails here with UnsupportedOperationException before SolrIndexParameters
            // is called.
            Class.forName("org.apache.solr.client.solrj.impl.CloudSolrServer");
        }
        catch( ClassNotFoundException cnfe )
        {
            throw new UnsupportedOperationException( "Cannot find the mandatory solrj classes on the classpath to complete this request" );
        }
         
        return SolrIndexParameters.createInstance (configName, 
                                                   solrServerURL,
                                                   solrNodeSet,
                                                   zkTimeout,
                                                   numShards,
                                                   replicationFactor,
                                                   maxShardsPerNode,
                                                   reindexNumConns, 
                                                   batchSize, 
                                                   commitBatchSize, 
                                                   writeTimeout);
    }
    
    @Override
    public String toString()
    {
        if(m_indexParameters != null)
            return m_indexParameters.toString();
        
        return "Parameters empty";
    }
    
    public void addParameter( Parameter parameter )
    {
        // A null parameter is ignored rather than added.
        if(parameter != null)
            m_indexParameters.add(parameter);
    }
}
