/*
 * Holds one payment transaction built from a response map of string keys to string values, and
 * answers status questions about it. fromResponse reads plain keys, while fromIndexedResponse
 * reads keys with an optional "_n" suffix, so one map can carry several transactions. Both split
 * the DF10 value into a tender name, stored in paymentMethod, and the remaining text, stored in
 * amount, which getTransactionType later parses. The status checks combine the response code,
 * flags set by key presence and amount strings parsed with BigDecimal. Display time and zone
 * follow the TimestampConfig given at construction, and writeToParcel must stay in step with the
 * private Parcel constructor.
 */
package app.data.payment;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.money.imaging.Logger;
import app.roam.types.CardholderVerification;
import app.roam.types.EntryMode;
import app.roam.types.RoamAction;
import app.roam.types.TenderType2;
import app.settings.flags.TimestampConfig;

import java.math.BigDecimal;
import java.util.Map;
import java.util.TimeZone;

public final class TransactionRecord implements Comparable<TransactionRecord>, Parcelable {

    public String         amount;
    public String         batchNumber;
    public EntryMode      entryModeType;
    public CardholderVerification entryMode;
    public String         paymentMethod;
    public String         previousRefundsTotal;
    public String         responseCode;
    public String         statusText;
    public String         statusCode;
    public String         authorizedAmount; // amount authorized
    public String         totalAmount;      // total amount charged
    public String         deviceTimestamp;
    public String         deviceTimezone;
    public String         processorTimestamp;
    public String         processorTimezone;
    public String         referenceNumber;
    public String         invoiceNumber;
    public String         maskedPan;
    public String         authCode;
    public String         merchantReference;
    public String         customReference;
    public String         terminalId;
    public String         acquirerId;
    public String         authorizationDate;
    public String         gatewayPaymentId;
    public String         merchantName;
    public String         merchantAddress;
    public String         customerMessage;
    public String         currencyCode;
    public String         receiptNumber;
    public String         terminalBatch;
    public String         maskedCardNumber;
    public String         transactionTime;
    public String         transactionDate;
    public String         posEntryCode;
    public String         authorizationSource;
    public String         posDataCode;
    public String         tipAmount;
    public String         acquiringResponse;
    public String         sequenceNumber;
    public String         refundReference;
    public String         settlementDate;

    public String         mcmTimestamp;
    public String         mcmTimezone;

    /**
     * isSettled is set only by the Parcel constructor; neither factory assigns it. The other four
     * flags are set from the mere presence of a map key, so a key whose value is "false" still
     * makes the flag true.
     */
    public boolean        isSettled;
    public boolean        hasStoredVoid;
    public boolean        storedWhileOffline;
    public boolean        hasPostAuthInfo;
    public boolean        hasPostAuthRefund;

    public String         clientReference;
    /**
     * Chooses which timestamp and timezone source getDisplayTimestamp and getDisplayTimezone
     * prefer. It is the only final field and is not reassigned after construction.
     */
    public final TimestampConfig timeConfig;

    /**
     * config is stored without a null check. getDisplayTimestamp and getDisplayTimezone
     * dereference it directly, so it must be non-null before either is called.
     */
    public TransactionRecord(final TimestampConfig config, final String clientReference) {
        timeConfig = config;
        this.clientReference = clientReference;
    }

    public static TransactionRecord fromResponse(final TimestampConfig timestampConfig, final String action, final Map<String,String> response) {
        // clientReference is left null here; only fromIndexedResponse and the Parcel constructor
        // give it a value.
        final TransactionRecord txRecord = new TransactionRecord(timestampConfig, null);

        String amount = null;
        String totalAmount = null;

        // DF24 goes into authorizedAmount, not into amount. The amount field is filled further
        // down from the DF10 tender value instead.
        amount = response.get("DF24");
        totalAmount = response.get("DF5D");
        String respCode = response.get("DF75");

        txRecord.responseCode  = respCode;

        txRecord.totalAmount = totalAmount;

        txRecord.authorizedAmount = amount;

        txRecord.customerMessage = response.get("DFA7");

        // Split the tender type prefix (Cash/Credit/Debit) from the rest of the tag value
        String tagTender = response.get("DF10");
        // If DF10 is absent or starts with none of the three tender names, amount and
        // paymentMethod both stay null. In that case getPaymentMethod and getTransactionType parse
        // null.
        if (tagTender != null) {
            final TenderType2 cash = TenderType2.Cash;
            final TenderType2 credit = TenderType2.Credit;
            final TenderType2 debit = TenderType2.Debit;

            if (tagTender.startsWith(cash.toString())) {
                // replace removes every occurrence of the tender name, not only the leading one.
                // For example, a value made of the Cash name followed by S leaves amount as S, and
                // paymentMethod becomes the Cash name.
                txRecord.amount = tagTender.replace(cash.toString(), "");
                txRecord.paymentMethod = cash.toString();
            } else if (tagTender.startsWith(credit.toString())) {
                txRecord.amount = tagTender.replace(credit.toString(), "");
                txRecord.paymentMethod = credit.toString();
            } else if (tagTender.startsWith(debit.toString())) {
                txRecord.amount = tagTender.replace(debit.toString(), "");
                txRecord.paymentMethod = debit.toString();
            }
        }

        txRecord.merchantName = response.get("DF26");
        txRecord.merchantAddress = response.get("DF27");
        txRecord.currencyCode = response.get("DF49");
        txRecord.posEntryCode = response.get("DF87");
        txRecord.authCode = response.get("DF5F");
        txRecord.authorizationSource = response.get("DF4B");

        txRecord.posDataCode = response.get("DF88");

        txRecord.maskedPan = response.get("DF4C");

        txRecord.invoiceNumber = response.get("DF3C");
        txRecord.gatewayPaymentId = response.get("GatewayPaymentId");

        txRecord.authorizationDate = response.get("DF70");

        txRecord.deviceTimestamp = response.get("DF72");
        txRecord.deviceTimezone = response.get("DeviceTimezone");
        txRecord.processorTimestamp = response.get("DF73");
        txRecord.processorTimezone = response.get("ProcessorTimezone");
        txRecord.mcmTimestamp = response.get("McmTimestamp");
        txRecord.mcmTimezone = response.get("McmTimezone");

        txRecord.statusText = response.get("DF79");
        txRecord.refundReference = response.get("DF62");
        txRecord.statusCode = response.get("DF42");
        txRecord.terminalBatch = response.get("DF63");
        txRecord.referenceNumber = response.get("DF13");
        txRecord.merchantReference = response.get("DF3A");
        txRecord.terminalId = response.get("DF28");
        txRecord.acquirerId = response.get("DF2D");
        txRecord.customReference = response.get("CustomReference");
        txRecord.batchNumber = response.get("DF2E");
        txRecord.transactionTime = response.get("DF36");
        txRecord.transactionDate = response.get("DF50");

        txRecord.receiptNumber = response.get("DF5E");
        txRecord.tipAmount = response.get("DF7C");
        txRecord.maskedCardNumber = response.get("DF74");

        txRecord.acquiringResponse = response.get("DFE4");
        // The acquiring response prefers DFE4 and reads DFD2 only when DFE4 is missing.
        if (txRecord.acquiringResponse == null) {
            txRecord.acquiringResponse = response.get("DFD2");
        }
        txRecord.sequenceNumber = response.get("DFD5");
        txRecord.previousRefundsTotal = response.get("PreviousRefundsTotal");
        txRecord.settlementDate = response.get("DFD4");
        // Only this factory fills entryModeType and entryMode. Records from fromIndexedResponse
        // leave them null, and the same holds for the merchant, currency, POS and customer message
        // fields.
        txRecord.entryModeType = EntryMode.fromString(response.get("DFD6"));
        txRecord.entryMode = CardholderVerification.fromString(response.get("DFE3"));

        // Presence checks use containsKey, so a key mapped to null or an empty string still counts
        // as present.
        txRecord.hasStoredVoid = response.containsKey("HasStoredVoid");
        txRecord.storedWhileOffline = response.containsKey("TransactionStoredWhileOffline");
        txRecord.hasPostAuthInfo = response.containsKey("PostAuthInfo");
        txRecord.hasPostAuthRefund = response.containsKey("PostAuthRefund");
        return txRecord;
    }

    public static TransactionRecord fromIndexedResponse(final TimestampConfig config, final String id, final Map<String, String> response, final Integer wrapperTransactionIndex) {
        final TransactionRecord txRecord = new TransactionRecord(config, id);

        // A null index reads unsuffixed keys, giving the same keys as fromResponse. An index of 2
        // reads keys such as "DF75_2" and "DF10_2".
        final String indexSuffix = wrapperTransactionIndex == null ? "" : "_" + wrapperTransactionIndex;
        final String tenderTypeAndAmount = response.get("DF10" + indexSuffix);
        // The tender names are tried in this order: Cash, Credit, then Debit. The first name found
        // anywhere in the value wins, so order matters if one name could appear inside another
        // value.
        final TenderType2[] tenderTypes = new TenderType2[]{TenderType2.Cash, TenderType2.Credit, TenderType2.Debit};
        int tenderTypeIndex = -1;
        String tenderTypeName = null;

        // Extract the index and name of the TenderType
        for (final TenderType2 tenderType : tenderTypes) {
            tenderTypeName = tenderType.toString();
            // indexOf finds the tender name at any position, unlike fromResponse, which accepts it
            // only as a prefix.
            tenderTypeIndex = tenderTypeAndAmount == null ? -1 : tenderTypeAndAmount.indexOf(tenderTypeName);
            if (-1 != tenderTypeIndex) {
                break;
            } else {
                // Set null to signify we didn't find a tenderType
                tenderTypeName = null;
            }
        }
        if (tenderTypeName != null) {
            // Only the first occurrence of the tender name is cut out, joining the text before it
            // and after it. For example, a value of "X" plus the Credit name plus "Y" gives amount
            // "XY" and paymentMethod equal to the Credit name.
            txRecord.amount = tenderTypeAndAmount.substring(0, tenderTypeIndex) + tenderTypeAndAmount.substring(tenderTypeIndex + tenderTypeName.length());
            txRecord.paymentMethod = tenderTypeName;
        }

        txRecord.responseCode = response.get("DF75" + indexSuffix);
        txRecord.settlementDate = response.get("DFD4" + indexSuffix);
        txRecord.statusText = response.get("DF79" + indexSuffix);
        txRecord.authorizedAmount = response.get("DF24" + indexSuffix);
        txRecord.totalAmount  = response.get("DF5D" + indexSuffix);
        txRecord.maskedPan = response.get("DF4C" + indexSuffix);
        txRecord.invoiceNumber = response.get("DF3C" + indexSuffix);
        txRecord.referenceNumber = response.get("DF13" + indexSuffix);
        txRecord.deviceTimestamp = response.get("DF72" + indexSuffix);
        txRecord.deviceTimezone = response.get("DeviceTimezone" + indexSuffix);
        txRecord.processorTimestamp = response.get("DF73" + indexSuffix);
        txRecord.processorTimezone = response.get("ProcessorTimezone" + indexSuffix);
        txRecord.mcmTimestamp = response.get("McmTimestamp" + indexSuffix);
        txRecord.mcmTimezone = response.get("McmTimezone" + indexSuffix);
        txRecord.terminalId = response.get("DF28" + indexSuffix);
        txRecord.authCode = response.get("DF5F" + indexSuffix);
        txRecord.acquirerId = response.get("DF2D" + indexSuffix);
        txRecord.customReference = response.get("CustomReference" + indexSuffix);
        txRecord.batchNumber = response.get("DF2E" + indexSuffix);
        txRecord.receiptNumber = response.get("DF5E" + indexSuffix);
        txRecord.maskedCardNumber = response.get("DF74" + indexSuffix);
        txRecord.gatewayPaymentId = response.get("GatewayPaymentId" + indexSuffix);
        txRecord.sequenceNumber = response.get("DFD5" + indexSuffix);
        txRecord.refundReference = response.get("DF62" + indexSuffix);
        txRecord.previousRefundsTotal = response.get("PreviousRefundsTotal" + indexSuffix);
        // These four flags depend on the suffixed key being present. A flag set for index 1 never
        // leaks into the record for index 2.
        txRecord.hasStoredVoid = response.containsKey("HasStoredVoid" + indexSuffix);

        txRecord.storedWhileOffline = response.containsKey("TransactionStoredWhileOffline" + indexSuffix);
        txRecord.hasPostAuthInfo = response.containsKey("PostAuthInfo" + indexSuffix);
        txRecord.hasPostAuthRefund = response.containsKey("PostAuthRefund" + indexSuffix);

        return txRecord;
    }

    /**
     * Returns the last four characters of the masked card number, falling back to the receipt number.
     */
    public String getCardLast4() {
        String cardNo = "";

        // The card number must be longer than four characters, so a masked number of exactly four
        // characters falls back to the receipt number. For example, "****1234" yields "1234". If
        // neither value is usable, the result is an empty string, never null.
        if (maskedCardNumber != null && maskedCardNumber.length() > 4) {
            cardNo += maskedCardNumber.substring(maskedCardNumber.length() - 4, maskedCardNumber.length());
        } else if (receiptNumber != null && receiptNumber.length() > 0) {
            cardNo += receiptNumber;
        }

        return cardNo;
    }

    /**
     * Returns the last six characters when the value is longer than six and starts with "INV".
     * Otherwise it returns the value unchanged, including null. For example, "INV0001234" has
     * length 10, so substring(4) gives "001234".
     */
    public String getInvoiceSuffix() {
        if (invoiceNumber != null) {
            final int len = invoiceNumber.length();
            if (len > 6 && invoiceNumber.startsWith("INV")) {
                return invoiceNumber.substring(len - 5 - 1);
            }
        }
        return invoiceNumber;
    }

    /**
     * Uses the same six-character rule as getInvoiceSuffix, but with the "TXN" prefix. For
     * example, "TXN98765432" has length 11 and gives "765432".
     */
    public String getGatewayPaymentSuffix() {
        if (gatewayPaymentId != null) {
            final int len = gatewayPaymentId.length();
            if (len > 6 && gatewayPaymentId.startsWith("TXN")) {
                return gatewayPaymentId.substring(len - 5 - 1);
            }
        }
        return gatewayPaymentId;
    }

    public String getClientReference() {
        return clientReference;
    }

    public TenderType2 getPaymentMethod() {
        return TenderType2.fromString(paymentMethod);
    }

    /**
     * The action is parsed from the amount field, which holds the tender value's remainder after
     * the tender name was removed.
     */
    public RoamAction getTransactionType() {
        return RoamAction.fromString(amount);
    }

    /**
     * Checks if the response code is approved.
     *
     * @return {@code true} if the transaction is approved.
     */
    public boolean isApproved() {
        // Calling equals on the constant keeps a null responseCode from throwing; a null code
        // simply returns false.
        return TransactionRecord.APPROVED_CODE.equals(responseCode);
    }

    public boolean isDeclined() {
        // Any one of the three codes, or a status text equal to DECLINED_TEXT, counts as declined.
        // A record can be neither approved nor declined when its code matches none of these.
        return TransactionRecord.DECLINED_CODE.equals(responseCode)||
               TransactionRecord.PIN_MISMATCH_CODE.equals(responseCode)||
               TransactionRecord.TRN_INVALID_CODE.equals(responseCode)||
               TransactionRecord.DECLINED_TEXT.equals(statusText);
    }

    public boolean hasPostAuth() {
        return hasPostAuthInfo;
    }

    public boolean isRefund() {
        // getTransactionType is evaluated twice here. It reads the same amount both times, so both
        // calls give the same action.
        return RoamAction.RefundAgainstTransaction == getTransactionType() || RoamAction.Refund == getTransactionType();
    }

    public boolean isRefundOrVoid() {
        return isRefund() || isVoid();
    }

    /**
     * Determines if the record is able to be refunded.
     *
     * @return True if approved, not a refund or void, without post-auth info and with previous refunds below the total.
     */
    public boolean isRefundable() {
        // Refunds and voids are never refundable, and neither is any record without the approved
        // code.
        if (!isRefundOrVoid() && isApproved()) {
            if (hasPostAuthInfo) {
                return false;
            }
            // An empty totalAmount falls back to the authorized amount. This value is parsed with
            // BigDecimal, which throws on a null or non-numeric string instead of returning false.
            // A null previousRefundsTotal counts as zero.
            final String totalAmount = TextUtils.isEmpty(this.totalAmount) ? authorizedAmount : this.totalAmount;
            final BigDecimal refunds = previousRefundsTotal == null ? BigDecimal.ZERO : new BigDecimal(previousRefundsTotal);
            final BigDecimal total = new BigDecimal(totalAmount);
            // A refund is allowed only while the refunds stay strictly below the total. For
            // example, a total of "10.00" with refunds of "4.00" returns true, while refunds of
            // "10.00" return false.
            return refunds.compareTo(total) < 0;
        }
        return false;
    }

    public boolean isStoredWhileOffline() {
        return storedWhileOffline;
    }

    public boolean isVoid() {
        return RoamAction.Void == getTransactionType();
    }

    // Offline-stored records depend on the tender type; online ones need an approved, unrefunded record
    public boolean isVoidable() {
        // The post-auth flags block a void in both branches. Offline records also need no stored
        // void and a card-based tender. Online records need refunds that parse to zero, where
        // "0.00" compares equal to ZERO, and an empty refundReference. A non-numeric
        // previousRefundsTotal throws here.
        return !hasPostAuthInfo && !hasPostAuthRefund && (storedWhileOffline
                ? !hasStoredVoid && !isRefundOrVoid() && TenderType2.isCardBased(getPaymentMethod())
                : !isRefundOrVoid() && isApproved() && (previousRefundsTotal == null || new BigDecimal(previousRefundsTotal).compareTo(BigDecimal.ZERO) == 0) && TextUtils.isEmpty(refundReference));
    }

    @Override
    public int compareTo(final TransactionRecord another) {
        // Each side prefers its own mcmTimestamp and falls back through resolveTimestamp. A record
        // with no timestamp at all sorts after one that has a timestamp, and two such records
        // compare equal.
        final String lTime = resolveTimestamp(this, mcmTimestamp);
        final String rTime = resolveTimestamp(another, another.mcmTimestamp);
        // Timestamps are compared as strings, so the order is chronological only when the stored
        // format sorts lexically.
        return lTime == null ? (rTime == null ? 0 : 1) : rTime == null ? -1 : lTime.compareTo(rTime);
    }

    public String getDisplayTimestamp() {
        String timestampToDisplay = null;
        // A null option, or one not listed in the switch, leaves the choice null, so the
        // resolveTimestamp fallback decides.
        if (timeConfig.timestampOption != null) {
            switch (timeConfig.timestampOption) {
                case MCM:
                    timestampToDisplay = mcmTimestamp;
                    break;
                case DEVICE:
                    timestampToDisplay = deviceTimestamp;
                    break;
                case PROCESSOR:
                    timestampToDisplay = processorTimestamp;
                    break;
            }
        }

        // resolveTimestamp reads fields only and has no side effects, so the logged value is the
        // same one returned on the next line.
        Logger.log("TIME", "getTimestampToDisplayBasedOnConfiguration: " + resolveTimestamp(this, timestampToDisplay), Logger.LogLevel.DEBUG);
        return resolveTimestamp(this, timestampToDisplay);
    }

    /**
     * Returns the given value when it is non-empty. Otherwise it takes the first non-empty
     * timestamp in the order device, MCM, processor, from txR rather than from this. If device and
     * MCM are both empty, it returns processorTimestamp even when that is null or empty.
     */
    public final String resolveTimestamp(final TransactionRecord txR, String timestampToDisplay) {
        if (TextUtils.isEmpty(timestampToDisplay)) {
            timestampToDisplay = !TextUtils.isEmpty(txR.deviceTimestamp) ? txR.deviceTimestamp : !TextUtils.isEmpty(txR.mcmTimestamp) ? txR.mcmTimestamp : txR.processorTimestamp;
        }

        return timestampToDisplay;
    }

    public String getDisplayTimezone() {
        String timezoneToDisplay = null;
        if (timeConfig.timezoneOption != null) {
            switch (timeConfig.timezoneOption) {
                case MCM:
                    timezoneToDisplay = mcmTimezone;
                    break;
                case DEVICE:
                    timezoneToDisplay = deviceTimezone;
                    break;
                case PROCESSOR:
                    timezoneToDisplay = processorTimezone;
                    break;
                case ABSOLUTE:
                    // ABSOLUTE reads timeConfig.timezone, which must be non-null whenever this
                    // option is configured.
                    timezoneToDisplay = timeConfig.timezone.getID();
                    break;
                case LOCAL:
                    // LOCAL uses the JVM default zone at the time of the call, so the result can
                    // change if the default zone changes.
                    final TimeZone defaultTimeZone = TimeZone.getDefault();
                    timezoneToDisplay = defaultTimeZone.getID();
                    break;
            }
        }
        // An empty choice falls back in the same order as resolveTimestamp: device, then MCM, then
        // the processor timezone.
        if (TextUtils.isEmpty(timezoneToDisplay)) {
            timezoneToDisplay = !TextUtils.isEmpty(deviceTimezone) ? deviceTimezone : !TextUtils.isEmpty(mcmTimezone) ? mcmTimezone : processorTimezone;
        }

        return timezoneToDisplay;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Serializable objects are written first, and the Parcel constructor reads them back in
        // exactly this order. Any field added here must be added to the constructor at the same
        // position, or every later value shifts.
        out.writeSerializable(timeConfig);
        out.writeSerializable(entryModeType);
        out.writeSerializable(entryMode);
        out.writeString(authCode);
        out.writeString(amount);
        out.writeString(paymentMethod);
        out.writeString(previousRefundsTotal);
        out.writeString(responseCode);
        out.writeString(statusText);
        out.writeString(authorizedAmount); // amount authorized
        out.writeString(totalAmount);      // total amount charged
        out.writeString(merchantReference);
        out.writeString(maskedPan);
        out.writeString(invoiceNumber);
        out.writeString(processorTimestamp);
        out.writeString(processorTimezone);
        out.writeString(deviceTimestamp);
        out.writeString(deviceTimezone);
        out.writeString(mcmTimestamp);
        out.writeString(mcmTimezone);
        out.writeString(referenceNumber);
        out.writeString(terminalId);
        out.writeString(acquirerId);
        out.writeString(customReference);
        out.writeString(batchNumber);
        out.writeString(receiptNumber);
        out.writeString(maskedCardNumber);
        out.writeString(authorizationDate);
        out.writeString(customerMessage);
        out.writeString(merchantName);
        out.writeString(merchantAddress);
        out.writeString(currencyCode);
        out.writeString(posEntryCode);
        out.writeString(authorizationSource);
        out.writeString(posDataCode);
        out.writeString(refundReference);
        out.writeString(statusCode);
        out.writeString(terminalBatch);
        out.writeString(transactionTime);
        out.writeString(transactionDate);
        out.writeString(tipAmount);
        out.writeString(acquiringResponse);
        out.writeString(settlementDate);
        out.writeString(gatewayPaymentId);
        out.writeString(sequenceNumber);
        // These two empty strings keep two slots in the parcel layout. The constructor reads and
        // discards them, so removing them on only one side would misalign all the fields that
        // follow.
        out.writeString("");
        out.writeString("");
        // Booleans are written as 1 or 0. The constructor treats only the value 1 as true.
        out.writeInt(isSettled ? 1 : 0);
        out.writeInt(hasStoredVoid ? 1 : 0);
        out.writeInt(storedWhileOffline ? 1 : 0);
        out.writeInt(hasPostAuthInfo ? 1 : 0);
        out.writeInt(hasPostAuthRefund ? 1 : 0);
        out.writeString(clientReference);
    }

    public static final String APPROVED_CODE = "0000";
    public static final String DECLINED_CODE = "0005";
    public static final String PIN_MISMATCH_CODE = "0038";
    public static final String TRN_INVALID_CODE = "0014";

    public static final String DECLINED_TEXT = "Declined";

    /**
     * Android looks up this static CREATOR to rebuild records from a Parcel, and it delegates to
     * the private constructor.
     */
    public static final Creator<TransactionRecord> CREATOR = new Creator<TransactionRecord>() {
        @Override
        public TransactionRecord createFromParcel(final Parcel in) {
            return new TransactionRecord(in);
        }

        @Override
        public TransactionRecord[] newArray(final int size) {
            return new TransactionRecord[size];
        }
    };

    /**
     * Reads values back in the exact order writeToParcel wrote them. Parcels carry no field names,
     * so reading in any other order would assign values to the wrong fields.
     */
    private TransactionRecord(final Parcel in) {
        timeConfig = (TimestampConfig) in.readSerializable();
        entryModeType = (EntryMode) in.readSerializable();
        entryMode = (CardholderVerification) in.readSerializable();
        authCode = in.readString();
        amount = in.readString();
        paymentMethod = in.readString();
        previousRefundsTotal = in.readString();
        responseCode = in.readString();
        statusText = in.readString();
        authorizedAmount = in.readString(); // amount authorized
        totalAmount = in.readString();      // total amount charged
        merchantReference = in.readString();
        maskedPan = in.readString();
        invoiceNumber = in.readString();
        processorTimestamp = in.readString();
        processorTimezone = in.readString();
        deviceTimestamp = in.readString();
        deviceTimezone = in.readString();
        mcmTimestamp = in.readString();
        mcmTimezone = in.readString();
        referenceNumber = in.readString();
        terminalId = in.readString();
        acquirerId = in.readString();
        customReference = in.readString();
        batchNumber = in.readString();
        receiptNumber = in.readString();
        maskedCardNumber = in.readString();
        authorizationDate = in.readString();
        customerMessage = in.readString();
        merchantName = in.readString();
        merchantAddress = in.readString();
        currencyCode = in.readString();
        posEntryCode = in.readString();
        authorizationSource = in.readString();
        posDataCode = in.readString();
        refundReference = in.readString();
        statusCode = in.readString();
        terminalBatch = in.readString();
        transactionTime = in.readString();
        transactionDate = in.readString();
        tipAmount = in.readString();
        acquiringResponse = in.readString();
        settlementDate = in.readString();
        gatewayPaymentId = in.readString();
        sequenceNumber = in.readString();
        // Discards the two placeholder strings written by writeToParcel, keeping the remaining
        // fields aligned.
        in.readString();
        in.readString();
        isSettled = 1 == in.readInt();
        hasStoredVoid = 1 == in.readInt();
        storedWhileOffline = 1 == in.readInt();
        hasPostAuthInfo = 1 == in.readInt();
        hasPostAuthRefund = 1 == in.readInt();
        clientReference = in.readString();
    }
}
