package mapstandin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the Baidu map and Google Maps stand-ins (com.baidu.mapapi.map, com.google.android.gms.maps),
 * which can't be had: a plain renderer with no tiles and no network. It draws the lines and
 * markers the app adds on a grey ground, projecting latitude and longitude linearly around the
 * camera centre (at zoom z one pixel spans 360 / (256 * 2^z) degrees, as with map tiles), or
 * fitting a bounds box. The map counts as loaded once its view is attached; a snapshot draws the
 * view into a bitmap.
 */
public class MapCanvas extends View {
    private static class Line {
        double[] lat;
        double[] lng;
        int color;
        float width;
    }

    private static class Marker {
        double lat;
        double lng;
        Bitmap icon;
    }

    private final List<Line> mLines = new ArrayList<Line>();
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double mCenterLat;
    private double mCenterLng;
    private float mZoom = 4;
    // south, west, north, east; set by fitBounds until the next centre or zoom change
    private double[] mBounds;
    private int mPadding;

    public MapCanvas(Context context) {
        super(context);
    }

    public void setCenter(double lat, double lng) {
        mCenterLat = lat;
        mCenterLng = lng;
        mBounds = null;
        invalidate();
    }

    public void setZoom(float zoom) {
        mZoom = zoom;
        mBounds = null;
        invalidate();
    }

    public void fitBounds(double south, double west, double north, double east, int padding) {
        mBounds = new double[] { south, west, north, east };
        mPadding = padding;
        invalidate();
    }

    public void addLine(double[] lat, double[] lng, int color, float width) {
        Line line = new Line();
        line.lat = lat;
        line.lng = lng;
        line.color = color;
        line.width = width;
        mLines.add(line);
        invalidate();
    }

    public void addMarker(double lat, double lng, Bitmap icon) {
        Marker marker = new Marker();
        marker.lat = lat;
        marker.lng = lng;
        marker.icon = icon;
        mMarkers.add(marker);
        invalidate();
    }

    public void clear() {
        mLines.clear();
        mMarkers.clear();
        invalidate();
    }

    /** Runs the callback on the main thread once this view is attached to a window. */
    public void whenLoaded(Runnable callback) {
        post(callback);
    }

    /** Draws the map as it stands into a new bitmap and hands it over on the main thread. */
    public void snapshot(final SnapshotListener listener) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSnapshot(bitmap);
            }
        });
    }

    public interface SnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE0, 0xE0, 0xE0));
        double centerLat = mCenterLat;
        double centerLng = mCenterLng;
        double degreesPerPixel = 360 / (256 * Math.pow(2, mZoom));
        if (mBounds != null) {
            centerLat = (mBounds[0] + mBounds[2]) / 2;
            centerLng = (mBounds[1] + mBounds[3]) / 2;
            double span = Math.max((mBounds[2] - mBounds[0]) / Math.max(getHeight() - 2 * mPadding, 1),
                    (mBounds[3] - mBounds[1]) / Math.max(getWidth() - 2 * mPadding, 1));
            if (span > 0) {
                degreesPerPixel = span;
            }
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        mPaint.setStyle(Paint.Style.STROKE);
        for (Line line : mLines) {
            mPaint.setColor(line.color);
            mPaint.setStrokeWidth(line.width);
            for (int i = 1; i < line.lat.length; i++) {
                canvas.drawLine(cx + (float) ((line.lng[i - 1] - centerLng) / degreesPerPixel),
                        cy - (float) ((line.lat[i - 1] - centerLat) / degreesPerPixel),
                        cx + (float) ((line.lng[i] - centerLng) / degreesPerPixel),
                        cy - (float) ((line.lat[i] - centerLat) / degreesPerPixel), mPaint);
            }
        }
        for (Marker marker : mMarkers) {
            // anchored at the middle of the icon's bottom edge
            float x = cx + (float) ((marker.lng - centerLng) / degreesPerPixel);
            float y = cy - (float) ((marker.lat - centerLat) / degreesPerPixel);
            canvas.drawBitmap(marker.icon, x - marker.icon.getWidth() / 2f, y - marker.icon.getHeight(), null);
        }
    }

    /** A copy of the bitmap, since callers recycle theirs once the descriptor is made. */
    public static Bitmap copyIcon(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }
}
