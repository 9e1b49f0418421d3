/*
 * Static helpers shared by the data loaders: one prints per-thread load progress with time
 * estimates, and one turns a single key/type/value group of a split input line into a property on
 * a vertex or an edge. In loadKeyValue, each kind of failure follows the same protocol. With no
 * DataLoaderListener it throws an OraclePropertyGraphException; with one, it adds to the caller's
 * error counter in lErrors[0] and throws only if the listener declines to continue. Because the
 * counter lives in the caller's array, it carries across calls for a whole load.
 */
package oracle.pg.common;

import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;

import oracle.pg.common.messages.MesgConsts;
import oracle.pg.common.messages.Message;

/**
 * Contains the common utility methods for various data loaders
 */
public class OracleDataLoaderUtils implements MesgConsts {
  /**
   * One logger for both helpers; every message goes out at debug level and only when debug is
   * enabled.
   */
  static SimpleLog ms_log = SimpleLog.getLog(OracleDataLoaderUtils.class);

  /**
   * lLine is this thread's count of loaded elements and dop is the thread count, so lLine * dop
   * estimates the total across all threads. lDurationTime is in milliseconds and is divided by
   * 1000 for the seconds fields.
   */
  public static void reportProgress(FileWriter fw, int id, long elementsPerMin,
      long elementsPerMinWindow, long lLine, long lDurationTime, int dop) {

    try {

      // Rounds the estimated total up to the next multiple of 100M. For example, lLine 30,000,000
      // and dop 4 give 120M, then 120M / 100M = 1, plus 1 is 2, so 200,000,000.
      long next100M = ((lLine * dop / 100000000) + 1) * 100000000;
      // Converts that target back to this thread's share and divides what is left by the
      // per-minute rate. In the example, 200M / 4 - 30M = 20M, and at a window rate of 1,000,000
      // per minute that is 60 * 20M / 1M = 1200 seconds.
      long estTimeLeftToNext100M = 60 * (next100M / dop - lLine) / elementsPerMinWindow;

      // Same rounding to the next billion: 120M / 1B = 0, plus 1, so 1,000,000,000. That leaves
      // 250M - 30M = 220M, or 13200 seconds at the same rate.
      long next1B = ((lLine * dop / 1000000000) + 1) * 1000000000;
      long estTimeLeftToNext1B = 60 * (next1B / dop - lLine) / elementsPerMinWindow;

      String szVal = "Thread[" + id + "] load to " + lLine + " , elementsPerMin " + elementsPerMin
          + " , elementsPerMinWindow " + elementsPerMinWindow + " , lDurationTime_in_s "
          + lDurationTime / 1000 + " , estTimeLeftToNext100M_in_s  " + estTimeLeftToNext100M
          + ", elapsedTimeToCompleteNext100M_in_s " + (estTimeLeftToNext100M + lDurationTime / 1000)
          + " , estTimeLeftToNext1B_in_s  " + estTimeLeftToNext1B
          + ", elapsedTimeToCompleteNext1B_in_s " + (estTimeLeftToNext1B + lDurationTime / 1000);
      System.out.println(szVal);
      System.out.flush();
      // The writer is optional; each line is flushed at once, so the file keeps up with the
      // console.
      if (fw != null) {
        fw.write(szVal);
        fw.write("\n");
        fw.flush();
      }
    } catch (Throwable t) {
      // Any failure, including division by zero when elementsPerMinWindow is 0, is swallowed. The
      // line is then not printed and the load goes on.
      if (ms_log.isDebugEnabled())
        ms_log.debug("reportProgress: ", t);
    }
  }

  /**
   * Reads the group starting after fieldIdx: the key is at +1, the type code at +2, string-like
   * values at +3, numeric values at +4 and dates at +5. Each value is unescaped before it is
   * decoded.
   */
  public static void loadKeyValue(OraclePropertyGraphBase opg, OracleElementBase oe, long lLine,
      String line, long[] lErrors, int fieldIdx, String[] saFields, String emptyKey,
      DataLoaderListener dll) {
    String msg = null;

    String szKey = OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 1]);

    // An empty key is not counted as an error; the group is only logged and no property is set.
    if (szKey.isEmpty() || szKey.equals(emptyKey)) {
      // Compares the raw field: an exact emptyKey marker gives the empty-key message. Otherwise
      // the key became empty or equal to the marker only after unescaping, which is reported as
      // NULL.
      if (saFields[fieldIdx + 1].equals(emptyKey)) {

        Message mesg = new Message("INFO_EMP_K_NO_P_VAL", "loadKeyValue: line " + lLine + ": [" + line + "], k => [" + saFields[fieldIdx + 1] + "] ");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

      } else {

        Message mesg = new Message("INFO_NUL_K_NO_P_VAL", "loadKeyValue: line " + lLine + ": [" + line + "], k => [NULL] ");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);
      }
    } else {

      int valueType = 0;

      try {
        // A type code that is not a number is reported through the listener protocol. If the
        // listener lets loading continue, valueType stays 0.
        valueType = Integer.parseInt(saFields[fieldIdx + 2]);
      } catch (NumberFormatException ex) {
        Message mesg = new Message("ERR_INVALID_NUMBER", "loadKeyValue: line " + lLine + ": [" + line + "] ", "t => [" + saFields[fieldIdx + 2] + "]");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        // With no listener the first error aborts. Otherwise the counter goes up first, so
        // continueOnError sees the count that includes this error.
        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ex);
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw new OraclePropertyGraphException(msg, ex);
          }
        }
      }

      Object obVal = null;
      try {
        // The field holding the value depends on the type code
        if (valueType == OraclePropertyGraphConstants.TYPE_DT_STRING) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_INTEGER) {
          // Integer, float, double, long, short and byte all read the numeric column at +4.
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_FLOAT) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_DOUBLE) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_LONG) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_SHORT) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_BYTE) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 4]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_CHAR) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_BOOL) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_DATE) {
          // Dates are the only type read from the +5 column.
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 5]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_SPATIAL) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_JSON) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_URI) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else if (valueType == OraclePropertyGraphConstants.TYPE_DT_SERI) {
          obVal = opg.decodeObject(valueType, OraclePropertyGraphUtilsBase.unescape(saFields[fieldIdx + 3]));
        } else {
          // Any type code that matches none of the known constants ends up here.
          Message mesg = new Message("ERR_INVALID_NUMBER", "loadKeyValue: line " + lLine + ": [" + line + "] ", "t => [" + valueType + "], not in (1, 2, 3, 4, 5, 6, 101)");
          msg = mesg.toString();
          if (ms_log.isDebugEnabled())
            ms_log.debug(msg);

          if (dll == null) {
            throw new OraclePropertyGraphException(msg);
          } else {
            lErrors[0] = lErrors[0] + 1;
            if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
              throw new OraclePropertyGraphException(msg);
            }
          }
        }
      } catch (OraclePropertyGraphException ex) {
        Message mesg = new Message("ERR_HIT_OPGE", "loadKeyValue: line " + lLine + ": [" + line + "] ");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        if (dll == null) {
          throw ex;
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw ex;
          }
        }
      } catch (NumberFormatException ex) {
        Message mesg = new Message("ERR_INVALID_NUM_NOARG", "loadKeyValue: line " + lLine + ": [" + line + "] ");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ex);
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw new OraclePropertyGraphException(msg, ex);
          }
        }
      } catch (ParseException pe) {
        Message mesg = new Message("ERR_HIT_PARSEE", "loadKeyValue: line " + lLine + ": [" + line + "]");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, pe);
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw new OraclePropertyGraphException(msg, pe);
          }
        }

      } catch (IOException ioe) {
        Message mesg = new Message("ERR_HIT_IO", "loadKeyValue: line " + lLine + ": [" + line + "]");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        if (dll == null) {
          throw new OraclePropertyGraphException(msg, ioe);
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw new OraclePropertyGraphException(msg, ioe);
          }
        }
      }

      // Only vertices and edges can take the property. It is set with isJSON false and fromOracle
      // true, and obVal is still null here if an earlier error was allowed to continue.
      if (oe instanceof OracleVertexBase) {
        ((OracleVertexBase) oe).setProperty(szKey, obVal, false, true);
      } else if (oe instanceof OracleEdgeBase) {
        ((OracleEdgeBase) oe).setProperty(szKey, obVal, false, true);
      } else {
        Message mesg = new Message("ERR_NOT_ORACLE_V_E", "loadKeyValue: line " + lLine + ": [" + line + "]");
        msg = mesg.toString();
        if (ms_log.isDebugEnabled())
          ms_log.debug(msg);

        if (dll == null) {
          throw new OraclePropertyGraphException(msg);
        } else {
          lErrors[0] = lErrors[0] + 1;
          if (!dll.continueOnError(lErrors[0], lLine, line, msg)) {
            throw new OraclePropertyGraphException(msg);
          }
        }
      }
    }
  }

}
