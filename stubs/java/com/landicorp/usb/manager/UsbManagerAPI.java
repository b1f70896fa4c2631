// Stand-in for the reader comm library's USB driver, with the stand-in reader (StandInReader) attached.
package com.landicorp.usb.manager;

import android.content.Context;

import com.landicorp.emv.comm.api.StandInReader;
import com.landicorp.usb.parser.ParserThread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the reader comm library's USB driver, with StandInReader plugged in. HID writes
 * carry a raw frame; TLV writes carry a type byte (0x11 data, 0x16 cancel). Answers come back on
 * the reader's thread through UsbCallback.onReceive with type 0x11.
 */
public class UsbManagerAPI {

    private static UsbManagerAPI instance;

    private UsbCallback callback;
    private ParserThread.UsbMode mode;

    public static synchronized UsbManagerAPI getInstance(Context context) {
        if (instance == null) {
            instance = new UsbManagerAPI();
        }
        return instance;
    }

    public int openDevice(UsbCallback callback, ParserThread.UsbMode mode) {
        this.callback = callback;
        this.mode = mode;
        return 0;
    }

    public void closeDevice() {
        callback = null;
    }

    /**
     * Returns -1 when the device is not open.
     */
    public int writeDevice_hid(byte[] data, int timeout) {
        return send(data);
    }

    public int writeDevice(byte type, int length, byte[] data, int timeout) {
        if (callback == null) {
            return -1;
        }
        if (type != 0x11) {
            return 0;
        }
        byte[] frame = new byte[length];
        System.arraycopy(data, 0, frame, 0, length);
        return send(frame);
    }

    /**
     * The attached reader, by name and USB mode.
     */
    public Map<String, String> StartDiscovery() {
        Map<String, String> devices = new HashMap<>();
        devices.put(StandInReader.hardwareType, String.valueOf(mode));
        return devices;
    }

    private int send(final byte[] frame) {
        final UsbCallback target = callback;
        if (target == null) {
            return -1;
        }
        StandInReader.run(new Runnable() {
            @Override
            public void run() {
                for (byte[] reply : StandInReader.answer(frame)) {
                    target.onReceive((byte) 0x11, reply.length, reply);
                }
            }
        });
        return 0;
    }
}
