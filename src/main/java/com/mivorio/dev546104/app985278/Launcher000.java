/*
 * Shows the start page as a list built from the launcher_pages string array. Each entry is
 * labelled with the string resource named after it plus "_activity_title", or with the raw name
 * when there is no such resource. A tap turns the entry into a class name in the app's package and
 * starts that page, or shows a toast when no such class exists. The other overrides keep the
 * toolbar shown, with no Up, no parent pages and no custom window colour.
 */
package com.mivorio.dev546104.app985278;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;
import android.os.Bundle;

/** Page 000, the start: lists the app's pages and opens the one tapped. */
public class Launcher000 extends MivorioActivity {

  /**
   * Shares indexes with the titles shown, so a tapped list position maps straight to a page name.
   */
  private String[] pages;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.launcher_title);
    pages = getResources().getStringArray(R.array.launcher_pages);
    String[] titles = new String[pages.length];
    for (int i = 0; i < pages.length; i++) {
      // For "Audio543816" this looks up "Audio543816_activity_title"; getIdentifier returns 0 when
      // that resource is missing.
      int titleRes = getResources().getIdentifier(pages[i] + "_activity_title", "string", getPackageName());
      titles[i] = titleRes != 0 ? getString(titleRes) : pages[i];
    }
    ListView list = (ListView) findViewById(R.id.pages_list);
    list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openPage(pages[position]);
      }
    });
  }

  void openPage(String page) {
    try {
      startActivity(new Intent(this, Class.forName(getPackageName() + "." + page)));
    } catch (ClassNotFoundException e) {
      Toast.makeText(this, getString(R.string.page_not_available, page), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.launcher_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Launcher";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.launcher_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Together with isDetailActivity returning false, this keeps the Up arrow off, so the empty
   * parent list below is never walked.
   */
  @Override
  protected boolean isParentReachable() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return new String[0];
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
}
