/*
 * Test helpers for a graph kept in a key-value store: they drop a named graph, with or without
 * credentials, bulk-load vertex and edge files into an open graph while timing it, and build a
 * store configuration from system properties.
 */
package oracle.pg.nosql.test.tinker3;

import oracle.kv.KVStoreConfig;
import oracle.pg.common.SimpleLog;
import oracle.pg.common.test.tinker3.OraclePropertyGraphTestUtilsTinker3Base;
import oracle.pg.nosql.OraclePropertyGraph;
import oracle.pg.nosql.OraclePropertyGraphDataLoader;
import oracle.pg.nosql.OraclePropertyGraphUtils;

public class OraclePropertyGraphTinker3TestUtils extends OraclePropertyGraphTestUtilsTinker3Base
{
	static SimpleLog ms_log = SimpleLog.getLog(OraclePropertyGraphTinker3TestUtils.class);
	static boolean ms_bDebug = ms_log.isDebugEnabled();

	
	public static void dropExistingGraph(KVStoreConfig kvsc, String graphName) throws Exception 
	{
		OraclePropertyGraphUtils.dropPropertyGraph(kvsc, graphName);

	}
	
	public static void dropExistingGraph(KVStoreConfig kvsc, String graphName, String username, String password) throws Exception 
	{
		OraclePropertyGraphUtils.dropPropertyGraph(kvsc, graphName, username, password);

	}
	
	public static void loadData(String path, OraclePropertyGraph graph ) throws Exception
	{
		long lStartTime = System.currentTimeMillis();
		OraclePropertyGraphDataLoader opgLoader = OraclePropertyGraphDataLoader.getInstance();
		// Both files share one path prefix, so "data/g" reads "data/g.opv.gz" for vertices and
		// "data/g.ope.gz" for edges.
		opgLoader.loadData(graph, path + ".opv.gz", path + ".ope.gz", getDOP());
	
		System.out.println("Loaded " + path + " in " + (System.currentTimeMillis() - lStartTime) + "ms.");
	}
	
	
	static void quietlyCloseKVConnection( KVStoreConfig conn ) 
	{
		// silently
		if( conn != null ) 
		{
			try 
			{
				conn = null;
			} 
			finally {}
		}
	}
	
	public static KVStoreConfig getKVConnection()
	{
		// No defaults apply: if opg.port is unset, string concatenation yields a helper host such
		// as "h:null" rather than an error.
		String szHost = System.getProperty("opg.host");
		String szPort = System.getProperty("opg.port");
		String szStore = System.getProperty("opg.store");
		KVStoreConfig kvsc;
		// The store is reached through exactly one helper host, formed as host:port.
		String[]hhosts = new String[1];
		hhosts[0] = szHost + ":" + szPort;
		kvsc = new KVStoreConfig(szStore, hhosts);
		
		return kvsc;
	}
	

}
