/*
 * Relays LED pairing events from the reader API to a DialogCallback as maps, with a distinct DF39
 * value for each event. The four outcome methods each send one map and then drop the callback, but
 * confirmLedSequence keeps it and saves the confirmation callback. The caller must therefore set
 * callback before any event arrives, and set it again for each new pairing.
 */
package app.payment2;

import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import payment.callback.DialogCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LedPairingResponder implements LedPairingCallback {

    public DialogCallback<String,String> callback;
    public LedPairingConfirmationCallback confirmationCallback ;

    @Override
    public void canceled()
    {
        final Map<String,String> p = new HashMap<>();
        p.put("DF39", "5054");
        callback.onResponse(p);
        callback = null;
    }

    @Override
    public void confirmLedSequence(final List<LedSequence> seq, final LedPairingConfirmationCallback c)
    {
        // Only stored in the public field; nothing in this class calls it.
        confirmationCallback = c;
        final Map<String,String> p = PosMapper.ledPatterns(seq);
        p.put("DF39", "5050");
        callback.onResponse(p);
    }

    @Override
    public void fail()
    {
        final Map<String,String> p = new HashMap<>();
        p.put("DF39", "5052");
        callback.onResponse(p);
        callback = null;
    }

    @Override
    public void notSupported()
    {
        final Map<String,String> p = new HashMap<>();
        p.put("DF39", "5053");
        callback.onResponse(p);
        callback = null;
    }

    @Override
    public void success()
    {
        final Map<String,String> p = new HashMap<>();
        p.put("DF39", "5051");
        callback.onResponse(p);
        callback = null;
    }
}
