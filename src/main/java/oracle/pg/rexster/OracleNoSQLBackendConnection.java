/*
 * Connects to graphs stored in an Oracle NoSQL KVStore, identified by host, port and store name.
 * The constructor rejects null settings and builds a single "host:port" helper-host entry. Each
 * operation builds a new KVStoreConfig from the store name and that entry, then calls the NoSQL
 * graph utilities to list graph names, open or drop a graph, or load and export flat-file streams.
 * toJSONObject adds host, port and store to the base map.
 */
package oracle.pg.rexster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.nosql.OraclePropertyGraph;
import oracle.pg.nosql.OraclePropertyGraphDataLoader;
import oracle.pg.nosql.OraclePropertyGraphUtils;

import org.codehaus.jettison.json.JSONObject;

/**
 * A backend connection for Oracle NoSQL.
 *
 */
public class OracleNoSQLBackendConnection extends OraclePropertyGraphBackendConnection {
    private final String host; // The host name of the Oracle NoSQL KVStore.
    private final String port; // The port number of the Oracle NoSQL KVStore.
                               // E.g.: 5000
    private final String store; // The name of the Oracle NoSQL database.
                                // E.g.: kvstore

    // Helper hosts of the KVStore, as host:port
    private String[] hhosts;

    public OracleNoSQLBackendConnection(String name, String host, String port, String store,
            boolean isDefault) {
        super(name, isDefault);

        // All three settings are required and are checked before any field is set; the port is
        // kept as a string such as "5000".
        if (host == null) {
            throw new IllegalArgumentException("Host is null");
        }

        if (port == null) {
            throw new IllegalArgumentException("Port is null");
        }

        if (store == null) {
            throw new IllegalArgumentException("Store name is null");
        }

        this.host = host;
        this.port = port;
        this.store = store;

        // The single entry joins host and port: host "node1" with port "5000" gives
        // {"node1:5000"}.
        this.hhosts = new String[1];
        this.hhosts[0] = this.host + ":" + this.port;
    }

    public final String getHost() {
        return this.host;
    }

    public final String getPort() {
        return this.port;
    }

    public final String getStore() {
        return this.store;
    }

    @Override
    public Set<String> getGraphsFromDB() throws Exception {
        // A new KVStoreConfig is built for every call, so no store configuration object is shared
        // between operations.
        KVStoreConfig kconfig = new KVStoreConfig(this.getStore(), this.hhosts);
        return new HashSet<String>(OraclePropertyGraphUtils.getGraphNames(kconfig));
    }

    @Override
    public OraclePropertyGraphBase getGraphInstance(String graphName) throws Exception {
        KVStoreConfig kconfig = new KVStoreConfig(this.getStore(), this.hhosts);
        // Opens the graph by name against the store described by a fresh configuration.
        return OraclePropertyGraph.getInstance(kconfig, graphName);
    }

    @Override
    public void dropGraph(String graphName) throws IOException, Exception {
        KVStoreConfig kconfig = new KVStoreConfig(this.getStore(), this.hhosts);
        OraclePropertyGraphUtils.dropPropertyGraph(kconfig, graphName);
    }

    @Override
    public void loadData(OraclePropertyGraphBase graph, InputStream vertices, InputStream edges,
            int dop) throws Exception {
        // The graph must be a NoSQL OraclePropertyGraph; a graph from another backend fails this
        // cast with ClassCastException.
        oracle.pg.nosql.OraclePropertyGraph opg = (oracle.pg.nosql.OraclePropertyGraph) graph;
        oracle.pg.nosql.OraclePropertyGraphDataLoader opgdl =
                oracle.pg.nosql.OraclePropertyGraphDataLoader.getInstance();
        // A zero or negative dop uses DEFAULT_DOP instead, which is 4 unless oracle.pg.rexster.dop
        // sets another value.
        if (dop <= 0) {
            opgdl.loadData(opg, vertices, edges, DEFAULT_DOP);
        } else {
            opgdl.loadData(opg, vertices, edges, dop);
        }
    }

    @Override
    public void exportGraph(OraclePropertyGraphBase graph, OutputStream vertices,
            OutputStream edges, int dop) throws Exception {
        // Unlike loadData, the dop value goes to the exporter as given, without the DEFAULT_DOP
        // fallback.
        OraclePropertyGraphUtils.exportFlatFiles((oracle.pg.nosql.OraclePropertyGraph) graph,
                vertices, edges, dop, false, false);
    }

    @Override
    public JSONObject toJSONObject() {
        HashMap<String, Object> map = this.getMapForJSONObject();
        // Adds the store's identifying settings to the backendName, backendType and isDefault
        // entries from the base map.
        map.put("host", this.host);
        map.put("port", this.port);
        map.put("store", this.store);
        return new JSONObject(map);
    }
}
