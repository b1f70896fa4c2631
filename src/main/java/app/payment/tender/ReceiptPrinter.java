/*
 * Presenter built on BaseTenderPresenter that stores a tax-inclusive flag and answers two checks
 * on the session's merchant configuration. Each check reads one verification option and reports it
 * enabled only when the option is present and the lowest bit of its flags is set. A static helper
 * pads a string for display.
 */
package app.payment.tender;

import android.content.Context;

import app.payment.DeviceConfig;
import app.payment.SessionManager;
import app.payment.TransactionManager2;
import app.payment.TransactionProcessor;
import app.reader.ui.SessionState;
import app.settings.flags.OptionState;
import app.data.payment.PaymentTransaction;
import app.util.StringUtils;

import java.text.DecimalFormat;

 public final class ReceiptPrinter extends BaseTenderPresenter implements PaymentActionListener {
    /**
     * Set once in the constructor.
     */
    public final boolean taxInclusive;

     public boolean isPrimaryEnabled()
     {
         OptionState option = session.getMerchantConfig().getAvsVerification();
         // Example: flags 3 gives true and flags 2 gives false; an absent option gives false
         // whatever its flags.
         return option.hasOption() && ((option.flags&1)!=0);
     }

     public boolean isSecondaryEnabled()
     {
         // Same rule as isPrimaryEnabled, applied to the card verification option.
         OptionState option = session.getMerchantConfig().getCvvVerification();
         return option.hasOption() && ((option.flags&1)!=0);
     }

     public ReceiptPrinter(final Context context,
                           final PaymentTransaction transaction,
                           final DecimalFormat currencyFormat,
                           final boolean debugEnabled,
                           final boolean showAll,
                           final SessionManager sessionManager,
                           final DeviceConfig deviceConfig,
                           final TransactionProcessor processor,
                           final TransactionManager2 transactionAction,
                           final SessionState viewState,
                           final boolean taxInclusive)
     {
         // Every other argument goes straight to the base presenter; only taxInclusive is kept
         // here.
         super(context, transaction, currencyFormat, debugEnabled, showAll, sessionManager, deviceConfig, processor, transactionAction, viewState);
         this.taxInclusive = taxInclusive;
     }

     public static String wrapWithSpaces(String content)
     {
         return StringUtils.join("  ",content,"  ");
     }
}
