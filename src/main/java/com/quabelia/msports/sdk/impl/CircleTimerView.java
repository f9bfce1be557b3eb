package com.quabelia.msports.sdk.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import com.dorvolin.sdk.core.CoreUtils;
import com.quabelia.msports.sdk.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Square view that draws a countdown ring over either an image or the remaining seconds as text.
 */
public class CircleTimerView extends View {

    private static final String TAG = "CircleTimerView";

    /**
     * Ring colour for each level; onFinish and updateTimer both read it, so every Level constant
     * needs an entry here.
     */
    private static Map<Level, Integer> mLevelColors = new HashMap<>();

    static {
        mLevelColors.put(Level.NORMAL, 0xff00ff00);
        mLevelColors.put(Level.WARNING, 0xffffff00);
        mLevelColors.put(Level.CRITICAL, 0xffff0000);
    }

    private long mTimeTotal = 0;
    private long mTimeLeft = 0;
    private String mText = "0";
    private boolean mDrawText;
    private float mStartAngle = -90;

    // Timer's paint.
    private Paint mTimerPaint = new Paint();

    // Timer's circle width relative to timer view size.
    private float mTimerCircleWidth;
    private RectF mTimerBounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);

    // Custom text paint.
    private Paint mTextPaint = new Paint();
    // Text size relative to timer view size.
    private float mTextSize;
    // Text offsets relative to text size.
    private float mTextLeftOffset;
    private float mTextTopOffset;

    // Custom text background.
    private Drawable mBackground;
    // Custom image if text is not displayed.
    private Drawable mImage;

    // Countdown timer setup.
    private CountDownTimer mCountDownTimer = null;

    public CircleTimerView(Context context) {
        super(context);
        init(null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CircleTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CircleTimerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The suggested minimum size on either axis becomes the preferred size of both sides.
        int height = Math.max(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
        int width = height;

        CoreUtils.logDebug(TAG, "onMeasure: " + width);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize =  MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize =  MeasureSpec.getSize(heightMeasureSpec);

        int chosenWidth = width;
        int chosenHeight = height;

        if (widthMode == MeasureSpec.EXACTLY) {
            chosenWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            chosenWidth = Math.min(chosenWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            chosenHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            chosenHeight = Math.min(chosenHeight, heightSize);
        }

        // The smaller side wins, so the view is always measured as a square.
        int min = Math.min(chosenWidth, chosenHeight);

        setMeasuredDimension(min, min);
    }

    // Starts new timer in case of no current timer.
    private void startTimer(final Level level, long millisTotal, long millisLeft) {

        CoreUtils.logDebug(TAG, "startTimer: " + millisTotal + " " + millisLeft);

        // Start new timer. Set initial timer values.
        mTimeTotal = millisTotal;
        mTimeLeft = millisLeft;
        // Text shows whole seconds, rounded down, so 4999 ms displays as "4".
        mText = Long.toString(mTimeLeft/1000);
        mStartAngle = 0.0f;

        // Draw initial text(image) and timer arcs; the seconds show at CRITICAL.
        mDrawText = level == Level.CRITICAL;

        // Cancel current timer in case of it exists.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // Create new timer.
        mCountDownTimer = new CountDownTimer(millisLeft, 300) {
            @Override
            public void onTick(long millisUntilFinished) {

                mTimeLeft = millisUntilFinished;
                mText = Long.toString(mTimeLeft/1000);
                // Normalize time left relative to total time left.
                float multiplier = 1.0f - mTimeLeft * 1.0f / mTimeTotal;
                mStartAngle = -90.0f + 360 * multiplier;
                // The countdown callback runs outside the draw pass, so a redraw is requested
                // rather than drawing here.
                postInvalidate();
            }

            @Override
            public void onFinish() {

                mStartAngle = -90;
                mDrawText = false;
                mTimeLeft = 0;
                mText = "0";
                mTimeTotal = 0;
                // Clearing the reference lets the next updateTimer start a fresh countdown.
                mCountDownTimer = null;
                // A null level falls back to NORMAL here, so the colour lookup always finds an
                // entry.
                mTimerPaint.setColor(mLevelColors.get(level != null ? level : Level.NORMAL));
                postInvalidate();
            }
        };

        // Start.
        mCountDownTimer.start();
    }

    /**
     * Applies a server-style update: it restarts the countdown only when the total changes or
     * local time drifts more than 2 s from millisLeft.
     */
    public void updateTimer(final Level level, long millisTotal, long millisLeft) {

        // Handle no timer case.
        if (millisLeft <= 0) {
            // Zero or negative time leaves the current state and colour untouched.
            return;
        }

        // Set timer's color.
        mTimerPaint.setColor(mLevelColors.get(level));

        // Text replaces the image only at CRITICAL.
        mDrawText = level == Level.CRITICAL;
        if (mCountDownTimer != null
                && (mTimeTotal != millisTotal || Math.abs(mTimeLeft - millisLeft) > 2000)) {
            CoreUtils.logDebug(TAG, "updateTimer: cancel current timer: " +
                    "" + level + " " + mTimeLeft + " " + millisLeft + " | " + mTimeTotal + " " + millisTotal);
            mCountDownTimer.cancel();
            // Calling onFinish by hand resets the fields and nulls the timer, so the code below
            // can start a replacement.
            mCountDownTimer.onFinish();
        }

        // In case of same new timer is coming, don't do anything.
        if (millisLeft == millisTotal) {
            return;
        }

        if (mCountDownTimer == null) {
            startTimer(level, millisTotal, millisLeft);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        CoreUtils.logDebug(TAG, "onSizeChanged: " + w + "x" + h);

        // NOTE: Use lowest size to maintain square sizes.
        int size = Math.min(w,h);

        // Ring thickness scales with the view, for example size 200 and width 0.15 give 30, a
        // stroke of 15 and bounds 15..185.
        float circleWidth = size * mTimerCircleWidth;

        // NOTE: Half side of timer's circle stroke belongs to circle, so draw arc 1/2 less.
        mTimerPaint.setStrokeWidth(circleWidth/2);
        mTimerBounds = new RectF(circleWidth/2, circleWidth/2, size - circleWidth/2, size - circleWidth/2);

        mTextPaint.setTextSize(size * mTextSize);

        // Draw image in 2 times lower size.
        mImage.setBounds(new Rect(0, 0, size * 1/2, size * 1/2));
        if (mBackground != null) {
            mBackground.setBounds(new Rect(0, 0, size, size));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        if (!mDrawText) {

            // Draw image. Centered.
            if (mBackground != null) {
                mBackground.draw(canvas);
            }
            canvas.save();
            // A quarter of the size on each side centres the half-size image set in onSizeChanged.
            canvas.translate(getMeasuredWidth() * 1/4, getMeasuredHeight() * 1/4);
            mImage.draw(canvas);
            canvas.restore();

        } else {

            // Draw text. Custom calculations for centering.
            if (mBackground != null) {
                mBackground.draw(canvas);
            }
            // Offsets scale with the character count and text size to roughly centre the digits,
            // for example "12" at size 120 and offset 0.30 shifts left by 72.
            canvas.drawText(mText,
                    mTimerBounds.left + mTimerBounds.width() / 2 - mText.length() * mTextPaint.getTextSize() * mTextLeftOffset,
                    mTimerBounds.top + mTimerBounds.height() / 2 + mTextPaint.getTextSize() * mTextTopOffset,
                    mTextPaint);
        }

        // Draw timer.
        //
        // Draw the arc from the start angle up to 270 degrees, where the start angle is:
        // -90 degrees at start
        // 0 degrees at 1/4 time elapsed
        // 90 degrees at 2/4 time elapsed
        // 180 degrees at 3/4 time elapsed
        // 270 degrees at 4/4 time elapsed
        canvas.drawArc(mTimerBounds, mStartAngle, 270-mStartAngle, false, mTimerPaint);
    }

    private void init(AttributeSet attrs) {

        // Load attributes.
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CircleTimer, 0, 0);

        try {

            mImage = a.getDrawable(R.styleable.CircleTimer_image);
            // Only BitmapDrawable is accepted; any other image type or a missing image fails
            // construction.
            if (mImage != null && mImage instanceof BitmapDrawable) {
                ((BitmapDrawable) mImage).setFilterBitmap(true);
            } else {
                throw new RuntimeException("Failed to load image resource: " + a.getString(R.styleable.CircleTimer_image));
            }
            // The text background is optional.
            mBackground = a.getDrawable(R.styleable.CircleTimer_text_background);
            if (mBackground != null) {
                mBackground.setFilterBitmap(true);
            }

            mTextPaint.setColor(a.getColor(R.styleable.CircleTimer_text_color, 0xff000000));
            mTextSize = a.getFloat(R.styleable.CircleTimer_text_size, 0.6f);
            mTextLeftOffset = a.getFloat(R.styleable.CircleTimer_text_left_offset, 0.30f);
            mTextTopOffset = a.getFloat(R.styleable.CircleTimer_text_top_offset, 0.35f);

            mTimerPaint.setColor(mLevelColors.get(Level.NORMAL));
            mTimerCircleWidth = a.getFloat(R.styleable.CircleTimer_circle_width, 0.15f);
            mTimerPaint.setStyle(Paint.Style.STROKE);
            mTimerPaint.setFilterBitmap(true);

        } catch (Throwable t) {

            // Every attribute failure is rethrown, so a badly styled view fails when it is
            // inflated.
            throw new RuntimeException("Failed to load attributes for CircleTimer: ", t);

        } finally {

            // The recycle call runs on both the success and failure paths.
            a.recycle();
        }
    }

    public enum Level {
        NORMAL,
        WARNING,
        CRITICAL;

        /**
         * Matching ignores case; null or unknown names give NORMAL.
         */
        public static Level safeValueOf(String val) {
            for (Level l : Level.values()) {
                if (l.name().equalsIgnoreCase(val)) {
                    return l;
                }
            }
            return Level.NORMAL;
        }
    }
}
