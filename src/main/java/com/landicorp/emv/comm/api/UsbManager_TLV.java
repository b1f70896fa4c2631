/*
 * Specializes the HID USB manager for TLV-mode exchange. openDevice opens the USB layer in TLV
 * mode with this object as its receive callback. WriteDevice sends payloads tagged 0x11, and
 * onReceive routes incoming payloads to the registered CommunicationCallBack by type byte. One
 * shared instance lives in a static field, created by the Context overload of getInstance.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;
import android.util.Log;

import com.landicorp.usb.manager.UsbCallback;
import com.landicorp.usb.parser.ParserThread;

public class UsbManager_TLV extends UsbManager_HID implements UsbCallback
{
    public static UsbManager_TLV instance = null;

    /**
     * Never creates the instance, so this returns null until the Context overload has run.
     */
    public static synchronized UsbManager_TLV getInstance()
    {
        if (UsbManager_TLV.instance != null)
        {
            return UsbManager_TLV.instance;
        }
        else
        {
            return null;
        }
    }

    /**
     * Creates the instance on the first call with a non-null context; later calls return it and
     * ignore their context.
     */
    public static synchronized UsbManager_TLV getInstance(Context contetx)
    {
        Log.d("UsbManager_TLV", "UsbManager_TLV version=" + UsbManager_TLV.getLibVersion());
        if (UsbManager_TLV.instance != null)
        {
            return UsbManager_TLV.instance;
        }

        if (contetx != null)
        {
            UsbManager_TLV.instance = new UsbManager_TLV(contetx);
        }

        return UsbManager_TLV.instance;
    }

    public UsbManager_TLV(Context context)
    {
        super(context);
    }

    public static String getLibVersion()
    {
        return "1.1.6.1008";
    }

    @Override
    public int WriteDevice(byte[] sendedData)
    {
        // Tags the payload with 0x11, the type onReceive treats as data, and allows 3000 for the
        // write. openDevice must run first because it sets mCallBack.
        int ret = mUsbManager.writeDevice((byte) 0x11, sendedData.length, sendedData, 3000);
        if (ret < 0)
        {
            Log.e("UsbManager_TLV",
                    "TLV exchangeData: fail, ret=" + ret);
            return ret;
        }

        // 发送成功
        Log.d("UsbManager_TLV", "TLV exchangeData: success");
        // onSendOK fires before this returns 0, so a caller blocked on that callback is released
        // here.
        this.mCallBack.onSendOK();

        return 0;
    }

    @Override
    public DeviceCommunicationChannel getDeviceCommunicationChannel()
    {
        return DeviceCommunicationChannel.USB_TLV;
    }

    @Override
    public void onReceive(byte type, int recvlen, byte[] bytes)
    {
        Log.d("UsbManager_TLV", "TLV onReceive: suceess! type:["
                + type + "]len:[" + recvlen + "]data:["
                + bytes + "]");

        if (mCallBack == null)
        {
            Log.e("UsbManager_TLV", "TLV onReceive: fail, CallBack is null");
            return;
        }

        // Only the first recvlen bytes are copied. Type 0x11 goes to onReceive, 0x12 to
        // onProgress, and any other type is dropped.
        if (type == 0x11)
        {
            byte[] recvData = new byte[recvlen];
            for (int j = 0; j < recvlen; j++)
            {
                recvData[j] = bytes[j];
            }

            mCallBack.onReceive(recvData);

            Log.d("UsbManager_TLV", "TLV onReceive recvData=" + recvData);
        }
        else if (type == 0x12)
        {
            byte[] recvData = new byte[recvlen];
            for (int j = 0; j < recvlen; j++)
            {
                recvData[j] = bytes[j];
            }

            mCallBack.onProgress(recvData);

            Log.d("UsbManager_TLV", "TLV onProgress recvData=" + recvData);
        }
    }

    @Override
    public int openDevice(CommunicationCallBack eventHandler,
                          CommunicationMode commMode)
    {
        // On failure the open flag, callback and mode stay unchanged and the error code is
        // returned.
        int openRet = mUsbManager.openDevice(this, ParserThread.UsbMode.MODE_TLV);
        if (openRet != 0)
        {
            Log.e("UsbManager_TLV",
                    "TLV OpenDevice: fail, ret=" + openRet);
            return openRet;
        }

        mOpenFlag = true;
        mCallBack = eventHandler;
        mCommMode = commMode;

        // 打开成功
        Log.d("UsbManager_TLV", "TLV OpenDevice: success");

        mbIsconnected = true;

        return 0;
    }
}
