package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;

import java.util.EnumMap;
import java.util.List;

/**
 * Shared part of the device managers: the link through communicationManager, version reading and
 * the parsing of answers. Readers without a display or keypad hand out controls that answer every
 * request with an error.
 */
public abstract class BaseDeviceManager extends LandiReader implements DeviceManager {

    /**
     * Which PIN block the next keypad answer carries.
     */
    public enum PIN_TYPE {
        MASTER_SESSION_PIN,
        TDES_BLOCK_PIN
    }

    public BaseCommunicationManager communicationManager;
    // command timeout in milliseconds
    public int mTimeout = 30000;
    public DisplayControl mDisplayControl;
    public KeyPadControl mKeyPadControl;
    public boolean canCallCancelWait;
    public String mOnGuardEncryptedPan;
    public PIN_TYPE pinType = PIN_TYPE.TDES_BLOCK_PIN;

    /**
     * Opens the link to the device over its connection type (the audio jack when device is null).
     * The status handler hears onConnected once the reader is open, onError with the status when
     * it cannot be opened, and onDisconnected when the link closes.
     */
    @Override
    public void initialize(Context context, Device device, final DeviceStatusHandler statusHandler) {
        communicationManager.initialize(context);
        CommunicationType type = device == null || device.getConnectionType() == null ? CommunicationType.UNKNOWN : device.getConnectionType();
        int channel = LandiHelper.getDeviceCommunicationChannel(type).ordinal();
        communicationManager.open(new DeviceConnectionInfo(channel, device, null, mTimeout), null, new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
                if (statusHandler != null) {
                    statusHandler.onConnected();
                }
            }

            @Override
            public void onOpenError(DeviceStatus deviceStatus) {
                if (statusHandler != null) {
                    statusHandler.onError(deviceStatus.toString());
                }
            }

            @Override
            public void onClose(String message) {
                if (statusHandler != null) {
                    statusHandler.onDisconnected();
                }
            }
        });
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        return new ConfigurationManager() {
            @Override
            public void readVersion(DeviceResponseHandler deviceResponseHandler) {
                new RuaCommand(Command.ReadVersion, LandiCommandHelper.getReadVersionCommand(), mTimeout)
                        .execute(communicationManager, new CommandType(deviceResponseHandler));
            }
        };
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler) {
        postNotSupported(deviceResponseHandler, Command.SetApplicationSelectionFlag);
    }

    public void setPinType(PIN_TYPE pinType) {
        this.pinType = pinType;
    }

    /**
     * Closes the link. False when there was no link to close.
     */
    @Override
    public boolean release() {
        if (communicationManager == null) {
            return false;
        }
        communicationManager.release();
        return true;
    }

    @Override
    public EnumMap<Parameter, Object> parseResponse(Command command, byte[] response) {
        switch (command) {
            case ReadVersion:
                return LandiResponseParser.parseReaderVersion(response);
            case CaptureKeyPress:
                return LandiResponseParser.parseKeyPressedCaptured(response);
            case CollectKeyedCardData:
                return LandiResponseParser.parseKeyedCardDataReturned(response);
            case KeyPadControl:
                String pinBlock = ByteUtils.byteArray2HexString(response);
                return pinType == PIN_TYPE.MASTER_SESSION_PIN
                        ? LandiResponseParser.parseMasterSessionPINKeypadControlResponse(pinBlock)
                        : LandiResponseParser.parseTDESBlockPINKeypadControlResponse(pinBlock);
            default:
                EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
                if (response.length > 0) {
                    data.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(response));
                }
                return data;
        }
    }

    public DisplayControl getNotSupportedDisplayControl() {
        return new DisplayControl() {
            @Override
            public void clearDisplay(DeviceResponseHandler handler) {
                postNotSupported(handler, Command.DisplayControl);
            }

            @Override
            public void enableBackLight(boolean isEnable, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.DisplayControl);
            }

            @Override
            public void returnToHomeScreen(DeviceResponseHandler handler) {
                postNotSupported(handler, Command.DisplayControl);
            }

            @Override
            public void showMenuOptions(String mainTitle, List<String> subMenu, DisplayTextCharset charset, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CustomMenuSelection);
            }

            @Override
            public void writeText(Integer row, Integer column, DisplayTextCharset charset, String text, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.DisplayText);
            }
        };
    }

    public KeyPadControl getNotSupportedKeyPadControl() {
        return new KeyPadControl() {
            @Override
            public void captureKeyPress(Integer timeout, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CaptureKeyPress);
            }

            @Override
            public void collectKeyedCardData(DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CollectKeyedCardData);
            }

            @Override
            public void collectKeyedCardData(KeyedData keyedData, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CollectKeyedCardData);
            }

            @Override
            public void collectTipAmount(DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CollectTipAmount);
            }

            @Override
            public void collectZipCode(DeviceResponseHandler handler) {
                postNotSupported(handler, Command.CollectZipCode);
            }

            @Override
            public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                                  Boolean forOfflinePinCV, Integer timeout, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.KeyPadControl);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                           String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                           DeviceResponseHandler handler) {
                postNotSupported(handler, Command.KeyPadControl);
            }

            @Override
            public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                           String pinVerifyData, Boolean forOfflineVerifyCV, Integer timeout,
                                                           PinByPassOption pinByPassOption, DeviceResponseHandler handler) {
                postNotSupported(handler, Command.KeyPadControl);
            }

            @Override
            public void promptPinTDESBlockWithOnGuardEncryptedPAN(LanguageCode languageCode, String pan, String panKey, String pinKey,
                                                                  Boolean forOfflineVerifyCV, Integer timeout, PinByPassOption pinByPassOption,
                                                                  DeviceResponseHandler handler) {
                postNotSupported(handler, Command.KeyPadControl);
            }
        };
    }

    /**
     * Answers a request this reader cannot serve: ResponseCode Error with no ErrorCode.
     */
    private void postNotSupported(DeviceResponseHandler handler, Command command) {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        data.put(Parameter.Command, command);
        data.put(Parameter.ResponseCode, ResponseCode.Error);
        postResponseOnUiThread(handler, data);
    }
}
