/*
 * Full-screen dialog that asks for a four-digit staff PIN on a numeric keypad. Each digit is
 * appended to pinBuilder and counted on a rating bar of circles; at the fourth digit the PIN is
 * compared with each member in ProMainActivity.staffMembers. A match sets
 * ProMainActivity.currentCashier to a copy of that member, notifies OrdersFragment.cashierListener
 * and, a second later, asks the activity to refresh cashier access. A mismatch turns the circles
 * red and shakes the bar, and the animation's end clears the entry. The back key is consumed while
 * the view has focus.
 */
package app.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.willy.ratingbar.ScaleRatingBar;

import app.auth.FirebaseHelper;

import java.util.Objects;

import project.iobird.menutiumchef.ProMainActivity;
import project.iobird.menutiumchef.R;
import project.iobird.menutiumchef.models.StaffMember;

public class PinAccessFragment extends DialogFragment
        implements View.OnClickListener {

    /**
     * Holds the digits typed so far; its length, at most four, drives both onClick and
     * appendDigit.
     */
    public StringBuilder pinBuilder = new StringBuilder();
    public Animation shakeAnimation;
    public ScaleRatingBar digitsBar;


    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the full-screen dialog style; onStart also sizes the window to match its parent.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_pin_access_code, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                // If getWindow returns null this call throws; the exception is ignored and the
                // dialog keeps its default size.
                dialog.getWindow()
                        .setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // Clears any partial or completed entry each time the dialog resumes, so a PIN
            // accepted earlier does not keep the keypad locked.
            resetPin(shakeAnimation);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout logoContainer = view.findViewById(R.id.appLogoContainer);
        ViewGroup.LayoutParams params = logoContainer.getLayoutParams();

        final DisplayMetrics display = FirebaseHelper.getScreenSize(getContext());

        // The logo area takes a third of the screen height, for example 640 px on a 1920 px
        // screen; the params object is changed in place before layout.
        params.height = display.heightPixels / 3;

        digitsBar = view.findViewById(R.id.digits_bar);

        // Loaded once per view; its end listener resets the entry, which is how a wrong PIN is
        // cleared.
        shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        shakeAnimation.reset();
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetPin(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });


        bindKeypad(view);

        // The root view takes focus so its key listener receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Back is consumed, so the dialog cannot be dismissed this way; other keys pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
    }

    public final void bindKeypad(View view) {
        view.findViewById(R.id.keypad_one).setOnClickListener(this);
        view.findViewById(R.id.keypad_two).setOnClickListener(this);
        view.findViewById(R.id.keypad_three).setOnClickListener(this);
        view.findViewById(R.id.keypad_four).setOnClickListener(this);
        view.findViewById(R.id.keypad_five).setOnClickListener(this);
        view.findViewById(R.id.keypad_six).setOnClickListener(this);
        view.findViewById(R.id.keypad_seven).setOnClickListener(this);
        view.findViewById(R.id.keypad_eight).setOnClickListener(this);
        view.findViewById(R.id.keypad_nine).setOnClickListener(this);
        view.findViewById(R.id.keypad_zero).setOnClickListener(this);
        view.findViewById(R.id.keypad_clean).setOnClickListener(this);
    }

    /**
     * Empties the entry, resets the given animation, sets the bar to zero and restores green
     * circles after a failed attempt.
     */
    public final void resetPin(Animation animation) {
        pinBuilder.delete(0, pinBuilder.length());
        animation.reset();
        digitsBar.setRating(0);
        digitsBar.setFilledDrawableRes(R.drawable.filled_green_circle);
    }


    @Override
    public void onClick(View view) {

        // Once four digits are entered every key, including clear, is ignored until resetPin runs;
        // during a wrong-PIN shake this blocks input until the animation ends.
        if (pinBuilder.length() == 4) return;

        switch (view.getId()) {
            case R.id.keypad_one:
                appendDigit(Integer.toString(1));
                break;
            case R.id.keypad_two:
                appendDigit(Integer.toString(2));
                break;
            case R.id.keypad_three:
                appendDigit(Integer.toString(3));
                break;
            case R.id.keypad_four:
                appendDigit(Integer.toString(4));
                break;
            case R.id.keypad_five:
                appendDigit(Integer.toString(5));
                break;
            case R.id.keypad_six:
                appendDigit(Integer.toString(6));
                break;
            case R.id.keypad_seven:
                appendDigit(Integer.toString(7));
                break;
            case R.id.keypad_eight:
                appendDigit(Integer.toString(8));
                break;
            case R.id.keypad_nine:
                appendDigit(Integer.toString(9));
                break;
            case R.id.keypad_zero:
                appendDigit(Integer.toString(0));
                break;
            // Clears the digits and the count without resetting the circle colour or the
            // animation.
            case R.id.keypad_clean:
                pinBuilder.delete(0, pinBuilder.length());
                digitsBar.setRating(0);
                break;
            default:
                break;
        }
    }

    public final void appendDigit(String digit) {

        pinBuilder.append(digit);

        // The rating rises by one per digit, so it shows how many digits were entered.
        digitsBar.setRating(digitsBar.getRating() + 1);

        // Example: after 1, 2, 3, 4 the PIN 1234 is checked against each member's pin code; with
        // no match pinError stays true.
        if (pinBuilder.length() >= 4) {
            String pin = pinBuilder.toString();
            boolean pinError = true;

            // The loop does not stop at a match, so if two members share the PIN each runs this
            // block and the last one iterated becomes currentCashier.
            for (StaffMember member : ProMainActivity.staffMembers.values()) {
                if (pin.equals(member.getPinCode())) {

                    ProMainActivity.currentCashier = new StaffMember(member);
                    if (OrdersFragment.cashierListener != null)
                        OrdersFragment.cashierListener.onCashierConnected();

                    pinError = false;

                    try {
                        // The refresh runs one second later and only if the dialog is still
                        // visible; any exception from it is ignored.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if (isVisible())
                                        ((ProMainActivity) Objects.requireNonNull(getActivity())).refreshCashierAccess();

                                } catch (Exception ignored) {

                                }

                            }
                        }, 1000);

                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // On failure the entry stays at four digits until the shake ends and its listener
            // calls resetPin.
            if (pinError) {
                digitsBar.setFilledDrawableRes(R.drawable.filled_red_circle);
                digitsBar.startAnimation(shakeAnimation);
            }

        }
    }


}
