/*
 * Plain data holder; its public fields carry one sign's text, place and marker id from the feed
 * parsing to the map page.
 */
package com.zenlalin.newzealandtrafficcam;

import com.google.android.gms.maps.model.LatLng;

/**
 * One incident sign of the traffic feed, as fetchIncidents reads it.
 */
public class TrafficIncident {

  public String signId;
  public String identifier;
  public String name;
  public String description;
  public String direction;
  public String message;
  public String lastUpdate;
  public LatLng position;
  public String markerId;
}
