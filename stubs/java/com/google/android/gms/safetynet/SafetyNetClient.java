// Stand-in for Play services SafetyNet (com.google.android.gms.safetynet.SafetyNetClient): this host has no Play services,
// so an attestation fails as it does on a device without them (status 17, API not connected).
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class SafetyNetClient {
    /** CommonStatusCodes.API_NOT_CONNECTED. */
    private static final int API_NOT_CONNECTED = 17;

    public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
        return new Task<>(null, new ApiException(API_NOT_CONNECTED,
                "API: SafetyNet.API is not available on this device."));
    }
}
