// Stand-in for the ad SDK's com.google.android.gms.ads.initialization.InitializationStatus
// (play-services-ads is not served). It carries no adapter states.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
