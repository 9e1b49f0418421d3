/*
 * Implements the backend connection operations for property graphs stored in an Oracle database,
 * reached either through a configured data source id or through a JDBC URL with user and password.
 * The constructor picks the mode, and every method branches on whether dataSourceId is non-null.
 * Listing and dropping graphs open an Oracle handle per call and dispose it in a finally block.
 * Loading and exporting cast the graph to OraclePropertyGraph and delegate to the library's loader
 * and utilities.
 */
package oracle.pg.rexster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.rdbms.Oracle;
import oracle.pg.rdbms.OraclePropertyGraph;
import oracle.pg.rdbms.OraclePropertyGraphDataLoader;
import oracle.pg.rdbms.OraclePropertyGraphUtils;
import oracle.pgx.config.GraphConfigBuilder;
import oracle.pgx.config.PgRdbmsGraphConfig;

import org.codehaus.jettison.json.JSONObject;

public class OracleRDBMSBackendConnection extends OraclePropertyGraphBackendConnection {

    /**
     * Non-null only in data-source mode, where the other three fields are null; in direct mode it
     * is the reverse.
     */
    private final String dataSourceId;
    private final String jdbcUrl;
    private final String user;
    private final String pass;

    /**
     * Data-source mode rejects a null id and leaves the JDBC fields null.
     */
    public OracleRDBMSBackendConnection (String name, String dataSourceId,
                                         boolean isDefault) {
        super (name, isDefault);
        if (dataSourceId == null) {
            throw new IllegalArgumentException ("DataSourceId is null");
        }
        this.dataSourceId = dataSourceId;
        this.jdbcUrl = null;
        this.user = null;
        this.pass = null;
    }

    /**
     * Direct mode requires all three credentials and leaves dataSourceId null, so every method
     * builds its Oracle handle from them.
     */
    public OracleRDBMSBackendConnection (String name, String jdbcUrl, String user, String pass,
                                         boolean isDefault) {
        super (name, isDefault);
        if (jdbcUrl == null) {
          throw new IllegalArgumentException ("JdbcUrl is null");
        }
        if (user == null) {
          throw new IllegalArgumentException ("User is null");
        }
        if (pass == null) {
          throw new IllegalArgumentException ("Password is null");
        }

        this.dataSourceId = null;
        this.jdbcUrl = jdbcUrl;
        this.user = user;
        this.pass = pass;
    }

    public String getDataSourceId () {
        return dataSourceId;
    }

    public String getJdbcUrl () {
        return jdbcUrl;
    }

    public String getUser () {
        return user;
    }

    @Override
    public Set<String> getGraphsFromDB () throws SQLException {
        // The handle comes from the data source when one is configured, otherwise from the stored
        // credentials; either way it is new on each call and disposed below.
        Oracle oracl;

        if (dataSourceId != null) {
            oracl = OraclePropertyGraph.getOracle (dataSourceId);
        } else {
            oracl = new Oracle (jdbcUrl, user, pass);
        }

        try {
            // Copying into a new HashSet collapses duplicate names and gives the caller its own
            // set; the finally block disposes the handle even when the lookup throws.
            return new HashSet<> (OraclePropertyGraphUtils.getGraphNames (oracl));
        } finally {
            oracl.dispose ();
        }
    }

    @Override
    public OraclePropertyGraphBase getGraphInstance (String graphName)
            throws Exception {
        // Data-source mode builds a config that allows at most 8 connections. Unlike the other
        // methods, no handle is disposed here, and the Oracle built below is passed into
        // getInstance.
        if (dataSourceId != null) {
            PgRdbmsGraphConfig config = GraphConfigBuilder
                    .forPropertyGraphRdbms ()
                    .setDataSourceId (dataSourceId)
                    .setName (graphName)
                    .setMaxNumConnections (8).build ();
            return OraclePropertyGraph.getInstance (config);
        }

        Oracle oracl = new Oracle (jdbcUrl, user, pass);
        return OraclePropertyGraph.getInstance (oracl, graphName);
    }

    @Override
    public void dropGraph (String graphName) throws IOException, Exception {
        Oracle oracl;

        // Same handle choice and dispose-in-finally pattern as getGraphsFromDB.
        if (dataSourceId != null) {
            oracl = OraclePropertyGraph.getOracle (dataSourceId);
        } else {
            oracl = new Oracle (jdbcUrl, user, pass);
        }

        try {
            OraclePropertyGraphUtils.dropPropertyGraph (oracl, graphName);
        } finally {
            oracl.dispose ();
        }
    }

    @Override
    public void loadData (OraclePropertyGraphBase graph,
                          InputStream               vertices,
                          InputStream               edges,
                          int                       dop)
            throws Exception {

        // The cast throws ClassCastException for any graph that is not an OraclePropertyGraph.
        OraclePropertyGraph         opg = (OraclePropertyGraph) graph;
        OraclePropertyGraphDataLoader opgdl =
                OraclePropertyGraphDataLoader.getInstance ();

        // A dop of zero or less means DEFAULT_DOP from the base class is used, so dop 0 loads with
        // DEFAULT_DOP and dop 4 loads with 4.
        if (dop <= 0) {
            opgdl.loadData (opg, vertices, edges, DEFAULT_DOP);
        } else {
            opgdl.loadData (opg, vertices, edges, dop);
        }
    }

    @Override
    public void exportGraph (OraclePropertyGraphBase graph,
                             OutputStream            vertices,
                             OutputStream            edges,
                             int                     dop)
            throws Exception {
        // Unlike loadData, dop is passed on unchanged, so zero or negative values reach the
        // library as given.
        OraclePropertyGraphUtils.exportFlatFiles ((OraclePropertyGraph) graph,
                vertices,
                edges,
                dop,
                false,
                false);
    }

    @Override
    public JSONObject toJSONObject () {
        HashMap<String, Object> map = getMapForJSONObject ();

        // Only connection details are added, and the password field is never written to the JSON.
        if (dataSourceId != null) {
            map.put ("dataSourceId", dataSourceId);
        } else {
            map.put ("jdbcUrl", jdbcUrl);
            map.put ("user", user);
        }

        return new JSONObject (map);
    }

}
