/*
 * One product row of a TransactionBasket, kept as a key/value map plus a status.
 */
package app.roam.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A single product entry of a TransactionBasket
 */
public class TransactionProduct implements Serializable {

    public Map<String, String> data;
    public TransactionBasket.TransactionStatus2 status;

    public TransactionProduct(TransactionProduct transactionProduct) {
        // The copy gets its own HashMap, so edits to either map don't affect the other, while the
        // String values are shared.
        data = new HashMap<>(transactionProduct.data);
        status = transactionProduct.status;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder()
                .append("TransactionProduct::Basket ID:")
                .append(data.get("DFD0"))
                .append(", TransactionStatus:")
                .append(this.status);
        return sb.toString();
    }

    public TransactionProduct(Map<String, String> data, TransactionBasket.TransactionStatus2 status) {
        // Stores the caller's map as is; setProducts passes a fresh map per item.
        this.data = data;
        this.status = status;
    }
}
