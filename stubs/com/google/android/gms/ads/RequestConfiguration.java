// Stand-in for the ad SDK's com.google.android.gms.ads.RequestConfiguration (play-services-ads is not
// served). It holds no settings.
package com.google.android.gms.ads;

public class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static class Builder {
        public Builder() {
        }

        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
