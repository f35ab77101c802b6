/*
 * Keeps the fixed set of known product ids and maps a vendor and product id pair to Android
 * resource ids. getImageId and getNameId build the same resource name and differ only in resource
 * type, and both look it up through getResId.
 */
package com.seltalin.omnicfglib.contants;

import android.app.Activity;

import java.util.ArrayList;

public class ProductId {

	private static final int PRODUCT_WIFI_AUDIO = 0x0000;
	private static final int PRODUCT_WIFI_AUDIO_SPOTIFY = 0x0100; // with Spotify
	private static final int PRODUCT_AP_ROUTER = 0x1000;
	private static final int PRODUCT_IPCAM = 0x2000;
	private static final int PRODUCT_IOT_GATEWAY = 0x3000;
	private static final int PRODUCT_IOT_SENSOR = 0x4000;
	private static final int PRODUCT_TV = 0xFFFE;
	private static final int PRODUCT_CAMERA = 0xFFFF;

	/**
	 * Filled once in an instance initializer; getListProductId hands out this same list, so a
	 * caller's changes affect isHavePid.
	 */
	private static ArrayList<Integer> listProductId = new ArrayList<Integer>() {
		{
			add(Integer.valueOf(PRODUCT_WIFI_AUDIO));
			add(Integer.valueOf(PRODUCT_WIFI_AUDIO_SPOTIFY));
			add(Integer.valueOf(PRODUCT_AP_ROUTER));
			add(Integer.valueOf(PRODUCT_IPCAM));
			add(Integer.valueOf(PRODUCT_IOT_GATEWAY));
			add(Integer.valueOf(PRODUCT_IOT_SENSOR));
			add(Integer.valueOf(PRODUCT_TV));
			add(Integer.valueOf(PRODUCT_CAMERA));
		}
	};

	public static ArrayList<Integer> getListProductId() {
		return listProductId;
	}

	public static boolean isHavePid(int pid) {
		return listProductId.contains(pid);
	}

	public static int getImageId(int vid, int pid, Activity act) {
		int drawId = -1;
		try {
			// For vid 0 and pid 0x100 the name is vid_0000_pid_0100, since %04x pads to four
			// lowercase hex digits.
			drawId = getResId(String.format("vid_%04x_pid_%04x", vid, pid),
					"mipmap", act);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawId;
	}

	public static int getNameId(int vid, int pid, Activity act) {
		int nameId = -1;
		try {
			nameId = getResId(String.format("vid_%04x_pid_%04x", vid, pid),
					"string", act);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nameId;
	}

	public static int getResId(String variableName, String resName,
			Activity activity) {

		try {
			// getIdentifier returns 0 when no such resource exists, so callers see 0 for a missing
			// resource and -1 only when the lookup throws.
			return activity.getResources().getIdentifier(variableName, resName,
					activity.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * For the default vendor only the low 16 bits of the product id are kept.
	 *
	 * @return the adapted product id
	 */
	public static int AdaptProductIdWithVendorId(int vendorId, int productId) {
		// Example: vendor 0 and product 0x12340100 give 0x0100; any other vendor gets the id back
		// unchanged.
		if (vendorId == VendorId.VENDOR_ID_DEFAULT) {
			productId = productId & 0xFFFF;
		}
		return productId;
	}

}
