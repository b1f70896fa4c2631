package app.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.utils.TimeHelper;

import java.util.Locale;
import java.util.UUID;

/**
 * This class is the super class for all types of transactions
 * This class cannot be directly instantiated, an object may be created only for classes that extend from this class.
 */
public abstract class BaseTransaction implements Parcelable {
    public final String clientTransactionId;
    public final String createdTime;
    public final TransactionType type;
    public final String gpsLongitude;
    public final String gpsLatitude;
    public final String transactionNotes;
    public final String clerkId;
    public final String merchantInvoiceId;
    public final Boolean showNotesAndInvoiceOnReceipt;
    public final String orderNumber;
    public final String customReference;
    public String customData;
    public Locale locale = null;

    /**
     * Reads must follow the exact write order of writeToParcel. Note that longitude comes before
     * latitude. Subclasses read their own fields after all of these.
     */
    public BaseTransaction(Parcel source) {
        this.clientTransactionId = source.readString();
        this.createdTime = source.readString();
        this.gpsLongitude = source.readString();
        this.gpsLatitude = source.readString();
        // valueOf throws if the string is null or not a constant name. writeToParcel stores
        // type.name(), so a parcel written here always gives a valid name.
        this.type = TransactionType.valueOf(source.readString());
        this.clerkId = source.readString();
        this.transactionNotes = source.readString();
        this.merchantInvoiceId = source.readString();
        // readValue keeps a null Boolean distinct from false.
        this.showNotesAndInvoiceOnReceipt = (Boolean) source.readValue(Boolean.class.getClassLoader());
        this.customReference = source.readString();
        this.customData = source.readString();
        this.orderNumber = source.readString();
        // The locale travels as a Serializable and may come back null.
        this.locale = (Locale) source.readSerializable();
    }

    public BaseTransaction(TransactionType type, String clerkId, String gpsLongitude, String gpsLatitude,
                           String transactionNotes, String merchantInvoiceId,
                           Boolean showNotesAndInvoiceOnReceipt, String customReference, String orderNumber) {
        // Delegates with a null locale, so the preference locale applies.
        this(type, clerkId, gpsLongitude, gpsLatitude, transactionNotes, merchantInvoiceId, showNotesAndInvoiceOnReceipt, customReference, orderNumber, null);
    }

    /**
     * Constructor with locale parameter
     *
     * @param locale the locale of the transaction; when null, the locale from the preference is used
     *
     * @see Locale
     */
    public BaseTransaction(TransactionType type, String clerkId, String gpsLongitude, String gpsLatitude, String transactionNotes, String merchantInvoiceId, Boolean showNotesAndInvoiceOnReceipt, String customReference, String orderNumber, Locale locale) {
        this.type = type;
        this.clerkId = clerkId;
        //  Client Transaction Id is generated automatically at object creation
        this.clientTransactionId = UUID.randomUUID().toString();
        // The creation time is fixed here and is kept unchanged through parceling.
        this.createdTime = TimeHelper.getUTCTimestamp();
        // customData is only ever set later through setCustomData.
        this.customData = null;
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.customReference = customReference;
        this.orderNumber = orderNumber;
        if (locale != null) {
            this.locale = locale;
        } else {
            // A locale passed in always wins. Otherwise the preference locale is used.
            Ingenico ingenico = Ingenico.getInstance();

            Preference preference = ingenico.getPreference();
            // With no preference the locale stays null, so getLocale can return null.
            if (preference != null) {
                this.locale = preference.getLocale();
            }
        }

    }

    /**
     * The Client Initiated Unique Identifier for the transaction
     *
     * Automatically created through this object's constructor.
     *
     * @return The Client Initiated Unique Identifier for the transaction
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * The UTC time at which this object was created
     */
    public String getCreatedTime() {
        return createdTime;
    }

    /**
     * The Type of Transaction, for example Sale, Refund, etc
     *
     * @return The Type of Transaction, for example Sale, Refund, etc
     */
    public TransactionType getType() {
        return type;
    }

    public String getClerkID() {
        return clerkId;
    }

    /**
     * The GPS Latitude of the transaction
     *
     * @return  The GPS Latitude of the transaction
     */
    public String getGpsLatitude() {
        return gpsLatitude;
    }

    /**
     * The GPS Longitude of the transaction
     *
     * @return  The GPS Longitude of the transaction
     */
    public String getGpsLongitude() {
        return gpsLongitude;
    }

    /**
     * Optional custom data of the transaction.
     *
     * @return The custom data of the transaction, or null if none was set.
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * The user can specify some custom data for the transaction.
     *
     * @param customData The custom data of the transaction.
     */
    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * The Transaction Notes.
     *
     * @return The Transaction Notes.
     */
    public String getTransactionNotes() {
        return transactionNotes;
    }

    /**
     * A Merchant based Invoice Identifier.
     *
     * @return A Merchant based Invoice Identifier.
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * If you want to show the notes and invoice fields on the receipt, set this value to true.
     *
     * @return The value if the Notes and Invoice should be shown.
     */
    public Boolean getShowNotesAndInvoiceOnReceipt() {
        return showNotesAndInvoiceOnReceipt;
    }

    /**
     * Returns a Pass Through String.
     *
     * @return A pass through string.
     */
    public String getCustomReference() {
        return customReference;
    }

    /**
     * A user defined order number.
     *
     * @return user defined order number.
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Returns locale of object
     *
     * @return the locale of the object, if found, or null
     * @see Locale
     */
    public Locale getLocale() {
        return locale;
    }


    /**
     * Sets the locale of object
     *
     * @param locale the locale of the object
     * @see Locale
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    @Override
    public abstract int describeContents();

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read for read. Subclasses append their
        // fields after these.
        dest.writeString(this.clientTransactionId);
        dest.writeString(this.createdTime);
        dest.writeString(this.gpsLongitude);
        dest.writeString(this.gpsLatitude);
        // type must be non-null here. The enum name is what valueOf reads back.
        dest.writeString(this.type.name());
        dest.writeString(this.clerkId);
        dest.writeString(this.transactionNotes);
        dest.writeString(this.merchantInvoiceId);
        // writeValue is used so a null Boolean survives the round trip.
        dest.writeValue(this.showNotesAndInvoiceOnReceipt);
        dest.writeString(this.customReference);
        dest.writeString(this.customData);
        dest.writeString(this.orderNumber);
        // A null locale is written too and reads back as null.
        dest.writeSerializable(locale);
    }
}
