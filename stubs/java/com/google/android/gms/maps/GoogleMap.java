/*
 * Stand-in for Google Play services maps' GoogleMap (needs the Play services app): keeps the
 * markers, circles, camera and listeners that the app gives it and draws them as plain shapes on a
 * plain background (Web Mercator, 256 dp wide at zoom 0). Each marker is a child view placed at its
 * position; tapping it calls the marker click listener and, unless that consumes the tap, shows the
 * info window and calls the info window click listener (the user's tap on the window). Camera moves
 * are immediate; the callback's onFinish and the camera-idle listener follow on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final float MAX_ZOOM = 21;
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;

    final FrameLayout view;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private View infoWindow;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(Context context) {
        view = new Surface(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The type is only kept, and the surface is drawn the same way for every type.
     */
    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        if (update.bounds == null) {
            camera = new CameraPosition(update.target, update.zoom);
        } else {
            // The zoom at which the bounds fill the given size less the padding on each side.
            double spanX = x(update.bounds.northeast) - x(update.bounds.southwest);
            double spanY = y(update.bounds.southwest) - y(update.bounds.northeast);
            double fit = Math.min((update.width - 2 * update.padding) / spanX, (update.height - 2 * update.padding) / spanY) / (256 * density);
            camera = new CameraPosition(update.bounds.getCenter(), (float) Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2)));
        }
        view.requestLayout();
        view.invalidate();
        handler.post(() -> {
            if (callback != null) {
                callback.onFinish();
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    public void clear() {
        markers.clear();
        circles.clear();
        infoWindow = null;
        view.removeAllViews();
        view.invalidate();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        ImageView icon = new ImageView(view.getContext());
        if (options.icon != null) {
            icon.setImageResource(options.icon.resourceId);
        } else {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFF1565C0);
            dot.setSize(Math.round(24 * density), Math.round(24 * density));
            icon.setImageDrawable(dot);
        }
        icon.setRotation(options.rotation);
        icon.setContentDescription(options.title);
        icon.setTag(marker);
        icon.setOnClickListener(v -> tap(marker));
        markers.add(marker);
        view.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Unlike Google Maps, which by default also moves the camera to a tapped marker when the
     * listener does not consume the tap, this stub leaves the camera where it is.
     */
    private void tap(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null && marker.getTitle() != null) {
            window = new TextView(view.getContext());
            ((TextView) window).setText(marker.getTitle());
        }
        if (window == null) {
            return;
        }
        view.removeView(infoWindow);
        infoWindow = window;
        window.setTag(marker);
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    private static double x(LatLng latLng) {
        return (latLng.longitude + 180) / 360;
    }

    private static double y(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, camera.zoom);
    }

    private PointF toScreen(LatLng latLng) {
        return new PointF((float) ((x(latLng) - x(camera.target)) * worldSize() + view.getWidth() / 2f),
                (float) ((y(latLng) - y(camera.target)) * worldSize() + view.getHeight() / 2f));
    }

    private class Surface extends FrameLayout {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context) {
            super(context);
            setBackgroundColor(0xFFE8E4DA);
            setWillNotDraw(false);
        }

        // Markers hang from their anchor at their position; the info window stands on it.
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                MarkerOptions options = ((Marker) child.getTag()).options;
                PointF at = toScreen(options.position);
                int x = Math.round(at.x - (child == infoWindow ? 0.5f : options.anchorU) * child.getMeasuredWidth());
                int y = Math.round(at.y - (child == infoWindow ? 1f : options.anchorV) * child.getMeasuredHeight());
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            for (Circle circle : circles) {
                CircleOptions options = circle.options;
                PointF at = toScreen(options.center);
                float radius = (float) (options.radius / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(options.center.latitude))) * worldSize());
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(options.fillColor);
                canvas.drawCircle(at.x, at.y, radius, paint);
                if (options.strokeWidth > 0) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(options.strokeWidth);
                    paint.setColor(Color.BLACK);
                    canvas.drawCircle(at.x, at.y, radius, paint);
                }
            }
        }
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    /**
     * Declares only onFinish; the Play services interface also has onCancel, which this stub never
     * calls.
     */
    public interface CancelableCallback {
        void onFinish();
    }
}
