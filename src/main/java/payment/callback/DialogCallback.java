/*
 * Abstract MapCallback whose prompt, card-event, card-error and result hooks all have empty
 * bodies, so a subclass overrides only the events it handles; onResponse is the one method left
 * abstract.
 */
package payment.callback;

import app.roam.types.DisplayMessage;

import java.util.Map;

public abstract class DialogCallback<K, V> implements MapCallback<K, V> {

    /**
     * All the supported list of Dialog Types
     */
    public enum DialogType {
        DIALOG_TYPE_OK, DIALOG_TYPE_YESNO, DIALOG_TYPE_YES_NO_CLEAR, DIALOG_TYPE_NUM, DIALOG_TYPE_TEXT,
        DIALOG_TYPE_SIGN, DIALOG_TYPE_TIP, DIALOG_TYPE_LIST
    }

    /**
     * Marker type with no members; ListInput and CancelInput in InputOptions implement it so that
     * either can be passed as one selection type.
     */
    public interface DialogChoice {

    }

    public void onTransactionPrompt(DisplayMessage dialogTitle, DisplayMessage dialogMessage,
            DialogType dialogType, InputOptions inputOptions, DialogChoice selectionChoice){};

    public void onMessagePrompt(String message, String inputOptions, DialogType dialogType,
            InputOptions options, DialogChoice currentSelection){};

    public void onCardEvent(DisplayMessage cardEvent){};

    public void onCardError(DisplayMessage appMessage, String errorMessage){};

    public void onResultData(Map<String, String> result){};
}
