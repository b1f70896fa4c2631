/*
 * Builds the hex-string messages sent to a card reader, one static method per operation, with no
 * state shared between calls beyond the logging tag. Most messages have the same shape: a fixed
 * hex prefix, a length field counting data bytes (the hex length divided by two, written as one or
 * two bytes), the data, and a trailing "00". String inputs are mostly expected to be hex already,
 * while names, IDs, versions and certificates are first turned into hex by HexUtils. Certificate
 * and RSA-OAEP key methods wrap an inner frame closed by an LRC from HexUtils.calculateLrc. The
 * menu, text and PIN methods reuse getDisplayTextCharsetCommand or getPinByPassCommand for one
 * field.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.APDUResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.PaymentInterface;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.EMVTag;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class LandiCommandHelper {

    /**
     * Log tag passed to LogUtils.write by the DOL, transaction and transaction-stop builders.
     */
    public static final String TAG = LandiCommandHelper.class.getSimpleName();

    /**
     * titleText and each option must already be hex, since their lengths are taken as half the
     * string length. Each text gets a charset byte and a one-byte length, and the option count
     * comes between the title and the options. Example: default charset, title "4142" and one
     * option "43" give data "00024142" + "01" + "000143", which is 7 bytes, so "07" is inserted
     * before the data.
     */
    public static String getCustomMenuSelectionCommand(String titleText, List<String> optionsList, DisplayTextCharset charset) {
        StringBuilder builder = new StringBuilder("FF0D0100");
        StringBuilder dataBuilder = new StringBuilder();
        dataBuilder.append(getDisplayTextCharsetCommand(charset));
        dataBuilder.append(String.format("%02X", titleText.length() / 2));
        dataBuilder.append(titleText);
        dataBuilder.append(String.format("%02X", optionsList.size()));
        for (String option : optionsList) {
            dataBuilder.append(getDisplayTextCharsetCommand(charset));
            dataBuilder.append(String.format("%02X", option.length() / 2));
            dataBuilder.append(option);
        }
        // dataLen counts bytes of the whole data block, so the wider field is used only when the
        // data exceeds 255 bytes. Example: 300 bytes are written as "012C" and 200 bytes as "C8".
        int dataLen = dataBuilder.toString().length() / 2;
        if (dataLen > 255) {
            builder.append(String.format("%04X", dataLen));
        } else {
            builder.append(String.format("%02X", dataLen));
        }
        builder.append(dataBuilder);
        builder.append("00");

        return builder.toString();
    }

    public static String getCollectKeyedCardDataCommand() {
        return "FF84010000";
    }

    /**
     *  Send the following command to notify the reader to allow waiting for card insertion
     * @return formatted command string
     */
    public static String getWaitForInsertionCommand(Integer timeout, PaymentInterface approvedPaymentInterface) {
        // The interface byte follows the fixed prefix, then "02" and a two-byte timeout. A zero
        // timeout is sent as "FFFF", and a positive one as four hex digits, e.g. 30 gives "001E".
        // Only MifareRF, ICC, SAM and RF append an interface byte here.
        StringBuilder builder = new StringBuilder("FF0101");
        switch (approvedPaymentInterface) {
            case MifareRF:
                builder.append("05");
                break;
            case ICC:
                builder.append("00");
                break;
            case SAM:
                builder.append("01");
                break;
            case RF:
                builder.append("02");
                break;
        }
        builder.append("02");
        // Calling intValue unboxes timeout, so a null timeout throws before any field is written.
        if (timeout.intValue() > 0) {
            builder.append(String.format("%04X", timeout));
        } else if (timeout.intValue() == 0){
            builder.append("FFFF");
        }
        builder.append("00");
        return builder.toString();
    }

    public static String getCardInsertionStatusCommand() {
        return "FF01000000";
    }

    /**
     * isOn chooses the byte after "FF02" ("01" on, "00" off), and the interface byte follows it.
     * Unlike getWaitForInsertionCommand, this method also maps ICC_ISO and SAM_ISO. Example:
     * powering on ICC gives "FF02010000".
     */
    public static String getPowerCardCommand(boolean isOn, PaymentInterface approvedPaymentInterface) {
        StringBuilder builder = new StringBuilder();
        String OnOff = "00";
        if (isOn)
            OnOff = "01";
        
        builder.append("FF02");
        builder.append(OnOff);
        switch (approvedPaymentInterface) {
            case MifareRF:
                builder.append("05");
                break;
            case ICC:
                builder.append("00");
                break;
            case SAM:
                builder.append("01");
                break;
            case RF:
                builder.append("02");
                break;
            case ICC_ISO:
                builder.append("03");
                break;
            case SAM_ISO:
                builder.append("04");
                break;
        }
        builder.append("00");
        return builder.toString();
    }

    /**
     * Two selector bytes follow "FFFE": the response type first, then the payment interface. The
     * trailing format adds the value as one uppercase hex byte, e.g. value 16 gives "0230" + "10"
     * + "00". An interface outside ICC, SAM, RF and MifareRF adds no interface byte.
     */
    public static String getAPDUExchangeCommand(APDUResponseType responseType, PaymentInterface paymentInterface, Integer value) {
        StringBuilder builder = new StringBuilder("FFFE");
        switch (responseType) {
            case Clear:
                builder.append("00");
                break;
            case RoamEncryption:
                builder.append("01");
                break;
            case OnGuardEncryption:
                builder.append("02");
                break;
        }
        switch (paymentInterface) {
            case ICC:
                builder.append("00");
                break;
            case SAM:
                builder.append("01");
                break;
            case RF:
                builder.append("02");
                break;
            case MifareRF:
                builder.append("05");
                break;
        }
        builder.append(String.format("0230%02X00", value));
        return builder.toString();
    }

    /**
     * The length byte counts the text bytes plus two for the column and row bytes. Column comes
     * before row, which is the reverse of the parameter order. Example: text "4142", column 1, row
     * 0 give "04" + "0100" + "4142". text must already be hex.
     */
    public static String getWriteTextCommand(Integer rowIndex, Integer columnIndex, DisplayTextCharset charset, String text) {

        String charsetHeaderString = getDisplayTextCharsetCommand(charset);
        String payload = String.format("%02X", (text.length() / 2 + 2));
        payload += String.format("%02X%02X", columnIndex, rowIndex);
        payload += text;

        String defaultHeader = "FF0500" + charsetHeaderString + payload;

        defaultHeader += "00";

        return defaultHeader;
    }

    /**
     * Only EMVL2 ("01") and EMVL9 ("09") change the byte, and every other charset keeps "00". Both
     * the menu and the write-text builders put this byte ahead of each text.
     */
    public static String getDisplayTextCharsetCommand(DisplayTextCharset charset) {

        String charsetHeaderString = "00";
        switch (charset) {
            case EMVL2:
                charsetHeaderString = "01";
                break;
            case EMVL9:
                charsetHeaderString = "09";
                break;
            default:
                break;
        }
        return charsetHeaderString;
    }

    public static String getBatteryStatusCommand() {
        return "FF88000000";
    }

    /**
     * The VAS messages share the "FF92" prefix, and the byte after it picks the operation; these
     * fixed ones end with empty length and data fields.
     */
    public static String getVASVersionCommand() {
        String command = "FF920000000000";
        return command;
    }

    public static String getActivateVASExchangedMessageLogCommand() {
        String command = "FF920D00000000";
        return command;
    }

    public static String getDeactivateVASExchangedMessageLogCommand() {
        String command = "FF920E00000000";
        return command;
    }

    public static String getVASExchangedMessageLogCommand() {
        String command = "FF920F00000000";
        return command;
    }

    public static String getVASMerchantsCountCommand() {
        String command = "FF920200000000";
        return command;
    }

    public static String getClearVASMerchantsCommand() {
        String command = "FF920500000000";
        return command;
    }

    /**
     * Name, ID and custom data are converted from ASCII to hex, and each is preceded by its own
     * one-byte length. totalLen adds one byte for the mode and one for each of the three length
     * bytes. Example: a 2-byte name, a 1-byte ID and empty custom data give 1 + 1 + 2 + 1 + 1 + 1
     * + 0 = 7, written as "0007".
     */
    public static String getAddVasMerchantCommand(VasMode vasMode, String merchantName, String merchantID, String CustomData) {
        StringBuilder builder = new StringBuilder();
        builder.append("FF920400");
        String merchantNameHex = HexUtils.convertASCII2HexaDecimal(merchantName);
        String merchantIDHex = HexUtils.convertASCII2HexaDecimal(merchantID);
        String CustomDataHex = HexUtils.convertASCII2HexaDecimal(CustomData);
        int merchantNameLength = merchantNameHex.length() / 2;
        int merchantIDLength = merchantIDHex.length() / 2;
        int CustomDataLength = CustomDataHex.length() / 2;

        int totalLen = 1 + 1 + merchantNameLength + 1 + merchantIDLength + 1 + CustomDataLength;
        builder.append(String.format("%04X", totalLen));

        // The mode byte comes right after the two-byte total length and before the name field. The
        // same VasMode to byte mapping appears in getEnableVasModeCommand and
        // getEnableVasModeForMerchantCommand.
        switch (vasMode) {
            case VASOnly:
                builder.append("00");
                break;
            case DualMode:
                builder.append("01");
                break;
            case PayOnly:
                builder.append("02");
                break;
            case SignUp:
                builder.append("03");
                break;
            case Single:
                builder.append("04");
                break;
        }
        builder.append(String.format("%02X", merchantNameLength));
        builder.append(merchantNameHex);
        builder.append(String.format("%02X", merchantIDLength));
        builder.append(merchantIDHex);
        builder.append(String.format("%02X", CustomDataLength));
        builder.append(CustomDataHex);
        builder.append("00");
        return builder.toString();
    }

    /**
     * Uses selector 03 on the same "FF8808" prefix as the log-record commands further down.
     */
    public static String getDeleteLogCommand() {
        return "FF8808030000";
    }

    public static String getReadVersionCommand() {
        return "FF00010000";
    }

    /**
     * Differs from getReadVersionCommand only in the fourth byte ("01" instead of "00").
     */
    public static String getReadVersionCommandExt() {
        return "FF00010100";
    }

    public static String getBootCommand() {
        return "F6000A8044DD5AA500FF0000001903";
    }

    public static String getReadKeyMappingInfoCommand() {
        return "FF870000000330303000";
    }


    /* PARAMETERS FOR APPLICATION SELECTION AND KERNEL CONFIGURATION */

    /**
     * Encode the AIDs available and build the command that submits them to the device.
     *
     */
    public static String getSubmitAIDListCommand(Command command, List<ApplicationIdentifier> aids) {
        // caseBuilder collects the count byte and the AID entries, so that their byte length can
        // be written before them.
        StringBuilder caseBuilder = new StringBuilder();
        StringBuilder builder = new StringBuilder();
        builder.append("FF8100");

        // Contactless AID lists use selector "02" and AIDs with TLV data use "03". Any other
        // command, including a plain AID submission, uses "00".
        if (command == Command.SubmitContactlessAIDsList) {
            builder.append("02");
        } else if (command == Command.SubmitAIDsWithTLVDataList) {
            builder.append("03");
        } else {
            builder.append("00");
        }

        // The count is one byte, and each entry is whatever
        // ApplicationIdentifier.getFormattedString returns. Example: two AIDs whose formatted
        // strings are 10 and 12 bytes give a 23-byte block, written as "0017".
        caseBuilder.append(String.format("%02X", aids.size()));
        for (ApplicationIdentifier application : aids) {
            caseBuilder.append(application.getFormattedString());
        }
        builder.append(String.format("%04X", caseBuilder.length() / 2));
        builder.append(caseBuilder);

        builder.append("00");
        return builder.toString();
    }

    public static String getClearAIDsListCommand() {
        return "FF810100000000";
    }

    /**
     * The whole formatted key goes in as data, behind a two-byte length of its byte count.
     */
    public static String getSubmitPublicKeyListCommand(PublicKey key) {
        String fieldData = key.getFormattedString();
        return "FF810200" + String.format("%04X", fieldData.length() / 2) + fieldData + "00";
    }

    public static String getClearPubliKeysCommand() {
        return "FF810400000000";
    }

    public static String getRevokePublicKeyCommand(PublicKey key) {
        // Only the RID and the CA public key index identify the key to revoke; they are
        // concatenated as returned and the byte count of the result is written before them.
        String fieldData = key.getRID() + key.getCAPublicKeyIndex();
        return "FF810300" + String.format("%04X", fieldData.length() / 2) + fieldData + "00";
    }

    public static String getSelectE2ECommand(Integer method) {
        // The selected method becomes one byte, and a null method is sent as 0, e.g. "FF840B0101"
        // + "00" + "00".
        StringBuilder builder = new StringBuilder("FF840B0101");
        int mType = 0;
        if (method != null)
            mType = method.intValue();
        builder.append(String.format("%02X", mType));
        builder.append("00");
        return builder.toString();
    }

    public static String getDeleteRsaOaepPublicKeyCommand(String friendlyName) {
        // Builds the inner frame first: the fixed body start, a sub-command byte, the friendly
        // name converted to hex, then "03". The LRC is computed over that body before "02" is put
        // in front, so the LRC covers the closing "03" but not the leading "02".
        StringBuilder firstBuilder = new StringBuilder("39302E");
        firstBuilder.append("36");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(friendlyName));
        firstBuilder.append("03");

        String LRC = HexUtils.calculateLrc(firstBuilder.toString());
        firstBuilder.insert(0, "02");
        firstBuilder.append(LRC);

        // The outer length is one byte here, counting the whole inner frame including "02" and the
        // LRC.
        StringBuilder secondBuilder = new StringBuilder("FF840A00");
        secondBuilder.append(String.format("%02X", firstBuilder.length() / 2));
        secondBuilder.append(firstBuilder.toString());
        secondBuilder.append("00");
        return secondBuilder.toString();
    }

    public static String getUpdateRsaOaepPublicKeyDynamicallyCommand(String friendlyName, String modulus, String exponent) {
        // The fields after the sub-command byte are "FFFFFFFF", the name, the modulus and the
        // exponent. The last three are ASCII-converted and separated by "1C" bytes, then "03"
        // closes the body before the LRC is taken. Unlike the delete and select variants, the
        // outer length here is two bytes.
        StringBuilder firstBuilder = new StringBuilder("39302E");
        firstBuilder.append("35");
        firstBuilder.append("FFFFFFFF");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(friendlyName));
        firstBuilder.append("1C");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(modulus));
        firstBuilder.append("1C");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(exponent));
        firstBuilder.append("03");

        String LRC = HexUtils.calculateLrc(firstBuilder.toString());
        firstBuilder.insert(0, "02");
        firstBuilder.append(LRC);

        StringBuilder secondBuilder = new StringBuilder("FF840900");
        secondBuilder.append(String.format("%04X", firstBuilder.length() / 2));
        secondBuilder.append(firstBuilder.toString());
        secondBuilder.append("00");
        return secondBuilder.toString();
    }

    public static String getEncryptedDataStatusCommand() {
        return "FF84000000";
    }

    public static String getSetUserInterfaceOptionsCommand() {
        // Fixed data follows the prefix: "06", "3A98" and a constant tail, with no inputs.
        StringBuilder builder = new StringBuilder("FF81060000");
        builder.append("06")
                .append("3A98")
                .append("0000000100");
        return builder.toString();
    }

    public static String getConfigureDOLListCommand(Command command, List<Parameter> parameters) {
        StringBuilder builder = new StringBuilder();
        StringBuilder caseBuilder = new StringBuilder();
        builder.append("FF8107");
        // Each parameter adds its tag and a one-byte maximum length. Any maximum above 255 is
        // written as "FF", because the field can't hold more. Example: max lengths 8 and 300
        // become "08" and "FF".
        for (Parameter parameter : parameters) {
            caseBuilder.append(parameter.getTagString());
            if (parameter.getMaxLength() > 255) {
                caseBuilder.append("FF");
            } else {
                caseBuilder.append(String.format("%02X", parameter.getMaxLength()));
            }
        }
        // The DOL kind becomes the selector byte after "FF8107". Any other command returns null,
        // so no message is built.
        switch (command) {
            case ConfigureOnlineDOLData:
                builder.append("01");
                break;
            case ConfigureResponseDOLData:
                builder.append("02");
                break;
            case ConfigureContactlessResponseDOLData:
                builder.append("03");
                break;
            case ConfigureContactlessOnlineDOLData:
                builder.append("04");
                break;
            case ConfigureAmountDOLData:
                builder.append("00");
                break;
            default:
                return null;
        }
        builder.append(String.format("%04X", caseBuilder.length()/2));
        builder.append(caseBuilder);
        builder.append("00");
        LogUtils.write(TAG, "getConfigureDOLListCommand::" + builder.toString());
        return builder.toString();
    }

    public static String getFinalAppSelectionCommand(Map<Parameter, Object> dataMap) {
        // The AID is read from the map as a String and must already be hex. Its byte count goes in
        // a two-byte length, e.g. a 7-byte AID gives "0007".
        String aid = (String) dataMap.get(Parameter.ApplicationIdentifier);
        StringBuilder builder = new StringBuilder("FF811200");
        builder.append(String.format("%04X", aid.length() / 2));
        builder.append(aid);
        builder.append("00");
        return builder.toString();
    }

    public static String getApplicationSelectionFlagCommand(ApplicationSelectionOption selectionOption) {
        StringBuilder builder = new StringBuilder("FF8105");
        // External and PinPad set the selector byte. Other options append nothing, so the message
        // is one byte shorter.
        switch (selectionOption) {
            case External:
                builder.append("00");
                break;
            case PinPad:
                builder.append("01");
                break;
            default:
                break;
        }
        builder.append("0000");
        builder.append("00");
        return builder.toString();
    }

    public static String getResumeTransactionCommand() {
        String command = "FF811700000000";
        return command;
    }

    /**
     * Build the EMV transaction command from the parameters in the data map.
     *
     * @return formatted command string
     */
    public static String getTransactionCommand(DeviceType deviceType, Map<Parameter, Object> dataMap) {
        StringBuilder builder = new StringBuilder();
        StringBuilder caseBuilder = new StringBuilder();
        // The map's Command entry chooses both the message header and, through
        // ValidParameters.getList, the set of tags allowed in the body.
        Command command = (Command) dataMap.get(Parameter.Command);
        Set<EMVTag> validParameters = ValidParameters.getList(command);
        LogUtils.write(TAG, String.format("input parameters for::%s::%s", command, dataMap.keySet().toString()));

        // P2 defaults to "00" and is used only for EMVStartTransaction, where it follows "FF8110";
        // its value is appended as given.
        String p2Value = "00";
        if (dataMap.containsKey(Parameter.P2Field)) {
            Object value = dataMap.get(Parameter.P2Field);
            if (value != null) {
                p2Value = value.toString();
            }
        }

        switch (command) {
            case EMVStartTransaction:
                builder.append("FF8110");
                builder.append(p2Value);
                break;
            case EMVTransactionData:
                builder.append("FF811300");
                break;
            case EMVCompleteTransaction:
                builder.append("FF811500");
                // For RP350x readers this branch writes into the caller's map. A
                // ResultofOnlineProcess of "01" with no AuthorizationCode inserts "123456", and an
                // AuthorizationResponseCode of "3130" is replaced by "3030". Both changes are seen
                // by the loop below and remain in the map after the call.
                if (deviceType == DeviceType.RP350x && dataMap.containsKey(Parameter.ResultofOnlineProcess)) {
                    Object roop = dataMap.get(Parameter.ResultofOnlineProcess);
                    if(roop.equals("01") && !dataMap.containsKey(Parameter.AuthorizationCode)) {
                        dataMap.put(Parameter.AuthorizationCode, "123456");//default
                    }
                }
                if(deviceType == DeviceType.RP350x && dataMap.containsKey(Parameter.AuthorizationResponseCode)) {
                    Object authRespCode = dataMap.get(Parameter.AuthorizationResponseCode);
                    if(authRespCode.equals("3130")){
                        dataMap.put(Parameter.AuthorizationResponseCode, "3030");
                    }
                }
                break;
            // Any command other than start, transaction data or complete returns null before the
            // body is built.
            default:
                return null;
        }

        // Tags are written in the order the returned set iterates. A tag is skipped when it maps
        // to no parameter, when it is Command or P2Field, or when its value is missing. Each
        // value's toString must be hex, and its byte count becomes a one-byte length, or a
        // two-byte length above 255. Example: a 6-byte value gives tag + "06" + value.
        for (EMVTag tag : validParameters) {
            Parameter parameter = tag.getParam();
            Object value = dataMap.get(parameter);
            if (parameter != null && parameter != Parameter.Command && parameter != Parameter.P2Field && value != null) {
                caseBuilder.append(parameter.getTagString());
                int len = value.toString().length() / 2;
                if (len > 255) {
                    caseBuilder.append(String.format("%04X", len));
                } else {
                    caseBuilder.append(String.format("%02X", len));
                }
                caseBuilder.append(value);
            }
        }
        // The body length is always two bytes, e.g. an empty body gives "0000".
        builder.append(String.format("%04X", caseBuilder.length() / 2));
        builder.append(caseBuilder);
        builder.append("00");
        LogUtils.write(TAG, "getTransactionCommand::" + command.toString() + "::" + builder.toString());
        return builder.toString();
    }

    public static String getTransactionStopCommand(Map<Parameter, Object> dataMap) {
        StringBuilder builder = new StringBuilder();
        StringBuilder caseBuilder = new StringBuilder();
        Command command = (Command) dataMap.get(Parameter.Command);
        builder.append("FF811600");

        Set<EMVTag> validParameters = ValidParameters.getList(command);
        // Same tag filtering as getTransactionCommand, except that P2Field isn't excluded. The
        // switch to a two-byte length happens above 127 bytes here, so 200 bytes is written as
        // "00C8".
        for (EMVTag tag : validParameters) {
            Parameter parameter = tag.getParam();
            Object value = dataMap.get(parameter);
            if (parameter != null && parameter != Parameter.Command && value != null) {
                caseBuilder.append(parameter.getTagString());
                int len = value.toString().length() / 2;
                if (len > 127) {
                    caseBuilder.append(String.format("%04X", len));
                } else {
                    caseBuilder.append(String.format("%02X", len));
                }
                caseBuilder.append(value);
            }
        }
        // The two-byte length is written even when no tag matched, which gives "FF811600" + "0000"
        // + "00".
        builder.append(String.format("%04X", caseBuilder.length() / 2));
        if (caseBuilder.length() > 0) {
            builder.append(caseBuilder);
        }
        builder.append("00");
        LogUtils.write(TAG, "getTransactionStopCommand::" + builder.toString());
        return builder.toString();
    }

    public static String getCaptureKeyPressCommandWithTimeout(Integer timeoutInSeconds) {
        StringBuilder builder = new StringBuilder("FF09000002");
        // A negative timeout yields null, and anything above 0xFFFF is capped at 0xFFFF, e.g.
        // 70000 is sent as "FFFF". The timeout is sent as two bytes in uppercase hex,
        // e.g. 30 gives "001E".
        if (timeoutInSeconds < 0) {
            return null;
        }
        if (timeoutInSeconds > 0xffff) {
            timeoutInSeconds = 0xffff;
        }
        builder.append(String.format("%04X", timeoutInSeconds));
        builder.append("00");

        return builder.toString();
    }

    /**
     * Send the command to retrieve the battery level along with status of battery charging.
     *
     * @return formatted command string
     */
    public static String getBatteryLevelWithChargingStatusCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append("FF88000100");
        return builder.toString();
    }

    public static String getConfigureBeepCommand(Boolean greenLED, Boolean redLED, Boolean t) {
        // Each flag sets its own bit: green 0x08, red 0x04, the third 0x02. Example: green and the
        // third flag give 0x0A, written as "FF88070001" + "0A" + "00".
        int value = 0;
        if(greenLED)
            value = value|0x08;
        if(redLED)
            value = value|0x04;
        if(t)
            value = value | 0x02;
        return  "FF88070001" + String.format("%02X", value) + "00";
    }

    /**
     * Minutes up to 255 use a one-byte value preceded by "01", and larger values use two bytes
     * preceded by "02". Example: 30 gives "FF880400011E00" and 300 gives "FF88040002012C00".
     */
    public static String getEnergySaverModeTimeCommand(int minutes) {
        if (minutes > 0xFF) {
            return String.format("FF88040002%04X00", minutes);
        } else {
            return String.format("FF88040001%02X00", minutes);
        }
    }

    /**
     * Same sizing as getEnergySaverModeTimeCommand, but under a different sub-command byte.
     * Example: 300 gives "FF88040102012C00".
     */
    public static String getShutDownModeTimeCommand(int minutes) {
        if (minutes > 0xFF) {

            return String.format("FF88040102%04X00", minutes);
        } else {
            return String.format("FF88040101%02X00", minutes);
        }
    }

    public static String getKeypadCollectCommand(Command command, int entrytimeInSecs) {
        StringBuilder builder = new StringBuilder("FF880300");
        String message = "";
        // Only the zip-code and tip-amount commands have a fixed prompt text, and any other
        // command returns null. The prompt is sent as its ASCII hex.
        switch (command) {
            case CollectZipCode:
                message = "ENTER_INFO_ZIPCODE";
                break;
            case CollectTipAmount:
                message = "ENTER_TIP_AMOUNT";
                break;
            default:
                return null;
        }
        String msgHex = HexUtils.convertASCII2HexaDecimal(message);
        if (entrytimeInSecs < 0) {
            return null;
        }
        // Seconds become milliseconds before hex encoding, e.g. 30 s gives 30000, "7530", two
        // bytes. The length byte is time bytes plus message bytes: for ENTER_TIP_AMOUNT that is 2
        // + 16 = 18, "12". The time is padded with a leading zero to whole bytes.
        String timeInMillSecHex = String.format("%X", entrytimeInSecs * 1000);
        if (timeInMillSecHex.length() % 2 != 0) {
            timeInMillSecHex = "0" + timeInMillSecHex;
        }
        builder.append(Integer.toHexString(timeInMillSecHex.length()/2 + msgHex.length()/2));
        builder.append(timeInMillSecHex);
        builder.append(msgHex);
        builder.append("00");
        return builder.toString();
    }

    /**
     * Send the command to reset the reader.
     *
     * @return formatted command string
     */
    public static String getResetReaderCommand() {
        String defaultHeader = "FF00000000";
        return defaultHeader;
    }

    /**
     * Shares the "FF8809" prefix with the set-version and checksum commands. Reading uses
     * selectors 03 to 05, while setting uses 00 to 02 for the same components.
     */
    public static String getGetFirmwareVersionCommand(FirmwareComponentType firmwareComponentType) {
        String defaultHeader = "FF8809";
        StringBuilder builder = new StringBuilder(defaultHeader);

        switch (firmwareComponentType) {
            case Overall:
                builder.append("03");
                break;
            case StaticSoftware:
                builder.append("04");
                break;
            case DynamicConfiguration:
                builder.append("05");
                break;

        }
        builder.append("00");
        return builder.toString();
    }

    public static String getSetFirmwareVersionCommand(FirmwareComponentType firmwareComponentType, String version) {
        StringBuilder builder = new StringBuilder("FF8809");

        switch (firmwareComponentType) {
            case Overall:
                builder.append("00");
                break;
            case StaticSoftware:
                builder.append("01");
                break;
            case DynamicConfiguration:
                builder.append("02");
                break;
        }

        // The version is sent as ASCII hex. Shorter than 10 characters, it gets a fixed length of
        // "0A" plus one "20" per missing character, e.g. "1.2" gets seven. Ten or more characters
        // take their own byte count as the length.
        String versionStr = HexUtils.convertASCII2HexaDecimal(version);
        if (version.length() < 10) {
            builder.append("0A");
            builder.append(versionStr);
            // pad the version with spaces up to 10 characters
            int loop = 10 - version.length();
            for (int i = 0; i < loop; i++) {
                builder.append("20");
            }
        } else {
            builder.append(String.format("%02X", versionStr.length() / 2));
            builder.append(versionStr);
        }
        builder.append("00");
        return builder.toString();
    }

    public static String getFirmwareChecksumCommand(FirmwareChecksumType checksumType) {
        // StaticSoftware selects "06", and every other checksum type falls through to "07".
        if (checksumType == FirmwareChecksumType.StaticSoftware) {
            return "FF88090600";
        }
        return "FF88090700";
    }


    /**
     * Enable the FW update mode in device
     *
     * @return formatted string
     */
    public static String getEnableFirmwareUpdateCommand() {
        String defaultHeader = "FF890200";
        defaultHeader += "00";
        return defaultHeader;
    }

    /**
     * Enable the RKI mode in device
     *
     * @return formatted string
     */
    public static String getEnableRkiModeCommand() {
        String defaultHeader = "FF890000";
        defaultHeader += "00";
        return defaultHeader;
    }

    /**
     * Send the command to read the device statistics.
     *
     * @return formatted command string
     */
    public static String getDeviceStatisticsCommand() {
        String defaultHeader = "FF880100";
        defaultHeader += "00";
        return defaultHeader;
    }

    /**
     * The log-record commands share the "FF8808" prefix, and the following byte picks the action:
     * 00 start, 01 stop, 02 retrieve, 04 reset, 05 stop over USB and 06 start over USB.
     */
    public static String getStartLogRecordCommand() {
        String defaultHeader = "FF88080000";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getStopLogRecordCommand() {
        String defaultHeader = "FF88080100";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getRetrieveLogCommand() {
        String defaultHeader = "FF88080200";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getStartLogRecordViaUSBCommand() {
        String defaultHeader = "FF88080600";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getStopLogRecordViaUSBCommand() {
        String defaultHeader = "FF88080500";
        defaultHeader += "00";
        return defaultHeader;
    }


    /**
     * Send the Retrieve KSN command
     *
     * @return the formatted string
     */
    public static String getRetrieveKSNCommand(Integer ksidId) {

        // A null or negative key set ID falls back to 0. The ID becomes the last of four bytes
        // inside a fixed block, e.g. 3 gives "00000003".
        int keyId = 0;
        if (ksidId != null && ksidId >= 0) {
            keyId = ksidId;
        }
        String dataStr = String.format("000000%02X", keyId);
        String variableBlockHeader = ("0008" + dataStr + "00000000");
        String fixedBlockHeader = "0005";

        StringBuilder builder = new StringBuilder("FF85");
        builder.append(fixedBlockHeader);
        builder.append(variableBlockHeader);
        builder.append("00");
        return builder.toString().toUpperCase();
    }


    public static String getLoadIntermediateCertificateCommand(String certificate) {
        // Same inner framing as the RSA-OAEP builders: body start, sub-command "39", the ASCII-hex
        // certificate and "03". The LRC is taken before "02" is prepended, and the outer length is
        // two bytes.
        StringBuilder builder = new StringBuilder("39302E");
        builder.append("39");
        builder.append(HexUtils.convertASCII2HexaDecimal(certificate));
        builder.append("03");

        String LRC = HexUtils.calculateLrc(builder.toString());
        builder.insert(0, "02");
        builder.append(LRC);

        return "FF841A00" + String.format("%04X", builder.length() / 2) + builder.toString() + "00";
    }

    public static String getLoadP2PEIssuingCertificateCommand(String certificate) {
        // Identical to the intermediate-certificate frame except for sub-command "61" and outer
        // header "FF841B00".
        StringBuilder builder = new StringBuilder("39302E");
        builder.append("61");
        builder.append(HexUtils.convertASCII2HexaDecimal(certificate));
        builder.append("03");

        String LRC = HexUtils.calculateLrc(builder.toString());
        builder.insert(0, "02");
        builder.append(LRC);

        return "FF841B00" + String.format("%04X", builder.length() / 2) + builder.toString() + "00";
    }

    public static String getLoadValidationPublicKeyCertificateCommand(String certificate) {
        // Identical framing, with sub-command "62" and outer header "FF841C00".
        StringBuilder builder = new StringBuilder("39302E");
        builder.append("62");
        builder.append(HexUtils.convertASCII2HexaDecimal(certificate));
        builder.append("03");

        String LRC = HexUtils.calculateLrc(builder.toString());
        builder.insert(0, "02");
        builder.append(LRC);

        return "FF841C00" + String.format("%04X", builder.length() / 2) + builder.toString() + "00";
    }

    public static String getLoadSessionKeyCommand(int keyType, String ksn, String IPEK, String DataKey, String PINKey, String MSRKey) {
        StringBuilder builder = new StringBuilder("FF8701");
        String value = null;
        // An empty or null MSR key is replaced by eight zero hex digits before the value is
        // assembled.
        if (TextUtils.isEmpty(MSRKey)) {
            MSRKey = "00000000";
        }
        // Type 0 places KSN, IPEK, data key and MSR key with zero gaps between them. Type 1
        // inserts the PIN key between the data key and the MSR key. The key type becomes one byte
        // and the value length two bytes, e.g. a 60-byte value gives "003C".
        if (keyType == 0) {
            value = String.format("%s00000000%s00000000%s%s", ksn, IPEK, DataKey, MSRKey);
        } else if (keyType == 1) {
            value = String.format("%s00000000%s00000000%s%s%s", ksn, IPEK, DataKey, PINKey, MSRKey);
        }
        builder.append(String.format("%02X%04X%s00", keyType, value.length()/2, value));
        return builder.toString();
    }

    public static String getLoadRsaOaepPublicKeyCertificateCommand(String friendlyName, String certificate) {
        // The friendly name and certificate are ASCII-converted and separated by "1C". The frame
        // is closed by "03", the LRC is computed, and then "02" is prepended. The outer length is
        // two bytes.
        StringBuilder firstBuilder = new StringBuilder("39302E");
        firstBuilder.append("63");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(friendlyName));
        firstBuilder.append("1C");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(certificate));
        firstBuilder.append("03");

        String LRC = HexUtils.calculateLrc(firstBuilder.toString());
        firstBuilder.insert(0, "02");
        firstBuilder.append(LRC);

        return "FF841D00" + String.format("%04X", firstBuilder.length() / 2) + firstBuilder.toString() + "00";
    }

    public static String getRequestStateInformationCommand() {
        // The inner body has no data, only its fixed start and "03". After "02" and the LRC are
        // added, a one-byte outer length counts the whole frame.
        StringBuilder firstBuilder = new StringBuilder("35352E");
        firstBuilder.append("03");

        String LRC = HexUtils.calculateLrc(firstBuilder.toString());
        firstBuilder.insert(0, "02");
        firstBuilder.append(LRC);

        return "FF841E00" + String.format("%02X", firstBuilder.length() / 2) + firstBuilder.toString() + "00";
    }

    public static String getSelectRsaOaepPublicKeyCommand(String friendlyName) {
        // Same framing as the delete variant, with sub-command "37" and a one-byte outer length.
        StringBuilder firstBuilder = new StringBuilder("39302E");
        firstBuilder.append("37");
        firstBuilder.append(HexUtils.convertASCII2HexaDecimal(friendlyName));
        firstBuilder.append("03");

        String LRC = HexUtils.calculateLrc(firstBuilder.toString());
        firstBuilder.insert(0, "02");
        firstBuilder.append(LRC);

        return "FF840B00" + String.format("%02X", firstBuilder.length() / 2) + firstBuilder.toString() + "00";
    }

    public static String getResetLogCommand() {
        String defaultHeader = "FF88080400";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getEnableContactlessCommand(boolean enable) {
        // The byte after "FF8802" is "01" to enable and "00" to disable, e.g. enabling gives
        // "FF88020100".
        StringBuilder builder = new StringBuilder("FF8802");

        if(enable)
            builder.append("01");
        else
            builder.append("00");

        builder.append("00");
        return builder.toString();
    }

    /**
    * Send the command to read the capabilities of the device
    * @return formatted command string
     */
    public static String getReadCapabilitiesCommand() {
        return "FF00020000";
    }

    /**
    * Send the command to read the certificates file version
    * @return formatted command string
     */
    public static String getReadCertificateFilesVersionCommand() {
        return "FF88050000";
    }


    /**
     * Send the command to read the data from magnetic stripe card
     *
     * @return the formatted read mag stripe command string
     */
    public static String getReadMagStripeCommand() {
        return "FF03020003FFFF0000";
    }


    /**
     * Send the command to generate a beep
     * @return formatted command string
     */
    public static String getGenerateBeepCommand() {
        String defaultHeader = "FF0A0000";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getPinByPassCommand(KeyPadControl.PinByPassOption pinByPassOption) {
        // Returns only the one-byte bypass code that the PIN prompts embed, not a full message.
        // Any option not listed falls to "30".
        switch (pinByPassOption) {
            case PinByPassOptionNotAllowed:
                return "31";
            case PinByPassOptionAllowedRedKey:
                return "33";
            case PinByPassOptionAllowedEnterKey:
                return "32";
            default:
                return "30";
        }
    }

    public static String getPromptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String minPinLength, String maxPinLength,
            String encryptedPan, Boolean enabled, Integer timeout) {
        int value = 0;
        if (enabled)
            value = 1;
        // minPinLength, maxPinLength and encryptedPan are inserted as given, so they must already
        // be hex. The flag becomes one byte (1 when enabled) and the timeout two bytes, e.g. 30
        // gives "001E". The payload's byte count is written as a single length byte ahead of it.
        String payload = String.format("%s%s%s000000000000000000000000000000000000%s%02X%04X", languageCode.getISO689CodeInHex(),
                minPinLength, maxPinLength, encryptedPan, value, timeout);
        return "FF080009" + String.format("%02X%s00", payload.length() / 2, payload);
    }

    public static String getPromptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String minPinLength, String maxPinLength,
            String encryptedPan, String additionalData, Boolean enabled, Integer timeout,
            KeyPadControl.PinByPassOption pinByPassOption) {
        String pinByPassCommand = getPinByPassCommand(pinByPassOption);
        StringBuilder builder = new StringBuilder("FF080008");
        String payload;
        // When additional data is present, it follows the timeout with a one-byte length of its
        // own. When it is empty or null, "0000" takes its place. The bypass code sits between
        // zero-filled fields ahead of the encrypted PAN.
        if (!TextUtils.isEmpty(additionalData)) {
            payload = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X%02X%s", languageCode.getISO689CodeInHex(),
                    minPinLength, maxPinLength, pinByPassCommand, encryptedPan, enabled ? 1 : 0, timeout,
                    additionalData.length() / 2, additionalData);
        } else {
            payload = String.format("%s%s%s000000%s0000000000000000000000000000%s%02X%04X0000", languageCode.getISO689CodeInHex(),
                    minPinLength, maxPinLength, pinByPassCommand, encryptedPan, enabled ? 1 : 0, timeout);
        }
        builder.append(String.format("%02X%s00", payload.length() / 2, payload));
        return builder.toString();
    }

    public static String getPromptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String minPinLength, String maxPinLength,
            String additionalData, Boolean enabled, Integer timeout, KeyPadControl.PinByPassOption pinByPassOption,
            String encryptedPan) {
        String pinByPassCommand = getPinByPassCommand(pinByPassOption);
        StringBuilder builder = new StringBuilder("FF080008");
        String payload;
        // Unlike the TDES variant above, the additional-data length here is two bytes, and no zero
        // fill separates the bypass code from the encrypted PAN. Empty additional data is again
        // written as "0000".
        if (!TextUtils.isEmpty(additionalData)) {
            payload = String.format("%s%s%s000000%s%s%02X%04X%04X%s", languageCode.getISO689CodeInHex(), minPinLength,
                    maxPinLength, pinByPassCommand, encryptedPan, enabled ? 1 : 0, timeout,
                    additionalData.length() / 2, additionalData);
        } else {
            payload = String.format("%s%s%s000000%s%s%02X%04X0000", languageCode.getISO689CodeInHex(), minPinLength,
                    maxPinLength, pinByPassCommand, encryptedPan, enabled ? 1 : 0, timeout);
        }
        builder.append(String.format("%02X%s00", payload.length() / 2, payload));
        return builder.toString();
    }

    public static String getVASErrorMessageCommand() {
        String defaultHeader = "FF920900";
        defaultHeader += "000000";
        defaultHeader += "00";
        return defaultHeader;
    }

    public static String getEnableVasModeCommand(VasMode vasMode) {
        // The "000001" that follows is a one-byte length for the single mode byte appended next.
        StringBuilder builder = new StringBuilder("FF9201");
        builder.append("000001");
        switch (vasMode) {
            case VASOnly:
                builder.append("00");
                break;
            case DualMode:
                builder.append("01");
                break;
            case PayOnly:
                builder.append("02");
                break;
            case SignUp:
                builder.append("03");
                break;
            case Single:
                builder.append("04");
                break;
        }
        builder.append("00");
        return builder.toString();
    }

    public static String getEnableVasModeForMerchantCommand(VasMode vasMode, String merchantID) {
        StringBuilder builder = new StringBuilder("FF920300");
        String merchantIDHex = HexUtils.convertASCII2HexaDecimal(merchantID);
        int merchantIDLength = merchantIDHex.length() / 2;
        // The length counts the mode byte, the ID length byte and the ID bytes. Example: a
        // 5-character ID gives 5 + 2 = 7, written as "0007".
        builder.append(String.format("%04X", merchantIDLength + 2));
        switch (vasMode) {
            case VASOnly:
                builder.append("00");
                break;
            case DualMode:
                builder.append("01");
                break;
            case PayOnly:
                builder.append("02");
                break;
            case SignUp:
                builder.append("03");
                break;
            case Single:
                builder.append("04");
                break;
        }
        builder.append(String.format("%02X", merchantIDLength));
        builder.append(merchantIDHex);
        builder.append("00");
        return builder.toString();
    }

    public static String getVasDataForMerchantCommand(int merchantIdentifier) {
        // The merchant identifier is written as one uppercase hex byte after the fixed length
        // "0001", e.g. 10 gives "0A".
        return String.format("FF9208000001%02X00", merchantIdentifier);
    }

    public static String getEnableVasPlseStateCommand(Boolean enable) {
        // A true flag sends "01" and a false one "00".
        int value = 0;
        if (enable)
            value = 1;
        return String.format("FF920A000001%02X00", value);
    }

    public static String getStartVasCommand(Integer unitPrice, Boolean exchangePublicInfo, Boolean blockLibraryInput, Boolean customDataExchangePublicInfo) {
        StringBuilder builder = new StringBuilder();
        // Fixed three-byte data: a two-byte unit price, then one flag byte.
        builder.append("FF92060000");
        builder.append("03");
        builder.append(String.format("%04X", unitPrice));
        // The flags add separate bits, so all three set give 0x07 and only blockLibraryInput gives
        // 0x02.
        int value = 0x00;
        if (exchangePublicInfo)
            value += 0x01;
        if (blockLibraryInput)
            value += 0x02;
        if (customDataExchangePublicInfo)
            value += 0x04;
        builder.append(String.format("%02X", value));
        builder.append("00");
        return builder.toString();
    }

    public static String retrieveSetVasApplicationVersionCommand(String versionString) {
        // The outer two-byte length counts the inner length byte plus the ASCII-hex version bytes.
        // Example: "1.0" gives 3 bytes, so the header is "0004" and the inner length is "03".
        String versionStringHex = HexUtils.convertASCII2HexaDecimal(versionString);
        int versionStringLength = versionStringHex.length() / 2;
        String headerStr = String.format("%04X", 1 + versionStringLength);

        String appVersionCommand = String.format("FF920C00%s", headerStr);
        appVersionCommand += String.format("%02X", versionStringLength);
        appVersionCommand += versionStringHex;
        appVersionCommand += "00";
        return appVersionCommand;
    }

    public static String retrieveSetVasUnpredictableNumberCommand(String unpredictableNumber) {
        // Same layout as the application-version builder, under sub-command "0B". The
        // unpredictable number is treated as ASCII text and converted to hex before its length is
        // taken.
        String unpredictableNumberHex = HexUtils.convertASCII2HexaDecimal(unpredictableNumber);
        int unpredictableNumberLength = unpredictableNumberHex.length() / 2;
        String headerStr = String.format("%04X", 1 + unpredictableNumberLength);

        String unpredictableNumberCommand = String.format("FF920B00%s", headerStr);
        unpredictableNumberCommand += String.format("%02X", unpredictableNumberLength);
        unpredictableNumberCommand += unpredictableNumberHex;
        unpredictableNumberCommand += "00";
        return unpredictableNumberCommand;
    }


    public static String getWaitForCardRemovalCommand(int timeout) {
        // A positive timeout is sent as two bytes, e.g. 30 gives "001E". Zero becomes "FFFF", and
        // a negative timeout returns null.
        if (timeout > 0) {
            return String.format("FF01020002%04X00", timeout);
        } else if (timeout == 0) {
            return String.format("FF01020002%04X00", 0xFFFF);
        } else {
            return null;
        }
    }

    public static String getCardPresenceInRFFieldStatusCommand() {
        return "FF01000200";
    }

}
