/*
 * Exposes a React Native native module that gives JavaScript access to local storage, AES text
 * encryption, QR scanning, contact picking, screenshots, analytics events, social sharing, one-key
 * Wi-Fi device configuration, GPS checks, stored push data and APK updates. Most methods answer
 * through a React Callback. initSystem must run first: it sets up the crash, analytics and share
 * SDKs, the static WeChat API in MainApplication, the HiAnalytics instance and the OmniSetting and
 * Constants.Threshold values. Results of activities launched for a result come back through
 * mActivityResultListener, which is registered in the constructor. That listener routes each
 * result by request code to the static myCallBack.
 */
package me.wsy.smartlock.PluginList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.huawei.hms.analytics.HiAnalytics;
import com.huawei.hms.analytics.HiAnalyticsInstance;
import com.seltalin.omnicfglib.contants.DefaultSetting;
import com.seltalin.omnicfglib.contants.DefaultThreshold;
import com.seltalin.omnicfglib.contants.VendorId;
import com.seltalin.omnicfgprivatelib.contants.Constants;
import com.seltalin.omnicfgprivatelib.contants.OmniSetting;
import com.seltalin.omnicfgprivatelib.utils.OmniCfgSender;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tiaoma.CaptureActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.common.QueuedWork;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import io.aldalio.autoupdate.UpdaterManage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import me.wsy.aesforandroid.AES;
import me.wsy.smartlock.LocalStorage;
import me.wsy.smartlock.MainActivity;
import me.wsy.smartlock.MainApplication;
import me.wsy.smartlock.R;
import me.wsy.smartlock.contactswrapper.ContactResult;
import me.wsy.smartlock.omnicfghelper.DeviceSearchListener;
import me.wsy.smartlock.push.sendJSMessage;

public class PluginList extends ReactContextBaseJavaModule  {
    /**
     * getContact and showQRCodeViewController both store their callback in this static field, so
     * whichever of them was called last receives the next activity result.
     */
    public static Callback  myCallBack;
    /**
     * Static, so it outlasts any one module instance; it is set to true inside the UI-thread
     * runnable of initSystem, not at the moment initSystem is called.
     */
    private static boolean isInit = false;
    /**
     * Armed by showQRCodeViewController; results with request code 1002 are ignored while it is
     * false, and only a non-cancelled scan result clears it.
     */
    private static boolean goCallback = false;
    /**
     * One AES instance serves both AES256EncryptWithPlainText and AES256DecryptWithCiphertext.
     */
    AES mAes = new AES();
    /**
     * Request code passed with every permission request made through requestPermission.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Created lazily by the first valid startOneKeyConfig call and reused after that;
     * stopOneKeyConfig stops it but keeps the instance.
     */
    private OmniCfgSender omniCfgSender = null;
    /**
     * Created once with the React application context and handed to the OmniCfgSender when the
     * sender is built.
     */
    private DeviceSearchListener listener = null;
    /**
     * Created on the UI thread by initSystem; if it already exists, its pending callbacks and
     * messages are removed instead.
     */
    private Handler mHandler;
    /**
     * Stays null until initSystem runs, and also when HiAnalytics.getInstance throws; each
     * analytics method checks for null and then reports only through MobclickAgent.
     */
    private HiAnalyticsInstance instance;

    /**
     * Passed to every ShareAction built in shareSNS; the mini-program branch sends through the
     * WeChat API directly and never reaches this listener.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            // Start is only logged; the result, error and cancel callbacks below each show a long
            // toast on the current activity.
            Log.e("share","分享开始了");
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(getCurrentActivity(), "分享成功", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(getCurrentActivity(), "分享失败", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(getCurrentActivity(), "分享取消了", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reads versionName from the installed package info; any failure gives the fixed string
     * "2.0.0", whereas getVersion reports "" to JavaScript in the same case.
     */
    public String getverson()
    {
        try {
            PackageManager manager = getReactApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            return info.versionName;
        }catch (Exception e){
            e.printStackTrace();
            return "2.0.0";
        }
    }

    /**
     * Looks up a string in the application's manifest meta-data under key; a missing package
     * manager, missing meta-data or any exception gives "self", while meta-data that exists but
     * lacks the key gives null from Bundle.getString.
     */
    public String getChannelName(String key){
        try {
            PackageManager packageManager = getReactApplicationContext().getPackageManager();
            if (null != packageManager)
            {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
                if (null != appInfo && null != appInfo.metaData)
                {
                    return appInfo.metaData.getString(key);
                }
            }
        } catch (Exception e)
        {

        }
        return "self";
    }
    /**
     * Field initializers, including mActivityResultListener, run right after super(reactContext),
     * so the listener is already built when it is registered on the last line here.
     */
    public PluginList(ReactApplicationContext reactContext) {
        super(reactContext);
        // Hands the React context to the sendJSMessage singleton so that it has a context to use
        // when sending messages to JavaScript.
        sendJSMessage.getInstance().setContext(reactContext);
        reactContext.addActivityEventListener(mActivityResultListener);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.PluginList, so changing this string
        // breaks every JavaScript call.
        return "PluginList";
    }
    /**
     * Set by initSystem before initThreshold and initDefaultSettings run; initDefaultSettings and
     * initVendorSetting dereference it, so they must not be called before that.
     */
    DefaultSetting setting;

    /**
     * Copies each timing and retry value from a fresh DefaultThreshold into the static
     * Constants.Threshold, which the configuration library reads.
     */
    private void initThreshold(){
        DefaultThreshold defaultThreshold =  new DefaultThreshold();
        Constants.Threshold.setSearchDeviceTime(defaultThreshold.getSearchDeviceTime());
        Constants.Threshold.setGetDeviceIpTime(defaultThreshold.getGetDeviceIpTime());
        Constants.Threshold.setTotalApplyTime(defaultThreshold.getTotalApplyTime());
        Constants.Threshold.setScreenOffTimeout(defaultThreshold.getScreenOffTimeout());
        Constants.Threshold.setCmdDataLength(defaultThreshold.getCmdDataLength());
        Constants.Threshold.setApplyRetryCount(defaultThreshold.getApplyRetryCount());
        Constants.Threshold.setProbeMinIntervalTime(defaultThreshold.getProbeMinIntervalTime());
        Constants.Threshold.setApplyMinIntervalTime(defaultThreshold.getApplyMinIntervalTime());
        Constants.Threshold.setProbeDevicePeriod(defaultThreshold.getProbeDevicePeriod());
        Constants.Threshold.setServiceDiscoverPeriod(defaultThreshold.getServiceDiscoverPeriod());
        Constants.Threshold.setUpdateTimeoutPeriod(defaultThreshold.getUpdateTimeoutPeriod());
        Constants.Threshold.setWaitDeviceResponse(defaultThreshold.getWaitDeviceResponse());
        Constants.Threshold.setConnectOnlyApModeTime(defaultThreshold.getConnectOnlyApModeTime());
        Constants.Threshold.setObtainIpWaitTime(defaultThreshold.getObtainIpWaitTime());
        Log.e("logs","initThreshold=");
    }

    /**
     * The vendor ID is copied first because initVendorSetting reads it back from OmniSetting and
     * may change the login name in setting; that name is only copied later, by setLoginName.
     * Moving initVendorSetting after that copy would leave OmniSetting with the default name.
     */
    private void initDefaultSettings(){
        OmniSetting.setVendorId(setting.getVendorId());
        initVendorSetting();
        OmniSetting.setbKeepScreenOn(setting.isbKeepScreenOn());
        OmniSetting.setbPermitChangeSetting(setting.isbPermitChangeSetting());
        OmniSetting.setIsDataEncrypt(setting.isbDataEncrypt());
        OmniSetting.setSelectedSolution(setting.getSelectedSolution());
        OmniSetting.setBonjourSearch(setting.isBonjourSearch());
        OmniSetting.setbDeviceNeedAuth(setting.isbDeviceNeedAuth());
        OmniSetting.setbSupportPassChange(setting.isbSupportPassChange());
        OmniSetting.setbShowDebugInfo(setting.isbShowDebugInfo());
        OmniSetting.setDeviceMode(setting.getDeviceMode());
        OmniSetting.setDefaultPass(setting.getDefaultPass());
        OmniSetting.setIsAutoLogin(setting.isAutoLogin());
        OmniSetting.setLoginName(setting.getLoginName());
        OmniSetting.setbWispCanApply(setting.isbWispCanApply());

        Log.e("logs","initDefaultSettings setSelectedSolution="+OmniSetting.getSelectedSolution());
    }

    /**
     * Vendor 0x0000 gets login "admin" and 0xFFFF (65535) gets "vane"; for example, with vendor
     * 0xFFFF, setting's name becomes "vane" and initDefaultSettings then copies "vane" into
     * OmniSetting. Any other vendor keeps the name DefaultSetting provides.
     */
    private void initVendorSetting(){
        int vendorId = OmniSetting.getVendorId();
        switch (vendorId) {
            case 0x0000:
                setting.setLoginName("admin");
                break;
            case 0xFFFF:
                setting.setLoginName("vane");
                break;
            default:
                break;

        }
    }

    /**
     * Returns at once once the flag is set; with no current activity nothing runs and the flag
     * stays false, so a later call can still initialize.
     */
    @ReactMethod
    public void initSystem(){
        final Activity activity = getCurrentActivity();
        if(isInit)
            return;

        if(activity != null)
           activity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   isInit = true;
                   //Bugly 基础用法
                   CrashReport.initCrashReport(getCurrentActivity().getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

                   UMConfigure.init(getCurrentActivity().getApplicationContext(),"YOUR_UMENG_APP_KEY","selfv2",UMConfigure.DEVICE_TYPE_PHONE,"");
                   QueuedWork.isUseThreadPool = false;
                   UMShareAPI.get(getCurrentActivity().getApplicationContext());
                   // The API object is kept in a static field of MainApplication, and
                   // checkQQAndWechatInstalled and the mini-program branch of shareSNS read it;
                   // both check for null, which is what they see before initSystem has run.
                   MainApplication.iwxapi  = WXAPIFactory.createWXAPI(getCurrentActivity().getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
                   MainApplication.iwxapi.registerApp("YOUR_WECHAT_APP_ID");

                       PlatformConfig.setWeixin("YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
                       PlatformConfig.setWXFileProvider("me.wsy.smartlock.fileprovider");
                       PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
                       PlatformConfig.setQQFileProvider("me.wsy.smartlock.fileprovider");
                       Tencent.setIsPermissionGranted(true);

                   // A fresh DefaultSetting must exist before initThreshold and
                   // initDefaultSettings, which read from it.
                   setting = new DefaultSetting();
                   initThreshold();
                   initDefaultSettings();
                   VendorId.initSupportVendor("self");

                   MainActivity.umResume = true;
                   MobclickAgent.onResume(getCurrentActivity().getBaseContext());
                   try {
                       // Failure only leaves instance null; the analytics methods then skip the
                       // HiAnalytics side.
                       instance = HiAnalytics.getInstance(getCurrentActivity().getBaseContext());
                   }catch (Exception e){
                       e.printStackTrace();
                   }

                   // The first call creates the Handler on the UI thread, because this runnable
                   // runs there; later runs only clear what is queued on the existing one.
                   if(mHandler == null)
                       mHandler = new Handler();
                   else
                       mHandler.removeCallbacksAndMessages(null);
               }
           });

    }

    @ReactMethod
    public void getLocalStorage(String key, Callback callback){
        // Passes LocalStorage's value for key straight to JavaScript, with no default applied
        // here.
        callback.invoke(LocalStorage.getStorage(key));
    }

    @ReactMethod
    public void setLocalStorage(String key, String value){
        LocalStorage.saveStorage(key,value);
    }

    @ReactMethod
    public void cleanStorage(){
        LocalStorage.cleanStorage();
    }

    @ReactMethod
    public void removeStorage(String key){
        LocalStorage.removeStorage(key);
    }

    @ReactMethod
    public void AES256DecryptWithCiphertext(String ciphertext, Callback callback){
        // A null or empty plaintext is mapped to "" below, so JavaScript always receives a string.
        String data = mAes.decrypt(ciphertext);
        if(data  == null || data.isEmpty())
            callback.invoke("");
        else
            callback.invoke(data);
    }

    /**
     * Encodes the text as UTF-8 bytes before encrypting; any exception, including one from a null
     * plainText, gives "" instead of an error.
     */
    @ReactMethod
    public void AES256EncryptWithPlainText(String plainText, Callback callback){
        try {
            String data = mAes.encrypt(plainText.getBytes("UTF8"));
            if(data  == null || data.isEmpty())
                callback.invoke("");
            else
                callback.invoke(data);
        }catch (Exception e){
            callback.invoke("");
        }
    }


    /**
     * Needs a current activity; the result arrives with PERMISSION_REQUEST_CODE.
     */
    private void requestPermission(String permission) {
        String[] permissionList = {permission};
        ActivityCompat.requestPermissions(getCurrentActivity(), permissionList, PERMISSION_REQUEST_CODE);
    }


    /**
     * Not exposed to JavaScript; it checks against the application context and starts a request
     * only when the permission is not yet granted.
     */
    public void checkPermission(String permission) {
        int permissionState = ContextCompat.checkSelfPermission(getReactApplicationContext(), permission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            requestPermission(permission);
        }
    }

    /**
     * Callable from JavaScript but does nothing.
     */
    @ReactMethod
    public void initPush(){

    }
    /**********************************扫码********************************/
    @ReactMethod
    public void showQRCodeViewController(Callback myCallBack){
        // The flag is armed before launching so that the 1002 result is not ignored; if no
        // activity exists, the exception below is printed and the callback is never invoked.
        goCallback = true;
        try {
            // The parameter shadows the static field of the same name, so this assignment stores
            // the callback in the shared static field.
            this.myCallBack = myCallBack;
             Intent openCameraIntent = new Intent(getCurrentActivity(), CaptureActivity.class);
             getCurrentActivity().startActivityForResult(openCameraIntent,1002);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Routes results by request code: 1001 goes from getContact to ContactResult, 1002 goes from
     * the QR scanner to myCallBack, and every other code answers myCallBack with "".
     */
    private final ActivityEventListener mActivityResultListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent  intent) {
            try {
                if (requestCode == 1001) {
                    ContactResult.getInstance().doresult(intent,myCallBack);
                }else if(requestCode == 1002) {
                    // A 1002 result that arrives while the flag is unarmed is dropped without
                    // invoking any callback.
                    if(!goCallback) return;
                    // A cancelled scan answers "" and returns before the flag is cleared, so it
                    // stays armed.
                    if(resultCode == Activity.RESULT_CANCELED){
                        myCallBack.invoke("");
                        return;
                    }
                    goCallback = false;
                    if (null != intent && null != intent.getExtras()) {
                        // The scanner returns its decoded text in the extra "result"; a result
                        // with no extras answers "".
                        String result = intent.getExtras().getString("result");
                        myCallBack.invoke(result);
                    }else{
                        myCallBack.invoke("");
                    }
                }else{
                    // This includes request code 201 from setGps, so returning from the location
                    // settings screen invokes whatever callback myCallBack holds.
                    myCallBack.invoke("");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            // Sits outside the try, so the share SDK receives every activity result even when the
            // handling above threw.
            UMShareAPI.get(activity).onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public void onNewIntent(Intent intent) {
        }
    };

    /**
     * Opens the system contact picker with request code 1001; ContactResult builds the answer when
     * the result comes back.
     */
    @ReactMethod
    public void getContact(Callback myCallBack) {
        try {
            this.myCallBack = myCallBack;
            Uri uri = ContactsContract.Contacts.CONTENT_URI;
            Intent intent = new Intent(Intent.ACTION_PICK, uri);
            getCurrentActivity().startActivityForResult(intent, 1001);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void getVersion( Callback callback ){
        try {
            PackageManager manager = getReactApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getReactApplicationContext().getPackageName(), 0);
            // Answers with versionName, or "" if the package lookup fails.
            callback.invoke(info.versionName);
        }catch (Exception e){
            e.printStackTrace();
            callback.invoke("");
        }
    }

    @ReactMethod
    public void getJSCodeVersion( Callback callback ){
        // Answers with a map holding the local JavaScript bundle version under jsCodeVersion and
        // the latest bundle location under jsPath; a null location becomes "".
        WritableMap map = Arguments.createMap();
        String jsCode = UpdaterManage.getInstance().getLocalVersion();
        map.putString("jsCodeVersion",jsCode);
        String jsPath = UpdaterManage.getInstance().getLatestJSCodeLocation();
        map.putString("jsPath",jsPath == null ? "" : jsPath);
        callback.invoke(map);
    }

    @ReactMethod
    public void checkSensor(Callback callback){
        // Answers 1 when the sensor system service exists and -1 otherwise; it does not check for
        // any particular sensor.
        Object mSensorService = getReactApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if(mSensorService != null)
            callback.invoke(1);
        else
            callback.invoke(-1);
    }

    /**
     * Maps the device locale to a language code: zh_CN gives "zh", en_CN gives "en" because the
     * language contains "en", zh_TW gives "zh", and fr_FR gives "fr". An empty language becomes
     * "zh", and any exception also gives "zh".
     */
    @ReactMethod
    public void getCurrentLanguage( Callback callback ){
        try {
            Locale locale = getReactApplicationContext().getResources().getConfiguration().locale;
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            System.out.println("controny="+country);
            System.out.println("language="+lang);
            if(TextUtils.isEmpty(lang))
                lang = "zh";
            if( !TextUtils.isEmpty(country) && country.contains("CN") && !lang.contains("en"))
                callback.invoke("zh");
            else
                callback.invoke(lang);
        }catch (Exception e){
            callback.invoke("zh");
        }
    }


    /**********************************截屏********************************/
    @ReactMethod
    public void screenShotAction(Callback callback) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        // 获取当前Activity的decorView
        View view = getCurrentActivity().getWindow().getDecorView();
        // 开启绘图缓存
        view.destroyDrawingCache();
        // The cache was destroyed just above, so this rebuild captures the screen as it is now
        // rather than an older capture.
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        // 获取绘图缓存中的Bitmap
        Bitmap bitmap = view.getDrawingCache();
        // JavaScript receives "success" only when saveImageToGallery returns without throwing; a
        // null bitmap or a thrown error gives the literal "faile".
        if (bitmap != null) {
            System.out.println("bitmap  got!"+bitmap.getWidth()+" "+bitmap.getHeight());
            try {
                saveImageToGallery(getCurrentActivity().getApplicationContext(),bitmap);
                callback.invoke("success");
            }catch (Exception e){
                e.printStackTrace();
                callback.invoke("faile");
            }
        }else{
            System.out.println("bitmap is NULL!");
            callback.invoke("faile");
        }
        // 关闭绘图缓存
        view.setDrawingCacheEnabled(false);
    }

    /**
     * Writes a JPEG at quality 100 into a "Boohee" folder under external storage, named by
     * millisecond timestamp, for example 1700000000000.jpg. It then inserts the file into
     * MediaStore and broadcasts a media scan. Write errors are logged and thrown, so the caller
     * reports "faile".
     */
    private void saveImageToGallery(Context context, Bitmap bitmap) throws IOException {
        // 首先保存图片
        File Dir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        String path = Dir.getAbsolutePath();
        if (!Dir.exists()) {
            // Creates only this one folder, directly under the external storage root.
            Dir.mkdir();
        }

        String name = System.currentTimeMillis() + ".jpg";
        File file = new File(Dir, name);
        // try-with-resources closes the stream even when compress or flush throws; each exception
        // is then rethrown to the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        System.out.println("file " + path + " output done.");
        // 其次把文件插入到系统图库
        try {
        // A FileNotFoundException here is only printed, so the screenshot still counts as a
        // success for the caller.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(),name, null);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        // 最后通知图库更新
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
    }


    /**********************************Mtop调用********************************/
    @ReactMethod
    public void Mtop_invokeWithMethod (String method,ReadableMap dic,Callback callback) {
        // Always answers code "-1", the message string and data "[]", whatever method and dic
        // hold; with a null callback it does nothing.
        if (callback != null) {
            WritableNativeMap params = new WritableNativeMap();
            params.putString("code", "-1");
            params.putString("msg","方法错误");
            params.putString("data","[]");
            callback.invoke(params);
        }
    }

    /**
     * Accepts the call but never invokes the callback.
     */
    @ReactMethod
    public void startFingerPrint(ReadableMap params,Callback myCallBack){
    }

    @ReactMethod
    public void stopAddDev() {
       // Only writes a log line.
       Log.e("motp", "stopAddDev");
    }

    @ReactMethod
    public void startOneKeyConfig(ReadableMap param) {
        // Returns silently, without notifying JavaScript, when param is null or when ssid or pass
        // is missing or empty.
        if (param == null) return;
        String ssid = param.getString("ssid");
        String pass = param.getString("pass");
        if (ssid == null || ssid.isEmpty() || pass == null || pass.isEmpty()) return;
        // The listener and the sender are each built only once; later calls reuse them, and the
        // sender stays bound to the activity that was current when it was created.
        if (listener == null) {
            listener = new DeviceSearchListener(getReactApplicationContext());
        }
        if (omniCfgSender == null) {
            omniCfgSender = new OmniCfgSender(getCurrentActivity(), listener);
        }
        // The sender thread and the UDP server are started before oneKeyConfiguration sends the
        // SSID and password.
        startSenderThread();
        if (omniCfgSender != null)
            omniCfgSender.startUdpServer();
        Log.e("omnicfg", "ssid=" + ssid);
        omniCfgSender.oneKeyConfiguration(ssid, pass);
    }

    @ReactMethod
    public void stopOneKeyConfig(ReadableMap param) {
        // param is only null-checked and otherwise unused; a null map skips the stop.
        if (param == null) return;
        if(omniCfgSender != null){
            // Stops probing, then the UDP server, then the sender thread; the sender object is
            // kept, so the next startOneKeyConfig restarts the same instance.
            omniCfgSender.stopProbing(false);
            omniCfgSender.stopUdpServer();
            stopSenderThread();
        }
    }

    /**
     * setLogininfo, setDevinfo and startAddDev accept calls from JavaScript but do nothing.
     */
    @ReactMethod
    public void setLogininfo(ReadableMap param){
    }

    @ReactMethod
    public void setDevinfo(ReadableMap param){
    }

    @ReactMethod
    public void startAddDev(ReadableMap param){

    }

    /**
     * Each helper does nothing while no sender has been created yet.
     */
    private void startSenderThread() {
        if (omniCfgSender != null)
            omniCfgSender.startThread();
    }

    private void stopSenderThread() {
        if (omniCfgSender != null)
            omniCfgSender.stopThread();
    }
    /*********************************友盟分析********************************/
    @ReactMethod
    public void beginLogPageView( String pageName ){
        // HiAnalytics receives pageName as both of the names pageStart takes.
        MobclickAgent.onPageStart(pageName);
        if(instance != null )
            instance.pageStart(pageName,pageName);
    }

    @ReactMethod
    public void endLogPageView( String pageName ){
        // Should pair with an earlier beginLogPageView call for the same pageName.
        MobclickAgent.onPageEnd(pageName);
        if(instance != null )
            instance.pageEnd(pageName);
    }

    @ReactMethod
    public void profileSignInWithPUID( String puid ){
        // The same ID is sent to MobclickAgent as the sign-in and to HiAnalytics as the user ID.
        MobclickAgent.onProfileSignIn(puid);
        if(instance != null )
            instance.setUserId(puid);
    }

    @ReactMethod
    public void onProfileSignIn( String provider,String puid ){
        // The provider and ID go to MobclickAgent as the sign-in and to HiAnalytics as a user
        // profile entry.
        MobclickAgent.onProfileSignIn(provider,puid);
        if(instance != null )
            instance.setUserProfile(provider, puid);
    }

    @ReactMethod
    public void eventCount(String eventId){
        // HiAnalytics receives the event with an empty Bundle, because there are no attributes to
        // send.
        MobclickAgent.onEvent(getReactApplicationContext(),eventId);
        if(instance != null )
            instance.onEvent(eventId,new Bundle());
    }

    @ReactMethod
    public void eventCountWithAttributes(String eventId,ReadableMap attributes){
        // All attributes are converted to strings once, and that map feeds both analytics back
        // ends.
        HashMap<String,String> map = ReadableMapToMap(attributes);

        MobclickAgent.onEvent(getReactApplicationContext(),eventId,map);

        if(instance != null ){
            Bundle bundle = new Bundle();
            // Copies each attribute into the Bundle under the same key.
            for (HashMap.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(),String.valueOf(entry.getValue()));
            }
            instance.onEvent(eventId,bundle);
        }
    }

    @ReactMethod
    public void eventCountWithAttributesAndCounter(String eventId,ReadableMap attributes,int counter){
        HashMap<String,String> map = ReadableMapToMap(attributes);
        // The counter goes to MobclickAgent as the event value; below, it is also added to the
        // HiAnalytics bundle under "duration". For example, counter 3 gives duration 3.
        MobclickAgent.onEventValue(getReactApplicationContext(),eventId,map,counter);

        if(instance != null ){
            Bundle bundle = new Bundle();
            for (HashMap.Entry<String, String> entry : map.entrySet()) {
                bundle.putString(entry.getKey(),String.valueOf(entry.getValue()));
            }
            bundle.putInt("duration",counter);
            instance.onEvent(eventId,bundle);
        }
    }

    /**
     * Reads every value with getString, so attribute values are expected to be strings; a
     * duplicate key cannot occur because the keys come from one map.
     */
    private HashMap<String,String> ReadableMapToMap(ReadableMap attributes){
        HashMap<String,String> map = new HashMap<>();
        ReadableMapKeySetIterator iterator = attributes.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            map.put(key,attributes.getString(key));
        }
        return map;
    }

    /**
     * Same conversion as ReadableMapToMap, but the values are typed as Object.
     */
    private HashMap<String,Object> ReadableMapToMapForMotp(ReadableMap attributes){
        HashMap<String,Object> map = new HashMap<>();
        ReadableMapKeySetIterator iterator = attributes.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            map.put(key,attributes.getString(key));
        }
        return map;
    }

    /*********************************友盟分享********************************/
    @ReactMethod
    public void checkQQAndWechatInstalled(Callback callback) {
        // Checks only the WeChat API: it answers 1 when that API exists and reports WeChat
        // installed, and -1 otherwise, including before initSystem has run.
        if(MainApplication.iwxapi != null && MainApplication.iwxapi.isWXAppInstalled()){
            callback.invoke(1);
        }else{
            callback.invoke(-1);
        }
    }

    /**
     * Maps platform to a share target: "Qzone", "WechatSession" and "WechatTimeline" select their
     * targets, and null, "" or any unknown value keeps the initial QQ. For example, "Facebook"
     * shares to QQ. "miniprogram" leaves early with its own WeChat request.
     */
    @ReactMethod
    public void shareSNS( String platform, final String title, final String subTitle, String url, final String imgData ){
        SHARE_MEDIA share_media = SHARE_MEDIA.QQ;
        final UMWeb web = new UMWeb(url);
        if(platform == null || platform.equals("")){
            share_media = SHARE_MEDIA.QQ;
        }
        else if (platform.equals("QQ")) {
            share_media = SHARE_MEDIA.QQ;
        }
        else if (platform.equals("Qzone")) {
            share_media = SHARE_MEDIA.QZONE;
        }
        else if (platform.equals("WechatSession")) {
            share_media = SHARE_MEDIA.WEIXIN;
        }
        else if (platform.equals("WechatTimeline")) {
            share_media = SHARE_MEDIA.WEIXIN_CIRCLE;
        }else if (platform.equals("miniprogram")) {
            // Builds a WeChat mini-program card whose fallback web page is url, with the bundled
            // miniprog drawable as its thumbnail.
            WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
            miniProgramObj.webpageUrl = url; // 兼容低版本的网页链接
            miniProgramObj.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;// 正式版:0，测试版:1，体验版:2
            miniProgramObj.userName = "YOUR_MINIPROGRAM_ID";  // 小程序原始id
            miniProgramObj.path = "/pages/smartlock/index";    //小程序页面路径
            WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
            msg.title = title;
            msg.description = subTitle;
            Bitmap bmp = BitmapFactory.decodeResource(getCurrentActivity().getResources(), R.drawable.miniprog);
            msg.setThumbImage(bmp);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Gives a unique transaction tag such as "webpage1700000000000".
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            // If initSystem has not run, the API is null and nothing is sent.
            if (MainApplication.iwxapi != null) {
                MainApplication.iwxapi.sendReq(req);
            }
            return;
        }

        Log.e("share","share_media="+share_media+" url="+url+" image="+imgData);

        // With no URL, imgData, when present, is shared as an image with the launcher icon as its
        // thumbnail; otherwise subTitle is shared as plain text.
        if(url == null || url.equals("")){
            if(imgData != null && !imgData.equals("")){
                UMImage image = new UMImage(getCurrentActivity(), imgData);

                UMImage thumb =  new UMImage(getCurrentActivity(), R.mipmap.ic_launcher);
                image.setThumb(thumb);

                new ShareAction(getCurrentActivity())
                        .withMedia(image)
                        .setPlatform(share_media)
                        .setCallback(shareListener)
                        .share();
            }else {
                new ShareAction(getCurrentActivity())
                        .withText(subTitle)
                        .setPlatform(share_media)
                        .setCallback(shareListener)
                        .share();
            }
        }else {
            // The exact string "screenhot" from JavaScript means to share a capture of the current
            // screen instead of a link; if the capture is null, nothing is shared.
            if(url.equals("screenhot")){
                View view = getCurrentActivity().getWindow().getDecorView();
                // 开启绘图缓存
                view.destroyDrawingCache();
                view.setDrawingCacheEnabled(true);
                view.buildDrawingCache();
                // 获取绘图缓存中的Bitmap
                Bitmap bitmap = view.getDrawingCache();
                if (bitmap != null) {
                    UMImage image = new UMImage(getCurrentActivity(), bitmap);
                    new ShareAction(getCurrentActivity()).withMedia(image)
                            .setPlatform(share_media)
                            .setCallback(shareListener)
                            .share();
                }
                return;
            }

            // An image thumbnail is attached only when imgData is non-empty; title and subTitle
            // become the link card's text.
            if(imgData != null && !imgData.equals("")) {
               UMImage image = new UMImage(getCurrentActivity(), imgData);
               web.setThumb(image);
            }

            web.setTitle(title);
            web.setDescription(subTitle);
            new ShareAction(getCurrentActivity()).withMedia(web)
                    .setPlatform(share_media)
                    .setCallback(shareListener)
                    .share();
        }
    }

    @ReactMethod
    public void shareFile( String fileName,String str2,String str3, String filePath ){
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            File file = new File(filePath);
            // The authority must match the FileProvider declared for the app; any failure,
            // including a file outside the provider's paths, is caught and printed.
            Uri uri = FileProvider.getUriForFile(getReactApplicationContext(), "me.wsy.smartlock.fileprovider", file);
            //分享文件
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI, which it could not open otherwise.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType("*/*");
            getCurrentActivity().startActivity(Intent.createChooser(share, "分享到："));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    	 // 将Bitmap转换成字节数组，并对字节数组进行处理
    private byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        // PNG is lossless, so the quality value 100 has no effect; the bitmap is recycled only
        // after compress has written its bytes into output.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so the returned bytes stay valid.
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private String buildTransaction(final String type) {
        // Appends the current millisecond time to the type, for example "webpage" becomes
        // "webpage1700000000000"; a null type gives the time alone.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @ReactMethod
    public void isGpsEnable(Callback callback) {
        try{
            // Answers true when either the GPS or the network location provider is enabled; a
            // missing activity or any other exception gives false.
            LocationManager locationManager = (LocationManager) getCurrentActivity().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (gps || network) {
                callback.invoke(true);
                return ;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        callback.invoke(false);
    }

    @ReactMethod
    public void setGps(Callback callback) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // true only means the location settings screen was opened, not that location was
            // turned on; its result code 201 reaches the listener's fallback branch.
            getCurrentActivity().startActivityForResult(intent, 201);
            callback.invoke(true);
            return;
        }catch (Exception e){
            e.printStackTrace();
        }
        callback.invoke(false);
    }

    @ReactMethod
    public void getPush(Callback callback) {
        // The stored push extras are read once and removed before the callback runs, so a second
        // call no longer finds them.
        String pushStr = LocalStorage.getStorage("PushExtras");
        Log.d("==PushExtras=","PushExtras"+pushStr);
        LocalStorage.removeStorage("PushExtras");
        callback.invoke(pushStr);
    }

    @ReactMethod
    public void getPushToken(Callback callback){
        // Invokes the callback with two arguments: the stored token and an empty string.
        callback.invoke(LocalStorage.getStorage("ixToken"),"");
    }

    /*****************************installApk*******************************************/
    @ReactMethod
    public void forceUpdate() {
        try {
            // Passes true to apkUpdate; any exception is printed and shown in a short toast with
            // the exception text.
            UpdaterManage.getInstance().apkUpdate(getCurrentActivity(),true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getReactApplicationContext(), "升级错误:" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

}
