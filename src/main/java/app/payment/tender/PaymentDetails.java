/*
 * Payment input with enabled and submitted flags, request parameters and a reference.
 */
package app.payment.tender;

import java.util.HashMap;

public interface PaymentDetails extends PaymentInputModel
{
	boolean isEnabled();

	HashMap<String, String> getParams();

	boolean isSubmitted();

	String getReference();
}
