/*
 * Draws a shrinking circular countdown ring with the remaining whole seconds in its centre.
 * displayProgress records the start time, reads the display size, builds the paints and arc
 * rectangles, then starts a worker thread. Every 75 ms the worker turns the elapsed time into a
 * sweep angle and posts a message to DataEventHandler, which invalidates the view so onDraw
 * repaints. When the time runs out the worker calls onCountDownFinished; stopCountdown interrupts
 * the worker, which ends it without that call. onMeasure sizes the view from the same screen
 * values the rectangles use.
 */
package com.seltalin.omnicfglib.utils.CountDownDialog;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.seltalin.omnicfglib.interfaces.ICountDownViewCallback;

import java.lang.ref.WeakReference;

public class CountDownView extends View {

    // inner event
    private static final int INVALIDATE_VIEW = 0;
    // time
    private int cdTime = 0;
    private long startTime = 0;
    // flag
    private boolean showSecondCircle = false;
    private float density = 1.0f;
    /**
     * Half the display's pixel width and height, set by getViewSize; they are raw pixels, not
     * divided by density, and the arc size is a third of one of them.
     */
    private int dpWidth = 0;
    private int dpHeight = 0;
    // color
    private String arcColor;
    private String innerArcColor;
    private RectF rectF;
    private RectF rectFInner;
    private Paint paint;
    private Paint paintInner;
    private Paint textPaint;
    // callback
    private ICountDownViewCallback callback;
    private Context context;

    /**
     * The colors are parsed later by Color.parseColor in initUI, so they must be in a form it
     * accepts, such as "#RRGGBB".
     */
    public CountDownView(Context context, boolean isEnableSecondCircle, String arcColor, String innerArcColor) {
        super(context);
        this.context = context;
        this.showSecondCircle = isEnableSecondCircle;
        this.arcColor = arcColor;
        this.innerArcColor = innerArcColor;
    }

    /**
     * Views inflated from layout always draw the inner circle and use fixed colors.
     */
    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this .showSecondCircle = true;
        arcColor = "#51A0E0";
        innerArcColor = "#63C1CE";
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this .showSecondCircle = true;
        arcColor = "#51A0E0";
        innerArcColor = "#63C1CE";
    }

    //----------data--------------
    // handle
    private DataEventHandler dataEventHandler;
    // draw value of arc
    private int arcDrawValue = 0;
    // Progress bar ratio
    private double progressValue = 0.0;
    // thread
    private Thread thread;

    /**
     * The order of steps matters: sizes must be read before initUI scales text and rectangles from
     * them, and the handler must exist before the thread posts to it. Handler's no-argument
     * constructor binds to the calling thread's Looper, so calling this from the UI thread runs
     * the redraws there.
     */
    public void displayProgress(int cdTime, ICountDownViewCallback callback){
        this.cdTime = cdTime;
        this.callback = callback;

        startTime = System.currentTimeMillis();
        getViewSize();
        initUI();

        progressHandler();
        progressInit();
    }

    /**
     * The interrupt makes the worker's sleep throw InterruptedException, which ends the loop
     * before the callback line is reached.
     */
    public void stopCountdown() {
        thread.interrupt();
    }

    /* initial UI */
    private void initUI() {
        // 1st circle paint
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(9 * density);
        paint.setColor(Color.parseColor(arcColor));
        // 2nd circle paint
        paintInner = new Paint();
        paintInner.setAntiAlias(true);
        paintInner.setFlags(Paint.ANTI_ALIAS_FLAG);
        paintInner.setStyle(Paint.Style.STROKE);
        paintInner.setStrokeWidth(9 * density);
        paintInner.setColor(Color.parseColor(innerArcColor));
        // text
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setColor(Color.BLACK);

        int orientation = getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            // On a 1080x1920 portrait display dpWidth is 540 and dpHeight is 960; neither exceeds
            // its limit, so the text is 14*density. In landscape the two limits swap.
            if(dpWidth > 540 || dpHeight > 960){
                textPaint.setTextSize(22 * density);
            }else{
                textPaint.setTextSize(14 * density);
            }
        }else{
            if(dpWidth > 960 || dpHeight > 540){
                textPaint.setTextSize(22 * density);
            }else{
                textPaint.setTextSize(14 * density);
            }
        }

        textPaint.setLinearText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // set rectF
        setRectValue();
    }

    /* set rectF */
    public void setRectValue() {
        int orientation = getResources().getConfiguration().orientation;
        int offsetInner = 10;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The outer square's side is a third of dpWidth in portrait, or of dpHeight in
            // landscape, offset 15 px from the corner: dpWidth 540 gives (15,15,195,195). The
            // inner square is inset by 10*density, so at density 3 it is (45,45,165,165).
            rectF = new RectF(15, 15, dpWidth / 3 + 15, dpWidth / 3 + 15);
            rectFInner = new RectF(15 + (offsetInner * density), 15 + (offsetInner * density), dpWidth / 3 + 15 - (offsetInner * density), dpWidth / 3 + 15 - (offsetInner * density));
        } else {
            rectF = new RectF(15, 15, dpHeight / 3 + 15, dpHeight / 3 + 15);
            rectFInner = new RectF(15 + (offsetInner * density), 15 + (offsetInner * density), dpHeight / 3 + 15 - (offsetInner * density), dpHeight / 3 + 15 - (offsetInner * density));
        }
    }

    /* set view */
    public void setViewMesure() {
        int orientation = getResources().getConfiguration().orientation;
        int padding = 30;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // With the 180 px side from the example above, the view becomes 210x210, leaving a 15
            // px margin around the arc square.
            setMeasuredDimension(dpWidth / 3 + padding, dpWidth / 3 + padding);
        } else {
            setMeasuredDimension(dpHeight / 3 + padding, dpHeight / 3 + padding);
        }
    }

    /* get view size */
    public void getViewSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        density = displayMetrics.density;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        dpWidth = metrics.widthPixels / 2;
        dpHeight = metrics.heightPixels / 2;
    }

    /* handler */
    private void progressHandler(){
        dataEventHandler = new DataEventHandler(this);
    }

    /* invalidate view */
    private void onGetInvalidateMessage(){
        invalidate();
    }

    /**
     * Holds the view only through a WeakReference, so queued messages do not keep it alive; once
     * the view is collected, messages are dropped.
     */
    private static class DataEventHandler extends Handler {

        private final WeakReference<CountDownView> mTarget;

        DataEventHandler(CountDownView target) {
            mTarget = new WeakReference<CountDownView>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            CountDownView target = mTarget.get();
            if (target == null) {
                return;
            }
            switch (msg.what) {
                // invalidate view
                case INVALIDATE_VIEW:
                    target.onGetInvalidateMessage();
                    break;
                default:
                    break;
            }
        }
    }

    /** - progress thread - */
    private void progressInit() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With cdTime 10000 and 2500 ms elapsed, progressValue is 75 and arcDrawValue
                    // is 270 degrees. The loop ends once elapsed time reaches cdTime, and the
                    // callback then runs on this worker thread, not the UI thread.
                    while (System.currentTimeMillis() - startTime < cdTime) {
                        progressValue = (1.0f - (float) (System.currentTimeMillis() - startTime) / (float) cdTime) * 100.0f;
                        arcDrawValue = (int) (progressValue * 3.6);

                        // The redraw goes through the handler because invalidate must run on the
                        // view's thread; the 75 ms sleep gives about 13 redraws a second.
                        Thread.sleep(75);
                        dataEventHandler.sendMessage(Message.obtain(dataEventHandler, INVALIDATE_VIEW, null));
                    }
                    if (callback !=null)
                        callback.onCountDownFinished();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // arc
            canvas.drawArc(rectF, -90, arcDrawValue, false, paint);
            if (showSecondCircle) {
                canvas.drawArc(rectFInner, -90, arcDrawValue, false, paintInner);
            }

            // show text in arc
            int countDownTime = cdTime - (int) (System.currentTimeMillis() - startTime);
            String countDownText = (countDownTime / 1000) + "s";
            PointF point = getTextCenterToDraw(countDownText, rectF, textPaint);
            // Only the y from getTextCenterToDraw is used; x is the rectangle's centre because the
            // paint is center-aligned.
            canvas.drawText(countDownText, rectF.centerX(), point.y, textPaint);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasurespec, int heightMeasurespec) {
        // The parent's measure specs are ignored and the fixed square size is always set.
        setViewMesure();
    }

    /* show text's location in arc */
    public static PointF getTextCenterToDraw(String textStr, RectF rect, Paint paint) {
        // y moves the baseline down by 40% of the text height so the glyphs sit near the vertical
        // centre. x moves left by 40% of the width, which suits a left-aligned paint.
        Rect textRect = new Rect();
        paint.getTextBounds(textStr, 0, textStr.length(), textRect);

        float RATIO = 0.4f;
        float x = rect.centerX() - textRect.width() * RATIO;
        float y = rect.centerY() + textRect.height() * RATIO;
        return new PointF(x, y);
    }
}
