/*
 * Tests the first screen: the pager's first two pages exist straight away, the third appears after
 * moving to page 1, and the map shows the five cameras sorted by name.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsWithThreePagesAndTheCamerasOnTheMap() throws Exception {
    MainActivity activity = TestSupport.startMain();

    assertTrue(activity.pagerAdapter.getFragment(0) instanceof TrafficMapFragment);
    assertTrue(activity.pagerAdapter.getFragment(1) instanceof CameraListFragment);
    ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
    // The pager builds only the current page and its neighbours, so the favourites page appears
    // only after moving to page 1 and letting the looper run.
    TestSupport.waitFor(() -> activity.pagerAdapter.getFragment(2) instanceof FavoritesFragment);
    assertEquals(Arrays.asList("SH1 Auckland Harbour Bridge", "SH1 Ngauranga Gorge",
        "SH16 Causeway", "SH2 Remutaka Hill", "SH6 Kawarau Falls"),
        TestSupport.markerTitles(TestSupport.mapView(activity)));
    assertEquals("SH1 Auckland Harbour Bridge", MainActivity.allCameras.get(0).name);
  }
}
