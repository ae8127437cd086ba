/*
 * Starts the launcher activity and checks that its list shows one row per entry of the
 * launcher_pages array, that the last row reads as the Website743229 page title, and that tapping
 * that row starts the Website743229 activity.
 */
package com.mivorio.dev546104.app985278;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher000Test {

  @Test
  public void listsEveryPageAndOpensTheOneTapped() {
    Launcher000 launcher = Robolectric.setupActivity(Launcher000.class);
    ListView list = launcher.findViewById(R.id.pages_list);
    String[] pages = launcher.getResources().getStringArray(R.array.launcher_pages);
    assertEquals(pages.length, list.getAdapter().getCount());
    assertEquals(launcher.getString(R.string.Website743229_activity_title), list.getAdapter().getItem(pages.length - 1));

    // The click is made at the same last position whose text was just checked, so the started
    // intent must name the page that row shows.
    list.performItemClick(null, pages.length - 1, 0);
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Website743229.class.getName(), started.getComponent().getClassName());
  }
}
