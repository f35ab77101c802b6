/*
 * Provides one shared logger that sends debug text to Logcat by category bit. While an on-screen
 * panel is attached and showing, it also appends timestamped lines to a TextView and keeps them in
 * a list. setShowingText must run first on a thread with a Looper, because it builds the Handler
 * that applies TextView updates; it also wires the four buttons to the activity, which must
 * implement IShareLogCallback. debug() may be called from any thread: it posts each line to that
 * Handler and adds it to the list, which saveReportInExternalStorage later writes to a timestamped
 * file whose path getFilePath returns.
 */
package com.seltalin.omnicfglib.system;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.seltalin.omnicfglib.interfaces.IShareLogCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public final class DebugMessage {
    /**
     * Lines recorded while the panel shows. setShowingText empties it and
     * saveReportInExternalStorage writes it out; clearLogMessage leaves it untouched.
     */
    private ArrayList<String> listDebugInfo = new ArrayList<>();

    private LinearLayout mLayout;
    private TextView mText;
    private Button mStartBtn;
    private Button mClearBtn, mSaveBtn, mReportBtn;
    private Activity mActivity;
    /**
     * True after setShowingText and flipped by reverseShowingState; debug records to the panel and
     * list only while it is true.
     */
    private boolean bShowing = false;

    private ScrollView mScrollView;
    /**
     * When true, each appended line scrolls mScrollView to the bottom.
     */
    private boolean bScrollBottom = true;

    private MessageHandler msgHandler;

    /**
     * Handler message codes: append the line in obj, or empty the TextView.
     */
    private static final int APPEND_MESSAGE = 0;
    private static final int SET_MESSAGE = 1;

    public static final int DEBUG_NONE = -1;

    /**
     * Category bits for the tag argument; decideTagLevel maps a tag to a DEBUG_TAGS index, e.g.
     * DEBUG_IO (4) gives index 3, "DEBUG_IO".
     */
    public static final int DEBUG_ALL = 0;
    public static final int DEBUG_NORMAL = 1;
    public static final int DEBUG_HTTP = 1 << 1;
    public static final int DEBUG_IO = 1 << 2;
    public static final int DEBUG_ACTIVITY = 1 << 3;
    public static final int DEBUG_EXCEPTION = 1 << 4;

    /**
     * Indexed by bit length of the tag, so tag 0 uses "DEBUG_OMNI" and tag 16 uses
     * "DEBUG_EXCEPTION".
     */
    private static final String[] DEBUG_TAGS = {"DEBUG_OMNI", "DEBUG_NORMAL", "DEBUG_HTTP", "DEBUG_IO", "DEBUG_ACTIVITY", "DEBUG_EXCEPTION"};
    /**
     * Mask of categories sent to Logcat; 0 sends every category.
     */
    private int currentDebugMode = 0;
    /**
     * Written by decideTagLevel and read right after in debug or error; both are synchronized, so
     * calls cannot overwrite each other's value.
     */
    private int tagLevel = 0;

    /**
     * Set before the report is written, so it holds the path even when writing then fails.
     */
    private String curFilePath;
    private static DebugMessage instance = null;

    private DebugMessage() {

    }

    /**
     * Synchronized so threads racing on first use still share one instance.
     */
    public static synchronized DebugMessage getInstance() {
        if (instance == null) {
            instance = new DebugMessage();
        }
        return instance;
    }

    /**
     * Preconditions: all four buttons non-null, and activity implements IShareLogCallback,
     * otherwise the cast below throws ClassCastException. Clears previously recorded lines.
     */
    public void setShowingText(LinearLayout layout, TextView text, Button startBtn, Button clearBtn, Button saveBtn, Button reportBtn,
                               Activity activity) {
        listDebugInfo.clear();
        // The Handler binds to the calling thread's Looper, so panel text changes happen on that
        // thread whichever thread calls debug.
        msgHandler = new MessageHandler(this);
        mLayout = layout;
        mText = text;
        mStartBtn = startBtn;
        mStartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStartBtn();
            }
        });
        mClearBtn = clearBtn;
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickClearBtn();
            }
        });
        mSaveBtn = saveBtn;
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSaveBtn();
            }
        });
        mReportBtn = reportBtn;
        mReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickReportBtn();
            }
        });

        mActivity = activity;
        callback = (IShareLogCallback) activity;
        bShowing = true;
        mLayout.setVisibility(View.VISIBLE);

        // Lets the TextView scroll its own content.
        mText.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Only acts when a panel is attached. Afterwards debug stops recording because mLayout and
     * mText are null, and the handler drops appends already queued.
     */
    public void removeShowingText() {
        if (mText != null && mLayout != null) {
            mText.setText("");
            mLayout.setVisibility(View.GONE);

            mLayout = null;
            mText = null;
            mStartBtn = null;
            mReportBtn = null;
            bShowing = false;
        }
    }

    public void setScrollView(ScrollView scrollView) {
        mScrollView = scrollView;
    }

    /**
     * Applies to appends handled after this call.
     */
    public void setScorllBottom(boolean scrollBottom) {
        bScrollBottom = scrollBottom;
    }

    private void onClickStartBtn() {
        callback.onClickStartBtn();
    }

    private void onClickClearBtn() {
        callback.onClickClearBtn();
    }

    /**
     * Flipping bShowing pauses or resumes recording; the start button is labelled with the action
     * it will take next. Needs mStartBtn, so call only while a panel is attached.
     */
    public void reverseShowingState() {
        bShowing = !bShowing;
        if (bShowing) {
            mStartBtn.setText("Stop");
        } else {
            mStartBtn.setText("Start");
        }
    }

    /**
     * Clears only the visible text; listDebugInfo keeps its lines, so a later save still contains
     * them.
     */
    public void clearLogMessage() {
        mText.setText("");
    }

    /**
     * The activity passed to setShowingText; the private click handlers forward to it, with the
     * report button mapped to onClickShareBtn.
     */
    IShareLogCallback callback;

    private void onClickSaveBtn() {
        callback.onClickSaveBtn();
    }

    private void onClickReportBtn() {
        callback.onClickShareBtn();
    }

    /**
     * Synchronized with debug, so the list cannot grow while it is being iterated. Toasts use
     * mActivity, so this needs a prior setShowingText.
     */
    public synchronized void saveReportInExternalStorage() {
        if (!isExternalStorageWritable()) {
            Toast.makeText(mActivity, "Unable to save report info to external storage", Toast.LENGTH_SHORT).show();
            return;
        }

        File externalDir = Environment.getExternalStorageDirectory();
        // Reports go in an OMNICONFIG folder under the external storage root, created on first
        // save.
        File openConfigDir = new File(externalDir.toString() + "/OMNICONFIG");
        if (!openConfigDir.exists()) {
            if (!openConfigDir.mkdirs()) {
                Toast.makeText(mActivity, "Unable to create file in external storage.", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Names take the form "yyyy-MM-dd HH-mm-ss_report.txt"; two saves within the same second
        // share a name and the second replaces the first.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        Calendar mCalendar = Calendar.getInstance();
        String date = simpleDateFormat.format(mCalendar.getTime());
        date = String.format("%s_report.txt", date);

        File file = new File(openConfigDir, date);
        curFilePath = file.getAbsolutePath();
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            for (String item : listDebugInfo) {
                // Each entry already ends with a newline, so nothing is written between them.
                byte[] tmp = item.getBytes();
                fileOutputStream.write(tmp);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            Toast.makeText(mActivity, "Save log success", Toast.LENGTH_SHORT).show();
            Toast.makeText(mActivity, "Path: " + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the mounted state counts as writable; read-only media is rejected.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public String getFilePath() {
        return curFilePath;
    }

    /**
     * Logcat output honours currentDebugMode, the panel does not. Example: mode 6 (HTTP|IO) and
     * tag DEBUG_IO (4) give 4 & 6 = 4, so it logs under "DEBUG_IO"; tag DEBUG_NORMAL (1) gives 1 &
     * 6 = 0, so it skips Logcat but still reaches the panel.
     */
    public synchronized void debug(String key, int tag) {
        decideTagLevel(tag);
        // Tags beyond the table, e.g. 32, are dropped from Logcat and panel alike.
        if (tagLevel == -1)
            return;
        if ((tag & currentDebugMode) != 0 || currentDebugMode == 0) {
            Log.d(DEBUG_TAGS[tagLevel], key);
        }
        if (mLayout != null && mText != null && bShowing) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
            Calendar mCalendar = Calendar.getInstance();
            String date = simpleDateFormat.format(mCalendar.getTime());
            // Produces lines like "HH:mm:ss.SSS  key\n" with two spaces before the text.
            date = String.format("%s  %s\n", date, key);

            // Sent to the Handler rather than touching mText here, since debug may run on a worker
            // thread.
            Message message = Message.obtain();
            message.what = APPEND_MESSAGE;
            message.obj = date;

            msgHandler.sendMessage(message);

            // The list gets the same string shown in the panel.
            listDebugInfo.add(date);
        }
    }

    /**
     * Goes to Logcat only; errors never reach the panel or the saved report.
     */
    public synchronized void error(String key, int tag, Throwable thr) {
        decideTagLevel(tag);
        if (tagLevel == -1)
            return;
        if ((tag & currentDebugMode) != 0 || currentDebugMode == 0) {
            Log.e(DEBUG_TAGS[tagLevel], key, thr);
        }
    }

    public void setCurrentDebugMode(int currentDebugMode) {
        this.currentDebugMode = currentDebugMode;
    }

    /**
     * Static, so it holds no implicit reference to DebugMessage; the target is reached through a
     * WeakReference and dropped messages are ignored.
     */
    private static class MessageHandler extends android.os.Handler {
        private final WeakReference<DebugMessage> mTarget;

        MessageHandler(DebugMessage fw) {
            mTarget = new WeakReference<DebugMessage>(fw);
        }

        public void handleMessage(Message msg) {
            DebugMessage main = mTarget.get();
            if (main == null)
                return;
            // Panel detached since the message was queued.
            if (main.mText == null)
                return;

            switch (msg.what) {
                case APPEND_MESSAGE:
                    main.mText.append((String) msg.obj);
                    if (main.mScrollView != null) {
                        if (main.bScrollBottom) {
                            main.mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                    break;
                case SET_MESSAGE:
                    main.mText.setText("");
                    break;
            }
        }
    }

    /**
     * Counts right shifts until the tag reaches 0, which is its bit length: 1 gives 1, 16 gives 5,
     * 0 gives 0. A combined tag like 3 (NORMAL|HTTP) gives 2, so the highest bit names it. A
     * negative tag skips the loop and gives 0. 32 gives 6, which is past the table, so it becomes
     * -1.
     */
    private void decideTagLevel(int tag) {
        tagLevel = 0;
        while (tag > 0) {
            tag = tag >> 1;
            tagLevel++;
        }
        if (tagLevel >= DEBUG_TAGS.length) {
            System.out.println("tag level is " + tagLevel);
            tagLevel = -1;
        }
    }
}
