/*
 * Extends a SeekBar with an optional start/end time range. When enabled, it shades the span
 * between two fractions of the bar, draws a bitmap handle above each end and lets the user drag
 * either one. Touches arrive through handleTouch, possibly from another view, and are mapped into
 * this bar's coordinates. updateFromTouch clamps the dragged value, stores it, notifies the
 * TimeChangeListener and requests a redraw. Both fractions run from 0 at the progress drawable's
 * left edge to 1 at its right. They survive state saving together with the minimum gap and the
 * enabled flag.
 */
package com.mobile.bizo.videofilters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

@SuppressLint("AppCompatCustomView")
public class TimeSeekBar extends SeekBar {
    /**
     * Black at alpha 64 of 255, about a quarter opacity, laid over the selected span.
     */
    protected static final int overlayColor = Color.argb(64, 0, 0, 0);
    protected boolean timeEnabled;

    protected Bitmap thumbBitmap;
    protected Bitmap pressedThumbBitmap;

    /**
     * At most one of these is true; it picks which handle a touch moves and which handle is drawn
     * pressed.
     */
    protected boolean startDragging;
    protected boolean endDragging;

    /**
     * Reusable buffers for screen positions in handleTouch, so no arrays are allocated per touch
     * event.
     */
    protected int[] viewLocation = new int[2];
    protected int[] ownLocation = new int[2];

    protected Rect thumbDrawRect = new Rect();
    protected Rect thumbHitRect = new Rect();
    protected Rect progressBounds = new Rect();

    protected Paint paint = new Paint();

    /**
     * Smallest allowed gap between start and end, enforced only while dragging; setting it does
     * not re-clamp the current values.
     */
    protected float startEndMinDiff = 0;

    protected float startTimePerc = 0;
    protected float endTimePerc = 1;

    protected TimeChangeListener timeChangeListener;

    /**
     * Redraws the standard thumb drawable shifted into the padded content area, so it lies above
     * the overlay drawn just before it.
     */
    protected void drawThumb(Canvas canvas) {
        if (getThumb() != null) {
            int count = canvas.save();
            canvas.translate(getPaddingLeft() - getThumbOffset(), getPaddingTop());
            getThumb().draw(canvas);
            canvas.restoreToCount(count);
        }
    }

    protected void drawOverlay(Canvas canvas) {
        canvas.save();
        Rect baseBounds = getBaseBounds();
        // With bounds left 10 and width 200, start 0.25 and end 0.75 shade the span from x 60 to x
        // 160.
        float startLeft = (int) (baseBounds.left + startTimePerc * baseBounds.width());
        float endLeft = (int) (baseBounds.left + endTimePerc * baseBounds.width());
        canvas.clipRect(startLeft, baseBounds.top, endLeft, baseBounds.bottom);
        canvas.drawColor(overlayColor);
        canvas.restore();
    }

    protected void drawThumbBitmap(Canvas canvas, float timePerc, Bitmap bitmap) {
        computeThumbRect(timePerc, bitmap, thumbDrawRect);
        canvas.save();
        canvas.drawBitmap(bitmap, null, thumbDrawRect, paint);
        canvas.restore();
    }

    // Places the bitmap above the progress bar, twice its height, centered on the given time.
    protected void computeThumbRect(float timePerc, Bitmap bitmap, Rect outRect) {
        Rect baseBounds = getBaseBounds();
        outRect.bottom = baseBounds.top;
        outRect.top = outRect.bottom - (int) (baseBounds.height() * 2.0);

        // Width keeps the bitmap's aspect ratio: a 20px tall bar gives a 40px handle, and a 50x100
        // bitmap then becomes 20px wide. At fraction 0.5 on bounds left 10 and width 200 it spans
        // x 100 to 120.
        float width = outRect.height() * (1.0f * bitmap.getWidth() / bitmap.getHeight());
        float left = (int) (baseBounds.left + timePerc * baseBounds.width() - width / 2.0f);
        outRect.left = (int) left;
        outRect.right = outRect.left + (int) width;
    }

    /**
     * Maps x to a fraction of the bar and applies it to whichever handle is being dragged,
     * returning false when neither is. The start is kept between 0 and the end minus the gap, and
     * the end between the start plus the gap and 1. For example, left 10, width 200 and x 110 give
     * 0.5; with end 0.6 and gap 0.2 the start becomes 0.4.
     */
    protected boolean updateFromTouch(float x, float y, boolean fromUser) {
        Rect baseBounds = getBaseBounds();
        float minFillPerc = 0;
        float maxFillPerc = 1;
        float fill = (x - baseBounds.left) / baseBounds.width();
        if (startDragging) {
            float startTimePerc = Math.min(Math.max(fill, minFillPerc), endTimePerc - startEndMinDiff);
            this.startTimePerc = startTimePerc;
            if (timeChangeListener != null) {
                timeChangeListener.onStartTimeChanged(startTimePerc, fromUser);
            }
            postInvalidate();
            return true;
        } else if (endDragging) {
            float endTimePerc = Math.min(Math.max(fill, startTimePerc + startEndMinDiff), maxFillPerc);
            this.endTimePerc = endTimePerc;
            if (timeChangeListener != null) {
                timeChangeListener.onEndTimeChanged(endTimePerc, fromUser);
            }
            postInvalidate();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the event belongs to a handle drag. The passed view may be any view that
     * received the event; its screen offset brings the event into this bar's coordinates. Nothing
     * is handled until a handle bitmap is set.
     */
    public boolean handleTouch(View v, MotionEvent ev) {
        // Touches are handled only while time selection is enabled
        if (!timeEnabled) {
            return false;
        }

        v.getLocationOnScreen(viewLocation);
        getLocationOnScreen(ownLocation);

        // With v at screen x 0, this bar at x 30 and an event x of 100, the touch lands at x 70 in
        // this bar.
        float controlX = (ev.getX() + viewLocation[0] - ownLocation[0]);
        float controlY = (ev.getY() + viewLocation[1] - ownLocation[1]);

        if (thumbBitmap != null) {
            int action = ev.getAction() & MotionEvent.ACTION_MASK;
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // The start handle is tested first, so a press where the two handles overlap
                    // picks the start.
                    computeThumbRect(startTimePerc, thumbBitmap, thumbHitRect);
                    if (thumbHitRect.contains((int) controlX, (int) controlY)) {
                        startDragging = true;
                        endDragging = false;
                        updateFromTouch(controlX, controlY, true);
                        return true;
                    }
                    computeThumbRect(endTimePerc, thumbBitmap, thumbHitRect);
                    if (thumbHitRect.contains((int) controlX, (int) controlY)) {
                        endDragging = true;
                        startDragging = false;
                        updateFromTouch(controlX, controlY, true);
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE:
                    // Returns false when no handle was pressed, leaving the move to the caller.
                    return updateFromTouch(controlX, controlY, true);
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    //so we send the last update
                    updateFromTouch(controlX, controlY, false);
                    // consume the event only if a drag was in progress
                    boolean wasDragging = startDragging || endDragging;
                    startDragging = false;
                    endDragging = false;
                    postInvalidate();
                    return wasDragging;
            }
        }
        return false;
    }

    public void setThumbBitmaps(Bitmap thumbBitmap, Bitmap pressedThumbBitmap) {
        this.thumbBitmap = thumbBitmap;
        // A missing pressed bitmap falls back to the normal one, so onDraw always has a bitmap for
        // each handle.
        this.pressedThumbBitmap = pressedThumbBitmap != null ? pressedThumbBitmap : thumbBitmap;
        postInvalidate();
    }

    /**
     * Moves the progress drawable's bounds from the padded content area into view coordinates. The
     * same Rect is reused on every call, so a caller that keeps it must copy it first.
     */
    protected Rect getBaseBounds() {
        progressBounds.set(getProgressDrawable().getBounds());
        progressBounds.offset(getPaddingLeft(), getPaddingTop());
        return progressBounds;
    }

    public float getEndTimePerc() {
        return endTimePerc;
    }

    public float getStartTimePerc() {
        return startTimePerc;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (timeEnabled) {
            drawOverlay(canvas);
            drawThumb(canvas);

            if (thumbBitmap != null) {
                drawThumbBitmap(canvas, startTimePerc, startDragging ? pressedThumbBitmap : thumbBitmap);
                drawThumbBitmap(canvas, endTimePerc, endDragging ? pressedThumbBitmap : thumbBitmap);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast relies on the state having come from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        startEndMinDiff = savedState.startEndMinDiff;
        startTimePerc = savedState.startTimePerc;
        endTimePerc = savedState.endTimePerc;
        timeEnabled = savedState.timeEnabled;
        postInvalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);
        state.startEndMinDiff = startEndMinDiff;
        state.startTimePerc = startTimePerc;
        state.endTimePerc = endTimePerc;
        state.timeEnabled = timeEnabled;
        return state;
    }

    public void setOnTimeChangedListener(TimeChangeListener timeChangeListener) {
        this.timeChangeListener = timeChangeListener;
    }

    public void setStartEndMinDiff(float startEndMinDiff) {
        this.startEndMinDiff = startEndMinDiff;
    }

    public void setTimeEnabled(boolean timeEnabled) {
        this.timeEnabled = timeEnabled;
        postInvalidate();
    }

    public interface TimeChangeListener {
        void onStartTimeChanged(float startTimePerc, boolean fromUser);
        void onEndTimeChanged(float endTimePerc, boolean fromUser);
    }

    /**
     * Fields are written and read in the same order, so both methods must change together; the
     * flag travels as the int 1 or 0.
     */
    private static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        float startEndMinDiff;
        float startTimePerc;
        float endTimePerc;
        boolean timeEnabled;

        public SavedState(Parcel in) {
            super(in);
            startEndMinDiff = in.readFloat();
            startTimePerc = in.readFloat();
            endTimePerc = in.readFloat();
            timeEnabled = in.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(startEndMinDiff);
            dest.writeFloat(startTimePerc);
            dest.writeFloat(endTimePerc);
            dest.writeInt(timeEnabled ? 1 : 0);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }
    }

    public TimeSeekBar(Context context) {
        super(context);
    }

    public TimeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
