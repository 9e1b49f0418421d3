/*
 * Stand-in for the key-value store client library (not used here): finds the layout of a
 * store from its helper hosts.
 */
package oracle.kv.impl.util;

import oracle.kv.KVStoreException;
import oracle.kv.impl.security.login.RepNodeLoginManager;
import oracle.kv.impl.topo.Topology;

public class TopologyLocator
{
  public static Topology get(String[] saHelperHosts, int iMaxRNs, RepNodeLoginManager loginMgr,
                             String szStoreName) throws KVStoreException
  {
    // Helper hosts are never contacted here; the library fetches the layout from them.
    if (szStoreName == null)
      throw new KVStoreException("no store name");
    return new Topology();
  }
}
