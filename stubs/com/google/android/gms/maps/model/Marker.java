// Stand-in for the Google Maps SDK: a marker on the map, shown by the stand-in MapView as one
// row view; remove() takes that row away.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

public class Marker {
  private final String id;
  private final MarkerOptions options;
  private Object tag;
  private View row;

  public Marker(String id, MarkerOptions options) {
    this.id = id;
    this.options = options;
  }

  public String getId() {
    return id;
  }

  public LatLng getPosition() {
    return options.position;
  }

  public String getTitle() {
    return options.title;
  }

  public String getSnippet() {
    return options.snippet;
  }

  /**
   * The SDK's Marker has no public getIcon or setRow.
   */
  public BitmapDescriptor getIcon() {
    return options.icon;
  }

  public void setTag(Object tag) {
    this.tag = tag;
  }

  public Object getTag() {
    return tag;
  }

  public void setRow(View row) {
    this.row = row;
  }

  public void remove() {
    if (row != null && row.getParent() != null) {
      ((ViewGroup) row.getParent()).removeView(row);
    }
  }
}
