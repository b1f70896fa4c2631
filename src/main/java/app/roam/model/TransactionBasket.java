package app.roam.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection containing all of the products currently associated with a transaction
 */
public class TransactionBasket implements Serializable {
    public HashMap<String, String> data;
    public List<TransactionProduct> products;

    public TransactionStatus2 status;

    /**
     * Initializes a new instance by cloning an existing one (deep copy)
     * @param other
     */
    public TransactionBasket(TransactionBasket other) {
        // other.data must be non-null. The map and each product are copied, but the strings inside
        // are shared.
        setData(new HashMap<String, String>(other.data));
        this.status = other.status;

        List<TransactionProduct> tempList = new ArrayList<>();

        // A null products list in the source becomes an empty list here.
        if (other.products != null) {
            for (TransactionProduct orderProduct : other.products) {
                tempList.add(new TransactionProduct(orderProduct));
            }
        }
        this.products = tempList;
    }

    /**
     * Sets the collection of products for this transaction
     *
     * @param productItems - A list of all of the ProductItem instances that will be included with this transaction
     */
    public void setProducts(List<ProductItem> productItems) {
        // Replaces the list rather than appending to it. A null list gives an empty one, and each
        // product gets its own map and a null status.
        List<TransactionProduct> tempList = new ArrayList<>();

        if (productItems != null) {
            for (ProductItem item : productItems) {
                // Add the product item to the collection of products associated with the transaction
                HashMap<String, String> dict = new HashMap<>();

                // String fields are copied only when non-empty, so an item with only sku "A1"
                // gives DF67=A1 and ProductIsTaxable=0.
                if (!TextUtils.isEmpty(item.sku))
                    dict.put("DF67", item.sku);

                // [Corresponds to 'DF89']
                if (!TextUtils.isEmpty(item.quantity))
                    dict.put("DF89", item.quantity);

                // [Corresponds to 'DF7D']
                if (!TextUtils.isEmpty(item.unitOfMeasure))
                    dict.put("DF7D", item.unitOfMeasure);

                // [Corresponds to 'DF68']
                if (!TextUtils.isEmpty(item.category))
                    dict.put("DF68", item.category);

                // [Corresponds to 'DF7E']
                if (!TextUtils.isEmpty(item.brand))
                    dict.put("DF7E", item.brand);

                // [Corresponds to 'DF7F']
                if (!TextUtils.isEmpty(item.color))
                    dict.put("DF7F", item.color);

                // [Corresponds to 'ProductTaxAmount']
                if (!TextUtils.isEmpty(item.taxAmount))
                    dict.put("ProductTaxAmount", item.taxAmount);

                // [Corresponds to 'ProductDiscountAmount']
                if (!TextUtils.isEmpty(item.discountAmount))
                    dict.put("ProductDiscountAmount", item.discountAmount);

                // [Corresponds to 'ProductImageFormat']
                if (!TextUtils.isEmpty(item.imageFormat))
                    dict.put("ProductImageFormat", item.imageFormat);

                // BigDecimal.toString keeps the scale, so 8.250 is sent as "8.250".
                if(item.taxRate != null)
                    dict.put("ProductTaxRate", item.taxRate.toString());

                // Always present, as "1" or "0".
                dict.put("ProductIsTaxable", item.taxable ? "1" : "0");

                tempList.add(new TransactionProduct(dict, null));
            }
        }
        products = tempList;
    }

    /** Initializes a new instance using the given set of transaction details */
    public TransactionBasket(Map<String, String> transactionDetails) {
        // products stays null until setProducts is called.
        this.setData(transactionDetails);
    }

    /** Initializes a new instance using the given set of transaction details and list of products*/
    public TransactionBasket(Map<String, String> transactionDetails, List<ProductItem> productItems) {
        this.setData(transactionDetails);

        // Unlike setProducts(null), a null list here leaves products null.
        if (productItems != null) {
            this.setProducts(productItems);
        }
    }

    /**
     * Dictionary of all of the key / values included in a transaction, such as the card details as well
     * as custom data such as the ProductCode and Description.
     */
    public Map<String, String> getData() {
        return this.data;
    }

    /** The unique order identifier for the transaction. */
    public String getBasketId() {
        // DFD0 holds the basket ID; null when data or that key is absent.
        return this.data != null ? this.data.get("DFD0") : null;
    }

    public void setData(Map<String, String> data) {
        // data must be non-null. A HashMap, subclasses included, is kept by reference, so the
        // caller's later changes show through; any other Map type is copied.
        this.data = HashMap.class.isAssignableFrom(data.getClass())
                ? (HashMap<String, String>) data
                : new HashMap<>(data);
    }

    /**
     * Gets a human-readable representation of the current transaction.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append("Transaction::Basket ID:")
                .append(getBasketId())
                .append(", TransactionStatus:")
                .append(this.status);
        return sb.toString();
    }

    /**
     * The current status of a customer order / transaction
     */
    public enum TransactionStatus2 {
        /**
         * The order transaction process is complete
         */
        COMPLETE,

        /**
         * The order transaction process is incomplete
         */
        INCOMPLETE,
        /**
         * The order transaction has PostAuth adjustment information (like tip amount) to send to the server.
         */
        POSTAUTHINFO,
        /**
         * The order transaction has a PostAuth refund and needs to be sent to the server for processing.
         */
        POSTAUTHREFUND
    }


    }
