/*
 * Four values, whose ordinals follow declaration order from NONE to FRAGMENT.
 */
package app.reader.ui;

public enum DialogRequirement {

   NONE,
   PERMISSION,
   JUSTIFICATION,
   FRAGMENT;

   private DialogRequirement() {
   }
}
