/*
 * Dialog that serves as the view side of audio-jack reader pairing for a LedPairingView2
 * presenter. The presenter is handed in through attachPresenter, started on each onResume and
 * stopped on onStop, and works with the alert, dismissal, confirmation and permission methods
 * here. Alerts go to the activity's fragment manager under fixed tags. The RECORD_AUDIO permission
 * result becomes onPairingSucceeded or onPairingFailed. The host activity must implement
 * ReaderConfirmListener, which onAttach checks.
 */
package app.settings.peripherals;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.allavik.player.android.threex.R;

import app.common.text.util.StringUtils;
import app.history.dialog.base.AlertDialogRequest;
import app.history.dialog.base.BaseDialogFragment;
import app.history.dialog.base.DialogDismisser;
import app.reader.ui.ThrottledClickListener;

public final class AudioJackReaderDialogFragment extends BaseDialogFragment implements AudioJackReaderView {
  /**
   * Matches the microphone permission result in onRequestPermissionsResult; results carrying any
   * other request code are ignored there.
   */
  private static final int REQUEST_CODE_MIC_TO_RECORD = 408;

  public interface ReaderConfirmListener {
    void onReaderConfirmed();
  }

  public LedPairingView2 presenter;
  public ReaderConfirmListener listener;

  /**
   * Inflates through the activity's inflater without attaching to the container. The left header
   * button hides the presenter's progress through a throttled click wrapper. The right one is made
   * invisible, which keeps its layout space. Touches outside no longer cancel the dialog.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LayoutInflater cloneInContext = getActivity().getLayoutInflater();
    View rootView = cloneInContext.inflate(R.layout.dialog_fragment_connectreaderviaaudiojack, container, false);

    if (rootView != null) {
      setActionBarHeader(rootView, getString(R.string.settings_connectnewreader_dialog_viaaudiojack_title), null);

      View button  = rootView.findViewById(R.id.actionbar_button_left);
      button.setOnClickListener(ThrottledClickListener.wrap(view -> {
        presenter.hideProgress();
      }));
      button.setVisibility(View.VISIBLE);
      button = rootView.findViewById(R.id.actionbar_button_right);
      button.setVisibility(View.INVISIBLE);

      getDialog().setCanceledOnTouchOutside(false);
      getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    return rootView;
  }

  @Override public void attachPresenter(LedPairingView2 presenter) {
    this.presenter = presenter;
  }

  /**
   * Touch-outside and back cancellation are both off, so the alert closes only through one of its
   * two buttons.
   */
  @Override public void showPortConfirmationDialog() {
    AlertDialogRequest request = new AlertDialogRequest(getString(R.string.common_alert_audiojackcardreaderconfirmation_title),
        getString(R.string.common_alert_audiojackcardreaderconfirmation_message), "DIALOG_READER_IN_AUDIOJACK_PORT_CONFIRMATION");
    request.positiveText = getString(R.string.common_alert_audiojackcardreaderconfirmation_button_positive);
    request.negativeText = getString(R.string.common_alert_audiojackcardreaderconfirmation_button_negative);
    request.useTransaction = false;
    request.cancelableTouch = false;
    request.cancelableBack = false;
    request.show(getActivity().getSupportFragmentManager());
  }

  /**
   * Dismisses, rather than shows, the alert that showAlreadyConnectedDialog opens, matched by the
   * same tag string.
   */
  @Override public void showAlreadyConnectedPrompt() {
    DialogDismisser.dismissDialog("DIALOG_ALREADY_CONNECTED_VIA_AUDIOJACK", getActivity().getSupportFragmentManager());
  }

  @Override public void showAlreadyConnectedDialog() {
    AlertDialogRequest request = new AlertDialogRequest(getString(R.string.settings_connectnewreader_dialog_viaaudiojackalreadyconnected_title),
        getString(R.string.settings_connectnewreader_dialog_viaaudiojackalreadyconnected_message), "DIALOG_ALREADY_CONNECTED_VIA_AUDIOJACK");
    request.positiveText = getString(R.string.settings_connectnewreader_dialog_viaaudiojackalreadyconnected_button);
    request.useTransaction = false;
    request.cancelableTouch = false;
    request.cancelableBack = false;
    request.show(getActivity().getSupportFragmentManager());
  }

  @Override public void dismissDialog() {
    dismiss();
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    try {
      listener = (ReaderConfirmListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(StringUtils.buildMessage(context, new StringBuilder(), " must implement ",
          ReaderConfirmListener.class));
    }
  }

  /**
   * Pairing counts as successful only when the first requested permission is RECORD_AUDIO and its
   * first result is granted. Empty arrays, as from a cancelled request, go to onPairingFailed.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == REQUEST_CODE_MIC_TO_RECORD) {
      if (permissions.length > 0 && permissions[0].equals(Manifest.permission.RECORD_AUDIO)
          && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        presenter.onPairingSucceeded();
      } else {
        presenter.onPairingFailed();
      }
    }
  }

  /**
   * presenter is used here without a null check, unlike in onStop, so attachPresenter must run
   * before the first resume.
   */
  @Override public void onResume() {
    super.onResume();
    presenter.start();
  }

  @Override public void onStop() {
    super.onStop();
    if (presenter != null) {
      presenter.stop();
    }
  }

  /**
   * listener is only assigned in onAttach, so this call needs the fragment to be attached.
   */
  @Override public void continueAfterConfirm() {
    listener.onReaderConfirmed();
  }

  @Override public void requestRecordAudioPermission() {
    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_MIC_TO_RECORD);
  }
}
