// Stand-in for Umeng's share SDK (not the real SDK): only the member this app sets.
package com.umeng.socialize.common;

public class QueuedWork {
    public static boolean isUseThreadPool = true;
}
