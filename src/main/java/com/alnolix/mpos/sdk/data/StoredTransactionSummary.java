package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

import java.util.List;

/**
 * Class representing metadata for a stored transaction - this is a summary of a single transaction removing most fields
 */
public class StoredTransactionSummary {
    /**
     * Every field is final and assigned once in the constructor. Wrapper types such as Boolean and
     * Integer can hold null for values that were not recorded.
     */
    public final Amount amount;
    public final CardholderInfo cardholderInfo;
    public final String clerkId;
    public final String clientTransactionId;
    public final String customData;
    public final String customReference;
    public final String gpsLatitude;
    public final String gpsLongitude;
    public final String merchantInvoiceId;
    public final String orderNumber;
    public final String originalClientTransactionId;
    public final POSEntryMode posEntryMode;
    /**
     * The constructor stores the caller's list reference, so later changes to that list show
     * through this field and getProducts.
     */
    public final List<Product> products;
    public final String redactedCardNumber;
    public final String responseCode;
    public final Integer retryCount;
    public final Boolean showNotesAndInvoiceOnReceipt;
    public final String signatureImage;
    public final String storeTransactionUsername;
    public final String transactionDate;
    public final String transactionGroupId;
    public final String transactionNotes;
    public final String transactionTime;
    public final String transactionTimezone;
    public final TransactionType transactionType;
    public final UCIFormat uciFormat;
    public final String emailAddressForReceipt;
    public final Boolean storedVoid;
    public final Boolean completed;

    /**
     * Class representing metadata for a stored transaction - this is a summary of a single transaction removing most fields
     * @param clientTransactionId String representing identifier specified at time of original transaction
     * @param clerkId String representing Clerk ID specified at time of original transaction - if available
     * @param transactionType {@link TransactionType} representing TransactionType specified at time of original transaction
     * @param gpsLongitude String representing GPS Longitude at time of original transaction (for mobile terminal)
     * @param gpsLatitude String representing GPS Latitude at time of original transaction (for mobile terminal)
     * @param customData String representing Custom Data specified at time of original transaction
     * @param transactionNotes String representing Transaction Notes specified at time of original transaction
     * @param merchantInvoiceId String representing Merchant Invoice ID specified at time of original transaction
     * @param showNotesAndInvoiceOnReceipt Boolean representing if transaction notes and merchant invoice ID should be entered on the receipt
     * @param products List of {@link Product} representing Products specified at time of original transaction
     * @param transactionGroupId String representing Transaction Group ID specified at time of original transaction
     * @param amount {@link Amount} representing Amount specified at time of original transaction
     * @param customReference String representing Custom Reference specified at time of original transaction
     * @param posEntryMode {@link POSEntryMode} representing POS Entry Mode sent to the processor at time of original transaction
     * @param transactionDate String representing Transaction Date at time of original transaction
     * @param transactionTime String representing Local Transaction Time at time of original transaction
     * @param transactionTimezone String representing Transaction Timezone at time of original transaction
     * @param originalClientTransactionId String representing original transaction id - if this is for a Follow On transaction
     * @param signatureImage String containing Base64 Encoded image of signature
     * @param cardholderInfo {@link CardholderInfo} representing Billing and Shipping info for the cardholder at time of original transaction
     * @param responseCode String representing the code representing result of the original transaction
     * @param retryCount Integer representing the number of times the transaction was retried
     * @param completed Boolean representing if transaction has completed without error
     * @param uciFormat {@link UCIFormat} details for the cardholder data at time of original transaction, if available
     * @param emailAddressForReceipt String representing an Email Address specified at time of original transaction
     * @param storedVoid Boolean representing if this transaction has been voided after this transaction was created
     * @param orderNumber String representing Order Number specified at time of original transaction
     * @param redactedCardNumber String containing card number with all but last 4 digits redacted
     * @param storeTransactionUsername String representing the username of the logged-in user at time of original transaction
     */
    public StoredTransactionSummary(String clientTransactionId, String clerkId, TransactionType transactionType, String gpsLongitude, String gpsLatitude, String customData, String transactionNotes, String merchantInvoiceId, Boolean showNotesAndInvoiceOnReceipt, List<Product> products, String transactionGroupId, Amount amount, String customReference, POSEntryMode posEntryMode, String transactionDate, String transactionTime, String transactionTimezone, String originalClientTransactionId, String signatureImage, CardholderInfo cardholderInfo, String responseCode, Integer retryCount, Boolean completed, UCIFormat uciFormat, String emailAddressForReceipt, Boolean storedVoid, String orderNumber, String redactedCardNumber, String storeTransactionUsername) {
        // The parameter order differs from the field order: gpsLongitude comes before gpsLatitude.
        // Both are Strings, so passing them swapped compiles without warning; callers must keep
        // this order. No argument is checked, and nulls are stored as given.
        this.clientTransactionId = clientTransactionId;
        this.clerkId = clerkId;
        this.transactionType = transactionType;
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.customData = customData;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.products = products;
        this.transactionGroupId = transactionGroupId;
        this.amount = amount;
        this.customReference = customReference;
        this.posEntryMode = posEntryMode;
        this.transactionDate = transactionDate;
        this.transactionTime = transactionTime;
        this.transactionTimezone = transactionTimezone;
        this.originalClientTransactionId = originalClientTransactionId;
        this.signatureImage = signatureImage;
        this.cardholderInfo = cardholderInfo;
        this.responseCode = responseCode;
        this.retryCount = retryCount;
        this.completed = completed;
        this.uciFormat = uciFormat;
        this.emailAddressForReceipt = emailAddressForReceipt;
        this.storedVoid = storedVoid;
        this.orderNumber = orderNumber;
        this.redactedCardNumber = redactedCardNumber;
        this.storeTransactionUsername = storeTransactionUsername;
    }

    /**
     * Method that contains Amount representing Amount specified at time of original transaction
     *
     * @return Amount representing Amount specified at time of original transaction
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Method that contains CardholderInfo representing Billing and Shipping info for the cardholder at time of original transaction
     *
     * @return CardholderInfo representing Billing and Shipping info for the cardholder at time of original transaction
     */
    @Deprecated
    public CardholderInfo getCardholderInfo() {
        // Deprecated, but the constructor still sets the field and toString still prints it.
        return cardholderInfo;
    }

    /**
     * Method that contains String representing Clerk ID specified at time of original transaction - if available
     *
     * @return String representing Clerk ID specified at time of original transaction - if available
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * Method that contains String representing Identifier specified at time of original transaction
     *
     * @return String representing Identifier specified at time of original transaction
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * Method that contains String representing custom data specified at time of original transaction
     *
     * @return String representing custom data specified at time of original transaction
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * Method that contains String representing custom reference specified at time of original transaction
     *
     * @return String representing custom reference specified at time of original transaction
     */
    public String getCustomReference() {
        return customReference;
    }

    /**
     * Method that contains String representing GPS Latitude at time of original transaction (for mobile terminal)
     *
     * @return String representing GPS Latitude at time of original transaction (for mobile terminal)
     */
    @Deprecated
    public String getGpsLatitude() {
        return gpsLatitude;
    }

    /**
     * Method that contains String representing GPS Longitude at time of original transaction (for mobile terminal)
     *
     * @return String representing GPS Longitude at time of original transaction (for mobile terminal)
     */
    @Deprecated
    public String getGpsLongitude() {
        return gpsLongitude;
    }

    /**
     * Method that contains String representing Merchant Invoice ID specified at time of original transaction
     *
     * @return String representing Merchant Invoice ID specified at time of original transaction
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * Method that contains String representing Order Number specified at time of original transaction
     *
     * @return String representing Order Number specified at time of original transaction
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Method that contains String representing original transaction id - if available since this transaction is a Follow On transaction
     *
     * @return String representing original transaction id - if available since this transaction is a Follow On transaction
     */
    public String getOriginalClientTransactionId() {
        return originalClientTransactionId;
    }

    /**
     * Method that contains POSEntryMode representing POS Entry Mode sent to the processor at time of original transaction
     *
     * @return POSEntryMode representing POS Entry Mode sent to the processor at time of original transaction
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * Method that contains List of Products representing Products specified at time of original transaction
     *
     * @return List of Products representing Products specified at time of original transaction
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Method that contains String redacted card number with all but last 4 digits redacted
     *
     * @return String redacted card number with all but last 4 digits redacted
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * Method that contains String representing the code of the original transaction
     *
     * @return String representing the code of the original transaction
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Method that contains Integer representing the number of times the transaction was retried
     *
     * @return Integer representing the number of times the transaction was retried
     */
    public Integer getRetryCount() {
        // May return null when no retry count was recorded, so unboxing it to int needs a null
        // check first.
        return retryCount;
    }

    /**
     * Method that contains Boolean representing if transaction notes and merchant invoice ID should be entered on the receipt
     *
     * @return Boolean representing if transaction notes and merchant invoice ID should be entered on the receipt
     */
    public Boolean getShowNotesAndInvoiceOnReceipt() {
        // Returns the boxed value, so a caller using it directly as a condition must first handle
        // null.
        return showNotesAndInvoiceOnReceipt;
    }

    /**
     * Method that contains String representing Base64 Encoded image of signature
     *
     * @return String representing Base64 Encoded image of signature
     */
    @Deprecated
    public String getSignatureImage() {
        return signatureImage;
    }

    /**
     * Method that contains String representing the username of the logged-in user at time of original transaction
     *
     * @return String representing the username of the logged-in user at time of original transaction
     */
    public String getStoreTransactionUsername() {
        return storeTransactionUsername;
    }

    /**
     * Method that contains String representing Transaction Date at time of original transaction
     *
     * @return String representing Transaction Date at time of original transaction
     */
    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * Method that contains String representing Transaction Group ID specified at time of original transaction
     *
     * @return String representing Transaction Group ID specified at time of original transaction
     */
    public String getTransactionGroupID() {
        // The method name ends in capital ID, while the field is named transactionGroupId.
        return transactionGroupId;
    }

    /**
     * Method that contains String representing Transaction Notes specified at time of original transaction
     *
     * @return String representing Transaction Notes specified at time of original transaction
     */
    public String getTransactionNotes() {
        return transactionNotes;
    }

    /**
     * Method that contains String representing Local Transaction Time at time of original transaction
     *
     * @return String representing Local Transaction Time at time of original transaction
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Method that contains String representing Transaction Timezone at time of original transaction
     *
     * @return String representing Transaction Timezone at time of original transaction
     */
    public String getTransactionTimezone() {
        return transactionTimezone;
    }

    /**
     * Method that contains TransactionType representing TransactionType specified at time of original transaction
     *
     * @return TransactionType representing TransactionType specified at time of original transaction
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Method that contains UCIFormat details for the cardholder data at time of original transaction, if available
     *
     * @return UCIFormat details for the cardholder data at time of original transaction, if available
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Method that contains Boolean representing if this transaction has been voided after this transaction was created
     *
     * @return Boolean representing if this transaction has been voided after this transaction was created
     */
    public Boolean hasStoredVoid() {
        // Returns the boxed value unchanged, so it can be null. Using it directly in an if
        // statement would then throw NullPointerException.
        return storedVoid;
    }

    /**
     * Method that contains Boolean representing if transaction has completed without error
     *
     * @return Boolean representing if transaction has completed without error
     */
    public Boolean isCompleted() {
        // Like hasStoredVoid, this returns a Boolean that may be null, not a primitive.
        return completed;
    }

    /**
     * Method that contains String representing an Email Address specified at time of original transaction
     *
     * @return String representing an Email Address specified at time of original transaction
     */
    @Deprecated
    public String lastStoredEmailAddressForReceipt() {
        // The method name differs from the field name; it returns emailAddressForReceipt.
        return emailAddressForReceipt;
    }

    @Override
    public String toString() {
        // The first three values are printed without quotes and the rest in single quotes, so a
        // null shows as null or 'null'. The labels isCompleted, hasStoredVoid and
        // lastStoredEmailAddressForReceipt follow the getter names, not the field names. Products
        // are printed through List.toString, which calls Product.toString for each item.
        return "StoredTransactionSummary{" +
                "clientTransactionId=" + clientTransactionId +
                ", clerkId=" + clerkId +
                ", transactionType=" + transactionType +
                ", gpsLongitude='" + gpsLongitude + '\'' +
                ", gpsLatitude='" + gpsLatitude + '\'' +
                ", customData='" + customData + '\'' +
                ", transactionNotes='" + transactionNotes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", showNotesAndInvoiceOnReceipt='" + showNotesAndInvoiceOnReceipt + '\'' +
                ", products='" + products + '\'' +
                ", transactionGroupID='" + transactionGroupId + '\'' +
                ", amount='" + amount + '\'' +
                ", customReference='" + customReference + '\'' +
                ", posEntryMode='" + posEntryMode + '\'' +
                ", transactionDate='" + transactionDate + '\'' +
                ", transactionTime='" + transactionTime + '\'' +
                ", transactionTimezone='" + transactionTimezone + '\'' +
                ", originalClientTransactionId='" + originalClientTransactionId + '\'' +
                ", signatureImage='" + signatureImage + '\'' +
                ", cardholderInfo='" + cardholderInfo + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", retryCount='" + retryCount + '\'' +
                ", isCompleted='" + completed + '\'' +
                ", uciFormat='" + uciFormat + '\'' +
                ", lastStoredEmailAddressForReceipt='" + emailAddressForReceipt + '\'' +
                ", hasStoredVoid='" + storedVoid + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                ", storeTransactionUsername='" + storeTransactionUsername + '\'' +
                '}';
    }
}
