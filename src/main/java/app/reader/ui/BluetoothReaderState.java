package app.reader.ui;

import android.os.Parcel;
import android.os.Parcelable;

import app.money.imaging.Logger;
import app.roam.model.DeviceInfo;
import app.roam.types.ReaderCommType;
import app.roam.types.ReaderConnectionState;
import app.roam.types.ReaderModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state of the Bluetooth readers: the known readers, the connection,
 * discovery and detection modes, and related settings.
 *
 */
public final class BluetoothReaderState implements Parcelable {

  public static final String TAG = BluetoothReaderState.class.getSimpleName();

  /**
   * Reader that is marked as connected.
   *
   * @see #setConnectedReader(DeviceInfo)
   */
  public DeviceInfo connectedReader = null;

  /**
   * Detected reader; cleared by {@link #onReaderDisconnected(DeviceInfo)}.
   */
  public DeviceInfo detectedReader = null;

  public DeviceInfo setupReader = null;

  /**
   * Current reader.
   *
   * @see #setCurrentReader(DeviceInfo)
   */
  public DeviceInfo currentReader = null;

  /**
   * @see #setAutoConnectReader(DeviceInfo) sets this.
   */
  public DeviceInfo autoConnectReader = null;

  /**
   * True while connecting to a Bluetooth reader.
   */
  public boolean connecting = false;

  /**
   * True while in reader detection or setup mode.
   */
  public boolean readerDetectionMode = false;

  /**
   * True while discovering devices for Bluetooth pairing.
   *
   * @see #enterPairingDiscovery() sets this to true.
   * @see #exitPairingDiscovery() sets this to false.
   */
  public boolean pairingDiscovery = false;

  /**
   * True while the audio jack is ignored during pairing.
   *
   * @see #isIgnoringAudioJack()
   * @see #exitAudioJackIgnoreMode()
   */
  public boolean ignoringAudioJack = false;

  public String address = null;

  public boolean autoConnectEnabled = false;

  public boolean pairingEnabled = false;

  public boolean ignoreHeadsetUnplug = false;

  public boolean defaultFlag = true;

  public int modeIndex = 0;

  public String lastName = null;

  public boolean connectReaderViaUsbDialogMode = false;
  public boolean connectReaderViaAudioJackDialogMode = false;
  public boolean ajPairingSucceededMode = false;

  /**
   * True once the first-time Bluetooth pairing hint has shown; it shows again only after a new
   * sign-in, unless the user chose "don't show again".
   */
  public boolean pairingHintShown = false;

  public ReaderModel connectionType = null;

  public DialogRequirement
      connectionMode = DialogRequirement.NONE;

  /**
   * This field is transient and never written to the parcel, so it is null after unparcelling.
   * Every notify path skips a null list.
   */
  public transient List<ReaderStateListener> listeners;


  /**
   * The defaults are defaultFlag true and connectionMode NONE. Everything else starts false, null
   * or 0.
   */
  public BluetoothReaderState() { }


  /**
   * Clears the detected reader and tells the listeners that discovery stopped.
   */
  public void onReaderDisconnected(DeviceInfo reader) {
    // Clearing the reader sends onDiscoveryStopped, because notifyDiscoveryListeners is given
    // false.
    detectedReader = null;
    notifyDiscoveryListeners(false);
  }

  /**
   * Marks the given reader as connected and the previous one as connectable.
   *
   * @param reader The connected reader to set.
   */
  public void setConnectedReader(DeviceInfo reader) {
    // The old reader is released and notified before the new one is marked. Passing the same
    // reader notifies it twice, first as Connectable and then as Connected. Passing null only
    // clears the connected reader.
    if (connectedReader != null) {
      connectedReader.state = ReaderConnectionState.Connectable;
      connectedReader.notifyListeners();
    }

    if (reader != null) {
      reader.state = ReaderConnectionState.Connected;
      reader.notifyListeners();
    }

    connectedReader = reader;
  }

  /**
   * Sets the current reader and tells the listeners about it.
   *
   * @param reader Found device. Currently doesn't do any null-checks.
   */
  public void setCurrentReader(DeviceInfo reader) {
    currentReader = reader;
    Logger.log(TAG, "setCurrentBluetoothReader::" + ((reader == null) ? "null" : reader), Logger.LogLevel.DEBUG);


    // When listeners is set, each one is called, even when reader is null.
    if (listeners != null) {
      for (ReaderStateListener each : listeners) {
        each.onCurrentReaderChanged(reader);
      }
    }
  }

  public void setAutoConnectReader(DeviceInfo reader) {
    Logger.log(TAG, "setReaderToMatchDuringAutoConnection::" + ((reader == null) ? "null" : reader), Logger.LogLevel.DEBUG);
    autoConnectReader = reader;
  }


  /**
   * @see #exitReaderDetectionMode() to turn this off.
   */
  public void enterReaderDetectionMode() {
    Logger.log(TAG, "enterReaderDetectionOrSetupMode", Logger.LogLevel.DEBUG);
    readerDetectionMode = true;
  }

  /**
   * @see #exitPairingDiscovery() to turn this off.
   */
  public void enterPairingDiscovery() {
    Logger.log(TAG, "enterDiscoveryForBluetoothPairing", Logger.LogLevel.DEBUG);
    pairingDiscovery = true;
  }

  /**
   * @see #enterReaderDetectionMode() to turn this on.
   */
  public void exitReaderDetectionMode() {
    Logger.log(TAG, "exitReaderDetectionOrSetupMode", Logger.LogLevel.DEBUG);
    readerDetectionMode = false;
  }

  /**
   * @see #enterPairingDiscovery() to turn this on.
   */
  public void exitPairingDiscovery() {
    Logger.log(TAG, "exitDiscoveryForBluetoothPairing", Logger.LogLevel.DEBUG);
    pairingDiscovery = false;
  }

  /**
   * Stops ignoring the audio jack.
   */
  public void exitAudioJackIgnoreMode() {
    Logger.log(TAG, "exitIgnoreAudioJackWhilePairingMode", Logger.LogLevel.DEBUG);
    ignoringAudioJack = false;
  }

  /**
   * Clears the connecting and detection flags, so a new connection starts from scratch.
   */
  public void resetConnectionState() {
    Logger.log(TAG, "resetConnectionState", Logger.LogLevel.DEBUG);
    connecting = false;
    readerDetectionMode = false;
  }

  public void enterConnectReaderViaUsbDialogMode() {
    connectReaderViaUsbDialogMode = true;
  }

  public void exitConnectReaderViaUsbDialogMode() {
    connectReaderViaUsbDialogMode = false;
  }

  public void enterConnectReaderViaAudioJackDialogMode() {
    connectReaderViaAudioJackDialogMode = true;
  }

  public void exitConnectReaderViaAudioJackDialogMode() {
    connectReaderViaAudioJackDialogMode = false;
  }

  public void register(ReaderStateListener listener) {
    if (listeners == null) {
      listeners = new ArrayList<>();
    }
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void unregister(ReaderStateListener listener) {
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  /**
   * These getters write a debug log on every call.
   */
  public boolean isConnecting() {
    Logger.log(TAG, "isConnectingToBluetoothReader::" + connecting, Logger.LogLevel.DEBUG);
    return connecting;
  }

  public boolean isInPairingDiscovery() {
    Logger.log(TAG, "isDiscoveringForBluetoothPairing::" + pairingDiscovery, Logger.LogLevel.DEBUG);
    return pairingDiscovery;
  }

  public boolean isIgnoringAudioJack() {
    Logger.log(TAG, "isInIgnoreAudioJackWhilePairingMode::" + ignoringAudioJack, Logger.LogLevel.DEBUG);
    return ignoringAudioJack;
  }

  /**
   * Returns the current Bluetooth reader.
   */
  public DeviceInfo getCurrentReader() {
    Logger.log(TAG, "getCurrentBluetoothReader::" + currentReader, Logger.LogLevel.DEBUG);
    return currentReader;
  }

  /**
   * The reader to match during auto connection.
   *
   * @return A previously stored Bluetooth device.
   */
  public DeviceInfo getAutoConnectReader() {
    Logger.log(TAG, "getReaderToMatchDuringAutoConnection::" + autoConnectReader, Logger.LogLevel.DEBUG);
    return autoConnectReader;
  }

  public DeviceInfo getReaderForType(ReaderCommType cmdType) {
    // This switches on the ordinal, so the ReaderCommType order matters. 0 returns the current
    // reader, 1 the detected one and 2 the setup one; anything else returns null. Case 0 goes
    // through the logging getter.
    switch (cmdType.ordinal()) {
      case 0:   return getCurrentReader();
      case 1:   return detectedReader;
      case 2:   return setupReader;
      default:  return null;
    }
  }

  /**
   * Marks connecting to the Bluetooth reader as done.
   */
  public void finishConnecting() {
    Logger.log(TAG, "doneConnectingToBluetoothReader", Logger.LogLevel.DEBUG);
    connecting = false;
  }



  /**
   * The read order must match writeToParcel field for field. A new field must go into both at the
   * same position.
   */
  private BluetoothReaderState(Parcel in) {
    connectedReader = in.readParcelable(DeviceInfo.class.getClassLoader());
    detectedReader = in.readParcelable(DeviceInfo.class.getClassLoader());
    setupReader = in.readParcelable(DeviceInfo.class.getClassLoader());
    currentReader = in.readParcelable(DeviceInfo.class.getClassLoader());
    autoConnectReader = in.readParcelable(DeviceInfo.class.getClassLoader());

    // Each boolean takes one byte, and any nonzero value reads as true.
    connecting = in.readByte() != 0;
    readerDetectionMode = in.readByte() != 0;
    pairingDiscovery = in.readByte() != 0;
    ignoringAudioJack = in.readByte() != 0;
    address = in.readString();
    autoConnectEnabled = in.readByte() != 0;
    pairingEnabled = in.readByte() != 0;
    ignoreHeadsetUnplug = in.readByte() != 0;
    defaultFlag = in.readByte() != 0;

    modeIndex = in.readInt();
    lastName = in.readString();
    connectReaderViaUsbDialogMode = in.readByte() != 0;
    connectReaderViaAudioJackDialogMode = in.readByte() != 0;
    ajPairingSucceededMode = in.readByte() != 0;
    pairingHintShown = in.readByte() != 0;

    // Enums are stored by ordinal, with -1 for null. Reordering the constants changes what is read
    // back, and an ordinal past the end throws ArrayIndexOutOfBoundsException.
    int temp = in.readInt();
    connectionType = (temp == -1 ? null : ReaderModel.values()[temp]);

    temp = in.readInt();
    // A stored -1 gives null here, not the NONE default.
    connectionMode = (temp == -1 ? null : DialogRequirement.values()[temp]);
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(connectedReader, flags);
    dest.writeParcelable(detectedReader, flags);
    dest.writeParcelable(setupReader, flags);
    dest.writeParcelable(currentReader, flags);
    dest.writeParcelable(autoConnectReader, flags);

    dest.writeByte((byte) (connecting ? 1 : 0));
    dest.writeByte((byte) (readerDetectionMode ? 1 : 0));
    dest.writeByte((byte) (pairingDiscovery ? 1 : 0));
    dest.writeByte((byte) (ignoringAudioJack ? 1 : 0));

    dest.writeString(address);


    dest.writeByte((byte) (autoConnectEnabled ? 1 : 0));
    dest.writeByte((byte) (pairingEnabled ? 1 : 0));
    dest.writeByte((byte) (ignoreHeadsetUnplug ? 1 : 0));
    dest.writeByte((byte) (defaultFlag ? 1 : 0));

    dest.writeInt(modeIndex);
    dest.writeString(lastName);
    dest.writeByte((byte) (connectReaderViaUsbDialogMode ? 1 : 0));
    dest.writeByte((byte) (connectReaderViaAudioJackDialogMode ? 1 : 0));
    dest.writeByte((byte) (ajPairingSucceededMode ? 1 : 0));
    dest.writeByte((byte) (pairingHintShown ? 1 : 0));

    // These are the same -1 and ordinal encodings the parcel constructor expects.
    dest.writeInt(connectionType == null ? -1 : connectionType.ordinal());
    dest.writeInt(connectionMode == null ? -1 : connectionMode.ordinal());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Parcelable requires a static CREATOR to rebuild instances.
   */
  public static final Creator<BluetoothReaderState> CREATOR = new Creator<BluetoothReaderState>() {
    public BluetoothReaderState createFromParcel(Parcel in) {
      return new BluetoothReaderState(in);
    }

    public BluetoothReaderState[] newArray(int size) {
      return new BluetoothReaderState[size];
    }
  };




  /**
   * True calls onDiscoveryStarted and false calls onDiscoveryStopped.
   */
  public final void notifyDiscoveryListeners(boolean doClean) {
    if (listeners != null) {
      for (ReaderStateListener each : listeners) {

        if (doClean) {
          each.onDiscoveryStarted();
        } else {
          each.onDiscoveryStopped();
        }
      }
    }
  }



  /**
   * Listens to changes of the reader state.
   */
  public interface ReaderStateListener {

    void onDiscoveryStopped();

    /**
     * Called when the current reader is set.
     *
     * @param reader The new current reader, may be {@code null}.
     */
    void onCurrentReaderChanged(DeviceInfo reader);

    void onDiscoveryStarted();
  }

}
