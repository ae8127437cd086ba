package com.mivorio.dev546104.app985278;

import android.content.Context;

/** The app's name as the pages use it: its string resource id. */
final class AppColors {

  private AppColors() {
  }

  /** The string resource id of the app's name. */
  static int getThemeColor(Context context) {
    return R.string.app_name;
  }

  /** The app's name, for the share text, from the id getThemeColor gave. */
  static String getLabel(Context context, int nameRes) {
    return context.getString(nameRes);
  }
}
