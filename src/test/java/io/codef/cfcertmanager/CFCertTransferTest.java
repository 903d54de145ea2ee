/*
 * Runs CFCertTransfer end to end against a local RelayServer that each test starts on a free port
 * and stops afterwards. Every test also gets a fresh NPKI folder under a TemporaryFolder. The
 * Result classes turn each request's single callback into a list of values that the test thread
 * waits for through a latch. send performs the ordered steps auth number, export, import. After
 * that, completeImportCertification writes or refuses the files. The tests cover the full
 * transfer, token checks, an unknown auth number, bad passwords with a "../" organisation name,
 * and timeout clamping.
 */
package io.codef.cfcertmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import io.codef.cfcertmanager.callback.CFCertAuthNumberInterface;
import io.codef.cfcertmanager.callback.CFCertExportInterface;
import io.codef.cfcertmanager.callback.CFCertImportInterface;
import io.codef.cfcertmanager.callback.CFCertTransferInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import relay.RelayServer;

@RunWith(RobolectricTestRunner.class)
public class CFCertTransferTest {
    /**
     * The same token goes to the relay and to the transfer; a request with any other bearer token
     * gets a 401 from the relay.
     */
    private static final String TOKEN = "test-token";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RelayServer relay;
    private CFCertTransfer transfer;
    private String npki;

    /** Records the one callback that a request ends in; they arrive on AsyncTask's worker thread. */
    static class Result implements CFCertTransferInterface {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The worker thread writes this and the test thread reads it. The latch's countDown/await
         * pair orders the write before the read, so no extra synchronisation is needed.
         */
        private List<Object> values;

        public void onFail(String code, String message) {
            set("fail", code, message);
        }

        /**
         * The values are stored before counting down; in the other order, await could return while
         * values is still null.
         */
        void set(Object... v) {
            values = Arrays.asList(v);
            done.countDown();
        }

        List<Object> await() throws InterruptedException {
            // Fails the test with "no callback" after 20 seconds instead of hanging when a request
            // never answers.
            assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
            return values;
        }
    }

    static class AuthResult extends Result implements CFCertAuthNumberInterface {
        public void onAuthNumber(String authNumber, String code, String message) {
            set(authNumber, code, message);
        }
    }

    static class ExportResult extends Result implements CFCertExportInterface {
        public void onExport(boolean isRet, String code, String message) {
            set(isRet, code, message);
        }
    }

    static class ImportResult extends Result implements CFCertImportInterface {
        public void onImport(boolean isRet, String code, String message) {
            set(isRet, code, message);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getPort then reports for the URL.
        relay = new RelayServer(0, TOKEN);
        transfer = CFCertTransfer.getInstatnce(RuntimeEnvironment.getApplication());
        // URL, token and NPKI path are set before every test, so values changed by another test
        // don't carry over if getInstatnce returns a shared object.
        transfer.setServerURL("http://localhost:" + relay.getPort());
        transfer.setToken(TOKEN);
        npki = tmp.newFolder("NPKI").getPath();
        transfer.setBaseNPKIPath(npki);
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    private String authNumber() throws Exception {
        AuthResult auth = new AuthResult();
        assertTrue(transfer.requestAuthNuber(auth));
        return (String) auth.await().get(0);
    }

    /** Moves a PFX fixture through the relay, as two devices would. */
    private void send(String pfxPath) throws Exception {
        String authNo = authNumber();
        ExportResult export = new ExportResult();
        // The PFX is sent as basic Base64. Success is expected as exactly (true, "CF-00000",
        // "success"), the relay's success result.
        assertTrue(transfer.exportCertification(Base64.getEncoder().encodeToString(CFCertManagerTest.read(pfxPath)), authNo, export));
        assertEquals(Arrays.asList(true, "CF-00000", "success"), export.await());
        ImportResult imported = new ImportResult();
        assertTrue(transfer.importCertification(authNo, imported));
        assertEquals(true, imported.await().get(0));
    }

    @Test
    public void transfersCertificateBetweenDevices() throws Exception {
        assertTrue(authNumber().matches("\\d+"));
        send(CFCertManagerTest.PFX);
        // 0 means the import completed. The files are then expected under NPKI/<O value>/USER/<RFC
        // 2253 name>, here TestCA/USER/CN=홍길동,OU=personal,O=TestCA,C=KR.
        assertEquals(0, transfer.completeImportCertification(CFCertManagerTest.PASSWORD));

        File dir = new File(npki, "TestCA/USER/CN=홍길동,OU=personal,O=TestCA,C=KR");
        assertArrayEquals(CFCertManagerTest.read(CFCertManagerTest.CERT), CFCertManagerTest.read(dir + "/signCert.der"));
        assertTrue(new File(dir, "signPri.key").length() > 0);
    }

    @Test
    public void refusesMissingOrWrongToken() throws Exception {
        // A blank token and the string "null" are expected to be refused at once with false, so no
        // callback is awaited.
        transfer.setToken(" ");
        assertFalse(transfer.requestAuthNuber(new AuthResult()));
        transfer.setToken("null");
        assertFalse(transfer.importCertification("12345678", new ImportResult()));

        // A non-empty wrong token is sent to the relay, which answers 401. The failure arrives
        // through onFail, giving ("fail", "401", message).
        transfer.setToken("wrong");
        AuthResult auth = new AuthResult();
        assertTrue(transfer.requestAuthNuber(auth));
        assertEquals("fail", auth.await().get(0));
        assertEquals("401", auth.await().get(1));
    }

    @Test
    public void unknownAuthNumberFailsExport() throws Exception {
        ExportResult export = new ExportResult();
        // "unknown" was never issued, so the relay rejects the upload before the "AAAA" content
        // matters; only a false result and a non-success code are required.
        assertTrue(transfer.exportCertification("AAAA", "unknown", export));
        List<Object> result = export.await();
        assertEquals(false, result.get(0));
        assertNotEquals("CF-00000", result.get(1));
    }

    @Test
    public void completeImportRejectsBadPasswordAndEscapingName() throws Exception {
        // dotdot.p12 has O=".." as its organisation, so a folder named after it would sit outside
        // NPKI. The three calls expect -1 for an empty password, -3 for a wrong one and -5 for the
        // escaping name.
        send("src/test/resources/dotdot.p12");
        assertEquals(-1, transfer.completeImportCertification(""));
        assertEquals(-3, transfer.completeImportCertification("wrong"));
        assertEquals(-5, transfer.completeImportCertification(CFCertManagerTest.PASSWORD));
        // Only NPKI may remain in the temporary root, so nothing was written next to it through
        // "..".
        assertEquals(Arrays.asList("NPKI"), Arrays.asList(tmp.getRoot().list()));
    }

    @Test
    public void setTimeoutClamps() throws Exception {
        Field timeout = CFCertTransfer.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        // The setter keeps timeout between 10 and 60: 90 becomes 60 and -5 becomes 10.
        transfer.setTimeout(90);
        assertEquals(60, timeout.getInt(transfer));
        transfer.setTimeout(-5);
        assertEquals(10, timeout.getInt(transfer));
        transfer.setTimeout(10);
    }
}
