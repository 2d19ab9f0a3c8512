/*
 * Tests the map page against the feed server. It covers the camera markers and their icons, the
 * camera popup with its image, favourite tick, refresh and zoom buttons, the layer spinner, the
 * menu items, cluster mode and the default-view button. Most steps click a view and then idle or
 * wait on the main looper, because map callbacks and Volley responses arrive there. Favourites and
 * cluster mode are also checked in the "cameras" SharedPreferences file that MainActivity writes.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapCameraTest {

  /**
   * The image link the feed gives the Ngauranga camera; the full-screen intent and a tap on the
   * image must both carry it.
   */
  private static final String NGAURANGA = "http://localhost:18080/cameras/102.png";

  /**
   * The raw JSON string that saveCameras stored, or an empty string if nothing has been saved yet.
   */
  private static String savedPreferences(Context context) {
    return context.getSharedPreferences("cameras", Context.MODE_PRIVATE)
        .getString("savedCameras", "");
  }

  @Test
  public void eachCameraIsAMarkerWithTheIconOfItsDirection() throws Exception {
    MapView mapView = TestSupport.mapView(TestSupport.startMain());
    List<View> rows = TestSupport.markerRows(mapView);
    // sorted by name; the last one's direction is none of the four, so it keeps the one before
    assertEquals(Arrays.asList(R.drawable.camera_n, R.drawable.camera_s, R.drawable.camera_w,
        R.drawable.camera_e, R.drawable.camera_e),
        Arrays.asList(TestSupport.icon(rows.get(0)), TestSupport.icon(rows.get(1)),
            TestSupport.icon(rows.get(2)), TestSupport.icon(rows.get(3)),
            TestSupport.icon(rows.get(4))));
    // Row 1 is the Ngauranga camera, second by name, and its subtitle is the camera's description.
    assertEquals("Ngauranga Gorge South",
        ((TextView) rows.get(1).findViewById(R.id.tv_subtitle)).getText().toString());
  }

  @Test
  public void theCameraPopupShowsTheImageSavesTheFavouriteAndOpensFullScreen() throws Exception {
    MainActivity activity = TestSupport.startMain();
    MapView mapView = TestSupport.mapView(activity);
    // Read before any image load, so the later check shows that the popup's loads and refresh
    // leave no extra network threads.
    long threads = TestSupport.volleyThreads();
    TestSupport.markerRow(mapView, "SH1 Ngauranga Gorge").performClick();
    PopupWindow popup = TestSupport.latestPopup();
    View content = popup.getContentView();
    ImageView image = (ImageView) content.findViewById(R.id.imageView);
    assertEquals("Ngauranga Gorge South",
        ((TextView) content.findViewById(R.id.viewStr)).getText().toString());
    // The image is fetched on a Volley thread and set on the main looper, so the test waits; 72 is
    // the width of the bitmap the feed serves.
    TestSupport.waitFor(() -> TestSupport.imageWidth(image) == 72);

    CheckBox favorite = (CheckBox) content.findViewById(R.id.favorite);
    assertFalse(favorite.isChecked());
    // A tick saves at once: the camera goes into savedCameras and its description into the stored
    // JSON.
    favorite.performClick();
    assertEquals("Ngauranga Gorge South", MainActivity.savedCameras.get(0).description);
    assertTrue(savedPreferences(activity).contains("Ngauranga Gorge South"));
    content.findViewById(R.id.close).performClick();
    assertFalse(popup.isShowing());

    // Reopening the popup shows the tick from the camera's favourite mark.
    TestSupport.markerRow(mapView, "SH1 Ngauranga Gorge").performClick();
    popup = TestSupport.latestPopup();
    content = popup.getContentView();
    favorite = (CheckBox) content.findViewById(R.id.favorite);
    assertTrue(favorite.isChecked());
    favorite.performClick();
    assertTrue(MainActivity.savedCameras.isEmpty());
    assertFalse(savedPreferences(activity).contains("Ngauranga Gorge South"));

    ImageView reloaded = (ImageView) content.findViewById(R.id.imageView);
    TestSupport.waitFor(() -> TestSupport.imageWidth(reloaded) == 72);
    // The drawable is cleared so the next wait can pass only if refresh loads the image again.
    reloaded.setImageDrawable(null);
    content.findViewById(R.id.refresh).performClick();
    TestSupport.waitFor(() -> TestSupport.imageWidth(reloaded) == 72);
    assertTrue(TestSupport.volleyThreads() <= threads);

    // The zoom button and a tap on the image both open ImageActivity with the link as EXTRA_TEXT.
    content.findViewById(R.id.zoom).performClick();
    Intent fullScreen = shadowOf(activity).getNextStartedActivity();
    assertEquals(ImageActivity.class.getName(), fullScreen.getComponent().getClassName());
    assertEquals(NGAURANGA, fullScreen.getStringExtra(Intent.EXTRA_TEXT));
    reloaded.performClick();
    assertEquals(NGAURANGA, shadowOf(activity).getNextStartedActivity()
        .getStringExtra(Intent.EXTRA_TEXT));

    // Zooming to the camera centres the map on its coordinates at zoom 15 and closes the popup.
    content.findViewById(R.id.zoom_map).performClick();
    GoogleMap map = TestSupport.map(mapView);
    assertEquals(-41.2467, map.getCameraPosition().target.latitude, 1e-9);
    assertEquals(174.8105, map.getCameraPosition().target.longitude, 1e-9);
    assertEquals(15f, map.getCameraPosition().zoom, 0f);
    assertFalse(popup.isShowing());
  }

  @Test
  public void eachLayerSetsItsMapType() throws Exception {
    MainActivity activity = TestSupport.startMain();
    GoogleMap map = TestSupport.map(TestSupport.mapView(activity));
    Spinner layers = (Spinner) activity.findViewById(R.id.layers_spinner);
    // Spinner position p sets types[p - 1], wrapping round so position 0 is the normal map. The
    // loop selects 1, 2, 3, 4 and then 0; for i = 4, (4 + 1) % 5 = 0 expects MAP_TYPE_NORMAL.
    // Starting at 1 makes every step change the selection, so the listener fires each time.
    int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE,
        GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL};
    for (int i = 0; i < types.length; i++) {
      int position = (i + 1) % types.length;
      layers.setSelection(position);
      // The spinner reports a new selection through the main looper, so it is idled before the map
      // type is read.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(types[i], map.getMapType());
    }
  }

  @Test
  public void theMenuTurnsOnMyLocationTogglesTrafficAndOptionsHideTheCameras() throws Exception {
    MainActivity activity = TestSupport.startMain();
    MapView mapView = TestSupport.mapView(activity);
    GoogleMap map = TestSupport.map(mapView);
    // Starting the main screen already asks for fine location; my-location stays off until the
    // permission is granted and the menu item is chosen.
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(map.isMyLocationEnabled());
    shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    TestSupport.chooseMenuItem(activity, R.id.my_location);
    assertTrue(map.isMyLocationEnabled());

    // startMain turns traffic on, so the first choice turns it off and the second turns it back
    // on.
    TestSupport.chooseMenuItem(activity, R.id.traffic);
    assertFalse(map.isTrafficEnabled());
    TestSupport.chooseMenuItem(activity, R.id.traffic);
    assertTrue(map.isTrafficEnabled());

    TestSupport.chooseMenuItem(activity, R.id.options);
    View options = TestSupport.latestPopup().getContentView();
    ((CheckBox) options.findViewById(R.id.traffic_camera)).performClick();
    options.findViewById(R.id.refresh).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(TestSupport.markerRows(mapView).isEmpty());
  }

  @Test
  public void clusterModeDrawsTheCamerasThroughTheRendererAndIsSaved() throws Exception {
    MainActivity activity = TestSupport.startMain();
    MapView mapView = TestSupport.mapView(activity);
    TestSupport.chooseMenuItem(activity, R.id.cluster_mode);
    assertTrue(MainActivity.clusterMode);
    // The choice is written to SharedPreferences at once, not only when the app closes.
    assertTrue(activity.getSharedPreferences("cameras", Context.MODE_PRIVATE)
        .getBoolean("clusterMode", false));
    // the renderer gives a direction that is none of the four the westbound icon
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 5);
    assertEquals(R.drawable.camera_w,
        TestSupport.icon(TestSupport.markerRow(mapView, "SH6 Kawarau Falls")));

    // A clustered marker still opens the camera popup with its description.
    TestSupport.markerRow(mapView, "SH1 Ngauranga Gorge").performClick();
    assertEquals("Ngauranga Gorge South", ((TextView) TestSupport.latestPopup().getContentView()
        .findViewById(R.id.viewStr)).getText().toString());

    TestSupport.chooseMenuItem(activity, R.id.cluster_mode);
    assertFalse(MainActivity.clusterMode);
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 5);
    // Out of cluster mode, the same marker shows the eastbound icon again, as in the marker icon
    // test.
    assertEquals(R.drawable.camera_e,
        TestSupport.icon(TestSupport.markerRow(mapView, "SH6 Kawarau Falls")));
  }

  @Test
  public void theDefaultViewButtonRecentresAndReloads() throws Exception {
    MainActivity activity = TestSupport.startMain();
    MapView mapView = TestSupport.mapView(activity);
    TestSupport.markerRow(mapView, "SH1 Ngauranga Gorge").performClick();
    TestSupport.latestPopup().getContentView().findViewById(R.id.zoom_map).performClick();

    // The default view clears the markers at once and returns the map to TrafficMapFragment's
    // default centre and zoom. It then loads the cameras again, which is why the test waits for
    // five rows.
    activity.findViewById(R.id.default_view).performClick();
    assertTrue(TestSupport.markerRows(mapView).isEmpty());
    GoogleMap map = TestSupport.map(mapView);
    assertEquals(TrafficMapFragment.defaultCenter, map.getCameraPosition().target);
    assertEquals(TrafficMapFragment.defaultZoom, map.getCameraPosition().zoom, 0f);
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 5);
  }

  @Test
  public void theDefaultViewAndClusterModeWaitForTheMap() throws Exception {
    MainActivity activity = TestSupport.startMain();
    // A second map page is added straight into the content view, so its map has not been delivered
    // yet when the buttons are pressed.
    TrafficMapFragment fragment = new TrafficMapFragment();
    activity.getSupportFragmentManager().beginTransaction()
        .add(android.R.id.content, fragment).commitNow();
    // this page's map comes on the main looper, which has not run since
    fragment.getView().findViewById(R.id.default_view).performClick();
    // Without a map, the default-view button only shows the not-ready toast.
    assertEquals(TestSupport.string(R.string.map_not_ready), ShadowToast.getTextOfLatestToast());
    // Two toggles before the map arrives must leave cluster mode off, and the markers must still
    // appear once the looper runs.
    for (int i = 0; i < 2; i++) {
      fragment.getView().findViewById(R.id.menu_button).performClick();
      ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.cluster_mode, 0);
    }
    assertFalse(MainActivity.clusterMode);
    MapView mapView = (MapView) fragment.getView().findViewById(R.id.map);
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 5);
  }
}
