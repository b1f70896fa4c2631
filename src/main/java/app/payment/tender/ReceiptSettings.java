/*
 * A mutable value holder for a transaction, number formatter, currency label, content resolver and
 * enabled flag; only the transaction reference is final, and the constructor stores each argument
 * as given.
 */
package app.payment.tender;

import android.content.ContentResolver;

import app.data.payment.PaymentTransaction;

import java.text.DecimalFormat;

public final class ReceiptSettings {
    public final PaymentTransaction processor;
    public DecimalFormat formatter;
    public String currencyLabel;
    public ContentResolver resolver;
    public boolean enabled;

    public ReceiptSettings(PaymentTransaction manager, DecimalFormat texter,
                           String cause, ContentResolver node, boolean strategy) {
        this.processor = manager;
        this.formatter = texter;
        this.currencyLabel = cause;
        this.resolver = node;
        this.enabled = strategy;
    }
}
