// Stand-in for the Mobile Ads request: it collects the test device ids and sends nothing.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    final List<String> testDevices;

    AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    public static class Builder {

        private final List<String> testDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(testDevices);
        }
    }
}
