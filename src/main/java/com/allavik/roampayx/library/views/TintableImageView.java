package com.allavik.roampayx.library.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.allavik.player.android.threex.R;

/**
 * An ImageView whose color filter follows a ColorStateList for the current drawable state.
 */
public final class TintableImageView extends ImageView {
  public ColorStateList tintColors;

  public TintableImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    final TypedArray declaredXmlAttrs = context.obtainStyledAttributes(attrs,
        R.styleable.TintableImageView, 0, 0);
    // Index 0 is the first attribute in the R.styleable.TintableImageView array; the result is
    // null when the attribute is absent.
    tintColors = declaredXmlAttrs.getColorStateList(0);
    declaredXmlAttrs.recycle();
  }

  @Override public void drawableStateChanged() {
    super.drawableStateChanged();
    // Only a stateful list is re-applied on state changes; a stateless list is applied only
    // through setColorFilter(ColorStateList).
    if (tintColors != null && tintColors.isStateful()) {
      final int[] xmlStateSpec = getDrawableState();
      // Used when no state in the list matches the current drawable state.
      final int defaultColor = Color.TRANSPARENT;
      final int realColor = tintColors.getColorForState(xmlStateSpec, defaultColor);
      setColorFilter(realColor);
    }
  }

  /**
   * Stores the list so later state changes keep using it; a null argument throws at
   * getColorForState.
   */
  public void setColorFilter(final ColorStateList tintColors) {
    this.tintColors = tintColors;
    final int[] xmlStateSpec = getDrawableState();
    final int defaultColor = Color.TRANSPARENT;
    final int realColor = tintColors.getColorForState(xmlStateSpec, defaultColor);
    super.setColorFilter(realColor);
  }
}
