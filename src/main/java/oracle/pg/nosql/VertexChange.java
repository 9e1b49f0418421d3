/*
 * Records one change to a vertex property: its action, vertex id, key, value, start and end SCN
 * and transaction id, all held by the DataChange base class. Instances come only from the static
 * getInstance factory, since the constructor is private. toString renders the change as one line:
 * an action tag, padded SCN, XID and vertex id columns, then key and value.
 */
package oracle.pg.nosql;

import oracle.pg.common.SimpleLog;

class VertexChange extends DataChange
{
  static SimpleLog ms_log = SimpleLog.getLog(VertexChange.class);

  private VertexChange(ChangeAction ca, Long longID, String szKey, Object v, Long longStartSCN, Long longEndSCN, String szXID)
  {
    super(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID);
  }

  public static VertexChange getInstance(ChangeAction ca, Long longID, String szKey, Object v, Long longStartSCN, Long longEndSCN, String szXID)
  {
    VertexChange vc = new VertexChange(ca, longID, szKey, v, longStartSCN, longEndSCN, szXID);
    return vc;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    // ADD prints [I] and REMOVE prints [D]; every other action, including null, prints [U].
    if (m_ca == ChangeAction.ADD)
    {
      sb.append("[I]");
    }
    else if (m_ca == ChangeAction.REMOVE)
    {
      sb.append("[D]");
    }
    else
    {
      sb.append("[U]");
    }
    
    // pad is given widths of 12 for the SCNs and 24 for XID and vertex id, with a space fill; the
    // key and value that follow are not padded.
    sb.append(" SSCN=").append(pad(m_longStartSCN, 12, ' '));
    sb.append(" ESCN=").append(pad(m_longEndSCN, 12, ' '));
    sb.append(" XID=").append(pad(m_szXID, 24, ' '));
    sb.append(" VID=").append(pad(m_longID, 24, ' '));
    sb.append(" Key=").append(m_szKey);
    sb.append(" Value=").append(OraclePropertyGraph.getStringForObj(m_objVal));
    
    return sb.toString();
  }
}
