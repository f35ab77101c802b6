/*
 * Holds localized error messages in a fifteen-slot array behind a lazily created shared instance;
 * initMsgs must run before getErrorMsg, or every slot reads as null.
 */
package com.seltalin.omnicfglib.contants;

import android.app.Activity;

import com.seltalin.omnicfglib.R;

public class ErrorDefine {

	private String[] errMsgs;

	private static ErrorDefine instance;

	public static ErrorDefine getInstance() {
		if (instance == null) {
			instance = new ErrorDefine();
		}
		return instance;
	}

	public ErrorDefine() {
		errMsgs = new String[15];
	}

	public void initMsgs(Activity activity) {
		this.errMsgs[0] = "";
		this.errMsgs[1] = activity.getResources()
				.getString(R.string.Text_err_msg_1);
		this.errMsgs[2] = activity.getResources()
				.getString(R.string.Text_err_msg_2);
	}

	public String getErrorMsg(int index) {
		// An index outside 0 to 14 throws ArrayIndexOutOfBoundsException.
		return this.errMsgs[index];
	}

}
