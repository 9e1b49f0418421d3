/*
 * Collects process-wide settings from JVM system properties. Most are read once by static
 * initializers when the class loads and kept in static fields. A missing, empty or unparsable
 * value falls back to a default, and numeric values are clamped. The shared instance from
 * getInstance serves the instance getters, while the charset, whitelist and temp-directory getters
 * are static. Every value except the wildcard flag is captured at class load, so setting a
 * property later changes nothing.
 */
package oracle.pg.common;

public class ParametersBase {
	
	   static SimpleLog ms_log = SimpleLog.getLog(ParametersBase.class);

	   /**
	    * Shared instance returned by getInstance. It carries no state of its own, because every
	    * getter reads static fields.
	    */
	   protected static ParametersBase ms_parameters = new ParametersBase();

	   public static ParametersBase getInstance() {
		   return ms_parameters;
	   }
	
	   /**
	    * Each flag below is set only by the static block after it, and only when its property
	    * equals "true" ignoring case. Any other value, or no property, leaves the flag false.
	    */
	   static boolean bSuperVerboseDebug = false;
       static {
    	  String szDebugOn = System.getProperty("oracle.pg.superVerbose");
    	  if (( szDebugOn != null ) &&
    		  "true".equalsIgnoreCase(szDebugOn) ) {
    		  bSuperVerboseDebug = true;
    	  }
       }
       public boolean isSuperVerboseOn() {
    	   return bSuperVerboseDebug;
       }
		
	   static boolean bUseTinkerpop2 = false;
       static {
    	  String szUseTinkerpop2 = System.getProperty("oracle.pg.useTinkerpop2");
    	  if (( szUseTinkerpop2 != null ) &&
    		  "true".equalsIgnoreCase(szUseTinkerpop2) ) {
    		  bUseTinkerpop2 = true;
    	  }
       }
       public boolean useTinkerpop2() {
    	   return bUseTinkerpop2;
       }
       
       /**
        * This flag must be set before the DOP block further down logs with it. Static initializers
        * run in textual order, so this block has already run by then.
        */
       static boolean bShowProgress = false;
       static {
     	  String szShowProgress = System.getProperty("oracle.pg.showProgress");
    	  if (( szShowProgress != null ) &&
    		  "true".equalsIgnoreCase(szShowProgress) ) {
    		  bShowProgress = true;
    	  }
       }
       public boolean showProgress() {
    	   return bShowProgress;
       }
       
	   /**
	    * Unlike the cached flags, this reads the property on every call and compares
	    * case-sensitively, so "TRUE" yields false here.
	    */
	   public boolean getUseWildcards() {
		    // default false
			if ("true".equals(System.getProperty("oracle.pg.useWildCards"))) {
			     return true;
		    }
		    else {
		    	return false;
		    }
	   }
  			
       static boolean bSyncCache = false;
       static {
    	  String szSyncCache = System.getProperty("oracle.pg.syncCache");
    	  if (( szSyncCache != null ) &&
    		  "true".equalsIgnoreCase(szSyncCache) ) {
    		  bSyncCache = true;
    	  }
       }
       public boolean syncCache() {
    	   return bSyncCache;
       }	  

	   /**
	    * Default charset, UTF8 unless overridden
	    */
       static String ms_szCS = System.getProperty("oracle.pg.charset");
		/**
		 * A null or empty property gives "UTF8". Any other value is returned as given, without
		 * checking that it names a real charset.
		 */
		static public String getCharset() {
			if ((ms_szCS == null) || (ms_szCS.length() == 0)) {
				return "UTF8";
			} else {	
				return ms_szCS;
			}
		}
		
		/**
		 * ObjectInputStream whitelist (for deserialization)
		 */
		static String ms_szObjectInputStreamWhiteList = System.getProperty("oracle.pg.objectInputStreamWhiteList");
		/**
		 * A missing or empty property gives the built-in semicolon-separated list of class
		 * patterns. A set property replaces that list entirely rather than extending it.
		 */
		static public String getObjectInputStreamWhiteList() {
			if ((ms_szObjectInputStreamWhiteList == null) || (ms_szObjectInputStreamWhiteList.length() == 0)) {
				return "java.*;"+ 
					   "[Ljava.*;"+
					   "javax.*;"+
					   "[Ljavax.*;"+
					   "org.codehaus.jettison.json.JSONObject;"+
					   "oracle.pgql.*;"+
					   "oracle.pgql.lang.spatial.*;";
			} else {	
				return ms_szObjectInputStreamWhiteList;
			}
		}

		/** 
		 * Temporary IO directory, /tmp unless java.io.tmpdir is set
		 */
        static String ms_szTempIoDir = System.getProperty("java.io.tmpdir");

		/**
		 * Falls back to "/tmp" only when java.io.tmpdir is absent or empty.
		 */
		static public String getTemporaryIODirectory() {
			if ((ms_szTempIoDir == null) || (ms_szTempIoDir.length() == 0)) {
				return "/tmp";
			} else {	
				return ms_szTempIoDir;
			}
		}
		
		/**
		 * Get the default degree of parallelism to be used by all threaded DB queries where an explicit
		 * parameter is not accepted from the top-level interface
		 */
		static String ms_szDOP = System.getProperty("oracle.pg.dop");
		/**
		 * Starts at 16, and the catch keeps 16 when the property is missing or not a number. A
		 * parsed value outside 1..40 becomes 20. For example, "8" gives 8, "0" or "50" gives 20,
		 * and "abc" gives 16.
		 */
		static int ms_iDefaultDOP = 16;
		static {
			try {	
				ms_iDefaultDOP = Integer.parseInt(ms_szDOP);
				if (ms_iDefaultDOP <= 0 || ms_iDefaultDOP > 40)
					ms_iDefaultDOP = 20;
			} catch (Throwable e) {}
			if (bShowProgress)
				ms_log.info("getDOP: key length", ms_iDefaultDOP );
		}
		int getDOP() {
			return ms_iDefaultDOP;
		}
				
		/**
         * Default allowed characters for simple file names
         */
		static String ms_szDefaultAllowedCharactersForSimpleFileNames = null;
		static {
			// A missing or empty property selects digits, ASCII letters and the characters -_/:\.
			// as the allowed set. A set value replaces the whole set.
			try {
				// Indicates what characters are allowed when validating strings
				ms_szDefaultAllowedCharactersForSimpleFileNames = System.getProperty("oracle.pg.allowedCharactersForSimpleFileNames");
				if 
					(
							(ms_szDefaultAllowedCharactersForSimpleFileNames == null) 
							|| 
							(ms_szDefaultAllowedCharactersForSimpleFileNames.length() == 0)
					)
					ms_szDefaultAllowedCharactersForSimpleFileNames =
							"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_/:\\.";
			} catch (Throwable e) {
				// Nothing to be done here, keep using the default
			}
		}
		
	    public String getAllowedCharactersForSimpleFileNames() {
	    	return ms_szDefaultAllowedCharactersForSimpleFileNames;
	    }

		/**
         * Number of cache partitions
         */
		static String ms_szCachePtnNum = System.getProperty("oracle.pg.rdbms.cachePtnNum");
		/**
		 * Defaults to 1. A missing or unparsable property keeps 1 and a zero or negative one is
		 * reset to 1, so the count is at least 1.
		 */
		static int ms_iCachePtnNum = 1;
		static {
			try {	
				ms_iCachePtnNum = Integer.parseInt(ms_szCachePtnNum);
				if (ms_iCachePtnNum <= 0)
					ms_iCachePtnNum = 1;
			} catch (Throwable e) {}
		}
	    int getCachePtnNum() {
	    	return ms_iCachePtnNum;
	    }
	    
		/**
         * Vertex cache size
         */
		static String ms_szVertexCacheSize = System.getProperty("oracle.pg.rdbms.vertexCacheSize");
		/**
		 * Missing, unparsable, zero or negative values all give 4000. Any positive long is
		 * accepted with no upper bound.
		 */
		static long ms_lVertexCacheSize = 4000L;
		static {
			try {	
				ms_lVertexCacheSize = Long.parseLong(ms_szVertexCacheSize);
				if (ms_lVertexCacheSize <= 0)
					ms_lVertexCacheSize = 4000L;
			} catch (Throwable e) {}
		}
	    long getVertexCacheSize() {
	    	return ms_lVertexCacheSize;
	    }
	    
		/**
         * Edge cache size
         */
		static String ms_szEdgeCacheSize = System.getProperty("oracle.pg.rdbms.edgeCacheSize");
		/**
		 * Same parsing and fallback rules as the vertex cache size, with the same default of 4000.
		 */
		static long ms_lEdgeCacheSize = 4000L;
		static {
			try {	
				ms_lEdgeCacheSize = Long.parseLong(ms_szEdgeCacheSize);
				if (ms_lEdgeCacheSize <= 0)
					ms_lEdgeCacheSize = 4000L;
			} catch (Throwable e) {}
		}
	    long getEdgeCacheSize() {
	    	return ms_lEdgeCacheSize;
	    }
	   
		/**
         * Whether the graph elements cache is disabled
         */
		static boolean ms_bDisableGraphElementsCache = false;
		static {
		    // There is no null check here because "true".equalsIgnoreCase(null) returns false. A
		    // missing property therefore leaves the cache enabled.
		    ms_bDisableGraphElementsCache = "true".equalsIgnoreCase(System.getProperty("oracle.pg.disableGraphElementsCache"));
		}
		public boolean isGraphElementsCacheDisabled() {
	    	return ms_bDisableGraphElementsCache;
	    }
}
