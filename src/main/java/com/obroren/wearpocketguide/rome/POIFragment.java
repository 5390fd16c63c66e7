/*
 * Shows one point of interest as a card on a watch screen: the location's name, its rating, its
 * distance and a background picture. newInstance stores the POI id in the arguments, onCreate
 * reads it back, and onCreateView looks the location up and hands it to updateFragment.
 * updateFragment can also be called later with another location, and then it moves mPOI_ID and the
 * arguments to that location's id. The host activity has to implement
 * OnFragmentInteractionListener; onAttach enforces this.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obroren.wearpocketguide.rome.data.LocationDescriptor;
import com.obroren.wearpocketguide.rome.interfaces.OnFragmentInteractionListener;
import com.obroren.wearpocketguide.rome.utils.Helpers;

import java.io.File;

public class POIFragment extends Fragment {
    /**
     * Arguments key for the POI id. newInstance and updateFragment write it, and onCreate reads
     * it.
     */
    private static final String POI_ID_PARAM = "param1";

    private String mPOI_ID;
    private OnFragmentInteractionListener mListener;

    /**
     * Word cap that getShortText applies to long names.
     */
    private static final int MAX_STRING_WORDS = 6;

    /**
     * The id goes into the arguments bundle rather than a field, because the platform restores a
     * fragment's arguments when it re-creates the fragment.
     */
    public static POIFragment newInstance(String poi_id) {
        POIFragment fragment = new POIFragment();
        Bundle args = new Bundle();
        args.putString(POI_ID_PARAM, poi_id);
        fragment.setArguments(args);
        return fragment;
    }

    public POIFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPOI_ID = getArguments().getString(POI_ID_PARAM);
        }
    }

    /**
     * The round or rectangular layout is chosen from the watch shape, and the location is looked
     * up by the id read in onCreate.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View v = inflater.inflate(Helpers.getWatchShape() == Helpers.WatchShape.ROUND ? R.layout.round_fragment_new_poi : R.layout.rect_fragment_new_poi,
                container, false);
        LocationDescriptor loc = Helpers.getContent(getActivity()).getPOIbyID(mPOI_ID);
        updateFragment(v, loc);
        return v;
    }

    /**
     * Joins the first min(words, parts.length) words with single spaces and always appends an
     * ellipsis, so ["a","b","c"] with 6 gives "a b c…".
     */
    private String getShortText(String[] parts, int words){
        StringBuilder sb = new StringBuilder();
        int len = Math.min(words, parts.length);
        for (int i=0; i< len;i++){
            sb.append(parts[i]);
            if (i < len -1 ){
                sb.append(" ");
            }
        }
        sb.append('\u2026');
        return sb.toString();
    }

    /**
     * A null location or view leaves the card as it is.
     */
    public void updateFragment(View v, LocationDescriptor loc){
        if (loc == null || v == null)
            return;
        try {
            // The arguments are made to point at the new location, so a re-created fragment shows
            // it and not the one it was first built for.
            Bundle lArgs = getArguments();
            lArgs.putString(POI_ID_PARAM, loc.getID());
        }
        catch (Exception e){

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean isKmOrMi = true;
        try {
            // The preference is stored as a string: 0 means kilometres, any other number means
            // miles, and a value that can't be parsed falls back to kilometres.
            int units = Integer.parseInt(prefs.getString("prefDistanceUnits", "0"));
            if (units == 0) // km
            {
                isKmOrMi = true;
            } else // mi
            {
                isKmOrMi = false;
            }
        }catch (Exception e){
            isKmOrMi = true;
        }

        mPOI_ID=loc.getID();

        // Nombre
        String nombre = Helpers.getDisplayText(loc.getName());

        String[] aParts = nombre.split(" ");
        // Only names of more than four words are shortened. If there is a "(" after the first
        // character, the text from the character just before it onward is dropped, and the rest
        // is capped at MAX_STRING_WORDS.
        if (aParts.length > 4 ){
            int index = nombre.indexOf('(');
            // Example: "A B C D E (F)" has 6 parts; '(' is at 10, so the text becomes "A B C D E",
            // which is 5 words and is kept with no ellipsis.
            if (index > 0){
                // se corta antes del "("
                nombre = nombre.substring(0, index-1);
                // 6 palabras máximo
                aParts = nombre.split(" ");
                if ( aParts.length > MAX_STRING_WORDS){
                    nombre = getShortText(aParts, MAX_STRING_WORDS);
                }
            }
            else{
                nombre = getShortText(aParts, MAX_STRING_WORDS);// 6 palabras máximo
            }
        }
        TextView tv = ((TextView) v.findViewById(R.id.wearLabel));
        tv.setText(nombre);
        // After layout, the label is rewrapped so that words are joined by non-breaking spaces and
        // lines break only where the code chooses.
        tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                final int width = v.getMeasuredWidth();
                final int height = v.getMeasuredHeight();
                if (width > 0) {
                    if (v instanceof TextView) {
                        TextView tv = (TextView)v;
                        Paint paint = tv.getPaint();
                        float widthNbsp = paint.measureText("\u00A0");
                        String[] aWords = tv.getText().toString().split(" ");
                        float[] aWordsLengths = new float[aWords.length];
                        for(int i=0;i<aWords.length;i++){
                            aWordsLengths[i]=paint.measureText(aWords[i]);
                        }
                        // Once rewrapped, the text holds no plain spaces, so it splits into one
                        // word and the next layout pass stops here; without this check, setText
                        // would start the rewrap again on every pass.
                        if (aWords.length < 2)
                            return;
                        float length=aWordsLengths[aWordsLengths.length-1];
                        String res = aWords[aWords.length-1];
                        // Lines are filled from the last word backward, so the bottom line gets as
                        // many words as fit. Example: width 100, nbsp 5 and three words of 40: the
                        // second word fits (85), the first doesn't (130), so the result is "w0\nw1
                        // w2".
                        for(int i=aWords.length-2; i >= 0; i--) {
                            // Salto de línea si la palabra no cabe
                            if (length + widthNbsp + aWordsLengths[i] > width ){
                                length = widthNbsp + aWordsLengths[i];
                                res = aWords[i]+"\n"+res;
                            }
                            else {
                                res = aWords[i]+"\u00A0"+res;
                                length = length + aWordsLengths[i] + widthNbsp;
                            }
                        }
                        tv.setText(res);
                    }
                }
            }
        });


        // Rating
        ((RatingBar)v.findViewById(R.id.wearRatingBar)).setRating((float)loc.getRating());

        // Distance
        double dist = loc.getDistance();
        // In debug mode the distance is computed from the current location to the POI's point
        // instead of the stored value.
        if ( Helpers.isDebug(getActivity()) ){
            dist = Helpers.getCurrentLocation().distanceTo(loc.getHotPoint());
        }

        TextView distanceText = (TextView) v.findViewById(R.id.wearDistance);
        // A negative distance hides the distance row, except in debug mode.
        if ( dist < 0 && !Helpers.isDebug(getActivity()) )
        {
            v.findViewById(R.id.distance_container).setVisibility(View.GONE);
        }
        else {
            distanceText.setText(Helpers.formatDistance(dist, (isKmOrMi ? "0" : "1")));
            v.findViewById(R.id.distance_container).setVisibility(View.VISIBLE);
        }

        // Foto de fondo
        String imageFileName = Helpers.CONTENT_DIR_PATH_BASE + "images/" + loc.getImageFileName();
        // A picture is shown only if the full image exists; the view always decodes the mini
        // version, which is created first if it is absent.
        if(new File(imageFileName).exists()) {
            ImageView image = (ImageView) v.findViewById(R.id.wearBackground);
            String imageMiniFileName = Helpers.CONTENT_DIR_PATH_BASE + "mini_images/" + loc.getImageFileName();
            if (!new File(imageMiniFileName).exists())
            {
                Helpers.createMiniature(loc);
            }
            image.setImageBitmap(BitmapFactory.decodeFile(imageMiniFileName));
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Casting the host here makes a host without the listener fail as soon as it attaches, with a
     * message naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
