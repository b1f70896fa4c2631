package app.roam.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class TransactionRequest implements Serializable {

    /**
     * Delegates first, so amount, flags and orderId are set before the descriptive fields.
     * customerName, productCode, description, reference and memo may all be null.
     */
    public TransactionRequest(String orderNumber, String customerName, BigDecimal amount, boolean signatureRequired, BigDecimal tipAmount, String productCode, boolean keyed, boolean offline, String description, String reference, String memo, boolean storeAndForward) {
        this(orderNumber, amount, signatureRequired, tipAmount, offline, storeAndForward);
        this.customerName = customerName;
        this.productCode = productCode;
        this.keyed = keyed;
        this.description = description;
        this.reference = reference;
        this.memo = memo;
    }

    /**
     * Leaves customerName, productCode, description, reference and memo null and keyed false.
     * transactionId stays -1 under both constructors, and amount and tipAmount are not checked for
     * null.
     */
    public TransactionRequest(String orderNumber, BigDecimal amount, boolean signatureRequired, BigDecimal tipAmount, boolean offline, boolean storeAndForward) {
        this.orderId = orderNumber;
        this.amount = amount;
        this.signatureRequired = signatureRequired;
        this.tipAmount = tipAmount;
        this.offline = offline;
        this.storeAndForward = storeAndForward;
    }

    // Transaction Identification
    /**
     * Transaction ID (-1 if not assigned)
     */
    public long transactionId = -1;
    /**
     * Order ID (external transaction reference)
     */
    public String orderId;

    // Cardholder/Order Information
    /**
     * Cardholder/Customer Name
     */
    public String customerName;
    /**
     * Order Amount
     */
    public BigDecimal amount;
    /**
     * Tip Amount
     */
    public BigDecimal tipAmount;

    // Product/Item Information
    /**
     * The product code of the order.
     */
    public String productCode;
    /**
     * Whether the card details are keyed in
     */
    public boolean keyed;
    /**
     * Description of the complete order
     */
    public String description;
    /**
     * Reference string of the order (i.e. a confirmation number).
     */
    public String reference;
    /**
     * Memo String to associate with the transaction.
     */
    public String memo;

    // Processing Options
    /**
     * Whether to force an offline transaction.
     */
    public boolean offline = false;

    // Misc
    /**
     * Whether the transaction is stored and forwarded later.
     */
    public boolean storeAndForward;

    /**
     * Whether a signature is required from the cardholder
     */
    public boolean signatureRequired = false;
}
