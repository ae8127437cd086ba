package com.mivorio.dev546104.app985278;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Tells URIs apart and turns them into text to show. */
final class UriUtils {

  /** The scheme of the app's own links (see IntentHelper.launchUri). */
  static final String APP_SCHEME = "mivorio";

  private UriUtils() {
  }

  /** True for a link to a page of this app. */
  static boolean isAppUri(Uri uri) {
    return APP_SCHEME.equals(uri.getScheme());
  }

  /** True for a URI the web view loads itself. */
  static boolean isWebUri(Uri uri) {
    String scheme = uri.getScheme();
    return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme);
  }

  /** The URI as a person reads it, with its escapes decoded. */
  static String getDisplayText(Uri uri) {
    return Uri.decode(uri.toString());
  }

  /** A web address shortened for display: without "http://" or "https://" and a closing "/". */
  static String formatForDisplay(String url) {
    String text = url.replaceFirst("^https?://", "");
    return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
  }

  /** The URI with the separators (spaces, dashes, brackets) taken out of its number, e.g. for tel:; no fragment. */
  static Uri cleanUri(Uri uri) {
    return Uri.fromParts(uri.getScheme(), PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
  }
}
