/*
 * Adapts a USB HID device to the CommunicationManagerBase interface as a process-wide singleton.
 * Callers get it through getInstance(Context) and open it through any openDevice overload; all of
 * them end in the four-argument form, which fetches UsbManagerAPI and registers this object as its
 * UsbCallback. Data is sent with exchangeData or aborted with cancelExchange, while incoming
 * frames and transport errors arrive through onReceive and onError and go to the stored
 * CommunicationCallBack. mOpenFlag, guarded by mOpenFlagLock, and mbIsconnected are set together
 * on a successful open and cleared together by closeDevice, including on an unplug error.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.manager.UsbManagerAPI;
import com.landicorp.usb.parser.ParserThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UsbManager_HID extends CommunicationManagerBase implements UsbCallback {

    /**
     * Static, so every instance shares it, and the public constructor overwrites it each time it
     * runs.
     */
    public static Context mContext = null;

    /**
     * Singleton slot filled only by getInstance(Context); nothing in this class clears it.
     */
    public static UsbManager_HID instance = null;

    /**
     * Null until openDevice or startDiscovery fetches it. The write paths dereference it only
     * after the connected and open checks pass.
     */
    public UsbManagerAPI mUsbManager = null;

    // The commMode, it's always duplex.
    public CommunicationMode mCommMode = CommunicationMode.MODE_DUPLEX;

    /**
     * Guards mOpenFlag. exchangeData, cancelExchange and closeDevice take the instance monitor
     * first and this lock second, while the four-argument openDevice takes only this lock.
     */
    public Object mOpenFlagLock = new Object();
    // SDK open status[false: not open]
    public boolean mOpenFlag = false;
    //the callback that handle's communication event
    public CommunicationCallBack mCallBack = null;
    /**
     * Set and cleared together with mOpenFlag and checked before it; a failure on either check
     * gives callers the same -1.
     */
    public boolean mbIsconnected = false;

    //===========================================================================================
    // Error Code
    //===========================================================================================
    public final static int FRAME_STX_ERROR = -1;
    public final static int FRAME_VERSION_ERROR = -2;
    public final static int FRAME_LENGTH_ERROR = -3;
    public final static int FRAME_LRC_ERROR = -4;
    public final static int FRAME_ETX_ERROR = -5;
    public final static int FRAME_DATA_LENGTH_ERROR = -6;
    /**
     * When this code arrives, onError also calls closeDevice, so later sends return -1 until the
     * device is opened again.
     */
    public final static int FRAME_USB_UNPLUG_ERROR = -10;
    public final static int FRAME_LOST_PACKAGE = -11;
    /**
     * Positive, unlike the frame errors. cancelExchange reports a successful cancel through
     * onError with this code, so a callback must not treat every onError as a failure.
     */
    public final static int CANCEL_SUCCESS = 12;

    public final static int MAX_SEND_LENGTH = 2048;

    /**
     * The timeout handed to UsbManagerAPI on every write in this class.
     */
    public final static int TIME_OUT = 3000;

    /*
     * USB frame
     */

    public final static int FRAME_SUCCESS = 0;

    /*************************************************************************************************/
    /******************* Constructor operation *******************************************************/

    public UsbManager_HID(Context context) {
        // Does not set instance; only getInstance(Context) stores the singleton.
        mContext = context;
    }

    public static String getLibVersion() {
        return "1.1.8.0319Beta";
    }

    /**
     * Returns null until getInstance(Context) has been called with a non-null context.
     */
    public static synchronized UsbManager_HID getInstance() {
        if (instance != null) {
            return instance;
        }
        return null;
    }

    /**
     * SDK's instance
     */
    public static synchronized UsbManager_HID getInstance(Context context) {
        Log.d("UsbManager_HID", "UsbManager_HID version="+"1.1.8.0319Beta");
        // Once the singleton exists, the same object is returned and the context argument is
        // ignored.
        if (instance != null) {
            return instance;
        }

        if (context != null) {
            instance = new UsbManager_HID(context);
        } else {
            // A null context before the first creation returns null and leaves instance unset.
            return null;
        }

        return instance;
    }

    /*************************************************************************************************/
    /******************* Read and send Data************************************************************/

    /*
     * Send Data
     */
    @Override
    public synchronized int exchangeData(List<Byte> message, long timeout) {
        // Passes the stored callback, so if none has been set the three-argument form returns -2.
        return this.exchangeData(message, timeout, mCallBack);
    }

    //exchange data
    @Override
    public synchronized int exchangeData(List<Byte> message, long timeout, CommunicationCallBack mCallBack) {
        // Returns -1 when not connected or not open, -2 when the mode is not duplex or the given
        // callback is null, otherwise WriteDevice's result. The parameter mCallBack shadows the
        // field, so the null check below tests the argument.
        Log.d("UsbManager_HID", "exchangeData data:" + message + ", timeout:" + timeout);
        // define the return value
        int ret = 0;

        if (mbIsconnected == false) {
            Log.e("UsbManager_HID", "usb device is not connected!");
            return -1;
        }

        synchronized (mOpenFlagLock) {
            // check if the instrument ports were opened,if not,return an error
            if (!mOpenFlag) {
                Log.e("UsbManager_HID", "exchangeData: fail, is not open");
                return -1;
            }
        }

        // check the communication mode is duplex and the callback is set
        if ((CommunicationMode.MODE_DUPLEX != mCommMode) ||
                (mCallBack == null)) {
            Log.e("UsbManager_HID", "exchangeData: fail, the communication mode is not duplex, or the CallBack parameter is null");
            return -2;
        }
        // Stored before writing so that WriteDevice's onSendOK and any later onReceive or onError
        // reach this callback.
        this.mCallBack = mCallBack;
        // post to USB channel.
        byte[] sendData = new byte[message.size()];
        // Unboxes each Byte, so a null element throws NullPointerException; an empty list writes
        // an empty array.
        for (int i = 0; i < sendData.length; i++) {
            sendData[i] = message.get(i);
        }

        ret = WriteDevice(sendData);

        return ret;
    }

    public int WriteDevice(byte[] datas) {
        // A negative result is passed straight back; any non-negative result becomes 0 once
        // onSendOK has fired.
        int retval = mUsbManager.writeDevice_hid(datas, TIME_OUT);
        if (retval < 0) {
            Log.e("UsbManager_HID", "HID exchangeData: fail, ret=" + retval);
            return retval;
        }
        Log.d("UsbManager_HID", "HID exchangeData: success");
        mCallBack.onSendOK();
        return 0;
    }

    //cancel send data
    @Override
    public synchronized int cancelExchange() {
        Log.d("UsbManager_HID", "cancelExchange()");
        int ret = 0;
        byte[] data = null;
        if (mbIsconnected == false) {
            Log.e("UsbManager_HID", "cancelExchange: usb device is not connected!");
            return -1;
        }

        synchronized (mOpenFlagLock) {
            // check if the instrument ports were opened,if not,return an error
            if (!mOpenFlag) {
                Log.e("UsbManager_HID", "cancelExchange: fail, is not open");
                return -1;
            }
        }

        if (CommunicationMode.MODE_DUPLEX != mCommMode) {
            Log.e("UsbManager_HID", "cancelExchange: fail, the communication mode is not duplex");
            return -2;
        }

        // Cancel is written as its own frame type with zero length and no payload, through
        // writeDevice rather than writeDevice_hid.
        byte normal_type = 0x16;
        ret = mUsbManager.writeDevice(normal_type, 0, data, TIME_OUT);//Cancel
        if (ret < 0) {
            Log.e("UsbManager_HID", "cancelExchange: send fail, ret=" + ret);
            return ret;
        }
        Log.d("UsbManager_HID", "cancelExchange: success");
        if (mCallBack != null) {
            mCallBack.onError(CANCEL_SUCCESS, "Cancel success.");
        }
        // Returns the non-negative write result, which is not necessarily 0.
        return ret;
    }

    @Override
    public void onReceive(byte type, int len, byte[] data) {
        // Called by the USB layer. type and len are only logged; the callback receives the data
        // array alone.
        Log.i("UsbManager_HID", "HID onReceive: suceess!" + " type:[" + type + "]" + "len:[" + len + "]" + "data:[" + data + "]");
        if (mCallBack == null) {
            Log.e("UsbManager_HID", "HID onReceive: fail, CallBack is null");
            return;
        }

        mCallBack.onReceive(data);
        Log.i("UsbManager_HID", "HID onReceive recvData=" + data);
    }

    @Override
    public void onError(int errorCode) {
        // Known frame errors are forwarded with a text message. Any other code,
        // FRAME_DATA_LENGTH_ERROR among them, is dropped without reaching the callback.
        Log.d("UsbManager_HID", "onError! " + errorCode);
        if (mCallBack == null) {
            Log.e("UsbManager_HID", "onError: fail, CallBack is null");
            return;
        }

        if (errorCode == FRAME_STX_ERROR) {
            mCallBack.onError(errorCode, "protocol stx error");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] protocol stx error");
        } else if (errorCode == FRAME_VERSION_ERROR) {
            mCallBack.onError(errorCode, "protocol version error");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] protocol version error");
        } else if (errorCode == FRAME_LENGTH_ERROR) {
            mCallBack.onError(errorCode, "protocol length error");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] protocol length error");
        } else if (errorCode == FRAME_LRC_ERROR) {
            mCallBack.onError(errorCode, "protocol lrc error");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] protocol lrc error");
        } else if (errorCode == FRAME_ETX_ERROR) {
            mCallBack.onError(errorCode, "protocol etx error");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] protocol etx error");
        } else if (errorCode == FRAME_USB_UNPLUG_ERROR) {
            mCallBack.onError(errorCode, "usb device unpluged");
            // Runs after the callback has been notified, so the callback sees the unplug while the
            // device still counts as open.
            closeDevice();
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] usb device unpluged");
        } else if (errorCode == FRAME_LOST_PACKAGE) {
            mCallBack.onError(errorCode, "package lost");
            Log.d("UsbManager_HID", "onError: code[" + errorCode + "] package lost");
        } else {
            return;
        }
    }

    /*************************************************************************************************/
    /******************* Conenct operation ***********************************************************/

    /*
     * Open Device
     */
    @Override
    public int openDevice(String deviceName) {
        // Every overload funnels into the four-argument form. This one and the CommParameter one
        // pass a null callback, so the two-argument exchangeData returns -2 until setCallBack is
        // called.
        return this.openDevice(deviceName, (CommParameter) null);
    }

    @Override
    public int openDevice(String deviceName, CommParameter commParameter) {
        return this.openDevice(deviceName, commParameter, null, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public synchronized int openDevice(String deviceName, CommunicationCallBack mCallBack) {
        return this.openDevice(deviceName, null, mCallBack, CommunicationMode.MODE_DUPLEX);
    }

    @Override
    public int openDevice(String deviceName, CommunicationCallBack mCallBack, CommunicationMode commMode) {
        return this.openDevice(deviceName,null, mCallBack, commMode);
    }

    @Override
    public int openDevice(String deviceName, CommParameter commParameter,
                                       CommunicationCallBack mCallBack, CommunicationMode commMode) {
        synchronized (mOpenFlagLock) {

            Log.d("UsbManager_HID", "OpenDevice");
            int ret = 0;
            // A second open returns 0 without replacing the callback or mode given the first time.
            if (mOpenFlag) {// already open.
                Log.e("UsbManager_HID", "OpenDevice: already open");
                return 0;
            }

            // Only duplex is accepted; -5 is returned before UsbManagerAPI is touched.
            if (CommunicationMode.MODE_DUPLEX != commMode) {
                Log.e("UsbManager_HID", "OpenDevice: fail, the communication mode is not duplex");
                return -5;
            }

            mUsbManager = UsbManagerAPI.getInstance(mContext);// 实例化工具类

            // Runs the helper while still holding mOpenFlagLock, so its flag updates are guarded.
            ret = openDevice(mCallBack, commMode);

            return ret;
        }
    }

    /**
     * Registers this object as the UsbCallback in HID mode. Flags, callback and mode change only
     * when UsbManagerAPI.openDevice returns 0; otherwise its code is returned and the state is
     * left as it was.
     */
    public int openDevice(CommunicationCallBack mCallBack, CommunicationMode commMode) {
        int retval = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_HID);
        if (retval == 0) {
            mOpenFlag = true;
            this.mCallBack = mCallBack;
            this.mCommMode = commMode;
            Log.d("UsbManager_HID", "HID OpenDevice: success");
            mbIsconnected = true;
            return 0;
        }

        Log.e("UsbManager_HID", "HID OpenDevice: fail, ret=" + retval);
        return retval;
    }

    /*
     * Close Device
     */
    @Override
    public synchronized void closeDevice() {
        synchronized (mOpenFlagLock) {
            // When not open this does nothing, so repeated calls and the unplug path have no
            // further effect.
            if (mOpenFlag) {
                mUsbManager.closeDevice();
                mOpenFlag = false;
                Log.d("UsbManager_HID", "closeDevice: success");
                mbIsconnected = false;
            }
        }
    }

    @Override
    public synchronized void closeResource() {

    }

    /*
     * Start Discovery
     */
    public synchronized Map<String, String> startDiscovery(Context mContext) {
        // The context stored at construction is used, not the argument. This can fetch mUsbManager
        // before any open, and openDevice fetches it again anyway.
        Log.d("UsbManager_HID", "USB startDiscovery...");
        if (mUsbManager == null)
            mUsbManager = UsbManagerAPI.getInstance(this.mContext);

        return mUsbManager.StartDiscovery();
    }

    @Override
    public ArrayList<DeviceInfo> getBondedDevices() {
        // Always null here, so callers get null rather than an empty list.
        return null;
    }

    /**
     * Get SDK's communication mode.
     *
     * @return If it's duplex, return 1, or return 0;
     */
    @Override
    public int getCommunicationMode() {
        if (CommunicationMode.MODE_DUPLEX == mCommMode) {
            return 1;
        }
        Log.e("UsbManager_HID", "getCommunicationMode: the communication mode is not duplex");
        return 0;
    }

    /*
     * Get call back
     */
    @Override
    public CommunicationCallBack getCallBack() {
        return mCallBack;
    }

    /*
     * Who am i(bluetooth or usb or other)?
     */
    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel() {
        return DeviceCommunicationChannel.USB_HID;
    }

    @Override
    public void breakOpenProcess() {

    }

    @Override
    public synchronized boolean isConnected() {
        return mbIsconnected;
    }

    @Override
    public void setCallBack(CommunicationCallBack mCallBack) {
        // Replaces the callback used by the two-argument exchangeData, WriteDevice, onReceive and
        // onError; no lock is taken.
        this.mCallBack = mCallBack;
    }

    @Override
    public synchronized void stopCalibrate() {
    }

    @Override
    public synchronized boolean calibrateCommParameter(String scale, CalibrateParamCallback callback) {
        // Returns true without calibrating anything.
        return true;
    }


    @Override
    public void downLoad(String filePath, DownloadCallback mCallback) {
    }

    @Override
    public void newDownload(String filePath, DownloadCallback callback) {

    }

    @Override
    public synchronized int openDeviceWithSetpin(String deviceName,
                                                 String mSetPin, CommunicationCallBack mCallBack) {
        // Returns 0 without opening the device or storing the pin or callback.
        return 0;
    }

    @Override
    public synchronized int openDeviceWithSetpin(String deviceName,
                                                 String mSetPin, CommunicationCallBack mCallBack, CommunicationMode commMode) {
        return 0;
    }

    @Override
    public void cancelDownload() {

    }

}
