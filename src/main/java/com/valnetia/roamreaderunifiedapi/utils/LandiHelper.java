/*
 * Translates between this API's connection and progress types and the imported
 * DeviceCommunicationChannel enum and the reader's four-character progress codes. The two
 * getDeviceCommunicationChannel overloads map an integer index or a CommunicationType onto a
 * channel, getCommunicationType maps a channel back, and getProgressMessage turns a hex status
 * code into a ProgressMessage. All methods are static and hold no state; input they do not
 * recognise falls to a fixed default (AUDIOJACK, UNKNOWN or ProgressMessage.Unknown) instead of
 * raising an error.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

public class LandiHelper {

    /**
     * Tag passed to LogUtils.write when getCommunicationType logs its result.
     */
    public static final String logTag = "LandiHelper";

    /**
     * Index 0 to 3 selects audio jack, Bluetooth, USB HID or USB TLV; any other value, negative
     * included, also gives AUDIOJACK, so an invalid index cannot be told apart from 0 by the
     * result.
     */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(int communicationChannel) {
        switch (communicationChannel)
        {
            case 0:
                return DeviceCommunicationChannel.AUDIOJACK;
            case 1:
                return DeviceCommunicationChannel.BLUETOOTH;
            case 2:
                return DeviceCommunicationChannel.USB_HID;
            case 3:
                return DeviceCommunicationChannel.USB_TLV;
            default:
                return DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    /**
     * Usb maps to USB_TLV, never USB_HID, so CommunicationType.Usb round-trips through
     * getCommunicationType back to Usb, while integer index 2 gives USB_HID, which maps back to
     * UNKNOWN. A null commType makes the enum switch throw NullPointerException.
     */
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(CommunicationType commType)
    {
        switch (commType)
        {
            case Bluetooth: return DeviceCommunicationChannel.BLUETOOTH;
            case AudioJack: return DeviceCommunicationChannel.AUDIOJACK;
            case Usb: return DeviceCommunicationChannel.USB_TLV;
            default: return DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    public static ProgressMessage getProgressMessage(String progressMessage) {
        // Stays Unknown when no branch below matches, e.g. for "c0d3" or an empty string.
        ProgressMessage progressMessageEnum = ProgressMessage.Unknown;

        // Codes are compared with equalsIgnoreCase, so "C00A" and "c00a" reach the same branch; a
        // null argument throws NullPointerException at this first comparison. Branches are tested
        // in order, but no code appears in more than one condition, so their order does not change
        // the result.
        if (progressMessage.equalsIgnoreCase("c000")) // Card Inserted
        {
            // c000 to c01b form a contiguous run, each mapped to its own value except c018, which
            // shares CardRemoved with c0fb.
            progressMessageEnum = ProgressMessage.CardInserted;
        }
        else if (progressMessage.equalsIgnoreCase("c001")) // Application Selection Started
        {
            progressMessageEnum = ProgressMessage.ApplicationSelectionStarted;
        }
        else if (progressMessage.equalsIgnoreCase("c002")) // Application Selection Completed
        {
            progressMessageEnum = ProgressMessage.ApplicationSelectionCompleted;
        }
        else if (progressMessage.equalsIgnoreCase("c003")) // First Pin Entry Prompt
        {
            progressMessageEnum = ProgressMessage.FirstPinEntryPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c004")) // Retry Pin Entry Prompt
        {
            progressMessageEnum = ProgressMessage.RetrytPinEntryPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c005")) // Last Pin Entry Prompt
        {
            progressMessageEnum = ProgressMessage.LasttPinEntryPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c006")) // Pin Entry In Progress
        {
            progressMessageEnum = ProgressMessage.PinEntryInProgress;
        }
        else if (progressMessage.equalsIgnoreCase("c007")) // Pin Entry Successful
        {
            progressMessageEnum = ProgressMessage.PinEntrySuccessful;
        }
        else if (progressMessage.equalsIgnoreCase("c008")) // Pin Entry failed
        {
            progressMessageEnum = ProgressMessage.PinEntryFailed;
        }
        else if (progressMessage.equalsIgnoreCase("c009")) // Reinsert Card
        {
            progressMessageEnum = ProgressMessage.ReinsertCard;
        }
        else if (progressMessage.equalsIgnoreCase("c00a"))
        {
            // c00a has no inline label; it maps to ICCErrorSwipeCard, a value distinct from
            // SwipeErrorReswipeMagStripe used for c00b.
            progressMessageEnum = ProgressMessage.ICCErrorSwipeCard;
        }
        else if (progressMessage.equalsIgnoreCase("c00b")) // Swipe Error Re-Swipe Magnetic Stripe
        {
            progressMessageEnum = ProgressMessage.SwipeErrorReswipeMagStripe;
        }
        else if (progressMessage.equalsIgnoreCase("c00c")) // Please Insert Card
        {
            progressMessageEnum = ProgressMessage.PleaseInsertCard;
        }
        else if (progressMessage.equalsIgnoreCase("c00d")) // Contactless Transaction Reverted To Contact
        {
            progressMessageEnum = ProgressMessage.ContactlessTransactionRevertedToContact;
        }
        else if (progressMessage.equalsIgnoreCase("c00e")) // Multiple Contactless Cards Detected
        {
            progressMessageEnum = ProgressMessage.MultipleContactlessCardsDetected;
        }
        else if (progressMessage.equalsIgnoreCase("c00f"))// Card Holder Pressed Cancel Key
        {
            progressMessageEnum = ProgressMessage.CardHolderPressedCancelKey;
        }
        else if (progressMessage.equalsIgnoreCase("c010"))// Error Reading Contactless Card
        {
            progressMessageEnum = ProgressMessage.ErrorReadingContactlessCard;
        }
        else if (progressMessage.equalsIgnoreCase("c011"))// Contactless Card Still In Field
        {
            progressMessageEnum = ProgressMessage.ContactlessCardStillInField;
        }
        else if (progressMessage.equalsIgnoreCase("c012"))// First Enter New PIN Prompt
        {
            progressMessageEnum = ProgressMessage.FirstEnterNewPINPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c013"))// Validate New PIN Prompt
        {
            progressMessageEnum = ProgressMessage.ValidateNewPINPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c014"))// Retry Enter New PIN Prompt
        {
            progressMessageEnum = ProgressMessage.RetryEnterNewPINPrompt;
        }
        else if (progressMessage.equalsIgnoreCase("c015"))// PIN Change Failed
        {
            progressMessageEnum = ProgressMessage.PINChangeFailed;
        }
        else if (progressMessage.equalsIgnoreCase("c016"))// PIN Change Ended
        {
            progressMessageEnum = ProgressMessage.PINChangeEnded;
        }
        else if (progressMessage.equalsIgnoreCase("c017"))// Contactless Interface Failed Try Contact
        {
            progressMessageEnum = ProgressMessage.ContactlessInterfaceFailedTryContact;
        }
        else if (progressMessage.equalsIgnoreCase("c018"))
        {
            // c018 and, further down, c0fb both produce CardRemoved, so the two codes cannot be
            // told apart from the returned value.
            progressMessageEnum = ProgressMessage.CardRemoved;
        }
        else if (progressMessage.equalsIgnoreCase("c019"))//Card Holder Language Choice
        {
            progressMessageEnum = ProgressMessage.CardHolderLanguageChoice;
        }
        else if (progressMessage.equalsIgnoreCase("c01a"))//Please See Phone
        {
            progressMessageEnum = ProgressMessage.PleaseSeePhone;
        }
        else if (progressMessage.equalsIgnoreCase("c01b"))//Present Card Again
        {
            progressMessageEnum = ProgressMessage.PresentCardAgain;
        }
        else if (progressMessage.equalsIgnoreCase("c0fb"))
        {
            // Second code for CardRemoved, alongside c018 above.
            progressMessageEnum = ProgressMessage.CardRemoved;
        }
        else if (progressMessage.equalsIgnoreCase("c0fc"))//Card Blocked
        {
            progressMessageEnum = ProgressMessage.CardBlocked;
        }
        else if (progressMessage.equalsIgnoreCase("c0fd"))//Not Authorized
        {
            progressMessageEnum = ProgressMessage.NotAuthorized;
        }
        else if (progressMessage.equalsIgnoreCase("c0fe"))//Complete Card Remove
        {
            progressMessageEnum = ProgressMessage.CompleteCardRemove;
        }
        else if (progressMessage.equalsIgnoreCase("c0ff"))//Remove Card
        {
            // c0fa follows c0ff in this chain rather than preceding it; since conditions never
            // overlap, the listing order has no effect.
            progressMessageEnum = ProgressMessage.PleaseRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0fa"))//Please Insert or Swipe Card
        {
            progressMessageEnum = ProgressMessage.InsertOrSwipeCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0e0"))//Transaction Void
        {
            // TransactionVoid is also returned for c0ed below; only c0ee gives the
            // TransactionVoidRemoveCard variant.
            progressMessageEnum = ProgressMessage.TransactionVoid;
        }
        else if (progressMessage.equalsIgnoreCase("c0e1"))//Card Read Ok -> Remove Card
        {
            progressMessageEnum = ProgressMessage.CardReadOkRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0f8"))//Processing Transaction
        {
            progressMessageEnum = ProgressMessage.ProcessingTransaction;
        }
        else if (progressMessage.equalsIgnoreCase("c0e2"))//Card Holder Bypassed PIN
        {
            progressMessageEnum = ProgressMessage.CardHolderBypassedPIN;
        }
        else if (progressMessage.equalsIgnoreCase("c0e3") || //Not Accepted
                progressMessage.equalsIgnoreCase("c0e6"))
        {
            // The returned value alone does not tell c0e3 from c0e6; only the raw string keeps
            // that distinction.
            progressMessageEnum = ProgressMessage.NotAccepted;
        }
        else if (progressMessage.equalsIgnoreCase("c0e4"))//Processing -> Do Not Remove Card
        {
            progressMessageEnum = ProgressMessage.ProcessingDoNotRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0e5"))//Authorizing
        {
            progressMessageEnum = ProgressMessage.Authorizing;
        }
        else if (progressMessage.equalsIgnoreCase("c0e7") || //Not Accepted -> Remove Card
                progressMessage.equalsIgnoreCase("c0ea"))
        {
            // As with NotAccepted above, c0e7 and c0ea collapse into one value, and the raw string
            // is the only way to tell them apart.
            progressMessageEnum = ProgressMessage.NotAcceptedRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0e8"))//Card Error
        {
            progressMessageEnum = ProgressMessage.CardError;
        }
        else if (progressMessage.equalsIgnoreCase("c0e9"))//Card Error -> Remove Card
        {
            progressMessageEnum = ProgressMessage.CardErrorRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0eb"))//Cancelled
        {
            progressMessageEnum = ProgressMessage.Cancelled;
        }
        else if (progressMessage.equalsIgnoreCase("c0ec"))//Cancelled -> Remove Card
        {
            progressMessageEnum = ProgressMessage.CancelledRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0ed"))// "Transaction Void"
        {
            progressMessageEnum = ProgressMessage.TransactionVoid;
        }
        else if (progressMessage.equalsIgnoreCase("c0ee"))//Transaction Void -> Remove Card
        {
            progressMessageEnum = ProgressMessage.TransactionVoidRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0ef"))//Unknown AID
        {
            progressMessageEnum = ProgressMessage.UnknownAID;
        }
        else if (progressMessage.equalsIgnoreCase("c0d0"))//Approved
        {
            progressMessageEnum = ProgressMessage.Approved;
        }
        else if (progressMessage.equalsIgnoreCase("c0d1"))//Complete -> Remove Card
        {
            progressMessageEnum = ProgressMessage.CompleteRemoveCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0d2"))//Complete
        {
            progressMessageEnum = ProgressMessage.Complete;
        }
        else if (progressMessage.equalsIgnoreCase("c0b1"))//Insert card
        {
            // Codes c0b1 to c0b7, c0c0 to c0c8 and c0d4 to c0d7 all map to Wait-prefixed values
            // kept separate from similarly labelled earlier ones; for example c0b1 gives
            // WaitChipCard whereas c00c gives PleaseInsertCard.
            progressMessageEnum = ProgressMessage.WaitChipCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0b2"))
        {
            progressMessageEnum = ProgressMessage.WaitSwipeCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0b3"))//Insert or Swipe card
        {
            progressMessageEnum = ProgressMessage.WaitChipAndSwipe;
        }
        else if (progressMessage.equalsIgnoreCase("c0b4"))//Tap card
        {
            progressMessageEnum = ProgressMessage.WaitTapCard;
        }
        else if (progressMessage.equalsIgnoreCase("c0b5"))//Insert or Tap card
        {
            progressMessageEnum = ProgressMessage.WaitChipAndTap;
        }
        else if (progressMessage.equalsIgnoreCase("c0b6"))//Swipe or Tap card
        {
            progressMessageEnum = ProgressMessage.WaitSwipeAndTap;
        }
        else if (progressMessage.equalsIgnoreCase("c0b7"))//Insert, Swipe or Tap card
        {
            progressMessageEnum = ProgressMessage.WaitChipSwipeAndTap;
        }
        else if (progressMessage.equalsIgnoreCase("c0c0"))//Swipe card
        {
            progressMessageEnum = ProgressMessage.WaitFallbackSwipe;
        }
        else if (progressMessage.equalsIgnoreCase("c0c1"))//Reinsert card
        {
            progressMessageEnum = ProgressMessage.WaitReinsertChip;
        }
        else if (progressMessage.equalsIgnoreCase("c0c2"))//Reinserts and swipe again
        {
            progressMessageEnum = ProgressMessage.WaitReinsertAll;
        }
        else if (progressMessage.equalsIgnoreCase("c0c3"))//Error, swipe again
        {
            progressMessageEnum = ProgressMessage.WaitSwipeError;
        }
        else if (progressMessage.equalsIgnoreCase("c0c4"))//Single tap only
        {
            progressMessageEnum = ProgressMessage.WaitTapCardCollision;
        }
        else if (progressMessage.equalsIgnoreCase("c0c5"))//Remove card
        {
            // c0c5 gives WaitCardFullRemoval, separate from PleaseRemoveCard for c0ff and
            // CompleteCardRemove for c0fe.
            progressMessageEnum = ProgressMessage.WaitCardFullRemoval;
        }
        else if (progressMessage.equalsIgnoreCase("c0c6"))
        {
            progressMessageEnum = ProgressMessage.WaitFallbackChip;
        }
        else if (progressMessage.equalsIgnoreCase("c0c7"))//See phone
        {
            progressMessageEnum = ProgressMessage.WaitPleaseSeePhone;
        }
        else if (progressMessage.equalsIgnoreCase("c0c8"))//Tap again
        {
            progressMessageEnum = ProgressMessage.WaitTapAgain;
        }
        else if (progressMessage.equalsIgnoreCase("c0d4"))
        {
            progressMessageEnum = ProgressMessage.WaitTapOther;
        }
        else if (progressMessage.equalsIgnoreCase("c0d5"))//Insert, or Tap another card
        {
            progressMessageEnum = ProgressMessage.WaitChipAndTapOther;
        }
        else if (progressMessage.equalsIgnoreCase("c0d6"))//Insert, Swipe or Tap another card
        {
            progressMessageEnum = ProgressMessage.WaitSwipeChipAndTapOther;
        }
        else if (progressMessage.equalsIgnoreCase("c0d7"))//Insert or Swipe another card
        {
            progressMessageEnum = ProgressMessage.WaitChipAndSwipeOther;
        }

        // Either the matched value or the Unknown default set at the start; the method never
        // returns null.
        return progressMessageEnum;
    }

    /**
     * Reverse of the CommunicationType overload: BLUETOOTH, AUDIOJACK and USB_TLV map back to
     * their CommunicationType, while USB_HID and anything else give UNKNOWN. A null commChannel
     * makes the switch throw NullPointerException before anything is logged.
     */
    public static CommunicationType getCommunicationType(CommunicationManagerBase.DeviceCommunicationChannel commChannel) {
        CommunicationType communicationType = CommunicationType.UNKNOWN;

        switch (commChannel)
        {
            case BLUETOOTH:
                communicationType = CommunicationType.Bluetooth;
                break;
            case AUDIOJACK:
                communicationType =  CommunicationType.AudioJack;
                break;
            case USB_TLV:
                communicationType =  CommunicationType.Usb;
                break;
            // USB_HID shares the default branch and gives UNKNOWN, so the channel produced by
            // integer index 2 does not map back to Usb.
            case USB_HID:
            default:
                communicationType = CommunicationType.UNKNOWN;
        }

        // Each call that gets past the switch logs its result under logTag, UNKNOWN included.
        LogUtils.write(logTag, "getCommunicationType::"+communicationType);
        return communicationType;
    }
}
