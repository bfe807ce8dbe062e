package com.belvetra.musicayletras.baruwe;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view, puts the title and Up in the action bar,
 * reports the bar's colours and loads the ad after a short delay.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            AndromoActivity.this.onDelayedAdLoad();
        }
    };

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    /**
     * -1 stands for a colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.init(this);
        this.setContentView();
        ActionBar actionBar = this.getSupportActionBar();
        if (this.isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
        this.adHandler.postDelayed(this.delayedAdLoad, 1000L);
    }

    /**
     * The screen has built its views by now, so they can take the bar's colours.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled() && this.getSupportActionBar() != null) {
            this.onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        this.adHandler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * The screen has inflated its own menu; showMenu asks for nothing more, and the menu shows.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Tells whether one of an activity's parent screens is part of this app.
     */
    public static class ParentChecker {
        public boolean isParentReachable(Activity activity, String style) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    if (Activity.class.isAssignableFrom(Class.forName(className))) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }
}
