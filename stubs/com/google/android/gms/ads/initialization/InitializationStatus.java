// Stand-in for AdMob's initialisation status (not served here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
