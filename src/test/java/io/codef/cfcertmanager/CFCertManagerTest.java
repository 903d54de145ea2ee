/*
 * Checks CFCertManager against an independent reading of the fixtures: the certificate readers, by
 * file path and by Base64 string, are compared with what the JDK's CertificateFactory finds in
 * cert.der. The PFX-to-DER conversions are checked as round trips, once through Base64 strings and
 * once through files in a fresh TemporaryFolder. The last test resets the static singleton by
 * reflection and races two threads through getInstatnce. Every test except the last uses the
 * manager field, which JUnit builds anew for each test method from the Robolectric application.
 */
package io.codef.cfcertmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Fixtures in src/test/resources, password test1234, made once with:
 * openssl req -x509 -newkey ec -pkeyopt ec_paramgen_curve:P-256 -nodes -keyout k.pem -out c.pem -days 3650 -utf8
 *   -subj "/C=KR/O=TestCA/OU=personal/CN=홍길동" -addext certificatePolicies=1.2.410.200005.1.1.1
 * openssl x509 -in c.pem -outform DER -out cert.der
 * openssl pkcs12 -export -inkey k.pem -in c.pem -passout pass:test1234 -out cert.p12
 * and dotdot.p12 the same way from -subj "/C=KR/O=../CN=x".
 */
@RunWith(RobolectricTestRunner.class)
public class CFCertManagerTest {
    static final String CERT = "src/test/resources/cert.der";
    static final String PFX = "src/test/resources/cert.p12";
    static final String PASSWORD = "test1234";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CFCertManager manager = CFCertManager.getInstatnce(RuntimeEnvironment.getApplication());

    /**
     * Relative paths resolve against the process's working directory, so the fixture constants
     * only work when tests run from the project root.
     */
    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void readsCertificateByPathAndBase64() throws Exception {
        byte[] der = read(CERT);
        // Parsing the DER with the JDK gives reference dates that don't depend on the manager's
        // own parsing; getTime turns them into epoch milliseconds for comparison.
        X509Certificate expected = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
        // The basic encoder writes one line with no breaks, which is the form the
        // CF_CERTTYPE_BASE64 overloads are given here.
        String base64 = Base64.getEncoder().encodeToString(der);

        assertEquals("1.2.410.200005.1.1.1", manager.getCertPolicyId(CERT));
        assertEquals(expected.getNotBefore().getTime(), manager.getCertNotBefore(CERT));
        assertEquals(expected.getNotAfter().getTime(), manager.getCertNotAfter(CERT));
        // RFC 2253 lists the RDNs in reverse of the -subj order, so CN comes first and C last, and
        // the Korean CN is expected as plain characters rather than escaped bytes.
        assertEquals("CN=홍길동,OU=personal,O=TestCA,C=KR", manager.getCertNameRFC2253(CERT));

        int type = CFCertManager.CertType.CF_CERTTYPE_BASE64;
        assertEquals("1.2.410.200005.1.1.1", manager.getCertPolicyId(base64, type));
        assertEquals(expected.getNotBefore().getTime(), manager.getCertNotBefore(base64, type));
        assertEquals(expected.getNotAfter().getTime(), manager.getCertNotAfter(base64, type));
        assertEquals("CN=홍길동,OU=personal,O=TestCA,C=KR", manager.getCertNameRFC2253(base64, type));
    }

    @Test
    public void unreadableCertificateGivesNullAndZero() {
        // Each failure has its own form: text that is not Base64 DER, a path that doesn't exist,
        // and a PKCS#12 file where a DER certificate is expected. The readers should answer null
        // for strings and 0 for dates.
        assertNull(manager.getCertNameRFC2253("not base64 DER", CFCertManager.CertType.CF_CERTTYPE_BASE64));
        assertNull(manager.getCertPolicyId(tmp.getRoot() + "/missing.der"));
        assertEquals(0, manager.getCertNotAfter(PFX));
    }

    @Test
    public void pfxToDerAndBackByBase64() throws Exception {
        String pfx = Base64.getEncoder().encodeToString(read(PFX));
        // The result is a JSON string with derBase64 and keyBase64; "keypass" is the password for
        // the extracted key, and the DER must match cert.der byte for byte.
        JSONObject split = new JSONObject(manager.pfx2DerByBase64(pfx, PASSWORD, "keypass"));
        assertArrayEquals(read(CERT), Base64.getDecoder().decode(split.getString("derBase64")));

        String joined = manager.der2PfxByBase64(split.getString("derBase64"), split.getString("keyBase64"), "keypass", "me");
        // The rebuilt PFX is opened with "keypass" as its password, so der2PfxByBase64 is expected
        // to protect the new PFX with the key password it was given.
        JSONObject again = new JSONObject(manager.pfx2DerByBase64(joined, "keypass", "keypass"));
        assertEquals(split.getString("derBase64"), again.getString("derBase64"));

        // Both conversions answer null rather than throwing when a password is wrong.
        assertNull(manager.pfx2DerByBase64(pfx, "wrong", "keypass"));
        assertNull(manager.der2PfxByBase64(split.getString("derBase64"), split.getString("keyBase64"), "wrong", "me"));
    }

    @Test
    public void pfxToDerAndBackByFiles() throws Exception {
        String dir = tmp.getRoot().getPath();
        assertTrue(manager.pfx2Der(PFX, PASSWORD, dir + "/signCert.der", dir + "/signPri.key", "keypass"));
        assertArrayEquals(read(CERT), read(dir + "/signCert.der"));

        // The key written by pfx2Der is read back with the same "keypass", and the result is
        // converted once more so the DER can be compared after a full cycle.
        assertTrue(manager.der2Pfx(dir + "/signCert.der", dir + "/signPri.key", "keypass", "me", dir + "/out.p12"));
        assertTrue(manager.pfx2Der(dir + "/out.p12", "keypass", dir + "/again.der", dir + "/again.key", "keypass"));
        assertArrayEquals(read(CERT), read(dir + "/again.der"));

        // The file variants report wrong passwords with false.
        assertFalse(manager.pfx2Der(PFX, "wrong", dir + "/x.der", dir + "/x.key", "keypass"));
        assertFalse(manager.der2Pfx(dir + "/signCert.der", dir + "/signPri.key", "wrong", "me", dir + "/x.p12"));
    }

    @Test
    public void secondCallerGetsTheInstanceOnlyWhenSetUp() throws Exception {
        Field single = CFCertManager.class.getDeclaredField("single");
        // Both private statics are reached by reflection: single is cleared so the next
        // getInstatnce has to build a new instance, and _appContext is read to see how far that
        // build had got.
        Field appContext = CFCertManager.class.getDeclaredField("_appContext");
        single.setAccessible(true);
        appContext.setAccessible(true);
        single.set(null, null);
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The override holds up whichever thread calls getPackageManager on ctx until release is
        // counted down. The test expects getInstatnce to make that call while it sets up, which
        // leaves the first thread stuck mid-setup.
        Context ctx = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public PackageManager getPackageManager() {
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return super.getPackageManager();
            }
        };
        Thread first = new Thread(() -> CFCertManager.getInstatnce(ctx));
        first.start();
        // Waiting here makes sure the first thread is already inside setup before the second one
        // asks for the instance.
        inside.await();
        AtomicReference<Object> seen = new AtomicReference<>();
        Thread second = new Thread(() -> {
            try {
                seen.set(appContext.get(CFCertManager.getInstatnce(ctx)));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        // This is a bounded join, because a second thread that correctly waits for the first would
        // never finish before release; a plain join would hang here.
        second.join(500);
        release.countDown();
        first.join();
        second.join();
        // If getInstatnce handed the second caller the instance before setup finished, _appContext
        // would not yet be ctx.
        assertEquals(ctx, seen.get());
    }
}
