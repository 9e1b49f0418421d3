/*
 * Adds vertex ID column names, a vertex ID offset and an original-ID option to the edge settings,
 * so one object carries both vertex and edge conversion settings. Setters return this for
 * chaining.
 */
package oracle.pg.common.csvconverter;

public class CSV2OPGConfig extends CSV2OPEConfig
{
  private String[] vidColumnNames;
  private long offsetVIDs;
  private boolean keepOriginalID;
  private String originalIDName;

  public String[] getVidColumnNames()
  {
    return vidColumnNames;
  }

  /**
   * The array is stored as given, so later changes by the caller show through this getter.
   */
  public CSV2OPGConfig setVidColumnNames(String[] vidColumnNames)
  {
    this.vidColumnNames = vidColumnNames;
    return this;
  }

  public long getOffsetVIDs()
  {
    return offsetVIDs;
  }

  public CSV2OPGConfig setOffsetVIDs(long offsetVIDs)
  {
    this.offsetVIDs = offsetVIDs;
    return this;
  }

  public boolean keepsOriginalID()
  {
    return keepOriginalID;
  }

  /**
   * Paired with originalIDName, which names where the original ID is kept when this flag is true.
   */
  public CSV2OPGConfig setKeepOriginalID(boolean keepOriginalID)
  {
    this.keepOriginalID = keepOriginalID;
    return this;
  }

  public String getOriginalIDName()
  {
    return originalIDName;
  }

  public CSV2OPGConfig setOriginalIDName(String originalIDName)
  {
    this.originalIDName = originalIDName;
    return this;
  }
}
