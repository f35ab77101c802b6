// Stand-in for Tencent's QQ SDK (not the real SDK): only the member this app calls; sharing to QQ
// goes through the Umeng share stand-in.
package com.tencent.tauth;

public class Tencent {
    public static void setIsPermissionGranted(boolean granted) {
    }
}
