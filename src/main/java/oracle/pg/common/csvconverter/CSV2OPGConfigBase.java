package oracle.pg.common.csvconverter;

import java.text.DateFormat;

import oracle.pg.common.ColumnToAttrMapping;
import oracle.pg.common.DataConverterListener;

public abstract class CSV2OPGConfigBase
{
  private ColumnToAttrMapping[] ctams;
  private int dop;
  private char delimiterChar;
  private char arrayDelimiter;
  private char quotationChar;
  private long offsetLines;
  private DateFormat dateFormat;
  private boolean allowMultiLine;
  private boolean allowExtraFields;
  private DataConverterListener dcl;

  public ColumnToAttrMapping[] getCtams()
  {
    return ctams;
  }

  /**
   * The array is kept as passed, so later changes by the caller show through this getter.
   */
  public CSV2OPGConfigBase setCtams(ColumnToAttrMapping[] ctams)
  {
    this.ctams = ctams;
    return this;
  }

  public int getDop()
  {
    return dop;
  }

  public CSV2OPGConfigBase setDop(int dop)
  {
    this.dop = dop;
    return this;
  }

  public char getDelimiterChar()
  {
    return delimiterChar;
  }

  public CSV2OPGConfigBase setDelimiterChar(char delimiterChar)
  {
    this.delimiterChar = delimiterChar;
    return this;
  }

  public char getArrayDelimiter()
  {
    return arrayDelimiter;
  }

  public CSV2OPGConfigBase setArrayDelimiter(char arrayDelimiter)
  {
    this.arrayDelimiter = arrayDelimiter;
    return this;
  }

  public char getQuotationChar()
  {
    return quotationChar;
  }

  public CSV2OPGConfigBase setQuotationChar(char quotationChar)
  {
    this.quotationChar = quotationChar;
    return this;
  }

  public long getOffsetLines()
  {
    return offsetLines;
  }

  public CSV2OPGConfigBase setOffsetLines(long offsetLines)
  {
    this.offsetLines = offsetLines;
    return this;
  }

  public DateFormat getDateFormat()
  {
    return dateFormat;
  }

  /**
   * The same DateFormat instance is kept and returned, not copied.
   */
  public CSV2OPGConfigBase setDateFormat(DateFormat dateFormat)
  {
    this.dateFormat = dateFormat;
    return this;
  }

  public boolean allowsMultiLine()
  {
    return allowMultiLine;
  }

  public CSV2OPGConfigBase setAllowMultiLine(boolean allowMultiLine)
  {
    this.allowMultiLine = allowMultiLine;
    return this;
  }

  public boolean allowsExtraFields()
  {
    return allowExtraFields;
  }

  public CSV2OPGConfigBase setAllowExtraFields(boolean allowExtraFields)
  {
    this.allowExtraFields = allowExtraFields;
    return this;
  }

  public DataConverterListener getDcl()
  {
    return dcl;
  }

  public CSV2OPGConfigBase setDcl(DataConverterListener dcl)
  {
    this.dcl = dcl;
    return this;
  }
}
