package app.payment.tender;

import app.reader.ui.PresenterView;

/**
 * Custom tip view interface.
 *
 *
 * @see PresenterView
 * @see CardEntryView
 */
public interface CustomTipView extends PresenterView<CardEntryView>
{
    /**
     * When isFixed is true the dialog shows flipper child 0, otherwise child 1.
     */
    void setFixedLabel(String label, boolean isFixed);

    void setAmountBeforeTip(String text);

    void setCustomAmount(String text);

    void setTipText(String text);

    void setAmountAfterTip(String text);
}
