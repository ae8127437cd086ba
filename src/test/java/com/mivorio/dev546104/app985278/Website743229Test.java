/*
 * Exercises the Website743229 page activity through its web view and the WebViewClient it sets,
 * calling the client's callbacks directly instead of loading real content. open builds and sets up
 * the activity, drains the main looper and keeps the controller so a test can recreate the
 * activity. The tests cover the default asset page, links handed to other apps or to other pages
 * of the app, load errors with a retry dialog, the refresh item, Back with and without a web view,
 * downloads, state across recreation and the Up button.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website743229Test {

  /**
   * The page loaded when the intent names no other; an app link to about.html loads that file from
   * the same asset folder.
   */
  private static final String HOME = "file:///android_asset/Website743229/index.html";

  /**
   * Set by every open() call, so recreate() acts on whichever activity was opened last.
   */
  private ActivityController<Website743229> controller;

  /** Opens the page as the launcher does: an explicit intent without extras. */
  private Website743229 open(Intent intent) {
    controller = Robolectric.buildActivity(Website743229.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get();
  }

  private Website743229 open() {
    return open(new Intent(RuntimeEnvironment.getApplication(), Website743229.class));
  }

  private static WebViewClient client(Website743229 page) {
    // The client the activity set on its web view, which lets the tests reach its callbacks.
    return shadowOf(page.webView).getWebViewClient();
  }

  @Test
  public void loadsTheDefaultPage() {
    assertEquals(HOME, shadowOf(open().webView).getLastLoadedUrl());
  }

  @Test
  public void linksGoToTheirApps() {
    Website743229 page = open();
    // Each row holds the link tapped, the expected action and the expected URI. Only
    // scheme-specific parts are compared, so the tel number must arrive without spaces or brackets
    // and the vnd.youtube link without its two slashes.
    String[][] links = {
        { "tel:+1 (555) 010-0199", Intent.ACTION_DIAL, "tel:+15550100199" },
        { "sms:+15550100199", Intent.ACTION_SENDTO, "sms:+15550100199" },
        { "mailto:hello@example.com?subject=Hi", Intent.ACTION_VIEW, "mailto:hello@example.com?subject=Hi" },
        { "geo:0,0?q=51.5,-0.12", Intent.ACTION_VIEW, "geo:0,0?q=51.5,-0.12" },
        { "market://details?id=x.y#top", Intent.ACTION_VIEW, "market://details?id=x.y" },
        { "vnd.youtube://M7lc1UVf-VE", Intent.ACTION_VIEW, "vnd.youtube:M7lc1UVf-VE" } };
    for (String[] link : links) {
      // True means the client took the link itself instead of letting the web view load it.
      assertTrue(link[0], client(page).shouldOverrideUrlLoading(page.webView, link[0]));
      Intent started = shadowOf(page).getNextStartedActivity();
      assertEquals(link[0], link[1], started.getAction());
      assertEquals(link[0], Uri.parse(link[2]).getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
    }
  }

  @Test
  public void linkWithoutItsAppShowsToast() {
    Website743229 page = open();
    // With activity checking on, starting an intent that no activity resolves throws instead of
    // being recorded, so the page falls back to showing the toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "mailto:hello@example.com"));
    assertEquals(page.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void appLinkOpensTheNamedPage() {
    Website743229 page = open();
    // A mivorio link names a page and a path in it; the started intent opens that page, and the
    // page loads the path under its own asset folder.
    assertTrue(client(page).shouldOverrideUrlLoading(page.webView, "mivorio://Website743229/about.html"));
    Intent started = shadowOf(page).getNextStartedActivity();
    assertEquals(Website743229.class.getName(), started.getComponent().getClassName());
    Website743229 about = open(started);
    assertEquals("file:///android_asset/Website743229/about.html", shadowOf(about.webView).getLastLoadedUrl());

    // An unknown page starts nothing and shows a toast with the link in its message.
    client(page).shouldOverrideUrlLoading(page.webView, "mivorio://NoSuchPage");
    assertNull(shadowOf(page).getNextStartedActivity());
    assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void loadErrorBlanksThePageAndOffersRetry() {
    Website743229 page = open();
    WebView web = page.webView;
    // The error arrives after a load has started, and the page then replaces the content with
    // about:blank.
    client(page).onPageStarted(web, HOME, null);
    client(page).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // Retry loads the failed URL again.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());

    // A second error brings a new dialog, and its negative button only dismisses it, leaving the
    // blank page in place.
    client(page).onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
    Dialog second = ShadowDialog.getLatestDialog();
    ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(second.isShowing());
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void refreshReloadsWithTheProgressItem() {
    Website743229 page = open();
    client(page).onPageStarted(page.webView, HOME, null);
    // The refresh item's action view stays expanded while a page loads and collapses once loading
    // finishes.
    assertTrue(page.refreshItem.isActionViewExpanded());
    client(page).onPageFinished(page.webView, HOME);
    assertFalse(page.refreshItem.isActionViewExpanded());

    page.webView.loadUrl("about:blank");
    // Even after about:blank was loaded, the refresh item still loads HOME.
    assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
    assertEquals(HOME, shadowOf(page.webView).getLastLoadedUrl());
  }

  @Test
  public void backWalksTheHistory() {
    Website743229 page = open();
    // Two history entries give Back somewhere to go: from about.html back to HOME, without
    // finishing the activity.
    shadowOf(page.webView).pushEntryToHistory(HOME);
    shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Website743229/about.html");
    assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(HOME, page.webView.getUrl());
    assertFalse(page.isFinishing());

    // The renderer died and the page let its web view go: Back is left to the activity.
    assertTrue(client(page).onRenderProcessGone(page.webView, null));
    // Returning true from onRenderProcessGone marks the crash as handled; Back is still consumed,
    // and page.webView stays null.
    assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertNull(page.webView);
  }

  @Test
  public void downloadGoesToTheAppThatViewsIt() {
    Website743229 page = open();
    String url = "http://127.0.0.1/track.mp3";
    // The download's URL and MIME type are passed to an ACTION_VIEW intent, so another app handles
    // the file.
    shadowOf(page.webView).getDownloadListener().onDownloadStart(url, "agent", "attachment", "audio/mpeg", 1000);
    Intent started = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals(Uri.parse(url), started.getData());
    assertEquals("audio/mpeg", started.getType());
  }

  @Test
  public void webViewStateIsKeptWhenRecreated() {
    Website743229 page = open();
    shadowOf(page.webView).pushEntryToHistory(HOME);
    shadowOf(page.webView).pushEntryToHistory("file:///android_asset/Website743229/about.html");
    // After the activity is recreated, the new web view must show about.html with HOME still
    // behind it in its history.
    controller.recreate();
    WebView restored = controller.get().webView;
    assertEquals("file:///android_asset/Website743229/about.html", restored.getUrl());
    assertTrue(restored.canGoBack());
  }

  @Test
  public void upGoesToTheLauncher() {
    Website743229 page = open();
    // Up starts the launcher and finishes this page.
    assertTrue(shadowOf(page).clickMenuItem(android.R.id.home));
    assertEquals(Launcher000.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    assertTrue(page.isFinishing());
  }
}
