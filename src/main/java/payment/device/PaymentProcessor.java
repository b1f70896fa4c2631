/*
 * Abstract contract for running card transactions on a reader, with transaction, refund, void,
 * sale and cancel operations that report to a DialogCallback. setChoice accepts a DialogChoice
 * such as ListInput or CancelInput. A public active flag sits beside getConfig, which returns an
 * immutable ConfigInfo holding the library's name, version and capability flags.
 */
package payment.device;

import app.roam.model.TransactionBasket;
import payment.callback.DialogCallback;

/**
 * Represents the operations on the card readers during the processing of
 * payment transactions, together with the associated config information.
 */
public abstract class PaymentProcessor {

  /**
   * The field is public and mutable with no accessor; it starts false, and nothing in this class
   * sets it.
   */
  public boolean active;

  public abstract void setChoice(DialogCallback.DialogChoice choice);

  /**
   * startTransaction, startRefund and startVoid all take requestOnlineSync; startSale takes a
   * server address instead.
   */
  public abstract void startTransaction(TransactionBasket transactionBasket, DialogCallback<String, String> dialogCallback,
      boolean requestOnlineSync);

  public abstract ConfigInfo getConfig();

  public abstract void cancel(final DialogCallback<String, String> dialogCallback);

  /**
   * Among these operations, only refund also takes the keyEntryAllowed and swipeRequired flags.
   */
  public abstract void startRefund(TransactionBasket transactionBasket,
      DialogCallback<String, String> dialogCallback, boolean keyEntryAllowed, boolean swipeRequired,
      boolean requestOnlineSync);

  public abstract void startVoid(TransactionBasket transactionBasket,
      DialogCallback<String, String> dialogCallback, boolean requestOnlineSync);

  public abstract void startSale(String serverAddress, DialogCallback<String, String> dialogCallback);

  /**
   * Every field is final and set once in the constructor, so a changed setting needs a new
   * instance.
   */
  public static class ConfigInfo {

    public final String libraryName;
    public final String libraryVersion;
    public final boolean offlineAllowed;
    public final boolean abortDuringSignatureAllowed;
    public final boolean keyedCardPaymentAllowed;
    public final boolean checkPaymentAllowed;
    public final boolean cardReaderRequiredForVoid;
    public final boolean cardReaderRequiredForRefund;
    public final boolean cardReaderRequiredForSale;
    public final boolean cardReaderRequiredForCloseBatch;
    public final boolean cardReaderRequiredForRecovery;
    public final boolean troubleshootInfoProvided;
    public final boolean refundRecorded;
    public final boolean initForSale;
    public final boolean initForVoid;
    public final boolean initForRefund;

    /**
     * Builds one labelled line per field, each ending in a newline, in an order that differs from
     * the field order; booleans print as true or false, and a null name or version prints as null.
     * For example, offlineAllowed set to true yields the line "Offline Transaction allowed ?
     * true".
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();

      builder
          .append("Library Name - ").append(libraryName).append("\n")
          .append("Library Version - ").append(libraryVersion).append("\n")
          .append("Keyed Card Payment allowed ? ").append(keyedCardPaymentAllowed).append("\n")
          .append("Abort Transaction allowed during signature capture ? ").append(abortDuringSignatureAllowed).append("\n")
          .append("Check Payment allowed ? ").append(checkPaymentAllowed).append("\n")
          .append("Offline Transaction allowed ? ").append(offlineAllowed).append("\n")
          .append("Card Reader required for sale ? ").append(cardReaderRequiredForSale).append("\n")
          .append("Card Reader required for void ? ").append(cardReaderRequiredForVoid).append("\n")
          .append("Card Reader required for refund ? ").append(cardReaderRequiredForRefund).append("\n")
          .append("Card Reader required for recovery ? ").append(cardReaderRequiredForRecovery).append("\n")
          .append("Card Reader required for close batch ? ").append(cardReaderRequiredForCloseBatch).append("\n")
          .append("Troubleshoot Info Provided ? ").append(troubleshootInfoProvided).append("\n")
          .append("Should Refund transaction be recorded ? ").append(refundRecorded).append("\n")
          .append("Card Reader initialization needed for sale ? ").append(initForSale).append("\n")
          .append("Card Reader initialization needed for void ? ").append(initForVoid).append("\n")
          .append("Card Reader initialization needed for refund ? ").append(initForRefund).append("\n");

      return builder.toString();
    }


    /**
     * The parameter order differs from the field order, with cardReaderRequiredForSale coming
     * before Void and Refund here. All fourteen flags are booleans, so a swapped pair still
     * compiles; positional calls must follow this signature.
     */
    public ConfigInfo(String libraryName, String libraryVersion, boolean offlineAllowed,
        boolean abortDuringSignatureAllowed, boolean keyedCardPaymentAllowed, boolean checkPaymentAllowed,
        boolean cardReaderRequiredForSale, boolean cardReaderRequiredForVoid,
        boolean cardReaderRequiredForRefund, boolean cardReaderRequiredForCloseBatch, boolean cardReaderRequiredForRecovery,
        boolean troubleshootInfoProvided, boolean refundRecorded, boolean initForSale,
        boolean initForVoid, boolean initForRefund) {
      this.libraryName = libraryName;
      this.libraryVersion = libraryVersion;
      this.offlineAllowed = offlineAllowed;
      this.abortDuringSignatureAllowed = abortDuringSignatureAllowed;
      this.keyedCardPaymentAllowed = keyedCardPaymentAllowed;
      this.checkPaymentAllowed = checkPaymentAllowed;
      this.cardReaderRequiredForVoid = cardReaderRequiredForVoid;
      this.cardReaderRequiredForRefund = cardReaderRequiredForRefund;
      this.cardReaderRequiredForSale = cardReaderRequiredForSale;
      this.cardReaderRequiredForCloseBatch = cardReaderRequiredForCloseBatch;
      this.cardReaderRequiredForRecovery = cardReaderRequiredForRecovery;
      this.troubleshootInfoProvided = troubleshootInfoProvided;
      this.refundRecorded = refundRecorded;
      this.initForSale = initForSale;
      this.initForVoid = initForVoid;
      this.initForRefund = initForRefund;
    }

    /**
     * Only the refund and void reader requirements have accessors; the other flags are read
     * through the public fields.
     */
    public boolean isCardReaderRequiredForRefund() {
      return cardReaderRequiredForRefund;
    }

    public boolean isCardReaderRequiredForVoid() {
      return cardReaderRequiredForVoid;
    }
  }

}
