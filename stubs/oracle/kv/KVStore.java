/*
 * Stand-in for the key-value store client library (not used here): a handle on a store.
 */
package oracle.kv;

import oracle.kv.table.TableAPI;

public interface KVStore
{
  TableAPI getTableAPI();

  /** Releases the handle; the store and its data stay. */
  void close();
}
