/*
 * Manages the audio-jack swiper as one process-wide instance whose link is a
 * BbposCommunicationManager made in the constructor. Only version and KSN requests reach the link;
 * every other command is answered at once as not supported. Text answers are decoded by
 * parseResponse and wrapped by the inherited CommandType path, while swipes arrive as decoded
 * string fields that BbposCommandCallback maps into the response. Display, keypad, USB, Bluetooth,
 * NFC and RKI are all reported as unavailable.
 */
package com.valnetia.roamreaderunifiedapi.magstripereaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.landi.emvreaders.BaseDeviceManager;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * The audio-jack magnetic stripe swiper (G4x), driven through BbposCommunicationManager. Its
 * answers are text, not Landi records.
 */
public class G4XDeviceManager extends BaseDeviceManager {

    /**
     * Null until the first getInstance and null again after release; getInstance is synchronized
     * so concurrent first calls build only one manager.
     */
    public static DeviceManager instance;

    public G4XDeviceManager() {
        this.communicationManager = new BbposCommunicationManager();
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new G4XDeviceManager();
        }
        return instance;
    }

    /**
     * The swipe answer arrives as the swiper's decoded fields rather than bytes.
     */
    public class BbposCommandCallback extends CommandType {

        public BbposCommandCallback(DeviceResponseHandler handler) {
            super(handler);
        }

        /**
         * Maps the swiper's formatID, ksn and packedEncryptedTrack fields onto FormatID, KSN and
         * EncryptedTrack.
         */
        public void onSuccess(Command command, HashMap<String, String> decodeData) {
            // This overload takes the swiper's field map instead of bytes, so it sets Command and
            // a Success ResponseCode itself rather than going through parseResponse.
            EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
            data.put(Parameter.Command, command);
            data.put(Parameter.ResponseCode, ResponseCode.Success);
            putIfPresent(data, Parameter.FormatID, decodeData.get("formatID"));
            putIfPresent(data, Parameter.KSN, decodeData.get("ksn"));
            putIfPresent(data, Parameter.EncryptedTrack, decodeData.get("packedEncryptedTrack"));
            postResponseOnUiThread(handler, data);
        }

        /**
         * A missing field is left out of the map, so a handler finds no key at all rather than a
         * null value.
         */
        private void putIfPresent(EnumMap<Parameter, Object> data, Parameter parameter, String value) {
            if (value != null) {
                data.put(parameter, value);
            }
        }
    }

    /**
     * The swiper answers its version and KSN; any other request gets an Error response.
     */
    @Override
    public void send(Command command, String commandHex, DeviceResponseHandler handler) {
        // The filter keeps unsupported commands from ever reaching the link; a display request,
        // for example, goes straight to postNotSupported.
        if (command == Command.ReadVersion || command == Command.RetrieveKSN) {
            super.send(command, commandHex, handler);
        } else {
            postNotSupported(handler, command);
        }
    }

    /**
     * The version and KSN answers are ASCII text.
     */
    @Override
    public EnumMap<Parameter, Object> parseResponse(Command command, byte[] response) {
        EnumMap<Parameter, Object> data = new EnumMap<>(Parameter.class);
        // Any other command yields an empty map, which the inherited onSuccess still completes
        // with Command and a Success ResponseCode; a null answer arrives here as an empty array
        // and decodes to an empty string.
        if (command == Command.ReadVersion) {
            data.put(Parameter.ReaderVersion, new String(response, StandardCharsets.US_ASCII));
        } else if (command == Command.RetrieveKSN) {
            data.put(Parameter.KSN, new String(response, StandardCharsets.US_ASCII));
        }
        return data;
    }

    @Override
    public DisplayControl getDisplayControl() {
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.G4x;
    }

    /**
     * Closes the swiper too: the next manager's link makes the shared SwiperController anew.
     */
    @Override
    public boolean release() {
        // The instance is dropped and the link closed before the base release, so the next
        // getInstance builds a manager with a fresh BbposCommunicationManager.
        instance = null;
        communicationManager.close(null, null);
        return super.release();
    }

    @Override
    public boolean supportsUSBInterface() {
        return false;
    }

    @Override
    public boolean supportsAudioJackInterface() {
        return true;
    }

    @Override
    public boolean supportsBluetoothInterface() {
        return false;
    }

    @Override
    public boolean supportsNFC() {
        return false;
    }

    @Override
    public boolean supportsRKI() {
        return false;
    }
}
