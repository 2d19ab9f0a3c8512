/*
 * Tests the map page's incident layer against the local feed server. Turning incidents on through
 * the options popup adds sign markers, and a sign's popup shows its text and can move the map. A
 * refused login instead shows an error and leaves the camera markers and an empty incident list.
 * showIncidents makes the same clicks a person would.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IncidentTest {

  /** Menu button, Options, tick incidents, Refresh: as a person turns the incidents on. */
  static void showIncidents(MainActivity activity) {
    TestSupport.chooseMenuItem(activity, R.id.options);
    View options = TestSupport.latestPopup().getContentView();
    ((CheckBox) options.findViewById(R.id.traffic_incidents)).performClick();
    options.findViewById(R.id.refresh).performClick();
  }

  @Test
  public void signsWithAMessageShowAsMarkersAndOpenTheIncidentPopup() throws Exception {
    MainActivity activity = TestSupport.startMain();
    MapView mapView = TestSupport.mapView(activity);
    // The Volley thread count is read before the refresh, so the check below shows that loading
    // incidents leaves no extra request queue running.
    long threads = TestSupport.volleyThreads();
    showIncidents(activity);
    // Seven rows are the five camera markers plus the signs that have a message; the sign without
    // one gets no marker, as the Hutt Road check shows.
    TestSupport.waitFor(() -> TestSupport.markerRows(mapView).size() == 7);
    assertTrue(TestSupport.volleyThreads() <= threads);

    assertTrue(TestSupport.markerTitles(mapView).contains("Northern Motorway Sign"));
    assertTrue(TestSupport.markerTitles(mapView).contains("Southern Motorway Sign"));
    assertFalse(TestSupport.markerTitles(mapView).contains("Hutt Road Sign"));

    TestSupport.markerRow(mapView, "Northern Motorway Sign").performClick();
    PopupWindow popup = TestSupport.latestPopup();
    View content = popup.getContentView();
    assertEquals("Northern Motorway Sign",
        ((TextView) content.findViewById(R.id.winTitle)).getText().toString());
    String text = ((TextView) content.findViewById(R.id.content)).getText().toString();
    assertTrue(text, text.contains("Message: ROAD WORKS\nEXPECT DELAYS\n\nSH1 - NORTH"));
    assertTrue(text, text.contains("Last Update: 2026-12-14 T: 08:30:00"));

    // Zooming to the sign moves the map to the sign's position at zoom 15 and closes the popup.
    content.findViewById(R.id.zoom_map).performClick();
    GoogleMap map = TestSupport.map(mapView);
    assertEquals(-36.8050, map.getCameraPosition().target.latitude, 1e-9);
    assertEquals(15f, map.getCameraPosition().zoom, 0f);
    assertFalse(popup.isShowing());

    TestSupport.markerRow(mapView, "Southern Motorway Sign").performClick();
    popup = TestSupport.latestPopup();
    popup.getContentView().findViewById(R.id.close).performClick();
    assertFalse(popup.isShowing());
  }

  @Test
  public void aRefusedFeedShowsTheErrorAndKeepsTheCameras() throws Exception {
    MainActivity activity = TestSupport.startMain();
    // Restarting the feed with another password makes it refuse the app's credentials. The finally
    // block restores the real ones because the feed server is static and later tests share it.
    TestSupport.startFeed(TestSupport.string(R.string.username), "another password");
    try {
      showIncidents(activity);
      // The failure reaches the user as a toast that starts with the listener's name, and the five
      // camera markers stay.
      TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("onErrorResponse()"));
      TestSupport.waitFor(() -> TestSupport.markerRows(TestSupport.mapView(activity)).size() == 5);
      assertTrue(MainActivity.trafficIncidents.isEmpty());
    } finally {
      TestSupport.startFeed(TestSupport.string(R.string.username),
          TestSupport.string(R.string.password));
    }
  }
}
