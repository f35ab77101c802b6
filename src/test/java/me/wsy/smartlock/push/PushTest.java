package me.wsy.smartlock.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Callback;

import java.util.ArrayList;
import java.util.List;

import me.wsy.smartlock.JsSide;
import me.wsy.smartlock.MainApplication;
import me.wsy.smartlock.PluginList.PluginList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final List<List<Object>> answers = new ArrayList<>();
    private final Callback js = args -> answers.add(List.of(args));

    /** Sends a broadcast as the push service does, to the app's package. */
    private static void pushService(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        MainApplication.appContext.sendBroadcast(intent.setPackage(MainApplication.appContext.getPackageName()));
        // Runs the receiver on the main looper before the test checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent result(String command, int code, String addition) {
        return new Intent("com.ixintui.action.RESULT").putExtra("com.ixintui.COMMAND", command)
                .putExtra("com.ixintui.CODE", code).putExtra("com.ixintui.ADDITION", addition);
    }

    private static List<String> aliases() {
        List<String> found = new ArrayList<>();
        // Each line is one call made to the push SDK, such as "bindAlias 13800000000".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushSdkApi")) {
            found.add(item.msg);
        }
        return found;
    }

    @Test
    public void registerResultStoresTokenAndBindsPhoneAsAlias() throws Exception {
        PluginList module = JsSide.startAndInit();
        // The phone is stored before registering, since the alias bound is the stored phone.
        module.setLocalStorage("phone", "13800000000");

        pushService(result("register", 0, "token-1"));

        module.getPushToken(js);
        // getPushToken answers the token and then a second, empty argument.
        assertEquals(List.of(List.of("token-1", "")), answers);
        assertEquals(List.of("bindAlias 13800000000"), aliases());
    }

    @Test
    public void trueFalseOrFailedRegisterResultsStoreNoToken() throws Exception {
        PluginList module = JsSide.startAndInit();
        module.cleanStorage();
        module.setLocalStorage("phone", "13800000000");

        // An addition of "true" or "false" is not a token, and code 1 is a failed register; none
        // may be stored.
        pushService(result("register", 0, "true"));
        pushService(result("register", 0, "false"));
        pushService(result("register", 1, "token-2"));

        module.getPushToken(js);
        assertEquals(List.of(List.of("", "")), answers);
        assertEquals(List.of(), aliases());
    }

    @Test
    public void notificationClickStoresExtrasEmitsClickPushAndGetPushAnswersThemOnce() throws Exception {
        PluginList module = JsSide.startAndInit();

        pushService(new Intent("com.ixintui.action.notification.CLICK")
                .putExtra("com.ixintui.MESSAGE", "{\"extra\": \"{\\\"lock\\\":\\\"7\\\"}\"}"));

        assertEquals(List.of("{\"lock\":\"7\"}"), JsSide.events("clickPush"));
        module.getPush(js);
        module.getPush(js);
        // Extras are answered once; the second getPush gets "".
        assertEquals(List.of(List.of("{\"lock\":\"7\"}"), List.of("")), answers);
    }

    @Test
    public void clickWithAnObjectOrNumberExtraReachesJsAsItsText() throws Exception {
        JsSide.startAndInit();

        pushService(new Intent("com.ixintui.action.notification.CLICK")
                .putExtra("com.ixintui.MESSAGE", "{\"extra\": {\"lock\":\"8\"}}"));
        pushService(new Intent("com.ixintui.action.notification.CLICK").putExtra("com.ixintui.MESSAGE", "{\"extra\": 9}"));

        assertEquals(List.of("{\"lock\":\"8\"}", "9"), JsSide.events("clickPush"));
    }

    @Test
    public void resultWithoutCommandIsOnlyLogged() throws Exception {
        JsSide.startAndInit();

        // With no command, no alias is bound.
        pushService(new Intent("com.ixintui.action.RESULT").putExtra("com.ixintui.CODE", 0));

        assertEquals(List.of(), aliases());
    }
}
