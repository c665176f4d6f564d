package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.example.chellyffmpeg.FFmpegWrapper;
import com.example.chellyffmpeg.FileUtils;
import com.example.chellyffmpeg.LogcatReader;
import com.fenrerix.Norrinia.KeystoreHelper;
import com.fenrerix.Norrinia.googleloginplugin.GoogleAuthenticatorPlugin;
import com.fenrerix.amplitude.AmplitudeHelper;
import com.fenrerix.getcountrycode.GetCountryCode;
import com.fenrerix.iap_module.IAPHelper;
import com.fenrerix.mixpanelhelper.MixpanelHelper;
import com.fenrerix.norrinia.AndroidDeepLinkOverride;
import com.fenrerix.notificationStatus.NotificationStatus;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.norrinia.permissionrequestlibrary.MediaPermissionPlugin;
import com.norrinia.permissionrequestlibrary.NotificationPermissionPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** One test a job, through the plug-ins as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Replaced when a test rebuilds the activity; the activity field must then be reassigned too,
     * because answerLastRequest and the plug-in calls use it.
     */
    private ActivityController<AndroidDeepLinkOverride> controller;
    private AndroidDeepLinkOverride activity;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built so the keystore, accounts, credential-service
        // availability and log stream are in place during the activity's setup.
        Device.install();
        controller = Robolectric.buildActivity(AndroidDeepLinkOverride.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("norrinia://level/7"))).setup();
        activity = controller.get();
        // Drops anything sent during setup, such as the launch link, so each test's assertions see
        // only the messages its own calls caused.
        UnityPlayer.messages.clear();
    }

    /**
     * Runs only the main-looper tasks already due; it neither advances the clock nor waits for
     * other threads.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for background work to send its message to the game. */
    private void awaitMessages(int count) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds in all, running the main looper each
        // round so results posted there by background threads are delivered. It returns early once
        // count messages exist and never fails on timeout, leaving that to the caller's
        // assertions.
        for (int i = 0; i < 200 && UnityPlayer.messages.size() < count; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Answers only the first permission of the last request, though the whole requestedPermissions
     * array goes to the callback with a one-element result array. The grant or denial is set on
     * the application first, so a status check made inside the callback already sees the new
     * state.
     */
    private void answerLastRequest(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String permission = request.requestedPermissions[0];
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void deepLinkFromLaunchAndNewIntents() {
        // Rebuilt here because start() cleared the launch link's message, and this test needs it
        // as the first entry.
        controller = Robolectric.buildActivity(AndroidDeepLinkOverride.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("norrinia://level/7"))).setup();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("norrinia://shop")));
        // An intent with no data must send nothing, so the expected list ends with the shop link.
        controller.newIntent(new Intent());
        assertEquals(List.of("DeepLinkManager.ReceiveDeepLinkFromAndroid(norrinia://level/7)",
                "DeepLinkManager.ReceiveDeepLinkFromAndroid(norrinia://shop)"), UnityPlayer.messages);
    }

    @Test
    public void tokensAreStoredEncryptedAndDeleted() {
        KeystoreHelper keys = new KeystoreHelper(activity);
        keys.storeToken("auth", "abc123");
        assertEquals("abc123", keys.retrieveToken("auth"));
        // Reads the raw stored value under auth_token in keystore_prefs and Base64-decodes it; the
        // plain token must not appear in it, which shows it is not stored as plain text.
        String saved = activity.getSharedPreferences("keystore_prefs", Context.MODE_PRIVATE).getString("auth_token", null);
        assertFalse(new String(Base64.decode(saved, Base64.DEFAULT)).contains("abc123"));
        // An unknown name yields null rather than throwing.
        assertNull(keys.retrieveToken("never"));
        keys.deleteAllTokens();
        assertNull(keys.retrieveToken("auth"));
    }

    @Test
    public void googleSignInRetriesWithoutTheAuthorizedFilter() {
        // With one signed-in account a single message is expected, carrying an ID token whose
        // middle JWT segment is URL-safe Base64 JSON holding the audience and subject.
        Device.setAccounts("player@example.com");
        new GoogleAuthenticatorPlugin(activity).CallGoogleCrendentialManager("");
        idle();
        assertEquals(1, UnityPlayer.messages.size());
        // The greedy match keeps what lies inside the last opening parenthesis, so
        // "Target.Method(a.b.c)" becomes "a.b.c".
        String token = UnityPlayer.messages.get(0).replaceAll(".*\\((.*)\\)", "$1");
        String claims = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE));
        assertTrue(claims, claims.contains("\"aud\":\"YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com\""));
        assertTrue(claims, claims.contains("\"sub\":\"player@example.com\""));

        UnityPlayer.messages.clear();
        // With no accounts the request yields no message at all, so the game hears nothing back.
        Device.setAccounts();
        new GoogleAuthenticatorPlugin(activity).CallGoogleCrendentialManager("");
        idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void amplitudeIdentifiesAndResets() {
        AmplitudeHelper.InitializeAmplitude(activity, true);
        assertTrue(AmplitudeHelper.IsInitialized());
        AmplitudeHelper.TrackEvent("level_done", "{\"level\":3}");
        AmplitudeHelper.IdentifyUser("user-42");
        assertEquals("user-42", AmplitudeHelper.GetCurrentIdentity());
        AmplitudeHelper.Reset();
        // The test only requires that the identity changes away from user-42; it does not fix what
        // it becomes.
        assertFalse("user-42".equals(AmplitudeHelper.GetCurrentIdentity()));
    }

    @Test
    public void mixpanelRegistersAndIdentifies() throws Exception {
        MixpanelHelper.InitializeMixpanel(activity, "test-token", false);
        assertTrue(MixpanelHelper.IsInitialized());
        // Malformed JSON is passed so the later calls show that a bad event does not throw or stop
        // the helper.
        MixpanelHelper.TrackEvent("bad", "{not json");
        MixpanelHelper.Register("{\"plan\":\"free\"}");
        MixpanelHelper.Identify("user-42");
        // The same token and flag give the MixpanelAPI instance the helper changed, so its super
        // properties and distinct id can be read directly.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(activity, "test-token", false);
        assertEquals("free", mixpanel.getSuperProperties().getString("plan"));
        assertEquals("user-42", mixpanel.getDistinctId());
        MixpanelHelper.Reset();
        assertFalse("user-42".equals(mixpanel.getDistinctId()));
    }

    @Test
    public void countryAndTimeZone() {
        // Both answers must follow the JVM's default locale and time zone.
        assertEquals(Locale.getDefault().getCountry(), GetCountryCode.GetCountryCode(activity));
        assertEquals(TimeZone.getDefault().getID(), GetCountryCode.GetCountryIANACode());
    }

    @Test
    public void subscriptionsUnpaidThenPaid() {
        // Called before initialize, so the first expected message is the not-initialized one.
        IAPHelper.getProductPriceInLocalCurrency("premium_monthly");
        IAPHelper.initialize(activity);
        // Delivers the connection result posted on the main looper, so the client is ready before
        // the next price query.
        idle();
        IAPHelper.getProductPriceInLocalCurrency("premium_monthly");
        // The known product's price comes from its first pricing phase, 4,990,000 micros in USD,
        // expected as $4.99; an unknown id is expected to give Error.
        IAPHelper.getProductPriceInLocalCurrency("unknown_product");
        // The default store's buy returns null, so the flow ends as USER_CANCELED and the purchase
        // query finds an empty list, expected as Cancel and NoPurchase.
        IAPHelper.purchaseItem("premium_monthly");
        idle();
        IAPHelper.queryPurchase();
        idle();
        assertEquals(List.of("IAPManager.MessageListener(BillingClient not initialized)",
                "IAPManager.MessageListener($4.99)", "IAPManager.MessageListener(Error)",
                "IAPManager.MessageListener(Cancel)", "IAPManager.MessageListener(NoPurchase)"), UnityPlayer.messages);

        List<Purchase> owned = new ArrayList<>();
        // Each buy adds a purchased Purchase whose token is "token-" plus the offer token, and
        // owned then reports it, so the query sees what the flow bought.
        BillingClient.store = new BillingClient.Store() {
            @Override public Purchase buy(ProductDetails product, String offerToken) {
                owned.add(new Purchase("token-" + offerToken, Purchase.PurchaseState.PURCHASED, true));
                return owned.get(0);
            }
            @Override public List<Purchase> owned(String productType) {
                return owned;
            }
        };
        try {
            UnityPlayer.messages.clear();
            IAPHelper.purchaseItem("premium_monthly");
            idle();
            IAPHelper.queryPurchase();
            idle();
            assertEquals(List.of("IAPManager.MessageListener(token-premium-monthly-offer)",
                    "IAPManager.MessageListener(token-premium-monthly-offer,true,true)"), UnityPlayer.messages);
        } finally {
            // The field is static, so the unpaid default is put back for other tests even if an
            // assertion fails.
            BillingClient.store = new BillingClient.Store();
        }
    }

    @Test
    public void notificationPermissionRequestedAndStatusFollows() {
        NotificationStatus status = new NotificationStatus(activity);
        // The permission starts ungranted, so the status is false until the request is answered.
        assertFalse(status.NotificationStatus());
        NotificationPermissionPlugin.requestNotificationPermission(activity);
        answerLastRequest(true);
        assertEquals(List.of("UserPermissionsManager.OnNotificationPermissionResult(authorized)"), UnityPlayer.messages);
        assertTrue(status.NotificationStatus());

        // After the activity is recreated, the request goes to the new one.
        controller.destroy();
        // Denying again after the old activity is destroyed makes the second request start from a
        // refused state; the new activity must be passed, and its answer is expected as the second
        // message.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(AndroidDeepLinkOverride.class).setup();
        activity = controller.get();
        NotificationPermissionPlugin.requestNotificationPermission(activity);
        answerLastRequest(false);
        assertEquals("UserPermissionsManager.OnNotificationPermissionResult(denied)", UnityPlayer.messages.get(1));
    }

    @Test
    public void mediaPermissionDeniedThenGranted() {
        List<Boolean> heard = new ArrayList<>();
        MediaPermissionPlugin media = new MediaPermissionPlugin(activity, (code, granted) -> heard.add(granted));
        // Before any request, with no rationale flag, the state is undetermined.
        assertEquals(MediaPermissionPlugin.PERMISSION_UNDETERMINED, media.checkVideoPermission());
        media.requestVideoPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_VIDEO, request.requestedPermissions[0]);
        // Sets the rationale flag as the system would after a refusal, so the check that follows
        // can report DENIED rather than undetermined.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VIDEO, true);
        media.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(MediaPermissionPlugin.PERMISSION_DENIED, media.checkVideoPermission());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        media.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaPermissionPlugin.PERMISSION_GRANTED, media.checkVideoPermission());
        // The callback heard each result in order: the denial, then the grant.
        assertEquals(List.of(false, true), heard);

        // Without a callback a result is taken quietly.
        new MediaPermissionPlugin(activity).onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void audioPermissionBelowAndroid13IsExternalStorage() {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is the last release before Android 13; the original value is restored in finally
        // because the field is static.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            MediaPermissionPlugin media = new MediaPermissionPlugin(activity);
            media.requestAudioPermission();
            // Below Android 13 the audio request is expected to ask for READ_EXTERNAL_STORAGE
            // rather than a media permission.
            assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            assertTrue(media.checkAudioPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void ffmpegExtractsAudioToTheCachedPathAndProbesIt() throws Exception {
        // The file name has a space, so every path is quoted inside the command strings.
        File clip = new File(activity.getFilesDir(), "my clip.mp4");
        // Builds a one-second clip from lavfi test sources; a successful synchronous run returns
        // "success", and a failing one returns null.
        assertEquals("success", FFmpegWrapper.executeFFmpegCommand("-y -f lavfi -i testsrc=duration=1:size=32x32 "
                + "-f lavfi -i sine=duration=1 -shortest \"" + clip + "\""));
        File audio = FileUtils.getOutputMediaFile(activity, clip.getPath());
        // The audio path is the clip's name with an .mp3 extension, inside CachedAudio under the
        // files directory, and that folder must already exist.
        assertEquals(new File(activity.getFilesDir(), "CachedAudio/my clip.mp3"), audio);
        assertTrue(audio.getParentFile().isDirectory());
        assertNull(FFmpegWrapper.executeFFmpegCommand("-y -i missing.mp4 out.mp3"));

        // The async run reports to the named game object from another thread, so the test waits
        // for the message.
        FFmpegWrapper.executeFFmpegCommandAsync("VideoManager", "-y -i \"" + clip + "\" -vn \"" + audio + "\"");
        awaitMessages(1);
        assertEquals("VideoManager.OnRecieveFFmpegCallback(true)", UnityPlayer.messages.get(0));
        String probe = FFmpegWrapper.executeFFProbe("-v quiet -print_format json -show_format \"" + audio + "\"");
        assertTrue(probe, probe.contains("\"format_name\": \"mp3\""));
        assertNull(FFmpegWrapper.executeFFProbe("-v quiet -show_format missing.mp3"));

        // -re reads the 60-second sine in real time, so the job is still running when it is
        // cancelled half a second later, and it reports false.
        FFmpegWrapper.executeFFmpegCommandAsync("VideoManager", "-y -re -f lavfi -i sine=duration=60 -f null -");
        Thread.sleep(500);
        FFmpegWrapper.cancelFFmpegCommand();
        awaitMessages(2);
        assertEquals("VideoManager.OnRecieveFFmpegCallback(false)", UnityPlayer.messages.get(1));
    }

    @Test
    public void fileProviderSharesAppFiles() throws Exception {
        File file = new File(activity.getFilesDir(), "shared.txt");
        java.nio.file.Files.writeString(file.toPath(), "hello");
        Uri uri = FileProvider.getUriForFile(activity, "com.fenrerix.Norrinia.fileprovider", file);
        // The expected URI shows that files in getFilesDir are exposed under the "files" path of
        // this authority.
        assertEquals("content://com.fenrerix.Norrinia.fileprovider/files/shared.txt", uri.toString());
        try (java.io.InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(in.readAllBytes()));
        }
    }

    @Test
    public void logcatLinesReachTheGameUntilStopped() throws Exception {
        // Truncates the file that Device streams android.util.Log lines into, so the reader starts
        // from an empty log; LOGCAT_FILE must be set.
        new java.io.FileOutputStream(System.getenv("LOGCAT_FILE")).close();
        LogcatReader.startReadingLogcat();
        // Gives the reader a second to start before any lines are written.
        Thread.sleep(1000);
        // Only the info-level unity and ffmpeg-kit lines are expected to reach the game; the other
        // tag and the debug line must not.
        Log.i("Other", "not forwarded");
        Log.d("unity", "debug not forwarded");
        Log.i("unity", "hello");
        Log.i("ffmpeg-kit", "done");
        awaitMessages(2);
        LogcatReader.stopReadingLogcat();
        assertEquals(2, UnityPlayer.messages.size());
        // Forwarded lines take the form P/tag(pid): message, with the process id padded by spaces.
        assertTrue(UnityPlayer.messages.get(0), UnityPlayer.messages.get(0)
                .matches("LogCollector\\.HandleAndroidLog\\(I/unity\\( *\\d+\\): hello\\)"));
        assertTrue(UnityPlayer.messages.get(1), UnityPlayer.messages.get(1)
                .matches("LogCollector\\.HandleAndroidLog\\(I/ffmpeg-kit\\( *\\d+\\): done\\)"));
        // Once stopped, a new line must not be forwarded within half a second.
        Log.i("unity", "after stop");
        Thread.sleep(500);
        assertEquals(2, UnityPlayer.messages.size());
    }
}
