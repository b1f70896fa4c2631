/*
 * Describes a keyed-card credit sale held for store-and-forward processing, flattened into an
 * Android Parcel when it crosses process boundaries. Each shorter public constructor fills in one
 * more default and calls the next longer one, ending in the seventeen-argument constructor. That
 * constructor fixes the type to TransactionType.CreditSale, hands the shared sale data to
 * BaseStoreAndForwardTransactionRequest and keeps the four card options in this class. The CREATOR
 * rebuilds instances through the Parcel constructor, which must read exactly what writeToParcel
 * writes and in the same order: the superclass fields, then the CVV flag, AVS flag, UCI format
 * name and card-present flag.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class StoreAndForwardKeyedCardSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    /**
     * Android looks up this field by name when unparcelling, so it must stay public, static and
     * called CREATOR.
     */
    public static final Creator<StoreAndForwardKeyedCardSaleTransactionRequest> CREATOR = new Creator<StoreAndForwardKeyedCardSaleTransactionRequest>() {
        // Delegates to the Parcel constructor, so the read order is defined in one place only.
        public StoreAndForwardKeyedCardSaleTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardKeyedCardSaleTransactionRequest(in);
        }

        // Parcel calls this when it rebuilds typed arrays; the array starts filled with nulls.
        public StoreAndForwardKeyedCardSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardKeyedCardSaleTransactionRequest[size];
        }
    };

    /**
     * The card flags are boxed, so null is a third state distinct from false. The convenience
     * constructors default AVS to FALSE, CVV to TRUE and card-present to FALSE, but the full
     * constructor stores whatever it receives, null included.
     */
    public final Boolean cardAvsRequested;
    public final Boolean cardCvvRequested;
    /**
     * The constructor chain defaults this to UCIFormat.Unknown, but a caller can store null
     * through the fourteen-argument or any longer constructor.
     */
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    /**
     * super(in) must run first because it consumes the base fields written by super.writeToParcel.
     * The reads then follow the write order: CVV before AVS, even though the fields are declared
     * AVS first. Swapping these two reads would silently exchange the flags. readValue returns
     * null where a null Boolean was written, so a null flag survives the round trip.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Parcel in) {
        super(in);
        cardCvvRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardAvsRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Enum.valueOf needs an exact constant name and throws on null or an unknown string.
        // writeToParcel always writes a name because it maps null to Unknown. So a format that was
        // null before parcelling comes back as UCIFormat.Unknown, not null.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Minimal form. It passes null for products, created time, time zone and invoice number. The
     * chain then leaves the client transaction id, notes, email, tokenize, order number, client
     * note and token parameters null. It sets AVS to FALSE, CVV to TRUE, the format to Unknown and
     * card-present to FALSE.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, null, null, null, null, showNotesAndInvoiceOnReceipt);
    }

    /**
     * Same as the seven-argument form, with a null clientTransactionId.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt) {
        this(amount, products, null, createdTime, createdTimeZone, invoiceNumber, showNotesAndInvoiceOnReceipt);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt) {
        // Passes null for transactionNotes, customerEmail, tokenize and orderNumber.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber, null,
                null, null, null, showNotesAndInvoiceOnReceipt);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt) {
        // This is the first step that defaults the card options: AVS is off (FALSE) and CVV is on
        // (TRUE).
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                Boolean.FALSE, Boolean.TRUE);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested) {

        // Keeps the caller's AVS choice and still defaults CVV to TRUE.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                cardAvsRequested, Boolean.TRUE);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested,
                                                          Boolean cardCvvRequested) {
        // Defaults the format to UCIFormat.Unknown.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                cardAvsRequested, cardCvvRequested, UCIFormat.Unknown);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested,
                                                          Boolean cardCvvRequested,
                                                          UCIFormat uciFormat) {
        // Defaults cardPresent to FALSE.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                cardAvsRequested, cardCvvRequested, uciFormat, Boolean.FALSE);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested,
                                                          Boolean cardCvvRequested,
                                                          UCIFormat uciFormat,
                                                          Boolean cardPresent) {
        // Passes a null clientNote.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                cardAvsRequested, cardCvvRequested, uciFormat, cardPresent, null);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested,
                                                          Boolean cardCvvRequested,
                                                          UCIFormat uciFormat,
                                                          Boolean cardPresent,
                                                          String clientNote) {
        // Passes null tokenRequestParameters.
        this(amount, products, clientTransactionId, createdTime, createdTimeZone, invoiceNumber,
                transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                cardAvsRequested, cardCvvRequested, uciFormat, cardPresent, clientNote, null);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount,
                                                          List<Product> products,
                                                          String clientTransactionId,
                                                          String createdTime,
                                                          String createdTimeZone,
                                                          String invoiceNumber,
                                                          String transactionNotes,
                                                          String customerEmail,
                                                          Boolean tokenize,
                                                          String orderNumber,
                                                          Boolean showNotesAndInvoiceOnReceipt,
                                                          Boolean cardAvsRequested,
                                                          Boolean cardCvvRequested,
                                                          UCIFormat uciFormat,
                                                          Boolean cardPresent,
                                                          String clientNote,
                                                          TokenRequestParameters tokenRequestParameters) {
        // This is the only constructor here that calls the superclass, so every entry point
        // produces a CreditSale. clientNote and tokenRequestParameters go to the superclass. The
        // four card options stay in this class, so they reach a parcel only through this class's
        // writeToParcel.
        super(TransactionType.CreditSale, amount, products, clientTransactionId, createdTime, createdTimeZone,
                invoiceNumber, transactionNotes, customerEmail, tokenize, orderNumber, showNotesAndInvoiceOnReceipt,
                clientNote, tokenRequestParameters);
        this.cardCvvRequested = cardCvvRequested;
        this.cardAvsRequested = cardAvsRequested;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    /**
     * Nothing written contains a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null only for an object built directly with a null format; after a parcel round trip
     * the value is Unknown instead.
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * May return null. Unboxing the result to boolean without a check throws NullPointerException
     * in that case.
     */
    public Boolean isCardAVSRequested() {
        return cardAvsRequested;
    }

    /**
     * May return null, like the AVS getter.
     */
    public Boolean isCardCVVRequested() {
        return cardCvvRequested;
    }

    /**
     * Returns FALSE by default through the shorter constructors, but null if a caller passed null
     * to the full ones.
     */
    public Boolean isCardPresent() {
        return cardPresent;
    }

    /**
     * Calls super first so the base fields come before these four. This matches the Parcel
     * constructor, which runs super(in) before its own reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(cardCvvRequested);
        dest.writeValue(cardAvsRequested);
        // Writes Unknown in place of null so that valueOf on the reading side always receives a
        // valid name.
        dest.writeString(uciFormat == null ? UCIFormat.Unknown.name() : uciFormat.name());
        dest.writeValue(cardPresent);
    }
}
