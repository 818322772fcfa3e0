// Stand-in for com.willy.ratingbar.ScaleRatingBar (SimpleRatingBar library, not available here): a
// plain android.widget.RatingBar; the drawable set for its filled stars does not show.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilledDrawableRes(int filledDrawableRes) {
    }
}
