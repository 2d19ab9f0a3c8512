/*
 * Robolectric tests that open ViewActivity with the same link and coordinates the lists pass,
 * against the local feed that TestSupport.startFeed starts, and check the map, marker taps, and
 * the refresh, zoom and default-view buttons. startView resets the static MainActivity.allCameras
 * and clusterMode, which outlive each test. It then waits for five marker rows and a 72-pixel-wide
 * image before a test acts. In the stub MapView each marker is a row view, so clicking a row
 * stands for tapping that marker's info window. LateMapViewActivity holds the map back for a
 * second to test buttons pressed before the map is ready.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewActivityTest {

  /**
   * The zoom test compares the image tap's EXTRA_TEXT with this string verbatim, so the intent
   * must carry it unchanged.
   */
  private static final String NGAURANGA = "http://localhost:18080/cameras/102.png";

  /** A camera view whose map comes a second late, as on a slow device. */
  public static class LateMapViewActivity extends ViewActivity {
    @Override
    public void onMapReady(GoogleMap readyMap) {
      // super.onMapReady runs 1000 ms later on the main looper, so a test must idle the looper
      // past that before the activity has its map.
      new Handler(Looper.getMainLooper()).postDelayed(() -> super.onMapReady(readyMap), 1000);
    }
  }

  /** The extras with which the lists open the Ngauranga camera. */
  private static Intent cameraIntent() {
    // Coordinates go in as strings; -41.2467 becomes "-41.2467", and the map test later expects
    // exactly this latitude as the camera target.
    return new Intent()
        .putExtra("link", NGAURANGA)
        .putExtra("latitude", Double.toString(-41.2467))
        .putExtra("longitude", Double.toString(174.8105));
  }

  /** Starts ViewActivity for the Ngauranga camera as the lists do, and waits for its image. */
  private static ViewActivity startView(boolean clusterMode) throws Exception {
    // allCameras and clusterMode are static and survive from test to test, so each start resets
    // them before the activity is built.
    TestSupport.startFeed();
    MainActivity.allCameras.clear();
    MainActivity.clusterMode = clusterMode;
    ViewActivity activity =
        Robolectric.buildActivity(ViewActivity.class, cameraIntent()).setup().get();
    MapView mapView = (MapView) activity.findViewById(R.id.map);
    // Five is the number of cameras the local feed serves, the same count the default-view test
    // waits for in allCameras.
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 5);
    // The main looper is paused under Robolectric, so idling it for 300 ms lets posted and briefly
    // delayed tasks run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    ImageView image = (ImageView) activity.findViewById(R.id.imageView);
    // Width 72 identifies the start camera's image; after the taps below, widths 80 and 88 show
    // that a different camera's image loaded.
    TestSupport.waitFor(() -> TestSupport.imageWidth(image) == 72);
    return activity;
  }

  @Test
  public void showsTheCameraOnAMapOfAllCameras() throws Exception {
    ViewActivity activity = startView(false);
    GoogleMap map = TestSupport.map((MapView) activity.findViewById(R.id.map));
    // The view centres on the intent's latitude at zoom 15; a delta of 0 demands that exact float
    // zoom.
    assertEquals(-41.2467, map.getCameraPosition().target.latitude, 1e-9);
    assertEquals(15f, map.getCameraPosition().zoom, 0f);

    // before the map comes, the default-view button waits for it, and so does the move
    activity = Robolectric.buildActivity(LateMapViewActivity.class, cameraIntent()).setup().get();
    // The click comes while the map is still 1000 ms away, so the action has to wait for the map
    // rather than be lost.
    activity.findViewById(R.id.default_view).performClick();
    // 1300 ms covers the 1000 ms delay plus the move that runs once the map arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
    map = TestSupport.map((MapView) activity.findViewById(R.id.map));
    assertEquals(-41.2467, map.getCameraPosition().target.latitude, 1e-9);
    assertEquals(15f, map.getCameraPosition().zoom, 0f);
  }

  @Test
  public void aTapOnAnotherCameraLoadsItsImageInBothModes() throws Exception {
    ViewActivity activity = startView(false);
    MapView mapView = (MapView) activity.findViewById(R.id.map);
    ImageView image = (ImageView) activity.findViewById(R.id.imageView);
    // The stub GoogleMap wires a row's click to the info-window listener, so this is a tap on that
    // camera's info window.
    TestSupport.markerRow(mapView, "SH2 Remutaka Hill").performClick();
    TestSupport.waitFor(() -> TestSupport.imageWidth(image) == 80);

    // In cluster mode the stub ClusterManager makes the markers through the renderer, so the
    // camera_w icon check shows that the renderer's per-item options were applied.
    activity = startView(true);
    MapView clusterMapView = (MapView) activity.findViewById(R.id.map);
    ImageView clusterImage = (ImageView) activity.findViewById(R.id.imageView);
    assertEquals(R.drawable.camera_w,
        TestSupport.icon(TestSupport.markerRow(clusterMapView, "SH6 Kawarau Falls")));
    TestSupport.markerRow(clusterMapView, "SH16 Causeway").performClick();
    TestSupport.waitFor(() -> TestSupport.imageWidth(clusterImage) == 88);
  }

  @Test
  public void theRefreshButtonReloadsTheImage() throws Exception {
    ViewActivity activity = startView(false);
    ImageView image = (ImageView) activity.findViewById(R.id.imageView);
    // Count taken before the refresh; the check afterwards shows that refreshing leaves no extra
    // Volley threads running.
    long threads = TestSupport.volleyThreads();
    // Clearing the drawable first means that reaching width 72 again proves a fresh load rather
    // than the old image.
    image.setImageDrawable(null);
    activity.findViewById(R.id.refresh).performClick();
    TestSupport.waitFor(() -> TestSupport.imageWidth(image) == 72);
    assertTrue(TestSupport.volleyThreads() <= threads);
  }

  @Test
  public void theZoomButtonAndTheImageOpenTheImageFullScreen() throws Exception {
    ViewActivity activity = startView(false);
    // getNextStartedActivity consumes one intent per call, so the image tap's intent must be read
    // before the zoom button's.
    activity.findViewById(R.id.imageView).performClick();
    assertEquals(NGAURANGA,
        shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    activity.findViewById(R.id.zoom).performClick();
    Intent fullScreen = shadowOf(activity).getNextStartedActivity();
    assertEquals(ImageActivity.class.getName(), fullScreen.getComponent().getClassName());

    ActivityController<ImageActivity> imageActivity =
        Robolectric.buildActivity(ImageActivity.class, fullScreen).setup();
    ImageView image = (ImageView) imageActivity.get().findViewById(R.id.fullImage);
    TestSupport.waitFor(() -> TestSupport.imageWidth(image) == 72);
    long threads = TestSupport.volleyThreads();
    imageActivity.destroy();
    // Destroying ImageActivity must bring the Volley thread count below what it was while the
    // image was shown.
    TestSupport.waitFor(() -> TestSupport.volleyThreads() < threads);
  }

  @Test
  public void theDefaultViewButtonReloadsTheCamerasAndRecentres() throws Exception {
    ViewActivity activity = startView(false);
    // Clearing first means that a count of 5 can only come from a reload started by the button.
    MainActivity.allCameras.clear();
    activity.findViewById(R.id.default_view).performClick();
    GoogleMap map = TestSupport.map((MapView) activity.findViewById(R.id.map));
    // The stub LatLng compares by identity, so this passes only if the map's target is the
    // defaultCenter object itself.
    assertEquals(TrafficMapFragment.defaultCenter, map.getCameraPosition().target);
    assertEquals(TrafficMapFragment.defaultZoom, map.getCameraPosition().zoom, 0f);
    TestSupport.waitFor(() -> MainActivity.allCameras.size() == 5);
  }
}
