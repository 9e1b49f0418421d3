/*
 * Converts small in-memory CSV texts to vertex and edge lines and compares the output line by
 * line. The column types come from the header, or from mappings given in the config, with comma
 * delimiters and double quotes. The default time zone is set to UTC for the class and restored
 * afterwards, so date values print the same on any machine.
 */
package oracle.pg.common.csvconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import oracle.pg.common.DataConverterListener;
import oracle.pg.common.OraclePropertyGraphException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CSV to OPV/OPE conversion, with the column types taken from the CSV header.
 */
public class OraclePropertyGraphCSVConverterTest
{
  private static TimeZone ms_tzDefault;

  @BeforeClass
  public static void setUTC()
  {
    ms_tzDefault = TimeZone.getDefault();
    // Without UTC the date 2015-01-05 would print with the local offset instead of T00:00:00.000Z.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
  }

  @AfterClass
  public static void restoreTimeZone()
  {
    TimeZone.setDefault(ms_tzDefault);
  }

  private static ByteArrayInputStream csv(String text)
  {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /** comma separated, double quotes */
  private static <T extends CSV2OPGConfigBase> T csvFormat(T config)
  {
    // The setters return the base config type, so the config itself is returned to keep its
    // subtype T for the caller.
    config.setDelimiterChar(',').setQuotationChar('"');
    return config;
  }

  private static String[] lines(ByteArrayOutputStream out)
  {
    // split drops the trailing empty string, so a final newline adds no empty element.
    return new String(out.toByteArray(), StandardCharsets.UTF_8).split("\n");
  }

  @Test
  public void convertsVerticesLineByLine()
  {
    ByteArrayOutputStream opv = new ByteArrayOutputStream();
    OraclePropertyGraphCSVConverter.convertCSV2OPV(
        csv("id:long,name,age:int,born:date\n" +
            "1,Alice,31,2015-01-05\n" +
            "2,\"Bob, Jr\",,\n" +
            "3,,,\n"),
        csvFormat(new CSV2OPVConfig().setVidColumnName("id")), opv);

    // Quoted "Bob, Jr" keeps its comma and comes out percent-encoded. Empty fields produce no
    // line. Row 3, with every property empty, still gives one line with key %20 so the vertex
    // exists. The date becomes UTC midnight.
    assertArrayEquals(new String[] {
        "1,name,1,Alice,,",
        "1,age,2,,31,",
        "1,born,5,,,2015-01-05T00:00:00.000Z",
        "2,name,1,Bob%2C%20Jr,,",
        "3,%20,,,,"
      }, lines(opv));
  }

  @Test
  public void multilineRecordsEndingInCarriageReturns()
  {
    ByteArrayOutputStream opv = new ByteArrayOutputStream();
    // With multiline allowed, records end in bare carriage returns, and the quoted ids are read as
    // plain values. The cast is needed because setAllowMultiLine returns the base type.
    OraclePropertyGraphCSVConverter.convertCSV2OPV(
        csv("id:long,name\r\"1\",Alice\r\"2\",Bob\r"),
        (CSV2OPVConfig) csvFormat(new CSV2OPVConfig().setVidColumnName("id")).setAllowMultiLine(true), opv);

    assertArrayEquals(new String[] {"1,name,1,Alice,,", "2,name,1,Bob,,"}, lines(opv));
  }

  @Test
  public void convertsEdgesLineByLine()
  {
    ByteArrayOutputStream ope = new ByteArrayOutputStream();
    CSV2OPEConfig config = csvFormat(new CSV2OPEConfig()
        .setEidColumnName("eid").setSvidColumnName("src").setDvidColumnName("dst")
        .setHasEdgeLabelColumn(true).setElColumnName("label"));
    OraclePropertyGraphCSVConverter.convertCSV2OPE(
        csv("eid:long,src:long,dst:long,label,weight:double\n" +
            "10,1,2,knows,0.5\n" +
            "11,2,3,likes,\n"),
        config, ope);

    // Edge 11 has an empty weight, so like an empty vertex it gets a single line with key %20.
    assertArrayEquals(new String[] {
        "10,1,2,knows,weight,4,,0.5,",
        "11,2,3,likes,%20,,,,"
      }, lines(ope));
  }

  @Test
  public void reportsRowWithMissingField()
  {
    final List<String> reports = new ArrayList<String>();
    DataConverterListener dcl = new DataConverterListener()
    {
      // The listener records the row number and message, and returning true asks the converter to
      // go on.
      public boolean continueOnError(long lErrors, long lRowNum, Object oRawData, String szMessage)
      {
        reports.add(lRowNum + ": " + szMessage);
        return true;
      }

      public void progressTo(long lProgressTo, String szCallerInfo)
      {
      }

      public long reportProgressFrequency()
      {
        return 1000;
      }
    };
    // Row 2 has only its id, so its name and age fields are missing.
    String text = "id:long,name,age:int\n1,Alice,31\n2\n";

    // with a listener the row is reported and the conversion goes on
    ByteArrayOutputStream opv = new ByteArrayOutputStream();
    OraclePropertyGraphCSVConverter.convertCSV2OPV(csv(text),
        (CSV2OPVConfig) csvFormat(new CSV2OPVConfig().setVidColumnName("id")).setDcl(dcl), opv);
    assertEquals(1, reports.size());
    // The message is matched as the converter writes it, spelling included.
    assertTrue(reports.get(0), reports.get(0).startsWith("2: Mising field(s) in row 2"));
    // The conversion went on past the error, and row 1's first line was still written.
    assertEquals("1,name,1,Alice,,", lines(opv)[0]);

    // without one the conversion stops
    try
    {
      // Without a listener the first bad row throws, and the message names row 2.
      OraclePropertyGraphCSVConverter.convertCSV2OPV(csv(text),
          csvFormat(new CSV2OPVConfig().setVidColumnName("id")), new ByteArrayOutputStream());
      fail("a row with a missing field must be reported");
    }
    catch (OraclePropertyGraphException e)
    {
      assertTrue(e.getMessage(), e.getMessage().contains("row 2"));
    }
  }

  @Test
  public void convertsOneFileToVerticesAndEdgesTwiceWithOneConfig() throws Exception
  {
    String text = "src,dst,label,dist:int\n1,2,road,5\n2,3,road,7\n3,4,ferry,2\n4,1,road,9\n";
    // Both configs take the vertex ids from the src and dst columns and use the same columns for
    // the edges' ends. The mapped config parses the header text instead of reading it from the
    // file, and offsetLines 1 skips the file's header row.
    CSV2OPGConfig header = (CSV2OPGConfig) csvFormat(new CSV2OPGConfig()
        .setVidColumnNames(new String[] {"src", "dst"}))
        .setSvidColumnName("src").setDvidColumnName("dst")
        .setHasEdgeLabelColumn(true).setElColumnName("label");
    CSV2OPGConfig mapped = (CSV2OPGConfig) csvFormat(new CSV2OPGConfig()
        .setVidColumnNames(new String[] {"src", "dst"}))
        .setSvidColumnName("src").setDvidColumnName("dst")
        .setHasEdgeLabelColumn(true).setElColumnName("label")
        .setCtams(OraclePropertyGraphCSVConverter.parseHeaderToColumnToAttrMappings("src,dst,label,dist:int", ','))
        .setOffsetLines(1);
    // the column types from the header, or the mappings given, and the same answer a second time
    for (CSV2OPGConfig config : new CSV2OPGConfig[] {header, header, mapped, mapped})
    {
      ByteArrayOutputStream opv = new ByteArrayOutputStream();
      ByteArrayOutputStream ope = new ByteArrayOutputStream();
      OraclePropertyGraphCSVConverter.convertCSV2OPG(csv(text), config, opv, ope);
      assertEquals(4, lines(opv).length);
      assertEquals(4, lines(ope).length);
      assertTrue(lines(ope)[1], lines(ope)[1].endsWith(",2,3,road,dist,2,,7,"));
    }
  }
}
