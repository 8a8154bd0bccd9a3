/*
 * Wraps the inherited ad calls with values read from the private preferences file named by
 * PREFS_NAME. It shows a banner ad in the adPlaceholder view and requests an interstitial ad, and
 * both calls pass the stored gender and age.
 */
package com.calvofen.torch;

import android.content.Context;
import android.content.SharedPreferences;

import com.colorworkapps.advertising.AdvertisingActivity;

public class LocalAdvertisingActivity extends AdvertisingActivity {
    
    public static final String PREFS_NAME = "MyPrefsFile";
    boolean proUser;
    
    public void determineIfProUser() {        
       
        // Every user is treated as a non-pro user.
        proUser = false;
               
    }
    
    public void displayLocalBannerAd() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Refreshes proUser just before it is passed to the banner call, so with the code shown it
        // is always false here.
        determineIfProUser();
       
        // Missing keys fall back to an empty gender and -1 for age and coordinates; the
        // coordinates must have been stored as floats, since getFloat throws on another stored
        // type.
        displayBannerAd(getPackageName(), 
                        proUser, 
                        getString(R.string.smaato_mode_test_or_prod),
                        R.id.adPlaceholder,   
                        settings.getString("gender", ""),
                        settings.getInt("age", -1),
                        settings.getFloat("usersLatitude", -1), 
                        settings.getFloat("usersLongitude", -1),
                        false);
    }
    
    public void requestLocalInterstitialAd() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        requestInterstitialAd(getPackageName(), 
                              settings.getString("gender", ""),
                              settings.getInt("age", -1),
                              false);
    }
}
