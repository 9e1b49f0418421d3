/*
 * Supplies size limits for vertex labels, edge labels, property names and property string values,
 * each paired with a flag saying whether that limit applies. The constructors are private, so
 * getInstance is the only way to build one; each call returns a new object, and there are no
 * setters.
 */
package oracle.pg.rdbms;

import oracle.pg.common.BackendConfig;

public class BackendConfigOracleRdbms implements BackendConfig {
  /**
   * Defaults used by the no-argument getInstance: 3100 for labels and names, 15000 for string
   * values, with every limit switched on.
   */
  private int m_nVectorLabelSizeLimit = 3100;
  private int m_nEdgeLabelSizeLimit = 3100;
  private int m_nPropertyNameSizeLimit = 3100;
  private int m_nPropertyValueSizeLimit = 15000;
  private boolean m_bVectorLabelSizeLimit = true;
  private boolean m_bEdgeLabelSizeLimit = true;
  private boolean m_bPropertyNameSizeLimit = true;
  private boolean m_bPropertyValueSizeLimit = true;
  
  /**
   * Arguments are stored as given with no range check, so a zero or negative limit is kept as is.
   */
  private BackendConfigOracleRdbms(int nVectorLabelSizeLimit, int nEdgeLabelSizeLimit, 
      int nPropertyNameSizeLimit, int nPropertyValueSizeLimit,
      boolean bVectorLabelSizeLimit, boolean bEdgeLabelSizeLimit,
      boolean bPropertyNameSizeLimit, boolean bPropertyValueSizeLimit ) {
    super();
    m_nVectorLabelSizeLimit = nVectorLabelSizeLimit;
    m_nEdgeLabelSizeLimit = nEdgeLabelSizeLimit;
    m_nPropertyNameSizeLimit = nPropertyNameSizeLimit;
    m_nPropertyValueSizeLimit = nPropertyValueSizeLimit;
    m_bVectorLabelSizeLimit = bVectorLabelSizeLimit;
    m_bEdgeLabelSizeLimit = bEdgeLabelSizeLimit;
    m_bPropertyNameSizeLimit = bPropertyNameSizeLimit;
    m_bPropertyValueSizeLimit = bPropertyValueSizeLimit;
  }
  
  private BackendConfigOracleRdbms(){
    super();
  }
  
  @Override
  public boolean hasVectorLabelSizeLimit() {
    return m_bVectorLabelSizeLimit;
  }

  @Override
  public int getVectorLabelSizeLimit() {
    return m_nVectorLabelSizeLimit;
  }

  @Override
  public boolean hasEdgeLabelSizeLimit() {
    return m_bEdgeLabelSizeLimit;
  }

  @Override
  public int getEdgeLabelSizeLimit() {
    return m_nEdgeLabelSizeLimit;
  }

  @Override
  public boolean hasPropertyNameSizeLimit() {
    return m_bPropertyNameSizeLimit;
  }

  @Override
  public int getPropertyNameSizeLimit() {
    return m_nPropertyNameSizeLimit;
  }

  /**
   * The flag and the number are independent: the getter below returns its stored value even when
   * this returns false.
   */
  @Override
  public boolean hasPropertyStringValueSizeLimit() {
    return m_bPropertyValueSizeLimit;
  }

  @Override
  public int getPropertyStringValueSizeLimit() {
    return m_nPropertyValueSizeLimit;
  }
  
  /**
   * The first four arguments are the sizes and the last four are the flags, both in the same
   * order: vertex label, edge label, property name, property value.
   */
  public static BackendConfig getInstance(int nVectorLabelSizeLimit, int nEdgeLabelSizeLimit, 
      int nPropertyNameSizeLimit, int nPropertyValueSizeLimit,
      boolean bVectorLabelSizeLimit, boolean bEdgeLabelSizeLimit,
      boolean bPropertyNameSizeLimit, boolean bPropertyValueSizeLimit ){
    return new BackendConfigOracleRdbms(nVectorLabelSizeLimit, nEdgeLabelSizeLimit, 
        nPropertyNameSizeLimit, nPropertyValueSizeLimit,
        bVectorLabelSizeLimit, bEdgeLabelSizeLimit,
        bPropertyNameSizeLimit, bPropertyValueSizeLimit
        ); 
  }
  
  public static BackendConfig getInstance(){
    return new BackendConfigOracleRdbms(); 
  }

}
