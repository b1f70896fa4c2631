package app.payment.tender;

/**
 * Outcomes of the chip flow.
 */
public enum ChipFlowOutcome {

    /**
     * A quick chip outcome.
     */
    QuickChip,

    /**
     * A partial authorization cancellation.
     */
    PartialAuthCancellation,

    /**
     * A partial authorization where no CVM is required.
     */
    PartialAuthNoCvmRequired,

    /**
     * A cancellation during application selection.
     */
    AppSelectionCancellation,

    /**
     * An EMV decline for a contact chip card.
     */
    ContactEMVDecline
}
