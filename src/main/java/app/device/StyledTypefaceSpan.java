/*
 * Span whose draw and measure passes both go through applyTypeface with
 * ResourceUtils.boldTypeface, so the measured width matches the drawn text. CREATOR rebuilds it
 * without reading the parcel, since the only constructor always takes the typeface from that
 * field.
 */
package app.device;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies a fixed typeface, faking any bold or italic style that the previous
 * typeface had but the new one lacks.
 */
public class StyledTypefaceSpan extends TypefaceSpan {
    public final Typeface typeface;

    public StyledTypefaceSpan() {
        super("");
        this.typeface = ResourceUtils.boldTypeface;
    }

    public static void applyTypeface(Paint paint, Typeface newTypeface) {
        Typeface oldTypeface = paint.getTypeface();
        int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
        // These are the styles the old typeface had and the new one lacks. Old BOLD_ITALIC with
        // new BOLD gives 3 & ~1 = 2, so only italic is faked. A null old typeface counts as style
        // 0 and fakes nothing.
        int fakeStyle = oldStyle & ~newTypeface.getStyle();

        if ((fakeStyle & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fakeStyle & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(newTypeface);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new StyledTypefaceSpan();
        }

        @Override
        public Object[] newArray(int size) {
            return new StyledTypefaceSpan[size];
        }
    };
}
