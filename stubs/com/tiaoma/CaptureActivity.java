// Stand-in for the camera QR scanner (a device): a plain activity; the scan result comes back to
// the caller as the extra "result".
package com.tiaoma;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
