/*
 * Shows a map of all cameras next to an image from one camera's feed. onCreate sets up the Volley
 * queue, the ads and an asynchronous map. If the activity was launched with link, latitude and
 * longitude extras, onCreate polls every 300 ms until the map exists, then loads that image and
 * moves the map to the point. When the map is ready, onDefaultView starts a background task that
 * converts the bundled camlist.xml asset to JSON; parseCameras then refills
 * MainActivity.allCameras (and the cluster manager in cluster mode), and addCameraMarkers draws
 * direction icons when not clustering. Tapping a marker's info window loads that camera's image,
 * and tapping the image or the zoom button opens ImageActivity with the current link.
 */
package com.zenlalin.newzealandtrafficcam;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenlalin.shared.PermissionHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

public class ViewActivity extends android.support.v7.app.AppCompatActivity implements
    android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback, com.google.android.gms.maps.OnMapReadyCallback {

  private AdView adView = null;

  /**
   * Polls for the map after launch with camera extras, and is removed in onDestroy.
   */
  private Runnable delayedMoveTask = null;
  private Handler handler = null;

  /**
   * Stays null until onMapReady, and checkMapReady, onDefaultView and delayedMoveTask all test for
   * that.
   */
  private com.google.android.gms.maps.GoogleMap googleMap;
  private MapView mapView;
  private com.android.volley.RequestQueue requestQueue;

  /**
   * Target taken from the launch extras and used only by delayedMoveTask.
   */
  double latitude;
  double longitude;

  private com.google.maps.android.clustering.ClusterManager<Camera> clusterManager;

  /**
   * Static and set from the my_deviceID string resource in initDeviceId.
   */
  public static String deviceId = "";

  /**
   * Static, so one value is shared by every instance while the process lives; each info-window tap
   * or launch intent overwrites it, and the refresh button and ImageActivity read it.
   */
  static String imageLink = "";

  private void animateCamera(CameraUpdate cameraUpdate, com.google.android.gms.maps.GoogleMap.CancelableCallback callback) {
    // The duration is 10 ms, so moves are almost instant; the callback may be null.
    googleMap.animateCamera(cameraUpdate, 10, callback);
  }

  /**
   * Adds plain markers only when not clustering, because in cluster mode the ClusterManager owns
   * the markers. Each marker's tag is the camera's index in the list passed in, and the
   * info-window listener looks that index up in allCameras, so the list must be allCameras in the
   * same order as when the markers were drawn.
   */
  private void addCameraMarkers(List<Camera> cameras) {
    if (!MainActivity.clusterMode) {
      int cnt = cameras.size();
      // The icon is not reset for each camera, so a camera whose direction matches none of the
      // four cases reuses the previous camera's icon, or the westbound icon if it comes first.
      int marker = R.drawable.camera_w;
      for (int i = 0; i < cnt; i++) {
        Camera camera = cameras.get(i);
        if (camera.enabled) {
          switch (camera.direction) {
          case "Eastbound":
            marker = R.drawable.camera_e;
            break;
          case "Westbound":
            marker = R.drawable.camera_w;
            break;
          case "Northbound":
            marker = R.drawable.camera_n;
            break;
          case "Southbound":
            marker = R.drawable.camera_s;
            break;
          default:
            break;
          }
          // Anchoring at 0.5, 0.5 centres the icon on the camera's position instead of placing its
          // bottom edge there.
          com.google.android.gms.maps.model.Marker cameraMarker = googleMap.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
              .position(camera.position).title(camera.name).snippet(camera.description)
              .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(marker))
              .anchor(.5f, .5f));
          // the marker is tagged with its index in the camera list
          cameraMarker.setTag(i);
          // Records the map's marker id on the shared camera object.
          camera.markerId = cameraMarker.getId();
        }
      }
    }
  }

  /**
   * Clears allCameras and, in cluster mode, the cluster items before reading, so a response
   * without the expected tns:getCamerasResponse and tns:camera keys leaves both empty.
   */
  private void parseCameras(org.json.JSONObject result) {
    MainActivity.allCameras.clear();

    if (MainActivity.clusterMode) {
      clusterManager.clearItems();
    }

    // One try block wraps the whole loop: a missing field or a bad number stops parsing at that
    // camera, keeps the cameras already added, and is only logged.
    try {
      if (result.has("tns:getCamerasResponse")) {
        if (result.getJSONObject("tns:getCamerasResponse").has("tns:camera")) {
          org.json.JSONArray cameras = result.getJSONObject("tns:getCamerasResponse")
              .getJSONArray("tns:camera");
          int cnt = cameras.length();
          for (int i = 0; i < cnt; i++) {
            Camera camera = new Camera();

            org.json.JSONObject cameraJson = (org.json.JSONObject) cameras.get(i);
            camera.description = cameraJson.getString("tns:description");
            camera.direction = cameraJson.getString("tns:direction");
            camera.group = cameraJson.getString("tns:group");
            camera.cameraId = cameraJson.getString("tns:id");
            camera.imageUrl = cameraJson.getString("tns:imageUrl");
            camera.position = new LatLng(
                Double.parseDouble(cameraJson.getString("tns:lat")),
                Double.parseDouble(cameraJson.getString("tns:lon")));
            camera.name = cameraJson.getString("tns:name");
            camera.offline = "true".equals(cameraJson.getString("tns:offline"));
            camera.region = cameraJson.getString("tns:region");
            camera.underMaintenance = "true".equals(cameraJson.getString("tns:underMaintenance"));

            MainActivity.allCameras.add(camera);

            if (MainActivity.clusterMode) {
              clusterManager.addItem(camera);
            }

          }
        }
      }
    } catch (Exception e) {
      Log.e(MainActivity.class.getSimpleName(), "JSON error: " + e.getMessage());
    }

    // Clustering runs once after all items are added, not once per camera.
    if (MainActivity.clusterMode) {
      clusterManager.cluster();
    }

    // Sorted by name after parsing; addCameraMarkers runs after this sort, so marker tag indexes
    // match the sorted list.
    Collections.sort(MainActivity.allCameras, new CameraNameComparator());
  }

  private boolean checkMapReady() {
    // Shows a toast and returns false until onMapReady has stored the map.
    if (googleMap == null) {
      Toast.makeText(this, R.string.map_not_ready, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  private void applyMapType() {
    if (checkMapReady()) {
      // Sets only the traffic layer, from the shared TrafficMapFragment flag; this overrides the
      // traffic setting that onMapReady applied just before.
      googleMap.setTrafficEnabled(TrafficMapFragment.trafficEnabled);
    }
  }

  private void enableMyLocation() {
    if (checkMapReady()) {
      if (!TrafficMapFragment.myLocationEnabled) {
        googleMap.setMyLocationEnabled(false);
      } else {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          googleMap.setMyLocationEnabled(true);
        } else {
          // The shared flag is cleared before the permission request with code 0 is made.
          TrafficMapFragment.myLocationEnabled = false;
          PermissionHelper.requestPermission(this, 0, android.Manifest.permission.ACCESS_FINE_LOCATION,
              false);
        }
      }
    }
  }

  private void fetchCameras() {
    // AsyncTask loads the asset off the main thread and applies the result in onPostExecute on the
    // main thread.
    new CameraFetchTask().execute(getString(R.string.traffic_cam_link));
  }

  /**
   * Returns null when the asset cannot be opened or read, and loadCameraXml passes that value on
   * to XML.toJSONObject.
   */
  public String readAsset(String fileName) {
    String tContents = null;
    try {
      InputStream stream = getAssets().open(fileName);
      int size = stream.available();
      byte[] buffer = new byte[size];
      stream.read(buffer);
      stream.close();
      tContents = new String(buffer, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return tContents;
  }

  /**
   * Public entry for a fast camera move with no completion callback.
   */
  public void moveCamera(CameraUpdate update) {
    animateCamera(update, null);
  }

  @Override
  public void onMapReady(com.google.android.gms.maps.GoogleMap readyMap) {
    // Everything that needs the map waits for this callback.
    googleMap = readyMap;
    googleMap.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
    // Traffic is turned on here, but applyMapType then sets it from the shared flag.
    googleMap.setTrafficEnabled(true);
    googleMap.getUiSettings().setScrollGesturesEnabled(true);
    googleMap.getUiSettings().setZoomControlsEnabled(true);
    googleMap.getUiSettings().setRotateGesturesEnabled(true);
    googleMap.getUiSettings().setCompassEnabled(true);
    googleMap.getUiSettings().setMapToolbarEnabled(true);
    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
    googleMap.getUiSettings().setTiltGesturesEnabled(true);
    googleMap.getUiSettings().setIndoorLevelPickerEnabled(true);
    googleMap.getUiSettings().setZoomGesturesEnabled(true);
    // A cluster manager is built for every map, but items and listeners go to it only in cluster
    // mode.
    clusterManager = new com.google.maps.android.clustering.ClusterManager<Camera>(getBaseContext(), googleMap);
    applyMapType();
    enableMyLocation();
    // googleMap has to be assigned before this call, or onDefaultView returns without fetching.
    onDefaultView(null);

    final ImageView imageBox = (ImageView) findViewById(R.id.imageView);

    // The cluster manager receives the camera-idle and info-window events, so it reclusters after
    // each zoom or pan and hands the listener the clicked Camera directly.
    if (MainActivity.clusterMode) {
      clusterManager.setOnClusterItemInfoWindowClickListener(new com.google.maps.android.clustering.ClusterManager.OnClusterItemInfoWindowClickListener<Camera>() {
        @Override
        public void onClusterItemInfoWindowClick(Camera camera) {
          imageLink = camera.imageUrl;
          loadImage(imageLink, imageBox);
        }
      });
      clusterManager.setRenderer(new CameraClusterRenderer(getBaseContext(), googleMap, clusterManager));
      googleMap.setOnCameraIdleListener(clusterManager);
      googleMap.setOnInfoWindowClickListener(clusterManager);
    } else {
      googleMap.setOnInfoWindowClickListener(new com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(com.google.android.gms.maps.model.Marker m) {
          // The tag is the index that addCameraMarkers set, and markers without a tag are ignored.
          Object markerData = m.getTag();
          if (markerData != null) {
            int cameraArrayIndex = (Integer) markerData;
            // Uses the current allCameras, which must be the same sorted list the markers were
            // drawn from.
            Camera camera = MainActivity.allCameras.get(cameraArrayIndex);
            if (camera != null) {
              imageLink = camera.imageUrl;
              loadImage(imageLink, imageBox);
            }
          }
        }
      });
    }
  }

  public void loadImage(String srcLink, final ImageView imageHolder) {
    // Null links and the initial empty imageLink are skipped, so the refresh button does nothing
    // until a camera has been chosen.
    if ((srcLink != null) && (srcLink != "")) {
      // A maximum size of 0 by 0 decodes at full size; on failure the error is only printed and
      // the image view keeps its previous bitmap.
      ImageRequest imageRequest = new ImageRequest(
          srcLink,
          new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
              imageHolder.setImageBitmap(bitmap);
            }
          },
          0,
          0,
          ImageView.ScaleType.CENTER,
          null,
          new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
              error.printStackTrace();
            }
          });
      // The queue is created in onCreate, so this must not run before it.
      requestQueue.add(imageRequest);
    }
  }

  protected void initDeviceId() {
    deviceId = getString(R.string.my_deviceID);
    initAds();
  }

  protected void initAds() {
    adView = (AdView) findViewById(R.id.ad_view);
    // Both ids are registered as test devices, so those devices receive test ads.
    AdRequest adRequest = new AdRequest.Builder()
        .addTestDevice("YOUR_TEST_DEVICE_ID")
        .addTestDevice(getString(R.string.my_deviceID))
        .build();
    adView.loadAd(adRequest);
  }

  /**
   * Runs on the background thread: it converts the asset XML to JSON, then rebuilds a new
   * JSONObject from its text, and returns null if either step throws, which onPostExecute treats
   * as no update.
   */
  protected org.json.JSONObject loadCameraXml() {
    org.json.JSONObject cameraJson;

    try {
      cameraJson = org.json.XML.toJSONObject(readAsset("camlist.xml"));
    } catch (org.json.JSONException e) {
      Log.e("JSON exception", e.getMessage());
      e.printStackTrace();
      return null;
    }

    try {
      return new org.json.JSONObject(cameraJson.toString());
    } catch (org.json.JSONException e) {
      Log.e(MainActivity.class.getSimpleName(), "Json parsing error: " + e.getMessage());
    }

    return null;

  }

  public void onClickImageActivity(View view) {
    Intent sendIntent = new Intent(this, ImageActivity.class);
    // ImageActivity receives the current link as EXTRA_TEXT.
    sendIntent.putExtra(Intent.EXTRA_TEXT, imageLink);
    startActivity(sendIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_view);
    // Must exist before any loadImage call, including the delayed one; onDestroy stops it.
    requestQueue = Volley.newRequestQueue(this);

    initDeviceId();

    mapView = (MapView) findViewById(R.id.map);
    // MapView needs lifecycle calls forwarded to it; the overrides below pass on start, resume,
    // stop, save and destroy.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(ViewActivity.this);

    final ImageView imageBox = (ImageView) findViewById(R.id.imageView);

    imageBox.setOnClickListener(

        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            onClickImageActivity(v);
          }

        }

    );

    FloatingActionButton btnRefresh = (FloatingActionButton) findViewById(R.id.refresh);
    btnRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loadImage(imageLink, imageBox);
      }
    });

    FloatingActionButton btnZoom = (FloatingActionButton) findViewById(R.id.zoom);
    btnZoom.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onClickImageActivity(v);
      }
    });

    Toast.makeText(ViewActivity.this, "Tap on icon & icon title for image update...", Toast.LENGTH_SHORT).show();

    // All three extras are required; otherwise the map shows only the default view. Non-numeric
    // coordinate strings make parseDouble throw here.
    if (getIntent() != null &&
        getIntent().hasExtra(getString(R.string.link)) &&
        getIntent().hasExtra(getString(R.string.latitude)) &&
        getIntent().hasExtra(getString(R.string.longitude))
        ) {
      imageLink = getIntent().getStringExtra(getString(R.string.link));
      latitude = Double.parseDouble(getIntent().getStringExtra(getString(R.string.latitude)));
      longitude = Double.parseDouble(getIntent().getStringExtra(getString(R.string.longitude)));

      // handler is null on each new instance, so the move is scheduled once per creation.
      if (handler == null) {
        handler = new Handler();
        delayedMoveTask = new Runnable() {
          @Override
          public void run() {
            // The map may come later than 300 ms; the move then waits for it.
            if (googleMap == null) {
              handler.postDelayed(this, 300);
              return;
            }
            // onMapReady runs onDefaultView on the main thread before this task can see a non-null
            // map, so this move always comes after the default recentre and is the one that stays.
            loadImage(imageLink, imageBox);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(latitude, longitude))
                .zoom(15f).tilt(0f).bearing(0f).build();
            moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(cameraPosition));
          }
        };
        handler.postDelayed(delayedMoveTask, 300);
      }
    }
  }

  /**
   * Also used as a click handler, so view may be null. Does nothing until the map has come. Every
   * call after that starts a new fetch, which clears and refills allCameras, and then recentres on
   * the default centre and zoom.
   */
  public void onDefaultView(View view) {
    if (googleMap == null) return;
    fetchCameras();
    moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
        .target(TrafficMapFragment.defaultCenter)
        .zoom(TrafficMapFragment.defaultZoom)
        .tilt(0).bearing(0).build()));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops pending image requests and cancels the pending delayed move, so neither runs against a
    // destroyed activity.
    requestQueue.stop();
    if (handler != null) {
      handler.removeCallbacks(delayedMoveTask);
    }
    if (mapView != null) {
      mapView.onDestroy();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mapView != null) {
      mapView.onResume();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mapView != null) {
      mapView.onSaveInstanceState(outState);
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (mapView != null) {
      mapView.onStart();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (mapView != null) {
      mapView.onStop();
    }
  }

  /**
   * A non-static inner task, so it holds a reference to the activity; its onPostExecute writes to
   * the shared allCameras and to the map on the main thread.
   */
  private class CameraFetchTask extends AsyncTask<String, Void, org.json.JSONObject> {
    @Override
    protected org.json.JSONObject doInBackground(String... urls) {
      return loadCameraXml();
    }

    @Override
    protected void onPostExecute(org.json.JSONObject result) {
      // A null result from an asset or JSON failure skips parsing, so allCameras is not cleared
      // and keeps its previous contents.
      if (result != null) {
        parseCameras(result);
        addCameraMarkers(MainActivity.allCameras);
      }
    }
  }
}
