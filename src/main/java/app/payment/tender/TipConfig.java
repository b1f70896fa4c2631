/*
 * Read-only tip and payment settings on top of PaymentInputModel: chip flow outcome, reader link
 * type, tip, prompt, signature, offline and receipt flags, and session data.
 */
package app.payment.tender;

import app.roam.types.ReaderCommType;

import java.util.HashMap;

public interface TipConfig extends PaymentInputModel
{
	ChipFlowOutcome getChipFlowOutcome();

	ReaderCommType getReaderCommType();

	boolean isTipEnabled();

	boolean isTipPromptEnabled();

	boolean isSignatureRequired();

	boolean isEnabled();

	HashMap<String, String> getParams();

	boolean isSubmitted();

	String getReference();

	boolean isOfflineEnabled();

	boolean isReceiptEnabled();
}
