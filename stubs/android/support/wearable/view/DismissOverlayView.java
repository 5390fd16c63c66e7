// Stand-in for the Android Wear UI library's DismissOverlayView: a full-screen overlay with an
// "Exit" button that finishes the activity, plus a one-time intro text.
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DismissOverlayView extends FrameLayout {
    private static final String PREFS = "android.support.wearable.DismissOverlay";
    private static final String KEY_INTRO_SHOWN = "introShown";

    private final TextView mIntro;
    private final TextView mExit;
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        setBackgroundColor(0xCC000000);
        setVisibility(GONE);

        mIntro = new TextView(context);
        mIntro.setTextColor(0xFFFFFFFF);
        mIntro.setTextSize(16);
        mIntro.setGravity(Gravity.CENTER);
        int pad = Math.round(16 * density);
        mIntro.setPadding(pad, pad, pad, pad);
        addView(mIntro, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mExit = new TextView(context);
        mExit.setText("Exit");
        mExit.setTextColor(0xFFFFFFFF);
        mExit.setTextSize(18);
        mExit.setGravity(Gravity.CENTER);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0xFFD32F2F);
        mExit.setBackground(circle);
        int size = Math.round(80 * density);
        addView(mExit, new LayoutParams(size, size, Gravity.CENTER));
        mExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });

        // A tap anywhere else hides the overlay.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setIntroText(CharSequence text) {
        mIntro.setText(text);
    }

    // Shows the intro text the first time only, for a few seconds.
    public void showIntroIfNecessary() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_INTRO_SHOWN, false)) {
            return;
        }
        prefs.edit().putBoolean(KEY_INTRO_SHOWN, true).apply();
        mIntro.setVisibility(VISIBLE);
        mExit.setVisibility(GONE);
        setVisibility(VISIBLE);
        removeCallbacks(mHide);
        postDelayed(mHide, 3000);
    }

    public void show() {
        removeCallbacks(mHide);
        mIntro.setVisibility(GONE);
        mExit.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    private void hide() {
        removeCallbacks(mHide);
        setVisibility(GONE);
    }
}
