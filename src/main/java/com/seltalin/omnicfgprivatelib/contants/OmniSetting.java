/*
 * Keeps a single static copy of the settings that AppSetting holds per instance, plus direct-mode,
 * test-device and sniffer flags. Most state lives in private static fields behind static getters
 * and setters, so a value set anywhere is seen by every caller until it is set again. Nothing here
 * validates or persists the values. Public final constants give the device modes, solution types
 * and a fixed app version, and the defaults match AppSetting's.
 */
package com.seltalin.omnicfgprivatelib.contants;

public class OmniSetting {

    public static final int STANDARD_SOLUTION = 0;
    public static final int HYBRID_SOLUTION = 1;

    public static final int WISP_MODE = 0x03;
    public static final int BRIDGE_MODE = 0x04;
    public static final int PURE_STA_MODE = 0x09;

    public static final int APP_VERSION = 2;

    /**
     * Final and false, so any branch on it is fixed at build time.
     */
    public static final boolean IS_PROBE_NEW_VERSION = false;

    /* true: test only one device */
    public static boolean IS_TEST_DEVICE = false;
    /**
     * IS_TEST_DEVICE and TEST_DEVICE are public and non-final, so they are reassigned directly,
     * without accessors.
     */
    public static String TEST_DEVICE = "aabbccdd";

    /**
     * Also public and mutable, false by default, with no accessor.
     */
    public static boolean IS_NEED_LEAVE_SNIFFER = false;

    private static int vendorId = 0;
    private static String defaultPass = "admin";
    /**
     * Starts null; getLoginName returns null until setLoginName runs.
     */
    private static String loginName;

    //UI Info
    private static boolean keepScreenOn = false;
    private static boolean permitChangeSetting = true;

    //Security Info
    private static boolean dataEncrypt = true;
    /**
     * Read through isInDirectMode and written through setDirectModeStatus, unlike the set/is
     * naming of the other flags.
     */
    private static boolean directMode = false;
    private static boolean autoLogin = true;
    private static boolean deviceNeedAuth = false;
    private static boolean supportPassChange = false;
    private static boolean wispCanApply = true;

    //Debug
    private static boolean showDebugInfo = false;

    //Device Mode:
    /*
     *03 = WISP Mode 04 = Bridge
     *09 = Pure Station Mode
     */
    private static int deviceMode = 0x09;
    /**
     * The default deviceMode 0x09 equals PURE_STA_MODE, and selectedSolution defaults to
     * STANDARD_SOLUTION. Both setters store any int, so staying within the constants above is left
     * to callers.
     */
    private static int selectedSolution = STANDARD_SOLUTION;
    private static boolean bonjourSearch = true;

    public static int getVendorId() {
        return vendorId;
    }

    public static void setVendorId(int vendorId) {
        OmniSetting.vendorId = vendorId;
    }

    public static boolean isKeepScreenOn() {
        return keepScreenOn;
    }

    /**
     * Several boolean setters here use a setb prefix, while their getters use is; setIsDataEncrypt
     * and setIsAutoLogin follow AppSetting's setIs form instead.
     */
    public static void setbKeepScreenOn(boolean keepScreenOn) {
        OmniSetting.keepScreenOn = keepScreenOn;
    }

    public static boolean isPermitChangeSetting() {
        return permitChangeSetting;
    }

    public static void setbPermitChangeSetting(boolean permitChangeSetting) {
        OmniSetting.permitChangeSetting = permitChangeSetting;
    }

    public static boolean isDataEncrypt() {
        return dataEncrypt;
    }

    public static void setIsDataEncrypt(boolean dataEncrypt) {
        OmniSetting.dataEncrypt = dataEncrypt;
    }

    public static boolean isInDirectMode() {
        return directMode;
    }

    public static void setDirectModeStatus(boolean directMode) {
        OmniSetting.directMode = directMode;
    }

    public static void setIsAutoLogin(boolean autoLogin) {
        OmniSetting.autoLogin = autoLogin;
    }

    public static boolean isAutoLogin() {
        return autoLogin;
    }

    public static boolean isDeviceNeedAuth() {
        return deviceNeedAuth;
    }

    public static void setbDeviceNeedAuth(boolean deviceNeedAuth) {
        OmniSetting.deviceNeedAuth = deviceNeedAuth;
    }

    public static boolean isSupportPassChange() {
        return supportPassChange;
    }

    public static void setbSupportPassChange(boolean supportPassChange) {
        OmniSetting.supportPassChange = supportPassChange;
    }

    public static boolean isShowDebugInfo() {
        return showDebugInfo;
    }

    public static void setbShowDebugInfo(boolean showDebugInfo) {
        OmniSetting.showDebugInfo = showDebugInfo;
    }

    public static int getDeviceMode() {
        return deviceMode;
    }

    public static void setDeviceMode(int deviceMode) {
        OmniSetting.deviceMode = deviceMode;
    }

    public static int getSelectedSolution() {
        return selectedSolution;
    }

    public static void setSelectedSolution(int selectedSolution) {
        OmniSetting.selectedSolution = selectedSolution;
    }

    public static boolean isBonjourSearch() {
        return bonjourSearch;
    }

    public static void setBonjourSearch(boolean bonjourSearch) {
        OmniSetting.bonjourSearch = bonjourSearch;
    }

    /**
     * Returns the same field as isBonjourSearch.
     */
    public static boolean getBonjourSearch() {
        return bonjourSearch;
    }

    public static void setDefaultPass(String defaultPass) {
        OmniSetting.defaultPass = defaultPass;
    }

    public static String getDefaultPass() {
        return defaultPass;
    }

    public static void setLoginName(String name) {
        OmniSetting.loginName = name;
    }

    public static String getLoginName() {
        return loginName;
    }

    public static void setbWispCanApply(boolean wispCanApply) {
        OmniSetting.wispCanApply = wispCanApply;
    }

    public static boolean isWispCanApply() {
        return wispCanApply;
    }

}
