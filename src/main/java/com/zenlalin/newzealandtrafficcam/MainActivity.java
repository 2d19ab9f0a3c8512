/*
 * Hosts the three-page pager and owns the camera lists that every page reads. onCreate restores
 * favourites and cluster mode from SharedPreferences before the pager makes any page, so each page
 * starts from the stored state. saveCameras writes the favourites as one JSON array string, and
 * loadCameras reads that string back and then marks the matching cameras in allCameras by
 * description. The pager adapter records which page fragments are alive, so callers can reach a
 * page by its position.
 */
package com.zenlalin.newzealandtrafficcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: a pager of the map (page 0), the camera list (page 1) and the favourites (page 2).
 * The lists are static, so every page and ViewActivity share them. Favourites and cluster mode
 * are kept in the app's SharedPreferences and read back on every start.
 */
public class MainActivity extends AppCompatActivity {

  private static final String PREFERENCES = "cameras";

  public static List<Camera> allCameras = new ArrayList<>();
  public static List<Camera> savedCameras = new ArrayList<>();
  /**
   * The incident signs the map page parsed last.
   */
  public static List<TrafficIncident> trafficIncidents = new ArrayList<>();
  public static boolean clusterMode = false;

  CameraPagerAdapter pagerAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Loading comes before the pager is attached, so FavoritesFragment already sees the stored
    // savedCameras when its view is made.
    loadCameras(this);
    setContentView(R.layout.activity_main);

    pagerAdapter = new CameraPagerAdapter(getSupportFragmentManager());
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);
  }

  /**
   * Stores the saved cameras and the cluster-mode choice.
   */
  public static void saveCameras(Context context) {
    JSONArray cameras = new JSONArray();
    try {
      // A JSONException ends the loop, but the array is still stored below with the cameras put
      // before the failure, so a failure saves a partial list rather than nothing.
      for (Camera camera : savedCameras) {
        cameras.put(new JSONObject()
            .put("id", camera.cameraId)
            .put("name", camera.name)
            .put("description", camera.description)
            .put("imageUrl", camera.imageUrl)
            .put("direction", camera.direction)
            .put("lat", camera.position.latitude)
            .put("lon", camera.position.longitude));
      }
    } catch (JSONException e) {
      Log.e(MainActivity.class.getSimpleName(), "JSON error: " + e.getMessage());
    }
    // apply() writes to disk in the background, but the in-memory preferences hold the new values
    // at once, so a read straight after a save sees them.
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString("savedCameras", cameras.toString())
        .putBoolean("clusterMode", clusterMode)
        .apply();
  }

  /**
   * Replaces savedCameras and clusterMode with what saveCameras stored.
   */
  static void loadCameras(Context context) {
    SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    // On a first start the defaults apply: cluster mode off and an empty array.
    clusterMode = preferences.getBoolean("clusterMode", false);
    // Clearing first makes a second call replace the list instead of appending duplicates.
    savedCameras.clear();
    try {
      JSONArray cameras = new JSONArray(preferences.getString("savedCameras", "[]"));
      for (int i = 0; i < cameras.length(); i++) {
        JSONObject cameraJson = cameras.getJSONObject(i);
        Camera camera = new Camera();
        camera.cameraId = cameraJson.getString("id");
        camera.name = cameraJson.getString("name");
        camera.description = cameraJson.getString("description");
        camera.imageUrl = cameraJson.getString("imageUrl");
        camera.direction = cameraJson.getString("direction");
        camera.position = new LatLng(cameraJson.getDouble("lat"), cameraJson.getDouble("lon"));
        // Everything stored here was saved as a favourite, so the flag is set on load instead of
        // being stored.
        camera.favorite = true;
        savedCameras.add(camera);
      }
    } catch (JSONException e) {
      Log.e(MainActivity.class.getSimpleName(), "JSON error: " + e.getMessage());
    }
    // A bad entry stops the loop and keeps the cameras read before it; the restore still runs
    // because it sits after the catch.
    restoreSavedCameras();
  }

  /**
   * Marks as favourite each camera of allCameras that has a saved camera with its description,
   * and clears the mark on the others.
   */
  public static void restoreSavedCameras() {
    // Matching is by description, not cameraId, so two cameras with the same description are both
    // marked. An empty allCameras leaves nothing to mark, an empty savedCameras clears every mark,
    // and a null description throws NullPointerException.
    for (Camera camera : allCameras) {
      camera.favorite = false;
      for (Camera saved : savedCameras) {
        if (camera.description.compareTo(saved.description) == 0) {
          camera.favorite = true;
          break;
        }
      }
    }
  }

  /**
   * The camera of allCameras with this description, or null.
   */
  public static Camera findCamera(String description) {
    // Returns the first match in list order; a compareTo result of 0 means the two strings are
    // equal.
    for (Camera camera : allCameras) {
      if (camera.description.compareTo(description) == 0) {
        return camera;
      }
    }
    return null;
  }

  /**
   * Makes the three pages and keeps track of the ones that are alive.
   */
  static class CameraPagerAdapter extends FragmentPagerAdapter {

    /**
     * Its length fixes getCount at 3; a slot is null until the pager instantiates that page.
     */
    private final Fragment[] pages = new Fragment[3];

    CameraPagerAdapter(FragmentManager fragmentManager) {
      super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
      // Any position past 1 gives the favourites page; getCount keeps positions between 0 and 2.
      switch (position) {
      case 0:
        return new TrafficMapFragment();
      case 1:
        return new CameraListFragment();
      default:
        return new FavoritesFragment();
      }
    }

    @Override
    public int getCount() {
      return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // FragmentPagerAdapter may return a fragment the FragmentManager already holds instead of
      // calling getItem, for example after the activity is recreated. Recording the returned
      // object keeps getFragment pointing at the live instance.
      pages[position] = (Fragment) super.instantiateItem(container, position);
      return pages[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Cleared before the super call, so getFragment returns null for a page the pager has
      // dropped, such as page 0 once the pager is two pages away from it.
      pages[position] = null;
      super.destroyItem(container, position, object);
    }

    /**
     * The live fragment of a page, or null while the pager holds none for it.
     */
    Fragment getFragment(int position) {
      return pages[position];
    }
  }
}
