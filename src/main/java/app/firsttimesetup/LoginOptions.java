/*
 * Turns an integer bit mask into the set of login features it enables, starting from all four
 * features and removing each one whose bit is clear.
 */
package app.firsttimesetup;

import java.util.EnumSet;
import java.util.Set;

public final class LoginOptions {

  public final Set<Feature> enabledFeatures;

  /**
   * Each constant's bit is its flag in the mask; e.g. mask 0x5 keeps CHANGE_PASSWORD and
   * CHANGE_EMAIL.
   */
  public enum Feature {
    CHANGE_PASSWORD(0x1), SET_SECURITY_QUESTIONS(0x2), CHANGE_EMAIL(0x4), SHOW_TERMS_AND_CONDITIONS(0x8);

    public final int bit;


    Feature(int bit) {
      this.bit = bit;
    }
  }
  
  
  /**
   * Mask 0 yields an empty set; bits other than these four are ignored.
   */
  public LoginOptions(int mask) {
    enabledFeatures = EnumSet.allOf(Feature.class);
    if ((mask & Feature.CHANGE_EMAIL.bit) != Feature.CHANGE_EMAIL.bit) {
      enabledFeatures.remove(Feature.CHANGE_EMAIL);
    }
    if ((mask & Feature.CHANGE_PASSWORD.bit) != Feature.CHANGE_PASSWORD.bit) {
      enabledFeatures.remove(Feature.CHANGE_PASSWORD);
    }
    if ((mask & Feature.SET_SECURITY_QUESTIONS.bit) != Feature.SET_SECURITY_QUESTIONS.bit) {
      enabledFeatures.remove(Feature.SET_SECURITY_QUESTIONS);
    }
    if ((mask & Feature.SHOW_TERMS_AND_CONDITIONS.bit) != Feature.SHOW_TERMS_AND_CONDITIONS.bit) {
      enabledFeatures.remove(Feature.SHOW_TERMS_AND_CONDITIONS);
    }
  }
}
