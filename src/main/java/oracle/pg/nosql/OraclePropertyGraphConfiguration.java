/*
 * Builds a graph for a Rexster server from its configuration. It reads host, port and store name
 * under the properties. prefix, plus the graph-name key. It joins host and port into one helper
 * address and opens the graph through OraclePropertyGraph.getInstance. A null configuration
 * returns null instead of a graph.
 */
package oracle.pg.nosql;

import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.rexster.config.GraphConfiguration;
import com.tinkerpop.rexster.config.GraphConfigurationException;

import java.util.Iterator;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.SimpleLog;

import org.apache.commons.configuration.Configuration;

public class OraclePropertyGraphConfiguration implements GraphConfiguration 
{
  static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraph.class);
  
  @Override
  public Graph configureGraphInstance(Configuration properties) throws GraphConfigurationException 
  {
    if ( null == properties)
    {
      ms_log.debug("configureGraphInstance: properties = null, no op.");
      return (Graph) null;
    }
    ms_log.debug("configureGraphInstance: properties = ", properties.toString());
    Iterator<String> itKeys = properties.getKeys();
    while (itKeys.hasNext())
    {
      String szKey = itKeys.next();
      ms_log.debug("configureGraphInstance: key = " , szKey);
    }
 
    String host      = properties.getString("properties.host");
    String port      = properties.getString("properties.port");    
    String storeName = properties.getString("properties.storeName");    
    String graphName = properties.getString("graph-name");
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("configureGraphInstance: graphName ", graphName);
      ms_log.debug("configureGraphInstance: host ", host);
      ms_log.debug("configureGraphInstance: port ", port);
      ms_log.debug("configureGraphInstance: storeName ", storeName);
    }
    
    OraclePropertyGraph pg = null;
    try
    {
      // The store is reached through a single helper host string, for example host db1 and port
      // 5000 become db1:5000.
      String[] hhosts = new String[1];
      hhosts[0] = host + ":" + port;
      KVStoreConfig kconfig = new KVStoreConfig(storeName, hhosts);
      pg = OraclePropertyGraph.getInstance(kconfig, graphName);
      return pg;
    }
    catch (Exception ex)
    {
      throw new GraphConfigurationException(ex);
    }
  }
}
