/*
 * A Thread subclass that keeps the Runnable passed to its constructor so it can be read back with
 * getTarget. Constructors without a Runnable leave it null.
 */
package oracle.pg.text.lucene;

class OracleThread extends Thread
{
  /**
   * Stays null for the constructors that take no Runnable.
   */
  Runnable m_target;

  public OracleThread()
  {
    super();
  }

  public OracleThread(Runnable target)
  {
    super(target);
    m_target = target;
  }

  public OracleThread(String name)
  {
    super(name);
  }

  public OracleThread(ThreadGroup group, Runnable target)
  {
    super(group, target);
    m_target = target;
  }

  public OracleThread(ThreadGroup group, String name)
  {
    super(group, name);
  }

  public OracleThread(Runnable target, String name)
  {
    super(target, name);
    m_target = target;
  }

  public OracleThread(ThreadGroup group, Runnable target, String name)
  {
    super(group, target, name);
    m_target = target;
  }

  public OracleThread(ThreadGroup group, Runnable target, String name,
      long stackSize)
  {
    super(group, target, name, stackSize);
    m_target = target;
  }

  public Runnable getTarget()
  {
    return m_target;
  }

}
