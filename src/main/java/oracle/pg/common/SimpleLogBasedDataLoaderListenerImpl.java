/*
 * Extends the log-based progress listener with an error policy for data loading. The parent's
 * frequency is also reported as the loading frequency. continueOnError logs each reported error at
 * debug level and returns the flag fixed at construction.
 */
package oracle.pg.common;

public class SimpleLogBasedDataLoaderListenerImpl
       extends SimpleLogBasedProgressListenerImpl
       implements DataLoaderListener
{
  static SimpleLog ms_log = SimpleLog.getLog(SimpleLogBasedDataLoaderListenerImpl.class);
  
  /**
   * Fixed for each instance; the one-argument getInstance sets it to false, so continueOnError
   * then answers false.
   */
  protected boolean m_bContinueOnErr = true;

  protected SimpleLogBasedDataLoaderListenerImpl( long freq, boolean bContinueOnError)
  {
    super( freq );
    m_bContinueOnErr = bContinueOnError;
  }
  
  public static SimpleLogBasedDataLoaderListenerImpl getInstance(long freq)
  {
    return new SimpleLogBasedDataLoaderListenerImpl(freq, false );
  }
  
  public static SimpleLogBasedDataLoaderListenerImpl getInstance(long freq, boolean continueOnError)
  {
    return new SimpleLogBasedDataLoaderListenerImpl(freq, continueOnError );
  }
  
  @Override
  public void progressTo(long progress, String mesg)
  {
    ms_log.debug("progressTo " + progress + " message: " + mesg);
  }

  public long reportDataLoaderFrequency()
  {
    return m_lFreq;
  }  

  @Override
  public boolean continueOnError(long errs, long progress, Object offender, String mesg)
  { 
    if ( offender == null)
      ms_log.debug("continueOnError: hit #errs " + errs + " , currentProgress: " + progress + " offender NULL , message: " + mesg );
    else
      ms_log.debug("continueOnError: hit #errs " + errs + " , currentProgress: " + progress + " offender [ " + offender.toString() + " ] , message: " + mesg );
    

    // The answer ignores the error count and progress, which are only logged.
    return (m_bContinueOnErr);
  }
  
}
