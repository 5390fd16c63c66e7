// Stand-in for the Play Store's billing service: answers as for a user who has not paid
// (no purchases, the one known item offered, buying refused as billing unavailable).
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    static final String PREMIUM_SKU = "premium_guide_sku";
    /**
     * A fixed entry: the Play Store's details also carry fields such as price_amount_micros and
     * price_currency_code, which code reading this JSON will not find here.
     */
    static final String PREMIUM_DETAILS = "{\"productId\":\"premium_guide_sku\",\"type\":\"inapp\","
            + "\"price\":\"\u20ac1.99\",\"title\":\"Remove ads\","
            + "\"description\":\"Removes the ads and unlocks the full map.\"}";
    static final int BILLING_UNAVAILABLE = 3;

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        ArrayList<String> asked = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (asked != null && asked.contains(PREMIUM_SKU))
            details.add(PREMIUM_DETAILS);
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        return result;
    }
}
