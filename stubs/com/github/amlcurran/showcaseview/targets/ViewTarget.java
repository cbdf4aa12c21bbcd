// Stand-in for ViewTarget of amlcurran's ShowcaseView library, replaced with the members the app
// calls (see ShowcaseView). Written from the app's caller, MobileReplicaActivity.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

/**
 * Targets the centre of a view.
 */
public class ViewTarget implements Target {

	private final View mView;

	public ViewTarget(View view) {
		mView = view;
	}

	@Override
	public Point getPoint() {
		int[] location = new int[2];
		mView.getLocationInWindow(location);
		return new Point(location[0] + mView.getWidth() / 2, location[1] + mView.getHeight() / 2);
	}
}
