// Stand-in for the Google Maps map object: keeps the map type and the camera's bounds, draws no markers.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = MAP_TYPE_NORMAL;
    private LatLngBounds bounds = new LatLngBounds(new LatLng(-90, -180), new LatLng(90, 180));
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public void clear() {
    }

    public void moveCamera(CameraUpdate update) {
        bounds = update.bounds;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /** A long press at x and y, as fractions of the view's width and height, on the camera's bounds. */
    void longPress(float x, float y) {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(new LatLng(
                    bounds.northeast.latitude - y * (bounds.northeast.latitude - bounds.southwest.latitude),
                    bounds.southwest.longitude + x * (bounds.northeast.longitude - bounds.southwest.longitude)));
        }
    }
}
