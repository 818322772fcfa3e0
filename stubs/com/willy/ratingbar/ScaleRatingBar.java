// Stand-in for com.willy.ratingbar.ScaleRatingBar (SimpleRatingBar library, not available here): a
// plain android.widget.RatingBar; setFilledDrawableRes tiles the given image, one per star, and a
// faded copy of it for the empty stars.
package com.willy.ratingbar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilledDrawableRes(int filledDrawableRes) {
        // Faded by a white wash, not by alpha: the bar sets its drawable's alpha on each state change.
        Drawable empty = getContext().getDrawable(filledDrawableRes).mutate();
        empty.setColorFilter(new PorterDuffColorFilter(0xC0FFFFFF, PorterDuff.Mode.SRC_ATOP));
        LayerDrawable layers = new LayerDrawable(new Drawable[]{empty, getContext().getDrawable(filledDrawableRes)});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        setProgressDrawableTiled(layers);
    }
}
