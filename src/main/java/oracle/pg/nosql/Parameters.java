/*
 * Reads tuning settings from JVM system properties once, when the class is initialized, and parses
 * each into a typed static field. A setting falls back to a fixed default when its property is
 * absent, unparsable or out of range. The String fields capture the raw property text first, and
 * the static block that follows converts them, so those raw fields must be declared above it.
 * Callers reach the values through the shared instance from getInstance, whose getters mostly
 * return the static fields. A few getters instead read their property on every call, so only those
 * see later changes to system properties.
 */
package oracle.pg.nosql;

import oracle.pg.common.SimpleLog;

public class Parameters
{
  static SimpleLog ms_log = SimpleLog.getLog(Parameters.class);
  
  /** initial KV array size, default is 1 */
  static String ms_szInitialKVArraySize = System.getProperty("oracle.pg.initialKVAS");
  static int    ms_iInitialKVAS;       

  /** growth of KV array size, default is 2 */
  static String ms_szGrowthKVArraySize = System.getProperty("oracle.pg.growthKVAS");
  static int    ms_iGrowthKVAS;

  /** vertex cache size. default is 4000 */
  static String ms_szVertexCacheSize = System.getProperty("oracle.pg.vertexCacheSize");
  static long   ms_lVertexCacheSize;

  /** edge cache size. default is 4000 */
  static String ms_szEdgeCacheSize = System.getProperty("oracle.pg.edgeCacheSize");
  static long   ms_lEdgeCacheSize;

  /** DOP of dataloader. Default is 32 */
  static String ms_szDataLoaderDop = System.getProperty("oracle.pg.dataloaderdop");
  static int    ms_iDataLoaderDop; 

  /** DOP of ClearTable. Default is 8 */
  static String ms_szClearTableDop = System.getProperty("oracle.pg.cleartabledop");
  static int    ms_iClearTableDop;

  /** threads per worker in ClearTable. Default is 1 */
  static String ms_szClearTableThreadsPerWorker = System.getProperty("oracle.pg.cleartablethreadsperworker");
  static int    ms_iClearTableThreadsPerWorker;

  /** Size of PK buffer of ClearTable. Default is 10000 */
  static String ms_szClearTablePKBufferSize = System.getProperty("oracle.pg.cleartablepkbuffersize");
  static int    ms_iClearTablePKBufferSize;   
  
  /** max concurrent requests for table iterator or index key iterator. Default is 
   *  one request
   */
  static String ms_szTabIterOptMaxConReq = System.getProperty("oracle.pg.tabIterOptMaxConReq");
  static int    ms_iTabIterOptMaxConReq;   
  
  /** max batch response size for table iterator or index key iterator. Default is 
   *  500
   */
  static String ms_szTabIterOptBatResSize = System.getProperty("oracle.pg.tabIterOptBatResSize");
  static int    ms_iTabIterOptBatResSize;  
  
  /** Repeat times if there is timeout error, default is 3 */
  static String ms_szRepeatTimesIfTimeOut = System.getProperty("oracle.pg.repeatTimesIfTimeOut");
  static int    ms_iRepeatTimesIfTimeOut; 

  /** Temporary working directory. Default is /tmp */
  static String ms_szTmpWorkDir = System.getProperty("oracle.pg.tmpWorkDir");
  /**
   * Holds the effective directory, not only the default: the block below copies the property into
   * it whenever the property is set.
   */
  static String ms_szDefaultTmpWorkDir;

  /** Absolute Threshold for double/float comparing. Default is 100 */
  static String ms_iAbsThreshold = System.getProperty("oracle.pg.absThreshold");
  static int    ms_iDefaultAbsThreshold;

  /** Relative Threshold for double/float comparing. Default is 0.05 */
  static String ms_dRelThreshold = System.getProperty("oracle.pg.relThreshold");
  static double ms_dDefaultRelThreshold;

  /** Number of partitions for Cached Graph. Default is 1 */
  static String ms_szCachePtnNum = System.getProperty("oracle.pg.cachePtnNum");
  static int    ms_iCachePtnNum;

  /** switch to show progress of data loader */
  static boolean bShowProgress = "true".equalsIgnoreCase(System.getProperty("oracle.pg.showProgress"));

  /** force 11g model */
  static boolean bForce11g = "true".equalsIgnoreCase(System.getProperty("oracle.pg.force11g"));

  /** turn off ordering by SDE if necessary */
  static boolean bOrderBySDE = !"false".equalsIgnoreCase(System.getProperty("oracle.pg.orderBySDE"));

  /** control whether to use SQL monitor */
  static boolean bSqlMonitor = "true".equalsIgnoreCase(System.getProperty("oracle.pg.sqlMonitor"));

  /** Max retry number for operations on NoSQL Tables or Index. Default is 5 times */
  static String ms_szTableExecMaxRetry = System.getProperty("oracle.pg.nosql.tableExecMaxRetry");
  static int    ms_iTableExecMaxRetry;
  
  /** Retry interval for operations on NoSQL Tables or Index. Default is 1000 ms */
  static String ms_szTableExecRetryInterval = System.getProperty("oracle.pg.nosql.tableExecRetryInterval");
  static int    ms_iTableExecRetryInterval;

  /** Checking Interval for table/index creation. Default is 1000 ms */
  static String ms_szWaitTillAllTablesCreatedInterval = System.getProperty("oracle.pg.nosql.waitTillAllTablesCreatedInterval");
  static int    ms_iwaitTillAllTablesCreatedInterval;
  
  /** MaxWaitTime for table/index creation. Default is 60000 ms */
  static String ms_szMaxWaitTimeForTablesCreation = System.getProperty("oracle.pg.nosql.maxWaitTimeForTablesCreation");
  static int    ms_imaxWaitTimeForTablesCreation;
  
  /** Retry when clearing repository. Default is false */
  static boolean bRetryClearRepository = "true".equalsIgnoreCase(System.getProperty("oracle.pg.nosql.retryClearReporitory"));
  
  /** Max retry when clearing repository. Default is 3 */
  static String ms_szClearRepositoryMaxRetry = System.getProperty("oracle.pg.nosql.clearRepositoryMaxRetry");
  static int ms_iClearRepositoryMaxRetry;
  
  /**
   * Runs once at class initialization, after the property-reading initializers above and before
   * ms_parameters and the flags declared further down. Each setting follows the same pattern. A
   * missing property hands null to parseInt or parseLong, which throws NumberFormatException, and
   * the catch turns that into the default. A parsed value that is zero or negative is also
   * replaced, so the settings down to the cache partition count end up positive.
   */
  static
  {
    try
    {
      // For example "-4" parses to -4, fails the positivity check and becomes 1; "abc" throws and
      // also becomes 1.
      ms_iInitialKVAS = Integer.parseInt(ms_szInitialKVArraySize);
      if (ms_iInitialKVAS <= 0)
      {
        ms_iInitialKVAS = 1;
      }
    }
    catch (Throwable th)
    {
      ms_iInitialKVAS = 1;
    }

    try
    {
      // "0" is rejected here as well, giving 2.
      ms_iGrowthKVAS = Integer.parseInt(ms_szGrowthKVArraySize);
      if (ms_iGrowthKVAS <= 0)
      {
        ms_iGrowthKVAS = 2;
      }
    }
    catch (Throwable th)
    {
      ms_iGrowthKVAS = 2;
    }

    try
    {
      // Parsed as a long, so a value above Integer.MAX_VALUE, such as "3000000000", is accepted
      // here, unlike the int settings.
      ms_lVertexCacheSize = Long.parseLong(ms_szVertexCacheSize);
      if (ms_lVertexCacheSize <= 0)
      {
        ms_lVertexCacheSize = 4000;
      }
    }
    catch (Throwable th)
    {
      ms_lVertexCacheSize = 4000;
    }

    try
    {
      ms_lEdgeCacheSize = Long.parseLong(ms_szEdgeCacheSize);
      if (ms_lEdgeCacheSize <= 0)
      {
        ms_lEdgeCacheSize = 4000;
      }
    }
    catch (Throwable th)
    {
      ms_lEdgeCacheSize = 4000;
    }

    try
    {
      // "0" or "-3" both fall back to 32.
      ms_iDataLoaderDop = Integer.parseInt(ms_szDataLoaderDop);
      if (ms_iDataLoaderDop <= 0)
      {
        ms_iDataLoaderDop = 32;
      }
    }
    catch (Throwable th)
    {
      ms_iDataLoaderDop = 32;
    }

    try
    {
      ms_iClearTableDop = Integer.parseInt(ms_szClearTableDop);
      if (ms_iClearTableDop <= 0)
      {
        ms_iClearTableDop = 8;
      }
    }
    catch (Throwable th)
    {
      ms_iClearTableDop = 8;
    }

    try
    {
      ms_iClearTableThreadsPerWorker = Integer.parseInt(ms_szClearTableThreadsPerWorker);
      if (ms_iClearTableThreadsPerWorker <= 0)
      {
        ms_iClearTableThreadsPerWorker = 1;
      }
    }
    catch (Throwable th)
    {
      ms_iClearTableThreadsPerWorker = 1;
    }

    try
    {
      ms_iClearTablePKBufferSize = Integer.parseInt(ms_szClearTablePKBufferSize);
      if (ms_iClearTablePKBufferSize <= 0)
      {
        ms_iClearTablePKBufferSize = 10000;
      }
    }
    catch (Throwable th)
    {
      ms_iClearTablePKBufferSize = 10000;
    }
    
    try
    {
      // An empty string also fails parseInt and yields the default 1.
      ms_iTabIterOptMaxConReq = Integer.parseInt(ms_szTabIterOptMaxConReq);
      if (ms_iTabIterOptMaxConReq <= 0)
      {
        ms_iTabIterOptMaxConReq = 1;
      }
    }
    catch (Throwable th)
    {
      ms_iTabIterOptMaxConReq = 1;
    }  
    
    try
    {
      ms_iTabIterOptBatResSize = Integer.parseInt(ms_szTabIterOptBatResSize);
      if (ms_iTabIterOptBatResSize <= 0)
      {
        ms_iTabIterOptBatResSize = 500;
      }
    }
    catch (Throwable th)
    {
      ms_iTabIterOptBatResSize = 500;
    }     
    
    try
    {
      ms_iRepeatTimesIfTimeOut = Integer.parseInt(ms_szRepeatTimesIfTimeOut);
      if (ms_iRepeatTimesIfTimeOut <= 0)
      {
        ms_iRepeatTimesIfTimeOut = 3;
      }
    }
    catch (Throwable th)
    {
      ms_iRepeatTimesIfTimeOut = 3;
    }
    
    try
    {
      // Only an absent property falls back to /tmp; any value that is set is used as given, with
      // no check on the directory.
      ms_szDefaultTmpWorkDir = ms_szTmpWorkDir;
      if(ms_szDefaultTmpWorkDir == null)
      {
        ms_szDefaultTmpWorkDir = "/tmp";
      }
    }
    catch (Throwable th)
    {
      ms_szDefaultTmpWorkDir = "/tmp";
    }

    try
    {
      // ms_iAbsThreshold holds the raw property text, and the parsed int goes into
      // ms_iDefaultAbsThreshold. The Default-named fields therefore hold the effective value
      // whether or not the property was set.
      ms_iDefaultAbsThreshold = Integer.parseInt(ms_iAbsThreshold);
      if(ms_iDefaultAbsThreshold <= 0)
      {
        ms_iDefaultAbsThreshold = 100;
      }
    }
    catch (Throwable th)
    {
      ms_iDefaultAbsThreshold = 100;
    }

    try
    {
      // Parsed as a double, so fractional input such as "0.1" is kept, while "0" or "-0.2" falls
      // back to 0.05.
      ms_dDefaultRelThreshold = Double.parseDouble(ms_dRelThreshold);
      if(ms_dDefaultRelThreshold <= 0)
      {
        ms_dDefaultRelThreshold = 0.05;
      }
    }
    catch (Throwable th)
    {
      ms_dDefaultRelThreshold = 0.05;
    }    

    try
    {
      ms_iCachePtnNum = Integer.parseInt(ms_szCachePtnNum);
      if(ms_iCachePtnNum <= 0)
      {
        ms_iCachePtnNum = 1;
      }
      else
      {
        // make sure ms_iCachePtnNum is power of 2
        if(Integer.bitCount(ms_iCachePtnNum) != 1)
        {
          // highestOneBit rounds down to the largest power of two not above the input. For
          // example, "6" (binary 110) becomes 4 and "12" becomes 8, while "8" already has one set
          // bit and is kept unchanged.
          ms_iCachePtnNum = Integer.highestOneBit(ms_iCachePtnNum);
        }
      }
    }
    catch (Throwable th)
    {
      ms_iCachePtnNum = 1;
    }

    try
    {
      // Unlike the settings above, this and the following retry and wait settings test for < 0, so
      // an explicit "0" is kept, giving zero retries or a zero interval. Only negative numbers and
      // unparsable text fall back to the default.
      ms_iTableExecMaxRetry = Integer.parseInt(ms_szTableExecMaxRetry);
      if (ms_iTableExecMaxRetry < 0)
      {
        ms_iTableExecMaxRetry = 5;
      }
    }
    catch (Throwable th)
    {
      ms_iTableExecMaxRetry = 5;
    }

    try
    {
      ms_iTableExecRetryInterval = Integer.parseInt(ms_szTableExecRetryInterval);
      if (ms_iTableExecRetryInterval < 0)
      {
        ms_iTableExecRetryInterval = 1000;
      }
    }
    catch (Throwable th)
    {
      ms_iTableExecRetryInterval = 1000;
    }

    try
    {
      // As with the retry interval, "0" is kept here and "-1" becomes 1000.
      ms_iwaitTillAllTablesCreatedInterval = Integer.parseInt(ms_szWaitTillAllTablesCreatedInterval);
      if (ms_iwaitTillAllTablesCreatedInterval < 0)
      {
        ms_iwaitTillAllTablesCreatedInterval = 1000;
      }
    }
    catch (Throwable th)
    {
      ms_iwaitTillAllTablesCreatedInterval = 1000;
    }

    try
    {
      ms_imaxWaitTimeForTablesCreation = Integer.parseInt(ms_szMaxWaitTimeForTablesCreation);
      if (ms_imaxWaitTimeForTablesCreation < 0)
      {
        ms_imaxWaitTimeForTablesCreation = 60000;
      }
    }
    catch (Throwable th)
    {
      ms_imaxWaitTimeForTablesCreation = 60000;
    }

    try
    {
      // Parsed independently of bRetryClearRepository; the flag and this count are exposed through
      // separate getters.
      ms_iClearRepositoryMaxRetry = Integer.parseInt(ms_szClearRepositoryMaxRetry);
      if (ms_iClearRepositoryMaxRetry < 0)
      {
        ms_iClearRepositoryMaxRetry = 3;
      }
    }
    catch (Throwable th)
    {
      ms_iClearRepositoryMaxRetry = 3;
    }

  }

  /**
   * This and the other getters that return a static field hand back the value fixed at class
   * initialization, so setting the property later has no effect on them.
   */
  int getInitialKVAS()
  {
    return ms_iInitialKVAS;
  }

  int getGrowthKVAS()
  {
    return ms_iGrowthKVAS;
  }

  long getVertexCacheSize()
  {
    return ms_lVertexCacheSize;
  }

  long getEdgeCacheSize()
  {
    return ms_lEdgeCacheSize;
  }

  public int getDataLoaderDop()
  {
    return ms_iDataLoaderDop;
  }

  int getClearTableDop()
  {
    return ms_iClearTableDop;
  }

  int getClearTableThreadsPerWorker()
  {
    return ms_iClearTableThreadsPerWorker;
  }

  int getClearTablePKBufferSize()
  {
    return ms_iClearTablePKBufferSize;
  }

  int getTabIterOptMaxConReq()
  {
    return ms_iTabIterOptMaxConReq;
  }
  
  int getTabIterOptBatResSize()
  {
    return ms_iTabIterOptBatResSize;
  }  
  
  int getRepeatTimesIfTimeOut()
  {
    return ms_iRepeatTimesIfTimeOut;
  }
  
  String getTmpWorkDir()
  {
    return ms_szDefaultTmpWorkDir;
  }

  int getAbsThreshold()
  {
    return ms_iDefaultAbsThreshold;
  }

  double getRelThreshold()
  {
    return ms_dDefaultRelThreshold;
  }

  int getCachePtnNum()
  {
    return ms_iCachePtnNum;
  }

  public boolean showProgress()
  {
    return bShowProgress;
  }
  
  public boolean force11g()
  {
    return bForce11g;
  }  
  
  /**
   * True unless the property is "false" in any letter case, so an absent property turns this on,
   * the reverse of flags like bShowProgress.
   */
  boolean orderBySDE()
  {
    return bOrderBySDE;
  }  

  boolean isSqlMonitor()
  {
    return bSqlMonitor;
  }
  
  /**
   * Reads the property on each call instead of caching it. A null, empty or whitespace-only value
   * returns the default prefix, while any other value is returned untrimmed, because trim is used
   * only for the check.
   */
  String getTomcatDatasourcePrefix()
  {
    String szTomcatDSPrefix = System.getProperty("oracle.pg.tomcatDatasourcePrefix");
    if(szTomcatDSPrefix == null || szTomcatDSPrefix.trim().length() == 0)
    {
      szTomcatDSPrefix = "java:comp/env/";
    }
    return szTomcatDSPrefix;
  }
  
  /**
   * Same per-call lookup and blank check as getTomcatDatasourcePrefix.
   */
  String getTomcatEnvDetectionClassName()
  {
    String szTomcatCatalinaClass = System.getProperty("oracle.pg.tomcatEnvDetectionClassName");
    if(szTomcatCatalinaClass == null || szTomcatCatalinaClass.trim().length() == 0)
    {
      szTomcatCatalinaClass = "org.apache.catalina.ContainerServlet";
    }
    return szTomcatCatalinaClass;
  }
  
  /**
   * Same per-call lookup and blank check as getTomcatDatasourcePrefix.
   */
  String getJBossDatasourcePrefix()
  {
    String szJBossDSPrefix = System.getProperty("oracle.pg.jbossDatasourcePrefix");
    if(szJBossDSPrefix == null || szJBossDSPrefix.trim().length() == 0)
    {
      szJBossDSPrefix = "java:jboss/datasources/";
    }
    return szJBossDSPrefix;
  }  
  
  /**
   * Same per-call lookup and blank check as getTomcatDatasourcePrefix.
   */
  String getJBossEnvDetectionClassName()
  {
    String szJBossEnvDetectionClass = System.getProperty("oracle.pg.jbossEnvDetectionClassName");
    if(szJBossEnvDetectionClass == null || szJBossEnvDetectionClass.trim().length() == 0)
    {
      szJBossEnvDetectionClass = "org.jboss.as.naming.NamingContext";
    }
    return szJBossEnvDetectionClass;
  } 
  
  /**
   * Compares with equals, not equalsIgnoreCase as the static flags do, so only the exact lowercase
   * "true" enables it and "TRUE" returns false.
   */
  boolean getUseWildcards()
  {
    if("true".equals(System.getProperty("oracle.pg.useWildCards")))
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Returns a constant false, whatever the system properties hold.
   */
  boolean getUseSndIdxOnPrimaryKey()
  {
    return false;
  }

  int getTableExecMaxRetry()
  {
    return ms_iTableExecMaxRetry;
  }

  int getTableExecRetryIntervalInMs()
  {
    return ms_iTableExecRetryInterval;
  }
  
  int getWaitTillAllTablesCreatedIntervalInMs()
  {
    return ms_iwaitTillAllTablesCreatedInterval;
  }
  
  int getMaxWaitTimeForTablesCreationInMs()
  {
    return ms_imaxWaitTimeForTablesCreation;
  }
  
  boolean getClearRepositoryRetry()
  {
    return bRetryClearRepository;
  }

  int getClearRepositoryRetryMaxTimes()
  {
    return ms_iClearRepositoryMaxRetry;
  }

  /**
   * Declared after the static block, so the shared instance is created only once all settings
   * above are parsed. Its getters read static state, so any instance would report the same values.
   */
  private static Parameters ms_parameters = new Parameters();

  public static Parameters getInstance()
  {
    return ms_parameters;
  }

  /**
   * Initialized after ms_parameters in textual order, but it is read only through its getter, so
   * that order does not change what callers see.
   */
  static boolean bSuperVerboseDebug = "true".equalsIgnoreCase(System.getProperty("oracle.pg.superVerbose"));

  public boolean isSuperVerboseOn()
  {
    return bSuperVerboseDebug;
  }

  /**
   * Defaults to true; only "false" in any letter case turns it off.
   */
  static boolean bOptimizedSplits = !"false".equalsIgnoreCase(System.getProperty("oracle.pg.nosql.optimizedSplits"));

  public boolean useOptimizedSplits() 
  {
    return bOptimizedSplits;
  }
  
}
