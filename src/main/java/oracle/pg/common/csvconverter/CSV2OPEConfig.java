/*
 * Holds settings for converting CSV rows to edges: the edge ID, source and destination ID column
 * names, their offsets, and an optional edge label column. Every setter stores its value and
 * returns this, so calls can be chained. The setters inherited from CSV2OPGConfigBase return the
 * base type, so a chain should call this class's setters before the base ones. Until they are set,
 * strings are null, offsets are 0 and hasEdgeLabelColumn is false.
 */
package oracle.pg.common.csvconverter;

public class CSV2OPEConfig extends CSV2OPGConfigBase
{
  private String eidColumnName;
  private long offsetEID;
  private String svidColumnName;
  private String dvidColumnName;
  private long offsetSVID;
  private long offsetDVID;
  /**
   * Paired with elColumnName: the flag says whether a label column exists, and elColumnName names
   * it.
   */
  private boolean hasEdgeLabelColumn;
  private String elColumnName; //elColumn is the column name for edge label

  public String getEidColumnName()
  {
    return eidColumnName;
  }

  public CSV2OPEConfig setEidColumnName(String eidColumnName)
  {
    this.eidColumnName = eidColumnName;
    return this;
  }

  public long getOffsetEID()
  {
    return offsetEID;
  }

  public CSV2OPEConfig setOffsetEID(long offsetEID)
  {
    this.offsetEID = offsetEID;
    return this;
  }

  public String getSvidColumnName()
  {
    return svidColumnName;
  }

  public CSV2OPEConfig setSvidColumnName(String svidColumnName)
  {
    this.svidColumnName = svidColumnName;
    return this;
  }

  public String getDvidColumnName()
  {
    return dvidColumnName;
  }

  public CSV2OPEConfig setDvidColumnName(String dvidColumnName)
  {
    this.dvidColumnName = dvidColumnName;
    return this;
  }

  public long getOffsetSVID()
  {
    return offsetSVID;
  }

  public CSV2OPEConfig setOffsetSVID(long lOffsetSVID)
  {
    offsetSVID = lOffsetSVID;
    return this;
  }

  public long getOffsetDVID()
  {
    return offsetDVID;
  }

  public CSV2OPEConfig setOffsetDVID(long lOffsetDVID)
  {
    offsetDVID = lOffsetDVID;
    return this;
  }

  public boolean hasEdgeLabelColumn()
  {
    return hasEdgeLabelColumn;
  }

  public CSV2OPEConfig setHasEdgeLabelColumn(boolean hasEdgeLabelColumn)
  {
    this.hasEdgeLabelColumn = hasEdgeLabelColumn;
    return this;
  }
  
  public String getElColumnName()
  {
    return elColumnName;
  }

  public CSV2OPEConfig setElColumnName(String elColumnName)
  {
    this.elColumnName = elColumnName;
    return this;
  }
}
