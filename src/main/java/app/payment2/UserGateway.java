/*
 * Connects the app's dialog-callback requests to the payment SDK's user-account calls. Each SDK
 * result arrives asynchronously and is turned into a string map by PosMapper. That map holds a
 * status entry plus keys specific to the action. The login paths (online, offline and security
 * token) load the user profile into ProfileSettingsLoader, and they keep a per-user ShopDatabase
 * and a ProductRepository over it in mutable fields; clearSession and logout tear these down.
 * First-login setup chains its SDK calls one after another, and sub-merchant creation runs two
 * HTTP requests on a background task.
 */
package app.payment2;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alnolix.mpos.sdk.Ingenico;
import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.data.AccountFlags;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.jni.NativeHelper;

import app.terminal.config.TerminalConfig;
import app.roam.model.ProductRepository;
import app.roam.types.RoamAction;
import app.settings.flags.ActiveFlag2;
import app.settings.flags.FlagHolder;
import app.money.imaging.Logger;
import app.storage.secure.ShopDatabase;
import app.common.util.CommonUtils;
import payment.callback.DialogCallback;
import payment.device.ReaderOption;

import okhttp3.Response;
import okhttp3.ResponseBody;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Operations answer through the DialogCallback they are given, with a String-to-String map, and
 * never by return value. Most answers come from inside an SDK callback, so they arrive after the
 * method has returned.
 */
public final class UserGateway implements ReaderOption {
    public static UserGateway instance;
    /**
     * A non-null context is what makes logout ask the SDK to log off. Both login and
     * LoginCallbackAdapter pass it to ShopDatabase.forUser, so it must be set before either one
     * runs.
     */
    public Context context;
    /**
     * This is the per-user database. Every place that replaces it closes the previous one first,
     * so this field never leaves an earlier instance open. It is null while no user is logged in.
     */
    public ShopDatabase database;
    /**
     * Rebuilt whenever database is replaced, so it always wraps the current database. It is null
     * before any login and after clearSession.
     */
    public ProductRepository store;

    public void getSecurityQuestions2(DialogCallback<String, String> callback, Locale locale) {
        Ingenico.getInstance().user().getSecurityQuestions(new GetSecurityQuestionsCallback() {
            @Override
            public void done(Integer statusResponse, List<SecurityQuestion> securityQuestions) {
                // The map already holds the status entries, and the question entries are added to
                // it.
                Map<String, String> resp = PosMapper.requestParams(RoamAction.GetSecurityQuestions, statusResponse);
                // index counts only the questions that are kept, so skipped ones leave no gap. For
                // example, with three questions where the second has empty text, the first and
                // third get the suffixes for index 0 and 1.
                int index = 0;
                for (SecurityQuestion item : securityQuestions) {
                    if (!TextUtils.isEmpty(item.getQuestion())) {
                        // The same suffix is used for a question's id key and its text key, which
                        // keeps each id paired with its text.
                        String suffix = CommonUtils.prefixWithUnderscore(index);
                        resp.put("DFA9" + suffix, String.valueOf(item.getQuestionId()));
                        resp.put("DFAA" + suffix, item.getQuestion());
                        index++;
                    }
                }
                callback.onResponse(resp);
            }
        });
    }

    public void forgotPassword2(DialogCallback<String, String> callback, String username) {
        Ingenico.getInstance().user().forgotPassword(username, new ForgotPasswordCallback() {
            @Override
            public void done(Integer statusResponse) {
                // The response carries only the status entries built from the SDK status.
                callback.onResponse(PosMapper.requestParams(RoamAction.ForgotPassword, statusResponse));
            }
        });

    }

    public void changePassword2(DialogCallback<String, String> callback, String oldPassword, String newPassword) {
        Ingenico.getInstance().user().changePassword(oldPassword, newPassword, new ChangePasswordCallback() {
            @Override
            public void done(Integer statusResponse) {
                callback.onResponse(PosMapper.requestParams(RoamAction.ChangePassword, statusResponse));
            }
        });
    }

    public void acceptTermsAndConditions2(DialogCallback<String, String> callback) {
        Ingenico.getInstance().user().acceptTermsAndConditions(new AcceptTermsAndConditionsCallback() {
            @Override
            public void done(Integer statusResponse) {
                callback.onResponse(PosMapper.requestParams(RoamAction.AcceptTermsAndConditions, statusResponse));
            }
        });
    }

    public void updateMerchantInfo(final DialogCallback<String, String> callback,
                                   String adress1, String adress2, String businessName, String city,
                                   String email, String postalCode, String state, String instagramUrl) {
        // The constructor's argument order differs from this method's parameter order:
        // businessName comes first, adress2 second, adress1 sixth and email last. Keep this
        // mapping when either signature changes.
        EmailReceiptInfo emailReceiptInfo = new EmailReceiptInfo(businessName, adress2, city, postalCode, state, adress1, email);
        emailReceiptInfo.setInstagramUrl(instagramUrl);
        final SetEmailReceiptInfoCallback setEmailReceiptInfoCallback = new SetEmailReceiptInfoCallback() {
            @Override
            public void done(Integer statusResponse) {
                callback.onResponse(PosMapper.requestParams(RoamAction.UpdateMerchantInfo, statusResponse));
            }
        };

        Ingenico.getInstance().user().setEmailReceiptInfo(emailReceiptInfo, setEmailReceiptInfoCallback);

    }

    public void getMerchantInfo(final DialogCallback<String, String> callback) {
        Ingenico.getInstance().user().getEmailReceiptInfo(new GetEmailReceiptInfoCallback() {
            @Override
            public void done(Integer statusResponse, EmailReceiptInfo emailReceiptInfo) {
                // If the SDK returns no info, the empty map is merged and the caller receives only
                // the status entries.
                Map<String, String> resp = PosMapper.requestParams(RoamAction.GetMerchantInfo, statusResponse);
                Map<String, String> map = new HashMap<String, String>();
                if (emailReceiptInfo != null) {
                    // Callers read these fixed key strings exactly as written. A getter that
                    // returns null still adds the key with a null value, which HashMap allows.
                    map.put("DFEF", emailReceiptInfo.getBusinessName());
                    map.put("DFF0", emailReceiptInfo.getAddress1());
                    map.put("MerchantAddressLine2", emailReceiptInfo.getAddress2());
                    map.put("MerchantCity", emailReceiptInfo.getCity());
                    map.put("MerchantState", emailReceiptInfo.getState());
                    map.put("MerchantPostalCode", emailReceiptInfo.getPostalCode());
                    map.put("DFD7", emailReceiptInfo.getEmailAddress());
                    map.put("DF8D", emailReceiptInfo.getFacebookUrl());
                    map.put("DFA5", emailReceiptInfo.getMerchantMessage());
                    map.put("DF40", emailReceiptInfo.getPhoneNumber());
                    map.put("DF8E", emailReceiptInfo.getTwitterURL());
                    map.put("DF8B", emailReceiptInfo.getWebsiteUrl());
                    map.put("DF8F", emailReceiptInfo.getInstagramUrl());
                    map.put("DFB8", emailReceiptInfo.getLogoBase64());
                }
                resp.putAll(map);
                callback.onResponse(resp);
            }
        });
    }

    /**
     * The local database, the store and the loaded profile are cleared first. logout then runs
     * with sessionExpired false. The SDK is released only inside logout's callback, which fires
     * after the log-off answer, or at once if no context is set.
     */
    public void clearSession() {
        if (database != null) {
            database.close();
        }
        database = null;
        store = null;
        ProfileSettingsLoader.INSTANCE.clear();

        logout(new DialogCallback<String, String>() {
            @Override
            public void onResponse(Map<String, String> data) {
                // Release happens whatever status the log-off returned.
                Ingenico.getInstance().release();
            }
        }, false);
    }

    /**
     * Returns the shared settings that the login paths load or replace.
     */
    public TerminalConfig getSession() {
        return ProfileSettingsLoader.INSTANCE.getSettings();
    }

    /**
     * With a context set, this requests an SDK log-off and clears context at once, without
     * waiting. A second call before the answer therefore takes the else branch. The real result
     * reaches notifyLogout later. Without a context it reports status 0 straight away and makes no
     * SDK call.
     */
    public void logout(final DialogCallback<String, String> callback, final boolean sessionExpired) {
        if (context != null) {
            Ingenico.getInstance().user().logOff(new LogoffCallback() {
                @Override
                public void done(Integer statusResponse) {
                    notifyLogout(callback, statusResponse, sessionExpired);
                }
            });
            // Cleared right after the request is issued, before done can run.
            context = null;
        } else {
            notifyLogout(callback, 0, sessionExpired);
        }

    }

    public final void notifyLogout(DialogCallback<String, String> callback, Integer statusResponse, boolean sessionExpired) {
        // A null callback is accepted, and the method then does nothing.
        if (callback != null) {
            Map<String, String> map = PosMapper.requestParams(RoamAction.Logout, statusResponse);
            // The caller's flag is passed through as "1" or "0" under SessionExpired.
            String sessionExp = sessionExpired ? "1" : "0";
            map.put("SessionExpired", sessionExp);
            callback.onResponse(map);
        }
    }

    /**
     * Both token overloads use LoginCallbackAdapter. Token logins therefore answer like an online
     * login, except that they add no DFC6 requirement flags and do not call
     * configureStoreAndForward.
     */
    public void getLoginCredentialsWithSecurityToken(final DialogCallback<String, String> callback, String merchantName, String securityToken) {
        NativeHelper.loginWithSecurityToken(merchantName, securityToken, new LoginCallbackAdapter(callback));
    }

    public void getLoginCredentialsWithSecurityToken(final DialogCallback<String, String> callback, String merchantName, String securityToken,
                                                     String targetMerchant) {
        NativeHelper.loginWithSecurityTokenTargetedUsername(merchantName, securityToken, targetMerchant, new LoginCallbackAdapter(callback));
    }

    /**
     * Handles the result of a token login. Unlike login, it opens the user's database only after
     * the profile has loaded, and it names the database after the user name that the profile
     * reports.
     */
    public final class LoginCallbackAdapter implements LoginCallback {
        public DialogCallback<String, String> callback;

        public LoginCallbackAdapter(DialogCallback<String, String> callback) {
            this.callback = callback;
        }

        @Override
        public void done(Integer statusResponse, UserProfile userProfile) {
            RoamAction action = RoamAction.InitiateSession;
            Map<String, String> map;
            // A null status counts as failure. The null check must come first, because comparing
            // with 0 unboxes the Integer.
            if (statusResponse != null && statusResponse == 0) {
                // The SDK can report success while the profile fails to load. In that case the
                // answer is status 4925 and no database is opened.
                if (ProfileSettingsLoader.INSTANCE.load(userProfile)) {
                    map = PosMapper.requestMap(action, "0000");
                    final String userName = userProfile.getUserInfo().getUserName();
                    map.put("DF11", userName);
                    if (database != null) {
                        database.close();
                    }
                    // Depends on the outer context field still being set when this callback runs.
                    database = ShopDatabase.forUser(context, userName);
                    store = new ProductRepository(database);
                } else {
                    map = PosMapper.requestMap(action, "4925");
                }
                // Both branches read the configuration from userProfile, so it must be non-null
                // whenever the status is 0.
                map.put("MinAppVersionLoginRequirement", userProfile.getConfiguration().getLatestAppVersion());
                map.put("LoginOffline", Boolean.FALSE.toString());
            } else {
                // Unlike login's failure path, this one adds no LoginOffline key.
                map = PosMapper.requestParams(action, statusResponse);
            }
            callback.onResponse(map);
        }
    }

    /**
     * Reads the SDK's store-and-forward switch and copies the same value into both the receipt and
     * device config of the current settings. Those settings must already exist, which is why it
     * runs only after a profile load or after a fresh TerminalConfig is set.
     */
    public final void configureStoreAndForward() {
        boolean supportsPaymentCapture = Ingenico.getInstance().storeAndForward().isEnabled();
        ProfileSettingsLoader.INSTANCE.getSettings().setReceiptConfig(new ActiveFlag2(supportsPaymentCapture));
        ProfileSettingsLoader.INSTANCE.getSettings().setDeviceConfig(new FlagHolder(supportsPaymentCapture));
    }

    /**
     * The database for the typed user name is opened before the credentials are checked. It
     * therefore exists even if the login then fails.
     */
    public void login(final DialogCallback<String, String> callback, String username, String password, boolean allowOffline) {
        if (database != null) {
            database.close();
        }
        database = ShopDatabase.forUser(context, username);
        store = new ProductRepository(database);
        if (allowOffline) {
            Ingenico.getInstance().storeAndForward().loginOffline(username, password, new LoginOfflineCallback() {
                @Override
                public void done(Integer statusResponse) {
                    // On the offline path the settings become a new blank TerminalConfig whatever
                    // the status, and they are not loaded from a profile.
                    ProfileSettingsLoader.INSTANCE.settings = new TerminalConfig();
                    configureStoreAndForward();
                    // The SDK status is passed on as it is, and LoginOffline set to true marks
                    // this answer as coming from the offline path.
                    Map<String, String> map = PosMapper.requestParams(RoamAction.InitiateSession, statusResponse);
                    String loginOffline = Boolean.TRUE.toString();
                    map.put("LoginOffline", loginOffline);
                    callback.onResponse(map);
                }
            });

        } else {
            Ingenico.getInstance().user().login(username, password, new LoginCallback() {
                @Override
                public void done(Integer statusResponse, UserProfile userProfile) {
                    RoamAction action = RoamAction.InitiateSession;
                    Map<String, String> map;
                    if (statusResponse != null && statusResponse == 0) {
                        if (ProfileSettingsLoader.INSTANCE.load(userProfile)) {
                            configureStoreAndForward();
                            // Bit mask of the steps still required: 1 password, 2 security
                            // questions, 4 email, 8 terms. For example, a required password change
                            // plus required terms gives 0x01 | 0x08 = 9, sent as "9" in DFC6. Null
                            // account flags send "0".
                            int loginRequirements = 0x00;
                            AccountFlags accountFlags = userProfile.getUserInfo().getAccountFlags();
                            if (accountFlags != null) {
                                if (accountFlags.isChangePasswordRequired())
                                    loginRequirements = loginRequirements | 0x01;
                                if (accountFlags.isChangeSecurityQuestionsRequired())
                                    loginRequirements = loginRequirements | 0x02;
                                if (accountFlags.isChangeEmailRequired())
                                    loginRequirements = loginRequirements | 0x04;
                                if (accountFlags.isAcceptTermsAndConditionsRequired())
                                    loginRequirements = loginRequirements | 0x08;
                            }
                            map = PosMapper.requestMap(action, "0000");
                            String df = Integer.toString(loginRequirements);
                            map.put("DFC6", df);
                            map.put("DF11", userProfile.getUserInfo().getUserName());
                        } else {
                            // The profile failed to load, so the answer carries status 4925
                            // without DFC6 or DF11.
                            map = PosMapper.requestMap(action, "4925");
                        }
                        map.put("MinAppVersionLoginRequirement", userProfile.getConfiguration().getLatestAppVersion());
                        map.put("LoginOffline", Boolean.FALSE.toString());
                        callback.onResponse(map);
                    } else {
                        map = PosMapper.requestParams(action, statusResponse);
                        // Unlike LoginCallbackAdapter, the failure path here still sets
                        // LoginOffline to false.
                        map.put("LoginOffline", Boolean.FALSE.toString());
                        callback.onResponse(map);
                    }
                }
            });
        }


    }

    public void firstLoginSetup(final DialogCallback<String, String> callback, final String oldPassword, final String newPassword, final String questionId1, final String question1, final String questionId2, final String question2, final String email) {
        // oldPassword on its own does not count as work. When every other input is null, the
        // answer is status 4100 and no SDK call is made.
        if (newPassword == null && questionId1 == null && question1 == null && questionId2 == null && question2 == null && email == null) {
            callback.onResponse(PosMapper.requestMap(RoamAction.FirstLoginSetup, "4100"));
        } else {
            continueFirstLoginSetup(callback, oldPassword, newPassword, questionId1, question1, questionId2, question2, email);
        }
    }

    /**
     * Runs the steps in a fixed order: security questions, then email, then password. Each step
     * that succeeds calls this method again with its own inputs set to null, so the next branch
     * runs. A failing step answers with its status and stops the chain. For example, with
     * questions and email but no password, setSecurityQuestions succeeds, the email branch runs,
     * setUserEmail succeeds, and the final else answers status 0.
     */
    public final void continueFirstLoginSetup(final DialogCallback<String, String> callback, final String oldPassword,
                                              final String newPassword, final String questionId1, final String question1,
                                              final String questionId2, final String question2, final String email) {
        RoamAction action = RoamAction.FirstLoginSetup;
        // Any one of the four values being non-null enters this branch, but both ids are parsed.
        // Integer.parseInt(null) throws NumberFormatException, so a partial pair, such as only
        // questionId1 "3" with question1, answers 4100 before any SDK call.
        if (questionId1 != null || questionId2 != null || question1 != null || question2 != null) {
            List<SecurityQuestion> securityQuestions = new ArrayList<SecurityQuestion>();
            try {
                securityQuestions.add(new SecurityQuestion(Integer.parseInt(questionId1), null, question1));
                securityQuestions.add(new SecurityQuestion(Integer.parseInt(questionId2), null, question2));
            } catch (NumberFormatException e) {
                callback.onResponse(PosMapper.requestMap(action, "4100"));
                return;
            }
            Ingenico.getInstance().user().setSecurityQuestions(securityQuestions, new SetSecurityQuestionsCallback() {
                @Override
                public void done(Integer statusResponse) {
                    if (statusResponse != null && statusResponse == 0) {
                        continueFirstLoginSetup(callback, oldPassword, newPassword, null, null, null, null, email);
                    } else {
                        Map<String, String> map = PosMapper.requestParams(RoamAction.FirstLoginSetup, statusResponse);
                        callback.onResponse(map);
                    }
                }
            });
        } else if (email != null) {
            Ingenico.getInstance().user().setUserEmail(email, new SetUserEmailCallback() {
                @Override
                public void done(Integer statusResponse) {
                    if (statusResponse != null && statusResponse == 0) {
                        continueFirstLoginSetup(callback, oldPassword, newPassword, questionId1, question1,
                                questionId2, question2, null);
                    } else {
                        Map<String, String> map = PosMapper.requestParams(RoamAction.FirstLoginSetup, statusResponse);
                        callback.onResponse(map);
                    }
                }
            });
        } else if (newPassword != null) {
            // A null oldPassword is sent as an empty string.
            Ingenico.getInstance().user().changePassword(oldPassword == null ? "" : oldPassword, newPassword, new ChangePasswordCallback() {
                @Override
                public void done(Integer statusResponse) {
                    Map<String, String> map = PosMapper.requestParams(RoamAction.FirstLoginSetup, statusResponse);
                    callback.onResponse(map);
                }
            });
        } else {
            // When started from firstLoginSetup, this branch is reached only through the
            // recursion, after the last earlier step succeeded. It reports success as status 0.
            Map<String, String> map = PosMapper.requestParams(action, 0);
            callback.onResponse(map);
        }
    }

    /**
     * Runs two HTTP requests on a background AsyncTask. The first authenticates, and the second
     * creates a sub-merchant organization with a generated user. onPostExecute hands the result to
     * callback on the main thread. Success answers DF39 "0000" plus DF11 holding the user name,
     * and any failure answers DF39 "0006".
     */
    public void createSubMerchant(final DialogCallback<String, String> callback, final String baseUrl, final String clientVersion, final String apiKey) {
        @SuppressWarnings("unchecked")
        AsyncTask<Void, ?, Map<String, String>> asyncTask =
                new AsyncTask<Void, Object, Map<String, String>>() {
                    @Override
                    public Map<String, String> doInBackground(Void... params) {
                        Map<String, String> response = new HashMap<String, String>();
                        BoardingRequest boardingRequest = new BoardingRequest(baseUrl, apiKey, clientVersion);
                        Map<String, String> authHeaders = new HashMap<String, String>();
                        // Both requests send the same API and client version headers. The first
                        // sends X-Roam-Key, and the second sends X-Roam-Token with the session
                        // token obtained here.
                        authHeaders.put("X-Roam-ApiVersion", "6.0.0");
                        authHeaders.put("X-Roam-ClientVersion", boardingRequest.clientVersion);
                        authHeaders.put("X-Roam-Key", boardingRequest.apiKey);
                        Response authResponse = HttpClientHelper.execute(HttpClientHelper.buildCall(boardingRequest.baseUrl + "/wsapi/Authentication/", authHeaders,
                                "{\"user_name\":\"SampleParent\",\"password\":\"PASSWORD_PLACEHOLDER\"}"));
                        String session_token = null;
                        // A null response, a null body, unparsable JSON or a missing
                        // session.session_token all leave the token null. Boarding is then skipped
                        // and the answer is "0006".
                        if (authResponse != null) {
                            ResponseBody responseBody = authResponse.body();
                            if (responseBody != null) {
                                try {
                                    String authBody = responseBody.string();
                                    Logger.log("b0", "auth response received", Logger.LogLevel.DEBUG);
                                    session_token = new JSONObject(authBody).getJSONObject("session").getString("session_token");
                                } catch (Exception ex) {
                                    Logger.log("b0", "exception:" + ex, Logger.LogLevel.DEBUG);
                                    session_token = null;
                                }
                            }
                        }
                        String username = null;
                        if (session_token != null) {
                            // first attempt plus one retry
                            int count = 1;
                            // Trace of count: the first pass runs, the test sees 1 > 0 and count
                            // becomes 0, a second pass runs, and 0 > 0 ends the loop. That makes
                            // at most two requests, and a 200 breaks out earlier.
                            do {
                                String uniqueUsername = "";
                                try {
                                    // A UUID string has 32 hex digits. Only the decimal digits are
                                    // kept, more UUIDs are appended until at least 15 remain, and
                                    // the first 15 are taken.
                                    String digits = "";
                                    while (digits.length() < 15) {
                                        digits += UUID.randomUUID().toString().replaceAll("[^\\d]", "");
                                    }
                                    // The loop guarantees at least 15 digits, so this substring
                                    // cannot run short.
                                    uniqueUsername = digits.substring(0, 15); //just digits here
                                } catch (Exception ex) {
                                    Logger.logException("b0", ex);
                                }
                                Logger.log("b0", "createUniqueUsername: " + uniqueUsername, Logger.LogLevel.DEBUG);
                                Map<String, String> boardHeaders = new HashMap<String, String>();
                                boardHeaders.put("X-Roam-ApiVersion", "6.0.0");
                                boardHeaders.put("X-Roam-ClientVersion", boardingRequest.clientVersion);
                                boardHeaders.put("X-Roam-Token", session_token);
                                // The generated digits serve as both the user name and the
                                // password of the new user.
                                Response boardResponse = HttpClientHelper.execute(HttpClientHelper.buildCall(boardingRequest.baseUrl + "/wsapi/Organizations/", boardHeaders,
                                        "{\"parent_organization_user_name\": \"SampleParent\",\"organization_type\": \"SubMerchant\",\"account\": {    \"email_address\": \"noreply@mail.example\",    \"processor\": \"ppsim\",    \"processor_fields\": {        \"merchant_id\": \"12345\",        \"terminal_id\": \"001\"    }},\"account_flags\": {    \"change_email_required\": false,    \"change_password_required\": false,    \"accept_terms_and_conditions_required\": true},\"users\": [{    \"user_name\": \""
                                                + uniqueUsername + "\",    \"password\": \"" + uniqueUsername
                                                + "\",    \"first_name\": \"ROAMpay\",    \"last_name\": \"Demo\",    \"personal_email\": \"noreply@mail.example\",    \"cell_phone\": \"5555555555\"}]}"));
                                // A null response counts as a failed attempt and leads to the
                                // retry, the same as a non-200 code.
                                if (boardResponse != null) {
                                    // Only the status code is used afterwards, and the body is
                                    // never read.
                                    boardResponse.close();
                                    if (boardResponse.code() == 200) {
                                        Logger.log("b0", "boarding SUCCEEDED for: " + uniqueUsername, Logger.LogLevel.DEBUG);
                                        username = uniqueUsername;
                                        break;
                                    } else {
                                        Logger.log("b0", "boarding FAILED(" + boardResponse.code() + " for:  " + uniqueUsername, Logger.LogLevel.DEBUG);
                                    }
                                }
                            } while (count-- > 0);
                        }
                        // username is set only after a 200 answer, so it decides the result code.
                        if (username != null) {
                            response.put("DF39", "0000");
                            response.put("DF11", username);
                        } else {
                            response.put("DF39", "0006");
                        }
                        return response;
                    }

                    @Override
                    public void onPostExecute(Map<String, String> response) {
                        // onPostExecute runs on the main thread, so the callback is invoked there.
                        super.onPostExecute(response);
                        callback.onResponse(response);
                    }
                };
        asyncTask.execute();
    }

    /**
     * Returns null before any login and after clearSession.
     */
    public ProductRepository getStore() {
        return this.store;
    }
}
