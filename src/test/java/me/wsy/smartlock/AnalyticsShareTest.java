package me.wsy.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.react.bridge.WritableNativeMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.wsy.smartlock.PluginList.PluginList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsShareTest {
    /**
     * installShareApp registers an app that takes shares under each of these package names.
     */
    private static final String QQ = "com.tencent.mobileqq";
    private static final String WECHAT = "com.tencent.mm";

    /**
     * These are the messages logged under the tag, oldest first, kept for the whole test.
     */
    private static List<String> logs(String tag) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            found.add(item.msg);
        }
        return found;
    }

    /** Installs a fake app that takes ACTION_SEND shares, as QQ and WeChat do. */
    private static void installShareApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The package manager resolves a share to this app only if the package, the activity and
        // the filter all exist.
        shadowOf(JsSide.activity.getPackageManager()).installPackage(info);
        ComponentName share = new ComponentName(packageName, packageName + ".ShareActivity");
        shadowOf(JsSide.activity.getPackageManager()).addActivityIfNotPresent(share);
        // The filter matches any MIME type, so text, image and stream shares all resolve.
        IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "*/*");
        // Implicit intents match only filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(JsSide.activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    private static PluginList startWithQQ() throws Exception {
        // QQ is installed after init, so QQ is the only share target.
        PluginList module = JsSide.startAndInit();
        installShareApp(QQ);
        return module;
    }

    private static Intent nextShare() {
        // This takes the next started activity, or null when none was started.
        return shadowOf(JsSide.activity).getNextStartedActivity();
    }

    @Test
    public void pageViewReachesUmengAndHiAnalytics() throws Exception {
        PluginList module = JsSide.startAndInit();

        // Each page call reaches both analytics services.
        module.beginLogPageView("Home");
        module.endLogPageView("Home");

        assertTrue(logs("MobclickAgent").contains("onPageStart Home"));
        assertTrue(logs("MobclickAgent").contains("onPageEnd Home"));
        assertTrue(logs("HiAnalytics").contains("pageStart Home Home"));
        assertTrue(logs("HiAnalytics").contains("pageEnd Home"));
    }

    @Test
    public void signInsAndEventsCarryUserAttributesAndCounterToBoth() throws Exception {
        PluginList module = JsSide.startAndInit();
        WritableNativeMap attributes = new WritableNativeMap();
        attributes.putString("lock", "front");

        module.profileSignInWithPUID("u1");
        module.onProfileSignIn("WX", "u2");
        module.eventCount("open");
        module.eventCountWithAttributes("unlock", attributes);
        module.eventCountWithAttributesAndCounter("config", attributes, 5);

        // Umeng's list starts with initSystem's own onResume.
        assertEquals(List.of("onResume", "onProfileSignIn u1", "onProfileSignIn WX u2", "onEvent open",
                "onEvent unlock {lock=front}", "onEventValue config {lock=front} 5"), logs("MobclickAgent"));
        // HiAnalytics turns sign-ins into a user id and a profile, and the counter into a duration
        // attribute, so 5 becomes duration=5. An event with no attributes sends {}.
        assertEquals(List.of("setUserId u1", "setUserProfile WX u2", "onEvent open {}",
                "onEvent unlock {lock=front;}", "onEvent config {duration=5;lock=front;}"), logs("HiAnalytics"));
    }

    @Test
    public void mainActivityReportsResumeAndPauseOnlyAfterInitSystem() throws Exception {
        // Without initSystem, the activity's Umeng calls are off.
        PluginList module = JsSide.start();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(JsSide.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(JsSide.activity);
        assertEquals(List.of(), logs("MobclickAgent"));

        module.initSystem();
        // This runs what initSystem posted to the main looper before the activity's callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(JsSide.activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(JsSide.activity);

        // initSystem's own onResume, then the activity's pause and resume.
        assertEquals(List.of("onResume", "onPause", "onResume"), logs("MobclickAgent"));
    }

    @Test
    public void shareSNSHandsWebPageToQQ() throws Exception {
        PluginList module = startWithQQ();

        // A link with a thumbnail becomes a web page share. The link is the text, the description
        // the subject, and the thumbnail a Uri extra.
        module.shareSNS("QQ", "My lock", "Open it", "https://example.com/lock", "https://example.com/t.png");

        Intent share = nextShare();
        assertEquals(QQ, share.getPackage());
        assertEquals("https://example.com/lock", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("My lock", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Open it", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Uri.parse("https://example.com/t.png"), share.getParcelableExtra("thumb"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSNSPicksPlatformByNameAndReportsMissingApp() throws Exception {
        PluginList module = startWithQQ();
        // WeChat is not installed yet, so nothing is started and the failure toast shows.
        module.shareSNS("WechatSession", "t", "d", "https://example.com", "");
        assertNull(nextShare());
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        installShareApp(WECHAT);
        // Each row holds the name from JavaScript, the expected share media and the target
        // package. An empty name falls back to QQ, Qzone goes through QQ, and both WeChat scenes
        // go through WeChat.
        String[][] cases = {{"Qzone", "QZONE", QQ}, {"", "QQ", QQ},
                {"WechatSession", "WEIXIN", WECHAT}, {"WechatTimeline", "WEIXIN_CIRCLE", WECHAT}};
        for (String[] c : cases) {
            // The log is cleared so that get(0) is this share's entry.
            ShadowLog.clear();
            module.shareSNS(c[0], "t", "d", "https://example.com", "");
            assertTrue(c[0], logs("share").get(0).startsWith("share_media=" + c[1] + " "));
            assertEquals(c[0], c[2], nextShare().getPackage());
        }
    }

    @Test
    public void shareSNSBuildsImageOrTextShare() throws Exception {
        PluginList module = startWithQQ();

        // An empty link with an image makes an image share, and the thumbnail falls back to the
        // launcher icon.
        module.shareSNS("QQ", "t", "d", "", "https://example.com/p.png");
        Intent image = nextShare();
        assertEquals(Uri.parse("https://example.com/p.png"), image.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.parse("android.resource://me.wsy.smartlock/" + R.mipmap.ic_launcher),
                image.getParcelableExtra("thumb"));

        // A null link and a null image give a plain text share of the description.
        module.shareSNS("QQ", "t", "just text", null, null);
        assertEquals("just text", nextShare().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShareReachesWechatThroughFileProviderWithReadGrant() throws Exception {
        PluginList module = JsSide.startAndInit();
        installShareApp(WECHAT);

        // The link "screenhot" makes shareSNS share a screenshot of the window.
        module.shareSNS("WechatSession", "", "", "screenhot", "");

        Intent share = nextShare();
        assertEquals(WECHAT, share.getPackage());
        // The read grant is what lets WeChat open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri screen = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", screen.getScheme());
        assertEquals("me.wsy.smartlock.fileprovider", screen.getAuthority());
        try (InputStream png = JsSide.activity.getContentResolver().openInputStream(screen)) {
            Bitmap read = BitmapFactory.decodeStream(png);
            View window = JsSide.activity.getWindow().getDecorView();
            assertEquals(window.getWidth(), read.getWidth());
            assertEquals(window.getHeight(), read.getHeight());
        }
    }

    @Test
    public void miniprogramSendsWechatRequestWithPageAndThumb() throws Exception {
        PluginList module = JsSide.startAndInit();
        List<Object> sent = new ArrayList<>();
        // The proxy records sendReq requests, answers true to boolean methods and null to the
        // rest.
        MainApplication.iwxapi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) sent.add(args[0]);
                    return method.getReturnType() == boolean.class ? true : null;
                });

        // The miniprogram name sends a WeChat session request. The link becomes webpageUrl and the
        // page path is fixed.
        module.shareSNS("miniprogram", "My lock", "Open it", "https://example.com/lock", "");

        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("My lock", req.message.title);
        assertEquals("Open it", req.message.description);
        // A thumbnail is filled even when no image is passed.
        assertTrue(req.message.thumbData.length > 0);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("https://example.com/lock", mini.webpageUrl);
        assertEquals("/pages/smartlock/index", mini.path);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
    }

    @Test
    public void checkQQAndWechatInstalledAnswersMinusOneWithoutWechat() throws Exception {
        PluginList module = JsSide.startAndInit();
        List<Object> answer = new ArrayList<>();

        module.checkQQAndWechatInstalled(args -> answer.add(args[0]));

        assertEquals(List.of(-1), answer);
    }

    @Test
    public void shareFileStartsChooserWithFileAsContentStream() throws Exception {
        PluginList module = JsSide.startAndInit();
        // The file sits in external storage, and the file provider must serve it from there.
        File log = new File(Environment.getExternalStorageDirectory(), "log.txt");
        Files.write(log.toPath(), "lock log".getBytes(StandardCharsets.UTF_8));

        // The file goes through a chooser wrapping ACTION_SEND, and it is passed as a content URI,
        // not a file path.
        module.shareFile("log.txt", "", "", log.getPath());

        Intent chooser = nextShare();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://me.wsy.smartlock.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
        try (InputStream in = JsSide.activity.getContentResolver().openInputStream(stream)) {
            assertEquals("lock log", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
