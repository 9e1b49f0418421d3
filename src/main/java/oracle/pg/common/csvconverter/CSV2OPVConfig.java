/*
 * Adds one vertex ID column name and its offset to the shared CSV settings, using chainable
 * setters that return this.
 */
package oracle.pg.common.csvconverter;

public class CSV2OPVConfig extends CSV2OPGConfigBase
{
  private String vidColumnName;
  private long offsetVID;

  public String getVidColumnName()
  {
    return vidColumnName;
  }

  public CSV2OPVConfig setVidColumnName(String vidColumnName)
  {
    this.vidColumnName = vidColumnName;
    return this;
  }

  public long getOffsetVID()
  {
    return offsetVID;
  }

  /**
   * The default is 0 until this is set.
   */
  public CSV2OPVConfig setOffsetVID(long offsetVID)
  {
    this.offsetVID = offsetVID;
    return this;
  }
}
