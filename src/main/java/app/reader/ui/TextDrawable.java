/*
 * Fills with one colour and draws a single label centred on top, fake-bold, anti-aliased and in
 * the given typeface.
 */
package app.reader.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public final class TextDrawable extends ColorDrawable {
    public final String label;
    public final Paint textPaint;

    public TextDrawable(String label, int backgroundColor, int textColor, int textSize, Typeface typeface) {
        super(backgroundColor);
        this.label = label;
        this.textPaint = new Paint();
        this.textPaint.setColor(textColor);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setTextSize((float)textSize);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(typeface);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = this.getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // The x value is the middle because alignment is CENTER. The y value moves the baseline so
        // the glyphs' middle sits at mid-height: with ascent -30, descent 10 and height 100, it
        // gives 50 - (-20)/2 = 60.
        canvas.drawText(this.label, (float)width / 2.0F, (float)height / 2.0F - (this.textPaint.descent() + this.textPaint.ascent()) / 2.0F, this.textPaint);
    }
}
