/*
 * Adds the same fixed gap below every item of a RecyclerView by setting the bottom item offset to
 * the value given at construction.
 */
package com.raltania.videocallrecorder.common;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
    private int bottomSpace;

    public BottomSpaceDecoration(int bottomSpace) {
        this.bottomSpace = bottomSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.bottom = this.bottomSpace;
    }
}
