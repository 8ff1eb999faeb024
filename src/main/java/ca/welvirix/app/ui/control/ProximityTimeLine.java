/*
 * Draws a fixed 600 by 240 reference scene, scaled uniformly to fit the view: a row of 19 notches
 * shaded by recent proximity percentages, time labels under chosen notches, and a far-to-near
 * gradient legend. Callers push readings through addProximityPercent, which keeps the newest
 * reading first and holds at most 19 entries. onDraw maps that list so index 0 lands on the
 * rightmost notch, labeled zero seconds, and older readings sit further left toward the 90-second
 * label. onDraw stores its canvas in mCanvas before it calls drawNotches, drawTime and drawLegend,
 * so those three work only during a draw pass.
 */
package ca.welvirix.app.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import ca.welvirix.app.R;

import java.util.ArrayList;

public class ProximityTimeLine extends View {

    private Paint mTimeLinePaint;
    private Paint mTimeLineGrayPaint;
    private Paint mFarPaint;
    private Paint mNearPaint;
    private Paint mBackgroundPaint;
    private float mScaleToUse;
    private float mScaleX;
    private float mScaleY;
    private Paint mTitlePaint;
    /**
     * Reference coordinate space. Every drawing call below uses these units, and onDraw scales
     * them to real pixels.
     */
    private static float CANVAS_WIDTH = 600;
    private static float CANVAS_HEIGHT = 240;

    float mTextYPos;
    private Canvas mCanvas;
    private int notchQty = 19;
    private float notchWidth = 18;
    private float notchHeight = 31;
    private int viewNotchMargin = 60;
    private float notchSpacing;
    /**
     * Newest-first history of readings, null until the first value is added. Entry k shades notch
     * notchQty - 1 - k.
     */
    private ArrayList<Integer> proximityPercents;
    private float mWidth;
    private float mHeight;
    private int proximityPercent;
    private float mShortSide;
    private float mLongSide;
    private float canvasSize;

    public ProximityTimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setColor(Color.WHITE);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setTextSize(20);
        mTitlePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf"));

        mTimeLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLinePaint.setColor(Color.WHITE);
        mTimeLinePaint.setTextSize(16);
        mTimeLinePaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf"));

        mTimeLineGrayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTimeLineGrayPaint.setColor(Color.GRAY);
        mTimeLineGrayPaint.setTextSize(16);
        mTimeLineGrayPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf"));

        mFarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mFarPaint.setColor(Color.WHITE);
        mFarPaint.setTextAlign(Paint.Align.RIGHT);
        mFarPaint.setTextSize(16);
        mFarPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf"));

        mNearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNearPaint.setColor(Color.WHITE);
        mNearPaint.setTextAlign(Paint.Align.LEFT);
        mNearPaint.setTextSize(16);
        mNearPaint.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Exo2-Medium.otf"));

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setARGB(0xff, 0x21, 0x25, 0x28);
    }

    /**
     * Height follows width in the 240/600 ratio, so a 1200 px wide view is measured 480 px tall
     * and both scale factors in onDraw come out equal.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Setup the ratio
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
            Math.round(MeasureSpec.getSize(widthMeasureSpec) * CANVAS_HEIGHT / CANVAS_WIDTH));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mScaleX = getWidth() / CANVAS_WIDTH;
        mScaleY = getHeight() / CANVAS_HEIGHT;
        // The smaller factor keeps the whole reference scene visible without stretching it. For a
        // 1200 by 480 view both factors are 2, so the scene is drawn at double size.
        mScaleToUse = mScaleX < mScaleY ? mScaleX : mScaleY;
        mCanvas = canvas;

        mCanvas.scale(mScaleToUse, mScaleToUse);

        mCanvas.drawRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT, mBackgroundPaint);

        // Spreads all notches between the two 60-unit margins: (600 - 120 - 18 * 19) / 18 = 138 /
        // 18, about 7.67 units, so the last notch ends exactly at 540.
        notchSpacing = (CANVAS_WIDTH - viewNotchMargin * 2 - notchWidth * notchQty) / (notchQty - 1);
        mTextYPos = (CANVAS_HEIGHT / 2.0f) - ((mTitlePaint.descent() + mTitlePaint.ascent()) / 2.0f);
        mCanvas.drawText(getContext().getResources().getString(R.string.LiveTracking_proximity_timeline), CANVAS_WIDTH
                / 2f, 36f, mTitlePaint);

        // Labels go under notches 18, 12, 6 and 0, which are the right end, two thirds, one third
        // and the left end of the row.
        drawNotches();
        drawTime(getContext().getResources().getString(R.string.LiveTracking_0second), notchQty - 1, mTimeLinePaint);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_30seconds), 12, mTimeLineGrayPaint);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_60seconds), 6, mTimeLineGrayPaint);
        drawTime(getContext().getResources().getString(R.string.LiveTracking_90seconds), 0, mTimeLinePaint);
        drawLegend();
    }

    /**
     * Once 19 readings are held, the oldest (last) entry is dropped before the new one is inserted
     * at index 0. Nothing here requests a redraw, so the reading appears the next time onDraw
     * runs.
     */
    public void addProximityPercent(int proximityPercent) {
        if (proximityPercents == null) {
            proximityPercents = new ArrayList<Integer>();
        }
        if (proximityPercents.size() >= notchQty) {
            proximityPercents.remove(proximityPercents.size() - 1);
        }

        proximityPercents.add(0, Integer.valueOf(proximityPercent));
    }

    /**
     * Appends after the entries already held, so these values rank as older, and the current first
     * element stays the newest.
     */
    public void addProximityPercents(ArrayList<Integer> percents) {
        if (proximityPercents == null) {
            proximityPercents = new ArrayList<Integer>();
        }

        proximityPercents.addAll(percents);
    }

    public void clearProximityPercents() {
        if (proximityPercents != null) {
            proximityPercents.clear();
        }
    }

    public void drawNotches() {
        for (int i = 0; i < notchQty; i++) {
            Paint notchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            notchPaint.setColor(Color.WHITE);
            // Reverses the list order: i = 0 (leftmost) reads index 18, the oldest slot, and i =
            // 18 (rightmost) reads index 0.
            int index = notchQty - (i + 1);

            // A notch with no matching entry, or with a reading of zero or less, keeps the white
            // paint set above.
            if (proximityPercents != null && proximityPercents.size() > 0 && proximityPercents.size() > index) {
                int percent = proximityPercents.get(index).intValue();
                if (percent > 0) {
                    // Five bands pick the shade: 1-24, 25-49, 50-69, 70-89, and 90 or more. For
                    // example, a reading of 60 falls in the third band.
                    if (percent < 25) {
                        notchPaint.setARGB(0xff, 0xcc, 0xe2, 0xfa);
                    } else if (percent < 50) {
                        notchPaint.setARGB(0xff, 0x99, 0xc5, 0xf5);
                    } else if (percent < 70) {
                        notchPaint.setARGB(0xff, 0x66, 0xa9, 0xf0);
                    } else if (percent < 90) {
                        notchPaint.setARGB(0xff, 0x33, 0x8c, 0xeb);
                    } else {
                        notchPaint.setARGB(0xff, 0x00, 0x70, 0xe7);
                    }
                }
            }
            // For notch 18, x = 60 + 18 * (18 + 7.67), which is about 522, and the notch ends at
            // 540.
            float xPosition = viewNotchMargin + i * (notchWidth + notchSpacing);

            // Spans y 66 to 60 + notchHeight = 91, so each notch is 25 units tall.
            RectF rec = new RectF(xPosition, 66, xPosition + notchWidth, 60 + notchHeight);

            mCanvas.drawRoundRect(rec, 15, 15, notchPaint);
        }
    }

    public void drawTime(String time, int i, Paint paint) {
        // Reference width is 600
        float notchXposition = viewNotchMargin + i * (notchWidth + notchSpacing);
        Rect textBounds = new Rect();
        paint.getTextBounds(time, 0, time.length(), textBounds);

        float stringWidth = textBounds.width();
        // The paint keeps the default left alignment, so the start is shifted to center the text
        // over the notch. A 30-unit label on a notch at 60 starts at 60 - (30 - 18) / 2 = 54 and
        // is centered on 69.
        float start = notchXposition - (stringWidth - notchWidth) / 2;

        mCanvas.drawText(time, start, 126f, paint);
    }

    public void drawLegend() {
        float legendXPosition = 150f;
        float legendYPosition = 172f;
        float legendWidth = 240f;
        float legendHeight = 10f;
        float legendTextMargin = 14.4f;

        String far = getContext().getResources().getString(R.string.LiveTracking_far);
        String near = getContext().getResources().getString(R.string.LiveTracking_close);

        // The far label is right-aligned to end at x 150, 14.4 units before the bar starts at
        // 164.4. The near label starts at 150 + 240 + 28.8 = 418.8, which is 14.4 units past the
        // bar's end at 404.4.
        mCanvas.drawText(far, legendXPosition, legendYPosition, mFarPaint);
        mCanvas.drawText(near, legendXPosition + legendWidth + 2 * legendTextMargin, legendYPosition, mNearPaint);

        // The shader below spans exactly the bar's x range, so its mirror tiling never shows
        // inside the bar, which runs from y 162 to the text baseline at 172.
        final Paint legendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // horizontal gradient from white to blue across the legend
        legendPaint.setShader(new LinearGradient(legendXPosition + legendTextMargin, 0, legendXPosition + legendTextMargin + legendWidth, 0,
                Color.argb(0xff, 0xff, 0xff, 0xff), Color.argb(0xff, 0x00, 0x70, 0xe7), Shader.TileMode.MIRROR));

        RectF rec = new RectF(legendXPosition + legendTextMargin, legendYPosition - legendHeight, legendXPosition
                + legendWidth + legendTextMargin, legendYPosition);

        // call method to draw a rounded rectangle
        mCanvas.drawRoundRect(rec, 5, 5, legendPaint);
    }
}
