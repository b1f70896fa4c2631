/*
 * A modal dialog that shows a title, an optional message, an icon and a single OK button.
 * newInstance puts every value into the fragment arguments, and onCreateView reads them back. A
 * tap on OK passes the stored cookie to the host activity and dismisses the dialog. The host must
 * implement ResultDialogListener, which onAttach checks, and the cookie lets the host tell which
 * dialog was answered.
 */
package app.reader.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.history.dialog.base.BaseDialogFragment;

/**
 * Displays a result message to the user.
 *
 */
public final class ResultDialogFragment extends BaseDialogFragment implements View.OnClickListener {

  public ResultDialogListener listener;

  /**
   * iconResId must name a drawable, since onCreateView loads it directly. cookie is any value the
   * caller wants back when OK is tapped.
   */
  public static ResultDialogFragment newInstance(String title, String message,
      boolean isErrorMessage, int iconResId, int cookie) {
    ResultDialogFragment dialog = new ResultDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("ARGKEY_TITLE", title);
    bundle.putString("ARGKEY_MESSAGE", message);
    bundle.putBoolean("ARGKEY_ISERRORMESSAGE", isErrorMessage);
    bundle.putInt("ARGKEY_ICON", iconResId);
    bundle.putInt("ARGKEY_COOKIE", cookie);
    dialog.setArguments(bundle);

    return dialog;
  }

  /**
   * Sets the proper dialog theme.
   */
  @Override
  public void setDialogTheme() {
    // A theme of 0 keeps the default theme for the no-title style.
    setStyle(STYLE_NO_TITLE, 0);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_result, null, false);

    if (dialogView != null) {
      // Both action bar buttons are hidden, which leaves OK as the only way to close the dialog.
      dialogView.findViewById(R.id.actionbar_button_left).setVisibility(View.INVISIBLE);
      dialogView.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);

      String title = getArguments().getString("ARGKEY_TITLE");
      setActionBarHeader(dialogView, title, null);

      String message = getArguments().getString("ARGKEY_MESSAGE");
      TextView messageView = (TextView) dialogView.findViewById(R.id.dialog_fragment_result_message);
      // With no message, the text view is removed. The error color applies only when a message is
      // shown and the error flag is set.
      if (message != null) {
        messageView.setText(message);
        if (getArguments().getBoolean("ARGKEY_ISERRORMESSAGE")) {
          messageView.setTextColor(getResources().getColor(R.color.text_error));
        }
      } else {
        messageView.setVisibility(View.GONE);
      }

      ImageView resultImage = (ImageView) dialogView.findViewById(R.id.dialog_fragment_result_icon);
      resultImage.setImageDrawable(
        getResources().getDrawable(getArguments().getInt("ARGKEY_ICON")));

      Button okButton = (Button) dialogView.findViewById(R.id.result_button_positive);
      okButton.setText(R.string.common_button_ok);
      okButton.setOnClickListener(ThrottledClickListener.wrap(this));


      // Don't dismiss on backbutton touch
      setCancelable(false);
      // Together with setCancelable(false), neither the back button nor a touch outside closes the
      // dialog, so only OK does.
      getDialog().setCanceledOnTouchOutside(false);
    }
    return dialogView;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // Fails at once, with a message naming the interface, when the host doesn't implement it.
      listener = (ResultDialogFragment.ResultDialogListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement " + ResultDialogFragment.ResultDialogListener.class.getName());
    }
  }

  @Override
  public void onClick(View view) {
    if (R.id.result_button_positive == view.getId()) {
      listener.onResultButtonClicked(getArguments().getInt("ARGKEY_COOKIE"));
      dismiss();
    }
  }

  /**
   * Callback for when the result dialog button is clicked.
   *
   */
  public interface ResultDialogListener {

    void onResultButtonClicked(int cookie);

  }

}
