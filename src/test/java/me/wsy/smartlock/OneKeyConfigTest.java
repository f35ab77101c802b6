package me.wsy.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import me.wsy.smartlock.PluginList.PluginList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

/** One-key Wi-Fi configuration; stand-in devices answer on 127.0.0.1:5354. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyConfigTest {
    private static final String FIRST = "onekeyconfigSuccess aa:bb:cc:dd:ee:ff";
    private static final String SECOND = "onekeyconfigSuccess 11:22:33:44:55:66";

    private PluginList module;

    @Before
    public void startAppOnLocalWifi() throws Exception {
        // The phone's Wi-Fi address is set to loopback, so the app listens and searches where the
        // test sends from.
        module = JsSide.startAndInit();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) JsSide.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
    }

    @After
    public void stopConfig() {
        // Stopping after every test lets go of port 5354 for the next one.
        module.stopOneKeyConfig(Arguments.createMap());
    }

    @Test
    public void eachDeviceThatJoinedIsReportedToJsOnce() throws Exception {
        startOneKeyConfig("home", "secret");

        sendUntilReported(FIRST, answer("aabbccddeeff", "1", "1"));
        // The first device keeps answering in the second round; the assert below shows it is still
        // reported only once.
        sendUntilReported(SECOND, answer("aabbccddeeff", "1", "1"), answer("112233445566", "1", "1"));

        assertEquals(List.of(FIRST, SECOND), reports());
        // the phone's Bonjour search was set up on its Wi-Fi address
        assertTrue(ShadowLog.getLogsForTag("DEBUG_NORMAL").stream().noneMatch(log -> log.msg.contains("jmdns not created")));
    }

    @Test
    public void emptySsidOrPasswordStartsNothing() throws Exception {
        startOneKeyConfig("", "secret");
        // Each empty field alone must start nothing, so both are tried.
        startOneKeyConfig("home", "");

        sendForAWhile(answer("aabbccddeeff", "1", "1"));

        assertEquals(List.of(), reports());
    }

    @Test
    public void otherVersionOrOldConfigurationIsNotReported() throws Exception {
        startOneKeyConfig("home", "secret");

        sendUntilReported(SECOND,
                answer("aabbccddeeff", "1", "2"), answer("a1b2c3d4e5f6", "0", "1"), answer("112233445566", "1", "1"));

        assertEquals(List.of(SECOND), reports());
    }

    @Test
    public void nothingIsReportedAfterStop() throws Exception {
        startOneKeyConfig("home", "secret");
        sendUntilReported(FIRST, answer("aabbccddeeff", "1", "1"));

        module.stopOneKeyConfig(Arguments.createMap());
        sendForAWhile(answer("112233445566", "1", "1"));

        assertEquals(List.of(FIRST), reports());
        // the receive thread has let go of the port, though the device kept answering
        new DatagramSocket(5354).close();
    }

    @Test
    public void startingAgainLeavesOneReceiverOnThePort() throws Exception {
        startOneKeyConfig("home", "secret");
        // A second receiver bound to the same port would log "got socket exception".
        startOneKeyConfig("home", "secret");
        sendUntilReported(FIRST, answer("aabbccddeeff", "1", "1"));

        assertTrue(ShadowLog.getLogsForTag("DEBUG_NORMAL").stream().noneMatch(log -> log.msg.equals("got socket exception")));
    }

    @Test
    public void aBroadcastKeepsThePlainAddressOfItsDevice() throws Exception {
        OmniCfgReceiver device = new OmniCfgReceiver(new JSONObject(answer("aabbccddeeff", "1", "1")), InetAddress.getByName("127.0.0.1"));

        assertEquals("127.0.0.1", device.getServiceAddress());
    }

    private void startOneKeyConfig(String ssid, String pass) {
        WritableMap param = Arguments.createMap();
        param.putString("ssid", ssid);
        param.putString("pass", pass);
        module.startOneKeyConfig(param);
    }

    private static String answer(String mac, String newConf, String ver) {
        // The name carries the MAC without colons; JS gets it with them: "aabbccddeeff" becomes
        // "aa:bb:cc:dd:ee:ff".
        return "{\"name\":\"OMNICFG_" + mac + "\",\"version\":\"1.0\",\"sw_vid\":\"0000\",\"sw_pid\":\"0000\","
                + "\"new_conf\":\"" + newConf + "\",\"ver\":\"" + ver + "\"}";
    }

    /** The devices answer in turn, again and again (the UDP server may still be binding), until JS gets the report. */
    private static void sendUntilReported(String report, String... answers) throws Exception {
        // At 100 ms per round this waits about 10 s before failing.
        for (int round = 0; round < 100; round++) {
            send(answers);
            if (reports().contains(report)) return;
        }
        fail("no " + report + " in " + reports());
    }

    private static void sendForAWhile(String answer) throws Exception {
        // About 2 s of answers, long enough for a report to arrive if one were going to.
        for (int round = 0; round < 20; round++) send(answer);
    }

    private static void send(String... answers) throws Exception {
        // A new socket each round sends from a fresh ephemeral port.
        try (DatagramSocket device = new DatagramSocket()) {
            for (String answer : answers) {
                byte[] data = answer.getBytes(StandardCharsets.UTF_8);
                device.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), 5354));
            }
        }
        // The app receives on its own thread; the sleep gives it time, and idling runs what it
        // posted to the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "code mac" of each DeviceSearchStatus event JS got. */
    private static List<String> reports() throws Exception {
        List<String> reports = new ArrayList<>();
        for (String event : JsSide.events("DeviceSearchStatus")) {
            JSONObject json = new JSONObject(event);
            // optString gives "" when data has no mac.
            reports.add(json.getString("code") + " " + json.getJSONObject("data").optString("mac"));
        }
        return reports;
    }
}
