/*
 * Runs each start request on the IntentService worker thread, uploads stored offline records
 * through RecoveryManager, logs the count left and broadcasts that count.
 */
package com.allavik.roampayx.library.ui.login;

import android.app.IntentService;
import android.content.Intent;

import app.money.imaging.Logger;
import app.recovery.RecoveryManager;

/**
 * Uploads the 4.x offline transactions of the session LoginFragment opened, then tells it how many
 * are left through a sticky broadcast.
 */
public final class Upload4xOfflineTransactionsIntentService extends IntentService {
    public static final String TAG = Upload4xOfflineTransactionsIntentService.class.getSimpleName();

    public Upload4xOfflineTransactionsIntentService() {
        // The tag also names the service's worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or any other action returns at once, so nothing is uploaded or broadcast.
        if (intent == null || !"com.allavik.roampayx.library.ui.login.action.START".equals(intent.getAction())) {
            return;
        }
        final int remaining = RecoveryManager.getInstance(this).uploadRecords();
        Logger.debugWithTag(TAG, "remaining: " + remaining, Logger.LogLevel.DEBUG);

        final Intent done = new Intent("com.valnetia.intent.BROADCAST_ACTION_UPLOAD_4X_OFFLINE_TRANSACTIONS_COMPLETED");
        done.putExtra("INTENTEXTRA_OFFLINE_TRANSACTIONS_REMAINING", remaining);
        // Being sticky, a receiver registered after the upload ends still gets this last remaining
        // count when it registers.
        sendStickyBroadcast(done);
    }
}
