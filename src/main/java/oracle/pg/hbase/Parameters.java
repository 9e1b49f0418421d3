/*
 * Reads the graph's tuning settings from JVM system properties and exposes them through one shared
 * Parameters instance. Most settings are parsed once, in static initializers that run in textual
 * order when the class loads; a setting that is missing, unparsable or out of range keeps its
 * built-in default. The getters just return those cached static values, so changing a property
 * later has no effect on them. The container datasource and flag getters near the end differ: they
 * read their property again on every call.
 */
package oracle.pg.hbase;

import oracle.pg.common.SimpleLog;

class Parameters
{
  /**
   * Accepted values of oracle.pg.sndIndexSchema; the schema initializer compares against them
   * case-sensitively, so "d1" is treated as unrecognized.
   */
  private static final String KV_SECINDEX_SCHEMA = "D1";
  private static final String KVBUCKETID_SECINDEX_SCHEMA = "D2";
  private static final String KVELEMID_SECINDEX_SCHEMA = "D3";
  static SimpleLog ms_log = SimpleLog.getLog(Parameters.class);

  /**
   * Created before the static blocks below have run, which is harmless because every getter reads
   * static fields rather than instance state.
   */
  private static Parameters ms_parameters = new Parameters();

  public static Parameters getInstance()
  {
    return ms_parameters;
  }
  
  /**
   * Only "true" in any letter case turns this on; an absent property gives false.
   */
  static boolean bSuperVerboseDebug = "true".equalsIgnoreCase(System.getProperty("oracle.pg.superVerbose"));
    
  public boolean isSuperVerboseOn()
  {
    return bSuperVerboseDebug;
  }
  
  /**
   * Declared above every static block that logs progress, so it is already set when those blocks
   * test it.
   */
  static boolean bShowProgress = "true".equalsIgnoreCase(System.getProperty("oracle.pg.showProgress"));
    
  public boolean showProgress()
  {
    return bShowProgress;
  }
  
  static String  ms_szInitialKVArraySize;
  static int ms_iInitialKVAS;
  /**
   * Integer.parseInt(null) throws NumberFormatException, so an unset property lands in the empty
   * catch and keeps 1; a parsed "0" or "-5" is reset to 1, while "7" gives 7.
   */
  static
  {
    ms_szInitialKVArraySize = System.getProperty("oracle.pg.initialKVAS");
    ms_iInitialKVAS = 1;
    try
    {
      ms_iInitialKVAS = Integer.parseInt(ms_szInitialKVArraySize);
      if (ms_iInitialKVAS <= 0)
        ms_iInitialKVAS = 1;
    }
    catch (Throwable e)
    {
    }
  }
  
  static String ms_szGrowthKVArraySize;
  static int ms_iGrowthKVAS;
  /**
   * Same pattern as the initial size: unset, unparsable or non-positive values leave the growth
   * value at 2.
   */
  static
  {
    ms_szGrowthKVArraySize = System.getProperty("oracle.pg.growthKVAS");
    ms_iGrowthKVAS = 2;
    try
    {
      ms_iGrowthKVAS = Integer.parseInt(ms_szGrowthKVArraySize);
      if (ms_iGrowthKVAS <= 0)
        ms_iGrowthKVAS = 2;
    }
    catch (Throwable e)
    {
    }
  }

  static String ms_szVertexCacheSize;
  static long ms_lVertexCacheSize;
  /**
   * Unset, unparsable or non-positive values keep 4000; for example "-1" parses but is reset to
   * 4000.
   */
  static
  {
    ms_szVertexCacheSize = System.getProperty("oracle.pg.vertexCacheSize");
    ms_lVertexCacheSize = 4000L;
    try
    {
      ms_lVertexCacheSize = Long.parseLong(ms_szVertexCacheSize);
      if (ms_lVertexCacheSize <= 0L)
        ms_lVertexCacheSize = 4000L;

    }
    catch (Throwable e)
    {
    }
  }

  static String ms_szEdgeCacheSize;
  static long ms_lEdgeCacheSize;
  /**
   * Follows the vertex cache rule with the same default of 4000.
   */
  static
  {
    ms_szEdgeCacheSize = System.getProperty("oracle.pg.edgeCacheSize");
    ms_lEdgeCacheSize = 4000L;
    try
    {
      ms_lEdgeCacheSize = Long.parseLong(ms_szEdgeCacheSize);
      if (ms_lEdgeCacheSize <= 0L)
        ms_lEdgeCacheSize = 4000L;

    }
    catch (Throwable e)
    {
    }
  }

  static String ms_szTmpWorkDir;
  static String ms_szDefaultTmpWorkDir;
  /**
   * The assignment inside try cannot throw, so only the null check matters: an unset property
   * gives "/tmp", and any other string, even an empty one, is used as given.
   */
  static
  {
    ms_szTmpWorkDir = System.getProperty("oracle.pg.tmpWorkDir");
    ms_szDefaultTmpWorkDir = "/tmp";
    try
    {
      ms_szDefaultTmpWorkDir = ms_szTmpWorkDir;
      if (ms_szDefaultTmpWorkDir == null)
        ms_szDefaultTmpWorkDir = "/tmp";
    }
    catch (Throwable e)
    {
    }
  }

  static String ms_iNumSplitsPerRegion;
  static String ms_iNumRegions;
  static int ms_iDefaultNumSplitsPerRegion;
  static int ms_iDefaultNumRegions;
  /**
   * Both properties are read first; each value is then parsed in its own try block, so a bad split
   * count does not affect the region count.
   */
  static
  {
    ms_iNumSplitsPerRegion = System.getProperty("oracle.pg.numSplitsPerRegion");
    ms_iNumRegions = System.getProperty("oracle.pg.initialNumRegions");
    ms_iDefaultNumSplitsPerRegion = 4;
    try
    {
      ms_iDefaultNumSplitsPerRegion = Integer.parseInt(ms_iNumSplitsPerRegion);
      if (ms_iDefaultNumSplitsPerRegion <= 0)
        ms_iDefaultNumSplitsPerRegion = 4;
    }
    catch (Throwable e)
    {
    }
    // An unset or unparsable region count keeps the default of 24.
    ms_iDefaultNumRegions = 24;
    try
    {
      ms_iDefaultNumRegions = Integer.parseInt(ms_iNumRegions);
      if (ms_iDefaultNumRegions <= 0)
        ms_iDefaultNumRegions = 4;
    }
    catch (Throwable e)
    {
    }
  }

  static String ms_iScanCachingSize;
  static int ms_iDefaultScanCachingSize;
  /**
   * Unset, unparsable or non-positive values keep the default of 200.
   */
  static
  {
    ms_iScanCachingSize = System.getProperty("oracle.pg.scanCachingSize");
    ms_iDefaultScanCachingSize = 200;
    try
    {
      ms_iDefaultScanCachingSize = Integer.parseInt(ms_iScanCachingSize);
      if (ms_iDefaultScanCachingSize <= 0)
        ms_iDefaultScanCachingSize = 200;
    }
    catch (Throwable e)
    {
    }
  }

  static String ms_iSndIndexNumBuckets;
  static int ms_iDefaultSndIndexNumBuckets;
  /**
   * Unset, unparsable or non-positive values keep 32 buckets; the chosen count is logged only when
   * progress display is on.
   */
  static
  {
    ms_iSndIndexNumBuckets = System.getProperty("oracle.pg.sndIndexNumBuckets");
    ms_iDefaultSndIndexNumBuckets = 32;
    try
    {
      ms_iDefaultSndIndexNumBuckets = Integer.parseInt(ms_iSndIndexNumBuckets);
      if (ms_iDefaultSndIndexNumBuckets <= 0)
        ms_iDefaultSndIndexNumBuckets = 32;
    }
    catch (Throwable e)
    {
    }

    if (bShowProgress)
      ms_log.info("getSecondaryIndexNumBuckets: number of buckets ", ms_iDefaultSndIndexNumBuckets);
  }

  /** ABS Threshold */
  static String ms_iAbsThreshold;
  static int ms_iDefaultAbsThreshold;
  /**
   * Unset, unparsable or non-positive values keep 100.
   */
  static
  {
    ms_iAbsThreshold = System.getProperty("oracle.pg.absThreshold");
    ms_iDefaultAbsThreshold = 100;
    try
    {
      ms_iDefaultAbsThreshold = Integer.parseInt(ms_iAbsThreshold);
      if (ms_iDefaultAbsThreshold <= 0)
        ms_iDefaultAbsThreshold = 100;
    }
    catch (Throwable e)
    {
    }
  }

  /** TABLE REMOVAL Threshold */
  static String ms_lTableRemovalThreshold;
  static long ms_iDefaultTableRemovalThreshold;
  /**
   * Parsed as a long, so values above the int range are accepted; unset, unparsable or
   * non-positive values keep 10000.
   */
  static
  {
    ms_lTableRemovalThreshold = System.getProperty("oracle.pg.tableRemovalThreshold");
    ms_iDefaultTableRemovalThreshold = 10000L;
    try
    {
      ms_iDefaultTableRemovalThreshold = Long.parseLong(ms_lTableRemovalThreshold);
      if (ms_iDefaultTableRemovalThreshold <= 0)
        ms_iDefaultTableRemovalThreshold = 10000L;
    }
    catch (Throwable e)
    {
    }
  }

  /** RELATIVE Threshold */
  static String ms_dRelThreshold;
  static double ms_dDefaultRelThreshold;
  /**
   * A fractional threshold: "0.1" gives 0.1, while "0" or "-0.2" falls back to 0.05.
   */
  static
  {
    ms_dRelThreshold = System.getProperty("oracle.pg.relThreshold");
    ms_dDefaultRelThreshold = 0.05;
    try
    {
      ms_dDefaultRelThreshold = Double.parseDouble(ms_dRelThreshold);
      if (ms_dDefaultRelThreshold <= 0.0)
        ms_dDefaultRelThreshold = 0.05;
    }
    catch (Throwable e)
    {
    }
  }

  /** Graph Cache Partition Number */
  static String ms_szCachePtnNum;
  static int ms_iCachePtnNum;
  /**
   * Unset, unparsable or non-positive values keep one partition.
   */
  static
  {
    ms_szCachePtnNum = System.getProperty("oracle.pg.cachePtnNum");
    ms_iCachePtnNum = 1;
    try
    {
      ms_iCachePtnNum = Integer.parseInt(ms_szCachePtnNum);
      if (ms_iCachePtnNum <= 0)
        ms_iCachePtnNum = 1;
    }
    catch (Throwable e)
    {
    }
  }

  static boolean bForce11g;
  static
  {
    bForce11g = "true".equalsIgnoreCase(System.getProperty("oracle.pg.force11g"));
  }
  
  static boolean bOrderBySDE;
  /**
   * This one defaults to true: only "false", in any letter case, turns it off, so an unset
   * property or "no" leaves it on.
   */
  static
  {
    bOrderBySDE = ! "false".equalsIgnoreCase(System.getProperty("oracle.pg.orderBySDE"));
  }
  
  static boolean bSqlMonitor;
  static
  {
    bSqlMonitor = "true".equalsIgnoreCase(System.getProperty("oracle.pg.sqlMonitor"));
  }
  
  /** secondary index schema design */
  static String ms_szSndIndexSchema;
  static OraclePropertyGraph.SecondaryIndexSchema ms_defaultSndIndexSchema;
  
  /**
   * Maps the schema property to an enum value. An unset property and an unrecognized value both
   * give KVBucketID, so only "D1" and "D3" change the outcome.
   */
  static
  {
    ms_szSndIndexSchema = System.getProperty("oracle.pg.sndIndexSchema");
    if (ms_szSndIndexSchema == null)
    {
      if (bShowProgress)
        ms_log.info("getRowKeyForSecondaryIndex: use default schema design 2 - K + V + Bucket ID");
      ms_defaultSndIndexSchema = OraclePropertyGraph.SecondaryIndexSchema.KVBucketID;
    } 
    else if (KV_SECINDEX_SCHEMA.equals(ms_szSndIndexSchema)) 
    {
      if (bShowProgress)
        ms_log.info("getRowKeyForSecondaryIndex: use schema design 1 - K + V");
      ms_defaultSndIndexSchema = OraclePropertyGraph.SecondaryIndexSchema.KV;
    } 
    else if (KVBUCKETID_SECINDEX_SCHEMA.equals(ms_szSndIndexSchema)) 
    {
      if (bShowProgress)
        ms_log.info("getRowKeyForSecondaryIndex: use schema design 2 - K + V + Bucket ID");
      ms_defaultSndIndexSchema = OraclePropertyGraph.SecondaryIndexSchema.KVBucketID;
    } 
    else if (KVELEMID_SECINDEX_SCHEMA.equals(ms_szSndIndexSchema)) 
    {
      if (bShowProgress)
        ms_log.info("getRowKeyForSecondaryIndex: use schema design 3 - K + V + Element ID");
      ms_defaultSndIndexSchema = OraclePropertyGraph.SecondaryIndexSchema.KVElemID;
    } 
    else
    {
      if (bShowProgress)
        ms_log.info("getRowKeyForSecondaryIndex: use default schema design 2 - K + V + Bucket ID");
      ms_defaultSndIndexSchema = OraclePropertyGraph.SecondaryIndexSchema.KVBucketID;
    }
  }

  /** K hash length */
  static String ms_iKeyHashLength;
  static int ms_iDefaultKeyHashLength;
  /**
   * Accepted range is 1 to 8: "8" is kept, while "9", "0" or "abc" gives 4.
   */
  static
  {
    ms_iKeyHashLength = System.getProperty("oracle.pg.hashKeyLength");
    ms_iDefaultKeyHashLength = 4;
    try
    {
      ms_iDefaultKeyHashLength = Integer.parseInt(ms_iKeyHashLength);
      if (ms_iDefaultKeyHashLength <= 0 || ms_iDefaultKeyHashLength > 8)
        ms_iDefaultKeyHashLength = 4;
    }
    catch (Throwable e)
    {
    }

    if (bShowProgress)
      ms_log.info("getDefaultKeyHashLength: key length", ms_iDefaultKeyHashLength);
  }

  /** V hash length */
  static String ms_iValueHashLength;
  static int ms_iDefaultValueHashLength;
  /**
   * Accepted range is 1 to 40: "40" is kept, "41" gives 20.
   */
  static
  {
    ms_iValueHashLength = System.getProperty("oracle.pg.hashValueLength");
    ms_iDefaultValueHashLength = 20;
    try
    {
      ms_iDefaultValueHashLength = Integer.parseInt(ms_iValueHashLength);
      if (ms_iDefaultValueHashLength <= 0 || ms_iDefaultValueHashLength > 40)
        ms_iDefaultValueHashLength = 20;
    }
    catch (Throwable e)
    {
    }

    if (bShowProgress)
      ms_log.info("getDefaultValueHashLength: key length", ms_iDefaultValueHashLength);
  }
  
  /** degree of parallelism */
  static String ms_iDOP;
  static int ms_iDefaultDOP;
  /**
   * An unset or unparsable property keeps a parallelism of 16.
   */
  static
  {
    ms_iDOP = System.getProperty("oracle.pg.dop");
    ms_iDefaultDOP = 16;
    try
    {
      ms_iDefaultDOP = Integer.parseInt(ms_iDOP);
      if (ms_iDefaultDOP <= 0 || ms_iDefaultDOP > 40)
        ms_iDefaultDOP = 20;
    }
    catch (Throwable e)
    {
    }

    if (bShowProgress)
      ms_log.info("getDOP: key length", ms_iDefaultDOP);
  }

  int getInitialKVAS()
  {
    return (ms_iInitialKVAS); 
  }

  int getGrowthKVAS()
  {
    return (ms_iGrowthKVAS); 
  }
  
  long getVertexCacheSize()
  {
    return (ms_lVertexCacheSize); 
  }

  long getEdgeCacheSize()
  {
    return (ms_lEdgeCacheSize); 
  }

  String getTmpWorkDir()
  {
    return (ms_szDefaultTmpWorkDir); 
  }

  int getNumSplitsPerRegion()
  {
    return (ms_iDefaultNumSplitsPerRegion); 
  }
  
  int getInitialNumRegions()
  {
    return (ms_iDefaultNumRegions); 
  }

  int getScanCachingSize()
  {
    return (ms_iDefaultScanCachingSize); 
  }
  
  int getSndIndexNumBuckets()
  {
    return (ms_iDefaultSndIndexNumBuckets); 
  }
  
  int getAbsThreshold()
  {
    return (ms_iDefaultAbsThreshold); 
  }
  
  long getTableRemovalThreshold()
  {
    return (ms_iDefaultTableRemovalThreshold); 
  }
  
  double getRelThreshold()
  {
    return (ms_dDefaultRelThreshold);
  }
  
  int getCachePtnNum()
  {
    return (ms_iCachePtnNum);
  }

  public boolean force11g()
  {
    return (bForce11g);
  }
  
  public boolean orderBySDE()
  {
    return (bOrderBySDE);
  }
  
  public boolean isSqlMonitor()
  {
    return (bSqlMonitor);
  }
  
  /**
   * A null, empty or whitespace-only property gives the built-in prefix; any other value is
   * returned untrimmed, so " x " keeps its spaces.
   */
  public String getTomcatDatasourcePrefix()
  {
    String s = System.getProperty("oracle.pg.tomcatDatasourcePrefix");
    if ((s == null) || (s.trim().length() == 0))  return ("java:comp/env/");
    return (s);
  }
  
  /**
   * Same blank-check rule as the datasource prefix, with a different built-in class name.
   */
  String getTomcatEnvDetectionClassName()
  {
    String s = System.getProperty("oracle.pg.tomcatEnvDetectionClassName");
    if ((s == null) || (s.trim().length() == 0))  return ("org.apache.catalina.ContainerServlet");
    return (s);
  }
  
  public String getJBossDatasourcePrefix()
  {
    String s = System.getProperty("oracle.pg.jbossDatasourcePrefix");
    if ((s == null) || (s.trim().length() == 0))  return ("java:jboss/datasources/");
    return (s);
  }
  
  String getJBossEnvDetectionClassName()
  {
    String s = System.getProperty("oracle.pg.jbossEnvDetectionClassName");
    if ((s == null) || (s.trim().length() == 0))  return ("org.jboss.as.naming.NamingContext");
    return (s);
  }
  
  /**
   * Unlike the flags parsed at load time, this comparison is case-sensitive and read on each call,
   * so "TRUE" gives false.
   */
  public boolean getUseWildcards() 
  {
    if ("true".equals(System.getProperty("oracle.pg.useWildCards")))
      return true;
    else
      return false;
  }
  
  /**
   * Case-sensitive check read on each call; any value other than exactly "true" gives false.
   */
  public boolean clearUsingRemoveAll() 
  {
    if ("true".equals(System.getProperty("oracle.pg.clearUsingRemoveAll")))
      return true;
    else
      return false;
  }
  
  public OraclePropertyGraph.SecondaryIndexSchema getSecondaryIndexSchema()
  {
    return (ms_defaultSndIndexSchema);
  }
  
  int getKeyHashLength()
  {
    return (ms_iDefaultKeyHashLength);
  }
  
  int getValueHashLength()
  {
    return (ms_iDefaultValueHashLength); 
  }
  
  int getDOP()
  {
    return (ms_iDefaultDOP); 
  }
}
