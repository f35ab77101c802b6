/*
 * Drives a Bluetooth LE unlock sequence against stored lock devices: scan, match a stored device,
 * connect, enable notifications, send a key check, then answer the lock's reply with a switch
 * command. Each step runs on the Handler, and each library callback posts the next message, so the
 * sequence advances one message at a time. The shared fields curindex (which stored device is in
 * use) and mBleStatus (last handled message) carry state between steps. getStorages must fill
 * storeDevices before scanning can match anything, and every write arms a timeout that a reply
 * cancels.
 */
package me.wsy.smartlock.shake;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.innove.BleManager;

import java.util.ArrayList;
import java.util.Date;

import me.wsy.smartlock.ToolsStorage.ToolsStorage;

import org.json.JSONArray;
import org.json.JSONObject;

public class ble {

    public static final String LOG_TAG = "ble";

    /**
     * Every frame begins with HEAD and ends with CHECK_CODE, both set by the BleCmd constructor;
     * the TYPE_ and CONTROL_ values fill the second and third bytes.
     */
    private static int HEAD = 0x35;
    private static int TYPE_CONTROL = 0x10;
    private static int CONTROL_GET_VERSION = 0x01;
    private static int CONTROL_SWITCH = 0x20;
    private static int CONTROL_ADD_MANAGER = 0x02;
    private static int CONTROL_CHECK_MANAGER = 0x03;
    private static int CONTROL_KEY_DEADLINE = 0x04;
    private static int CHECK_CODE = 0xCC;
    /**
     * The length constants add up to the frame's length byte; for example, the master check sends
     * VERSION_LENGTH + ADMPS_LENGTH = 5 data bytes.
     */
    private static int VERSION_LENGTH = 1;
    private static int USERID_LENGTH = 2;
    private static int PSFROMLOCK_LENGTH = 4;
    private static int ADMPS_LENGTH = 4;
    private static int LOCKKEY_LENGTH = 4;
    private static int MIX_LENGTH = LOCKKEY_LENGTH + 1;
    private static int TIME_LENGTH = 6;

    private String serviceUUID;
    private String writeCharacteristic;
    private String readCharacteristic;
    /**
     * This is a raw parse of the same stored string as storeDevices, so its indexes match;
     * openTimesDecrease edits entry curindex and writes the whole array back.
     */
    private JSONArray json;

    private Context mContext;
    private ToolsStorage store;
    private ArrayList<DeviceInfo> storeDevices;
    /**
     * Index into storeDevices of the lock being handled, or -1 when there is none. A scan match
     * sets it, and a failed connect or a connect timeout clears it; checkManager and openLock test
     * it before reading storeDevices.
     */
    private int curindex;
    /**
     * Holds the code of the last handled message, or -1 when idle or after a connect or disconnect
     * callback with one argument; canscan reads it.
     */
    public int mBleStatus;
    private BleManager mBle;
    private DeviceInfo dInfos;

    /**
     * Holds one outgoing frame; the caller sets type, detail, length and data, then calls
     * bleCmdToCmdArr.
     */
    class BleCmd
    {
        int cmdHead;
        int cmdType;
        int cmdDetail;
        int cmdLength;
        int[] cmdData;
        int cmdCheckCode;

        public BleCmd(){
            this.cmdHead= HEAD;
            this.cmdCheckCode = CHECK_CODE;
        }

        // head, type, detail, length, data bytes and check code, as raw bytes
        byte[] bleCmdToCmdArr(){
            // Each field goes to a two-digit hex string and back to bytes, so only its low 8 bits
            // survive. For example, version 1 with admpwd 12 34 56 78 gives 35 10 03 05 01 12 34
            // 56 78 CC.
            String cmdHexStr = int2hexstring(cmdHead) + int2hexstring(cmdType)
                    + int2hexstring(cmdDetail) + int2hexstring(cmdLength);
            for(int i =0; i< cmdData.length; i++){
                String d = int2hexstring(cmdData[i]);
                cmdHexStr += d;
            }
            cmdHexStr += int2hexstring(cmdCheckCode);
            return hexStr2byte(cmdHexStr);
        }

        /**
         * Keeps only the low byte and pads it to two uppercase digits, so 5 becomes "05" and 0x1AB
         * becomes "AB".
         */
        String int2hexstring(int i){
            String hexStr = Integer.toHexString(i & 0xff).toUpperCase();
            if(hexStr.length() == 1){
                hexStr = "0" + hexStr;
            }
            return hexStr;
        }
    }

    /**
     * The service and characteristic UUIDs are fixed here, and the BleManager is given the
     * context; curindex and mBleStatus start at -1, meaning no device and idle.
     */
    public ble(Context c, ToolsStorage s){
        serviceUUID = "0000fff0-0000-1000-8000-00805f9b34fb";
        writeCharacteristic = "0000fff2-0000-1000-8000-00805f9b34fb";
        readCharacteristic = "0000fff1-0000-1000-8000-00805f9b34fb";

        storeDevices = null;
        curindex = -1;
        mContext = c;
        mBleStatus = -1;
        mBle = new BleManager(null);
        mBle.setctx(mContext);
        store = s;
    }

    /**
     * Reads the stored phone value, then the device list saved under "sl" plus that phone, as both
     * typed objects and raw JSON. It returns -1 if anything throws or the list is null or empty,
     * and 0 otherwise.
     */
    public int getStorages(){
        try {
            String kphone = store.get("phone").getArray(0).getString(1);
            String sl = store.get("sl"+kphone).getArray(0).getString(1);
            storeDevices = new Gson().fromJson(sl, new TypeToken<ArrayList<DeviceInfo>>() {}.getType());
            if(storeDevices == null || storeDevices.size() == 0){ return -1;}
            json = new JSONArray(sl);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }


    /**
     * Starts the BLE manager with the forceLegacy option; the result callback is ignored.
     */
    public void start() {

        WritableMap options = Arguments.createMap();
        options.putBoolean("forceLegacy", true);
        mBle.start(options, new Callback() {
            @Override
            public void invoke(Object... objects) {
            }
        });
    }

    private static final int MSGSCAN = 101;
    private static final int MSGCONNECTED = 102;
    private static final int MSGCHECKKEY = 103;
    private static final int MSGDISCONNECTING = 104;
    private static final int MSGDISCONNECTED = 105;
    private static final int MSGDATAOK = 106;
    private static final int MSGOPENLOCK = 107;
    private static final int MSGOPENLOCKOK = 108;
    private static final int MSGOPENLOCKFAILED = 109;
    private static final int MSGWRITETIMEOUT = 110;
    private static final int MSGSCANED = 111;
    private static final int MSGCONNECTING = 112;
    private static final int MSGCONNECTTIMEOUT = 113;

    /**
     * mBleStatus is set to each message's code before the switch, so it always shows the step the
     * sequence last reached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mBleStatus = msg.what;
            switch(msg.what){
                case MSGSCAN:
                    String address;
                    String uuid;
                    // A scan result is the address and uuid joined by "<<>>". Only an address
                    // matching a stored device's name stops the scan and connects.
                    String[] args= ((String)msg.obj).split("<<>>");
                    if(args.length == 2 && !TextUtils.isEmpty(args[0]) && !TextUtils.isEmpty(args[1])) {
                        address = args[0];
                        uuid = args[1];
                        curindex = checkStorageDevices(address);
                        if (curindex >= 0) {
                            stopscan();
                            connect(uuid);
                        }
                    }
                    break;
                case MSGCONNECTED:
                    startNotification((String)msg.obj, serviceUUID, readCharacteristic);
                    break;
                case MSGCHECKKEY:
                    checkManager((String)msg.obj);
                    break;
                case MSGDATAOK:
                    responseDataHandle((WritableMap)msg.obj);
                    // responseDataHandle only posts delayed messages, so this removes the timeout
                    // of the write just answered, before openLock's later write arms its own.
                    if(hasMessages(MSGWRITETIMEOUT)) {
                        removeMessages(MSGWRITETIMEOUT);
                    }
                    break;
                case MSGDISCONNECTING:
                    disconnect((String)msg.obj);
                    break;
                case MSGDISCONNECTED:
                    break;
                case MSGOPENLOCKOK:
                    // There is no break here: after the count is lowered, control falls into the
                    // failure case, so both outcomes disconnect from the peripheral named in the
                    // reply.
                    openTimesDecrease();
                case MSGOPENLOCKFAILED:
                    WritableMap map = (WritableMap) msg.obj;
                    disconnect(map.getString("peripheral"));
                    break;
                case MSGOPENLOCK:
                    WritableMap map1= (WritableMap) msg.obj;
                    openLock(map1.getString("peripheral"), map1.getString("value"));
                    break;
                case MSGWRITETIMEOUT:
                    disconnect((String) msg.obj);
                    break;
                // Arms a 10-second connect timeout; the connect callback removes it once the
                // library answers.
                case MSGCONNECTING:
                    Message tmsg = new Message();
                    tmsg.what = MSGCONNECTTIMEOUT;
                    tmsg.obj = msg.obj;
                    handler.sendMessageDelayed(tmsg, 10000);
                    break;
                // Clearing curindex makes the next startscan scan again instead of reconnecting
                // straight to the stored id.
                case MSGCONNECTTIMEOUT:
                    curindex = -1;
                    disconnect((String) msg.obj);
                    break;
                case MSGSCANED:
                    break;
                default:
                    break;
            };
        }
    };


    /**
     * If a device is already chosen, this skips scanning and reconnects to its stored id.
     * Otherwise each callback with one argument is posted as MSGSCAN, and any other callback posts
     * MSGSCANED after one second.
     */
    public void startscan(int timeout) {
        if(curindex != -1){
            mBleStatus = MSGSCAN;
            connect(storeDevices.get(curindex).id);
            return;
        }

        curindex = -1;
        mBle.scan(null, 10, false, new Callback() {
            @Override
            public void invoke(Object... objects) {
                Message msg = new Message();
                if(objects.length == 1){
                    // Results arriving after a match are dropped, so only one device gets
                    // connected.
                    if(curindex != -1){
                        return;
                    }
                    msg.what = MSGSCAN;
                    msg.obj = objects[0];
                    handler.sendMessage(msg);
                } else {
                    msg.what = MSGSCANED;
                    handler.sendMessageDelayed(msg, 1000);
                }
            }
        });
    }


    public void stopscan() {
        mBle.stopScan(new Callback() {
            @Override
            public void invoke(Object... objects) {
            }
        });
    }

    /**
     * MSGCONNECTING is posted right after the attempt starts, and handling it arms the timeout. A
     * callback with two arguments posts MSGCONNECTED; one argument clears the device and the
     * status.
     */
    public void connect(final String uuid) {
        mBle.connect(uuid, new Callback() {
            @Override
            public void invoke(Object... objects) {
                if(handler.hasMessages(MSGCONNECTTIMEOUT)) {
                    handler.removeMessages(MSGCONNECTTIMEOUT);
                }
                if(objects.length == 1) {
                    curindex = -1;
                    mBleStatus = -1;
                } else if(objects.length == 2) {
                    Message msg = new Message();
                    msg.what = MSGCONNECTED;
                    msg.obj = uuid;
                    handler.sendMessage(msg);
                    return;
                }
                mBleStatus = -1;
            }
        });
        Message msg = new Message();
        msg.what = MSGCONNECTING;
        msg.obj = uuid;
        handler.sendMessage(msg);
    }

    /**
     * An empty callback posts MSGDISCONNECTED after 3 seconds, so mBleStatus keeps its busy value
     * and canscan returns false for that time. A single argument sets the status to -1 at once.
     */
    public void disconnect(final String uuid) {
        mBle.disconnect(uuid, new Callback() {
            @Override
            public void invoke(Object... objects) {
                if(objects.length == 1) {
                    mBleStatus = -1;
                } else if(objects.length == 0) {
                    Message msg = new Message();
                    msg.what = MSGDISCONNECTED;
                    msg.obj = uuid;
                    handler.sendMessageDelayed(msg, 3000);
                }
            }
        });
    }


    /**
     * A callback with no arguments schedules the key check 500 ms later, and one argument
     * disconnects. Two arguments starting with "data ok" pass the reply map on as MSGDATAOK.
     */
    public void startNotification(final String deviceUUID, String serviceUuid, String readUuid) {
        mBle.startNotification(deviceUUID, serviceUuid, readUuid, new Callback() {
            @Override
            public void invoke(Object... objects) {
                if(objects.length == 0) {
                    Message msg = new Message();
                    msg.what = MSGCHECKKEY;
                    msg.obj = deviceUUID;
                    handler.sendMessageDelayed(msg, 500);
                } else if(objects.length == 1) {
                    Message msg = new Message();
                    msg.what = MSGDISCONNECTING;
                    msg.obj = deviceUUID;
                    handler.sendMessage(msg);
                } else if(objects.length == 2) {
                    String str = (String)(objects[0]);
                    if(str.equals("data ok")){
                        Message msg = new Message();
                        msg.what = MSGDATAOK;
                        msg.obj = objects[1];
                        handler.sendMessage(msg);
                    }
                }
            }
        });
    }

    public void stopNotification(final String deviceUuid, String serviceUuid, String readUuid) {
        mBle.stopNotification(deviceUuid, serviceUuid, readUuid, new Callback() {
            @Override
            public void invoke(Object... objects) {
            }
        });
    }

    /**
     * Every write arms a 10-second MSGWRITETIMEOUT that disconnects, unless a reply's MSGDATAOK
     * removes it first.
     */
    public void write(final String deviceUuid, String serviceUuid, String readUuid, String value, Integer maxByteSize, Callback callback) {
        mBle.write(deviceUuid, serviceUuid, readUuid, value, maxByteSize, callback);
        Message msg = new Message();
        msg.what = MSGWRITETIMEOUT;
        msg.obj = deviceUuid;
        handler.sendMessageDelayed(msg, 10000);
    }

    /**
     * Returns false while any step from scan to lock result is in progress. It returns true for
     * -1, MSGDISCONNECTED, MSGSCANED, MSGWRITETIMEOUT, or any code not listed.
     */
    public boolean canscan(){
        return mBleStatus != MSGSCAN && mBleStatus != MSGCONNECTED && mBleStatus != MSGCONNECTING
                && mBleStatus != MSGCONNECTTIMEOUT && mBleStatus != MSGCHECKKEY && mBleStatus != MSGOPENLOCK
                && mBleStatus != MSGDISCONNECTING && mBleStatus != MSGDATAOK
                && mBleStatus != MSGOPENLOCKFAILED && mBleStatus != MSGOPENLOCKOK;
    }

    /**
     * Compares the scanned address with each stored device's name field and returns the first
     * match. It returns -1 when no list is loaded or nothing matches.
     */
    private int checkStorageDevices(String uuid){
        if(storeDevices == null){
            return -1;
        }

        for(int i = 0; i< storeDevices.size(); i++){
            if(storeDevices.get(i).name.equals(uuid)){
                return i;
            }
        }

        return -1;
    }

    /**
     * The reply value is a hex string matched on the head byte 35, then 12, then a detail and a
     * length. Either check reply leads to opening 200 ms later. A switch reply counts as success
     * only if it contains "00CC". Anything else disconnects and returns -1.
     */
    private int responseDataHandle(WritableMap map) {
        String value = map.getString("value");
        if(value.contains("35" + "12" + "03" + "04") || value.contains("35" + "12" + "04" + "04")){
            Message msg = new Message();
            msg.what = MSGOPENLOCK;
            msg.obj = map;
            handler.sendMessageDelayed(msg, 200);
            return 0;
        } else if(value.contains("35" + "12" + "20" + "01")) {
            Message msg = new Message();
            if(value.contains("00CC")){
                msg.what = MSGOPENLOCKOK;
            } else {
                msg.what = MSGOPENLOCKFAILED;
            }
            msg.obj = map;
            handler.sendMessageDelayed(msg, 10);
            return 0;
        }

        Message msg = new Message();
        msg.what = MSGDISCONNECTING;
        msg.obj = map.getString("peripheral");
        handler.sendMessage(msg);
        return -1;
    }

    /**
     * A device with a non-null endTime is a visitor key: it disconnects if the deadline has
     * passed, otherwise it sends the deadline command. Other devices send the master check with
     * the stored admin password. A write callback with any arguments disconnects.
     */
    private void checkManager(String deviceid) {
        if(curindex == -1){
            disconnect(deviceid);
            return;
        }
        String cmd;
        int version = storeDevices.get(curindex).version;
        String tz = storeDevices.get(curindex).endTime;
        if(tz != null) {
            Date endtime = DateUtil.DateTZ2Date(tz);
            Date curtime = new Date();
            if(endtime.compareTo(curtime) < 0){
                disconnect(deviceid);
                return;
            }

            cmd = checkVisitorKeyDeadline(version, endtime);
        } else {
            cmd = checkMaster(version, storeDevices.get(curindex).admpwd);
        }
        write(deviceid, serviceUUID, writeCharacteristic, cmd, 512, new Callback() {
            @Override
            public void invoke(Object... objects) {
                if (objects.length != 0) {
                    Message msg = new Message();
                    msg.what = MSGDISCONNECTING;
                    msg.obj = deviceid;
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /**
     * The data is the version followed by the admin password bytes, and the length byte 5 assumes
     * admpwd has 4 entries.
     */
    private String checkMaster(int version, int[] admpwd) {
        int[] buf = concat(new int[]{version}, admpwd);
        BleCmd cmd = new BleCmd();
        cmd.cmdType = TYPE_CONTROL;
        cmd.cmdDetail = CONTROL_CHECK_MANAGER;
        cmd.cmdLength = VERSION_LENGTH + ADMPS_LENGTH;
        cmd.cmdData = buf;
        byte[] cmdArr = cmd.bleCmdToCmdArr();
        return Base64.encodeToString(cmdArr, Base64.DEFAULT);
    }


    private String checkVisitorKeyDeadline(int version, Date endtime) {
        // The year's last two digits are parsed as a decimal number, so "31" becomes byte 0x1F.
        // Month through second are sent as plain numbers the same way.
        String year = DateUtil.getYear(endtime).substring(2, 4);
        int[] deadline = new int[]
                {version, Integer.parseInt(year),
                        DateUtil.getMonth(endtime), DateUtil.getDay(endtime),
                        DateUtil.getHour(endtime), DateUtil.getMinute(endtime),
                        DateUtil.getSecond(endtime) };

        for(int i = 0; i < deadline.length; i++){
        }

        BleCmd cmd = new BleCmd();
        cmd.cmdType = TYPE_CONTROL;
        cmd.cmdDetail = CONTROL_KEY_DEADLINE;
        cmd.cmdLength = VERSION_LENGTH + TIME_LENGTH;
        cmd.cmdData = deadline;
        byte[] cmdArr = cmd.bleCmdToCmdArr();

        return Base64.encodeToString(cmdArr, Base64.DEFAULT);
    }


    /**
     * cmd is the reply in hex; characters 8 to 15 are the four data bytes after head, type, detail
     * and length, and become the switch code. A visitor key with versionType 0 and no opens left
     * disconnects without writing.
     */
    private void openLock(String deviceid, String cmd) {
        if(curindex == -1){
            disconnect(deviceid);
            return;
        } else if(!TextUtils.isEmpty(storeDevices.get(curindex).endTime)){
            if(storeDevices.get(curindex).versionType == 0 && storeDevices.get(curindex).openTimes <= 0) {
                disconnect(deviceid);
                return;
            }
        }

        int version = storeDevices.get(curindex).version;
        long userID = storeDevices.get(curindex).userID;
        int[] lkey = storeDevices.get(curindex).lockkey;
        int[] switchCode = hexStr2int(cmd.substring(8, 8 + 8));

        String uStr = switchControl(version, Long.toHexString(userID).toUpperCase(), lkey, switchCode);
        write(deviceid, serviceUUID, writeCharacteristic, uStr, 512, new Callback() {
            @Override
            public void invoke(Object... objects) {
                if (objects.length != 0) {
                    Message msg = new Message();
                    msg.what = MSGDISCONNECTING;
                    msg.obj = deviceid;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Applies only to visitor keys with versionType 0 and a positive count. It lowers the count
     * both in memory and in json, then saves json back under "sl" plus the phone; any exception is
     * discarded.
     */
    private void openTimesDecrease(){
        try {
            if (!TextUtils.isEmpty(storeDevices.get(curindex).endTime)){
                if(storeDevices.get(curindex).versionType == 0) {
                    if(storeDevices.get(curindex).openTimes > 0){
                        storeDevices.get(curindex).openTimes--;
                        ((JSONObject)json.get(curindex)).put("openTimes", storeDevices.get(curindex).openTimes);
                        String kphone = store.get("phone").getArray(0).getString(1);
                        store.set("sl"+kphone, json.toString());
                    }
                }
            }
        }catch (Exception e){}
    }


    /**
     * The user ID is left-padded to four hex digits and becomes two bytes, so 0x7 becomes "0007"
     * and then {0x00, 0x07}.
     */
    private String switchControl(int version, String userID, int[] lockkey, int[] swcode) {
        while(userID.length() < USERID_LENGTH * 2){
            userID = "0" + userID;
        }
        int[] userIDstr = hexStr2int(userID);

        // Each array's first four values are packed big-endian into an unsigned 32-bit number, and
        // the sum wraps modulo 2^32, so 0xFFFFFFF0 + 0x20 gives 0x00000010.
        long longkey = ((long) (lockkey[0] & 0x000000FF) << 24) | ((long) (lockkey[1] & 0x000000FF) << 16)
                       | ((long) (lockkey[2] & 0x000000FF) << 8) | (lockkey[3] & 0x000000FF);
        long pwdcodeLong = ((long) (swcode[0] & 0x000000FF) << 24) | ((long) (swcode[1] & 0x000000FF) << 16)
                         | ((long) (swcode[2] & 0x000000FF) << 8) | (swcode[3] & 0x000000FF);
        // the lock's switch code plus the stored lock key, as 8 hex digits
        long mk = (pwdcodeLong + longkey) & 0xFFFFFFFFL;

        // Padding to 8 digits keeps mkstr at exactly four bytes, so 0x10 becomes "00000010".
        String mks = Long.toHexString(mk).toUpperCase();
        while(mks.length() < 8){
            mks = "0" + mks;
        }

        int[] mkstr = hexStr2int(mks);
        int[] buf = concat(concat(new int[]{version}, userIDstr), mkstr);
        BleCmd cmd = new BleCmd();
        cmd.cmdType = TYPE_CONTROL;
        cmd.cmdDetail = CONTROL_SWITCH;
        cmd.cmdLength = VERSION_LENGTH + USERID_LENGTH + PSFROMLOCK_LENGTH;
        cmd.cmdData = buf;
        byte[] cmdArr = cmd.bleCmdToCmdArr();
        return Base64.encodeToString(cmdArr, Base64.DEFAULT);
    }


    /**
     * Returns buf0's values followed by buf1's in a new array; neither input is changed.
     */
    private int[] concat(int buf0[], int buf1[]){
        int[] target = new int[buf0.length + buf1.length];
        for(int i = 0; i < target.length; i++){
            if(i < buf0.length){
                target[i] = buf0[i];
            } else {
                target[i] = buf1[i - buf0.length];
            }
        }
        return target;
    }

    /**
     * Byte version of the same join, with buf0 first and then buf1.
     */
    private byte[] concat(byte[] buf0, byte[] buf1){
        byte[] target = new byte[buf0.length + buf1.length];
        for(int i = 0; i < target.length; i++){
            if(i < buf0.length){
                target[i] = buf0[i];
            } else {
                target[i] = buf1[i - buf0.length];
            }
        }
        return target;
    }

    /**
     * Keeps the low 8 bits of each value, so 0x1CC becomes byte 0xCC.
     */
    private byte[] int2byte(int[] cmd){
        byte[] cmdByte = new byte[cmd.length];
        for(int i = 0; i < cmd.length; i++){
            cmdByte[i] = (byte) (cmd[i] & 0xff);
        }
        return cmdByte;
    }

    /**
     * Values are sign-extended, so byte 0xCC becomes -52 instead of 204.
     */
    private int[] byte2int(byte[] cmd){
        int[] cmdInt = new int[cmd.length];
        for(int i = 0; i < cmd.length; i++){
            cmdInt[i] = cmd[i];
        }
        return cmdInt;
    }

    /**
     * Two uppercase hex characters make one byte, and an odd final character is ignored. The mask
     * applies to the whole sum, so "3510" becomes {0x35, 0x10}.
     */
    public static byte[] hexStr2byte(String hex) {
        char[] hexstr = hex.toCharArray();
        byte[] b = new byte[hex.length() / 2];
        String hexString = "0123456789ABCDEF";
        for(int i = 0; i < b.length; i++) {
            b[i] = (byte) ((hexString.indexOf(hexstr[2*i]) * 16) + hexString.indexOf(hexstr[2*i+1]) & 0xff);
        }
        return b;
    }

    /**
     * Same parsing as hexStr2byte, but it yields ints from 0 to 255 for uppercase input, so "00CC"
     * becomes {0, 204}.
     */
    public static int[] hexStr2int(String hex) {
        char[] hexstr = hex.toCharArray();
        int[] b = new int[hex.length() / 2];
        String hexString = "0123456789ABCDEF";
        for(int i = 0; i < b.length; i++) {
            b[i] = ((hexString.indexOf(hexstr[2*i]) * 16) + hexString.indexOf(hexstr[2*i+1]));
        }
        return b;
    }
}
