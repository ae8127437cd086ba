package com.mivorio.dev546104.app985278;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URISyntaxException;

/**
 * Builds and starts the intents for links.
 *
 * An app link is mivorio://PAGE or mivorio://PAGE/FILE: PAGE is the class name of one of the app's
 * pages (e.g. Website743229, in the app's package); FILE, when given, is a page file shipped with it,
 * passed as the NAVIGATION_PAGE extra with its leading "/" (mivorio://Website743229/some/page.html
 * opens Website743229 on assets/Website743229/some/page.html).
 */
final class IntentHelper {

  /** The page file a page opens on (Website743229 loads it from its assets). */
  static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev546104.app985278.NAVIGATION_PAGE";

  private IntentHelper() {
  }

  /** The intent that hands the URI to its app: a message for sms:/smsto:, a view otherwise. */
  static Intent createIntent(Uri uri, String scheme) {
    if ("sms".equals(scheme) || "smsto".equals(scheme)) {
      return new Intent(Intent.ACTION_SENDTO, uri);
    }
    return new Intent(Intent.ACTION_VIEW, uri);
  }

  /** Opens the app page the link names; false if there is no such page. */
  static boolean launchUri(Activity activity, Uri uri) {
    String page = uri.getHost();
    if (TextUtils.isEmpty(page)) {
      return false;
    }
    Intent intent;
    try {
      intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + page));
    } catch (ClassNotFoundException e) {
      return false;
    }
    String file = uri.getPath();
    if (!TextUtils.isEmpty(file) && !"/".equals(file)) {
      intent.putExtra(EXTRA_NAVIGATION_PAGE, file);
    }
    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      return false;
    }
    return true;
  }

  /** Opens a URL (or an intent: URI) in the app that views it; false if it cannot be parsed. */
  static boolean openUrl(Context context, String url) {
    Intent intent;
    try {
      intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
    } catch (URISyntaxException e) {
      return false;
    }
    context.startActivity(intent);
    return true;
  }
}
