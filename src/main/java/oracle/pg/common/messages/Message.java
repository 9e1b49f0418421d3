package oracle.pg.common.messages;

/**
 * A message key with its arguments, passed on as the text of an exception or a log line. The
 * text is the key followed by the arguments, e.g. "ERR_HIT_IO: moveCursor".
 */
public class Message
{
  private final String m_szKey;
  private final Object[] m_objArgs;

  public Message(String szKey, Object... objArgs)
  {
    m_szKey = szKey;
    // The array is kept as given, not copied.
    m_objArgs = objArgs;
  } // Message(String szKey, Object... objArgs)

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder(m_szKey);
    for (int idx = 0; m_objArgs != null && idx < m_objArgs.length; idx++)
    {
      // e.g. new Message("K", "a", 1) gives "K: a 1"; with no arguments, the text is the key
      // alone.
      sb.append(idx == 0 ? ": " : " ").append(m_objArgs[idx]);
    }
    return sb.toString();
  } // toString()

} // class Message
