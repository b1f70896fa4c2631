/*
 * Holds one processor configuration as a flat set of strings that are set once through the
 * constructor and read back through getters or the public fields directly. Nothing here checks,
 * parses or converts any value, so flag-like settings such as autoClose stay raw strings and any
 * of them may be null. toString lists every field on its own line for inspection.
 */
package com.alnolix.mpos.sdk.data;

public class ProcessorInfo {
    /**
     * The fields are public and not final, so any holder can overwrite them after construction,
     * and the getters then return the new value.
     */
    public String processorName, terminalId, merchantId, apiLoginId, bankId,
            transactionKey, autoClose, groupId, deviceId, licenseId, siteId,
            softwareUserId, profileId, vendorId, uniqueIdentifier, nii,
            merchantKey, authenticationCode, password, pnsNumber, posId,
            vNumber;

    /**
     * All 22 parameters are Strings taken by position, so the compiler cannot catch two swapped
     * arguments. Callers must pass them in exactly this order, which matches the field declaration
     * order above.
     */
    public ProcessorInfo(String processorName, String terminalId,
                         String merchantId, String apiLoginId, String bankId,
                         String transactionKey, String autoClose, String groupId,
                         String deviceId, String licenseId, String siteId,
                         String softwareUserId, String profileId, String vendorId,
                         String uniqueIdentifier, String nii, String merchantKey,
                         String authenticationCode, String password, String pnsNumber,
                         String posId, String vNumber) {
        this.processorName = processorName;
        this.terminalId = terminalId;
        this.merchantId = merchantId;
        this.apiLoginId = apiLoginId;
        this.bankId = bankId;
        this.transactionKey = transactionKey;
        this.autoClose = autoClose;
        this.groupId = groupId;
        this.deviceId = deviceId;
        this.licenseId = licenseId;
        this.siteId = siteId;
        this.softwareUserId = softwareUserId;
        this.profileId = profileId;
        this.vendorId = vendorId;
        this.uniqueIdentifier = uniqueIdentifier;
        this.nii = nii;
        this.merchantKey = merchantKey;
        this.authenticationCode = authenticationCode;
        this.password = password;
        this.pnsNumber = pnsNumber;
        this.posId = posId;
        this.vNumber = vNumber;
    }

    /**
     * The getters are ordered alphabetically rather than in constructor order. Each returns its
     * field exactly as it is currently stored.
     */
    public String getApiLoginId() {
        return apiLoginId;
    }

    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public String getAutoClose() {
        return autoClose;
    }

    public String getBankId() {
        return bankId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantKey() {
        return merchantKey;
    }

    public String getNii() {
        return nii;
    }

    public String getPassword() {
        return password;
    }

    public String getPnsNumber() {
        return pnsNumber;
    }

    public String getPosId() {
        return posId;
    }

    public String getProcessorName() {
        return processorName;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getSoftwareUserId() {
        return softwareUserId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getTransactionKey() {
        return transactionKey;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public String getVendorId() {
        return vendorId;
    }

    /**
     * The lowercase v after get mirrors the field name vNumber, so callers must use this exact
     * spelling.
     */
    public String getvNumber() {
        return vNumber;
    }

    @Override
    public String toString() {
        // Each field is prefixed by a newline and a space and its value is wrapped in single
        // quotes. A null field prints as the text null inside the quotes, for example nii='null'.
        // The closing brace sits on its own line.
        return "ProcessorInfo{" +
                "\n processorName='" + processorName + '\'' +
                "\n terminalId='" + terminalId + '\'' +
                "\n merchantId='" + merchantId + '\'' +
                "\n apiLoginId='" + apiLoginId + '\'' +
                "\n bankId='" + bankId + '\'' +
                "\n transactionKey='" + transactionKey + '\'' +
                "\n autoClose='" + autoClose + '\'' +
                "\n groupId='" + groupId + '\'' +
                "\n deviceId='" + deviceId + '\'' +
                "\n licenseId='" + licenseId + '\'' +
                "\n siteId='" + siteId + '\'' +
                "\n softwareUserId='" + softwareUserId + '\'' +
                "\n profileId='" + profileId + '\'' +
                "\n vendorId='" + vendorId + '\'' +
                "\n uniqueIdentifier='" + uniqueIdentifier + '\'' +
                "\n nii='" + nii + '\'' +
                "\n merchantKey='" + merchantKey + '\'' +
                "\n authenticationCode='" + authenticationCode + '\'' +
                "\n password='" + password + '\'' +
                "\n pnsNumber='" + pnsNumber + '\'' +
                "\n posId='" + posId + '\'' +
                "\n vNumber='" + vNumber + '\'' +
                "\n }";
    }
}
