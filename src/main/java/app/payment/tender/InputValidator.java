/*
 * Wraps a TextLengthValidator created once at construction for presenters to call.
 */
package app.payment.tender;

import app.device.TextLengthValidator;

public class InputValidator {

   public TextLengthValidator validator;

   public InputValidator() {
      validator = new TextLengthValidator();
   }
}
