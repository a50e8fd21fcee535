// Stand-in for Google Mobile Ads (not served on the registry): no ad is ever fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "initialize " + applicationId + " (stand-in: no ads)");
    }
}
