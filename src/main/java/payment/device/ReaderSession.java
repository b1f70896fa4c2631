package payment.device;

import android.content.Context;

import app.roam.model.PrintJob;
import app.roam.model.ReaderDevice;
import app.roam.types.PrinterManufacturer;
import app.roam.types.ReaderCommType;
import payment.callback.DialogCallback;

import java.util.List;

/**
 * Base class for Reader related activities.
 */
public abstract class ReaderSession {

  /**
   * Abstract lifecycle hooks; each subclass decides what starting and stopping the reader
   * involves.
   */
  public abstract void start();

  public abstract void stop();

  /**
   * Sets the callback for prompts and results. Keys and values are fixed to String, matching
   * requestSetup and DeviceManager2.
   */
  public abstract void setCallback(DialogCallback<String, String> dialogMapCallback);

  /**
   * Queries the list of available devices
   */
  public abstract List<ReaderDevice> getDevices();

  /**
   * Attempts the Initialization of the reader
   *
   * @param context context in which the app is running
   * @param manufacturer manufacturer of the device
   * @param serialNum Selected device to be initialized.
   * @param commType communication type of the device
   * @return Initialization was successful or not
   */
  public abstract boolean connect(Context context, PrinterManufacturer manufacturer, String serialNum, ReaderCommType commType);

  /**
   * Device Connection state of the reader
   *
   * @return connection state
   */
  public abstract boolean isConnected();

  /**
   * Busy state to know if the instance is already busy handling an operation or not
   *
   * @return busy state of the instance
   */
  public abstract boolean isBusy();

  /**
   * Triggers the Setup of the reader device
   *
   * @param dialogCallback callback for operation success/failure
   */
  public abstract void requestSetup(DialogCallback<String, String> dialogCallback,
      PrintJob printerSDKInitializer);

  /**
   * @param device Reader device object to process
   */
  public abstract void processDevice(ReaderDevice device);
}
