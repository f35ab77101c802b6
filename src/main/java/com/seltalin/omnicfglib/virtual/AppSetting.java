/*
 * Abstract holder of per-app configuration defaults. Subclasses preset them by assigning the
 * protected fields; callers read them and change some through setters. It carries the same mode
 * and solution constants and defaults as the static OmniSetting, but each instance keeps its own
 * values. No setter checks its input.
 */
package com.seltalin.omnicfglib.virtual;

public abstract class AppSetting {
    protected static final int STANDARD_SOLUTION = 0;
    protected static final int HYBRID_SOLUTION = 1;

    protected static final int WISP_MODE = 0x03;
    protected static final int BRIDGE_MODE = 0x04;
    protected static final int PURE_STA_MODE = 0x09;

    /**
     * vendorId, bKeepScreenOn and bPermitChangeSetting have getters but no setters, so only
     * subclasses or same-package code can change them.
     */
    protected int vendorId = 0;

    protected String defaultPass = "admin";
    /**
     * loginName has no default and stays null until setLoginName is called.
     */
    protected String loginName;

    //UI Info
    protected boolean bKeepScreenOn = false;
    protected boolean bPermitChangeSetting = true;

    //Security Info
    protected boolean bDataEncrypt = true;
    protected boolean bAutoLogin = true;
    protected boolean bDeviceNeedAuth = false;
    protected boolean bSupportPassChange = false;
    protected boolean bWispCanApply = true;

    //Debug
    protected boolean bShowDebugInfo = false;

    //Device Mode:
    /*
     *03 = WISP Mode 04 = Bridge
     *09 = Pure Station Mode
     */
    protected int deviceMode = 0x09;
    /**
     * The default deviceMode 0x09 equals PURE_STA_MODE. The mode constants are protected, so code
     * outside subclasses and the package passes raw values to setDeviceMode, which stores any int.
     */
    protected int selectedSolution = STANDARD_SOLUTION;
    protected boolean bBonjourSearch = true;


    public int getVendorId() {
        return vendorId;
    }

    public boolean isbKeepScreenOn() {
        return bKeepScreenOn;
    }

    public boolean isbPermitChangeSetting() {
        return bPermitChangeSetting;
    }

    public boolean isbDataEncrypt() {
        return bDataEncrypt;
    }

    public void setIsDataEncrypt(boolean isDataEncrypt) {
        bDataEncrypt = isDataEncrypt;
    }

    public void setIsAutoLogin(boolean isAutoLogin) {
        this.bAutoLogin = isAutoLogin;
    }

    public boolean isAutoLogin() {
        return bAutoLogin;
    }

    public boolean isbDeviceNeedAuth() {
        return bDeviceNeedAuth;
    }

    public void setIsDeviceNeedAuth(boolean bDeviceNeedAuth) {
        this.bDeviceNeedAuth = bDeviceNeedAuth;
    }

    public boolean isbSupportPassChange() {
        return bSupportPassChange;
    }

    public void setIsSupportPassChange(boolean bSupportPassChange) {
        this.bSupportPassChange = bSupportPassChange;
    }

    public boolean isbShowDebugInfo() {
        return bShowDebugInfo;
    }

    public void setIsShowDebugInfo(boolean isShowDebugInfo) {
        this.bShowDebugInfo = isShowDebugInfo;
    }

    public int getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(int deviceMode) {
        this.deviceMode = deviceMode;
    }

    public void setDefaultPass(String defaultPass) {
        this.defaultPass = defaultPass;
    }

    public String getDefaultPass() {
        return defaultPass;
    }

    public void setLoginName(String name) {
        this.loginName = name;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setIsWispCanApply(boolean wispCanApply) {
        this.bWispCanApply = wispCanApply;
    }

    public boolean isbWispCanApply() {
        return bWispCanApply;
    }

    /**
     * Holds STANDARD_SOLUTION (0) or HYBRID_SOLUTION (1) when set through those constants; any
     * other int is stored as given.
     */
    public int getSelectedSolution() {
        return selectedSolution;
    }

    public void setSelectedSolution(int selectedSolution) {
        this.selectedSolution = selectedSolution;
    }

    public boolean isBonjourSearch() {
        return bBonjourSearch;
    }

    public void setBonjourSearch(boolean bBonjourSearch) {
        this.bBonjourSearch = bBonjourSearch;
    }
}
