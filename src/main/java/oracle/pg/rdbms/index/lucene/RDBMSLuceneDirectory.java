package oracle.pg.rdbms.index.lucene;

import oracle.pg.common.SimpleLog;
import oracle.pg.rdbms.OraclePool;
import oracle.pg.rdbms.Parameters;
import oracle.pg.text.OracleIndexException;
import oracle.pg.text.lucene.OracleDirectory;

import org.apache.lucene.store.Directory;

/**
 * This class represents the Lucene directory. It is composed by 
 * numSubDirs Oracle Lucene directories. 
 */
public class RDBMSLuceneDirectory extends OracleDirectory {

  // oraclepool names/objects for "jdbc" type. 
  private OraclePool[] m_pool; 

  private static SimpleLog ms_log = SimpleLog.getLog (RDBMSLuceneDirectory.class); 
  private static boolean ms_bDebug = ms_log.isDebugEnabled ();
  
  static boolean ms_bShowProgress = Parameters.getInstance ().showProgress (); 
  
  /**
   * Internal constructor to define the properties of the oracle directory composed by 
   * one or more Lucene directories. 
   * @param directoryName directory name
   * @param directoryType  Lucene directory type. Possible values {@link DirectoryType}
   * @param location location where the store the directories. For type different from {@link FS_DIRECTORY}
   *        it must be null.
   * @param numSubDirs number oo subdirectories. For type different from {@link FS_DIRECTORY}
   *        it must be 1. 
   * @throws OracleIndexException
   */
  private RDBMSLuceneDirectory (String directoryName, DirectoryType directoryType, String[] location, int numSubDirs, OraclePool[] pool) throws OracleIndexException {
    // The superclass records name, type, locations and numSubDirs; m_numSubDirs is read below, so
    // this call must come first.
    super (directoryName, directoryType, location, numSubDirs); 
    m_pool = pool; 
    
    // init directory array 
    m_directories = new Directory[m_numSubDirs]; 
  }
  
  /**
   * Returns an FSDirectory for FS_DIRECTORY, throws for ORACLE_JDBC_DIRECTORY, and returns null
   * for any other type, so callers must handle null.
   */
  private Directory createSubDirectory (int index) throws OracleIndexException {
    if (DirectoryType.FS_DIRECTORY.equals (m_directoryType)) {
      
      if (ms_bDebug) ms_log.debug ("createSubDirectory: create directory " + index, 
                                   " as FSDirectory"); 
      
      return super.createFSDirectory (getDirectoryName (index)); 
    }
    else if (DirectoryType.ORACLE_JDBC_DIRECTORY.equals (m_directoryType)) {
      if (ms_bDebug) ms_log.debug ("createSubDirectory: create directory " + index, 
                                   " as OracleJdbcDirectory");
      
      // The JDBC type can still be constructed through getJdbcRDBMSDirectory, but creating any of
      // its subdirectories fails here.
      throw new OracleIndexException ("No longer supported"); 
    }
    
    return null; 
  }
  
  /**
   * get directory name for directory at index 
   * @param index directory index
   * @return oracle directory name
   */
  private String getDirectoryName (int index) {
    // The index is appended directly with no separator, so name "idx" and index 3 give "idx3".
    String directoryName = m_directoryName; 
    
    directoryName += index; 
    // Locations are used round-robin: with two locations, subdirectory 3 goes under location 1; a
    // null entry leaves the name relative.
    if (m_directoryType.equals (OracleDirectory.DirectoryType.FS_DIRECTORY)) {
      // get location for directory
      String location = m_szArLocations[index%m_szArLocations.length]; 
    
      // directory name is composed by location and directory name
      if (location!=null) directoryName = location+"/"+directoryName; 
    }
    
    // Progress output goes to stderr rather than the log so it shows regardless of log level.
    if (ms_bShowProgress) System.err.println ("getDirectoryName: directory name is "+directoryName); 
    return directoryName; 
  }
  
  /**
   * Get an Oracle JDBC directory 
   * @param directoryName directory name
   * @param pool connection pool to use
   * @return JDBC directory object
   * @throws OracleIndexException
   */
  public static RDBMSLuceneDirectory getJdbcRDBMSDirectory (String directoryName, OraclePool[] pool) throws OracleIndexException  
  {
    return getJdbcRDBMSDirectory (directoryName, pool, 1);  
  }
  
  /**
   * Get an Oracle JDBC directory
   * @param directoryName directory name
   * @param pool connection pool to use
   * @param numSubDirs number of subdirectories
   * @return JDBC directory object
   * @throws OracleIndexException
   */
  public static RDBMSLuceneDirectory getJdbcRDBMSDirectory (String directoryName, OraclePool[] pool, int numSubDirs) throws OracleIndexException  
  {
    // Location is null because only FS directories use locations.
    return new RDBMSLuceneDirectory (directoryName, DirectoryType.ORACLE_JDBC_DIRECTORY, null, numSubDirs, pool);   
  }
  
}
