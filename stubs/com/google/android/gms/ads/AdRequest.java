/*
 * Stand-in for the AdMob SDK (com.google.android.gms.ads), which no registry serves here. Only the
 * members the app calls; no ad is ever served.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ad request: the test devices it names.
 */
public final class AdRequest {

    /** The id that marks the emulator as a test device. */
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    /** The error code of a request that no ad fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /**
     * Never read here, unlike the SDK, which serves test ads to these devices.
     */
    private final List<String> testDevices;

    private AdRequest(final List<String> testDevices) {
        this.testDevices = Collections.unmodifiableList(testDevices);
    }// AdRequest()

    /**
     * Builds an {@link AdRequest}.
     */
    public static final class Builder {

        private final List<String> testDevices = new ArrayList<>();

        /**
         * Adds a test device.
         *
         * @param deviceId the device id.
         * @return this builder.
         */
        public Builder addTestDevice(final String deviceId) {
            testDevices.add(deviceId);
            return this;
        }// addTestDevice()

        /**
         * @return the request.
         */
        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }// build()

    }// Builder

}
