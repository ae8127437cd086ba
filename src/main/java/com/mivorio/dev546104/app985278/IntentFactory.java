package com.mivorio.dev546104.app985278;

import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Prepares the URIs a web page hands to other apps. The option codes are the ones the page
 * passes for each kind of link.
 */
final class IntentFactory {

  /** Dial, message and store links: the app reads the number or package, so a page anchor (#...) is dropped. */
  static final int WITHOUT_FRAGMENT = 5432;
  /** Mail and map links: handed on as written, with their query (subject, body, search). */
  static final int AS_WRITTEN = 5418;
  /** Video links: vnd.youtube://ID is handed on in its id form, vnd.youtube:ID. */
  static final int VIDEO_ID = 5383;

  private IntentFactory() {
  }

  /** The URI in the form the option code names; an unknown code leaves it as it is. */
  static Uri applyOptions(Uri uri, int options) {
    switch (options) {
    case WITHOUT_FRAGMENT:
      return uri.buildUpon().fragment(null).build();
    case VIDEO_ID:
      if (!uri.isOpaque() && uri.getAuthority() != null) {
        return Uri.parse(uri.getScheme() + ":" + uri.getAuthority());
      }
      return uri;
    case AS_WRITTEN:
    default:
      return uri;
    }
  }

  /** The URI as an intent: URI (an intent: link is kept, any other becomes a VIEW intent of it). */
  static Uri toIntentUri(Uri uri) throws URISyntaxException {
    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
    return Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
  }
}
