/*
 * Keeps the clear icon in step with typing: emptying the field removes it, and the first text
 * typed into a focused field that shows no icon brings it back.
 */
package app.ui.details;

import android.text.Editable;
import android.text.TextWatcher;

import com.allavik.roampayx.library.views.ClearableEditText;

public class ClearButtonTextWatcher implements TextWatcher {
	public final ClearableEditText editText;

	public ClearButtonTextWatcher(ClearableEditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable e) {
		if (e.length() == 0) {
			ClearableEditText.setClearIcon(this.editText, null);
		} else if (this.editText.shownIcon == null && this.editText.hasFocus()) {
			ClearableEditText.setClearIcon(this.editText, this.editText.clearIcon);
		}
	}
}
