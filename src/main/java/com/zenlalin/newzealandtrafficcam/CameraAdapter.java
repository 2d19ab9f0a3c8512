package com.zenlalin.newzealandtrafficcam;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;

/**
 * Feeds a list of cameras into a list view, one row per camera with its name, description, a
 * favorite star and a button that opens ViewActivity on that camera's image and coordinates. When
 * the user toggles a star, the row edits the static lists in MainActivity. Unchecking removes the
 * matching saved entry and checking appends the camera. Both paths persist with saveCameras, set
 * the flag on the camera that findCamera returns, call restoreSavedCameras and refresh the
 * favorites and camera-list pages if those pages exist. Cameras are matched by their description
 * text.
 */
public class CameraAdapter extends BaseAdapter {

  /**
   * Must be a MainActivity, because the favorite listener casts it to reach pagerAdapter.
   */
  private Context context;
  private LayoutInflater inflater;
  private List<Camera> cameras;

  public CameraAdapter(Context c, List<Camera> l) {
    context = c;
    cameras = l;
    inflater = LayoutInflater.from(c);
  }

  @Override
  public int getCount() {
    return cameras.size();
  }

  @Override
  public Object getItem(int position) {
    return cameras.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row index is used as the id.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup container) {
    CameraItemHolder holder;
    // Rows are recycled: a row is inflated and its child views are cached in a holder tag only
    // when there is no view to reuse.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.fav_item_template, null);
      holder = new CameraItemHolder();
      holder.titleView = (TextView) convertView.findViewById(R.id.title);
      holder.viewText = (TextView) convertView.findViewById(R.id.view);
      holder.favoriteCheckBox = (CheckBox) convertView.findViewById(R.id.favorite);
      holder.favoriteCheckBox.setButtonDrawable(R.drawable.favorite_selector);
      convertView.setTag(holder);
    } else {
      holder = (CameraItemHolder) convertView.getTag();
    }

    final Camera camera = cameras.get(position);

    holder.titleView.setText(camera.name);
    holder.viewText.setText(camera.description);
    // This runs before the new listener is attached, so a recycled row may fire the listener from
    // its previous use; that listener does nothing unless the button is pressed.
    holder.favoriteCheckBox.setChecked(camera.favorite);
    holder.favoriteCheckBox
        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Acts only on a user touch, so checked states set while binding leave the lists
            // untouched.
            if (buttonView.isPressed()) {
              if (!isChecked) {
                // Unchecked: the loop removes the first saved camera whose description equals this
                // row's and then stops, so at most one entry is removed.
                int cnt = MainActivity.savedCameras.size();
                for (int i = 0; i < cnt; i++) {
                  Camera c = MainActivity.savedCameras.get(i);
                  if (camera.description.compareTo(c.description) == 0) {
                    MainActivity.savedCameras.remove(i);
                    MainActivity.saveCameras(context);
                    // The cast takes pager index 2 as the favorites page and index 1 as the camera
                    // list; getFragment can give null for a page that was not created, hence the
                    // checks.
                    FavoritesFragment fav = (FavoritesFragment)
                            ((MainActivity) context).pagerAdapter.getFragment(2);
                    if (fav != null) {
                      fav.refreshList();
                    }
                    MainActivity.findCamera(c.description).favorite = false;
                    MainActivity.restoreSavedCameras();
                    CameraListFragment cl = (CameraListFragment)
                            ((MainActivity) context).pagerAdapter.getFragment(1);
                    if (cl != null) {
                      cl.refreshList();
                    }
                    break;
                  }
                }
              } else {
                // Checked: the row's own camera object is appended, and only when some camera in
                // allCameras has the same description; the loop stops at the first such match.
                int cnt = MainActivity.allCameras.size();
                for (int i = 0; i < cnt; i++) {
                  Camera c = MainActivity.allCameras.get(i);
                  if (camera.description.compareTo(c.description) == 0) {
                    MainActivity.savedCameras.add(camera);
                    MainActivity.saveCameras(context);
                    FavoritesFragment fav = (FavoritesFragment)
                            ((MainActivity) context).pagerAdapter.getFragment(2);
                    if (fav != null) {
                      fav.refreshList();
                    }
                    MainActivity.findCamera(c.description).favorite = true;
                    MainActivity.restoreSavedCameras();
                    CameraListFragment cl = (CameraListFragment)
                            ((MainActivity) context).pagerAdapter.getFragment(1);
                    if (cl != null) {
                      cl.refreshList();
                    }
                    break;
                  }
                }
              }
            }
          }
        });

    // Looked up on every bind instead of cached, and the listener is replaced each time, so the
    // button opens whichever camera the row now shows.
    ImageButton btn = (ImageButton) convertView.findViewById(R.id.traffic_camera);
    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Coordinates travel as strings; ViewActivity parses them back with Double.parseDouble and
        // needs all three extras before it moves the map.
        Intent viewActivityIntent = new Intent(
            v.getContext(),
            ViewActivity.class);
        viewActivityIntent.putExtra(
            v.getContext().getString(R.string.link),
            camera.imageUrl);
        viewActivityIntent.putExtra(
            v.getContext().getString(R.string.latitude),
            Double.toString(camera.position.latitude));
        viewActivityIntent.putExtra(
            v.getContext().getString(R.string.longitude),
            Double.toString(camera.position.longitude));

        v.getContext().startActivity(viewActivityIntent);
      }
    });

    return convertView;
  }

  /**
   * Caches a row's child views so recycled rows skip findViewById.
   */
  static class CameraItemHolder {
    TextView titleView;
    TextView viewText;
    CheckBox favoriteCheckBox;
  }
}
