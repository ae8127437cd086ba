/*
 * Runs the app inside a Robolectric test, with the stub server up only for the length of the run
 * and stopped even if it fails. The inner start binds services, sets up the launcher and, when a
 * page is named, builds that page's activity from the intent the launcher recorded, then calls
 * AppRunner.run before drawing the shown window. The drawing goes to a PNG, and the visible texts
 * are printed by walking the view tree.
 */
package com.mivorio.dev546104.app985278;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.mivorio.dev546104.stubs.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches page 000 under Robolectric, opens the page named by
 * -Dpage= if one is, saves a PNG of the window to target/ and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    // The stub server stands in for the hosts of the pages' feeds, files and streams.
    StubServer stub = new StubServer(new File("stubs/files"), StubServer.configuredPort());
    stub.start();
    try {
      // An empty page property leaves the launcher on screen.
      start(System.getProperty("page", ""));
    } finally {
      stub.stop();
    }
  }

  private void start(String page) throws Exception {
    AppRunner.bindServices();
    Launcher000 launcher = Robolectric.setupActivity(Launcher000.class);
    Activity shown = launcher;
    if (!page.isEmpty()) {
      // Robolectric records started activities instead of launching them, so the page activity is
      // built here from the recorded intent; a null intent means the launcher matched no page with
      // that name.
      launcher.openPage(page);
      Intent intent = shadowOf(launcher).getNextStartedActivity();
      if (intent == null) {
        throw new IllegalArgumentException("No page " + page);
      }
      Class<? extends Activity> pageClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      shown = Robolectric.buildActivity(pageClass, intent).setup().get();
    }
    // Called after the activities exist and before drawing, so whatever it runs shows in both the
    // picture and the printed texts.
    AppRunner.run();
    View root = shown.getWindow().getDecorView();
    // The bitmap takes the decor view's laid-out size, which follows from the screen qualifiers in
    // @Config.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // Named start-Launcher000.png when no page is given, otherwise start- followed by the page
    // name.
    File png = new File("target", "start-" + (page.isEmpty() ? "Launcher000" : page) + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved " + png.getAbsolutePath());
    System.out.println("Title: " + shown.getTitle());
    printTexts(root);
  }

  private static void printTexts(View view) {
    // A view that is not visible is skipped together with all of its children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Only the URL is printed for a web view.
    if (view instanceof WebView) {
      System.out.println("[web view] " + ((WebView) view).getUrl());
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      System.out.println(((TextView) view).getText());
    }
    // Depth first, with children in their order.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
