/*
 * An output stream that opens its file in append mode only on its first write, flush or close, so
 * building it creates no file. Every call after that goes straight to the same FileOutputStream.
 * Calling close on a stream that was never written to still opens the file, so it creates the file
 * if it is missing.
 */
package oracle.pg.common.loader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import oracle.pg.common.SimpleLog;

public class DelayedFileOutputStream extends OutputStream
{
  static SimpleLog  ms_log         = SimpleLog.getLog(DelayedFileOutputStream.class);

  String m_file;

  FileOutputStream m_fos = null;
  
  public DelayedFileOutputStream(String file)
  {
    if (ms_log.isDebugEnabled() ) ms_log.debug("DelayedFileOutputStream: constructor with file ", file);
    
    m_file = file;
  }

  private void openIfNecessary() throws IOException
  {
    if(m_fos == null)
    {
      // Thread.interrupted() clears the interrupt flag. An interrupted thread therefore gets an
      // IOException instead of an open file, and this check is skipped once the file is open.
      if(Thread.interrupted())
      {
        if (ms_log.isDebugEnabled() ) ms_log.debug("openIfNecessary: Thread already interrupted");
        throw new IOException("openIfNecessary: thread already interrupted");
      }
      
      m_fos = new FileOutputStream(m_file, true);
    }
  }

  @Override
  public void close() throws IOException
  {
    if (ms_log.isDebugEnabled() ) ms_log.debug("close: starts");
    
    // Opening first ensures m_fos is not null before it is closed.
    openIfNecessary();
    
    m_fos.close();
  }

  @Override
  public void flush() throws IOException
  {
    if (ms_log.isDebugEnabled() ) ms_log.debug("flush: starts");
    
    openIfNecessary();
    
    m_fos.flush();
  }

  @Override
  public void write(byte[] b) throws IOException
  {
    openIfNecessary();
    m_fos.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException
  {
    openIfNecessary();
    m_fos.write(b, off, len);
  }

  @Override
  public void write(int b) throws IOException
  {
    openIfNecessary();
    m_fos.write(b);
  }
}
