/*
 * Reacts to navigation drawer events for an AppLinkActivity. Opening shows the activity's title
 * text in the action bar, if there is one, and records in preferences that the drawer has been
 * seen. Closing hands the action bar back to the activity's own setup.
 */
package app.payment.tender;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allavik.roampayx.library.ui.newsale.AppLinkActivity;

import androidx.appcompat.app.ActionBarDrawerToggle;

import app.common.util.CommonUtils;

public class AppLinkDrawerToggle extends ActionBarDrawerToggle
{
    public final AppLinkActivity activity;

    /**
     * The AppLinkActivity is kept for title and action bar work, while the plain Activity is only
     * passed to the base toggle.
     */
    public
    AppLinkDrawerToggle(
	AppLinkActivity activity,
	Activity	 activity1,
	DrawerLayout	 drawerLayout,
	int		 open,
	int		 close)
    {
	super(activity1, drawerLayout, open, close);

	this.activity = activity;
    }

    @Override public void
    onDrawerOpened(View drawerView)
    {
	if (activity.getSupportActionBar() != null)
	{
	    AppLinkActivity activity = this.activity;
	    String text = AppLinkActivity.getTitleText(activity);
	    activity.setActionBarTitle(text);
	}

	// Preferences are migrated before LEARNED_DRAWER is written under the name held in
	// CommonUtils.unusedString.
	final String pName = CommonUtils.unusedString;
	CommonUtils.migratePreferences(pName);
	final String key = "LEARNED_DRAWER";
	CommonUtils.putBooleanPref(pName, key, true);
    }

    @Override public void
    onDrawerClosed(View drawerView)
    {
	AppLinkActivity.configureActionBar(activity);
    }


    @Override public void
    onDrawerStateChanged(int state)
    {}
}
