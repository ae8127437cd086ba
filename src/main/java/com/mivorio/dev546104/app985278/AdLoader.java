package com.mivorio.dev546104.app985278;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the ad network is not part of this build, so no ad is loaded and the pages' ad
 * areas stay empty.
 */
final class AdLoader {

  private AdLoader() {
  }

  /** Would load an ad into the page's ad area; the stand-in leaves the area empty. */
  static void loadAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
  }

  /** Loads the banner into an audio page's ad area. */
  static void loadContentAd(Activity activity, LinearLayout adLayout) {
    loadAd(activity, adLayout, AdConfig.Placement.CONTENT);
  }

  /** Would load the ads shown again; the stand-in has none. */
  static void refreshAds() {
  }
}
