// Stand-in for MPAndroidChart's LineChart (not served here): a View that keeps its LineData, axes
// and settings, and draws each data set as a plain line over the visible x range against the left
// axis. A drag moves that range; a tap shows the marker on the nearest point.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;

public class LineChart extends Chart {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final float textSize;
    private LineData data;
    private IMarker marker;
    private OnChartGestureListener gestureListener;
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean drawGridBackground;
    private float visibleXRange = Float.MAX_VALUE;
    // The x wanted at the left edge; window() keeps the range inside the data.
    private float viewX;
    private Entry highlighted;
    private float touchX;
    private boolean dragged;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        textSize = 10 * density;
        paint.setTextSize(textSize);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /**
     * Kept for its settings; it is not drawn, as every set is drawn against the left axis.
     */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    /**
     * The plain chart never scales.
     */
    public void setScaleEnabled(boolean scaleEnabled) {
    }

    /**
     * The plain chart never scales.
     */
    public void setPinchZoom(boolean pinchZoom) {
    }

    public void setDrawGridBackground(boolean drawGridBackground) {
        this.drawGridBackground = drawGridBackground;
    }

    public void setMarker(IMarker marker) {
        this.marker = marker;
    }

    public void setOnChartGestureListener(OnChartGestureListener gestureListener) {
        this.gestureListener = gestureListener;
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        invalidate();
    }

    public void moveViewToX(float x) {
        viewX = x;
        invalidate();
    }

    /**
     * Slides the left edge to x over duration ms. The y range stays as the axis sets it.
     */
    public void moveViewToAnimated(float x, float y, YAxis.AxisDependency axis, long duration) {
        ValueAnimator animator = ValueAnimator.ofFloat(window()[0], x);
        animator.setDuration(duration);
        animator.addUpdateListener(a -> moveViewToX((Float) a.getAnimatedValue()));
        animator.start();
    }

    /**
     * {left x, visible x range, bottom y, top y}: the axes' minimum and maximum where set, else the
     * data's.
     */
    private float[] window() {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        if (minX > maxX) {
            minX = minY = 0;
            maxX = maxY = 1;
        }
        float left = xAxis.getAxisMinimum(minX);
        float right = Math.max(left, xAxis.getAxisMaximum(maxX));
        float range = Math.min(visibleXRange, right - left);
        if (range <= 0) {
            range = 1;
        }
        float bottom = axisLeft.getAxisMinimum(minY);
        float top = axisLeft.getAxisMaximum(maxY);
        return new float[] {Math.max(left, Math.min(viewX, right - range)), range, bottom, top > bottom ? top : bottom + 1};
    }

    private RectF plot() {
        return new RectF(axisLeft.isEnabled() ? 4 * textSize : textSize, textSize, getWidth() - textSize,
                getHeight() - (xAxis.isEnabled() ? 2 * textSize : textSize));
    }

    private float xPx(RectF plot, float[] w, float x) {
        return plot.left + (x - w[0]) / w[1] * plot.width();
    }

    private float yPx(RectF plot, float[] w, float y) {
        return plot.bottom - (y - w[2]) / (w[3] - w[2]) * plot.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The data is read at once, with no check for null; the library draws its no-data text
        // instead when no data is set.
        float[] w = window();
        RectF plot = plot();
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(plot, paint);
        }
        if (axisLeft.isEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            int steps = Math.max(1, axisLeft.getLabelCount() - 1);
            for (int i = axisLeft.isDrawTopYLabelEntryEnabled() ? steps : steps - 1; i >= 0; i--) {
                float value = w[2] + i * (w[3] - w[2]) / steps;
                float y = yPx(plot, w, value);
                if (axisLeft.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(plot.left, y, plot.right, y, paint);
                }
                paint.setColor(axisLeft.getTextColor());
                canvas.drawText(axisLeft.getLabel(value), plot.left - textSize / 2, y + textSize / 3, paint);
            }
        }
        if (xAxis.isEnabled()) {
            paint.setTextAlign(Paint.Align.CENTER);
            float step = xAxis.getGranularity() > 0 ? xAxis.getGranularity() : w[1] / 5;
            for (float value = (float) Math.ceil(w[0] / step) * step; value <= w[0] + w[1]; value += step) {
                float x = xPx(plot, w, value);
                if (xAxis.isDrawGridLinesEnabled()) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawLine(x, plot.top, x, plot.bottom, paint);
                }
                paint.setColor(xAxis.getTextColor());
                // Labels go below the plot whether or not setPosition was called; the library's
                // XAxis puts them at the top by default.
                canvas.drawText(xAxis.getLabel(value), x, plot.bottom + 1.5f * textSize, paint);
            }
        }
        canvas.save();
        canvas.clipRect(plot);
        paint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : data.getDataSets()) {
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) {
                    path.moveTo(xPx(plot, w, e.getX()), yPx(plot, w, e.getY()));
                } else {
                    path.lineTo(xPx(plot, w, e.getX()), yPx(plot, w, e.getY()));
                }
            }
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(path, paint);
        }
        canvas.restore();
        paint.setStyle(Paint.Style.FILL);
        if (highlighted != null) {
            // The marker is drawn with no null check, so a tap needs one set; the library draws a
            // marker only when one is set.
            marker.draw(canvas, xPx(plot, w, highlighted.getX()), yPx(plot, w, highlighted.getY()));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (!touchEnabled) {
            return false;
        }
        switch (me.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = me.getX();
                dragged = false;
                // The gesture listener is called with no null check on every touch, so one must be
                // set first; the library skips a listener that is not set.
                gestureListener.onChartGestureStart(me, ChartTouchListener.ChartGesture.NONE);
                break;
            case MotionEvent.ACTION_MOVE:
                float dX = me.getX() - touchX;
                if (dragEnabled && (dragged || Math.abs(dX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    float[] w = window();
                    moveViewToX(w[0] - dX / plot().width() * w[1]);
                    touchX = me.getX();
                    dragged = true;
                    gestureListener.onChartTranslate(me, dX, 0);
                }
                break;
            // A drag stops where the finger lifts; the library by default lets the chart keep
            // gliding and slow down after a fling.
            case MotionEvent.ACTION_UP:
                if (!dragged) {
                    // Tapping again always marks the nearest entry; the library clears the
                    // highlight when the tap picks the point already highlighted.
                    highlight(me.getX());
                    gestureListener.onChartSingleTapped(me);
                }
                gestureListener.onChartGestureEnd(me, dragged ? ChartTouchListener.ChartGesture.DRAG : ChartTouchListener.ChartGesture.SINGLE_TAP);
                break;
        }
        return true;
    }

    /**
     * Marks the entry nearest in x to the tapped spot and hands it to the marker.
     */
    private void highlight(float tapX) {
        float[] w = window();
        RectF plot = plot();
        float x = w[0] + (tapX - plot.left) / plot.width() * w[1];
        highlighted = null;
        for (ILineDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (highlighted == null || Math.abs(e.getX() - x) < Math.abs(highlighted.getX() - x)) {
                    highlighted = e;
                }
            }
        }
        if (highlighted != null) {
            marker.refreshContent(highlighted, new Highlight());
        }
        invalidate();
    }
}
