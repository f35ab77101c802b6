package com.seltalin.omnicfglib.contants;

import java.util.ArrayList;

public class VendorId {

	public static final int VENDOR_ID_DEFAULT = 0x0000;
	public static final String VANDOR_NAME_DEFAULT = "omnicfg";
	public static final String LOGIN_NAME_DEFAULT = "admin";

	public static final int VENDOR_ID_VANE = 0xFFFF;
	public static final String VANDOR_NAME_VANE = "vane";
	public static final String LOGIN_NAME_VANE = "vane";

	private static ArrayList<Integer> listVendorId = new ArrayList<>();

	public static boolean isHaveVid(int vid) {
		return listVendorId.contains(vid);
	}

	public static ArrayList<Integer> getListVendorId() {
		return listVendorId;
	}

	/**
	 * Only the third dot-separated segment is used, e.g. "com.seltalin.omnicfg" selects
	 * VANDOR_NAME_DEFAULT. Names with fewer than three segments leave the list unchanged.
	 */
	public static void initSupportVendor(String pkgName) {
		String[] paths = pkgName.split("\\.");
		if (paths.length <= 2)
			return;
		// the third package segment selects the vendor
		switch (paths[2]) {
		case VANDOR_NAME_DEFAULT:
			listVendorId.clear();
			listVendorId.add(VENDOR_ID_DEFAULT);
			listVendorId.add(VENDOR_ID_VANE);
			break;
		// A "vane" segment adds no vendor ids.
		case VANDOR_NAME_VANE:
			break;
		default:
			// This branch does not clear the list first, so repeated calls repeat the ids.
			listVendorId.add(VENDOR_ID_DEFAULT);
			listVendorId.add(VENDOR_ID_VANE);
			break;
		}
	}

}
