/*
 * Callback that does nothing: its constructor ignores its argument and onResponse discards every
 * payload.
 */
package app.payment;

import payment.callback.DialogCallback;

import java.util.Map;

public class StatusCallback extends DialogCallback<String, String> {
    public StatusCallback(DeviceConfig outerInstance) {
    }

    @Override
    public void onResponse(Map<String, String> payload) {
    }
}
