package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * This class is used to filter transactions to be returned from the transaction history.
 * All parameters are optional.
 */
public class TransactionQuery implements Parcelable {
    /**
     * Every field is final and may be null, since all parameters are optional. List fields hold
     * the caller's own list, so only the reference is fixed.
     */
    public final List<TransactionType> transactionTypes;
    public final Integer pastDays;
    public final Integer pageSize;
    public final Integer pageNumber;
    /**
     * startDate and endDate are plain strings; no date format is checked or parsed here.
     */
    public final String startDate;
    public final String endDate;
    public final String clerkId;
    public final String invoiceId;
    public final List<TransactionStatus> transactionStatuses;
    public final List<OptionalTransactionHistoryField> optionalFields;
    public final String transactionID;
    public final String transactionGuid;
    public final String customerName;
    public final String cardholderName;
    public final String customerEmail;
    /**
     * Amounts are whole cents held in an Integer, e.g. 12.34 is passed as 1234. The largest amount
     * that fits is 2147483647 cents.
     */
    public final Integer authAmountInCents;
    public final String lastFourDigitsOfCard;
    public final Integer invoiceAmountInCents;
    public final String transactionNote;
    public final List<CardType> cardTypes;
    public final String merchantInvoiceId;
    public final String transactedBy;
    public final String authCode;
    public final List<POSEntrySource> posEntrySources;
    public final Boolean includeSubmerchantTransactions;
    public final String batchNumber;
    public final String orderNumber;

    /**
     * Rebuilds a query from a Parcel. A Parcel carries no field names, so the sequence of reads
     * below alone decides which value lands in which field; moving or inserting one read shifts
     * every later field. The warnings are suppressed because readArrayList returns a raw list that
     * is assigned to typed List fields.
     */
    @SuppressWarnings("all")
    public TransactionQuery(Parcel in) {
        // The element type's class loader is passed so the enum values inside the list can be
        // resolved when the list is rebuilt.
        transactionTypes = in.readArrayList(TransactionType.class.getClassLoader());
        // readValue reads a type tag before the value, so pastDays, pageSize, pageNumber and
        // both amounts come back as null when they were written as null.
        pastDays = (Integer) in.readValue(null);
        pageSize = (Integer) in.readValue(null);
        pageNumber = (Integer) in.readValue(null);
        startDate = in.readString();
        endDate = in.readString();
        clerkId = in.readString();
        invoiceId = in.readString();
        transactionStatuses = in.readArrayList(TransactionStatus.class.getClassLoader());
        optionalFields = in.readArrayList(OptionalTransactionHistoryField.class.getClassLoader());
        transactionID = in.readString();
        transactionGuid = in.readString();
        customerName = in.readString();
        cardholderName = in.readString();
        customerEmail = in.readString();
        authAmountInCents = (Integer) in.readValue(null);
        lastFourDigitsOfCard = in.readString();
        invoiceAmountInCents = (Integer) in.readValue(null);
        transactionNote = in.readString();
        cardTypes = in.readArrayList(CardType.class.getClassLoader());
        merchantInvoiceId = in.readString();
        transactedBy = in.readString();
        authCode = in.readString();
        posEntrySources = in.readArrayList(POSEntrySource.class.getClassLoader());
        // readValue reads a type tag before the value, so a null written by writeValue comes back
        // as null rather than false. A null class loader is enough because Boolean is a platform
        // class.
        includeSubmerchantTransactions = (Boolean) in.readValue(null);
        batchNumber = in.readString();
        orderNumber = in.readString();
    }

    /**
     * Android finds the unparceling factory through this public static field named CREATOR.
     * Renaming it or narrowing its access breaks reading the class from a Parcel.
     */
    public static final Creator<TransactionQuery> CREATOR = new Creator<TransactionQuery>() {
        @Override
        public TransactionQuery createFromParcel(Parcel in) {
            return new TransactionQuery(in);
        }

        @Override
        public TransactionQuery[] newArray(int size) {
            // Returns an array of nulls of the requested size for the framework to fill.
            return new TransactionQuery[size];
        }
    };

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns transaction types which should be returned.
     * @return transaction types to return
     */
    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     *
     * Returns number of days in the past which determine the transactions time window to return.
     * @return number of days in the past
     */
    public Integer getPastDays() {
        return pastDays;
    }

    /**
     * Returns number of transactions per page returned.
     * @return page size
     */
    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * Returns page number within paginated results.
     * @return page number
     */
    public Integer getPageNumber() {
        return pageNumber;
    }

    /**
     * Returns start date for searching for transactions.
     * @return String representation of start date
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * Returns end date for searching for transactions.
     * @return String representation of end date
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * Returns clerk ID associated to the transaction
     * @return clerk ID
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * Returns invoice ID associated to the transaction
     * @return invoice ID
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Returns transaction statuses to be returned.
     * Supported value: {@link TransactionStatus}
     * Multiple statuses can be supported.
     * @return transaction statuses
     */
    public List<TransactionStatus> getTransactionStatuses() {
        return transactionStatuses;
    }

    /**
     * Returns optional fields
     * Supported value: {@link OptionalTransactionHistoryField}
     * Multiple values can be supported.
     * @return optional fields
     */
    public List<OptionalTransactionHistoryField> getOptionalFields() {
        return optionalFields;
    }

    /**
     * Returns transaction ID
     * @return transaction ID
     */
    public String getTransactionID() {
        return transactionID;
    }

    /**
     * Returns transaction GUID
     * @return transaction GUID
     */
    public String getTransactionGuid() {
        return transactionGuid;
    }

    /**
     * Returns customer name
     * @return customer name
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * Returns cardholder name
     * @return cardholder name
     */
    public String getCardholderName() {
        return cardholderName;
    }

    /**
     * Returns customer email
     * @return customer email
     */
    public String getCustomerEmail() {
        return customerEmail;
    }

    /**
     * Returns authorization amount
     * @return authorization amount in cents
     */
    public Integer getAuthAmountInCents() {
        return authAmountInCents;
    }

    /**
     * Returns last four digits of card
     * @return last four digits of card
     */
    public String getLastFourDigitsOfCard() {
        return lastFourDigitsOfCard;
    }

    /**
     * Returns invoice amount
     * @return invoice amount in cents
     */
    public Integer getInvoiceAmountInCents() {
        return invoiceAmountInCents;
    }

    /**
     * Returns transaction note
     * @return transaction note
     */
    public String getTransactionNote() {
        return transactionNote;
    }

    /**
     * Returns card types to return.
     * @return card types to return
     */
    public List<CardType> getCardTypes() {
        return cardTypes;
    }

    /**
     * Returns merchant invoice ID
     * @return merchant invoice ID
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * Returns user ID that transact transaction
     * @return user ID that transact transaction
     */
    public String getTransactedBy() {
        return transactedBy;
    }

    /**
     * Returns bank authorization code
     * @return bank authorization code
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Returns card entry methods to filter for
     * @return card entry methods to filter for
     */
    public List<POSEntrySource> getPosEntrySources() {
        return posEntrySources;
    }

    /**
     * Returns whether to include transactions from sub-merchants of this merchant.
     * Set to true to include transactions from sub-merchants else set to false
     * @return bool whether to include transactions from sub-merchants
     */
    public Boolean getIncludeSubmerchantTransactions() {
        return includeSubmerchantTransactions;
    }

    /**
     * Returns batch number
     * @return batch number
     */
    public String getBatchNumber() {
        return batchNumber;
    }

    /**
     * Returns order number
     * @return order number
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Lists go out as Object arrays through writeArray, Integers and the Boolean through writeValue
     * and Strings through writeString. Every field is written, null or not, in the same sequence
     * the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeArray(transactionTypes == null ? null : transactionTypes.toArray());
        dest.writeValue(pastDays);
        dest.writeValue(pageSize);
        dest.writeValue(pageNumber);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(clerkId);
        dest.writeString(invoiceId);
        dest.writeArray(transactionStatuses == null ? null : transactionStatuses.toArray());
        dest.writeArray(optionalFields == null ? null : optionalFields.toArray());
        dest.writeString(transactionID);
        dest.writeString(transactionGuid);
        dest.writeString(customerName);
        dest.writeString(cardholderName);
        dest.writeString(customerEmail);
        dest.writeValue(authAmountInCents);
        dest.writeString(lastFourDigitsOfCard);
        dest.writeValue(invoiceAmountInCents);
        dest.writeString(transactionNote);
        dest.writeArray(cardTypes == null ? null : cardTypes.toArray());
        dest.writeString(merchantInvoiceId);
        dest.writeString(transactedBy);
        dest.writeString(authCode);
        dest.writeArray(posEntrySources == null ? null : posEntrySources.toArray());
        // writeValue records the type along with the value, so null, true and false are all kept
        // distinct.
        dest.writeValue(includeSubmerchantTransactions);
        dest.writeString(batchNumber);
        dest.writeString(orderNumber);
    }

    /**
     * Optional field to include in the transaction history response
     */
    public enum OptionalTransactionHistoryField {
        /**
         * TokenData is the only option. Putting it in optionalFields asks for token data in the
         * transaction history response.
         */
        TokenData,
    }

    /**
     * @param transactionTypes transaction types to receive
     * @param pastDays number of days in the past. See {@link TransactionQuery#getPastDays()}
     * @param pageSize number of transactions per page
     * @param pageNumber page number
     * @param startDate start date
     * @param endDate end date
     * @param clerkId clerk ID
     * @param invoiceId invoice ID
     * @param transactionStatuses transaction statuses to receive
     * @param optionalFields optional transaction history fields to receive
     */
    public TransactionQuery(List<TransactionType> transactionTypes, Integer pastDays, Integer pageSize, Integer pageNumber, String startDate, String endDate, String clerkId, String invoiceId, List<TransactionStatus> transactionStatuses, List<OptionalTransactionHistoryField> optionalFields) {
        // The fourteen detail filters from transactionID to posEntrySources are left null. The
        // next overload then sets includeSubmerchantTransactions to false.
        this(transactionTypes, pastDays, pageSize, pageNumber, startDate, endDate, clerkId, invoiceId, transactionStatuses, optionalFields, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * @param transactionTypes transaction types to receive
     * @param pastDays number of days in the past. See {@link TransactionQuery#getPastDays()}
     * @param pageSize number of transactions per page
     * @param pageNumber page number
     * @param startDate start date
     * @param endDate end date
     * @param clerkId clerk ID
     * @param invoiceId invoice ID
     * @param transactionStatuses transaction statuses to receive
     * @param optionalFields optional transaction history fields to receive
     * @param transactionID transaction ID
     * @param transactionGuid transaction GUID
     * @param customerName customer name
     * @param cardholderName cardholder name
     * @param customerEmail customer email
     * @param authAmountInCents authorization amount in cents
     * @param lastFourDigitsOfCard last four digits of card
     * @param invoiceAmountInCents invoice amount in cents
     * @param transactionNote transaction note
     * @param cardTypes card types to return
     * @param merchantInvoiceId merchant invoice ID
     * @param transactedBy user ID that transacted the transaction
     * @param authCode bank authorization code
     * @param posEntrySources card entry methods to filter for
     */
    public TransactionQuery(List<TransactionType> transactionTypes, Integer pastDays, Integer pageSize, Integer pageNumber, String startDate, String endDate, String clerkId, String invoiceId, List<TransactionStatus> transactionStatuses, List<OptionalTransactionHistoryField> optionalFields, String transactionID, String transactionGuid, String customerName, String cardholderName, String customerEmail, Integer authAmountInCents, String lastFourDigitsOfCard, Integer invoiceAmountInCents, String transactionNote, List<CardType> cardTypes, String merchantInvoiceId, String transactedBy, String authCode, List<POSEntrySource> posEntrySources) {
        // Defaults includeSubmerchantTransactions to false, not null, so a query built through
        // this overload or the shorter one always carries an explicit false.
        this(transactionTypes, pastDays, pageSize, pageNumber, startDate, endDate, clerkId, invoiceId, transactionStatuses, optionalFields, transactionID, transactionGuid, customerName, cardholderName, customerEmail, authAmountInCents, lastFourDigitsOfCard, invoiceAmountInCents, transactionNote, cardTypes, merchantInvoiceId, transactedBy, authCode, posEntrySources, false);
    }

    /**
     * @param transactionTypes transaction types to receive
     * @param pastDays number of days in the past. See {@link TransactionQuery#getPastDays()}
     * @param pageSize number of transactions per page
     * @param pageNumber page number
     * @param startDate start date
     * @param endDate end date
     * @param clerkId clerk ID
     * @param invoiceId invoice ID
     * @param transactionStatuses transaction statuses to receive
     * @param optionalFields optional transaction history fields to receive
     * @param transactionID transaction ID
     * @param transactionGuid transaction GUID
     * @param customerName customer name
     * @param cardholderName cardholder name
     * @param customerEmail customer email
     * @param authAmountInCents authorization amount in cents
     * @param lastFourDigitsOfCard last four digits of card
     * @param invoiceAmountInCents invoice amount in cents
     * @param transactionNote transaction note
     * @param cardTypes card types to return
     * @param merchantInvoiceId merchant invoice ID
     * @param transactedBy user ID that transacted the transaction
     * @param authCode bank authorization code
     * @param posEntrySources card entry methods to filter for
     * @param includeSubmerchantTransactions whether to include transactions from sub-merchants of this merchant
     */
    public TransactionQuery(List<TransactionType> transactionTypes, Integer pastDays, Integer pageSize, Integer pageNumber, String startDate, String endDate, String clerkId, String invoiceId, List<TransactionStatus> transactionStatuses, List<OptionalTransactionHistoryField> optionalFields, String transactionID, String transactionGuid, String customerName, String cardholderName, String customerEmail, Integer authAmountInCents, String lastFourDigitsOfCard, Integer invoiceAmountInCents, String transactionNote, List<CardType> cardTypes, String merchantInvoiceId, String transactedBy, String authCode, List<POSEntrySource> posEntrySources, Boolean includeSubmerchantTransactions) {
        // batchNumber and orderNumber stay null. Every overload ends in the full constructor
        // below, which is the only one that assigns the fields.
        this(transactionTypes, pastDays, pageSize, pageNumber, startDate, endDate, clerkId, invoiceId, transactionStatuses, optionalFields, transactionID, transactionGuid, customerName, cardholderName, customerEmail, authAmountInCents, lastFourDigitsOfCard, invoiceAmountInCents, transactionNote, cardTypes, merchantInvoiceId, transactedBy, authCode, posEntrySources, includeSubmerchantTransactions, null,null);
    }
    /**
     * @param transactionTypes transaction types to receive
     * @param pastDays number of days in the past. See {@link TransactionQuery#getPastDays()}
     * @param pageSize number of transactions per page
     * @param pageNumber page number
     * @param startDate start date
     * @param endDate end date
     * @param clerkId clerk ID
     * @param invoiceId invoice ID
     * @param transactionStatuses transaction statuses to receive
     * @param optionalFields optional transaction history fields to receive
     * @param transactionID transaction ID
     * @param transactionGuid transaction GUID
     * @param customerName customer name
     * @param cardholderName cardholder name
     * @param customerEmail customer email
     * @param authAmountInCents authorization amount in cents
     * @param lastFourDigitsOfCard last four digits of card
     * @param invoiceAmountInCents invoice amount in cents
     * @param transactionNote transaction note
     * @param cardTypes card types to return
     * @param merchantInvoiceId merchant invoice ID
     * @param transactedBy user ID that transacted the transaction
     * @param authCode bank authorization code
     * @param posEntrySources card entry methods to filter for
     * @param includeSubmerchantTransactions whether to include transactions from sub-merchants of this merchant
     * @param batchNumber batch number
     * @param orderNumber order number
     */
    public TransactionQuery(List<TransactionType> transactionTypes, Integer pastDays, Integer pageSize, Integer pageNumber, String startDate, String endDate, String clerkId, String invoiceId, List<TransactionStatus> transactionStatuses, List<OptionalTransactionHistoryField> optionalFields, String transactionID, String transactionGuid, String customerName, String cardholderName, String customerEmail, Integer authAmountInCents, String lastFourDigitsOfCard, Integer invoiceAmountInCents, String transactionNote, List<CardType> cardTypes, String merchantInvoiceId, String transactedBy, String authCode, List<POSEntrySource> posEntrySources, Boolean includeSubmerchantTransactions, String batchNumber, String orderNumber) {
        // Plain assignment with no validation or copying, so nulls, negative page values and empty
        // lists are stored exactly as given. A list the caller changes later changes this query
        // too.
        this.transactionTypes = transactionTypes;
        this.endDate = endDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.startDate = startDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionID = transactionID;
        this.transactionStatuses = transactionStatuses;
        this.optionalFields = optionalFields;
        this.transactionGuid = transactionGuid;
        this.customerName = customerName;
        this.cardholderName = cardholderName;
        this.customerEmail = customerEmail;
        this.authAmountInCents = authAmountInCents;
        this.lastFourDigitsOfCard = lastFourDigitsOfCard;
        this.invoiceAmountInCents = invoiceAmountInCents;
        this.transactionNote = transactionNote;
        this.cardTypes = cardTypes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactedBy = transactedBy;
        this.authCode = authCode;
        this.posEntrySources = posEntrySources;
        this.includeSubmerchantTransactions = includeSubmerchantTransactions;
        this.batchNumber = batchNumber;
        this.orderNumber = orderNumber;
    }

    @Override
    public String toString() {
        // Lists print through their own toString and null fields print as the word null.
        return "TransactionQuery{" +
                "transactionTypes=" + transactionTypes +
                ", pastDays=" + pastDays +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", transactionStatuses='" + transactionStatuses + '\'' +
                ", optionalFields='" + optionalFields + '\'' +
                ", transactionID='" + transactionID + '\'' +
                ", transactionGUID='" + transactionGuid + '\'' +
                ", customerName='" + customerName + '\'' +
                ", cardholderName='" + cardholderName + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", authAmountInCents='" + authAmountInCents + '\'' +
                ", lastFourDigitsOfCard='" + lastFourDigitsOfCard + '\'' +
                ", invoiceAmountInCents='" + invoiceAmountInCents + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", cardTypes='" + cardTypes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", transactedBy='" + transactedBy + '\'' +
                ", authCode='" + authCode + '\'' +
                ", posEntrySources='" + posEntrySources + '\'' +
                ", includeSubmerchantTransactions='" + includeSubmerchantTransactions + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                '}';
    }

}
