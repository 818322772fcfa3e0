// Stand-in for com.willy.ratingbar.ScaleRatingBar (SimpleRatingBar library, not available here): a
// plain android.widget.RatingBar that also remembers the drawable set for its filled stars.
// Extra stand-in member for tests: getFilledDrawableRes.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    private int filledDrawableRes;

    public ScaleRatingBar(Context context) {
        super(context);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setFilledDrawableRes(int filledDrawableRes) {
        this.filledDrawableRes = filledDrawableRes;
    }

    /** Stand-in for tests: the last drawable given to setFilledDrawableRes, 0 if none. */
    public int getFilledDrawableRes() {
        return filledDrawableRes;
    }
}
