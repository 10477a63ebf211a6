// Stand-in for the AdMob ad request of Google Play services ads, which no registry serves here.
// An ad service is not rebuilt: the request asks for nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
