package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

/**
 * Class that implements <code> EdgeChange</code>. 
 * 
 */
public final class EdgeChange extends DataChange{
  static SimpleLog ms_log = SimpleLog.getLog(EdgeChange.class);

  private final String m_szLbl;
  private final Long   m_longSVID;
  private final Long   m_longDVID;
  
  /**
   * Get edge label
   * 
   * @return
   */
  public String getEdgeLabel(){
    return this.m_szLbl;
  }
  
  /**
   * Get ID of the start vertex
   * @return
   */
  public Long getSVID(){
    return this.m_longSVID;
  }
  
  /**
   * Get ID of the end vertex
   * 
   * @return
   */
  public Long getDVID(){
    return this.m_longDVID;
  }
  
  /**
   * 
   * Constructor of class EdgeChange
   * 
   * @param ca [input] change action
   * @param longID [input] id of the change
   * @param szKey  [input] name key of the property
   * @param v      [input] value 
   * @param longStartSCN [input] start SCN
   * @param longEndSCN   [input] end SCN
   * @param szXID        [input] Oracle internal transaction id
   * @param szLbl
   * @param longSVID
   * @param longDVID
   */
  private EdgeChange(ChangeAction ca, Long longID, String szKey, Object v, 
               Long longStartSCN,  Long longEndSCN, String szXID,
               String szLbl, Long longSVID, Long longDVID){
    super(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID);
    this.m_szLbl = szLbl;
    this.m_longSVID = longSVID;
    this.m_longDVID = longDVID;
  }
  
  /**
   * Get data change instance
   * 
   * @param ca
   * @param longID
   * @param szKey
   * @param v       [input] value
   * @param longStartSCN
   * @param longEndSCN
   * @param szXID
   * @param szLbl
   * @param longSVID
   * @param longDVID
   * @return
   */
  public static EdgeChange getInstance(ChangeAction ca, Long longID, String szKey, Object v, 
      Long longStartSCN,  Long longEndSCN, String szXID,
      String szLbl, Long longSVID, Long longDVID){
    return new EdgeChange(ca, longID, szKey, v, longStartSCN, longEndSCN,
                    szXID, szLbl, longSVID, longDVID);
  }
  
  @Override 
  /**
   * @see java.lang.Object#toString()
   */
  public String toString(){
    final StringBuilder sb = new StringBuilder();
    if( m_ca == ChangeAction.ADD )
      sb.append("[I]");
    else if (m_ca == ChangeAction.REMOVE)
      sb.append("[D]");
    else
      sb.append("[U]");
    sb.append(" SSCN=").append(pad(m_longStartSCN, 12, ' '))
      .append(" ESCN=").append(pad(m_longEndSCN, 12, ' '))
      .append(" XID=").append(pad(m_szXID, 24, ' '))
      .append(" EID=").append(pad(m_longID, 24, ' ')) 
      .append(" SVID=").append(m_longSVID)
      .append(" DVID=").append(m_longDVID)
      .append(" Key=").append(m_szKey)
      .append(" Value=").append(OraclePropertyGraph.getStringForObj(m_objVal))
      .append(" LBL=").append(m_szLbl);
    
    return sb.toString();
  }

}
