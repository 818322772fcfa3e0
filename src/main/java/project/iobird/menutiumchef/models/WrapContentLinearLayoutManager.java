/*
 * LinearLayoutManager that behaves like its base class except during child layout, where an
 * IndexOutOfBoundsException from the base pass is dropped instead of propagating.
 */
package project.iobird.menutiumchef.models;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Takes an Activity, which is a Context, and passes it to the base constructor unchanged along
     * with orientation and reverse flag.
     */
    public WrapContentLinearLayoutManager(Activity context, int orientation,
                                          boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public WrapContentLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Only IndexOutOfBoundsException is caught; it ends the layout pass with a normal return,
        // and other exceptions still reach the caller.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException ignored) { }
    }
}
