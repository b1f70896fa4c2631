package com.alnolix.mpos.sdk.callbacks;

import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;

/**
 * Answers the reader's question which card application to use; null cancels.
 */
public interface ApplicationSelectionCallback {
    void done(ApplicationIdentifier applicationIdentifier);
}
