/*
 * Android application class that wires the payment core when it is created. onCreate records
 * itself in the static instance, starts connectivity, headset and Bluetooth bond receivers, and
 * takes the shared core from MainApplication, giving it a card brand resolver. It then launches
 * InitTask on a thread pool to set logging, crash reporting, analytics, reader flags, capabilities
 * and the app name. startUp, prepare and deactivate bring the core up and down around the started
 * flag. The static helpers read instance, so they work only after onCreate.
 */
package app.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.allavik.player.android.threex.R;
import com.allavik.roampayx.application.MainApplication;

import androidx.multidex.MultiDexApplication;

import app.device.AnalyticsTracker;
import app.device.BluetoothBondReceiver;
import app.device.HeadsetPlugReceiver;
import app.device.ReaderRegistry;
import app.device.ResourceUtils;
import app.money.imaging.Logger;
import app.payment.PaymentCore;
import app.payment2.UserGateway;
import app.reader.ui.ConnectivityReceiver;
import app.roam.types.ReaderModel;
import app.settings.flags.variant.DimensionFlags;
import device.pairing.PairedDeviceStore;
import payment.device.CardBrandResolver;
import payment.device.DefaultCardBrandResolver;
import payment.device.PaymentProcessor;

import app.common.util.CommonUtils;

import java.io.File;
import java.util.List;

public abstract class PaymentApplication extends MultiDexApplication {
    public static final String TAG = PaymentApplication.class.getSimpleName();
    /**
     * Assigned in onCreate; static helpers such as getVersionName dereference it and throw
     * NullPointerException before then.
     */
    public static PaymentApplication instance;

    /**
     * InitTask replaces it with RPX_ plus the version name; code running before that task finishes
     * still sees the initial value.
     */
    public String appName = "PaymentApp";

    public PaymentCore sdk;

    /**
     * True between a startUp that returned and the next deactivate; prepare checks it to avoid
     * starting twice.
     */
    public boolean started = false;

    public static String mcmUrlOverride;

    /**
     * Read from a boolean resource by InitTask, so it stays false until that task has run.
     */
    public boolean unvalidatedCardAllowed;

    /**
     * Written by getMcmUrl each time it builds the server URL.
     */
    public String mcmHostname;

    public final String logTag = TAG;

    public boolean useSsl;

    /** The login gateway; set once the application is prepared for a login. */
    public UserGateway gateway;

    /**
     * Runs on the thread pool, so it does not queue behind other AsyncTasks on the serial
     * executor; the call returns at once, and fields the task sets may not be ready yet.
     */
    public final void runInitTask() {
        InitTask task = new InitTask( this );
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    /**
     * With useOverrideUrl true the given URL is passed as is, even when null; otherwise getMcmUrl
     * supplies it. started is set only after sdk.startUp returns, so a start that throws leaves it
     * false.
     */
    public void startUp( String mcmUrlOverride, boolean useOverrideUrl ) {

        PaymentCore sdk = PaymentApplication.instance.sdk;
        Context context = PaymentApplication.instance.getApplicationContext();
        final String mcmUrl = (useOverrideUrl) ? mcmUrlOverride : getMcmUrl();
        final String reseller = PaymentApplication.instance.getApplicationContext().getString( R.string.app_token );
        String appDisplayName = PaymentApplication.getAppDisplayName();
        sdk.startUp( context, mcmUrl, reseller, appDisplayName );
        started = true;

    }

    /**
     * Shuts the core down if it was started, so that the next startUp begins a fresh session.
     */
    public void deactivate() {
        if( started ) {
            sdk.shutDown();
        }
        started = false;
    }

    /**
     * Starts the core against the default server unless it runs already.
     */
    public void prepare() {
        if( !started ) {
            startUp( null, false );
        }
    }

    /**
     * Needs configureSdk to have run; the cast throws ClassCastException when the core's gateway
     * is another type.
     */
    public void prepareForLogin() {
        gateway = (UserGateway) sdk.serviceManager.gateway;
    }

    public void setCurrentUser( String userName, boolean guestMode ) {
        sdk.serviceManager.userName = userName;
        sdk.serviceManager.guestMode = guestMode;
    }

    /**
     * Must run before any member that touches sdk; onCreate calls it before runInitTask.
     */
    public void configureSdk() {
        this.sdk = MainApplication.appComponent;
        sdk.sessionManager.setCardBrandResolver( createSettings() );
    }


    /**
     * Inner and non-static, so it writes the application's fields through PaymentApplication.this
     * from a background thread.
     */
    public class InitTask extends AsyncTask<Void, Void, Void> {

        public final Context context;

        public InitTask( Context context ) {
            this.context = context;
        }

        @Override
        public Void doInBackground( Void... nothing ) {
            PaymentCore.debugEnabled = false;

            Logger.minLevel = Logger.LogLevel.INFO;

            Logger.log(appName, "Crashlytics is being enabled", Logger.LogLevel.DEBUG);
            CommonUtils.loggingEnabled = true;
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled( true );

            AnalyticsTracker.INSTANCE.init( this.context );

            // Analytics is on when either resource flag is true.
            boolean analyticsInRelease = this.context.getResources().getBoolean( R.bool.enable_analytics_in_release );
            AnalyticsTracker.INSTANCE.setEnabled(
                    this.context.getResources().getBoolean( R.bool.enable_analytics_for_all_build_types ) ||
                            analyticsInRelease );

            // init must come before the three queries whose emptiness sets the registry's flags.
            ReaderRegistry.init();
            ReaderRegistry.hasSupportedReaders = !ReaderRegistry.getSupportedReaders().isEmpty();
            ReaderRegistry.hasAudioReaders = !ReaderRegistry.getAudioReaders().isEmpty();
            ReaderRegistry.hasPreferredReaders = !ReaderRegistry.getPreferredReaders().isEmpty();

            // Whether any known reader is also one of the preferred readers
            List<ReaderModel> knownReaders = ReaderRegistry.knownReaders;
            List<ReaderModel> preferredReaders = ReaderRegistry.getPreferredReaders();
            boolean knownPreferredFound = false;
            // Without known or preferred readers the flag stays false; otherwise the labeled break
            // leaves both loops at the first equal pair.
            if( knownReaders != null && !knownReaders.isEmpty() && !preferredReaders.isEmpty() ) {
                search:
                for( ReaderModel known : knownReaders ) {
                    for( ReaderModel preferred : preferredReaders ) {
                        if( known.equals( preferred ) ) {
                            knownPreferredFound = true;
                            break search;
                        }
                    }
                }
            }
            ReaderRegistry.hasKnownPreferredReader = knownPreferredFound;

            PaymentApplication.this.unvalidatedCardAllowed =
                    this.context.getResources().getBoolean( R.bool.capability_allow_unvalidated_cardnumber );

            CommonUtils.decimalPlaces = this.context.getResources().getInteger( R.integer.decimal_digits_allowed_tax );

            // On NameNotFoundException appName keeps its previous value.
            try {
                PaymentApplication.this.appName = "RPX_" + PaymentApplication.this.getPackageManager().getPackageInfo(
                        PaymentApplication.this.getPackageName(), 0 ).versionName;
            } catch( PackageManager.NameNotFoundException e ) {
                Logger.logException( TAG, e );
            }

            return null;
        }
    }

    @Override
    public void onCreate() {
        // The previous default handler is captured before it is replaced, and the new handler only
        // forwards to it.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                defaultHandler.uncaughtException(t, e);
            }
        });

        super.onCreate();
        // Set right after super.onCreate so the rest of this method, and the task it starts, can
        // reach the static instance.
        instance = this;

        Logger.log( TAG, "onCreate()", Logger.LogLevel.INFO );

        ConnectivityReceiver.init( this );
        HeadsetPlugReceiver.INSTANCE.start( this );
        BluetoothBondReceiver.INSTANCE.start( this );

        configureSdk();

        runInitTask();
    }

    public String getVersionTag() {
        String versionCodeAndName;
        try {
            String packageName = getPackageName();
            // Yields versionName_versionCode, for example 2.1_45, or ? when the package is not
            // found.
            versionCodeAndName = getPackageManager().getPackageInfo( packageName, 0 ).versionName + "_" + getPackageManager().getPackageInfo( packageName, 0 ).versionCode;
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.logException( appName, e );
            versionCodeAndName = "?";
        }
        return versionCodeAndName;
    }

    public static String getVersionName() {
        try {
            return instance.getApplicationContext().getPackageManager().getPackageInfo( instance.getApplicationContext().getPackageName(), 0 ).versionName;
        } catch( PackageManager.NameNotFoundException e ) {
            Logger.logException( instance.appName, e );
            // Returns - when the package info is not found.
            return "-";
        }
    }

    public static String getAppDisplayName() {
        // Example: app name Pay and version 2.1 give Pay 2.1 Android; startUp passes this to the
        // core.
        return instance.getApplicationContext().getString( R.string.app_name ) + " " + getVersionName() + " Android";
    }

    /** The payment library's settings, shown by the troubleshoot screen. */
    public PaymentProcessor.ConfigInfo getPaymentConfig() {
        return sdk.transactionProcessor.getConfigInfo();
    }

    /** The payment logs, the ".log" files of the files directory that LogCleaner clears, join a log e-mail. */
    public void addAttachments(List<Uri> attachments) {
        // listFiles returns null when the directory cannot be listed. Only top-level regular files
        // are added, and the caller's list is appended to, not cleared.
        File[] files = getFilesDir().listFiles();
        if( files != null ) {
            for( File file : files ) {
                if( file.isFile() && file.getName().endsWith( ".log" ) ) {
                    attachments.add( Uri.fromFile( file ) );
                }
            }
        }
    }

    public String getMcmUrl() {
        // The stored hostname is looked up but the default URL is always used
        PairedDeviceStore.getString2("mcm6_hostname", null);
        // Also stores the result in mcmHostname.
        mcmHostname = "https://mcm.payments.example";
        return mcmHostname;
    }

    /**
     * Public and non-final, so a subclass can supply another resolver; configureSdk installs
     * whatever this returns.
     */
    public CardBrandResolver createSettings() {
        return new DefaultCardBrandResolver();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
        Logger.log( TAG, "onLowMemory", Logger.LogLevel.WARN );
    }

    public void applyDefaultTips() {
        DimensionFlags tipService = PaymentApplication.instance.sdk.serviceManager.getMerchantConfig().getTips();

        // Only a tip config with a zero dimension is reset, to the first three entries of
        // default_tip_amounts; these must parse as ints, or NumberFormatException is thrown.
        if( tipService.hasZeroDimension() ) {
            String[] tipAmounts = ResourceUtils.getStringArrayById( R.array.default_tip_amounts );

            tipService.setDimensions(
                    Integer.parseInt( tipAmounts[0] ),
                    Integer.parseInt( tipAmounts[1] ),
                    Integer.parseInt( tipAmounts[2] ) );
        }
        // Runs whether or not the tips were changed.
        PairedDeviceStore.clearCache();
    }
}
