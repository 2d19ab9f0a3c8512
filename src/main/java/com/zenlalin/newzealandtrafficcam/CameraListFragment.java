/*
 * Shows every camera in MainActivity.allCameras in an expandable list with one group; each child
 * row has a name, a description, a favorite star and a button that opens ViewActivity. The list
 * gets a fresh adapter when the view is created, when refreshList is called, and when the page
 * becomes visible while resumed, in which case restoreSavedCameras runs first. Toggling a star
 * updates the camera's favorite flag and MainActivity.savedCameras, persists with saveCameras, and
 * then refreshes the favorites page at pager index 2.
 */
package com.zenlalin.newzealandtrafficcam;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CameraListFragment extends android.support.v4.app.Fragment {

  private String fragmentParam1;
  private String fragmentParam2;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_cameras, container, false);
    return view;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      fragmentParam1 = getArguments().getString("param1");
      fragmentParam2 = getArguments().getString("param2");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Filling waits for the view, because populateList needs the ExpandableListView to exist.
    populateList();
  }

  protected void populateList() {
    // The list is found through the activity, not this fragment's view, so the fragment must be
    // attached and its layout must already be in the activity's hierarchy.
    ExpandableListView elv = (ExpandableListView) getActivity().findViewById(R.id.camera_list);
    // A new adapter is built on each call, so it shows whatever allCameras holds at that moment.
    elv.setAdapter(new CameraExpandableAdapter());
    elv.setSelectedGroup(0);
    // Group 0 is the only group and is expanded right away, so the cameras show without a tap.
    elv.expandGroup(0);
    elv.refreshDrawableState();
  }

  public void refreshList() {
    populateList();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    // Refreshes only a resumed fragment, because the visibility hint can arrive before the view
    // that populateList needs has been created.
    if (isVisibleToUser && isResumed()) {
      // The rows read camera.favorite, so restoreSavedCameras runs before the rebuild.
      MainActivity.restoreSavedCameras();
      refreshList();
    }
  }

  /**
   * Caches a child row's views so recycled rows skip findViewById.
   */
  static class ExpandableItemHolder {
    TextView titleView;
    TextView viewText;
    CheckBox favoriteCheckBox;
  }

  public class CameraExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * There is one group only; groupNames and childLists are indexed by the same group position
     * and must stay the same length.
     */
    private String[] groupNames = {"New Zealand"};
    /**
     * This is a raw array because Java cannot create an array of a generic type.
     */
    List<Camera>[] childLists = new ArrayList[1];


    CameraExpandableAdapter() {
      // Holds the shared allCameras list itself and not a copy, so a fetch that clears and refills
      // it changes what this adapter shows.
      childLists[0] = MainActivity.allCameras;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
      return childLists[groupPosition].get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
      return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      ExpandableItemHolder holder;
      // A child row is inflated and its views are cached in a holder only when no recycled view is
      // given.
      if (convertView == null) {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.fav_item_template, null);
        holder = new ExpandableItemHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.title);
        holder.viewText = (TextView) convertView.findViewById(R.id.view);
        holder.favoriteCheckBox = (CheckBox) convertView.findViewById(R.id.favorite);
        holder.favoriteCheckBox.setButtonDrawable(R.drawable.favorite_selector);
        convertView.setTag(holder);
      } else {
        holder = (ExpandableItemHolder) convertView.getTag();
      }

      final Camera camera = childLists[groupPosition].get(childPosition);

      holder.titleView.setText(camera.name);
      holder.viewText.setText(camera.description);
      // Setting the checked state before the new listener is attached can fire the recycled row's
      // old listener; the isPressed check keeps that from changing anything.
      holder.favoriteCheckBox.setChecked(camera.favorite);
      holder.favoriteCheckBox
          .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (buttonView.isPressed()) {
                // Unchecked: the camera's flag is cleared only when a saved entry with the same
                // description is found; that first entry is removed and the change is persisted.
                if (!isChecked) {
                  int cnt = MainActivity.savedCameras.size();
                  for (int i = 0; i < cnt; i++) {
                    Camera c = MainActivity.savedCameras.get(i);
                    if (camera.description.compareTo(c.description) == 0) {
                      camera.favorite = false;
                      MainActivity.savedCameras.remove(i);
                      MainActivity.saveCameras(getContext());
                      break;
                    }
                  }
                } else {
                  // Checked: a camera already saved under the same description is not added again,
                  // and in that case its flag is left unchanged.
                  boolean alreadyExists = false;
                  int cnt = MainActivity.savedCameras.size();
                  for (int i = 0; i < cnt; i++) {
                    Camera c = MainActivity.savedCameras.get(i);
                    if (camera.description.compareTo(c.description) == 0) {
                      alreadyExists = true;
                      break;
                    }
                  }
                  if (!alreadyExists) {
                    camera.favorite = true;
                    MainActivity.savedCameras.add(camera);
                    MainActivity.saveCameras(getContext());
                  }
                }
                // Pager index 2 is cast as the favorites page and is refreshed after either
                // branch, whether or not a list changed.
                FavoritesFragment fav = (FavoritesFragment)
                        ((MainActivity) getContext()).pagerAdapter.getFragment(2);
                fav.refreshList();
              }
            }
          });

      ImageButton btn = (ImageButton) convertView.findViewById(R.id.traffic_camera);
      btn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Sends the image link and the coordinates as strings; ViewActivity needs all three
          // extras before it moves the map to the camera.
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

    @Override
    public int getChildrenCount(int groupPosition) {
      return childLists[groupPosition].size();
    }

    @Override
    public Object getGroup(int groupPosition) {
      return groupNames[groupPosition];
    }

    @Override
    public int getGroupCount() {
      return groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
      return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
        ViewGroup parent) {
      // Groups are indexed into groupNames, so position 0 gives the single header text.
      String headerTitle = (String) getGroup(groupPosition);
      if (convertView == null) {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.list_group, null);
      }

      TextView lblListHeader = (TextView) convertView
          .findViewById(R.id.listHeader);
      // Passing a null typeface with BOLD keeps the default font family and makes it bold.
      lblListHeader.setTypeface(null, Typeface.BOLD);
      lblListHeader.setText(headerTitle);

      return convertView;
    }

    @Override
    public boolean hasStableIds() {
      // Declares stable ids; group and child ids are their positions.
      return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
    }
  }
}
