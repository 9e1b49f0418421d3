/*
 * Defines the parameter names and limits for a Solr text index and builds parameter lists from
 * them. defaultIndexParamsAsList returns a bare list holding the engine name and three batch
 * settings. createInstance wraps a full set of twelve named values in a new instance.
 * SolrParameters reads these names back and checks the values against MAX_REP_FACTOR, MAX_SHARDS
 * and MAX_NUM_SHARDS.
 */
package oracle.pg.text.solr;

import com.tinkerpop.blueprints.Parameter;

import java.util.ArrayList;
import java.util.List;

import oracle.pg.text.OracleIndexParameters;

/**
 * Class contains only parameters that appear in the WITH clause of the
 * createIndex statement. Other parameters or configuration parameters are
 * passed using special PG file or OPG properties file.
 */
public class SolrIndexParameters extends OracleIndexParameters {

    // parameters specific for Solr
    public static final String CONFIG_NAME_PARAMETER = "config-name";
    public static final String SOLR_SERVER_URL_PARAMETER = "solr-server-url";
    /**
     * The node set value is stored under the solr-admin-url name, which is the key
     * SolrParameters.getSolrNodeSet looks up.
     */
    public static final String SOLR_NODE_SET_PARAMETER = "solr-admin-url";
    public static final String ZK_TIMEOUT_PARAMETER = "zk-timeout";
    public static final String NUM_SHARDS_PARAMETER = "num-shards";
    public static final String REP_FACTOR_PARAMETER = "replication-factor";
    public static final String MAX_SHARDS_PER_NODE_PARAMETER = "max-shards-per-node";

    // default Solr values
    public static final Integer MAX_REP_FACTOR = 10; // max 10 replicas
    /**
     * With Integer.MAX_VALUE as the bound, every positive Integer except MAX_VALUE passes the
     * strict less-than checks in SolrParameters.
     */
    public static final Integer MAX_SHARDS = Integer.MAX_VALUE; // max no. shards / node
    public static final Integer MAX_NUM_SHARDS = Integer.MAX_VALUE; // max no. shards

    /**
     * The constructors are package-private; outside this package instances come from getInstance
     * or createInstance.
     */
    SolrIndexParameters() {
        super();
    }

    SolrIndexParameters(Parameter[] parameters) {
        super(parameters);
    }

    SolrIndexParameters(List<Parameter> parameters) {
        super(parameters);
    }

    public static SolrIndexParameters getInstance(Parameter[] parameters) {
        return new SolrIndexParameters(parameters);
    }

    /**
     * Returns a new list on each call: engine name, one reindex connection, batch size 100000 and
     * commit batch size 500000. No server URL is set, and SolrParameters.getSolrServerUrl throws
     * when that name is absent.
     */
    public static List<Parameter> defaultIndexParamsAsList() {
        List<Parameter> params = new ArrayList<>();
        params.add(new Parameter("search-engine", SOLR_ENGINE));
        params.add(new Parameter("reindex-numConns", Integer
                .valueOf(1)));
        params.add(new Parameter("batch-size", Integer
                .valueOf(100000)));
        params.add(new Parameter("commit-batch-size", Integer
                .valueOf(500000)));
        return params;
    }

    /**
     * The int arguments are boxed as Integer because the SolrParameters getters cast them with
     * (Integer). zkTimeout is taken as seconds and multiplied by 1000 there, e.g. 15 becomes 15000
     * ms.
     */
    public static SolrIndexParameters createInstance(String configName,
            String solrServerURL, String solrNodeSet, int zkTimeout,
            int numShards, int replicationFactor, int maxShardsPerNode,
            int reindexNumConns, int batchSize, int commitBatchSize,
            long writeTimeout) {
        List<Parameter> params = new ArrayList<>();

        params.add(new Parameter("search-engine", SOLR_ENGINE));

        params.add(new Parameter(CONFIG_NAME_PARAMETER, configName));
        params.add(new Parameter(SOLR_SERVER_URL_PARAMETER, solrServerURL));
        params.add(new Parameter(SOLR_NODE_SET_PARAMETER, solrNodeSet));
        params.add(new Parameter(ZK_TIMEOUT_PARAMETER, Integer
                .valueOf(zkTimeout)));

        params.add(new Parameter(REP_FACTOR_PARAMETER, Integer
                .valueOf(replicationFactor)));
        params.add(new Parameter(NUM_SHARDS_PARAMETER, Integer
                .valueOf(numShards)));
        params.add(new Parameter(MAX_SHARDS_PER_NODE_PARAMETER, Integer
                .valueOf(maxShardsPerNode)));

        params.add(new Parameter("reindex-numConns", Integer
                .valueOf(reindexNumConns)));

        params.add(new Parameter("batch-size", Integer
                .valueOf(batchSize)));
        params.add(new Parameter("commit-batch-size", Integer
                .valueOf(commitBatchSize)));

        // write-timeout is the one value boxed as Long.
        params.add(new Parameter("write-timeout", Long
                .valueOf(writeTimeout)));
        return new SolrIndexParameters(params);

    }

}
