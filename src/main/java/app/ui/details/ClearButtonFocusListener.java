/*
 * Shows the field's focus clear icon only while the field has focus and holds at least one
 * character, and removes it otherwise.
 */
package app.ui.details;

import android.view.View;

import com.allavik.roampayx.library.views.ClearableEditText;

public class ClearButtonFocusListener implements View.OnFocusChangeListener {
    public final ClearableEditText editText;

    public ClearButtonFocusListener(ClearableEditText editText) {
        this.editText = editText;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ClearableEditText.setClearIcon(this.editText, (!hasFocus || this.editText.length() <= 0) ? null : this.editText.focusClearIcon);
    }
}
