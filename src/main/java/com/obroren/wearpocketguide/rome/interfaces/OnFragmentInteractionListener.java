package com.obroren.wearpocketguide.rome.interfaces;

import android.net.Uri;

/**
 * Lets an interaction be passed on to the implementing listener.
 */
public interface OnFragmentInteractionListener {
    /**
     * Called with a Uri describing the interaction; each implementer decides what it means.
     */
    void onFragmentInteraction(Uri uri);
}
