// Stand-in for Play services SafetyNet (com.google.android.gms.safetynet.SafetyNet): hands out the attestation client.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
