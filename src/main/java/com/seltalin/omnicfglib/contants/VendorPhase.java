/*
 * Maps vendor ids to fixed phrases and returns a phrase as bytes in the platform default charset,
 * or null for a vendor not in the map.
 */
package com.seltalin.omnicfglib.contants;

import java.util.HashMap;

public class VendorPhase {

	private static final HashMap<Integer, String> VENDOR_PHASE_MAP = new HashMap<>();

	static {
		VENDOR_PHASE_MAP.put(VendorId.VENDOR_ID_DEFAULT, "ACMECORP");
		VENDOR_PHASE_MAP.put(VendorId.VENDOR_ID_VANE, "ZENITH");
	}

	public static byte[] getVendorPhase(int vendorId) {
		if (!VENDOR_PHASE_MAP.containsKey(vendorId))
			return null;
		return VENDOR_PHASE_MAP.get(vendorId).getBytes();
	}

}
