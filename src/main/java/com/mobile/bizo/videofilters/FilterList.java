/*
 * A RecyclerView that applies one pending scroll on its next draw. setInitialScroll arms it with
 * an adapter position and a pixel offset, and onDraw performs the scroll once and then disarms it.
 */
package com.mobile.bizo.videofilters;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;

public class FilterList extends RecyclerView {

    protected boolean needsInitialScroll;
    protected int initialScrollPosition;
    protected int initialScrollOffset;

    public FilterList(Context context) {
        super(context);
    }

    public FilterList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The values are kept until the next draw consumes them. Calling this again before then
     * overwrites them.
     */
    public void setInitialScroll(boolean scroll, int pos, int offset) {
        needsInitialScroll = scroll;
        initialScrollPosition = pos;
        initialScrollOffset = offset;
    }

    @Override
    public void onDraw(Canvas c) {
        if (needsInitialScroll) {
            try {
                // This needs a LinearLayoutManager. With another manager or none, the resulting
                // exception is logged, and the flag below is still cleared, so the scroll is not
                // retried.
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                manager.scrollToPositionWithOffset(initialScrollPosition, initialScrollOffset);
            } catch (Exception e) {
                Log.e("FilterList", "Filters initial scrolling exception: ", e);
            }
            needsInitialScroll = false;
        }
        super.onDraw(c);
    }
}
