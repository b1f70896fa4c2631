/*
 * Holds what the card tender screen had reached, as final fields set once in the constructor. Each
 * TipConfig getter returns exactly one field, so a presenter that restores from this reads it back
 * through those getters and not through the field names. The wait reason and reader type come back
 * through the chip flow outcome and reader comm type getters. The response fields come back
 * through getParams, and the status message through getReference.
 */
package app.payment.tender;

import app.roam.types.ReaderCommType;

import java.util.HashMap;

/**
 * The card tender presenter's state, kept across a recreated screen: what the reader has reported
 * of the card so far, the status shown and why a card removal is awaited.
 */
public final class PaymentInputState implements TipConfig {
    public final boolean cardRemovalRequested;
    public final boolean onlineAuthStarted;
    public final boolean swipeDetected;
    public final boolean verificationStarted;
    public final boolean cardPresentAtStart;
    /**
     * The constructor keeps the caller's map itself, not a copy, so later changes to that map show
     * through getParams.
     */
    public final HashMap<String, String> savedResponseFields;
    public final boolean partialAuthAvailable;
    public final String statusMessage;
    public final ReaderCommType readerType;
    public final boolean cardDetected;
    public final ChipFlowOutcome waitReason;

    public PaymentInputState(boolean cardRemovalRequested, boolean onlineAuthStarted, boolean swipeDetected, boolean verificationStarted,
                             boolean cardPresentAtStart, HashMap<String, String> savedResponseFields, boolean partialAuthAvailable,
                             String statusMessage, ReaderCommType readerType, boolean cardDetected, ChipFlowOutcome waitReason) {
        this.cardRemovalRequested = cardRemovalRequested;
        this.onlineAuthStarted = onlineAuthStarted;
        this.swipeDetected = swipeDetected;
        this.verificationStarted = verificationStarted;
        this.cardPresentAtStart = cardPresentAtStart;
        this.savedResponseFields = savedResponseFields;
        this.partialAuthAvailable = partialAuthAvailable;
        this.statusMessage = statusMessage;
        this.readerType = readerType;
        this.cardDetected = cardDetected;
        this.waitReason = waitReason;
    }

    /**
     * The reason a card removal is awaited is what this state reports as its chip flow outcome.
     */
    @Override
    public ChipFlowOutcome getChipFlowOutcome() {
        return waitReason;
    }

    @Override
    public ReaderCommType getReaderCommType() {
        return readerType;
    }

    /**
     * The boolean getters read cardRemovalRequested, onlineAuthStarted, swipeDetected,
     * verificationStarted, cardPresentAtStart, partialAuthAvailable and cardDetected, in the order
     * they appear below; changing which field a getter returns changes what a restored screen
     * sees.
     */
    @Override
    public boolean isTipEnabled() {
        return cardRemovalRequested;
    }

    @Override
    public boolean isTipPromptEnabled() {
        return onlineAuthStarted;
    }

    @Override
    public boolean isSignatureRequired() {
        return swipeDetected;
    }

    @Override
    public boolean isEnabled() {
        return verificationStarted;
    }

    @Override
    public HashMap<String, String> getParams() {
        return savedResponseFields;
    }

    @Override
    public boolean isSubmitted() {
        return cardPresentAtStart;
    }

    @Override
    public String getReference() {
        return statusMessage;
    }

    @Override
    public boolean isOfflineEnabled() {
        return partialAuthAvailable;
    }

    @Override
    public boolean isReceiptEnabled() {
        return cardDetected;
    }
}
