/*
 * Models a credit sale that carries no Card object, only an amount, tokenization and receipt
 * fields, plus Boolean flags marking AVS and CVV data as requested, a format and a card-present
 * flag. The constructors chain toward the seventeen-argument one, which alone calls super with
 * TransactionType.CreditSale and stores the four local fields. Defaults along the chain are
 * tokenizeCard false, cardAVSRequested false, cardCVVRequested true, UCIFormat.Unknown,
 * cardPresent false and null extra text. Parcel order differs from parameter order: the CVV flag
 * is written before the AVS flag, then the format name, then cardPresent, and the Parcel
 * constructor reads them in that same sequence.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class KeyedCardSaleTransactionWithCardReaderRequest extends TokenizableSaleTransactionRequest {

    /**
     * All four fields are final and set once, either by the long constructor or by the Parcel
     * constructor; the Boolean ones may be null if a caller passes null.
     */
    public final Boolean cardAVSRequested;
    public final Boolean cardCVVRequested;
    public final UCIFormat uciFormat;
    public final Boolean cardPresent;

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final Boolean tokenizeCard) {
        // Passes ten nulls between amount and tokenizeCard and lands on the twelve-argument
        // overload. For example, new KeyedCardSaleTransactionWithCardReaderRequest(amount, true)
        // ends with tokenizeCard true, AVS not requested, CVV requested, UCIFormat.Unknown and
        // cardPresent false.
        this(amount, null, null, null, null, null, null, null, null, null, null, tokenizeCard);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction) {
        // Unlike the other short overloads in the sibling keyed classes, this one already takes
        // orderNumber; it passes null for the PO number, invoice number and receipt flag.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, null, null, null);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt) {
        // A null tokenRequestParameters is added here, then passed down unchanged to super.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, null);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, null);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber) {
        // Skipping tokenizeCard fixes three defaults at once: tokenizeCard false, cardAVSRequested
        // false and cardCVVRequested true, so the CVV flag is on and the AVS flag off unless a
        // longer overload is used.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, false, false, true);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard) {
        // The AVS flag defaults to false and the CVV flag to true.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, false, true);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, Boolean cardAVSRequested) {
        // Only the CVV flag is defaulted here, to true.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, cardAVSRequested, true);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, Boolean cardAVSRequested, Boolean cardCVVRequested) {
        // A caller who does not choose a format gets UCIFormat.Unknown rather than null.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, cardAVSRequested, cardCVVRequested, UCIFormat.Unknown);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat) {
        // cardPresent defaults to false.
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, cardAVSRequested, cardCVVRequested, uciFormat, false);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat, final Boolean cardPresent) {
        this(amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, cardAVSRequested, cardCVVRequested, uciFormat, cardPresent, null);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Amount amount, final List<Product> products, final String orderNumber, final String clientTransactionID, final String APIKey, final String timeOfTransaction, final String poNumber, final String invoiceNumber, final Boolean showPOAndInvoiceNumbersOnReceipt, final TokenRequestParameters tokenRequestParameters, final String referenceNumber, final Boolean tokenizeCard, Boolean cardAVSRequested, Boolean cardCVVRequested, UCIFormat uciFormat, final Boolean cardPresent, final String extraPONumberAndInvoiceNumberText) {
        // Every public constructor except the Parcel one ends here, so each such instance carries
        // TransactionType.CreditSale; the Parcel constructor restores the type through super(in).
        super(TransactionType.CreditSale, amount, products, orderNumber, clientTransactionID, APIKey, timeOfTransaction, poNumber, invoiceNumber, showPOAndInvoiceNumbersOnReceipt, tokenRequestParameters, referenceNumber, tokenizeCard, extraPONumberAndInvoiceNumberText);

        // The assignment order here has no effect, but writeToParcel and the Parcel constructor
        // both put the CVV flag before the AVS flag, the reverse of parameter order; those two
        // must change together.
        this.cardCVVRequested = cardCVVRequested;
        this.cardAVSRequested = cardAVSRequested;
        this.uciFormat = uciFormat;
        this.cardPresent = cardPresent;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public Boolean isCardAVSRequested() {
        return cardAVSRequested;
    }

    public Boolean isCardCVVRequested() {
        return cardCVVRequested;
    }

    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        super.writeToParcel(dest, flags);
        // writeValue keeps a null Boolean distinct from false; the CVV flag goes first, and the
        // reader depends on that.
        dest.writeValue(this.cardCVVRequested);
        dest.writeValue(this.cardAVSRequested);
        // A null format is written as Unknown's name, so UCIFormat.valueOf on the reading side
        // never gets null.
        dest.writeString(this.uciFormat == null ? UCIFormat.Unknown.name() : this.uciFormat.name());
        dest.writeValue(this.cardPresent);
    }

    public KeyedCardSaleTransactionWithCardReaderRequest(final Parcel in) {
        super(in);

        // Reads the CVV flag first to match the write order; both flags are Booleans, so reading
        // them in the wrong order would swap them silently instead of failing.
        this.cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // Enum.valueOf throws IllegalArgumentException if the string names no UCIFormat constant.
        this.uciFormat = UCIFormat.valueOf(in.readString());
        // cardPresent is read last, matching its final position in writeToParcel.
        this.cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Android recreates the request from a Parcel through this static field; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest> CREATOR = new Parcelable.Creator<KeyedCardSaleTransactionWithCardReaderRequest>() {
        @Override
        public KeyedCardSaleTransactionWithCardReaderRequest createFromParcel(final Parcel source) {
            return new KeyedCardSaleTransactionWithCardReaderRequest(source);
        }

        @Override
        public KeyedCardSaleTransactionWithCardReaderRequest[] newArray(final int size) {
            return new KeyedCardSaleTransactionWithCardReaderRequest[size];
        }
    };
}
