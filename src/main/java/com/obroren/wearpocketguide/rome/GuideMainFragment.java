package com.obroren.wearpocketguide.rome;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.utils.Helpers;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GuideMainFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class GuideMainFragment extends Fragment {

    /**
     * Argument keys for the Bundle built in newInstance. Arguments are kept across fragment
     * recreation, so the values are read back in onCreate.
     */
    private static final String TITLE_PARAM = "paramTitle";
    private static final String COUNTRY_PARAM = "paramCountry";
    private static final String COUNT_PARAM = "paramCount";


    private String mTitle = null;
    private String mCountry = null;
    /**
     * Stays -1 if the fragment was created without arguments.
     */
    private int mCount = -1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param paramTitle title text.
     * @param paramCountry country whose flag is shown.
     * @param paramCount number shown in the counter.
     * @return A new instance of fragment GuideMainFragment.
     */
    public static GuideMainFragment newInstance(String paramTitle, String paramCountry, int paramCount) {
        GuideMainFragment fragment = new GuideMainFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_PARAM, paramTitle);
        args.putString(COUNTRY_PARAM, paramCountry);
        args.putInt(COUNT_PARAM, paramCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTitle = getArguments().getString(TITLE_PARAM);
            mCountry = getArguments().getString(COUNTRY_PARAM);
            mCount = getArguments().getInt(COUNT_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutID;

        // Round and rectangular watches get separate layouts. Both must contain wearLabel,
        // country_flag and counter_text.
        if(Helpers.getWatchShape() == Helpers.WatchShape.ROUND) {
            layoutID = R.layout.round_fragment_main;
        } else {
            layoutID = R.layout.rect_fragment_main;
        }

        // Inflate the layout for this fragment
        View mainView = inflater.inflate(layoutID, container, false);
        TextView labelText = (TextView)mainView.findViewById(R.id.wearLabel);
        labelText.setText(mTitle);

        ImageView countryFlag = (ImageView) mainView.findViewById(R.id.country_flag);
        // The flag bitmap comes from Helpers.getCountryFlag, looked up by the country name passed
        // to newInstance.
        countryFlag.setImageBitmap(Helpers.getCountryFlag(mCountry));

        TextView counterText = (TextView)mainView.findViewById(R.id.counter_text);
        counterText.setText(String.valueOf(mCount));

        return mainView;
    }

}
