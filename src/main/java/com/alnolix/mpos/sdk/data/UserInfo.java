/*
 * Holds a user's account details: one constructor fills twelve public final fields, each getter
 * returns its field unchanged, and toString prints them all. Nothing is checked or defaulted, so
 * any field may be null, including accountFlags and the security question list.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class UserInfo {
    public final AccountFlags accountFlags;
    public final String cellPhone;
    public final String firstName;
    public final String lastName;
    public final String locale;
    public final String middleNameInitial;
    public final String otherPhone;
    public final String primaryEmail;
    public final List<SecurityQuestion> securityQuestions;
    public final String title;
    public final String workPhone;
    public final String userName;

    /**
     * Arguments are positional and ten of them are Strings, so swapping two, say cellPhone and
     * workPhone, still compiles and silently stores each value in the other's field; callers must
     * keep the declared order.
     */
    public UserInfo(AccountFlags accountFlags, String cellPhone, String firstName, String lastName, String locale, String middleNameInitial, String otherPhone, String primaryEmail, List<SecurityQuestion> securityQuestions, String title, String workPhone, String userName) {
        this.accountFlags = accountFlags;
        this.cellPhone = cellPhone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
        this.middleNameInitial = middleNameInitial;
        this.otherPhone = otherPhone;
        this.primaryEmail = primaryEmail;
        // The caller's list reference is kept as is, so later changes to that list show through
        // securityQuestions and getSecurityQuestions.
        this.securityQuestions = securityQuestions;
        this.title = title;
        this.workPhone = workPhone;
        this.userName = userName;
    }

    public AccountFlags getAccountFlags() {
        return accountFlags;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocale() {
        return locale;
    }

    public String getMiddleNameInitial() {
        return middleNameInitial;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public List<SecurityQuestion> getSecurityQuestions() {
        return securityQuestions;
    }

    public String getTitle() {
        return title;
    }

    public String getUserName() {
        return userName;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    @Override
    public String toString() {
        // Prints every field, wrapping Strings in single quotes, so a null String shows as 'null';
        // accountFlags and securityQuestions are printed through their own toString.
        return "UserInfo{" +
                "accountFlags=" + accountFlags +
                ", cellPhone='" + cellPhone + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", locale='" + locale + '\'' +
                ", middleNameInitial='" + middleNameInitial + '\'' +
                ", otherPhone='" + otherPhone + '\'' +
                ", primaryEmail='" + primaryEmail + '\'' +
                ", securityQuestions=" + securityQuestions +
                ", title='" + title + '\'' +
                ", workPhone='" + workPhone + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
