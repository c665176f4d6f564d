package example;

import device.AndroidKeyStore;
import device.GoogleCredentialProvider;

import android.content.Context;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * The example's device: its keystore and its signed-in Google accounts (stand-ins in stubs/device),
 * and its log, which the app's android.util.Log lines reach as "P/tag: message" in $LOGCAT_FILE,
 * where the logcat stand-in (stubs/bin/logcat) reads them.
 */
class Device {
    static void install() throws FileNotFoundException {
        AndroidKeyStore.install();
        GoogleCredentialProvider.setAccounts();
        // The system's credential service is not here to answer, so androidx.credentials loads the
        // provider that the manifest registers, as it does where the system has none.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        String log = System.getenv("LOGCAT_FILE");
        if (log != null) ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true);
    }

    static void setAccounts(String... accounts) {
        GoogleCredentialProvider.setAccounts(accounts);
    }
}
