/*
 * Holds one transaction's client id, amounts, currency, discount description, entry mode,
 * transaction type, creation time and reversal reason as final values. Two constructors differ
 * only in surchargeAmount. The shorter one fixes it at zero, and the longer one takes it as an
 * argument between discountAmount and currency. Besides the getters, only toString reads the
 * fields.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ReversalReason;
import com.alnolix.mpos.sdk.constants.TransactionType;

public class PendingTransaction {
    public final String clientTransactionId;
    /**
     * Every amount is a boxed Integer and may be null, except surchargeAmount when the first
     * constructor is used. The unit of the amounts is not defined in this class.
     */
    public final Integer discountAmount;
    public final String discountDescription;
    public final String createdTime;
    public final String currency;
    public final POSEntryMode posEntryMode;
    public final ReversalReason reversalReason;
    /**
     * No relation between the parts and totalAmount is checked. For example, subtotal 1000, tip
     * 200 and total 1100 are stored exactly as given.
     */
    public final Integer subtotalAmount;
    public final Integer surchargeAmount;
    public final Integer taxAmount;
    public final Integer tipAmount;
    public final Integer totalAmount;
    public final TransactionType transactionType;

    /**
     * totalAmount comes before subtotalAmount in the argument list. Several Integer arguments sit
     * next to each other, so a swap still compiles. surchargeAmount is always 0 on this path.
     */
    public PendingTransaction(String clientTransactionId, Integer totalAmount, Integer subtotalAmount, Integer tipAmount, Integer taxAmount, Integer discountAmount, String currency, String discountDescription, POSEntryMode posEntryMode, TransactionType transactionType, String createdTime, ReversalReason reversalReason) {
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
        this.surchargeAmount = Integer.valueOf(0);
    }

    /**
     * Same as the constructor above plus surchargeAmount, which is stored as passed. A null here
     * stays null instead of becoming 0.
     */
    public PendingTransaction(String clientTransactionId, Integer totalAmount, Integer subtotalAmount, Integer tipAmount, Integer taxAmount, Integer discountAmount, Integer surchargeAmount, String currency, String discountDescription, POSEntryMode posEntryMode, TransactionType transactionType, String createdTime, ReversalReason reversalReason) {
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.surchargeAmount = surchargeAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
    }

    public String getClientTransactionId() {
        return this.clientTransactionId;
    }

    public String getCreatedTime() {
        return this.createdTime;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Integer getDiscountAmount() {
        return this.discountAmount;
    }

    public String getDiscountDescription() {
        return this.discountDescription;
    }

    public POSEntryMode getPosEntryMode() {
        return this.posEntryMode;
    }

    public ReversalReason getReversalReason() {
        return this.reversalReason;
    }

    public Integer getSubtotalAmount() {
        return this.subtotalAmount;
    }

    public Integer getSurchargeAmount() {
        return this.surchargeAmount;
    }

    public Integer getTaxAmount() {
        return this.taxAmount;
    }

    public Integer getTipAmount() {
        return this.tipAmount;
    }

    public Integer getTotalAmount() {
        return this.totalAmount;
    }

    public TransactionType getTransactionType() {
        return this.transactionType;
    }

    /**
     * Values are appended without quotes. A null prints as the text null, and the enum values use
     * their own toString.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("PendingTransaction{clientTransactionId=");
        stringBuilder.append(this.clientTransactionId);
        stringBuilder.append(", totalAmount=");
        stringBuilder.append(this.totalAmount);
        stringBuilder.append(", subtotalAmount=");
        stringBuilder.append(this.subtotalAmount);
        stringBuilder.append(", tipAmount=");
        stringBuilder.append(this.tipAmount);
        stringBuilder.append(", taxAmount=");
        stringBuilder.append(this.taxAmount);
        stringBuilder.append(", discountAmount=");
        stringBuilder.append(this.discountAmount);
        stringBuilder.append(", surchargeAmount=");
        stringBuilder.append(this.surchargeAmount);
        stringBuilder.append(", currency=");
        stringBuilder.append(this.currency);
        stringBuilder.append(", discountDescription=");
        stringBuilder.append(this.discountDescription);
        stringBuilder.append(", posEntryMode=");
        stringBuilder.append(this.posEntryMode);
        stringBuilder.append(", transactionType=");
        stringBuilder.append(this.transactionType);
        stringBuilder.append(", createdTime=");
        stringBuilder.append(this.createdTime);
        stringBuilder.append(", reversalReason=");
        stringBuilder.append(this.reversalReason);
        stringBuilder.append("}");
        return stringBuilder.toString();
    }
}
