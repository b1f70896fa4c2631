/*
 * Keeps the state of one merchant login (user name, password, per-user database, cached terminal
 * configuration and listeners) and drives login through the gateway, which every use casts to
 * UserGateway. login stores the credentials, opens the user's ShopDatabase and gives a
 * LoginHandler to the gateway. On a DF39 of "0000" that handler records the offline flag, runs
 * completeLogin to migrate, save or load the profile and open transaction storage, then sets
 * loggedIn and tells listeners. getMerchantConfig builds the configuration lazily, and the
 * merchant-info handlers write into that cached copy. shutDown clears credentials, saves and
 * closes the database, tells listeners of the logout and clears the gateway session.
 */
package app.payment;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.text.StringUtils;
import app.terminal.config.TerminalConfig;
import payment.device.ReaderOption;
import app.roam.model.MerchantInfo;
import app.roam.model.ProductListLoader;
import app.roam.model.ProductRepository;
import app.settings.flags.variant.BoolFlag;
import app.settings.flags.variant.OptionalFlag;
import app.settings.flags.ValueState;
import app.storage.secure.LegacyDbMigrator;
import app.storage.secure.ShopDatabase;
import app.storage.secure.TransactionStoreProxy;
import app.roam.types.ServerRequest;
import app.money.imaging.Logger;
import app.payment2.UserGateway;
import app.recovery.ResultHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The core field inherited from EventRouter gives access to the storage manager, card manager and
 * transaction manager that completeLogin uses.
 */
public final class SessionManager extends EventRouter {
   /**
    * Set by login or by ExternalLoginHandler from DF11. isLoggedIn needs it non-null as well as
    * loggedIn, so shutDown's reset to null ends the login even before loggedIn is read.
    */
   public String userName;
   /**
    * Kept after login only when DFC6 allows it. firstLoginSetup sends it as the current password,
    * and a successful first-login setup or shutDown clears it.
    */
   public String password;
   /**
    * Set true by the login handlers only after completeLogin returns without throwing.
    */
   public boolean loggedIn;
   /**
    * Cache filled by getMerchantConfig; null means the next read rebuilds it.
    */
   public TerminalConfig merchantConfig;
   public ShopDatabase database;
   public Context context;
   /**
    * When set, getMerchantConfig hands out a blank TerminalConfig and saveConfiguration writes
    * nothing.
    */
   public boolean guestMode;
   /**
    * Parsed from the LoginOffline entry of the login response; TransactionProcessor passes it to
    * the payment processor with each transaction.
    */
   public boolean offlineLogin;
   /** A receipt goes out only to an address the user gives. */
   public boolean emailRequired;
   /**
    * Null until the first addListener, and set back to null by shutDown.
    */
   public List<SessionManager.SessionListener> listeners;
   public ReaderOption gateway;

   /**
    * Guest sessions never persist their config. The database must be open; shutDown checks it
    * before calling.
    */
   public void saveConfiguration() {
      if(!this.guestMode) {
         this.database.saveConfiguration(this.merchantConfig);
      }

   }

   /**
    * Deletes the rows of the products table whose isQuick column equals "1". The selection is
    * formatted with Locale.US as "isQuick=?". When no writable database is returned, nothing is
    * deleted.
    */
   public void deleteQuickProducts() {
      SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
      if(writableDatabase != null) {
         writableDatabase.delete("products", String.format(Locale.US, "%s=?", "isQuick"), new String[]{"1"});
      }

   }

   /**
    * Runs after a successful login response and mutates the response map that the handler forwards
    * next. Work is done only when the gateway holds a session, in this order: migrate, save or
    * load the profile, drop the cached config, open storage, delete quick products unless offline,
    * reset the printer.
    */
   public void completeLogin(Map<String, String> map) {
      Logger.log("j", StringUtils.builder("Login by ").append(this.userName).toString(), Logger.LogLevel.INFO);
      if(((UserGateway)this.gateway).getSession() != null) {
         // The migration result goes into the map as "true" or "false", so the forwarded response
         // reports it.
         boolean migrated = LegacyDbMigrator.migrateIfNeeded(this.context, this.userName, this.database);
         map.put("MigrationHandler2Performed", Boolean.toString(migrated));
         // The config is saved only when LoginOffline is exactly "false". A missing key skips
         // both the save and the load.
         if(Boolean.FALSE.toString().equals(map.get("LoginOffline"))) {
            this.updateConfiguration(((UserGateway)this.gateway).getSession());
         } else if(Boolean.TRUE.toString().equals(map.get("LoginOffline"))) {
            // offline, the merchant's profile is the one saved at the last online login
            this.database.loadProfile(((UserGateway)this.gateway).getSession());
         }

         // Dropping the cache makes the next getMerchantConfig rebuild it from the profile just
         // saved or loaded.
         if(this.merchantConfig != null) {
            this.merchantConfig = null;
         }

         StorageManager storageManager = this.core.storageManager;
         Context context = this.context;
         String userName = this.userName;
         String password = this.password;
         if(storageManager == null) {
            throw null;
         }

         // Storage is opened with this login's user name and password. That happens here, before
         // LoginHandler may clear the password after the DFC6 check.
         Logger.log("h", "StartUp", Logger.LogLevel.VERBOSE);
         ((TransactionStoreProxy)storageManager.storage).open(context, userName, password);
         // The handlers set offlineLogin before calling completeLogin, so this reads the value
         // of this login.
         if(!this.offlineLogin) {
            this.deleteQuickProducts();
         }

         PaymentCore paymentCore = this.core;
         if(paymentCore.sessionManager == null) {
            throw null;
         }

         if(paymentCore.transactionManager == null) {
            throw null;
         }

         // The card manager's printer is reset for the new session.
         paymentCore.cardManager.resetPrinter();
         if(this.core.storageManager == null) {
            throw null;
         }
      } else {
         // Without a gateway session no setup is done; only the map's result code is replaced
         // before the handler forwards it.
         map.put("DF39", "4926");
      }

   }

   /**
    * Only the core and the gateway are set here. The database is opened per user by login or
    * ExternalLoginHandler.
    */
   public SessionManager(PaymentCore core, ReaderOption gateway) {
      super(core);
      this.gateway = gateway;
   }

   /**
    * Unlike saveConfiguration, this writes even in guest mode.
    */
   public void storeConfiguration(TerminalConfig config) {
      this.database.saveConfiguration(config);
   }

   /**
    * loggedIn is reset before the asynchronous request, so isLoggedIn stays false until
    * LoginHandler sees a success. The database is opened for this user first because completeLogin
    * needs it. offlineAllowed is passed straight to the gateway.
    */
   public void login(Context context, String userName, String password, boolean offlineAllowed) {
      Logger.log("j", StringUtils.concat("Attempting to log in with user name:", userName), Logger.LogLevel.INFO);
      this.userName = userName;
      this.password = password;
      this.loggedIn = false;
      this.database = ShopDatabase.forUser(context, userName);
      ReaderOption gateway = this.gateway;
      SessionManager.LoginHandler handler = this.newLoginHandler();
      ((UserGateway)gateway).login(handler, userName, password, offlineAllowed);
   }

   /**
    * Writes through saveProfile, the counterpart of the loadProfile used on an offline login.
    */
   public final void updateConfiguration(TerminalConfig config) {
      this.database.saveProfile(config);
   }

   @Override
   public void shutDown() {
      Logger.log("j", "ShutDown", Logger.LogLevel.VERBOSE);
      this.userName = null;
      this.password = null;
      this.loggedIn = false;
      this.offlineLogin = false;
      TerminalConfig config = this.merchantConfig;
      if(config != null && config.getReceiptConfig() != null) {
         this.merchantConfig.getReceiptConfig().setActive(false);
      }

      if(this.database != null) {
         this.saveConfiguration();
         this.database.close();
      }

      this.database = null;
      this.merchantConfig = null;
      // The listeners hear of the logout before they are dropped.
      for(SessionListener listener : this.listeners == null ? new java.util.ArrayList<SessionListener>() : new java.util.ArrayList<>(this.listeners)) {
         listener.onLoggedOut();
      }
      // Iterating a copy lets a listener remove itself inside onLoggedOut. Once the list is
      // dropped, listeners must register again for later logins.
      this.listeners = null;
      ((UserGateway)this.gateway).clearSession();
      super.shutDown();
      this.guestMode = false;
   }

   public FirstLoginHandler newFirstLoginHandler() {
      return new FirstLoginHandler(this);
   }

   public LoginHandler newLoginHandler() {
      return new LoginHandler(this);
   }

   public MerchantInfoHandler newMerchantInfoHandler(ServerRequest request) {
      return new MerchantInfoHandler(this, request);
   }

   public UpdateMerchantHandler newUpdateMerchantHandler() {
      return new UpdateMerchantHandler(this);
   }

   /**
    * With a new password, FirstLoginHandler clears the stored password on "0000". With null, a
    * plain RouterCallback is used and the password is kept. The current password sent is
    * this.password, which is null if DFC6 led LoginHandler to drop it.
    */
   public void firstLoginSetup(String newPassword, String emailAddress, String securityQuestion1, String securityAnswer1, String securityQuestion2, String securityAnswer2) {
      Logger.log("j", "FirstLoginSetup", Logger.LogLevel.VERBOSE);
      ReaderOption gateway = this.gateway;
      RouterCallback callback = newPassword != null ? this.newFirstLoginHandler() : new RouterCallback<>(this, ServerRequest.FirstLoginSetup);
      String password = this.password;
      ((UserGateway)gateway).firstLoginSetup(callback, password, newPassword, emailAddress, securityQuestion1, securityAnswer1, securityQuestion2, securityAnswer2);
   }

   /**
    * Needs getMerchantConfig to return a config whose merchant info is set, for example by
    * MerchantInfoHandler.
    */
   public MerchantInfo getTerminalInfo() {
      return this.getMerchantConfig().getMerchantInfo().getValue();
   }

   /**
    * Returns null when no one is logged in.
    */
   public ProductListLoader createDataStore() {
      return this.isLoggedIn()?new ProductListLoader(this.database, this.getTerminalSettings()):null;
   }

   /**
    * In guest mode a blank config is created. Otherwise the gateway's session config is taken. A
    * missing terms flag gets a new BoolFlag, and missing battery tips get a disabled OptionalFlag.
    * A config that is not enabled is stored before the database fills it.
    */
   public TerminalConfig getMerchantConfig() {
      if(this.merchantConfig == null) {
         if(this.guestMode) {
            this.merchantConfig = new TerminalConfig();
         } else {
            this.merchantConfig = ((UserGateway)this.gateway).getSession();
            if(this.merchantConfig != null && this.merchantConfig.getTermsAndConditions() == null) {
               BoolFlag termsFlag = new BoolFlag();
               this.merchantConfig.setTermsAndConditions(termsFlag);
            }

            if(this.merchantConfig != null && this.merchantConfig.getEmvBatteryTipsConfig() == null) {
               OptionalFlag tipsFlag = new OptionalFlag();
               tipsFlag.setEnabled(false);
               this.merchantConfig.setEmvBatteryTipsConfig(tipsFlag);
            }

            if(this.merchantConfig != null && !this.merchantConfig.isEnabled()) {
               this.storeConfiguration(this.merchantConfig);
            }

            // If the database cannot fill the session's config, a blank TerminalConfig is loaded
            // instead. The second load's result is not checked, so the blank object is kept either
            // way.
            if(this.database != null && !this.database.loadConfiguration(this.merchantConfig)) {
               this.merchantConfig = new TerminalConfig();
               this.database.loadConfiguration(this.merchantConfig);
            }
         }
      }

      return this.merchantConfig;
   }

   public ProductRepository getTerminalSettings() {
      return ((UserGateway)this.gateway).getStore();
   }

   public void fetchMerchantInfo() {
      Logger.log("j", "GetMerchantInfo", Logger.LogLevel.VERBOSE);
      ReaderOption gateway = this.gateway;
      MerchantInfoHandler handler = this.newMerchantInfoHandler(ServerRequest.GetMerchantInfo);
      ((UserGateway)gateway).getMerchantInfo(handler);
   }

   public void fetchMerchantInfoInBackground() {
      Logger.log("j", "GetMerchantInfoInBackground", Logger.LogLevel.VERBOSE);
      ReaderOption gateway = this.gateway;
      MerchantInfoHandler handler = this.newMerchantInfoHandler(ServerRequest.GetMerchantInfoInBackground);
      ((UserGateway)gateway).getMerchantInfo(handler);
   }

   public boolean isLoggedIn() {
      return this.userName != null && this.loggedIn;
   }

   /**
    * The signed-in merchant's session entitles the app to the merchant's data: a merchant is
    * signed in and the gateway holds the session's profile, online or offline.
    */
   public boolean shouldAllowEntitlements() {
      return this.isLoggedIn() && ((UserGateway)this.gateway).getSession() != null;
   }

   /**
    * The list is made on first use, and shutDown drops it with every listener.
    */
   public void addListener(SessionManager.SessionListener listener) {
      if(this.listeners == null) {
         this.listeners = new java.util.ArrayList<>();
      }
      // Duplicates are skipped, compared with equals.
      if(!this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }
   }

   /**
    * Does nothing when the list is null or the listener is absent.
    */
   public void removeListener(SessionManager.SessionListener listener) {
      if(this.listeners != null) {
         this.listeners.remove(listener);
      }
   }

   /**
    * Handles the response to an update of merchant info.
    */
   public class UpdateMerchantHandler extends RouterCallback<String, String> {
      public UpdateMerchantHandler(EventRouter router) {
         super(router, ServerRequest.UpdateMerchantInfo);
      }

      @Override
      public void onResponse(Map<String, String> map) {
         super.onResponse(map);
         // After the update response is passed on, merchant info is fetched again so the cached
         // config picks up the change; this happens whatever the result code.
         SessionManager.this.fetchMerchantInfo();
      }
   }

   public class MerchantInfoHandler extends RouterCallback<String, String> {
      @Override
      public void onResponse(Map<String, String> map) {
         // Only a non-null map with DF39 "0000" stores merchant info, built from the whole map,
         // under MERCHANT_INFO in the cached config. super.onResponse runs in every case.
         if(map != null && "0000".equals(map.get("DF39"))) {
            Logger.logMap("g", "MerchantInfoResponseHandler::onResponse", map, Logger.LogLevel.DEBUG);
            TerminalConfig config = SessionManager.this.getMerchantConfig();
            if(config != null) {
               config.configs.put(TerminalConfig.ConfigKey.MERCHANT_INFO, new ValueState(new MerchantInfo(map)));
            }
         }

         super.onResponse(map);
      }

      public MerchantInfoHandler(EventRouter router, ServerRequest request) {
         super(router, request);
      }
   }

   public class FirstLoginHandler extends RouterCallback<String, String> {
      @Override
      public void onResponse(Map<String, String> map) {
         // On "0000" the stored password is cleared; any other code keeps it.
         if("0000".equals(map.get("DF39"))) {
            SessionManager.this.password = null;
         }

         super.onResponse(map);
      }

      public FirstLoginHandler(EventRouter router) {
         super(router, ServerRequest.FirstLoginSetup);
      }
   }

   public class LoginHandler extends RouterCallback<String, String> {
      @Override
      public void onResponse(Map<String, String> map) {
         // shutDown sets userName to null. A response that arrives after it gets DF39 "4999", and
         // the login is not completed.
         if(SessionManager.this.userName == null) {
            map.put("DF39", "4999");
         } else if("0000".equals(map.get("DF39"))) {
            SessionManager manager = SessionManager.this;
            // A missing LoginOffline value, or any value other than "true" ignoring case, parses
            // as false.
            manager.offlineLogin = Boolean.parseBoolean(map.get("LoginOffline"));
            SessionManager.this.completeLogin(map);
            // Set after completeLogin, so an exception there leaves loggedIn false.
            manager.loggedIn = true;
            // Example: "3" keeps the password and "2" drops it. A non-numeric value drops it too.
            String loginFlags = map.get("DFC6");
            // the stored password is dropped unless bit 0 of DFC6 is set
            boolean keepPassword = loginFlags == null || loginFlags.length() == 0;
            // A missing or empty DFC6 keeps the password. Only a numeric value reaches the bit
            // test.
            if(!keepPassword) {
               try {
                  keepPassword = (Integer.parseInt(loginFlags) & 1) != 0;
               } catch(NumberFormatException e) {
                  keepPassword = false;
               }
            }
            if(!keepPassword) {
               SessionManager.this.password = null;
            }
            // Listeners run after loggedIn is set and the password is settled, so isLoggedIn is
            // true inside onLoggedIn.
            for(SessionListener listener : manager.listeners == null ? new java.util.ArrayList<SessionListener>() : new java.util.ArrayList<>(manager.listeners)) {
               listener.onLoggedIn();
            }
         }

         // The response is forwarded for every outcome, including the "4999" case.
         super.onResponse(map);
      }

      public LoginHandler(EventRouter router) {
         super(router, ServerRequest.Login);
      }
   }

   /**
    * Handles a login started elsewhere and takes the user name from DF11 of the response, not from
    * login.
    */
   public class ExternalLoginHandler extends RouterCallback<String, String> {
      @Override
      public void onResponse(Map<String, String> map) {
         // the user name comes back in DF11
         if(map.get("DF11") != null) {
            SessionManager.this.userName = map.get("DF11");
            SessionManager manager = SessionManager.this;
            // This user's database is opened before completeLogin, which needs it even when DF39
            // is not "0000".
            manager.database = ShopDatabase.forUser(manager.context, manager.userName);
            if("0000".equals(map.get("DF39"))) {
               SessionManager loginTarget = SessionManager.this;
               loginTarget.guestMode = false;
               // Clearing offlineLogin first makes completeLogin delete quick products. listeners
               // are not told of this login.
               loginTarget.offlineLogin = false;
               loginTarget.completeLogin(map);
               SessionManager current = SessionManager.this;
               current.loggedIn = true;
               current.offlineLogin = false;
            }
         } else {
            // With no DF11 no user is set, and the response is forwarded with DF39 "4999".
            map.put("DF39", "4999");
         }

         super.onResponse(map);
      }

      public ExternalLoginHandler(EventRouter router) {
         super(router, ServerRequest.Login);
      }
   }

   /**
    * Forwards results and errors to the wrapped callback.
    */
   public static class ResponseAdapter extends ResultHandler {
      public RouterCallback<String, String> callback;

      /**
       * Results and errors both reach the same onResponse, so the callback can only tell them
       * apart by the map.
       */
      public ResponseAdapter(RouterCallback<String, String> callback) {
         this.callback = callback;
      }

      @Override
      public void onResult(HashMap<String, String> map) {
         this.callback.onResponse(map);
      }

      @Override
      public void onError(HashMap<String, String> map) {
         this.callback.onResponse(map);
      }
   }

   /**
    * onLoggedIn is called by LoginHandler on a successful login, and onLoggedOut by shutDown.
    */
   public interface SessionListener {
      void onLoggedIn();

      void onLoggedOut();
   }
}
