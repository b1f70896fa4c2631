/*
 * Describes a currency by alphabetic code, symbol and numeric code, saved under keys 0, 1 and 2.
 * Construction falls back to a US dollar default when either text is empty, and two getters expose
 * the alphabetic and numeric codes.
 */
package app.settings.flags;

import android.text.TextUtils;

import app.state.Persistable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class CurrencyInfo implements Persistable {

   @Override
   public Map<Integer, ? extends Serializable> toStateMap() {
      Map<Integer, Serializable> map = new HashMap<>(3);
      map.put(0, currencyCode);
      map.put(1, currencySymbol);
      map.put(2, currencyNumber);
      return map;
   }

   @Override
   public void fromStateMap(Map<Integer, ? extends Serializable> stateMap) {
      if (stateMap.containsKey(0)) {
         currencyCode = (String) stateMap.get(0);
      }
      if (stateMap.containsKey(1)) {
         currencySymbol = (String) stateMap.get(1);
      }
      if (stateMap.containsKey(2)) {
         // Key 2 must hold an Integer; a stored null throws when unboxed into the int field.
         currencyNumber = (Integer) stateMap.get(2);
      }
   }

   public String currencySymbol;
   public String currencyCode;
   public int currencyNumber;

   public CurrencyInfo(final String currencyCode, final String currencySymbol, final int currencyNumber) {
      // TextUtils.isEmpty treats null and zero length alike, so CurrencyInfo(null, "€", 978)
      // yields "USD", "$" and 840; the passed number is dropped along with the texts, even when it
      // is valid.
      if (TextUtils.isEmpty(currencyCode) || TextUtils.isEmpty(currencySymbol)) {

         this.currencySymbol = "$";
         this.currencyCode = "USD";
         this.currencyNumber = 840;

      } else {

         this.currencySymbol = currencySymbol;
         this.currencyCode = currencyCode;
         this.currencyNumber = currencyNumber;
      }
   }

   public String getCurrencyCode() {
      return currencyCode;
   }

   public int getNumericCode() {
      return currencyNumber;
   }
}
