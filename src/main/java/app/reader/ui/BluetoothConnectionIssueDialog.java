/*
 * Shows a help dialog for a Bluetooth reader connection issue that cannot be cancelled. It names
 * the reader from the ARG_READERNAME argument and lists three instructions, each led by a styled
 * header. Both action-bar buttons are hidden, and the positive button only dismisses the dialog.
 */
package app.reader.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

import app.device.StyledTypefaceSpan;
import app.history.dialog.base.BaseDialogFragment;

public final class BluetoothConnectionIssueDialog extends BaseDialogFragment implements View.OnClickListener {

   /**
    * Simple class name, usable as the fragment tag.
    */
   public static final String TAG3 = BluetoothConnectionIssueDialog.class.getSimpleName();


   @Override
   public void onClick(View view) {
      // Clicks from any other view are ignored.
      if (R.id.alert_button_positive == view.getId()) {
         this.dismiss();
      }

   }

   @Override
   public void setDialogTheme() {
      this.setStyle(1, 0);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated through the activity's inflater into the container without attaching, as
      // onCreateView requires.
      View view = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_bluetooth_reader_second_connection_issue, container, false);
      // With these three calls, neither an outside touch nor the back key closes the dialog, so
      // only the positive button can.
      this.getDialog().setCanceledOnTouchOutside(false);
      this.getDialog().getWindow().setSoftInputMode(2);
      this.setCancelable(false);
      View leftButton = view.findViewById(R.id.actionbar_button_left);
      leftButton.setVisibility(View.INVISIBLE);
      view.findViewById(R.id.actionbar_button_right).setVisibility(View.INVISIBLE);
      BaseDialogFragment.setActionBarHeader(view, this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_title), null);
      TextView readerLabel = (TextView)view.findViewById(R.id.settings_bluetoothreaders_dialog_connectionissuesecond_label_reader);
      // getArguments() must be non-null. A missing ARG_READERNAME is formatted as "null".
      readerLabel.setText(String.format(this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_reader), this.getArguments().getString("ARG_READERNAME")));
      TextView instructionView = (TextView)view.findViewById(R.id.settings_bluetoothreaders_dialog_connectionissuesecond_label_1_instruction);
      SpannableString header = new SpannableString(this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_1_header));
      // The styled span covers the whole header, from 0 to its length, and the plain step text is
      // appended after a space.
      header.setSpan(new StyledTypefaceSpan(), 0, header.length(), 0);
      instructionView.append(header);
      instructionView.append(" ");
      String stepText = this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_1_step);
      // the '%' in the step text is replaced by the info icon
      int iconIndex = stepText.indexOf('%');
      SpannableStringBuilder stepBuilder = new SpannableStringBuilder();
      stepBuilder.append(stepText);
      // The span covers exactly one character, at the first '%', so any later '%' stays as text.
      stepBuilder.setSpan(new ImageSpan(this.getActivity(), R.drawable.information_popup, 1), iconIndex, iconIndex + 1, 17);
      instructionView.append(stepBuilder);
      TextView secondInstructionView = (TextView)view.findViewById(R.id.settings_bluetoothreaders_dialog_connectionissuesecond_label_2_instruction);
      header = new SpannableString(this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_2_header));
      header.setSpan(new StyledTypefaceSpan(), 0, header.length(), 0);
      secondInstructionView.append(header);
      secondInstructionView.append(" ");
      secondInstructionView.append(this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_2_step));
      // The variable is reused for the third instruction, which gets only its header and no step
      // text.
      instructionView = (TextView)view.findViewById(R.id.settings_bluetoothreaders_dialog_connectionissuesecond_label_3_instruction);
      header = new SpannableString(this.getString(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_label_3_header));
      header.setSpan(new StyledTypefaceSpan(), 0, header.length(), 0);
      instructionView.append(header);
      Button positiveButton = (Button)view.findViewById(R.id.alert_button_positive);
      positiveButton.setText(R.string.settings_bluetoothreaders_dialog_connectionissuesecond_button);
      // The dialog itself is the listener, wrapped by ThrottledClickListener.wrap.
      positiveButton.setOnClickListener(ThrottledClickListener.wrap(this));
      return view;
   }
}
