/*
 * Wraps an SLF4J logger with a switchable console mode. getLog decides for each instance, from
 * system properties, whether messages go to SLF4J or to a shared file writer opened on the first
 * console-mode call. In console mode each level method compares the message's level number with
 * the instance's console level. When the message is allowed, consoleOutput prefixes it with the
 * short class name and the milliseconds since that first call. The quiet flag, shared writer,
 * start time, level, file name, threaded flag and per-thread writer map are static, so all
 * instances share them. When the threaded property is set, single-text messages go to one file per
 * thread instead.
 */
package oracle.pg.common;

import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleLog
{
  /**
   * In console mode a message is written when the configured console level is at least its level
   * number. For example, level 4 shows fatal (1), error (2), info (3) and warn (4) messages but
   * not debug (5).
   */
  private static final int LEVEL_FATAL = 1;
  private static final int LEVEL_ERROR = 2;
  private static final int LEVEL_INFO = 3;
  private static final int LEVEL_WARN = 4;
  private static final int LEVEL_DEBUG = 5;

  /**
   * Read once at class load. When the property is true, the level methods that take only message
   * text return before doing anything.
   */
  private final static boolean ms_bQuiet = "true".equalsIgnoreCase(System.getProperty("oracle.spatial.opg.skipLog"));
  
  /**
   * Shared by every console-mode instance. It stays null if opening the file fails, and then
   * consoleOutput writes nothing.
   */
  private static Writer ms_writerGlobalConsole = null;
  /**
   * Set when the shared writer is first opened; the elapsed time in each console entry is measured
   * from here.
   */
  private static long ms_lOpStartTime = 0;

  /**
   * Copied into every console-mode instance. It is parsed from a property only when the shared
   * writer is first opened, and stays INFO (3) if the property is missing or not a number.
   */
  private static int ms_iLevel = LEVEL_INFO;
  private static String ms_szConsoleFile = null;

  /**
   * Console mode is decided on every call from the inConsole property, so loggers created before
   * and after a property change can differ.
   */
  public static SimpleLog getLog(Class c)
  {
    Logger logger = LoggerFactory.getLogger(c);
    SimpleLog sl = new SimpleLog(logger); 
    
    if (  "true".equalsIgnoreCase
          (
            System.getProperty("oracle.spatial.rdf.client.jena.inConsole")
          )
      )
    {
      sl.setInConsoleMode(true);
      // The file name is re-read on every console-mode call, but the shared writer is opened only
      // once. Later values therefore only affect the per-thread file names built in getFW.
      ms_szConsoleFile = System.getProperty("oracle.spatial.rdf.client.jena.consoleFile");
      if (ms_szConsoleFile == null || ms_szConsoleFile.trim().length() <= 0)
      {
        ms_szConsoleFile = "/tmp/semconsole.output";
      }
      sl.setClassName(c.getName());
      
      // Opening the writer, recording the start time and reading the level happen only on the
      // first console-mode call. An exception from the level parse or from the FileWriter is
      // swallowed.
      if (ms_writerGlobalConsole == null)
      {
        ms_lOpStartTime = System.currentTimeMillis();
        try
        {
          try
          {
            ms_iLevel = Integer.parseInt(System.getProperty("oracle.spatial.rdf.client.jena.consoleLogLevel"));
          } 
          catch( Throwable e )
          {
          }
          
          ms_writerGlobalConsole = new FileWriter(ms_szConsoleFile);
        }
        catch( Throwable e)
        {
          
        }
      }
      sl.setConsoleWriter(ms_writerGlobalConsole);
      sl.setConsoleLogLevel(ms_iLevel);
    }
    else
     sl.setInConsoleMode(false);
    
    return ( sl );
  }

  private Logger m_log = null;

  private SimpleLog(Logger log)
  {
    m_log = log;
  }

  /**
   * StringBuffer.append renders a null part as the text null; the joined text then goes through
   * the single-message path.
   */
  public void info(Object mesg1, Object mesg2)  { if ( ms_bQuiet ) return; this.info(new StringBuffer().append(mesg1).append(mesg2).toString()); }
  public void info(Object mesg)  
  { 
    if ( ms_bQuiet ) 
      return;

    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_INFO )
        consoleOutput( mesg.toString() );
    }
    else
      m_log.info(mesg.toString());
  }
  /**
   * In console mode only the throwable's toString is written, with no stack trace; otherwise SLF4J
   * receives the throwable itself.
   */
  public void info(Object mesg, Throwable t)
  { 
    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_INFO )
        consoleOutput( mesg.toString(), t.toString() );
    }
    else
      m_log.info(mesg.toString(), t);
  }
  public boolean isInfoEnabled(){ 
    if( m_bInConsoleMode )
      return ( m_iConsoleLogLevel >= LEVEL_INFO );
    else
      return m_log.isInfoEnabled(); 
  }

  public void warn(Object mesg1, Object mesg2) {  if ( ms_bQuiet ) return; this.warn(new StringBuffer().append(mesg1).append(mesg2).toString()); }
  public void warn(Object mesg)  
  { 
    if ( ms_bQuiet ) 
      return;

    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_WARN )
        consoleOutput( mesg.toString() );
    }
    else
      m_log.warn(mesg.toString()); 
  }
  public void warn(Object mesg, Throwable t)
  {
    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_WARN )
        consoleOutput( mesg.toString(), t.toString() );
    }
    else
      m_log.warn(mesg.toString(), t);
  }

  public boolean isWarnEnabled()
  {
    if( m_bInConsoleMode )
      return ( m_iConsoleLogLevel >= LEVEL_WARN );
    else
      return m_log.isWarnEnabled();
  }

  public void debug(Object mesg1, Object mesg2) {  if ( ms_bQuiet ) return; this.debug(new StringBuffer().append(mesg1).append(mesg2).toString()); }
  public void debug(Object mesg) { 
    if ( ms_bQuiet ) 
      return; 

    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_DEBUG )
        consoleOutput( mesg.toString() );
    }
    else
      m_log.debug(mesg.toString()); 
  }
  public void debug(Object mesg, Throwable t) 
  {
    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_DEBUG )
        consoleOutput( mesg.toString(), t.toString() );
    }
    else
      m_log.debug(mesg.toString(), t);
  }

  public boolean isDebugEnabled()
  {
    if( m_bInConsoleMode )
      return ( m_iConsoleLogLevel >= LEVEL_DEBUG );
    else
      return m_log.isDebugEnabled(); 
  }

  /**
   * Passes at any console level of 1 or more; outside console mode it goes to SLF4J's error level.
   */
  public void fatal(Object mesg) { 
    if ( ms_bQuiet ) return; 

    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_FATAL )
        consoleOutput( mesg.toString() );
    }
    else
      m_log.error(mesg.toString()); 

  }
  public void fatal(Object mesg, Throwable t) 
  {
    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_FATAL )
        consoleOutput( mesg.toString(), t.toString() );
    }
    else
      m_log.error(mesg.toString(), t);
  }

  public boolean isFatalEnabled() 
  { 
    if( m_bInConsoleMode )
      return ( m_iConsoleLogLevel >= LEVEL_ERROR );
    else
      return m_log.isErrorEnabled();
  }

  public void error(Object mesg) 
  { 
    if ( ms_bQuiet ) 
      return; 

    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_ERROR )
        consoleOutput( mesg.toString() );
    }
    else
      m_log.error(mesg.toString()); 
  }

  public void error(Object mesg, Throwable t) 
  {  
    if ( m_bInConsoleMode )
    {
      if ( m_iConsoleLogLevel >= LEVEL_ERROR )
        consoleOutput( mesg.toString(), t.toString() );
    }
    else
      m_log.error(mesg.toString(), t);
  }

  public boolean isErrorEnabled()
  {
    return m_log.isErrorEnabled();
  }
  
  /**
   * Set only by getLog; while it is false, every level method goes to the SLF4J logger.
   */
  private boolean m_bInConsoleMode = false;
  private int m_iConsoleLogLevel = LEVEL_INFO;
  
  void setConsoleLogLevel( int i )
  {
    m_iConsoleLogLevel = i;
  }
  
  void setInConsoleMode(boolean b)
  {
    m_bInConsoleMode = b;
  }
  
  void setConsoleWriter(Writer w)
  {
    m_writerConsole = w;
  }
  
  /**
   * Set by the static block below from the threadedConsoleFile property. The map exists only when
   * this flag is true, and getFW relies on that.
   */
  private static boolean ms_bThreadedConsoleModel = false;
  static Map<String, FileWriter> ms_consoleFiles = null;
  
  /**
   * Returns the cached writer for a thread key, or opens a new file named after the console file
   * plus an underscore and the key. A failed open throws to consoleOutput, which drops the
   * message.
   */
  private FileWriter getFW(String szThread) throws Exception
  {
    FileWriter fw = ms_consoleFiles.get(szThread);
    
    if ( fw != null )
      return (fw);
    
    fw = new FileWriter( ms_szConsoleFile + "_" + szThread );
    ms_consoleFiles.put(szThread, fw);
    
    return (fw); 
  }
  
  /**
   * Writes one entry as a newline, then "console> [" with the short class name and elapsed
   * milliseconds, then the text, and flushes at once; every write error is swallowed. The
   * per-thread branch still needs the shared writer to be non-null.
   */
  private void consoleOutput(String s1)
  {
    if( m_writerConsole != null )
    {
      if ( ms_bThreadedConsoleModel )
      {
        Thread thread = Thread.currentThread();
        // Thread.toString includes the thread's name, priority and group, and that text is the
        // per-thread file key.
        String szThread = thread.toString();

        if ( szThread == null )
          szThread = "_empty_thread_";
        
        try
        {
          FileWriter fw = getFW( szThread ); 
          fw.write("\nconsole> [");
          fw.write(m_szClsName);
          fw.write(" ");
          fw.write(Long.toString(System.currentTimeMillis() - ms_lOpStartTime));
          fw.write("ms ] "); 
          fw.write(s1);
          fw.flush();     
        } 
        catch( Throwable e ){}        
      }
      else
      {
        try
        {
          m_writerConsole.write("\nconsole> [");
          m_writerConsole.write(m_szClsName);
          m_writerConsole.write(" ");
          m_writerConsole.write(Long.toString(System.currentTimeMillis() - ms_lOpStartTime));
          m_writerConsole.write("ms ] "); 
          m_writerConsole.write(s1);
          m_writerConsole.flush();        
        }
        catch( Throwable e) 
        {        
        }
      }
    }    
  }
  
  private String m_szClsName = null;
  private void setClassName(String s)
  {
    // Keeps the text after the last dot, so oracle.pg.common.Util becomes Util. A name with no dot
    // is kept whole, because lastIndexOf returns -1.
    m_szClsName = s.substring(s.lastIndexOf(".")+1);
  }
  
  /**
   * Runs after the field initializers above it in textual order, so their explicit false and null
   * values do not overwrite its assignments. Moved above them, it would have the map reset to
   * null.
   */
  static
  {
    String s = System.getProperty("oracle.spatial.rdf.client.jena.threadedConsoleFile");

    try
    {   
      ms_bThreadedConsoleModel = "true".equalsIgnoreCase( s );
    } 
    catch( Throwable e ) 
    {     
    }
    
    if ( ms_bThreadedConsoleModel )
    {
      ms_consoleFiles = Collections.synchronizedMap(new HashMap<String,FileWriter>());
    }
  } 
  
  
  private Writer m_writerConsole = null;
  /**
   * Uses the same entry format as the one-text version, with the second text appended directly. It
   * always writes to the shared writer, even in the threaded model.
   */
  private void consoleOutput(String s1, String s2)
  {
    if( m_writerConsole != null )
    {
      try
      {
        m_writerConsole.write("\nconsole> [");
        m_writerConsole.write(m_szClsName);
        m_writerConsole.write(" ");
        m_writerConsole.write(Long.toString(System.currentTimeMillis() - ms_lOpStartTime));
        m_writerConsole.write("ms ] "); 
        m_writerConsole.write(s1);
        m_writerConsole.write(s2);
        m_writerConsole.flush();        
      }
      catch( Throwable e) 
      {        
      }
    }
  }

}
