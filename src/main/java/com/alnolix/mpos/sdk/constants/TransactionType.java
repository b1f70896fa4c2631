package com.alnolix.mpos.sdk.constants;

/**
 * Type of a transaction. The app maps these by ordinal (PosMapper.tenderOf, transactionLabel,
 * isReversalType), so the declaration order is fixed.
 */
public enum TransactionType {
    Unknown,
    Sale,
    BalanceInquiry,
    AVSOnly,
    TokenEnrollment,
    CreditSale,
    CreditRefund,
    CreditSaleVoid,
    CashSale,
    CashRefund,
    CreditAuth,
    Refund,
    CreditAuthVoid,
    CreditAuthAdjust,
    CreditRefundVoid,
    DebitRefundVoid,
    DebitSale,
    DebitRefund,
    CreditAuthCompletion,
    CreditForceSale,
    CreditSaleAdjust,
    DebitSaleVoid,
    CreditBalanceInquiry,
    CreditSalePartialVoid,
    DebitBalanceInquiry
}
