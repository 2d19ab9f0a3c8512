// Stand-in for the Google Mobile Ads SDK's ad request and its Builder. No ad is loaded, so the
// test devices are not kept.
package com.google.android.gms.ads;

public class AdRequest {

  public static class Builder {
    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }
  }
}
