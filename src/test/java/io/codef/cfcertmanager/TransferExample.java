/*
 * A manual walk-through of the library, driven by system properties: it converts a PFX into a DER
 * certificate and key in a temporary folder, prints the certificate's name, policy and validity,
 * then moves the same PFX through a relay. One process plays both devices, requesting an auth
 * number, exporting, importing and completing the import into the npki folder. Each asynchronous
 * step reports through a BlockingQueue that the test thread polls with a 70-second limit before it
 * starts the next step. At the end, the folders holding any signCert.der under npki are printed.
 */
package io.codef.cfcertmanager;

import android.content.Context;

import io.codef.cfcertmanager.callback.CFCertAuthNumberInterface;
import io.codef.cfcertmanager.callback.CFCertExportInterface;
import io.codef.cfcertmanager.callback.CFCertImportInterface;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, from a PFX to the files saved under the npki folder. Run:
 * mvn -B test -Dtest=TransferExample -Dpfx=<file> -Dpassword=<pw> -Drelay=<url> -Dtoken=<token> -Dnpki=<folder>
 */
@RunWith(RobolectricTestRunner.class)
public class TransferExample {
    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String pfx = System.getProperty("pfx");
        String password = System.getProperty("password");

        CFCertManager manager = CFCertManager.getInstatnce(app);
        File dir = Files.createTempDirectory("der").toFile();
        String der = dir + "/signCert.der";
        // The PFX password is reused as the password for the extracted key file.
        System.out.println("pfx2Der: " + manager.pfx2Der(pfx, password, der, dir + "/signPri.key", password));
        System.out.println("name: " + manager.getCertNameRFC2253(der));
        System.out.println("policy OID: " + manager.getCertPolicyId(der));
        // The manager's dates are epoch milliseconds, so they can be wrapped in Date for printing.
        System.out.println("valid: " + new Date(manager.getCertNotBefore(der)) + " - " + new Date(manager.getCertNotAfter(der)));

        CFCertTransfer transfer = CFCertTransfer.getInstatnce(app);
        transfer.setServerURL(System.getProperty("relay"));
        transfer.setToken(System.getProperty("token"));
        transfer.setBaseNPKIPath(System.getProperty("npki"));
        // The queues carry callback results back to this thread. done is shared by the export and
        // import steps, and each poll takes the one entry its step adds.
        BlockingQueue<String> authNumbers = new LinkedBlockingQueue<>();
        BlockingQueue<String> done = new LinkedBlockingQueue<>();

        transfer.requestAuthNuber(new CFCertAuthNumberInterface() {
            public void onAuthNumber(String authNumber, String code, String message) {
                System.out.println("onAuthNumber: " + authNumber + " " + code + " " + message);
                authNumbers.add(authNumber);
            }

            public void onFail(String code, String message) {
                System.out.println("onFail: " + code + " " + message);
                // An empty string is queued because LinkedBlockingQueue rejects null; the failed
                // run then carries on with "" as the auth number.
                authNumbers.add("");
            }
        });
        // After 70 seconds without a callback poll gives null, and the later steps still run with
        // that value.
        String authNumber = authNumbers.poll(70, TimeUnit.SECONDS);

        transfer.exportCertification(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(pfx).toPath())), authNumber,
                new CFCertExportInterface() {
                    public void onExport(boolean isRet, String code, String message) {
                        System.out.println("onExport: " + isRet + " " + code + " " + message);
                        done.add(code);
                    }

                    public void onFail(String code, String message) {
                        System.out.println("onFail: " + code + " " + message);
                        done.add(code);
                    }
                });
        // The polled code is thrown away; the poll only holds the import back until the export has
        // answered or the time is up.
        done.poll(70, TimeUnit.SECONDS);

        transfer.importCertification(authNumber, new CFCertImportInterface() {
            public void onImport(boolean isRet, String code, String message) {
                System.out.println("onImport: " + isRet + " " + code + " " + message);
                done.add(code);
            }

            public void onFail(String code, String message) {
                System.out.println("onFail: " + code + " " + message);
                done.add(code);
            }
        });
        done.poll(70, TimeUnit.SECONDS);

        // The printed code is 0 when the import completed, as the transfer tests expect.
        System.out.println("completeImportCertification: " + transfer.completeImportCertification(password));
        try (Stream<Path> files = Files.walk(new File(System.getProperty("npki")).toPath())) {
            // Path.endsWith compares whole name elements, so only files named exactly signCert.der
            // match, and their parent is the certificate's folder.
            files.filter(path -> path.endsWith("signCert.der")).forEach(path -> System.out.println("saved in: " + path.getParent()));
        }
    }
}
