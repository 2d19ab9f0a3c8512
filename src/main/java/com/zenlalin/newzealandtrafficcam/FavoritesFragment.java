/*
 * Shows the favourite cameras as a list page of the main pager, building a new adapter from the
 * shared static list each time refreshList is called.
 */
package com.zenlalin.newzealandtrafficcam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Lists MainActivity.savedCameras through CameraAdapter.
 */
public class FavoritesFragment extends Fragment {

  private ListView listView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_favorites, container, false);
    listView = (ListView) view.findViewById(R.id.favorite_list);
    refreshList();
    return view;
  }

  /**
   * A fresh adapter on each call makes the list show savedCameras as it is now; listView is set
   * only in onCreateView, so calling this before then throws NullPointerException.
   */
  public void refreshList() {
    listView.setAdapter(new CameraAdapter(getActivity(), MainActivity.savedCameras));
  }
}
