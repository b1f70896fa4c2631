/*
 * Wraps the platform ProgressDialog in one of two layouts, chosen once by the constructor flag: a
 * determinate one with a bar and a details line, or an indeterminate one with only a message. Both
 * views are built up front, but setMessage, getMessage and show each touch only the chosen one.
 */
package app.reader.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allavik.player.android.threex.R;

public final class AppProgressDialog extends ProgressDialog {
   public final TextView determinateMessage;
   public final ProgressBar progressBar;
   public final View determinateView;
   public final View indeterminateView;
   public final boolean determinate;
   public final TextView indeterminateMessage;
   public final TextView progressDetails;

   /**
    * Both layouts are inflated whatever the flag says. The bar's maximum of 100 lets callers pass
    * a percentage, and setIndeterminate keeps the base dialog's own mode in step with the flag.
    */
   public AppProgressDialog(Activity activity, boolean determinate) {
      super(activity, R.style.progress_dialog_theme);
      this.determinate = determinate;
      this.determinateView = activity.getLayoutInflater().inflate(R.layout.dialog_progress_determinate, null);
      this.indeterminateView = this.getLayoutInflater().inflate(R.layout.dialog_progress_indeterminate, null);
      this.determinateMessage = (TextView)this.determinateView.findViewById(R.id.dialog_progress_message);
      this.indeterminateMessage = (TextView)this.indeterminateView.findViewById(R.id.dialog_progress_message);
      this.progressDetails = (TextView)this.determinateView.findViewById(R.id.dialog_progress_bar_details);
      this.progressBar = (ProgressBar)this.determinateView.findViewById(R.id.dialog_progress_bar);
      this.progressBar.setMax(100);
      this.setIndeterminate(!determinate);
   }

   /**
    * Reads back the chosen layout's message. Empty text comes back as null, so a message set to ""
    * reads the same as one never set.
    */
   public String getMessage() {
      String message;
      if (this.determinate) {
         message = this.determinateMessage.getText().toString();
      } else {
         message = this.indeterminateMessage.getText().toString();
      }

      String result = message;
      if (TextUtils.isEmpty(message)) {
         result = null;
      }

      return result;
   }

   @Override
   public void setMessage(final CharSequence message) {
      if (this.determinate) {
         this.determinateMessage.setText(message);
      } else {
         this.indeterminateMessage.setText(message);
      }
   }

   @Override
   public void show() {
      // The content view is set after super.show() because the base dialog installs its own layout
      // during the first show, and that layout would replace one set earlier.
      super.show();
      View contentView;
      if (this.determinate) {
         contentView = this.determinateView;
      } else {
         contentView = this.indeterminateView;
      }

      this.setContentView(contentView);
   }
}
