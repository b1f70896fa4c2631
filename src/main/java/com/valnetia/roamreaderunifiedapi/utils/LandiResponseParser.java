/*
 * Decodes raw byte responses from a card reader into EnumMaps keyed by Parameter, plus a few plain
 * results such as a card-insertion status, a boolean or a menu id. Most parsers walk a byte array
 * with a running index, reading fixed-offset fields, one- or two-byte length prefixes, or a
 * short/long length form whose high bit announces extra length bytes, and store values as hex or
 * decoded text. parseEMVCommandResponse dispatches on the command and the first payload byte to
 * the list-driven parseParametersWithFlag, to parseApplicationIdentifiers, to the magnetic-track
 * parsers or to the swipe parser. Track results feed parseTrackDataFields, which fills card fields
 * through mergeTrackData without replacing keys already present. Many failures are caught, logged
 * and turned into ResponseCode.Error entries on the returned map.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Track1Data;
import com.valnetia.roamreaderunifiedapi.data.Track2Data;
import com.valnetia.roamreaderunifiedapi.data.Track2EquivalentData;
import com.valnetia.roamreaderunifiedapi.data.VasData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LandiResponseParser {
    /**
     * Tag passed to LogUtils.write for most failures in this class; parseParametersWithFlag logs
     * its progress under a fixed tag instead, and a few methods log under their own names.
     */
    public static final String logTag = LandiResponseParser.class.getSimpleName();

    /**
     * Shortcut for indexOf with an empty pattern.
     */
    public static int indexOfFirst(byte[] S) {
        // S must be non-null, because indexOf reads S.length before any comparison.
        byte[] T = {};
        return indexOf(S, T);
    }

    /**
     * Returns the index within this array of the first occurrence of the
     * specified array.
     */
    public static int indexOf(byte[] S, byte[] T) {
        // One past the last start position at which T still fits entirely inside S. Example: S of
        // 5 bytes and T of 2 bytes gives 4, so starts 0 to 3 are tried; when T is longer than S
        // this is zero or negative, the loop never runs and -1 is returned.
        int max_firstIndex = S.length - T.length + 1;
        for (int firstIndex = 0; firstIndex < max_firstIndex; firstIndex++) {
            boolean found = true;
            // Compares T byte by byte against S from firstIndex and stops at the first mismatch;
            // the bound above keeps firstIndex + i inside S, and signed byte comparison does not
            // affect equality.
            for (int i = 0; i < T.length; i++)
                if (S[firstIndex + i] != T[i]) {
                    found = false;
                    break;
                }
            if (found)
                return firstIndex;
        }
        // Reached when no start position matched. Example: S = {1,2,3} and T = {3,4} gives a bound
        // of 2; start 0 fails on 1 versus 3, start 1 fails on 2 versus 3, so -1 is returned.
        return -1;
    }

    public static String readUtf8String(byte[] array, int offset, int length) {
        // Copies length bytes from offset into a fresh buffer and decodes them as UTF-8; an offset
        // plus length past the array end, or a negative length, throws from the copy or the
        // allocation, and that exception is not caught here, so callers receive it.
        byte[] buffer = new byte[length];
        System.arraycopy(array, offset, buffer, 0, length);
        try {
            String s = new String(buffer, "UTF-8");
            return s;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parses the given response parameters, reading variable length only where the parameter requires it.
     */
    public static EnumMap<Parameter, Object> parseParameters(List<Parameter> responseParameters, byte[] responseData) {
        // Fixed-length parameters are read at their maximum length with no prefix;
        // parseParametersWithFlag decides which parameters still carry a two-byte length.
        return parseParametersWithFlag(responseParameters, responseData, false);
    }

    /**
     * Parses the given response parameters.
     *
     * @param variableLength when true, every parameter is read with a two byte length prefix
     */
    public static EnumMap<Parameter, Object> parseParametersWithFlag(List<Parameter> responseParameters, byte[] responseData, boolean variableLength) {
        // Result map; after the loop it also receives EMVTLVData and the card fields derived by
        // parseTrackDataFields, even when parsing stopped early.
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        // Gets an entry for each non-proprietary tag whose value passes isValueValid, and is
        // stored under EMVTLVData at the end.
        StringBuilder emvTlvData = new StringBuilder();
        // Byte 0 is skipped: parseEMVCommandResponse uses that byte to select the response kind,
        // so the first parameter starts at index 1.
        int currIndex = 1;
        try {
            String msg;
            // A null or empty list marks the result as an error up front. An empty list then
            // parses nothing; a null list makes the for loop throw, and the catch block adds
            // InvalidCommandResponse because containsAllParameters returns false for null.
            if (responseParameters == null || responseParameters.size() == 0) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            }
            // Parameters are consumed strictly in list order, so the list must match the order in
            // which the values appear in the response; a missing or extra entry shifts every later
            // value.
            for (Parameter tag : responseParameters) {
                LogUtils.write("LandiReader", "parsing param " + tag.toString());

                /*
                *  check if parameter is fixed length or variable length
                * */
                int length = 0;

                // A parameter is read at its fixed maximum length only when the caller did not
                // force prefixes, the parameter is not proprietary, and it is not a
                // variable-length binary one; every other case reads a two-byte length before the
                // value.
                if (!variableLength && !tag.isProprietary()
                        && !(tag.isVariableLength() && tag.getTagValueFormat() == ValueFormat.BINARY)) {
                    length = tag.getMaxLength();
                    msg = "param isFixedLength:: " + length;
                } else {
                    // Two-byte big-endian length, for example bytes 0x01 0x02 give 258; the index
                    // then moves past the prefix to the value.
                    length = (responseData[currIndex] << 8) | ((responseData[currIndex + 1]) & 0xFF);
                    currIndex += 2;
                    // An out-of-range length is only logged, and parsing continues with the length
                    // as read; a zero length is accepted without the range check.
                    if (length != 0 && (length < tag.getMinLength() || length > tag.getMaxLength())) {
                        msg = "param length is inconsistent";
                    } else {
                        msg = "param variableLength:: " + length;
                    }
                }
                LogUtils.write("LandiReader", msg);
                //  store parameter value into result

                String strValueForEmvTag = "";
                // A length of zero or less stores an empty string for the tag and leaves currIndex
                // at the start of the next field.
                if (length > 0) {
                    byte[] tagValue = new byte[length];
                    // If the data ends before length bytes are available the copy throws, which
                    // ends the loop and hands control to the catch block.
                    System.arraycopy(responseData, currIndex, tagValue, 0, length);
                    byte[] trimmed = null;
                    String hexTagValue = "";
                    // Text formats are trimmed with ByteUtils.trim and decoded as UTF-8 with
                    // non-ASCII characters replaced, while the hex of the trimmed bytes is kept
                    // for validation and EMVTLVData. When trim returns null, the stored text stays
                    // empty and the hex comes from the untrimmed bytes.
                    if (tag.getTagValueFormat() == ValueFormat.ALPHABETIC || tag.getTagValueFormat() == ValueFormat.ALPHANUMERIC || tag.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        trimmed = ByteUtils.trim(tagValue);
                        if (trimmed != null) {
                            tagValue = trimmed;
                            strValueForEmvTag = new String(tagValue, "UTF-8");
                            strValueForEmvTag = StringUtils.replaceNonASCIICharacters(strValueForEmvTag);
                            hexTagValue = ByteUtils.byteArray2HexString(tagValue);
                        }
                        else {
                            hexTagValue = ByteUtils.byteArray2HexString(tagValue);
                        }
                    }
                    else {
                        // Numeric and binary formats are stored as their hex string, the same text
                        // that is validated and added to EMVTLVData.
                        hexTagValue = ByteUtils.byteArray2HexString(tagValue);
                        strValueForEmvTag = hexTagValue;
                    }

                    LogUtils.write("LandiReader", "tag-" + tag.toString() + " parsed");
                    // A value rejected by isValueValid is left out of the map entirely, so the key
                    // is absent rather than empty.
                    if (isValueValid(tag, hexTagValue)) {
                        responseInfo.put(tag, strValueForEmvTag);
                    }
                    // The index advances by the length read from the response, not the trimmed
                    // length, so trimming does not misalign later fields.
                    currIndex += length;

                    // Only non-proprietary tags go into the TLV string; proprietary values appear
                    // in the map alone.
                    if (!tag.isProprietary() && isValueValid(tag, hexTagValue)) {
                        if (length > 255) {
                            emvTlvData.append(String.format("", tag.getTagString(), hexTagValue.length() / 2, hexTagValue));
                        } else
                            emvTlvData.append(String.format("", tag.getTagString(), hexTagValue.length() / 2, hexTagValue));
                    }

                }
                else {
                    responseInfo.put(tag, "");
                }
            }
            // Logs how far parsing got against the input size, which shows leftover or missing
            // bytes.
            msg = "input length" + responseData.length + " currIndex " + currIndex;
            LogUtils.write("LandiReader", msg);

        } catch (Exception e) {
            /**
             * check to see if we got all parameter information
             */
            boolean containsAllParameters = containsAllParameters(responseParameters, responseInfo);
            // A parse failure is forgiven only for encrypted responses whose other requested
            // parameters were already stored; otherwise the map is flagged with Error and
            // InvalidCommandResponse, keeping whatever was parsed before the failure.
            if (!containsAllParameters) {
                LogUtils.write(logTag, e);
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }
        // Runs after both the normal and the exception path, so callers get EMVTLVData and any
        // track-derived fields either way.
        responseInfo.put(Parameter.EMVTLVData, emvTlvData.toString());
        parseTrackDataFields(responseInfo);

        return responseInfo;
    }

    /**
     * Copies card fields from parsed track data into responseInfo only where the key is absent and
     * the track value is non-empty. A key already present, even with an empty string, is not
     * replaced, so the first track merged wins; parseTrackDataFields uses this to give track 2
     * priority over track 1 and track 2 equivalent data.
     */
    public static void mergeTrackData(BaseTrackData baseTrackData, EnumMap<Parameter, Object> responseInfo) {
        if (!responseInfo.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(baseTrackData.getCardLast4Digits())) {
            responseInfo.put(Parameter.Last4PANDigits, baseTrackData.getCardLast4Digits());
        }
        if (!responseInfo.containsKey(Parameter.PAN) && !TextUtils.isEmpty(baseTrackData.getCardNumber())) {
            responseInfo.put(Parameter.PAN, baseTrackData.getCardNumber());
        }
        if (!responseInfo.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(baseTrackData.getRedactedCardNumber())) {
            responseInfo.put(Parameter.RedactedCardNumber, baseTrackData.getRedactedCardNumber());
        }
        if (!responseInfo.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(baseTrackData.getCardHolderName())) {
            responseInfo.put(Parameter.CardHolderName, baseTrackData.getCardHolderName());
        }
        if (!responseInfo.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(baseTrackData.getExpirationDate())) {
            responseInfo.put(Parameter.CardExpDate, baseTrackData.getExpirationDate());
        }
    }

    /**
     * Builds card fields from the track entries the map already holds. Track 1, track 2 and track
     * 2 equivalent strings go to their parse methods and are merged in the order track 2, track 1,
     * track 2 equivalent; the virtual track 5 and 6 hex strings are then cut at fixed offsets and
     * decoded with HexUtils.convertHexToString.
     */
    public static void parseTrackDataFields(EnumMap<Parameter, Object> responseInfo) {
        Track1Data track1 = Track1Data.parse(responseInfo.get(Parameter.Track1Data) != null ? responseInfo.get(Parameter.Track1Data).toString() : null);
        Track2Data track2 = Track2Data.parse(responseInfo.get(Parameter.Track2Data) != null ? responseInfo.get(Parameter.Track2Data).toString() : null);
        Track2EquivalentData track2Equiv = Track2EquivalentData.parse(responseInfo.get(Parameter.Track2EquivalentData) != null ? responseInfo.get(Parameter.Track2EquivalentData).toString() : null);
        // Virtual tracks stay as hex strings and are sliced by hex-character offsets below rather
        // than handed to a track class.
        String virtualTrack5Data = responseInfo.containsKey(Parameter.VirtualTrack5Data) ? responseInfo.get(Parameter.VirtualTrack5Data).toString() : null;
        String virtualTrack6Data = responseInfo.containsKey(Parameter.VirtualTrack6Data) ? responseInfo.get(Parameter.VirtualTrack6Data).toString() : null;

        // Each merge is skipped when the matching parse call returned null.
        if (track2 != null) {
            mergeTrackData(track2, responseInfo);
        }
        if (track1 != null) {
            mergeTrackData(track1, responseInfo);
        }
        if (track2Equiv != null) {
            mergeTrackData(track2Equiv, responseInfo);
        }

        // Virtual track 5 is used only as a fallback when no PAN came from the tracks above;
        // offsets count hex characters, two per byte. Example: a 30-character string yields a PAN
        // from characters 0 to 11 (6 bytes), a service code from 12 to 17 (3 bytes) and a holder
        // name from 18 to 29.
        if (virtualTrack5Data != null && (!responseInfo.containsKey(Parameter.PAN) || TextUtils.isEmpty((String) responseInfo.get(Parameter.PAN)))) {
            if (virtualTrack5Data.length() >= 12) {
                responseInfo.put(Parameter.PAN, HexUtils.convertHexToString(virtualTrack5Data.substring(0, 12)));
            }
            if (virtualTrack5Data.length() >= 18) {
                responseInfo.put(Parameter.ServiceCode, HexUtils.convertHexToString(virtualTrack5Data.substring(12, 18)));
            }
            if (virtualTrack5Data.length() > 18) {
                responseInfo.put(Parameter.CardHolderName, HexUtils.convertHexToString(virtualTrack5Data.substring(18)));
            }
        }
        // Virtual track 6 is applied whenever present and overwrites Last4PANDigits, CardExpDate,
        // ServiceCode and CardHolderName set earlier. For a 40-character string: First6PANDigits
        // from 0 to 11, Last4PANDigits from 12 to 19, CardExpDate from 20 to 27, ServiceCode from
        // 28 to 33 and CardHolderName from 34 to 39; each field needs the string to reach its end
        // offset.
        if (virtualTrack6Data != null) {
            if (virtualTrack6Data.length() >= 12) {
                responseInfo.put(Parameter.First6PANDigits, HexUtils.convertHexToString(virtualTrack6Data.substring(0, 12)));
            }
            if (virtualTrack6Data.length() >= 20) {
                responseInfo.put(Parameter.Last4PANDigits, HexUtils.convertHexToString(virtualTrack6Data.substring(12, 20)));
            }
            if (virtualTrack6Data.length() >= 28) {
                responseInfo.put(Parameter.CardExpDate, HexUtils.convertHexToString(virtualTrack6Data.substring(20, 28)));
            }
            if (virtualTrack6Data.length() >= 34) {
                responseInfo.put(Parameter.ServiceCode, HexUtils.convertHexToString(virtualTrack6Data.substring(28, 34)));
            }
            if (virtualTrack6Data.length() > 34) {
                responseInfo.put(Parameter.CardHolderName, HexUtils.convertHexToString(virtualTrack6Data.substring(34)));
            }
        }
    }

    /**
     * Records the hex form of a track's status bytes only for tracks 1 and 2; any other track
     * number is ignored.
     */
    public static void putTrackStatus(EnumMap<Parameter, Object> responseInfo, byte[] trackStatus, int trackNumber) {
        String strTrackStatus = ByteUtils.byteArray2HexString(trackStatus);
        switch (trackNumber) {
            case 1: {
                responseInfo.put(Parameter.Track1Status, strTrackStatus);
                break;
            }
            case 2: {
                responseInfo.put(Parameter.Track2Status, strTrackStatus);
                break;
            }
            case 3:
            case 4:
            default: {
                break;
            }
        }
    }

    /**
     * Validates given parameter values according to their scopes
     */
    public static boolean isValueValid(Parameter parameter, String value) {
        // Every parameter is valid unless a case below rejects it; only PANSequenceNumber is
        // checked, against a pattern, and its value must be non-null for that check.
        boolean isValueValid = true;

        switch (parameter) {
            case PANSequenceNumber: {
                if (value.matches("")) {
                    isValueValid = false;
                }
                break;
            }
            default:
                break;
        }

        return isValueValid;
    }

    /**
     * Reads the character at index 21 and treats 'P' or 'p' as a proprietary file; the string
     * needs at least 22 characters or charAt throws. parseReaderVersion uses it to route each
     * private file name to the parameter or the user list.
     */
    public static boolean isProprietaryVersion(String versionStr) {
        char proprietaryVersionChar = versionStr.charAt(21);
        return (proprietaryVersionChar == 'P' || proprietaryVersionChar == 'p');
    }

    /**
     * Returns true only for encrypted responses (KSN and EncryptedTrack requested) where every
     * other requested parameter has been parsed.
     */
    public static boolean containsAllParameters(List<Parameter> commandParameters, EnumMap<Parameter, Object> responseInfo) {
        // Unless both KSN and EncryptedTrack were requested the result is false, whatever was
        // parsed; a null list also gives false.
        boolean isEncryptedData = commandParameters != null && commandParameters.contains(Parameter.KSN) && commandParameters.contains(Parameter.EncryptedTrack);
        boolean containsAllParameters = false;
        // Every requested parameter other than KSN and EncryptedTrack must already be in
        // responseInfo, and the loop stops at the first missing one. Example: requesting KSN,
        // EncryptedTrack and PAN with only PAN parsed gives true, because the two encrypted
        // entries are exempt.
        if (isEncryptedData) {
            containsAllParameters = true;
            for (Parameter commandParameter : commandParameters) {
                // isEncryptedData is reused here to mean that the current entry is one of the two
                // exempt parameters.
                isEncryptedData = Parameter.KSN == commandParameter || Parameter.EncryptedTrack == commandParameter;
                containsAllParameters = (isEncryptedData || responseInfo.containsKey(commandParameter));
                if (!containsAllParameters) break;
            }
        }
        return containsAllParameters;
    }

    /**
     * Parses the given response parameters, reading every parameter with a length prefix.
     */
    public static EnumMap<Parameter, Object> parseVariableLengthParameters(List<Parameter> responseParameters, byte[] responseData) {
        // Every parameter, fixed-length ones included, is read with a two-byte length prefix;
        // parseEMVCommandResponse uses this for contactless responses.
        return parseParametersWithFlag(responseParameters, responseData, true);
    }

    /**
     * Reads a list of applications: byte 1 holds the count, and each entry from index 2 is a
     * one-byte AID length, the AID bytes, a one-byte label length, the UTF-8 label and one match
     * byte. Example: {x, 1, 2, 0xA0, 0x00, 3, 'A', 'B', 'C', 1} gives one entry with the hex of A0
     * 00 and label ABC. A count of 0x80 or more reads as negative and yields an empty list; a
     * failure part way is logged and the entries parsed so far are returned.
     */
    public static List<ApplicationIdentifier> parseApplicationIdentifiers(byte[] responseData) {
        int currIndex = 2;
        List<ApplicationIdentifier> appIdentifiers = new ArrayList<ApplicationIdentifier>();
        try {
            byte numberOfISSUAIDs = responseData[1];
            for (int i = 0; i < numberOfISSUAIDs; i++) {
                byte lengthOfAID = responseData[currIndex++];
                byte[] aidBytes = new byte[lengthOfAID];
                System.arraycopy(responseData, currIndex, aidBytes, 0, lengthOfAID);
                String hexTagValue = ByteUtils.byteArray2HexString(aidBytes);
                currIndex += lengthOfAID;
                byte[] labelBytes = new byte[1];
                labelBytes[0] = responseData[currIndex++];
                // BigInteger of a single byte gives its signed value, so a label length of 0x80 or
                // more is negative and throws when the array is allocated.
                int lengthOfAIDLabel = new BigInteger(labelBytes).intValue();
                byte[] aidLabelBytes = new byte[lengthOfAIDLabel];
                System.arraycopy(responseData, currIndex, aidLabelBytes, 0, lengthOfAIDLabel);
                String aidLabel = new String(aidLabelBytes, "UTF-8");
                currIndex += lengthOfAIDLabel;
                byte isMatched = responseData[currIndex++];
                // The match byte is masked to its unsigned value, 0 to 255, before formatting.
                String aidStringValue = String.format("", isMatched & 255);
                ApplicationIdentifier appId = new ApplicationIdentifier(hexTagValue, aidStringValue, aidLabel);
                appIdentifiers.add(appId);
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return appIdentifiers;
    }

    /**
     * Parses a magnetic stripe response: from index 1, track records are consumed by
     * parseTrackData until the index reaches the end, then an encrypted block, if its marker is
     * found, adds KSN and EncryptedTrack. CardType is set to MagneticStripe and card fields are
     * derived with parseTrackDataFields; an exception marks the map as Error while keeping entries
     * stored before it.
     */
    public static EnumMap<Parameter, Object> parseMagneticCardData(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        int len = commandResponse.length;
        int currIndex = 1;
        try {
            // parseTrackData returns either a larger index or at least the array length, so this
            // loop ends.
            while (currIndex < len) {
                currIndex = parseTrackData(commandResponse, currIndex, responseInfo);
            }

            //encrypted data
            int encryptedIndicatorIndex = LandiResponseParser.indexOf(commandResponse, new byte[]{});
            if (-1 != encryptedIndicatorIndex) {
                // The KSN length byte follows a 3-byte tag; the KSN is decoded as UTF-8 and cut to
                // its first 20 characters, so fewer than 20 characters makes substring throw.
                int ksnIndex = encryptedIndicatorIndex + 3; // add 3 for tag size
                byte[] signedByteLengthArray = new byte[1];
                signedByteLengthArray[0] = commandResponse[ksnIndex++];
                int lengthOfKSN = new BigInteger(signedByteLengthArray).intValue();
                byte[] encodedBytes = new byte[lengthOfKSN];
                System.arraycopy(commandResponse, ksnIndex, encodedBytes, 0, lengthOfKSN);
                String finalKsnValue = new String(encodedBytes, "UTF-8").substring(0, 20);
                responseInfo.put(Parameter.KSN, finalKsnValue);

                ksnIndex += lengthOfKSN;

                // Another 3-byte tag precedes the encrypted track length. A length byte below 0x80
                // is the length itself, so 0x40 means 64 bytes; with the high bit set its low 7
                // bits count the following length bytes, so 0x82 means two more bytes, which
                // HexUtils.byteArrayToInt turns into the length.
                int eTrackLengthIndex = ksnIndex + 3; // 3 = track length tag
                byte[] eTrackLengthBytes = new byte[1];
                eTrackLengthBytes[0] = commandResponse[eTrackLengthIndex++];
                int trackDataLen = eTrackLengthBytes[0] & 0xff;
                if ((trackDataLen & 0x80) > 0) {
                    int numberOfLengthBytes = trackDataLen & 0x7f;
                    byte[] extTrackDataLenBytes = new byte[numberOfLengthBytes];
                    System.arraycopy(commandResponse, eTrackLengthIndex, extTrackDataLenBytes, 0, numberOfLengthBytes);
                    trackDataLen = HexUtils.byteArrayToInt(extTrackDataLenBytes);
                    eTrackLengthIndex += numberOfLengthBytes;
                }
                byte[] eTrackBytes = new byte[trackDataLen];
                System.arraycopy(commandResponse, eTrackLengthIndex, eTrackBytes, 0, trackDataLen);
                // The encrypted track is kept as a hex string.
                String eTrackData = ByteUtils.byteArray2HexString(eTrackBytes);
                responseInfo.put(Parameter.EncryptedTrack, eTrackData);
            }

            responseInfo.put(Parameter.CardType, CardType.MagneticStripe);
            parseTrackDataFields(responseInfo);

        } catch (Exception e) {
            LogUtils.write(logTag, e);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return responseInfo;
    }

    /**
     * Parse track data and put in to Map
     *
     * @return the index after the parsed track
     */
    public static int parseTrackData(byte[] trackDataResponse, int currIndex, EnumMap<Parameter, Object> responseInfo) {
        // Each record is a track number byte, two status bytes, a two-byte big-endian length and
        // the track data; a status of 00 00 means the track was read. Example: 02 00 00 00 05
        // followed by 5 bytes stores those bytes as Track2Data hex and returns the index just past
        // them.
        int dataLength = trackDataResponse.length;
        try {
            byte trackNumber = trackDataResponse[currIndex++];

            byte[] trackStatus = new byte[2];
            System.arraycopy(trackDataResponse, currIndex, trackStatus, 0, 2);
            currIndex += 2;
            boolean isTrackOk = trackStatus[0] == 0x00 && trackStatus[1] == 0x00;

            byte[] trackLengthBytes = new byte[2];
            trackLengthBytes[0] = trackDataResponse[currIndex++];
            trackLengthBytes[1] = trackDataResponse[currIndex++];
            int trackLength = (trackLengthBytes[0] & 0xFF) * 256 + (trackLengthBytes[1] & 0xFF);

            // save the status code
            putTrackStatus(responseInfo, trackStatus, trackNumber);

            // put the track data in the reference table if no errors
            if (isTrackOk && trackLength > 0 && currIndex + trackLength <= dataLength) {
                // Data is taken only when the status is clean, the length is positive and the
                // whole track fits in the array; tracks 1 to 6 each map to their own parameter.
                byte[] trackBytes = new byte[trackLength];
                System.arraycopy(trackDataResponse, currIndex, trackBytes, 0, trackLength);

                switch (trackNumber) {
                    case 1:
                        responseInfo.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    case 2:
                        responseInfo.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    case 3:
                        responseInfo.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    case 4:
                        responseInfo.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    case 5:
                        responseInfo.put(Parameter.VirtualTrack5Data, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    case 6:
                        responseInfo.put(Parameter.VirtualTrack6Data, ByteUtils.byteArray2HexString(trackBytes));
                        break;
                    default:
                        // An unknown track number with valid data ends parsing: the index is set
                        // to the array length, and adding trackLength afterwards keeps it past the
                        // end.
                        currIndex = dataLength;//Throw away the data;
                        break;
                }
            } else { // if the track number is not a known track, skip to end
                // A failed, empty or truncated record for tracks 1 to 4 is skipped by its length
                // so later tracks can still be read; for any other number parsing stops at the end
                // of the array, so tracks 5 and 6 with a bad status end the walk.
                if (trackNumber < 1 || trackNumber > 4) { // no more tracks
                    return dataLength;
                }
            }
            // Skips the track data both for stored records and for skipped ones.
            currIndex += trackLength;
        } catch (Exception e) {
            LogUtils.write("Parse track data", e);
            // On any exception the caller's loop is ended by returning the array length.
            currIndex = dataLength;
        }
        return currIndex;
    }

    /**
     * Extracts swiped data located by indexOfFirst: a 3-byte tag header is skipped, then a length
     * in the short or long form, whose high bit means the low 7 bits count following length bytes,
     * precedes the bytes stored as hex under SwipedDataWKPAN. Nothing here catches an exception,
     * so a response too short for the stated length throws to the caller.
     */
    public static EnumMap<Parameter, Object> parseSwipedDataWithPan(byte[] responseData) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        int swipedDataTagIndex = indexOfFirst(responseData);
        if (1 != swipedDataTagIndex) {
            swipedDataTagIndex += 3;    // add 3 for tag length
            byte[] track2DataLenBytes = new byte[1];
            track2DataLenBytes[0] = responseData[swipedDataTagIndex++];

            int track2DataLen = track2DataLenBytes[0] & 0xff;
            if ((track2DataLen & 0x80) > 0) {
                int numberOfLengthBytes = track2DataLen & 0x7f;
                byte[] extTrack2DataLenBytes = new byte[numberOfLengthBytes];
                System.arraycopy(responseData, swipedDataTagIndex, extTrack2DataLenBytes, 0, numberOfLengthBytes);
                track2DataLen = HexUtils.byteArrayToInt(extTrack2DataLenBytes);
                swipedDataTagIndex += numberOfLengthBytes;
            }

            byte[] swipedDataBytes = new byte[track2DataLen];
            System.arraycopy(responseData, swipedDataTagIndex, swipedDataBytes, 0, track2DataLen);
            String finalTrack2DataValue = ByteUtils.byteArray2HexString(swipedDataBytes);
            responseInfo.put(Parameter.SwipedDataWKPAN, finalTrack2DataValue);
        }
        return responseInfo;
    }

    /**
     * Decodes an APDU exchange result by its first byte. With 0x00 the answer length is byte 6 and
     * the answer starts at byte 7. With any other value, 41 bytes from index 2 are decoded as
     * UTF-8 and the first 20 characters stored as KSN; 0x02 then also reads a length at byte 46,
     * in short or long form, and the encrypted track after it, while other values return with only
     * the KSN.
     */
    public static EnumMap<Parameter, Object> parseAPDUExchangeCommandResponse(byte[] reponseData) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            Parameter tagParam;
            String tagValue;
            if (reponseData[0] == 0x00) {
                byte[] apduAnswerLenBytes = new byte[1];
                apduAnswerLenBytes[0] = reponseData[6];
                // The answer length is the signed byte, so 0x80 or more is negative and throws at
                // allocation; the exception is logged and the map stays empty.
                int apduAnswerLen = apduAnswerLenBytes[0];
                byte[] apduAnswerBytes = new byte[apduAnswerLen];
                System.arraycopy(reponseData, 7, apduAnswerBytes, 0, apduAnswerLen);

                tagParam = Parameter.APDUAnswer;
                tagValue = ByteUtils.byteArray2HexString(apduAnswerBytes);
            } else {
                byte[] ktsBytes = new byte[41];
                System.arraycopy(reponseData, 2, ktsBytes, 0, 41);
                String finalKtsValue = new String(ktsBytes, "UTF-8").substring(0, 20);
                responseInfo.put(Parameter.KSN, finalKtsValue);

                if (reponseData[0] == 0x02) {
                    byte[] track2DataLenBytes = new byte[1];
                    track2DataLenBytes[0] = reponseData[46];

                    int track2DataLen = track2DataLenBytes[0] & 0xff;
                    int swipedDataTagIndex = 47;
                    if ((track2DataLen & 0x80) > 0) {
                        int numberOfLengthBytes = track2DataLen & 0x7f;
                        byte[] extTrack2DataLenBytes = new byte[numberOfLengthBytes];
                        System.arraycopy(reponseData, swipedDataTagIndex, extTrack2DataLenBytes, 0, numberOfLengthBytes);
                        track2DataLen = HexUtils.byteArrayToInt(extTrack2DataLenBytes);
                        swipedDataTagIndex += numberOfLengthBytes;
                    }

                    byte[] encryptedTrack2DataBytes = new byte[track2DataLen];
                    System.arraycopy(reponseData, swipedDataTagIndex, encryptedTrack2DataBytes, 0, track2DataLen);

                    tagParam = Parameter.EncryptedTrack;
                    tagValue = ByteUtils.byteArray2HexString(encryptedTrack2DataBytes);
                } else {
                    return responseInfo;
                }
            }

            responseInfo.put(tagParam, tagValue);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return responseInfo;
    }

    /**
     * Only the first byte counts: 0x00 gives FullyRemoved, 0xFF gives FullyInserted, and any other
     * value, a null or an empty array gives Unknown.
     */
    public static CardInsertionStatus parseCardInsertionStatusResponse(final byte[] responseData) {
        CardInsertionStatus status = CardInsertionStatus.Unknown;

        if (responseData != null && responseData.length > 0) {
            if (responseData[0] == (byte) 0x00) {   // no card in contact slot
                status = CardInsertionStatus.FullyRemoved;
            } else if (responseData[0] == (byte) 0xFF) {  // someone has inserted a card
                status = CardInsertionStatus.FullyInserted;
            }
        }

        return status;
    }

    /**
     * True only when the first byte is 0xFF; zero, any other value, null or an empty array give
     * false.
     */
    public static boolean parseCardPresenceInRFFieldStatusResponse(final byte[] responseData) {
        boolean isCardPreset = false;
        if (responseData != null && responseData.length > 0 && responseData[0] != (byte) 0x00) {
            if (responseData[0] == (byte) 0xFF) {
                isCardPreset = true;
            }
        }
        return isCardPreset;
    }

    /**
     * Reads fixed 64-byte text blocks: seven version fields at offsets 0 to 384, then four
     * certificate names at 448 to 640 with non-ASCII characters replaced. A response of 448 bytes
     * or fewer gets Error with CertificateFilesVersionInfoNotAvailable and no info object.
     */
    public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] responseData) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        CertificateFilesVersionInfo.Builder certificatesInfoBuilder = new CertificateFilesVersionInfo.Builder();
        try {
            boolean containsCertificate = responseData.length > 64 * 7;
            if (!containsCertificate) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
            } else {
                certificatesInfoBuilder = certificatesInfoBuilder.flrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 0, 64))
                        .fsrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64, 64))
                        .alrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 2, 64))
                        .asrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 3, 64))
                        .brcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 4, 64))
                        .ercVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 5, 64))
                        .tarcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 6, 64));

                // The four certificate blocks end at offset 704; if the helper cannot read that
                // far and throws, the exception is logged and no info object is stored.
                if (containsCertificate) {
                    certificatesInfoBuilder = certificatesInfoBuilder.imsRootCa(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 7, 64)))
                            .rkmsSigningCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 8, 64)))
                            .rkmsEncryptionCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 9, 64)))
                            .customerCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseData, 64 * 10, 64)));
                }
                responseInfo.put(Parameter.CertificateFilesVersionInfo, certificatesInfoBuilder.build());
            }
        } catch (Exception exception) {
            LogUtils.write(logTag, exception);
        }
        return responseInfo;
    }

    /**
     * Interprets the whole response as one integer through HexUtils.byteArrayToInt; an empty array
     * gives -1 and a null array throws.
     */
    public static int parseCustomMenuSelectionResponse(byte[] responseBytes) {
        int idValue = -1;

        if (responseBytes.length > 0) {
            idValue = HexUtils.byteArrayToInt(responseBytes);
        }

        return idValue;
    }


    /**
     * Parses result of DEVICE LOGS command.
     *
     * @param responseBytes aka terminal response
     * @return Map containing parsed response and next logKey to parse next log.
     */
    public static Map<String, Object> parseDeviceLogsResponse(byte[] responseBytes) {
        // logRemainingIndicatorKey is true when byte 0 is non-zero, and logKey is bytes 1 onward
        // decoded with the platform default charset. An empty array throws, as nothing here
        // catches it.
        Map<String, Object> responseMap = new HashMap<>();

        responseMap.put("logRemainingIndicatorKey", responseBytes[0] != 0);
        responseMap.put("logKey", new String(Arrays.copyOfRange(responseBytes, 1, responseBytes.length)));

        return responseMap;
    }

    /**
     * Reads eighteen consecutive 4-byte counters at offsets 0, 4 and so on up to 68, each
     * converted with HexUtils.byteArrayToInt, so a complete response is 72 bytes. One buffer is
     * refilled for each counter, which works because the converted int is stored rather than the
     * buffer.
     */
    public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        byte[] trackByte = new byte[4];
        try {
            System.arraycopy(commandResponse, 0, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 4, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 8, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 12, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 16, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 20, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 24, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 28, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 32, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 36, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 40, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 44, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 48, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 52, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 56, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 60, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 64, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(trackByte));

            System.arraycopy(commandResponse, 68, trackByte, 0, 4);
            responseInfo.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(trackByte));

        } catch (Exception e) {
            // A shorter response throws at the first counter that does not fit; counters read
            // before it stay in the map next to Error and InvalidCommandResponse.
            LogUtils.write("parseDeviceStatistics", e);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            responseInfo.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }

        return responseInfo;
    }

    /**
     * Routes a reader payload to a parser by command and first payload byte, storing FormatID 77
     * for most kinds, then records the chosen ResponseType and CardType. CardType defaults to
     * ContactEMV and ResponseType to UNKNOWN when no selector matches. Commands outside the four
     * handled cases give an empty map; a null or empty payload, or any exception, gives
     * ResponseCode.Error.
     */
    public static EnumMap<Parameter, Object> parseEMVCommandResponse(
            Command command,
            List<Parameter> contactAmountResponseParameters,
            List<Parameter> contactQuickChipResponseParameters,
            List<Parameter> contactOnlineResponseParameters,
            List<Parameter> contactlessResponseParameters,
            List<Parameter> contactlessOnlineResponseParameters,
            byte[] responsePayload) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;

            if (responsePayload != null && responsePayload.length > 0) {
                Object tagValue;
                Parameter tagParam;

                switch (command) {
                    case EMVStartTransaction:
                        // 0x00 is a contact amount request, parsed with the fixed-length rules
                        // from index 1.
                        if (responsePayload[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactAmountResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x01) {
                            // 0x01 is a list of applications; FormatID is not set for this kind.
                            responseType = ResponseType.LIST_OF_AIDS;

                            tagParam = Parameter.ListOfApplicationIdentifiers;
                            tagValue = parseApplicationIdentifiers(responsePayload);
                            responseInfo.put(tagParam, tagValue);

                        } else if (responsePayload[0] == 0x02) {
                            // 0x02 is magnetic stripe data; parseMagneticCardData adds its own
                            // CardType and may add Error, and putAll copies both over.
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseMagneticCardData(responsePayload);
                            responseInfo.putAll(temp);

                        } else if (responsePayload[0] == 0x03) {
                            // 0x03 and 0x04 are contactless responses, in which every parameter
                            // carries a two-byte length prefix.
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseVariableLengthParameters(contactlessResponseParameters, responsePayload);
                            responseInfo.putAll(temp);

                        } else if (responsePayload[0] == 0x04) {
                            responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                            cardType = CardType.ContactlessEMV;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseVariableLengthParameters(contactlessOnlineResponseParameters, responsePayload);
                            responseInfo.putAll(temp);

                        } else if (responsePayload[0] == 0x06) {
                            // 0x06 is a quick chip contact response, parsed with the fixed-length
                            // rules.
                            responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            cardType = CardType.ContactEMV;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactQuickChipResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x07 || responsePayload[0] == (byte) 0x97) {
                            responseType = ResponseType.APPLE_VAS_RESPONSE;
                            cardType = CardType.ContactlessEMV;
                            responseInfo.put(Parameter.FormatID, "77");
                            if (responsePayload.length > 1) {
                                tagParam = Parameter.VasTransactionResult;
                                tagValue = VasResponseCode.getEnum(responsePayload[1]);
                                responseInfo.put(tagParam, tagValue);
                            }
                        } else if (LandiResponseParser.indexOfFirst(responsePayload) != -1) {
                            cardType = CardType.MagneticStripe;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseSwipedDataWithPan(responsePayload);
                            responseInfo.putAll(temp);
                        }
                        // ResponseType and CardType are written after the parser results, so they
                        // replace any CardType those parsers stored.
                        tagParam = Parameter.ResponseType;
                        tagValue = responseType;
                        responseInfo.put(tagParam, tagValue);
                        tagParam = Parameter.CardType;
                        tagValue = cardType;
                        responseInfo.put(tagParam, tagValue);
                        break;

                    case EMVFinalApplicationSelection:
                        // Final application selection accepts the selectors 0x00, 0x01, 0x02 and
                        // 0x06 with the same handling as the start of a transaction, but no
                        // contactless or VAS kinds.
                        if (responsePayload[0] == 0x00) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactAmountResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x01) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            responseInfo.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(responsePayload));
                        } else if (responsePayload[0] == 0x02) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseMagneticCardData(responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x06) {
                            responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            cardType = CardType.ContactEMV;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactQuickChipResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        }
                        tagParam = Parameter.ResponseType;
                        tagValue = responseType;
                        responseInfo.put(tagParam, tagValue);
                        tagParam = Parameter.CardType;
                        tagValue = cardType;
                        responseInfo.put(tagParam, tagValue);
                        break;

                    case EMVTransactionData:
                    case EMVResumeTransaction:
                        // Transaction data and resume share handling: 0x00 and 0x02 both use the
                        // quick chip list, 0x01 the online list, and CardType stays ContactEMV.
                        if (responsePayload[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactQuickChipResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x01) {
                            responseType = ResponseType.CONTACT_ONLINE_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactOnlineResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x02) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactQuickChipResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        }
                        tagParam = Parameter.ResponseType;
                        tagValue = responseType;
                        responseInfo.put(tagParam, tagValue);
                        tagParam = Parameter.CardType;
                        tagValue = cardType;
                        responseInfo.put(tagParam, tagValue);
                        break;

                    case EMVCompleteTransaction:
                        // 0x00 is a contact result with the fixed-length rules; 0x01 switches to
                        // contactless with length prefixes.
                        if (responsePayload[0] == 0x00) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseParameters(contactQuickChipResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        } else if (responsePayload[0] == 0x01) {
                            cardType = CardType.ContactlessEMV;
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            responseInfo.put(Parameter.FormatID, "77");
                            EnumMap<Parameter, Object> temp = parseVariableLengthParameters(contactlessResponseParameters, responsePayload);
                            responseInfo.putAll(temp);
                        }
                        tagParam = Parameter.ResponseType;
                        tagValue = responseType;
                        responseInfo.put(tagParam, tagValue);
                        tagParam = Parameter.CardType;
                        tagValue = cardType;
                        responseInfo.put(tagParam, tagValue);
                        break;

                    default:
                        break;
                }
            } else {
                // A null or empty payload is reported as an error for every command, including
                // ones the switch would ignore.
                LogUtils.write(logTag, "empty response");
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception exception) {
            LogUtils.write(logTag, exception);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return responseInfo;
    }

    /**
     * Copies 41 bytes from index 2 before checking the first byte, so a response under 43 bytes
     * throws and an empty map is returned. With 0x02 the first 20 characters become KSN, followed
     * by a length at byte 46 in short or long form and the encrypted track after it. With 0x01 all
     * 41 bytes, non-ASCII characters replaced, become KSN without truncation; other values return
     * an empty map.
     */
    public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            byte[] ksnBytes = new byte[41];
            System.arraycopy(commandResponse, 2, ksnBytes, 0, 41);
            String finalKsnValue;

            Parameter tagParam;
            String tagValue;

            if (commandResponse[0] == 0x02) {
                finalKsnValue = new String(ksnBytes, "UTF-8").substring(0, 20);
                responseInfo.put(Parameter.KSN, finalKsnValue);

                byte[] track2DataLenBytes = new byte[1];
                track2DataLenBytes[0] = commandResponse[46];

                int track2DataLen = track2DataLenBytes[0] & 0xff;
                int swipedDataTagIndex = 47;
                if ((track2DataLen & 0x80) > 0) {
                    int numberOfLengthBytes = track2DataLen & 0x7f;
                    byte[] extTrack2DataLenBytes = new byte[numberOfLengthBytes];
                    System.arraycopy(commandResponse, swipedDataTagIndex, extTrack2DataLenBytes, 0, numberOfLengthBytes);
                    track2DataLen = HexUtils.byteArrayToInt(extTrack2DataLenBytes);
                    swipedDataTagIndex += numberOfLengthBytes;
                }

                byte[] encryptedTrack2DataBytes = new byte[track2DataLen];
                System.arraycopy(commandResponse, swipedDataTagIndex, encryptedTrack2DataBytes, 0, track2DataLen);

                tagParam = Parameter.EncryptedTrack;
                tagValue = ByteUtils.byteArray2HexString(encryptedTrack2DataBytes);
            } else if (commandResponse[0] == 0x01) {
                tagParam = Parameter.KSN;
                tagValue = StringUtils.replaceNonASCIICharacters(new String(ksnBytes, "UTF-8"));
            } else {
                return responseInfo;
            }

            responseInfo.put(tagParam, tagValue);
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return responseInfo;
    }

    /**
     * Expects an ASCII JSON object; only the first key the iterator yields is used, and its nested
     * object's name field is hex-decoded with trailing spaces removed. Invalid JSON, or a first
     * value that is not an object, adds Error but still stores an empty FirmwareVersion and the
     * Command entry.
     */
    public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            String versionStr = "";

            try {
                JSONObject jsonResponse = new JSONObject(ByteUtils.byteArray2ASCIIString(commandResponse));

                Iterator keys = jsonResponse.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    versionStr = jsonResponse.getJSONObject(key).optString("name", "");
                    if (!versionStr.isEmpty()) {
                        versionStr = HexUtils.convertHexToString(versionStr);
                        versionStr = versionStr.replaceAll(" +$", "");
                    }
                    // Leaves after the first key whatever its content, so later keys are ignored.
                    break;
                }
            } catch (JSONException extception) {
                LogUtils.write(logTag, extception);
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            responseInfo.put(Parameter.FirmwareVersion, StringUtils.replaceNonASCIICharacters(versionStr));

            responseInfo.put(Parameter.Command, Command.GetFirmwareVersion);
        } catch (Exception exception) {
            LogUtils.write(logTag, exception);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseInfo;
    }

    /**
     * Wraps the raw bytes in a KeyMappingInfo without inspecting them here.
     */
    public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        KeyMappingInfo keyMappingInfo = new KeyMappingInfo(commandResponse);
        responseInfo.put(Parameter.KeyMappingInfo, keyMappingInfo);

        return responseInfo;
    }


    /**
     * Maps the first byte to a key name: 0x0D Enter, 0x1B Cancel, 0x7F Clear, anything else
     * Unknown. An empty array throws, as there is no catch.
     */
    public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        String keyName;
        switch (commandResponse[0]) {
            case 0x0D:
                keyName = "Enter Key";
                break;
            case 0x1B:
                keyName = "Cancel Key";
                break;
            case 0x7F:
                keyName = "Clear Key";
                break;
            default:
                keyName = "Unknown Key";
                break;
        }

        responseInfo.put(Parameter.CaptureKeyPress, keyName);

        return responseInfo;
    }


    /**
     * Walks records of a 3-byte tag, a 1-byte length and the value, keeping four known tags and
     * skipping the rest. A payload under 4 bytes is an error; a record whose value runs past the
     * end throws, leaving earlier entries next to Error.
     */
    public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] responsePayload) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        try {
            responseInfo.put(Parameter.FormatID, "77");
            Parameter tagParam;
            Object tagValue;

            int position = 0;

            // Last position at which a full 4-byte header still fits; a 10-byte payload gives 6.
            int limit = responsePayload.length - 3 - 1;
            if (limit >= 0) {
                byte[] threeByteTagArray = new byte[4];
                byte[] oneByteLengthArray = new byte[4];
                while (position <= limit) {
                    // The tag goes into bytes 1 to 3 of a 4-byte buffer whose byte 0 stays zero,
                    // so BigInteger reads it as a positive number: tag bytes 9F 01 02 give
                    // 0x9F0102.
                    System.arraycopy(responsePayload, position, threeByteTagArray, 1, 3);
                    int swipedDataTag = new BigInteger(threeByteTagArray).intValue();
                    position += 3;

                    // Only the last byte of the length buffer is written and the others stay zero,
                    // so the length is unsigned: 0xC8 gives 200 rather than a negative value.
                    System.arraycopy(responsePayload, position, oneByteLengthArray, 3, 1);
                    position += 1;
                    int lengthValue = new BigInteger(oneByteLengthArray).intValue();
                    byte[] valueBytes = new byte[lengthValue];
                    System.arraycopy(responsePayload, position, valueBytes, 0, lengthValue);
                    position += lengthValue;

                    if (Parameter.RoamEncryptedEMVdata.getTag() == swipedDataTag) {
                        tagParam = Parameter.RoamEncryptedEMVdata;
                        tagValue = ByteUtils.byteArray2HexString(valueBytes);
                    } else if (Parameter.KSN.getTag() == swipedDataTag) {
                        tagParam = Parameter.KSN;
                        tagValue = new String(valueBytes, "UTF-8");
                    } else if (Parameter.ManuallyEnteredPAN.getTag() == swipedDataTag) {
                        // A manually entered PAN yields two entries: the decoded string after one
                        // replaceAll under ManuallyEnteredPAN, and a second string built from the
                        // same bytes with another replaceAll under RedactedCardNumber.
                        responseInfo.put(Parameter.ManuallyEnteredPAN, new String(valueBytes, "UTF-8").replaceAll("", ""));
                        tagParam = Parameter.RedactedCardNumber;
                        tagValue = new String(valueBytes, "UTF-8").replaceAll("", "*");
                    } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == swipedDataTag) {
                        tagParam = Parameter.ManuallyEnteredExpiryDate;
                        tagValue = new String(valueBytes, "UTF-8");
                    } else {
                        // Unknown tags are skipped; position has already moved past their value.
                        continue;
                    }

                    responseInfo.put(tagParam, tagValue);
                }
                // Encrypted EMV data triggers BaseTrackData.addPackEncryptedTrackData on the
                // finished map.
                if (responseInfo.containsKey(Parameter.RoamEncryptedEMVdata)) {
                    BaseTrackData.addPackEncryptedTrackData(responseInfo);
                }
            } else {
                LogUtils.write(logTag, "empty response");
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception exception) {
            LogUtils.write(logTag, exception);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return responseInfo;
    }

    /**
     * Byte 5 of a response of at least 8 bytes carries the status: 1 to 5 map to specific RSA-OAEP
     * errors, and any other value adds no error. RawResponse holds the full hex whenever the
     * length check passes; a null or shorter response gives an empty map.
     */
    public static EnumMap<Parameter, Object> parseLoadRsaOaepCertificateResponse(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        if (commandResponse != null && commandResponse.length >= 8) {
            if (commandResponse[5] == (byte) 0x01) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (commandResponse[5] == (byte) 0x02) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
            } else if (commandResponse[5] == (byte) 0x03) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepValidationFailed);
            } else if (commandResponse[5] == (byte) 0x04) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
            } else if (commandResponse[5] == (byte) 0x05) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
            }
            responseInfo.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(commandResponse));
        }
        return responseInfo;
    }

    /**
     * Accepts a PIN block string of at least 16 characters unchanged; shorter strings give Error
     * and InvalidCommandResponse, and a null string throws.
     */
    public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String ipp) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        if (ipp.length() < 16) {
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            responseInfo.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseInfo.put(Parameter.EncryptedIsoPinBlock, ipp);
        }
        return responseInfo;
    }

    /**
     * Parses a chained track response: each track is a status byte, a two-byte big-endian length
     * and the data, and a later track is read only when the previous one had status 0x00 and bytes
     * remain. Track 1 bytes are raised by 0x20 and tracks 2 and 3 by 0x30 before being stored as
     * hex, while track 4 is copied unchanged. FormatID 97, CardType and the derived card fields
     * are added on every path that does not throw.
     */
    public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        byte[] trackStatus = new byte[1];
        byte[] trackLengthBytes = new byte[2];
        int len = commandResponse.length;
        int i = 0;
        try {
            // get the status of track 1
            System.arraycopy(commandResponse, i, trackStatus, 0, 1);
            // Only tracks 1 and 2 get their status stored; the statuses of tracks 3 and 4 are read
            // for the check alone.
            putTrackStatus(responseInfo, trackStatus, 1);
            i += 1;
            if (trackStatus[0] == 0x00) {// track1 has been read
                // get the length
                trackLengthBytes[0] = commandResponse[i++];
                trackLengthBytes[1] = commandResponse[i++];
                int trackLength = (trackLengthBytes[0] & 0xFF) * 256 + (trackLengthBytes[1] & 0xFF);
                // get the information and increment the byte values by 32
                byte[] track1StringBytes = new byte[trackLength];
                for (int j = 0; j < trackLength; j++) {
                    // Raw byte 0x21 becomes 0x41, the ASCII letter A.
                    track1StringBytes[j] = (byte) (commandResponse[i++] + 0x20);
                }
                responseInfo.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(track1StringBytes));

                // get the status of track 2, when any bytes follow track 1
                if (i < len) {
                    // Track 2 status is read and stored when any byte follows track 1; if none
                    // does, trackStatus keeps track 1's 0x00, and the i < len test below stops
                    // further reading.
                    System.arraycopy(commandResponse, i, trackStatus, 0, 1);
                    putTrackStatus(responseInfo, trackStatus, 2);
                }
                if (i < len && trackStatus[0] == 0x00) {// track2 has been read
                    // The status byte is skipped only inside the branch, so i still points at the
                    // status while it is tested.
                    i += 1;
                    // get the length
                    trackLengthBytes[0] = commandResponse[i++];
                    trackLengthBytes[1] = commandResponse[i++];
                    trackLength = (trackLengthBytes[0] & 0xFF) * 256 + (trackLengthBytes[1] & 0xFF);
                    // get the information and increment the byte values by 48
                    byte[] track2StringBytes = new byte[trackLength];
                    for (int j = 0; j < trackLength; j++) {
                        // Raw byte 0x05 becomes 0x35, the ASCII digit 5.
                        track2StringBytes[j] = (byte) (commandResponse[i++] + 0x30);
                    }
                    responseInfo.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(track2StringBytes));

                    // get the status of track 3
                    if (i < len) System.arraycopy(commandResponse, i, trackStatus, 0, 1);
                    // When no byte is left after track 2, trackStatus still holds 0x00 from track
                    // 2, so the i < len test is what keeps track 3 from being read; the same holds
                    // for track 4.
                    if (i < len && trackStatus[0] == 0x00) {// track3 has been read
                        i += 1;
                        // get the length of the string
                        trackLengthBytes[0] = commandResponse[i++];
                        trackLengthBytes[1] = commandResponse[i++];
                        trackLength = (trackLengthBytes[0] & 0xFF) * 256 + (trackLengthBytes[1] & 0xFF);
                        // get the information and increment the byte values by 48
                        byte[] track3StringBytes = new byte[trackLength];

                        for (int j = 0; j < trackLength; j++) {
                            track3StringBytes[j] = (byte) (commandResponse[i++] + 0x30);
                        }
                        responseInfo.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(track3StringBytes));

                        // get the status of track 4
                        if (i < len) System.arraycopy(commandResponse, i, trackStatus, 0, 1);
                        if (i < len && trackStatus[0] == 0x00) {// track4 has been read
                            i += 1;
                            // get the length
                            trackLengthBytes[0] = commandResponse[i++];
                            trackLengthBytes[1] = commandResponse[i++];
                            trackLength = (trackLengthBytes[0] & 0xFF) * 256 + (trackLengthBytes[1] & 0xFF);
                            // get the bytes of information
                            byte[] trackBytes = new byte[trackLength];
                            // Track 4 is the last field read, so i is not advanced afterwards.
                            System.arraycopy(commandResponse, i, trackBytes, 0, trackLength);
                            responseInfo.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackBytes));
                        }
                    }
                }
            } else {
                // A failed track 1 skips all later tracks and flags TRACK_READ_ERROR; FormatID and
                // CardType are still added below.
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            responseInfo.put(Parameter.FormatID, "97");
            responseInfo.put(Parameter.CardType, CardType.MagneticStripe);
            parseTrackDataFields(responseInfo);

        } catch (Exception e) {
            LogUtils.write(logTag, e);
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return responseInfo;
    }

    /**
     * Stores the whole response as hex under TerminalCapabilities, then takes the bytes after a
     * fixed offset as the serial number. Example: a 20-byte response from a reader other than
     * RP750x gives a 7-byte serial from index 13, trimmed and decoded as UTF-8. A response no
     * longer than the offset gets only the capabilities entry and a logged error.
     */
    public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType readerType, byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        try {
            int offset = readerType == DeviceType.RP750x ? 15 : 13; // serial number offset depends on the device type
            int length = commandResponse.length - offset;
            responseInfo.put(Parameter.TerminalCapabilities, ByteUtils.byteArray2HexString(commandResponse));
            if (length > 0) {
                byte[] temp = new byte[length];
                System.arraycopy(commandResponse, offset, temp, 0, length);
                byte[] serialNumberStringBytes = ByteUtils.trim(temp);
                responseInfo.put(Parameter.Command, Command.ReadCapabilities);
                responseInfo.put(Parameter.InterfaceDeviceSerialNumber, StringUtils.replaceNonASCIICharacters(new String(serialNumberStringBytes, "UTF-8")));
            } else {
                LogUtils.writeError("parseReaderCapabilities", "corrupt data");
            }
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }
        return responseInfo;
    }

    /**
     * Cuts fixed-width text fields from a version response. A response of 190 bytes or less uses
     * the basic layout: a 16-byte name at 0, boot, control and one user file version of 48 bytes
     * each at 16, 64 and 112, then EMV kernel, key and PED versions of 10 bytes at 160, 170 and
     * 180, ending at 190. Longer responses widen the three file fields to 64 bytes and add a font
     * version, four private file names, a 32-byte serial number and a 19-byte Bluetooth MAC, 609
     * bytes in all.
     */
    public static EnumMap<Parameter, Object> parseReaderVersion(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        ArrayList<String> userFileVersions = new ArrayList<String>();
        ArrayList<String> parameterFileVersions = new ArrayList<String>();

        try {
            boolean isExtendedVersion = commandResponse.length > 190;
            // The whole response is kept as one UTF-8 string before any field is cut, so it stays
            // in the map even if a later read throws.
            responseInfo.put(Parameter.ReaderVersion, new String(commandResponse, "UTF-8"));

            ReaderVersionInfo.Builder readerVersionInfoBuilder = new ReaderVersionInfo.Builder(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, 0, 16).trim());
            int index = 16;
            readerVersionInfoBuilder = readerVersionInfoBuilder.bootFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, isExtendedVersion ? 64 : 48));
            index += isExtendedVersion ? 64 : 48;
            readerVersionInfoBuilder = readerVersionInfoBuilder.controlFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, isExtendedVersion ? 64 : 48));
            index += isExtendedVersion ? 64 : 48;
            userFileVersions.add(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, isExtendedVersion ? 64 : 48));
            index += isExtendedVersion ? 64 : 48;

            readerVersionInfoBuilder = readerVersionInfoBuilder.emvKernelVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 10).trim());
            index += 10;
            readerVersionInfoBuilder = readerVersionInfoBuilder.keyVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 10));
            index += 10;
            readerVersionInfoBuilder = readerVersionInfoBuilder.pedVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 10));
            index += 10;

            if (isExtendedVersion) {
                // In the extended layout the font version starts at 238, the private names at 302,
                // 366, 430 and 494, the serial number at 558 and the MAC at 590.
                readerVersionInfoBuilder = readerVersionInfoBuilder.fontFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 64));
                index += 64;


                // Each private file name is checked at character 21 by isProprietaryVersion: P or
                // p sends it to the parameter file list, anything else to the user file list after
                // the user entry read earlier.
                String privateFileName1 = ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 64);
                if (isProprietaryVersion(privateFileName1)) parameterFileVersions.add(privateFileName1);
                else userFileVersions.add(privateFileName1);
                index += 64;

                String privateFileName2 = ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 64);
                if (isProprietaryVersion(privateFileName2)) parameterFileVersions.add(privateFileName2);
                else userFileVersions.add(privateFileName2);
                index += 64;

                String privateFileName3 = ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 64);
                if (isProprietaryVersion(privateFileName3)) parameterFileVersions.add(privateFileName3);
                else userFileVersions.add(privateFileName3);
                index += 64;

                String privateFileName4 = ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 64);
                if (isProprietaryVersion(privateFileName4)) parameterFileVersions.add(privateFileName4);
                else userFileVersions.add(privateFileName4);
                index += 64;

                readerVersionInfoBuilder = readerVersionInfoBuilder.productSerialNumber(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 32)));
                index += 32;
                readerVersionInfoBuilder = readerVersionInfoBuilder.bluetoothMacAddress(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(commandResponse, index, 19)));
            }
            readerVersionInfoBuilder = readerVersionInfoBuilder.userFileVersions(userFileVersions);
            readerVersionInfoBuilder = readerVersionInfoBuilder.parameterFileVersions(parameterFileVersions);
            // The info object is stored only if every field was read without an exception;
            // otherwise the map holds just the raw ReaderVersion string.
            responseInfo.put(Parameter.ReaderVersionInfo, readerVersionInfoBuilder.build());
        } catch (Exception e) {
            LogUtils.write(logTag, e);
        }

        return responseInfo;
    }

    /**
     * Status is in byte 5 of a response of at least 8 bytes: 1 to 4 map to RSA-OAEP errors and
     * other values to none, and the raw hex is kept whenever the length check passes.
     */
    public static EnumMap<Parameter, Object> parseSelectAndDeletePublicKeyResponse(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        if (commandResponse != null && commandResponse.length >= 8) {
            if (commandResponse[5] == (byte) 0x01) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (commandResponse[5] == (byte) 0x02) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
            } else if (commandResponse[5] == (byte) 0x03) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
            } else if (commandResponse[5] == (byte) 0x04) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }

            responseInfo.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(commandResponse));
        }
        return responseInfo;
    }

    /**
     * parse 3DES TDES Block Mode
     */
    public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String tdesPinBlock) {
        // Splits a hex string of at least 36 characters: characters 0 to 15 are the encrypted PIN
        // block, 16 to 35 the KSN, and anything beyond becomes MACData. Example: 52 characters
        // give a 16-character MAC; shorter strings give Error and InvalidCommandResponse.
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);
        int length = tdesPinBlock.length();
        // check response
        if (length < 36) {
            responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
            responseInfo.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseInfo.put(Parameter.EncryptedIsoPinBlock, tdesPinBlock.substring(0, 16));
            responseInfo.put(Parameter.KSN, tdesPinBlock.substring(16, 36));
            if (length > 36) {
                responseInfo.put(Parameter.MACData, tdesPinBlock.substring(36));
            }
        }
        return responseInfo;
    }

    /**
     * Status is in byte 5 of a response of at least 8 bytes: 1 to 4 map to RSA-OAEP errors and
     * other values to none; the raw hex is kept whenever the length check passes, and a null or
     * shorter response gives an empty map.
     */
    public static EnumMap<Parameter, Object> parseUpdateRsaOaepPublicKeyResponse(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        if (commandResponse != null && commandResponse.length >= 8) {
            if (commandResponse[5] == (byte) 0x01) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
            } else if (commandResponse[5] == (byte) 0x02) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
            } else if (commandResponse[5] == (byte) 0x03) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
            } else if (commandResponse[5] == (byte) 0x04) {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }

            responseInfo.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(commandResponse));
        }
        return responseInfo;
    }

    /**
     * Byte 0 is the length and the UTF-8 text follows from byte 1; the length is a signed byte, so
     * 0x80 or more throws in readUtf8String, and nothing here catches it. The text is stored under
     * the parameter the caller supplies.
     */
    public static EnumMap<Parameter, Object> parseVASDataForParameter(byte[] responseData, Parameter parameter) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        String ver = readUtf8String(responseData, 1, responseData[0]);

        responseInfo.put(parameter, ver);

        return responseInfo;
    }

    /**
     * Byte 1 is a status, checked only when the response has at least 2 bytes; statuses other than
     * the three handled below, and shorter responses, give an empty map.
     */
    public static EnumMap<Parameter, Object> parseVasData(byte[] commandResponse) {
        EnumMap<Parameter, Object> responseInfo = new EnumMap<Parameter, Object>(Parameter.class);

        if (commandResponse.length >= 2) {
            if (commandResponse[1] == 0x00) // success
            {
                try {
                    // On success byte 0 is mapped through VasResponseCode.getEnum, and three
                    // length-prefixed fields follow from index 2: a UTF-8 text with non-ASCII
                    // characters replaced, then two byte fields stored as hex, all wrapped in a
                    // VasData. Example: field lengths 2, 1 and 1 fill exactly a 9-byte response,
                    // the last field byte sitting at index 8.
                    responseInfo.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(commandResponse[0]));

                    // Lengths are signed bytes; a value of 0x80 or more, a field running past the
                    // end, or a response of just 2 bytes throws and leaves VasResponseCodeInfo
                    // next to Error.
                    byte fieldOneLengthArray = commandResponse[2];
                    int currentIndex = 3;
                    byte[] fieldOneBytes = new byte[fieldOneLengthArray];
                    System.arraycopy(commandResponse, currentIndex, fieldOneBytes, 0, fieldOneLengthArray);
                    currentIndex += fieldOneLengthArray;

                    byte fieldTwoLengthArray = commandResponse[currentIndex++];
                    byte[] fieldTwoBytes = new byte[fieldTwoLengthArray];
                    System.arraycopy(commandResponse, currentIndex, fieldTwoBytes, 0, fieldTwoLengthArray);
                    currentIndex += fieldTwoLengthArray;

                    byte virtualCardLengthArray = commandResponse[currentIndex++];
                    byte[] virtualCardBytes = new byte[virtualCardLengthArray];
                    System.arraycopy(commandResponse, currentIndex, virtualCardBytes, 0, virtualCardLengthArray);

                    String termValue = new String(fieldOneBytes, "UTF-8");
                    String tag1 = ByteUtils.byteArray2HexString(fieldTwoBytes);
                    String tag2 = ByteUtils.byteArray2HexString(virtualCardBytes);
                    responseInfo.put(Parameter.VasData, new VasData(StringUtils.replaceNonASCIICharacters(termValue), tag1, tag2));
                } catch (Exception ex) {
                    LogUtils.write(logTag, ex);
                    responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                }
            } else if (commandResponse[1] == 0x02) // unsupported value
            {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
            } else if (commandResponse[1] == 0x14) // parameter not set
            {
                responseInfo.put(Parameter.ResponseCode, ResponseCode.Error);
                responseInfo.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
            }
        }

        return responseInfo;
    }

}
