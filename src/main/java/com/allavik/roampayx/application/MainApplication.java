/*
 * Configures the payment application process. A static initializer sets the content-provider
 * authority, reuses or creates the shared gateway, reader and printer singletons, and wires them
 * into one PaymentCore held in appComponent. At startup, onCreate installs a ViewPump interceptor
 * so inflated views get a default font, and createSettings supplies the card-brand resolver.
 */
package com.allavik.roampayx.application;

import com.allavik.player.android.threex.R;

import app.main.PaymentApplication;
import app.payment.PaymentCore;
import payment.device.CardBrandResolver;
import payment.device.DefaultCardBrandResolver;
import app.payment2.IngenicoReaderAdapter;
import app.payment2.MobileSdkPlugin;
import app.payment2.TransactionGateway;
import app.payment2.UserGateway;
import app.printer.PrintReceiptPlugin;

import io.github.inflationx.viewpump.ViewPump;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

/**
 * Application entry point that assembles the payment components and installs the default font.
 */
public final class MainApplication extends PaymentApplication {
  /**
   * Assigned once, in the static block below, and shared by the whole process.
   */
  public static final PaymentCore appComponent;

  static {
    // RoamPayProvider builds its URIs and UriMatcher from this authority in its own static
    // initializer, so this assignment has to run before that class initializes.
    mcmUrlOverride = "com.allavik.roampayx.library.providers.roampayx";
    // Shared component singletons are created on first use
    if (MobileSdkPlugin.instance == null) {
      MobileSdkPlugin.instance = new MobileSdkPlugin();
    }
    MobileSdkPlugin mobileSdkPlugin = MobileSdkPlugin.instance;
    IngenicoReaderAdapter readerAdapter = IngenicoReaderAdapter.getInstance();
    if (TransactionGateway.instance == null) {
      TransactionGateway.instance = new TransactionGateway();
    }
    TransactionGateway transactionGateway = TransactionGateway.instance;
    if (UserGateway.instance == null) {
      UserGateway.instance = new UserGateway();
    }
    UserGateway userGateway = UserGateway.instance;
    if (PrintReceiptPlugin.instance == null) {
      PrintReceiptPlugin.instance = new PrintReceiptPlugin();
    }
    PrintReceiptPlugin printReceiptPlugin = PrintReceiptPlugin.instance;
    // The five components are passed in this fixed order: SDK plugin, reader, transaction gateway,
    // user gateway, receipt printer.
    appComponent = new PaymentCore(mobileSdkPlugin, readerAdapter, transactionGateway, userGateway,
        printReceiptPlugin);
  }

  @Override
  public CardBrandResolver createSettings() {
    // Each call returns a new resolver instance.
    return new DefaultCardBrandResolver();
  }

  @Override
  public void onCreate() {
    // The base class starts first, and only then is the font interceptor installed.
    super.onCreate();
    ViewPump.Builder fontInjectorBuilder = ViewPump.builder();
    // Views with no font of their own get the fonts/normal.otf asset; a view can pick another
    // through the fontPath attribute.
    fontInjectorBuilder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder()
        .setDefaultFontPath("fonts/normal.otf")
        .setFontAttrId(R.attr.fontPath)
        .build()));
    ViewPump.init(fontInjectorBuilder.build());
  }
}
