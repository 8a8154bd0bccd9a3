/*
 * Stand-in for the maker's ad library, which is not to be had: it shows no ad, and logs one line
 * per call naming the request and every value it was given.
 */
package com.colorworkapps.advertising;

import android.app.Activity;
import android.util.Log;

public class AdvertisingActivity extends Activity {
    public static final String TAG = "AdvertisingActivity";

    public void displayBannerAd(String packageName, boolean proUser, String mode, int placeholderId,
            String gender, int age, float latitude, float longitude, boolean flag) {
        Log.i(TAG, "displayBannerAd packageName=" + packageName + " proUser=" + proUser
                + " mode=" + mode + " placeholderId=" + placeholderId + " gender=" + gender
                + " age=" + age + " latitude=" + latitude + " longitude=" + longitude
                + " flag=" + flag);
    }

    public void requestInterstitialAd(String packageName, String gender, int age, boolean flag) {
        Log.i(TAG, "requestInterstitialAd packageName=" + packageName + " gender=" + gender
                + " age=" + age + " flag=" + flag);
    }

    public void displayInterstitialAd() {
        Log.i(TAG, "displayInterstitialAd");
    }
}
