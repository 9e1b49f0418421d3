/*
 * Checks that preparing a secure configuration sets Kerberos authentication and logs the process
 * in from a keytab, against a MiniKdc started once for the class. The KDC, keytab and principal
 * are static fields set in startKdc, and every test depends on them. resetLogin runs after each
 * test because the Hadoop login state is shared by the whole JVM.
 */
package oracle.pg.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Kerberos login of the HBase graph, against a local KDC.
 */
public class SecureLoginTest
{
  @ClassRule
  public static TemporaryFolder ms_tmp = new TemporaryFolder();

  private static MiniKdc ms_kdc;
  private static File ms_keytab;
  private static String ms_principal;

  @BeforeClass
  public static void startKdc() throws Exception
  {
    // The KDC keeps its files in the class-wide temporary folder, which outlives every test.
    ms_kdc = new MiniKdc(MiniKdc.createConf(), ms_tmp.newFolder("kdc"));
    ms_kdc.start();
    ms_keytab = new File(ms_tmp.getRoot(), "alice.keytab");
    // Writes the test principal's keys into the keytab; the full principal name adds the KDC's
    // realm.
    ms_kdc.createPrincipal(ms_keytab, "alice");
    ms_principal = "alice@" + ms_kdc.getRealm();
  }

  @AfterClass
  public static void stopKdc()
  {
    ms_kdc.stop();
    // MiniKdc sets this system property when it starts. Clearing it keeps later tests from reading
    // the config of a stopped KDC.
    System.clearProperty(MiniKdc.JAVA_SECURITY_KRB5_CONF);
  }

  /** Other tests in this JVM log in as the plain local user again. */
  @After
  public void resetLogin()
  {
    UserGroupInformation.setConfiguration(new Configuration());
    UserGroupInformation.reset();
  }

  private static Configuration secure(String szKeytab)
  {
    // Both authentication settings are kerberos, and both server principals use the _HOST form in
    // the KDC realm. The call also logs in with the given principal and keytab, which the first
    // test checks.
    return OraclePropertyGraph.prepareSecureConfig(new Configuration(), "kerberos", "kerberos",
        "hbase/_HOST@" + ms_kdc.getRealm(), "hbase/_HOST@" + ms_kdc.getRealm(),
        ms_principal, szKeytab);
  }

  @Test
  public void logsInFromTheKeytab() throws Exception
  {
    Configuration conf = secure(ms_keytab.getPath());
    assertEquals("kerberos", conf.get("hbase.security.authentication"));
    assertEquals("kerberos", conf.get("hadoop.security.authentication"));
    assertEquals("hbase/_HOST@" + ms_kdc.getRealm(), conf.get("hbase.master.kerberos.principal"));
    assertEquals("hbase/_HOST@" + ms_kdc.getRealm(), conf.get("hbase.regionserver.kerberos.principal"));

    // After secure(), the current user is the keytab principal.
    UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
    assertEquals(ms_principal, ugi.getUserName());
    assertTrue(ugi.isFromKeytab());
    assertTrue(UserGroupInformation.isSecurityEnabled());
  }

  @Test
  public void missingKeytabIsReported()
  {
    try
    {
      secure(new File(ms_tmp.getRoot(), "none.keytab").getPath());
      fail("a keytab that does not exist must not log in");
    }
    catch (OraclePropertyGraphException e)
    {
      // A keytab that does not exist raises the graph exception, whose message starts with the
      // method name.
      assertTrue(e.getMessage(), e.getMessage().startsWith("prepareSecureConfig"));
    }
  }
}
