/*
 * Stand-in for the key-value store client library (not used here): opens stores. Here every
 * store lives in this process's memory, one per store name, for as long as the process runs;
 * handles on the same name share its tables. Only helper hosts on this machine are accepted.
 */
package oracle.kv;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import oracle.kv.impl.api.table.TableAPIImpl;
import oracle.kv.table.Table;
import oracle.kv.table.TableAPI;

public class KVStoreFactory
{
  private static final Map<String, Map<String, Table>> ms_stores = new HashMap<String, Map<String, Table>>();

  public static KVStore getStore(KVStoreConfig config)
  {
    final TableAPI tableAPI = new TableAPIImpl(storeTables(config));
    return new KVStore()
    {
      public TableAPI getTableAPI()
      {
        return tableAPI;
      }

      public void close()
      {
      }
    };
  }

  /** The in-memory store has no users: credentials are not checked. */
  public static KVStore getStore(KVStoreConfig config, LoginCredentials credentials,
                                 ReauthenticateHandler handler)
  {
    // Credentials and handler are ignored here; the library logs in with them.
    return getStore(config);
  }

  private static synchronized Map<String, Table> storeTables(KVStoreConfig config)
  {
    String[] saHosts = config.getHelperHosts();
    if (config.getStoreName() == null || saHosts.length == 0)
      throw new IllegalArgumentException("a store name and a helper host are required");
    for (String szHost : saHosts)
    {
      if (!isLocal(szHost))
        throw new FaultException("Could not contact any node of store " + config.getStoreName() +
                                 " at " + Arrays.toString(saHosts) + ": only this machine serves stores");
    }
    Map<String, Table> tables = ms_stores.get(config.getStoreName());
    if (tables == null)
    {
      tables = new TreeMap<String, Table>(String.CASE_INSENSITIVE_ORDER);
      ms_stores.put(config.getStoreName(), tables);
    }
    return tables;
  }

  /** host:port where host names this machine */
  private static boolean isLocal(String szHostPort)
  {
    String[] saFields = szHostPort.split(":", -1);
    if (saFields.length != 2 || !saFields[1].matches("[0-9]+"))
      return false;
    try
    {
      InetAddress addr = InetAddress.getByName(saFields[0]);
      return addr.isLoopbackAddress() || addr.isAnyLocalAddress() ||
             addr.equals(InetAddress.getLocalHost());
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
