package it.gear.mobilereplica.widgets.materialdrawer;

import android.app.Activity;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle that keeps the section the user has chosen until the drawer has closed,
 * so that its fragment is shown only then.
 */
public class MaterialActionBarDrawerToggle extends ActionBarDrawerToggle {

	/**
	 * Only the latest request is kept; addRequest replaces an earlier one. null means none is
	 * waiting.
	 */
	private MaterialDrawerSection mRequestedSection;

	public MaterialActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
		super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
	}

	public void addRequest(MaterialDrawerSection section) {
		mRequestedSection = section;
	}

	public boolean hasRequest() {
		return mRequestedSection != null;
	}

	public MaterialDrawerSection getRequestedSection() {
		return mRequestedSection;
	}

	/**
	 * Must be called once the request is handled, or hasRequest stays true.
	 */
	public void removeRequest() {
		mRequestedSection = null;
	}
}
