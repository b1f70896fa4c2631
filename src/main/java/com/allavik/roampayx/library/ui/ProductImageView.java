package com.allavik.roampayx.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.money.imaging.BitmapLoader;

/**
 * A product picture: shows the image saved at a path, such as a catalog item's photo.
 */
public final class ProductImageView extends ImageView {

  public ProductImageView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Loads the picture at the path; a path that gives no picture clears the view.
   */
  public void setImagePath(final String path) {
    setImageBitmap(BitmapLoader.loadBitmapFromPath(getContext().getContentResolver(), path));
  }
}
