/*
 * Immutable holder for four account flags: whether the user must change email, password or
 * security questions, or accept terms and conditions. The constructor sets each value once, and
 * callers read them through the public final fields or the is-getters.
 */
package com.alnolix.mpos.sdk.data;

public class AccountFlags {

    public final Boolean changeEmailRequired;
    public final Boolean changePasswordRequired;
    public final Boolean changeSecurityQuestionsRequired;
    public final Boolean acceptTermsAndConditionsRequired;

    public AccountFlags(Boolean changeEmailRequired, Boolean changePasswordRequired, Boolean changeSecurityQuestionsRequired, Boolean acceptTermsAndConditionsRequired) {
        this.changeEmailRequired = changeEmailRequired;
        this.changePasswordRequired = changePasswordRequired;
        this.changeSecurityQuestionsRequired = changeSecurityQuestionsRequired;
        this.acceptTermsAndConditionsRequired = acceptTermsAndConditionsRequired;
    }

    /**
     * Unboxes the Boolean field, so a null flag makes this getter, and each other is-getter here,
     * throw NullPointerException; read the public field directly when null is possible.
     */
    public boolean isAcceptTermsAndConditionsRequired() {
        return acceptTermsAndConditionsRequired;
    }

    public boolean isChangeEmailRequired() {
        return changeEmailRequired;
    }

    public boolean isChangePasswordRequired() {
        return changePasswordRequired;
    }

    public boolean isChangeSecurityQuestionsRequired() {
        return changeSecurityQuestionsRequired;
    }

    @Override
    public String toString() {
        // A null flag prints as null here instead of throwing as the getters do.
        return "AccountFlags{" +
                "changeEmailRequired=" + changeEmailRequired +
                ", changePasswordRequired=" + changePasswordRequired +
                ", changeSecurityQuestionsRequired=" + changeSecurityQuestionsRequired +
                ", acceptTermsAndConditionsRequired=" + acceptTermsAndConditionsRequired +
                '}';
    }
}
