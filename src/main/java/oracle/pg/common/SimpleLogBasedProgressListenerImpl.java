/*
 * Logs progress reports at debug level and reports, as the frequency, the value given to the
 * constructor.
 */
package oracle.pg.common;

public class SimpleLogBasedProgressListenerImpl implements ProgressListener
{
  static SimpleLog ms_log = SimpleLog.getLog(SimpleLogBasedProgressListenerImpl.class);
  
  protected long m_lFreq = 1000;

  protected SimpleLogBasedProgressListenerImpl( long freq )
  {
    // Zero or negative values keep the default of 1000 and log a warning, so getInstance(0)
    // reports 1000.
    if ( freq > 0 )
      m_lFreq = freq;
    else
      ms_log.warn("SimpleLogBasedProgressListenerImpl: constructor negative frequency passed in " + freq);
  }
  
  public static SimpleLogBasedProgressListenerImpl getInstance(long freq)
  {
    return new SimpleLogBasedProgressListenerImpl(freq);
  }
  
  @Override
  public void progressTo(long progress, String mesg)
  {
    ms_log.debug("progressTo " + progress + " message: " + mesg);
  }

  @Override
  public long reportProgressFrequency()
  {
    return m_lFreq;
  }  

}
