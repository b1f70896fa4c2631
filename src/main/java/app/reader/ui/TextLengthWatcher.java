/*
 * Keeps a counter view showing how many characters remain before an editor reaches a maximum
 * length, and switches the counter to the error color once the limit is passed. The counter's own
 * text at construction is kept as the label shown after the number.
 */
package app.reader.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.allavik.player.android.threex.R;

public final class TextLengthWatcher implements TextWatcher {

  public final int maxLength;
  public final EditText editor;
  public final TextView counter;
  public final String counterSuffix;

  public TextLengthWatcher(EditText editor, TextView counter, int maxLength) {
    this.editor = editor;
    this.counter = counter;
    this.maxLength = maxLength;

    this.counterSuffix = counter.getText().toString();
    // Filled in before the listener is added, so the counter is correct before the first edit.
    updateCounter();

    editor.addTextChangedListener(this);
  }

  public final void updateCounter() {
    int length = editor.getText().toString().length();

    // For example, with a limit of 10, 12 typed characters and a label of left, this shows (-2
    // left) in the error color.
    counter.setText(
        "(" + (maxLength - length) + " " + counterSuffix + ")");

    boolean inRange = (length <= maxLength);
    int textColor = ContextCompat.getColor(counter.getContext(),
        (inRange ? R.color.text_default
                 : R.color.text_error));

    if (textColor != counter.getCurrentTextColor()){
    counter.setTextColor(textColor);
    }
  }

  @Override
  public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    updateCounter();
  }

  @Override
  public void afterTextChanged(Editable editable) { }

  @Override
  public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

}
