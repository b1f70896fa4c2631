/*
 * Holds a fixed list of 28 dialog tags in insertion order. Because it is an ArrayList of strings,
 * a tag can be checked with contains or indexOf.
 */
package app.reader.ui;

import java.util.ArrayList;

public class DialogIdList extends ArrayList<String> {

   /**
    * Tags are added in the constructor, so each new instance starts with the same 28 entries.
    * DIALOG_INVALID_SESSION matches the key that BaseFragment.mapErrorToDialogKey returns for 2100
    * and 2001. Nothing stops the list from being changed after construction.
    */
   public DialogIdList(BaseReaderActivity.DialogResultHandler handler) {
      this.add("DIALOG_CONNECTION_LOST_STORE_AND_FORWARD_ALLOWED");
      this.add("DIALOG_CONNECTION_LOST_STORE_AND_FORWARD_DISALLOWED");
      this.add("confirm_logout");
      this.add("DIALOG_INVALID_SESSION");
      this.add("DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION");
      this.add("DIALOG_READER_IN_USB_PORT_CONFIRMATION");
      this.add("DIALOG_PERMISSION_REQUIRED_CAMERA");
      this.add("DIALOG_PERMISSION_REQUIRED_MICROPHONE");
      this.add("DIALOG_PERMISSION_REQUIRED_LOCATION");
      this.add("DIALOG_RECONNECT_TO_ALTERNATE_READER_VIA_AUDIOJACK");
      this.add("DIALOG_RECONNECT_TO_ALTERNATE_READER_VIA_USB");
      this.add("DIALOG_RECONNECT_TO_ALTERNATE_READER_VIA_USBORAUDIOJACK");
      this.add("DIALOG_UPDATE_FIRMWARE_NONE_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL");
      this.add("DIALOG_UPDATE_FIRMWARE_OPTIONAL_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED");
      this.add("DIALOG_UPDATE_FIRMWARE_REQUIRED_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_UNKNOWN_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_PAIR_FOR_OPTIONAL");
      this.add("DIALOG_UPDATE_FIRMWARE_PAIR_FOR_REQUIRED");
      this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_OPTIONAL");
      this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_REQUIRED");
      this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_OPTIONAL_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_ALREADYPAIRED_FOR_REQUIRED_MANUAL");
      this.add("DIALOG_UPDATE_FIRMWARE_RESULT_FAILED_OPTIONAL");
      this.add("DIALOG_UPDATE_FIRMWARE_RESULT_FAILED_REQUIRED");
      this.add("DIALOG_UPDATE_FIRMWARE_AUTOCONNECTFAILED");
      this.add("DIALOG_PERIPHERAL_BLUETOOTH_FORGET");
   }
}
