package app.device;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.allavik.player.android.threex.R;

import java.util.Locale;

import app.main.PaymentApplication;
import app.reader.ui.TextDrawable;
import app.roam.types.CardBrand;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderConnectionState;
import app.roam.types.TenderType2;

/** Lookups of app resources by id, by name and by domain value (brand, code, state). */
public final class ResourceUtils {

    public static final Typeface normalTypeface = Typeface.DEFAULT;
    public static final Typeface boldTypeface = Typeface.DEFAULT_BOLD;

    public static String getStringById(int id) {
        return PaymentApplication.instance.getResources().getString(id);
    }

    public static String[] getStringArrayById(int id) {
        return PaymentApplication.instance.getResources().getStringArray(id);
    }

    /**
     * Square thumbnail for a product without an image: the first letter of its title on the
     * placeholder colour. A null or blank title shows no letter.
     */
    public static Drawable createPlaceholder(Context context, String title) {
        String trimmed = title == null ? "" : title.trim();
        String label = trimmed.isEmpty() ? "" : trimmed.substring(0, 1).toUpperCase(Locale.getDefault());
        Resources resources = context.getResources();
        return new TextDrawable(label, resources.getColor(R.color.product_placeholder_background),
                Color.WHITE, resources.getDimensionPixelSize(R.dimen.product_placeholder_textsize), boldTypeface);
    }

    /** Logo drawable for a card brand; brands without their own logo get the generic card. */
    public static int getCardLogoRes(CardBrand brand) {
        if (brand == null) {
            return R.drawable.card_default;
        }
        switch (brand) {
            case VISA:
                return R.drawable.card_visa;
            case MC:
                return R.drawable.card_mastercard;
            case AMEX:
                return R.drawable.card_amex;
            case DISCOVER:
                return R.drawable.card_discover;
            case DINERS:
                return R.drawable.card_diners;
            case JCB1:
            case JCB2:
                return R.drawable.card_jcb;
            case UNIONPAY:
                return R.drawable.card_unionpay;
            case MAESTRO:
                return R.drawable.card_maestro;
            default:
                return R.drawable.card_default;
        }
    }

    public static int getCardLogo(CardBrand brand) {
        return getCardLogoRes(brand);
    }

    /**
     * Title string named responsecode_alert_title_<code>, or defaultTitleId when the code has no
     * title of its own.
     */
    public static String getResponseCodeTitle(Context context, String code, int defaultTitleId) {
        int id = context.getResources().getIdentifier("responsecode_alert_title_" + code, "string", context.getPackageName());
        return context.getString(id == 0 ? defaultTitleId : id);
    }

    /**
     * Message string named responsecode_alert_message_<code>; codes without one get the generic
     * message quoting the code.
     */
    public static String getResponseCodeMessage(Context context, String code) {
        int id = context.getResources().getIdentifier("responsecode_alert_message_" + code, "string", context.getPackageName());
        return id == 0 ? context.getString(R.string.responsecode_alert_message_generic, code) : context.getString(id);
    }

    /** Lowercase tender label that history search matches typed text against. */
    public static String getSearchFilterLabel(String tenderName) {
        int id;
        switch (TenderType2.fromString(tenderName)) {
            case Credit:
                id = R.string.history_searchfilter_credit;
                break;
            case Debit:
                id = R.string.history_searchfilter_debit;
                break;
            case Cash:
                id = R.string.history_searchfilter_cash;
                break;
            case GiftCard:
                id = R.string.history_searchfilter_giftcard;
                break;
            case Keyed:
                id = R.string.history_searchfilter_keyed;
                break;
            case KeyedOnPinPad:
                id = R.string.history_searchfilter_keyedonpinpad;
                break;
            default:
                return "";
        }
        return getStringById(id).toLowerCase(Locale.getDefault());
    }

    public static String getBluetoothStatusLabel(ReaderConnectionState state) {
        if (state == null) {
            return "";
        }
        switch (state) {
            case BluetoothRequired:
                return getStringById(R.string.bluetooth_status_bluetoothrequired);
            case Unavailable:
                return getStringById(R.string.bluetooth_status_unavailable);
            case Connectable:
                return getStringById(R.string.bluetooth_status_connectable);
            case Connecting:
                return getStringById(R.string.bluetooth_status_connecting);
            case SettingUp:
                return getStringById(R.string.bluetooth_status_settingup);
            default:
                return getStringById(R.string.bluetooth_status_connected);
        }
    }

    /**
     * Characters per receipt line for a printer model: the integer resource
     * receiptprinter_columns_<model> (model lowercased, other than letters and digits as '_'), or
     * defaultWidth for models without one.
     */
    public static int getColumnWidth(Context context, PrinterManufacturer manufacturer, String modelName, int defaultWidth) {
        int id = modelName == null ? 0 : context.getResources().getIdentifier(
                "receiptprinter_columns_" + resourceName(modelName), "integer", context.getPackageName());
        return id == 0 ? defaultWidth : context.getResources().getInteger(id);
    }

    /** Pairing steps shown for a printer: the manufacturer's own steps, else the generic ones. */
    public static String[] getPairingInstructions(Context context, PrinterManufacturer manufacturer, String modelName) {
        int id = manufacturer == PrinterManufacturer.Bixolon
                ? R.array.receiptprinters_pairinginstructions_bixolon
                : R.array.receiptprinters_pairinginstructions_default;
        return context.getResources().getStringArray(id);
    }

    static String resourceName(String name) {
        return name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "_");
    }
}
