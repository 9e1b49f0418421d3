/*
 * Builds an OraclePropertyGraph for Rexster from a Commons Configuration. It reads the JDBC URL,
 * user and password under the "properties." prefix and the graph name under "graph-name", opens an
 * Oracle handle with them, and asks OraclePropertyGraph for the named instance. Any exception from
 * those last two steps is wrapped in a GraphConfigurationException.
 */
package oracle.pg.rdbms;

import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.rexster.config.GraphConfiguration;
import com.tinkerpop.rexster.config.GraphConfigurationException;

import java.util.Iterator;

import oracle.pg.common.SimpleLog;

import org.apache.commons.configuration.Configuration;

public class OraclePropertyGraphConfiguration implements GraphConfiguration {

  //Used for logging
  static SimpleLog  ms_log = SimpleLog.getLog(OraclePropertyGraph.class);

  /**
   * Called by Rexster, build an OraclePropertyGraph instance based
   * on configuration properties passed in.
   *
   * @param properties Configuration properties loaded from rexster.xml.
   * @return Graph instance
   * @throws GraphConfigurationException
   */
  @Override
  public Graph configureGraphInstance(Configuration properties) 
    throws GraphConfigurationException {
    if (ms_log.isDebugEnabled() && properties != null) {
      ms_log.debug("configureGraphInstance: properties = ", properties.toString());
      // Keys are listed only when debug logging is on.
      Iterator<String> itKeys = (Iterator<String>) properties.getKeys();
      while (itKeys.hasNext()) {
        String szKey = itKeys.next();
        ms_log.debug("configureGraphInstance: key = ", szKey);
      }
    }
    // A missing key yields null here, and that null is passed on as is to the Oracle constructor.
    String jdbcUrl = properties.getString("properties.jdbcUrl");
    String user = properties.getString("properties.user");
    String password = properties.getString("properties.password");
    String graphName = properties.getString("graph-name");
    if (ms_log.isDebugEnabled()) {
      ms_log.debug("configureGraphInstance: graphName ", graphName);
      ms_log.debug("configureGraphInstance: jdbcUrl ", jdbcUrl);
    }
    OraclePropertyGraph pg = null;
    try {
      Oracle oracle = new Oracle(jdbcUrl, user, password);
      pg = OraclePropertyGraph.getInstance(oracle, graphName);
    } catch (Exception ex) {
      throw new GraphConfigurationException(ex);
    }
    return pg;
  }

}
