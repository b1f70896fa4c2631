// Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts): a plain line chart view. It holds its LineData,
// works out the axis ranges, draws grid, axis labels, the line with its circles and the marker at the highlighted value,
// selects values by tap and animates the y phase.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;

/**
 * Imitates the library's line chart as a plain View, where the library's charts descend from
 * ViewGroup. setData stores the data and fits the axes to its range, tap selection goes through
 * getHighlightByTouchPoint and highlightValue, and onDraw lays out offsets from the label sizes
 * and then paints grid, axes, lines and the highlight, with animateY scaling y values by a phase.
 * Unlike the library, it never draws the legend or the description it holds, and it has no zooming
 * or dragging.
 */
public class LineChart extends View {
    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private boolean mHighLightPerTapEnabled = true;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private MarkerView mMarker;
    private Highlight mHighlight;
    private float mPhaseY = 1f;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLeft, mTop, mRight, mBottom;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(new ChartTouchListener(this));
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighLightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return mHighLightPerTapEnabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        mSelectionListener = l;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    public OnChartGestureListener getOnChartGestureListener() {
        return mGestureListener;
    }

    /** Extra offsets are given in dp. */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = Utils.convertDpToPixel(offset);
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = Utils.convertDpToPixel(offset);
    }

    public void setExtraRightOffset(float offset) {
        mExtraRightOffset = Utils.convertDpToPixel(offset);
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setDescription(Description desc) {
        mDescription = desc;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** Replaces the data, clears any highlight and works out the axis ranges. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        calcMinMax();
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    /** Selects the value a highlight points at (null or an unknown value clears it) and tells the listener if asked to. */
    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high != null && mData != null) {
            e = mData.getEntryForHighlight(high);
        }
        mHighlight = e == null ? null : high;
        if (callListener && mSelectionListener != null) {
            if (mHighlight == null) {
                mSelectionListener.onNothingSelected();
            } else {
                mSelectionListener.onValueSelected(e, mHighlight);
            }
        }
        invalidate();
    }

    /** The highlight for the entry nearest in x to a touch point, or null without data. */
    public Highlight getHighlightByTouchPoint(float x, float y) {
        // The y argument is ignored here: the entry is picked by x alone from the first data set
        // that has one. The library also weighs the touch distance in y when choosing among data
        // sets.
        if (mData == null || mData.getEntryCount() == 0 || mRight <= mLeft) return null;
        float value = mXAxis.mAxisMinimum + (x - mLeft) / (mRight - mLeft) * mXAxis.mAxisRange;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            Entry e = mData.getDataSetByIndex(i).getEntryForXValue(value);
            if (e != null) return new Highlight(e.getX(), e.getY(), i);
        }
        return null;
    }

    /** Grows the drawn values from the bottom to their height over the given time. */
    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    private void calcMinMax() {
        if (mData == null || mData.getEntryCount() == 0) return;
        mXAxis.calculate(mData.getXMin(), mData.getXMax());
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    private float px(float x) {
        return mLeft + (x - mXAxis.mAxisMinimum) / mXAxis.mAxisRange * (mRight - mLeft);
    }

    private float py(float y) {
        // Every data set is plotted against the left axis in this stub, whereas the library places
        // each set by its own axis dependency.
        return mBottom - (y * mPhaseY - mAxisLeft.mAxisMinimum) / mAxisLeft.mAxisRange * (mBottom - mTop);
    }

    private String[] yLabels(YAxis axis, float[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = axis.getValueFormatter().getFormattedValue(values[i]);
        }
        return labels;
    }

    private float labelWidth(AxisBase axis, String[] labels) {
        mPaint.setTextSize(axis.getTextSize());
        float w = 0f;
        for (String l : labels) w = Math.max(w, mPaint.measureText(l));
        return w + 2 * axis.getXOffset();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            if (mNoDataText != null && !mNoDataText.isEmpty()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(0xFFF7BD33);
                mPaint.setTextSize(Utils.convertDpToPixel(12f));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }
        calcMinMax();

        // Y values at evenly spaced label positions, from the bottom of the axis to its top.
        int count = Math.max(2, mAxisLeft.getLabelCount());
        float[] yValues = new float[count];
        for (int i = 0; i < count; i++) {
            yValues[i] = mAxisLeft.mAxisMinimum + mAxisLeft.mAxisRange * i / (count - 1);
        }
        String[] leftLabels = yLabels(mAxisLeft, yValues);
        String[] rightLabels = yLabels(mAxisRight, yValues);

        mLeft = mExtraLeftOffset + (mAxisLeft.isEnabled() ? labelWidth(mAxisLeft, leftLabels) : 0f);
        mRight = getWidth() - mExtraRightOffset - (mAxisRight.isEnabled() ? labelWidth(mAxisRight, rightLabels) : 0f);
        float xLabelHeight = mXAxis.isEnabled() ? mXAxis.getTextSize() + 2 * mXAxis.getYOffset() : 0f;
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        mTop = mExtraTopOffset + Math.max(mAxisLeft.getTextSize() / 2f, xOnTop ? xLabelHeight : 0f);
        mBottom = getHeight() - mExtraBottomOffset - (xOnTop ? 0f : xLabelHeight);
        if (mRight <= mLeft || mBottom <= mTop) return;

        float savedPhase = mPhaseY;
        mPhaseY = 1f; // axis positions are not animated
        drawYAxis(canvas, mAxisLeft, yValues, leftLabels, mLeft, Paint.Align.RIGHT, mLeft - mAxisLeft.getXOffset());
        drawYAxis(canvas, mAxisRight, yValues, rightLabels, mRight, Paint.Align.LEFT, mRight + mAxisRight.getXOffset());
        drawXAxis(canvas, xOnTop);
        mPhaseY = savedPhase;

        for (LineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set);
        }
        drawHighlight(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float[] values, String[] labels, float lineX, Paint.Align align, float textX) {
        if (!axis.isEnabled()) return;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getGridColor());
        mPaint.setStrokeWidth(axis.getGridLineWidth());
        mPaint.setPathEffect(axis.getGridDashPathEffect());
        for (float v : values) {
            Path grid = new Path();
            grid.moveTo(mLeft, py(v));
            grid.lineTo(mRight, py(v));
            canvas.drawPath(grid, mPaint);
        }
        mPaint.setPathEffect(null);
        mPaint.setColor(axis.getAxisLineColor());
        mPaint.setStrokeWidth(axis.getAxisLineWidth());
        canvas.drawLine(lineX, mTop, lineX, mBottom, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(axis.getTextColor());
        mPaint.setTextSize(axis.getTextSize());
        mPaint.setTextAlign(align);
        for (int i = 0; i < values.length; i++) {
            canvas.drawText(labels[i], textX, py(values[i]) + axis.getTextSize() / 3f, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, boolean onTop) {
        if (!mXAxis.isEnabled()) return;
        // One label per whole x value, thinned out so that at most labelCount are drawn.
        float first = (float) Math.ceil(mXAxis.mAxisMinimum);
        float last = (float) Math.floor(mXAxis.mAxisMaximum);
        int steps = (int) (last - first) + 1;
        int stride = Math.max(1, (int) Math.ceil(steps / (double) Math.max(1, mXAxis.getLabelCount())));
        float lineY = onTop ? mTop : mBottom;
        float textY = onTop ? mTop - mXAxis.getYOffset() : mBottom + mXAxis.getYOffset() + mXAxis.getTextSize();
        for (float x = first; x <= last; x += stride) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(mXAxis.getGridColor());
            mPaint.setStrokeWidth(mXAxis.getGridLineWidth());
            mPaint.setPathEffect(mXAxis.getGridDashPathEffect());
            Path grid = new Path();
            grid.moveTo(px(x), mTop);
            grid.lineTo(px(x), mBottom);
            canvas.drawPath(grid, mPaint);
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setTextSize(mXAxis.getTextSize());
            mPaint.setTextAlign(Paint.Align.CENTER);
            int saveId = canvas.save();
            canvas.rotate(mXAxis.getLabelRotationAngle(), px(x), textY);
            canvas.drawText(mXAxis.getValueFormatter().getFormattedValue(x), px(x), textY, mPaint);
            canvas.restoreToCount(saveId);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mXAxis.getAxisLineColor());
        mPaint.setStrokeWidth(mXAxis.getAxisLineWidth());
        canvas.drawLine(mLeft, lineY, mRight, lineY, mPaint);
    }

    private void drawDataSet(Canvas canvas, LineDataSet set) {
        if (set.getEntryCount() == 0) return;
        Path line = new Path();
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) line.moveTo(px(e.getX()), py(e.getY()));
            else line.lineTo(px(e.getX()), py(e.getY()));
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(line, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            mPaint.setColor(set.getCircleColor());
            canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleRadius(), mPaint);
            mPaint.setColor(set.getCircleHoleColor());
            canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleHoleRadius(), mPaint);
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(set.getColor());
                mPaint.setTextSize(Utils.convertDpToPixel(9f));
                mPaint.setTextAlign(Paint.Align.CENTER);
                // Value labels use String.valueOf here instead of the data set's value formatter,
                // which the library applies.
                canvas.drawText(String.valueOf(e.getY()), px(e.getX()),
                        py(e.getY()) - set.getCircleRadius() - Utils.convertDpToPixel(2f), mPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        if (mHighlight == null) return;
        LineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        Entry e = mData.getEntryForHighlight(mHighlight);
        if (set == null || e == null) return;
        float x = px(e.getX());
        float y = py(e.getY());
        mPaint.setStyle(Paint.Style.STROKE);
        // The highlight lines take the data set's line colour here; the library uses the data
        // set's separate highlight colour.
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        if (set.isVerticalHighlightIndicatorEnabled()) canvas.drawLine(x, mTop, x, mBottom, mPaint);
        if (set.isHorizontalHighlightIndicatorEnabled()) canvas.drawLine(mLeft, y, mRight, y, mPaint);
        if (mMarker != null) mMarker.draw(canvas, x, y);
    }
}
