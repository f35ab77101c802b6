/*
 * Supplies the default value for every setting that AppSetting exposes. The values sit in
 * protected fields so a subclass can change them. Most members are getters over these fields. Only
 * the login name, the selected solution and the Bonjour search flag can change at runtime, through
 * their setters.
 */
package com.seltalin.omnicfglib.contants;

import com.seltalin.omnicfglib.virtual.AppSetting;

public class DefaultSetting extends AppSetting {

	protected int vendorId = 0;
	protected String defaultPass = "admin";
	protected boolean bKeepScreenOn = false;
	protected boolean bPermitChangeSetting = true;
	protected boolean bDataEncrypt = true;
	protected boolean bAutoLogin = true;
	protected boolean bDeviceNeedAuth = false;
	protected boolean bSupportPassChange = false;
	protected boolean bWispCanApply = true;
	protected boolean bShowDebugInfo = false;
	protected int deviceMode = 9;
	/**
	 * Left null until setLoginName is called, so getLoginName returns null on a fresh instance.
	 */
	protected String loginName;
	/**
	 * Starts at 1, and setSelectedSolution stores any int without a range check.
	 */
	protected int selectedSolution = 1;
	/**
	 * Starts true; setBonjourSearch can turn it off, and isBonjourSearch reads this same field.
	 */
	protected boolean bBonjourSearch = true;

	@Override
	public int getVendorId() {
		return vendorId;
	}

	@Override
	public boolean isbKeepScreenOn() {
		return bKeepScreenOn;
	}

	@Override
	public boolean isbPermitChangeSetting() {
		return bPermitChangeSetting;
	}

	@Override
	public boolean isbDataEncrypt() {
		return bDataEncrypt;
	}

	@Override
	public boolean isAutoLogin() {
		return bAutoLogin;
	}

	@Override
	public boolean isbDeviceNeedAuth() {
		return bDeviceNeedAuth;
	}

	@Override
	public boolean isbSupportPassChange() {
		return bSupportPassChange;
	}

	@Override
	public boolean isbShowDebugInfo() {
		return bShowDebugInfo;
	}

	@Override
	public int getDeviceMode() {
		return deviceMode;
	}

	@Override
	public String getDefaultPass() {
		return defaultPass;
	}

	@Override
	public String getLoginName() {
		return loginName;
	}

	@Override
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	@Override
	public boolean isbWispCanApply() {
		return bWispCanApply;
	}

	@Override
	public int getSelectedSolution() {
		return selectedSolution;
	}

	@Override
	public void setSelectedSolution(int selectedSolution) {
		this.selectedSolution = selectedSolution;
	}

	@Override
	public boolean isBonjourSearch() {
		return bBonjourSearch;
	}

	@Override
	public void setBonjourSearch(boolean bBonjourSearch) {
		this.bBonjourSearch = bBonjourSearch;
	}

}
