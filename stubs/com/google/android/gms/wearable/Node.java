// Stand-in for Google Play services' Node (com.google.android.gms.wearable): a device in the network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();
}
