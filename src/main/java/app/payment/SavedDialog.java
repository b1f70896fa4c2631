/*
 * Holds the arguments of one dialog prompt so that registerEventHandler can replay it. A
 * transaction prompt fills primaryData and secondaryData and leaves both ids null. A message
 * prompt fills the ids and leaves the data null, and its secondaryId is never null because
 * RouterCallback stores an empty string in its place. registerEventHandler picks the replay method
 * by whether secondaryId is null.
 */
package app.payment;

import payment.callback.DialogCallback;
import payment.callback.InputOptions;
import app.roam.types.DisplayMessage;

/**
 * Used to save and restore registered dialog callback parameters for EventRouter
 */
public class SavedDialog {

    public DisplayMessage primaryData;
    public String primaryId;
    public DisplayMessage secondaryData;
    public String secondaryId;
    public DialogCallback.DialogType callbackType;
    public InputOptions options;
    public DialogCallback.DialogChoice mode;

    public SavedDialog(DisplayMessage data, String id, DisplayMessage data2, String id2,
                       DialogCallback.DialogType type, InputOptions opts, DialogCallback.DialogChoice ch) {
        primaryData = data;
        primaryId = id;
        secondaryData = data2;
        secondaryId = id2;
        callbackType = type;
        options = opts;
        mode = ch;
    }

    public DialogCallback.DialogChoice getMode() {
        return mode;
    }

    public InputOptions getOptions() {
        return options;
    }

    public DisplayMessage getSecondaryData() {
        return secondaryData;
    }

    public String getSecondaryId() {
        return secondaryId;
    }

    public DisplayMessage getPrimaryData() {
        return primaryData;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public DialogCallback.DialogType getCallbackType() {
        return callbackType;
    }
}
