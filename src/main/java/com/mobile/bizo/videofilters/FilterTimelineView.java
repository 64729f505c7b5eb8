/*
 * Draws and drives a two-strip video timeline: a strip of video thumbnails with a start/end range
 * above, and a strip of filter items below. Both strips share one horizontal translation, which
 * keeps the current time progress under the fixed center line. Touches are routed by where they
 * land: a range handle, a filter item edge, or a plain drag that scrubs the progress. Each gesture
 * stores its own touch point. ACTION_MOVE calls all three drag methods, and only the one whose
 * state is set acts. A Handler repeats a runnable that auto-scrolls while a handle is held near a
 * view edge, and every piece of gesture state is cleared on release.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.videofilters.FilterTimeline.FilterTimelineItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.MathUtil;

public class FilterTimelineView extends View {
	// number of timeline frames shown at timeline scale 1
	public static final int FRAMES_PER_UNIT = 10;

	public static final int BACKGROUND_COLOR = Color.argb(255, 32, 32, 32);
	public static final int LIGHT_GRAY_COLOR = Color.argb(255, 224, 224, 224);
	public static final int WHITE_COLOR = Color.argb(255, 255, 255, 255);

	// auto-scroll settings
	private static final float AUTO_SCROLL_THRESHOLD = 0.1f; // fraction of view width near the left/right edge where a dragged handle scrolls the view
	private static final float AUTO_SCROLL_STEP = 0.01f; // scroll step per tick, as a fraction of view width

	/**
	 * Supplies the thumbnails and the video duration. While it is null, onDraw draws only the
	 * background and the center line.
	 */
	protected TimelineFramesProvider framesProvider;
	protected FilterTimeline timeline;
	/**
	 * Both strips are getWidth() * timelineScale pixels wide, so a scale of 2 makes them twice the
	 * view width.
	 */
	protected float timelineScale = 1f;
	/**
	 * Playback position as a fraction from 0 to 1 of the progress strip. applyProgress clamps it.
	 */
	protected float timeProgress = 0f;
	/**
	 * Start and end of the selected range, as fractions of the progress strip. The drag clamps
	 * keep them at least startEndMinDiff apart.
	 */
	protected float startPerc = 0f;
	protected float endPerc = 1f;
	/**
	 * Smallest allowed gap between startPerc and endPerc, in the same fraction units.
	 */
	protected float startEndMinDiff = 0f;
	protected Rect srcRect = new Rect();
	protected RectF dstRect = new RectF();
	
	protected Paint centerLinePaint, rangeBorderPaint, handlePaint, timeTextPaint;
	
	// handles scrolling filters timeline at the bottom and timeline frames timeline at the top
	protected Handler handler;
	/**
	 * Repeats every 40 ms for as long as a range handle or a filter edge is held. When neither
	 * branch applies it returns without reposting, which ends the loop. The handle's screen x is
	 * its strip position plus the shared translation. Example with width 1000: the edge zones are
	 * x < 100 and x > 900, and each tick scrolls 10 px, or 30 px while the handle is off screen.
	 * The handle is moved by the same 10 px through the offset argument.
	 */
	protected Runnable autoScrollRunnable = new Runnable() {
		@Override
		public void run() {
			float autoScrollStartX = getWidth() * AUTO_SCROLL_THRESHOLD;
			float autoScrollEndX = getWidth() - autoScrollStartX;
			float dragHandleStep = AUTO_SCROLL_STEP * getWidth();
			float progressScrollStep = AUTO_SCROLL_STEP * getWidth();
			// The range-handle branch is checked first. If it applies, the filter-trim branch
			// below is not reached on that tick.
			if(progressTouchPoint != null) {
				if(startHandleDragging || endHandleDragging) {
					// handle position on screen; scroll faster when the handle is off screen
					float percValue = startHandleDragging ? startPerc : endPerc, handleX = progressRect.left + progressRect.width() * percValue + getTranslateXFromProgress();
					float speedFactor = (handleX < 0 || handleX > getWidth()) ? 3.0f : 1.0f;
					if(handleX < autoScrollStartX) {
						// Changing the scroll offset shifts getTranslateXFromProgress, so the
						// strips move under the stationary finger.
						progressScrollOffset -= progressScrollStep * speedFactor;
						// The step is passed as an offset because the finger has not moved;
						// dragRangeHandle serves both start and end handles.
						dragRangeHandle(progressTouchPoint.x, progressTouchPoint.y, -dragHandleStep);
					} else if(handleX > autoScrollEndX) {
						progressScrollOffset += progressScrollStep * speedFactor;
						dragRangeHandle(progressTouchPoint.x, progressTouchPoint.y, dragHandleStep);
					}
					
					handler.postDelayed(this, 40);
					return;
				}
			}
			
			if(trimTouchPoint != null && progressRect != null && timeline != null && selectedTrim != null) {
				// Reads the held edge's time and converts it to a fraction, which gives its x on
				// the filter strip in the same way the handle x is found above.
				float value = selectedTrim.second == TrimType.START ? selectedTrim.first.getStartTime() : selectedTrim.first.getEndTime();
				float percValue = value / timeline.getTimelineLength();
				
				float handleX = timelineRect.left + timelineRect.width() * percValue + getTranslateXFromProgress();
				float speedFactor = (handleX < 0 || handleX > getWidth()) ? 3.0f : 1.0f;
				if(handleX < autoScrollStartX) {
					// This offset is subtracted inside getTranslateXFromProgress together with
					// progressScrollOffset, so it scrolls both strips.
					trimScrollOffset -= progressScrollStep * speedFactor;
					dragFilterTrim(trimTouchPoint.x, trimTouchPoint.y, -dragHandleStep);
				} else if(handleX > autoScrollEndX) {
					trimScrollOffset += progressScrollStep * speedFactor;
					dragFilterTrim(trimTouchPoint.x, trimTouchPoint.y, dragHandleStep);
				}
				
				handler.postDelayed(this, 40);
				return;
			}
		}
	};
	
	// dragging start or end handle of the progress range at the top
	protected boolean startHandleDragging, endHandleDragging;
	/**
	 * Non-null only while a range handle is held. dragRangeHandle measures each step from this
	 * point and then moves it to the finger.
	 */
	protected PointF progressTouchPoint; // touch point for drag progress timeline at the top
	/**
	 * Reset to zero on release, so the view goes back to centering on timeProgress.
	 */
	protected float progressScrollOffset; // auto-scroll offset for progress timeline at the top
	
	// filter item edge (start or end) being dragged
	protected Pair<FilterTimelineItem, TrimType> selectedTrim;
	protected PointF trimTouchPoint; // touch point for drag filter item at the bottom
	protected float trimScrollOffset; // auto-scroll offset while trimming a filter item
	protected RectF progressRect, timelineRect, zoomRect;
	protected ProgressListener progressListener; // for listening time progress change events
	
	protected TrimListener trimListener;
	protected FilterTrimListener filterTrimListener;
	
	/**
	 * Setting any of these to null skips that drawing: the handles and the lock icon are drawn
	 * only when their bitmap is non-null.
	 */
	protected Bitmap startHandleBitmap, endHandleBitmap, placeholderBitmap; // bitmaps for range handles, filter item handles and the placeholder icon
	protected boolean tapPending; // true until the touch moves farther than touchSlop; a tap then jumps to the touched time
	protected boolean zoomPressed; // true if zoom button was pressed
	/**
	 * Set in initPaints to 0.75% of the screen diagonal. For example, 1080x1920 gives about 16.5
	 * px.
	 */
	protected float touchSlop; // when user touches the screen there can be a slight translation registered by getActionMove()
	/**
	 * Together with lastTouchPoint, non-null only during a plain scrub gesture. applyProgress uses
	 * lastTouchPoint to detect that a drag is active.
	 */
	protected PointF touchDownPoint; // position of the touch down event
	protected PointF lastTouchPoint; // last event position
	protected RectF timeTextRect = new RectF();
	
	protected Paint itemFillPaint;
	protected Paint labelPaint;
	protected Paint iconPaint;
	protected Paint strokePaint;
	protected Paint bitmapPaint;
	protected boolean paintsInitialized;
	
	public FilterTimelineView(Context context) {
		super(context);
		initPaints();
	}

	public FilterTimelineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public FilterTimelineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}
	
	/**
	 * Scrubs the progress by the finger's horizontal movement since the last event, relative to
	 * the strip width. Moving left advances time, because the content is dragged under the center
	 * line. Example: on a 2000 px strip, a 100 px move to the left adds 0.05. Returns false when
	 * no scrub is active, which lets onTouchEvent fall through to the other gestures.
	 */
	protected boolean dragProgress(float posx, float posy) {
		if(lastTouchPoint != null && progressRect != null) {
			float dx = (lastTouchPoint.x - posx) / progressRect.width();
			float oldTimeProgress = getTimeProgress();
			applyProgress(oldTimeProgress + dx, true);
			
			lastTouchPoint.set(posx, posy);
			// Once the finger has gone farther than touchSlop from where it landed, the gesture
			// can no longer end as a tap.
			if(tapPending && Math.hypot(posx - touchDownPoint.x, posy - touchDownPoint.y) > touchSlop) {
				tapPending = false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the time that matters to the current gesture: the held range handle, else the held
	 * filter edge, else the playback progress. It converts the fraction to seconds of video
	 * duration.
	 */
	protected void drawStartTime(Canvas canvas) {
		timeTextRect.set(getWidth() * 0.4f, getHeight() * 0.025f, getWidth() * 0.6f, getHeight() * 0.125f);
		float perc = startHandleDragging ? startPerc : (endHandleDragging ? endPerc : timeProgress);
		// if showing specific item start or end time set in timeText start or end time instead
		if(startHandleDragging) {
			perc = startPerc;
		} else if(endHandleDragging) {
			perc = endPerc;
		} else if(selectedTrim != null && timeline != null) {
			if(selectedTrim.second == TrimType.START) {
				perc = selectedTrim.first.getStartTime() / timeline.getTimelineLength();
			} else if(selectedTrim.second == TrimType.END) {
				perc = selectedTrim.first.getEndTime() / timeline.getTimelineLength();
			}
		}
		
		// Reads framesProvider directly; onDraw calls this only when the provider is non-null.
		float videoDuration = framesProvider.videoDurationMs / 1000.0f;
		float time = videoDuration * perc;
		drawTimeText(canvas, time, timeTextRect, Paint.Align.CENTER);
	}
	
	/**
	 * Right-aligned total video duration in the top right area. Unlike the strips, it is drawn
	 * outside the translation, so it does not scroll.
	 */
	protected void drawEndTime(Canvas canvas) {
		timeTextRect.set(getWidth() * 0.75f, getHeight() * 0.025f, getWidth() * 0.95f, getHeight() * 0.125f);
		float videoDuration = framesProvider.videoDurationMs / 1000.0f;
		drawTimeText(canvas, videoDuration, timeTextRect, Paint.Align.RIGHT);
	}
	
	protected RectF startHandleSrcRect = new RectF(), startHandleDstRect = new RectF();
	protected Matrix startMatrix = new Matrix();
	protected RectF endHandleSrcRect = new RectF(), endHandleDstRect = new RectF();
	protected Matrix endMatrix = new Matrix();
	
	/**
	 * Draws endHandleBitmap as a square the height of the filter strip, centered on posx. With
	 * greyOut true the paint keeps its gray LightingColorFilter from initPaints; otherwise it
	 * draws with no filter. The previous filter is always restored afterwards.
	 */
	protected void drawTrimHandle(Canvas canvas, float posx, boolean mirror, boolean greyOut) {
		if(endHandleBitmap != null) {
			endHandleSrcRect.set(0, 0, endHandleBitmap.getWidth(), endHandleBitmap.getHeight());
			float centery = timelineRect.centerY();
			float handleSize = timelineRect.height();
			endHandleDstRect.set(posx - handleSize / 2, centery - handleSize / 2, posx + handleSize / 2, centery + handleSize / 2);
			
			endMatrix.setRectToRect(endHandleSrcRect, endHandleDstRect, Matrix.ScaleToFit.CENTER);
			if(mirror) {
				// Flips horizontally about the bitmap's own center. This is applied before the
				// rect mapping, so the mirrored image still fills the same destination square.
				endMatrix.preScale(-1, 1, endHandleBitmap.getWidth() / 2, endHandleBitmap.getHeight() / 2);
			}
			
			ColorFilter oldColorFilter = bitmapPaint.getColorFilter();
			bitmapPaint.setColorFilter(greyOut ? oldColorFilter : null);
			canvas.drawBitmap(endHandleBitmap, endMatrix, bitmapPaint);
			bitmapPaint.setColorFilter(oldColorFilter);
		}
	}
	
	protected RectF placeholderRect = new RectF();
	protected RectF itemRect = new RectF();
	
	/**
	 * Maps each item's start and end times to x positions along the filter strip. It then draws
	 * the item's colored box, a lock placeholder for filters not unlocked, the name label, a
	 * border and both edge handles. Only the handle of the held edge of the selected item gets
	 * greyOut set to true.
	 */
	protected void drawFilterItems(Canvas canvas) {
		List<FilterTimelineItem> items = this.timeline != null ? this.timeline.getItems() : new ArrayList<FilterTimelineItem>();
		float labelSize = timelineRect.height() * 0.4f;
		labelPaint.setTextSize(labelSize);
		float radius = Util.pxFromDp(getContext(), 8f);
		strokePaint.setStrokeWidth(getHeight() * 0.01f);
		for(FilterTimelineItem item : items) {
			float px1 = timelineRect.left + timelineRect.width() * (item.getStartTime() / this.timeline.getTimelineLength());
			float px2 = timelineRect.left + timelineRect.width() * (item.getEndTime() / this.timeline.getTimelineLength());
			itemRect.set(px1, timelineRect.top, px2, timelineRect.bottom);
			itemFillPaint.setColor(item.filter.getCategory().getColor());
			canvas.drawRoundRect(itemRect, radius, radius, itemFillPaint);
			
			// The clip keeps the icon and label inside the item's box. The restore must come
			// before the border and handles, which straddle the edges.
			canvas.save();
			canvas.clipRect(px1, timelineRect.top, px2, timelineRect.bottom, Region.Op.INTERSECT);
			
			if(placeholderBitmap != null && !item.filter.isUnlockedFor(getContext())) {
				float maxIconHeight = timelineRect.height() * 0.9f;
				// The icon is 90% of the strip height, with its width taken from the bitmap's
				// aspect ratio, and it is centered in the item.
				float maxIconWidth = maxIconHeight * placeholderBitmap.getWidth() / placeholderBitmap.getHeight();
				placeholderRect.set((px1 + px2 - maxIconWidth) / 2, timelineRect.centerY() - maxIconHeight / 2, (px1 + px2 + maxIconWidth) / 2, timelineRect.centerY() + maxIconHeight / 2);
				canvas.drawBitmap(placeholderBitmap, null, placeholderRect, iconPaint);
			}
			
			// Adding half the text size to centerY puts the baseline so the label sits roughly
			// centered vertically.
			canvas.drawText(getContext().getString(item.filter.getNameResId()), (px1 + px2) / 2, timelineRect.centerY() + labelSize / 2, labelPaint);
			canvas.restore();
			
			boolean selected = selectedTrim != null && selectedTrim.first == item;
			
			canvas.drawLine(px1, timelineRect.top, px2, timelineRect.top, strokePaint);
			canvas.drawLine(px1, timelineRect.bottom, px2, timelineRect.bottom, strokePaint);
			canvas.drawLine(px1, timelineRect.top, px1, timelineRect.bottom, strokePaint);
			canvas.drawLine(px2, timelineRect.top, px2, timelineRect.bottom, strokePaint);
			
			drawTrimHandle(canvas, px1, false, selected ? selectedTrim.second == TrimType.START : false);
			drawTrimHandle(canvas, px2, true, selected ? selectedTrim.second == TrimType.END : false);
		}
	}
	
	protected void drawTimeText(Canvas canvas, float time, RectF rect, Paint.Align align) {
		// Formats as minutes:seconds.tenths and truncates every part. Example: 75.37 s gives 1,
		// then 15 from 15.37, then 3 from 0.37*10, so the text is "1:15.3".
		String text = String.format(Locale.US, "%d:%02d.%1d", (int) (time / 60), (int) (time % 60), (int) ((time - (int) time) * 10));
		timeTextPaint.setTextAlign(align);
		timeTextPaint.setTextSize(rect.height() * 0.8f);
		canvas.drawText(text, align == Paint.Align.LEFT ? rect.left : (align == Paint.Align.CENTER ? rect.centerX() : rect.right), rect.centerY(), timeTextPaint);
	}
	
	/**
	 * Fills the progress strip with one center-cropped thumbnail per slot, using the frame nearest
	 * to each slot's timestamp. A frame that is missing, or more than one slot duration away,
	 * triggers a request; the load callback later invalidates the view.
	 */
	protected void drawFrames(Canvas canvas) {
		float frameWidth = progressRect.width() / getFramesCountRequired();
		float frameHeight = progressRect.height();
		long frameDurationMs = getFrameDuration();
		List<Long> frameTimes = getFrameTimestamps(timelineScale);
		for(int i = 0; i < frameTimes.size(); ++i) {
			long frameMs = frameTimes.get(i);
			TimelineFramesProvider.Frame frame = framesProvider.findNearestFrame(frameMs);
			// check if precached frame is at least approximately close to requested frame and if not force it to be reload it
			if(frame == null || Math.abs(frame.timeMs - frameMs) > frameDurationMs) {
				framesProvider.requestFrame(frameMs, 0L); // request reloading frame if frame for this point in time is not cached
			}
			
			if(frame != null) {
				// The larger of the two ratios covers the whole cell. Example: a 100x150 cell and
				// a 320x240 bitmap give scale 0.625. The crop is then 160 px wide (left 80, right
				// 240) and the full 240 px high.
				float scale = Math.max(frameWidth / frame.bitmap.getWidth(), frameHeight / frame.bitmap.getHeight());
				// take crop from center of scaled bitmap, so i.e. if bitmap width is larger than grid cell width draw crop from center
				srcRect.left = (int) ((frame.bitmap.getWidth() - frameWidth / scale) / 2f);
				srcRect.right = frame.bitmap.getWidth() - srcRect.left;
				srcRect.top = (int) ((frame.bitmap.getHeight() - frameHeight / scale) / 2f);
				srcRect.bottom = frame.bitmap.getHeight() - srcRect.top;
				
				dstRect.set(progressRect.left + i * frameWidth, progressRect.top, progressRect.left + (i + 1) * frameWidth, progressRect.bottom);
				canvas.drawBitmap(frame.bitmap, srcRect, dstRect, null);
			}
		}
	}
	
	public float getEndPerc() {
		return endPerc;
	}

	protected long getFrameDuration() {
		return computeFrameDuration(timelineScale);
	}

	protected int getFramesCountRequired() {
		return computeFramesCount(timelineScale);
	}

	public float getStartPerc() {
		return startPerc;
	}

	public float getTimeProgress() {
		return timeProgress;
	}

	public float getTimelineScale() {
		return timelineScale;
	}

	/**
	 * Horizontal shift that puts the progress position under the view center, minus any
	 * auto-scroll offsets. It is clamped so the strip never leaves a gap past its ends. Example:
	 * width 1000, strip 2000, progress 0.25 gives 500 - 500 = 0, within [-1500, 500]. At progress
	 * 0 the shift is 500, so the strip starts at the center line.
	 */
	protected float getTranslateXFromProgress() {
		if (progressRect == null) {
			return 0;
		} else {
			float contentWidth = timeProgress * progressRect.width();
			return MathUtil.clamp(getWidth() / 2 - contentWidth - progressScrollOffset - trimScrollOffset, getWidth() / 2 - progressRect.width(), getWidth() / 2);
		}
	}

	/**
	 * The handles are drawn with greyOut set while they are being dragged, so the held one keeps
	 * handlePaint's gray filter.
	 */
	protected void drawProgressRange(Canvas canvas) {
		float px1 = progressRect.left + progressRect.width() * startPerc;
		float px2 = progressRect.left + progressRect.width() * endPerc;
		canvas.drawLine(px1, progressRect.top, px2, progressRect.top, rangeBorderPaint);
		canvas.drawLine(px1, progressRect.bottom, px2, progressRect.bottom, rangeBorderPaint);
		canvas.drawLine(px1, progressRect.top, px1, progressRect.bottom, rangeBorderPaint);
		canvas.drawLine(px2, progressRect.top, px2, progressRect.bottom, rangeBorderPaint);
		
		drawHandleBitmap(canvas, px1, false, startHandleDragging);
		drawHandleBitmap(canvas, px2, true, endHandleDragging);
	}
	
	/**
	 * Like drawTrimHandle, but it sizes the handle to 75% of the progress strip height and uses
	 * handlePaint.
	 */
	protected void drawHandleBitmap(Canvas canvas, float posx, boolean mirror, boolean greyOut) {
		if(startHandleBitmap != null) {
			startHandleSrcRect.set(0, 0, startHandleBitmap.getWidth(), startHandleBitmap.getHeight());
			float centery = progressRect.centerY();
			float handleSize = progressRect.height() * 0.75f;
			startHandleDstRect.set(posx - handleSize / 2, centery - handleSize / 2, posx + handleSize / 2, centery + handleSize / 2);
			
			startMatrix.setRectToRect(startHandleSrcRect, startHandleDstRect, Matrix.ScaleToFit.CENTER);
			if(mirror) {
				startMatrix.preScale(-1, 1, startHandleBitmap.getWidth() / 2, startHandleBitmap.getHeight() / 2);
			}
			
			ColorFilter oldColorFilter = handlePaint.getColorFilter();
			handlePaint.setColorFilter(greyOut ? oldColorFilter : null);
			canvas.drawBitmap(startHandleBitmap, startMatrix, handlePaint);
			handlePaint.setColorFilter(oldColorFilter);
		}
	}
	
	/**
	 * Whole milliseconds per thumbnail slot, using integer division. Example: 10000 ms at scale 1
	 * gives 1000 ms. timelineScale must be at least 0.1 so that the frame count is nonzero.
	 */
	protected long computeFrameDuration(float timelineScale) {
		if(framesProvider == null) {
			return 0;
		}
		return framesProvider.videoDurationMs / computeFramesCount(timelineScale);
	}

	protected int computeFramesCount(float timelineScale) {
		return (int) (FRAMES_PER_UNIT * timelineScale);
	}
	
	/**
	 * Each timestamp is the middle of its slot. Example: 10000 ms at scale 1 gives 500, 1500, and
	 * so on up to 9500. Without a provider the duration is 0 and the list is empty.
	 */
	public List<Long> getFrameTimestamps(float timelineScale) {
		int count = computeFramesCount(timelineScale);
		List<Long> times = new ArrayList<Long>();
		long dur = computeFrameDuration(timelineScale);
		if (dur > 0) {
			for (int i = 0; i < count; ++i) {
				long time = (long) ((i + 0.5f) * dur);
				times.add(time);
			}
		}
		return times;
	}
	
	/**
	 * Builds every paint, the Handler used by the auto-scroll runnable and touchSlop. Every
	 * constructor calls it. The flag makes repeat calls do nothing.
	 */
	protected void initPaints() {
		if(paintsInitialized) {
			return;
		}
		centerLinePaint = new Paint();
		centerLinePaint.setColor(LIGHT_GRAY_COLOR);
		rangeBorderPaint = new Paint();
		rangeBorderPaint.setColor(WHITE_COLOR);
		handlePaint = new Paint();
		// Multiplying by gray darkens the bitmap. The handle draw methods keep or drop this filter
		// depending on greyOut.
		handlePaint.setColorFilter(new LightingColorFilter(Color.GRAY, 0));
		timeTextPaint = new Paint();
		timeTextPaint.setColor(Color.GRAY);
		timeTextPaint.setAntiAlias(true);
		itemFillPaint = new Paint();
		labelPaint = new Paint();
		labelPaint.setColor(Color.BLACK);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAntiAlias(true);
		iconPaint = new Paint();
		iconPaint.setAlpha(96);
		strokePaint = new Paint();
		strokePaint.setColor(Color.WHITE);
		bitmapPaint = new Paint();
		bitmapPaint.setColorFilter(new LightingColorFilter(Color.GRAY, 0));
		handler = new Handler();
		touchSlop = (float) (Math.hypot(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels) * 0.0075f);
		paintsInitialized = true;
	}
	
	/**
	 * Finds the filter item start or end closest to the given screen position
	 * in the filter timeline at the bottom.
	 * 
	 * @param posx screen x position
	 * @param posy screen y position
	 * @return closest item with the touched edge, or null if none is near
	 */
	protected Pair<FilterTimelineItem, TrimType> findTrimItemAt(float posx, float posy) {
		// Works in timeline time units. It undoes the shared translation, converts x to a time,
		// and treats half the strip height as the tolerance. Example: a 1000 px wide, 100 px high
		// strip and a length of 10 give a tolerance of 0.5. Only edges within that window are
		// candidates.
		if(timelineRect != null && timeline != null && posy >= timelineRect.top && posy <= timelineRect.bottom) {
			float x = posx - getTranslateXFromProgress();
			float touchPerc = (x - timelineRect.left) / timelineRect.width();
			float time = timeline.getTimelineLength() * touchPerc;
			// touch tolerance: half of the timeline height, converted to time units
			float thresh = (timelineRect.height() * 0.5f) / timelineRect.width();
			float threshUnit = timeline.getTimelineLength() * thresh;
			Pair<FilterTimelineItem, TrimType> closest = null;
			List<FilterTimelineItem> items = timeline.getItemsBetween(time - threshUnit, time + threshUnit);
			for(FilterTimelineItem item : items) {
				// A start edge replaces the current best if it is strictly closer. On a tie it
				// wins only when the touch lies after the edge.
				if (item.getStartTime() >= time - threshUnit && item.getStartTime() <= time + threshUnit && (closest == null || Float.compare(Math.abs(time - item.getStartTime()), Math.abs(time - (closest.second == TrimType.START ? closest.first.getStartTime() : closest.first.getEndTime()))) < 0 || (Float.compare(Math.abs(time - item.getStartTime()), Math.abs(time - (closest.second == TrimType.START ? closest.first.getStartTime() : closest.first.getEndTime()))) == 0 && time > item.getStartTime()))) {
					closest = new Pair<FilterTimelineItem, TrimType>(item, TrimType.START);
				}
				// End edges are checked second with the same rule, so when an item's end ties with
				// a following item's start, the tie rule and the iteration order decide which one
				// wins.
				if (item.getEndTime() >= time - threshUnit && item.getEndTime() <= time + threshUnit && (closest == null || Float.compare(Math.abs(time - item.getEndTime()), Math.abs(time - (closest.second == TrimType.START ? closest.first.getStartTime() : closest.first.getEndTime()))) < 0 || (Float.compare(Math.abs(time - item.getEndTime()), Math.abs(time - (closest.second == TrimType.START ? closest.first.getStartTime() : closest.first.getEndTime()))) == 0 && time > item.getEndTime()))) {
					closest = new Pair<FilterTimelineItem, TrimType>(item, TrimType.END);
				}
			}
			return closest;
		}
		return null;
	}
	
	/**
	 * Picks whichever range handle is nearer in x, with ties going to start. It then reports it
	 * only if the touch falls in a box one strip-height wide centered on that handle and spanning
	 * the strip's height.
	 */
	protected TrimType getTrimTypeAt(float posx, float posy) {
		if (progressRect != null) {
			float posx1 = progressRect.left + progressRect.width() * startPerc + getTranslateXFromProgress();
			float posx2 = progressRect.left + progressRect.width() * endPerc + getTranslateXFromProgress();
			boolean startIsNearer = Math.abs(posx - posx1) <= Math.abs(posx - posx2);
			boolean inRange = startIsNearer ? new RectF(posx1 - progressRect.height() * 0.5f, progressRect.top, posx1 + progressRect.height() * 0.5f, progressRect.bottom).contains(posx, posy) : new RectF(posx2 - progressRect.height() * 0.5f, progressRect.top, posx2 + progressRect.height() * 0.5f, progressRect.bottom).contains(posx, posy);
			return inRange ? (startIsNearer ? TrimType.START : TrimType.END) : TrimType.NONE;
		}
		return TrimType.NONE;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// SRC mode replaces every pixel, clearing the previous frame including its alpha.
		canvas.drawColor(BACKGROUND_COLOR, PorterDuff.Mode.SRC);
		
		if(framesProvider != null) {
			canvas.save();
			// Thumbnails, range and filter items share one translation; the time texts and center
			// line are drawn after the restore, so they stay fixed.
			canvas.translate(getTranslateXFromProgress(), 0);
			drawFrames(canvas);
			drawProgressRange(canvas);
			drawFilterItems(canvas);
			canvas.restore();
			drawStartTime(canvas);
			drawEndTime(canvas);
		}
		
		canvas.drawLine(getWidth() / 2, getHeight() * 0.1f, getWidth() / 2, getHeight() * 0.9f, centerLinePaint);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		centerLinePaint.setStrokeWidth(getHeight() * 0.01f);
		rangeBorderPaint.setStrokeWidth(getHeight() * 0.01f);
		
		updateProgressRect();
		updateTimelineRect();
		initZoomRect();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		float posx = event.getX();
		float posy = event.getY();
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Both hit tests run before the branch. Priority is zoom, then a range handle,
				// then a filter edge, and otherwise a plain scrub.
				TrimType trimType = getTrimTypeAt(posx, posy);
				Pair<FilterTimelineItem, TrimType> trimItem = findTrimItemAt(posx, posy);
				if(zoomRect != null && zoomRect.contains(posx, posy)) {
					zoomPressed = true;
				} else if(trimType == TrimType.START || trimType == TrimType.END) {
					startHandleDragging = trimType == TrimType.START;
					endHandleDragging = trimType == TrimType.END;
					progressTouchPoint = new PointF(posx, posy);
					if(trimListener != null) {
						if(startHandleDragging) {
							trimListener.onStartHandleDragStart(this);
						} else if(endHandleDragging) {
							trimListener.onEndHandleDragStart(this);
						}
					}
					// A zero-length drag fires onStartHandleChanged or onEndHandleChanged at once
					// with the unchanged value.
					dragRangeHandle(posx, posy, 0f);
					
					// Removing the runnable first keeps a single auto-scroll loop running, even if
					// a previous one was still posted.
					handler.removeCallbacks(autoScrollRunnable);
					handler.post(autoScrollRunnable);
				} else if(trimItem != null) {
					selectedTrim = trimItem;
					trimTouchPoint = new PointF(posx, posy);
					if(filterTrimListener != null) {
						if(selectedTrim.second == TrimType.START) {
							filterTrimListener.onStartItemPressed(this, selectedTrim.first);
						} else if(selectedTrim.second == TrimType.END) {
							filterTrimListener.onEndItemPressed(this, selectedTrim.first);
						}
					}
					dragFilterTrim(posx, posy, 0f);
					
					handler.removeCallbacks(autoScrollRunnable);
					handler.post(autoScrollRunnable);
				} else {
					touchDownPoint = new PointF(posx, posy);
					lastTouchPoint = new PointF(posx, posy);
					tapPending = true;
					if(progressListener != null) {
						progressListener.onProgressDragStart(this);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Only the drag whose touch point was set on ACTION_DOWN acts. The others return
				// false at once.
				dragRangeHandle(posx, posy, 0f);
				dragFilterTrim(posx, posy, 0f);
				dragProgress(posx, posy);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// On release the gesture is identified by the first method that still reports
				// active state. Those calls also apply the final movement before the listeners are
				// told.
				if(zoomPressed && zoomRect != null && zoomRect.contains(posx, posy)) {
					float scale = timelineScale * 2;
					if(scale > 4) {
						scale = 1.0f;
					}
					setTimelineScale(scale);
				} else if(dragProgress(posx, posy)) {
					// Still true only if the finger never moved beyond touchSlop, so the gesture
					// counts as a tap and jumps to the touched time; a cancelled gesture is no tap.
					if(tapPending && (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
						// Converts the release x back into a progress fraction by removing the
						// translation, so a tap jumps to the time under the finger.
						float timex = lastTouchPoint.x - getTranslateXFromProgress();
						float newTimePerc = (timex - progressRect.left) / progressRect.width();
						applyProgress(newTimePerc, true);
					}
					if(progressListener != null) {
						progressListener.onProgressDragEnd(this);
					}
				} else if(dragRangeHandle(posx, posy, 0f)) {
					if(trimListener != null) {
						if(startHandleDragging) {
							trimListener.onStartHandleDragEnd(this);
						} else if(endHandleDragging) {
							trimListener.onEndHandleDragEnd(this);
						}
					}
				} else if(dragFilterTrim(posx, posy, 0f)) {
					if(filterTrimListener != null) {
						if(selectedTrim.second == TrimType.START) {
							filterTrimListener.onStartItemClicked(this, selectedTrim.first);
						} else if(selectedTrim.second == TrimType.END) {
							filterTrimListener.onEndItemClicked(this, selectedTrim.first);
						}
					}
				}
				// Clears every gesture's state, so the next ACTION_DOWN starts fresh and
				// applyProgress accepts external updates again.
				zoomPressed = false;
				touchDownPoint = null;
				lastTouchPoint = null;
				tapPending = false;
				progressTouchPoint = null;
				startHandleDragging = endHandleDragging = false;
				progressScrollOffset = 0f;
				selectedTrim = null;
				trimTouchPoint = null;
				trimScrollOffset = 0f;
				break;
		}
		return true;
	}
	
	/**
	 * With shouldDestroy set, the old bitmap is recycled before the new one is stored; otherwise
	 * the caller keeps responsibility for it.
	 */
	public void setPlaceholderBitmap(Bitmap placeholderBitmap, boolean shouldDestroy) {
		if(shouldDestroy && this.placeholderBitmap != null) {
			this.placeholderBitmap.recycle();
		}
		this.placeholderBitmap = placeholderBitmap;
		postInvalidate();
	}
	
	public void setEndHandleBitmap(Bitmap bitmap, boolean shouldDestroy) {
		if(shouldDestroy && endHandleBitmap != null) {
			endHandleBitmap.recycle();
		}
		endHandleBitmap = bitmap;
		postInvalidate();
	}
	
	/**
	 * While any gesture is active, changes that do not come from the user are dropped, so playback
	 * updates do not fight the finger. The value is clamped to [0, 1] before listeners are told.
	 */
	protected void applyProgress(float newProgress, boolean causedByUser) {
		// while the user drags, only user-caused changes are applied
		if (lastTouchPoint != null || progressTouchPoint != null || trimTouchPoint != null) {
			if (!causedByUser) {
				return;
			}
		}
		timeProgress = MathUtil.clamp(newProgress, 0f, 1f);
		if(progressListener != null) {
			progressListener.onProgressChanged(this, getTimeProgress(), causedByUser);
		}
		this.postInvalidate();
	}
	
	public void setStartHandleBitmap(Bitmap bitmap, boolean shouldDestroy) {
		if(shouldDestroy && this.startHandleBitmap != null) {
			this.startHandleBitmap.recycle();
		}
		this.startHandleBitmap = bitmap;
		postInvalidate();
	}
	
	public void setEndPerc(float endPerc) {
		this.endPerc = endPerc;
		postInvalidate();
	}

	public void setFilterTrimChangedListener(FilterTrimListener listener) {
		this.filterTrimListener = listener;
	}
	
	/**
	 * The load callback redraws once a requested thumbnail arrives. This is how missing frames
	 * requested in drawFrames appear.
	 */
	public void setFramesProvider(TimelineFramesProvider framesProvider) {
		this.framesProvider = framesProvider;
		if (framesProvider != null) {
			framesProvider.setLoadCallback(new TimelineFramesProvider.LoadCallback() {
				@Override
				public void onFrameLoaded(TimelineFramesProvider provider, long timeMs, TimelineFramesProvider.Frame frame) {
					postInvalidate();
				}
			});
		}
		postInvalidate();
	}

	public void setProgressChangedListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	public void setStartEndMinDiff(float value) {
		startEndMinDiff = value;
	}
	
	public void setStartPerc(float startPerc) {
		this.startPerc = startPerc;
		postInvalidate();
	}

	public void setTimeline(FilterTimeline timeline) {
		this.timeline = timeline;
		postInvalidate();
	}

	/**
	 * Treated as a change not caused by the user, so it is ignored during a drag.
	 */
	public void setTimeProgress(float timeProgress) {
		applyProgress(timeProgress, false);
	}
	
	/**
	 * Rebuilds both strip rectangles at the new width. The thumbnail count and slot durations
	 * follow from the scale on the next draw.
	 */
	public void setTimelineScale(float scale) {
		timelineScale = scale;
		updateProgressRect();
		updateTimelineRect();
		postInvalidate();
	}
	
	public void setTrimChangedListener(TrimListener trimListener) {
		this.trimListener = trimListener;
	}

	/**
	 * Moves the held range handle by the finger's movement plus offset, as a fraction of the strip
	 * width. Example: endPerc 0.8 and a minimum gap of 0.1 cap startPerc at 0.7. The listener gets
	 * the clamped value, and the touch point moves to the finger so the next step is relative.
	 */
	protected boolean dragRangeHandle(float posx, float posy, float offset) {
		if(progressTouchPoint == null || progressRect == null) {
			return false;
		}
		float dx = (posx - progressTouchPoint.x + offset) / progressRect.width();
		if(startHandleDragging) {
			startPerc = MathUtil.clamp(startPerc + dx, 0f, endPerc - startEndMinDiff);
			if(trimListener != null) {
				trimListener.onStartHandleChanged(this, startPerc);
			}
			progressTouchPoint.set(posx, posy);
			postInvalidate();
			return true;
		} else if(endHandleDragging) {
			endPerc = MathUtil.clamp(endPerc + dx, startPerc + startEndMinDiff, 1f);
			if(trimListener != null) {
				trimListener.onEndHandleChanged(this, endPerc);
			}
			progressTouchPoint.set(posx, posy);
			postInvalidate();
			return true;
		}
		return false;
	}
	
	/**
	 * Computes the held edge's new time, keeping it between the neighboring item's edge (or the
	 * timeline bounds) and the item's own other edge. It passes the result to the listener as a
	 * fraction of the timeline length. The view does not change the item, so its times move only
	 * if the listener applies the value.
	 */
	protected boolean dragFilterTrim(float posx, float posy, float offset) {
		if(trimTouchPoint == null || selectedTrim == null || timelineRect == null || timeline == null) {
			return false;
		}
		float dx = (posx - trimTouchPoint.x + offset) / timelineRect.width();
		float timeDiff = timeline.getTimelineLength() * dx;
		if(selectedTrim.second == TrimType.START) {
			FilterTimelineItem previousItem = timeline.getPreviousItem(selectedTrim.first);
			float allowedStart = Math.max(0, (previousItem != null ? previousItem.getEndTime() : 0f));
			float newStart = MathUtil.clamp(selectedTrim.first.getStartTime() + timeDiff, allowedStart, selectedTrim.first.getEndTime() - 0f);
			if (filterTrimListener != null) {
				filterTrimListener.onStartItemTrimmed(this, selectedTrim.first, newStart / timeline.getTimelineLength());
			}
			trimTouchPoint.set(posx, posy);
			postInvalidate();
			return true;
		} else if(selectedTrim.second == TrimType.END) {
			FilterTimelineItem nextItem = timeline.getNextItem(selectedTrim.first);
			float allowedEnd = Math.min((nextItem != null ? nextItem.getStartTime() : timeline.getTimelineLength()), timeline.getTimelineLength());
			float newEnd = MathUtil.clamp(selectedTrim.first.getEndTime() + timeDiff, selectedTrim.first.getStartTime() + 0f, allowedEnd);
			if (filterTrimListener != null) {
				filterTrimListener.onEndItemTrimmed(this, selectedTrim.first, newEnd / timeline.getTimelineLength());
			}
			trimTouchPoint.set(posx, posy);
			postInvalidate();
			return true;
		}
		return false;
	}
	
	protected void updateTimelineRect() {
		// The filter strip spans 55–85% of the height, below the progress strip's 15–45%.
		timelineRect = new RectF(0, getHeight() * 0.55f, getWidth() * timelineScale, getHeight() * 0.85f);
	}
	
	protected void initZoomRect() {
		zoomRect = new RectF();
	}
	
	protected void updateProgressRect() {
		progressRect = new RectF(0, getHeight() * 0.15f, getWidth() * timelineScale, getHeight() * 0.45f);
	}
	
	/**
	 * Scrub gesture start and end, and every progress change, with causedByUser telling drags and
	 * taps apart from setTimeProgress.
	 */
	public static interface ProgressListener {
		void onProgressDragEnd(FilterTimelineView view);
		void onProgressChanged(FilterTimelineView view, float progress, boolean causedByUser);
		void onProgressDragStart(FilterTimelineView view);
	}
	
	/**
	 * Range handle drags: start and end of each drag, and each new fraction as the handle moves.
	 */
	public static interface TrimListener {
		void onEndHandleDragEnd(FilterTimelineView view);
		void onStartHandleDragStart(FilterTimelineView view);
		void onEndHandleDragStart(FilterTimelineView view);
		void onStartHandleDragEnd(FilterTimelineView view);
		void onStartHandleChanged(FilterTimelineView view, float percValue);
		void onEndHandleChanged(FilterTimelineView view, float percValue);
	}
	
	/**
	 * Pressed fires on touch down, Trimmed on every drag step with the new fraction, and Clicked
	 * on release.
	 */
	public static interface FilterTrimListener {
		void onEndItemClicked(FilterTimelineView view, FilterTimelineItem item);
		void onEndItemTrimmed(FilterTimelineView view, FilterTimelineItem item, float newEnd);
		void onStartItemClicked(FilterTimelineView view, FilterTimelineItem item);
		void onStartItemTrimmed(FilterTimelineView view, FilterTimelineItem item, float newStart);
		
		void onEndItemPressed(FilterTimelineView view, FilterTimelineItem item);
		void onStartItemPressed(FilterTimelineView view, FilterTimelineItem item);
	}
	
	/**
	 * NONE is returned by getTrimTypeAt when no range handle is hit.
	 */
	protected static enum TrimType {
		NONE, START, END;
	}
}
