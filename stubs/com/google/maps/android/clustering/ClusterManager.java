// Stand-in for the Maps marker-clustering library: it keeps its items and, on cluster(), puts
// one marker per item on the map through its renderer, in place of the markers it put there
// before. As the map's info-window click listener it hands the tapped marker's item on.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem>
    implements GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraIdleListener {

  public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
    void onClusterItemInfoWindowClick(T item);
  }

  private final List<T> items = new ArrayList<>();
  private final Map<Marker, T> markers = new HashMap<>();
  private DefaultClusterRenderer<T> renderer;
  private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

  public ClusterManager(Context context, GoogleMap map) {
    renderer = new DefaultClusterRenderer<T>(context, map, this);
  }

  public void addItem(T item) {
    items.add(item);
  }

  public void clearItems() {
    items.clear();
  }

  public void cluster() {
    // This runs at once on the calling thread, whereas the library clusters in the background and
    // may merge nearby items into one marker.
    for (Marker marker : markers.keySet()) {
      marker.remove();
    }
    markers.clear();
    for (T item : items) {
      markers.put(renderer.renderItem(item), item);
    }
  }

  public void setRenderer(DefaultClusterRenderer<T> renderer) {
    // The library's setRenderer also removes the old renderer's markers and re-clusters; here the
    // old markers stay until cluster().
    this.renderer = renderer;
  }

  public void setOnClusterItemInfoWindowClickListener(
      OnClusterItemInfoWindowClickListener<T> listener) {
    itemInfoWindowClickListener = listener;
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    T item = markers.get(marker);
    if (item != null && itemInfoWindowClickListener != null) {
      itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
    }
  }
}
