/*
 * Shared log tag prefix, the isOpen flag and the two mtop API prefixes, with the mutable mtopPre
 * starting as the openalink one.
 */
package com.aliyun.alink.business.devicecenter.base;

public final class DCConfigure {
    public static final String TagPre = "AlinkDC_";
    public static boolean isOpen = true;

    public static final String MtopPreAlink = "mtop.alink.";
    public static final String MtopPreOpenAlink = "mtop.openalink.";
    public static String mtopPre = "mtop.openalink.";
}
