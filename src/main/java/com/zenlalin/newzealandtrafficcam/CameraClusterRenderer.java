/*
 * Picks each camera marker's icon from the camera's direction when the cluster manager draws it as
 * a single marker, before the marker is added to the map; clusters themselves keep the look
 * DefaultClusterRenderer gives them.
 */
package com.zenlalin.newzealandtrafficcam;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws each camera with the icon of its direction; any other direction gets the westbound icon.
 */
public class CameraClusterRenderer extends DefaultClusterRenderer<Camera> {

  public CameraClusterRenderer(Context context, GoogleMap map,
      ClusterManager<Camera> clusterManager) {
    super(context, map, clusterManager);
  }

  @Override
  protected void onBeforeClusterItemRendered(Camera camera, MarkerOptions markerOptions) {
    // The westbound icon is set first so the default case only has to break: "Westbound" and any
    // other text both end here. The match is case-sensitive, and a null direction throws
    // NullPointerException in the switch.
    int icon = R.drawable.camera_w;
    switch (camera.direction) {
    case "Eastbound":
      icon = R.drawable.camera_e;
      break;
    case "Northbound":
      icon = R.drawable.camera_n;
      break;
    case "Southbound":
      icon = R.drawable.camera_s;
      break;
    default:
      break;
    }
    markerOptions.icon(BitmapDescriptorFactory.fromResource(icon));
  }
}
