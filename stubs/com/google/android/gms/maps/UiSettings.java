// Stand-in for the Google Maps SDK: the map's controls and gestures. The stand-in draws no map,
// so these settings change nothing.
package com.google.android.gms.maps;

public class UiSettings {
  public void setZoomControlsEnabled(boolean enabled) {
  }

  public void setCompassEnabled(boolean enabled) {
  }

  public void setMyLocationButtonEnabled(boolean enabled) {
  }

  public void setIndoorLevelPickerEnabled(boolean enabled) {
  }

  public void setScrollGesturesEnabled(boolean enabled) {
  }

  public void setZoomGesturesEnabled(boolean enabled) {
  }

  public void setTiltGesturesEnabled(boolean enabled) {
  }

  public void setRotateGesturesEnabled(boolean enabled) {
  }

  public void setMapToolbarEnabled(boolean enabled) {
  }
}
