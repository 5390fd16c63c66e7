/*
 * Exercises the remove-ads purchase from several sides: the buy preference with no billing
 * service, a store that answers price queries but refuses the buy, Security.verifyPurchase against
 * freshly generated RSA keys, a forged purchase result, and install-time grandfathering. Most
 * tests open activities through the host inherited from GuideTestBase, so started services and
 * activities are served. The unpaid-store test builds its activity directly and idles the main
 * looper itself. Outcomes are read from the default shared preferences, MainActivity.AdsRemoved,
 * and the latest toast or dialog.
 */
package com.obroren.wearpocketguide.rome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.android.vending.billing.UnpaidBillingService;
import com.obroren.wearpocketguide.rome.utils.Security;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Calendar;

/**
 * The remove-ads purchase: billing, the signature check and the grandfathering of old installs.
 */
public class BillingTest extends GuideTestBase {

    /**
     * This is the action Host declares unbindable; one test takes it off that list so its own
     * service can answer.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * This JSON is the signed data; its single x lets a test change the data by one character.
     */
    private static final String PURCHASE = "{\"productId\":\"premium_guide_sku\",\"developerPayload\":\"x\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * The listener is called directly, so no view or screen is needed; this throws if the
     * preference has no listener.
     */
    private static void click(Preference pref) {
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
    }

    private static KeyPair keyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Each call yields a new pair, so a signature made with one pair does not verify under
        // another pair's public key.
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String sign(KeyPair pair, String data) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(pair.getPrivate());
        // getBytes() uses the default charset while verifyPurchase hashes UTF-8; they agree here
        // because the purchase JSON is ASCII.
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
    }

    private void setInstallTime(long millis) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = millis;
    }

    @Test
    public void buyWithoutABillingServiceSaysSo() {
        MainActivity phone = host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // run(100) idles the main looper and serves started services before the tap, so the
        // activity's start-up has finished.
        host.run(100);
        click(phone.findPreference("prefTriggerBuy"));
        assertEquals(app.getString(R.string.in_app_setup_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidStoreGivesThePriceAndOfferButRefusesTheBuy() {
        // The Host blocks the store's bind; here the store's stand-in answers it.
        shadowOf(ShadowInstrumentation.getInstrumentation()).getUnbindableActions().remove(BIND);
        // A bind of this action with the store's package is answered by UnpaidBillingService under
        // that component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new UnpaidBillingService());
        // The offer shows on the second price query (and every fifth after it).
        prefs.edit().putInt("showBuyOffer", 1).commit();

        MainActivity phone = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity was not opened through host, so the test idles the looper itself to let the
        // bind and price query complete.
        shadowOf(Looper.getMainLooper()).idle();
        // The counter starts at 1 and the start-up query raises it to 2, the count at which the
        // offer dialog shows.
        assertEquals(2, prefs.getInt("showBuyOffer", 0));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.buy_text), shadowOf(offer).getMessage().toString());

        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal leaves three traces: no buy intent started for a result, no toast, and no
        // ads-removed flag.
        assertNull(shadowOf(phone).getNextStartedActivityForResult());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("adsRemovedPref", false));
    }

    @Test
    public void securityAcceptsOnlyDataSignedWithTheKey() throws GeneralSecurityException {
        KeyPair pair = keyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String signature = sign(pair, PURCHASE);

        // Each later case changes one part of this accepted triple: the data, the signature, its
        // encoding, a null or empty argument, or the key.
        assertTrue(Security.verifyPurchase(key, PURCHASE, signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE.replace("x", "y"), signature));
        assertFalse(Security.verifyPurchase(key, PURCHASE, sign(pair, "other data")));
        // %%% is not base64, so decoding throws IllegalArgumentException, which is caught and
        // returned as false.
        assertFalse(Security.verifyPurchase(key, PURCHASE, "%%%"));
        assertFalse(Security.verifyPurchase(key, PURCHASE, null));
        assertFalse(Security.verifyPurchase("", PURCHASE, signature));
        assertFalse(Security.verifyPurchase("bm90IGEga2V5", PURCHASE, signature));
    }

    @Test
    public void purchaseNotSignedUnderTheLicenceKeyIsRejected() throws GeneralSecurityException {
        MainActivity phone = host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent data = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE)
                .putExtra("INAPP_DATA_SIGNATURE", sign(keyPair(), PURCHASE));
        // The result is signed by a new key, not the app's, so the app's check fails and nothing
        // is granted.
        phone.onActivityResult(1001, Activity.RESULT_OK, data);
        host.run(300);

        assertFalse(prefs.getBoolean("adsRemovedPref", false));
        assertFalse(MainActivity.AdsRemoved);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyInstallsBeforeTheReferenceDayAreGrandfathered() {
        // clear() resets every field, so the time is midnight of the set day in the default time
        // zone.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(2015, Calendar.MAY, 24);
        setInstallTime(day.getTimeInMillis());
        MainActivity phone = host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // An install on the reference day itself is not grandfathered: the buy category stays and
        // the flag stays false.
        assertNotNull(phone.findPreference("prefBuyCategory"));
        assertFalse(prefs.getBoolean("adsRemovedPref", false));

        day.set(2015, Calendar.JANUARY, 1);
        setInstallTime(day.getTimeInMillis());
        phone = host.open(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // An earlier install is grandfathered; run lets the second activity's start-up finish
        // before the flag is read.
        host.run(100);
        assertTrue(prefs.getBoolean("adsRemovedPref", false));
        assertNull(phone.findPreference("prefBuyCategory"));
    }
}
