package com.allavik.roampayx.library.views;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size until the text fits its width, down to half of
 * the size it was laid out with.
 */
public final class AutoResizeTextView extends TextView {
  public float maxTextSize;

  public AutoResizeTextView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    maxTextSize = getTextSize();
  }

  @Override
  public void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
    super.onTextChanged(text, start, before, after);
    fitText(getWidth());
  }

  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    fitText(w);
  }

  public void fitText(final int width) {
    final int available = width - getPaddingLeft() - getPaddingRight();
    if (available <= 0 || maxTextSize <= 0) {
      return;
    }
    final TextPaint paint = new TextPaint(getPaint());
    float size = maxTextSize;
    paint.setTextSize(size);
    final String text = getText().toString();
    // Steps of one pixel keep the largest size that still fits.
    while (size > maxTextSize / 2 && paint.measureText(text) > available) {
      size -= 1;
      paint.setTextSize(size);
    }
    setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
  }
}
