package me.wsy.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactNativeHost;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

import java.util.Arrays;

import me.wsy.smartlock.PluginList.PluginList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (README): runs the app under Robolectric as Android does, then plays the
 * JavaScript side once: initSystem and getVersion on the module the host registered.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        // Only start here, so the host lines printed below come from app start-up alone, before
        // initSystem.
        PluginList module = JsSide.start();
        System.out.println("started " + JsSide.activity.getApplication().getClass().getSimpleName()
                + " and " + JsSide.activity.getClass().getSimpleName());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactNativeHost.TAG)) {
            System.out.println("host: " + item.msg);
        }
        System.out.println("module registered: " + module.getName());
        module.initSystem();
        // Runs what initSystem queued on the main looper, so the settings printed next are the
        // ones it loaded.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("initSystem: selectedSolution=" + OmniSetting.getSelectedSolution()
                + " loginName=" + OmniSetting.getLoginName() + " umResume=" + MainActivity.umResume);
        // getVersion answers through the callback, which prints all its arguments.
        module.getVersion(args -> System.out.println("getVersion -> " + Arrays.toString(args)));
    }
}
