/*
 * Builds a fragment that shows a round icon button with a text label beneath it. Both come from
 * resource ids that create stores in the fragment arguments, and onCreateView reads them back. The
 * listener lives only in a field, not in the arguments. A fragment instance made any other way has
 * a null listener, and its taps do nothing.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Fragment;
import android.os.Bundle;
import android.support.wearable.view.CircledImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A round action button with its label under it. A tap calls the listener given to create.
 */
public class ActionFragment extends Fragment {

    private static final String ICON_PARAM = "paramIcon";
    private static final String LABEL_PARAM = "paramLabel";

    private Listener mListener = null;

    public interface Listener {
        void onActionPerformed();
    }

    /**
     * The two ids must be a drawable and a string resource, because onCreateView passes them to
     * setImageResource and setText.
     */
    public static ActionFragment create(int iconResId, int labelResId, Listener listener) {
        ActionFragment fragment = new ActionFragment();
        Bundle args = new Bundle();
        args.putInt(ICON_PARAM, iconResId);
        args.putInt(LABEL_PARAM, labelResId);
        fragment.setArguments(args);
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.action_fragment, container, false);

        CircledImageView button = (CircledImageView) view.findViewById(R.id.action_button);
        button.setImageResource(getArguments().getInt(ICON_PARAM));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check is what keeps a tap harmless on an instance whose mListener was never
                // set by create.
                if (mListener != null) {
                    mListener.onActionPerformed();
                }
            }
        });

        TextView label = (TextView) view.findViewById(R.id.action_label);
        label.setText(getArguments().getInt(LABEL_PARAM));

        return view;
    }
}
