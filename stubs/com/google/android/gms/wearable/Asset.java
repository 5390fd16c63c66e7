// Stand-in for Google Play services' Asset (com.google.android.gms.wearable):
// binary data attached to a data item, read back with DataApi.getFdForAsset.
package com.google.android.gms.wearable;

public class Asset {
    final byte[] data;

    private Asset(byte[] data) {
        this.data = data;
    }

    public static Asset createFromBytes(byte[] assetData) {
        return new Asset(assetData);
    }
}
