/*
 * Routes debug and error text to logcat under a tag picked from the message's flag bit. While a
 * view is attached, it also timestamps each debug line, appends it to a TextView through a Handler
 * and keeps it for a report file. All callers share one instance from getInstance. setShowingText
 * turns on the view path by creating the Handler, clearing the stored lines and showing the
 * container. removeShowingText ends both the display and the collection.
 */
package com.seltalin.omnicfgprivatelib.system;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/** Collects debug messages and shows them through a Handler, which only holds
 * a weak reference to this object. */
public final class DebugMessage {
	/**
	 * The flags are single bits so they can be ORed together; DEBUG_ALL (0) as the mode lets every
	 * tag pass the logcat filter.
	 */
	public static final int DEBUG_ALL = 0;
	public static final int DEBUG_NORMAL = 1;
	public static final int DEBUG_HTTP = 2;
	public static final int DEBUG_IO = 4;
	public static final int DEBUG_ACTIVITY = 8;
	public static final int DEBUG_EXCEPTION = 16;
	public static final int DEBUG_NONE = -1;

	/**
	 * Indexed by the level from updateLevel: index 0 serves tag 0 and negative tags, and index n
	 * serves flags whose highest set bit is bit n-1.
	 */
	private static final String[] tagNames = { "DEBUG_OMNI", "DEBUG_NORMAL",
			"DEBUG_HTTP", "DEBUG_IO", "DEBUG_ACTIVITY", "DEBUG_EXCEPTION" };

	private static DebugMessage instance = null;

	private static class MessageHandler extends Handler {
		private final WeakReference<DebugMessage> mOwner;

		MessageHandler(DebugMessage parent) {
			mOwner = new WeakReference<DebugMessage>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// The weak reference lets the singleton be collected even with messages still queued;
			// once it is gone, or its TextView is detached, queued messages are dropped.
			DebugMessage theOwner = mOwner.get();
			if (theOwner == null || theOwner.textView == null)
				return;
			try {
				switch (msg.what) {
				case MSG_APPEND:
					theOwner.textView.append((String) msg.obj);
					// Scroll to bottom only by default
					if (theOwner.scrollView != null && theOwner.scrollToBottom) {
						theOwner.scrollView
								.fullScroll(ScrollView.FOCUS_DOWN);
					}
					break;
				case MSG_CLEAR:
					theOwner.textView.setText("");
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private LinearLayout container;
	private TextView textView;
	private ScrollView scrollView;
	private MessageHandler handler;
	private String reportPath;
	private ArrayList<String> messages = new ArrayList<String>();
	private boolean showing = false;
	private boolean scrollToBottom = true;
	private int debugMode = DEBUG_ALL;
	private int level = 0;

	private DebugMessage() {
	}

	public static synchronized DebugMessage getInstance() {
		if (instance == null) {
			instance = new DebugMessage();
		}
		return instance;
	}

	public void setShowingText(LinearLayout container, TextView textView) {
		messages.clear();
		// A new Handler binds to the calling thread's Looper, so this must run on the UI thread;
		// later appends are posted there from any thread.
		this.handler = new MessageHandler(this);
		this.container = container;
		this.textView = textView;
		this.showing = true;
		this.container.setVisibility(View.VISIBLE);
		this.textView.setMovementMethod(new ScrollingMovementMethod());
	}

	public void removeShowingText() {
		if (textView == null || container == null)
			return;
		textView.setText("");
		container.setVisibility(View.GONE);
		container = null;
		textView = null;
		showing = false;
	}

	public void setScrollView(ScrollView sv) {
		this.scrollView = sv;
	}

	public void setScorllBottom(boolean b) {
		scrollToBottom = b;
	}

	public void reverseShowingState() {
		showing = !showing;
	}

	public void clearLogMessage() {
		textView.setText("");
	}

	public synchronized void saveReportInExternalStorage() {
		if (!isStorageMounted())
			return;

		String externalRoot = Environment.getExternalStorageDirectory()
				.toString();
		File folder = new File(externalRoot + "/OMNICONFIG");
		if (!folder.exists() && !folder.mkdirs())
			return;

		SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_",
				Locale.getDefault());
		String fileName = String.format("%s_report_private.txt",
				fileDateFormat.format(Calendar.getInstance().getTime()));
		File newFile = new File(folder, fileName);
		// The path is recorded before writing, so getFilePath returns it even if the write fails.
		reportPath = newFile.getAbsolutePath();
		try {
			// The file is opened without append, so a second save on the same day replaces the
			// first; bytes are encoded with the platform default charset.
			FileOutputStream fos = new FileOutputStream(newFile);
			for (String msg : messages) {
				fos.write(msg.getBytes());
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED
				.equals(state);
	}

	public String getFilePath() {
		return reportPath;
	}

	public synchronized void debug(String msg, int tag) {
		updateLevel(tag);
		if (level == -1)
			return;
		// Example: with debugMode DEBUG_HTTP, a DEBUG_IO line skips logcat (4 & 2 is 0) but still
		// reaches the view and the report below.
		if ((tag & debugMode) != 0 || (debugMode == DEBUG_ALL)) {
			Log.d(tagNames[level], msg);
		}
		if (container == null || textView == null || !showing) {
			return;
		}
		SimpleDateFormat sf = new SimpleDateFormat("HH:mm:ss.SSS",
				Locale.getDefault());
		msg = String.format("%s  %s\n",
				sf.format(Calendar.getInstance().getTime()), msg);

		Message message = Message.obtain();
		message.what = MSG_APPEND;
		message.obj = msg;
		handler.sendMessage(message);
		messages.add(msg);
	}

	private static final int MSG_APPEND = 0;

	private static final int MSG_CLEAR = 1;

	public synchronized void error(String msg, int tag,Throwable e) {
		updateLevel(tag);
		if (level == -1)
			return;
		if ((tag & debugMode) != 0 || (debugMode == DEBUG_ALL)) {
			Log.e(tagNames[level], msg, e);
		}
	}

	public void setCurrentDebugMode(int mode) {
		debugMode = mode;
	}

	/**
	 * Counts right shifts until the tag reaches zero, which gives one more than the index of its
	 * highest set bit. Example: DEBUG_IO (4) goes 4→2→1→0, so level is 3 and the tag is DEBUG_IO.
	 * A combined 6 also gives 3. A tag of 32 gives 6, which is past the table, so level becomes -1
	 * and the message is dropped.
	 */
	private void updateLevel(int tag) {
		level = 0;
		while (tag > 0) {
			tag >>= 1;
			level++;
		}
		if (level >= tagNames.length) {
			System.out.println("tag level is " + level);
			level = -1;
		}
	}
}
