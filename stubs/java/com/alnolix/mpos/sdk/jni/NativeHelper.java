/*
 * Stand-in for the payment SDK's native library (libroamEmvSdkNative, reached through JNI) and for the
 * payment gateway behind it. It signs in the accounts listed in stubs/accounts.properties, keeps a ledger
 * of the transactions it authorizes (approved or declined from the request: amount, card number check
 * digit, expiry), and answers history, details, summaries, refunds, voids, stored (offline) transactions,
 * receipts and signatures from that ledger. Reader calls go to the reader library (RoamReaderUnifiedAPI)
 * for the selected reader type; a card sale with the reader runs the reader's EMV transaction (its
 * TransactionManager): the card is read, authorized online against the ledger, and completed. The pairings a reader offers (a passkey over the audio jack, a light sequence over
 * Bluetooth) wait for the user's answer; the battery level is the device stand-in's; a firmware update is
 * due when GatewayWebServer publishes a newer user firmware than the reader runs, and installs from the
 * URL of the app's reader_firmware_url resource. Every result is posted to the main looper, as the native
 * layer does.
 */
package com.alnolix.mpos.sdk.jni;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alnolix.mpos.sdk.callbacks.AcceptTermsAndConditionsCallback;
import com.alnolix.mpos.sdk.callbacks.ChangePasswordCallback;
import com.alnolix.mpos.sdk.callbacks.CheckDeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.CheckFirmwareUpdateCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureApplicationSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureBeepCallback;
import com.alnolix.mpos.sdk.callbacks.ConfigureIdleShutdownTimeoutCallback;
import com.alnolix.mpos.sdk.callbacks.DeleteStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceSetupWithProgressCallback;
import com.alnolix.mpos.sdk.callbacks.DeviceStatusAndEMVConfigurationHandler;
import com.alnolix.mpos.sdk.callbacks.DisplayTextCallback;
import com.alnolix.mpos.sdk.callbacks.EmailReceiptCallback;
import com.alnolix.mpos.sdk.callbacks.EnableDeviceLoggingCallback;
import com.alnolix.mpos.sdk.callbacks.ForgotPasswordCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelCallback;
import com.alnolix.mpos.sdk.callbacks.GetBatteryLevelWithChargingStatusCallback;
import com.alnolix.mpos.sdk.callbacks.GetCardDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetFirmwarePackageInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetInvoiceHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetPendingTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetProcessorInfoCallback;
import com.alnolix.mpos.sdk.callbacks.GetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetSerialNumberCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.GetStoredTransactionsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionDetailsCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionHistoryCallback;
import com.alnolix.mpos.sdk.callbacks.GetTransactionsSummaryCallback;
import com.alnolix.mpos.sdk.callbacks.LoginCallback;
import com.alnolix.mpos.sdk.callbacks.LoginOfflineCallback;
import com.alnolix.mpos.sdk.callbacks.LogoffCallback;
import com.alnolix.mpos.sdk.callbacks.PingCallback;
import com.alnolix.mpos.sdk.callbacks.ReadMagneticCardDataCallback;
import com.alnolix.mpos.sdk.callbacks.RefreshUserSessionCallback;
import com.alnolix.mpos.sdk.callbacks.ResetDeviceCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveDeviceLogCallback;
import com.alnolix.mpos.sdk.callbacks.RetrieveTipAmountCallback;
import com.alnolix.mpos.sdk.callbacks.ReversePendingTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.SelectE2EKeyCallback;
import com.alnolix.mpos.sdk.callbacks.SetEmailReceiptInfoCallback;
import com.alnolix.mpos.sdk.callbacks.SetSecurityQuestionsCallback;
import com.alnolix.mpos.sdk.callbacks.SetUserEmailCallback;
import com.alnolix.mpos.sdk.callbacks.SetVasMerchantCallback;
import com.alnolix.mpos.sdk.callbacks.ShowHomeScreenCallback;
import com.alnolix.mpos.sdk.callbacks.ShowMenuOptionsCallback;
import com.alnolix.mpos.sdk.callbacks.StoreReceiptForStoredTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.callbacks.TransactionTypeSelectionCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateFirmwareCallback;
import com.alnolix.mpos.sdk.callbacks.UpdateTransactionCallback;
import com.alnolix.mpos.sdk.callbacks.UploadSignatureCallback;
import com.alnolix.mpos.sdk.callbacks.WaitForCardRemovalCallback;
import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CVVResponse;
import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.ConfigOptions;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TenderType;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.AccountFlags;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Capabilities;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.CardholderInfo;
import com.alnolix.mpos.sdk.data.Configuration;
import com.alnolix.mpos.sdk.data.Currency;
import com.alnolix.mpos.sdk.data.DeeplinkConfiguration;
import com.alnolix.mpos.sdk.data.EmailReceiptInfo;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.EmvOfflineData;
import com.alnolix.mpos.sdk.data.FirmwareInfo;
import com.alnolix.mpos.sdk.data.InvoiceHistorySummary;
import com.alnolix.mpos.sdk.data.PendingTransaction;
import com.alnolix.mpos.sdk.data.Preference;
import com.alnolix.mpos.sdk.data.Processor;
import com.alnolix.mpos.sdk.data.ProcessorInfo;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.QuickflowConfiguration;
import com.alnolix.mpos.sdk.data.SecurityQuestion;
import com.alnolix.mpos.sdk.data.Session;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;
import com.alnolix.mpos.sdk.data.TokenResponseParameters;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.alnolix.mpos.sdk.data.TransactionHistorySummary;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.TransactionsSummary;
import com.alnolix.mpos.sdk.data.UserInfo;
import com.alnolix.mpos.sdk.data.UserProfile;
import com.alnolix.mpos.sdk.data.VasData;
import com.alnolix.mpos.sdk.request.AVSOnlyTransactionRequest;
import com.alnolix.mpos.sdk.request.BalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CashRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthCompleteTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditReauthTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditResaleTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleAdjustTransactionRequest;
import com.alnolix.mpos.sdk.request.CreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitBalanceInquiryTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitCardRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.DebitSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCardSaleTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditAuthTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditForceSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedCreditRefundTransactionWithCardReaderRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.KeyedTokenEnrollmentWithCardReaderTransactionRequest;
import com.alnolix.mpos.sdk.request.PartialVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.RefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditRefundTransactionRequest;
import com.alnolix.mpos.sdk.request.SCECreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.SCETransactionRequest;
import com.alnolix.mpos.sdk.request.SaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCashSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardCreditSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedCardSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardKeyedTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardTokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.StoreAndForwardVoidTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenAuthTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenEnrollmentTransactionRequest;
import com.alnolix.mpos.sdk.request.TokenSaleTransactionRequest;
import com.alnolix.mpos.sdk.request.VoidTransactionRequest;
import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.alnolix.mpos.sdk.utils.NativeDelegate;
import com.alnolix.mpos.sdk.utils.Runner;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.LoggerInterface;
import com.valnetia.roamreaderunifiedapi.RoamReaderUnifiedAPI;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListener;
import com.valnetia.roamreaderunifiedapi.callback.AudioJackPairingListenerWithDevice;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.landicorp.emv.comm.api.StandInReader;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.valnetia.roamreaderunifiedapi.callback.ReleaseHandler;
import com.valnetia.roamreaderunifiedapi.callback.SearchListener;
import com.valnetia.roamreaderunifiedapi.callback.TurnOnDeviceCallback;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.alnolix.mpos.sdk.data.FirmwarePackageInfo;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;

import app.transaction.BaseTransaction;
import app.transaction.ProductTransaction;
import app.transaction.TokenTransaction;

import java.io.File;
import java.io.FileReader;
import java.util.zip.CRC32;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

public final class NativeHelper {

    // Result codes of the native layer
    public static final int OK = 0;
    public static final int INVALID_CREDENTIALS = 2013;
    public static final int INVALID_REQUEST = 2011;
    public static final int INVALID_SESSION = 4995;
    public static final int NOT_FOUND = 4950;
    public static final int ABORTED = 4945;
    public static final int DEVICE_NOT_READY = 4911;
    public static final int INVALID_AMOUNT = 7013;
    public static final int INVALID_CARD_NUMBER = 7014;
    public static final int EXPIRED_CARD = 7054;
    public static final int DEVICE_ERROR = 4951;
    public static final int NOT_SUPPORTED = 4949;
    public static final int GETTING_ONLINE_AUTHORIZATION = 1402;
    /** A stored transaction the gateway refuses on upload: taken more than STORE_DAYS days ago. */
    public static final int STORED_REFUSED = 2500;
    public static final int STORE_DAYS = 7;

    static final String ZONE = "UTC";

    /** Days the gateway's clock runs behind: the start host's sale step takes sales on earlier days with it. */
    public static int daysBack;

    // Set up by Ingenico.initialize
    static NativeDelegate nativeDelegate;
    static String apiKey;
    static Preference preference;
    static URLConnectionImpl mcmRequestDelegate;
    static boolean logging;
    static boolean diagnostics;
    static LoggerInterface customLogger;

    // ---------------------------------------------------------------- accounts and session

    static final class Account {
        final String userName;
        String password;
        String email;
        boolean acceptTerms, changeEmail, changePassword, changeQuestions;
        final boolean offline, parent, avs, geolocation, smallTicket, voids, quickFlow, pinpad;
        String parentName;
        final List<SecurityQuestion> answers = new ArrayList<>();
        EmailReceiptInfo receiptInfo;

        /** business: the merchant's business name, address, city, state and postal code, as the gateway boarded them. */
        Account(String userName, String password, String email, List<String> options, String... business) {
            this.userName = userName;
            this.password = password;
            this.email = email;
            acceptTerms = options.contains("terms");
            changeEmail = options.contains("email");
            changePassword = options.contains("password");
            changeQuestions = options.contains("questions");
            offline = options.contains("offline");
            parent = options.contains("parent");
            avs = options.contains("avs");
            geolocation = options.contains("geolocation");
            smallTicket = options.contains("smallticket");
            voids = options.contains("voids");
            quickFlow = options.contains("quickflow");
            pinpad = options.contains("pinpad");
            business = Arrays.copyOf(business, 5);
            receiptInfo = new EmailReceiptInfo(email, null, null, null, null, null, null, business[0], business[1], null,
                    business[2], business[3], "US", business[4]);
        }
    }

    static Map<String, Account> accounts;
    /** App links: security tokens (token.<token> = user), readers' users (reader.<serial> = user), replies (applink.<user>). */
    static final Map<String, String> appLinks = new HashMap<>();
    static final Map<Integer, String> questions = new LinkedHashMap<>();
    static Account user;
    static boolean offlineSession;
    static String sessionToken;
    static long sessionExpiry;

    /** Reads the accounts file once: stubs/accounts.properties, or the file named by -Dgateway.accounts. */
    static synchronized Map<String, Account> accounts() {
        if (accounts == null) {
            accounts = new HashMap<>();
            Properties file = new Properties();
            try (Reader reader = new FileReader(new File(System.getProperty("gateway.accounts", "stubs/accounts.properties")))) {
                file.load(reader);
            } catch (IOException e) {
                log("no accounts file: " + e);
            }
            for (String key : file.stringPropertyNames()) {
                String value = file.getProperty(key).trim();
                if (key.startsWith("account.")) {
                    String[] parts = (value + " | | | | | | | ").split("\\|", -1);
                    List<String> options = new ArrayList<>();
                    for (String option : parts[2].split(",")) {
                        options.add(option.trim());
                    }
                    String email = parts[1].trim();
                    String name = key.substring("account.".length());
                    accounts.put(name, new Account(name, parts[0].trim(), email.isEmpty() ? null : email, options,
                            parts[3].trim(), parts[4].trim(), parts[5].trim(), parts[6].trim(), parts[7].trim()));
                } else if (key.startsWith("prepaid.")) {
                    prepaid.put(key.substring("prepaid.".length()), Integer.valueOf(value));
                } else if (key.startsWith("question.")) {
                    questions.put(Integer.valueOf(key.substring("question.".length())), value);
                } else if (key.startsWith("token.") || key.startsWith("reader.") || key.startsWith("applink.")) {
                    appLinks.put(key, value);
                }
            }
        }
        return accounts;
    }

    static synchronized Account check(String userName, String password) {
        Account account = accounts().get(userName);
        return account != null && account.password.equals(password) ? account : null;
    }

    static void startSession(Account account, boolean offline) {
        user = account;
        offlineSession = offline;
        sessionToken = UUID.randomUUID().toString();
        touchSession();
    }

    static void touchSession() {
        sessionExpiry = System.currentTimeMillis() + sessionTimeoutMinutes() * 60000L;
    }

    static int sessionTimeoutMinutes() {
        return 15;
    }

    /** The signed-in account, or null when nobody is signed in or the session has run out. */
    static synchronized Account session() {
        if (user != null && System.currentTimeMillis() > sessionExpiry) {
            user = null;
        }
        if (user != null) {
            touchSession();
        }
        return user;
    }

    /** The signed-in account when the gateway can be reached, that is when the login was not an offline one. */
    static synchronized Account online() {
        Account account = session();
        return offlineSession ? null : account;
    }

    /**
     * The gateway's authentication for the demo boarding stand-in: a session token for an account
     * that may board sub-merchants, or null when refused.
     */
    public static synchronized String authenticate(String userName, String password) {
        Account account = check(userName, password);
        if (account == null || !account.parent) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        parentTokens.put(token, account);
        return token;
    }

    static final Map<String, Account> parentTokens = new HashMap<>();

    /**
     * The gateway's organization boarding for the demo boarding stand-in: adds a sub-merchant user
     * under the parent whose token is given. options as in the accounts file. False when the token is
     * unknown or the user name is taken.
     */
    public static synchronized boolean addSubMerchant(String parentToken, String userName, String password, String email, List<String> options) {
        if (!parentTokens.containsKey(parentToken) || userName == null || userName.isEmpty() || accounts().containsKey(userName)) {
            return false;
        }
        Account parent = parentTokens.get(parentToken);
        EmailReceiptInfo business = parent.receiptInfo;
        Account subMerchant = new Account(userName, password, email, options, business.businessName, business.address1,
                business.city, business.state, business.postalCode);
        subMerchant.parentName = parent.userName;
        accounts().put(userName, subMerchant);
        return true;
    }

    static UserProfile profile(Account account) {
        ConfigOptions smallTicket = account.smallTicket ? ConfigOptions.Optional : ConfigOptions.Off;
        Configuration configuration = new Configuration(
                account.avs, account.geolocation, true, new Currency("USD", 840, "$"), true, "0", true, true, true, true, !account.voids,
                sessionTimeoutMinutes(), ConfigOptions.Optional, true, smallTicket, smallTicket, 2500, 2500,
                false, false, ConfigOptions.Optional, true, Arrays.asList(TenderType.Cash, TenderType.Credit), true, System.getProperty("gateway.minAppVersion", "1.0"),
                true, !account.voids, !account.voids, account.pinpad, ConfigOptions.Optional, ConfigOptions.Optional, account.userName, false,
                ConfigOptions.Optional,
                deeplink(account.userName),
                new QuickflowConfiguration(account.quickFlow));
        UserInfo userInfo = new UserInfo(
                new AccountFlags(account.changeEmail, account.changePassword, account.changeQuestions, account.acceptTerms),
                null, account.userName, null, "en-US", null, null, account.email, new ArrayList<>(account.answers), null, null,
                account.userName);
        return new UserProfile(account.userName, configuration, new Session(sessionToken, expiration()), account.userName,
                "001", userInfo, new Processor("Gateway stand-in", "default", null), getCurrentCapabilities());
    }

    /** The account's app-link reply: applink.<user> = <reply strategy> | <callback URL> | <secret>, none when not listed. */
    static DeeplinkConfiguration deeplink(String userName) {
        String[] reply = (appLinks.getOrDefault("applink." + userName, "UNKNOWN") + " | | ").split("\\|", -1);
        DeeplinkConfiguration.ReplyStrategy strategy = DeeplinkConfiguration.ReplyStrategy.valueOf(reply[0].trim());
        return new DeeplinkConfiguration(strategy != DeeplinkConfiguration.ReplyStrategy.UNKNOWN, reply[1].trim().isEmpty() ? null : reply[1].trim(),
                reply[2].trim().isEmpty() ? null : reply[2].trim(), strategy, DeeplinkConfiguration.PiiData.UNKNOWN);
    }

    static String expiration() {
        return format("yyyyMMddHHmmss", new Date(sessionExpiry));
    }

    // ---------------------------------------------------------------- global

    public static void setNativeDelegate(NativeDelegate delegate) {
        nativeDelegate = delegate;
    }

    public static void initializeRoam(String key, String userName, String password, Preference pref) {
        apiKey = key;
        preference = pref;
        accounts();
    }

    public static void setMCMRequestDelegate(URLConnectionImpl delegate) {
        mcmRequestDelegate = delegate;
    }

    public static void updatePreference(Preference pref) {
        preference = pref;
    }

    public static void release() {
        releaseDevice();
    }

    public static void sendDiagnostics(boolean enabled) {
        diagnostics = enabled;
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
    }

    public static void setCustomLogger(LoggerInterface logger) {
        customLogger = logger;
    }

    public static void ping(final PingCallback callback) {
        post(() -> callback.done(OK));
    }

    public static Capabilities getCurrentCapabilities() {
        Account account = user;
        return new Capabilities(account != null && account.offline, device.connected, FirmwareUpdateAction.None);
    }

    static void log(String message) {
        if (logging) {
            System.out.println("NativeHelper: " + message);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    // ---------------------------------------------------------------- user

    public static void loginWithUserCredentials(String userName, String password, final LoginCallback callback) {
        final UserProfile profile;
        synchronized (NativeHelper.class) {
            Account account = check(userName, password);
            if (account != null) {
                startSession(account, false);
            }
            profile = account == null ? null : profile(account);
        }
        log("login " + userName + (profile == null ? " refused" : ""));
        post(() -> callback.done(profile == null ? INVALID_CREDENTIALS : OK, profile));
    }

    /**
     * An app link's login: the security token the gateway issued to a merchant (token.<token> in the accounts file)
     * signs that merchant in. The device's attestation that comes with it (none without Play services) is not checked.
     */
    public static void loginWithSecurityToken(String securityToken, String attestation, LoginCallback callback) {
        loginWithSecurityTokenTargetedUsername(securityToken, attestation, null, callback);
    }

    /**
     * The merchant's token signs in the user that the reader with the serial number is given to (reader.<serial>), who
     * must be the merchant or one of its sub-merchants; without a serial, the merchant.
     */
    public static void loginWithSecurityTokenTargetedUsername(String securityToken, String attestation, String readerSerial, final LoginCallback callback) {
        final UserProfile profile;
        synchronized (NativeHelper.class) {
            accounts();
            String merchantName = appLinks.get("token." + securityToken);
            String targetUserName = readerSerial == null ? merchantName : appLinks.get("reader." + readerSerial);
            Account target = targetUserName == null ? null : accounts().get(targetUserName);
            boolean allowed = merchantName != null && target != null
                    && (merchantName.equals(targetUserName) || merchantName.equals(target.parentName));
            if (allowed) {
                startSession(target, false);
            }
            profile = allowed ? profile(target) : null;
        }
        post(() -> callback.done(profile == null ? INVALID_CREDENTIALS : OK, profile));
    }

    public static boolean isStoreAndForwardEnabled() {
        Account account = user;
        return account != null && account.offline;
    }

    public static void loginOffline(String userName, String password, final LoginOfflineCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Account account = check(userName, password);
            result = account == null ? INVALID_CREDENTIALS : !account.offline ? INVALID_REQUEST : OK;
            if (result == OK) {
                startSession(account, true);
            }
        }
        post(() -> callback.done(result));
    }

    public static void logOff(final LogoffCallback callback) {
        synchronized (NativeHelper.class) {
            user = null;
            sessionToken = null;
        }
        post(() -> callback.done(OK));
    }

    public static void refreshUserSession(final RefreshUserSessionCallback callback) {
        final int result = online() == null ? INVALID_SESSION : OK;
        post(() -> callback.done(result));
    }

    /** A reset link would go to the account's email, so the user must exist. */
    public static void forgotPassword(String userName, final ForgotPasswordCallback callback) {
        final int result = accounts().containsKey(userName) ? OK : NOT_FOUND;
        log("password reset for " + userName + (result == OK ? "" : " refused"));
        post(() -> callback.done(result));
    }

    /** A first login that must change its password may leave the current password empty. */
    public static void changePassword(String currentPassword, String newPassword, final ChangePasswordCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Account account = online();
            if (account == null) {
                result = INVALID_SESSION;
            } else if (!account.password.equals(currentPassword) && !(account.changePassword && currentPassword.isEmpty())) {
                result = INVALID_CREDENTIALS;
            } else if (newPassword.length() < 8 || newPassword.equals(account.password)) {
                result = INVALID_REQUEST;
            } else {
                account.password = newPassword;
                account.changePassword = false;
                result = OK;
            }
        }
        post(() -> callback.done(result));
    }

    public static void acceptTermsAndConditions(final AcceptTermsAndConditionsCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Account account = online();
            if (account != null) {
                account.acceptTerms = false;
            }
            result = account == null ? INVALID_SESSION : OK;
        }
        post(() -> callback.done(result));
    }

    public static void getSecurityQuestions(final GetSecurityQuestionsCallback callback) {
        final List<SecurityQuestion> list = new ArrayList<>();
        synchronized (NativeHelper.class) {
            accounts();
            for (Map.Entry<Integer, String> question : questions.entrySet()) {
                list.add(new SecurityQuestion(question.getKey(), question.getValue(), null));
            }
        }
        final int result = online() == null ? INVALID_SESSION : OK;
        post(() -> callback.done(result, result == OK ? list : new ArrayList<>()));
    }

    /** Needs two answers to different questions from the list. */
    public static void setSecurityQuestions(List<SecurityQuestion> securityQuestions, final SetSecurityQuestionsCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Account account = online();
            boolean valid = securityQuestions.size() >= 2;
            List<Integer> ids = new ArrayList<>();
            for (SecurityQuestion answer : securityQuestions) {
                valid &= questions.containsKey(answer.getQuestionId()) && !ids.contains(answer.getQuestionId())
                        && answer.getAnswer() != null && !answer.getAnswer().trim().isEmpty();
                ids.add(answer.getQuestionId());
            }
            result = account == null ? INVALID_SESSION : !valid ? INVALID_REQUEST : OK;
            if (result == OK) {
                account.answers.clear();
                for (SecurityQuestion answer : securityQuestions) {
                    account.answers.add(new SecurityQuestion(answer.getQuestionId(), questions.get(answer.getQuestionId()), answer.getAnswer()));
                }
                account.changeQuestions = false;
            }
        }
        post(() -> callback.done(result));
    }

    public static void setUserEmail(String emailAddress, final SetUserEmailCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Account account = online();
            result = account == null ? INVALID_SESSION : !isEmail(emailAddress) ? INVALID_REQUEST : OK;
            if (result == OK) {
                account.email = emailAddress;
                account.changeEmail = false;
            }
        }
        post(() -> callback.done(result));
    }

    static boolean isEmail(String address) {
        return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    public static void getEmailReceiptInfo(final GetEmailReceiptInfoCallback callback) {
        final Account account = online();
        post(() -> callback.done(account == null ? INVALID_SESSION : OK, account == null ? null : account.receiptInfo));
    }

    public static void setEmailReceiptInfo(EmailReceiptInfo emailReceiptInfo, final SetEmailReceiptInfoCallback callback) {
        final Account account = online();
        if (account != null) {
            // The receipt details the app edits; the business name and address stay as boarded.
            EmailReceiptInfo boarded = account.receiptInfo;
            emailReceiptInfo.businessName = boarded.businessName;
            emailReceiptInfo.address1 = boarded.address1;
            emailReceiptInfo.address2 = boarded.address2;
            emailReceiptInfo.city = boarded.city;
            emailReceiptInfo.state = boarded.state;
            emailReceiptInfo.country = boarded.country;
            emailReceiptInfo.postalCode = boarded.postalCode;
            account.receiptInfo = emailReceiptInfo;
        }
        post(() -> callback.done(account == null ? INVALID_SESSION : OK));
    }

    public static void getProcessorInfo(final GetProcessorInfoCallback callback) {
        final Account account = online();
        final ProcessorInfo info = account == null ? null : new ProcessorInfo("Gateway stand-in", "001", account.userName,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        post(() -> callback.done(account == null ? INVALID_SESSION : OK, info));
    }

    // ---------------------------------------------------------------- ledger

    static final class Txn {
        String id, guid, clientId, originalId, user, authCode;
        int rc;
        TransactionType type;
        TransactionResponseCode code;
        Amount amount;
        int approved, refunded;
        boolean voided;
        POSEntryMode entryMode = POSEntryMode.Unknown;
        CardPresentment presentment = CardPresentment.Unknown;
        CardType cardType = CardType.Unknown;
        CardVerificationMethod cvm = CardVerificationMethod.None;
        Card card;
        String redacted, expiry, cardholderName;
        Date processed;
        String deviceTimestamp;
        List<Product> products;
        String notes, merchantInvoiceId, orderNumber, customReference, clerkId, customData, groupId;
        Boolean showNotes;
        CardholderInfo cardholderInfo = new CardholderInfo(null, null, null, null, null, null, null, null, null, null);
        TokenResponseParameters token = new TokenResponseParameters(TokenResponseParameters.TokenResponseCode.Unknown, null, null, null, null);
        byte[] signature;
        final List<String> receiptsSentTo = new ArrayList<>();
        String locale;
    }

    static final List<Txn> ledger = new ArrayList<>();
    static final Map<String, Card> tokens = new HashMap<>();
    /** Balances (in cents) of the prepaid cards listed in the accounts file: prepaid.<card number>. */
    static final Map<String, Integer> prepaid = new HashMap<>();
    static int sequence;

    static Txn newTxn(BaseTransaction request, TransactionType type, Amount amount) {
        Txn txn = new Txn();
        sequence++;
        txn.id = String.format(Locale.US, "%d%03d", System.currentTimeMillis(), sequence % 1000);
        txn.guid = UUID.randomUUID().toString();
        txn.user = user.userName;
        txn.type = type;
        txn.amount = amount != null ? amount : new Amount("USD", 0);
        txn.processed = new Date(System.currentTimeMillis() - daysBack * 86400000L);
        txn.clientId = request.getClientTransactionId();
        txn.deviceTimestamp = request.getCreatedTime() != null && daysBack == 0 ? request.getCreatedTime() : format("yyyyMMddHHmmss", txn.processed);
        txn.notes = request.getTransactionNotes();
        txn.merchantInvoiceId = request.getMerchantInvoiceId();
        txn.orderNumber = request.getOrderNumber();
        txn.customReference = request.getCustomReference();
        txn.clerkId = request.getClerkID();
        txn.customData = request.getCustomData();
        txn.showNotes = request.getShowNotesAndInvoiceOnReceipt();
        txn.locale = request.getLocale() == null ? null : request.getLocale().toString();
        if (request instanceof ProductTransaction) {
            txn.products = ((ProductTransaction) request).getProducts();
            txn.groupId = ((ProductTransaction) request).getTransactionGroupID();
        }
        return txn;
    }

    /** Approves or declines txn and writes it to the ledger; returns the native result code. */
    static int record(Txn txn, int declineCode) {
        txn.code = declineCode == OK ? TransactionResponseCode.Approved : TransactionResponseCode.Declined;
        txn.approved = declineCode == OK ? txn.amount.getTotal() : 0;
        txn.authCode = declineCode == OK ? String.format(Locale.US, "%06d", (txn.id.hashCode() & 0x7fffffff) % 1000000) : null;
        ledger.add(txn);
        log(txn.type + " " + txn.id + " " + txn.code);
        return declineCode;
    }

    static Txn find(String id) {
        for (Txn txn : ledger) {
            if (txn.user.equals(user.userName) && (id.equals(txn.id) || id.equals(txn.clientId))) {
                return txn;
            }
        }
        return null;
    }

    static int checkAmount(Amount amount) {
        return amount == null || amount.getTotal() == null || amount.getTotal() <= 0 ? INVALID_AMOUNT : OK;
    }

    /** Card number check digit, then expiry (MMYY or MM/YY, valid through the end of that month). */
    static int checkCard(String number, String expiry) {
        String digits = number == null ? "" : number.replaceAll("[ -]", "");
        if (!digits.matches("\\d{12,19}")) {
            return INVALID_CARD_NUMBER;
        }
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        if (sum % 10 != 0) {
            return INVALID_CARD_NUMBER;
        }
        String date = expiry == null ? "" : expiry.replace("/", "");
        if (!date.matches("(0[1-9]|1[0-2])\\d\\d")) {
            return EXPIRED_CARD;
        }
        Calendar endOfMonth = Calendar.getInstance();
        endOfMonth.clear();
        endOfMonth.set(2000 + Integer.parseInt(date.substring(2)), Integer.parseInt(date.substring(0, 2)), 1);
        return new Date().before(endOfMonth.getTime()) ? OK : EXPIRED_CARD;
    }

    static CardType brandOf(String pan) {
        int two = Integer.parseInt(pan.substring(0, 2)), three = Integer.parseInt(pan.substring(0, 3)), four = Integer.parseInt(pan.substring(0, 4));
        if (two == 34 || two == 37) {
            return CardType.AMEX;
        } else if (pan.startsWith("4")) {
            return CardType.Visa;
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return CardType.MasterCard;
        } else if (four == 6011 || two == 65 || (three >= 644 && three <= 649)) {
            return CardType.Discover;
        } else if (four >= 3528 && four <= 3589) {
            return CardType.JCB;
        } else if (two == 36 || two == 38 || (three >= 300 && three <= 305)) {
            return CardType.DinersClub;
        }
        return CardType.Unknown;
    }

    static void describeCard(Txn txn, Card card, POSEntryMode entryMode, Boolean cardPresent) {
        String pan = card.getCardNumber() == null ? "" : card.getCardNumber().replaceAll("[ -]", "");
        txn.card = card;
        txn.entryMode = entryMode;
        txn.presentment = Boolean.TRUE.equals(cardPresent) ? CardPresentment.CardPresent : CardPresentment.CardNotPresent;
        txn.expiry = card.getCardExpirationDate();
        txn.redacted = redact(pan);
        txn.cardType = pan.matches("\\d{4,}") ? brandOf(pan) : CardType.Unknown;
    }

    static String digits(String pan) {
        return pan == null ? "" : pan.replaceAll("[ -]", "");
    }

    static String redact(String pan) {
        return pan == null || pan.length() <= 4 ? pan : pan.substring(0, pan.length() - 4).replaceAll("\\d", "*") + pan.substring(pan.length() - 4);
    }

    static void tokenize(Txn txn, Card card) {
        String tokenId = UUID.randomUUID().toString().replace("-", "");
        tokens.put(tokenId, card);
        txn.token = new TokenResponseParameters(TokenResponseParameters.TokenResponseCode.Approved, tokenId, "Gateway", null, 0);
    }

    /** Charges a card: the amount, the card number and the expiry decide approval. */
    static int charge(Txn txn, Card card, POSEntryMode entryMode, Boolean cardPresent, TokenRequestParameters tokenRequest) {
        describeCard(txn, card, entryMode, cardPresent);
        int result = checkAmount(txn.amount);
        if (result == OK) {
            result = checkCard(card.getCardNumber(), card.getCardExpirationDate());
        }
        if (result == OK && tokenRequest != null) {
            tokenize(txn, card);
        }
        // A prepaid card pays what its balance covers: a partial approval.
        String number = digits(card.getCardNumber());
        Integer balance = prepaid.get(number);
        result = record(txn, result == OK && balance != null && balance <= 0 ? INVALID_AMOUNT : result);
        if (result == OK && balance != null) {
            txn.approved = Math.min(txn.approved, balance);
            prepaid.put(number, balance - txn.approved);
        }
        return result;
    }

    /** A refund, adjustment or completion against an earlier approved transaction of the account. */
    static int reference(Txn txn, String originalId, List<TransactionType> originalTypes, boolean refund) {
        Txn original = originalId == null ? null : find(originalId);
        txn.originalId = original == null ? originalId : original.id;
        if (original == null || original.code != TransactionResponseCode.Approved || original.voided || !originalTypes.contains(original.type)) {
            return record(txn, NOT_FOUND);
        }
        copyCard(original, txn);
        int result = checkAmount(txn.amount);
        if (result == OK && refund && txn.amount.getTotal() > original.approved - original.refunded) {
            result = INVALID_AMOUNT;
        }
        if (result == OK && refund) {
            original.refunded += txn.amount.getTotal();
        }
        return record(txn, result);
    }

    static void copyCard(Txn from, Txn to) {
        to.card = from.card;
        to.entryMode = from.entryMode;
        to.presentment = from.presentment;
        to.cardType = from.cardType;
        to.redacted = from.redacted;
        to.expiry = from.expiry;
        to.cardholderName = from.cardholderName;
        to.cardholderInfo = from.cardholderInfo;
    }

    static final List<TransactionType> SALES = Arrays.asList(TransactionType.CreditSale, TransactionType.CreditForceSale,
            TransactionType.CreditAuthCompletion, TransactionType.CreditSaleAdjust);
    static final List<TransactionType> AUTHS = Arrays.asList(TransactionType.CreditAuth, TransactionType.CreditAuthAdjust);

    /** Voids a transaction that has no refunds against it; a partial void takes part of a sale back. */
    static int voidTxn(Txn txn, String originalId, Integer partialAmount) {
        Txn original = originalId == null ? null : find(originalId);
        txn.originalId = original == null ? originalId : original.id;
        TransactionType voidType = original == null ? null : partialAmount != null ? TransactionType.CreditSalePartialVoid
                : SALES.contains(original.type) ? TransactionType.CreditSaleVoid
                : AUTHS.contains(original.type) ? TransactionType.CreditAuthVoid
                : original.type == TransactionType.CreditRefund ? TransactionType.CreditRefundVoid
                : original.type == TransactionType.DebitSale ? TransactionType.DebitSaleVoid
                : original.type == TransactionType.DebitRefund ? TransactionType.DebitRefundVoid : null;
        if (voidType == null || original.code != TransactionResponseCode.Approved || original.voided
                || (partialAmount != null && !SALES.contains(original.type))) {
            txn.type = TransactionType.CreditSaleVoid;
            txn.amount = original == null ? new Amount("USD", 0) : original.amount;
            return record(txn, NOT_FOUND);
        }
        copyCard(original, txn);
        txn.type = voidType;
        int available = original.approved - original.refunded;
        txn.amount = partialAmount == null ? new Amount(original.amount.getCurrency(), original.approved) : new Amount(original.amount.getCurrency(), partialAmount);
        if (partialAmount == null ? original.refunded > 0 : partialAmount <= 0 || partialAmount > available) {
            return record(txn, INVALID_AMOUNT);
        }
        if (partialAmount == null) {
            original.voided = true;
            if (original.card != null) {
                prepaid.computeIfPresent(digits(original.card.getCardNumber()), (number, balance) -> balance + original.approved);
            }
            if (original.originalId != null && (voidType == TransactionType.CreditRefundVoid || voidType == TransactionType.DebitRefundVoid)) {
                Txn sale = find(original.originalId);
                if (sale != null) {
                    sale.refunded -= original.approved;
                }
            }
        } else {
            original.refunded += partialAmount;
        }
        return record(txn, OK);
    }

    static TransactionResponse response(Txn txn) {
        return new TransactionResponse(txn.approved, txn.authCode, txn.id, txn.merchantInvoiceId, txn.groupId, txn.clientId, txn.clerkId,
                Integer.toString(ledger.indexOf(txn) + 1), txn.entryMode, txn.cvm, txn.redacted, txn.expiry, null, txn.amount, txn.token,
                txn.guid, txn.code, txn.cardType, emvData(), AVSResponse.Unknown, UCIFormat.Unknown, null, txn.cardholderName, null, "1",
                txn.type, txn.deviceTimestamp, ZONE, processorTimestamp(txn), ZONE, processorTimestamp(txn), ZONE, CVVResponse.Unknown,
                txn.locale, txn.code == TransactionResponseCode.Approved ? "00" : "05", new VasData(null, null, null));
    }

    static EmvData emvData() {
        return new EmvData(null, null, null, null, null, new EmvOfflineData(null, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null));
    }

    static String processorTimestamp(Txn txn) {
        return format("yyyyMMddHHmmss", txn.processed);
    }

    static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(ZONE));
        return format.format(date);
    }

    /** Runs one transaction against the ledger and posts its result, or refuses it without a session. */
    interface Ledgered {
        Txn run();
    }

    static void transact(final TransactionCallback callback, final Ledgered transaction) {
        final int result;
        final TransactionResponse response;
        synchronized (NativeHelper.class) {
            if (online() == null) {
                result = INVALID_SESSION;
                response = null;
            } else {
                Txn txn = transaction.run();
                result = ledgerResult(txn);
                response = response(txn);
            }
        }
        post(() -> callback.done(result, response));
    }

    static int ledgerResult(Txn txn) {
        return txn.code == TransactionResponseCode.Approved ? OK : txn.rc;
    }

    static Txn with(Txn txn, int rc) {
        txn.rc = rc;
        return txn;
    }

    static Txn keyed(TransactionCallback callback, BaseTransaction request, TransactionType type, Amount amount, Card card, Boolean cardPresent, TokenRequestParameters tokenRequest) {
        post(() -> callback.updateProgress(GETTING_ONLINE_AUTHORIZATION, null));
        Txn txn = newTxn(request, type, amount);
        POSEntryMode mode = card.getPOSEntryMode() == null ? POSEntryMode.Keyed : card.getPOSEntryMode();
        return with(txn, charge(txn, card, mode, cardPresent, tokenRequest));
    }

    // ---------------------------------------------------------------- reader

    /** The reader the app selected, and the reader library's manager for its type once initialized. */
    static final class CardReader {
        DeviceType type;
        Device device;
        DeviceManager manager;
        boolean connected;
        boolean setUp;
        TransactionCallback pending;
    }

    static final CardReader device = new CardReader();
    static Context appContext;
    static AudioJackPairingListenerWithDevice pairing;
    static Device paired;

    public static void setDeviceType(DeviceType deviceType) {
        setDeviceTypes(Collections.singletonList(deviceType));
    }

    /** The reader on the link is of the first type, or of the device stand-in's own type when the list has it. */
    public static void setDeviceTypes(List<DeviceType> deviceTypes) {
        device.type = deviceTypes.get(0);
        for (DeviceType type : deviceTypes) {
            if (type.name().equals(StandInReader.hardwareType)) {
                device.type = type;
            }
        }
    }

    public static void setUSBDeviceTypes(List<DeviceType> deviceTypes) {
        setDeviceTypes(deviceTypes);
    }

    public static void setAJDeviceTypes(List<DeviceType> deviceTypes) {
        setDeviceTypes(deviceTypes);
    }

    /** Selects the reader to open; its type becomes the current type. */
    public static void connectDevice(Device selected) {
        synchronized (device) {
            device.device = selected;
            if (selected.getDeviceType() != null && selected.getDeviceType() != DeviceType.UNKNOWN) {
                device.type = selected.getDeviceType();
            }
        }
    }

    public static DeviceType getType() {
        return device.type;
    }

    public static CommunicationType getActiveCommunicationType() {
        Device selected = device.device;
        return selected == null || selected.getConnectionType() == null ? CommunicationType.UNKNOWN : selected.getConnectionType();
    }

    /** Opens the selected reader through the reader library and reports its state to the handler. */
    public static void initializeDeviceManager(Context context, final DeviceStatusAndEMVConfigurationHandler handler) {
        final DeviceManager manager = openManager(context);
        if (manager == null) {
            handler.onError("The reader library has no manager for " + device.type);
            return;
        }
        manager.initialize(context, device.device, statusHandler(handler));
    }

    /** The reader library's manager for the selected reader type, now the device's, not yet connected. */
    static DeviceManager openManager(Context context) {
        appContext = context.getApplicationContext();
        final DeviceManager manager = RoamReaderUnifiedAPI.getDeviceManager(device.type);
        synchronized (device) {
            device.manager = manager;
            device.connected = false;
            device.setUp = false;
        }
        return manager;
    }

    static DeviceStatusHandler statusHandler(final DeviceStatusAndEMVConfigurationHandler handler) {
        return new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                device.connected = true;
                handler.onConnected();
                handler.onConfigured(OK, getCurrentCapabilities());
            }

            @Override
            public void onDisconnected() {
                device.connected = false;
                handler.onDisconnected();
            }

            @Override
            public void onError(String message) {
                device.connected = false;
                handler.onError(message);
            }
        };
    }

    /** The reader library opens the reader, which flashes a light sequence for the user to confirm; confirmed, it is paired. */
    public static void initializeDeviceManagerWithLedPairing(final Context context, final DeviceStatusAndEMVConfigurationHandler handler,
                                                             final LedPairingCallback callback) {
        final DeviceManager manager = openManager(context);
        if (manager == null) {
            post(callback::notSupported);
            return;
        }
        manager.initializeWithLedPairing(context, device.device, statusHandler(handler), callback);
    }

    public static void releaseDevice() {
        DeviceManager manager;
        synchronized (device) {
            manager = device.manager;
            device.manager = null;
            device.connected = false;
        }
        if (manager != null) {
            manager.release();
        }
    }

    public static void releaseDeviceWithHandler(final ReleaseHandler handler) {
        releaseDevice();
        post(handler::done);
    }

    static DeviceManager reader() {
        return device.connected ? device.manager : null;
    }

    static int codeOf(Map<Parameter, Object> response) {
        return response != null && response.get(Parameter.ResponseCode) == ResponseCode.Success ? OK : DEVICE_ERROR;
    }

    /** Answers a device call with the reader library's result code, or at once when no reader is open. */
    interface ReaderCall {
        void run(DeviceManager manager, DeviceResponseHandler handler);
    }

    interface ReaderResult {
        void done(int code, Map<Parameter, Object> response);
    }

    static void onReader(ReaderCall call, final ReaderResult result) {
        DeviceManager manager = reader();
        if (manager == null) {
            post(() -> result.done(DEVICE_NOT_READY, null));
            return;
        }
        call.run(manager, new DeviceResponseHandler() {
            @Override
            public void onResponse(final Map<Parameter, Object> response) {
                post(() -> result.done(codeOf(response), response));
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                log("reader: " + message + " " + additionalMessage);
            }
        });
    }

    public static List<POSEntryMode> allowedPOSEntryModes() {
        List<POSEntryMode> modes = new ArrayList<>();
        DeviceManager manager = reader();
        if (manager != null) {
            modes.add(POSEntryMode.Swipe);
            if (manager.getType() != DeviceType.G4x) {
                modes.add(POSEntryMode.EMVContact);
                modes.add(POSEntryMode.SwipeEMVFail);
                modes.add(POSEntryMode.Keyed);
            }
            if (manager.supportsNFC()) {
                modes.add(POSEntryMode.EMVContactless);
                modes.add(POSEntryMode.MSRContactless);
            }
        }
        return modes;
    }

    /**
     * Setup reads the reader's version, gives it the gateway's card applications (AIDs) and
     * certification authority public keys, and reads back its key mapping (injecting the keys a
     * reader lacks, see readKeys).
     */
    public static void setupDevice(final DeviceSetupCallback callback) {
        setup(0, (current, total) -> { }, callback);
    }

    public static void setupDeviceWithProgress(final DeviceSetupWithProgressCallback callback) {
        setup(0, callback::setupProgress, callback::done);
    }

    interface SetupProgress {
        void setupProgress(int current, int total);
    }

    static void setup(final int step, final SetupProgress progress, final DeviceSetupCallback callback) {
        ReaderCall[] steps = {
                (manager, handler) -> manager.getConfigurationManager().readVersion(handler),
                (manager, handler) -> manager.getConfigurationManager().submitAIDList(EmvConfiguration.aids(), handler),
                (manager, handler) -> manager.getConfigurationManager().submitPublicKeys(EmvConfiguration.publicKeys(), handler),
                NativeHelper::readKeys,
                // a reader that runs EMV transactions: its contactless applications, and the data objects of each step
                (manager, handler) -> ((TransactionManager) manager).submitContactlessAIDList(EmvConfiguration.aids(), handler),
                (manager, handler) -> ((TransactionManager) manager).configureDataObjects(Command.ConfigureAmountDOLData, AMOUNT_DATA, handler),
                (manager, handler) -> ((TransactionManager) manager).configureDataObjects(Command.ConfigureOnlineDOLData, ONLINE_DATA, handler),
                (manager, handler) -> ((TransactionManager) manager).configureDataObjects(Command.ConfigureResponseDOLData, RESPONSE_DATA, handler),
                (manager, handler) -> ((TransactionManager) manager).configureDataObjects(Command.ConfigureContactlessOnlineDOLData, ONLINE_DATA, handler)};
        // the swiper reads magnetic stripes only: its version is all it is set up with
        DeviceManager manager = reader();
        final int total = manager != null && manager.getType() == DeviceType.G4x ? 1 : manager instanceof TransactionManager ? steps.length : 4;
        onReader(steps[step], (code, response) -> {
            progress.setupProgress(step + 1, total);
            if (code == OK && step + 1 < total) {
                setup(step + 1, progress, callback);
                return;
            }
            device.setUp = code == OK;
            callback.done(code);
        });
    }

    public static void checkDeviceSetup(final CheckDeviceSetupCallback callback) {
        final boolean required = !device.setUp;
        post(() -> callback.done(reader() == null ? DEVICE_NOT_READY : OK, required));
    }

    /** An update is due when the gateway publishes a newer user firmware than the reader's. */
    public static void checkFirmwareUpdate(final CheckFirmwareUpdateCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().getFirmwareVersion(FirmwareComponentType.Overall, handler), (code, response) -> {
            String version = response == null ? null : (String) response.get(Parameter.FirmwareVersion);
            callback.done(code, code != OK || version == null ? FirmwareUpdateAction.Unknown
                    : GatewayWebServer.firmwareVersion != null && version.compareTo(GatewayWebServer.firmwareVersion) < 0
                    ? FirmwareUpdateAction.Optional : FirmwareUpdateAction.None,
                    new FirmwareInfo(null, null, GatewayWebServer.firmwareVersion, null, null));
        });
    }

    /**
     * Downloads the published firmware through the app's HTTP delegate, then the reader library
     * installs it; the install counts once the reader's checksum of it matches the file's.
     */
    public static void doFirmwareUpdate(final UpdateFirmwareCallback callback) {
        final DeviceManager manager = reader();
        if (manager == null) {
            post(() -> callback.done(DEVICE_NOT_READY));
            return;
        }
        final String file = new File(appContext.getCacheDir(), "firmware.bin").getPath();
        String url = appContext.getString(appContext.getResources().getIdentifier("reader_firmware_url", "string", appContext.getPackageName()));
        mcmRequestDelegate.downloadFile(url + "/" + device.type, new HashMap<>(), file, response -> {
            if (response.responseCode != MCMResponse.HTTP_OK) {
                post(() -> callback.done(DEVICE_ERROR));
                return;
            }
            onReader((reader, handler) -> reader.getConfigurationManager().updateFirmware(file, 0, new DeviceResponseHandler() {
                @Override
                public void onResponse(Map<Parameter, Object> answer) {
                    handler.onResponse(answer);
                }

                @Override
                public void onProgress(ProgressMessage message, String progress) {
                    String[] parts = progress == null ? new String[0] : progress.split("/");
                    if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].matches("\\d+")) {
                        post(() -> callback.updateProgress(Integer.valueOf(parts[0]), Integer.valueOf(parts[1])));
                    }
                }
            }), (code, answer) -> {
                if (code != OK) {
                    callback.done(code);
                    return;
                }
                onReader((reader, handler) -> reader.getConfigurationManager().getFirmwareChecksum(FirmwareChecksumType.StaticSoftware, handler),
                        (checked, sum) -> callback.done(checked == OK && checksum(file).equals(sum.get(Parameter.RawResponse)) ? OK : DEVICE_ERROR));
            });
        }, new FirmwareDownloadCallback() {
            @Override
            public void firmwareDownloadInProgress(long written, long total) {
                post(() -> callback.downloadProgress(written, total));
            }

            @Override
            public void done(Integer result) {
            }
        });
    }

    /** The CRC-32 of the file, in hex as the reader gives its firmware checksum. */
    static String checksum(String file) {
        CRC32 crc = new CRC32();
        try {
            crc.update(java.nio.file.Files.readAllBytes(new File(file).toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
        return String.format("%08X", crc.getValue());
    }

    public static void cancelFirmwareUpdate() {
        DeviceManager manager = reader();
        if (manager != null) {
            manager.getConfigurationManager().cancelFirmwareUpdate();
        }
    }

    public static void getFirmwarePackageInfo(final GetFirmwarePackageInfoCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().getFirmwareVersion(FirmwareComponentType.Overall, handler),
                (code, response) -> callback.done(code, code != OK ? null : new FirmwarePackageInfo(String.valueOf(device.type),
                        (String) response.get(Parameter.FirmwareVersion), Collections.singletonList(String.valueOf(device.type)))));
    }

    /** The reader's serial number from its capabilities; a swiper's serial is its key serial number (KSN). */
    public static void getSerialNumber(final GetSerialNumberCallback callback) {
        final boolean swiper = device.type == DeviceType.G4x;
        onReader((manager, handler) -> {
            if (swiper) {
                manager.getConfigurationManager().retrieveKSN(handler);
            } else {
                manager.getConfigurationManager().readCapabilities(handler);
            }
        }, (code, response) -> callback.done(code, response == null ? null
                : (String) response.get(swiper ? Parameter.KSN : Parameter.InterfaceDeviceSerialNumber)));
    }

    public static void getBatteryLevel(final GetBatteryLevelCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().getBatteryStatus(false, handler),
                (code, response) -> callback.done(code, code == OK ? (Integer) response.get(Parameter.BatteryLevel) : null));
    }

    public static void getBatteryLevelWithChargingStatus(final GetBatteryLevelWithChargingStatusCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().getBatteryStatus(true, handler),
                (code, response) -> callback.done(code, code == OK ? (Integer) response.get(Parameter.BatteryLevel) : null,
                        code == OK ? (Boolean) response.get(Parameter.BatteryChargingStatus) : null));
    }

    public static void getCardDetails(final GetCardDetailsCallback callback) {
        post(() -> callback.done(reader() == null ? DEVICE_NOT_READY : NOT_SUPPORTED, null));
    }

    public static void readMagneticCardData(final ReadMagneticCardDataCallback callback) {
        post(() -> callback.done(reader() == null ? DEVICE_NOT_READY : NOT_SUPPORTED, null));
    }

    public static void readMagneticCardDataWithAmountDisplay(Amount amount, ReadMagneticCardDataCallback callback) {
        readMagneticCardData(callback);
    }

    public static void abortReadMagneticCardData() {
    }

    /** The reader answers once no card is inserted. */
    public static void waitForCardRemoval(Integer timeout, final WaitForCardRemovalCallback callback) {
        if (!(reader() instanceof TransactionManager)) {
            post(() -> callback.done(device.manager == null ? DEVICE_NOT_READY : OK));
            return;
        }
        onReader((manager, handler) -> ((TransactionManager) manager).waitForCardRemoval(timeout == null ? 0 : timeout, handler),
                (code, response) -> callback.done(code));
    }

    public static void configureApplicationSelection(final ApplicationSelectionOption option, final ConfigureApplicationSelectionCallback callback) {
        onReader((manager, handler) -> manager.setApplicationSelectionFlag(option, handler), (code, response) -> callback.done(code));
    }

    public static void displayText(final int row, final int column, final String text, final DisplayTextCallback callback) {
        onReader((manager, handler) -> manager.getDisplayControl().writeText(row, column, DisplayTextCharset.EMVL2, text, handler),
                (code, response) -> callback.done(code));
    }

    public static void showHomeScreen(final ShowHomeScreenCallback callback) {
        onReader((manager, handler) -> manager.getDisplayControl().returnToHomeScreen(handler), (code, response) -> callback.done(code));
    }

    public static void showMenuOptions(final String title, final List<String> options, final ShowMenuOptionsCallback callback) {
        onReader((manager, handler) -> manager.getDisplayControl().showMenuOptions(title, options, DisplayTextCharset.EMVL2, handler),
                (code, response) -> callback.done(code, response == null || response.get(Parameter.CaptureKeyPress) == null ? null
                        : response.get(Parameter.CaptureKeyPress).toString()));
    }

    public static void configureBeep(boolean enable, boolean defaultBeep, final ConfigureBeepCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().configureBeep(enable, defaultBeep, handler), (code, response) -> callback.done(code));
    }

    /** The timeout in minutes. */
    public static void configureIdleShutdownTimeout(int timeout, final ConfigureIdleShutdownTimeoutCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().configureIdleShutdownTimeout(timeout, handler), (code, response) -> callback.done(code));
    }

    public static void enableDeviceLogging(boolean enable, final EnableDeviceLoggingCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().enableDeviceLogging(enable, handler), (code, response) -> callback.done(code));
    }

    public static void resetDevice(final ResetDeviceCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().resetDevice(handler), (code, response) -> callback.done(code));
    }

    public static void retrieveDeviceLog(final RetrieveDeviceLogCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().retrieveDeviceLog(handler),
                (code, response) -> callback.done(code, code == OK ? (String) response.get(Parameter.DeviceLog) : null));
    }

    public static void retrieveTipAmount(final RetrieveTipAmountCallback callback) {
        post(() -> callback.done(reader() == null ? DEVICE_NOT_READY : NOT_SUPPORTED, null));
    }

    public static void selectE2EKey(Integer keyLocationIndex, final SelectE2EKeyCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().selectE2EKey(keyLocationIndex, handler), (code, response) -> callback.done(code));
    }

    public static void setVasMerchant(String merchantId, String merchantUrl, final SetVasMerchantCallback callback) {
        onReader((manager, handler) -> manager.getConfigurationManager().setVasMerchant(merchantId, merchantUrl, handler), (code, response) -> callback.done(code));
    }

    /** The reader library has no search: the paired Bluetooth devices are reported as readers of the set type. */
    public static void searchDevices(Context context, boolean includeDeviceType, SearchListener listener) {
        searchDevicesFilteredByCommunicationType(context, includeDeviceType, 0, Collections.singletonList(CommunicationType.Bluetooth), listener);
    }

    public static void searchDevicesWithDuration(Context context, boolean includeDeviceType, long duration, SearchListener listener) {
        searchDevices(context, includeDeviceType, listener);
    }

    public static void searchDevicesFilteredByCommunicationType(Context context, boolean includeDeviceType, long duration,
                                                                List<CommunicationType> types, final SearchListener listener) {
        final List<Device> found = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (types.contains(CommunicationType.Bluetooth) && adapter != null) {
            try {
                for (BluetoothDevice bonded : adapter.getBondedDevices()) {
                    found.add(new Device(includeDeviceType ? device.type : null, CommunicationType.Bluetooth, bonded.getName(), bonded.getAddress()));
                }
            } catch (SecurityException e) {
                log("no Bluetooth permission: " + e);
            }
        }
        post(() -> {
            for (Device each : found) {
                listener.onDeviceDiscovered(each);
            }
            listener.onDiscoveryComplete();
        });
    }

    public static void stopSearch() {
    }

    public static void requestPairing(final AudioJackPairingListener listener) {
        post(listener::onPairNotSupported);
    }

    /** The reader on the audio jack shows a passkey; it pairs over Bluetooth once the user confirms that passkey. */
    public static void requestPairingWithDevice(final AudioJackPairingListenerWithDevice listener) {
        if (reader() == null) {
            post(listener::onPairFailed);
            return;
        }
        pairing = listener;
        onReader((manager, handler) -> manager.getConfigurationManager().readVersion(handler), (code, response) -> {
            ReaderVersionInfo info = response == null ? null : (ReaderVersionInfo) response.get(Parameter.ReaderVersionInfo);
            if (info == null || info.getProductSerialNumber() == null) {
                pairing = null;
                listener.onPairFailed();
                return;
            }
            String serial = info.getProductSerialNumber();
            paired = new Device(device.type, CommunicationType.Bluetooth, device.type + "-" + serial.substring(Math.max(0, serial.length() - 4)),
                    info.getBluetoothMacAddress());
            String passkey = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
            listener.onPairConfirmation(passkey, passkey, paired);
        });
    }

    public static void confirmPairing(boolean accept) {
        final AudioJackPairingListenerWithDevice listener = pairing;
        pairing = null;
        if (listener != null) {
            post(accept ? () -> listener.onPairSucceeded(paired) : listener::onPairFailed);
        }
    }

    public static void turnOnDeviceViaAudioJack(Context context, final TurnOnDeviceCallback callback) {
        post(callback::notSupported);
    }

    // ---------------------------------------------------------------- payment with the card reader

    /** The card number and expiry are keyed on the reader's PIN pad, then charged like a keyed sale. */
    static void keyedOnReader(final BaseTransaction request, final TransactionType type, final Amount amount, final Boolean cardPresent,
                              final TokenRequestParameters tokenRequest, final TransactionCallback callback) {
        if (online() == null) {
            post(() -> callback.done(INVALID_SESSION, null));
            return;
        }
        device.pending = callback;
        onReader((manager, handler) -> manager.getKeypadControl().collectKeyedCardData(handler), (code, response) -> {
            if (device.pending != callback) {
                return;
            }
            device.pending = null;
            if (code != OK) {
                callback.done(code, null);
                return;
            }
            final Card card = new Card((String) response.get(Parameter.ManuallyEnteredPAN), (String) response.get(Parameter.ManuallyEnteredExpiryDate),
                    null, null, POSEntryMode.Keyed);
            Runner.getInstance().run(() -> transact(callback, () -> type == TransactionType.TokenEnrollment ? enroll(request, card)
                    : keyed(callback, request, type, amount, card, cardPresent, tokenRequest)));
        });
    }

    /** The data objects the reader answers with: the chosen application, then the card for the online authorization. */
    static final List<Parameter> AMOUNT_DATA = Arrays.asList(Parameter.ApplicationIdentifier, Parameter.CardHolderName);
    static final List<Parameter> ONLINE_DATA = Arrays.asList(Parameter.ApplicationIdentifier, Parameter.PAN, Parameter.CardExpDate,
            Parameter.Track2EquivalentData);
    static final List<Parameter> RESPONSE_DATA = Collections.singletonList(Parameter.AuthorizationResponseCode);
    static final int PLEASE_INSERT_CARD = 1000, CARD_INSERTED = 1001, CARD_REMOVED = 1013, RESWIPE = 1102, TAP_DETECTED = 1200, CARD_VERIFICATION = 1404;
    static final int CARD_REMOVED_ERROR = 6001, APPLICATION_NOT_SELECTED = 6012;

    /**
     * A sale with the card the reader reads: a chip card's application is chosen (the callback's
     * applicationSelection) and its data sent on, a tapped card goes online at once; the online
     * answer comes from the ledger and a chip card's transaction is completed with it. A swipe
     * whose data the reader library cannot read is asked again.
     */
    static void readCard(final BaseTransaction request, final TransactionType type, final Amount amount, final TransactionCallback callback) {
        if (online() == null || !(reader() instanceof TransactionManager)) {
            cardRead(callback);
            return;
        }
        final TransactionManager emv = (TransactionManager) reader();
        device.pending = callback;
        post(() -> callback.updateProgress(PLEASE_INSERT_CARD, null));
        emv.startTransaction(new HashMap<>(), step(callback, (code, card) -> {
            Object kind = card.get(Parameter.ResponseType);
            if (code != OK && kind == ResponseType.MAGNETIC_CARD_DATA) {
                callback.updateProgress(RESWIPE, null);
                readCard(request, type, amount, callback);
            } else if (code != OK) {
                end(callback, DEVICE_ERROR);
            } else if (kind == ResponseType.LIST_OF_AIDS) {
                @SuppressWarnings("unchecked")
                List<ApplicationIdentifier> applications = (List<ApplicationIdentifier>) card.get(Parameter.ListOfApplicationIdentifiers);
                callback.applicationSelection(applications, chosen -> {
                    if (device.pending != callback) {
                        return;
                    } else if (chosen == null) {
                        emv.stopTransaction(null);
                        end(callback, APPLICATION_NOT_SELECTED);
                        return;
                    }
                    Map<Parameter, Object> selection = new HashMap<>();
                    selection.put(Parameter.ApplicationIdentifier, chosen.getAID());
                    emv.selectApplication(selection, step(callback, (selected, data) -> {
                        if (selected != OK) {
                            end(callback, CARD_REMOVED_ERROR);
                        } else {
                            chipData(emv, request, type, amount, callback);
                        }
                    }));
                });
            } else if (kind == ResponseType.CONTACT_AMOUNT_DOL) {
                chipData(emv, request, type, amount, callback);
            } else {
                callback.updateProgress(TAP_DETECTED, null);
                authorize(null, request, type, amount, card, POSEntryMode.EMVContactless, callback);
            }
        }));
    }

    /** The inserted card's data for the online authorization; a card removed by now ends the sale. */
    static void chipData(final TransactionManager emv, final BaseTransaction request, final TransactionType type, final Amount amount,
                         final TransactionCallback callback) {
        callback.updateProgress(CARD_VERIFICATION, null);
        emv.sendTransactionData(new HashMap<>(), step(callback, (code, card) -> {
            if (code != OK) {
                end(callback, CARD_REMOVED_ERROR);
            } else {
                authorize(emv, request, type, amount, card, POSEntryMode.EMVContact, callback);
            }
        }));
    }

    /** The ledger's answer to the card read; the chip card's reader completes the transaction with it. */
    static void authorize(final TransactionManager emv, final BaseTransaction request, final TransactionType type, final Amount amount,
                          final Map<Parameter, Object> data, final POSEntryMode mode, final TransactionCallback callback) {
        callback.updateProgress(GETTING_ONLINE_AUTHORIZATION, null);
        String pan = String.valueOf(data.get(Parameter.PAN)).replace("F", "");
        String expiry = String.valueOf(data.get(Parameter.CardExpDate));
        final Card card = new Card(pan, expiry.length() < 4 ? null : expiry.substring(2, 4) + expiry.substring(0, 2), null, null, mode);
        Runner.getInstance().run(() -> {
            final Txn txn;
            synchronized (NativeHelper.class) {
                txn = newTxn(request, type, amount);
                with(txn, charge(txn, card, mode, true, null));
                txn.cardholderName = data.get(Parameter.CardHolderName) == null ? null : String.valueOf(data.get(Parameter.CardHolderName));
            }
            final TransactionResponse response = response(txn);
            post(() -> {
                if (emv == null) {
                    end(callback, ledgerResult(txn), response);
                    return;
                }
                boolean approved = txn.code == TransactionResponseCode.Approved;
                Map<Parameter, Object> answer = new HashMap<>();
                answer.put(Parameter.ResultofOnlineProcess, approved ? "01" : "02");
                answer.put(Parameter.AuthorizationResponseCode, approved ? "3030" : "3035");
                if (approved) {
                    answer.put(Parameter.AuthorizationCode, HexUtils.convertASCII2HexaDecimal(txn.authCode));
                }
                emv.completeTransaction(answer, step(callback, (code, completed) -> end(callback, ledgerResult(txn), response)));
            });
        });
    }

    /** One step of the reader's transaction: the card's events go to the callback as progress, the answer to next, unless the sale ended. */
    static DeviceResponseHandler step(final TransactionCallback callback, final ReaderResult next) {
        return new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                if (device.pending == callback) {
                    next.done(codeOf(response), response);
                }
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                if (device.pending == callback && (message == ProgressMessage.CardInserted || message == ProgressMessage.CardRemoved)) {
                    callback.updateProgress(message == ProgressMessage.CardInserted ? CARD_INSERTED : CARD_REMOVED, null);
                }
            }
        };
    }

    static void end(TransactionCallback callback, int code) {
        end(callback, code, null);
    }

    static void end(TransactionCallback callback, int code, TransactionResponse response) {
        device.pending = null;
        callback.done(code, response);
    }

    /** The reader answers the other card reads only to a sale: they are not offered. */
    static void cardRead(TransactionCallback callback) {
        final int result = online() == null ? INVALID_SESSION : reader() == null ? DEVICE_NOT_READY : NOT_SUPPORTED;
        post(() -> callback.done(result, null));
    }

    public static void processKeyedTransactionWithCardReader(KeyedCardSaleTransactionWithCardReaderRequest request, TransactionCallback callback) {
        keyedOnReader(request, TransactionType.CreditSale, request.getAmount(), request.isCardPresent(), request.getTokenRequestParameters(), callback);
    }

    public static void processKeyedCreditAuthTransactionWithCardReader(KeyedCreditAuthTransactionWithCardReaderRequest request, TransactionCallback callback) {
        keyedOnReader(request, TransactionType.CreditAuth, request.getAmount(), request.isCardPresent(), request.getTokenRequestParameters(), callback);
    }

    public static void processKeyedCreditRefundTransactionWithCardReader(KeyedCreditRefundTransactionWithCardReaderRequest request, TransactionCallback callback) {
        keyedOnReader(request, TransactionType.CreditRefund, request.getAmount(), request.isCardPresent(), null, callback);
    }

    public static void processKeyedTokenEnrollmentTransactionWithCardReader(KeyedTokenEnrollmentWithCardReaderTransactionRequest request, TransactionCallback callback) {
        keyedOnReader(request, TransactionType.TokenEnrollment, new Amount("USD", 0), request.isCardPresent(), request.getTokenRequestParameters(), callback);
    }

    public static void processCreditSaleTransactionWithCardReader(CreditSaleTransactionRequest request, TransactionCallback callback) {
        readCard(request, TransactionType.CreditSale, request.getAmount(), callback);
    }

    public static void processAuthTransactionWithCardReader(CreditAuthTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processCreditForceTransactionWithCardReader(CreditForceSaleTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processCreditRefundWithCardReader(CreditCardRefundTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processCreditBalanceInquiryWithCardReader(CreditBalanceInquiryTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processDebitSaleTransactionWithCardReader(DebitSaleTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processDebitRefundWithCardReader(DebitCardRefundTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processDebitBalanceInquiryWithCardReader(DebitBalanceInquiryTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processAVSOnlyTransactionWithCardReader(AVSOnlyTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processTokenEnrollmentWithCardReader(TokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processVasOnlyTransactionWithCardReader(TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processSaleTransactionWithCardReader(SaleTransactionRequest request, TransactionCallback callback, TransactionTypeSelectionCallback selection) {
        cardRead(callback);
    }

    public static void processRefundWithCardReader(RefundTransactionRequest request, TransactionCallback callback, TransactionTypeSelectionCallback selection) {
        cardRead(callback);
    }

    public static void processBalanceInquiryWithCardReader(BalanceInquiryTransactionRequest request, TransactionCallback callback, TransactionTypeSelectionCallback selection) {
        cardRead(callback);
    }

    public static void processStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processEmvStoreAndForwardCreditSaleTransactionWithCardReader(StoreAndForwardCreditSaleTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processEmvStoreAndForwardCreditAuthTransactionWithCardReader(StoreAndForwardCreditAuthTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processStoreAndForwardTokenEnrollmentWithCardReader(StoreAndForwardTokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processEmvStoreAndForwardTokenEnrollmentWithCardReader(StoreAndForwardTokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    public static void processStoreAndForwardKeyedTokenEnrollmentWithCardReader(StoreAndForwardKeyedTokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        cardRead(callback);
    }

    /** A keyed sale on the reader's PIN pad, kept offline until it is uploaded. */
    public static void processKeyedStoreAndForwardTransactionWithCardReader(final StoreAndForwardKeyedCardSaleTransactionRequest request, final TransactionCallback callback) {
        if (session() == null) {
            post(() -> callback.done(INVALID_SESSION, null));
            return;
        }
        device.pending = callback;
        onReader((manager, handler) -> manager.getKeypadControl().collectKeyedCardData(handler), (code, response) -> {
            if (device.pending != callback) {
                return;
            }
            device.pending = null;
            if (code != OK) {
                callback.done(code, null);
                return;
            }
            final Card card = new Card((String) response.get(Parameter.ManuallyEnteredPAN), (String) response.get(Parameter.ManuallyEnteredExpiryDate),
                    null, null, POSEntryMode.Keyed);
            Runner.getInstance().run(() -> store(request, card, POSEntryMode.Keyed, callback));
        });
    }

    /** Ends a reader transaction that still waits for the card, or for its answer. */
    public static void abortTransaction() {
        final TransactionCallback pending = device.pending;
        device.pending = null;
        if (pending != null && reader() instanceof TransactionManager) {
            ((TransactionManager) reader()).stopTransaction(null);
        }
        if (pending != null) {
            post(() -> pending.done(ABORTED, null));
        }
    }

    // ---------------------------------------------------------------- payment: cash, keyed, references

    public static void processCashTransaction(final CashSaleTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CashSale, request.getAmount());
            return with(txn, record(txn, checkAmount(request.getAmount())));
        });
    }

    public static void processCashRefundTransaction(final CashRefundTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CashRefund, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), Collections.singletonList(TransactionType.CashSale), true));
        });
    }

    public static void processKeyedTransaction(final KeyedCardSaleTransactionRequest request, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditSale, request.getAmount(), request.getCard(),
                request.isCardPresent(), request.getTokenRequestParameters()));
    }

    public static void processKeyedCreditAuthTransaction(final KeyedCreditAuthTransactionRequest request, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditAuth, request.getAmount(), request.getCard(),
                request.isCardPresent(), request.getTokenRequestParameters()));
    }

    /** A force sale posts an authorization obtained by phone: the auth code comes with the request. */
    public static void processKeyedCreditForceTransaction(final KeyedCreditForceSaleTransactionRequest request, final TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = keyed(callback, request, TransactionType.CreditForceSale, request.getAmount(), request.getCard(), request.isCardPresent(), null);
            if (txn.code == TransactionResponseCode.Approved && request.getAuthorizationCode() != null) {
                txn.authCode = request.getAuthorizationCode();
            }
            return txn;
        });
    }

    /** An enrollment moves no money: the card number and expiry decide whether a token is issued. */
    public static void processKeyedTokenEnrollment(final KeyedTokenEnrollmentTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> enroll(request, request.getCard()));
    }

    static Txn enroll(BaseTransaction request, Card card) {
        Txn txn = newTxn(request, TransactionType.TokenEnrollment, null);
        describeCard(txn, card, POSEntryMode.Keyed, false);
        int result = checkCard(card.getCardNumber(), card.getCardExpirationDate());
        if (result == OK) {
            tokenize(txn, card);
        }
        return with(txn, record(txn, result));
    }

    public static void processTokenSaleTransaction(final TokenSaleTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> tokenCharge(request, TransactionType.CreditSale));
    }

    public static void processTokenAuthTransaction(final TokenAuthTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> tokenCharge(request, TransactionType.CreditAuth));
    }

    static Txn tokenCharge(TokenTransaction request, TransactionType type) {
        Txn txn = newTxn(request, type, request.getAmount());
        Card card = tokens.get(request.getTokenIdentifier());
        if (card == null) {
            return with(txn, record(txn, NOT_FOUND));
        }
        return with(txn, charge(txn, card, POSEntryMode.Keyed, false, null));
    }

    public static void processCreditRefundTransaction(final CreditRefundTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditRefund, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), SALES, true));
        });
    }

    public static void processCreditAuthAdjustTransaction(final CreditAuthAdjustTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditAuthAdjust, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), AUTHS, false));
        });
    }

    public static void processCreditAuthCompleteTransaction(final CreditAuthCompleteTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditAuthCompletion, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), AUTHS, false));
        });
    }

    public static void processCreditReauthTransaction(final CreditReauthTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditAuth, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), AUTHS, false));
        });
    }

    public static void processCreditResaleTransaction(final CreditResaleTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditSale, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), SALES, false));
        });
    }

    public static void processCreditSaleAdjustTransaction(final CreditSaleAdjustTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditSaleAdjust, request.getAmount());
            return with(txn, reference(txn, request.getOriginalSaleTransactionId(), SALES, false));
        });
    }

    public static void processVoidTransaction(final VoidTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditSaleVoid, null);
            return with(txn, voidTxn(txn, request.getOriginalSaleTransactionId(), null));
        });
    }

    public static void processPartialVoidTransaction(final PartialVoidTransactionRequest request, TransactionCallback callback) {
        transact(callback, () -> {
            Txn txn = newTxn(request, TransactionType.CreditSalePartialVoid, null);
            Integer amount = request.getAmount() == null ? Integer.valueOf(0) : request.getAmount().getTotal();
            return with(txn, voidTxn(txn, request.getOriginalSaleTransactionId(), amount == null ? Integer.valueOf(0) : amount));
        });
    }

    /** Nothing is left pending: every transaction is authorized before its result is returned. */
    public static void getPendingTransactions(final GetPendingTransactionsCallback callback) {
        final int result = online() == null ? INVALID_SESSION : OK;
        post(() -> callback.done(result, new ArrayList<PendingTransaction>()));
    }

    public static boolean hasPendingTransactions() {
        return false;
    }

    public static void ignorePendingReversalsBeforeNextTransaction() {
    }

    public static void ignorePendingTransaction(String transactionId) {
    }

    public static void reverseAllPendingTransactions(int maxAttempts, final ReversePendingTransactionCallback callback) {
        final int result = online() == null ? INVALID_SESSION : OK;
        post(() -> callback.done(result));
    }

    // ---------------------------------------------------------------- secure card entry

    /** The secure card entry page, as the gateway's web server (GatewayWebServer) serves it. */
    public static void getSecureCardEntryPage(String platform, TransactionType type, String pageName, Integer amountTotal, String note,
                                              String locale, final GetSecureCardEntryPageCallback callback) {
        final int result = online() == null ? INVALID_SESSION : amountTotal == null || amountTotal <= 0 ? INVALID_AMOUNT : OK;
        if (result != OK) {
            post(() -> callback.done(null, result));
            return;
        }
        Runner.getInstance().run(() -> {
            String page = null;
            try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + GatewayWebServer.PORT + "/wsapi/SecureCardEntry?type=" + type
                    + "&amount=" + amountTotal).openStream()) {
                page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            } catch (IOException e) {
                log("secure card entry page not served: " + e);
            }
            final String served = page;
            post(() -> callback.done(served, served == null ? DEVICE_ERROR : OK));
        });
    }

    public static void processSecureCardEntryTransaction(final SCETransactionRequest request, final String secureCardData, String deviceMacID,
                                                         final String cardExpiryDate, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditSale, request.getAmount(),
                new Card(secureCardData, cardExpiryDate, null, null, POSEntryMode.Keyed), false, request.getTokenRequestParameters()));
    }

    public static void processSecureCardEntryCreditSaleTransaction(final SCECreditSaleTransactionRequest request, final String secureCardData, String deviceMacID,
                                                                   final String cardExpiryDate, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditSale, request.getAmount(),
                new Card(secureCardData, cardExpiryDate, null, null, POSEntryMode.Keyed), request.isCardPresent(), request.getTokenRequestParameters()));
    }

    public static void processSecureCardEntryCreditAuthTransaction(final SCECreditAuthTransactionRequest request, final String secureCardData, String deviceMacID,
                                                                   final String cardExpiryDate, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditAuth, request.getAmount(),
                new Card(secureCardData, cardExpiryDate, null, null, POSEntryMode.Keyed), request.isCardPresent(), request.getTokenRequestParameters()));
    }

    /** A refund to a card entered on the secure page, not tied to an earlier sale. */
    public static void processSecureCardEntryCreditRefundTransaction(final SCECreditRefundTransactionRequest request, final String secureCardData, String deviceMacID,
                                                                     final String cardExpiryDate, final TransactionCallback callback) {
        transact(callback, () -> keyed(callback, request, TransactionType.CreditRefund, request.getAmount(),
                new Card(secureCardData, cardExpiryDate, null, null, POSEntryMode.Keyed), request.isCardPresent(), null));
    }

    // ---------------------------------------------------------------- history

    static boolean matches(Txn txn, TransactionQuery query) {
        if (!txn.user.equals(user.userName)) {
            return false;
        }
        if (query.getTransactionTypes() != null && !query.getTransactionTypes().isEmpty() && !query.getTransactionTypes().contains(txn.type)) {
            return false;
        }
        Date from = parseDate(query.getStartDate(), false);
        Date to = parseDate(query.getEndDate(), true);
        if (query.getPastDays() != null) {
            from = new Date(System.currentTimeMillis() - query.getPastDays() * 86400000L);
        }
        return (from == null || !txn.processed.before(from)) && (to == null || !txn.processed.after(to));
    }

    /** Dates come as MM/dd/yyyy, with or without a time; a date alone ends at the end of that day. */
    static Date parseDate(String text, boolean endOfDay) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        for (String pattern : new String[]{"MM/dd/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        for (String pattern : new String[]{"MM/dd/yyyy", "yyyy-MM-dd", "yyyyMMdd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Date date = format.parse(text);
                return endOfDay ? new Date(date.getTime() + 86400000L - 1) : date;
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    static List<Txn> query(TransactionQuery query) {
        List<Txn> found = new ArrayList<>();
        for (int i = ledger.size() - 1; i >= 0; i--) {
            if (matches(ledger.get(i), query)) {
                found.add(ledger.get(i));
            }
        }
        // newest first by the transaction's date, as a gateway pages its history
        found.sort((a, b) -> b.processed.compareTo(a.processed));
        return found;
    }

    static <T> List<T> page(List<T> all, TransactionQuery query) {
        int size = query.getPageSize() == null || query.getPageSize() <= 0 ? 20 : query.getPageSize();
        int number = query.getPageNumber() == null || query.getPageNumber() < 1 ? 1 : query.getPageNumber();
        int from = Math.min(all.size(), (number - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static TransactionStatus status(Txn txn) {
        return txn.voided ? TransactionStatus.Voided : txn.refunded > 0 ? TransactionStatus.Refunded : TransactionStatus.Active;
    }

    static TransactionHistorySummary summary(Txn txn) {
        return new TransactionHistorySummary(txn.type, txn.entryMode, txn.code, status(txn), txn.cardType, txn.amount, txn.approved,
                txn.clerkId, txn.merchantInvoiceId, txn.merchantInvoiceId, txn.id, txn.clientId, txn.originalId, txn.clerkId, txn.redacted,
                txn.notes, processorTimestamp(txn), ZONE, txn.deviceTimestamp, ZONE, processorTimestamp(txn), ZONE, txn.token, txn.guid,
                POSEntrySource.MobileApp);
    }

    public static void getTransactions(final TransactionQuery query, final GetTransactionHistoryCallback callback) {
        final List<TransactionHistorySummary> list = new ArrayList<>();
        final int result;
        final int total;
        synchronized (NativeHelper.class) {
            result = online() == null ? INVALID_SESSION : OK;
            List<Txn> found = result == OK ? query(query) : new ArrayList<Txn>();
            total = found.size();
            for (Txn txn : page(found, query)) {
                list.add(summary(txn));
            }
        }
        post(() -> callback.done(result, total, list));
    }

    public static void getInvoiceHistory(final TransactionQuery query, final GetInvoiceHistoryCallback callback) {
        final List<InvoiceHistorySummary> list = new ArrayList<>();
        final int result;
        final int total;
        synchronized (NativeHelper.class) {
            result = online() == null ? INVALID_SESSION : OK;
            Map<String, List<TransactionHistorySummary>> invoices = new LinkedHashMap<>();
            for (Txn txn : result == OK ? query(query) : new ArrayList<Txn>()) {
                if (txn.merchantInvoiceId != null) {
                    if (!invoices.containsKey(txn.merchantInvoiceId)) {
                        invoices.put(txn.merchantInvoiceId, new ArrayList<>());
                    }
                    invoices.get(txn.merchantInvoiceId).add(summary(txn));
                }
            }
            List<InvoiceHistorySummary> all = new ArrayList<>();
            for (Map.Entry<String, List<TransactionHistorySummary>> invoice : invoices.entrySet()) {
                all.add(new InvoiceHistorySummary(invoice.getKey(), invoice.getValue()));
            }
            total = all.size();
            list.addAll(page(all, query));
        }
        post(() -> callback.done(result, total, list));
    }

    public static void getTransactionDetails(String transactionId, final GetTransactionDetailsCallback callback) {
        final TransactionHistoryDetail detail;
        final int result;
        synchronized (NativeHelper.class) {
            Txn txn = online() == null ? null : find(transactionId);
            result = online() == null ? INVALID_SESSION : txn == null ? NOT_FOUND : OK;
            detail = txn == null ? null : new TransactionHistoryDetail(txn.type, txn.entryMode, txn.code, status(txn), txn.cvm, txn.authCode,
                    txn.id, txn.guid, txn.clientId, txn.originalId, processorTimestamp(txn), ZONE, txn.deviceTimestamp, ZONE,
                    processorTimestamp(txn), ZONE, txn.amount, txn.approved, txn.clerkId, txn.cardType, txn.redacted, txn.expiry,
                    txn.approved - txn.refunded, txn.clerkId, txn.merchantInvoiceId, txn.notes, txn.merchantInvoiceId, txn.cardholderInfo,
                    txn.customData, txn.cardholderName, txn.products, null, txn.token, emvData(), txn.presentment, txn.customReference,
                    txn.showNotes, "1", txn.orderNumber, AVSResponse.Unknown, CVVResponse.Unknown,
                    txn.code == TransactionResponseCode.Approved ? "00" : "05");
        }
        post(() -> callback.done(result, detail));
    }

    /** Net amount (sales less refunds and voids) and count of the approved transactions in the range. */
    public static void getTransactionsSummary(String startDate, String endDate, final GetTransactionsSummaryCallback callback) {
        final int result;
        long net = 0;
        long count = 0;
        synchronized (NativeHelper.class) {
            Date from = parseDate(startDate, false);
            Date to = parseDate(endDate, true);
            result = online() == null ? INVALID_SESSION : from == null || to == null ? INVALID_REQUEST : OK;
            for (Txn txn : result == OK ? ledger : new ArrayList<Txn>()) {
                int sign = sign(txn.type);
                if (txn.user.equals(user.userName) && txn.code == TransactionResponseCode.Approved && sign != 0
                        && !txn.processed.before(from) && !txn.processed.after(to)) {
                    net += sign * (long) txn.approved;
                    count++;
                }
            }
        }
        final TransactionsSummary summary = result == OK ? new TransactionsSummary(net, count) : null;
        post(() -> callback.done(result, summary));
    }

    static int sign(TransactionType type) {
        switch (type) {
            case CreditSale:
            case CashSale:
            case DebitSale:
            case CreditForceSale:
            case CreditAuthCompletion:
            case CreditSaleAdjust:
            case CreditRefundVoid:
            case DebitRefundVoid:
                return 1;
            case CreditRefund:
            case CashRefund:
            case DebitRefund:
            case Refund:
            case CreditSaleVoid:
            case DebitSaleVoid:
            case CreditSalePartialVoid:
                return -1;
            default:
                return 0;
        }
    }

    // ---------------------------------------------------------------- receipts and signatures

    public static void updateTransaction(String transactionReference, CardholderInfo cardholderInfo, String notes, boolean taxExempt,
                                         boolean emailReceipt, final UpdateTransactionCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Txn txn = online() == null ? null : find(transactionReference);
            result = online() == null ? INVALID_SESSION : txn == null ? NOT_FOUND : OK;
            if (txn != null) {
                if (cardholderInfo != null) {
                    txn.cardholderInfo = cardholderInfo;
                }
                if (notes != null) {
                    txn.notes = notes;
                }
                if (emailReceipt && isEmail(txn.cardholderInfo.getEmail())) {
                    txn.receiptsSentTo.add(txn.cardholderInfo.getEmail());
                }
            }
        }
        post(() -> callback.done(result));
    }

    /** Sends the receipt to the address given, or else to the one recorded with the transaction. */
    public static void sendEmailReceipt(String emailAddress, String transactionReference, final EmailReceiptCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Txn txn = online() == null ? null : find(transactionReference);
            String address = emailAddress != null ? emailAddress : txn == null ? null : txn.cardholderInfo.getEmail();
            result = online() == null ? INVALID_SESSION : txn == null ? NOT_FOUND : !isEmail(address) ? INVALID_REQUEST : OK;
            if (result == OK) {
                txn.receiptsSentTo.add(address);
                log("receipt of " + txn.id + " sent to " + address);
            }
        }
        post(() -> callback.done(result));
    }

    /** Keeps the signature image with the transaction: the content of the file at the path, or the image given in Base64. */
    public static void uploadSignature(String transactionReference, String signatureFilePath, final UploadSignatureCallback callback) {
        int code;
        synchronized (NativeHelper.class) {
            Txn txn = online() == null ? null : find(transactionReference);
            code = online() == null ? INVALID_SESSION : txn == null ? NOT_FOUND : OK;
            if (txn != null) {
                try {
                    File file = new File(signatureFilePath);
                    txn.signature = file.isFile() ? Files.readAllBytes(file.toPath()) : java.util.Base64.getDecoder().decode(signatureFilePath);
                } catch (IOException | IllegalArgumentException e) {
                    code = INVALID_REQUEST;
                }
            }
        }
        final int result = code;
        post(() -> callback.done(result));
    }

    // ---------------------------------------------------------------- store and forward

    static final class Stored {
        ProductTransaction request;
        final Date taken = new Date(System.currentTimeMillis() - daysBack * 86400000L);
        StoredTransactionSummary summary;
        String receiptEmail;
        String signaturePath;
        boolean voided, completed;
        Card card;
        POSEntryMode mode;
        String redacted;
    }

    static final List<Stored> stored = new ArrayList<>();

    static Stored findStored(String clientTransactionId) {
        for (Stored entry : stored) {
            if (entry.summary.getClientTransactionId().equals(clientTransactionId)
                    && entry.summary.getStoreTransactionUsername().equals(user.userName)) {
                return entry;
            }
        }
        return null;
    }

    static StoredTransactionSummary storedSummary(Stored entry) {
        ProductTransaction request = entry.request;
        String email = entry.receiptEmail;
        return new StoredTransactionSummary(request.getClientTransactionId(), request.getClerkID(), request.getType(), request.getGpsLongitude(),
                request.getGpsLatitude(), request.getCustomData(), request.getTransactionNotes(), request.getMerchantInvoiceId(),
                request.getShowNotesAndInvoiceOnReceipt(), request.getProducts(), request.getTransactionGroupID(), request.getAmount(),
                request.getCustomReference(), entry.mode, format("yyyyMMdd", entry.taken), format("HHmmss", entry.taken), ZONE,
                null, entry.signaturePath,
                new CardholderInfo(null, null, null, email, null, null, null, null, null, null), null, 0, entry.completed, UCIFormat.Unknown,
                email, entry.voided, request.getOrderNumber(), entry.redacted, user.userName);
    }

    /** Keeps a transaction taken while offline; it is authorized when it is uploaded. */
    static void store(final ProductTransaction request, Card card, POSEntryMode mode, final TransactionCallback callback) {
        final int result;
        final TransactionResponse response;
        synchronized (NativeHelper.class) {
            result = session() == null ? INVALID_SESSION : !user.offline ? INVALID_REQUEST : checkAmount(request.getAmount());
            Txn txn = null;
            if (result == OK) {
                Stored entry = new Stored();
                entry.request = request;
                entry.card = card;
                entry.mode = mode;
                entry.redacted = card == null ? null : redact(card.getCardNumber());
                entry.summary = storedSummary(entry);
                stored.add(entry);
                txn = new Txn();
                txn.type = request.getType();
                txn.clientId = request.getClientTransactionId();
                txn.amount = request.getAmount();
                txn.entryMode = mode;
                txn.redacted = entry.redacted;
                txn.code = TransactionResponseCode.Unknown;
                txn.deviceTimestamp = request.getCreatedTime();
                txn.processed = new Date();
            }
            response = txn == null ? null : response(txn);
        }
        post(() -> callback.done(result, response));
    }

    public static void processStoreAndForwardCashTransaction(StoreAndForwardCashSaleTransactionRequest request, TransactionCallback callback) {
        store(request, null, POSEntryMode.Unknown, callback);
    }

    public static void processVoidStoredTransaction(final StoreAndForwardVoidTransactionRequest request, final TransactionCallback callback) {
        final int result;
        final TransactionResponse response;
        synchronized (NativeHelper.class) {
            Stored entry = session() == null ? null : findStored(request.getOriginalClientTransactionID());
            result = session() == null ? INVALID_SESSION : entry == null || entry.voided || entry.completed ? NOT_FOUND : OK;
            if (result == OK) {
                entry.voided = true;
                entry.summary = storedSummary(entry);
                Txn txn = new Txn();
                txn.type = TransactionType.CreditSaleVoid;
                txn.clientId = request.getClientTransactionId();
                txn.originalId = entry.summary.getClientTransactionId();
                txn.amount = entry.summary.getAmount();
                txn.code = TransactionResponseCode.Unknown;
                txn.processed = new Date();
                response = response(txn);
            } else {
                response = null;
            }
        }
        post(() -> callback.done(result, response));
    }

    public static void getStoredTransactions(boolean ascending, boolean forceSync, final GetStoredTransactionsCallback callback) {
        final List<StoredTransactionSummary> list = new ArrayList<>();
        final int result;
        synchronized (NativeHelper.class) {
            result = session() == null ? INVALID_SESSION : OK;
            for (Stored entry : result == OK ? stored : new ArrayList<Stored>()) {
                // an uploaded transaction has left the store
                if (!entry.completed && entry.summary.getStoreTransactionUsername().equals(user.userName)) {
                    list.add(entry.summary);
                }
            }
            if (!ascending) {
                Collections.reverse(list);
            }
        }
        post(() -> callback.done(result, list.size(), list));
    }

    public static void getStoredTransactionWithClientTransactionID(String clientTransactionId, final GetStoredTransactionCallback callback) {
        final StoredTransactionSummary summary;
        final int result;
        synchronized (NativeHelper.class) {
            Stored entry = session() == null ? null : findStored(clientTransactionId);
            summary = entry == null ? null : entry.summary;
            result = session() == null ? INVALID_SESSION : summary == null ? NOT_FOUND : OK;
        }
        post(() -> callback.done(result, summary));
    }

    /** Adds a receipt address or (as the app sends it) a signature file path to a stored transaction. */
    public static void updateStoredTransaction(String clientTransactionId, CardholderInfo cardholderInfo, String notes, boolean taxExempt,
                                               boolean emailReceipt, String receiptEmailAddress, final UpdateTransactionCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Stored entry = session() == null ? null : findStored(clientTransactionId);
            result = session() == null ? INVALID_SESSION : entry == null ? NOT_FOUND : OK;
            if (entry != null) {
                String email = cardholderInfo != null ? cardholderInfo.getEmail() : null;
                if (receiptEmailAddress != null && new File(receiptEmailAddress).isFile()) {
                    entry.signaturePath = receiptEmailAddress;
                } else if (receiptEmailAddress != null) {
                    email = receiptEmailAddress;
                }
                if (email != null) {
                    entry.receiptEmail = email;
                }
                entry.summary = storedSummary(entry);
            }
        }
        post(() -> callback.done(result));
    }

    public static void storeReceiptForStoredTransaction(String clientTransactionId, String receiptEmailAddress, final StoreReceiptForStoredTransactionCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Stored entry = session() == null ? null : findStored(clientTransactionId);
            result = session() == null ? INVALID_SESSION : entry == null ? NOT_FOUND : !isEmail(receiptEmailAddress) ? INVALID_REQUEST : OK;
            if (result == OK) {
                entry.receiptEmail = receiptEmailAddress;
                entry.summary = storedSummary(entry);
            }
        }
        post(() -> callback.done(result));
    }

    /**
     * Authorizes a stored transaction now (one voided while offline is voided right after) and marks it uploaded. One
     * taken more than STORE_DAYS days ago is refused (STORED_REFUSED): the gateway records nothing, and it stays stored.
     */
    public static void uploadStoredTransaction(final String clientTransactionId, TransactionCallback callback) {
        transact(callback, () -> {
            Stored entry = findStored(clientTransactionId);
            ProductTransaction request = entry == null ? null : entry.request;
            Txn txn;
            boolean stale = entry != null && entry.taken.getTime() < System.currentTimeMillis() - STORE_DAYS * 86400000L;
            if (entry == null || entry.completed || stale) {
                txn = new Txn();
                txn.clientId = clientTransactionId;
                txn.type = stale ? request.getType() : TransactionType.Unknown;
                txn.amount = stale ? request.getAmount() : new Amount("USD", 0);
                txn.processed = new Date();
                txn.code = TransactionResponseCode.Unknown;
                txn.rc = stale ? STORED_REFUSED : NOT_FOUND;
                return txn;
            }
            txn = newTxn(request, request.getType(), request.getAmount());
            int result = entry.card != null ? charge(txn, entry.card, entry.mode, true, null)
                    : record(txn, checkAmount(request.getAmount()));
            if (entry.receiptEmail != null) {
                txn.cardholderInfo = new CardholderInfo(null, null, null, entry.receiptEmail, null, null, null, null, null, null);
            }
            if (entry.signaturePath != null) {
                try {
                    txn.signature = Files.readAllBytes(new File(entry.signaturePath).toPath());
                } catch (IOException e) {
                    log("signature of " + clientTransactionId + " not readable: " + e);
                }
            }
            if (result == OK && entry.voided) {
                voidTxn(newTxn(request, TransactionType.CreditSaleVoid, null), txn.id, null);
            }
            entry.completed = true;
            entry.summary = storedSummary(entry);
            return with(txn, result);
        });
    }

    public static void deleteStoredTransactionWithClientTransactionID(String clientTransactionId, final DeleteStoredTransactionCallback callback) {
        final int result;
        synchronized (NativeHelper.class) {
            Stored entry = session() == null ? null : findStored(clientTransactionId);
            result = session() == null ? INVALID_SESSION : entry == null ? NOT_FOUND : OK;
            stored.remove(entry);
        }
        post(() -> callback.done(result));
    }

    /**
     * Setup's last step: the reader's key mapping, one flag a key slot. A reader that lacks a key,
     * where its manager supports remote key injection, gets its keys injected from the key server
     * it names, and the key mapping is read again.
     */
    static void readKeys(final DeviceManager manager, final DeviceResponseHandler handler) {
        manager.getConfigurationManager().readKeyMappingInfo(new DeviceResponseHandler() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                KeyMappingInfo keys = (KeyMappingInfo) response.get(Parameter.KeyMappingInfo);
                boolean lacking = false;
                for (int i = 0; keys != null && i < keys.data.length; i++) {
                    lacking |= keys.data[i] == 0;
                }
                if (codeOf(response) != OK || !lacking || !manager.supportsRKI()) {
                    handler.onResponse(response);
                    return;
                }
                log("reader: no transaction key, remote key injection");
                manager.triggerRki(new DeviceResponseHandler() {
                    @Override
                    public void onResponse(Map<Parameter, Object> injected) {
                        log("reader: key injection " + injected.get(Parameter.ResponseCode) + " " + injected.get(Parameter.ErrorCode));
                        if (codeOf(injected) != OK) {
                            handler.onResponse(injected);
                        } else {
                            manager.getConfigurationManager().readKeyMappingInfo(handler);
                        }
                    }

                    @Override
                    public void onProgress(ProgressMessage message, String additionalMessage) {
                        handler.onProgress(message, additionalMessage);
                    }
                });
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                handler.onProgress(message, additionalMessage);
            }
        });
    }
}
