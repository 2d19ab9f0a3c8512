/*
 * Downloads one camera image with Volley and shows it on its own screen. The request is built and
 * queued in onCreate, and its bitmap is set on the view when the response arrives on the main
 * thread. The queue made here belongs to this activity and is stopped when the activity is
 * destroyed.
 */
package com.zenlalin.newzealandtrafficcam;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

/**
 * Shows the image whose link comes as Intent.EXTRA_TEXT, filling the screen.
 */
public class ImageActivity extends AppCompatActivity {

  private RequestQueue requestQueue;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image);

    final ImageView imageView = (ImageView) findViewById(R.id.fullImage);
    // A maximum width and height of 0 tell Volley not to scale the decoded bitmap down; a failed
    // load only prints the error and leaves the view empty.
    ImageRequest imageRequest = new ImageRequest(
        getIntent().getStringExtra(Intent.EXTRA_TEXT),
        new Response.Listener<Bitmap>() {
          @Override
          public void onResponse(Bitmap bitmap) {
            imageView.setImageBitmap(bitmap);
          }
        },
        0,
        0,
        ImageView.ScaleType.FIT_CENTER,
        null,
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
          }
        });
    // Each activity creates its own queue, so the stop in onDestroy is what ends that queue's
    // network threads.
    requestQueue = Volley.newRequestQueue(this);
    requestQueue.add(imageRequest);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    requestQueue.stop();
  }
}
