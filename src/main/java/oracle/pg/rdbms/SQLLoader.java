/*
 * Runs the SQL*Loader command-line tool as a child process, so a load can go on its own thread
 * through Runnable. The constructor only stores the tool path, credentials and file names. run()
 * writes the credentials to a temporary parameter file, starts the tool with a direct parallel
 * load and consumes both output streams until it ends. It then reads the exit code. Failures are
 * recorded in fields that the owning thread can check after the run.
 */
package oracle.pg.rdbms;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import oracle.pg.common.SimpleLog;

class SQLLoader implements Runnable {

  String m_szSqlldrPath;

  String m_szUser;
  String m_szPassword;
  String m_szDbId;

  String m_szCtlFileName;
  String m_szInFileName;
  String m_szLogFileName;
  String m_szBadFileName;
  String m_szDiscardFileName;

  /**
   * Set only in run()'s catch block, so it stays false after a successful run.
   */
  boolean bExceptionEncountered = false;

  public boolean encounterException() {

    return bExceptionEncountered;
  }

  /**
   * The underlying exception behind the failure, not the wrapper that run() throws.
   */
  Throwable m_tSave = null;

  public Throwable getExceptionEncountered() {

    return m_tSave;
  }

  int iBatchSize;

  static SimpleLog ms_log = SimpleLog.getLog(SQLLoader.class);
  static boolean ms_bDebug = ms_log.isDebugEnabled();

  /**
   * Stores its arguments and does no other work; nothing is checked or opened until run().
   */
  SQLLoader(
      String szSqlldrPath,
      String szUser,
      String szPassword,
      String szDbId,
      String szCtlFileName,
      String szInFileName,
      String szLogFileName,
      String szBadFileName,
      String szDiscardFileName) {

    m_szSqlldrPath = szSqlldrPath;

    m_szUser = szUser;
    m_szPassword = szPassword;
    m_szDbId = szDbId;

    m_szCtlFileName = szCtlFileName;
    m_szInFileName = szInFileName;
    m_szLogFileName = szLogFileName;
    m_szBadFileName = szBadFileName;
    m_szDiscardFileName = szDiscardFileName;

    return;
  }

  /**
   * Any exception is both stored in the fields above and rethrown wrapped, so a thread runner that
   * swallows it still leaves the failure visible to the caller.
   */
  @Override
  public void run() {

    if (ms_log.isDebugEnabled())
      ms_log.debug("run: sql loader starts");

    Path parFile = null;
    try {

   // Note: Runtime#exec(String command) will NOT take wildcarded filename
   // under Unix-like system

   // sqlldr reads the credentials from a parameter file that only this user can read, so the
   // password is not in its argument list, which other local users can see
      parFile = Files.createTempFile("sqlldr", ".par");
      // Gives sqlldr the userid in the form user/password@dbid.
      Files.write(parFile,
          ("userid=" + m_szUser + "/" + m_szPassword + "@" + m_szDbId).getBytes());

      // Runtime.exec(String) splits this on whitespace, so a path or file name that contains a
      // space would be broken into separate arguments.
      String szCmd =
          m_szSqlldrPath + " parfile=" + parFile + " control=" +
          m_szCtlFileName + " data=" + m_szInFileName +
          " log=" + m_szLogFileName + " bad=" +
          m_szBadFileName + " discard=" + m_szDiscardFileName +
          " parallel=true direct=true";

   // Same command without the credentials, for logging
      String szLogCmd =
          m_szSqlldrPath + " control=" + m_szCtlFileName +
          " data=" + m_szInFileName + " log=" +
          m_szLogFileName + " bad=" + m_szBadFileName + " discard=" +
          m_szDiscardFileName + " parallel=true direct=true";

      if (ms_log.isDebugEnabled())
        ms_log.debug("run: command = ", szLogCmd);

      Process proc = Runtime.getRuntime().exec(szCmd);
      final InputStream isErr = proc.getErrorStream();
      // Reads stderr on a second thread while this thread reads stdout; if either pipe filled up
      // unread, the child could block and waitFor would never return.
      Thread tErr = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            drain(isErr);
          } catch (IOException ex) {
            if (ms_log.isDebugEnabled())
              ms_log.debug("run: reading sql loader error output failed: " + ex.getMessage());
          }
        }
      });
      tErr.start();
      drain(proc.getInputStream());
      // Waits for the process and then for the stderr reader, so all output has been consumed
      // before the exit code is read.
      proc.waitFor();
      tErr.join();
      // The parameter file is removed on this normal path, and the catch block removes it when an
      // exception is thrown.
      Files.delete(parFile);

      int iExitValue = proc.exitValue();

      // Exit codes 1 and 3 always throw; codes 0 and 2, or any other code, are only logged, and
      // only when debug logging is on.
      if (ms_log.isDebugEnabled() || iExitValue == 1 || iExitValue == 3) {

        if (iExitValue == 0) {

          ms_log.debug("run: sql loader loading: exit value = 0, all rows loaded successfully");

        } else {
          if (iExitValue == 1) {

            throw new OraclePropertyGraphException(
                    "run: sql loader loading: exit value = 1, command line/syntax errors, or Oracle errors");
          } else {

            if (iExitValue == 2) {

              ms_log.debug(
                  "run: sql loader loading: exit value = 2, all/some rows rejected/discarded, or discontinued load");

            } else {
              if (iExitValue == 3) {

                throw new OraclePropertyGraphException(
                      "run: sql loader loading: exit value = 3, OS related errors(file open/close, environment variables, etc. )");
              } else {
                ms_log.debug("run: sql loader loading: exit value = " + iExitValue);
              }
            }
          }
        }
      }

    } catch (Exception ex) {

      // Uses File.delete, which returns false rather than throwing, so cleanup cannot hide the
      // original exception.
      if (parFile != null)
        parFile.toFile().delete();

      if (ms_log.isDebugEnabled())
        ms_log.debug("SQLLoader run: hit exception." + ex.getMessage());

      String msg = "Hit Exception during SQLLoader. ";

      OraclePropertyGraphException pex = new OraclePropertyGraphException(msg, ex);
      m_tSave = ex;

      bExceptionEncountered = true;

      throw pex;
    }

    if (ms_log.isDebugEnabled())
      ms_log.debug("run: sql loader ends");

    return;
  }

  /**
   * Reads and discards the stream in 8 KB chunks until end of stream, then closes it; a read error
   * is passed to the caller and skips the close.
   */
  private static void drain(InputStream is) throws IOException {

    byte[] buf = new byte[8192];
    while (is.read(buf) != -1) {
    }
    is.close();
  }
}
