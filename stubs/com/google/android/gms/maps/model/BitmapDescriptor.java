// Stand-in for the Google Maps SDK: a marker icon, kept as its drawable resource.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
  final int resourceId;

  BitmapDescriptor(int resourceId) {
    this.resourceId = resourceId;
  }

  /**
   * The SDK's BitmapDescriptor has no such public getter.
   */
  public int getResourceId() {
    return resourceId;
  }
}
