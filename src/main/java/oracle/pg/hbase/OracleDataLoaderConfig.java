/*
 * Creates a new data loader configuration on each getInstance call.
 */
package oracle.pg.hbase;

import oracle.pg.common.OracleDataLoaderConfigBase;

public class OracleDataLoaderConfig extends OracleDataLoaderConfigBase {
  OracleDataLoaderConfig() {
  }

  public static OracleDataLoaderConfig getInstance() {
    return new OracleDataLoaderConfig();
  }
}
