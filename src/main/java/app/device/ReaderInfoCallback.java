/*
 * Receives the reader's information map after a setup attempt and reports it to AnalyticsTracker
 * as a succeeded or failed reader setup. The choice depends on the setup task's succeeded flag at
 * the moment the response arrives. The processor name, profile and profile timestamp are captured
 * at construction and passed through unchanged.
 */
package app.device;

import payment.callback.DialogCallback;

import java.util.Map;

public class ReaderInfoCallback extends DialogCallback<String, String> {

    public final ReaderTasks.ReaderSetupTask source;
    public final String processorName;
    public final String processorProfile;
    public final String profileLastModified;

    public ReaderInfoCallback(ReaderTasks.ReaderSetupTask source, String processorName, String processorProfile, String profileLastModified) {
        this.source = source;
        this.processorName = processorName;
        this.processorProfile = processorProfile;
        this.profileLastModified = profileLastModified;
    }

    @Override
    public void onResponse(Map<String, String> resultData) {
        // Both branches pass the same values, and only the event name differs. A key missing from
        // resultData yields null, which is forwarded as a null parameter rather than skipped.
        if (source.succeeded) {
            AnalyticsTracker.INSTANCE.logReaderSetupSucceeded(resultData.get("ReaderHardwareType"),
                    resultData.get("ReaderProductSerialNumber"),
                    resultData.get("ReaderVersionEmvKernel"),
                    resultData.get("ReaderVersionKey"),
                    resultData.get("ReaderVersionPed"),
                    resultData.get("FirmwareVersionBoot"),
                    resultData.get("FirmwareVersionControl"),
                    resultData.get("FirmwareVersionUser"),
                    processorName, processorProfile, profileLastModified);
        } else {
            AnalyticsTracker.INSTANCE.logReaderSetupFailed(resultData.get("ReaderHardwareType"),
                    resultData.get("ReaderProductSerialNumber"),
                    resultData.get("ReaderVersionEmvKernel"),
                    resultData.get("ReaderVersionKey"),
                    resultData.get("ReaderVersionPed"),
                    resultData.get("FirmwareVersionBoot"),
                    resultData.get("FirmwareVersionControl"),
                    resultData.get("FirmwareVersionUser"),
                    processorName, processorProfile, profileLastModified);
        }
    }
}
