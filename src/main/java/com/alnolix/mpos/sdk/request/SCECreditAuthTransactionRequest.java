/*
 * Requests an SCE credit authorization, built on the tokenizable sale request, adding a UCI format
 * and a card-present flag. Five public constructors form a chain: the first passes a null locale,
 * then the format defaults to Unknown, card-present to false and receipt notes to null. The last
 * calls the parent with type CreditAuth and the locale as its final argument. Parceling writes the
 * parent's data, then the format name and the card-present flag, and the parcel constructor reads
 * them back in that order.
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
import java.util.Locale;

/**
 * SCECreditAuthTransactionRequest is used to request a SCE CreditAuth transaction from the mPOS SDK.
 */
public class SCECreditAuthTransactionRequest extends TokenizableSaleTransactionRequest implements Parcelable {

    public static final Creator<SCECreditAuthTransactionRequest> CREATOR = new Creator<SCECreditAuthTransactionRequest>() {
        @Override
        public SCECreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new SCECreditAuthTransactionRequest(in);
        }

        @Override
        public SCECreditAuthTransactionRequest[] newArray(int size) {
            return new SCECreditAuthTransactionRequest[size];
        }
    };
	/**
	 * Both extra fields are final and set only by the last constructor or the parcel constructor.
	 */
	public final UCIFormat uciFormat;
	public final Boolean cardPresent;

	/**
	 * super(in) must run first so that the parent consumes its own fields before the format name
	 * is read.
	 */
	public SCECreditAuthTransactionRequest(Parcel in) {
        super(in);

		// The writer always emits a constant name (Unknown for null), so valueOf never sees null
		// here.
		uciFormat = UCIFormat.valueOf(in.readString());
		// readValue returns the Boolean exactly as written, including null.
		cardPresent = (Boolean)in.readValue(Boolean.class.getClassLoader());
    }

	/**
	 * Creates a SCECreditAuthTransactionRequest object without a locale.
	 */
	public SCECreditAuthTransactionRequest(Amount transactionAmount, List<Product> products, String clientTransactionId,
                                           String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                           String transactionNotes, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt,
                                           TokenRequestParameters tokenRequestParameters, String transactionGroupId,
                                           Boolean isRecurrentBillTransaction)
	{
		// The null in sixth position is the locale. This overload omits it, while the others place
		// it between the longitude and the created time.
		this(transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart, null,
				createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters,
				transactionGroupId, isRecurrentBillTransaction);
	}

	/**
	 * Creates a SCECreditAuthTransactionRequest object.
	 */
	public SCECreditAuthTransactionRequest(Amount transactionAmount, List<Product> products, String clientTransactionId,
                                           String gpsLatitudeAtStart, String gpsLongitudeAtStart, Locale locale,
                                           String createdTime, String transactionNotes, String invoiceNumber,
                                           Boolean showNotesAndInvoiceOnReceipt, TokenRequestParameters tokenRequestParameters,
                                           String transactionGroupId, Boolean isRecurrentBillTransaction)
	{
		// Defaults the UCI format to Unknown.
		this(transactionAmount, products, clientTransactionId, gpsLatitudeAtStart,
                gpsLongitudeAtStart, locale, createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters,
                transactionGroupId, isRecurrentBillTransaction, UCIFormat.Unknown);
	}

	/**
	 * Creates a SCECreditAuthTransactionRequest object.
	 */
	public SCECreditAuthTransactionRequest(Amount transactionAmount, List<Product> products, String clientTransactionId,
                                           String gpsLatitudeAtStart, String gpsLongitudeAtStart, Locale locale, String createdTime,
                                           String transactionNotes, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt,
                                           TokenRequestParameters tokenRequestParameters, String transactionGroupId,
                                           Boolean isRecurrentBillTransaction, UCIFormat uciFormat)
	{
		// Defaults card-present to false.
		this(transactionAmount, products, clientTransactionId, gpsLatitudeAtStart,
				gpsLongitudeAtStart, locale, createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters,
				transactionGroupId, isRecurrentBillTransaction, uciFormat, false);
	}

	/**
	 * Creates a SCECreditAuthTransactionRequest object.
	 */
	public SCECreditAuthTransactionRequest(Amount transactionAmount, List<Product> products, String clientTransactionId,
                                           String gpsLatitudeAtStart, String gpsLongitudeAtStart, Locale locale, String createdTime,
                                           String transactionNotes, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt,
                                           TokenRequestParameters tokenRequestParameters, String transactionGroupId,
                                           Boolean isRecurrentBillTransaction, UCIFormat uciFormat, Boolean cardPresent)
	{
		// Defaults receipt notes to null. Example: the twelve-argument constructor ends with
		// locale null, format Unknown, card-present false and receipt notes null.
		this(transactionAmount, products, clientTransactionId, gpsLatitudeAtStart,
			gpsLongitudeAtStart, locale, createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, tokenRequestParameters,
			transactionGroupId, isRecurrentBillTransaction, uciFormat, cardPresent, null);
	}

	/**
	 * End of the chain, which every other public constructor reaches.
	 */
	public SCECreditAuthTransactionRequest(Amount transactionAmount, List<Product> products, String clientTransactionId,
										   String gpsLatitudeAtStart, String gpsLongitudeAtStart, Locale locale, String createdTime,
										   String transactionNotes, String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt,
										   TokenRequestParameters tokenRequestParameters, String transactionGroupId,
										   Boolean isRecurrentBillTransaction, UCIFormat uciFormat, Boolean cardPresent,
										   String receiptNotes)
	{
		// The locale goes to the parent as the last argument, after receipt notes. The keyed
		// credit auth request calls the same parent without a locale.
		super(TransactionType.CreditAuth, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart,
				gpsLongitudeAtStart, createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt,
				tokenRequestParameters, transactionGroupId, isRecurrentBillTransaction, receiptNotes, locale);		
		this.uciFormat = uciFormat;
		this.cardPresent = cardPresent;
	}
	
	/**
	 * Gets the formatting for the UCI string. Default: <code>{@link com.alnolix.mpos.sdk.constants.UCIFormat#Unknown}</code>
	 */
	public UCIFormat getUCIFormat() {
		return uciFormat;
	}
	
	/**
	 * Used to check if the transaction should be marked as card present.
	 */
	public Boolean isCardPresent() {
		return cardPresent;
	}

    /**
     * Returning 0 declares that the parceled form contains no file descriptors.
     */
    @Override
	public int describeContents() {
		return 0;
	}

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // Parent data first, so the two extra fields follow where the parcel constructor expects
        // them.
        super.writeToParcel(dest, flags);

        // A null format is written as Unknown, giving valueOf a valid name on read.
        dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
        // writeValue keeps a null card-present flag distinct from false.
        dest.writeValue(cardPresent);
	}
	
}
