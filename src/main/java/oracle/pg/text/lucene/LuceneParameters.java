/*
 * Resolves the Lucene settings of an index from the parameter map held by the base class. Each
 * getter looks up one key and falls back to a default when the key is absent or maps to null. Most
 * getters cache their result in a field on the first call, so later changes to the map are not
 * seen. useDatatypes is the exception and re-reads its key on every call. getAnalyzer depends on
 * getVersion, and getLocationsAsString builds on getLocation.
 */
package oracle.pg.text.lucene;

import com.tinkerpop.blueprints.Parameter;

import java.io.File;

import oracle.pg.common.OraclePropertyGraphBase;
import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.IndexParametersBase;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.util.Version;

public class LuceneParameters  extends IndexParametersBase
{
  private static SimpleLog 
                        ms_log           = SimpleLog.getLog(LuceneParameters.class);
  private static boolean
                        ms_bDebug        = ms_log.isDebugEnabled();
  static boolean        
                        ms_bShowProgress = ParametersBase.getInstance().showProgress();
  
  /**
   * Null means not yet resolved; getVersion fills it once and then returns it unchanged.
   */
  protected Version             m_version  = null;                          
  private Analyzer              m_analyzer = null;                          
  private OracleDirectory.DirectoryType  
                                m_directoryType = null;                          
  private String[]              m_location = null;    
  /**
   * -1 marks the value as unresolved; getNumSubDirs resolves it again whenever the field is zero
   * or below.
   */
  private int                   m_iNumSubDirs = -1;
  // default use datatypes
  private boolean               m_bUseDatatypes = true;

  public LuceneParameters(Parameter[] indexParams, OraclePropertyGraphBase opg)
  {
    super(indexParams, opg);
  }

  /**
   * Uses the "analyzer" parameter when it is present and non-null, otherwise an OracleAnalyzer
   * built with the version from getVersion; the chosen instance is cached, so every later call
   * returns the same object.
   */
  public Analyzer getAnalyzer()
  {
    if (m_analyzer == null)
    {
      if (m_indexParams.containsKey("analyzer"))
      {
        Analyzer analyzer = (Analyzer)m_indexParams.get("analyzer");
        if (analyzer != null)
        {
          if (ms_bDebug)
            ms_log.debug("getAnalyzer: define analyzer from index parameters");

          m_analyzer = analyzer;
          return m_analyzer;
        }
      }
      if (ms_bDebug)
        ms_log.debug("getAnalyzer: define analyzer from default configuration");
      
      m_analyzer = new OracleAnalyzer(getVersion());
    }
    return m_analyzer;
  }
  
  /**
   * Precedence is a non-null "directory-type" parameter, then FS_DIRECTORY; the result is cached
   * after the first call.
   */
  public OracleDirectory.DirectoryType getDirectoryType()
  {
    if (m_directoryType == null)
    {
      ms_log.debug("getDirectoryType: initialize directory type");
        
      // try to get from parameters
      if (m_indexParams.containsKey("directory-type"))
      {
        m_directoryType = (OracleDirectory.DirectoryType)m_indexParams.get("directory-type");
        if (m_directoryType != null)
        {
          ms_log.debug("getDirectoryType: directory type from index parameters");
          if (ms_bShowProgress)
            ms_log.debug("getDirectoryType: directory type set to " + m_directoryType);

          return m_directoryType;
        }
      }
      ms_log.debug("getDirectoryType: set default directory type");
      
      m_directoryType = OracleDirectory.DirectoryType.FS_DIRECTORY;
    }
    return m_directoryType;
    
  }

  // number of subdirectories, capped at 128, default 1
  public int getNumSubDirs()
  {
    if (m_iNumSubDirs <= 0)
    {
      ms_log.debug("getNumSubDirs: initialize NumSubDirs ");
      
      if (m_indexParams.containsKey("num-subdirectories"))
      {
        Integer numSubDirs = (Integer)m_indexParams.get("num-subdirectories");
        // A parameter of 5 is kept as 5, one at or above MAX_NUM_SUBDIRS is clamped to
        // MAX_NUM_SUBDIRS, and zero, a negative value, null or a missing key fall through to the
        // default of 1.
        if (numSubDirs != null && numSubDirs > 0 && numSubDirs < LuceneIndexParameters.MAX_NUM_SUBDIRS)
        {
          if (ms_bDebug)
            ms_log.debug("getNumSubDirs: initialize NumSubDirs with index ",
                "parameters ");
          m_iNumSubDirs = numSubDirs;
          if (ms_bShowProgress)
            ms_log.debug("getNumSubDirs: initialize NumSubDirs with " 
                + numSubDirs);

          return m_iNumSubDirs;
        }
        else if (numSubDirs != null && numSubDirs >= LuceneIndexParameters.MAX_NUM_SUBDIRS)
        {
          m_iNumSubDirs = LuceneIndexParameters.MAX_NUM_SUBDIRS;
          return m_iNumSubDirs;
        }
      }
      ms_log.debug("getNumSubDirs: initialize NumSubDirs with default value");
      m_iNumSubDirs = 1;
    }
    
    return m_iNumSubDirs;
  }
  
  /**
   * Caches either the parameter array or a one-element default holding the absolute path of
   * ./lucene-index resolved against the working directory. Both paths return a fresh copy, so
   * callers can change the returned array without altering the cached one.
   */
  public String[] getLocation()
  {
    if (m_location == null)
    {
      ms_log.debug("getLocation: initialize location");
      if (m_indexParams.containsKey("directory-location"))
      {
        m_location = (String[])m_indexParams.get("directory-location");
        if (m_location != null)
        {
          ms_log.debug("getLocation: set location from index parameters");
          
          String[] locations = new String[m_location.length];
          
          for (int i=0; i<m_location.length; i++)
          {
            if (ms_bShowProgress)
            {
              ms_log.debug("getLocation: location set to " + m_location[i]);
            }
            locations[i] = m_location[i];
          }
          return locations;
        }
      }
      ms_log.debug("getLocation: set default location");
      m_location = new String[1];
      
      String szLocation = new File("./lucene-index").getAbsolutePath();
      m_location[0] = szLocation;
    }
    
    String[] locations = new String[m_location.length];
    
    for (int i=0; i<m_location.length; i++)
    {
      if (ms_bShowProgress)
      {
        ms_log.debug("getLocation: location set to " + m_location[i]);
      }
      locations[i] = m_location[i];
    }
    
    return locations;
  }

  /**
   * Appends each non-null location followed by a backtick, so {"/a", null, "/b"} yields "/a`/b`"
   * with a trailing separator; if nothing was appended, the working directory's absolute path is
   * returned instead.
   */
  public String getLocationsAsString()
  {
    String[] locations = getLocation();
    
    StringBuffer sbLocation = new StringBuffer();
    for (int i=0; i<locations.length; i++) {
      if (locations[i] != null) {
        sbLocation.append(locations[i]);
        sbLocation.append("`");
      }
    }
    
    String szLocation = sbLocation.toString();
    if (szLocation.length() > 0)
      szLocation = sbLocation.toString();
    else
      szLocation = new File("").getAbsolutePath();
    
    return szLocation;
  }

  
  /**
   * Falls back to LUCENE_45 both when the key is absent and when it maps to null, and caches the
   * result either way.
   */
  public Version getVersion()
  {
    if (m_version == null)
    {
      if (m_indexParams.containsKey("lucene-version"))
      {
        m_version = (Version)m_indexParams.get("lucene-version");
      }
      if (m_version == null)
        m_version = Version.LUCENE_45;
    }
      
    return m_version;
  }
  
  /**
   * Not cached: every call re-reads "values-as-strings" when present and stores it in the field,
   * so the last value read stays in effect; without the key the field keeps its initial true. The
   * mapped value is cast to Boolean.
   */
  public boolean useDatatypes()
  {
    if (m_indexParams.containsKey("values-as-strings"))
    {
      m_bUseDatatypes = (Boolean)m_indexParams.get("values-as-strings");
    }
    return m_bUseDatatypes;
 }

}
