package me.wsy.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.seltalin.omnicfglib.contants.DefaultSetting;
import com.seltalin.omnicfglib.contants.DefaultThreshold;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;

import me.wsy.smartlock.PluginList.PluginList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsWithPluginListAndInitSystemLoadsOmniDefaults() throws Exception {
        // Non-default values first, so the asserts prove initSystem reloaded the defaults instead
        // of finding them left over.
        Constants.Threshold.setSearchDeviceTime(1);
        Constants.Threshold.setObtainIpWaitTime(1);
        OmniSetting.setSelectedSolution(-1);
        OmniSetting.setDeviceMode(-1);

        PluginList module = JsSide.startAndInit();

        assertNotNull(module);
        assertEquals("PluginList", module.getName());
        // A new DefaultThreshold holds the library defaults to compare with.
        DefaultThreshold threshold = new DefaultThreshold();
        assertEquals(threshold.getSearchDeviceTime(), Constants.Threshold.SEARCH_DEVICE_TIME);
        assertEquals(threshold.getGetDeviceIpTime(), Constants.Threshold.GET_DEVICE_IP_TIME);
        assertEquals(threshold.getTotalApplyTime(), Constants.Threshold.TOTAL_APPLY_TIME);
        assertEquals(threshold.getScreenOffTimeout(), Constants.Threshold.SCREEN_OFF_TIMEOUT);
        assertEquals(threshold.getCmdDataLength(), Constants.Threshold.CMD_DATA_LENGTH);
        assertEquals(threshold.getApplyRetryCount(), Constants.Threshold.APPLY_RETRY_COUNT);
        assertEquals(threshold.getProbeMinIntervalTime(), Constants.Threshold.PROBE_MIN_INTERVAL_TIME);
        assertEquals(threshold.getApplyMinIntervalTime(), Constants.Threshold.APPLY_MIN_INTERVAL_TIME);
        assertEquals(threshold.getProbeDevicePeriod(), Constants.Threshold.PROBE_DEVICE_PERIOD);
        assertEquals(threshold.getServiceDiscoverPeriod(), Constants.Threshold.SERVICE_DISCOVER_PERIOD);
        assertEquals(threshold.getUpdateTimeoutPeriod(), Constants.Threshold.UPDATE_TIMEOUT_PERIOD);
        assertEquals(threshold.getWaitDeviceResponse(), Constants.Threshold.WAIT_DEVICE_RESPONSE);
        assertEquals(threshold.getConnectOnlyApModeTime(), Constants.Threshold.CONNECT_ONLY_AP_MODE_TIME);
        assertEquals(threshold.getObtainIpWaitTime(), Constants.Threshold.OBTAIN_IP_WAIT_TIME);

        DefaultSetting setting = new DefaultSetting();
        assertEquals(setting.getVendorId(), OmniSetting.getVendorId());
        assertEquals(setting.getSelectedSolution(), OmniSetting.getSelectedSolution());
        assertEquals(setting.getDeviceMode(), OmniSetting.getDeviceMode());
        assertEquals(setting.getDefaultPass(), OmniSetting.getDefaultPass());
        assertEquals(setting.isbDataEncrypt(), OmniSetting.isDataEncrypt());
        assertEquals(setting.isBonjourSearch(), OmniSetting.isBonjourSearch());
        assertEquals(setting.isbWispCanApply(), OmniSetting.isWispCanApply());
        // initSystem sets the login name to "admin".
        assertEquals("admin", OmniSetting.getLoginName());
        // JsSide cleared this flag before start, so true here comes from this start-up.
        assertEquals(true, MainActivity.umResume);
    }
}
