/*
 * Lays out a horizontal row whose weighted inner container takes all the width left over by a
 * right-hand arrow image. The constructor adds both children through the superclass. After that,
 * the addView and remove overrides send later children into the container, so callers fill the row
 * without touching the arrow.
 */
package com.allavik.roampayx.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allavik.player.android.threex.R;

/**
 * View containing a subview with an arrow on the right.
 */
public final class RowClickableView extends LinearLayout {
  public LinearLayout container;
  public ImageView arrow;

  public RowClickableView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    setOrientation(HORIZONTAL);

    container = new LinearLayout(getContext());
    container.setOrientation(HORIZONTAL);
    container.setGravity(Gravity.CENTER_VERTICAL);
    // Width 0 with weight 1 and MATCH_PARENT height (-1) makes the container fill whatever width
    // the arrow leaves.
    final LayoutParams containerLayoutParams = new LayoutParams(0, -1, 1.0f);
    // Calls super so the container lands in this layout; the overridden addView would try to add
    // the container into itself.
    super.addView(container, -1, containerLayoutParams);

    arrow = new ImageView(getContext());
    final LayoutParams arrowLayoutParams = new LayoutParams(-2, -1);
    // Needs arrow already assigned, since setArrowVisible dereferences it.
    setArrowVisible(true);
    // Falls back to 10 pixels of padding when no resources are available.
    final int padding = getResources() == null ? 10 :
        (int) getResources().getDimension(R.dimen.padding_arrow_right);
    arrow.setPadding(padding, padding, padding, padding);
    arrow.setImageResource(R.drawable.right_arrow);
    super.addView(arrow, -1, arrowLayoutParams);
  }

  /**
   * Show/hide the arrow.
   * @param visible A boolean indicating the arrow's visibility.
   */
  public void setArrowVisible(final boolean visible) {
    // INVISIBLE rather than GONE keeps the arrow's space, so the container's width does not change
    // when the arrow is hidden.
    arrow.setVisibility(visible ? VISIBLE : INVISIBLE);
  }

  @Override public void addView(final View child) {
    container.addView(child);
  }

  @Override public void addView(final View child, final int index) {
    container.addView(child, index);
  }

  @Override public final void addView(final View child, final int width, final int height) {
    container.addView(child, width, height);
  }

  @Override public void addView(final View child, final int index, final ViewGroup.LayoutParams params) {
    container.addView(child, index, params);
  }

  @Override public void addView(final View child, final ViewGroup.LayoutParams params) {
    container.addView(child, params);
  }

  /**
   * Reads this layout's own children, not the container's: index 0 is the container and index 1 is
   * the arrow.
   */
  @Override public View getChildAt(final int index) {
    return super.getChildAt(index);
  }

  @Override public void removeView(final View view) {
    container.removeView(view);
  }

  @Override public void removeViewAt(final int index) {
    container.removeViewAt(index);
  }
}
