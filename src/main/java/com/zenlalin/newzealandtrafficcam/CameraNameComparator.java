/*
 * Orders cameras by name with String.compareTo, so the order is case-sensitive and uppercase
 * letters sort first.
 */
package com.zenlalin.newzealandtrafficcam;

import java.util.Comparator;

class CameraNameComparator implements Comparator {

  public int compareByName(Camera a, Camera b) {
    return a.name.compareTo(b.name);
  }


  @Override
  public int compare(Object a, Object b) {
    return compareByName((Camera)a, (Camera)b);
  }
}
