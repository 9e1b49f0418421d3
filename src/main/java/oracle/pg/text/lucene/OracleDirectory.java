package oracle.pg.text.lucene;

import java.io.File;
import java.io.IOException;

import oracle.pg.common.ParametersBase;
import oracle.pg.common.SimpleLog;
import oracle.pg.text.OracleIndexException;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * class to encapsulate different implementations of Lucene Directory
 * that are used by the indexed Graph implementation.
 *
 */
public class OracleDirectory
{
    public enum DirectoryType {ORACLE_JDBC_DIRECTORY, FS_DIRECTORY};
    protected String[] m_szArLocations;
    protected Directory[] m_directories;
    protected int         m_numSubDirs;
    protected DirectoryType m_directoryType;
    protected String        m_directoryName;
    protected boolean       m_bClosed = false;

    private static SimpleLog ms_log = SimpleLog.getLog(OracleDirectory.class);
    private static boolean ms_bDebug = ms_log.isDebugEnabled();
    static boolean ms_bShowProgress = ParametersBase.getInstance().showProgress ();

    public OracleDirectory(String directoryName, Directory[] directories) throws IOException{
        if (ms_bDebug) ms_log.debug("constructor (directories, openMode): started ");


        // The caller's array is copied, so later changes to it do not alter this directory's
        // slots; a null array leaves m_directories null and size() returns 0.
        if (directories != null) {
            m_directories = new Directory[directories.length];
            for (int i = 0; i < directories.length; i++)
                m_directories[i] = directories[i];
        }

        m_directoryName = directoryName;

        if (ms_bDebug) ms_log.debug("constructor(directories, openMode): done");
    }

    /**
     * Generates and OracleDirectory
     * @param directoryName directory identifier
     * @param directoryType directory type (FS_DIRECTORY or ORACLE_JDBC_DIRECTORY)
     * @param locations directories where index subdirectories will be stored (if number of subdirectories is 1, a single location is specified)
     * @param numSubDirs number of index subdirectories
     */
    public OracleDirectory(String directoryName, DirectoryType directoryType, String[] locations, int numSubDirs) throws OracleIndexException
    {
        m_directoryName = directoryName;

        if (locations != null) {
            m_szArLocations = new String[locations.length];
            for (int i = 0; i < locations.length; i++)
                m_szArLocations[i] = locations[i];
        }

        m_directoryType = directoryType;

        // The subdirectory count is clamped to 1..128: for example 0 or -3 becomes 1 and 500
        // becomes 128.
        if (numSubDirs <= 0)
            m_numSubDirs = 1;
        else if (numSubDirs > LuceneIndexParameters.MAX_NUM_SUBDIRS)
            m_numSubDirs = LuceneIndexParameters.MAX_NUM_SUBDIRS;
        else
            m_numSubDirs = numSubDirs;

        // subdirectories are created on first access in getSubDirectory
        m_directories = new Directory[m_numSubDirs];
    }

    /**
     * Only FS_DIRECTORY creates a directory; any other type yields null, and getSubDirectory then
     * keeps that slot empty and retries on every call.
     */
    private Directory createSubDirectory(int index) throws OracleIndexException
    {
        // if the directoryType is a local filesystem create a new FSDirectory
        // and use the directory name + index as the directory name
        if (DirectoryType.FS_DIRECTORY.equals(m_directoryType))
        {
            if (ms_bDebug) ms_log.debug("createSubDirectory: create directory " + index, " as FSDirectory");
            return createFSDirectory(getDirectoryName(index));
        }
        else
        {
            return null;
        }
 
    }

    /**
     * Builds the name as directory name plus index, prefixed by a location chosen round-robin:
     * with locations {"/a","/b"}, name "idx" and index 3, the result is "/b/idx3".
     */
    private String getDirectoryName(int index)
    {
        String directoryName = m_directoryName;
        directoryName += index;
   
        if (m_directoryType.equals(DirectoryType.FS_DIRECTORY))
        {
            // Throws if no locations were given, because m_szArLocations is then null or has
            // length 0; a null entry keeps the bare name.
            String location = m_szArLocations[index % m_szArLocations.length];
            if (location != null)
                directoryName = location + "/" +  directoryName;
        }

        if (ms_bDebug && ms_bShowProgress) ms_log.debug("getDirectoryName: directory name is " + directoryName);
        return directoryName;
    }

    /**
     * generates a {@link Directory} object to represent a filesystem directory
     * @param directoryName the name of the filesystem directory
     * @return FSDirectory opened on the given path
     * @throws OracleIndexException
     */
    protected Directory createFSDirectory(String directoryName) throws OracleIndexException
    {
        if (directoryName == null)
            throw new OracleIndexException("createFSDirectory: the oracle index directory name cannot be null ");
        try
        {
            return FSDirectory.open(new File(directoryName));

        }
        catch (Exception e)
        {
            throw new OracleIndexException("createFSDirectory: the oracle index directory cannot be generated. Exception is " + e);
        }       
    }

    /**
     * Returns the size (number of directories that contain the index)
     * @return number of directories
     */
    public int size()
    {
        if (m_directories == null)
        {
            ms_log.debug("size: no subdirectories found, size is 0");
            return 0;
        }
        else
            return m_directories.length;
    }


    /**
     * Returns the subdirectory at the specified index
     * @param index subdirectory index
     * @return Directory object, null if index is out of bounds or no subdirectories exist
     * @throws OracleIndexException
     */
    public Directory getSubDirectory(int index) throws OracleIndexException
    {
        if (m_directories == null)
        {
            ms_log.error("getSubDirectory: no subdirectories found, return null");
            return null;
        }

        // Subdirectories are opened lazily on first access; this check-then-create is not
        // synchronized, so concurrent first calls for one index may each open a directory.
        if (index >= 0 && index < m_directories.length)
        {
            if (m_directories[index] == null)
            {
                ms_log.debug("getSubDirectory: create subdirectory");
                m_directories[index] = createSubDirectory(index);
            }
            return m_directories[index];
        }
        
        ms_log.error("getSubDirectory: index out of bounds, return null");
        return null;
            
    }

    /**
     * Generates an OracleDirectory instance using predefined array of Directory objects
     * @param directories predefined array of Directory, null if index will be generated
     * @return OracleDirectory instance
     */
    public static OracleDirectory getInstance(String directoryName, Directory[] directories) throws IOException
    {
        return new OracleDirectory(directoryName, directories);
    }

    /**
     * Generates an OracleDirectory instance using the specified locations
     * with a single subdirectory.
     * @param locations array of filesystem locations
     * @return OracleDirectory instance
     * @throws OracleIndexException
     */
    public static   OracleDirectory getFSOracleDirectory(String directoryName, String[] locations) throws OracleIndexException
    {
       
        return getFSOracleDirectory(directoryName, locations, 1);

    }

    /**
     * Generates an OracleDirectory using the specified locations with n subdirectories
     * @param location array of filesystem locations. Subdirectories are assigned
     * to the locations in round-robin order.
     * @param numSubDirs number of subdirectories to be created
     * @return OracleDirectory instance
     * @throws OracleIndexException
     */
    public static  OracleDirectory getFSOracleDirectory(String directoryName, String[] location, int numSubDirs) throws OracleIndexException
    {
       return new OracleDirectory(directoryName,  // directory name
                                   DirectoryType.FS_DIRECTORY,
                                   location,
                                   numSubDirs);
       
    }

    /**
     * Closes the Oracle Directory
     */
    public void close()
    {
        if (m_bClosed)
        {
            ms_log.warn("close: Oracle Directory already closed");
            return;
        }

        m_bClosed = true;

        if (m_directories == null)
        {
            ms_log.debug("close: no opened sub-directories, do nothing");
            return;
        }

        if (ms_bDebug) ms_log.debug("close: close opened sub-directories");
        
        // Each close failure is logged and the loop continues, so one failing subdirectory does
        // not leave the others open.
        for(int i = 0; i < m_directories.length; i++)
        {
            try
            {
                if (m_directories[i] != null)
                {
                    if (ms_bDebug)  ms_log.debug("close: close sub-directory ", i);
                    m_directories[i].close();
                }

            }
            catch (IOException e)
            {
                if (ms_log.isErrorEnabled())
                    ms_log.error("close: Sub-directory " + i + " cannot be closed, Exception is ", e );
            }
        }

    }

    public DirectoryType getDirectoryType() {
        return m_directoryType;
    }

   
}
