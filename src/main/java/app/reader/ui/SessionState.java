/*
 * Holds a small UI session state, with its label, enabled flag, retry count and reset flag. It is
 * Parcelable so it can travel in a Bundle or an Intent.
 */
package app.reader.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class SessionState implements Parcelable {

   public int retries;
   public boolean enabled;
   public String label;
   public boolean reset;
   public boolean pending;
   public static final Creator<SessionState> CREATOR = new Creator() {
      @Override
      public SessionState createFromParcel(Parcel parcel) {
         return new SessionState(parcel);
      }

      @Override
      public SessionState[] newArray(int size) {
         return new SessionState[size];
      }
   };

   /**
    * Defaults: no label, disabled, zero retries, no reset.
    */
   public SessionState() {
      this.label = null;
      this.enabled = false;
      this.retries = 0;
      this.reset = false;
   }

   /**
    * Must read fields in the order writeToParcel writes them: label, enabled as a byte, retries as
    * an int, then reset as a byte. Any other non-zero byte also reads as true.
    */
   public SessionState(Parcel parcel) {
      this.label = parcel.readString();
      boolean flag;
      if (parcel.readByte() != 0) {
         flag = true;
      } else {
         flag = false;
      }

      this.enabled = flag;
      this.retries = parcel.readInt();
      flag = false;
      if (parcel.readByte() != 0) {
         flag = true;
      }

      this.reset = flag;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.label);
      byte value;
      if (this.enabled) {
         value = 1;
      } else {
         value = 0;
      }

      parcel.writeByte(value);
      parcel.writeInt(this.retries);
      if (this.reset) {
         value = 1;
      } else {
         value = 0;
      }

      parcel.writeByte(value);
   }
}
