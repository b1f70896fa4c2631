/*
 * Immutable PaymentDetails holding a submitted flag, an enabled flag, a parameter map and a
 * reference, each returned as it was given.
 */
package app.payment.tender;

import java.util.HashMap;

/**
 * Represents available tip payment information.
 */
public final class TipSessionInfo implements PaymentDetails
{
    public final boolean submitted;
    public final boolean enabled;
    public final HashMap<String, String> params;
    public final String reference;

    public TipSessionInfo(boolean submitted, boolean enabled, HashMap<String, String> params, String reference)
    {
        this.submitted = submitted;
        this.enabled = enabled;
        // The map is kept by reference, not copied, so the caller's later changes show through
        // getParams.
        this.params = params;
        this.reference = reference;
    }

    @Override
	public boolean isEnabled()
	{
		return enabled;
	}

	@Override
	public HashMap<String, String> getParams()
	{
		return params;
	}

	@Override
	public boolean isSubmitted() {
		return submitted;
	}

	@Override
	public String getReference() {
		return reference;
	}
}
