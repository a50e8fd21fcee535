// Stand-in for Google Mobile Ads (not served on the registry): a request that nothing answers.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
