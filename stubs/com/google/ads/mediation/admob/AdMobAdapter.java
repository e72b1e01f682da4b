// Stand-in for AdMob's mediation adapter (not served here): only its class is named.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
