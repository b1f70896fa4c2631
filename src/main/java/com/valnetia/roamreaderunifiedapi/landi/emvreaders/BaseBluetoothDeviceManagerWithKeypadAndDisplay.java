/*
 * Turns display, keypad and application-selection requests into command strings and sends them to
 * a reader through the inherited communicationManager. Each request either fails validation and
 * gets an InvalidParameters error posted on the UI thread, or becomes a message that is either
 * hard-coded hex or built by LandiCommandHelper. That message is wrapped in a RuaCommand with the
 * shared mTimeout, and a CommandType carries the caller's handler for the reply. The display and
 * keypad controls are inner classes that are created lazily and cached. They share manager state:
 * keypadTimeout, canCallCancelWait, the PIN type set through setPinType, and mOnGuardEncryptedPan.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;

import java.util.EnumMap;
import java.util.List;

public abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends BaseDeviceManager {

    // Timeout passed to the keypad collect commands (tip amount, zip code)
    public int keypadTimeout = 60;

    /**
     * Inner class, so it sends through the enclosing manager's communicationManager and mTimeout
     * rather than through anything passed in.
     */
    public class BaseDisplayControl implements DisplayControl {

        /**
         * The reader argument is not stored; every method works through the enclosing instance
         * instead.
         */
        public BaseDisplayControl(LandiReader reader) {}

        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler) {
            String message = "FF04000400";
            new RuaCommand(Command.DisplayControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void enableBackLight(boolean isEnable, DeviceResponseHandler deviceResponseHandler) {
            String message;
            // The two backlight messages are fixed strings picked by the flag; no other state is
            // involved.
            if(isEnable)
                message = "FF04000300";
            else
                message = "FF04000200";
            new RuaCommand(Command.DisplayControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void returnToHomeScreen(DeviceResponseHandler deviceResponseHandler) {
            String message = "FF0400FE0000";
            new RuaCommand(Command.DisplayControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void showMenuOptions(String mainTitle, List<String> subMenu, DisplayTextCharset displayTextCharset, DeviceResponseHandler deviceResponseHandler) {
            // An empty submenu is answered locally with an error and no command is sent. The error
            // names Command.DisplayControl, although the success path sends
            // Command.CustomMenuSelection.
            if(subMenu.size() == 0) {
                EnumMap<Parameter, Object> dataOut = new EnumMap<Parameter, Object>(Parameter.class);
                dataOut.put(Parameter.Command, Command.DisplayControl);
                dataOut.put(Parameter.ResponseCode, ResponseCode.Error);
                dataOut.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, dataOut);
            }
            else {
                String message = LandiCommandHelper.getCustomMenuSelectionCommand(mainTitle, subMenu, displayTextCharset);
                new RuaCommand(Command.CustomMenuSelection, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
            }
        }

        @Override
        public void writeText(Integer row, Integer column, DisplayTextCharset displayTextCharset, String text, DeviceResponseHandler deviceResponseHandler) {
            // A missing row or column, or the EMVL9 charset, is rejected before anything is built.
            // Because of this check, getWriteTextCommand only ever gets non-null coordinates.
            if(row == null || column == null || displayTextCharset == DisplayTextCharset.EMVL9) {
                EnumMap<Parameter, Object> dataOut = new EnumMap<Parameter,Object>(Parameter.class);
                dataOut.put(Parameter.Command, Command.DisplayControl);
                dataOut.put(Parameter.ResponseCode, ResponseCode.Error);
                dataOut.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, dataOut);
            }
            else {
                String message = LandiCommandHelper.getWriteTextCommand(row, column, displayTextCharset, text);
                new RuaCommand(Command.DisplayText, message,mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
            }
        }
    }

    /**
     * Keypad and PIN requests; the PIN prompts also record the PIN type and allow cancel-wait on
     * the manager before or after dispatch.
     */
    public class BaseKeypadControl extends KeyPadControl {

        public BaseKeypadControl(LandiReader reader) {}

        @Override
        public void captureKeyPress(Integer timeout, DeviceResponseHandler deviceResponseHandler) {
            // The caller's timeout goes inside the message; mTimeout separately bounds the
            // RuaCommand itself.
            String message = LandiCommandHelper.getCaptureKeyPressCommandWithTimeout(timeout);
            new RuaCommand(Command.CaptureKeyPress, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler) {
            String message = LandiCommandHelper.getCollectKeyedCardDataCommand();
            new RuaCommand(Command.CollectKeyedCardData, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler deviceResponseHandler) {
            // This is set before the command is built, so a cancel-wait is allowed even while this
            // request is in flight.
            canCallCancelWait = true;
            StringBuilder command = new StringBuilder();
            // The message is the fixed prefix, then a one-byte selector from the if-chain, then a
            // trailing "00". For example, ExceptCVVKeyedOnly gives "FF8401" + "06" + "00" =
            // "FF84010600". A null or unlisted keyedData appends no selector, which gives
            // "FF840100".
            command.append("FF8401");
            if(keyedData == KeyedData.AllDataSwipeOrKeyed) {
                command.append("00");
            }
            else if(keyedData == KeyedData.ExceptCVVSwipeOrKeyed) {
                command.append("01");
            }
            else if(keyedData == KeyedData.ExceptCVVChipOrSwipeOrKeyed) {
                command.append("02");
            }
            else if(keyedData == KeyedData.OnlyCVV) {
                command.append("03");
            }
            else if(keyedData == KeyedData.OnlyCVVFourDigitsAllowed) {
                command.append("04");
            }
            else if(keyedData == KeyedData.AllDataKeyedOnly) {
                command.append("05");
            }
            else if(keyedData == KeyedData.ExceptCVVKeyedOnly) {
                command.append("06");
            }
            command.append("00");
            new RuaCommand(Command.CollectKeyedCardData, command.toString(), mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void collectTipAmount(DeviceResponseHandler deviceResponseHandler) {
            Command command = Command.CollectTipAmount;
            // The command enum picks the prompt inside the shared helper, and keypadTimeout sets
            // its timeout. Zip-code collection below differs only in the enum.
            String message = LandiCommandHelper.getKeypadCollectCommand(command, keypadTimeout);
            new RuaCommand(command, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void collectZipCode(DeviceResponseHandler deviceResponseHandler) {
            Command command = Command.CollectZipCode;
            String message = LandiCommandHelper.getKeypadCollectCommand(command, keypadTimeout);
            new RuaCommand(command, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                              Boolean forOfflinePinCV, Integer timeout, DeviceResponseHandler deviceResponseHandler) {
            // No argument checks happen here, unlike the TDES variants. Here canCallCancelWait is
            // set only after execute has been called.
            String message = LandiCommandHelper.getPromptPinMasterSessionKeyWithEncryptedPAN(languageCode, pan, panKey, pinKey, forOfflinePinCV, timeout);
            // The PIN type is recorded on the manager before sending, presumably so the reply is
            // read in the matching form.
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            new RuaCommand(Command.KeyPadControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
            canCallCancelWait = true;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                       String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                       DeviceResponseHandler deviceResponseHandler) {
            // This delegates with PinByPassOptionDefault, so both overloads share one validation
            // and send path.
            promptPinTDESBlockWithEncryptedPAN(languageCode, pan, panKey, pinKey, pinVerifyData, forOfflineVerifyCV, timeout, PinByPassOption.PinByPassOptionDefault, deviceResponseHandler);
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                       String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                       PinByPassOption pinByPassOption, DeviceResponseHandler deviceResponseHandler) {
            // A non-null timeout is required because it is unboxed for the comparison. Values
            // above 65535 (the largest unsigned 16-bit number) are rejected, as is any empty pan,
            // panKey or pinKey. For example, a timeout of 70000 gets InvalidParameters and no
            // command is sent.
            if(timeout > 65535 || TextUtils.isEmpty(pan) || TextUtils.isEmpty(panKey)|| TextUtils.isEmpty(pinKey)) {
                EnumMap<Parameter, Object> dataOut = new EnumMap<>(Parameter.class);
                dataOut.put(Parameter.Command, Command.KeyPadControl);
                dataOut.put(Parameter.ResponseCode, ResponseCode.Error);
                dataOut.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, dataOut);
            }
            else {
                String message = LandiCommandHelper.getPromptPinTDESBlockWithEncryptedPAN(languageCode, pan, panKey, pinKey, pinVerifyData, forOfflineVerifyCV, timeout, pinByPassOption);
                // The PIN type and the cancel flag are both set before execute, so they are in
                // place before any reply can arrive.
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
            }
        }

        @Override
        public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                              Boolean forOfflineVerifyCV, Integer timeout, PinByPassOption pinByPassOption,
                                                              DeviceResponseHandler deviceResponseHandler) {
            // Only timeout, pan and panKey are checked here. An empty pinKey is passed through to
            // the helper unchanged.
            if(timeout > 65535 || TextUtils.isEmpty(pan) || TextUtils.isEmpty(panKey) ) {
                EnumMap<Parameter, Object> dataOut = new EnumMap<>(Parameter.class);
                dataOut.put(Parameter.Command, Command.KeyPadControl);
                dataOut.put(Parameter.ResponseCode, ResponseCode.Error);
                dataOut.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, dataOut);
            }
            else {
                // mOnGuardEncryptedPan is manager state; its value at call time is built into the
                // message.
                String message = LandiCommandHelper.getPromptPinTDESBlockWithOnGuardEncryptedPAN(languageCode, pan, panKey, pinKey, forOfflineVerifyCV, timeout, pinByPassOption, mOnGuardEncryptedPan);
                setPinType(PIN_TYPE.TDES_BLOCK_PIN);
                canCallCancelWait = true;
                new RuaCommand(Command.KeyPadControl, message, mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
            }
        }
    }

    @Override
    public DisplayControl getDisplayControl() {
        // Created on first request and reused afterwards, so callers share one instance.
        if(mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // The same lazy creation as the display control; later calls return the cached instance.
        if(mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler) {
        // The option is encoded by the helper, and the reply goes to the handler through
        // CommandType like every other command here.
        String data = LandiCommandHelper.getApplicationSelectionFlagCommand(option);
        new RuaCommand(Command.SetApplicationSelectionFlag,data,mTimeout).execute(communicationManager, new CommandType(deviceResponseHandler));
    }

}
