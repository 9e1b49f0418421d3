/*
 * Reports the Oracle NoSQL Database backend as having no size limit on vector labels, edge labels,
 * property names or string property values: every has-limit check returns false and every limit is
 * Integer.MAX_VALUE. The constructor is private, and a single instance built in the static block
 * is handed out by getInstance.
 */
package oracle.pg.nosql;

import oracle.pg.common.BackendConfig;

public class BackendConfigOracleNosqlDb implements BackendConfig {

  private static BackendConfig ms_bc = null;

  static {
    ms_bc = new BackendConfigOracleNosqlDb();
  }

  private BackendConfigOracleNosqlDb()
  {}

  @Override
  public boolean hasVectorLabelSizeLimit() {
    return false;
  }
  @Override
  public int getVectorLabelSizeLimit() {
    return Integer.MAX_VALUE;
  }
  @Override
  public boolean hasEdgeLabelSizeLimit() {
    return false;
  }
  @Override
  public int getEdgeLabelSizeLimit() {
    return Integer.MAX_VALUE;
  }
  @Override
  public boolean hasPropertyNameSizeLimit() {
    return false;
  }
  @Override
  public int getPropertyNameSizeLimit() {
    return Integer.MAX_VALUE;
  }
  @Override
  public boolean hasPropertyStringValueSizeLimit() {
    return false;
  }
  @Override
  public int getPropertyStringValueSizeLimit() {
    return Integer.MAX_VALUE;
  }
  public static BackendConfig getInstance() {
    return ms_bc;
  }
}
