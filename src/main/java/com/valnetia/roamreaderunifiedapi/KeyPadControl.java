/*
 * Abstract keypad operations that a reader manager implements. Each call is asynchronous, and its
 * result reaches the given DeviceResponseHandler. The PIN prompts take the card number together
 * with key values, a flag for offline verification and a timeout. Some overloads also take an
 * explicit PinByPassOption.
 */
package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

/**
 * The reader's keypad: key capture, keyed card entry, tip and zip entry and PIN prompts.
 */
public abstract class KeyPadControl {

    /**
     * What the cardholder may do instead of entering a PIN.
     */
    public enum PinByPassOption {
        PinByPassOptionDefault,
        PinByPassOptionNotAllowed,
        PinByPassOptionAllowedRedKey,
        PinByPassOptionAllowedEnterKey
    }

    /**
     * Waits for a single key press, giving up once the timeout passes.
     */
    public abstract void captureKeyPress(Integer timeout, DeviceResponseHandler deviceResponseHandler);

    public abstract void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler);

    /**
     * Same as the overload above, but the KeyedData argument tells the reader which keyed card
     * data to collect.
     */
    public abstract void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler deviceResponseHandler);

    public abstract void collectTipAmount(DeviceResponseHandler deviceResponseHandler);

    public abstract void collectZipCode(DeviceResponseHandler deviceResponseHandler);

    public abstract void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                                   Boolean forOfflinePinCV, Integer timeout, DeviceResponseHandler deviceResponseHandler);

    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                            String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                            DeviceResponseHandler deviceResponseHandler);

    /**
     * Same as the overload above, plus an explicit PinByPassOption; without it, the bypass
     * behaviour is left to the implementation.
     */
    public abstract void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                            String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                            PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler);

    /**
     * Unlike the two TDES block prompts above, this variant takes no pinVerifyData but does
     * require a PinByPassOption.
     */
    public abstract void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                                   Boolean forOfflineVerifyCV, Integer timeout, PinByPassOption pinByPassOption,
                                                                   DeviceResponseHandler deviceResponseHandler);
}
