/*
 * Holds a keyed credit force sale: a caller-supplied Card, an authorization code and a system
 * trace audit number, on top of the product transaction fields. Seven public constructors form a
 * chain in which each shorter one fills in one default and delegates to the next longer one. The
 * last passes CreditForceSale and the shared fields to the parent and stores the extra fields.
 * When parceled, the parent's data comes first, followed by card, authorization code, audit
 * number, UCI format name and card-present flag; the parcel constructor reads them in exactly that
 * order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

import app.transaction.ProductTransaction;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * Its constructors pass no token request parameters to the parent; the card data travels in this
 * class's own Card field instead.
 */
public class KeyedCreditForceSaleTransactionRequest extends ProductTransaction{
	/**
	 * Not final, so the card can be replaced after construction; writeToParcel serializes whatever
	 * the field holds at that moment.
	 */
	public Card card;
	public final String authorizationCode;
	public final Integer systemTraceAuditNumber;
	/**
	 * Also reassignable after construction; if it is null when parceled, it is written as Unknown.
	 */
	public UCIFormat uciFormat;	
	public final Boolean cardPresent;
	
	public static final Creator<KeyedCreditForceSaleTransactionRequest> CREATOR = new Creator<KeyedCreditForceSaleTransactionRequest>() {
		@Override
		public KeyedCreditForceSaleTransactionRequest createFromParcel(Parcel in) {
			return new KeyedCreditForceSaleTransactionRequest(in);
		}

		@Override
		public KeyedCreditForceSaleTransactionRequest[] newArray(int size) {
			return new KeyedCreditForceSaleTransactionRequest[size];
		}
	};
	
	/**
	 * Reads after super(in) in the same order writeToParcel writes. Changing either side alone
	 * would shift every later field.
	 */
	public KeyedCreditForceSaleTransactionRequest(Parcel in) {
		super(in);

		// Uses the Card class loader; a null card written by writeParcelable comes back as null.
		card = in.readParcelable(Card.class.getClassLoader());
		authorizationCode = in.readString();
		// readValue keeps a null audit number as null rather than turning it into zero.
		systemTraceAuditNumber = (Integer)in.readValue(Integer.class.getClassLoader());
		// valueOf always receives a valid constant name here, because the writer emits Unknown in
		// place of null.
		uciFormat = UCIFormat.valueOf(in.readString());
		cardPresent = (Boolean)in.readValue(Boolean.class.getClassLoader());
	}

	/**
	 * Creates a KeyedCreditForceSaleTransactionRequest object for a keyed credit force sale.
	 * 
	 * Card Information uses a 'Card' Object.
	 */
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber) {
		// Defaults transaction notes, invoice number and the show-on-receipt flag to null.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, authorizationCode, systemTraceAuditNumber, null, null, null);
	}

	/**
	 * Creates a KeyedCreditForceSaleTransactionRequest object for a keyed credit force sale.
	 * 
	 * Card Information uses a 'Card' Object.
	 */
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
                                                  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt) {
		// Defaults the transaction group id to null.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, authorizationCode, systemTraceAuditNumber, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, null);
	}

	/**
	 * Creates a KeyedCreditForceSaleTransactionRequest object for a keyed credit force sale.
	 * 
	 * Card Information uses a 'Card' Object.
	 */
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
                                                  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId) {
		// Defaults the recurrent-bill flag to false.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, authorizationCode, systemTraceAuditNumber, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, transactionGroupId, false);
	}

	/**
	 * Creates a KeyedCreditForceSaleTransactionRequest object for a keyed credit force sale.
	 * 
	 * Card Information uses a 'Card' Object.
	 */
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
                                                  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
                                                  Boolean isRecurrentBillTransaction) {
		// Defaults the UCI format to Unknown, the same value writeToParcel uses for a null format.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, authorizationCode, systemTraceAuditNumber, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt,
                transactionGroupId, isRecurrentBillTransaction, UCIFormat.Unknown);
	}
	
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
                                                  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
                                                  Boolean isRecurrentBillTransaction, UCIFormat uciFormat) {
		// Defaults card-present to false.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
                createdTime, authorizationCode, systemTraceAuditNumber, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt,
                transactionGroupId, isRecurrentBillTransaction, uciFormat, false);
	}

	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
                                                  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
                                                  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
                                                  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
                                                  Boolean isRecurrentBillTransaction, UCIFormat uciFormat, Boolean cardPresent) {
		// Defaults receipt notes to null. Example: the nine-argument constructor ends with notes,
		// invoice, show flag, group id and receipt notes null, recurrent false, format Unknown and
		// card-present false.
		this(card, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
				createdTime, authorizationCode, systemTraceAuditNumber, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt,
				transactionGroupId, isRecurrentBillTransaction, uciFormat, cardPresent, null);
	}

	/**
	 * End of the chain, which every other public constructor reaches.
	 */
	public KeyedCreditForceSaleTransactionRequest(Card card, Amount transactionAmount, List<Product> products, String clientTransactionId,
												  String gpsLatitudeAtStart, String gpsLongitudeAtStart, String createdTime,
												  String authorizationCode, Integer systemTraceAuditNumber, String transactionNotes,
												  String invoiceNumber, Boolean showNotesAndInvoiceOnReceipt, String transactionGroupId,
												  Boolean isRecurrentBillTransaction, UCIFormat uciFormat, Boolean cardPresent,
												  String receiptNotes) {
		// This constructor fixes the type to CreditForceSale. The card, authorization code and
		// audit number are not passed to the parent but stored below.
		super(TransactionType.CreditForceSale, transactionAmount, products, clientTransactionId, gpsLatitudeAtStart, gpsLongitudeAtStart,
				createdTime, transactionNotes, invoiceNumber, showNotesAndInvoiceOnReceipt, transactionGroupId, isRecurrentBillTransaction,
				receiptNotes);
		this.authorizationCode = authorizationCode;
		this.card = card;
		this.systemTraceAuditNumber = systemTraceAuditNumber;
		this.uciFormat = uciFormat;
		this.cardPresent = cardPresent;
	}
	
	/**
	 * Retrieves the card data object which contains the card's information.
	 */
	public Card getCard() {
		return card;
	}

	/**
	 * Retrieves the authorization code.
	 */
	public String getAuthorizationCode() {
		return authorizationCode;
	}

	/**
	 * Gets the system trace audit number (STAN).
	 */
	public Integer getSystemTraceAuditNumber() {
		return systemTraceAuditNumber;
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
	    // Parent data is written first, matching the super(in) call at the start of the parcel
	    // constructor.
	    super.writeToParcel(dest, flags);
	    
		// Passing flags on lets the Card's own writeToParcel see the same write flags.
		dest.writeParcelable(card, flags);
		dest.writeString(authorizationCode);
		dest.writeValue(systemTraceAuditNumber);
	    // A null format becomes Unknown, so the reader's valueOf always gets a valid name.
	    dest.writeString(uciFormat != null ? uciFormat.name() : UCIFormat.Unknown.name());
	    dest.writeValue(cardPresent);
	}

}
