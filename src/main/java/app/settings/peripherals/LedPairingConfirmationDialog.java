/*
 * Shows a set of reader LED sequences in a dialog that cannot be cancelled, and lets the user
 * confirm, cancel or restart pairing, acting as the passive view for a ReaderControl presenter.
 * The host activity, cast in onAttach, supplies progress spinners, error display and restart
 * handling. The presenter is injected through attachPresenter, started in onResume and stopped in
 * onPause. attachPresenter must run before the fragment resumes, and onCreateView must run before
 * the presenter calls any show, hide or bind method, because those use the views cached there.
 */
package app.settings.peripherals;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.alnolix.mpos.sdk.views.LedPairingView;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;
import app.reader.ui.ThrottledClickListener;
import app.util.StringUtils;

import java.util.List;

/**
 *view class for reader LED sequence confirmation.
 */
public final class LedPairingConfirmationDialog
        extends BaseDialogFragment implements LedPairingViewContract
{
    /** presenter 上下文 */
    public ReaderControl presenter;
    /** 顯示序列的對話框視圖 */
    public LedPairingView ledView;
    /** 操作列左側按鈕 */
    public View actionLeft;
    /** 操作列右側按鈕 */
    public View actionRight;
    /** 指示程序控制按鈕正確匹配LED序列 */
    public Button confirmButton;
    /** 取消整個配對過程的按鈕 */
    public Button cancelButton;
    /** 重新啟動配對流程的按鈕 */
    public Button restartButton;
    /** 宿主活動的回呼介面 */
    public LedPairingConfirmationListener listener;

    /**
     * Overridden with an empty body, so this dialog applies no theme of its own at this hook.
     */
    @Override
    public void setDialogTheme()
    {

    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        try
        {
            // The hosting activity must implement the listener; a failed cast is rethrown with a
            // message naming the context and the required interface.
            listener = (LedPairingConfirmationListener) context;
        }
        catch (final ClassCastException e)
        {
            throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ", LedPairingConfirmationListener.class));
        }
    }

    @Override
    public void attachPresenter(ReaderControl presenter)
    {
        // The presenter must be set before the dialog resumes, since onResume calls
        // presenter.start() on this field directly.
        this.presenter = presenter;
    }

    /**
     * LED 配對確認回呼介面
     */
    public interface LedPairingConfirmationListener extends BaseDialogFragment.DialogHost
    {
        /** 顯示錯誤 */
        void showError();

        /** 通知宿主重新啟動配對過程 */
        void onRestartRequested();
    }

    /**
     * 要求宿主重新開始配對歷程。
     */
    @Override
    public void requestRestart()
    {
        listener.onRestartRequested();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starting on each resume pairs with stop() in onPause, so the presenter runs only while
        // the dialog is in the foreground.
        presenter.start();
    }

    /**
     * 載入要顯示的序列的工具方法。
     */
    @Override
    public void loadSequences()
    {
        //從參數載入序列
        final List<LedSequence> seqs = presenter.getLedSequences(getArguments().getStringArrayList("ARGKEY_SEQUENCES"));
        // The presenter has already turned the argument strings into LedSequence objects, so the
        // dialog must be created with arguments holding the "ARGKEY_SEQUENCES" list.
        ledView.show(seqs);
    }

    /**
     * 顯示順序的方法
     *
     * @param sequences 要顯示的序列
     */
    @Override
    public void showSequences(final List<LedSequence> sequences)
    {
        ledView.show(sequences);
    }

    /**
     * 警示託管器顯示任務列旋轉的方法。
     */
    @Override
    public void showProgress()
    {
        // Uses the generic progress text, unlike showPairingProgress, which passes the
        // pairing-specific text.
        listener.showProgress(getString(R.string.common_progress_generic));
    }

    /**
     * Alerts the host to hide the task bar spinner.
     */
    @Override
    public void hideProgress()
    {
        listener.hideProgress();
    }

    /**
     * 關閉對話方塊
     */
    @Override
    public void closeDialog()
    {
        this.dismiss();
    }

    /**
     * 警示宿主顯示錯誤。
     */
    @Override
    public void showError()
    {
        listener.showError();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Inflates through the activity's inflater and caches the action-bar buttons, the LED view
        // and the three buttons that the presenter's later hide and bind calls rely on.
        View retVal = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_led_pairing_confirmation, container, false);
        setActionBarHeader(retVal, getString(R.string.settings_bluetoothreaders_dialog_pairvialedconfirmation_title), null);
        actionLeft = retVal.findViewById(R.id.actionbar_button_left);
        actionRight = retVal.findViewById(R.id.actionbar_button_right);
        this.ledView = (LedPairingView) retVal.findViewById(R.id.settings_led_pairing_confirmation_sequence);
        this.confirmButton = (Button) retVal.findViewById(R.id.settings_led_pairing_confirmation_button_confirm);
        this.cancelButton = (Button) retVal.findViewById(R.id.settings_led_pairing_confirmation_button_cancel);
        this.restartButton = (Button) retVal.findViewById(R.id.settings_led_pairing_confirmation_button_restart);
        // Back-key cancel and outside touches are both disabled, so the user leaves only through
        // the dialog's own buttons or a closeDialog call from the presenter.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard hidden while the dialog is shown.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        return retVal;
    }

    /**
     * 隱藏右側操作按鈕。
     */
    @Override
    public void hideRightAction()
    {
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        actionRight.setVisibility(View.INVISIBLE);
    }

    /**
     * Hide the left action button.
     */
    @Override
    public void hideLeftAction()
    {
         actionLeft.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows dialog host spinner while pairing.
     */
    @Override
    public void showPairingProgress(){
        listener.showProgress(getString(R.string.settings_bluetoothreaders_progress_pairing));
    }

    /**
     * 綁定確認按鈕點擊。
     */
    @Override
    public void bindConfirmButton()
    {
        confirmButton.setOnClickListener(ThrottledClickListener.wrap((view) ->
        {
            // Confirm only informs the presenter; the dialog does not dismiss itself here and
            // leaves closing to closeDialog.
            presenter.confirmPairing();
        }));
    }

    /**
     * binds cancel button click.
     */
    @Override
    public void bindCancelButton()
    {
        cancelButton.setOnClickListener(ThrottledClickListener.wrap((view) ->
        {
            // Cancel likewise only informs the presenter, which decides whether to close the
            // dialog or notify the host through this view.
            presenter.cancelPairing();
        }));
    }

    /**
     * 綁定重新啟動按鈕按。
     */
    @Override
    public void bindRestartButton()
    {
        restartButton.setOnClickListener(ThrottledClickListener.wrap((view) ->
        {
            // Restart goes to the presenter first; the host hears of it only if the presenter
            // calls requestRestart.
            presenter.restartPairing();
        }));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the presenter so it does not drive views while paused; the matching start is in
        // onResume.
        presenter.stop();
    }
}
