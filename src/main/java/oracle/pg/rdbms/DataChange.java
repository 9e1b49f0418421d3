package oracle.pg.rdbms;

import oracle.pg.common.SimpleLog;
import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Abstract class that implements <code> DataChange</code> representing 
 * a datum which was modified (create, modify or delete) indicated by the
 *  <code>ChangeAction</code>.
 * 
 */
public abstract class DataChange implements MesgConsts{
  static SimpleLog ms_log = SimpleLog.getLog(DataChange.class);
  protected final ChangeAction m_ca;
  protected final String       m_szKey;
  protected final Long         m_longID;
  protected final Object       m_objVal;
  protected final Long         m_longStartSCN;
  protected final Long         m_longEndSCN;
  protected final String       m_szXID;
  
  /**
   * Specifies the data action change type.
   * 
   */
  public static enum ChangeAction {
    ADD,
    REMOVE,
    UPDATE
  }
  
  /**
   * Constructor of DataChange 
   * 
   * @param ca [input] change action
   * @param longID [input] id of the changed element
   * @param szKey [input] name key of the property
   * @param v [input] value 
   * @param longStartSCN [input] start SCN
   * @param longEndSCN [input] end SCN
   * @param szXID [input] Oracle internal transaction id
   */
  protected DataChange(ChangeAction ca, Long longID, String szKey, Object v, 
               Long longStartSCN,  Long longEndSCN, String szXID){
    this.m_ca = ca;
    this.m_szKey = szKey;
    this.m_longID = longID;
    this.m_objVal = v;
    this.m_longStartSCN = longStartSCN;
    this.m_longEndSCN = longEndSCN;
    this.m_szXID = szXID;
  }

  /**
   * Get the change action 
   */
  public ChangeAction getChangeAction(){
    return this.m_ca;
  }
  
  /**
   * Get key
   */
  public String getKey(){
    return this.m_szKey;
  }
  
  /**
   * Get id of the changed element
   */
  public Long getID(){
    return this.m_longID;
  }
  
  /**
   * Get value
   */
  public Object getValue(){
    return this.m_objVal;
  }
  
  /**
   * Get start SCN at the change beginning
   */
  public Long getStartSCN(){
    return this.m_longStartSCN;
  }
  
  /**
   * Get end SCN at the change ending within one transaction
   */
  public Long getEndSCN(){
    return this.m_longEndSCN;
  }
  
  /**
   * Get transaction id
   */
  public String getXID(){
    return this.m_szXID;
  }
  
  /**
   *  Pad a long ID to a string of length, using the provided char
   * 
   * @param id [input] id
   * @param length [input] final string length
   * @param c [input] space filler
   * @return
   */
  public static String pad(Long id, int length, char c){
    if( id==null ){
      return pad((String)null, length, c);
    }
    return pad(id.toString(), length, c);
  }
  
  /**
   *  Pad a string to a string of length, using the
   *  provided char
   * 
   * @param s [input] string
   * @param length [input] final string length
   * @param c [input] space filler
   * @return
   */
  public static String pad(String s, int length, char c){
    final StringBuilder sb=new StringBuilder();
    if( s==null ){
      for(int idx=0; idx<length;idx++){
        sb.append(c);
      }
    }else{
      sb.append(s);//value itself
      for(int idx=0; idx<(length-s.length()); idx++){
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Maps the operation codes I, D and U to ADD, REMOVE and UPDATE. The match is exact and
   * case-sensitive. A null or any other value throws IllegalArgumentException.
   */
  public static ChangeAction translateIntoChangeAction(String s){
    if( s==null ){
      Message msg = new Message("ERR_INPUT_NOT_NULL");
      throw new IllegalArgumentException(msg.toString());
    }
    if("I".equals(s))
      return ChangeAction.ADD;
    else if("D".equals(s))
      return ChangeAction.REMOVE;
    else if ("U".equals(s))
      return ChangeAction.UPDATE;
    else {
      Message msg = new Message("ERR_INVALID_CHANGE_ACTION", s);
      throw new IllegalArgumentException(msg.toString());
    }
  }
  
}
