/*
 * Gives every RecyclerView item the same spacing on all four sides, using the item_offset
 * dimension resolved to pixels once when the decoration is built.
 */
package app.cart.model;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import project.iobird.menutiumchef.R;

public class OffsetItemDecoration extends RecyclerView.ItemDecoration {
    private final int mItemOffset;

    public OffsetItemDecoration(@NonNull Context context) {
        mItemOffset = context.getResources().getDimensionPixelSize(R.dimen.item_offset);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // set overwrites whatever super produced, so each item gets equal left, top, right and
        // bottom offsets.
        outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
    }
}
