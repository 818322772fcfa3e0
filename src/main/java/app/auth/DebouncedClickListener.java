package app.auth;

import android.os.SystemClock;
import android.view.View;

/**
 * This class is a generic way of debouncing onClick events for Views.
 * Each instance keeps its own debounce timer.
 * Clicks arriving less than MIN_CLICK_INTERVAL after the last accepted click are ignored.
 * Subclasses implement onSingleClick(), which is called for each accepted click.
 * Use it like this in your onCreate() or similar:
 * button.setOnClickListener(new DebouncedClickListener() {
 *   @Override public void onSingleClick() {
 *   }
 * });
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    private long mLastClickTime = 0;

    @Override
    public final void onClick(View v) {
        // The timer starts at 0, so the first click is accepted once uptime exceeds 1000 ms. With
        // an accepted click at 5000 ms, a click at 5800 is ignored and does not reset the timer.
        if (SystemClock.uptimeMillis() - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = SystemClock.uptimeMillis();
        onSingleClick();
    }

    public abstract void onSingleClick();
}
