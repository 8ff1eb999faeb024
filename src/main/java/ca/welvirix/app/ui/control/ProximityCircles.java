/*
 * Renders a proximity meter. onDraw takes the shorter side, divides it into 13 units and maps
 * proximityPercent to a ring index from 0 to 5. Five concentric circles are drawn from largest to
 * smallest, each painted white or, for the chosen ring, with a radial gradient, so every ring
 * shows as a band. The logo path is built once and drawn at the center. The footsteps path is
 * rebuilt on each draw and placed inside the filled band. The size fields and mCanvas are
 * refreshed at the start of onDraw and read by the helper methods.
 */
package ca.welvirix.app.ui.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import ca.welvirix.app.services.utils.SVGParser;

/**
 * Draws five concentric rings centered in the view with a logo in the middle. The ring matching
 * the proximity percent is filled with a gradient, and a footsteps icon is placed below the
 * center.
 */
public class ProximityCircles extends View {
    /**
     * Copied from the view on each onDraw; helpers use full width and height for the center and
     * the short side for radii.
     */
    private float mWidth;        //set on live draw
    private float mHeight;        //set on live draw
    private float mShortSide;        //set on live draw
    private float mScaledHeight;

    private Paint mCircleStrokePaint;
    private Paint mCircleFillPaint;
    private Paint mBackgroundPaint;
    private Paint mCircleWhitePaint;
    private Paint mLogoBluePaint;


    /**
     * Built on the first draw and then reused, so its scale and position come from the view size
     * at that first draw.
     */
    private Path mWelvirixLogo;
    /**
     * One thirteenth of the short side; every radius, the logo size and the footsteps offset
     * derive from it.
     */
    private float mSplitSize;
    private Path mFootSteps;

    private int proximityPercent;
    /**
     * Valid only while onDraw runs; the helper methods draw through it.
     */
    private Canvas mCanvas;

    private float offSetCenters = 0;

    public ProximityCircles(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public void setProximityPercent(int percent) {
        // Only stores the value without requesting a redraw; it shows on the next onDraw.
        proximityPercent = percent;
    }


    private void init() {
        mCircleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCircleWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLogoBluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);


        mCircleStrokePaint.setStyle(Paint.Style.STROKE);
        mCircleFillPaint.setStyle(Paint.Style.FILL);
        mCircleWhitePaint.setStyle(Paint.Style.FILL);
        mLogoBluePaint.setStyle(Paint.Style.FILL);

        mCircleStrokePaint.setARGB(255, 225, 232, 241);
        mBackgroundPaint.setColor(Color.TRANSPARENT);
        mCircleFillPaint.setColor(Color.BLUE);
        mCircleWhitePaint.setColor(Color.WHITE);
        mLogoBluePaint.setARGB(255, 0, 112, 231);


        // A 3px stroke straddles each radius by 1.5px; fills drawn at radius minus 1 leave the
        // outer part of the stroke visible.
        mCircleStrokePaint.setStrokeWidth(3f);
        mBackgroundPaint.setTextSize(6);

    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mCanvas = canvas;

        mWidth = getWidth();
        mHeight = getHeight();
        mShortSide = mWidth < mHeight ? mWidth : mHeight;

        mCanvas.drawRect(0, 0, mShortSide, mShortSide, mBackgroundPaint);
        // The outermost circle has a margin of 2 units and so a diameter of 11, leaving half a
        // unit on each side; the innermost has a diameter of 3.
        mSplitSize = (mShortSide / 13);
        int circleFilled = 0;
        // A percent of 0 or below fills nothing; higher percents fill inner rings, e.g. 10 gives
        // ring 1 (outermost), 60 gives 3, and 90 or more, including values over 100, gives 5
        // (innermost).
        if (proximityPercent > 0)
        {
            if (proximityPercent < 25) {
                circleFilled = 1;
            } else if (proximityPercent < 50) {
                circleFilled = 2;
            } else if (proximityPercent < 70) {
                circleFilled = 3;
            } else if (proximityPercent < 90) {
                circleFilled = 4;
            } else {
                circleFilled = 5;
            }
        }
        // Largest first: each smaller circle is painted over the one before, so ring k shows as
        // the band between its radius and the next circle's. With a short side of 260 the split is
        // 20 and the radii are 110, 90, 70, 50 and 30.
        drawCircleWithMargin(2 * mSplitSize,  circleFilled == 1, circleFilled);
        drawCircleWithMargin(4 * mSplitSize,  circleFilled == 2, circleFilled);
        drawCircleWithMargin(6 * mSplitSize,  circleFilled == 3, circleFilled);
        drawCircleWithMargin(8 * mSplitSize,  circleFilled == 4, circleFilled);
        drawCircleWithMargin(10 * mSplitSize,  circleFilled == 5, circleFilled);

        // The logo width is the split minus 5, e.g. 15 for a split of 20, which fits inside the
        // innermost circle of radius 1.5 splits.
        addWelvirixLogoWithSize(mSplitSize - 5, circleFilled == 5);

        // Ring 5 is the central disc that holds the logo, so footsteps appear only in bands 1 to
        // 4.
        if (circleFilled > 0 && circleFilled < 5)
        {
            addFootStepsWithSize(mSplitSize / 2.2f, circleFilled);
        }
    }

    private void drawCircleWithMargin(float margin, boolean filled, int v) {
        // Margin is the total trimmed from the short side, so the radius is half of what remains;
        // the center uses full width and height, so the circles stay centered on a non-square
        // view.
        float radius = (mShortSide - margin) / 2;
        float cx = mWidth / 2, cy = mHeight / 2;
        mCanvas.drawCircle(cx, cy, radius, mCircleStrokePaint);
        if (filled) {
            mCanvas.drawCircle(cx, cy, radius -1 , circleColors(v));
        }
        else
        {
            mCanvas.drawCircle(cx, cy, radius - 1, mCircleWhitePaint);
        }
    }

    /**
     * Each gradient is centered on the view with a radius of a third of the height and mirrored
     * beyond it; opacity rises with the ring index. Any value other than 1 to 4 gets the most
     * opaque pair. A new Paint is made on each call.
     */
    private Paint circleColors(int v)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (v == 1)
        {
            paint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, getHeight()/3,
                    Color.argb(26, 2, 145, 255), Color.argb(51, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        else if (v == 2)
        {
            paint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, getHeight()/3,
                    Color.argb(77, 2, 145, 255), Color.argb(102, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        else if (v == 3)
        {
            paint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, getHeight()/3,
                    Color.argb(128, 2, 145, 255), Color.argb(153, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        else if (v == 4)
        {
            paint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, getHeight()/3,
                    Color.argb(179, 2, 145, 255), Color.argb(204, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        else
        {
            paint.setShader(new RadialGradient(getWidth()/2, getHeight()/2, getHeight()/3,
                    Color.argb(204, 2, 145, 255), Color.argb(255, 0, 112, 231), Shader.TileMode.MIRROR));
        }
        return paint;
    }

    private void addWelvirixLogoWithSize(float height, boolean circleFilled)
    {
        if (mWelvirixLogo == null)
        {
            mWelvirixLogo = new Path();

            final String SVG_LOGO = "m85.425 0.196c-8.777 0.79-18.053 3.576-29.459 8.85-27.26 \n" +
                    "12.603-46.788 37.719-54.413 69.983-1.463 6.188-2.122 24.848-0.955 27.028l0.999 1.868 \n" +
                    "16.114-0.308 16.114-0.309 1.096 4.8c1.597 6.993 5.321 18.839 7.33 23.316 3.668 8.175 \n" +
                    "4.428 9.689 8.394 16.723 6.653 11.8 17.787 27.509 28.207 39.798 5.17 6.098 17.364 \n" +
                    "18.163 18.357 18.163 1.353 0 12.749-11.637 20.76-21.2 3.318-3.96 6.792-8.1 7.72-9.2 \n" +
                    "7.184-8.515 21.188-31.896 26.354-44 4.439-10.402 4.44-10.4-5.739-10.4h-7.971l-4.444 \n" +
                    "9c-8.321 16.855-18.12 31.462-31.127 46.4-5.817 6.681-5.482 6.704-11.755-0.796-42.673-51.021-51.204-90.537-24.952-115.58 \n" +
                    "24.022-22.913 65.035-12.198 74.665 19.506 2.18 7.176 2.329 7.067-9.718 7.067h-10.328l-2.699-4.2c-17.569-27.338-54.278-8.467-45.832 \n" +
                    "23.561 3.07 11.643 11.509 26.626 21.052 37.38l3.14 3.538 4.164-5.004c8.894-10.688 15.32-21.717 \n" +
                    "18.92-32.475l1.606-4.8 27.4-0.211c21.615-0.166 27.418 3e-3 27.485 0.8 0.433 5.159-3.617 21.415-7.626 \n" +
                    "30.611-5.969 13.692-11.521 24.05-19.298 36-2.999 4.608-14.518 20.373-15.491 21.2-0.258 0.22-1.908 \n" +
                    "2.2-3.666 4.4-10.13 12.681-30.441 34-32.392 34-2.515 0-25.475-24.406-38.381-40.8-15.153-19.247-30.497-45.959-35.614-62-2.771-8.684-2.364-8.373-10.952-8.388-10.706-0.019-10.343-0.973-5.322 \n" +
                    "13.988 11.488 34.234 50.195 87.159 84.743 115.87 6.186 5.141 5.113 5.769 26.363-15.444 12.126-12.105 \n" +
                    "16.166-16.437 22.751-24.397 1.76-2.127 3.659-4.338 4.22-4.913 2.115-2.165 13.964-18.327 18.897-25.773 \n" +
                    "19.755-29.826 30.653-60.612 29.926-84.545l-0.243-8-16.729-0.4-16.728-0.4-1.852-7.368c-16.281-64.759-105.49-65.047-122.75-0.397-2.085 \n" +
                    "7.81-1.616 7.473-10.016 7.198l-7.127-0.233 0.102-4.8c0.351-16.425 15.431-40.805 32.577-52.666 41.952-29.023 100.03-12.314 119.31 34.326 3.085 7.461 3.377 7.64 12 7.367l7.209-0.227 \n" +
                    "0.242-2.478c0.272-2.79-4.833-15.392-9.368-23.122-12.784-21.796-35.192-39.18-58.074-45.052-1.76-0.452-4.729-1.224-6.599-1.716-3.536-0.932-24.329-1.709-30.601-1.144";

            Path vLogoPath = new Path();

            vLogoPath.addPath(SVGParser.parsePath(SVG_LOGO));

            Matrix transformMatrix;
            RectF boundRect;
            transformMatrix = new Matrix();
            boundRect = new RectF();

            // Exact bounds of the parsed path in its own coordinate space.
            vLogoPath.computeBounds(boundRect, true);	//get path bounds first
            // The path's bounding width is matched to the passed size.
            float scaleFractionSVG = height / boundRect.width();		//calculate scale size


            // Scaling about the bounds' center leaves that point fixed, so the translation moves
            // the center exactly onto the view center.
            transformMatrix.setScale(scaleFractionSVG, scaleFractionSVG, boundRect.centerX(), boundRect.centerY());

            transformMatrix.postTranslate((mWidth / 2) - boundRect.centerX(), (mHeight / 2) - boundRect.centerY());
            //transform Path
            vLogoPath.transform(transformMatrix, mWelvirixLogo);


        }

        // White on the gradient-filled central disc, blue on the white disc otherwise.
        if (circleFilled) {
            mCanvas.drawPath(mWelvirixLogo, mCircleWhitePaint);
        } else {
            mCanvas.drawPath(mWelvirixLogo, mLogoBluePaint);
        }
    }


    private void addFootStepsWithSize(float height, int circle)
    {
        // Rebuilt on every draw, unlike the logo, because its position depends on the filled ring.
        mFootSteps = new Path();
        final String FOOTSTEPS = "m78.352 0.28477c-4.7854 1.2258-8.9003 5.477-12.043 12.442-1.026 2.2741-3.1122 8.5903-3.1122 9.4223 0 \n" +
                "0.30617-0.12476 0.68773-0.27746 0.8477-0.33755 0.35401-1.088 4.1585-1.5978 8.0982-0.75011 5.8004-0.19978 19.196 0.85918 20.909 0.10792 \n" +
                "0.17452 0.22924 0.67357 0.26981 1.1091 0.10333 1.106 0.89554 2.8523 1.563 3.4459 2.0456 1.8186 25.978 4.0694 27.606 2.5963 1.2189-1.1034 \n" +
                "3.4949-4.8107 4.9224-8.0178 4.9768-11.182 5.648-23.445 1.8818-34.373-3.7395-10.85-12.85-18.33-20.072-16.48m-61.186 48.254c-5.9362 1.8963-12.743 \n" +
                "9.8644-14.916 17.459-0.217 0.75777-0.49905 1.519-0.62688 1.6912-1.3536 1.824-2.1439 14.334-1.2281 19.434 1.2071 6.7215 5.8049 17.598 8.3415 19.733 \n" +
                "0.92271 0.7769 11.009 1.2668 11.706 0.56871 0.11673-0.11635 0.9319-0.23843 1.8114-0.27134 3.9304-0.14582 13.808-1.8179 14.433-2.4432 0.22503-0.22504 \n" +
                "0.69768-1.4842 1.0498-2.798 3.8945-14.52 1.1256-38.182-5.4207-46.324-0.3387-0.42098-1.1412-1.473-1.7834-2.338-3.4084-4.5887-8.3262-6.322-13.367-4.7115m44.683 \n" +
                "24.452c-2.3081 0.31-3.5921 3.3181-4.4605 10.45-2.607 21.415 17.654 29.711 26.606 10.893 1.3269-2.7896 1.9403-4.2473 1.8607-4.4214-0.03023-0.0651 0.0796-0.20283 \n" +
                "0.2434-0.30617 0.90243-0.56717 3.0942-10.811 2.4731-11.56-2.2526-2.7142-19.649-6.0059-26.722-5.056m-35.617 48.579c-1.7226 0.22695-3.5825 0.55111-4.1333 \n" +
                "0.72026-0.55072 0.16916-2.5381 0.66362-4.4169 1.0988-7.1942 1.6663-7.1383 1.5871-5.7544 8.1422 2.0433 9.6776 4.8229 15.349 9.1896 18.751 7.1486 5.5696 17.421 \n" +
                "1.4478 20.516-8.2329 1.5913-4.9764 0.26445-18.113-2.0402-20.202-0.82972-0.75202-8.5463-0.91238-13.361-0.27785";

            Path footStepsPath = new Path();

            footStepsPath.addPath(SVGParser.parsePath(FOOTSTEPS));

            Matrix transformMatrix;
            RectF boundRect;
            transformMatrix = new Matrix();
            boundRect = new RectF();

            footStepsPath.computeBounds(boundRect, true);	//get path bounds first
            // Here the bounding height, not the width, is matched to the requested size, e.g.
            // about 9.1 pixels for a split of 20.
            float scaleFractionSVG = height / boundRect.height();		//calculate scale size

            transformMatrix.setScale(scaleFractionSVG, scaleFractionSVG, boundRect.centerX(), boundRect.centerY());
            // Ring k spans radii of (11 - 2k) to (13 - 2k) half-splits, with a midpoint of (6 - k)
            // splits, so the footsteps sit centered in the filled band below the center; k = 1
            // with a split of 20 puts them 100 pixels down, between radii 90 and 110.
            transformMatrix.postTranslate((mWidth / 2) - boundRect.centerX(), (mHeight / 2) + (6 - circle) * (mSplitSize) - boundRect.centerY());
            footStepsPath.transform(transformMatrix, mFootSteps);

            // Drawn white over the gradient band.
            mCanvas.drawPath(mFootSteps, mCircleWhitePaint);

    }
}
