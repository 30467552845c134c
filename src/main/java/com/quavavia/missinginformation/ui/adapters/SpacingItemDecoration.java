/*
 * Item decoration that adds spacing pixels below every row and 6 more pixels above the first row
 * only.
 */
package com.quavavia.missinginformation.ui.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(rect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        // The base method sets the rect to zero, so the additions below start from zero.
        super.getItemOffsets(rect, view, recyclerView, state);
        // Only the view for which getChildAdapterPosition returns 0 gets the extra 6 pixels on top.
        if (recyclerView.getChildAdapterPosition(view) == 0) {
            rect.top += 6;
        }
        // Example: with spacing 8, row 0 gets top 6 and bottom 8, and every other row gets only
        // bottom 8.
        rect.bottom += this.spacing;
    }
}
