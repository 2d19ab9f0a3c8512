/*
 * Drives the camera list page and the favourites page through their rows. It checks that the
 * favourite tick, MainActivity.savedCameras, the stored preferences and the ViewActivity that
 * opens all agree. Pages are changed on the ViewPager and then the main looper is idled so the
 * pager can create and lay out fragments. The last test starts MainActivity again, and because
 * startMain clears the static lists, anything that survives must come from SharedPreferences.
 */
package com.zenlalin.newzealandtrafficcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

  private static void showPage(MainActivity activity, int page) {
    ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
    // setCurrentItem only schedules the change; idling runs it so the page's views exist.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The row of the list with this camera name. */
  private static View row(ViewGroup list, String name) {
    // Idling first lets a list that just changed lay out its rows. Only the child views that exist
    // are searched, and a missing name fails the test.
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < list.getChildCount(); i++) {
      TextView title = (TextView) list.getChildAt(i).findViewById(R.id.title);
      if (title != null && title.getText().toString().equals(name)) {
        return list.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  /** Taps a row's favourite tick as a finger does. */
  private static void tapTick(View row) {
    CheckBox tick = (CheckBox) row.findViewById(R.id.favorite);
    tick.setPressed(true);
    tick.performClick();
  }

  private static boolean ticked(View row) {
    return ((CheckBox) row.findViewById(R.id.favorite)).isChecked();
  }

  private static void assertOpensViewActivityFor(MainActivity activity, View row) {
    row.findViewById(R.id.traffic_camera).performClick();
    // Extras are strings, so the coordinates are compared as text, for example "-41.2467".
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("http://localhost:18080/cameras/102.png", intent.getStringExtra("link"));
    assertEquals("-41.2467", intent.getStringExtra("latitude"));
    assertEquals("174.8105", intent.getStringExtra("longitude"));
  }

  @Test
  public void theCamerasPageTicksFavouritesAndOpensTheCameraView() throws Exception {
    MainActivity activity = TestSupport.startMain();
    showPage(activity, 1);
    ExpandableListView cameras = (ExpandableListView) activity.findViewById(R.id.camera_list);
    // Child 0 of the ExpandableListView is the group header, so camera rows start at child 1, and
    // the Ngauranga row, second by name, is child 2.
    assertTrue(cameras.isGroupExpanded(0));
    assertEquals("New Zealand", ((TextView) cameras.getChildAt(0)).getText().toString());
    assertEquals(5, cameras.getExpandableListAdapter().getChildrenCount(0));
    assertEquals("SH1 Ngauranga Gorge",
        ((TextView) cameras.getChildAt(2).findViewById(R.id.title)).getText().toString());

    View row = row(cameras, "SH1 Ngauranga Gorge");
    assertFalse(ticked(row));
    tapTick(row);
    assertEquals("Ngauranga Gorge South", MainActivity.savedCameras.get(0).description);
    // Page 2 already exists while page 1 is showing, because the pager keeps the pages next to the
    // current one, so the favourites count can be checked without moving there.
    ListView favorites = (ListView) activity.findViewById(R.id.favorite_list);
    assertEquals(1, favorites.getAdapter().getCount());

    // A second tap unticks, and both the static list and the favourites adapter must then be
    // empty.
    tapTick(row);
    assertTrue(MainActivity.savedCameras.isEmpty());
    assertEquals(0, favorites.getAdapter().getCount());

    assertOpensViewActivityFor(activity, row);
  }

  @Test
  public void untickingAFavouriteRemovesItFromBothPages() throws Exception {
    MainActivity activity = TestSupport.startMain();
    showPage(activity, 1);
    ExpandableListView cameras = (ExpandableListView) activity.findViewById(R.id.camera_list);
    tapTick(row(cameras, "SH1 Ngauranga Gorge"));
    showPage(activity, 2);
    ListView favorites = (ListView) activity.findViewById(R.id.favorite_list);
    View favorite = row(favorites, "SH1 Ngauranga Gorge");
    assertOpensViewActivityFor(activity, favorite);

    tapTick(favorite);
    assertTrue(MainActivity.savedCameras.isEmpty());
    // The stored value is "[]" rather than missing, which shows the untick saved the empty list.
    assertEquals("[]", activity.getSharedPreferences("cameras", 0).getString("savedCameras", ""));
    assertEquals(0, favorites.getAdapter().getCount());
    assertFalse(MainActivity.findCamera("Ngauranga Gorge South").favorite);
    // The shared camera object and the row on the camera page both lose the mark, not just the
    // favourites list.
    assertFalse(ticked(row(cameras, "SH1 Ngauranga Gorge")));
  }

  @Test
  public void favouritesAndClusterModeLastAcrossAStart() throws Exception {
    MainActivity activity = TestSupport.startMain();
    showPage(activity, 1);
    tapTick(row((ViewGroup) activity.findViewById(R.id.camera_list), "SH1 Ngauranga Gorge"));
    TestSupport.chooseMenuItem(activity, R.id.cluster_mode);
    // After finish, the next startMain clears the statics, so only SharedPreferences can carry the
    // tick and cluster mode over.
    activity.finish();

    activity = TestSupport.startMain();
    assertTrue(MainActivity.clusterMode);
    showPage(activity, 1);
    assertTrue(ticked(row((ViewGroup) activity.findViewById(R.id.camera_list),
        "SH1 Ngauranga Gorge")));
    showPage(activity, 2);
    row((ViewGroup) activity.findViewById(R.id.favorite_list), "SH1 Ngauranga Gorge");
  }
}
