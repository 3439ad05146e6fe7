/*
 * RecyclerView that, when removed from its window, swaps its adapter out for null, so the view
 * stops holding the adapter once detached.
 */
package com.garvevik.cougar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first; the swap passes true so existing item views are
        // removed and recycled rather than kept.
        super.onDetachedFromWindow();

        // Drop the reference to the adapter once the view is detached
        swapAdapter(null, true);
    }
}
