/*
 * Static helpers translate between the card-reader SDK's enums and data objects and the
 * connector's own enums and string maps keyed by tag names such as DF24 or EmvOfflineDataTvr.
 * Incoming requests arrive as maps: amountFromMap, cardFromMap and productsFrom read them, and
 * parseAmount turns decimal amount text into integer cents. Outgoing results go the other way:
 * transactionDetails starts from requestParams, which pairs the action with a code from
 * errorCodeOf. It then adds detail fields, turns cents back into decimal text with amountText and
 * formatAmount, and adds nested data with putEmvData and putProducts. Most enum conversions switch
 * on ordinal(), so they depend on the order of constants in both sets of enums, and the lookup
 * tables are filled once in the static initializer.
 */
package app.payment2;

import android.text.TextUtils;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.EmvData;
import com.alnolix.mpos.sdk.data.EmvOfflineData;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.StoredTransactionSummary;
import com.alnolix.mpos.sdk.data.TransactionHistoryDetail;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;

import android.util.SparseArray;

import app.common.util.CommonUtils;
import app.roam.types.ReceiptOption;
import app.roam.types.RoamAction;
import app.roam.types.CardBrand;
import app.roam.types.CardholderVerification;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderModel;
import app.roam.types.DisplayMessage;
import app.roam.types.TenderType2;
import app.roam.types.EntryMode;
import app.roam.model.TransactionBasket;
import app.roam.model.TransactionProduct;
import app.roam.model.DeviceInfo;
import app.money.imaging.Logger;
import app.money.imaging.CurrencyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the payment SDK's types and the connector's tag maps and enums.
 * Several switches below go by the SDK enums' ordinal values.
 */
public final class PosMapper {

    /**
     * Fallback message shared by the progress table and progressOf; the table maps several codes
     * straight to it.
     */
    public static final DisplayMessage unknownProgress = DisplayMessage.Unknown;
    /**
     * SDK progress code to connector display message, read through progressOf; codes absent from
     * it resolve to unknownProgress there.
     */
    public static final SparseArray<DisplayMessage> progressMessages;
    /**
     * SDK response code to the connector's four-digit error code text, read through errorCodeOf.
     */
    public static final SparseArray<String> errorCodes;
    /**
     * SDK response codes in the success set: 0, 6001 to 6008 and 6010, ten in all, so 6009 is not
     * in it. Each of these nonzero codes also has an entry in errorCodes.
     */
    public static final HashSet<Integer> successCodes;

    static {
        // SparseArray keys are primitive ints, so lookups with an Integer are auto-unboxed; the
        // capacity 32 is only an initial size hint.
        progressMessages = new SparseArray<>(32);
        // Key 0 is mapped explicitly to the fallback, so progressOf returns it for 0 without
        // logging.
        progressMessages.put(0, unknownProgress);
        progressMessages.put(1011, DisplayMessage.PleaseRemoveCard);
        progressMessages.put(1000, DisplayMessage.PleaseInsertCard);
        progressMessages.put(1016, DisplayMessage.ChipCardSwipeFailed);
        progressMessages.put(1001, DisplayMessage.CardInserted);
        progressMessages.put(1013, DisplayMessage.CardRemoved);
        progressMessages.put(1002, DisplayMessage.PleaseUseCard);
        progressMessages.put(1003, DisplayMessage.PleaseSelectApplication);
        progressMessages.put(1004, DisplayMessage.EMVApplicationSelected);
        progressMessages.put(1005, unknownProgress);
        progressMessages.put(1006, unknownProgress);
        progressMessages.put(1007, unknownProgress);
        progressMessages.put(1008, DisplayMessage.PINEntryInProgress);
        progressMessages.put(1009, unknownProgress);
        progressMessages.put(1010, unknownProgress);
        progressMessages.put(1100, DisplayMessage.PleaseSwipeCard);
        progressMessages.put(1101, DisplayMessage.SwipeDetected);
        progressMessages.put(1102, DisplayMessage.PleaseReswipeCard);
        progressMessages.put(1200, DisplayMessage.TapDetected);
        progressMessages.put(1201, unknownProgress);
        progressMessages.put(1202, unknownProgress);
        progressMessages.put(1300, unknownProgress);
        progressMessages.put(1301, DisplayMessage.CardHolderPressedCancelKey);
        progressMessages.put(1400, DisplayMessage.RecordingTransactionInfo);
        progressMessages.put(1401, DisplayMessage.UpdatingTransaction);
        progressMessages.put(1404, DisplayMessage.GettingCardVerification);
        progressMessages.put(1402, DisplayMessage.GettingOnlineAuthorization);
        progressMessages.put(1403, DisplayMessage.SendingReversal);

        // Shared fallback value; errorCodeOf returns this same text when no specific mapping
        // exists, so entries set to it behave like absent keys.
        String errorUnknown = "2999";
        errorCodes = new SparseArray<>(160);
        errorCodes.put(4974, errorUnknown);
        errorCodes.put(6008, "5019");
        errorCodes.put(6012, "2191");
        errorCodes.put(3050, errorUnknown);
        errorCodes.put(6007, "5017");
        errorCodes.put(6005, errorUnknown);
        errorCodes.put(6006, "5010");
        errorCodes.put(4979, errorUnknown);
        errorCodes.put(1002, errorUnknown);
        errorCodes.put(1003, errorUnknown);
        errorCodes.put(5100, errorUnknown);
        errorCodes.put(4986, errorUnknown);
        errorCodes.put(4950, errorUnknown);
        errorCodes.put(5200, errorUnknown);
        errorCodes.put(2500, "0097");
        errorCodes.put(3010, errorUnknown);
        errorCodes.put(3040, errorUnknown);
        errorCodes.put(2400, "2400");
        errorCodes.put(3020, errorUnknown);
        errorCodes.put(3030, errorUnknown);
        errorCodes.put(4918, "5060");
        errorCodes.put(4911, "5061");
        errorCodes.put(4919, "5062");
        errorCodes.put(4912, "5063");
        errorCodes.put(4917, "5064");
        errorCodes.put(4980, errorUnknown);
        errorCodes.put(4951, errorUnknown);
        errorCodes.put(4970, errorUnknown);
        errorCodes.put(4968, errorUnknown);
        errorCodes.put(4964, errorUnknown);
        errorCodes.put(4952, errorUnknown);
        errorCodes.put(7112, errorUnknown);
        errorCodes.put(7061, errorUnknown);
        errorCodes.put(7111, errorUnknown);
        errorCodes.put(7109, errorUnknown);
        errorCodes.put(7078, errorUnknown);
        errorCodes.put(7104, errorUnknown);
        errorCodes.put(7103, errorUnknown);
        errorCodes.put(7065, errorUnknown);
        errorCodes.put(7082, errorUnknown);
        errorCodes.put(7105, errorUnknown);
        errorCodes.put(7005, "0005");
        errorCodes.put(7006, errorUnknown);
        errorCodes.put(7054, "0033");
        errorCodes.put(7028, errorUnknown);
        errorCodes.put(7102, errorUnknown);
        errorCodes.put(7113, errorUnknown);
        errorCodes.put(7055, errorUnknown);
        errorCodes.put(7077, errorUnknown);
        errorCodes.put(7014, "0039");
        errorCodes.put(7013, "4116");
        errorCodes.put(7106, errorUnknown);
        errorCodes.put(7003, errorUnknown);
        errorCodes.put(7012, "0012");
        errorCodes.put(7080, "0014");
        errorCodes.put(7041, errorUnknown);
        errorCodes.put(7021, errorUnknown);
        errorCodes.put(7052, errorUnknown);
        errorCodes.put(7015, "0015");
        errorCodes.put(7025, errorUnknown);
        errorCodes.put(7092, errorUnknown);
        errorCodes.put(7053, errorUnknown);
        errorCodes.put(7058, errorUnknown);
        errorCodes.put(7057, errorUnknown);
        errorCodes.put(7051, errorUnknown);
        errorCodes.put(7115, errorUnknown);
        errorCodes.put(7004, errorUnknown);
        errorCodes.put(7007, errorUnknown);
        errorCodes.put(7107, errorUnknown);
        errorCodes.put(7075, "0038");
        errorCodes.put(7083, errorUnknown);
        errorCodes.put(7019, errorUnknown);
        errorCodes.put(7001, errorUnknown);
        errorCodes.put(7002, errorUnknown);
        errorCodes.put(7062, errorUnknown);
        errorCodes.put(7063, errorUnknown);
        errorCodes.put(7091, errorUnknown);
        errorCodes.put(7043, errorUnknown);
        errorCodes.put(7110, errorUnknown);
        errorCodes.put(7101, errorUnknown);
        errorCodes.put(7059, errorUnknown);
        errorCodes.put(7096, errorUnknown);
        errorCodes.put(7076, errorUnknown);
        errorCodes.put(7093, errorUnknown);
        errorCodes.put(7108, errorUnknown);
        errorCodes.put(7081, errorUnknown);
        errorCodes.put(4981, errorUnknown);
        errorCodes.put(3000, errorUnknown);
        errorCodes.put(4990, "4116");
        errorCodes.put(4948, errorUnknown);
        errorCodes.put(2010, errorUnknown);
        errorCodes.put(4983, errorUnknown);
        errorCodes.put(2011, errorUnknown);
        errorCodes.put(4991, "0034");
        errorCodes.put(2303, "4133");
        errorCodes.put(4982, errorUnknown);
        errorCodes.put(2013, "2100");
        errorCodes.put(4953, errorUnknown);
        errorCodes.put(4949, errorUnknown);
        errorCodes.put(4955, errorUnknown);
        errorCodes.put(5101, errorUnknown);
        errorCodes.put(4971, errorUnknown);
        errorCodes.put(4987, errorUnknown);
        errorCodes.put(4957, errorUnknown);
        errorCodes.put(4958, errorUnknown);
        errorCodes.put(4954, errorUnknown);
        errorCodes.put(2005, errorUnknown);
        errorCodes.put(4995, "2001");
        errorCodes.put(2012, "2001");
        errorCodes.put(4994, errorUnknown);
        errorCodes.put(4956, errorUnknown);
        errorCodes.put(4993, "0012");
        errorCodes.put(4988, "0012");
        errorCodes.put(2003, errorUnknown);
        errorCodes.put(4944, "2100");
        errorCodes.put(4943, errorUnknown);
        errorCodes.put(4972, errorUnknown);
        errorCodes.put(4998, errorUnknown);
        errorCodes.put(4985, errorUnknown);
        errorCodes.put(4984, errorUnknown);
        errorCodes.put(4978, "2114");
        errorCodes.put(4975, errorUnknown);
        errorCodes.put(4976, errorUnknown);
        errorCodes.put(2100, errorUnknown);
        errorCodes.put(4996, "4101");
        errorCodes.put(4967, errorUnknown);
        errorCodes.put(4997, "4101");
        errorCodes.put(4901, "4901");
        errorCodes.put(4947, "4901");
        errorCodes.put(4946, "4901");
        errorCodes.put(2302, "4138");
        errorCodes.put(4961, errorUnknown);
        errorCodes.put(6003, "5003");
        errorCodes.put(4941, errorUnknown);
        errorCodes.put(2200, errorUnknown);
        errorCodes.put(6004, errorUnknown);
        errorCodes.put(6001, "5001");
        errorCodes.put(6002, "5008");
        errorCodes.put(6010, "5027");
        errorCodes.put(2004, "2100");
        errorCodes.put(2001, errorUnknown);
        errorCodes.put(4500, errorUnknown);
        errorCodes.put(4959, errorUnknown);
        errorCodes.put(4960, errorUnknown);
        errorCodes.put(4966, errorUnknown);
        errorCodes.put(4969, errorUnknown);
        errorCodes.put(4973, errorUnknown);
        errorCodes.put(4977, errorUnknown);
        errorCodes.put(4910, "2903");
        // Key 0 maps to "0000", the same text responseCodeOf uses for its success case.
        errorCodes.put(0, "0000");
        errorCodes.put(1000, errorUnknown);
        errorCodes.put(4945, "5009");
        errorCodes.put(4942, errorUnknown);
        errorCodes.put(4940, "0005");
        errorCodes.put(4000, errorUnknown);
        errorCodes.put(4962, "5200");
        errorCodes.put(4963, "5201");
        errorCodes.put(4932, "5202");
        errorCodes.put(4933, "5203");
        errorCodes.put(4936, "5204");
        errorCodes.put(4937, "5205");
        errorCodes.put(4934, "5206");
        errorCodes.put(4935, "5207");
        errorCodes.put(4930, "5208");
        errorCodes.put(4931, "5209");
        errorCodes.put(4928, "5210");
        errorCodes.put(4929, "5211");
        errorCodes.put(4999, errorUnknown);
        errorCodes.put(2002, errorUnknown);
        errorCodes.put(1001, errorUnknown);
        errorCodes.put(4051, "5028");
        errorCodes.put(2305, "2100");
        errorCodes.put(4965, errorUnknown);
        errorCodes.put(2300, errorUnknown);

        // Initial capacity matches the ten codes added below.
        successCodes = new HashSet<>(10);
        successCodes.add(0);
        successCodes.add(6001);
        successCodes.add(6002);
        successCodes.add(6003);
        successCodes.add(6004);
        successCodes.add(6005);
        successCodes.add(6006);
        successCodes.add(6007);
        successCodes.add(6008);
        successCodes.add(6010);
    }

    /**
     * Picks the SDK device type from the connector reader model by its position in ReaderModel,
     * not by name. Ordinal 1 has no case and falls to default, so it yields UNKNOWN, like 0,
     * values above 9 and null. Example: a model at ordinal 4 gives RP450c. Reordering or inserting
     * ReaderModel constants silently changes the result.
     */
    public static DeviceType deviceTypeOf(ReaderModel model){
        DeviceType type = DeviceType.UNKNOWN;
        if (model != null){
            switch (model.ordinal()){
                case 0:
                    type = DeviceType.UNKNOWN;
                    break;
                case 2:
                    type = DeviceType.G4x;
                    break;
                case 3:
                    type = DeviceType.RP350x;
                    break;
                case 4:
                    type = DeviceType.RP450c;
                    break;
                case 5:
                    type = DeviceType.RP45BT;
                    break;
                case 6:
                    type = DeviceType.RP750x;
                    break;
                case 7:
                    type = DeviceType.MOBY3000;
                    break;
                case 8:
                    type = DeviceType.MOBY5500;
                    break;
                case 9:
                    type = DeviceType.MOBY8500;
                    break;
                default:
                    type = DeviceType.UNKNOWN;
                    break;
            }
        }
        return type;
    }


    /**
     * Reverse direction, keyed by DeviceType ordinals, which follow a different order from the
     * ReaderModel ordinals in deviceTypeOf, so the two switches are not mirror images: DeviceType
     * ordinal 0 gives ReaderModel.G4x, while deviceTypeOf maps ReaderModel ordinal 2 to G4x. Null,
     * ordinal 8 and ordinals above 9 return null rather than ReaderModel.UNKNOWN, so callers must
     * handle null.
     */
    public static ReaderModel deviceModelOf(DeviceType deviceType) {
        ReaderModel model = null;
        if (deviceType != null){
            switch (deviceType.ordinal()){
                case 0:
                    model = ReaderModel.G4x;
                    break;
                case 1:
                    model = ReaderModel.RP350x;
                    break;
                case 2:
                    model = ReaderModel.RP750x;
                    break;
                case 3:
                    model = ReaderModel.UNKNOWN;
                    break;
                case 4:
                    model = ReaderModel.RP450c;
                    break;
                case 5:
                    model = ReaderModel.MOBY3000;
                    break;
                case 6:
                    model = ReaderModel.RP45BT;
                    break;
                case 7:
                    model = ReaderModel.MOBY8500;
                    break;
                case 9:
                    model = ReaderModel.MOBY5500;
                    break;
                default:
                    break;
            }
        }
        return model;
    }

    /**
     * Groups TransactionType ordinals 5 to 7 as Credit and 8 to 9 as Cash; null and every other
     * ordinal stay Unknown. transactionLabel uses the same ordinals for its Credit and Cash
     * labels, so the two must change together.
     */
    public static TenderType2 tenderOf(TransactionType transactionType){
        TenderType2 type = TenderType2.Unknown;
        if (transactionType != null){
            switch (transactionType.ordinal()){
                case 5:
                case 6:
                case 7:
                    type = TenderType2.Credit;
                    break;
                case 8:
                case 9:
                    type = TenderType2.Cash;
                    break;
                default:
                    break;
            }
        }
        return type;
    }

    /**
     * Only the response code at ordinal 1 counts as success; null and every other value keep the
     * default. Example: ordinal 0 yields "0005".
     */
    public static String responseCodeOf(TransactionResponseCode code){
        String responseCode = "0005"; // Error by Default
        if (code != null && code.ordinal() == 1){
            responseCode = "0000"; // Success
        }
        return responseCode;
    }

    /**
     * One-to-one by ordinal for 0 to 7; null and ordinals past 7 give Unknown.
     */
    public static EntryMode entryModeOf(POSEntryMode posEntryMode){
        EntryMode mode = EntryMode.Unknown;
        if (posEntryMode != null){
            switch (posEntryMode.ordinal()){
                case 0:
                    mode = EntryMode.Unknown;
                    break;
                case 1:
                    mode = EntryMode.Keyed;
                    break;
                case 2:
                    mode = EntryMode.EMVContact;
                    break;
                case 3:
                    mode = EntryMode.EMVContactless;
                    break;
                case 4:
                    mode = EntryMode.MSRContactless;
                    break;
                case 5:
                    mode = EntryMode.Swipe;
                    break;
                case 6:
                    mode = EntryMode.SwipeEMVFail;
                    break;
                case 7:
                    mode = EntryMode.VirtualTerminal;
                    break;
                default:
                    break;
            }
        }
        return mode;
    }

    /**
     * A null list gives an empty list, never null; null elements become Unknown through
     * entryModeOf, so the output keeps the input's size and order.
     */
    public static List<EntryMode> entryModesOf(List<POSEntryMode> posEntryModes){
        List<EntryMode> modes = new ArrayList<>();
        if (posEntryModes != null){
            for (POSEntryMode posEntryMode : posEntryModes){
                modes.add(entryModeOf(posEntryMode));
            }
        }
        return modes;
    }

    /**
     * Ordinals 0 to 3 map to None, Pin, Sign and PinAndSign; null or any later constant gives
     * Unknown, which is distinct from None.
     */
    public static CardholderVerification verificationOf(CardVerificationMethod method){
        CardholderVerification cardholderVerification = CardholderVerification.Unknown;
        if (method != null){
            switch (method.ordinal()){
                case 0:
                    cardholderVerification = CardholderVerification.None;
                    break;
                case 1:
                    cardholderVerification = CardholderVerification.Pin;
                    break;
                case 2:
                    cardholderVerification = CardholderVerification.Sign;
                    break;
                case 3:
                    cardholderVerification = CardholderVerification.PinAndSign;
                    break;
                default:
                    break;
            }
        }
        return cardholderVerification;
    }

    /**
     * Ordinals 1 to 6 pick a brand; ordinal 0, null and later constants give UNKNOWN.
     * transactionDetails writes the result into the DF5F tag through toString().
     */
    public static CardBrand cardBrandOf(CardType cardType) {
        CardBrand cardBrand = CardBrand.UNKNOWN;
        if (cardType != null){
            switch (cardType.ordinal()){
                case 0:
                    cardBrand = CardBrand.UNKNOWN;
                    break;
                case 1:
                    cardBrand = CardBrand.AMEX;
                    break;
                case 2:
                    cardBrand = CardBrand.DISCOVER;
                    break;
                case 3:
                    cardBrand = CardBrand.MC;
                    break;
                case 4:
                    cardBrand = CardBrand.VISA;
                    break;
                case 5:
                    cardBrand = CardBrand.JCB1;
                    break;
                case 6:
                    cardBrand = CardBrand.DINERS;
                    break;
                default:
                    break;
            }
        }
        return cardBrand;
    }

    /**
     * Translates an SDK response code into the connector's error code text. Null input returns
     * "2999" without logging. A key missing from errorCodes, or one mapped to "2999", also returns
     * "2999" but logs a debug line. Examples: 6008 returns "5019"; 4974 is mapped to "2999", so it
     * is logged and returns "2999"; 12345 has no entry and does the same.
     */
    public static String errorCodeOf(Integer posResponseCode){
        String errorCode = "2999";
        if (posResponseCode != null){
            // SparseArray.get returns null for absent keys; the Integer is unboxed for this call,
            // which is why null input is screened out first.
            String translatedCode = errorCodes.get(posResponseCode);
            if (translatedCode != null && !errorCode.equals(translatedCode)){
                errorCode = translatedCode;
            } else {
                Logger.log("c0", "No mapping for error code: " + posResponseCode.toString() + " using: " + errorCode, Logger.LogLevel.DEBUG);
            }
        }
        return errorCode;
    }

    /**
     * Builds the base response map for an action from a raw SDK code; transactionDetails starts
     * from this map.
     */
    public static Map<String, String> requestParams(RoamAction action, Integer posResponseCode) {
        return requestMap(action, errorCodeOf(posResponseCode));
    }

    /**
     * Every response map carries the action name under DF48 and the error code under DF39; DF5C is
     * added only for code "2001". A new HashMap is returned on each call, so callers may add to
     * it.
     */
    public static Map<String, String> requestMap(RoamAction action, String errorCode) {
        Map<String, String> map = new HashMap<>();
        map.put("DF48", action.toString());
        map.put("DF39", errorCode);
        if ("2001".equals(errorCode)) { // 2001 Invalid Session
            map.put("DF5C", "Invalid Session");
        }
        return map;
    }

    /**
     * Turns integer cents given as text into decimal units through CurrencyUtils. Example: "1234"
     * becomes 12.34 before formatting. Dividing by 100 always has an exact result, so divide
     * without a rounding mode cannot throw here. Null input gives null, and so does text
     * BigDecimal cannot parse, including "null", which is also logged.
     */
    public static String formatAmount(String pAmount) {
        String formatted = null;
        if (pAmount != null) {
            try {
                BigDecimal decimal = new BigDecimal(pAmount);
                decimal = decimal.divide(new BigDecimal(100)); // cents to units
                formatted = CurrencyUtils.toAmountString(decimal);
            }

            catch (Exception e){
                Logger.log("c0", "Failed parsing: [" + pAmount + "]", Logger.LogLevel.DEBUG);
            }
        }
        return formatted;
    }

    /**
     * String.valueOf on a null Integer gives the text "null", which formatAmount fails to parse,
     * so a null amount yields null rather than throwing. Example: 2500 becomes 25 before
     * formatting.
     */
    public static String amountText(Integer pAmount) {
        return formatAmount(String.valueOf(pAmount));
    }

    /**
     * Builds the SDK amount from the tag map. DF4C and DF4B are passed as text, while DF24, DFA7,
     * DF27, DF49 and DF26 go through parseAmount into cents. These are the tags transactionDetails
     * writes from currency, discount description, total, subtotal, tax, discount and tip. The
     * argument order must follow the Amount constructor. A missing tag gives null for its
     * argument, an unparseable amount is logged and also becomes null, and the map itself must be
     * non-null.
     */
    public static Amount amountFromMap(Map<String, String> requestMap) {
        Amount amount;
        amount = new Amount(requestMap.get("DF4C"),
                                           parseAmount(requestMap.get("DF24")),
                                           parseAmount(requestMap.get("DFA7")),
                                           parseAmount(requestMap.get("DF27")),
                                           parseAmount(requestMap.get("DF49")),
                                           requestMap.get("DF4B"),
                                           parseAmount(requestMap.get("DF26")));
        return amount;
    }

    /**
     * basket.data must be non-null, since amountFromMap reads from it directly.
     */
    public static Amount amountFrom(TransactionBasket basket) {
        return amountFromMap(basket.data);
    }

    /**
     * Builds the SDK card from the DF2A, DF2B, DF32, DF3F and DFD6 tags; any missing tag becomes a
     * null argument.
     */
    public static Card cardFromMap(Map<String, String> requestMap) {
        String cardData = requestMap.get("DF2A");
        String expirationText = requestMap.get("DF2B");
        // "MM/YY" becomes "MMYY"
        String expirationDate = expirationText != null && expirationText.length() == 5 && expirationText.charAt(2) == '/'
                ? expirationText.substring(0, 2) + expirationText.substring(3)
                : expirationText;
        String postalCode = requestMap.get("DF32");
        String extraData = requestMap.get("DF3F");
        String entryModeText = requestMap.get("DFD6");
        POSEntryMode mode = null;
        // DFD6 must hold the exact constant name of a POSEntryMode, since valueOf is
        // case-sensitive; an unknown name is logged and leaves the mode null instead of failing
        // the whole card.
        if (entryModeText != null) {
            try {
                mode = POSEntryMode.valueOf(entryModeText);
            } catch (IllegalArgumentException e) {
                Logger.log("c0", "Failed parsing: [" + entryModeText + "]", Logger.LogLevel.DEBUG);
            }
        }
        return new Card(cardData, expirationDate, postalCode, extraData, mode);
    }

    /**
     * Converts basket products to SDK products in the same order. A null product list returns
     * null, not an empty list, while an empty list returns an empty list.
     */
    public static List<Product> productsFrom(TransactionBasket basket) {
        List<TransactionProduct> basketProducts = basket.products;
        if (basketProducts == null) {
            return null;
        }
        List<Product> products = new ArrayList<>();
        for (TransactionProduct basketProduct : basketProducts) {
            Map<String, String> fields = basketProduct.data;
            String name = fields.get("DF89");
            // DF7F holds the price as decimal text, and parseAmount turns it into cents; for
            // example "2.50" becomes 250, the same unit putProducts formats back.
            Integer price = parseAmount(fields.get("DF7F"));
            String note = fields.get("DF68");
            String image = fields.get("DF67");
            String quantityText = fields.get("DF7E");
            Integer quantity = null;
            // Quantity must be a plain integer. Text such as "2.0" fails parseInt, is logged and
            // leaves quantity null, while the product is still added.
            if (quantityText != null) {
                try {
                    quantity = Integer.parseInt(quantityText);
                } catch (NumberFormatException e) {
                    Logger.log("c0", "Failed parsing: [" + quantityText + "]", Logger.LogLevel.DEBUG);
                }
            }
            products.add(new Product(name, price, note, image, quantity));
        }
        return products;
    }

    /**
     * Expands a bit mask into the SDK transaction types it enables. Bit 2 is checked first, so a
     * cash sale comes before a credit sale in the list, and bit 8 adds two types. Example: flags 9
     * give CreditSale, CashRefund, CreditRefund; flags 15 give all five; 0 gives an empty list.
     */
    public static List<TransactionType> transactionTypesOf(int flags) {
        List<TransactionType> types = new ArrayList<>();
        if ((flags & 2) == 2) {
            types.add(TransactionType.CashSale);
        }
        if ((flags & 1) == 1) {
            types.add(TransactionType.CreditSale);
        }
        if ((flags & 8) == 8) {
            types.add(TransactionType.CashRefund);
            types.add(TransactionType.CreditRefund);
        }
        if ((flags & 4) == 4) {
            types.add(TransactionType.CreditSaleVoid);
        }
        return types;
    }

    /**
     * Accepts "1", "t" or "true" in any letter case; null and every other text, including "0" or
     * "yes", give false.
     */
    public static boolean isTrue(String string) {
        return "1".equals(string) ||
               "t".equalsIgnoreCase(string) ||
               "true".equalsIgnoreCase(string);
    }

    /**
     * Output counterpart of isTrue: only a non-null true gives "1", while false and null both give
     * "0". The null check stops unboxing from throwing.
     */
    public static String flagValue(Boolean bool) {
        String val;
        if (bool != null && bool){
            val = "1";
        } else {
            val = "0";
        }
        return val;
    }

    /**
     * Turns decimal amount text into integer cents. Example: "12.34" times 100 is 1234.00, and
     * setScale(0) drops the zeros, giving 1234. A negative amount comes back positive, so "-5.00"
     * gives 500. Text with more than two decimals, such as "1.005", leaves a fraction that
     * setScale(0) cannot drop without rounding, so it throws. The catch then returns null, the
     * same as for unparseable or null text.
     */
    public static Integer parseAmount(String amountText) {
        Integer integerAmount = null;
        if (amountText != null) {
            BigDecimal amount;
            try {
                amount = new BigDecimal(amountText);
                integerAmount = amount.multiply(BigDecimal.valueOf(100L))
                                      .setScale(0)
                                        .abs()
                                      .intValue();
            }

            catch (Exception e){
                Logger.log("c0", "Failed parsing: [" + amountText + "]", Logger.LogLevel.DEBUG);
            }
        }
        return integerAmount;

    }

    /**
     * Resolves an SDK progress code to a display message, falling back to unknownProgress. Null
     * gives the fallback without logging, and a code missing from progressMessages gives it with a
     * debug log. Codes such as 1005 are mapped to the fallback in the table and so return it
     * silently. Example: 1008 gives PINEntryInProgress.
     */
    public static DisplayMessage progressOf(Integer messageCode) {
        DisplayMessage disp = unknownProgress;
        DisplayMessage translatedProgress;
        if (messageCode == null){
            translatedProgress = disp;
        } else {
            translatedProgress = progressMessages.get(messageCode);
            // The second test also sends a mapped code to the fallback when the fallback message's
            // toString equals the code's decimal text.
            if (translatedProgress == null || disp.toString().equals(messageCode.toString())) {
                translatedProgress = disp;
                Logger.log("c0", "No mapping for progress message: " + messageCode.toString() + " using: " + translatedProgress.toString(), Logger.LogLevel.DEBUG);
            }
        }
        return translatedProgress;
    }


    /**
     * Builds the SDK device descriptor. The reader model comes from deviceInfo.provider through
     * deviceTypeOf, and the connection type from the ordinal of deviceInfo.region. deviceInfo must
     * be non-null; label and address are passed as they are.
     */
    public static Device deviceFrom(DeviceInfo deviceInfo){
        DeviceType deviceType = deviceTypeOf(deviceInfo.provider);
        ReaderCommType commType = deviceInfo.region;
        CommunicationType communicationType;
        if (commType != null){
            // Ordinals 0, 1 and 2 pick Bluetooth, AudioJack and Usb; null or any later
            // ReaderCommType constant gives UNKNOWN.
            switch (commType.ordinal()){
                case 0:
                    communicationType = CommunicationType.Bluetooth;
                    break;
                case 1:
                    communicationType = CommunicationType.AudioJack;
                    break;
                case 2:
                    communicationType = CommunicationType.Usb;
                    break;
                default:
                    communicationType = CommunicationType.UNKNOWN;
                    break;
            }
        } else {
            communicationType = CommunicationType.UNKNOWN;
        }
        String name = deviceInfo.label;
        String address = deviceInfo.address;
        return new Device(deviceType, communicationType, name, address);
    }

    /**
     * Unlike entryModesOf, there is no null check, so models must be non-null; each element maps
     * through deviceTypeOf, and null elements give UNKNOWN.
     */
    public static List<DeviceType> deviceTypesOf(List<ReaderModel> models){
        List<DeviceType> types = new ArrayList<>();
        for (ReaderModel model : models){
            types.add(deviceTypeOf(model));
        }
        return types;
    }

    /**
     * Encodes each LED step as four flag characters in the order red, yellow, orange, blue; for
     * example, a step with only blue lit gives "0001". LinkedHashMap keeps the steps in list
     * order. The key suffix comes from the step index through prefixWithUnderscore, and any
     * repeated key would overwrite an earlier step.
     */
    public static Map<String, String> ledPatterns(List<LedSequence> sequences) {
        Map<String, String> ledPatterns = new LinkedHashMap<>();
        int index = 0;
        for (LedSequence sequence : sequences){
            ledPatterns.put("LedPairingSequence" + CommonUtils.prefixWithUnderscore(index),
            flagValue(sequence.isRedOn()) +
            flagValue(sequence.isYellowOn()) +
            flagValue(sequence.isOrangeOn()) +
            flagValue(sequence.isBlueOn()));
            ++index;
        }
        return ledPatterns;
    }

    /**
     * Joins the stored date and time text directly with no separator, so the result's format
     * follows the two SDK strings.
     */
    public static String dateTimeOf(StoredTransactionSummary summary) {
        return summary.getTransactionDate()+ summary.getTransactionTime();
    }

    /**
     * Builds the response map for GetTransactionDetails. The base map from requestParams always
     * holds DF48 and DF39. When detail is non-null, its fields go into a separate map that is
     * merged last with putAll, so detail tags overwrite any base tag with the same name. With null
     * detail, only the base map is returned.
     */
    public static Map<String, String> transactionDetails(Integer errorCode, TransactionHistoryDetail detail) {
        // Common data/errors
        Map<String, String> requestMap = PosMapper.requestParams(RoamAction.GetTransactionDetails, errorCode);

        if (detail != null) {
            Map<String, String> map = new HashMap<>();

            // SDK amounts are integer cents; amountText turns them into decimal text, the reverse
            // of parseAmount in amountFromMap.
            map.put("DF24", amountText(detail.getAmount().getTotal()));
            map.put("DF5D", amountText(detail.getApprovedAmount()));
            map.put("DF3A", detail.getAuthCode());
            map.put("DF50", detail.getCardHolderName());
            // Enum results are written by name through toString; cardBrandOf, verificationOf,
            // entryModeOf and tenderOf never return null, so these calls always have an object.
            // HashMap accepts null values, so absent detail fields appear as keys with null
            // values.
            map.put("DF5F", cardBrandOf(detail.getCardType()).toString());
            map.put("DFE3", verificationOf(detail.getCardVerificationMethod()).toString());
            map.put("DF79", detail.getClerkDisplay());
            map.put("DF13", detail.getClientTransactionId());
            map.put("DF4C", detail.getAmount().getCurrency());
            map.put("DF7C", detail.getCustomData());
            map.put("CustomReference", detail.getCustomReference());
            // The cardholder email is written under both DFD2 and DF36.
            map.put("DFD2", detail.getCardholderInfo().getEmail());
            map.put("DF72", detail.getDeviceTimestamp());
            map.put("DeviceTimezone", detail.getDeviceTimezone());
            map.put("DF49", amountText(detail.getAmount().getDiscount()));
            map.put("DF4B", detail.getAmount().getDiscountDescription());
            map.put("DF36", detail.getCardholderInfo().getEmail());
            map.put("DF3C", detail.getTransactionId());
            map.put("McmTimestamp", detail.getPaymentServiceTimestamp());
            map.put("McmTimezone", detail.getPaymentServiceTimezone());
            map.put("DF28", detail.getMerchantInvoiceId());
            map.put("DF64", detail.getOriginalTransactionId());
            map.put("DFD6", entryModeOf(detail.getPosEntryMode()).toString());
            // totalAmount starts as the total and is replaced by the refunded sum when the
            // subtraction succeeds. Example: approved 5000 and refundable 3000 give 2000, which is
            // formatted as 20. If a NumberFormatException is raised, the total amount text is
            // formatted instead, and the log names both inputs.
            String totalAmount = String.valueOf(detail.getAmount().getTotal());
            String refundableAmount = String.valueOf(detail.getRefundableAmount());
            int totalRefunded;
            try {
                totalRefunded = detail.getApprovedAmount() - detail.getRefundableAmount();
                totalAmount = String.valueOf(totalRefunded);
            } catch (NumberFormatException e) {
                Logger.log("c0", "Total refunds not computable using: [" + totalAmount + "],["+ refundableAmount + "]", Logger.LogLevel.DEBUG);
            }
            // formatAmount treats the value as cents, like amountText.
            map.put("PreviousRefundsTotal", formatAmount(totalAmount));
            map.put("DF73", detail.getProcessorTimestamp());
            map.put("ProcessorTimezone", detail.getProcessorTimezone());
            map.put("DF74", detail.getRedactedCardNumber());
            map.put("DFD5", flagValue(detail.getShowNotesAndInvoiceIDOnReceipt()));
            map.put("DFA7", amountText(detail.getAmount().getSubtotal()));
            map.put("DF27", amountText(detail.getAmount().getTax()));
            map.put("DFE1", tenderOf(detail.getTransactionType()).toString());
            map.put("DF26", amountText(detail.getAmount().getTip()));
            map.put("DF2D", detail.getTransactionNote());
            // DF75 is "0000" only for response ordinal 1 and "0005" otherwise; it is separate from
            // the DF39 error code in the base map.
            map.put("DF75", responseCodeOf(detail.getTransactionResponseCode()));
            // The DF10 label uses the same ordinals as tenderOf, plus 14 and 15.
            map.put("DF10", transactionLabel(detail.getTransactionType()));
            map.put("DF32", detail.getCardholderInfo().getPostalCode());

            // Nested EMV and product data are flattened into the same map before the merge; each
            // call does nothing when its input is null.
            putEmvData(map, detail.getEmvData());
            putProducts(map, detail.getProducts());

            requestMap.putAll(map);
        }
        return requestMap;
    }

    /**
     * Writes each product under tags whose suffix comes from its list index via
     * prefixWithUnderscore. Null or empty text fields and null numbers are skipped, so a product
     * may add no keys at all while still advancing the index.
     */
    public static void putProducts(Map<String, String> map, List<Product> products) {
        if (products != null) {
            int index = 0;
            for (Product product : products){
                String indexPostfix = CommonUtils.prefixWithUnderscore(index);

                String image = product.getImage();
                if (!TextUtils.isEmpty(image)){
                    map.put("DF67" + indexPostfix, image);
                }
                String name = product.getName();
                if (!TextUtils.isEmpty(name)){
                    map.put("DF89" + indexPostfix, name);
                }
                String note = product.getNote();
                if (!TextUtils.isEmpty(note)){
                    map.put("DF68" + indexPostfix, note);
                }
                Integer qty = product.getQuantity();
                if (qty != null){
                    map.put("DF7E" + indexPostfix, String.valueOf(qty));
                }
                Integer price = product.getPrice();
                if (price != null){
                    // The price is held in cents, and formatAmount writes it as units; for
                    // example, 250 is divided to 2.5 before formatting, matching the DF7F text
                    // that productsFrom parses back.
                    map.put("DF7F" + indexPostfix, formatAmount(String.valueOf(price)));
                }

                ++index;
            }
        }

    }

    /**
     * Flattens EMV data into fixed string keys. The three top-level fields are written whenever
     * emvData is present, and the offline block only when it is present, with one key per getter.
     * Null getter results become null values in the map.
     */
    public static void putEmvData(Map<String, String> map, EmvData emvData) {
        if (emvData != null) {
            map.put("EmvDataAppIdentifier", emvData.getAppIdentifier());
            map.put("EmvDataAppLabel", emvData.getAppLabel());
            map.put("EmvDataCryptogramType", emvData.getCryptogramType());
            EmvOfflineData emvOfflineData = emvData.getEmvOfflineData();
            if (emvOfflineData != null){
                map.put("EmvOfflineDataAip", emvOfflineData.getAip());
                map.put("EmvOfflineDataAppCryptogram", emvOfflineData.getAppCryptogram());
                map.put("EmvOfflineDataArc", emvOfflineData.getArc());
                map.put("EmvOfflineDataAtc", emvOfflineData.getAtc());
                map.put("EmvOfflineDataAuc", emvOfflineData.getAuc());
                map.put("EmvOfflineDataAvsResults", emvOfflineData.getAvsResults());
                map.put("EmvOfflineDataCid", emvOfflineData.getCid());
                map.put("EmvOfflineDataCvmResults", emvOfflineData.getCvmResults());
                map.put("EmvOfflineDataDeclineCode", emvOfflineData.getDeclineCode());
                map.put("EmvOfflineDataDeclineStatement", emvOfflineData.getDeclineStatement());
                map.put("EmvOfflineDataIacDefault", emvOfflineData.getIacDefault());
                map.put("EmvOfflineDataIacDenial", emvOfflineData.getIacDenial());
                map.put("EmvOfflineDataIacOnline", emvOfflineData.getIacOnline());
                map.put("EmvOfflineDataIad", emvOfflineData.getIad());
                map.put("EmvOfflineDataMid", emvOfflineData.getMid());
                map.put("EmvOfflineDataPanSeqNum", emvOfflineData.getPanSeqNum());
                map.put("EmvOfflineDataRewards", emvOfflineData.getRewards());
                map.put("EmvOfflineDataTacDefault", emvOfflineData.getTacDefault());
                map.put("EmvOfflineDataTacDenial", emvOfflineData.getTacDenial());
                map.put("EmvOfflineDataTacOnline", emvOfflineData.getTacOnline());
                map.put("EmvOfflineDataTcc", emvOfflineData.getTcc());
                map.put("EmvOfflineDataTid", emvOfflineData.getTid());
                map.put("EmvOfflineDataTrnCurrencyCode", emvOfflineData.getTrnCurrencyCode());
                map.put("EmvOfflineDataTrnRef", emvOfflineData.getTrnRef());
                map.put("EmvOfflineDataTsi", emvOfflineData.getTsi());
                map.put("EmvOfflineDataTvr", emvOfflineData.getTvr());
                map.put("EmvOfflineDataUpn", emvOfflineData.getUpn());
                map.put("EmvOfflineDataValCode", emvOfflineData.getValCode());
            }
        }
    }

    /**
     * Builds a label by joining enum names; for example, ordinal 5 gives Credit's text followed by
     * Sale's text. Ordinals 14 and 15 append both Refund and Void, with 15 starting from Debit.
     * Null or any other ordinal gives RoamAction.Unknown's text.
     */
    public static String transactionLabel(TransactionType transactionType) {
        String label = RoamAction.Unknown.toString();
        if (transactionType != null){
            switch (transactionType.ordinal()){
                case 5:
                    label = TenderType2.Credit.toString() + RoamAction.Sale.toString();
                    break;
                case 6:
                    label = TenderType2.Credit.toString() + RoamAction.Refund.toString();
                    break;
                case 7:
                    label = TenderType2.Credit.toString() + RoamAction.Void.toString();
                    break;
                case 8:
                    label = TenderType2.Cash.toString() + RoamAction.Sale.toString();
                    break;
                case 9:
                    label = TenderType2.Cash.toString() + RoamAction.Refund.toString();
                    break;
                case 14:
                    label = TenderType2.Credit.toString() + RoamAction.Refund.toString() + RoamAction.Void.toString();
                    break;
                case 15:
                    label = TenderType2.Debit.toString() + RoamAction.Refund.toString() + RoamAction.Void.toString();
                    break;
                default:
                    break;
            }
        }
        return label;
    }

    /**
     * Marks TransactionType ordinals 6, 7, 9, 11, 12, 14, 15, 17, 21 and 23 as reversals; null and
     * all others are not. Measured against tenderOf, ordinals 6, 7 and 9 fall in the reversal set,
     * while the sale ordinals 5 and 8 do not.
     */
    public static boolean isReversalType(TransactionType transactionType){
        boolean isReversal = false;
        if (transactionType != null){
            switch (transactionType.ordinal()){
                case 6:
                case 7:
                case 9:
                case 11:
                case 12:
                case 14:
                case 15:
                case 17:
                case 21:
                case 23:
                    isReversal = true;
                    break;
                default:
                    break;
            }
        }
        return isReversal;
    }


    /**
     * Maps FirmwareUpdateAction by ordinal into ReceiptOption values: 1 to REQUIRED, 2 to OPTIONAL
     * and 3 to NO. Ordinal 0, null and later constants give UNKNOWN.
     */
    public static ReceiptOption firmwareActionOf(FirmwareUpdateAction action) {
        ReceiptOption option = ReceiptOption.UNKNOWN;
        if (action != null){
            switch (action.ordinal()){
                case 1:
                    option = ReceiptOption.REQUIRED;
                    break;
                case 2:
                    option = ReceiptOption.OPTIONAL;
                    break;
                case 3:
                    option = ReceiptOption.NO;
                    break;
                default:
                    break;
            }
        }
        return option;
    }
}
