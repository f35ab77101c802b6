package me.wsy.smartlock;

import com.facebook.react.ReactActivity;
import com.umeng.analytics.MobclickAgent;

public class MainActivity extends ReactActivity {
    /** Set by PluginList.initSystem once Umeng is set up. */
    public static boolean umResume = false;

    @Override
    protected void onResume() {
        super.onResume();
        // The call is skipped until initSystem sets umResume, so no Umeng call runs before Umeng
        // is set up. onPause follows the same rule.
        if (umResume) {
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (umResume) {
            MobclickAgent.onPause(this);
        }
    }
}
