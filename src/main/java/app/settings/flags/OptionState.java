/*
 * Adds a selected flag to FlagState that starts equal to enabled and can change only while
 * editable. It is saved under extra key 2 only when editable, and restoring goes through the same
 * guard; the flags field takes no part in persistence.
 */
package app.settings.flags;

import app.state.FlagState;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OptionState extends FlagState {
   public boolean hasOption() {
      // True when selected, or when the inherited discounted flag is set even if nothing is
      // selected.
      return selected || discounted;
   }

   /**
    * A non-editable option ignores the call, which also blocks restored values in applyExtraState.
    */
   public void setSelected(boolean selected) {
      if (editable) {
         this.selected = selected;
      }
   }

   @Override
   public void applyExtraState(Map<Integer, ? extends Serializable> stateMap) {
      if (stateMap.containsKey(2)) {
         setSelected((Boolean) stateMap.get(2));
      }
   }

   @Override
   public Map<Integer, Serializable> extraStateMap() {
      Map<Integer, Serializable> map = new HashMap<>();
      if (editable) {
         map.put(2, selected);
      }
      return map;
   }

   /**
    * For example 7 is stored as 5 and 2 as 0; a null argument throws on unboxing.
    */
   public void setFlags(Integer flags) {
      // bit 2 is always cleared
      this.flags = flags & ~2;
   }

   public int flags;
   public boolean selected;
   public OptionState(boolean enabled, boolean editable, boolean discounted, boolean inclusive) {
      super(enabled, editable, discounted, inclusive);
      selected = enabled;
   }
}
