/*
 * Callback that tells a listener which Neighborhood is now current.
 */
package com.obroren.wearpocketguide.rome.interfaces;

import com.obroren.wearpocketguide.rome.data.Neighborhood;

public interface GuideAdapterListener {
    void onNeighborhoodChange(Neighborhood currentNeighborhood);
}
