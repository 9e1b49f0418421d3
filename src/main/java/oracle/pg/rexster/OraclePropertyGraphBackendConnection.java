package oracle.pg.rexster;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

import oracle.pg.common.OraclePropertyGraphBase;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

/**
 * Abstract class for connecting to backend implementations.
 *
 */
public abstract class OraclePropertyGraphBackendConnection {
    protected final String name;
    protected final String type;
    protected boolean isDefault;

    /**
     * Read once at class load. A non-numeric oracle.pg.rexster.dop throws NumberFormatException,
     * which fails class initialization.
     */
    protected static int DEFAULT_DOP = 4;
    static {
        DEFAULT_DOP =
                Integer.parseInt(java.lang.System.getProperty("oracle.pg.rexster.dop", "4"));
    }

    private static final Logger LOGGER = Logger
            .getLogger(OraclePropertyGraphBackendConnection.class);

    /**
     * @param name
     *            the backend name.
     * @param isDefault
     *            if default backend or not.
     */
    public OraclePropertyGraphBackendConnection(String name, boolean isDefault) {
        this.name = name;
        // The type is the concrete subclass's simple name, e.g. "HBaseBackendConnection", and is
        // reported in JSON as backendType.
        this.type = this.getClass().getSimpleName();
        this.isDefault = isDefault;

        LOGGER.debug("DOP set to: " + DEFAULT_DOP);
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public void setIsDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    /**
     * Get the set of graph names in the DB.
     *
     * @throws Exception
     */
    public abstract Set<String> getGraphsFromDB() throws Exception;

    /**
     * Get an instance of OraclePropertyGraph object.
     *
     * @return the OraclePropertyGraph object
     */
    public abstract OraclePropertyGraphBase getGraphInstance(String graphName) throws Exception;

    /**
     * Drop graph from DB.
     *
     * @param graphName
     *            the graph name.
     */
    public abstract void dropGraph(String graphName) throws IOException, Exception;

    /*
     * Load data into a graph from flat files. Note: if used with command line mode,
     * it is the caller's responsibility to open and close gzip streams, and
     * possibly decode the content.
     */
    public abstract void loadData(OraclePropertyGraphBase graph, InputStream vertices,
            InputStream edges, int dop) throws Exception;

    /*
     * Export flat files from Oracle property graph. Note: if used with command line
     * mode, it is the caller's responsibility to open and close gzip streams, and
     * possibly encode the content.
     */
    public abstract void exportGraph(OraclePropertyGraphBase graph, OutputStream vertices,
            OutputStream edges, int dop) throws Exception;

    /**
     * @return a JSON representation of this object.
     */
    public abstract JSONObject toJSONObject();

    @SuppressWarnings("boxing")
    protected HashMap<String, Object> getMapForJSONObject() {
        // Holds the common keys; subclasses add their own connection fields before building the
        // JSON.
        HashMap<String, Object> map = new HashMap<String, Object>(4);
        map.put("backendName", this.name);
        map.put("backendType", this.type);
        map.put("isDefault", this.isDefault());
        return map;
    }

    @Override
    public int hashCode() {
        // Identity is the name alone, matching equals, so two backends with the same name count as
        // equal whatever their type or settings. A null name throws here even though equals allows
        // it.
        return this.name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof lets backends of different subclasses compare equal when their names match.
        if (!(obj instanceof OraclePropertyGraphBackendConnection)) {
            return false;
        }
        OraclePropertyGraphBackendConnection other = (OraclePropertyGraphBackendConnection) obj;
        if (this.name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!this.name.equals(other.name)) {
            return false;
        }
        return true;
    }
}
