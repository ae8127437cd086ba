package com.mivorio.dev546104.app985278;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every page: it sets the page's content view and its toolbar, leads Up to the parent page
 * and hands the toolbar's colours and the delayed ad load to the page.
 */
public abstract class MivorioActivity extends AppCompatActivity {

  private static final String TAG = "MivorioActivity";

  /** Tells whether the app runs under a theme; Up is offered under the "material" theme. */
  public static class ParentChecker {
    public boolean isReachable(Context context, String themeName) {
      return themeName.equals(context.getString(R.string.app_theme));
    }
  }

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /** Sets the page's layout; called from onCreate. */
  protected abstract void setContentView();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isToolbarEnabled();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (isToolbarEnabled()) {
        actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
      } else {
        actionBar.hide();
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (isToolbarEnabled()) {
      onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), getToolbarTextColor());
    }
    getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Hook for the page's own options; the flag is passed on unused. */
  public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withBaseItems) {
    return super.onCreateOptionsMenu(menu);
  }

  /** Called once the page is up; pages load their ad here. */
  public void onDelayedAdLoad() {
  }

  /** Called with the toolbar's background colour and its text colour (-1 where none resolves). */
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home && (isParentReachable() || isDetailActivity())) {
      for (String className : getParentClassNamesArray()) {
        try {
          Intent intent = new Intent(this, Class.forName(className));
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          startActivity(intent);
          finish();
          return true;
        } catch (ClassNotFoundException e) {
          Log.w(TAG, "No parent page " + className);
        }
      }
    }
    return super.onOptionsItemSelected(item);
  }

  private int getToolbarTextColor() {
    int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme == 0) {
      return -1;
    }
    return ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
  }
}
