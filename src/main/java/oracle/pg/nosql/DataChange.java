/*
 * Base record for a single change to a graph element: the action, element id, property key and
 * value, start and end SCN and XID. All fields are final and set once through the constructor.
 * Static helpers turn the one-letter codes "I", "D" and "U" into actions, and right-pad values
 * into fixed-width columns for subclass toString output.
 */
package oracle.pg.nosql;

import oracle.pg.common.SimpleLog;

abstract class DataChange {
  static SimpleLog ms_log = SimpleLog.getLog(DataChange.class);
  public enum ChangeAction {
    ADD, REMOVE, UPDATE
  };
  protected final ChangeAction m_ca;
  protected final String m_szKey;
  protected final Long m_longID;
  protected final Object m_objVal;
  protected final Long m_longStartSCN;
  protected final Long m_longEndSCN;
  protected final String m_szXID;
  /**
   * No argument is checked, so any field may be null.
   */
  protected DataChange(ChangeAction ca, Long longID, String szKey, Object v, Long longStartSCN, Long longEndSCN, String szXID) {
    m_ca = ca;
    m_szKey = szKey;
    m_longID = longID;
    m_objVal = v;
    m_longStartSCN = longStartSCN;
    m_longEndSCN = longEndSCN;
    m_szXID = szXID;
  }
  public ChangeAction getChangeAction() {return m_ca;}
  public String getKey() {return m_szKey;}
  public Long getID() {return m_longID;}
  public Object getValue() {return m_objVal;}
  public Long getStartSCN() {return m_longStartSCN;}
  public Long getEndSCN() {return m_longEndSCN;}
  public String getXID() {return m_szXID;}
  /**
   * A null Long becomes a run of fill characters only, the same as pad((String)null, ...).
   */
  public static String pad(Long l, int length, char c) {
    if(l == null) 
      return DataChange.pad((String)null, length, c);
    else
      return DataChange.pad(l.toString(), length, c);
  }
  /**
   * Right-pads to at least length and never truncates. For example, pad("42", 5, ' ') gives "42
   * ", pad(null, 3, '-') gives "---", and a length of zero or less returns s unchanged, or "" for
   * null.
   */
  public static String pad(String s, int length, char c) {
    StringBuilder sb = new StringBuilder();
    if(s == null) {
      for(int idx = 0; idx < length; idx++)
        sb.append(c);
    }
    else {
      sb.append(s);
      if (s.length() < length) {
        for (int idx = 0; idx < length - s.length(); idx++)
          sb.append(c);
      }
    }
    return sb.toString();
  }
  /**
   * Matching is case-sensitive, so "i" throws just as null or any other string does.
   */
  public static DataChange.ChangeAction translateIntoChangeAction(final String s) {
    if(s == null)
      throw new IllegalArgumentException("translateIntoChangeAction: input cannot be NULL");
    if("I".equals(s))
      return ChangeAction.ADD;
    else if("D".equals(s))
      return ChangeAction.REMOVE;
    else if("U".equals(s))
      return ChangeAction.UPDATE;
    else
      throw new IllegalArgumentException("translateIntoChangeAction: input must be 'I', 'D', or 'U' , received " + s);
  }
}
