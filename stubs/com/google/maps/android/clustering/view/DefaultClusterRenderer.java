// Stand-in for the Maps marker-clustering library's renderer: one marker per item, with the
// item's position, title and snippet; a subclass may change each marker's options first.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
  private final GoogleMap map;

  public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
    this.map = map;
  }

  protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
  }

  /**
   * renderItem exists only in this stub; the library's renderer places markers itself, off the
   * calling thread, and may show clusters instead.
   */
  public Marker renderItem(T item) {
    MarkerOptions markerOptions = new MarkerOptions()
        .position(item.getPosition()).title(item.getTitle()).snippet(item.getSnippet());
    onBeforeClusterItemRendered(item, markerOptions);
    return map.addMarker(markerOptions);
  }
}
