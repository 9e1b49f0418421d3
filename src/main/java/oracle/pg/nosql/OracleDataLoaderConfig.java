/*
 * Creates data-loader settings for the NoSQL graph; every setting comes from the base class.
 */
package oracle.pg.nosql;

import oracle.pg.common.OracleDataLoaderConfigBase;

public class OracleDataLoaderConfig extends OracleDataLoaderConfigBase
{
  OracleDataLoaderConfig(){}

  public static OracleDataLoaderConfig getInstance()
  {
    OracleDataLoaderConfig config = new OracleDataLoaderConfig();
    return config;
  }
}
