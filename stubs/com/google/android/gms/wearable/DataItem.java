// Stand-in for Google Play services' DataItem (com.google.android.gms.wearable):
// an item stored at wear://<nodeId><path>; getData() is null in the stand-in (use DataMapItem).
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.data.Freezable;

public interface DataItem extends Freezable<DataItem> {
    Uri getUri();

    byte[] getData();
}
