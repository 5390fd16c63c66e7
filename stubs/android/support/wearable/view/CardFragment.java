// Stand-in for the Android Wear UI library's CardFragment: a page showing a light card (title,
// text, optional icon) that subclasses may fill with their own content view.
package android.support.wearable.view;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class CardFragment extends Fragment {
    public static final int EXPAND_UP = -1;
    public static final int EXPAND_DOWN = 1;

    private static final String KEY_TITLE = "CardFragment_title";
    private static final String KEY_TEXT = "CardFragment_text";
    private static final String KEY_ICON = "CardFragment_icon";

    private int mCardGravity = Gravity.BOTTOM;
    private boolean mExpansionEnabled = true;
    private int mExpansionDirection = EXPAND_DOWN;
    private float mExpansionFactor = 1f;
    // The card: its only child is the container holding the content view.
    private ScrollView mTopView;

    public static CardFragment create(CharSequence title, CharSequence text) {
        return create(title, text, 0);
    }

    public static CardFragment create(CharSequence title, CharSequence text, int iconRes) {
        CardFragment fragment = new CardFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putCharSequence(KEY_TITLE, title);
        }
        if (text != null) {
            args.putCharSequence(KEY_TEXT, text);
        }
        if (iconRes != 0) {
            args.putInt(KEY_ICON, iconRes);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        int pad = dp(ctx, 12);
        FrameLayout page = new FrameLayout(ctx);
        mTopView = new ScrollView(ctx);
        mTopView.setBackgroundColor(Color.WHITE);
        mTopView.setPadding(pad, pad, pad, pad);
        FrameLayout content = new FrameLayout(ctx);
        mTopView.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View view = onCreateContentView(inflater, content, savedInstanceState);
        if (view != null) {
            content.addView(view);
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mCardGravity);
        int margin = dp(ctx, 8);
        lp.setMargins(margin, margin, margin, margin);
        page.addView(mTopView, lp);
        return page;
    }

    @Override
    public void onDestroyView() {
        mTopView = null;
        super.onDestroyView();
    }

    // The default card: bold title (icon at its end) over the text.
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        TextView title = new TextView(ctx);
        title.setTextColor(0xDE000000);
        title.setTextSize(16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setText(args.getCharSequence(KEY_TITLE));
        if (args.containsKey(KEY_ICON)) {
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, args.getInt(KEY_ICON), 0);
        }
        layout.addView(title);
        TextView text = new TextView(ctx);
        text.setTextColor(0xFF434343);
        text.setTextSize(14);
        text.setText(args.getCharSequence(KEY_TEXT));
        layout.addView(text);
        return layout;
    }

    public void setCardGravity(int gravity) {
        mCardGravity = gravity;
        if (mTopView != null) {
            ((FrameLayout.LayoutParams) mTopView.getLayoutParams()).gravity = gravity;
            mTopView.requestLayout();
        }
    }

    /**
     * This stub only stores the flag. Nothing reads it or the expansion direction and factor, so
     * the card never grows. In the wearable library's CardFragment these settings govern how the
     * card expands.
     */
    public void setExpansionEnabled(boolean enabled) {
        mExpansionEnabled = enabled;
    }

    public void setExpansionDirection(int direction) {
        mExpansionDirection = direction;
    }

    public void setExpansionFactor(float factor) {
        mExpansionFactor = factor;
    }

    public void scrollToTop() {
        if (mTopView != null) {
            mTopView.scrollTo(0, 0);
        }
    }

    private static int dp(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }
}
