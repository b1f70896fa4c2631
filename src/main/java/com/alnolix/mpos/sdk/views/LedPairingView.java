/*
 * Custom LinearLayout that inflates four coloured LED views into itself and drives them from
 * LedSequence values. The constructors read the size, gap and orientation attributes, and
 * onFinishInflate applies them and lights every LED. Each colour change goes through a
 * LedSequenceRunnable posted to the view's message queue. show() paces a list of sequences with
 * Thread.sleep inside a runnable handed to Runner.
 */
package com.alnolix.mpos.sdk.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.alnolix.mpos.sdk.R;
import com.valnetia.roamreaderunifiedapi.data.LedSequence;
import com.valnetia.roamreaderunifiedapi.utils.Runner;

import java.util.List;

/**
 * Custom view which shows led animation.
 */
public class LedPairingView extends LinearLayout {

    /**
     * Pixel sizes and a LinearLayout orientation read in initAttributes; they take effect only in
     * onFinishInflate.
     */
    public int ledSize;
    public int ledOrientation;
    public int ledGapSize;

    /**
     * Ends up referring to this view itself, because inflate with attachToRoot true returns the
     * root it was given.
     */
    public LinearLayout rootLayout = null;
    public LinearLayout ledWrapper;

    public View redLed = null;
    public View blueLed = null;
    public View orangeLed = null;
    public View yellowLed = null;

    public LedPairingView(Context context) {
        super(context);
        initAttributes(null, 0);
    }

    public LedPairingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public LedPairingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs, defStyle);
    }

    /**
     * Off is 0xFF000000, opaque black in Android's ARGB format; on is a fixed opaque colour for
     * each LED. The other three setters follow the same pattern.
     */
    private void setBlueLedOn(boolean on) {
        int color = 0xFF000000;
        if (on) color = 0xFF3300FF;
        setLedColor(blueLed, color);
    }

    private void setOrangeLedOn(boolean on) {
        int color = 0xFF000000;
        if (on) color = 0xFFFFBB33;
        setLedColor(orangeLed, color);
    }

    private void setYellowLedOn(boolean on) {
        int color = 0xFF000000;
        if (on) color = 0xFFFFFF33;
        setLedColor(yellowLed, color);
    }

    private void setRedLedOn(boolean on) {
        int color = 0xFF000000;
        if (on) color = 0xFFFF0033;
        setLedColor(redLed, color);
    }

    /**
     * Blocks the calling thread. An interrupt is caught and printed, so the sleep ends early and
     * the caller carries on with its next step.
     */
    public final void pause(int durationMs){
        try {
            Thread.sleep(durationMs);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by every constructor, so the child views and sizes exist before onFinishInflate runs.
     * Without attrs, orientation falls back to HORIZONTAL and the sizes to the default dimension
     * resources.
     */
    public final void initAttributes(AttributeSet attrs, int defStyle){

        int defLedSize = getResources().getDimensionPixelSize(R.dimen.default_led_size);
        int defLedGap = getResources().getDimensionPixelSize(R.dimen.default_led_gap_size);

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootLayout = (LinearLayout) inflater.inflate(R.layout.led_pairing,this, true);
        ledWrapper = (LinearLayout) rootLayout.findViewById(R.id.ledWrapper);

        redLed = rootLayout.findViewById(R.id.redLed);
        blueLed = rootLayout.findViewById(R.id.blueLed);
        orangeLed = rootLayout.findViewById(R.id.orangeLed);
        yellowLed = rootLayout.findViewById(R.id.yellowLed);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PairingLedView, defStyle, 0);
        ledOrientation = a.getInt(R.styleable.PairingLedView_ledOrientation, LinearLayout.HORIZONTAL);
        ledSize = a.getDimensionPixelSize(R.styleable.PairingLedView_ledSize, defLedSize);
        ledGapSize = a.getDimensionPixelSize(R.styleable.PairingLedView_ledGapSize, defLedGap);
        // The TypedArray must be recycled after use; the values were already copied into fields.
        a.recycle();
    }


    public final void setLedColor(View ledView, int color) {
        // Each LED's background must be a GradientDrawable, or this cast throws
        // ClassCastException.
        GradientDrawable ledDrawable =  (GradientDrawable) ledView.getBackground();
        // mutate gives this view its own drawable state, so recolouring one LED does not recolour
        // other views loaded from the same drawable resource.
        ledDrawable.mutate();
        ledDrawable.setColor(color);
        ledView.setBackground(ledDrawable);
    }

    public final void showSequence(final LedSequence sequence) {
        // Posting keeps drawable changes on the UI thread whichever thread calls this, and posted
        // runnables run in the order they were submitted.
        this.rootLayout.post(new LedSequenceRunnable(sequence));
    }

    public final void showAllOn(){
        showSequence(LedSequence.ALL_ON);
    }

    public final void showAllOff(){
        showSequence(LedSequence.ALL_OFF);
    }

    @Override
    public void onFinishInflate() {

        // The framework calls this only when the view is inflated from XML, so an instance created
        // with new neither gets these layout params nor is lit here.
        super.onFinishInflate();

        ledWrapper.setOrientation(ledOrientation);

        // Red, orange and yellow share this params object, with the gap placed after each one: to
        // the right when horizontal, below when vertical. For example, a gap of 8 px leaves 8 px
        // after each of those three LEDs.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ledSize, ledSize);
        if (ledOrientation == HORIZONTAL) {
            layoutParams.setMargins(0, 0, ledGapSize, 0);
        } else {
            layoutParams.setMargins(0, 0, 0, ledGapSize);
        }

        redLed.setLayoutParams(layoutParams);
        orangeLed.setLayoutParams(layoutParams);
        yellowLed.setLayoutParams(layoutParams);
        // Blue gets fresh params with no margin, so it has no trailing gap.
        layoutParams = new LinearLayout.LayoutParams(ledSize, ledSize);
        blueLed.setLayoutParams(layoutParams);
        showSequence(LedSequence.ALL_ON);
    }


    /**
     * Run a LED sequence asynchronously.
     * @param sequences - led sequences
     */
    public void show(final List<LedSequence> sequences){
        Runner.getInstance().run(new Runnable() {
            @Override
            public void run() {
                // Timing is 2000 ms all on, 200 ms all off, then 500 ms per sequence; three
                // sequences take about 3.7 s before the final all-off.
                showAllOn();
                pause(2000);
                showAllOff();
                pause(200);

                for (LedSequence sequence : sequences) {
                    // Posted rather than applied directly because this loop may run off the UI
                    // thread; posting keeps drawable changes on the view's queue and in order.
                    rootLayout.post(new LedSequenceRunnable(sequence));
                    pause(500);
                }

                showAllOff();
            }
        });
    }


    /**
     * Applies one LedSequence's four flags to the four LEDs; it is always posted to rootLayout, so
     * it runs on the UI thread.
     */
    private class LedSequenceRunnable implements Runnable{

        private final LedSequence sequence;

        LedSequenceRunnable(LedSequence ledSequence) {
            sequence = ledSequence;
        }

        @Override
        public void run() {
            setRedLedOn(sequence.RED);
            setOrangeLedOn(sequence.ORANGE);
            setYellowLedOn(sequence.YELLOW);
            setBlueLedOn(sequence.BLUE);

        }
    }
}
