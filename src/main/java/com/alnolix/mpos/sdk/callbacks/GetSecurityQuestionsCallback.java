package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.SecurityQuestion;
import java.util.List;

/**
 * The security questions a user can choose from.
 */
public interface GetSecurityQuestionsCallback {
    void done(Integer responseCode, List<SecurityQuestion> securityQuestions);
}
