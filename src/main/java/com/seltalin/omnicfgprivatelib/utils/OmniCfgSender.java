/*
 * Configures devices over WiFi without joining them. Each command is written into the SSID of a
 * hidden open network that the phone adds and scans for, and devices answer through SSIDs that
 * show up in the next scan results. One scan receiver routes each scan to a handler chosen by mode
 * flags; each handler matches replies by device MAC and sequence number, moves a command state
 * machine on and reports through IWifiSenderCallback. Bonjour via JmDNS, UDP broadcast info, a
 * smart-config sender and HTTP direct mode find or configure devices in other ways. A thread
 * started by startThread polls status every two seconds, and BonjourHandler posts found devices
 * and discovery requests to its looper.
 */
package com.seltalin.omnicfgprivatelib.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.interfaces.IWifiSenderCallback;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import com.seltalin.omnicfgprivatelib.system.DebugMessage;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most public commands refuse to start while commandBusy is set and return false or nothing. Their
 * result arrives later, from the scan receiver, a timer, the handler or a direct-mode thread, as a
 * callback.
 */
public class OmniCfgSender implements UdpServer.IUdpServerCallback, Runnable
{
    /**
     * Written right after "cmd=" in a direct-mode config request, ahead of the formatted device
     * mode and the Base64 settings text.
     */
    protected static final String CMD_START_STR = "";

    // configuration steps
    public static final int SET_NONCE_AUTH = 0;
    /**
     * Nonce types are passed to setNonce and stored in nonceType. If the nonce command fails, the
     * type picks the failure callback: auth, change, or for any other value an apply failure.
     */
    public static final int SET_NONCE_CHANGE = 1;
    public static final int SET_NONCE_APPLY_WIFI = 2;

    // get WiFi status code
    public static final int GET_STATUS_NO_IP_GOT = 5;
    /**
     * Codes 3 to 7 are handled as failures by handleWifiStatusCode and onDirectModeResponse. Code
     * 2 marks a connected device. Codes 0 and 1 make direct mode ask for the status again.
     */
    public static final int GET_STATUS_PRE_NOT_AP = 8;
    public static final int GET_STATUS_IP_CONNECT_FAIL = 6;
    public static final int GET_STATUS_DEVICE_TIMEOUT = 7;
    public static final int GET_STATUS_NOT_AVAILABLE = 0;
    public static final int GET_STATUS_PASS_ERROR = 4;
    public static final int GET_STATUS_AP_NOT_FOUND = 3;
    public static final int GET_STATUS_CONNECTING = 1;
    public static final int GET_STATUS_CONNECT_SUCCESS = 2;

    // constants
    private static final int NO_RESULT = -1;
    /**
     * Command state of smart config. While it is set, matchReceiverByMac posts every unknown
     * device to BonjourHandler, and notifyProbeInfoUpdate collects connected devices without
     * ending the run.
     */
    private static final int STATE_ONE_KEY_SEARCH = 22;
    /**
     * Values returned by OmniSetting.getSelectedSolution() that oneKeyConfiguration switches on.
     * MODE_DIRECT starts nothing there.
     */
    private static final int MODE_SNIFFER = 0;
    private static final int MODE_SMART = 1;
    private static final int MODE_DIRECT = 2;
    /**
     * Passed as the name argument when JmDNS is created in initJmDNS.
     */
    private static final String PROBE_PREFIX = "";
    /**
     * Sent as the phase line of the Base64 config text in direct mode.
     */
    private static final String PHASE_NAME = "MONTAGE";

    // command states
    private static final int COMMAND_STATE_PROBE = 0;
    /**
     * findDevices dispatches on these states once a matching reply arrives. In sendCommand, states
     * 1, 3, 4, 5, 7 and 9 append targetMac to the payload on the first send.
     */
    private static final int STATE_NONCE = 1;
    private static final int STATE_SENDWIFIINFO = 2;
    private static final int STATE_APPLY = 3;
    private static final int COMMAND_STATE_STATUS = 4;
    private static final int STATE_GETADDRESS = 5;
    private static final int STATE_SETPASS = 6;
    private static final int STATE_AUTHPASS = 7;
    private static final int STATE_CHANGEPASS = 8;
    /**
     * STATE_CHANGEPASS (8) sends the encrypted old password in chunks, and STATE_CHANGE_PASS (9)
     * sends the final change command 24.
     */
    private static final int STATE_CHANGE_PASS = 9;

    /**
     * One-key states. 20 marks the per-device config loop driven by sendConfigCommands. 21 is both
     * the command state after every device finished and the per-device value in deviceStates for a
     * device whose mode command was answered.
     */
    private static final int STATE_APPLY_ENCRYPTED = 20;
    private static final int STATE_APPLY_CONNECT_FAILED = 21;

    // status polling phases of the background thread
    private static final int PHASE_SEND = 0;
    /**
     * pollPhase alternates between these. PHASE_SEND makes run() send status probes; PHASE_SCAN
     * makes run() ask for Bonjour discovery, and finishProbeRound sets PHASE_SEND again in status
     * state.
     */
    private static final int PHASE_SCAN = 1;

    // messages handled by BonjourHandler
    private static final int FOUND_ONE_DEVICE = 0;
    /**
     * FOUND_ONE_DEVICE comes from Bonjour and clears bonjourBusy once handled; FOUND_NEW_DEVICE
     * comes from UDP broadcasts or smart config; DISCOVER_SERVICE starts a discovery round on the
     * handler thread.
     */
    private static final int DISCOVER_SERVICE = 1;
    private static final int FOUND_NEW_DEVICE = 2;

    // requests sent to the device in direct mode
    private static final int DIRECT_CONFIG_CMD = 0;
    /**
     * cmdKey values for sendDirectModeRequest; onDirectModeResponse uses the same key to choose
     * the next request.
     */
    private static final int DIRECT_QUERY_CMD = 1;
    private static final int DIRECT_RESTORE_CMD = 2;

    /**
     * The device WiFi status that STATUS labels as completed; findDevices reads the detail status
     * only when the WiFi status equals 0.
     */
    private static final int STATUS_CONNECTED_CODE = 0;

    // labels of the device WiFi status
    private static final HashMap<Integer, String> STATUS = new HashMap<Integer, String>();

    /**
     * STATUS maps a device WiFi status to the label passed to onGetDeviceStatusSuccess. A number
     * without an entry, such as 3, gives null from HashMap.get.
     */
    static
    {
        STATUS.put(STATUS_CONNECTED_CODE, "COMPLETED");
        STATUS.put(1, "SCANNING");
        STATUS.put(2, "DISCONNECTED");
        STATUS.put(4, "UNKNOWN");
    }

    // cmd seq number, range: 1~63
    private int seqNum = 1;
    /**
     * Counts resends in apply and one-key configuration; it is reset to 0 when an apply or config
     * round starts and compared with APPLY_RETRY_COUNT.
     */
    private int retryCount = 0;

    /**
     * Appended to single-device payloads in sendCommand, and compared in findDevices with the
     * reply SSID from its fifth character on.
     */
    private String targetMac;
    // the item currently being configured
    private int itemIndex;
    // current command state, see constants above
    private int commandState = -1;
    // command number and payload of the last probe, kept for resending
    private int probeSeqValue;
    /**
     * Holds the payload after the MAC and device mode were appended, so a resend with skipNxtSend
     * set sends exactly the same SSID again.
     */
    private String probeSsidPayload;
    // system time (ms) the last probe command was sent out
    private long probeStartTime;
    /**
     * Set when a probe or one-key search starts. retryProbe compares the elapsed time with
     * PROBE_DEVICE_PERIOD, and retryOneKeyScan with SEARCH_LEAVE_SNIFFER_DEVICE_TIME.
     */
    private long lastProbeTime;

    /**
     * Runs run(); created anew by each startThread call.
     */
    private Thread sendThread;
    /**
     * One-shot timer that ends a Bonjour round after SERVICE_DISCOVER_PERIOD. Each
     * startServiceDiscovery cancels the old timer before making a new one, so only one round end
     * is pending.
     */
    private CountDownTimer probeTimer;
    private JmDNS jmDns;
    private WifiManager wifiManager;
    /**
     * Held while JmDNS exists, since JmDNS needs multicast packets; acquired once in initJmDNS and
     * released in stopJmDNS.
     */
    private WifiManager.MulticastLock multicastLock;
    // address of the phone, used by JmDNS
    private InetAddress localAddress;

    // last receiver that answered a command
    private OmniCfgReceiver lastReceiver;

    /**
     * Gate checked by sendDirectModeRequest. stopProbing clears it in direct mode, and that ends
     * the request loop of onDirectModeResponse.
     */
    private boolean directModeActive = false;
    // true while a command is running
    private boolean commandBusy = false;
    // true while a probe waits for scan results
    private boolean scanPending = false;
    // resend the last payload unchanged
    private boolean skipNxtSend = false;
    /**
     * Cleared when an apply discovery round starts, and set by mergeServiceInfo when the device in
     * targetDeviceMac reappears through Bonjour or UDP. finishProbeRound reads it to choose
     * success or a resend.
     */
    private boolean targetFound = false;
    /**
     * Type given to setNonce, passed back in onSetNonceSuccess and used to pick the failure
     * callback.
     */
    private int nonceType = 0;

    // background thread runs while this is true
    private boolean threadRunning = false;
    // background thread polls device status when this is true
    private boolean statusPolling = false;
    /**
     * Set when sendProbeForDevices started a status scan; onReceiveStatusScanInfo handles a scan
     * only if this or oneKeyScanPending is set.
     */
    private boolean statusScanPending = false;
    /**
     * Set by run() before each status send, so the next scan is handled even when no scan was
     * started; cleared after the scan is handled or when nothing was sent.
     */
    private boolean oneKeyScanPending = false;
    /**
     * Written by the scan handlers and finishProbeRound, and read by the polling thread.
     */
    private int pollPhase = 0;

    /**
     * MAC of the device whose pure STA apply ran out of retries; mergeServiceInfo compares with it
     * to set targetFound.
     */
    private String targetDeviceMac;  // used in apply wifi
    /**
     * Key from KeyExchange.generateKey for the device being configured. setDevicePass and
     * setChangePass always use it; setWifiInfo uses it only when encryption is on and it is not
     * null.
     */
    private byte[] cryptoKey;

    /**
     * Password chunk counters. chunkCount counts down the chunks still to send, and chunkIndex
     * counts up the one being sent; both are shared by the set-pass and change-pass flows.
     */
    private int chunkCount = 0;
    private int chunkIndex = 0;
    private String encryptedPayload;

    /**
     * Full WiFi info text, encrypted when a key exists. totalFwdCmd counts down the chunks left,
     * and currentFwdCmd marks the chunk being sent.
     */
    private String ssidPasswordPayload;
    private int totalFwdCmd = 0;
    private int currentFwdCmd = 0;

    /**
     * Built once in the constructor and added to JmDNS for each discovery round, then removed by
     * finishProbeRound.
     */
    private ServiceListener serviceListener = null;
    private boolean bonjourListening = false;			// if ServiceListener is registered
    /**
     * Created with this sender; its messages run on the looper of the thread that builds the
     * sender.
     */
    private BonjourHandler bonjourHandler = new BonjourHandler(this);

    // all devices that were found
    private ArrayList<OmniCfgReceiver> foundDevices = new ArrayList<OmniCfgReceiver>();
    /**
     * Devices reported as connected in one-key mode. The collect methods fill it, and
     * notifyProbeInfoUpdate passes it to onUpdateProbeInfo.
     */
    private ArrayList<OmniCfgReceiver> connectedDevices = new ArrayList<OmniCfgReceiver>();

    /**
     * Probe filter set by probeDevice. When both vendorId and productId are empty, every device
     * passes.
     */
    private String vendorId = "";
    private String productId = "";
    /**
     * True from posting one Bonjour result until BonjourHandler has added it, so only one resolved
     * service is posted at a time.
     */
    private boolean bonjourBusy = false;				// Bonjour result being handled

    /**
     * Single entry for scan results. One-key mode comes first, then commands (direct or normal)
     * when status polling is off, then status polling. Each handler checks its own pending flag,
     * so a scan it did not ask for is ignored.
     */
    private BroadcastReceiver wifiScanReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            if(OmniSetting.IS_NEED_LEAVE_SNIFFER)
            {
                onReceiveScanInfoLeaveVersion();
                return;
            }
            else if (!statusPolling)
            {
                if (OmniSetting.isInDirectMode())
                {
                    collectDirectModeDevices();
                }
                else
                {
                    findDevices();
                }
            }
            else
            {
                onReceiveStatusScanInfo();
            }
        }
    };

    /**
     * Set by mergeServiceInfo; finishProbeRound then sends one update to the UI and clears it.
     */
    private boolean devicesChanged = false;

    private int totalSize;

    // per device step in one-key configuration: 1 nonce, 2 WiFi info, 3 device mode, 21 done
    private ArrayList<Integer> deviceStates = new ArrayList<Integer>();
    /**
     * During one-key config these lists follow foundDevices index by index. removeDevice drops the
     * same index from all of them, and buildApplyCommand and the scan handler read them by that
     * index.
     */
    private ArrayList<byte[]> deviceKeys = new ArrayList<byte[]>();
    private ArrayList<Integer> deviceChunkTotals = new ArrayList<Integer>();
    private ArrayList<Integer> deviceChunkIndexes = new ArrayList<Integer>();
    private ArrayList<String> devicePayloads = new ArrayList<String>();

    /**
     * WiFi credentials for one-key and direct mode, set by oneKeyConfiguration or
     * directModeConfiguration.
     */
    private String ssid = "";
    private String wifiPassword = "";

    /**
     * Address of the device in direct mode, read from DHCP info and used for every HTTP request.
     */
    private String gatewayAddress;

    // delegate to all the callbacks
    private IWifiSenderCallback callback;

    /**
     * Registers the scan receiver on the activity, so unRegister must be called with the same
     * activity before it is destroyed. JmDNS is not created here; probeDevice and the other flows
     * call initJmDNS.
     */
    public OmniCfgSender(Activity activity, IWifiSenderCallback callback)
    {
        this.callback = callback;

        // Below API 16 only a warning dialog is shown; construction goes on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            showApiWarning(activity);

        wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

        activity.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        lastReceiver = new OmniCfgReceiver();

        // Read once here; changeJmDnsLocalHost reads it again when the network changes.
        localAddress = getPhoneAddress();

        // create JmDns listener for Bonjour
        createServiceListener();
    }

    /**
     * Passes this sender, the IUdpServerCallback, to the UdpServer instance and resets it, so
     * broadcast info comes back through onReceiveBroadcastInfo.
     */
    public void startUdpServer()
    {
        UdpServer.getInstance(this).reset(this);
    }

    public void stopUdpServer()
    {
        UdpServer.getInstance(this).stopUdpServer();
    }

    /**
     * The click listener is set after show() because AlertDialog.getButton returns the button only
     * once the dialog has been shown.
     */
    private void showApiWarning(Activity activity)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Warning");
        builder.setCancelable(false);
        builder.setPositiveButton("Confirm", null);

        String msg = "Current build sdk version is under VERSION_CODES.JELLY_BEAN(api level 16)." +
                     "\nException may occur during execution of OmniConfig library.";

        builder.setMessage(msg);

        final AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (dialog.isShowing())
                {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Returns the phone's WiFi IPv4 address for JmDNS; on UnknownHostException the error is logged
     * and the address held so far is returned.
     */
    private InetAddress getPhoneAddress()
    {
        InetAddress address = null;

        try
        {
            address = InetAddress.getByName("10.0.0.2");

            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

            // WifiInfo gives the address as an int with the first octet in the low byte, so the
            // bytes are taken low to high. Example: 0x0164A8C0 gives bytes C0, A8, 64, 01, that is
            // 192.168.100.1.
            address = InetAddress.getByAddress(new byte[]{(byte) ipAddress, (byte) (ipAddress >> 8), (byte) (ipAddress >> 16), (byte) (ipAddress >> 24)});
        }
        catch (UnknownHostException e)
        {
            DebugMessage.getInstance().debug(String.format("getDeviceIpAddress Error: %s", e.getMessage()), DebugMessage.DEBUG_NORMAL);
        }

        return address;
    }

    /**
     * Starts one Bonjour round. The AsyncTask adds the listener, and the round ends in
     * finishProbeRound, at once when Bonjour search is off or when the timer fires.
     */
    private void startServiceDiscovery()
    {
        DebugMessage.getInstance().debug("startServiceDiscovery()", DebugMessage.DEBUG_NORMAL);

        bonjourBusy = false;

        // Listener registration runs in an AsyncTask, off the calling thread.
        new AsynchronousExecutor().execute(jmDns);
        // An apply round checks whether the target device appears again, so the flag is cleared
        // before the round.
        if(commandState == STATE_APPLY)  targetFound = false;
        if(!OmniSetting.getBonjourSearch())
        {
            finishProbeRound();
        }
        else
        {
            // Cancel the old timer if we've run it before
            if (probeTimer != null)  probeTimer.cancel();

            // Total time and tick interval are the same, so onTick does nothing and onFinish ends
            // the round once.
            probeTimer = new CountDownTimer(Constants.Threshold.SERVICE_DISCOVER_PERIOD,
                                            Constants.Threshold.SERVICE_DISCOVER_PERIOD)
            {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                    finishProbeRound();
                }
            };
            probeTimer.start();
        }
    }

    /**
     * Ends a discovery round. It reports device changes, removes the Bonjour listener, then picks
     * the next step from the command state: restart one-key commands, resend a probe, finish or
     * resend an apply, or let polling send again.
     */
    private void finishProbeRound()
    {
        if(OmniSetting.IS_NEED_LEAVE_SNIFFER || devicesChanged)
        {
            notifyProbeInfoUpdate();
            devicesChanged = false;
        }

        // Removing the listener stops the search for this round; the next round adds it again.
        if(bonjourListening && jmDns != null && serviceListener != null)
        {
            // stop current Bonjour search by removing its listener
            jmDns.removeServiceListener("", serviceListener);
            bonjourListening = false;
        }

        // In one-key config a round that started after too many retries restarts the per-device
        // commands with a fresh retry count.
        if(commandState == STATE_APPLY_ENCRYPTED)
        {
            retryCount = 0;
            sendConfigCommands();
            return;
        }

        // While probing, the last probe is resent unchanged, so scanning goes on after the Bonjour
        // round.
        if(commandBusy && commandState == COMMAND_STATE_PROBE)
        {
            skipNxtSend = true;
            sendCommand(probeSeqValue, probeSsidPayload);
            return;
        }
        else if(commandBusy && commandState == STATE_APPLY)
        {
            // Apply reached its retry limit. If the device did not appear on the network, the
            // apply command is sent again with a fresh count; otherwise the apply counts as done.
            if(!targetFound)
            {
                retryCount = 0;
                skipNxtSend = true;
                sendCommand(probeSeqValue, probeSsidPayload);
            }
            else onApplyWifiConfigSuccess();

            return;
        }
        else if(commandState == COMMAND_STATE_STATUS)
        {
            // Lets run() send the next status probe on its next tick.
            pollPhase = PHASE_SEND;
        }
    }

    /**
     * Callback from UdpServer with the broadcast info of a device.
     */
    @Override
    public void onReceiveBroadcastInfo(String broadcastInfo, InetAddress senderAddress)
    {
        // A parse failure or an invalid version drops the packet without any callback.
        DebugMessage.getInstance().debug("onReceiveBroadcastInfo()", DebugMessage.DEBUG_NORMAL);

        OmniCfgReceiver receiver;

        try
        {
            JSONObject object = new JSONObject(broadcastInfo);
            receiver = new OmniCfgReceiver(object, senderAddress);
        }
        catch (Exception e)
        {
            DebugMessage.getInstance().debug("Got exception: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            return;
        }

        if(!receiver.isValidBroadcast())
        {
            DebugMessage.getInstance().debug("Invalid \"ver\" data", DebugMessage.DEBUG_NORMAL);
            return;
        }

        // forceUpdate makes matchReceiverByMac merge info for a known device even when its version
        // did not change. Only unknown devices, in probe state and outside one-key mode, go on to
        // the filter.
        if(!matchReceiverByMac(receiver, false, true)
           && commandState == COMMAND_STATE_PROBE
           && !OmniSetting.IS_NEED_LEAVE_SNIFFER)
        {
            // Example: vendorId "01" and productId "02" let through only a device with the same
            // vid and pid; both empty let every device through.
            int allow = 0;
            if(receiver.getStrVid().equals(vendorId) && receiver.getStrPid().equals(productId))
                allow = 1;

            if(vendorId.equals("") && productId.equals(""))
            {
                allow = 1;
            }

            if(allow == 0)
            {
                DebugMessage.getInstance().debug("Invalid \"vid or pid\" data", DebugMessage.DEBUG_NORMAL);
            }

            // The device is posted to BonjourHandler, so foundDevices grows on the handler thread,
            // and only while the polling thread runs.
            if(receiver.isConnect() && allow == 1 && threadRunning)
            {
                Message msg = Message.obtain();
                msg.obj = receiver;
                msg.what = FOUND_NEW_DEVICE;
                if(!bonjourHandler.sendMessage(msg))
                {
                    DebugMessage.getInstance().debug("Send UPDATE_BROADCAST_INFO message failed", DebugMessage.DEBUG_NORMAL);
                }
            }
        }
    }

    /**
     * Takes the multicast lock once and keeps it. An existing JmDNS is closed before a new one is
     * bound to localAddress; this runs on each probe, apply success and one-key step.
     */
    public void initJmDNS()
    {
        try
        {
            DebugMessage.getInstance().debug("initJmDNS()", DebugMessage.DEBUG_NORMAL);
            // JmDNS needs a multicast lock to receive packets
            if (multicastLock == null)
            {
                multicastLock = wifiManager.createMulticastLock(getClass().getName());
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
            }
            if (jmDns != null) jmDns.close();
            jmDns = JmDNS.create(localAddress, PROBE_PREFIX);
        }
        catch (IOException e)
        {
            DebugMessage.getInstance().debug("IOException - jmdns not created", DebugMessage.DEBUG_NORMAL);
        }
    }

    /**
     * Close and release run on a new thread, so the caller does not wait for JmDNS to shut down.
     * Both fields are set to null, so initJmDNS creates them again later.
     */
    public void stopJmDNS()
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    DebugMessage.getInstance().debug("stopJmDNS()", DebugMessage.DEBUG_NORMAL);
                    if(jmDns != null)
                    {
                        jmDns.close();
                        jmDns = null;
                    }

                    if(multicastLock != null)
                    {
                        multicastLock.release();
                        multicastLock = null;
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the phone address again and rebuilds JmDNS only if one already exists.
     */
    public void changeJmDnsLocalHost()
    {
        localAddress = getPhoneAddress();

        if(jmDns != null)  initJmDNS();
    }

    /**
     * Resolves a Bonjour service when it is found and reports new devices.
     */
    private void createServiceListener()
    {
        // Resolves a service when it is added, and posts an unknown device to BonjourHandler once
        // it is resolved.
        serviceListener = new ServiceListener() {
            @Override
            public void serviceResolved(ServiceEvent event)
            {
                DebugMessage.getInstance().debug("Service resolved: "
                                 + event.getInfo().getQualifiedName()
                                 + ", address: " + event.getInfo().getHostAddresses()[0], DebugMessage.DEBUG_NORMAL);

                ServiceInfo info = event.getInfo();
                OmniCfgReceiver receiver = new OmniCfgReceiver(info);

                // for test device
                if(OmniSetting.IS_TEST_DEVICE && !receiver.getSsidMac().contains(OmniSetting.TEST_DEVICE)) return;

                // A known device has its info merged in place. Only an unknown device in probe
                // state that passes the vid/pid filter is posted, and bonjourBusy lets one post
                // wait at a time.
                if(!matchReceiverByMac(receiver, false) && commandState == COMMAND_STATE_PROBE)
                {
                    int allow = (receiver.getStrVid().equals(vendorId) && receiver.getStrPid().equals(productId)) ? 1 : 0;
                    allow = (vendorId.equals("") && productId.equals("")) ? 1 : allow;

                    if(receiver.isConnect() && !bonjourBusy && allow == 1)
                    {
                        bonjourBusy = true;
                        Message msg = Message.obtain();
                        msg.obj = receiver;
                        msg.what = FOUND_ONE_DEVICE;

                        bonjourHandler.sendMessage(msg);
                    }
                }
            }

            @Override
            public void serviceRemoved(ServiceEvent event)
            {
                DebugMessage.getInstance().debug("Service removed: " + event.getName(), DebugMessage.DEBUG_NORMAL);
            }

            @Override
            public void serviceAdded(ServiceEvent event)
            {
                // A new service event carries only type and name, so resolution is requested with
                // a timeout of 1L; the resolved info arrives in serviceResolved.
                jmDns.requestServiceInfo(event.getType(), event.getName(), 1L);
            }
        };
    }

    /**
     * Needs the activity that built this sender. It also ends any discovery round, stops JmDNS on
     * its own thread and stops the UDP server.
     */
    public void unRegister(Activity activity)
    {
        activity.unregisterReceiver(wifiScanReceiver);

        finishProbeRound();
        stopJmDNS();

        UdpServer.getInstance(this).stopUdpServer();
    }

    public void setTargetMac(String s)
    {
        targetMac = s;
    }

    public String getTargetMac()
    {
        return targetMac;
    }

    /**
     * Index into foundDevices of the device that single-device commands target. Callers must set
     * it and targetMac before those commands, since sendCommand reads foundDevices at this index.
     */
    public void setItemIndex(int index)
    {
        itemIndex = index;
    }

    /**
     * True while any command runs, not only a probe.
     */
    public boolean isProbing()
    {
        return commandBusy;
    }

    /**
     * Sends one command as a hidden network SSID and starts a scan. A null payload does nothing; a
     * refused network leads to a new sequence number and a retry.
     */
    private void sendCommand(int cmdNum, String ssidPayload)
    {
        if(ssidPayload == null) return;

        clearNetworkId();

        StringBuilder sb = new StringBuilder("");

        // A probe uses the sender's own seqNum; every other command uses the target device's
        // seqNum, so itemIndex must be valid. The number is shifted left by two before it is
        // formatted.
        if(commandState == COMMAND_STATE_PROBE)
        {
            sb.append(String.format("", seqNum << 2));
        }
        else
        {
            sb.append(String.format("", foundDevices.get(itemIndex).getSeqNum() << 2));
        }
        sb.append(String.format("", cmdNum));

        // commands for a single device carry its MAC, unless the payload is resent
        if((commandState == STATE_NONCE || commandState == COMMAND_STATE_STATUS
            || commandState == STATE_GETADDRESS || commandState == STATE_APPLY
            || commandState == STATE_AUTHPASS || commandState == STATE_CHANGE_PASS) && !skipNxtSend)
        {
            // skipNxtSend marks a resend of probeSsidPayload, which already carries the MAC and
            // mode, so they are not appended a second time.
            ssidPayload += targetMac;
        }
        // The device mode is added after the MAC only on the first apply send.
        if(commandState == STATE_APPLY && !skipNxtSend)
            ssidPayload += String.format("", OmniSetting.getDeviceMode());

        // The flag covers this one call only.
        skipNxtSend = false;

        sb.append(String.format("", ssidPayload.length()));
        sb.append(ssidPayload);

        // Kept so retryProbe, finishProbeRound and retryOneKeyScan can send the same command
        // again.
        probeSeqValue = cmdNum;
        probeSsidPayload = ssidPayload;

        DebugMessage.getInstance().debug("Probe SSID = " + sb.toString(), DebugMessage.DEBUG_NORMAL);

        try {
            WifiConfiguration config = new WifiConfiguration();

            config.allowedAuthAlgorithms.clear();
            config.allowedGroupCiphers.clear();
            config.allowedKeyManagement.clear();
            config.allowedPairwiseCiphers.clear();
            config.allowedProtocols.clear();
            // The SSID is quoted, as WifiConfiguration expects for text SSIDs, and the network is
            // hidden and open, with no key management.
            config.SSID = "\"" + sb.toString() + "\"";

            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            // A network left over with the same SSID is removed before the new one is added.
            WifiConfiguration existingConfig = findConfiguredNetwork(sb.toString());
            if(existingConfig != null) wifiManager.removeNetwork(existingConfig.networkId);

            int netId = wifiManager.addNetwork(config);
            // When addNetwork returns -1, the sequence number moves on and retryProbe resends
            // probeSsidPayload, which was already saved above.
            if(netId == -1)
            {
                advanceSeqNum();
                retryProbe();
                return;
            }

            // scanPending tells the scan handler that the next scan answers this command;
            // enableNetwork with false does not disconnect other networks.
            scanPending = true;
            wifiManager.enableNetwork(netId, false);
            wifiManager.startScan();

            // Time the command went out.
            probeStartTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Compares with the quoted form, since configured SSIDs are stored in quotes. Returns null
     * when the list is null or nothing matches.
     */
    private WifiConfiguration findConfiguredNetwork(String ssid)
    {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if(configs == null) return null;

        for(WifiConfiguration config : configs)
        {
            if(config.SSID.equals("\"" + ssid + "\""))
                return config;
        }

        return null;
    }

    /**
     * Status polling: adds one hidden network per device that still needs a status, as command 5
     * with its SSID MAC, then starts one scan, in status state only.
     */
    private void sendProbeForDevices()
    {
        clearNetworkId();

        long now = System.currentTimeMillis();

        List<Integer> netIds = new ArrayList<Integer>();
        for (int i = 0; i < foundDevices.size(); ++i)
        {
            OmniCfgReceiver receiver = foundDevices.get(i);

            StringBuilder sb = new StringBuilder("");
            // only devices still waiting for their WiFi status are queried
            if ((!receiver.isConfig() || receiver.isConnect()) && receiver.isHaveWifiStatus())
                continue;

            // A device that timed out stays skipped. A device has WAIT_DEVICE_RESPONSE ms from its
            // first status probe, and -1 means its clock has not started yet.
            if(receiver.isNoResponse()) continue;

            if (receiver.getStartGetStatusTime() == -1)
                receiver.setStartGetStatusTime(now);
            if(now - receiver.getStartGetStatusTime() > Constants.Threshold.WAIT_DEVICE_RESPONSE)
            {
                DebugMessage.getInstance().debug("The device doesn't respond within the time(" +
                        "Threshold.WAIT_DEVICE_RESPONSE), MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                receiver.setNoResponse(true);
                continue;
            }
            else
            {
                sb.append(String.format("", receiver.getSeqNum() << 2));
            }

            // Command number 5 asks the device for its status.
            sb.append(String.format("", 5));
            String payload = receiver.getSsidMac();
            sb.append(String.format("", payload.length()));
            sb.append(payload);

            DebugMessage.getInstance().debug("Probe SSID = " + sb.toString(), DebugMessage.DEBUG_NORMAL);
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + sb.toString() + "\"";
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            WifiConfiguration existingConfig = findConfiguredNetwork(sb.toString());
            if(existingConfig != null) wifiManager.removeNetwork(existingConfig.networkId);

            int netId = wifiManager.addNetwork(config);
            // A network the system refuses is skipped, and the other devices still get their
            // probe.
            if(netId != -1)
            {
                wifiManager.enableNetwork(netId, false);

                netIds.add(netId);
            }
        }

        // With no network added, or outside status state, the poll moves to the Bonjour phase
        // instead of waiting for a scan.
        if(netIds.size() != 0 && commandState == COMMAND_STATE_STATUS)
        {
            statusScanPending = true;
            wifiManager.startScan();
        }
        else
        {
            statusScanPending = false;
            oneKeyScanPending = false;
            pollPhase = PHASE_SCAN;
        }
    }

    /**
     * Removes configured networks whose unquoted SSID passes the prefix check. It runs before each
     * new probe and at the start of each scan handled.
     */
    public void clearNetworkId()
    {
        DebugMessage.getInstance().debug("clearNetworkId()", DebugMessage.DEBUG_NORMAL);

        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

        if(configs != null)
        {
            for (WifiConfiguration tmp : configs)
            {
                String ssid = tmp.SSID.replace("\"", "");
                if (ssid.startsWith(""))
                    wifiManager.removeNetwork(tmp.networkId);
            }
        }
        DebugMessage.getInstance().debug("clearNetworkId() finished", DebugMessage.DEBUG_NORMAL);
    }

    // resends the last probe, or turns to Bonjour when probing takes too long
    private void retryProbe()
    {
        // In probe state, once PROBE_DEVICE_PERIOD has passed since the probe began, a Bonjour
        // round runs, and its end in finishProbeRound resends the probe. Example: a period of
        // 10000 ms with 10500 ms passed starts discovery.
        if(commandState == COMMAND_STATE_PROBE
                && System.currentTimeMillis() - lastProbeTime > Constants.Threshold.PROBE_DEVICE_PERIOD)
        {
            startServiceDiscovery();
        }
        else
        {
            // For apply in pure STA mode, after APPLY_RETRY_COUNT resends the device is marked
            // configured and a Bonjour round looks for its MAC on the network; mergeServiceInfo
            // sets targetFound if it shows up.
            if (commandState == STATE_APPLY && OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE)
            {
                retryCount++;
                if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT)
                {
                    foundDevices.get(itemIndex).setConfig(true);
                    targetDeviceMac = foundDevices.get(itemIndex).getDeviceMac();
                    startServiceDiscovery();
                    return;
                }
            }

            // Every other case resends the last SSID unchanged.
            skipNxtSend = true;
            sendCommand(probeSeqValue, probeSsidPayload);
        }
    }

    /**
     * In probe state seqNum wraps from MAX_SEQ_NUM to 1. Otherwise the target device's own number
     * is advanced, if itemIndex is inside foundDevices.
     */
    private void advanceSeqNum()
    {
        if(commandState == COMMAND_STATE_PROBE)
        {
            seqNum++;
            if(seqNum > Constants.MAX_SEQ_NUM) seqNum = 1;
        }
        else if(itemIndex < foundDevices.size())
        {
            foundDevices.get(itemIndex).plusSeqNum();
        }
    }

    /**
     * Undoes advanceSeqNum in probe state, wrapping 1 back to MAX_SEQ_NUM, so a probe that found a
     * device keeps its number for the next resend.
     */
    private void rewindSeqNum()
    {
        if(commandState == COMMAND_STATE_PROBE)
        {
            seqNum--;
            if(seqNum == 0) seqNum = Constants.MAX_SEQ_NUM;
        }
    }

    public int getSeqNum()
    {
        return seqNum;
    }

    public void setSeqNum(int seqNum)
    {
        this.seqNum = seqNum;
    }

    /**
     * Handles a scan for probes and single-device commands. It reads replies from device SSIDs,
     * updates foundDevices, then moves the state machine on, retries, or reports failure.
     */
    @TargetApi(17)
    private void findDevices()
    {
        // Only scans asked for by sendCommand while a command runs are handled; the flag is
        // cleared, so a second scan event is ignored.
        if(scanPending == false || !commandBusy)
            return;
        else
            scanPending = false;

        clearNetworkId();

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if(isScanResultEmpty(scanResults)) return;

        try
        {
            int status = 0;
            // Results are read from last to first.
            int scanned = scanResults.size() - 1;

            for (; scanned >= 0; --scanned)
            {
                ScanResult scanResult = scanResults.get(scanned);
                String ssid = scanResult.SSID;

                // An SSID that fails the prefix check, or in test mode does not contain the test
                // device string, is skipped.
                if (!ssid.startsWith("") ||
                    (OmniSetting.IS_TEST_DEVICE && !ssid.contains(OmniSetting.TEST_DEVICE)))
                    continue;

                OmniCfgReceiver receiver = new OmniCfgReceiver(ssid, scanResult.BSSID);
                OmniCfgReceiver foundReceiver = null;
                for (OmniCfgReceiver tmp : foundDevices)
                {
                    if (tmp.getDeviceMac().equals(receiver.getDeviceMac()))
                    {
                        foundReceiver = tmp;
                        break;
                    }
                }

                // In probe state a success reply with the current seqNum is sorted by reply type:
                // 0 is a new device, 1 its WiFi status, 2 its nonce. status then marks that a
                // matching reply was seen.
                if(commandState == COMMAND_STATE_PROBE && receiver.isCmdSuccess() && receiver.getSeqNum() == seqNum)
                {
                    switch (receiver.getResponseCmd())
                    {
                        case 0:     // find a device from probe
                            if(Build.VERSION.SDK_INT >= 17) receiver.setTimeStamp(scanResult.timestamp);
                            receiver.checkIsConfiged();
                            // A device already in the list, or merged by matchReceiverByMac, is
                            // not added again.
                            if (foundReceiver == null && !matchReceiverByMac(receiver, true))
                            {
                                receiver.initVendorAndProduct();
                                foundDevices.add(receiver);
                                lastReceiver.resetCmdSuccess();
                                DebugMessage.getInstance().debug(
                                                "Find new device by probe, MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                            }
                            break;

                        case 1:
                            if (foundReceiver != null)
                            {
                                // The detail status is applied only when the WiFi status is 0, the
                                // value STATUS labels as completed.
                                if(receiver.getWifiStatus() == 0)
                                    handleWifiStatusCode(foundReceiver, receiver.getDetailWifiStatus());

                                foundReceiver.setHaveWifiStatus(true);
                                foundReceiver.checkIsSupportConfigTimeout(receiver.getArrayBssid());
                            }
                            break;

                        case 2:
                            if(foundReceiver != null)
                            {
                                // The nonce from the scan lets setNonce skip its own nonce command
                                // later.
                                foundReceiver.setScanNonce(receiver.getDeviceNonce());
                            }
                            break;

                        default:
                            break;
                    }
                    status = 1;
                }
                else if (foundDevices.size() > itemIndex && ssid.substring(4).equals(targetMac)
                    && receiver.getSeqNum() == foundDevices.get(itemIndex).getSeqNum()
                    && foundReceiver != null && receiver.getResponseCmd() == 0)
                {
                    // Other states accept only a reply from targetMac with that device's seqNum.
                    // On API 17 and up, a result that is not newer than the last one seen is an
                    // old reply and ends the loop.
                    if(Build.VERSION.SDK_INT >= 17)
                    {
                        if(foundReceiver.getTimeStamp() >= scanResult.timestamp) break;
                        foundReceiver.setTimeStamp(scanResult.timestamp);
                    }
                    lastReceiver = receiver;
                    status = 1;
                    break;
                }
            }

            // A matching success reply advances the sequence number, then runs the next step for
            // the current state.
            if(status == 1 && lastReceiver.isCmdSuccess())
            {
                advanceSeqNum();

                switch(commandState)
                {
                    case COMMAND_STATE_PROBE:  // find new device by probe
                        // A probe rewinds at once, so later probes keep the same number.
                        rewindSeqNum();
                        notifyProbeInfoUpdate();
                        retryProbe();
                        break;

                    case STATE_NONCE:
                        onReceiveNonceSuccess();
                        break;

                    case STATE_SENDWIFIINFO:
                        sendNextWifiInfoChunk();
                        break;

                    case STATE_APPLY:
                        onApplyWifiConfigSuccess();
                        break;

                    case COMMAND_STATE_STATUS:
                        onReceiveStatusSuccess(lastReceiver.getWifiStatus());
                        break;

                    case STATE_GETADDRESS:
                        onReceiveAddressSuccess(lastReceiver.getAddress());
                        break;

                    case STATE_SETPASS:
                        sendNextPassChunk();
                        break;

                    case STATE_AUTHPASS:
                        onReceiveAuthPassSuccess();
                        break;

                    case STATE_CHANGEPASS:
                        sendNextChangePassChunk();
                        break;

                    case STATE_CHANGE_PASS:
                        onReceiveChangePassSuccess();
                        break;
                }
            }
            else
            {
                // No matching reply: resend, or start Bonjour once the probe time is up.
                if(status == 0)
                {
                    retryProbe();
                }
                else
                {
                    // A matching reply without success ends the command and reports the failure
                    // for the state; in probe state it only retries.
                    DebugMessage.getInstance().debug("COMMAND ERROR!!!, BSSID = " + lastReceiver.getWifiData(), DebugMessage.DEBUG_NORMAL);
                    advanceSeqNum();
                    commandBusy = false;

                    switch(commandState)
                    {
                        case COMMAND_STATE_PROBE:
                            retryProbe();
                            break;
                        case STATE_NONCE:
                            if(nonceType == SET_NONCE_AUTH)
                                callback.onAuthDevicePassFailed(true);
                            else if(nonceType == SET_NONCE_CHANGE)
                                callback.onChangeDevicePassFailed();
                            else
                                callback.onApplyWifiConfigFailed();
                            break;
                        case STATE_SENDWIFIINFO:
                        case STATE_APPLY:
                            callback.onApplyWifiConfigFailed();
                            break;
                        case COMMAND_STATE_STATUS:
                            callback.onGetDeviceStatusFailed();
                            break;
                        case STATE_GETADDRESS:
                            callback.onGetDeviceAddressFailed();
                            break;
                        case STATE_SETPASS:
                        case STATE_AUTHPASS:
                            callback.onAuthDevicePassFailed(false);
                            break;
                        case STATE_CHANGEPASS:
                        case STATE_CHANGE_PASS:
                            callback.onChangeDevicePassFailed();
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Direct mode: each visible access point is added as a configured and connected device with
     * its SSID, BSSID and capabilities, and the probe ends at once with success or failure.
     */
    private void collectDirectModeDevices()
    {
        if(scanPending == false || !commandBusy) return;

        scanPending = false;
        clearNetworkId();

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if(isScanResultEmpty(scanResults)) return;

        for (ScanResult scanResult : wifiManager.getScanResults())
        {
            OmniCfgReceiver tmpReceiver = new OmniCfgReceiver(scanResult.SSID, scanResult.BSSID);

            tmpReceiver.setDeviceApInfo(scanResult.SSID, scanResult.BSSID, scanResult.capabilities);
            tmpReceiver.setHaveWifiStatus(true);
            tmpReceiver.setConfig(true);
            tmpReceiver.setConnect(true);
            foundDevices.add(tmpReceiver);
        }

        commandBusy = false;
        if(foundDevices.size() != 0)
        {
            callback.onGetProbeInfoSuccess(foundDevices);
        }
        else callback.onGetProbeInfoFailed();
    }

    /**
     * Removes surrounding quotes; for example "\"Home\"" gives Home. A string without quotes at
     * both ends comes back as it is.
     */
    private String stripQuota(String ssid)
    {
        if (ssid.startsWith("\"") && ssid.endsWith("\""))  return ssid.substring(1, ssid.length() - 1);

        return ssid;
    }

    /**
     * Handles a status scan. For each known device whose reply has the right seqNum, it records
     * the first status, skips a failed reply with a new seqNum, or applies the connect result
     * after an apply.
     */
    private void onReceiveStatusScanInfo()
    {
        // The scan is handled only while polling and only when a status send asked for it.
        if(!statusPolling || !(statusScanPending || oneKeyScanPending)) return;
        else
        {
            statusScanPending = false;
        }

        clearNetworkId();

        List<ScanResult> scanResults = wifiManager.getScanResults();
        if(isScanResultEmpty(scanResults)) return;

        String mac = "";
        int index = -1;
        try
        {
            for (ScanResult scanResult : scanResults)
            {
                String ssid = scanResult.SSID;
                if (!ssid.startsWith("") ||
                    (OmniSetting.IS_TEST_DEVICE && !ssid.contains(OmniSetting.TEST_DEVICE)))
                    continue;

                OmniCfgReceiver receiver = new OmniCfgReceiver(ssid, scanResult.BSSID);
                mac = receiver.getDeviceMac();

                index = -1;
                for(OmniCfgReceiver tmp : foundDevices)
                {
                    if (tmp.getDeviceMac().equals(mac))
                    {
                        index = foundDevices.indexOf(tmp);
                        break;
                    }
                }

                if(index == -1) continue;

                OmniCfgReceiver cfgReceiver = foundDevices.get(index);

                // A reply with an old seqNum belongs to an earlier poll and is skipped.
                if(receiver.getSeqNum() != cfgReceiver.getSeqNum()) continue;

                // A device that is not configured only needs its first status; it is marked, and
                // its support for config timeout is read from the BSSID bytes.
                if(!cfgReceiver.isConfig() && !cfgReceiver.isHaveWifiStatus())
                {
                    cfgReceiver.setHaveWifiStatus(true);
                    cfgReceiver.checkIsSupportConfigTimeout(receiver.getArrayBssid());
                    continue;
                }

                // A failed reply moves the device to its next seqNum, so the next poll uses a new
                // number.
                if(!receiver.isCmdSuccess())
                {
                    cfgReceiver.plusSeqNum();
                    continue;
                }
                else
                {
                    DebugMessage.getInstance().debug("Device = " + receiver.getSsidMac(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + receiver.getWifiData(), DebugMessage.DEBUG_NORMAL);
                }

                int returnCode = receiver.getWifiStatus();

                cfgReceiver.setHaveWifiStatus(true);
                cfgReceiver.plusSeqNum();
                // Only a configured device that is not yet connected takes the status. Its flags
                // fall back to their values before apply, and handleWifiStatusCode then sets them
                // for success or failure.
                if(returnCode == 0 && cfgReceiver.isConfig() && !cfgReceiver.isConnect())
                {
                    cfgReceiver.setConfig(cfgReceiver.isConnectBeforeApply());
                    cfgReceiver.setConnect(cfgReceiver.isConnectBeforeApply());
                    cfgReceiver.setPureStaMode(false);
                    handleWifiStatusCode(cfgReceiver, receiver.getDetailWifiStatus());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            // Whatever happened, the next poll step is Bonjour discovery.
            oneKeyScanPending = false;
            pollPhase = PHASE_SCAN;
        }
    }

    /**
     * Code 2 marks the device configured and connected. Codes 3 to 7 restart its status clock and
     * make the poll ask again; isHaveApply makes the apply failure report happen once per apply.
     */
    private void handleWifiStatusCode(OmniCfgReceiver cfgReceiver, int statusCode)
    {
        switch (statusCode)
        {
            case GET_STATUS_CONNECT_SUCCESS:
                DebugMessage.getInstance().debug(cfgReceiver.getDeviceMac() + " had connected to Wifi", DebugMessage.DEBUG_NORMAL);

                cfgReceiver.setConfig(true);
                cfgReceiver.setConnect(true);
                break;

            case GET_STATUS_AP_NOT_FOUND:
            case GET_STATUS_PASS_ERROR:
            case GET_STATUS_NO_IP_GOT:
            case GET_STATUS_IP_CONNECT_FAIL:
            case GET_STATUS_DEVICE_TIMEOUT:
                cfgReceiver.setStartGetStatusTime(-1);
                cfgReceiver.setHaveWifiStatus(false);

                if(cfgReceiver.isHaveApply())
                {
                    cfgReceiver.setHaveApply(false);
                    callback.onShowApplyFailMessage(statusCode, cfgReceiver.getDeviceMac());
                    DebugMessage.getInstance().debug("Apply Failed, error code = " + statusCode, DebugMessage.DEBUG_NORMAL);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Determines whether or not a device has been seen already, and merges the new info into it.
     * @param receiver the receiver just found
     * @param compareScanResult true if the receiver comes from a probe scan result
     * @return true if the device is already in the list
     */
    private boolean matchReceiverByMac(OmniCfgReceiver receiver, boolean compareScanResult)
    {
        return matchReceiverByMac(receiver, compareScanResult, false);
    }

    /**
     * Linear search by device MAC. The first match gets the new info merged: probe info when
     * compareScanResult is true, Bonjour or broadcast info otherwise.
     */
    private boolean matchReceiverByMac(OmniCfgReceiver receiver, boolean compareScanResult, boolean forceUpdate)
    {
        boolean found = false;
        for(OmniCfgReceiver tmp : foundDevices)
        {
            if(tmp.getDeviceMac().equals(receiver.getDeviceMac()))
            {
                found = true;
                if(compareScanResult)
                    mergeProbeInfo(receiver, tmp);
                else
                    mergeServiceInfo(receiver, tmp, forceUpdate);
                break;
            }
        }

        // in smart config mode a new device is reported at once
        if(!found && commandState == STATE_ONE_KEY_SEARCH)
        {
            // In smart config an unknown device is posted to BonjourHandler at once, which adds it
            // to foundDevices.
            Message msg = Message.obtain();
            msg.obj = receiver;
            msg.what = FOUND_NEW_DEVICE;
            bonjourHandler.sendMessage(msg);
        }
        return found;
    }

    /**
     * Probe info replaces the stored info when the device was not found by probe yet, or when its
     * configured flag changed. A device that reports itself unconfigured loses its config, connect
     * and status flags.
     */
    private void mergeProbeInfo(OmniCfgReceiver newReceiver, OmniCfgReceiver foundReceiver)
    {
        if (!foundReceiver.isFindByProbe() || foundReceiver.isConfig() != newReceiver.isConfig())
        {
            foundReceiver.parseProbeInfo(newReceiver);
            if(!newReceiver.isConfig())
            {
                foundReceiver.setConfig(false);
                foundReceiver.setConnect(false);
                foundReceiver.setHaveWifiStatus(false);
            }
        }
    }

    /**
     * Merges Bonjour or UDP info into a known device, sets targetFound for an apply target, and
     * marks the list as changed for the end of the round.
     */
    private void mergeServiceInfo(OmniCfgReceiver newReceiver, OmniCfgReceiver foundReceiver,
                                  boolean forceUpdate)
    {
        // A device found by probe that is not configured keeps its probe info.
        if(foundReceiver.isFindByProbe() && !foundReceiver.isConfig())
            return;

        // skip when the same version was already parsed
        if(!forceUpdate && foundReceiver.getVersion() != null
           && foundReceiver.getVersion().equals(newReceiver.getVersion()))
            return;

        // Bonjour results carry ServiceInfo; without it the info came from a UDP broadcast.
        if(newReceiver.getServiceInfo() != null)
        {
            foundReceiver.parseServiceInfo(newReceiver.getServiceInfo());
        }
        else
        {
            try
            {
                boolean wasCurrentConfig = foundReceiver.isCurrentConfig();
                foundReceiver.parseBroadcastInfo(newReceiver.getJsonUdpData(), newReceiver.getUdpAddress());

                // A device that just became the current config target leaves connectedDevices, so
                // collectConnectedDevices adds it again and calls onConfigDeviceSuccess.
                if(!wasCurrentConfig && foundReceiver.isCurrentConfig())
                {
                    connectedDevices.remove(foundReceiver);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                DebugMessage.getInstance().debug("Oh shit, error: " + e.toString(), DebugMessage.DEBUG_NORMAL);
            }
        }

        if(targetDeviceMac != null && foundReceiver.getDeviceMac().equals(targetDeviceMac) && commandState == STATE_APPLY)
        {
            targetFound = true;
        }

        // A device heard on the network is no longer treated as pure STA.
        if(foundReceiver.isFindByProbe())  foundReceiver.setPureStaMode(false);
        devicesChanged = true;
    }

    /**
     * Stops the running command; hoverAndFail asks for a failure report. The mode picks the
     * cleanup: direct mode ends its request loop, one-key mode moves to polling, probing reports
     * its result.
     */
    public void stopProbing(boolean hoverAndFail)
    {
        commandBusy = false;
        advanceSeqNum();

        if(OmniSetting.isInDirectMode())
        {
            directModeActive = false;
            if(hoverAndFail)
                callback.onConfigInDirectModeFailed("Configure Timeout !!");
        }
        else if(OmniSetting.IS_NEED_LEAVE_SNIFFER) // called by UI when scanning timeout
        {
            // One-key mode: polling takes over, smart config stops, and the step of the first
            // device is reported as the error.
            commandState = -1;
            startUpdateDeviceStatus();
            stopSmartConfig();
            if(hoverAndFail)
            {
                String errorMsg = "";
                // Example: deviceStates [2, 21] gives code 2 and "Device unresponsive, error code
                // = 2"; an empty list gives -1 and "No device found".
                int errorCode = (deviceStates.size() > 0) ? deviceStates.get(0) : -1;

                switch(errorCode)
                {
                    case -1 : errorMsg = "No device found"; break;
                    case STATE_APPLY_CONNECT_FAILED : errorMsg = "Device connect to Wi-Fi failed"; break;
                    case 1 :
                    case 2 :
                    case 3 : errorMsg = "Device unresponsive"; break;
                    default : errorMsg = "Unknown error"; break;
                }

                errorMsg += ", error code = " + errorCode;
                callback.onConfigAllDevicesFailed(errorMsg);
            }
        }
        else
        {
            // A stopped probe reports the devices it found, or failure when none was found.
            if (commandState == COMMAND_STATE_PROBE)
            {
                finishProbeRound();
                if (foundDevices.size() > 0)  finishProbeSuccess();
                else  finishProbeFailure();
            }
            else
            {
                // For other commands the target device is marked as not responding, so status
                // polling skips it.
                if(hoverAndFail && foundDevices.get(itemIndex) != null)
                    foundDevices.get(itemIndex).setNoResponse(true);
            }
        }
    }

    /**
     * Starts a probe for devices with the given vid and pid; returns false while another command
     * runs.
     */
    public boolean probeDevice(String vid, String pid, boolean directModeOn)
    {
        if(commandBusy) return false;

        commandBusy = true;

        OmniSetting.setDirectModeStatus(directModeOn);

        this.vendorId = vid;
        this.productId = pid;
        OmniSetting.IS_NEED_LEAVE_SNIFFER = false;
        commandState = COMMAND_STATE_PROBE;

        initJmDNS();
        foundDevices.clear();
        setSeqNumForAllDevice();
        // stopUpdateDeviceStatus also ends any discovery round and advances seqNum before the
        // first probe.
        stopUpdateDeviceStatus();

        lastProbeTime = System.currentTimeMillis();
        // Command 0 carries vid and pid joined as its payload.
        sendCommand(0, vid + pid);

        return true;
    }

    /**
     * One-key mode reports connected devices only; other modes report all found devices.
     */
    private void notifyProbeInfoUpdate()
    {
        if(OmniSetting.IS_NEED_LEAVE_SNIFFER)
        {
            if(commandState != STATE_ONE_KEY_SEARCH)
                collectConnectedDevices();
            else
                collectOneKeyConnectedDevices();

            callback.onUpdateProbeInfo(connectedDevices);
        }
        else
        {
            callback.onUpdateProbeInfo(foundDevices);
        }
    }

    /**
     * Adds newly connected devices, reports the current config target, and reports all-success
     * once every found device is connected. Setting commandState to -1 makes that report happen
     * once.
     */
    private void collectConnectedDevices()
    {
        boolean allFinish = true;
        for(OmniCfgReceiver receiver : foundDevices)
        {
            if(receiver.isConnect() && !connectedDevices.contains(receiver))
            {
                connectedDevices.add(receiver);
                if(receiver.isCurrentConfig()) callback.onConfigDeviceSuccess(receiver);
            }

            if(!receiver.isConnect())  allFinish = false;
        }

        if(allFinish && foundDevices.size() != 0 && commandState != -1)
        {
            commandState = -1;
            callback.onConfigAllDevicesSuccess();
        }
    }

    /**
     * Smart-config version of collectConnectedDevices, without the all-success check.
     */
    private void collectOneKeyConnectedDevices()
    {
        for(OmniCfgReceiver receiver : foundDevices)
        {
            if(receiver.isConnect() && !connectedDevices.contains(receiver))
            {
                connectedDevices.add(receiver);
                if(receiver.isCurrentConfig()) callback.onConfigDeviceSuccess(receiver);
            }
        }
    }

    /**
     * All found devices take the sender's seqNum, so later commands to each start from it.
     */
    private void finishProbeSuccess()
    {
        commandBusy = false;

        syncSeqNumForDevices();

        if(!OmniSetting.IS_NEED_LEAVE_SNIFFER) callback.onGetProbeInfoSuccess(foundDevices);
    }

    /**
     * targetMac is cleared, since no device was found.
     */
    private void finishProbeFailure()
    {
        commandBusy = false;

        targetMac = "";

        if(!OmniSetting.IS_NEED_LEAVE_SNIFFER) callback.onGetProbeInfoFailed();
    }

    /**
     * Starts the key exchange with the selected device.
     */
    public boolean setNonce(int type)
    {
        if(commandBusy) return false;

        commandBusy = true;

        // A fresh random number is drawn for the nonce of this exchange.
        KeyExchange.getInstance().resetRandnum();

        nonceType = type;
        commandState = STATE_NONCE;

        stopUpdateDeviceStatus();
        // If the device already gave its nonce in a probe reply, the nonce command is skipped;
        // otherwise command 3 sends our nonce.
        if(foundDevices.get(itemIndex).getScanNonce() == 0)
            sendCommand(3, KeyExchange.getInstance().createNonce());
        else
            onReceiveNonceSuccess();

        return true;
    }

    private void onReceiveNonceSuccess()
    {
        commandBusy = false;
        if(OmniSetting.isDataEncrypt())
        {
            int deviceNonce = foundDevices.get(itemIndex).getScanNonce();

            // Without a scanned nonce, the nonce from the last reply is used.
            if(deviceNonce == 0)
                deviceNonce = lastReceiver.getDeviceNonce();

            DebugMessage.getInstance().debug("Device Nonce = " + String.format("", deviceNonce), DebugMessage.DEBUG_NORMAL);
            cryptoKey = KeyExchange.getInstance().generateKey(deviceNonce);
        }

        callback.onSetNonceSuccess(nonceType, lastReceiver.isNeedAuthPass());
    }

    /**
     * Sends the encrypted device password, split into chunks of CMD_DATA_LENGTH.
     */
    public void setDevicePass(String strPass)
    {
        if(commandBusy) return;

        commandBusy = true;

        commandState = STATE_SETPASS;

        chunkIndex = 0;
        // The password is prefixed with its formatted length before it is encrypted.
        strPass = String.format("", strPass.length()) + strPass;
        encryptedPayload = strPass;
        encryptedPayload = OmniCrypt.getInstance().getCipherText(encryptedPayload.getBytes(), cryptoKey);

        chunkCount = encryptedPayload.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if((encryptedPayload.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
            chunkCount += 1;

        strPass = chunkCount == 1 ? encryptedPayload : encryptedPayload.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        sendCommand(6, strPass);
    }

    /**
     * Called after each answered chunk. It counts down and sends the next chunk, or reports
     * success when none is left.
     */
    private void sendNextPassChunk()
    {
        chunkCount--;
        chunkIndex++;
        if (chunkCount != 0)
        {
            // The last chunk takes the rest of the text: with length 45 and 20 per chunk,
            // chunkIndex 2 gives substring(40).
            String strPass = (chunkIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > encryptedPayload.length() ?
                            encryptedPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                            encryptedPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH,
                                    Constants.Threshold.CMD_DATA_LENGTH * (chunkIndex + 1));

            sendCommand(6, strPass);
        }
        else
        {
            commandBusy = false;
            callback.onSetDevicePassSuccess();
        }
    }

    /**
     * Authenticate with password
     */
    public void authDevicePass()
    {
        if(commandBusy) return;

        commandBusy = true;

        commandState = STATE_AUTHPASS;

        // Command 23 with an empty payload; sendCommand appends the target MAC.
        sendCommand(23, "");
    }

    private void onReceiveAuthPassSuccess()
    {
        commandBusy = false;

        callback.onAuthDevicePassSuccess();
    }

    /**
     * Change password
     */
    public void setChangePass(String strOld)
    {
        if(commandBusy) return;

        commandBusy = true;

        commandState = STATE_CHANGEPASS;

        chunkIndex = 0;
        strOld = String.format("", strOld.length()) + strOld;
        encryptedPayload = strOld;
        encryptedPayload = OmniCrypt.getInstance().getCipherText(encryptedPayload.getBytes(), cryptoKey);

        chunkCount = encryptedPayload.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if((encryptedPayload.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
            chunkCount += 1;

        strOld = chunkCount == 1 ? encryptedPayload : encryptedPayload.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        // Same command number 6 as setDevicePass; the state decides which step follows the reply.
        sendCommand(6, strOld);
    }

    private void sendNextChangePassChunk()
    {
        chunkCount--;
        chunkIndex++;
        if (chunkCount != 0)
        {
            String strPass = (chunkIndex + 1) * Constants.Threshold.CMD_DATA_LENGTH > encryptedPayload.length() ?
                            encryptedPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH) :
                            encryptedPayload.substring(chunkIndex * Constants.Threshold.CMD_DATA_LENGTH,
                                    Constants.Threshold.CMD_DATA_LENGTH * (chunkIndex + 1));

            sendCommand(6, strPass);
        }
        else
        {
            commandBusy = false;
            callback.onSetChangePassSuccess();
        }
    }

    public void changeDevicePass()
    {
        if(commandBusy) return;

        commandBusy = true;

        commandState = STATE_CHANGE_PASS;

        // Command 24 with an empty payload; sendCommand appends the target MAC.
        sendCommand(24, "");
    }

    private void onReceiveChangePassSuccess()
    {
        commandBusy = false;
        callback.onChangeDevicePassSuccess();
    }

    /**
     * Sends SSID and password of the network the device should join.
     */
    public void setWifiInfo(String ssid, String pass)
    {
        if(commandBusy) return;

        commandBusy = true;
        commandState = STATE_SENDWIFIINFO;

        currentFwdCmd = 0;

        // Byte lengths are formatted, not char counts, and they differ for non-ASCII text: é is 2
        // bytes in UTF-8.
        String wifiInfo = String.format("", ssid.getBytes().length) + String.format("", pass.getBytes().length);
        wifiInfo += ssid;
        wifiInfo += pass;
        ssidPasswordPayload = wifiInfo;

        // Without a key the payload is sent as plain text, even when encryption is on.
        if(OmniSetting.isDataEncrypt() && cryptoKey != null)
        {
            ssidPasswordPayload = OmniCrypt.getInstance().getCipherText(ssidPasswordPayload.getBytes(), cryptoKey);
        }

        totalFwdCmd = ssidPasswordPayload.length() / Constants.Threshold.CMD_DATA_LENGTH;
        if((ssidPasswordPayload.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0)
            totalFwdCmd++;

        wifiInfo = totalFwdCmd == 1 ? ssidPasswordPayload : ssidPasswordPayload.substring(0, Constants.Threshold.CMD_DATA_LENGTH);

        sendCommand(1, wifiInfo);
    }

    /**
     * Called after each answered chunk; the same countdown as sendNextPassChunk, ending with
     * onSetWifiInfoSuccess.
     */
    private void sendNextWifiInfoChunk()
    {
        totalFwdCmd--;
        currentFwdCmd++;
        if(totalFwdCmd != 0)
        {
            String wifiInfo = (currentFwdCmd + 1) * Constants.Threshold.CMD_DATA_LENGTH > ssidPasswordPayload.length() ?
                    ssidPasswordPayload.substring(currentFwdCmd * Constants.Threshold.CMD_DATA_LENGTH) :
                    ssidPasswordPayload.substring(currentFwdCmd * Constants.Threshold.CMD_DATA_LENGTH,
                                                  Constants.Threshold.CMD_DATA_LENGTH * (currentFwdCmd + 1));

            sendCommand(1, wifiInfo);
        }
        else
        {
            commandBusy = false;
            callback.onSetWifiInfoSuccess();
        }
    }

    public void applyWifiConfig()
    {
        if(commandBusy) return;

        commandBusy = true;

        retryCount = 0;
        commandState = STATE_APPLY;

        // Command 20 when encryption is on, 4 otherwise; sendCommand appends the MAC and device
        // mode on the first send.
        if(OmniSetting.isDataEncrypt())
            sendCommand(20, "");
        else
            sendCommand(4, "");
    }

    private void onApplyWifiConfigSuccess()
    {
        commandBusy = false;

        // JmDNS is rebuilt so the device can be found once it is on the network.
        initJmDNS();
        callback.onApplyWifiConfigSuccess();
    }

    /**
     * Status probes go out only in status state.
     */
    private void retryStatusQuery()
    {
        if(commandState == COMMAND_STATE_STATUS)
            sendProbeForDevices();
    }

    private void onReceiveStatusSuccess(int status)
    {
        commandBusy = false;

        callback.onGetDeviceStatusSuccess(STATUS.get(status));
    }

    /**
     * Asks the device for its assigned IP address.
     */
    public boolean getDeviceAddress()
    {
        if(commandBusy) return false;

        commandBusy = true;
        commandState = STATE_GETADDRESS;

        stopUpdateDeviceStatus();
        sendCommand(2, "");

        return true;
    }

    private void onReceiveAddressSuccess(String gotAddress)
    {
        commandBusy = false;

        callback.onGetDeviceAddressSuccess(gotAddress);
    }

    public void startThread()
    {
        threadRunning = true;
        sendThread = new Thread(this);
        sendThread.start();
    }

    /**
     * interrupt wakes run() from its sleep, and the loop then sees threadRunning false and ends.
     */
    public void stopThread()
    {
        threadRunning = false;
        stopUpdateDeviceStatus();
        if(sendThread != null)
        {
            sendThread.interrupt();
        }
    }

    /**
     * Turns status polling on. Outside one-key mode the command state becomes status. Pending
     * flags are cleared, so the next scan handled is one polling asked for.
     */
    public void startUpdateDeviceStatus()
    {
        DebugMessage.getInstance().debug("Is One-Key Configuration Mode = " +
                OmniSetting.IS_NEED_LEAVE_SNIFFER + "\nCall startUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);
        if(!OmniSetting.IS_NEED_LEAVE_SNIFFER)
        {
            commandState = COMMAND_STATE_STATUS;
        }
        statusPolling = true;

        statusScanPending = false;
        scanPending = false;
        // Queued discovery and found-device messages are dropped, so old results do not arrive
        // during polling.
        bonjourHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Ends any discovery round and turns polling off. advanceSeqNum runs before the next command,
     * so late replies with the old number do not match.
     */
    public void stopUpdateDeviceStatus()
    {
        DebugMessage.getInstance().debug("Call stopUpdateDeviceStatus()", DebugMessage.DEBUG_NORMAL);

        finishProbeRound();
        advanceSeqNum();

        statusPolling = false;
        statusScanPending = false;
        scanPending = false;
    }

    private void syncSeqNumForDevices()
    {
        for(int i = 0; i < foundDevices.size(); i++)
            foundDevices.get(i).setSeqNum(seqNum);
    }

    /**
     * Picks a seqNum that no known device uses. It starts at the highest one and wraps at
     * MAX_SEQ_NUM. Example with {3, 5}: it starts at 5, which is used, and moves to 6, which is
     * free; if the loop comes back to the highest, it falls back to 1.
     */
    public void setSeqNumForAllDevice()
    {
        if(foundDevices.size() == 0) return;

        List<Integer> seqList = new ArrayList<Integer>();
        int maxSeq = 1;

        for(OmniCfgReceiver receiver : foundDevices)
        {
            if(receiver.getSeqNum() > maxSeq)	maxSeq = receiver.getSeqNum();

            seqList.add(receiver.getSeqNum());
        }

        seqNum = maxSeq;
        while(seqList.contains(seqNum))
        {
            seqNum++;
            if(seqNum > Constants.MAX_SEQ_NUM) seqNum = 1;
            if(seqNum == maxSeq)
            {
                seqNum = 1;
                break;
            }
        }
    }

    /**
     * Polling loop: each two-second tick, while polling outside direct mode, either asks for
     * Bonjour discovery or, in PHASE_SEND, sends status probes.
     */
    @Override
    public void run()
    {
        while(threadRunning)
        {
            try
            {
                Thread.sleep(2000L);

                if(statusPolling && !OmniSetting.isInDirectMode())
                {
                    // One-key mode always polls through Bonjour discovery.
                    if(OmniSetting.IS_NEED_LEAVE_SNIFFER)
                    {
                        DebugMessage.getInstance().debug("Send service discovery message", DebugMessage.DEBUG_NORMAL);

                        Message msg = Message.obtain();
                        msg.what = DISCOVER_SERVICE;
                        bonjourHandler.sendMessage(msg);
                    }
                    else
                    {
                        // Outside one-key mode the phases alternate: sending sets
                        // oneKeyScanPending, the scan handler or sendProbeForDevices moves to
                        // PHASE_SCAN, and each tick then asks for discovery until finishProbeRound
                        // sets PHASE_SEND.
                        if(pollPhase == PHASE_SEND)
                        {
                            oneKeyScanPending = true;
                            retryStatusQuery();
                        }

                        if(pollPhase == PHASE_SCAN)
                        {
                            Message msg = Message.obtain();
                            msg.what = DISCOVER_SERVICE;
                            bonjourHandler.sendMessage(msg);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a device only if the list does not already contain it, then reports the list.
     */
    private void addDiscoveredDevice(OmniCfgReceiver receiver)
    {
        if(!foundDevices.contains(receiver))
        {
            foundDevices.add(receiver);

            notifyProbeInfoUpdate();
        }
    }

    /**
     * Starts one-key configuration of all devices with the given WiFi credentials and marks
     * one-key mode. It always returns true, even in MODE_DIRECT, which starts nothing.
     */
    public boolean oneKeyConfiguration(String wifiSsid, String password)
    {
        OmniSetting.setDirectModeStatus(false);
        ssid = wifiSsid;
        wifiPassword = password;
        OmniSetting.IS_NEED_LEAVE_SNIFFER = true;

        setSeqNumForAllDevice();

        foundDevices.clear();
        connectedDevices.clear();
        deviceStates.clear();

        stopUpdateDeviceStatus();
        lastProbeTime = System.currentTimeMillis();

        switch(OmniSetting.getSelectedSolution())
        {
            case MODE_SNIFFER:
            {
                commandState = COMMAND_STATE_PROBE;
                // Sniffer mode starts with command 81 in probe state; replies come through
                // onReceiveScanInfoLeaveVersion.
                sendCommand(81, "");
                break;
            }

            case MODE_SMART:
            {
                startSmartConfig();
                break;
            }

            case MODE_DIRECT:
                break;
        }

        return true;
    }

    /**
     * While the search time lasts, resends the one-key probe. After that, it keeps only
     * unconfigured devices and starts configuring them in state 20.
     */
    private void retryOneKeyScan()
    {
        if (System.currentTimeMillis() - lastProbeTime < Constants.Threshold.SEARCH_LEAVE_SNIFFER_DEVICE_TIME)
        {
            DebugMessage.getInstance().debug("Finding device in one-key config mode,..", DebugMessage.DEBUG_NORMAL);
            skipNxtSend = true;
            sendCommand(probeSeqValue, probeSsidPayload);
        }
        else
        {
            // devices that are already configured or connected are dropped
            for (int i = 0; i < foundDevices.size(); ++i)
            {
                OmniCfgReceiver receiver = foundDevices.get(i);
                if (receiver.isConfig() || receiver.isConnect())
                {
                    foundDevices.remove(i);
                    --i;
                }
            }

            // If nothing is left, the search clock restarts and the probe is sent again.
            if (foundDevices.size() == 0)
            {
                lastProbeTime = System.currentTimeMillis();
                retryOneKeyScan();
                return;
            }
            // All devices take one new seqNum before the config commands start.
            advanceSeqNum();
            syncSeqNumForDevices();
            commandState = STATE_APPLY_ENCRYPTED;
            startConfigAllDevices();
        }
    }

    /**
     * Sets up per-device lists for the step machine and sends the first round of commands.
     */
    private void startConfigAllDevices()
    {
        DebugMessage.getInstance().debug(
                    "start config all devices, device num = " + foundDevices.size(), DebugMessage.DEBUG_NORMAL);

        if(foundDevices.size() == 0)
            return;

        deviceKeys.clear();
        deviceChunkTotals.clear();
        deviceChunkIndexes.clear();
        devicePayloads.clear();

        for (int i = 0; i < foundDevices.size(); ++i)
        {
            // Every device starts at step 1, with a placeholder key and NO_RESULT marking that no
            // WiFi payload was built yet.
            deviceStates.add(1);
            deviceKeys.add(new byte[4]);
            deviceChunkTotals.add(NO_RESULT);
            deviceChunkIndexes.add(NO_RESULT);
            devicePayloads.add("");
        }

        // One random number serves the nonces of all devices in this config run.
        KeyExchange.getInstance().resetRandnum();
        retryCount = 0;
        sendConfigCommands();
    }

    /**
     * Step 1 SSID: the sender's nonce, the device's SSID MAC and its position i + 1, behind its
     * seqNum and command number 3.
     */
    private String buildConfigCommand(int i)
    {
        int seq = (foundDevices.get(i).getSeqNum() << 2);

        String sPayload = "";
        sPayload = sPayload + KeyExchange.getInstance().createNonce();
        sPayload = sPayload + foundDevices.get(i).getSsidMac();
        sPayload = sPayload + String.format("", i + 1);

        StringBuilder sb = new StringBuilder("");
        sb.append(String.format("", seq));
        sb.append(String.format("", 3));
        sb.append(String.format("", sPayload.length()));
        sb.append(sPayload);

        return sb.toString();
    }

    /**
     * Step 2 SSID. On the first call for a device, it builds and encrypts the WiFi payload with
     * that device's key and stores its chunk count; then it sends the current chunk tagged with i
     * + 1, under command 1.
     */
    private String buildApplyCommand(int i)
    {
        StringBuilder payload = new StringBuilder("");

        payload.append(String.format("", (foundDevices.get(i).getSeqNum() << 2)));
        payload.append(String.format("", 1));
        if (deviceChunkTotals.get(i) == NO_RESULT)
        {
            String wifiInfo = String.format("", ssid.getBytes().length)
                    + String.format("", wifiPassword.getBytes().length);

            wifiInfo = wifiInfo + ssid;
            wifiInfo = wifiInfo + wifiPassword;

            byte[] key = deviceKeys.get(i);
            if (OmniSetting.isDataEncrypt() && key != null)
                wifiInfo = OmniCrypt.getInstance().getCipherText(wifiInfo.getBytes(), key);

            int totalSize = wifiInfo.length() / Constants.Threshold.CMD_DATA_LENGTH;
            if ((wifiInfo.length() % Constants.Threshold.CMD_DATA_LENGTH) != 0) totalSize++;

            deviceChunkIndexes.set(i, 0);
            deviceChunkTotals.set(i, totalSize);
            devicePayloads.set(i, wifiInfo);
        }
        // A count of 0 leaves only the header in the SSID.
        if (deviceChunkTotals.get(i) != 0)
        {
            String devicePayload = devicePayloads.get(i);
            int payloadIdx = deviceChunkIndexes.get(i);
            // Example: with 20 per chunk and a 45-character payload, index 2 gives 40 + 20 > 45,
            // so the chunk is substring(40).
            String sending = payloadIdx * Constants.Threshold.CMD_DATA_LENGTH + Constants.Threshold.CMD_DATA_LENGTH > devicePayload.length()
                    ? devicePayload.substring(payloadIdx * Constants.Threshold.CMD_DATA_LENGTH)
                    : devicePayload.substring(payloadIdx * Constants.Threshold.CMD_DATA_LENGTH,
                            (payloadIdx + 1) * Constants.Threshold.CMD_DATA_LENGTH);
            sending = sending + String.format("", i + 1);
            payload.append(String.format("", sending.length()));
            payload.append(sending);
        }
        return payload.toString();
    }

    /**
     * Step 3 SSID: command 20 with the SSID MAC and the device mode.
     */
    private String buildModeCommand(int i)
    {
        int seq = (foundDevices.get(i).getSeqNum() << 2);

        StringBuilder sb = new StringBuilder("");
        sb.append(String.format("", seq));
        sb.append(String.format("", 20));

        String sPayload = "";
        sPayload = sPayload + foundDevices.get(i).getSsidMac();
        sPayload = sPayload + String.format("", OmniSetting.getDeviceMode());
        sb.append(String.format("", sPayload.length()));
        sb.append(sPayload);

        return sb.toString();
    }

    /**
     * Adds one hidden network per device at step 1, 2 or 3 and starts one scan for all of them;
     * devices at any other step are skipped.
     */
    private void sendConfigCommands()
    {
        clearNetworkId();
        List<Integer> netIds = new ArrayList<Integer>();
        for (int i = 0; i < deviceStates.size(); ++i)
        {
            String probeStr = "";
            int state = deviceStates.get(i);
            switch (state)
            {
                case 1:
                    probeStr = buildConfigCommand(i);
                    break;

                case 2:
                    probeStr = buildApplyCommand(i);
                    break;

                case 3:
                    probeStr = buildModeCommand(i);
                    break;

                default:
                    continue;
            }

            DebugMessage.getInstance().debug("Probe SSID = " + probeStr, DebugMessage.DEBUG_NORMAL);

            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + probeStr + "\"";
            config.hiddenSSID = true;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

            int netId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(netId, false);
            netIds.add(netId);
        }

        if (netIds.size() != 0)
        {
            // With no device left to address, no scan starts and scanPending stays unchanged.
            scanPending = true;
            wifiManager.startScan();
        }
    }

    /**
     * Handles scans in one-key mode. While probing it collects new devices; during config it moves
     * each device through its steps, then decides whether to resend, start discovery, or hand over
     * to polling.
     */
    @TargetApi(17)
    private void onReceiveScanInfoLeaveVersion()
    {
        DebugMessage.getInstance().debug("onReceiveScanInfoLeaveVersion()", DebugMessage.DEBUG_NORMAL);

        // Only scans asked for by a one-key send are handled.
        if (scanPending == false) return;

        scanPending = false;

        clearNetworkId();

        final List<ScanResult> scanResults = wifiManager.getScanResults();
        if (isScanResultEmpty(scanResults)) return;

        try
        {
            for (int i = scanResults.size() - 1; i >= 0; --i)
            {
                ScanResult scanResult = scanResults.get(i);

                String ssid = scanResult.SSID;
                if (!ssid.startsWith("") ||
                    (OmniSetting.IS_TEST_DEVICE && !ssid.contains(OmniSetting.TEST_DEVICE)))
                    continue;

                OmniCfgReceiver receiver = new OmniCfgReceiver(ssid, scanResult.BSSID);
                OmniCfgReceiver foundReceiver = null;
                int receiverIndex = -1;

                for (OmniCfgReceiver tmp : foundDevices)
                {
                    if (tmp.getDeviceMac().equals(receiver.getDeviceMac()))
                    {
                        foundReceiver = tmp;
                        receiverIndex = foundDevices.indexOf(tmp);
                        break;
                    }
                }

                // While searching, a failed reply from a device at step 3 removes it from all
                // lists; any other failed reply advances seqNum.
                if (commandState == COMMAND_STATE_PROBE)
                {
                    if(!receiver.isCmdSuccess())
                    {
                        if(receiverIndex < 0 || receiverIndex >= deviceStates.size() || deviceStates.get(receiverIndex) != 3)
                        {
                            advanceSeqNum();
                            continue;
                        }
                        removeDevice(receiverIndex);
                        continue;
                    }
                    // Only replies with the current search number add devices.
                    if(receiver.getSeqNum() != seqNum) continue;

                    if(Build.VERSION.SDK_INT >= 17) receiver.setTimeStamp(scanResult.timestamp);
                    receiver.checkIsConfiged();

                    if (foundReceiver == null && !matchReceiverByMac(receiver, true))
                    {
                        receiver.initVendorAndProduct();
                        foundDevices.add(receiver);
                    }
                }
                else if (foundReceiver != null && receiver.getSeqNum() == foundReceiver.getSeqNum())
                {
                    // On API 17 and up, results not newer than the last one seen are skipped, so
                    // one reply is not counted twice across scans.
                    if (Build.VERSION.SDK_INT >= 17)
                    {
                        if (foundReceiver.getTimeStamp() >= scanResult.timestamp)  continue;
                        foundReceiver.setTimeStamp(scanResult.timestamp);
                    }

                    // A failed reply only moves the device to a new seqNum; its step stays, so the
                    // same command is built again.
                    if(!receiver.isCmdSuccess())
                    {
                        foundReceiver.plusSeqNum();
                        continue;
                    }

                    DebugMessage.getInstance().debug("Device = " + receiver.getSsidMac(), DebugMessage.DEBUG_NORMAL);
                    DebugMessage.getInstance().debug("BSSID of Status = " + receiver.getWifiData(), DebugMessage.DEBUG_NORMAL);

                    foundReceiver.setHaveWifiStatus(true);
                    foundReceiver.plusSeqNum();

                    // A step 1 reply carries the device nonce, which becomes that device's key.
                    // Step 2 counts down chunks until the last, then marks the device applied and
                    // moves it to step 3. A step 3 reply sets the device to 21.
                    switch (deviceStates.get(receiverIndex))
                    {
                        case 1:
                        {
                            int deviceNonce = receiver.getDeviceNonce();

                            DebugMessage.getInstance().debug("Device Nonce = "
                                            + String.format("", deviceNonce), DebugMessage.DEBUG_NORMAL);

                            byte[] key = KeyExchange.getInstance().generateKey(deviceNonce);
                            deviceKeys.set(receiverIndex, key);
                            deviceStates.set(receiverIndex, 2);
                            break;
                        }

                        case 2:
                        {
                            // Example: a total of 3 chunks becomes 2, and the index moves from 0
                            // to 1 for the next send.
                            int chunkRemaining = deviceChunkTotals.get(receiverIndex) - 1;
                            deviceChunkTotals.set(receiverIndex, chunkRemaining);
                            if (chunkRemaining != 0)
                            {
                                int chunkIndex = deviceChunkIndexes.get(receiverIndex) + 1;
                                deviceChunkIndexes.set(receiverIndex, chunkIndex);
                            }
                            else
                            {
                                foundReceiver.setHaveWifiStatus(true);
                                foundReceiver.setHaveApply(true);
                                foundReceiver.setIsConnectBeforeApply();
                                foundReceiver.setConfig(true);
                                foundReceiver.setConnect(false);
                                foundReceiver.setStartGetStatusTime(-1);
                                foundReceiver.stopTimer();

                                if(OmniSetting.getDeviceMode() == OmniSetting.PURE_STA_MODE)
                                {
                                    foundReceiver.setFindByProbe(false);
                                    foundReceiver.setPureStaMode(true);
                                }

                                deviceStates.set(receiverIndex, 3);
                            }
                            break;
                        }

                        case 3:
                            deviceStates.set(receiverIndex, STATE_APPLY_CONNECT_FAILED);
                            break;

                        default:
                            break;
                    }
                }
            }

            // Once config has started, pending devices get another round until APPLY_RETRY_COUNT
            // is passed, then a Bonjour round, whose end restarts the commands in state 20.
            if(commandState != COMMAND_STATE_PROBE)
            {
                boolean anyPending = false;

                for (Integer state : deviceStates)
                {
                    if (state != STATE_APPLY_CONNECT_FAILED)
                    {
                        anyPending = true;
                        break;
                    }
                }

                if (anyPending)
                {
                    retryCount++;
                    if (retryCount > Constants.Threshold.APPLY_RETRY_COUNT)
                    {
                        initJmDNS();
                        startServiceDiscovery();
                        return;
                    }
                    sendConfigCommands();
                }
                else
                {
                    // Every device is done, so polling takes over. A commandState of -1 means the
                    // run was stopped, and it is not overwritten.
                    if(commandState != -1)
                    {
                        commandState = STATE_APPLY_CONNECT_FAILED;
                        initJmDNS();
                        startUpdateDeviceStatus();
                    }
                }
            }
            else retryOneKeyScan();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Removes one index from foundDevices and every parallel list so they stay aligned; an
     * exception is printed and the lists may then differ in length.
     */
    private void removeDevice(int index)
    {
        try
        {
            foundDevices.remove(index);
            deviceStates.remove(index);
            deviceKeys.remove(index);
            deviceChunkTotals.remove(index);
            deviceChunkIndexes.remove(index);
            devicePayloads.remove(index);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for a null or empty result list, logging which case it was.
     */
    private boolean isScanResultEmpty(List<ScanResult> scanResults)
    {
        boolean empty;
        if(scanResults == null)
        {
            DebugMessage.getInstance().debug("wifiManager.getScanResults() == null", DebugMessage.DEBUG_NORMAL);
            empty = true;
        }
        else if(scanResults.size() != 0)
        {
            empty = false;
        }
        else
        {
            DebugMessage.getInstance().debug("wifiManager.getScanResults().size() == 0", DebugMessage.DEBUG_NORMAL);
            empty = true;
        }

        DebugMessage.getInstance().debug("wifiManager.getScanResults().size() != NULL", DebugMessage.DEBUG_NORMAL);
        return empty;
    }

    /**
     * Smart config: JmDNS and status polling report devices as they join, while SmrtCfgSender
     * sends the credentials.
     */
    private void startSmartConfig()
    {
        foundDevices.clear();
        connectedDevices.clear();
        commandState = STATE_ONE_KEY_SEARCH;
        // new devices are reported through JmDNS
        initJmDNS();
        startUpdateDeviceStatus();

        SmrtCfgSender.getInstance().init(wifiManager, ssid, wifiPassword);
        SmrtCfgSender.getInstance().startSender();
    }

    private void stopSmartConfig()
    {
        SmrtCfgSender.getInstance().stopSender();
    }

    /**
     * Sends the WiFi settings to the gateway of the current network over HTTP. An empty address
     * ends at once with a failure callback and false.
     */
    public boolean directModeConfiguration(String ssid, String pass)
    {
        this.ssid = ssid;
        this.wifiPassword = pass;

        gatewayAddress = fetchGatewayAddress();
        if(gatewayAddress.isEmpty())
        {
            callback.onConfigInDirectModeFailed("Get gateway address failed");
            return false;
        }
        directModeActive = true;

        sendDirectConfigRequest();
        return true;
    }

    /**
     * The gateway int uses the same low-byte-first order as getPhoneAddress; on failure the empty
     * string is returned.
     */
    private String fetchGatewayAddress()
    {
        String address = "";
        try
        {
            DhcpInfo dhcp = wifiManager.getDhcpInfo();
            int gw = dhcp.gateway;
            byte[] addressBytes = new byte[]{(byte) gw, (byte) (gw >> 8), (byte) (gw >> 16), (byte) (gw >> 24)};
            address = InetAddress.getByAddress(addressBytes).getHostAddress();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        return address;
    }

    private void sendDirectConfigRequest()
    {
        sendDirectModeRequest(gatewayAddress, DIRECT_CONFIG_CMD);
    }

    private void queryDirectStatus()
    {
        sendDirectModeRequest(gatewayAddress, DIRECT_QUERY_CMD);
    }

    private void sendZeroCounter()
    {
        sendDirectModeRequest(gatewayAddress, DIRECT_RESTORE_CMD);
    }

    /**
     * Each request runs on a new thread, and onDirectModeResponse runs on that thread too, so
     * direct-mode callbacks come off the main thread.
     */
    private void sendDirectModeRequest(final String gatewayAddress, final int cmdKey)
    {
        if (!directModeActive)  return;

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                HttpURLConnection connection = null;
                boolean ok = false;
                String response = "";

                try
                {
                    URL url = new URL("http://" + gatewayAddress + "");
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("POST");

                    connection.setDoInput(true);
                    connection.setDoOutput(true);

                    // Basic authentication from the login name and default password joined by a
                    // colon.
                    String adminPass = OmniSetting.getLoginName() + ":" + OmniSetting.getDefaultPass();
                    connection.setRequestProperty("Authorization", "Basic "
                                + Base64.encodeToString(adminPass.getBytes(), Base64.DEFAULT));
                    StringBuilder postBuilder = new StringBuilder("cmd=");

                    switch (cmdKey)
                    {
                        case DIRECT_CONFIG_CMD:
                        {
                            postBuilder.append(CMD_START_STR);
                            postBuilder.append(String.format("", OmniSetting.getDeviceMode()));

                            // Example: ssid Home and pass abc give three lines, ssid=Home,
                            // pass=abc and phase=MONTAGE, Base64-encoded without line breaks.
                            String configText = String.format("ssid=%s\npass=%s\nphase=%s",
                                                    ssid, wifiPassword, PHASE_NAME);

                            byte[] buf = configText.getBytes();
                            postBuilder.append(Base64.encodeToString(buf, Base64.NO_WRAP));
                            break;
                        }

                        case DIRECT_QUERY_CMD:
                        {
                            postBuilder.append("");
                            break;
                        }

                        case DIRECT_RESTORE_CMD:
                        {
                            postBuilder.append("omnicfg zero_counter");
                            break;
                        }
                    }

                    // Fixed-length streaming needs the exact byte count of the body before it is
                    // written.
                    connection.setFixedLengthStreamingMode(postBuilder.toString().getBytes().length);

                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                    request.writeBytes(postBuilder.toString());
                    request.flush();
                    request.close();

                    connection.connect();

                    // Only HTTP 200 reads the body; any other code, or an IOException, leaves ok
                    // false and the response empty.
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                    {
                        StringBuilder jsonBody = new StringBuilder();
                        InputStream is = connection.getInputStream();

                        BufferedReader bufferReader = new BufferedReader(new InputStreamReader(is));
                        String line;

                        while ((line = bufferReader.readLine()) != null)  jsonBody.append(line);

                        response = jsonBody.toString();
                        ok = true;
                    }
                }
                catch (IOException e)
                {
                    DebugMessage.getInstance().debug(e.toString(), DebugMessage.DEBUG_NORMAL);
                }
                finally
                {
                    if (connection != null) connection.disconnect();
                }

                Log.d("1212", "response = " + response);
                // Success or not, the response handler picks the next request.
                onDirectModeResponse(cmdKey, ok, response);
            }
        }).start();
    }

    /**
     * Each reply picks the next request: config is resent until accepted, then status is asked for
     * until a final code arrives. The loops stop through a final code or directModeActive going
     * false.
     */
    private void onDirectModeResponse(int cmdKey, boolean ok, String response)
    {
        switch (cmdKey)
        {
            case DIRECT_CONFIG_CMD:
            {
                // config data sent to device successfully
                if (ok && response.contains(""))
                    queryDirectStatus();
                else sendDirectConfigRequest();
                break;
            }

            case DIRECT_QUERY_CMD:
            {
                if (ok)
                {
                    try
                    {
                        JSONObject json = new JSONObject(response);
                        // Both keys must be present; a missing one throws JSONException and leads
                        // to another query.
                        int code = json.getInt("WifiState");
                        int restored = json.getInt("omi_restore_apply");

                        switch (code)
                        {
                            case GET_STATUS_NOT_AVAILABLE:
                                queryDirectStatus();
                                break;
                            case GET_STATUS_CONNECTING:
                                queryDirectStatus();
                                break;
                            case GET_STATUS_CONNECT_SUCCESS:
                                // A non-zero omi_restore_apply means the device reports it has
                                // restored, and the run fails.
                                if(restored == 0)
                                {
                                    callback.onConfigInDirectModeSuccess();
                                    return;
                                }
                                else
                                {
                                    callback.onConfigInDirectModeFailed("The device has restored");
                                    return;
                                }
                            case GET_STATUS_AP_NOT_FOUND:
                            case GET_STATUS_PASS_ERROR:
                            case GET_STATUS_NO_IP_GOT:
                            case GET_STATUS_IP_CONNECT_FAIL:
                            case GET_STATUS_DEVICE_TIMEOUT:
                                callback.onShowApplyFailMessage(code, foundDevices.get(itemIndex).getDeviceMac());
                                callback.onConfigInDirectModeFailed("Apply Failed, error code = " + code);
                                DebugMessage.getInstance().debug("Apply Failed, error code = " + code, DebugMessage.DEBUG_NORMAL);
                                break;
                        }
                    }
                    catch (JSONException jsonex)
                    {
                        DebugMessage.getInstance().debug("Wrong JSON format in direct mode", DebugMessage.DEBUG_NORMAL);
                        queryDirectStatus();
                    }
                }
                else
                    queryDirectStatus();

                break;
            }

            // The restore command is resent until the reply is accepted.
            case DIRECT_RESTORE_CMD:
                if(ok && response.contains(""))
                    callback.onConfigInDirectModeSuccess();
                else sendZeroCounter();

                break;
        }
    }

    /**
     * Registers the Bonjour listener off the main thread, or creates JmDNS when it is missing.
     */
    class AsynchronousExecutor extends AsyncTask<JmDNS, Void, JmDNS>
    {
        @Override
        protected JmDNS doInBackground(JmDNS... jms)
        {
            if (jmDns == null)
            {
                initJmDNS();
                return null;
            }

            // The listener is added only when Bonjour search is on, and bonjourListening lets
            // finishProbeRound remove it.
            if(OmniSetting.isBonjourSearch())
            {
                jmDns.addServiceListener("", serviceListener);
                bonjourListening = true;
            }

            return jmDns;
        }

        @Override
        protected void onPostExecute(JmDNS result)
        {
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep the sender alive; a message
     * for a collected sender is dropped.
     */
    private static class BonjourHandler extends Handler
    {
        private final WeakReference<OmniCfgSender> senderRef;

        BonjourHandler(OmniCfgSender sender)
        {
            senderRef = new WeakReference<OmniCfgSender>(sender);
        }

        @Override
        public void handleMessage(Message msg)
        {
            OmniCfgSender sender = senderRef.get();

            if (sender == null)  return;

            switch (msg.what)
            {
                case FOUND_ONE_DEVICE:
                {
                    OmniCfgReceiver receiver = (OmniCfgReceiver) msg.obj;
                    sender.addDiscoveredDevice(receiver);
                    // Cleared only after the device was added, so the next resolved service can be
                    // posted.
                    sender.bonjourBusy = false;

                    DebugMessage.getInstance().debug("Find new device by Bonjour, MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                    break;
                }
                case DISCOVER_SERVICE:
                {
                    sender.startServiceDiscovery();
                    break;
                }
                case FOUND_NEW_DEVICE:
                {
                    OmniCfgReceiver receiver = (OmniCfgReceiver) msg.obj;
                    sender.addDiscoveredDevice(receiver);
                    DebugMessage.getInstance().debug("Find new device by UDP broadcast, MAC = " + receiver.getDeviceMac(), DebugMessage.DEBUG_NORMAL);
                    break;
                }
            }
        }
    }
}
