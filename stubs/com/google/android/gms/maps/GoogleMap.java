// Stand-in for the Google Maps SDK (it needs Google Play services and Google's map servers).
// It draws no map: each marker is one row view in the MapView (its icon, and the info window's
// contents), and a click on that row is the tap on the marker's info window. Map type, traffic,
// my location, camera moves and UI settings are only recorded.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
  public static final int MAP_TYPE_NONE = 0;
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_SATELLITE = 2;
  public static final int MAP_TYPE_TERRAIN = 3;
  public static final int MAP_TYPE_HYBRID = 4;

  public interface CancelableCallback {
  }

  public interface OnCameraIdleListener {
  }

  public interface OnInfoWindowClickListener {
    void onInfoWindowClick(Marker marker);
  }

  public interface InfoWindowAdapter {
    View getInfoWindow(Marker marker);

    View getInfoContents(Marker marker);
  }

  private final MapView mapView;
  private final UiSettings uiSettings = new UiSettings();
  private int mapType = MAP_TYPE_NORMAL;
  private boolean trafficEnabled;
  private boolean myLocationEnabled;
  private CameraPosition cameraPosition;
  private int markerCount;
  private InfoWindowAdapter infoWindowAdapter;
  private OnInfoWindowClickListener infoWindowClickListener;

  GoogleMap(MapView mapView) {
    this.mapView = mapView;
  }

  public Marker addMarker(MarkerOptions options) {
    final Marker marker = new Marker("m" + markerCount++, options);
    LinearLayout row = new LinearLayout(mapView.getContext());
    if (marker.getIcon() != null) {
      ImageView icon = new ImageView(mapView.getContext());
      icon.setImageResource(marker.getIcon().getResourceId());
      row.addView(icon);
    }
    // The SDK asks getInfoWindow first and calls the adapter only when the info window opens; this
    // stub asks only getInfoContents, once, when the marker is added.
    View contents = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
    if (contents == null) {
      TextView text = new TextView(mapView.getContext());
      text.setText(marker.getTitle() + "\n" + marker.getSnippet());
      contents = text;
    }
    row.addView(contents);
    row.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (infoWindowClickListener != null) {
          infoWindowClickListener.onInfoWindowClick(marker);
        }
      }
    });
    marker.setRow(row);
    mapView.addView(row);
    return marker;
  }

  public void clear() {
    mapView.removeAllViews();
  }

  public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
    // The SDK moves the camera over durationMs and then calls the callback; this stub jumps at
    // once and never calls it.
    cameraPosition = update.position;
  }

  public CameraPosition getCameraPosition() {
    return cameraPosition;
  }

  public void setMapType(int type) {
    mapType = type;
  }

  public int getMapType() {
    return mapType;
  }

  public void setTrafficEnabled(boolean enabled) {
    trafficEnabled = enabled;
  }

  public boolean isTrafficEnabled() {
    return trafficEnabled;
  }

  public void setMyLocationEnabled(boolean enabled) {
    // The SDK throws SecurityException without location permission; this stub only stores the
    // flag.
    myLocationEnabled = enabled;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
    infoWindowAdapter = adapter;
  }

  public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    infoWindowClickListener = listener;
  }

  /** The stand-in's camera never moves by itself, so there is nothing to tell this listener. */
  public void setOnCameraIdleListener(OnCameraIdleListener listener) {
  }
}
