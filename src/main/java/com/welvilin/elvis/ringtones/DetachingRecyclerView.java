/*
 * A RecyclerView that, when removed from its window, swaps its adapter for null and recycles its
 * current views, so a detached view no longer holds the adapter.
 */
package com.welvilin.elvis.ringtones;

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
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Runs after the superclass detach; passing true removes and recycles the existing item
		// views.
		swapAdapter(null, true);
	}
}
