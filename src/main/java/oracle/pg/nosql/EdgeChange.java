/*
 * Change record for an edge. It adds the edge label and the SVID and DVID values to the DataChange
 * fields. The constructor is private, so instances come only from getInstance, and toString
 * renders one change as a single log-style line.
 */
package oracle.pg.nosql;

import oracle.pg.common.SimpleLog;

class EdgeChange extends DataChange {
  static SimpleLog ms_log = SimpleLog.getLog(EdgeChange.class);
  private final String m_szLbl;
  private final Long m_longSVID;
  private final Long m_longDVID;
  public String getEdgeLabel() {return m_szLbl;}
  public Long getSVID() {return m_longSVID;}
  public Long getDVID() {return m_longDVID;}

  private EdgeChange(ChangeAction ca, Long longID, String szKey, Object v, Long longStartSCN, Long longEndSCN, String szXID, String szLbl, Long longSVID, Long longDVID) {
    super(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID);
    m_szLbl = szLbl;
    m_longSVID = longSVID;
    m_longDVID = longDVID;
  }

  public static EdgeChange getInstance(ChangeAction ca, Long longID, String szKey, Object v, Long longStartSCN, Long longEndSCN, String szXID, String szLbl, Long longSVID, Long longDVID) {
    return new EdgeChange(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID, szLbl, longSVID, longDVID);
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Any action other than ADD or REMOVE, including a null one, prints as "[U]".
    if(m_ca == DataChange.ChangeAction.ADD) {
      sb.append("[I]");
    }
    else if(m_ca == DataChange.ChangeAction.REMOVE) {
      sb.append("[D]");
    }
    else {
      sb.append("[U]");
    }
    // SCNs are padded to 12 characters, and the XID and edge id to 24, so fields line up across
    // lines; longer values are written in full. SVID, DVID, key and label print unpadded, showing
    // "null" when absent, and the value goes through OraclePropertyGraph.getStringForObj.
    sb.append(" SSCN=").append(DataChange.pad(m_longStartSCN, 12, ' '));
    sb.append(" ESCN=").append(DataChange.pad(m_longEndSCN, 12, ' '));
    sb.append(" XID=").append(DataChange.pad(m_szXID, 24, ' '));
    sb.append(" EID=").append(DataChange.pad(m_longID, 24, ' '));
    sb.append(" SVID=").append(m_longSVID).append(" DVID=").append(m_longDVID);
    sb.append(" Key=").append(m_szKey);
    sb.append(" Value=").append(OraclePropertyGraph.getStringForObj(m_objVal));
    sb.append(" LBL=").append(m_szLbl);
    return sb.toString();
  }
}
