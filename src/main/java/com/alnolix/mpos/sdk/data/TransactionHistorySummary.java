/*
 * Holds a shorter transaction record than TransactionHistoryDetail: type, entry mode, response and
 * status codes, card type, amounts, identifiers, clerk and note text, the three timestamp and
 * timezone pairs, and token data and the GUID. It also carries posEntrySource, which the detail
 * record lacks. All 25 fields are public and final, set once by the constructor with no checks,
 * and each has a getter returning it unchanged. toString renders every field in declaration order
 * on a single line, separated by commas.
 */
package com.alnolix.mpos.sdk.data;

import device.util.DeviceUtils;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * A short transaction history record.
 */
public class TransactionHistorySummary {

    /**
     * The enum fields here and posEntrySource are printed by toString with a plain append, so a
     * null shows as null.
     */
    public final TransactionType transactionType;
    public final POSEntryMode posEntryMode;
    public final TransactionResponseCode transactionResponseCode;
    public final TransactionStatus transactionStatus;
    public final CardType cardType;
    public final Amount amount;
    /**
     * Boxed Integer that may be null, unlike a primitive int; unboxing a null value throws
     * NullPointerException.
     */
    public final Integer approvedAmount;
    public final String clerkId;
    public final String invoiceId;
    public final String merchantInvoiceId;
    /**
     * transactionId, clientTransactionId, originalTransactionId and transactionGUID are four
     * separate strings; nothing in this class links, compares or checks them against each other.
     */
    public final String transactionId;
    public final String clientTransactionId;
    public final String originalTransactionId;
    public final String clerkDisplay;
    public final String redactedCardNumber;
    public final String transactionNote;
    /**
     * Each timestamp is a raw string with its timezone held in the following field; nothing here
     * parses or combines the two.
     */
    public final String processorTimestamp;
    public final String processorTimezone;
    public final String deviceTimestamp;
    public final String deviceTimezone;
    public final String paymentServiceTimestamp;
    public final String paymentServiceTimezone;
    public final TokenResponseParameters tokenResponse;
    public final String transactionGUID;
    /**
     * Assigned only by the constructor and printed last by toString.
     */
    public final POSEntrySource posEntrySource;

    /**
     * Assigns its 25 arguments to the same-named fields one to one, with no checks. Because long
     * runs of parameters are Strings, a call with two arguments swapped still compiles, so the
     * argument order has to follow this signature exactly.
     */
    public TransactionHistorySummary(TransactionType transactionType, POSEntryMode posEntryMode, TransactionResponseCode transactionResponseCode, TransactionStatus transactionStatus, CardType cardType, Amount amount, Integer approvedAmount, String clerkId, String invoiceId, String merchantInvoiceId, String transactionId, String clientTransactionId, String originalTransactionId, String clerkDisplay, String redactedCardNumber, String transactionNote, String processorTimestamp, String processorTimezone, String deviceTimestamp, String deviceTimezone, String paymentServiceTimestamp, String paymentServiceTimezone, TokenResponseParameters tokenResponse, String transactionGUID, POSEntrySource posEntrySource) {
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.redactedCardNumber = redactedCardNumber;
        this.transactionNote = transactionNote;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.tokenResponse = tokenResponse;
        this.transactionGUID = transactionGUID;
        this.posEntrySource = posEntrySource;
    }

    /**
     * Amount of the transaction.
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Approved amount of the transaction.
     */
    public Integer getApprovedAmount() {
        return approvedAmount;
    }

    /**
     * Type of card associated with the transaction
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * Display name that was entered while processing the transaction.
     */
    public String getClerkDisplay() {
        return clerkDisplay;
    }

    /**
     * Client ID of the Clerk processing the transaction.
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * Requester's unique identifier for an order.
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * Transaction device's timestamp.
     */
    public String getDeviceTimestamp() {
        return deviceTimestamp;
    }

    /**
     * Transaction device's timezone.
     */
    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    /**
     * Invoice number
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Merchant defined invoice number
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * Transaction ID from the authorization for a follow-up request such as settlement, void, or refund.
     */
    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    /**
     * Payment Services's timestamp.
     */
    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    /**
     * Payment Services's timezone.
     */
    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }

    /**
     * The POS Entry Mode which tells how the POS read a card
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * POS Entry Source which signifies where the transaction originated from.
     */
    public POSEntrySource getPosEntrySource() {
        // Returns the stored value, which is null whenever the constructor received null.
        return posEntrySource;
    }

    /**
     * Processor's timestamp.
     */
    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    /**
     * Processor's timezone.
     */
    public String getProcessorTimezone() {
        return processorTimezone;
    }

    /**
     * Partially redacted card number used for a transaction.
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * Token response details, if the card is tokenized.
     */
    public TokenResponseParameters getTokenResponse() {
        return tokenResponse;
    }

    /**
     * Unique ID of the transaction in form of GUID
     */
    public String getTransactionGUID() {
        return transactionGUID;
    }

    /**
     * Transaction ID of the transaction.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Transaction note that was entered while processing the transaction.
     */
    public String getTransactionNote() {
        return transactionNote;
    }

    /**
     * The response code for a transaction
     */
    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    /**
     * Status of the transaction
     */
    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Type of the transaction
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    @Override
    public String toString() {
        // Uses the same label-chaining pattern as the detail record, but keeps everything on one
        // line with ", " between fields.
        final StringBuilder sb = DeviceUtils.newBuilder("TransactionHistorySummary{transactionType=");
        sb.append(transactionType);
        sb.append(", posEntryMode=").append(posEntryMode);
        sb.append(", transactionResponseCode=").append(transactionResponseCode);
        sb.append(", transactionStatus=").append(transactionStatus);
        sb.append(", cardType=").append(cardType);
        sb.append(", amount=").append(amount);
        sb.append(", approvedAmount=").append(approvedAmount);
        sb.append(", clerkId='");
        // Each appendChars call takes the value, the closing quote and the label of the next
        // field, so changing the field order means editing the call that precedes the moved field.
        DeviceUtils.appendChars(sb, clerkId, '\'', ", invoiceId='");
        DeviceUtils.appendChars(sb, invoiceId, '\'', ", merchantInvoiceId='");
        DeviceUtils.appendChars(sb, merchantInvoiceId, '\'', ", transactionId='");
        DeviceUtils.appendChars(sb, transactionId, '\'', ", clientTransactionId='");
        DeviceUtils.appendChars(sb, clientTransactionId, '\'', ", originalTransactionId='");
        DeviceUtils.appendChars(sb, originalTransactionId, '\'', ", clerkDisplay='");
        DeviceUtils.appendChars(sb, clerkDisplay, '\'', ", redactedCardNumber='");
        DeviceUtils.appendChars(sb, redactedCardNumber, '\'', ", transactionNote='");
        DeviceUtils.appendChars(sb, transactionNote, '\'', ", processorTimestamp='");
        DeviceUtils.appendChars(sb, processorTimestamp, '\'', ", processorTimezone='");
        DeviceUtils.appendChars(sb, processorTimezone, '\'', ", deviceTimestamp='");
        DeviceUtils.appendChars(sb, deviceTimestamp, '\'', ", deviceTimezone='");
        // The payment-service pair is printed under the labels mcmTimestamp and mcmTimezone rather
        // than under its field names.
        DeviceUtils.appendChars(sb, deviceTimezone, '\'', ", mcmTimestamp='");
        DeviceUtils.appendChars(sb, paymentServiceTimestamp, '\'', ", mcmTimezone='");
        // tokenResponse is quoted by plain appends around its own toString, so a null prints as
        // 'null' in quotes.
        DeviceUtils.appendChars(sb, paymentServiceTimezone, '\'', ", tokenResponse='");
        sb.append(tokenResponse).append('\'');
        sb.append(", transactionGUID='");
        // The GUID call opens posEntrySource. A posEntrySource whose toString is X makes the
        // output end with , posEntrySource='X'}.
        DeviceUtils.appendChars(sb, transactionGUID, '\'', ", posEntrySource='");
        sb.append(posEntrySource).append('\'');
        // The closing brace is appended after the last field's closing quote.
        sb.append('}');
        return sb.toString();
    }
}
