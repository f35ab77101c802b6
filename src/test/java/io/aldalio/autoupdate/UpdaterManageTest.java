package io.aldalio.autoupdate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.wsy.smartlock.JsSide;
import me.wsy.smartlock.MainApplication;
import me.wsy.smartlock.PluginList.PluginList;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The update server (update_metadata_url, 127.0.0.1:18765) is this test's MockWebServer: "/update"
 * answers the metadata, "/bundle" the package. The app starts inside each test, once it is up.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class UpdaterManageTest {
    /**
     * The server runs on a fixed port, because the app reads its update URL from resources.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Paths are kept in arrival order, so a test can assert that no /bundle was fetched.
     */
    private final List<String> served = new CopyOnWriteArrayList<>();
    /**
     * Tests write these fields while MockWebServer's threads read them, hence volatile.
     */
    private volatile String metadata;
    private volatile byte[] bundle = new byte[0];

    @Before
    public void startUpdateServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                served.add(request.getPath());
                // Any path other than /bundle answers with the metadata.
                return "/bundle".equals(request.getPath())
                        ? new MockResponse().setBody(new Buffer().write(bundle))
                        : new MockResponse().setBody(metadata);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 18765);
    }

    @After
    public void stopUpdateServer() throws IOException {
        server.shutdown();
    }

    @Test
    public void newerBundleIsStoredReportedAndLoadedAtTheNextStart() throws Exception {
        bundle = "console.log('2.0.1')".getBytes(UTF_8);
        // 2.0.1 shares major.minor 2.0 with the app's 2.0.0, and the size matches, so the bundle
        // is downloaded.
        metadata = metadata("2.0.1", "2.0.0", bundle.length);

        PluginList module = JsSide.start();
        awaitUpdater();

        // The first request is the metadata POST. Its content field holds JSON encoded twice, so
        // it is URL-decoded twice.
        String posted = server.takeRequest().getBody().readUtf8();
        assertEquals("{\"package\":\"me.wsy.smartlock\",\"platform\":\"android\",\"channel\":\"self\",\"version\":\"2.0.0\"}",
                URLDecoder.decode(URLDecoder.decode(posted.substring("content=".length()), "utf-8"), "utf-8"));
        WritableMap[] reply = new WritableMap[1];
        // The callback runs before getJSCodeVersion returns, so reply is filled for the asserts
        // below.
        module.getJSCodeVersion(args -> reply[0] = (WritableMap) args[0]);
        assertEquals("2.0.1", reply[0].getString("jsCodeVersion"));
        String path = reply[0].getString("jsPath");
        assertArrayEquals(bundle, Files.readAllBytes(Paths.get(path)));

        // A fresh start must hand the React host the stored bundle path.
        startAgain();
        List<ShadowLog.LogItem> hostLog = ShadowLog.getLogsForTag(ReactNativeHost.TAG);
        assertEquals("loading JS bundle " + path, hostLog.get(hostLog.size() - 1).msg);
    }

    @Test
    public void forceUpdateShowsTheDialogForANewerVersionAndTheToastForTheAppsOwn() throws Exception {
        // 2.1.0 is a newer minor than 2.0.0, which forceUpdate offers in a dialog.
        metadata = metadata("2.1.0", "2.0.0", 0);
        PluginList module = JsSide.start();

        module.forceUpdate();
        // The dialog library answers on the main looper, so the looper must be idled.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "是否升级到2.1.0版本？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

        // The same version as the app shows a toast instead of a dialog.
        metadata = metadata("2.0.0", "2.0.0", 0);
        module.forceUpdate();
        idleUntil(() -> "你已经是最新版了".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void versionComparesMajorMinorThenReviseAndRejectsBadText() {
        // compareMinor ignores revise, so 2.0.9 and 2.0.1 are equal.
        assertEquals(0, new Version("2.0.9").compareMinor(new Version("2.0.1")));
        assertTrue(new Version("2.1.0").compareMinor(new Version("2.0.9")) > 0);
        assertTrue(new Version("1.9.9").compareMinor(new Version("2.0.0")) < 0);
        // Parts compare as numbers: 10 is greater than 9.
        assertTrue(new Version("2.0.10").compareRevise(new Version("2.0.9")) > 0);
        assertTrue(new Version("2.0.1").compareRevise(new Version("2.1.0")) < 0);
        assertEquals(0, new Version("2.0.1").compareRevise(new Version("2.0.1")));
        // null is in the list on purpose; Arrays.asList accepts it.
        for (String bad : Arrays.asList(null, "", "2.0", "2.0.x", "v2.0.1")) {
            assertThrows(IllegalArgumentException.class, () -> new Version(bad));
        }
    }

    @Test
    public void aZipIsUnzippedIntoPlaceAndADownloadOfTheWrongSizeKeepsIt() throws Exception {
        // A zip bundle is unpacked, and its main.android.jsbundle entry becomes the JS code file.
        bundle = zip("main.android.jsbundle", "console.log('zip')");
        metadata = metadata("2.0.1", "2.0.0", bundle.length);
        // Starting the lazy application runs MainApplication.onCreate and its update check.
        RuntimeEnvironment.getApplication();
        awaitUpdater();
        assertEquals("2.0.1", UpdaterManage.getInstance().getLocalVersion());
        assertEquals("console.log('zip')",
                new String(Files.readAllBytes(UpdaterManage.getInstance().getJsCodeFile().toPath()), UTF_8));

        bundle = "console.log('2.0.2')".getBytes(UTF_8);
        // The declared size is one byte more than what is served, so the download is rejected and
        // 2.0.1 stays.
        metadata = metadata("2.0.2", "2.0.0", bundle.length + 1);
        UpdaterManage.getInstance().checkForUpdates();
        awaitUpdater();
        // Both bundles were fetched; only the size check kept the second one out.
        assertEquals(Arrays.asList("/update", "/bundle", "/update", "/bundle"), served);
        assertEquals("2.0.1", UpdaterManage.getInstance().getLocalVersion());
        assertEquals("console.log('zip')",
                new String(Files.readAllBytes(UpdaterManage.getInstance().getJsCodeFile().toPath()), UTF_8));
    }

    @Test
    public void metadataOfAnotherMinorOrBelowMinAppVersionDownloadsNothing() throws Exception {
        bundle = "console.log('new')".getBytes(UTF_8);
        // 2.1.1 is a different minor from the app's 2.0.0, so nothing is downloaded.
        metadata = metadata("2.1.1", "2.0.0", bundle.length);
        RuntimeEnvironment.getApplication();
        awaitUpdater();

        // min_app_version 2.0.1 is above the app's 2.0.0, so nothing is downloaded.
        metadata = metadata("2.0.2", "2.0.1", bundle.length);
        UpdaterManage.getInstance().checkForUpdates();
        awaitUpdater();
        // Only metadata requests were made, and no /bundle.
        assertEquals(Arrays.asList("/update", "/update"), served);
        assertNull(UpdaterManage.getInstance().getLocalVersion());
    }

    /**
     * With encrypt set to false, the bundle is served as plain bytes.
     */
    private static String metadata(String version, String minAppVersion, int size) {
        return "{\"version\":\"" + version + "\",\"min_app_version\":\"" + minAppVersion
                + "\",\"android_url\":\"http://127.0.0.1:18765/bundle\",\"android_size\":" + size + ",\"encrypt\":false}";
    }

    private static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Waits (bounded) until UpdaterManage's HTTP calls, the metadata and then the download, have returned. */
    private static void awaitUpdater() throws InterruptedException {
        // The wait follows the updater's own client, not the server.
        OkHttpClient client = ReflectionHelpers.getField(UpdaterManage.getInstance(), "okHttpClient");
        // 200 rounds of 50 ms bound the wait to about 10 s.
        for (int i = 0; i < 200 && client.dispatcher().runningCallsCount() > 0; i++) {
            Thread.sleep(50);
        }
        // The test fails if calls are still running after the bound.
        assertEquals(0, client.dispatcher().runningCallsCount());
    }

    /** Idles the main looper, where the dialog library's answers arrive, until done (bounded). */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps first, so background HTTP answers can arrive, and then runs what they
        // posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A new start of the app's process on the same storage: a new MainApplication and its React host. */
    private static void startAgain() throws InterruptedException {
        // attach gives the new application its base context, as the system does, before onCreate.
        MainApplication app = new MainApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        app.getReactNativeHost().getCurrentReactContext();
        // This waits for the new start's own update check as well.
        awaitUpdater();
    }
}
