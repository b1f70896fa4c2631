/*
 * Callback through which a processor-details request reports its response code and the merchant's
 * processor details.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.ProcessorInfo;

/**
 * The merchant's processor details.
 */
public interface GetProcessorInfoCallback {
    void done(Integer responseCode, ProcessorInfo processorInfo);
}
