/*
 * Callback through which a transaction reports progress codes with an extra message and asks the
 * app to choose among the card's applications. The app answers that choice through the
 * ApplicationSelectionCallback it is handed. The callback also receives the final response code
 * and response.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import java.util.List;

/**
 * Progress and result of a transaction.
 */
public interface TransactionCallback {
    void updateProgress(Integer progressCode, String extraMessage);

    void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback callback);

    void done(Integer responseCode, TransactionResponse response);
}
