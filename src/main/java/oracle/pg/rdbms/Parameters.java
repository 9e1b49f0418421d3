/*
 * Holds the JVM-wide tuning settings for the property-graph database layer as static fields, each
 * read once from an "oracle.pg.rdbms.*" system property when the class loads. Every numeric
 * setting is parsed inside its own static block; a missing, unparsable or out-of-range value
 * quietly keeps the hard-coded default. Callers reach the settings through the shared instance
 * from getInstance(), whose getters simply return the static fields. A few getters instead read
 * their property on every call, so a later System.setProperty changes those results but not the
 * static ones.
 */
package oracle.pg.rdbms;

import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;

public class Parameters extends ParametersBase {

  /**
   * Initialized before the static blocks below, which log through it when showProgress is on.
   */
  static SimpleLog ms_log = SimpleLog.getLog(Parameters.class);

// The following code is for Singleton Pattern

  private static Parameters ms_parameters = new Parameters();

  /**
   * Returns the one shared instance; the getters read static state, so it makes no difference that
   * the instance is built before the later static fields are set.
   */
  public static Parameters getInstance () {

    return ms_parameters;
  }

  /**
   * Boolean flags like this one are true only for a case-insensitive "true"; null or any other
   * text gives false.
   */
  static boolean bOptimizerGatherStasOff = 
      "true".equalsIgnoreCase(System.getProperty(
          "oracle.pg.rdbms.optimizerGatherStasOff"));

  public boolean isOptimizerGatherStasOff () {

    return bOptimizerGatherStasOff;
  }

  /**
   * Kept as the raw property string with no default, so the getter returns null when the property
   * is unset.
   */
  static String m_szFormNCharSetting = 
      System.getProperty(
          "oracle.pg.rdbms.skipFormNCharSetting");

  public String getSkipFormNCharSetting () {

    return m_szFormNCharSetting;
  }

  /**
   * Initial size for KV arrays, falling back to 1.
   */
  static String ms_szInitialKVArraySize = System.getProperty("oracle.pg.rdbms.initialKVAS");
  static int ms_iInitialKVAS = 1;

  static {

    try {

      // An unset property passes null, which makes parseInt throw NumberFormatException; the catch
      // below then keeps the default.
      ms_iInitialKVAS = Integer.parseInt(ms_szInitialKVArraySize);

      // Zero or negative sizes are replaced, so e.g. "-5" still gives 1.
      if (ms_iInitialKVAS <= 0)
        ms_iInitialKVAS = 1;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Growth size for KV arrays; unset, non-numeric or non-positive values leave 2.
   */
  static String ms_szGrowthKVArraySize = System.getProperty("oracle.pg.rdbms.growthKVAS");
  static int ms_iGrowthKVAS = 2;

  static {

    try {

      ms_iGrowthKVAS = Integer.parseInt(ms_szGrowthKVArraySize);

      if (ms_iGrowthKVAS <= 0)
        ms_iGrowthKVAS = 2;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Vertex cache size, parsed as a long; e.g. "0" or "abc" both leave 4000.
   */
  static String ms_szVertexCacheSize = System.getProperty("oracle.pg.rdbms.vertexCacheSize");
  static long ms_lVertexCacheSize = 4000;

  static {

    try {

      ms_lVertexCacheSize = Long.parseLong(ms_szVertexCacheSize);

      if (ms_lVertexCacheSize <= 0)
        ms_lVertexCacheSize = 4000;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  static String ms_szEdgeCacheSize = System.getProperty("oracle.pg.rdbms.edgeCacheSize");
  static long ms_lEdgeCacheSize = 4000;

  static {

    try {

      ms_lEdgeCacheSize = Long.parseLong(ms_szEdgeCacheSize);

      if (ms_lEdgeCacheSize <= 0)
        ms_lEdgeCacheSize = 4000;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Temporary work directory; unlike the numeric settings, any non-null string is accepted,
   * including an empty one.
   */
  static String ms_szTmpWorkDir = System.getProperty("oracle.pg.rdbms.tmpWorkDir");
  static String ms_szDefaultTmpWorkDir = "/tmp";

  static {

    try {

      // Copies the property straight through, so only a null (unset) value falls back to "/tmp".
      ms_szDefaultTmpWorkDir = ms_szTmpWorkDir;

      if (ms_szDefaultTmpWorkDir == null)
        ms_szDefaultTmpWorkDir = "/tmp";

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Absolute threshold; unset, non-numeric or non-positive values leave 100.
   */
  static String ms_iAbsThreshold = System.getProperty("oracle.pg.rdbms.absThreshold");
  static int ms_iDefaultAbsThreshold = 100;

  static {

    try {

      ms_iDefaultAbsThreshold = Integer.parseInt(ms_iAbsThreshold);

      if (ms_iDefaultAbsThreshold <= 0)
        ms_iDefaultAbsThreshold = 100;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Relative threshold parsed as a double; "0.1" gives 0.1, while "0" or "-1" fall back to 0.05.
   */
  static String ms_dRelThreshold = System.getProperty("oracle.pg.rdbms.relThreshold");
  static double ms_dDefaultRelThreshold = 0.05;

  static {

    try {

      // checkInput returns its argument unchanged, so an unset property reaches parseDouble as
      // null, which throws NullPointerException; catching Throwable covers it and keeps 0.05.
      ms_dDefaultRelThreshold = Double.parseDouble(checkInput(ms_dRelThreshold));

      if (ms_dDefaultRelThreshold <= 0)
        ms_dDefaultRelThreshold = 0.05;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Cache partition count; unset, non-numeric or non-positive values leave 1.
   */
  static String ms_szCachePtnNum = System.getProperty("oracle.pg.rdbms.cachePtnNum");
  static int ms_iCachePtnNum = 1;

  static {

    try {

      ms_iCachePtnNum = Integer.parseInt(ms_szCachePtnNum);

      if (ms_iCachePtnNum <= 0)
        ms_iCachePtnNum = 1;

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Declared before the DOP, DOP-per-partition, row-prefetch and commit-frequency blocks, so it is
   * already set when those blocks test it to log their results.
   */
  static boolean bShowProgress = 
      "true".equalsIgnoreCase(System.getProperty(
          "oracle.pg.rdbms.showProgress"));

  static boolean bForce11g =
      "true".equalsIgnoreCase(System.getProperty(
          "oracle.pg.rdbms.force11g"));

  /**
   * Inverted test: true unless the property is exactly "false" ignoring case, so an unset property
   * enables it.
   */
  static boolean bOrderBySDE =
      ! "false".equalsIgnoreCase(System.getProperty(
          "oracle.pg.rdbms.orderBySDE"));

  static boolean bSqlMonitor = 
      "true".equalsIgnoreCase(System.getProperty(
          "oracle.pg.rdbms.sqlMonitor"));

  /**
   * Default pipe size in bytes; unset, non-numeric or non-positive values leave 2097152.
   */
  static String ms_iDefPipeSize = System.getProperty("oracle.pg.rdbms.DefPipeSize");
  static int ms_iDefaultDefPipeSize = 2097152;

  static {

    try {

      ms_iDefaultDefPipeSize = Integer.parseInt(ms_iDefPipeSize);

      if (ms_iDefaultDefPipeSize <= 0)
        ms_iDefaultDefPipeSize = 2097152;  // 2 * 1024 * 1024 = 2 MB

    } catch (Throwable e) {

      // Use the default value
    }
  }

  /**
   * Degree of parallelism, accepted only in 1..256.
   */
  static String ms_iDOP =  System.getProperty("oracle.pg.rdbms.dop");
  static int ms_iDefaultDOP = 16;

  static {

    try {

      ms_iDefaultDOP = Integer.parseInt(ms_iDOP);

      // Out-of-range values are replaced, e.g. "300" or "0" both give 16.
      if (ms_iDefaultDOP <= 0 || ms_iDefaultDOP > 256)
        ms_iDefaultDOP = 16;

    } catch (Throwable e) {

      // Use the default value
    }

    // Logs the value after parsing, whether it came from the property or the default.
    if (bShowProgress)
      ms_log.info("getDOP: ", ms_iDefaultDOP);
  }

  /**
   * Per-partition degree of parallelism, accepted only in 1..64.
   */
  static String ms_iDefaultDOPPerPtn =  System.getProperty("oracle.pg.rdbms.defaultDOPPerPtn");
  static int ms_iDefaultDefaultDOPPerPtn = 1;

  static {

    try {

      ms_iDefaultDefaultDOPPerPtn = Integer.parseInt(ms_iDefaultDOPPerPtn);

      // For example "65" falls back to 1 while "64" is kept.
      if (ms_iDefaultDefaultDOPPerPtn <= 0 || ms_iDefaultDefaultDOPPerPtn > 64)
        ms_iDefaultDefaultDOPPerPtn = 1;

    } catch (Throwable e) {

      // Use the default value
    }

    if (bShowProgress)
      ms_log.info("getDefaultDOPPerPtn: ", ms_iDefaultDefaultDOPPerPtn);
  }

  /**
   * Row prefetch count; unset, non-numeric or non-positive values leave 1.
   */
  static String ms_iRowPrefetch = System.getProperty("oracle.pg.rdbms.rowPrefetch");
  static int ms_iDefaultRowPrefetch = 1;

  static {

    try {

      ms_iDefaultRowPrefetch = Integer.parseInt(ms_iRowPrefetch);

      if (ms_iDefaultRowPrefetch <= 0)
        ms_iDefaultRowPrefetch = 1;

    } catch (Throwable e) {

      // Use the default value
    }

    if (bShowProgress)
      ms_log.info("getRowPrefetch: ", ms_iDefaultRowPrefetch);
  }

  /**
   * Commit frequency; unset, non-numeric or non-positive values leave 40000.
   */
  static String ms_iCommitFreq =  System.getProperty("oracle.pg.rdbms.commitfreq");
  static int ms_iDefaultCommitFreq = 40000;

  static {

    try {

      ms_iDefaultCommitFreq = Integer.parseInt(ms_iCommitFreq);

      if (ms_iDefaultCommitFreq <= 0)
        ms_iDefaultCommitFreq = 40000;

    } catch (Throwable e) {

      // Use the default value
    }

    if (bShowProgress)
      ms_log.info("getDefaultCommitFreq: ", ms_iDefaultCommitFreq);
  }

  int getInitialKVAS () {

    return ms_iInitialKVAS;
  }

  /**
   * Returns its argument unchanged in both branches, null included.
   */
  static String checkInput(String s) {

    if (s == null)
      return s;

    return s;
  }

  int getGrowthKVAS () {

    return ms_iGrowthKVAS;
  }

  long getVertexCacheSize () {

    return ms_lVertexCacheSize;
  }

  long getEdgeCacheSize () {

    return ms_lEdgeCacheSize;
  }

  String getTmpWorkDir () {

    return ms_szDefaultTmpWorkDir;
  }

  int getAbsThreshold () {

    return ms_iDefaultAbsThreshold;
  }

  double getRelThreshold () {

    return ms_dDefaultRelThreshold;
  }

  int getCachePtnNum () {

    return ms_iCachePtnNum;
  }

  @Override
  public boolean showProgress () {

    return bShowProgress;
  }

  public boolean force11g () {

    return bForce11g;
  }

  public boolean orderBySDE () {

    return bOrderBySDE;
  }

  public boolean isSqlMonitor () {

    return bSqlMonitor;
  }

  /**
   * Reads the property on every call; null, empty or whitespace-only values give "java:comp/env/",
   * and any other value is returned untrimmed.
   */
  public String getTomcatDatasourcePrefix() {

    String s =
        System.getProperty("oracle.pg.rdbms.tomcatDatasourcePrefix");

    if (s == null || s.trim().length() == 0)
      s = "java:comp/env/";

    return s;
  }

  /**
   * Same per-call lookup and blank-value fallback as the datasource prefix getter above.
   */
  String getTomcatEnvDetectionClassName() {

    String s =
        System.getProperty("oracle.pg.rdbms.tomcatEnvDetectionClassName");

    if (s == null || s.trim().length() == 0)
      s = "org.apache.catalina.ContainerServlet";

    return s;
  }

  /**
   * Same per-call lookup; null, empty or whitespace-only values give "java:jboss/datasources/".
   */
  public String getJBossDatasourcePrefix() {

    String s =
        System.getProperty("oracle.pg.rdbms.jbossDatasourcePrefix");

    if (s == null || s.trim().length() == 0)
      s = "java:jboss/datasources/";

    return s;
  }

  String getJBossEnvDetectionClassName() {

    String s =
        System.getProperty("oracle.pg.rdbms.jbossEnvDetectionClassName");

    if (s == null || s.trim().length() == 0)
      s = "org.jboss.as.naming.NamingContext";

    return s;
  }

  /**
   * Case-sensitive: only the exact string "false" disables it, so "FALSE" or an unset property
   * both return true.
   */
  public boolean getUseLuceneSyntax () {

    String szToUseLucene = System.getProperty("oracle.pg.rdbms.useLuceneSyntax");

    if ("false".equals(szToUseLucene))
      return false;

    return true;  // For the default case
  }

  int getDefPipeSize () {

    return ms_iDefaultDefPipeSize;
  }

  int getDOP () {

    return ms_iDefaultDOP;
  }

  int getDefaultDOPPerPtn () {

    return ms_iDefaultDefaultDOPPerPtn;
  }

  int getRowPrefetch () {

    return ms_iDefaultRowPrefetch;
  }

  /**
   * Case-sensitive opt-in: only the exact string "true" enables it; unset, "TRUE" or any other
   * text give false.
   */
  public boolean getUseIteratorBalancer () {

    if ("true".equals(System.getProperty("oracle.pg.rdbms.useIteratorBalancer")))
      return true;

    return false;  // For the default case
  }

  int getDefaultCommitFreq () {

    return ms_iDefaultCommitFreq;
  }

  /**
   * Read on every call; true only for the exact string "true".
   */
  public boolean getUseDisjunctionInGetDegree() {

    String szUseDisjunctionInGetDegree =
        System.getProperty("oracle.pg.rdbms.useDisjunctionInGetDegree");

    if ("true".equals(szUseDisjunctionInGetDegree))
      return true;

    return false;
  }

  /**
   * Read on every call; true only for the exact string "true".
   */
  public boolean getTreatTimestampTzAsStr() {

    String szTreatTimestampTzAsStr =
        System.getProperty("oracle.pg.rdbms.treatTimestampTzAsStr");

    if ("true".equals(szTreatTimestampTzAsStr))
      return true;

    return false;
  }
}
