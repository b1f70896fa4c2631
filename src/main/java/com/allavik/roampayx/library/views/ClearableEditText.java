package com.allavik.roampayx.library.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.allavik.player.android.threex.R;

import app.ui.details.ClearButtonFocusListener;
import app.ui.details.ClearButtonTextWatcher;

/**
 * Text field with a clear button at its right end, shown while it has focus and holds text; a tap
 * on the button empties the field.
 */
public class ClearableEditText extends EditText {
  /**
   * The icon shown once text is typed, and the one shown when focus comes back to a filled field.
   */
  public Drawable clearIcon;
  public Drawable focusClearIcon;
  /**
   * The icon now drawn at the right end, or null when none is.
   */
  public Drawable shownIcon;

  public ClearableEditText(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    clearIcon = getResources().getDrawable(R.drawable.edittext_clear);
    clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
    focusClearIcon = clearIcon;

    addTextChangedListener(new ClearButtonTextWatcher(this));
    setOnFocusChangeListener(new ClearButtonFocusListener(this));
  }

  /**
   * Shows the icon at the right end, keeping the other compound drawables; null removes it.
   */
  public static void setClearIcon(final ClearableEditText editText, final Drawable icon) {
    final Drawable[] drawables = editText.getCompoundDrawables();
    editText.setCompoundDrawables(drawables[0], drawables[1], icon, drawables[3]);
    editText.shownIcon = icon;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // A touch lifted over the icon clears the text instead of moving the cursor.
    if (shownIcon != null && event.getAction() == MotionEvent.ACTION_UP
        && event.getX() >= getWidth() - getPaddingRight() - shownIcon.getBounds().width()) {
      setText("");
      return true;
    }
    return super.onTouchEvent(event);
  }
}
