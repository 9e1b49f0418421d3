/*
 * Connects to graphs stored in HBase, located through a ZooKeeper quorum and client port. The
 * constructor rejects null settings and builds one Hadoop Configuration holding both values. Every
 * operation hands that same configuration to the HBase graph utilities: listing graph names,
 * opening a graph, dropping it, and loading or exporting flat-file streams. getGraphInstance opens
 * a new HConnection per call and counts the calls in lCount. toJSONObject adds quorum and port to
 * the base map.
 */
package oracle.pg.rexster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.hbase.OraclePropertyGraph;
import oracle.pg.hbase.OraclePropertyGraphDataLoader;
import oracle.pg.hbase.OraclePropertyGraphUtils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * OraclePropertyGraph for HBase backend.
 *
 */
public class HBaseBackendConnection extends OraclePropertyGraphBackendConnection {
    private final String quorum; // The Zookeeper quorum string.
    private final String port; // Zookeeper clientPort. E.g.: 2181

    private final Configuration config;

    public HBaseBackendConnection(String name, String quorum, String port, boolean isDefault) {
        super(name, isDefault);

        // Both settings are required; port is kept as a string such as "2181" and is not checked
        // as a number.
        if (quorum == null) {
            throw new IllegalArgumentException("Quorum is null");
        }

        if (port == null) {
            throw new IllegalArgumentException("Clientport is null");
        }

        this.quorum = quorum;
        this.port = port;

        // create() starts from the default HBase resources; the two set calls then override the
        // quorum and client port.
        this.config = HBaseConfiguration.create();
        this.config.set("hbase.zookeeper.quorum", this.getQuorum());
        this.config.set("hbase.zookeeper.property.clientPort", this.getPort());
    }

    public final String getQuorum() {
        return this.quorum;
    }

    public final String getPort() {
        return this.port;
    }

    @Override
    public Set<String> getGraphsFromDB() throws Exception {
        // Copying into a HashSet means a name repeated in the returned collection appears once.
        return new HashSet<String>(OraclePropertyGraphUtils.getGraphNames(this.config));
    }

    long lCount = 0;

    Logger logger = Logger.getLogger(HBaseBackendConnection.class);

    @Override
    public OraclePropertyGraphBase getGraphInstance(String graphName) throws Exception {
        // Each call opens a fresh HConnection that goes to the new graph instance. lCount numbers
        // these calls for the debug log, so the third call logs connection 3.
        HConnection hconn = HConnectionManager.createConnection(this.config);
        lCount++;
        logger.debug("getGraphInstance: open a new connection " + lCount + " for object " + this);
        return oracle.pg.hbase.OraclePropertyGraph.getInstance(this.config, hconn, graphName);
    }

    @Override
    public void dropGraph(String graphName) throws IOException, Exception {
        OraclePropertyGraphUtils.dropPropertyGraph(this.config, graphName);
    }

    @Override
    public void loadData(OraclePropertyGraphBase graph, InputStream vertices, InputStream edges,
            int dop) throws Exception {
        // The graph must be an HBase OraclePropertyGraph; any other backend's graph fails this
        // cast with ClassCastException.
        oracle.pg.hbase.OraclePropertyGraph opg = (oracle.pg.hbase.OraclePropertyGraph) graph;
        oracle.pg.hbase.OraclePropertyGraphDataLoader opgdl =
                oracle.pg.hbase.OraclePropertyGraphDataLoader.getInstance();
        // A zero or negative dop falls back to DEFAULT_DOP. With oracle.pg.rexster.dop unset, dop
        // 0 loads with 4.
        if (dop <= 0) {
            opgdl.loadData(opg, vertices, edges, DEFAULT_DOP);
        } else {
            opgdl.loadData(opg, vertices, edges, dop);
        }
    }

    @Override
    public void exportGraph(OraclePropertyGraphBase graph, OutputStream vertices,
            OutputStream edges, int dop) throws Exception {
        // dop is passed through unchanged here, with no fallback for zero or negative values.
        OraclePropertyGraphUtils.exportFlatFiles((oracle.pg.hbase.OraclePropertyGraph) graph,
                vertices, edges, dop, false, false);
    }

    @Override
    public JSONObject toJSONObject() {
        HashMap<String, Object> map = this.getMapForJSONObject();
        // These keys join the backendName, backendType and isDefault entries already in the base
        // map.
        map.put("quorum", this.quorum);
        map.put("port", this.port);
        return new JSONObject(map);
    }
}
