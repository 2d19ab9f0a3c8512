/*
 * Shared helpers for the Robolectric tests. startMain resets the static state of MainActivity and
 * TrafficMapFragment, because those statics outlive an activity from one test to the next. It then
 * builds the activity and waits until the map page shows the five camera markers. waitFor is the
 * loop that lets both main-looper work and background Volley threads make progress. The marker
 * helpers treat each child of the MapView as a row, with an icon image at child 0 and a title.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import trafficfeed.FeedServer;

/**
 * What the tests share: the feed stand-in, a clean start of MainActivity, waiting on the main
 * looper, and the marker rows of the map stand-in.
 */
final class TestSupport {

  /**
   * Static, so one feed server runs for the whole test JVM, and startFeed() with no arguments
   * reuses it.
   */
  private static HttpServer feed;

  /** Starts the feed stand-in on the port of strings.xml, accepting these credentials. */
  static void startFeed(String username, String password) throws IOException {
    // The old server is stopped with no delay so the new one can bind port 18080, which the old
    // server would otherwise still hold.
    if (feed != null) {
      feed.stop(0);
    }
    feed = FeedServer.start(18080, username, password, new File("stubs/feed"));
  }

  /** Starts the feed stand-in with the credentials of strings.xml, unless it is running. */
  static void startFeed() throws IOException {
    if (feed == null) {
      startFeed(string(R.string.username), string(R.string.password));
    }
  }

  static String string(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /** Starts MainActivity as a new process would, and waits for the map's camera markers. */
  static MainActivity startMain() throws IOException {
    startFeed();
    // Clearing the lists and resetting the flags makes each test start as a fresh process would,
    // whatever the previous test left behind.
    MainActivity.allCameras.clear();
    MainActivity.savedCameras.clear();
    MainActivity.trafficIncidents.clear();
    MainActivity.clusterMode = false;
    TrafficMapFragment.myLocationEnabled = true;
    TrafficMapFragment.trafficEnabled = true;
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Returns only once the camera markers are on the map, so tests can click them straight away.
    waitFor(() -> markerRows(mapView(activity)).size() == 5);
    return activity;
  }

  static void waitFor(BooleanSupplier condition) {
    // A 10-second deadline; once it passes, the next pass fails with "timed out".
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      // Idling runs queued main-looper work such as Volley responses, and the 10 ms sleep gives
      // background threads time to move on between checks.
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  static MapView mapView(MainActivity activity) {
    View page = activity.pagerAdapter.getFragment(0).getView();
    // Null while page 0 has no view; markerRows accepts null and returns an empty list.
    return page == null ? null : (MapView) page.findViewById(R.id.map);
  }

  /** The map that the MapView hands to its users. */
  static GoogleMap map(MapView mapView) {
    final GoogleMap[] map = new GoogleMap[1];
    // The callback runs on the main looper, so map[0] is set only after the idle; it stays null if
    // no map was delivered.
    mapView.getMapAsync(googleMap -> map[0] = googleMap);
    shadowOf(Looper.getMainLooper()).idle();
    return map[0];
  }

  static List<View> markerRows(ViewGroup mapView) {
    List<View> rows = new ArrayList<>();
    for (int i = 0; mapView != null && i < mapView.getChildCount(); i++) {
      rows.add(mapView.getChildAt(i));
    }
    return rows;
  }

  /** A marker row's title: that of its custom info window, else the first line of its text. */
  static String markerTitle(View row) {
    TextView title = (TextView) row.findViewById(R.id.tv_title);
    if (title == null) {
      // Without a custom info window, child 1 holds the text, and only its first line is kept, so
      // "A\nB" gives "A".
      title = (TextView) ((ViewGroup) row).getChildAt(1);
    }
    return title.getText().toString().split("\n")[0];
  }

  /** The titles of the marker rows. */
  static List<String> markerTitles(ViewGroup mapView) {
    List<String> titles = new ArrayList<>();
    for (View row : markerRows(mapView)) {
      titles.add(markerTitle(row));
    }
    return titles;
  }

  /** The marker row whose info window has this title; a click on it taps that info window. */
  static View markerRow(ViewGroup mapView, String title) {
    for (View row : markerRows(mapView)) {
      if (markerTitle(row).equals(title)) {
        return row;
      }
    }
    throw new AssertionError("no marker " + title);
  }

  /** The drawable resource of a marker row's icon. */
  static int icon(View row) {
    ImageView icon = (ImageView) ((ViewGroup) row).getChildAt(0);
    // Robolectric's shadow records which resource the drawable was built from, which lets the icon
    // tests compare it with R.drawable ids.
    return shadowOf(icon.getDrawable()).getCreatedFromResId();
  }

  /** The width of the bitmap an ImageView shows, or 0 while it shows none. */
  static int imageWidth(ImageView view) {
    return view.getDrawable() instanceof BitmapDrawable
        ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
  }

  /** Taps the map page's menu button, then the menu item. */
  static void chooseMenuItem(MainActivity activity, int itemId) {
    activity.pagerAdapter.getFragment(0).getView().findViewById(R.id.menu_button).performClick();
    ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(itemId, 0);
  }

  /** Live Volley network threads: each request queue starts its own. */
  static long volleyThreads() {
    // Counts NetworkDispatcher threads across the JVM; comparing the count before and after an
    // action shows whether a request queue was left running.
    return Thread.getAllStackTraces().keySet().stream()
        .filter(thread -> thread instanceof NetworkDispatcher).count();
  }

  static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }
}
