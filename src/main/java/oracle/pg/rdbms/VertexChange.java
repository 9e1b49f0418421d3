/*
 * Describes one vertex-level change record: an action, a vertex ID, a property key and value,
 * start and end SCNs, a transaction ID and a vertex label. Instances come only from the static
 * factories because the constructor is private. toString renders the record as one fixed-width log
 * line.
 */
package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;

public final class VertexChange extends DataChange {

  static SimpleLog ms_log = SimpleLog.getLog(VertexChange.class);

  private final String m_szLbl;  // Vertex label

  private VertexChange(
      ChangeAction ca,
      Long longID,
      String szKey,
      Object v,
      Long longStartSCN,
      Long longEndSCN,
      String szXID,
      String szLbl) {

    super(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID);

    m_szLbl = szLbl;
    return;
  }

  /**
   * Convenience overload that supplies the label "vertex".
   */
  public static VertexChange getInstance(
      ChangeAction ca,
      Long longID,
      String szKey,
      Object v,
      Long longStartSCN,
      Long longEndSCN,
      String szXID) {

    return getInstance(
        ca,
        longID, szKey, v,
        longStartSCN, longEndSCN, szXID,
        "vertex");
  }

  public static VertexChange getInstance(
      ChangeAction ca,
      Long longID,
      String szKey,
      Object v,
      Long longStartSCN,
      Long longEndSCN,
      String szXID,
      String szLbl) {

    VertexChange vc =
        new VertexChange(
            ca,
            longID, szKey, v,
            longStartSCN, longEndSCN, szXID, szLbl);

    return vc;
  }

  public String getVertexLabel () {

    return m_szLbl;
  }

  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();

    // ADD prints [I] and REMOVE prints [D]; every other action, null included, prints [U].
    if (m_ca == ChangeAction.ADD) {

      sb.append("[I]");

    } else {

      if (m_ca == ChangeAction.REMOVE) {

        sb.append("[D]");

      } else {

        sb.append("[U]");
      }
    }

    // Pads the SCNs to width 12 and the XID and vertex ID to width 24 so that successive lines
    // line up in columns.
    sb.append(" SSCN=").append(pad(m_longStartSCN, 12, ' '))
      .append(" ESCN=").append(pad(m_longEndSCN,   12, ' '))
      .append(" XID=").append(pad(m_szXID,         24, ' '))
      .append(" VID=").append(pad(m_longID,        24, ' '))
      .append(" Key=").append(m_szKey)
      .append(" Value=").append(OraclePropertyGraph.getStringForObj(m_objVal));

    return sb.toString();
  }
}
