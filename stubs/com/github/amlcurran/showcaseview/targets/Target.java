// Stand-in for Target of amlcurran's ShowcaseView library, replaced with the members the app calls
// (see ShowcaseView). Written from the app's callers.
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

/**
 * What a ShowcaseView points at.
 */
public interface Target {

	/** No target: the showcase highlights nothing. */
	Target NONE = new Target() {
		@Override
		public Point getPoint() {
			// Null in this stub; the library's NONE gives a point far off screen.
			return null;
		}
	};

	/** The centre of the target in window coordinates, or null for none. */
	Point getPoint();
}
