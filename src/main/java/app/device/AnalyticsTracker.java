/*
 * Builds and sends analytics events about firmware updates, history screen use, network
 * connectivity, catalog size, printer and reader pairing, reader setup and purchases. All of them
 * go through one shared FirebaseAnalytics handle. init must run on the shared INSTANCE before any
 * event is sent, because every sending path dereferences the analytics field that init sets.
 * Callers gather history-screen flags and transaction context in public fields, which the history
 * and purchase events read, and the history event then clears its own flags. Counts, item totals
 * and elapsed times are sent as string buckets rather than raw numbers, and only the network and
 * purchase events check the enabled switch.
 */
package app.device;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.money.imaging.Logger;

import app.roam.types.EntryMode;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.TenderType2;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.concurrent.TimeUnit;

public final class AnalyticsTracker {

    /**
     * Event names. Several methods share one name and differ only in their parameters: both
     * network methods send NETWORK_CONNECTIVITY_SCREEN and are told apart by whether the Gained or
     * the Lost key is present.
     */
    private static final String CATALOG_SCREEN = "Catalog";
    private static final String REPORTING_SCREEN = "Reporting_Screen_Interactions";
    private static final String HISTORY_SCREEN = "History_Screen_Interactions";
    private static final String NETWORK_CONNECTIVITY_SCREEN = "Network_Connectivity_Interactions";

    /**
     * A shared result key and its two values, used by the printer, pairing, auto-connect and
     * purchase events.
     */
    private static final String RESULT = "RESULT";
    private static final String FAIL = "Failure";
    private static final String SUCCESS = "Success";
    private static final String FIRMWARE_UPDATE_ATTEMPTED = "Firmware_Update_Attempted";
    private static final String FIRMWARE_UPDATE_SKIPPED = "Firmware_Update_Skipped";
    private static final String LOST = "Lost";
    private static final String ITEM_COUNT = "Item_Count";
    private static final String MANUAL = "Manual";
    private static final String FILTER_BY_POSTED = "Filter_By_Posted";
    private static final String FILTER_BY_REFUNDED = "Filter_By_Refunded";
    private static final String FILTER_BY_VOIDED = "Filter_By_Voided";
    private static final String FILTER_BY_STORED = "Filter_By_Stored";
    private static final String RECEIPT_EMAILED = "Receipt_Emailed_To_Customer";
    private static final String RECEIPT_PRINTED_FOR_CUSTOMER = "Receipt_Printed_For_Customer";
    private static final String RECEIPT_PRINTED_FOR_MERCHANT = "Receipt_Printed_For_Merchant";
    private static final String SEARCH_REQUEST_COUNT = "Search_Request_Count";
    private static final String SECTION_TOGGLED_FOR_DETAILS = "Section_Toggled_For_Details";
    private static final String SECTION_TOGGLED_FOR_ORDER_SUMMARY = "Section_Toggled_For_Order_Summary";
    private static final String SECTION_TOGGLED_FOR_RECEIPT = "Section_Toggled_For_Receipt";

    private static final String GAINED = "Gained";

    private static final String COMMUNICATION_TYPE = "Device_Communication_Type";
    private static final String ENTRY_MODE = "Entry_Mode";
    private static final String DEVICE_TYPE = "Device_Type";
    private static final String TENDER_TYPE = "Tender_Type";
    private static final String INVOLVES_PARTIAL_AUTH_TXNS = "Involves_Partial_Auth_Txns";
    private static final String INVOLVES_POST_AUTH_TXNS = "Involves_Post_Auth";
    private static final String AUTO_CONNECT = "Auto_Connect";

    private static final String HARDWARE_VERSION = "Hardware_Type";
    private static final String PRODUCT_SERIAL_NUMBER = "Product_Serial_Number";
    private static final String EMV_KERNEL_VERSION = "EMV_Kernel_Version";
    private static final String KEY_VERSION = "Key_Version";
    private static final String PED_VERSION = "PED_Version";
    private static final String BOOT_VERSION = "BOOT_Version";
    private static final String CTRL_VERSION = "CTRL_Version";
    private static final String USER_VERSION = "USER_Version";
    private static final String TOTAL_TRANSACTION_TIME = "Total_Transaction_Time";
    private static final String OFFLINE = "Offline";
    private static final String ACCESSED_WHILE = "Accessed_While";

    private static final String APP_LINK_TRANSACTION = "App_Link_Transaction";

    private static final String PROCESSOR_NAME = "Processor_Name";
    private static final String PROCESSOR_PROFILE = "Processor_Profile";

    private static final String PROCESSOR_PROFILE_LAST_MODIFIED = "Processor_Profile_Last_Modified";

    /**
     * Placeholders sent when the processor profile is null or empty, or when a profile is present
     * but the processor name is null or empty.
     */
    private static final String NO_PROC_PROF = "NoProcProf";
    private static final String NO_PROC = "NoProc";

    /**
     * Set only by init. Each method that sends an event dereferences it, so sending before init
     * fails with a NullPointerException.
     */
    public FirebaseAnalytics analytics;

    /**
     * Interaction state for the history screen. Callers set these while the screen is in use, and
     * logHistoryInteractions reports them together in one event and then clears them.
     */
    public boolean sectionOrderSummaryToggled;
    public boolean sectionReceiptToggled;
    public boolean filterByPosted;
    public boolean filterByRefunded;
    public boolean filterByVoided;
    public boolean filterByStored;
    public boolean sectionDetailsToggled;
    public boolean receiptEmailedToCustomer;
    public boolean receiptPrintedForCustomer;
    public boolean receiptPrintedForMerchant;
    public int searchRequestCount;
    /**
     * Checked only by logNetworkGained, logNetworkLost and logEcommercePurchase; every other event
     * is sent whatever its value.
     */
    public boolean enabled;

    /**
     * Eager singleton, used by the static logEvent and by other classes; its analytics handle is
     * still null until init is called on it.
     */
    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    /** Sends a named event with optional parameters, like the specific log methods. */
    public static void logEvent(String eventName, Bundle params) {
        // The enabled flag is not consulted here.
        INSTANCE.analytics.logEvent(eventName, params);
    }

    /**
     * When non-null, purchase events add a bucket for the time elapsed since this moment; when
     * null, that parameter is left out. This class only reads the field, so callers set and clear
     * it.
     */
    public Long transactionStartMillis;
    public Boolean isOffline;
    /**
     * Chooses the event name in logPairing; a null value gives the Unknown suffix.
     */
    public ReaderModel pairedDeviceType;
    public Boolean isManual;
    public Boolean isApproved;

    public void setEnabled(boolean isEnabled) {
        Logger.log("o", "Setting enabled from: " + this.enabled + " to " + isEnabled, Logger.LogLevel.DEBUG);
        this.enabled = isEnabled;
    }

    public void logFirmwareUpdateAttempted(boolean deviceRequiresUpdate, boolean hasManuallyTriggeredUpgrade){
        // Status carries Required or Optional from deviceRequiresUpdate, and Manual carries True
        // or False. For example, (true, false) sends Status=Required and Manual=False.
        Bundle eventData = createStatusBundle(deviceRequiresUpdate);
        eventData.putString(MANUAL, toBooleanString(hasManuallyTriggeredUpgrade));
        analytics.logEvent(FIRMWARE_UPDATE_ATTEMPTED, eventData);
    }

    public void logFirmwareUpdateSkipped(boolean deviceRequiresUpdate, boolean hasManuallyTriggeredUpgrade){
        // The same parameters as the attempted event, sent under a different event name.
        Bundle eventData = createStatusBundle(deviceRequiresUpdate);
        eventData.putString(MANUAL, toBooleanString(hasManuallyTriggeredUpgrade));
        analytics.logEvent(FIRMWARE_UPDATE_SKIPPED, eventData);
    }

    public void logHistoryInteractions() {
        Bundle eventData = new Bundle();
        eventData.putString(FILTER_BY_POSTED, toBooleanString(filterByPosted));
        eventData.putString(FILTER_BY_REFUNDED, toBooleanString(filterByRefunded));
        eventData.putString(FILTER_BY_VOIDED, toBooleanString(filterByVoided));
        eventData.putString(FILTER_BY_STORED, toBooleanString(filterByStored));
        eventData.putString(RECEIPT_EMAILED, toBooleanString(receiptEmailedToCustomer));
        eventData.putString(RECEIPT_PRINTED_FOR_CUSTOMER, toBooleanString(receiptPrintedForCustomer));
        eventData.putString(RECEIPT_PRINTED_FOR_MERCHANT, toBooleanString(receiptPrintedForMerchant));

        String searchRequestCountString;
        // Counts are bucketed with inclusive upper bounds: 0 stays 0, 3 goes to 1-3, 7 to 7-10, 50
        // to 31-50 and 51 to >50. A negative count is not 0 and is at most 3, so it lands in 1-3.
        if (searchRequestCount == 0) {
            searchRequestCountString = "0";
        } else if (searchRequestCount <= 3) {
            searchRequestCountString = "1-3";
        } else if (searchRequestCount <= 6) {
            searchRequestCountString = "4-6";
        } else if (searchRequestCount <= 10) {
            searchRequestCountString = "7-10";
        } else if (searchRequestCount <= 15) {
            searchRequestCountString = "11-15";
        } else if (searchRequestCount <= 20) {
            searchRequestCountString = "16-20";
        } else if (searchRequestCount <= 25) {
            searchRequestCountString = "21-25";
        } else if (searchRequestCount <= 30) {
            searchRequestCountString = "26-30";
        } else if (searchRequestCount <= 50) {
            searchRequestCountString = "31-50";
        } else {
            searchRequestCountString = ">50";
        }
        eventData.putString(SEARCH_REQUEST_COUNT, searchRequestCountString);

        eventData.putString(SECTION_TOGGLED_FOR_DETAILS, toBooleanString(sectionDetailsToggled));
        eventData.putString(SECTION_TOGGLED_FOR_ORDER_SUMMARY, toBooleanString(sectionOrderSummaryToggled));
        eventData.putString(SECTION_TOGGLED_FOR_RECEIPT, toBooleanString(sectionReceiptToggled));

        // Sent before the reset below, so the event carries the values gathered since the previous
        // call.
        analytics.logEvent(HISTORY_SCREEN, eventData);

        // Resetting every counter and flag starts the next reporting window empty. A field added
        // to the event above must also be reset here, or its value carries over into the next
        // event.
        searchRequestCount = 0;
        filterByPosted = false;
        filterByRefunded = false;
        filterByVoided = false;
        filterByStored = false;
        receiptEmailedToCustomer = false;
        receiptPrintedForCustomer = false;
        receiptPrintedForMerchant = false;
        sectionDetailsToggled = false;
        sectionOrderSummaryToggled = false;
        sectionReceiptToggled = false;
    }

    public void logNetworkGained(boolean useOfflineAuth) {
        if (enabled) {
            Bundle eventData = new Bundle();
            // useOfflineAuth true sends Stay Offline and false sends Enter Password, under the
            // Gained key.
            eventData.putString(GAINED, useOfflineAuth ? "Stay Offline" : "Enter Password");
            analytics.logEvent(NETWORK_CONNECTIVITY_SCREEN, eventData);
        }
    }

    public void logNetworkLost(boolean isConnectionLost, boolean isOfflineForAnotherReason) {
        if (enabled) {
            Bundle eventData = new Bundle();
            // A lost connection takes precedence over the other flag: (true, any) gives Auto Enter
            // Offline Mode, (false, true) gives Manual Enter Offline Mode and (false, false) gives
            // Manual Logout.
            String message = isConnectionLost ? "Auto Enter Offline Mode" :
                    (isOfflineForAnotherReason ? "Manual Enter Offline Mode" : "Manual Logout");
            eventData.putString(LOST, message);
            analytics.logEvent(NETWORK_CONNECTIVITY_SCREEN, eventData);
        }
    }

    public void logPrinterConnect(boolean isAutoConnect, boolean isOfflineAuthEnabled) {
        Bundle eventData = new Bundle();
        eventData.putString(RESULT, isOfflineAuthEnabled ? SUCCESS : FAIL);
        // AUTO_CONNECT is written as True or False text, the same form toBooleanString produces.
        eventData.putString(AUTO_CONNECT, isAutoConnect ? "True" : "False");
        analytics.logEvent("Printer_Connect", eventData);
    }

    public void logCatalogItemCount(long itemCount) {
        // A negative count sends no event at all. Buckets have inclusive upper bounds: 5 gives
        // 1-5, 60 gives 51-60, 100 gives 61-100 and 101 gives >100.
        if (itemCount >= 0) {
            Bundle eventData = new Bundle();
            String bucketRange;
            if (itemCount == 0) {
                bucketRange = "0";
            } else if (itemCount <= 5) {
                bucketRange = "1-5";
            } else if (itemCount <= 10) {
                bucketRange = "6-10";
            } else if (itemCount <= 20) {
                bucketRange = "11-20";
            } else if (itemCount <= 30) {
                bucketRange = "21-30";
            } else if (itemCount <= 40) {
                bucketRange = "31-40";
            } else if (itemCount <= 50) {
                bucketRange = "41-50";
            } else if (itemCount <= 60) {
                bucketRange = "51-60";
            } else if (itemCount <= 100) {
                bucketRange = "61-100";
            } else {
                bucketRange = ">100";
            }
            eventData.putString(ITEM_COUNT, bucketRange);
            analytics.logEvent(CATALOG_SCREEN, eventData);
        }
    }

    public void logReportingScreen(boolean isOffline) {
        Bundle eventData = new Bundle();
        eventData.putString(ACCESSED_WHILE, isOffline ? OFFLINE : "Online");
        analytics.logEvent(REPORTING_SCREEN, eventData);
    }

    public final void logPairing(Boolean isSuccessful) {
        Bundle eventData = new Bundle();
        eventData.putString(RESULT, isSuccessful ? SUCCESS : FAIL);
        // The model's toString becomes part of the event name, so each reader model is counted as
        // a separate event. Pairing_Unknown is sent when no model was recorded.
        analytics.logEvent("Pairing_" + (pairedDeviceType != null ? pairedDeviceType.toString() : "Unknown"), eventData);
    }

    public final void logAutoConnect(ReaderModel model, boolean isSuccessful) {
        Bundle eventData = new Bundle();
        eventData.putString(RESULT, isSuccessful ? SUCCESS : FAIL);
        // Unlike logPairing, the model comes from the argument rather than from the
        // pairedDeviceType field.
        String firebaseEvent = "Auto_Connect_" + (model != null ? model.toString() : "Unknown");
        analytics.logEvent(firebaseEvent, eventData);
    }

    public final void logReaderSetup(String eventName, String hardwareVersion, String productSerialNumber, String emvKernelVersion,
                        String keyVersion, String pedVersion, String bootVersion, String ctrlVersion, String userVersion,
                        String processorName, String processorProfile, String processorProfileLastModified) {
        Bundle eventData = new Bundle();
        // Version strings are passed through exactly as given, including null.
        eventData.putString(HARDWARE_VERSION, hardwareVersion);
        eventData.putString(PRODUCT_SERIAL_NUMBER, productSerialNumber);
        eventData.putString(EMV_KERNEL_VERSION, emvKernelVersion);
        eventData.putString(KEY_VERSION, keyVersion);
        eventData.putString(PED_VERSION, pedVersion);
        eventData.putString(BOOT_VERSION, bootVersion);
        eventData.putString(CTRL_VERSION, ctrlVersion);
        eventData.putString(USER_VERSION, userVersion);
        // Without a processor profile, only the placeholder is sent, and both the name and
        // last-modified keys are left out. With a profile, all three keys are sent, and an empty
        // name becomes the NoProc placeholder.
        if(TextUtils.isEmpty(processorProfile)) {
            eventData.putString(PROCESSOR_PROFILE, NO_PROC_PROF);
        } else {
            eventData.putString(PROCESSOR_PROFILE, processorProfile);
            eventData.putString(PROCESSOR_PROFILE_LAST_MODIFIED, processorProfileLastModified);
            eventData.putString(PROCESSOR_NAME, TextUtils.isEmpty(processorName) ? NO_PROC : processorName);
        }

        analytics.logEvent(eventName, eventData);
    }

    public void logReaderSetupSucceeded(String hardwareVersion, String productSerialNumber, String emvKernelVersion,
                                 String keyVersion, String pedVersion, String bootVersion,
                                 String ctrlVersion, String userVersion,
                                 String processorName, String processorProfile, String processorProfileLastModified) {
        // The succeeded and failed wrappers differ only in the event name they hand to
        // logReaderSetup.
        logReaderSetup("Reader_Setup_Succeeded", hardwareVersion, productSerialNumber, emvKernelVersion, keyVersion,
                pedVersion, bootVersion, ctrlVersion, userVersion, processorName, processorProfile, processorProfileLastModified);
    }

    public void logReaderSetupFailed(String hardwareVersion, String productSerialNumber, String emvKernelVersion,
                                 String keyVersion, String pedVersion, String bootVersion,
                                 String ctrlVersion, String userVersion, String processorName, String processorProfile,
                              String processorProfileLastModified) {
        logReaderSetup("Reader_Setup_Failed", hardwareVersion, productSerialNumber, emvKernelVersion, keyVersion,
                pedVersion, bootVersion, ctrlVersion, userVersion, processorName, processorProfile, processorProfileLastModified);
    }

    public void logEcommercePurchase(BigDecimal amount, String currencyCode,
                                     TenderType2 tender, ReaderModel model, ReaderCommType commType, EntryMode entryMode,
                                     Boolean success,
                                     boolean involvesPartialAuth,
                                     boolean involvesPostAuth,
                                     boolean isAppLink) {
        if (enabled) {
            Bundle eventData = new Bundle();
            eventData.putString(RESULT, success ? SUCCESS : FAIL);
            // Currency.getInstance accepts only ISO 4217 codes and throws IllegalArgumentException
            // for any other code, so an unknown code stops the event from being sent.
            eventData.putString(FirebaseAnalytics.Param.CURRENCY, Currency.getInstance(currencyCode).toString());
            // The amount is converted to a double for the standard VALUE parameter, so BigDecimal
            // precision beyond what a double holds is not kept.
            eventData.putDouble(FirebaseAnalytics.Param.VALUE, amount.doubleValue());
            eventData.putString(TENDER_TYPE, tender.toString());

            // Partial authorisation is reported for every tender except cash; the post-auth and
            // app-link flags are sent for every tender.
            if (tender != TenderType2.Cash) {
                eventData.putString(INVOLVES_PARTIAL_AUTH_TXNS, toBooleanString(involvesPartialAuth));
            }

            eventData.putString(INVOLVES_POST_AUTH_TXNS, toBooleanString(involvesPostAuth));

            eventData.putString(APP_LINK_TRANSACTION, toBooleanString(isAppLink));

            if (entryMode != null) {
                String entryModeString;
                // Labels are chosen by ordinal, so they depend on the declaration order of
                // EntryMode, and reordering that enum silently changes what is reported. Ordinal 4
                // and any ordinal above 7 are sent as Unknown.
                switch (entryMode.ordinal()) {
                    case 0:
                        entryModeString = "Manual";
                        break;
                    case 1:
                        entryModeString = "Swipe";
                        break;
                    case 2:
                        entryModeString = "Contact EMV";
                        break;
                    case 3:
                        entryModeString = "Contactless EMV";
                        break;
                    case 5:
                        entryModeString = "Virtual Terminal";
                        break;
                    case 6:
                        entryModeString = "Swipe Fail";
                        break;
                    case 7:
                        entryModeString = "Contactless MSR";
                        break;
                    default:
                        entryModeString = "Unknown";
                        break;
                }
                eventData.putString(ENTRY_MODE, entryModeString);
            }

            if (model != null) {
                String deviceTypeString;
                // Also chosen by ordinal: ordinals 0, 1 and 8, and any ordinal above 9, fall
                // through to Unknown.
                switch (model.ordinal()) {
                    case 2:
                        deviceTypeString = "G4x/G5x";
                        break;
                    case 3:
                        deviceTypeString = "RP350";
                        break;
                    case 4:
                        deviceTypeString = "RP450";
                        break;
                    case 5:
                        deviceTypeString = "RP45BT";
                        break;
                    case 6:
                        deviceTypeString = "RP750";
                        break;
                    case 7:
                        deviceTypeString = "MOBY3000";
                        break;
                    case 9:
                        deviceTypeString = "MOBY8500";
                        break;
                    default:
                        deviceTypeString = "Unknown";
                        break;
                }
                eventData.putString(DEVICE_TYPE, deviceTypeString);
            }

            if (commType != null) {
                String commTypeString;
                // Only ordinals 0 to 2 have labels; any other communication type is sent as
                // Unknown.
                switch (commType.ordinal()) {
                    case 0:
                        commTypeString = "Bluetooth";
                        break;
                    case 1:
                        commTypeString = "Audio Jack";
                        break;
                    case 2:
                        commTypeString = "USB";
                        break;
                    default:
                        commTypeString = "Unknown";
                        break;
                }
                eventData.putString(COMMUNICATION_TYPE, commTypeString);
            }

            // Elapsed time is measured when this event is sent. For example, a start 12,400 ms
            // earlier gives 12 s, which falls in the 10-20 bucket.
            if (transactionStartMillis != null) {
                long totalTransactionTimeMillis = System.currentTimeMillis() - transactionStartMillis;
                String totalTransactionTimeBucket = formatTimeBucket(totalTransactionTimeMillis);
                eventData.putString(TOTAL_TRANSACTION_TIME, totalTransactionTimeBucket);
            }

            analytics.logEvent(FirebaseAnalytics.Event.ECOMMERCE_PURCHASE, eventData);
        }
    }

    /**
     * Gives every boolean parameter the same True and False text across all events.
     */
    public final String toBooleanString(boolean value) {
        return value ? "True" : "False";
    }

    /**
     * Starts both firmware-update bundles with the Status key.
     */
    public final Bundle createStatusBundle(boolean required) {
        Bundle eventData = new Bundle();
        eventData.putString("Status", required ? "Required" : "Optional");
        return eventData;
    }

    public final String formatTimeBucket(long timeMillis) {
        String toReturn;
        // toSeconds truncates, and each bucket's lower bound is inclusive. So 1,999 ms is 1 s and
        // gives 0-2, while 2,000 ms gives 2-5; 79,999 ms is 79 s and gives 70-80, and 80 s or more
        // gives >=80. A negative duration, such as one caused by a clock change, lands in 0-2.
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(timeMillis);

        if (totalSeconds < 2) {
            toReturn = "0-2";
        } else if (totalSeconds < 5) {
            toReturn = "2-5";
        } else if (totalSeconds < 10) {
            toReturn = "5-10";
        } else if (totalSeconds < 20) {
            toReturn = "10-20";
        } else if (totalSeconds < 30) {
            toReturn = "20-30";
        } else if (totalSeconds < 40) {
            toReturn = "30-40";
        } else if (totalSeconds < 50) {
            toReturn = "40-50";
        } else if (totalSeconds < 60) {
            toReturn = "50-60";
        } else if (totalSeconds < 70) {
            toReturn = "60-70";
        } else if (totalSeconds < 80) {
            toReturn = "70-80";
        } else {
            toReturn = ">=80";
        }
        return toReturn;
    }

    public void init(Context context){
        // Must run before any event is sent. Calling it again replaces the handle with the
        // library's instance for the given context.
        analytics = FirebaseAnalytics.getInstance(context);
    }
}
