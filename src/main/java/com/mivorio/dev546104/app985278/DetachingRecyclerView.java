/*
 * A RecyclerView that gives up its adapter whenever it leaves a window, after the normal detach
 * handling has run.
 */
package com.mivorio.dev546104.app985278;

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
    // Clear adapter
    super.onDetachedFromWindow();
    // Passing true removes and recycles the current item views along with the adapter, so the list
    // stays empty until an adapter is set again.
    swapAdapter(null, true);
  }
}
