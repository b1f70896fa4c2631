/*
 * Implements the device operations common to the Landi readers on top of a communication manager
 * that a subclass supplies. Every request becomes a hex command that send wraps in a RuaCommand
 * with the shared timeout. The reader's raw answer comes back through parseResponse, which turns
 * it into a Parameter map chosen by the command. Multi-step work such as AID and key loading, log
 * retrieval and LED pairing sends each next command from inside the previous answer's callback, so
 * the steps run strictly one after another. Stored data object lists drive EMV answer parsing, and
 * pinType picks the PIN block parser.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.ConfigurationManager;
import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingCallback;
import com.valnetia.roamreaderunifiedapi.callback.LedPairingConfirmationCallback;
import com.valnetia.roamreaderunifiedapi.communicationadapter.ConnectionCallback;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.RuaCommand;
import com.valnetia.roamreaderunifiedapi.constants.ApplicationSelectionOption;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.DeviceStatus;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.KeyedData;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.VasMode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.Device;
import com.valnetia.roamreaderunifiedapi.data.DeviceConnectionInfo;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;
import com.valnetia.roamreaderunifiedapi.utils.LandiCommandHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiHelper;
import com.valnetia.roamreaderunifiedapi.utils.LandiResponseParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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

    /**
     * Supplied by the concrete manager. initialize, send and the firmware and RKI paths call it
     * without a null check, while release treats null as having no link.
     */
    public BaseCommunicationManager communicationManager;
    // command timeout in milliseconds
    public int mTimeout = 30000;
    public DisplayControl mDisplayControl;
    public KeyPadControl mKeyPadControl;
    public boolean canCallCancelWait;
    public String mOnGuardEncryptedPan;
    /**
     * Read in parseResponse when a KeyPadControl answer arrives. It must therefore be set with
     * setPinType before the PIN prompt whose answer it describes, and it defaults to the TDES
     * block format.
     */
    public PIN_TYPE pinType = PIN_TYPE.TDES_BLOCK_PIN;

    // start, restart, cancel and confirm the light sequence pairing
    private static final String[] LED_SEQUENCE_COMMANDS = {"FF8C000000", "FF8C010000", "FF8C020000", "FF8C030000"};

    /**
     * Opens the link to the device over its connection type (the audio jack when device is null).
     * The status handler hears onConnected once the reader is open, onError with the status when
     * it cannot be opened, and onDisconnected when the link closes.
     */
    @Override
    public void initialize(Context context, Device device, final DeviceStatusHandler statusHandler) {
        communicationManager.initialize(context);
        // A null device, or a device without a connection type, falls back to
        // CommunicationType.UNKNOWN, which LandiHelper then maps to a channel.
        CommunicationType type = device == null || device.getConnectionType() == null ? CommunicationType.UNKNOWN : device.getConnectionType();
        int channel = LandiHelper.getDeviceCommunicationChannel(type).ordinal();
        // No calibration parameters and no behavior are passed, so a Landi manager on the audio
        // jack calibrates before opening. mTimeout also serves as the Bluetooth connection timeout
        // here.
        communicationManager.open(new DeviceConnectionInfo(channel, device, null, mTimeout), null, new ConnectionCallback() {
            @Override
            public void onOpenSuccess() {
                // A null status handler is allowed; every event is then dropped.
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

    /**
     * Opens the link, then asks the reader for its light sequence. Confirmed, the reader is paired
     * and the status handler hears onConnected; cancelled, the link closes; restarted, the reader
     * shows a new sequence.
     */
    @Override
    public void initializeWithLedPairing(Context context, Device device, final DeviceStatusHandler statusHandler,
                                         final LedPairingCallback callback) {
        // The wrapper holds back onConnected until the pairing is confirmed. Unlike initialize, it
        // forwards disconnects and errors without a null check, so statusHandler must not be null
        // here.
        initialize(context, device, new DeviceStatusHandler() {
            @Override
            public void onConnected() {
                showLedSequence(Command.InternalUseOnly_StartLedSequence, statusHandler, callback);
            }

            @Override
            public void onDisconnected() {
                statusHandler.onDisconnected();
            }

            @Override
            public void onError(String message) {
                statusHandler.onError(message);
            }
        });
    }

    private void showLedSequence(Command command, final DeviceStatusHandler statusHandler, final LedPairingCallback callback) {
        // The command string is picked by the command's distance from StartLedSequence in the
        // Command enum. Start gives index 0, and RestartLedSequence, which must directly follow
        // it, gives index 1. Confirm and cancel use the fixed indexes 3 and 2.
        send(command, LED_SEQUENCE_COMMANDS[command.ordinal() - Command.InternalUseOnly_StartLedSequence.ordinal()], new Answer() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                // A failed start or restart reports fail and leaves the link open.
                if (response.get(Parameter.ResponseCode) != ResponseCode.Success) {
                    callback.fail();
                    return;
                }
                @SuppressWarnings("unchecked")
                List<LedSequence> sequence = (List<LedSequence>) response.get(Parameter.LedSequence);
                // The app sees the steps and decides. Each choice sends its own command, and
                // restart loops back into this method, so the app can be asked again any number of
                // times.
                callback.confirmLedSequence(sequence, new LedPairingConfirmationCallback() {
                    @Override
                    public void confirm() {
                        send(Command.InternalUseOnly_ConfirmLedSequence, LED_SEQUENCE_COMMANDS[3], new Answer() {
                            @Override
                            public void onResponse(Map<Parameter, Object> response) {
                                // A refused confirmation reports fail, and statusHandler never
                                // hears onConnected.
                                if (response.get(Parameter.ResponseCode) != ResponseCode.Success) {
                                    callback.fail();
                                    return;
                                }
                                // success is called inline, while onConnected is only posted to
                                // the main looper.
                                callback.success();
                                // the pairing's outcome reaches the app before the connection does
                                new Handler(Looper.getMainLooper()).post(statusHandler::onConnected);
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        send(Command.InternalUseOnly_CancelLedSequence, LED_SEQUENCE_COMMANDS[2], new Answer() {
                            @Override
                            public void onResponse(Map<Parameter, Object> response) {
                                // The reader's answer to the cancel is not checked: canceled is
                                // reported and the link released whatever it says.
                                callback.canceled();
                                release();
                            }
                        });
                    }

                    @Override
                    public void restartLedPairingSequence() {
                        showLedSequence(Command.InternalUseOnly_RestartLedSequence, statusHandler, callback);
                    }
                });
            }
        });
    }

    /**
     * Sends one command over the link; the handler gets its parsed answer.
     */
    public void send(Command command, String commandHex, DeviceResponseHandler handler) {
        // Each call builds a new RuaCommand carrying mTimeout, so a change to mTimeout affects
        // only commands sent afterwards.
        new RuaCommand(command, commandHex, mTimeout).execute(communicationManager, new CommandType(handler));
    }

    /**
     * Sends the commands one after another; the handler gets the first failed answer or the last.
     */
    public void sendAll(final Command command, final List<String> commandHexes, final DeviceResponseHandler handler) {
        // Needs at least one command, since get(0) throws on an empty list. The rest is sent as a
        // subList view, one level of recursion per command. For a list of clear and submit, a
        // failed clear goes straight to the handler and submit is never sent; a successful clear
        // sends submit, and the submit answer is the one delivered. Progress from every command is
        // passed through.
        send(command, commandHexes.get(0), new Answer() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                if (commandHexes.size() == 1 || response.get(Parameter.ResponseCode) != ResponseCode.Success) {
                    handler.onResponse(response);
                } else {
                    sendAll(command, commandHexes.subList(1, commandHexes.size()), handler);
                }
            }

            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                handler.onProgress(message, additionalMessage);
            }
        });
    }

    /**
     * A handler for the answer alone.
     */
    public abstract static class Answer implements DeviceResponseHandler {
        /**
         * Drops progress messages, so users implement only onResponse.
         */
        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
        }
    }

    @Override
    public ConfigurationManager getConfigurationManager() {
        // A new anonymous manager is created on each call. It keeps no state of its own and routes
        // everything through this instance's send and communicationManager.
        return new ConfigurationManager() {
            @Override
            public void readVersion(DeviceResponseHandler handler) {
                send(Command.ReadVersion, LandiCommandHelper.getReadVersionCommandExt(), handler);
            }

            @Override
            public void readCapabilities(DeviceResponseHandler handler) {
                send(Command.ReadCapabilities, LandiCommandHelper.getReadCapabilitiesCommand(), handler);
            }

            @Override
            public void getBatteryStatus(boolean withChargingStatus, DeviceResponseHandler handler) {
                send(Command.BatteryInfo, withChargingStatus ? LandiCommandHelper.getBatteryLevelWithChargingStatusCommand()
                        : LandiCommandHelper.getBatteryStatusCommand(), handler);
            }

            @Override
            public void getFirmwareVersion(FirmwareComponentType type, DeviceResponseHandler handler) {
                send(Command.GetFirmwareVersion, LandiCommandHelper.getGetFirmwareVersionCommand(type), handler);
            }

            @Override
            public void getFirmwareChecksum(FirmwareChecksumType type, DeviceResponseHandler handler) {
                send(Command.GetFirmwareChecksum, LandiCommandHelper.getFirmwareChecksumCommand(type), handler);
            }

            @Override
            public void updateFirmware(final String firmwareFile, final Integer retryCount, final DeviceResponseHandler handler) {
                // Firmware update mode must be enabled first. If the reader refuses, its answer is
                // returned and no download starts.
                send(Command.EnableFirmwareUpdateMode, LandiCommandHelper.getEnableFirmwareUpdateCommand(), new Answer() {
                    @Override
                    public void onResponse(Map<Parameter, Object> response) {
                        if (response.get(Parameter.ResponseCode) != ResponseCode.Success) {
                            handler.onResponse(response);
                            return;
                        }
                        // The download's answers reach the handler through CommandType, while the
                        // connection events are ignored. retryCount is passed on as given, and the
                        // Landi manager treats null as zero retries.
                        communicationManager.updateFirmware(firmwareFile, retryCount, new CommandType(handler), new ConnectionCallback() {
                            // the reader restarts on its new firmware and keeps its link
                            @Override
                            public void onOpenSuccess() {
                            }

                            @Override
                            public void onOpenError(DeviceStatus deviceStatus) {
                            }

                            @Override
                            public void onClose(String message) {
                            }
                        });
                    }
                });
            }

            @Override
            public void cancelFirmwareUpdate() {
                communicationManager.cancelFirmwareUpdate();
            }

            @Override
            public void retrieveKSN(DeviceResponseHandler handler) {
                send(Command.RetrieveKSN, LandiCommandHelper.getRetrieveKSNCommand(0), handler);
            }

            @Override
            public void enableDeviceLogging(boolean enable, DeviceResponseHandler handler) {
                send(Command.EnableDeviceLogging, enable ? LandiCommandHelper.getStartLogRecordCommand()
                        : LandiCommandHelper.getStopLogRecordCommand(), handler);
            }

            @Override
            public void retrieveDeviceLog(DeviceResponseHandler handler) {
                // Starts with an empty buffer that retrieveLog fills across as many reads as the
                // reader needs.
                retrieveLog(new StringBuilder(), handler);
            }

            @Override
            public void configureBeep(boolean enable, boolean defaultBeep, DeviceResponseHandler handler) {
                send(Command.ConfigureBeep, LandiCommandHelper.getConfigureBeepCommand(enable, enable, defaultBeep), handler);
            }

            @Override
            public void configureIdleShutdownTimeout(int minutes, DeviceResponseHandler handler) {
                send(Command.ConfigureIdleShutdownTimeout, LandiCommandHelper.getShutDownModeTimeCommand(minutes), handler);
            }

            @Override
            public void resetDevice(DeviceResponseHandler handler) {
                send(Command.ResetDevice, LandiCommandHelper.getResetReaderCommand(), handler);
            }

            @Override
            public void selectE2EKey(Integer keyLocationIndex, DeviceResponseHandler handler) {
                send(Command.SelectE2EKey, LandiCommandHelper.getSelectE2ECommand(keyLocationIndex), handler);
            }

            @Override
            public void setVasMerchant(String merchantId, String merchantUrl, DeviceResponseHandler handler) {
                send(Command.SetVasMerchant, LandiCommandHelper.getAddVasMerchantCommand(VasMode.VASOnly, "", merchantId, merchantUrl), handler);
            }

            @Override
            public void submitAIDList(List<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
                // Clears the reader's contact AID list before submitting the new one, so the
                // submitted list replaces rather than extends it. A failed clear stops the chain
                // before the submit.
                sendAll(Command.SubmitAIDsList, Arrays.asList(LandiCommandHelper.getClearAIDsListCommand(),
                        LandiCommandHelper.getSubmitAIDListCommand(Command.SubmitAIDsList, aids)), handler);
            }

            @Override
            public void submitPublicKeys(List<PublicKey> keys, DeviceResponseHandler handler) {
                // One clear followed by one command per key: two keys make three commands, and an
                // empty key list still clears the reader's keys. The first failed command ends the
                // chain.
                List<String> commands = new ArrayList<>();
                commands.add(LandiCommandHelper.getClearPubliKeysCommand());
                for (PublicKey key : keys) {
                    commands.add(LandiCommandHelper.getSubmitPublicKeyListCommand(key));
                }
                sendAll(Command.SubmitPublicKeys, commands, handler);
            }

            @Override
            public void readKeyMappingInfo(DeviceResponseHandler handler) {
                send(Command.ReadKeyMappingInfo, LandiCommandHelper.getReadKeyMappingInfoCommand(), handler);
            }
        };
    }

    /**
     * The data objects the reader was told to answer with, by the Configure*DOLData command.
     */
    public final Map<Command, List<Parameter>> dataObjects = new EnumMap<>(Command.class);

    /**
     * Of the TransactionManager: the reader's answers at each step are read by the data objects
     * configured for it.
     */
    public void configureDataObjects(final Command command, final List<Parameter> parameters, DeviceResponseHandler handler) {
        // Stored before the command is sent, so the list is kept even when the reader refuses it.
        // A later configure for the same command replaces it, and parseResponse reads these lists
        // for the EMV answers.
        dataObjects.put(command, parameters);
        send(command, LandiCommandHelper.getConfigureDOLListCommand(command, parameters), handler);
    }

    public void submitContactlessAIDList(List<ApplicationIdentifier> aids, DeviceResponseHandler handler) {
        send(Command.SubmitContactlessAIDsList, LandiCommandHelper.getSubmitAIDListCommand(Command.SubmitContactlessAIDsList, aids), handler);
    }

    public void startTransaction(Map<Parameter, Object> data, DeviceResponseHandler handler) {
        sendTransactionCommand(Command.EMVStartTransaction, data, handler);
    }

    public void selectApplication(Map<Parameter, Object> data, DeviceResponseHandler handler) {
        send(Command.EMVFinalApplicationSelection, LandiCommandHelper.getFinalAppSelectionCommand(data), handler);
    }

    public void sendTransactionData(Map<Parameter, Object> data, DeviceResponseHandler handler) {
        sendTransactionCommand(Command.EMVTransactionData, data, handler);
    }

    public void completeTransaction(Map<Parameter, Object> data, DeviceResponseHandler handler) {
        sendTransactionCommand(Command.EMVCompleteTransaction, data, handler);
    }

    private void sendTransactionCommand(Command command, Map<Parameter, Object> data, DeviceResponseHandler handler) {
        // Copies the caller's data into a new map so the caller's map is not changed. Command is
        // set last, so it overrides any Command value the data held.
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        request.putAll(data);
        request.put(Parameter.Command, command);
        send(command, LandiCommandHelper.getTransactionCommand(getType(), request), handler);
    }

    public void stopTransaction(DeviceResponseHandler handler) {
        Map<Parameter, Object> request = new EnumMap<>(Parameter.class);
        request.put(Parameter.Command, Command.EMVTransactionStop);
        send(Command.EMVTransactionStop, LandiCommandHelper.getTransactionStopCommand(request), handler);
    }

    public void waitForCardRemoval(int timeout, DeviceResponseHandler handler) {
        send(Command.WaitForCardRemoval, LandiCommandHelper.getWaitForCardRemovalCommand(timeout), handler);
    }

    /**
     * Reads the device log part by part while the reader says more remains.
     */
    private void retrieveLog(final StringBuilder log, final DeviceResponseHandler handler) {
        // Each successful part is appended, and another read follows while DeviceLogRemaining is
        // true. For parts "AB" then "CD", the final answer's DeviceLog is "ABCD". A failed read
        // passes its own answer to the handler, and the parts gathered so far are dropped.
        send(Command.RetrieveDeviceLog, LandiCommandHelper.getRetrieveLogCommand(), new Answer() {
            @Override
            public void onResponse(Map<Parameter, Object> response) {
                if (response.get(Parameter.ResponseCode) == ResponseCode.Success) {
                    log.append(response.get(Parameter.DeviceLog));
                    if (Boolean.TRUE.equals(response.get(Parameter.DeviceLogRemaining))) {
                        retrieveLog(log, handler);
                        return;
                    }
                    // Only the last answer reaches the handler, so its DeviceLog is replaced with
                    // the whole log.
                    response.put(Parameter.DeviceLog, log.toString());
                }
                handler.onResponse(response);
            }
        });
    }

    @Override
    public void setApplicationSelectionFlag(ApplicationSelectionOption option, DeviceResponseHandler deviceResponseHandler) {
        // These readers refuse this option outright; the handler hears an Error answer.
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
        // Does nothing and reports false when no manager was supplied; otherwise the manager is
        // released.
        if (communicationManager == null) {
            return false;
        }
        communicationManager.release();
        return true;
    }

    @Override
    public EnumMap<Parameter, Object> parseResponse(Command command, byte[] response) {
        // Turns the answer's data bytes into a Parameter map by command. Commands without a case
        // here keep their bytes as hex under RawResponse.
        switch (command) {
            case ReadVersion:
                return LandiResponseParser.parseReaderVersion(response);
            case ReadCapabilities:
                return LandiResponseParser.parseReaderCapabilities(getType(), response);
            case GetFirmwareVersion:
                return LandiResponseParser.parseFirmwareVersion(response);
            case ReadKeyMappingInfo:
                return LandiResponseParser.parseKeyMappingInfo(response);
            case RetrieveKSN:
                return LandiResponseParser.parseParameters(Collections.singletonList(Parameter.KSN), response);
            case BatteryInfo: {
                EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
                // The first byte is the level read unsigned, so 0xFF gives 255, and the answer
                // must hold at least one byte. A second byte, when present, is the charging flag,
                // with any non-zero value meaning charging.
                data.put(Parameter.BatteryLevel, response[0] & 0xFF);
                if (response.length > 1) {
                    data.put(Parameter.BatteryChargingStatus, response[1] != 0);
                }
                return data;
            }
            case RetrieveDeviceLog: {
                Map<String, Object> log = LandiResponseParser.parseDeviceLogsResponse(response);
                EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
                // Moves the parser's two entries under the keys that retrieveLog reads.
                data.put(Parameter.DeviceLog, log.get("logKey"));
                data.put(Parameter.DeviceLogRemaining, log.get("logRemainingIndicatorKey"));
                return data;
            }
            case InternalUseOnly_StartLedSequence:
            case InternalUseOnly_RestartLedSequence: {
                // one step a byte, its low four bits the red, yellow, orange and blue lights
                List<LedSequence> steps = new ArrayList<>();
                // Every byte becomes one step, and bits above the low four are ignored. For
                // example, 0x0A sets bits 8 and 2, giving red and orange on and yellow and blue
                // off.
                for (byte step : response) {
                    steps.add(new LedSequence((step & 8) != 0, (step & 4) != 0, (step & 2) != 0, (step & 1) != 0));
                }
                EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
                data.put(Parameter.LedSequence, steps);
                return data;
            }
            case EMVStartTransaction:
            case EMVFinalApplicationSelection:
            case EMVTransactionData:
            case EMVCompleteTransaction:
                // Every EMV answer is read against the data object lists configured earlier. A
                // list never configured is passed as null.
                return LandiResponseParser.parseEMVCommandResponse(command, dataObjects.get(Command.ConfigureAmountDOLData),
                        dataObjects.get(Command.ConfigureResponseDOLData), dataObjects.get(Command.ConfigureOnlineDOLData),
                        dataObjects.get(Command.ConfigureContactlessResponseDOLData), dataObjects.get(Command.ConfigureContactlessOnlineDOLData),
                        response);
            case CaptureKeyPress:
                return LandiResponseParser.parseKeyPressedCaptured(response);
            case CollectKeyedCardData:
                return LandiResponseParser.parseKeyedCardDataReturned(response);
            case KeyPadControl:
                String pinBlock = ByteUtils.byteArray2HexString(response);
                // The PIN block is parsed in the format pinType names at the time the answer
                // arrives.
                return pinType == PIN_TYPE.MASTER_SESSION_PIN
                        ? LandiResponseParser.parseMasterSessionPINKeypadControlResponse(pinBlock)
                        : LandiResponseParser.parseTDESBlockPINKeypadControlResponse(pinBlock);
            default:
                EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
                // An empty answer gives an empty map with no RawResponse entry.
                if (response.length > 0) {
                    data.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(response));
                }
                return data;
        }
    }

    public DisplayControl getNotSupportedDisplayControl() {
        // A new control is built on each call. Every method answers with an Error through
        // postNotSupported, tagged with the command it corresponds to.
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
        // Built the same way as the display control: each call gives a new object, and every
        // prompt is refused with an Error tagged with its command.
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
    public void postNotSupported(DeviceResponseHandler handler, Command command) {
        // The map carries only Command and ResponseCode, so a handler that reads any other key
        // gets null.
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        data.put(Parameter.Command, command);
        data.put(Parameter.ResponseCode, ResponseCode.Error);
        postResponseOnUiThread(handler, data);
    }

    /**
     * The reader's model names it to the key server.
     */
    @Override
    public void triggerRki(DeviceResponseHandler handler) {
        // The reader's type, as text, is passed as the device model. The Landi manager adds the
        // connection info of the last open.
        communicationManager.triggerRki(getType().toString(), new CommandType(handler));
    }
}
