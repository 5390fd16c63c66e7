package com.obroren.wearpocketguide.rome;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.wearable.view.CardFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomCardFragment extends CardFragment {

	private int customLayoutResId = -1;
	private View mTopView = null;
	private String mBackgroundPath = null;
	private Drawable iconDrawable = null;

	/**
	 * Receive a delegate call to let us make a view. Uses the custom layout
	 * if one has been set.
	 */

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The container's parent is kept so that setBackground can repaint the card after the view
		// exists.
		mTopView = (View) container.getParent();

		// A background path set before the view was created is applied here.
		if (mBackgroundPath != null) mTopView.setBackground(Drawable.createFromPath(mBackgroundPath));

		View view = inflater.inflate((customLayoutResId != -1) ? (customLayoutResId) : R.layout.watch_card_content, container, false);
		updateView(view);
		return view;
	}

	/**
	 * Allow caller to provide their own layout file.
	 */
	public void setCustomContentLayout(int resId) {
		customLayoutResId = resId;
	}

	public void setBackground(String path) {
		if (mTopView != null) {
			mTopView.setBackground(Drawable.createFromPath(path));
		}
		// The path is stored even when the view exists, so a later recreation of the content view
		// reuses it.
		mBackgroundPath = path;
	}

	/**
	 * Allows caller create our fragment with the given text title and text
	 * description.
	 */
	public static CustomCardFragment create(CharSequence title, CharSequence description) {
		// An icon id of 0 means no icon key is stored.
		return create(title, description, 0);
	}

	/**
	 * Allows caller create our fragment with the given text title, text
	 * description, and icon resource. If you need more flexibility, you can
	 * provide a custom layout with setCustomContentLayout.
	 */
	public static CustomCardFragment create(CharSequence title, CharSequence text, int iconResourceId) {
		CustomCardFragment fragment = new CustomCardFragment();
		Bundle args = new Bundle();
		if (null != title)
			args.putCharSequence("CardFragment_title", title);
		if (null != text)
			args.putCharSequence("CardFragment_text", text);
		if (0 != iconResourceId)
			args.putInt("CardFragment_icon", iconResourceId);

		fragment.setArguments(args);

		return fragment;
	}

	// Populate the card's views
	private void updateView(View view) {
		Bundle args = getArguments();
		if (null != args) {
			TextView titleView = (TextView) view.findViewById(R.id.title);
			if ((args.containsKey("CardFragment_title")) && (null != titleView)) {
				titleView.setText(args.getCharSequence("CardFragment_title"));
			}
			TextView textView = (TextView) view.findViewById(R.id.text);
			if (null != textView) {
				// Missing, null or empty text hides the text view rather than leaving a blank
				// line; new text shows it again.
				if ((args.containsKey("CardFragment_text")) && (args.getCharSequence("CardFragment_text") != null) && (0 < args.getCharSequence("CardFragment_text").length())) {
					textView.setText(args.getCharSequence("CardFragment_text"));
					textView.setVisibility(View.VISIBLE);
				} else {
					textView.setVisibility(View.GONE);
				}
			}
			// An icon resource from the arguments wins over iconDrawable. It is placed at the end
			// side, whereas the drawable goes on the right.
			if ((args.containsKey("CardFragment_icon")) && (null != titleView)) {
				titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, args.getInt("CardFragment_icon"), 0);
			}
			else if ((iconDrawable != null) && (null != titleView)) {
				titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
			}
		}
	}  // end updateView()
	
	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}
	
	public void updateFragment(View view, CharSequence title, CharSequence content, String backgroundPath) {
		if (view != null) {
			// New values go into the arguments bundle, so updateView and any later rebuild read
			// them. A null content hides the text view.
			this.getArguments().putCharSequence("CardFragment_title", title);
			this.getArguments().putCharSequence("CardFragment_text", content);
			updateView(view);
			// A null path clears the background instead of keeping the old one.
			if (backgroundPath != null)
				view.setBackground(Drawable.createFromPath(backgroundPath));
			else
				view.setBackground(null);
		}
	}
}
