package com.mivorio.dev546104.app985278;

import android.content.Context;

/** The app's name as the pages use it: its string resource id. */
final class AppName {

  private AppName() {
  }

  /** The string resource id of the app's name. */
  static int getResId(Context context) {
    return R.string.app_name;
  }

  /** The app's name, for the share text, from the id getResId gave. */
  static String getName(Context context, int nameRes) {
    return context.getString(nameRes);
  }
}
