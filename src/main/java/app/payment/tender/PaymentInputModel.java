/*
 * A presenter state type that declares no members of its own.
 */
package app.payment.tender;

import app.reader.ui.PresenterState;

public interface PaymentInputModel extends PresenterState {
}
