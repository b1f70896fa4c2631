/*
 * Holds the full record of one card transaction as a fixed set of values handed in at
 * construction. The record covers the type, entry mode, response and status codes, and
 * identifiers. It also covers three timestamp and timezone pairs, amounts, card and cardholder
 * data, products, token and EMV data, and processor check results. Every field is public and
 * final, nothing is validated or derived, and each of the 42 fields has a getter that returns it
 * unchanged, so callers can read either the field or the getter. toString renders all fields in
 * declaration order, one per line, using DeviceUtils helpers for most String values.
 */
package com.alnolix.mpos.sdk.data;

import device.util.DeviceUtils;

import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CVVResponse;
import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * Contains details of a transaction.
 */
public class TransactionHistoryDetail {
    /**
     * The first five fields are enum-typed, and toString prints them with a plain append and no
     * quotes, so a null among them shows as the bare word null.
     */
    public final TransactionType transactionType;
    public final POSEntryMode posEntryMode;
    public final TransactionResponseCode transactionResponseCode;
    public final TransactionStatus transactionStatus;
    public final CardVerificationMethod cardVerificationMethod;
    /**
     * Most String fields from here on are printed by toString through DeviceUtils.appendChars
     * inside single quotes, rather than by a plain append.
     */
    public final String authCode;
    public final String transactionId;
    public final String transactionGUID;
    public final String clientTransactionId;
    public final String originalTransactionId;
    /**
     * The processor, device and payment-service moments are each kept as a raw timestamp string
     * plus a separate timezone string; nothing here parses or combines them, so a caller comparing
     * moments has to pair each timestamp with its own timezone.
     */
    public final String processorTimestamp;
    public final String processorTimezone;
    public final String deviceTimestamp;
    public final String deviceTimezone;
    public final String paymentServiceTimestamp;
    public final String paymentServiceTimezone;
    /**
     * amount is an Amount object, while approvedAmount, refundableAmount and availableBalance are
     * boxed Integers that may be null; unboxing a null one into an int throws
     * NullPointerException.
     */
    public final Amount amount;
    public final Integer approvedAmount;
    public final String clerkId;
    public final CardType cardType;
    public final String redactedCardNumber;
    public final String cardExpirationDate;
    public final Integer refundableAmount;
    public final String clerkDisplay;
    public final String invoiceId;
    public final String transactionNote;
    public final String merchantInvoiceId;
    /**
     * Set independently of cardHolderName; the constructor assigns both as given and nothing here
     * keeps them consistent.
     */
    public final CardholderInfo cardholderInfo;
    /**
     * Custom data sent with the transaction.
     */
    public final String customData;
    public final String cardHolderName;
    /**
     * Stored by reference exactly as passed to the constructor, so later changes the caller makes
     * to that list show through both this field and getProducts().
     */
    public final List<Product> products;
    public final Integer availableBalance;
    public final TokenResponseParameters tokenResponse;
    public final EmvData emvData;
    public final CardPresentment cardPresentment;
    public final String customReference;
    /**
     * Boxed Boolean, so it can be null; writing if (getShowNotesAndInvoiceIDOnReceipt()) throws
     * NullPointerException in that case, while Boolean.TRUE.equals(...) does not.
     */
    public final Boolean showNotesAndInvoiceIDOnReceipt;
    public final String batchNumber;
    public final String orderNumber;
    public final AVSResponse avsResponse;
    public final CVVResponse cvdResponse;
    public final String processorResponseCode;

    /**
     * Assigns its 42 arguments to the same-named fields one to one, with no checks and no copies.
     * Many neighbouring parameters are Strings, so swapping two of them in a call still compiles
     * and silently stores values in the wrong fields. The argument order has to match this
     * signature exactly.
     */
    public TransactionHistoryDetail(TransactionType transactionType, POSEntryMode posEntryMode, TransactionResponseCode transactionResponseCode, TransactionStatus transactionStatus, CardVerificationMethod cardVerificationMethod, String authCode, String transactionId, String transactionGUID, String clientTransactionId, String originalTransactionId, String processorTimestamp, String processorTimezone, String deviceTimestamp, String deviceTimezone, String paymentServiceTimestamp, String paymentServiceTimezone, Amount amount, Integer approvedAmount, String clerkId, CardType cardType, String redactedCardNumber, String cardExpirationDate, Integer refundableAmount, String clerkDisplay, String invoiceId, String transactionNote, String merchantInvoiceId, CardholderInfo cardholderInfo, String customData, String cardHolderName, List<Product> products, Integer availableBalance, TokenResponseParameters tokenResponse, EmvData emvData, CardPresentment cardPresentment, String customReference, Boolean showNotesAndInvoiceIDOnReceipt, String batchNumber, String orderNumber, AVSResponse avsResponse, CVVResponse cvdResponse, String processorResponseCode) {
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardVerificationMethod = cardVerificationMethod;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.transactionGUID = transactionGUID;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.cardType = cardType;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.refundableAmount = refundableAmount;
        this.clerkDisplay = clerkDisplay;
        this.invoiceId = invoiceId;
        this.transactionNote = transactionNote;
        this.merchantInvoiceId = merchantInvoiceId;
        this.cardholderInfo = cardholderInfo;
        this.customData = customData;
        this.cardHolderName = cardHolderName;
        // Plain reference assignment: the list passed in is the list kept.
        this.products = products;
        this.availableBalance = availableBalance;
        this.tokenResponse = tokenResponse;
        this.emvData = emvData;
        this.cardPresentment = cardPresentment;
        this.customReference = customReference;
        this.showNotesAndInvoiceIDOnReceipt = showNotesAndInvoiceIDOnReceipt;
        this.batchNumber = batchNumber;
        this.orderNumber = orderNumber;
        this.avsResponse = avsResponse;
        this.cvdResponse = cvdResponse;
        this.processorResponseCode = processorResponseCode;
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
     * Approval code
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Available Balance of the card.
     */
    public Integer getAvailableBalance() {
        return availableBalance;
    }

    /**
     * AVS response
     */
    public AVSResponse getAvsResponse() {
        return avsResponse;
    }

    /**
     * Number of the batch the transaction belongs to.
     */
    public String getBatchNumber() {
        return batchNumber;
    }

    /**
     * Expiration date of the card.
     */
    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    /**
     * Card holder's full name.
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * Card presentment.
     */
    public CardPresentment getCardPresentment() {
        return cardPresentment;
    }

    /**
     * Type of card associated with the transaction
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * How the cardholder verification was performed for the transaction
     */
    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    /**
     * Information entered by cardholder.
     */
    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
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
     * The client-supplied unique identifier for an order.
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * Custom data sent with the transaction
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * Application specific reference.
     */
    public String getCustomReference() {
        return customReference;
    }

    /**
     * CVD response
     */
    public CVVResponse getCvdResponse() {
        return cvdResponse;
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
     * EMV data received from the card.
     */
    public EmvData getEmvData() {
        return emvData;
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
     * Client specific order number.
     */
    public String getOrderNumber() {
        return orderNumber;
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
     * Response code returned by the processor.
     */
    public String getProcessorResponseCode() {
        return processorResponseCode;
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
     * Product list provided with the transaction.
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Partially redacted card number used for a transaction
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * Refundable amount of the transaction.
     */
    public Integer getRefundableAmount() {
        return refundableAmount;
    }

    /**
     * <code>true</code> if the property was set while processing the transaction.
     */
    public Boolean getShowNotesAndInvoiceIDOnReceipt() {
        // Returns the stored boxed value, which is null whenever the constructor received null.
        return showNotesAndInvoiceIDOnReceipt;
    }

    /**
     * Token response details if the card is tokenized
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
     * Transaction ID of the transaction
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Message that was entered while processing the transaction.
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
        // Builds a multi-line dump in field declaration order: a newline follows the opening
        // brace, and every later field starts on its own line with a leading space.
        final StringBuilder sb = DeviceUtils.newBuilder("TransactionHistoryDetail{\ntransactionType=");
        sb.append(transactionType);
        sb.append("\n posEntryMode=").append(posEntryMode);
        sb.append("\n transactionResponseCode=").append(transactionResponseCode);
        sb.append("\n transactionStatus=").append(transactionStatus);
        sb.append("\n cardVerificationMethod=").append(cardVerificationMethod);
        sb.append("\n authCode='");
        // Each appendChars call receives the field value, the closing quote and the label of the
        // next field. The opening quote and label of a field are therefore written by the call
        // before it, so inserting, removing or reordering a field means editing the preceding call
        // as well.
        DeviceUtils.appendChars(sb, authCode, '\'', "\n transactionId='");
        DeviceUtils.appendChars(sb, transactionId, '\'', "\n transactionGUID='");
        DeviceUtils.appendChars(sb, transactionGUID, '\'', "\n clientTransactionId='");
        DeviceUtils.appendChars(sb, clientTransactionId, '\'', "\n originalTransactionId='");
        DeviceUtils.appendChars(sb, originalTransactionId, '\'', "\n processorTimestamp='");
        DeviceUtils.appendChars(sb, processorTimestamp, '\'', "\n processorTimezone='");
        DeviceUtils.appendChars(sb, processorTimezone, '\'', "\n deviceTimestamp='");
        DeviceUtils.appendChars(sb, deviceTimestamp, '\'', "\n deviceTimezone='");
        // The payment-service pair is printed under the labels mcmTimestamp and mcmTimezone, not
        // under its field names, so text output and field names differ here.
        DeviceUtils.appendChars(sb, deviceTimezone, '\'', "\n mcmTimestamp='");
        DeviceUtils.appendChars(sb, paymentServiceTimestamp, '\'', "\n mcmTimezone='");
        // This call also opens the amount line; amount itself is unquoted and relies on Amount's
        // own toString.
        DeviceUtils.appendChars(sb, paymentServiceTimezone, '\'', "\n amount=");
        sb.append(amount);
        sb.append("\n approvedAmount=").append(approvedAmount);
        sb.append("\n clerkId='");
        DeviceUtils.appendChars(sb, clerkId, '\'', "\n cardType=");
        sb.append(cardType);
        sb.append("\n redactedCardNumber='");
        DeviceUtils.appendChars(sb, redactedCardNumber, '\'', "\n cardExpirationDate='");
        DeviceUtils.appendChars(sb, cardExpirationDate, '\'', "\n refundableAmount=");
        sb.append(refundableAmount);
        sb.append("\n clerkDisplay='");
        DeviceUtils.appendChars(sb, clerkDisplay, '\'', "\n invoiceId='");
        DeviceUtils.appendChars(sb, invoiceId, '\'', "\n transactionNote='");
        DeviceUtils.appendChars(sb, transactionNote, '\'', "\n merchantInvoiceId='");
        DeviceUtils.appendChars(sb, merchantInvoiceId, '\'', "\n cardholderInfo=");
        // Printed through CardholderInfo's own toString, unquoted.
        sb.append(cardholderInfo);
        sb.append("\n customData='");
        DeviceUtils.appendChars(sb, customData, '\'', "\n cardHolderName='");
        // From products onward several non-String values are wrapped in quotes by plain appends. A
        // null here prints as 'null' in quotes, while a null in the unquoted enum or Integer
        // fields above prints as null without them.
        DeviceUtils.appendChars(sb, cardHolderName, '\'', "\n products='");
        sb.append(products).append('\'');
        sb.append("\n availableBalance='").append(availableBalance).append('\'');
        sb.append("\n tokenResponse='").append(tokenResponse).append('\'');
        sb.append("\n emvData='").append(emvData).append('\'');
        sb.append("\n cardPresentment='").append(cardPresentment).append('\'');
        sb.append("\n customReference='");
        // The customReference call writes the label and opening quote for
        // showNotesAndInvoiceIDOnReceipt, so only the value and closing quote are appended next.
        DeviceUtils.appendChars(sb, customReference, '\'', "\n showNotesAndInvoiceIDOnReceipt='");
        sb.append(showNotesAndInvoiceIDOnReceipt).append('\'');
        sb.append("\n batchNumber='");
        DeviceUtils.appendChars(sb, batchNumber, '\'', "\n orderNumber='");
        DeviceUtils.appendChars(sb, orderNumber, '\'', "\n avsResponse='");
        sb.append(avsResponse).append('\'');
        sb.append("\n cvdResponse='").append(cvdResponse).append('\'');
        // Closes both the last field and the object. For example, a processorResponseCode of "05"
        // makes the output end with a line reading processorResponseCode='05'}.
        sb.append("\n processorResponseCode='").append(processorResponseCode).append('\'').append('}');
        return sb.toString();
    }
}
