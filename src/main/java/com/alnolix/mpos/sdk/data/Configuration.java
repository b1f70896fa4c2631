/*
 * Immutable snapshot of the settings that drive the payment flow. It holds feature switches
 * (refunds, voids, tips, manual entry, debit), verification options, small-ticket and tax
 * settings, a session timeout, accepted tender types, the currency, and nested deeplink and
 * quickflow settings. One long constructor fixes every value, and getters read them. The Boolean
 * getters unbox, so they throw on null. The timeout and threshold getters put in defaults for
 * null, and the object-typed getters return whatever was stored, null included.
 */
package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.ConfigOptions;
import com.alnolix.mpos.sdk.constants.TenderType;

import java.util.List;

public class Configuration {

    /**
     * The switches are boxed Booleans, so a missing value can be held as null; only the is-getters
     * turn them into primitives.
     */
    public final Boolean avsVerificationEnabled;
    public final Boolean collectGeoLocationEnabled;
    public final Boolean collectOptionalInformationEnabled;
    /**
     * May be null; getCurrency returns it unchanged.
     */
    public final Currency currency;
    public final Boolean cvvVerificationEnabled;
    /**
     * Kept as the String it was given; nothing here parses it into a number.
     */
    public final String defaultTaxRate;
    public final Boolean discountEnabled;
    public final Boolean editEmailReceiptEnabled;
    public final Boolean inventoryManagementEnabled;
    public final Boolean manualEntryEnabled;
    public final Boolean refundEnabled;
    /**
     * Nullable; getSessionTimeoutInMins turns null into 15.
     */
    public final Integer sessionTimeoutInMins;
    /**
     * The ConfigOptions fields (signature capture, small ticket, small ticket contactless, tax,
     * invoice number, purchase notes, custom reference) have no default and are returned as
     * stored.
     */
    public final ConfigOptions signatureCaptureConfig;
    /**
     * Set and read apart from signatureCaptureConfig; nothing here ties the two together.
     */
    public final Boolean signatureCaptureVisible;
    public final ConfigOptions smallTicketConfig;
    public final ConfigOptions smallTicketContactlessConfig;
    /**
     * The two small-ticket limits are independent of each other, and each getter turns null into
     * 2500.
     */
    public final Integer smallTicketContactlessThreshold;
    public final Integer smallTicketThreshold;
    public final Boolean smallTicketVisible;
    public final Boolean smallTicketContactlessVisible;
    public final ConfigOptions taxConfig;
    public final Boolean taxVisible;
    /**
     * Stored by reference with no copy, so later changes to the passed list show through
     * getTenderTypes.
     */
    public final List<TenderType> tenderTypes;
    public final Boolean tipEnabled;
    public final String latestAppVersion;
    public final Boolean voidEnabled;
    /**
     * refundEnabled, smartRefundEnabled and mobileRefundEnabled are separate switches; no code
     * here makes one depend on another.
     */
    public final Boolean smartRefundEnabled;
    public final Boolean mobileRefundEnabled;
    public final Boolean pinpadManualEntryEnabled;
    public final ConfigOptions captureInvoiceNumberConfig;
    public final ConfigOptions capturePurchaseNotesConfig;
    public final String paymentServiceGroupId;
    /**
     * Filled from the constructor parameter supportsDebit.
     */
    public final Boolean debitSupported;
    public final ConfigOptions captureCustomReference;
    /**
     * Both nested configurations may be null; their getters return them unchanged.
     */
    public final DeeplinkConfiguration deeplinkConfiguration;
    public final QuickflowConfiguration quickflowConfiguration;

    /**
     * Takes all 36 values by position, and many neighbouring parameters share a type, so a swapped
     * argument still compiles. Note that smallTicketContactlessThreshold comes before
     * smallTicketThreshold here, and both are Integer, so passing them the other way round
     * silently swaps the two limits.
     */
    public Configuration(
            Boolean avsVerificationEnabled,
            Boolean collectGeoLocationEnabled,
            Boolean collectOptionalInformationEnabled,
            Currency currency,
            Boolean cvvVerificationEnabled,
            String defaultTaxRate,
            Boolean discountEnabled,
            Boolean editEmailReceiptEnabled,
            Boolean inventoryManagementEnabled,
            Boolean manualEntryEnabled,
            Boolean refundEnabled,
            Integer sessionTimeoutInMins,
            ConfigOptions signatureCaptureConfig,
            Boolean signatureCaptureVisible,
            ConfigOptions smallTicketConfig,
            ConfigOptions smallTicketContactlessConfig,
            Integer smallTicketContactlessThreshold,
            Integer smallTicketThreshold,
            Boolean smallTicketVisible,
            Boolean smallTicketContactlessVisible,
            ConfigOptions taxConfig,
            Boolean taxVisible,
            List<TenderType> tenderTypes,
            Boolean tipEnabled,
            String latestAppVersion,
            Boolean voidEnabled,
            Boolean smartRefundEnabled,
            Boolean mobileRefundEnabled,
            Boolean pinpadManualEntryEnabled,
            ConfigOptions captureInvoiceNumberConfig,
            ConfigOptions capturePurchaseNotesConfig,
            String paymentServiceGroupId,
            Boolean supportsDebit,
            ConfigOptions captureCustomReference,
            DeeplinkConfiguration deeplinkConfiguration,
            QuickflowConfiguration quickflowConfiguration
            )
    {
        this.avsVerificationEnabled = avsVerificationEnabled;
        this.collectGeoLocationEnabled = collectGeoLocationEnabled;
        this.collectOptionalInformationEnabled = collectOptionalInformationEnabled;
        this.currency = currency;
        this.cvvVerificationEnabled = cvvVerificationEnabled;
        this.defaultTaxRate = defaultTaxRate;
        this.discountEnabled = discountEnabled;
        this.editEmailReceiptEnabled = editEmailReceiptEnabled;
        this.inventoryManagementEnabled = inventoryManagementEnabled;
        this.manualEntryEnabled = manualEntryEnabled;
        this.refundEnabled = refundEnabled;
        this.sessionTimeoutInMins = sessionTimeoutInMins;
        this.signatureCaptureConfig = signatureCaptureConfig;
        this.signatureCaptureVisible = signatureCaptureVisible;
        this.smallTicketConfig = smallTicketConfig;
        this.smallTicketContactlessConfig = smallTicketContactlessConfig;
        this.smallTicketContactlessThreshold = smallTicketContactlessThreshold;
        this.smallTicketThreshold = smallTicketThreshold;
        this.smallTicketVisible = smallTicketVisible;
        this.smallTicketContactlessVisible = smallTicketContactlessVisible;
        this.taxConfig = taxConfig;
        this.taxVisible = taxVisible;
        this.tenderTypes = tenderTypes;
        this.tipEnabled = tipEnabled;
        this.latestAppVersion = latestAppVersion;
        this.voidEnabled = voidEnabled;
        this.smartRefundEnabled = smartRefundEnabled;
        this.mobileRefundEnabled = mobileRefundEnabled;
        this.pinpadManualEntryEnabled = pinpadManualEntryEnabled;
        this.captureInvoiceNumberConfig = captureInvoiceNumberConfig;
        this.capturePurchaseNotesConfig = capturePurchaseNotesConfig;
        this.paymentServiceGroupId = paymentServiceGroupId;
        // The parameter is named supportsDebit, but the value lands in debitSupported, which
        // isDebitSupported reads.
        this.debitSupported = supportsDebit;
        this.captureCustomReference = captureCustomReference;
        this.deeplinkConfiguration = deeplinkConfiguration;
        this.quickflowConfiguration = quickflowConfiguration;
    }

    /**
     * Object-typed getters return the stored reference, so null passes straight to the caller.
     */
    public ConfigOptions getCaptureCustomReference() {
        return captureCustomReference;
    }

    public ConfigOptions getCaptureInvoiceNumberConfig() {
        return captureInvoiceNumberConfig;
    }

    public ConfigOptions getCapturePurchaseNotesConfig() {
        return capturePurchaseNotesConfig;
    }

    public Currency getCurrency() {
        return currency;
    }

    public DeeplinkConfiguration getDeeplinkConfiguration() {
        return deeplinkConfiguration;
    }

    public int getDefaultTax() {
        return 0;
    }

    public String getDefaultTaxRate() {
        return defaultTaxRate;
    }

    public String getLatestAppVersion() {
        return latestAppVersion;
    }

    public String getPaymentServiceGroupId() {
        return paymentServiceGroupId;
    }

    public QuickflowConfiguration getQuickflowConfiguration() {
        return quickflowConfiguration;
    }

    /**
     * Puts in 15 only when the field is null, e.g. null gives 15 and 30 gives 30; the int return
     * means callers never see null.
     */
    public int getSessionTimeoutInMins() {
        return sessionTimeoutInMins == null ? 15 : sessionTimeoutInMins;
    }

    public ConfigOptions getSignatureCaptureConfig() {
        return signatureCaptureConfig;
    }

    public ConfigOptions getSmallTicketConfig() {
        return smallTicketConfig;
    }

    public ConfigOptions getSmallTicketContactlessConfig() {
        return smallTicketContactlessConfig;
    }

    /**
     * Reads only the contactless threshold and falls back to 2500, e.g. null gives 2500 and 1000
     * gives 1000.
     */
    public int getSmallTicketContactlessThreshold() {
        return smallTicketContactlessThreshold == null ? 2500 : smallTicketContactlessThreshold;
    }

    /**
     * Same 2500 fallback, applied to the non-contactless threshold.
     */
    public int getSmallTicketThreshold() {
        return smallTicketThreshold == null ? 2500 : smallTicketThreshold;
    }

    public ConfigOptions getTaxConfig() {
        return taxConfig;
    }

    /**
     * Returns the stored list itself, which may be null.
     */
    public List<TenderType> getTenderTypes() {
        return tenderTypes;
    }

    /**
     * Unboxes the field, so a null switch throws NullPointerException. Every is-getter below
     * follows this rule, unlike the timeout and threshold getters, which put in defaults.
     */
    public boolean isAvsVerificationEnabled() {
        return avsVerificationEnabled;
    }

    public boolean isCollectGeoLocationEnabled() {
        return collectGeoLocationEnabled;
    }

    public boolean isCollectOptionalInformationEnabled() {
        return collectOptionalInformationEnabled;
    }

    public boolean isCvvVerificationEnabled() {
        return cvvVerificationEnabled;
    }

    public boolean isDebitSupported() {
        return debitSupported;
    }

    public boolean isDiscountEnabled() {
        return discountEnabled;
    }

    public boolean isEditEmailReceiptEnabled() {
        return editEmailReceiptEnabled;
    }

    public boolean isInventoryManagementEnabled() {
        return inventoryManagementEnabled;
    }

    public boolean isManualEntryEnabled() {
        return manualEntryEnabled;
    }

    public boolean isMobileRefundEnabled() {
        return mobileRefundEnabled;
    }

    public boolean isPinpadManualEntryEnabled() {
        return pinpadManualEntryEnabled;
    }

    public boolean isRefundEnabled() {
        return refundEnabled;
    }

    public boolean isSignatureCaptureVisible() {
        return signatureCaptureVisible;
    }

    public boolean isSmallTicketContactlessVisible() {
        return smallTicketContactlessVisible;
    }

    /**
     * Reads smallTicketVisible; the contactless visibility has its own getter.
     */
    public boolean isSmallTicketVisibile() {
        return smallTicketVisible;
    }

    public boolean isSmartRefundEnabled() {
        return smartRefundEnabled;
    }

    public boolean isTaxVisible() {
        return taxVisible;
    }

    public boolean isTipEnabled() {
        return tipEnabled;
    }

    public boolean isVoidEnabled() {
        return voidEnabled;
    }

    /**
     * Prints the raw fields, not the getter results, so an unset timeout or threshold shows as
     * null rather than 15 or 2500. Several labels drop the Enabled suffix of their field.
     */
    @Override
    public String toString() {
        // Null fields, including deeplinkConfiguration and quickflowConfiguration, simply print
        // as null.
        return "Configuration{\n" +
                "avsVerification=" + avsVerificationEnabled + ",\n" +
                " collectGeoLocation=" + collectGeoLocationEnabled + ",\n" +
                " collectOptionalInformation=" + collectOptionalInformationEnabled + ",\n" +
                " currency=" + currency + ",\n" +
                " cvvVerification=" + cvvVerificationEnabled + ",\n" +
                " defaultTaxRate=" + defaultTaxRate + ",\n" +
                " discount=" + discountEnabled + ",\n" +
                " editEmailReceipt=" + editEmailReceiptEnabled + ",\n" +
                " inventoryManagement=" + inventoryManagementEnabled + ",\n" +
                " manualEntry=" + manualEntryEnabled + ",\n" +
                " refund=" + refundEnabled + ",\n" +
                " sessionTimeoutInMins=" + sessionTimeoutInMins + ",\n" +
                " signatureCapture=" + signatureCaptureConfig + ",\n" +
                " signatureCaptureVisibility=" + signatureCaptureVisible + ",\n" +
                " smallTicket=" + smallTicketConfig + ",\n" +
                " smallTicketContactless=" + smallTicketContactlessConfig + ",\n" +
                " smallTicketContactlessThreshold=" + smallTicketContactlessThreshold + ",\n" +
                " smallTicketThreshold=" + smallTicketThreshold + ",\n" +
                " smallTicketVisibility=" + smallTicketVisible + ",\n" +
                " smallTicketContactlessVisibility=" + smallTicketContactlessVisible + ",\n" +
                " tax=" + taxConfig + ",\n" +
                " taxVisibility=" + taxVisible + ",\n" +
                " tenderTypes=" + tenderTypes + ",\n" +
                " tip=" + tipEnabled + ",\n" +
                " latestAppVersion=" + latestAppVersion + ",\n" +
                " voidTranasctionEnabled=" + voidEnabled + ",\n" +
                " smartRefund=" + smartRefundEnabled + ",\n" +
                " mobileRefund=" + mobileRefundEnabled + ",\n" +
                " pinpadManualEntryEnabled=" + pinpadManualEntryEnabled + ",\n" +
                " captureInvoiceNumberConfig=" + captureInvoiceNumberConfig + ",\n" +
                " capturePurchaseNotesConfig=" + capturePurchaseNotesConfig + ",\n" +
                " paymentServiceGroupId=" + paymentServiceGroupId + ",\n" +
                " supportsDebit=" + debitSupported + ",\n" +
                " captureCustomReference=" + captureCustomReference + ",\n" +
                " deeplinkConfig=" + deeplinkConfiguration + ",\n" +
                " quickflowConfig=" + quickflowConfiguration +
                '}';
    }
}
