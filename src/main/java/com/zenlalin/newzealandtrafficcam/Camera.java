/*
 * Holds one traffic camera's data and exposes it to the map clustering library, which reads
 * position, title and snippet through the three overridden getters; these return position, name
 * and description. Fields are public and are written directly by the parsing and favorite-toggling
 * code, and the copy constructor builds a new LatLng so the copy does not share its position
 * object.
 */
package com.zenlalin.newzealandtrafficcam;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Camera implements ClusterItem {

  public String cameraId;
  public LatLng position;
  public String description;
  public String name;
  public String imageUrl;
  public boolean enabled;
  public boolean favorite;
  public boolean offline;
  public boolean underMaintenance;
  public String markerId;
  public String direction;
  public String group;
  public String region;

  /**
   * Every string starts empty, position starts at 0,0 and enabled starts true, so addCameraMarkers
   * draws a camera unless something clears enabled.
   */
  Camera() {
    cameraId = "";
    position = new LatLng(0.0, 0.0);
    description = "";
    name = "";
    imageUrl = "";
    enabled = true;
    favorite = false;
    offline = false;
    underMaintenance = false;
    markerId = "";
    direction = "";
    group = "";
    region = "";
  }

  Camera(Camera c) {
    cameraId = c.cameraId;
    position = new LatLng(c.position.latitude, c.position.longitude);
    description = c.description;
    name = c.name;
    imageUrl = c.imageUrl;
    enabled = c.enabled;
    favorite = c.favorite;
    offline = c.offline;
    underMaintenance = c.underMaintenance;
    markerId = c.markerId;
    direction = c.direction;
    group = c.group;
    region = c.region;
  }


  @Override
  public LatLng getPosition() {
    return position;
  }

  @Override
  public String getTitle() {
    return name;
  }

  @Override
  public String getSnippet() {
    return description;
  }
}
