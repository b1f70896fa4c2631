/*
 * Captures a finger-drawn signature as a smoothed path, draws it over a flat background and can
 * export it as a bitmap. onTouchEvent starts a stroke on each down, appends midpoint quadratic
 * segments on moves, and treats a quick second tap near the last lift as a clear. Each segment is
 * also kept as four floats in SignaturePath, along with where each stroke starts. Save and restore
 * can then carry the signature as a Serializable, and replayPath rebuilds the drawable path from
 * those lists.
 */
package com.allavik.roampayx.library.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.allavik.player.android.threex.R;

import app.common.util.CommonUtils;
import app.money.imaging.Logger;
import app.payment.tender.SignatureFragment;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

public final class SignatureView extends View {

  /**
   * A listener that is notified when the signature is started or cleared.
   */
  public static interface Listener {
  }

  public static final String TAG = SignatureView.class.getSimpleName();
  private static final float GESTURE_THRESHOLD_DP = 20.0f;
  /**
   * Milliseconds, compared with both the down-to-down gap and the up-to-up gap.
   */
  private static final float DOUBLE_CLICK_INTERVAL = 400;

  /**
   * Field initializers run after super() and before the constructor body, so these colors are
   * already set when strokePaint is built.
   */
  public int backgroundColor = ContextCompat.getColor(getContext(), R.color.signature_image_background);
  public int strokeColor = ContextCompat.getColor(getContext(), R.color.signature_image_foreground);
  public int strokeWidth = 3;

  public Listener listener;
  public SignaturePath path;
  public float prevX;
  public float prevY;
  public float lastUpX;
  public float lastUpY;
  public float downX;
  public float downY;
  public long lastDownTime;
  public long lastUpTime;
  public long downInterval;
  /**
   * True until the first valid move of a signature, and set back to true after each clear so the
   * next signature hides the hint again.
   */
  public boolean firstMove = true;

  public final Paint strokePaint;

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    final float x = event.getX();
    final float y = event.getY();

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        final long currentTime = System.currentTimeMillis();
        // On the first touch lastDownTime is 0, so the interval is huge and cannot count as a
        // double tap.
        downInterval = currentTime - lastDownTime;
        lastDownTime = currentTime;
        downX = x;
        downY = y;
        path.moveTo(x, y);
        // Records the index the next stored segment will get, marking where this stroke begins for
        // replayPath; after a first stroke of 3 segments, the second stroke records 3.
        path.strokeStarts.add(path.points.size());
        prevX = x;
        prevY = y;
        break;

      case MotionEvent.ACTION_MOVE:
        // Any NaN or infinite coordinate skips the point and returns before invalidate, leaving
        // prevX and prevY unchanged.
        if (!Float.isNaN(x) && !Float.isNaN(y) && !Float.isInfinite(x) && !Float.isInfinite(y)
            && !Float.isNaN(prevX) && !Float.isNaN(prevY) && !Float.isInfinite(prevX)
            && !Float.isInfinite(prevY)) {
          if (firstMove) {
            firstMove = false;
            if (listener != null) {
              SignatureFragment frag = ((SignatureFragment)listener);
              frag.hintView.setVisibility(INVISIBLE);
            }
          }
          try {
            final float d0 = CommonUtils.subtractDecimal(x, prevX).abs().floatValue();
            final float d1 = CommonUtils.subtractDecimal(y, prevY).abs().floatValue();
            final BigDecimal two = BigDecimal.valueOf(2);
            if (d0 >= -1 || d1 >= -1) {
              // The previous point is the control and the midpoint is the end, which smooths the
              // curve: prev (10,20) and touch (30,40) give a quad ending at (20,30).
              final float px = CommonUtils.addDecimal(x, prevX).divide(two).floatValue();
              final float py = CommonUtils.addDecimal(y, prevY).divide(two).floatValue();
              path.quadTo(prevX, prevY, px, py);
              // Keeps the control and end points so replayPath can redraw the same quad.
              path.points.add(new float[]{prevX, prevY, px, py});
              prevX = x;
              prevY = y;
            }
          } catch (Exception e) {
            Logger.log(TAG, "Invalid point " + e.getMessage(), Logger.LogLevel.DEBUG);
          }
        } else {
          return true;
        }
        break;

      case MotionEvent.ACTION_UP:
        final long ts = System.currentTimeMillis();
        // The clear needs the previous lift and the current down within 20 coordinate units on
        // each axis, plus both gaps under 400 ms. For example, a lift at (100,100) then a down at
        // (105,110) gives offsets 5 and 10, which clears.
        final long deltaSinceLastUp = ts - lastUpTime;
        lastUpTime = ts;

        // A quick second tap near the previous one clears the signature.
        if (CommonUtils.subtractDecimal(lastUpX, downX).abs().floatValue() < GESTURE_THRESHOLD_DP
            && CommonUtils.subtractDecimal(lastUpY, downY).abs().floatValue() < GESTURE_THRESHOLD_DP
            && downInterval < DOUBLE_CLICK_INTERVAL && deltaSinceLastUp < DOUBLE_CLICK_INTERVAL) {
          Logger.log(TAG, "lastDown: " + downX + ", " + downY, Logger.LogLevel.DEBUG);
          Logger.log(TAG, "  lastUp: " + lastUpX + ", " + lastUpY, Logger.LogLevel.DEBUG);
          // Resetting the Path alone is not enough: the lists must also be emptied, or a later
          // restore would replay the old strokes.
          path.reset();
          path.points.clear();
          path.strokeStarts.clear();
          invalidate();
          firstMove = true;
          if (listener != null) {
            SignatureFragment frag = ((SignatureFragment)listener);
            frag.clearSignature();
          }

        }
        // Stored after the check so the next lift compares against this one; returns without
        // invalidate because a lift adds no segment.
        lastUpX = x;
        lastUpY = y;
        return true;

      default:
        return true;
    }
    invalidate();

    return true;
  }

  public SignatureView(final Context context, final AttributeSet attrs) {
    super(context, attrs);

    strokePaint = new Paint();
    strokePaint.setAntiAlias(true);
    strokePaint.setDither(true);
    strokePaint.setColor(strokeColor);
    strokePaint.setAlpha(255);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setStrokeWidth(strokeWidth);
    path = new SignaturePath();
  }

  public Bitmap getBitmap() {
    // Uses the current view size; before layout that size is 0 and createBitmap throws.
    final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    final Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(backgroundColor);
    canvas.drawPath(path, strokePaint);
    return bitmap;
  }

  @Override
  public void onDraw(final Canvas canvas) {
    canvas.drawColor(backgroundColor);
    canvas.drawPath(path, strokePaint);
  }

  @Override
  public void onRestoreInstanceState(final Parcelable state) {
    if (state instanceof Bundle) {
      final Bundle bundle = (Bundle) state;
      backgroundColor = bundle.getInt("canvasColor");
      strokeColor = bundle.getInt("strokeColor");
      strokeWidth = bundle.getInt("strokeWidth");

      // The two lists carry the strokes, and replayPath rebuilds the drawn segments from them.
      path = (SignaturePath) bundle.getSerializable("path");
      replayPath();
      super.onRestoreInstanceState(bundle.getParcelable("instanceState"));

    } else {
      super.onRestoreInstanceState(state);
    }
  }

  @Override
  public Parcelable onSaveInstanceState() {
    final Bundle bundle = new Bundle();
    bundle.putParcelable("instanceState", super.onSaveInstanceState());
    bundle.putInt("canvasColor", backgroundColor);
    bundle.putInt("strokeColor", strokeColor);
    bundle.putInt("strokeWidth", strokeWidth);
    bundle.putSerializable("path", path);
    return bundle;
  }

  private void replayPath() {
    path.reset();
    for (int i = 0; i < path.points.size(); i++) {
      final float[] p = path.points.get(i);
      // Index 0 and each recorded stroke start begin a new subpath at that segment's control
      // point, which for a stroke's first segment is its down point.
      if (i == 0 || path.strokeStarts.contains(i)) {
        path.moveTo(p[0], p[1]);
      }
      path.quadTo(p[0], p[1], p[2], p[3]);
    }
  }

  @Override
  public void setBackgroundColor(final int color) {
    // Only stores the color used by onDraw and getBitmap; the view's own background is left
    // unchanged.
    backgroundColor = color;
  }

  /**
   * A Path marked as Serializable that also keeps the points of its quad segments.
   */
  public static class SignaturePath extends Path implements Serializable {
    /**
     * Each entry is {controlX, controlY, endX, endY} of one quad.
     */
    public final ArrayList<float[]> points = new ArrayList<float[]>();
    public final ArrayList<Integer> strokeStarts = new ArrayList<Integer>();
  }
}
