/*
 * Shows a Google Maps view of traffic cameras and incident signs, with popups for a camera's
 * image, an incident's details and the map options. Camera data is read from a bundled XML asset
 * on a background task, converted to JSON, parsed into MainActivity.allCameras, and drawn as plain
 * markers or through a ClusterManager, depending on MainActivity.clusterMode; incidents come from
 * a Volley GET request and are kept in MainActivity.trafficIncidents. Nothing map-related works
 * until onMapReady stores googleMap, so most map actions first go through isMapReady. resetMapView
 * is the central path: it clears and reloads the map, recentres it, rebuilds the cluster manager,
 * and installs the info-window click handler that opens a popup by matching the tapped marker's
 * snippet. The selected image URL and the traffic and location flags are static fields, so all
 * instances share them.
 */
package com.zenlalin.newzealandtrafficcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.zenlalin.shared.PermissionHelper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own map-ready callback, layer-spinner listener and permission-result callback, so
 * the map, spinner and permission request all report back to this fragment.
 */
public class TrafficMapFragment extends Fragment
        implements ActivityCompat.OnRequestPermissionsResultCallback, AdapterView.OnItemSelectedListener,
        OnMapReadyCallback {

    // Map variables
    private MapView           mapView;
    /**
     * Stays null until onMapReady runs; isMapReady and updateMapType check it before touching the
     * map.
     */
    private GoogleMap         googleMap;
    /**
     * Can be switched off by applyMyLocation when the location permission is missing, and showMenu
     * reads it to tick the My Location item.
     */
    public static boolean     myLocationEnabled = true;
    /**
     * Set by the info-window click handler just before showCameraPopup, and read by that popup's
     * image load, refresh and fullscreen actions, so all of them use the last tapped camera.
     */
    static String             imageUrl = "";
    static String             selectedTitle = "";
    static List<Marker>       markers = new ArrayList<>();
    /**
     * onMapReady turns traffic on unconditionally, then applyTrafficOverlay replaces that with
     * this flag's value.
     */
    public  static boolean    trafficEnabled = true;
    /**
     * Target and zoom that resetMapView animates to on start-up, on the default-view button and
     * after a cluster-mode change.
     */
    public static LatLng      defaultCenter = new LatLng (-41.272370 , 173.283465);
    public static float       defaultZoom = 6f;

    // Map controls
    private Spinner           layersSpinner;
    private boolean           cameraRefreshPending = false;
    private boolean           incidentRefreshPending = false;
    /**
     * Starts false, so incidents are fetched only after the options checkbox is ticked and the map
     * is refreshed; it also decides whether the camera load may clear the status text.
     */
    private boolean           incidentsEnabled = false;
    private boolean           popupOpen = false;
    private boolean           menuOpen = false;
    private ImageButton       menuButton, defaultViewButton;
    private boolean           locationPermissionAsked = false;
    private boolean           clusterEnabledFlag = false;
    private boolean           markersLoaded = false;
    /**
     * Controls whether refreshMap loads cameras, whether setupClusterManager builds a manager, and
     * whether info-window taps look up cameras.
     */
    private boolean           camerasEnabled = true;
    private TextView          statusView = null;
    /**
     * Created by setupClusterManager; parseCameraList calls it whenever cluster mode is on, so it
     * must exist before a camera load finishes in that mode.
     */
    private ClusterManager<Camera> clusterManager = null;
    /**
     * Built in onCreate and stopped in onDestroy; loadImage and fetchIncidents both send their
     * requests through it.
     */
    private RequestQueue      requestQueue;

    /**
     * Filled in onCreate from the fragment argument keys param1 and param2, when arguments exist.
     */
    private String            firstArgument;
    private String            secondArgument;

    /**
     * Popup for one camera; inflating into the activity's camPopup group when it exists. The
     * favourite checkbox is kept in sync with MainActivity.savedCameras by comparing cameraId.
     */
    private void showCameraPopup(Activity activity, Camera camera) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Two thirds of the display width; for example, a 1080-pixel-wide screen gives a 720-pixel
        // popup.
        int popupWidth = (int) (dm.widthPixels * 0.6666667f);
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.camPopup);

        // Inflate the popup layout
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.activity_cam_popup, viewGroup);

        // Creating the PopupWindow
        final PopupWindow window = new PopupWindow(activity);
        window.setContentView(layout);
        window.setWidth(popupWidth);
        window.setFocusable(true);

        // Setting the background of the popup
        window.setBackgroundDrawable(new BitmapDrawable());

        // Show the popup window in the center of the screen
        window.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // Getting a reference to Close button, and close the popup when clicked.
        final ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        ImageButton close = (ImageButton) layout.findViewById(R.id.close);
        ImageButton refresh = (ImageButton) layout.findViewById(R.id.refresh);
        ImageButton zoom = (ImageButton) layout.findViewById(R.id.zoom);
        ImageButton zoom_map = (ImageButton) layout.findViewById(R.id.zoom_map);
        CheckBox favCheckBox = (CheckBox) layout.findViewById(R.id.favorite);
        favCheckBox.setButtonDrawable(R.drawable.favorite_selector);

        TextView title = (TextView) layout.findViewById(R.id.viewStr);
        title.setText(camera.description);

        // Is the selected camera a favorite?
        int savedCamCount = MainActivity.savedCameras.size();
        // The tick is set before the listener is attached below, so restoring the state does not
        // fire the listener and re-save the list.
        for (int x=0; x<savedCamCount; x++) {
            if (MainActivity.savedCameras.get(x).cameraId.compareTo(camera.cameraId) == 0) {
                favCheckBox.setChecked(true);
                break;
            }
        }

        // imageUrl was set to this camera's URL by the click handler that opened the popup.
        loadImage(imageUrl, imageView);

        favCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                boolean camPresent;
                int savedCamCount = MainActivity.savedCameras.size();

                // On ticking, the camera is added only if its id is not already saved; the object
                // added is the matching instance from allCameras, flagged as favourite, and the
                // list is saved at once. If no camera in allCameras has the id, nothing is added.
                if (checked) {
                    camPresent = false;
                    for (int x=0; x<savedCamCount; x++) {
                        if (MainActivity.savedCameras.get(x).cameraId.compareTo(camera.cameraId) == 0) {
                            camPresent = true;
                            break;
                        }
                    }
                    if (!camPresent) {
                        int allCamCount = MainActivity.allCameras.size();
                        for (int x = 0; x < allCamCount; x++) {
                            Camera cam = MainActivity.allCameras.get(x);
                            if (cam.cameraId.compareTo(camera.cameraId) == 0) {
                                cam.favorite = true;
                                MainActivity.savedCameras.add(cam);
                                MainActivity.saveCameras(getContext());
                                return;
                            }
                        }
                    }
                }
                else {
                    // On unticking, the first saved entry with the same id is removed and the list
                    // is saved.
                    for (int x=0; x<savedCamCount; x++) {
                        if (MainActivity.savedCameras.get(x).cameraId.compareTo(camera.cameraId) == 0) {
                            MainActivity.savedCameras.remove(x);
                            MainActivity.saveCameras(getContext());
                            break;
                        }
                    }
                }
            }
        } );

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                window.dismiss();
            }
        });

        // Dismisses the popup first, then centres the map on the camera at zoom 15, facing north
        // with no tilt.
        zoom_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                window.dismiss();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(camera.position.latitude, camera.position.longitude))      // Sets the center of the map to the camera
                        .zoom(15)                   // Sets the zoom
                        .bearing(0)                // Sets the orientation of the map to north
                        .tilt(0)                   // Sets the tilt of the map to 0 degrees
                        .build();                   // Creates a CameraPosition from the builder
                // Move the map to the target.
                animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        });

        // Sends a new request for the same URL; the new bitmap replaces the one shown when it
        // arrives.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                loadImage(imageUrl, imageView);
            }
        });

        // The zoom button and a tap on the image itself both open ImageActivity with the image URL
        // passed as EXTRA_TEXT.
        zoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fullscreen = new Intent(getContext(), ImageActivity.class);
                fullscreen.putExtra(Intent.EXTRA_TEXT, imageUrl);
                startActivity(fullscreen);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fullscreen = new Intent(getContext(), ImageActivity.class);
                fullscreen.putExtra(Intent.EXTRA_TEXT, imageUrl);
                startActivity(fullscreen);
            }
        } );
    }

    /**
     * Popup for incident details: title goes to the window header, description to the heading, and
     * content is rendered as HTML, so the <br/> tags built by showIncidentInfo become line breaks.
     */
    private void showInfoPopup(Activity activity, String title, String description, String content, LatLng position) {
        DisplayMetrics dm = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Eighty percent of the display width; a 1080-pixel screen gives an 864-pixel popup.
        int popupWidth = (int) (dm.widthPixels * 0.8f);
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.infoPopup);

        // Inflate the popup layout
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.activity_info, viewGroup);

        // Creating the PopupWindow
        final PopupWindow window = new PopupWindow(activity);
        window.setContentView(layout);
        window.setWidth(popupWidth);
        window.setFocusable(true);

        // Setting the background of the popup
        window.setBackgroundDrawable(new BitmapDrawable());

        // Show the popup window in the center of the screen
        window.showAtLocation(layout, Gravity.CENTER, 0, 0);

        // Getting a reference to Close button, and close the popup when clicked.
        ImageButton close = (ImageButton) layout.findViewById(R.id.close);
        ImageButton zoom_map = (ImageButton) layout.findViewById(R.id.zoom_map);

        TextView backTitle = (TextView) layout.findViewById(R.id.winTitle);
        backTitle.setText(title);

        TextView titleText = (TextView) layout.findViewById(R.id.infoTitle);
        titleText.setText(description);

        TextView infoText = (TextView) layout.findViewById(R.id.content);
        infoText.setText(Html.fromHtml(content));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                window.dismiss();
            }
        });

        zoom_map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unlike the camera popup, this one animates the map first and dismisses
                // afterwards.
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.latitude, position.longitude))      // Sets the center of the map to the incident
                        .zoom(15)                   // Sets the zoom
                        .bearing(0)                // Sets the orientation of the map to north
                        .tilt(0)                   // Sets the tilt of the map to 0 degrees
                        .build();                   // Creates a CameraPosition from the builder
                // Move the map to the target.
                animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                window.dismiss();
            }
        });
    }

    /**
     * Maps the spinner's text to a map type by comparing it with the localized string resources.
     * Returns without effect before the map is ready; onMapReady calls it again, so an earlier
     * selection is still applied.
     */
    private void updateMapType(Spinner layersSpinner) {
        if (googleMap == null) return;

        String layerName = (String) layersSpinner.getSelectedItem();
        if (layerName.equals(getString(R.string.normal))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (layerName.equals(getString(R.string.hybrid))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else if (layerName.equals(getString(R.string.satellite))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (layerName.equals(getString(R.string.terrain))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
        } else if (layerName.equals(getString(R.string.none_map))) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
        else Log.i("LDA", "Error setting layer with name " + layerName);
    }

    /**
     * Moves the map according to update with an animation
     * @param update The camera update to perform.
     */
    private void animateCamera(CameraUpdate update) {
        // Same animation, without a completion callback.
        animateCamera(update, null);
    }

    /**
     * Moves the map according to update with an animation
     * @param update The camera update to perform.
     */
    private void animateCamera(CameraUpdate update, GoogleMap.CancelableCallback callback) {
        // Every animation lasts 10 ms, so the map almost jumps to the target.
        googleMap.animateCamera(update, 10, callback);
    }

    /**
     * Shows a toast and returns false when the map is not ready yet.
     */
    private boolean isMapReady() {
        // Toasts the not-ready message, which is the only feedback given when a map action is
        // tried too early.
        if (googleMap == null) {
            Toast.makeText(getActivity(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Reads and converts the camera asset off the main thread; onPostExecute then runs on the main
     * thread, where the map and views may be touched.
     */
    private class CameraLoadTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadCameraListFromAssets();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result, from a conversion error, leaves the map without cameras and the
            // status text unchanged.
            if (result != null) {
                parseCameraList(result);
                addCameraMarkers(MainActivity.allCameras);
                MainActivity.restoreSavedCameras();
                // When incidents are also loading, their response clears the status instead, so
                // the message stays until both loads have finished.
                if (!incidentsEnabled)
                    setStatusText ("");
            }
        }
    }

    private void fetchCameraList() {
        new CameraLoadTask().execute(
                getString(R.string.traffic_cam_link));
    }

    /**
     * Builds a new ClusterManager on every call while cameras are enabled; the renderer and
     * camera-idle listener are attached only in cluster mode. Because resetMapView calls this
     * after refreshMap has started the camera task, and onPostExecute runs only after the current
     * main-thread call returns, parsing uses the new manager.
     */
    void setupClusterManager() {
        if (camerasEnabled) {
            clusterManager = new ClusterManager<Camera>(getContext(), googleMap);
            if (MainActivity.clusterMode) {
                clusterManager.setRenderer(new CameraClusterRenderer(getContext(), googleMap, clusterManager));
                googleMap.setOnCameraIdleListener(clusterManager);
            }
        } else if (clusterManager != null) {
            MainActivity.allCameras.clear();
            if (MainActivity.clusterMode)
                clusterManager.clearItems();
        }
    }

    /**
     * Converts the XML asset to JSON with org.json's XML class and returns null when conversion
     * fails.
     */
    protected JSONObject loadCameraListFromAssets() {
        JSONObject jAll;

        try {
            jAll = XML.toJSONObject(readAsset("camlist.xml"));
        } catch (JSONException e) {
            Log.e("JSON exception", e.getMessage());
            e.printStackTrace();
            return null;
        }

        try {
            // Re-parses the converted object's own text, giving an independent object with the
            // same content.
            return new JSONObject(jAll.toString());
        } catch (JSONException e) {
            Log.e(MainActivity.class.getSimpleName(), "Json parsing error: " + e.getMessage());
        }

        return null;
    }

    /**
     * Rebuilds MainActivity.allCameras from the converted camera list. A missing field or bad
     * number throws, stops the loop and is only logged, so cameras read before it are kept.
     */
    private void parseCameraList(JSONObject jAll) {
        MainActivity.allCameras.clear();
        // Clearing first keeps a reload from adding every camera to the cluster a second time.
        if (MainActivity.clusterMode)
            clusterManager.clearItems();

        try {
            // Iterate through the camera array.
            if (jAll.has("tns:getCamerasResponse") &&
                    jAll.getJSONObject("tns:getCamerasResponse").has("tns:camera")) {

                JSONArray jArray = jAll.getJSONObject("tns:getCamerasResponse").getJSONArray("tns:camera");

                // Walk through the Array.
                for(int t=0 ; t<jArray.length() ; t++) {
                    JSONObject jCamera = (JSONObject) jArray.get(t);

                    Camera camData = new Camera();
                    camData.description = jCamera.getString("tns:description");
                    camData.direction   = jCamera.getString("tns:direction");
                    camData.group       = jCamera.getString("tns:group");
                    camData.cameraId      = jCamera.getString("tns:id");
                    camData.imageUrl   = jCamera.getString("tns:imageUrl");
                    camData.position    =  new LatLng(Double.parseDouble
                            (jCamera.getString("tns:lat")),
                                          Double.parseDouble(jCamera.getString("tns:lon")));
                    camData.name        = jCamera.getString("tns:name");
                    // Only the exact text true sets offline; any other value gives false.
                    // underMaintenance below works the same way.
                    camData.offline     = "true".equals(jCamera.getString("tns:offline"));
                    camData.region      = jCamera.getString("tns:region");
                    camData.underMaintenance = "true".equals(jCamera.getString("tns:underMaintenance"));

                    MainActivity.allCameras.add(camData);
                    // In cluster mode cameras go to the cluster manager here; otherwise
                    // addCameraMarkers draws them after parsing.
                    if (camerasEnabled && MainActivity.clusterMode)
                        clusterManager.addItem(camData);
                }
            }
        } catch (Exception e) {
            Log.e(MainActivity.class.getSimpleName(), "JSON error: " + e.getMessage());
        }

        if (MainActivity.clusterMode)
            clusterManager.cluster();

        // Sorting happens after the cluster items are added but before addCameraMarkers, so marker
        // tags are indexes into the sorted list.
        Collections.sort(MainActivity.allCameras, new CameraNameComparator());
    }

    /**
     * Draws one marker per enabled camera, except in cluster mode, where the cluster renderer
     * draws them instead.
     */
    private void addCameraMarkers(List<Camera> cameras) {
        if (MainActivity.clusterMode) return;

        int cameraCount = cameras.size();
        // The icon carries over to the next camera when the direction is not recognised.
        int icon = R.drawable.camera_w;

        for (int x=0; x<cameraCount; x++) {
            Camera camera = cameras.get(x);
            if (camera.enabled) {
                // For example, a Northbound camera followed by one whose direction matches no case
                // gives both the camera_n icon.
                switch (camera.direction) {
                    case "Eastbound":
                        icon = R.drawable.camera_e;
                        break;
                    case "Southbound":
                        icon = R.drawable.camera_s;
                        break;
                    case "Northbound":
                        icon = R.drawable.camera_n;
                        break;
                    case "Westbound":
                        icon = R.drawable.camera_w;
                        break;
                }

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(camera.position)
                        .title(camera.name)
                        .snippet(camera.description)
                        .icon(BitmapDescriptorFactory.fromResource(icon))
                        .anchor(0.5f, 0.5f));
                // The tag is the camera's index in the list passed in, and the marker id is stored
                // on the camera for later lookup.
                marker.setTag(x);
                camera.markerId = marker.getId();
            }
        }
    }

    private void applyTrafficOverlay() {
        if (!isMapReady()) return;
        // Applies the current flag; the menu toggles the flag and then calls this method.
        googleMap.setTrafficEnabled(trafficEnabled);
    }

    /**
     * Three cases: flag off turns the layer off; flag on with fine-location permission turns it
     * on; flag on without permission clears the flag and requests the permission with request code
     * 0.
     */
    private void applyMyLocation() {
        if (!isMapReady()) return;
        if (!myLocationEnabled)
            googleMap.setMyLocationEnabled(false);
        else if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);
        else {
            // Permission is missing: switch the option off and ask for it.
            myLocationEnabled = false;
            PermissionHelper.requestPermission((AppCompatActivity) getActivity(), 0, Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
    }

    /**
     * Uses the fragment's one Volley queue. Max width and height of 0 load the bitmap at full
     * size. Errors are only printed. The bitmap is set on the view even if its popup has since
     * been closed.
     */
    public void loadImage(String url, final ImageView view) {
        // A null or empty URL does nothing, so the view keeps whatever image it had.
        if (url==null || url.isEmpty()) return;

        RequestQueue queue = requestQueue;
        ImageRequest imgRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override public void onResponse(Bitmap response) {
                // Volley delivers the response on the main thread, so setting the bitmap here is
                // allowed.
                view.setImageBitmap(response);
            }}, 0, 0, ImageView.ScaleType.CENTER, null, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }});

        queue.add(imgRequest);
    }

    /**
     * Builds marker info windows from custom_infowindow with the marker's title and snippet.
     * Markers without a title get null from getInfoContents.
     */
    public class TrafficInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        /**
         * Activity used to inflate the info-window layout.
         */
        private Activity  activity;
        public TrafficInfoWindowAdapter(Activity activity) {
            this.activity = activity;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null keeps the map's default info-window frame and fills it with the view
            // from getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Getting view from the layout file
            View v = null;

            // Markers without a title get null, which lets the map fall back to its default
            // contents.
            if (marker.getTitle() != null) {
                v = activity.getLayoutInflater().inflate(R.layout.custom_infowindow, null);
                TextView tv_title = (TextView) v.findViewById(R.id.tv_title);
                TextView tv_snippet = (TextView) v.findViewById(R.id.tv_subtitle);
                tv_title.setText(marker.getTitle());
                tv_snippet.setText(marker.getSnippet());
            }

            return v;

        }
    }

    @Override
    public void onMapReady(GoogleMap gMap) {
        // Stored first, since every later map call and isMapReady depend on it.
        googleMap = gMap;

        googleMap.setTrafficEnabled(true);

        UiSettings settings = googleMap.getUiSettings();
        settings.setScrollGesturesEnabled(true);
        settings.setZoomControlsEnabled(true);
        settings.setRotateGesturesEnabled(true);
        settings.setCompassEnabled(true);
        settings.setMapToolbarEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setTiltGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(true);
        settings.setZoomGesturesEnabled(true);

        // Applies the spinner's layer, the traffic flag and the location setting that may have
        // been chosen before the map was ready, then resetMapView does the first data load and
        // centres the map.
        updateMapType(layersSpinner);
        applyTrafficOverlay();
        applyMyLocation();
        resetMapView(null);

        // Attach an InfoWindowAdapter to the GoogleMap.
        googleMap.setInfoWindowAdapter(new TrafficInfoWindowAdapter(getActivity()));
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                             Bundle savedInstanceState) {
        // The MapView needs onCreate with the saved state here; its other lifecycle calls are
        // forwarded by the overrides at the end of the class.
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        mapView = (MapView) view.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        // The map arrives later through onMapReady.
        mapView.getMapAsync(this);

        layersSpinner = (Spinner) view.findViewById(R.id.layers_spinner);
        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this.getContext(), R.array.layers_array, android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Apply the adapter to the spinner
        layersSpinner.setAdapter(adapter);
        // Selecting a layer calls onItemSelected, which reapplies the map type; a selection made
        // before the map is ready is ignored there and applied in onMapReady.
        layersSpinner.setOnItemSelectedListener(this);

        menuButton = (ImageButton) view.findViewById(R.id.menu_button);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                showMenu(view);
            }
        });

        defaultViewButton = (ImageButton) view.findViewById(R.id.default_view);
        defaultViewButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(android.view.View view) {
                resetMapView(view);
            }
        });

        // Kept so setStatusText can show loading progress; it is null until this view is built.
        statusView  = (TextView) view.findViewById(R.id.status_msg);

        return view;
    }

    /**
     * Popup menu items do not toggle themselves, so each checkable case flips its own tick and
     * then copies it into the matching flag before applying it.
     */
    private final PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            boolean result = true;
            switch (menuItem.getItemId()) {
                case R.id.my_location:
                    menuItem.setChecked(!menuItem.isChecked());
                    myLocationEnabled = menuItem.isChecked();
                    applyMyLocation();
                    break;
                case R.id.traffic:
                    menuItem.setChecked(!menuItem.isChecked());
                    trafficEnabled = menuItem.isChecked();
                    applyTrafficOverlay();
                    break;
                case R.id.cluster_mode:
                    menuItem.setChecked(!menuItem.isChecked());
                    MainActivity.clusterMode = menuItem.isChecked();
                    // Leaving cluster mode removes the clustered items; saveCameras is called,
                    // then resetMapView reloads everything so cameras are drawn the new way.
                    if (!MainActivity.clusterMode && clusterManager != null)
                        clusterManager.clearItems();
                    MainActivity.saveCameras(getContext());
                    resetMapView(null);
                    break;
                case R.id.options:
                    openOptions(null);
                    break;
                default:
                    // Unknown items return false so the click is not consumed.
                    result = false;
                    break;
            }

            return result;
        }
    };

    /**
     * Builds a new menu each time and ticks the items from the current flags, so it reflects
     * changes made elsewhere.
     */
    public void showMenu(View view) {
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.inflate(R.menu.menu_popup);
        menu.setOnMenuItemClickListener(menuItemClickListener);
        menu.getMenu().findItem(R.id.traffic).setChecked(trafficEnabled);
        menu.getMenu().findItem(R.id.my_location).setChecked(myLocationEnabled);
        menu.getMenu().findItem(R.id.cluster_mode).setChecked(MainActivity.clusterMode);
        menu.show();
    }

    /**
     * Order matters: refreshMap clears the map and starts the loads, the view moves to the default
     * position, the cluster manager is rebuilt, and the info-window click handler is replaced.
     */
    public void resetMapView(View view) {
        if (!isMapReady()) return;
        refreshMap();

        // Move the map to the default location.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(defaultCenter) // Sets the center of the map to the default location
                .zoom(defaultZoom)    // Sets the zoom
                .bearing(0)          // Sets the orientation of the map to north
                .tilt(0)             // Sets the tilt of the map to 0 degrees
                .build();            // Creates a CameraPosition from the builder
        // Move the map to the target.
        animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        setupClusterManager();

        googleMap.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
                                               @Override
                                               public void onInfoWindowClick(final Marker marker) {
                                                   // Incident markers carry the incident description as
                                                   // their snippet, which showIncidentInfo uses to find
                                                   // the incident.
                                                   if (incidentsEnabled) {
                                                       String snippet = marker.getSnippet();
                                                       if (snippet != null && incidentsEnabled) {
                                                           showIncidentInfo(snippet, MainActivity.trafficIncidents);
                                                       }
                                                   }

                                                   // Camera markers carry the camera description as
                                                   // snippet; the first camera whose description
                                                   // matches, ignoring case, opens the camera popup.
                                                   // This check also runs after an incident lookup,
                                                   // because that branch does not return.
                                                   if (camerasEnabled) {
                                                       int camCount = MainActivity.allCameras.size();
                                                       for (int x = 0; x < camCount; x++) {
                                                           Camera camera = MainActivity.allCameras.get(x);
                                                           if (camera.description.compareToIgnoreCase(marker.getSnippet()) == 0) {
                                                               imageUrl = camera.imageUrl;
                                                               selectedTitle = camera.description;
                                                               showCameraPopup(getActivity(), camera);
                                                               return;
                                                           }
                                                       }
                                                   }
                                               }
                                           }
        );
    }

    /**
     * setupClusterManager runs as soon as the popup is shown, before any checkbox is changed, so
     * it uses the flags from before the popup.
     */
    public void openOptions(View view) {
        showOptionsPopup(getActivity());
        setupClusterManager();
    }

    private void showOptionsPopup(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int popupWidth = (int) (dm.widthPixels * 0.6666667f);
        LinearLayout viewGroup = (LinearLayout) activity.findViewById(R.id.optionsPopup);

        // Inflate the popup layout
        LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.activity_options, viewGroup);

        // Creating the PopupWindow
        final PopupWindow window = new PopupWindow(activity);
        window.setContentView(layout);
        window.setFocusable(true);

        // Setting the background of the popup
        window.setBackgroundDrawable(new BitmapDrawable());

        // Show the popup window
        window.showAtLocation(layout, Gravity.RELATIVE_LAYOUT_DIRECTION, 0, 0);

        // Getting a reference to Close button, and close the popup when clicked.
        ImageButton close = (ImageButton) layout.findViewById(R.id.close);
        CheckBox showIncidents = (CheckBox) layout.findViewById(R.id.traffic_incidents);
        CheckBox showCameras = (CheckBox) layout.findViewById(R.id.traffic_camera);
        Button refresh = (Button) layout.findViewById(R.id.refresh);

        showIncidents.setChecked(incidentsEnabled);
        showCameras.setChecked(camerasEnabled);

        // The checkboxes only change flags; nothing reloads until Refresh is pressed or the map is
        // reset again.
        showIncidents.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                incidentsEnabled = checked;
            }
        });

        showCameras.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                camerasEnabled = checked;
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Reloads the map with the new flags before dismissing the popup.
                refreshMap();
                Toast.makeText(getActivity(), "Tap on icon & icon title for more...", Toast.LENGTH_SHORT).show();
                window.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                window.dismiss();
            }
        });
    }

    /**
     * googleMap.clear removes every marker, cameras and incidents alike, so each enabled source is
     * reloaded. Both loads show the same status text, and each clears it when done.
     */
    public void refreshMap() {
        if (!isMapReady()) return;
        googleMap.clear();

        if (camerasEnabled) {
            setStatusText("Loading traffic data...");
            fetchCameraList();
        }
        if (incidentsEnabled) {
            setStatusText("Loading traffic data...");
            fetchIncidents();
        }

    }

    /**
     * Uses available() as the buffer size and one read call to fill it, then decodes the bytes as
     * UTF-8. On IOException the stack trace is printed and null is returned.
     */
    public String readAsset(String assetName) {
        String statement = null;
        try
        {
            InputStream is = getActivity().getAssets().open(assetName);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            statement = new String(buffer, "UTF-8");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return statement;
    }

    /**
     * Loads incident signs over the network. Both parsed incidents and their markers go into
     * MainActivity.trafficIncidents, which is emptied at the start of each response.
     */
    public void fetchIncidents() {
        RequestQueue queue = requestQueue;
        // The request goes to the traffic_incident_link resource, with headers added by getHeaders
        // below.
        String url = getString(R.string.traffic_incident_link);
        StringRequest sr = new StringRequest( Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Emptied before parsing, so a failed parse leaves no incidents; the old incident
                // markers were already removed by googleMap.clear in refreshMap.
                MainActivity.trafficIncidents.clear();

                try {
                    JSONObject jAll = XML.toJSONObject(response.toString());

                    // Iterate through the sign array.
                    if (jAll != null && jAll.has("tns:getSignsResponse") &&
                            jAll.getJSONObject("tns:getSignsResponse").has("tns:sign")) {

                        JSONArray jArray = jAll.getJSONObject("tns:getSignsResponse").getJSONArray("tns:sign");

                        // Walk through the Array.
                        for(int t=0 ; t<jArray.length() ; t++) {
                            JSONObject jIncident = (JSONObject) jArray.get(t);

                            String message = jIncident.getString("tns:current-message");
                            if (message.compareTo("") == 0) // Reject empty status strings;
                                continue;

                            TrafficIncident signData = new TrafficIncident();
                            signData.signId = jIncident.getString("tns:id");
                            signData.identifier = jIncident.getString("tns:identifier");
                            signData.name = jIncident.getString("tns:name");
                            signData.description = jIncident.getString("tns:description");
                            signData.direction = jIncident.getString("tns:direction");
                            // Converts the sign markup into HTML for Html.fromHtml; for example,
                            // A[nl]B becomes A<br/>B, and [jl4] becomes a spaced dash.
                            signData.message = jIncident.getString("tns:current-message")
                                    .replace("[nl]", "<br/>")
                                    .replace("[np]", "<br/><br/>")
                                    .replace("[jl4]" , " - ");
                            String updated = jIncident.getString("tns:last-update");
                            // A non-empty value loses its last 10 characters, so a 29-character
                            // value keeps its first 19; an empty value stays empty.
                            if (updated.compareTo("") != 0)
                                updated = updated.substring(0, updated.length() - 10);
                            signData.lastUpdate = updated;
                            signData.position = new LatLng
                                    (Double.parseDouble(jIncident.getString("tns:lat")),
                                            Double.parseDouble(jIncident.getString("tns:lon")));

                            MainActivity.trafficIncidents.add(signData);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(MainActivity.class.getSimpleName(), "Json parsing error: " + e.getMessage());
                }

                // Runs even after a parse error, drawing whichever incidents were read before it.
                addIncidentMarkers(MainActivity.trafficIncidents);
                setStatusText ("");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows and logs the Volley error and clears the status text so the loading
                // message does not stay.
                Toast.makeText(getActivity(), "onErrorResponse(): " + error.getMessage(), Toast.LENGTH_SHORT).show();
                Log.e(MainActivity.class.getSimpleName(), "onErrorResponse(): " + error.getMessage());
                setStatusText ("");
            }
        }) {
            /** Passing the credentials as request headers */
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("username", getString(R.string.username));
                headers.put("password", getString (R.string.password));
                return headers;
            }

            @Override
            protected Map<String, String> getParams(){
                // No form parameters are sent; Volley only uses these for requests with a body.
                Map<String, String>  params = new HashMap<String, String>();
                return params;
            };
        };

        queue.add(sr);
    }

    /**
     * Does nothing before onCreateView has found the status view.
     */
    void setStatusText(final String text) {
        if (statusView != null)
            statusView.setText(text);
    }

    /**
     * Draws every incident with the same icon; the snippet is set to the description, which is the
     * key the info-window handler passes back to showIncidentInfo.
     */
    private void addIncidentMarkers(List<TrafficIncident> incidents) {
        int incidentCount = incidents.size();

        for (int x=0; x<incidentCount; x++) {
            TrafficIncident incident = incidents.get(x);

            String title = incident.name;
            MarkerOptions markerOption = (new MarkerOptions())
                    .position(incident.position)
                    .title(title)
                    .snippet(incident.description)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.traffic_incident_m))
                    .anchor(0.5f, 0.5f);
            Marker currentMarker = googleMap.addMarker(markerOption);
            // The tag is the incident's index in the list, and the marker id is stored on the
            // incident.
            currentMarker.setTag(x);
            incident.markerId = currentMarker.getId();
        }
    }

    /**
     * incidentId is compared exactly with each incident's description, not its id; the first match
     * opens the popup. The name is passed as both window title and heading.
     */
    void showIncidentInfo(final String incidentId, List<TrafficIncident> incidents) {
        int incidentCount = incidents.size();

        for (int x=0; x<incidentCount; x++) {
            TrafficIncident incident = incidents.get(x);
            if (incident.description.compareTo(incidentId) == 0) {
                String title = incident.name;
                String description = "Message: " + incident.message + "<br/><br/>";
                // Every capital T becomes " T: " and every ".000" is dropped before the timestamp
                // is shown.
                String update = incident.lastUpdate.replace("T", " T: ").replace(".000", "");
                description += "Last Update: " + update + "<br/>";
                showInfoPopup(getActivity(), incident.name, title, description, incident.position);
                break;
            }
        }
    }

    /**
     * MapView needs the host's lifecycle events forwarded; each forward is guarded because mapView
     * is null before onCreateView.
     */
    @Override public void onStart() {
        super.onStart();
        if (mapView != null)
            mapView.onStart();
    }

    @Override public void onStop() {
        super.onStop();
        if (mapView != null)
            mapView.onStop();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers, so image and incident requests still queued are no longer
        // processed.
        requestQueue.stop();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);

        if (isVisible && isResumed()) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView and onMapReady, so loadImage and fetchIncidents have a
        // queue when they are first called.
        requestQueue = Volley.newRequestQueue(getContext());
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
    }

    /**
     * Any selection, including the spinner's initial one, reapplies the layer from the spinner's
     * current item.
     */
    @Override public void onItemSelected(AdapterView<?> adapterView, android.view.View view, int position, long id) {
        updateMapType(layersSpinner);
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
